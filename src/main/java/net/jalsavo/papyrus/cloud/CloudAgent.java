/*
 * Sends account, device, purchase, reading-sync and profile-image requests to a cloud service and
 * turns the replies into delegate callbacks. Each public method builds a CloudRequest, attaches
 * the delegate's session and settings and the agent identifier, and passes it to sendRequest,
 * which runs it on a worker thread of an operation queue with its own run loop. The URLConnection
 * and URLStream callbacks arrive on that worker thread and look up their request in the shared
 * mRequests map. They either feed bytes into the request or finish it by posting a result method
 * to the main thread, removing the map entry and stopping the run loop. File requests write into a
 * temporary file that is moved to its final path at the end. They may also switch to a second HTTP
 * or FTP stream when the first reply only carries a download URL.
 */
package net.jalsavo.papyrus.cloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusGroupMark;
import net.jalsavo.papyrus.PapyrusHighlight;
import net.jalsavo.papyrus.PapyrusInputMark;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusObjectMark;
import net.jalsavo.papyrus.PapyrusReadingMark;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.PapyrusSectionMark;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.FileHandle;
import net.jalsavo.papyrus.basekit.FtpStream;
import net.jalsavo.papyrus.basekit.HttpStream;
import net.jalsavo.papyrus.basekit.OperationQueue;
import net.jalsavo.papyrus.basekit.RunLoop;
import net.jalsavo.papyrus.basekit.URLConnection;
import net.jalsavo.papyrus.basekit.URLResponse;
import net.jalsavo.papyrus.basekit.URLStream;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.store.PurchaseInfo;

/**
 * One instance is the delegate for every connection and stream it creates, so it can get callbacks
 * from several worker threads at once. mRequests is the state those threads share, and every read
 * or write of it below happens inside a block synchronized on the map.
 */
public class CloudAgent implements URLConnection.Delegate, URLStream.Delegate {
    /**
     * Sent as the app ID on every request built by the public methods.
     */
    private String mIdentifier;
    /**
     * Supplies the session and settings when a request is built, and receives the results. It may
     * be null: requests then carry no session and use the main settings, and most result branches
     * skip their callback.
     */
    private Delegate mDelegate;

    /**
     * Runs one operation per request. The limit of four set in the constructor also caps how many
     * requests are in flight, because each operation stays in its run loop until its request ends.
     */
    protected OperationQueue mOperationQueue;
    /**
     * Keys are live URLConnection or URLStream objects and values are the requests they serve. A
     * remote-transfer file request is re-keyed from its connection to its download stream in
     * connectionDidFinishLoading. Removing an entry makes later callbacks for that key return
     * early.
     */
    protected HashMap<Object, CloudRequest> mRequests;

    public CloudAgent(String identifier) {
        mIdentifier = identifier;

        mRequests = new HashMap<>();
        mOperationQueue = new OperationQueue();
        // A fifth request queued while four are running waits for one of them to stop its run
        // loop.
        mOperationQueue.setMaxConcurrentOperationCount(4);
    }

    public String getIdentifier() { return mIdentifier; }

    public Delegate getDelegate() { return mDelegate; }
    public void setDelegate(Delegate value) { mDelegate = value; }

    /**
     * The delegate's settings win when a delegate is set; otherwise the app-wide main settings are
     * used.
     */
    private AppSettings getSettings() {
        if (mDelegate != null) {
            return mDelegate.getSettingsForCloudAgent(this);
        }
        return AppSettings.getMainSettings();
    }

    /**
     * With no delegate, requests built by the public methods carry a null session.
     */
    private CloudSession getSession() {
        if (mDelegate != null) {
            return mDelegate.getSessionForCloudAgent(this);
        }
        return null;
    }

    /**
     * The connection is created inside the operation, not on the caller's thread, so the
     * connection, its callbacks and the run loop stored on the request all belong to the worker
     * thread. The map entry is added before start, so the first callback can already find its
     * request.
     */
    private void sendRequest(final CloudRequest request) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                URLConnection connection = new URLConnection(request.getUrlRequest(), CloudAgent.this, false);
                setRequestForConnection(request, connection);

                // Stored on the request so that the callbacks, the cancel methods and a later
                // download stream can schedule on, unschedule from or stop this same loop.
                request.setRunLoop(RunLoop.getCurrentRunLoop());

                connection.scheduleInRunLoop(request.getRunLoop());
                connection.start();

                // Keeps the operation inside the run loop, where the connection callbacks are
                // delivered, until a completion, failure or cancel path stops the loop through
                // stopRunLoopForRequest.
                RunLoop.run();
            }
        };
        mOperationQueue.addOperation(operation);
    }

    private void setRequestForConnection(CloudRequest request, URLConnection connection ) {
        synchronized (mRequests) {
            mRequests.put(connection, request);
        }
    }

    /**
     * Reverse lookup by a linear scan over all keys, matching the request by identity. It returns
     * null when the request has no connection entry, for example after a remote transfer moved it
     * to a stream.
     */
    private URLConnection getConnectionForRequest(CloudRequest request) {
        synchronized (mRequests) {
            Set<Object> keys = mRequests.keySet();
            for (Object key : keys) {
                if (key instanceof URLConnection) {
                    URLConnection connection = (URLConnection) key;
                    if (mRequests.get(connection) == request) {
                        return connection;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A null result means the entry was already removed. Each connection callback treats that as a
     * request that has already ended or been canceled, and returns.
     */
    private CloudRequest getRequestForConnection( URLConnection connection ) {
        synchronized (mRequests) {
            return mRequests.get(connection);
        }
    }

    private void removeRequestForConnection( URLConnection connection ) {
        synchronized (mRequests) {
            mRequests.remove(connection);
        }
    }

    /**
     * Called only for remote-transfer file requests, after the first connection has delivered the
     * download URL.
     */
    private void setRequestForStream(CloudRequest request, URLStream stream ) {
        synchronized (mRequests) {
            mRequests.put(stream, request);
        }
    }

    /**
     * Same identity scan as getConnectionForRequest, limited to URLStream keys.
     * streamDidRequestToHandleEvent uses it to get the stream it must close and unmap.
     */
    private URLStream getStreamForRequest(CloudRequest request) {
        synchronized (mRequests) {
            Set<Object> keys = mRequests.keySet();
            for (Object key : keys) {
                if (key instanceof URLStream) {
                    URLStream stream = (URLStream) key;
                    if (mRequests.get(stream) == request) {
                        return stream;
                    }
                }
            }
        }
        return null;
    }

    private CloudRequest getRequestForStream( URLStream stream ) {
        synchronized (mRequests) {
            return mRequests.get(stream);
        }
    }

    private void removeRequestForStream(URLStream stream) {
        synchronized (mRequests) {
            mRequests.remove(stream);
        }
    }

    /**
     * Stopping the loop lets RunLoop.run return in the operation started by sendRequest, which
     * frees that slot in the queue.
     */
    private void stopRunLoopForRequest(CloudRequest request) {
        RunLoop runLoop = request.getRunLoop();
        runLoop.stop();
    }

    /**
     * Holds the map lock for the whole sweep, so a callback arriving meanwhile waits, then finds
     * no entry and returns early. Each connection or stream is taken off its request's run loop
     * before it is canceled or closed, and then that loop is stopped. No delegate failure method
     * is called for canceled requests.
     */
    public void cancelAllRequests() {
        synchronized (mRequests) {
            for (Object key : BKArrayList.getArrayWithCollection(mRequests.keySet())) {
                CloudRequest request = mRequests.get(key);
                if (key instanceof URLConnection) {
                    URLConnection connection = (URLConnection)key;
                    connection.unscheduleFromRunLoop(request.getRunLoop());
                    connection.cancel();
                }
                if (key instanceof URLStream) {
                    URLStream stream = (URLStream)key;
                    stream.removeFromRunLoop(request.getRunLoop());
                    stream.close();
                }
                stopRunLoopForRequest(request);
            }
            mRequests.clear();
        }
    }

    /**
     * Same sweep as cancelAllRequests, but only for requests whose isRelatedToItem returns true
     * for item. Other requests keep running and keep their map entries.
     */
    public void cancelRequestsForItem(CloudItem item) {
        synchronized (mRequests) {
            for (Object key : BKArrayList.getArrayWithCollection(mRequests.keySet())) {
                CloudRequest request = mRequests.get(key);
                if (request.isRelatedToItem(item)) {
                    if (key instanceof URLConnection) {
                        URLConnection connection = (URLConnection)key;
                        connection.unscheduleFromRunLoop(request.getRunLoop());
                        connection.cancel();
                    }
                    if (key instanceof URLStream) {
                        URLStream stream = (URLStream)key;
                        stream.removeFromRunLoop(request.getRunLoop());
                        stream.close();
                    }
                    // The entry is removed before the loop is stopped, so a callback waiting on
                    // the map lock gets null and returns.
                    mRequests.remove(key);
                    stopRunLoopForRequest(request);
                }
            }
        }
    }

    private void didReceiveDataForRequest(CloudFileRequest request) {

    }
    private void willStartDownloadForRequest(CloudFileRequest request) {

    }
    /**
     * Handles failures of the second-stage download stream. Only profile image requests reach the
     * delegate from here; any other file request ends without a callback.
     */
    private void didFailToDownloadForRequestWithError(CloudFileRequest request, int errorCode) {
        if (request instanceof CloudProfileImageRequest) {
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToInquireProfileImageWithError(this,errorCode);
            }
            return;
        }
    }
    /**
     * Runs on the main thread after the temp file has been closed and moved to getPath, so the
     * file decoded here is complete.
     */
    private void didFinishDownloadForRequest(CloudFileRequest request) {
        if (request instanceof CloudProfileImageRequest) {
            CloudProfileImageRequest profileRequest = (CloudProfileImageRequest)request;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // ARGB_8888 is requested for the decoded pixels. BitmapFactory.decodeFile returns null
            // for a file it cannot decode, and that null is what the delegate then receives.
            Bitmap image = BitmapFactory.decodeFile(profileRequest.getPath(), options);
            mDelegate.cloudAgentDidInquireProfileImage(this,image);
            return;
        }
    }

    /**
     * Chooses the delegate failure callback by testing the request's class in turn. The first
     * matching instanceof wins, so a request class that extends another class listed here must be
     * tested before it. A request of a type not listed gets no callback. Always called from a
     * block posted to the main thread.
     */
    private void didFailToRequestWithError(CloudRequest request, int errorCode) {
        if (request instanceof CloudRegisterRequest) {
            CloudRegisterRequest registerRequest = (CloudRegisterRequest)request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToRegisterViaChannelWithError(this,registerRequest.getChannel(),errorCode);
            }
            return;
        }
        if (request instanceof CloudReviewRequest) {
            CloudReviewRequest reviewRequest = (CloudReviewRequest)request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToInquireReviewForItemWithError(this,reviewRequest.getItem(),errorCode);
            }
            return;
        }
        if (request instanceof CloudReviewRegisterRequest) {
            CloudReviewRegisterRequest reviewRequest = (CloudReviewRegisterRequest)request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToSaveReviewForItemWithError(this,reviewRequest.getItem(),errorCode);
            }
            return;
        }
        if (request instanceof CloudLoginRequest) {
            CloudLoginRequest loginRequest = (CloudLoginRequest)request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToLoginViaChannelWithError(this,loginRequest.getChannel(),errorCode);
            }
            return;
        }
        if (request instanceof CloudVerifyRequest) {
            CloudVerifyRequest verifyRequest = (CloudVerifyRequest)request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToVerifyUserForChannelWithError(this,verifyRequest.getChannel(),errorCode);
            }
            return;
        }
        if (request instanceof CloudActivateRequest) {
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToRequestToActivateWithError(this,errorCode);
            }
            return;
        }
        if (request instanceof CloudPasswordResetRequest) {
            CloudPasswordResetRequest resetRequest = (CloudPasswordResetRequest)request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToResetPasswordForEmailWithError(this,resetRequest.getChannel(),errorCode);
            }
            return;
        }
        if (request instanceof CloudDeviceListRequest) {
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToInquireDeviceListWithError(this,errorCode);
            }
            return;
        }
        if (request instanceof CloudDeviceRegisterRequest) {
            CloudDeviceRegisterRequest registerRequest = (CloudDeviceRegisterRequest)request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToRegisterDeviceWithError(this, registerRequest.getDevice(), errorCode);
            }
            return;
        }
        if (request instanceof CloudDeviceUnregisterRequest) {
            CloudDeviceUnregisterRequest unregisterRequest = (CloudDeviceUnregisterRequest)request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToUnregisterDeviceWithError(this, unregisterRequest.getDevice(), errorCode);
            }
            return;
        }
        if (request instanceof CloudDeviceInquireRequest) {
            CloudDeviceInquireRequest inquireRequest = (CloudDeviceInquireRequest)request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToInquireDeviceWithError(this, inquireRequest.getDevice(), errorCode);
            }
            return;
        }
        if (request instanceof CloudDeviceRepairRequest) {
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToRepairDeviceWithError(this,errorCode);
            }
            return;
        }
        if (request instanceof CloudAppListRequest) {
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToInquireAppListWithError(this,errorCode);
            }
            return;
        }
        // Uses the same split as the success path: a request without a filter fails through the
        // plain overload, and a filtered request passes its filter back to the delegate.
        if (request instanceof CloudItemListRequest) {
            CloudItemListRequest itemListRequest = (CloudItemListRequest)request;
            if (itemListRequest.getFilter() == null) {
                if (mDelegate != null) {
                    mDelegate.cloudAgentDidFailToInquireItemListWithError(this, errorCode);
                }
            } else {
                if (mDelegate != null) {
                    mDelegate.cloudAgentDidFailToInquireItemListWithError(this, itemListRequest.getFilter(), errorCode);
                }
            }
            return;
        }
        if (request instanceof CloudPurchaseListRegisterRequest) {
            CloudPurchaseListRegisterRequest registerRequest = (CloudPurchaseListRegisterRequest)request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToRegisterPurchaseListWithError(this, registerRequest.getPurchaseList(), errorCode);
            }
            return;
        }
        if (request instanceof CloudPurchaseRequest) {
            CloudPurchaseRequest purchaseRequest = (CloudPurchaseRequest)request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToInquirePurchaseInfoForItemWithError(this, purchaseRequest.getItem(), errorCode);
            }
            return;
        }
        if (request instanceof CloudLocationRequest) {
            CloudLocationRequest locationRequest = (CloudLocationRequest)request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToInquireRecentLocationForItemWithError(this, locationRequest.getItem(), locationRequest.getEpisode(), errorCode);
            }
            return;
        }
        if (request instanceof CloudLocationRegisterRequest) {
            CloudLocationRegisterRequest registerRequest = (CloudLocationRegisterRequest)request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToSaveRecentLocationForItemWithError(this, registerRequest.getItem(), registerRequest.getEpisode(), errorCode);
            }
            return;
        }
        if (request instanceof CloudMarkListRequest) {
            CloudMarkListRequest markListRequest = (CloudMarkListRequest)request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToInquireMarksForItemWithError(this, markListRequest.getItem(), errorCode);
            }
            return;
        }
        if (request instanceof CloudMarkListRegisterRequest) {
            CloudMarkListRegisterRequest registerRequest = (CloudMarkListRegisterRequest)request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToSaveMarksForItemWithError(this, registerRequest.getItem(), errorCode);
            }
            return;
        }
        if (request instanceof CloudStepListRequest) {
            CloudStepListRequest stepListRequest = (CloudStepListRequest)request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToInquireReadingStepsForItemWithError(this, stepListRequest.getItem(), errorCode);
            }
            return;
        }
        if (request instanceof CloudStepListRegisterRequest) {
            CloudStepListRegisterRequest registerRequest = (CloudStepListRegisterRequest)request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToSaveReadingStepsForItemWithError(this, registerRequest.getSteps(), registerRequest.getItem(), errorCode);
            }
            return;
        }
        if (request instanceof CloudActionRecordRequest) {
            CloudActionRecordRequest recordRequest = (CloudActionRecordRequest)request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToRecordActionForItemWithError(this, recordRequest.getAction(), recordRequest.getItem(), errorCode);
            }
            return;
        }
        if (request instanceof CloudUserInfoRequest) {
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToInquireUserInfoWithError(this, errorCode);
            }
            return;
        }
        if (request instanceof CloudUserInfoRegisterRequest) {
            CloudUserInfoRegisterRequest registerRequest = (CloudUserInfoRegisterRequest)request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToSaveUserInfoWithError(this, registerRequest.getUserInfo(), errorCode);
            }
            return;
        }
        // Profile image requests reach this branch when their first connection fails or returns a
        // non-200 status. Failures of a later download stream go to
        // didFailToDownloadForRequestWithError instead.
        if (request instanceof CloudProfileImageRequest) {
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToInquireProfileImageWithError(this, errorCode);
            }
            return;
        }
        if (request instanceof CloudProfileImageRegisterRequest) {
            CloudProfileImageRegisterRequest registerRequest = (CloudProfileImageRegisterRequest)request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToSaveProfileImageWithError(this, registerRequest.getProfileImage(), errorCode);
            }
            return;
        }
        if (request instanceof CloudUserDataRequest) {
            CloudUserDataRequest dataRequest = (CloudUserDataRequest)request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToInquireUserDataForIdentifierWithError(this, dataRequest.getIdentifier(), errorCode);
            }
            return;
        }
        if (request instanceof CloudUserDataRegisterRequest) {
            CloudUserDataRegisterRequest dataRequest = (CloudUserDataRegisterRequest)request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToSaveUserDataForIdentifierWithError(this, dataRequest.getUserData(), dataRequest.getIdentifier(), errorCode);
            }
            return;
        }
        if (request instanceof CloudInquiryRegisterRequest) {
            CloudInquiryRegisterRequest registerRequest = (CloudInquiryRegisterRequest)request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToSendInquiryWithError(this, registerRequest.getInquiry(), errorCode);
            }
            return;
        }
    }

    /**
     * Turns the data parsed for a finished request into model objects and passes them to the
     * delegate, choosing the branch by class. It is posted from the worker thread just before that
     * thread removes the map entry and stops its run loop, so the two may run in either order.
     */
    private void didFinishToRequest(CloudRequest request) {
        if (request instanceof CloudRegisterRequest) {
            CloudRegisterRequest registerRequest = (CloudRegisterRequest) request;

            if (mDelegate != null) {
                // Success reports back the channel and credentials that were sent; nothing is read
                // from the reply here.
                mDelegate.cloudAgentDidRegisterViaChannel(this, registerRequest.getChannel(), registerRequest.getCredentials());
            }
            return;
        }

        // The session is built only from the login reply, except for the channel, which is the one
        // the request was sent with.
        if (request instanceof CloudLoginRequest) {
            CloudLoginRequest loginRequest = (CloudLoginRequest)request;

            String channel = loginRequest.getChannel();
            String userID = BKHashMap.getStringForKey(loginRequest.getDataDict(),"user_id");
            String sessionKey = BKHashMap.getStringForKey(loginRequest.getDataDict(),"session_key");

            CloudSession session = new CloudSession(channel, userID, sessionKey);
            session.setName(BKHashMap.getStringForKey(loginRequest.getDataDict(),"name"));
            session.setEmail(BKHashMap.getStringForKey(loginRequest.getDataDict(),"email"));
            session.setExpiredDate(BKHashMap.getDateForKey(loginRequest.getDataDict(),"session_expired"));
            session.setActivated(BKHashMap.getBoolForKey(loginRequest.getDataDict(), "activated"));
            session.setDeviceStatus(BKHashMap.getStringForKey(loginRequest.getDataDict(), "device_status"));
            session.setEmailStatus(BKHashMap.getStringForKey(loginRequest.getDataDict(),"email_status"));
            session.setExternalID(BKHashMap.getStringForKey(loginRequest.getDataDict(),"external_id"));
            session.setChannelData(BKHashMap.getDictionaryForKey(loginRequest.getDataDict(), "channel_data"));

            // Each element of "linked" is cast to a dictionary, and its "channel" and "user_id"
            // become one channel to user ID pair. For example, two entries for channel a with IDs
            // 1 and then 2 leave a mapped to 2. When the key is absent, the linked IDs are left
            // unset rather than set to an empty map.
            ArrayList linkedIDs = BKHashMap.getArrayForKey(loginRequest.getDataDict(),"linked");
            if (linkedIDs != null) {
                HashMap<String, Object> linked = new HashMap<>();
                for (Object link : linkedIDs) {
                    HashMap linkedDict = (HashMap)link;
                    String linkedChannel = BKHashMap.getStringForKey(linkedDict, "channel");
                    String linkedUserID = BKHashMap.getStringForKey(linkedDict, "user_id");
                    linked.put(linkedChannel, linkedUserID);
                }
                session.setLinkedIDs(linked);
            }

            if (mDelegate != null) {
                mDelegate.cloudAgentDidLoginViaChannel(this, loginRequest.getChannel(), session);
            }
            return;
        }

        if (request instanceof CloudVerifyRequest) {
            CloudVerifyRequest verifyRequest = (CloudVerifyRequest)request;

            if (mDelegate != null) {
                mDelegate.cloudAgentDidVerifyUserForChannel(this, verifyRequest.getChannel(), verifyRequest.getCredentials());
            }
            return;
        }

        if (request instanceof CloudActivateRequest) {
            if (mDelegate != null) {
                mDelegate.cloudAgentDidRequestToActivate(this);
            }
            return;
        }

        if (request instanceof CloudPasswordResetRequest) {
            CloudPasswordResetRequest resetRequest = (CloudPasswordResetRequest)request;

            if (mDelegate != null) {
                mDelegate.cloudAgentDidResetPasswordForEmail(this, resetRequest.getEmail());
            }
            return;
        }

        // Devices keep the order of the "devices" array, and each one is built from its own
        // dictionary.
        if (request instanceof CloudDeviceListRequest) {
            CloudDeviceListRequest deviceListRequest = (CloudDeviceListRequest)request;

            ArrayList<CloudDevice> list = new ArrayList<>();
            ArrayList arrayDevices = BKHashMap.getSafeArrayForKey(deviceListRequest.getDataDict(),"devices");
            for (Object object : arrayDevices) {
                HashMap dictionaryDevice = (HashMap) object;
                String deviceID = BKHashMap.getStringForKey(dictionaryDevice, "device_id");
                CloudDevice device = new CloudDevice(deviceID);
                device.setName(BKHashMap.getStringForKey(dictionaryDevice, "device_name"));
                device.setType(BKHashMap.getStringForKey(dictionaryDevice, "device_type"));
                device.setStatus(BKHashMap.getStringForKey(dictionaryDevice, "status"));
                device.setOSVersion(BKHashMap.getStringForKey(dictionaryDevice, "os_version"));
                // A missing "login_at" or "updated_at" becomes new Date(0), the start of the
                // epoch, instead of null.
                device.setLastLoginDate(BKHashMap.getDateForKey(dictionaryDevice, "login_at", new Date(0)));
                device.setLastSyncDate(BKHashMap.getDateForKey(dictionaryDevice, "updated_at", new Date(0)));
                list.add(device);
            }

            if (mDelegate != null) {
                mDelegate.cloudAgentDidInquireDeviceList(this, list);
            }
            return;
        }

        if (request instanceof CloudDeviceRegisterRequest) {
            CloudDeviceRegisterRequest registerRequest = (CloudDeviceRegisterRequest)request;

            if (mDelegate != null) {
                mDelegate.cloudAgentDidRegisterDevice(this, registerRequest.getDevice());
            }
            return;
        }

        if (request instanceof CloudDeviceUnregisterRequest) {
            CloudDeviceUnregisterRequest unregisterRequest = (CloudDeviceUnregisterRequest)request;

            if (mDelegate != null) {
                mDelegate.cloudAgentDidUnregisterDevice(this, unregisterRequest.getDevice());
            }
            return;
        }

        // Reads the same fields as one entry of the device list, but from the top level of the
        // reply. The parsed status is also passed as a separate argument.
        if (request instanceof CloudDeviceInquireRequest) {
            CloudDeviceInquireRequest inquireRequest = (CloudDeviceInquireRequest)request;

            String deviceID = BKHashMap.getStringForKey(inquireRequest.getDataDict(), "device_id");
            CloudDevice device = new CloudDevice(deviceID);
            device.setName(BKHashMap.getStringForKey(inquireRequest.getDataDict(),"device_name"));
            device.setType(BKHashMap.getStringForKey(inquireRequest.getDataDict(),"device_type"));
            device.setStatus(BKHashMap.getStringForKey(inquireRequest.getDataDict(),"status"));
            device.setOSVersion(BKHashMap.getStringForKey(inquireRequest.getDataDict(),"os_version"));
            device.setLastLoginDate(BKHashMap.getDateForKey(inquireRequest.getDataDict(),"login_at", new Date(0)));
            device.setLastSyncDate(BKHashMap.getDateForKey(inquireRequest.getDataDict(),"updated_at", new Date(0)));

            if (mDelegate != null) {
                mDelegate.cloudAgentDidInquireDevice(this, device, device.getStatus());
            }
            return;
        }

        if (request instanceof CloudDeviceRepairRequest) {
            if (mDelegate != null) {
                mDelegate.cloudAgentDidRepairDevice(this);
            }
            return;
        }

        // The list is sized from the raw data array, while the loop walks BKArrayList.safeArray of
        // it. Every element is cast to String, so the reply array is expected to hold only app ID
        // strings.
        if (request instanceof CloudAppListRequest) {
            CloudAppListRequest appListRequest = (CloudAppListRequest)request;

            ArrayList<String> list = new ArrayList<>(appListRequest.getDataArray().size());

            Collection safeArray = BKArrayList.safeArray(appListRequest.getDataArray());
            for (Object object : safeArray) {
                String appID = (String) object;
                list.add(appID);
            }

            if (mDelegate != null) {
                mDelegate.cloudAgentDidInquireAppList(this, list);
            }
            return;
        }

        // An unfiltered request reports the "item_list_version" number from the reply. A filtered
        // request reports its filter, and the version it read goes unused.
        if (request instanceof CloudItemListRequest) {
            CloudItemListRequest itemListRequest = (CloudItemListRequest)request;

            ArrayList safeArray = BKHashMap.getSafeArrayForKey(itemListRequest.getDataDict(), "items");
            Number version = BKHashMap.getNumberForKey(itemListRequest.getDataDict(), "item_list_version");

            ArrayList<CloudItem> list = new ArrayList<>(safeArray.size());
            for (Object object : safeArray) {
                // Only the item ID, title, product ID and expiry date are kept; other keys in each
                // item dictionary are ignored.
                HashMap dictionaryItem = (HashMap)object;
                String itemID = BKHashMap.getStringForKey(dictionaryItem, "item_id");
                CloudItem item = new CloudItem(itemID);
                item.setTitle(BKHashMap.getStringForKey(dictionaryItem, "title"));
                item.setProduct(BKHashMap.getStringForKey(dictionaryItem, "product_id"));
                item.setExpiredDate(BKHashMap.getDateForKey(dictionaryItem, "expired_at"));
                list.add(item);
            }

            if (itemListRequest.getFilter() == null) {
                if (mDelegate != null) {
                    mDelegate.cloudAgentDidInquireItemList(this, list, version.intValue());
                }
            } else {
                if (mDelegate != null) {
                    mDelegate.cloudAgentDidInquireItemList(this, list, itemListRequest.getFilter());
                }
            }
            return;
        }

        // Per-product failures may come back under "errors" as product ID to number, and are
        // converted to ints: a reply holding p1 with 3 gives p1 mapped to 3. The success callback
        // is used even when that map is filled, and an absent "errors" key gives an empty map.
        if (request instanceof CloudPurchaseListRegisterRequest) {
            CloudPurchaseListRegisterRequest registerRequest = (CloudPurchaseListRegisterRequest)request;

            HashMap dictionaryErrors = BKHashMap.getDictionaryForKey(registerRequest.getDataDict(), "errors");
            HashMap<String, Integer> errors = new HashMap<>();
            if (dictionaryErrors != null) {
                Set<String> set = dictionaryErrors.keySet();
                for (String productID : set) {
                    Number errorCode = BKHashMap.getNumberForKey(dictionaryErrors, productID);
                    errors.put(productID, errorCode.intValue());
                }
            }

            if (mDelegate != null) {
                mDelegate.cloudAgentDidRegisterPurchaseList(this, registerRequest.getPurchaseList(), errors);
            }
            return;
        }

        // The product ID is read from the top level. Receipt, type, store and both dates come from
        // the nested "purchase_info" dictionary. The fourth PurchaseInfo argument is the fixed
        // string "cloud".
        if (request instanceof CloudPurchaseRequest) {
            CloudPurchaseRequest purchaseRequest = (CloudPurchaseRequest)request;

            String productID = BKHashMap.getStringForKey(purchaseRequest.getDataDict(), "product_id");
            HashMap dictionaryPurchaseInfo = BKHashMap.getDictionaryForKey(purchaseRequest.getDataDict(), "purchase_info");

            String receipt = BKHashMap.getStringForKey(dictionaryPurchaseInfo, "receipt");
            String type = BKHashMap.getStringForKey(dictionaryPurchaseInfo, "type");
            String store = BKHashMap.getStringForKey(dictionaryPurchaseInfo, "store");
            PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, type, store, "cloud");

            purchaseInfo.setPurchaseDate(BKHashMap.getDateForKey(dictionaryPurchaseInfo, "created_at"));
            purchaseInfo.setExpiredDate(BKHashMap.getDateForKey(dictionaryPurchaseInfo, "expired_at"));

            if (mDelegate != null) {
                mDelegate.cloudAgentDidInquirePurchaseInfoForItem(this, purchaseInfo, productID, purchaseRequest.getItem());
            }
            return;
        }

        // Location and volume fall back to 0 when the reply omits them; the time stamp has no
        // fallback.
        if (request instanceof CloudLocationRequest) {
            CloudLocationRequest locationRequest = (CloudLocationRequest)request;

            Number location = BKHashMap.getNumberForKey(locationRequest.getDataDict(), "location", 0);
            Number volume = BKHashMap.getNumberForKey(locationRequest.getDataDict(), "volume", 0);
            Date timeStamp = BKHashMap.getDateForKey(locationRequest.getDataDict(), "updated_at");

            if (mDelegate != null) {
                mDelegate.cloudAgentDidInquireRecentLocationForItem(this, location.longValue(), volume.longValue(), timeStamp, locationRequest.getItem(), locationRequest.getEpisode());
            }
            return;
        }

        // A new review object is built on each reply and tagged with source "cloud". Its text
        // comes from "review", with "cloud" passed as the getter's third argument.
        if (request instanceof CloudReviewRequest) {
            CloudReviewRequest reviewRequest = (CloudReviewRequest)request;

            PapyrusReview review = new PapyrusReview();
            review.setText(BKHashMap.getStringForKey(reviewRequest.getDataDict(), "review", "cloud"));
            review.setSource("cloud");

            if (mDelegate != null) {
                mDelegate.cloudAgentDidInquireReviewForItem(this, review, reviewRequest.getItem());
            }
            return;
        }

        // Success passes back the caller's own review object after setting its source to "cloud",
        // so the caller's object is changed.
        if (request instanceof CloudReviewRegisterRequest) {
            CloudReviewRegisterRequest reviewRequest = (CloudReviewRegisterRequest)request;

            reviewRequest.getReview().setSource("cloud");

            if (mDelegate != null) {
                mDelegate.cloudAgentDidSaveReviewForItem(this, reviewRequest.getReview(), reviewRequest.getItem());
            }
            return;
        }

        // Only the time stamp comes from the reply; location and volume are the values the request
        // was sent with.
        if (request instanceof CloudLocationRegisterRequest) {
            CloudLocationRegisterRequest locationRequest = (CloudLocationRegisterRequest)request;

            Date timeStamp = BKHashMap.getDateForKey(locationRequest.getDataDict(),"updated_at");

            if (mDelegate != null) {
                mDelegate.cloudAgentDidSaveRecentLocationForItem(this, locationRequest.getLocation(), locationRequest.getVolume(), timeStamp, locationRequest.getItem(), locationRequest.getEpisode());
            }
            return;
        }

        // Each mark's class comes from PapyrusBook.createMarkForType for the "type" string, and
        // the instanceof checks below fill only the fields that class has. Missing positions
        // default to 0, a missing "marked_time" to the current time, and a missing preview to an
        // empty string.
        if (request instanceof CloudMarkListRequest) {
            CloudMarkListRequest markListRequest = (CloudMarkListRequest)request;

            Number version = BKHashMap.getNumberForKey(markListRequest.getDataDict(),"mark_list_version");

            ArrayList<PapyrusMark> list = new ArrayList<>();
            ArrayList safeArray = BKHashMap.getSafeArrayForKey(markListRequest.getDataDict(),"marks");
            for (Object object : safeArray) {
                HashMap dictionaryMark = (HashMap) object;
                PapyrusMark mark = PapyrusBook.createMarkForType(BKHashMap.getStringForKey(dictionaryMark, "type"));
                mark.setLocation(BKHashMap.getNumberForKey(dictionaryMark, "location", 0).longValue());
                mark.setLength(BKHashMap.getNumberForKey(dictionaryMark, "length", 0).longValue());
                mark.setVolume(BKHashMap.getNumberForKey(dictionaryMark,"volume", 0).longValue());
                mark.setMarkedTime(BKHashMap.getDateForKey(dictionaryMark, "marked_time", new Date()));
                mark.setPreviewText(BKHashMap.getStringForKey(dictionaryMark, "preview_text", ""));
                mark.setSource("cloud");
                // Colour index and note text are set only when the mark is both a
                // PapyrusReadingMark and a PapyrusHighlight.
                if (mark instanceof PapyrusReadingMark && mark instanceof PapyrusHighlight) {
                    PapyrusHighlight highlight = (PapyrusHighlight)mark;
                    highlight.setColorIndex(BKHashMap.getNumberForKey(dictionaryMark, "color", 0).intValue());
                    highlight.setNoteText( BKHashMap.getStringForKey(dictionaryMark, "note_text"));
                }
                // Input marks get their state dictionary, question and answer flag. The object
                // identifier and group are read only inside this branch, so they are set only on
                // marks that are also input marks.
                if (mark instanceof PapyrusInputMark) {
                    PapyrusInputMark inputMark = (PapyrusInputMark)mark;
                    inputMark.setStatesDict(BKHashMap.getDictionaryForKey(dictionaryMark, "states_dict"));
                    inputMark.setQuestion(BKHashMap.getStringForKey(dictionaryMark, "question"));
                    inputMark.setRightAnswer(BKHashMap.getBoolForKey(dictionaryMark, "right_answer"));
                    if (mark instanceof PapyrusObjectMark) {
                        ((PapyrusObjectMark)mark).setIdentifier(BKHashMap.getStringForKey(dictionaryMark, "id"));
                    }
                    if (mark instanceof PapyrusGroupMark) {
                        ((PapyrusGroupMark)mark).setGroup(BKHashMap.getStringForKey(dictionaryMark, "group"));
                    }
                }
                // Section marks read their identifier from the same "id" key, separately from the
                // input-mark branch.
                if (mark instanceof PapyrusSectionMark) {
                    ((PapyrusSectionMark)mark).setIdentifier(BKHashMap.getStringForKey(dictionaryMark, "id"));
                }
                list.add(mark);
            }

            if (mDelegate != null) {
                mDelegate.cloudAgentDidInquireMarksForItem(this, list, markListRequest.getItem(), version.intValue());
            }
            return;
        }

        // Marks are not read back from the reply. The caller's list is tagged with source "cloud"
        // and returned together with the reply's "mark_list_version".
        if (request instanceof CloudMarkListRegisterRequest) {
            CloudMarkListRegisterRequest markListRequest = (CloudMarkListRegisterRequest)request;

            Number version = BKHashMap.getNumberForKey(markListRequest.getDataDict(), "mark_list_version");

            for (PapyrusMark mark : markListRequest.getMarks()) {
                mark.setSource("cloud");
            }

            if (mDelegate != null) {
                mDelegate.cloudAgentDidSaveMarksForItem(this, markListRequest.getMarks(), markListRequest.getItem(), version.intValue());
            }
            return;
        }

        // Steps are keyed by "identifier", so two steps with the same identifier leave only the
        // later one. Location, length and position default to 0.
        if (request instanceof CloudStepListRequest) {
            CloudStepListRequest stepListRequest = (CloudStepListRequest)request;

            Number version = BKHashMap.getNumberForKey(stepListRequest.getDataDict(), "step_list_version");

            HashMap<String, PapyrusReadingStep> dictionary = new HashMap<>();
            ArrayList safeArray = BKHashMap.getSafeArrayForKey(stepListRequest.getDataDict(), "steps");
            for (Object object : safeArray) {
                HashMap dictionaryStep = (HashMap)object;
                String identifier = BKHashMap.getStringForKey(dictionaryStep, "identifier");
                PapyrusReadingStep step = new PapyrusReadingStep(identifier);
                step.setLocation(BKHashMap.getNumberForKey(dictionaryStep, "location", 0).longValue());
                step.setLength(BKHashMap.getNumberForKey(dictionaryStep, "length", 0).longValue());
                step.setPosition(BKHashMap.getNumberForKey(dictionaryStep, "position", 0).longValue());
                dictionary.put(identifier, step);
            }

            if (mDelegate != null) {
                mDelegate.cloudAgentDidInquireReadingStepsForItem(this, dictionary, stepListRequest.getItem(), version.intValue());
            }
            return;
        }

        // As with marks, the steps that were sent are passed back unchanged, paired with the
        // reply's "step_list_version".
        if (request instanceof CloudStepListRegisterRequest) {
            CloudStepListRegisterRequest stepListRequest = (CloudStepListRegisterRequest)request;

            Number version = BKHashMap.getNumberForKey(stepListRequest.getDataDict(), "step_list_version");
            if (mDelegate != null) {
                mDelegate.cloudAgentDidSaveReadingStepsForItem(this, stepListRequest.getSteps(), stepListRequest.getItem(), version.intValue());
            }
            return;
        }

        if (request instanceof CloudActionRecordRequest) {
            CloudActionRecordRequest recordRequest = (CloudActionRecordRequest)request;

            if (mDelegate != null) {
                mDelegate.cloudAgentDidRecordActionForItem(this, recordRequest.getAction(), recordRequest.getItem());
            }
            return;
        }

        // The user info holds only the name and email from the reply.
        if (request instanceof CloudUserInfoRequest) {
            CloudUserInfoRequest infoRequest = (CloudUserInfoRequest)request;
            UserInfo info = new UserInfo();

            info.setName(BKHashMap.getStringForKey(infoRequest.getDataDict(),"name"));
            info.setEmail(BKHashMap.getStringForKey(infoRequest.getDataDict(),"email"));

            if (mDelegate != null) {
                mDelegate.cloudAgentDidInquireUserInfo(this, info);
            }
            return;
        }

        if (request instanceof CloudUserInfoRegisterRequest) {
            CloudUserInfoRegisterRequest infoRequest = (CloudUserInfoRegisterRequest)request;

            if (mDelegate != null) {
                mDelegate.cloudAgentDidSaveUserInfo(this, infoRequest.getUserInfo());
            }
            return;
        }

        if (request instanceof CloudProfileImageRegisterRequest) {
            CloudProfileImageRegisterRequest imageRequest = (CloudProfileImageRegisterRequest)request;

            if (mDelegate != null) {
                mDelegate.cloudAgentDidSaveProfileImage(this, imageRequest.getProfileImage());
            }
            return;
        }

        // The "data" dictionary is passed on as it is, together with the identifier the request
        // was made for.
        if (request instanceof CloudUserDataRequest) {
            CloudUserDataRequest dataRequest = (CloudUserDataRequest)request;
            HashMap data = BKHashMap.getDictionaryForKey(dataRequest.getDataDict(), "data");

            if (mDelegate != null) {
                mDelegate.cloudAgentDidInquireUserDataForIdentifier(this, data, dataRequest.getIdentifier());
            }
            return;
        }

        if (request instanceof CloudUserDataRegisterRequest) {
            CloudUserDataRegisterRequest dataRequest = (CloudUserDataRegisterRequest)request;

            if (mDelegate != null) {
                mDelegate.cloudAgentDidSaveUserDataForIdentifier(this, dataRequest.getUserData(), dataRequest.getIdentifier());
            }
            return;
        }

        if (request instanceof CloudInquiryRegisterRequest) {
            CloudInquiryRegisterRequest inquiryRequest = (CloudInquiryRegisterRequest)request;

            if (mDelegate != null) {
                mDelegate.cloudAgentDidSendInquiry(this, inquiryRequest.getInquiry());
            }
            return;
        }
    }

    private URLStream getHttpStreamToDownloadFileWithURL(Uri url, long offset) {
        // As StoreAgent does: the URL's user info goes as Basic authorization, and only the bytes
        // from offset on are asked for.
        HttpStream stream = new HttpStream(url);
        // Uri.getUserInfo returns the part of the authority before "@", such as name:key. NO_WRAP
        // keeps the Base64 text on one line, so the header value has no line breaks.
        String userInfo = url.getUserInfo();
        if (userInfo != null) {
            stream.setHeaderField("Authorization", "Basic " + Base64.encodeToString(userInfo.getBytes(), Base64.NO_WRAP));
        }
        // For an offset of 4000 this produces "bytes=4000-". An offset of 0 asks for the whole
        // file from its start.
        stream.setHeaderField("Range", String.format("bytes=%d-", Long.valueOf(offset)));
        return stream;
    }

    /**
     * The FTP stream takes the resume offset directly rather than through a header.
     */
    private URLStream getFtpStreamToDownloadFileWithURL(Uri url, long offset) {
        return new FtpStream(url, offset);
    }

    /**
     * Downloads into profile.jpg in the cache directory by way of profile.jpg.tmp. The results are
     * reported through didFinishDownloadForRequest and the two failure methods, not
     * didFinishToRequest.
     */
    public void inquireProfileImage() {
        CloudProfileImageRequest request = new CloudProfileImageRequest();

        String fileName = "profile.jpg";
        String filePath = String.format("%s/%s", BaseKit.getPathForCacheDirectory(), fileName);
        String tempPath = filePath + ".tmp";

        // The temp file and its parent directory are created only when missing. An existing temp
        // file is kept, so bytes from an earlier unfinished attempt stay in it.
        if (!BKFileManager.fileExistsAtPath(tempPath)) {
            BKFileManager.createDirectoryAtPath(BKString.getStringByDeletingLastPathComponent(tempPath),true);
            BKFileManager.createFileAtPath(tempPath, null);
        }

        request.setPath(filePath);
        request.setTempPath(tempPath);

        // The callbacks write to and close this handle. From here on it belongs to the request.
        FileHandle fileHandle = FileHandle.getFileHandleForUpdatingAtPath(tempPath);
        request.setFileStream(fileHandle);

        // The received size starts at the temp file's length, which feeds both the Range offset of
        // a download stream and the total size worked out in connectionDidReceiveResponse.
        long fileSize = BKFileManager.getFileSizeAtPath(tempPath);
        request.setReceivedSize(fileSize);

        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    /**
     * On success and on failure, the request's profile image is passed back to the delegate.
     */
    public void saveProfileImage(Bitmap image) {
        CloudRequest request = new CloudProfileImageRegisterRequest(image);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    public void inquireAppList() {
        CloudAppListRequest request = new CloudAppListRequest();
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    public void requestToActivate() {
        CloudActivateRequest request = new CloudActivateRequest();
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    /**
     * The version and recommended flag go only into the request. With no filter set, the reply is
     * reported through the version-based callback.
     */
    public void inquireItemListWithVersion(int version, boolean recommended) {
        CloudItemListRequest request = new CloudItemListRequest(version,recommended);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    /**
     * A filtered list is told apart from a versioned one only by getFilter being non-null, both
     * here and in the two result methods.
     */
    public void inquireItemListWithFilter(String filter) {
        CloudItemListRequest request = new CloudItemListRequest(filter);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    /**
     * Registration, password reset and login are the three requests built without setSession, so
     * no session goes with them.
     */
    public void registerViaChannel( String channel, HashMap<String, Object> credentials ) {
        CloudRequest request = new CloudRegisterRequest(channel, credentials);
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    public void verifyUserForChannel(String channel, HashMap<String, Object> credentials) {
        CloudRequest request = new CloudVerifyRequest(channel, credentials);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    public void resetPasswordForEmail(String email) {
        CloudRequest request = new CloudPasswordResetRequest(email);
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    public void inquireUserInfo() {
        CloudRequest request = new CloudUserInfoRequest();
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    public void saveUserInfo(UserInfo userInfo) {
        CloudRequest request = new CloudUserInfoRegisterRequest(userInfo);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    public void inquireUserDataForIdentifier(String identifier) {
        CloudRequest request = new CloudUserDataRequest(identifier);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    public void saveUserDataForIdentifier(HashMap<String, Object> userData, String identifier) {
        CloudRequest request = new CloudUserDataRegisterRequest(identifier, userData);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    /**
     * A successful login builds a new CloudSession in didFinishToRequest. The agent keeps no
     * reference to it, and later requests get a session only through the delegate.
     */
    public void loginViaChannel(String channel, HashMap<String, Object> credentials) {
        CloudRequest request = new CloudLoginRequest(channel, credentials);
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    public void recordActionForItem(String action, CloudItem item) {
        CloudRequest request = new CloudActionRecordRequest(item, action);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    public void inquirePurchaseInfoForItem(CloudItem item) {
        CloudRequest request = new CloudPurchaseRequest(item);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    public void registerPurchaseList(HashMap<String, PurchaseInfo> purchaseList) {
        CloudRequest request = new CloudPurchaseListRegisterRequest(purchaseList);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    public void inquireRecentLocationForItem(CloudItem item, String episode) {
        CloudRequest request = new CloudLocationRequest(item, episode);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    /**
     * The arguments are passed to the request constructor in a different order: item and episode
     * first, then location and volume.
     */
    public void saveRecentLocationForItem(long location, long volume, CloudItem item, String episode) {
        CloudRequest request = new CloudLocationRegisterRequest(item, episode, location, volume);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    public void inquireReviewForItem(CloudItem item) {
        CloudRequest request = new CloudReviewRequest(item);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    public void saveReviewForItem(PapyrusReview review, CloudItem item) {
        CloudRequest request = new CloudReviewRegisterRequest(item, review);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    /**
     * The version passed in goes with the request; the delegate later receives the version from
     * the reply instead.
     */
    public void inquireMarksForItem(CloudItem item, int version) {
        CloudRequest request = new CloudMarkListRequest(item, version);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    public void saveMarksForItem(ArrayList<PapyrusMark> marks, CloudItem item, int version) {
        CloudRequest request = new CloudMarkListRegisterRequest(item, marks, version);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    public void inquireReadingStepsForItem(CloudItem item, int version) {
        CloudRequest request = new CloudStepListRequest(item, version);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    public void saveReadingStepsForItem(HashMap<String, PapyrusReadingStep> steps, CloudItem item, int version) {
        CloudRequest request = new CloudStepListRegisterRequest(item, steps, version);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    public void inquireDeviceListWithVersion(int version) {
        CloudRequest request = new CloudDeviceListRequest(version);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    public void inquireDevice(CloudDevice device) {
        CloudRequest request = new CloudDeviceInquireRequest(device);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    public void registerDevice(CloudDevice device) {
        CloudRequest request = new CloudDeviceRegisterRequest(device);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    public void unregisterDevice(CloudDevice device) {
        CloudRequest request = new CloudDeviceUnregisterRequest(device);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    /**
     * The old identifier goes only into the request; both the success and the failure callback
     * report without a device.
     */
    public void repairDeviceWithOldIdentifier(String oldIdentifier) {
        CloudRequest request = new CloudDeviceRepairRequest(oldIdentifier);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    public void sendInquiry(UserInquiry inquiry) {
        CloudRequest request = new CloudInquiryRegisterRequest(inquiry);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    /**
     * Runs on the worker thread, both for real connection failures and when this class's own
     * failure paths call it, so the cleanup lives in one place. The result is posted to the main
     * thread before the map entry is removed and the run loop stopped.
     */
    @Override
    public void connectionDidFailWithError(URLConnection connection, int errorCode) {
        final CloudRequest request = getRequestForConnection(connection);
        if (request == null) {
            return;
        }

        // For a file request the temp-file handle is closed, ignoring close errors, and the
        // delegate sees -1001 in place of the connection's errorCode. Other requests pass
        // errorCode through unchanged.
        if (request instanceof CloudFileRequest) {
            final CloudFileRequest fileRequest =(CloudFileRequest)request;
            try {
                fileRequest.getFileStream().close();
            } catch (Exception exception) {
            }
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    CloudAgent.this.didFailToRequestWithError(fileRequest, -1001);
                }
            });
            // From here on, further callbacks for this connection find no request and return.
            removeRequestForConnection(connection);
            stopRunLoopForRequest(fileRequest);
        } else {
            final CloudRequest finalRequest = request;
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    CloudAgent.this.didFailToRequestWithError(finalRequest, errorCode);
                }
            });
            removeRequestForConnection(connection);
            stopRunLoopForRequest(finalRequest);
        }
    }

    /**
     * Completion takes one of three paths. A file request either switches to a download stream or
     * finishes its temp file, a data request processes its buffered body, and any other request
     * finishes directly.
     */
    @Override
    public void connectionDidFinishLoading( URLConnection connection ) {
        CloudRequest request = getRequestForConnection(connection);
        if (request == null) {
            return;
        }

        if (request instanceof CloudFileRequest) {
            final CloudFileRequest fileRequest =(CloudFileRequest)request;
            // In a remote transfer the body just received is the download URL, collected byte by
            // byte in connectionDidReceiveData. Here it is turned into a string and parsed.
            if (fileRequest.isRemoteTransfer()) {
                String urlString = BKString.getStringWithByteArray(fileRequest.getRemoteURL());
                Uri url = URLUtils.getURLWithString(urlString);

                URLStream fileStream = null;

                // http and https use an HttpStream with a Range header, and ftp uses an FtpStream.
                // Both resume at the bytes already received.
                String schemeName = url.getScheme();
                if (schemeName.equals("http") || schemeName.equals("https")) {
                    fileStream = getHttpStreamToDownloadFileWithURL(url, fileRequest.getReceivedSize());
                } else if (schemeName.equals("ftp")) {
                    fileStream = getFtpStreamToDownloadFileWithURL(url, fileRequest.getReceivedSize());
                }

                // The stream is scheduled on the run loop the connection used. That loop is not
                // stopped here, so the worker thread stays in it to handle the stream's events.
                fileStream.setDelegate(this);
                fileStream.scheduleInRunLoop(fileRequest.getRunLoop());
                fileStream.open();

                // The stream entry is added before the connection entry is removed, so the request
                // can be found in the map at every point of the switch.
                setRequestForStream(fileRequest, fileStream);
                removeRequestForConnection(connection);
            } else {
                // The temp file is closed and moved to its final path before the main thread is
                // told the download finished. If either step fails, the download fails with -1001.
                try {
                    fileRequest.getFileStream().close();
                    if (!BKFileManager.moveItemAtPath(fileRequest.getTempPath(), fileRequest.getPath())) {
                        throw new Exception("move failed");
                    }
                }catch( Exception exception) {
                    // Routing through connectionDidFailWithError reuses its cleanup: the handle is
                    // closed again with errors ignored, -1001 is posted, and the entry and run
                    // loop are cleared.
                    connectionDidFailWithError(connection, -1001);
                    return;
                }

                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        CloudAgent.this.didFinishDownloadForRequest(fileRequest);
                    }
                });
                removeRequestForConnection(connection);
                stopRunLoopForRequest(fileRequest);
            }
        } else if (request instanceof CloudDataRequest) {
            final CloudDataRequest dataRequest = (CloudDataRequest)request;
            // buildData runs on the worker thread over the bytes appended in
            // connectionDidReceiveData. didFinishToRequest is posted only when it returns true;
            // otherwise the request fails with code 501.
            if (!dataRequest.buildData()) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        CloudAgent.this.didFailToRequestWithError(dataRequest, 501);
                    }
                });
                removeRequestForConnection(connection);
                stopRunLoopForRequest(dataRequest);
            } else {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        CloudAgent.this.didFinishToRequest(dataRequest);
                    }
                });
                removeRequestForConnection(connection);
                stopRunLoopForRequest(dataRequest);
            }
        } else {
            // Requests that are neither file nor data requests carry no body to process, so they
            // go straight to didFinishToRequest.
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    CloudAgent.this.didFinishToRequest(request);
                }
            });
            removeRequestForConnection(connection);
            stopRunLoopForRequest(request);
        }
    }

    /**
     * Bytes go to one of three places: the remote URL buffer, the temp file, or the data request's
     * buffer. Only the first size bytes of data are used.
     */
    @Override
    public void connectionDidReceiveData( URLConnection connection, byte[] data, int size ) {
        CloudRequest request = getRequestForConnection(connection);
        if (request == null) {
            return;
        }

        if (request instanceof CloudFileRequest) {
            final CloudFileRequest fileRequest = (CloudFileRequest)request;

            boolean remoteTransfer = fileRequest.isRemoteTransfer();
            if (remoteTransfer) {
                // Bytes are added to the list one at a time; the URL is built from them only when
                // the connection finishes.
                ArrayList<Byte> remoteURL = fileRequest.getRemoteURL();
                for (int i=0;i<size;i++) {
                    byte b = data[i];
                    remoteURL.add(b);
                }
            } else {
                try {
                    fileRequest.getFileStream().write(data, 0, size);
                    // The received size advances only after a successful write. A failed write
                    // ends the download with -1001.
                    fileRequest.setReceivedSize(fileRequest.getReceivedSize() + size);
                } catch( Exception exception) {
                    // The connection is unscheduled and canceled first, so no more data arrives
                    // for a request whose file can no longer be written.
                    connection.unscheduleFromRunLoop(fileRequest.getRunLoop());
                    connection.cancel();
                    connectionDidFailWithError(connection, -1001);
                    return;
                }

                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        CloudAgent.this.didReceiveDataForRequest(fileRequest);
                    }
                });
            }
        } else if (request instanceof CloudDataRequest) {
            CloudDataRequest dataRequest = (CloudDataRequest)request;
            // Deliveries of zero bytes are skipped.
            if (size > 0) {
                dataRequest.appendData(data, size);
            }
        }
    }

    /**
     * Runs before any body bytes arrive. Any status other than 200 ends the request at once, with
     * the status as its error code, so a 404 reply reaches the delegate as 404. When no request is
     * mapped, a non-200 reply is only logged.
     */
    @Override
    public void connectionDidReceiveResponse( URLConnection connection, URLResponse response ) {
        CloudRequest request = getRequestForConnection(connection);

        int statusCode = response.getStatusCode();
        // The status and request path are logged only when BaseKit reports a debuggable build.
        if (BaseKit.isDebuggable()) {
            Log.d("CloudAgent", String.format("statusCode: %d", statusCode));
            Log.d("CloudAgent", String.format("pathForURL: %s", request != null ? request.getPathForURL() : null));
        }

        if (statusCode != 200) {
            if (request != null) {
                // The temp-file handle is closed before the failure is posted, ignoring close
                // errors, because no connectionDidFinishLoading follows to close it.
                if (request instanceof CloudFileRequest) {
                    try {
                        ((CloudFileRequest)request).getFileStream().close();
                    } catch (Exception exception) {
                    }
                }
                final CloudRequest finalRequest = request;
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        CloudAgent.this.didFailToRequestWithError(finalRequest, statusCode);
                    }
                });
                removeRequestForConnection(connection);
                stopRunLoopForRequest(request);
            }
            return;
        }

        // For a 200 reply to a file request, the transfer type header is stored on the request
        // before isRemoteTransfer is read below.
        if (request instanceof CloudFileRequest) {
            final CloudFileRequest fileRequest =(CloudFileRequest)request;
            HashMap<String,String> headerFields = response.getAllHeaderFields();

            String transferType = headerFields.get("Content-Transfer-Type");
            fileRequest.setTransferType(transferType);

            // A remote transfer takes its size from "Remote-Content-Length", and its start notice
            // waits for the stream's first bytes. A direct download's total is the bytes already
            // in the temp file plus this reply's Content-Length: 4000 kept bytes and a
            // Content-Length of 6000 give 10000.
            if (fileRequest.isRemoteTransfer()) {
                long fileSize = BKString.getLongValue(headerFields.get("Remote-Content-Length"));
                fileRequest.setFileSize(fileSize);
            } else {
                String value = headerFields.get("Content-Length");
                long fileSize = fileRequest.getReceivedSize() + BKString.getLongValue(value);
                fileRequest.setFileSize(fileSize);

                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        CloudAgent.this.willStartDownloadForRequest(fileRequest);
                    }
                });
            }

            // Group 1 takes everything after "filename=" to the end of the header. So "attachment;
            // filename=book.pdf" yields book.pdf, and a quoted name keeps its quotes. With no
            // match, the request's filename stays as it was.
            String disposition = headerFields.get("Content-Disposition");
            if (disposition != null) {
                String filename = BKString.searchStringWithPattern(disposition, "attachment;[ \\t]*filename=(.+)", 1);
                if (filename != null) {
                    fileRequest.setFilename(filename);
                }
            }
        }
    }

    /**
     * Handles the second stage of a remote transfer on the same worker thread and run loop. Only
     * file requests are ever keyed by a stream, which is why the lookup result is cast directly.
     * The stream fetched back from the request is the one that is closed and unmapped below.
     */
    @Override
    public void streamDidRequestToHandleEvent(URLStream stream, URLStream.Event eventCode) {
        final CloudFileRequest fileRequest = (CloudFileRequest)getRequestForStream(stream);
        if (fileRequest == null) {
            return;
        }
        URLStream fileStream = getStreamForRequest(fileRequest);

        if (eventCode == URLStream.Event.HasBytesAvailable) {
            // isDownloadStarted makes the start notice fire only on the first readable event. For
            // an HTTP stream, the size from its own Content-Length header replaces the one taken
            // from Remote-Content-Length.
            if (!fileRequest.isDownloadStarted()) {
                if (stream instanceof HttpStream) {
                    HttpStream httpStream = (HttpStream)stream;
                    String headerField = httpStream.getHeaderField("Content-Length");
                    if (headerField != null) {
                        long fileSize = Integer.parseInt(headerField);
                        fileRequest.setFileSize(fileSize);
                    }
                }

                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        CloudAgent.this.willStartDownloadForRequest(fileRequest);
                    }
                });
                fileRequest.setDownloadStarted(true);
            }

            // Each event reads at most 32768 bytes, so a larger file takes several events. A
            // negative length is handled as a failure.
            byte[] buffer = new byte[32768];
            int readLength = stream.readData(buffer, buffer.length);

            if (readLength < 0) {
                fileStream.removeFromRunLoop(fileRequest.getRunLoop());
                fileStream.close();
                try {
                    fileRequest.getFileStream().close();
                } catch( Exception exception) {
                }

                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        CloudAgent.this.didFailToDownloadForRequestWithError(fileRequest, -1001);
                    }
                });
                removeRequestForStream(fileStream);
                stopRunLoopForRequest(fileRequest);
            } else {
                // A read of zero bytes changes nothing and waits for the next event.
                if (readLength > 0) {
                    try {
                        fileRequest.getFileStream().write(buffer, 0, readLength);
                        // The received size grows only after a successful write. A write error
                        // ends the download as a stream error does.
                        fileRequest.setReceivedSize(fileRequest.getReceivedSize() + readLength);
                    }catch( Exception exception) {
                        // Re-entering with ErrorOccurred reuses that branch's cleanup: the stream
                        // is unscheduled and closed, the file handle closed, -1001 posted, and the
                        // entry and run loop cleared.
                        streamDidRequestToHandleEvent(stream, URLStream.Event.ErrorOccurred);
                        return;
                    }

                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            CloudAgent.this.didReceiveDataForRequest(fileRequest);
                        }
                    });
                }
            }
        } else if (eventCode == URLStream.Event.ErrorOccurred) {
            // Whatever caused a stream failure, it is reported through
            // didFailToDownloadForRequestWithError with -1001.
            fileStream.removeFromRunLoop(fileRequest.getRunLoop());
            fileStream.close();
            try {
                fileRequest.getFileStream().close();
            } catch( Exception exception) {
            }

            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    CloudAgent.this.didFailToDownloadForRequestWithError(fileRequest, -1001);
                }
            });
            removeRequestForStream(fileStream);
            stopRunLoopForRequest(fileRequest);
        } else if (eventCode == URLStream.Event.EndEncountered) {
            // The stream is unscheduled and closed before the temp file is closed and moved. A
            // failed close or move is handled as a stream error, so the finish callback is posted
            // only after a completed move.
            fileStream.removeFromRunLoop(fileRequest.getRunLoop());
            fileStream.close();

            try {
                fileRequest.getFileStream().close();
                if (!BKFileManager.moveItemAtPath(fileRequest.getTempPath(), fileRequest.getPath())) {
                    throw new Exception("move failed");
                }
            }catch( Exception exception) {
                streamDidRequestToHandleEvent(stream, URLStream.Event.ErrorOccurred);
                return;
            }

            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    CloudAgent.this.didFinishDownloadForRequest(fileRequest);
                }
            });
            removeRequestForStream(fileStream);
            stopRunLoopForRequest(fileRequest);
        }
    }

    /**
     * The two getters are called on the thread that calls a public method of the agent. Every
     * other method here is called on the main thread, from a block posted by a worker thread. A
     * failure code is the connection's own error, the status of a non-200 reply, 501 when
     * buildData fails, or -1001 for file and stream failures.
     */
    public interface Delegate {
        /**
         * Asked once for each request built by a request method that attaches a session; the
         * returned session is attached as it is.
         */
        CloudSession getSessionForCloudAgent(CloudAgent agent);
        AppSettings getSettingsForCloudAgent(CloudAgent agent);

        /**
         * Receives the new session built from the login reply.
         */
        void cloudAgentDidLoginViaChannel(CloudAgent agent, String channel, CloudSession session);
        void cloudAgentDidFailToLoginViaChannelWithError(CloudAgent agent, String channel, int errorCode);

        void cloudAgentDidInquireAppList(CloudAgent agent, ArrayList<String> appList );
        void cloudAgentDidInquireAppList(CloudAgent agent, ArrayList<String> appList, String filter);
        void cloudAgentDidFailToInquireAppListWithError(CloudAgent agent, int errorCode);
        void cloudAgentDidFailToInquireAppListWithError(CloudAgent agent, String filter, int errorCode);

        void cloudAgentDidVerifyUserForChannel(CloudAgent agent, String channel, HashMap<String, Object> credentials);
        void cloudAgentDidFailToVerifyUserForChannelWithError(CloudAgent agent, String channel, int errorCode);

        void cloudAgentDidResetPasswordForEmail(CloudAgent agent, String email);
        void cloudAgentDidFailToResetPasswordForEmailWithError(CloudAgent agent, String email, int errorCode);

        void cloudAgentDidRequestToActivate(CloudAgent agent);
        void cloudAgentDidFailToRequestToActivateWithError(CloudAgent agent, int errorCode);

        void cloudAgentDidInquireUserInfo(CloudAgent agent, UserInfo userInfo);
        void cloudAgentDidFailToInquireUserInfoWithError(CloudAgent agent, int errorCode);

        void cloudAgentDidSaveUserInfo(CloudAgent agent, UserInfo userInfo);
        void cloudAgentDidFailToSaveUserInfoWithError(CloudAgent agent, UserInfo userInfo, int errorCode);

        /**
         * The version overload answers unfiltered inquiries, and the filter overload answers
         * filtered ones.
         */
        void cloudAgentDidInquireItemList(CloudAgent agent, ArrayList<CloudItem> itemList, int version );
        void cloudAgentDidInquireItemList(CloudAgent agent, ArrayList<CloudItem> itemList, String filter);
        void cloudAgentDidFailToInquireItemListWithError(CloudAgent agent, int errorCode);
        void cloudAgentDidFailToInquireItemListWithError(CloudAgent agent, String filter, int errorCode);

        void cloudAgentDidInquireDeviceList(CloudAgent agent, ArrayList<CloudDevice> deviceList);
        void cloudAgentDidFailToInquireDeviceListWithError(CloudAgent agent, int errorCode);

        void cloudAgentDidRegisterDevice(CloudAgent agent, CloudDevice cloudDevice);
        void cloudAgentDidFailToRegisterDeviceWithError(CloudAgent agent, CloudDevice cloudDevice, int errorCode);

        void cloudAgentDidUnregisterDevice(CloudAgent agent, CloudDevice cloudDevice);
        void cloudAgentDidFailToUnregisterDeviceWithError(CloudAgent agent, CloudDevice cloudDevice, int errorCode);

        /**
         * status holds the same value as cloudDevice's own status.
         */
        void cloudAgentDidInquireDevice(CloudAgent agent, CloudDevice cloudDevice, String status);
        void cloudAgentDidFailToInquireDeviceWithError(CloudAgent agent, CloudDevice cloudDevice, int errorCode);

        void cloudAgentDidRepairDevice(CloudAgent agent);
        void cloudAgentDidFailToRepairDeviceWithError(CloudAgent agent, int errorCode);

        void cloudAgentDidSaveProfileImage(CloudAgent agent, Bitmap image);
        void cloudAgentDidFailToSaveProfileImageWithError(CloudAgent agent, Bitmap image, int errorCode);

        /**
         * image is null when the downloaded file cannot be decoded.
         */
        void cloudAgentDidInquireProfileImage(CloudAgent agent, Bitmap image);
        void cloudAgentDidFailToInquireProfileImageWithError(CloudAgent agent, int errorCode);

        void cloudAgentDidRegisterViaChannel(CloudAgent agent, String channel, HashMap<String, Object> credentials);
        void cloudAgentDidFailToRegisterViaChannelWithError(CloudAgent agent, String channel, int errorCode);

        void cloudAgentDidInquirePurchaseInfoForItem(CloudAgent agent, PurchaseInfo purchaseInfo, String productID, CloudItem item);
        void cloudAgentDidFailToInquirePurchaseInfoForItemWithError(CloudAgent agent, CloudItem item, int errorCode);

        /**
         * errors maps product IDs to codes from the reply and is empty, never null, when the reply
         * lists none.
         */
        void cloudAgentDidRegisterPurchaseList(CloudAgent agent, HashMap<String, PurchaseInfo> purchaseList, HashMap<String, Integer> errors);
        void cloudAgentDidFailToRegisterPurchaseListWithError(CloudAgent agent, HashMap<String, PurchaseInfo> purchaseList, int errorCode);

        /**
         * location and volume are 0 when the reply omits them; timeStamp comes from "updated_at".
         */
        void cloudAgentDidInquireRecentLocationForItem(CloudAgent agent, long location, long volume, Date timeStamp, CloudItem item, String episode);
        void cloudAgentDidFailToInquireRecentLocationForItemWithError(CloudAgent agent, CloudItem item, String episode, int errorCode);

        void cloudAgentDidSaveRecentLocationForItem(CloudAgent agent, long location, long volume, Date timeStamp, CloudItem item, String episode);
        void cloudAgentDidFailToSaveRecentLocationForItemWithError(CloudAgent agent, CloudItem item, String episode, int errorCode);

        void cloudAgentDidInquireReviewForItem(CloudAgent agent, PapyrusReview review, CloudItem item);
        void cloudAgentDidFailToInquireReviewForItemWithError(CloudAgent agent, CloudItem item, int errorCode);

        void cloudAgentDidSaveReviewForItem(CloudAgent agent, PapyrusReview review, CloudItem item);
        void cloudAgentDidFailToSaveReviewForItemWithError(CloudAgent agent, CloudItem item, int errorCode);

        /**
         * version is the reply's "mark_list_version", not the one the inquiry was sent with.
         */
        void cloudAgentDidInquireMarksForItem(CloudAgent agent, ArrayList<PapyrusMark> markList, CloudItem item, int version);
        void cloudAgentDidFailToInquireMarksForItemWithError(CloudAgent agent, CloudItem item, int errorCode);

        void cloudAgentDidSaveMarksForItem(CloudAgent agent, ArrayList<PapyrusMark> markList, CloudItem item, int version);
        void cloudAgentDidFailToSaveMarksForItemWithError(CloudAgent agent, CloudItem item, int errorCode);

        /**
         * stepList is keyed by step identifier; a repeated identifier keeps only its last step.
         */
        void cloudAgentDidInquireReadingStepsForItem(CloudAgent agent, HashMap<String, PapyrusReadingStep> stepList, CloudItem item, int version);
        void cloudAgentDidFailToInquireReadingStepsForItemWithError(CloudAgent agent, CloudItem item, int errorCode);

        void cloudAgentDidSaveReadingStepsForItem(CloudAgent agent, HashMap<String, PapyrusReadingStep> stepList, CloudItem item, int version);
        void cloudAgentDidFailToSaveReadingStepsForItemWithError(CloudAgent agent, HashMap<String, PapyrusReadingStep> stepList, CloudItem item, int errorCode);

        void cloudAgentDidRecordActionForItem(CloudAgent agent, String action, CloudItem item);
        void cloudAgentDidFailToRecordActionForItemWithError(CloudAgent agent, String action, CloudItem item, int errorCode);

        /**
         * userData is the reply's "data" dictionary, passed on as it is.
         */
        void cloudAgentDidInquireUserDataForIdentifier(CloudAgent agent, HashMap<String, Object> userData, String identifier);
        void cloudAgentDidFailToInquireUserDataForIdentifierWithError(CloudAgent agent, String identifier, int errorCode);

        void cloudAgentDidSaveUserDataForIdentifier(CloudAgent agent, HashMap<String, Object> userData, String identifier);
        void cloudAgentDidFailToSaveUserDataForIdentifierWithError(CloudAgent agent, HashMap<String, Object> userData, String identifier, int errorCode);

        void cloudAgentDidSendInquiry(CloudAgent agent, UserInquiry inquiry);
        void cloudAgentDidFailToSendInquiryWithError(CloudAgent agent, UserInquiry inquiry, int errorCode);
    }
}
