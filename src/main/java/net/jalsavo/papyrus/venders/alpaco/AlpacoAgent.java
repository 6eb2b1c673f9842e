/*
 * Sends reading activity (highlights, mission and search keywords, reading progress) to a remote
 * learning service. Each save call builds a request, attaches the session the delegate supplies,
 * and queues a task; the queue runs at most four at once. Each task opens a connection on its own
 * worker's run loop and keeps that loop running while the connection callbacks arrive. A
 * connection-to-request map, locked on itself, lets those callbacks find their request. Each
 * terminal callback posts the outcome to the main thread, removes the mapping, then stops the
 * loop.
 */
package net.jalsavo.papyrus.venders.alpaco;

import android.util.Log;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusHighlight;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.OperationQueue;
import net.jalsavo.papyrus.basekit.RunLoop;
import net.jalsavo.papyrus.basekit.URLConnection;
import net.jalsavo.papyrus.basekit.URLRequest;
import net.jalsavo.papyrus.basekit.URLResponse;
import net.jalsavo.papyrus.mybooks.MyBooksItem;

public class AlpacoAgent implements URLConnection.Delegate {
	protected OperationQueue mOperationQueue;
	/**
	 * Keys are URLConnection objects; an entry exists from the start of a task until its
	 * connection's terminal callback.
	 */
	protected HashMap<Object, AlpacoRequest> mRequests;
	
	public interface Delegate {
		AlpacoSession getSessionForAlpacoAgent(AlpacoAgent sender);
	}
	
	/**
	 * Must be set before any save call: setSession reads the session it is given, and getSession
	 * returns null without a delegate.
	 */
	private Delegate mDelegate;
	
	// Constructors

	public AlpacoAgent() {
		mRequests = new HashMap<Object, AlpacoRequest>();
		mOperationQueue = new OperationQueue();
		mOperationQueue.setMaxConcurrentOperationCount(4);
	}

	// Request managements.
	
	private void didFailToRequestWithError(AlpacoRequest request, int error) {
	}
	
	private void didFinishToRequest(AlpacoRequest request) {
	}
	
	/**
	 * Linear scan comparing requests by identity; returns null for a request that has not started
	 * or has already ended.
	 */
	private URLConnection getConnectionForRequest(AlpacoRequest request) {
		synchronized (mRequests) {
			for (Object i : mRequests.keySet()) {
				if (i instanceof URLConnection) {
					URLConnection connection = (URLConnection)i;
					AlpacoRequest connReq = mRequests.get(connection);
					if (connReq == request) return connection;
				}
			}
		}
		return null;
	}

	private AlpacoRequest getRequestForConnection(URLConnection connection) {
		synchronized (mRequests) {
			AlpacoRequest request = mRequests.get(connection);
			return request;
		}
	}
	
	private AlpacoSession getSession() {
		if (mDelegate != null) {
			return mDelegate.getSessionForAlpacoAgent(this);
		} else {
			return null;
		}
	}
	
	private void removeRequestForConnection(URLConnection connection) {
		synchronized (mRequests) {
			mRequests.remove(connection);
		}
	}
	
	private void sendRequest(final AlpacoRequest request) {
		Runnable operation = new Runnable() {
			@Override
			public void run() {
				URLRequest urlRequest = request.getUrlRequest();
				final URLConnection connection = new URLConnection(urlRequest, AlpacoAgent.this, false);
				// Registered before start so the first callback can already find its request.
				setRequestForConnection(request, connection);
				// The loop is kept on the request so the terminal callbacks can stop it.
				request.setRunLoop(RunLoop.getCurrentRunLoop());
				connection.scheduleInRunLoop(request.getRunLoop());
				connection.start();
				// Keeps this worker thread delivering the connection's callbacks until one of the
				// terminal callbacks stops the loop.
				RunLoop.run();
			}
		};
		mOperationQueue.addOperation(operation);
	}

	private void setRequestForConnection(AlpacoRequest request, URLConnection connection) {
		synchronized (mRequests) {
			mRequests.put(connection, request);
		}
	}
	
	private void stopRunLoopForRequest(AlpacoRequest request) {
		RunLoop runLoop = request.getRunLoop();
		runLoop.stop();
	}
	
	// connection events.

	@Override
	public void connectionDidFailWithError(URLConnection connection, int error) {
		final AlpacoRequest request = getRequestForConnection(connection);
		if (request != null) {
			BaseKit.performBlockOnMainThread(new Runnable() {
				@Override
				public void run() {
					// The connection's own error code is dropped; this path always reports -1001.
					didFailToRequestWithError(request, -1001);
				}
			});
			removeRequestForConnection(connection);
			stopRunLoopForRequest(request);
		}
	}

	@Override
	public void connectionDidFinishLoading(URLConnection connection) {
		AlpacoRequest r = getRequestForConnection(connection);
		if (r instanceof AlpacoDataRequest) {
			final AlpacoDataRequest dataRequest = (AlpacoDataRequest)r;
			// Parses the collected body as JSON; a top level that is neither an object nor an
			// array counts as failure and is reported as 501.
			final boolean success = dataRequest.buildData();
			if (success != true) {
				BaseKit.performBlockOnMainThread(new Runnable() {
					@Override
					public void run() {
						didFailToRequestWithError(dataRequest, 501);
					}
				});
				removeRequestForConnection(connection);
				stopRunLoopForRequest(dataRequest);
			} else {
				BaseKit.performBlockOnMainThread(new Runnable() {
					@Override
					public void run() {
						didFinishToRequest(dataRequest);
					}
				});
				removeRequestForConnection(connection);
				stopRunLoopForRequest(dataRequest);
			}
		} else if (r != null) {
			final AlpacoRequest request = r;
			BaseKit.performBlockOnMainThread(new Runnable() {
				@Override
				public void run() {
					didFinishToRequest(request);
				}
			});
			removeRequestForConnection(connection);
			stopRunLoopForRequest(request);
		}
	}

	@Override
	public void connectionDidReceiveData(URLConnection connection, byte[] buf, int length) {
		AlpacoRequest r = getRequestForConnection(connection);
		if (r instanceof AlpacoDataRequest) {
			AlpacoDataRequest dataRequest = (AlpacoDataRequest)r;
			// Body bytes are kept only for data requests; for other requests they are dropped.
			if (length > 0) dataRequest.appendData(buf, length);
		}
	}

	@Override
	public void connectionDidReceiveResponse(URLConnection connection, URLResponse response) {
		AlpacoRequest request = getRequestForConnection(connection);
		final int statusCode = response.getStatusCode();
		if (BaseKit.isDebuggable()) {
			Log.d("AlpacoAgent", String.format("statusCode: %d", statusCode));
			Log.d("AlpacoAgent", String.format("pathForURL: %s", request.getPathForURL()));
		}
		// Any status other than 200 ends the request here; once the mapping is gone, later data
		// and finish callbacks for this connection find no request and do nothing.
		if (statusCode != 200 && request != null) {
			final AlpacoRequest req = request;
			BaseKit.performBlockOnMainThread(new Runnable() {
				@Override
				public void run() {
					didFailToRequestWithError(req, statusCode);
				}
			});
			removeRequestForConnection(connection);
			stopRunLoopForRequest(request);
		}
	}

	// Getters and setters.
	
	public Delegate getDelegate() {
		return mDelegate;
	}

	// Actions.

	public void saveHighlight(PapyrusHighlight highlight) {
		AlpacoRequest request = new AlpacoHighlightRequest(highlight);
		request.setSession(getSession());
		sendRequest(request);
	}

	public void saveMissionKeyword(String keyword, boolean isCorrect) {
		AlpacoRequest request = new AlpacoMissionKeywordRequest(keyword, isCorrect);
		request.setSession(getSession());
		sendRequest(request);
	}
	
	public void saveReadingProgressForItem(MyBooksItem item, long studyTime) {
		float progress = item.getProgressForReadingSteps();
		// Caps overshoot at 1.0; e.g. 1.2 becomes 1.0 and is sent as Jindo 100.0.
		progress = Math.min(progress, 1.0f);
		// 95%를 넘으면 100%로 저장한다.
		if (progress > 0.95f) progress = 1.0f;
		AlpacoRequest request = new AlpacoReadingProgressRequest(progress, studyTime);
		request.setSession(getSession());
		sendRequest(request);
	}
	
	public void saveSearchKeyword(String keyword) {
		AlpacoRequest request = new AlpacoSearchKeywordRequest(keyword);
		request.setSession(getSession());
		sendRequest(request);
	}
	
	// Getters and setters.
	
	public void setDelegate(Delegate delegate) {
		this.mDelegate = delegate;
	}

}
