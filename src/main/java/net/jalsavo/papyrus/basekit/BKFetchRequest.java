/*
 * Runs one URL request on a shared background operation queue and hands the result back through
 * the script context. sendRequest queues a job that creates a URLConnection with this object as
 * its delegate, schedules it on that worker thread's run loop and runs the loop. The delegate
 * callbacks then record the response, gather the body bytes and, on finish or failure, queue a
 * completion job on the context and stop the loop. connectionWillSendRequest applies the redirect
 * mode: Manual ends the fetch with the redirect response and an empty body, and Error ends it with
 * the redirect's status code as the error.
 */
package net.jalsavo.papyrus.basekit;

import java.util.ArrayList;

public class BKFetchRequest implements URLConnection.DataDelegate {

	public enum RedirectMode {
		Follow,
		Manual,
		Error
	}

	public interface CompletionHandler {
		void onComplete(BKFetchResponse response, BKFetchError error);
	}

	protected BKScriptContext mContext;
	protected URLRequest mRequest;
	/**
	 * Null until setRedirectMode is called; null matches neither Manual nor Error, so redirects go
	 * through as they would under Follow.
	 */
	private RedirectMode mRedirectMode;
	protected URLResponse mResponse;
	/**
	 * A fresh list is made for each response received, so bytes from an earlier response never mix
	 * into the final body.
	 */
	protected ArrayList<Byte> mData;
	/**
	 * Set on the worker thread inside sendRequest's job; stopRunLoop relies on it being set.
	 */
	protected RunLoop mRunLoop;
	protected CompletionHandler mHandler;

	public BKFetchRequest(BKScriptContext context, URLRequest request) {
		mContext = context;
		mRequest = request;
	}

	/**
	 * Shared by every request and created lazily under the class lock.
	 */
	private static OperationQueue sFetchQueue;

	private OperationQueue getFetchQueue() {
		synchronized (BKFetchRequest.class) {
			if (sFetchQueue == null) {
				sFetchQueue = new OperationQueue();
			}
		}
		return sFetchQueue;
	}

	@Override
	public void connectionDidReceiveData(URLConnection connection, byte[] data, int length) {
		// Only the first length bytes are valid, because the buffer may be larger than the chunk.
		for (int i = 0; i < length; ++i) {
			mData.add(data[i]);
		}
	}

	@Override
	public void connectionDidReceiveResponse(URLConnection connection, URLResponse response) {
		mResponse = response;
		mData = new ArrayList<>();
	}

	@Override
	public void connectionDidFinishLoading(URLConnection connection) {
		// The handler is not called here; it is queued on the script context, and then the
		// worker's run loop is stopped.
		Runnable operation = new Runnable() {
			@Override
			public void run() {
				BKFetchResponse response = new BKFetchResponse(mContext, mResponse, mData);
				mHandler.onComplete(response, null);
			}
		};
		mContext.addOperation(operation);
		stopRunLoop();
	}

	@Override
	public void connectionDidFailWithError(URLConnection connection, final int error) {
		Runnable operation = new Runnable() {
			@Override
			public void run() {
				BKFetchError e = new BKFetchError(mContext, error);
				mHandler.onComplete(null, e);
			}
		};
		mContext.addOperation(operation);
		stopRunLoop();
	}

	@Override
	public URLRequest connectionWillSendRequest(final URLConnection connection, URLRequest request, URLResponse response) {
		// Manual keeps the redirect response as the final one with an empty body, schedules a
		// normal finish after a delay of 10, and cancels the connection instead of returning the
		// new request.
		if (response != null && mRedirectMode == RedirectMode.Manual) {
			mResponse = response;
			mData = new ArrayList<>();
			BaseKit.performBlockAfterDelay(10, new Runnable() {
				@Override
				public void run() {
					connectionDidFinishLoading(connection);
				}
			});
			connection.cancel();
			return null;
		} else if (response != null && mRedirectMode == RedirectMode.Error) {
			// The redirect's status code, for example 301, becomes the error number passed to
			// connectionDidFailWithError.
			final int error = response.getStatusCode();
			BaseKit.performBlockAfterDelay(10, new Runnable() {
				@Override
				public void run() {
					connectionDidFailWithError(connection, error);
				}
			});
			connection.cancel();
			return null;
		}
		return request;
	}

	public RedirectMode getRedirectMode() {
		return mRedirectMode;
	}

	protected void sendRequest() {
		Runnable operation = new Runnable() {
			@Override
			public void run() {
				// The connection is created on the queue's thread and scheduled on that thread's
				// run loop, so its callbacks arrive there.
				URLConnection connection = new URLConnection(mRequest, BKFetchRequest.this, false);
				mRunLoop = RunLoop.getCurrentRunLoop();
				connection.scheduleInRunLoop(mRunLoop);
				connection.start();

				RunLoop.run();
			}
		};
		this.getFetchQueue().addOperation(operation);
	}

	public void sendRequestWithHandler(CompletionHandler handler) {
		this.sendRequest();
		mHandler = handler;
	}

	public void setRedirectMode(RedirectMode redirectMode) {
		mRedirectMode = redirectMode;
	}

	protected void stopRunLoop() {
		mRunLoop.stop();
	}

}
