/*
 * Keeps an ordered, saved queue of StoreFile downloads for one store identifier and runs them one
 * at a time through MainStore. Instances are shared per identifier through a reference-counted
 * static map. Each instance registers as a MainStore observer, reloads the saved queue from
 * downloads.xml in its base directory and starts a repeating timer that starts the head of the
 * queue when nothing is downloading and the network allows it. MainStore's callbacks record sizes
 * and pass progress to the Delegate. On completion the temporary .download file is unzipped or
 * moved into place in the background, then the entry leaves the queue and the list is saved on the
 * main thread. Downloads over a cellular network wait for a confirmation dialog unless cellular
 * use is already allowed.
 */
package net.jalsavo.papyrus.store;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.basekit.ZipArchive;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;

/**
 * Extends BKSingleInstance so that getMainStorageForIdentifier and releaseMainStorage can count
 * references; didRelease tears the instance down. Implements MainStore.StoreObserver, but only the
 * file-download callbacks do any work.
 */
public class StoreFileStorage extends BKSingleInstance implements MainStore.StoreObserver {

    /**
     * Repeating timer set by startDownloadTimer and nulled by stopDownloadTimer. The timer's
     * handler checks for null, so a tick that arrives after the timer is stopped does nothing.
     */
    protected Timer mDownloadTimer;
    /**
     * Directory that holds downloads.xml for this storage. The constructor creates it if it is
     * missing.
     */
    private String mBasePath;

    /**
     * Store obtained for the same identifier in the constructor. It performs the actual transfers
     * and is released in didRelease.
     */
    protected MainStore mMainStore;
    /**
     * Cache of StoreFile objects keyed "catalog:basePath:filename", so that equal coordinates give
     * one shared object. The queue checks and isDownloadingFile rely on that by comparing
     * references.
     */
    protected HashMap<String, StoreFile> mFileDict;
    /**
     * Identifier this storage was created for, or null for the default storage. It chooses both
     * the base path and the key in sMainStorages.
     */
    private String mIdentifier;
    private Delegate mDelegate;
    /**
     * File currently being transferred, or null when idle. It stays in mDownloadQueue while it
     * downloads and is cleared on finish, failure or cancel.
     */
    private StoreFile mDownloadingFile;
    /**
     * File waiting on the cellular confirmation dialog. didClickButtonAtIndex reads it when the
     * user answers and then resets it to null.
     */
    protected StoreFile mFileToPrompt;
    /**
     * Pending files in order; index 0 is the next one started. It is rebuilt from downloads.xml at
     * construction and written back by saveDownloadList.
     */
    protected ArrayList<StoreFile> mDownloadQueue;

    /**
     * Receives the download events, each after this storage has updated its own state. Only one
     * delegate is held at a time.
     */
    public interface Delegate {
        void storeFileStorageWillStartDownloadFile(StoreFileStorage storage, StoreFile file, long fileSize);
        void storeFileStorageDidReceivePortionOfFile(StoreFileStorage storage, StoreFile file, long size);
        void storeFileStorageDidFinishDownloadFile(StoreFileStorage storage, StoreFile file);
        void storeFileStorageDidFailToDownloadFileWithError(StoreFileStorage storage, StoreFile file, int status);
    }

    /**
     * Setup order matters. mMainStore and mFileDict must exist before loadDownloadList, because
     * each saved entry is resolved to a catalog through the store and then cached through
     * getFileForFilename. Without them the reload fails.
     */
    public StoreFileStorage(String basePath, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;

        if (BKFileManager.directoryExistsAtPath(basePath) == false) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }

        // Takes a store reference that didRelease gives back through MainStore.releaseMainStore.
        // Registering as an observer is what routes MainStore's download callbacks into this
        // object.
        mMainStore = MainStore.getMainStoreForIdentifier(identifier);
        mMainStore.addObserver(this);

        mFileDict = new HashMap<String, StoreFile>();

        loadDownloadList();
        // Starts periodic retries right away, so a queue restored from disk resumes without any
        // new call to addFileToDownloadQueue.
        startDownloadTimer();
    }

    /**
     * Lazily created map from identifier to shared instance; the null identifier is stored under
     * "__MAIN__". didRelease removes entries.
     */
    private static HashMap<String, StoreFileStorage> sMainStorages = null;

    public static StoreFileStorage getMainStorage() {
        return getMainStorageForIdentifier(null);
    }

    /**
     * Returns the shared instance for the identifier and creates it on first use. A null
     * identifier maps to the library directory's "Files" folder; any other identifier maps to a
     * folder of that name in the library directory. Each call adds a reference that the caller
     * must balance with releaseMainStorage.
     */
    public static StoreFileStorage getMainStorageForIdentifier(String identifier) {
        StoreFileStorage instance;

        if (sMainStorages == null)
            sMainStorages = new HashMap<String, StoreFileStorage>();

        String mappingKey = (identifier != null) ? identifier : "__MAIN__";

        instance = sMainStorages.get(mappingKey);
        if (instance == null) {
            String rootPath = BaseKit.getPathForLibraryDirectory();
            String defaultBasePath = BKString.getStringByAppendingPathComponent(rootPath, "Files");

            String basePath;
            if (identifier != null)
                basePath = BKString.getStringByAppendingPathComponent(rootPath, identifier);
            else
                basePath = defaultBasePath;

            instance = new StoreFileStorage(basePath, identifier);
            sMainStorages.put(mappingKey, instance);
        }

        // Runs on every call, including the first, so creating an instance and fetching it later
        // both need one release each.
        instance.lockRef();

        return instance;
    }

    /**
     * Gives up one reference taken by getMainStorageForIdentifier. Once BKSingleInstance decides
     * the last reference is gone, didRelease runs.
     */
    public static void releaseMainStorage(StoreFileStorage instance) {
        instance.unlockRef();
    }

    /**
     * Stops the timer before unregistering so that no later tick starts a download on a storage
     * that is going away. It then releases the store and drops the map entry so that the next
     * lookup builds a fresh instance.
     */
    @Override
    public void didRelease() {
        super.didRelease();

        stopDownloadTimer();

        mMainStore.removeObserver(this);
        MainStore.releaseMainStore(mMainStore);

        synchronized(sMainStorages) {
            // Recomputes the same key that getMainStorageForIdentifier used, so the entry removed
            // is the one for this instance.
            String mappingKey = (mIdentifier != null) ? mIdentifier : "__MAIN__";
            sMainStorages.remove(mappingKey);
        }
    }

    /**
     * The temporary file sits next to the final file with ".download" appended; for example
     * "a.zip" in its base path becomes "a.zip.download". storeDidFinishDownloadFile later unzips
     * or moves it.
     */
    private String getPathForDownloadFile(StoreFile file) {
        String downloadFileName = BKString.getStringByAppendingString(file.getFilename(), ".download");
        String path = BKString.getStringByAppendingPathComponent(file.getBasePath(), downloadFileName);
        return path;
    }

    private String getPathForDownloadList() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "downloads.xml");
    }

    /**
     * Rebuilds mDownloadQueue from the saved list in its saved order. Each entry goes through
     * getFileForFilename, so a restored file is the same object any later caller gets for those
     * coordinates. The optional action and script fields are applied only when their keys are
     * present, which matches how saveDownloadList writes them.
     */
    private void loadDownloadList() {
        ArrayList<HashMap<String, Object>> elements = BKArrayList.getArrayWithContentsOfFile(getPathForDownloadList());
        mDownloadQueue = new ArrayList<StoreFile>();
        for (HashMap<String, Object> element : elements) {
            String catalogIdentifier = BKHashMap.getStringForKey(element, "catalog");
            String basePath = BKHashMap.getStringForKey(element, "basePath");
            String filename = BKHashMap.getStringForKey(element, "filename");

            StoreCatalog catalog = mMainStore.getCatalogForIdentifier(catalogIdentifier);
            StoreFile file = getFileForFilename(filename, basePath, catalog);

            // The URL, unzip flag and completion hooks are not part of the cache key, so they are
            // copied onto the StoreFile here rather than passed to its constructor.
            file.setURL(BKHashMap.getURLForKey(element, "url"));

            boolean needsUnzip = BKHashMap.getBoolForKey(element, "needsUnzip");
            file.setNeedsUnzip(needsUnzip);

            if (element.get("actionWhenDone") != null) {
                String actionWhenDone = BKHashMap.getStringForKey(element, "actionWhenDone");
                file.setActionWhenDone(actionWhenDone);

                HashMap<String, Object> paramsWhenDone = BKHashMap.getDictionaryForKey(element, "paramsWhenDone");
                file.setParamsWhenDone(paramsWhenDone);
            }

            if (element.get("scriptWhenDone") != null) {
                String scriptWhenDone = BKHashMap.getStringForKey(element, "scriptWhenDone");
                file.setScriptWhenDone(scriptWhenDone);

                String subviewWhenDone = BKHashMap.getStringForKey(element, "subviewWhenDone");
                file.setSubviewWhenDone(subviewWhenDone);
            }

            mDownloadQueue.add(file);
        }
    }

    /**
     * Public entry point that writes the queue to disk. Queue edits made through
     * removeFileInDownloadQueue, removeAllFilesInDownloadQueue or addFileToDownloadQueue are
     * persisted only when this or a finish or failure handler runs.
     */
    public void saveDownloadQueue() {
        saveDownloadList();
    }

    /**
     * Writes one map per queued file with the keys loadDownloadList reads. paramsWhenDone is
     * written only with an actionWhenDone, and subviewWhenDone only with a scriptWhenDone. Each
     * queued file must have a catalog, because its identifier is stored.
     */
    private void saveDownloadList() {
        ArrayList<HashMap<String, Object>> elements = new ArrayList<HashMap<String, Object>>();
        for (StoreFile file : mDownloadQueue) {
            HashMap<String, Object> element = new HashMap<String, Object>();

            StoreCatalog catalog = file.getCatalog();

            element.put("catalog", catalog.getIdentifier());
            element.put("basePath", file.getBasePath());
            element.put("filename", file.getFilename());
            element.put("url", file.getURL());
            element.put("needsUnzip", file.isNeedsUnzip());

            if (file.getActionWhenDone() != null) {
                element.put("actionWhenDone", file.getActionWhenDone());
                if (file.getParamsWhenDone() != null) {
                    element.put("paramsWhenDone", file.getParamsWhenDone());
                }
            }
            if (file.getScriptWhenDone() != null) {
                element.put("scriptWhenDone", file.getScriptWhenDone());
                if (file.getSubviewWhenDone() != null) {
                    element.put("subviewWhenDone", file.getSubviewWhenDone());
                }
            }

            elements.add(element);
        }
        BKArrayList.writeArrayToFile(elements, getPathForDownloadList());
    }

    public boolean isDownloadQueueEmpty() {
        return (mDownloadQueue.size() == 0);
    }

    /**
     * Compares references, which works because getFileForFilename hands out one object per key.
     */
    public boolean isDownloadingFile(StoreFile file) {
        return (mDownloadingFile == file);
    }

    /**
     * Returns the cached StoreFile for these coordinates or creates and caches a new one. For
     * example, catalog "c1", base path "/x" and filename "f.pdf" give the key "c1:/x:f.pdf". The
     * catalog must not be null.
     */
    public StoreFile getFileForFilename(String filename, String basePath, StoreCatalog catalog) {
        String key = String.format("%s:%s:%s", catalog.getIdentifier(), basePath, filename);
        StoreFile file = mFileDict.get(key);
        if (file == null) {
            file = new StoreFile(filename, basePath, catalog);
            mFileDict.put(key, file);
        }
        return file;
    }

    /**
     * Appends the file only if it is not already queued. The queued file then starts with
     * Long.MAX_VALUE as its size and 0 received, until storeWillStartDownloadFile gives the real
     * size. The file that starts is always the head of the queue, which need not be the file just
     * added.
     */
    public void addFileToDownloadQueue(StoreFile file) {
        if (mDownloadQueue.contains(file) == false) {
            file.setFileSize(Long.MAX_VALUE);
            file.setReceivedSize(0);
            mDownloadQueue.add(file);
        }

        if (BKNetwork.isNetworkReachable() == false) {
            // retried later by the download timer
        } else if (BKNetwork.isCellularNetwork() && (BKNetwork.isCellularNetworkAllowed() == false)) {
            // Shows the cellular dialog only if none is pending. Later files arriving while it is
            // open just replace mFileToPrompt, so the user's answer applies to the most recent
            // one.
            if (mFileToPrompt == null) {
                String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_003, "별도의 데이터 이용료가 부과될 수 있습니다.");

                String title = BKResources.getLocalizedString(AppResourceIds.string.alert_warning, "경고");
                String cancelButtonTitle = BKResources.getLocalizedString(AppResourceIds.string.label_later, "나중에");
                String otherButtonTitle = BKResources.getLocalizedString(AppResourceIds.string.label_ok, "확인");

                // The titles arrive as {confirm, null}, so the null stops the title count at 1.
                // With a cancel title present, confirm is reported as index 1 and "later" as index
                // 0.
                this.promptMessageWithNumber(1001,
                        title,
                        message,
                        cancelButtonTitle,
                        otherButtonTitle,
                        null);

                // Pauses the retries while the dialog is up; both answers in didClickButtonAtIndex
                // start the timer again.
                stopDownloadTimer();
            }
            mFileToPrompt = file;
        } else {
            if (mDownloadingFile == null) {
                downloadFirstFileInDownloadQueue();
            }
        }
    }

    /**
     * Moves the file to the head of the queue and starts it at once. For example, with queue [A,
     * B] while A downloads, calling this for C puts A back at the front, cancels it and then
     * inserts C, giving [C, A, B]. Unlike addFileToDownloadQueue, this shows the cellular dialog
     * even if one is already pending.
     */
    public void downloadFileImmediately(StoreFile file) {
        if (mDownloadingFile != null) {
            mDownloadQueue.remove(mDownloadingFile);
            mDownloadQueue.add(0, mDownloadingFile); // 큐 앞에 넣어줌
            cancelDownloading();
        }

        file.setFileSize(Long.MAX_VALUE);
        file.setReceivedSize(0);

        // Removes any existing entry first so that the file appears only once after it is inserted
        // at index 0.
        if (mDownloadQueue.contains(file)) {
            removeFileInDownloadQueue(file);
        }
        mDownloadQueue.add(0, file);

        if (BKNetwork.isNetworkReachable() == false) {
            // retried later by the download timer
        } else if (BKNetwork.isCellularNetwork() && (BKNetwork.isCellularNetworkAllowed() == false)) {
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_003, "별도의 데이터 이용료가 부과될 수 있습니다.");

            String title = BKResources.getLocalizedString(AppResourceIds.string.alert_warning, "경고");
            String cancelButtonTitle = BKResources.getLocalizedString(AppResourceIds.string.label_later, "나중에");
            String otherButtonTitle = BKResources.getLocalizedString(AppResourceIds.string.label_ok, "확인");

            this.promptMessageWithNumber(1001,
                    title,
                    message,
                    cancelButtonTitle,
                    otherButtonTitle,
                    null);

            stopDownloadTimer();
            mFileToPrompt = file;
        } else {
            downloadFirstFileInDownloadQueue();
        }
    }

    /**
     * Asks the store to stop the current transfer and marks the storage idle, so the timer or a
     * later call can start the head of the queue. The file stays in mDownloadQueue.
     */
    public void cancelDownloading() {
        mMainStore.cancelDownloadingFile(mDownloadingFile);
        mDownloadingFile = null;
    }

    public boolean containsFileInDownloadQueue(StoreFile file) {
        return mDownloadQueue.contains(file);
    }

    /**
     * Changes only the list in memory and leaves any transfer in progress running. Call
     * saveDownloadQueue to make the removal permanent.
     */
    public void removeFileInDownloadQueue(StoreFile file) {
        mDownloadQueue.remove(file);
    }

    public void removeAllFilesInDownloadQueue() {
        mDownloadQueue.clear();
    }

    /**
     * Shows a modal dialog and reports the chosen button to didClickButtonAtIndex along with the
     * tag. Indexes are numbered as follows: cancel is 0, the first other title is 1 (or 0 without
     * a cancel title), and list items start at 2 (or 1). For example, with a cancel title and
     * titles {OK, A, B}, tapping B in the list reports index 3.
     */
    public void promptMessageWithNumber(final int tag, String title, String message, final String cancelButtonTitle, final String... otherButtonTitles) {
        BKViewController topViewController = BKViewController.getTopmostViewController();

        AlertDialog.Builder builder = new AlertDialog.Builder(topViewController);
        builder.setTitle(title);
        builder.setMessage(BKString.getStringByUnescapingNewline(message));

        if (otherButtonTitles != null && otherButtonTitles.length > 0) {
            builder.setPositiveButton(otherButtonTitles[0], (dialog, id) -> {
                this.didClickButtonAtIndex(cancelButtonTitle != null ? 1 : 0, tag);
                dialog.dismiss();
            });
        }

        if (cancelButtonTitle != null) {
            builder.setNegativeButton(cancelButtonTitle, (dialog, id) -> {
                this.didClickButtonAtIndex(0, tag);
                dialog.dismiss();
            });
        }

        // A dialog has a single neutral button, so three or more titles put the ones after the
        // first in a list under the message. A null ends the titles, as callers pass them.
        int titleCount = 0;
        while (otherButtonTitles != null && titleCount < otherButtonTitles.length && otherButtonTitles[titleCount] != null) {
            titleCount++;
        }
        // Always created so that the item listener below can be attached, but it is shown only
        // when there are more than two titles.
        ListView extraButtonList = new ListView(topViewController);
        if (titleCount > 2) {
            extraButtonList.setAdapter(new ArrayAdapter<String>(topViewController, android.R.layout.simple_list_item_1, Arrays.copyOfRange(otherButtonTitles, 1, titleCount)));
            builder.setView(extraButtonList);
        } else if (otherButtonTitles != null) {
            for (int i = 1; i<titleCount; i++) {
                int buttonIndex = i + (cancelButtonTitle != null ? 1 : 0);
                builder.setNeutralButton(otherButtonTitles[i], (dialog, id) -> {
                    this.didClickButtonAtIndex(buttonIndex, tag);
                    dialog.dismiss();
                });
            }
        }

        // The list's click listener is attached after create() because it needs the dialog in
        // order to dismiss it.
        AlertDialog dialog = builder.create();
        extraButtonList.setOnItemClickListener((parent, view, position, id) -> {
            this.didClickButtonAtIndex(((cancelButtonTitle != null) ? 2 : 1) + position, tag);
            dialog.dismiss();
        });
        // Not cancelable, so the user must pick a button and didClickButtonAtIndex always runs.
        // For tag 1001 this means mFileToPrompt is always cleared and the timer always restarts.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Shows a dismissible notice with a single OK button that does nothing but close it. No
     * callback reaches this class.
     */
    public void alertMessage(String message) {
        BKViewController topViewController = BKViewController.getTopmostViewController();

        AlertDialog.Builder builder = new AlertDialog.Builder(topViewController);
        builder.setTitle(AppResourceIds.string.alert_notify);
        builder.setMessage(message);

        builder.setPositiveButton(AppResourceIds.string.label_ok, (dialog, which) -> {
            dialog.dismiss();
        });

        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    private void didClickButtonAtIndex(int buttonIndex, int tag) {
        // 1001: confirmation for downloading over a cellular network
        if (tag == 1001) {
            // Index 1 is the confirm button when a cancel title is present. Accepting turns on
            // cellular use for later checks as well, so handleDownloadTimer and
            // addFileToDownloadQueue stop prompting.
            if (buttonIndex == 1) {
                BKNetwork.setAllowCellularNetwork(true);
                downloadFirstFileInDownloadQueue();
                startDownloadTimer();
            } else {
                // Declining drops only the file in mFileToPrompt from the queue and reports status
                // 206 for it. The timer is restarted.
                this.didFailToDownloadFile(mFileToPrompt, 206);
                startDownloadTimer();
            }
            mFileToPrompt = null;
        }
    }

    /**
     * Deletes any leftover temporary file before handing the path to the store, so the transfer
     * starts from an empty file rather than one left by an earlier attempt.
     */
    private void downloadFile(StoreFile file) {
        String downloadFilePath = getPathForDownloadFile(file);

        if (BKFileManager.fileExistsAtPath(downloadFilePath)) {
            BKFileManager.removeItemAtPath(downloadFilePath);
        }

        mMainStore.downloadFile(file, downloadFilePath);
    }

    /**
     * Marks the head of the queue as downloading before starting it. The file stays in the queue
     * until it finishes or fails, so a saved list still includes it and it is retried after a
     * restart. An empty queue leaves the state unchanged.
     */
    private void downloadFirstFileInDownloadQueue() {
        if (mDownloadQueue.size() > 0) {
            mDownloadingFile = mDownloadQueue.get(0);
            downloadFile(mDownloadingFile);
        }
    }

    /**
     * Always stops any existing timer first, so repeated starts never leave two timers running.
     * Ticks are handled on the main looper, on the same thread as the dialog callbacks.
     */
    private void startDownloadTimer() {
        stopDownloadTimer();
        mDownloadTimer = TimerUtils.createScheduledTimer(10000L, true, true, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (mDownloadTimer != null) {
                    handleDownloadTimer();
                }
            }
        });
    }

    private void stopDownloadTimer() {
        if (mDownloadTimer != null) {
            mDownloadTimer.cancel();
        }
        mDownloadTimer = null;
    }

    /**
     * Starts the next file only when nothing is downloading, the network is reachable, and the
     * connection is either not cellular or cellular is allowed. Otherwise it waits for the next
     * tick.
     */
    private void handleDownloadTimer() {
        if ((mDownloadingFile == null) && (BKNetwork.isNetworkReachable())
                && !(BKNetwork.isCellularNetwork() && (BKNetwork.isCellularNetworkAllowed() == false))) {
            downloadFirstFileInDownloadQueue();
        }
    }

    /**
     * Called on the main thread after the file is in its final place. It removes and saves the
     * entry first so that the delegate sees a queue without the finished file, then moves on to
     * the next file in the queue.
     */
    private void didFinishDownloadFile(StoreFile file) {
        if (this.containsFileInDownloadQueue(file)) {
            this.removeFileInDownloadQueue(file);
            this.saveDownloadList();
        }

        mDownloadingFile = null;

        // notify

        if (mDelegate != null) {
            mDelegate.storeFileStorageDidFinishDownloadFile(this, file);
        }

        // continue to download others..

        if (BKNetwork.isNetworkReachable()) {
            downloadFirstFileInDownloadQueue();
        }
    }

    /**
     * Drops the failed file from the queue and the saved list instead of retrying it. The next
     * file starts on a later timer tick, not here.
     */
    private void didFailToDownloadFile(StoreFile file, int statusCode) {
        if (containsFileInDownloadQueue(file)) {
            removeFileInDownloadQueue(file);
            saveDownloadList();
        }

        mDownloadingFile = null;

        // notify

        if (mDelegate != null) {
            mDelegate.storeFileStorageDidFailToDownloadFileWithError(this, file, statusCode);
        }
    }

    /*
     * getters and setters
     */

    public String getBasePath() {
        return mBasePath;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /*
     * MainStore.StoreObserver
     */

    @Override
    public void storeWillStartDownloadFile(MainStore mainStore, StoreFile file, long fileSize) {
        // Replaces the Long.MAX_VALUE placeholder set when the file was queued with the size
        // reported by the store.
        file.setFileSize(fileSize);

        if (mDelegate != null) {
            mDelegate.storeFileStorageWillStartDownloadFile(this, file, fileSize);
        }
    }

    @Override
    public void storeDidReceivePortionOfFile(MainStore mainStore, StoreFile file, long size) {
        // Stores the reported size as the received amount, replacing the earlier value rather than
        // adding to it.
        file.setReceivedSize(size);

        if (mDelegate != null) {
            mDelegate.storeFileStorageDidReceivePortionOfFile(this, file, size);
        }
    }

    @Override
    public void storeDidFailToDownloadFileWithError(MainStore mainStore, StoreFile file, int errorCode) {
        // Every failure code from the store goes through the same path as a declined cellular
        // prompt: the file is removed from the queue and the delegate is told.
        this.didFailToDownloadFile(file, errorCode);
    }

    /**
     * Performs the file work off the main thread, then returns to the main thread for
     * didFinishDownloadFile. This way the queue and mDownloadingFile are only changed on the
     * thread where the timer and dialogs run.
     */
    @Override
    public void storeDidFinishDownloadFile(MainStore mainStore, StoreFile file, String downloadFilePath) {
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                if (file.isNeedsUnzip()) {
                    // do unzip
                    ZipArchive.unzipFileAtPath(downloadFilePath, file.getPath());

                    // then delete zip file
                    BKFileManager.removeItemAtPath(downloadFilePath);
                } else {
                    // remove file if it exists
                    if (BKFileManager.fileExistsAtPath(file.getPath())) {
                        // Removes any older copy first so that the move into the final path does
                        // not collide with it.
                        BKFileManager.removeItemAtPath(file.getPath());
                    }

                    // move the downloaded file to its final path
                    BKFileManager.moveItemAtPath(downloadFilePath, file.getPath());
                }

                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        didFinishDownloadFile(file);
                    }
                });
            }
        });
    }

    /*
     * MainStore.StoreObserver (unimplemented methods)
     */

    @Override
    public void storeWillUpdateCatalog(MainStore mainStore, StoreCatalog catalog, long totalAmount) {

    }

    /**
     * This callback and all the ones after it have empty bodies. They exist because StoreObserver
     * requires them, and registering with MainStore delivers their events to this object too.
     */
    @Override
    public void storeDidReceivePortionOfCatalog(MainStore mainStore, StoreCatalog catalog, long amount) {

    }

    @Override
    public void storeDidUpdateCatalog(MainStore mainStore, StoreCatalog catalog) {
    }

    @Override
    public void storeDidFailToUpdateCatalogWithError(MainStore mainStore, StoreCatalog catalog, int errorCode) {

    }

    @Override
    public void storeDidReceiveEventForIdentifier(MainStore mainStore, StoreEvent event, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveEventForIdentifierWithError(MainStore mainStore, String identifier, int errorCode) {

    }

    @Override
    public void storeDidExchangeCoupon(MainStore mainStore, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToExchangeCouponWithError(MainStore mainStore, StoreCoupon coupon, int errorCode) {

    }

    @Override
    public void storeDidRegisterCoupon(MainStore mainStore, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToRegisterCouponWithError(MainStore mainStore, StoreCoupon coupon, int errorCode) {

    }

    @Override
    public void storeDidPurchaseProduct(MainStore mainStore, StoreProduct product, StorePoints points, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToPurchaseProductWithError(MainStore mainStore, StoreProduct product, StorePoints points, int errorCode) {

    }

    @Override
    public void storeDidPurchaseProductList(MainStore mainStore, ArrayList<StoreProduct> products, StorePoints points, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToPurchaseProductListWithError(MainStore mainStore, ArrayList<StoreProduct> products, StorePoints points, int errorCode) {

    }

    @Override
    public void storeDidConsumePoints(MainStore mainStore, StorePoints points, PointsInvoice invoice) {

    }

    @Override
    public void storeDidFailToConsumePointsWithError(MainStore mainStore, StorePoints points, int errorCode) {

    }

    @Override
    public void storeDidRestoreProducts(MainStore mainStore, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToRestoreProductsWithError(MainStore mainStore, int errorCode) {

    }

    @Override
    public void storeDidProcessTokenWithInvoices(MainStore mainStore, StoreToken token, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidReceiveAppForIdentifier(MainStore mainStore, StoreApp app, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveAppForIdentifierWithError(MainStore mainStore, String identifier, int errorCode) {

    }

    @Override
    public void storeDidReceiveAppListForIdentifiers(MainStore mainStore, ArrayList<StoreApp> appList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveAppListForIdentifiersWithError(MainStore mainStore, ArrayList<String> identifiers, int errorCode) {

    }

    @Override
    public void storeDidReceiveProductForIdentifier(MainStore mainStore, StoreProduct product, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveProductForIdentifierWithError(MainStore mainStore, String identifier, int errorCode) {

    }

    @Override
    public void storeDidReceiveProductListForIdentifiers(MainStore mainStore, ArrayList<StoreProduct> productList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveProductListForIdentifiersWithError(MainStore mainStore, ArrayList<String> identifiers, int errorCode) {

    }

    @Override
    public void storeDidReceiveSeriesForIdentifier(MainStore mainStore, StoreSeries series, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveSeriesForIdentifierWithError(MainStore mainStore, String identifier, int errorCode) {

    }

    @Override
    public void storeDidReceiveSeriesListForIdentifiers(MainStore mainStore, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore mainStore, ArrayList<String> identifiers, int errorCode) {

    }

    @Override
    public void storeDidReceiveItemForIdentifier(MainStore mainStore, StoreItem item, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveItemForIdentifierWithError(MainStore mainStore, String identifier, int errorCode) {

    }

    @Override
    public void storeDidReceiveItemListForIdentifiers(MainStore mainStore, ArrayList<StoreItem> itemList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveItemListForIdentifiersWithError(MainStore mainStore, ArrayList<String> identifiers, int errorCode) {

    }

    @Override
    public void storeDidReceiveItemListForProductIdentifier(MainStore mainStore, ArrayList<StoreItem> itemList, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore mainStore, String identifier, int errorCode) {

    }

    @Override
    public void storeDidReceiveNotificationForIdentifier(MainStore mainStore, StoreNotification notification, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveNotificationForIdentifierWithError(MainStore mainStore, String identifier, int errorCode) {

    }

    @Override
    public void storeDidDownloadAppIconForIdentifier(MainStore mainStore, String identifier) {

    }

    @Override
    public void storeDidFailToDownloadAppIconForIdentifierWithError(MainStore mainStore, String identifier, int errorCode) {

    }

    @Override
    public void storeDidDownloadCoverImageForIdentifier(MainStore mainStore, String identifier) {

    }

    @Override
    public void storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore mainStore, String identifier, int errorCode) {

    }

    @Override
    public void storeDidDownloadImageForName(MainStore mainStore, StoreCatalog catalog, String name) {

    }

    @Override
    public void storeDidFailToDownloadImageForNameWithError(MainStore mainStore, StoreCatalog catalog, String name, int errorCode) {

    }

    @Override
    public void storeDidReceivePortionOfItem(MainStore mainStore, StoreItem item, long amount) {

    }

    @Override
    public void storeDidFailToDownloadItemWithError(MainStore mainStore, StoreItem item, int errorCode) {

    }

    @Override
    public void storeWillStartDownloadItem(MainStore mainStore, StoreItem item, long totalAmount) {

    }

    @Override
    public void storeDidFinishDownloadItem(MainStore mainStore, StoreItem item) {

    }

    /**
     * Server date results have no effect on downloads and are ignored here.
     */
    @Override
    public void storeDidReceiveCurrentDate(MainStore mainStore, Date date) {

    }

    @Override
    public void storeDidFailToReceiveCurrentDateWithError(MainStore mainStore, int errorCode) {

    }

    @Override
    public void storeDidFailToSubmitEvent(MainStore mainStore, StoreEvent event, int errorCode) {

    }

    @Override
    public void storeDidSubmitEvent(MainStore mainStore, StoreEvent event, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidUpdateProductsForPayment(MainStore mainStore, HashMap<String, StoreProduct> products) {

    }

    @Override
    public void storeDidFailToUpdateProductsForPaymentWithError(MainStore mainStore, HashMap<String, StoreProduct> products, int errorCode) {

    }

    @Override
    public void storeDidCompleteProcessingPurchases(MainStore mainStore, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToCompleteProcessingPurchasesWithError(MainStore mainStore, int errorCode) {

    }

    @Override
    public void storeDidInquirePoints(MainStore mainStore, ArrayList<PointsInvoice> fails) {

    }

    @Override
    public void storeDidFailToInquirePointsWithError(MainStore mainStore, int errorCode) {

    }

    @Override
    public void storeDidReceivePointsForIdentifier(MainStore mainStore, StorePoints points, String identifier) {

    }

    @Override
    public void storeDidFailToReceivePointsForIdentifierWithError(MainStore mainStore, String identifier, int errorCode) {

    }

    @Override
    public void storeDidReceivePointsListForIdentifiers(MainStore mainStore, ArrayList<StorePoints> pointsList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceivePointsListForIdentifiersWithError(MainStore mainStore, ArrayList<String> identifiers, int errorCode) {

    }

    @Override
    public void storeDidInquirePointsForIdentifier(MainStore mainStore, String identifier, PointsInvoice invoice) {

    }

    @Override
    public void storeDidFailToInquirePointsForIdentifierWithError(MainStore mainStore, String identifier, int errorCode) {

    }

    @Override
    public void storeDidInquireMemberships(MainStore mainStore, ArrayList<MembershipInvoice> invoices) {

    }

    @Override
    public void storeDidFailToInquireMembershipsWithError(MainStore mainStore, int errorCode) {

    }

    @Override
    public void storeDidReceiveMembershipForIdentifier(MainStore mainStore, StoreMembership membership, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveMembershipForIdentifierWithError(MainStore mainStore, String identifier, int errorCode) {

    }

    @Override
    public void storeDidReceiveMembershipListForIdentifiers(MainStore mainStore, ArrayList<StoreMembership> membershipList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveMembershipListForIdentifiersWithError(MainStore mainStore, ArrayList<String> identifiers, int errorCode) {

    }

    @Override
    public void storeDidInquireMembershipForIdentifier(MainStore mainStore, String identifier, MembershipInvoice invoice) {

    }

    @Override
    public void storeDidFailToInquireMembershipForIdentifierWithError(MainStore mainStore, String identifier, int errorCode) {

    }

    @Override
    public void storeDidRegisterDeviceToken(MainStore mainStore, String deviceToken) {

    }

    @Override
    public void storeDidFailToRegisterDeviceTokenWithError(MainStore mainStore, String deviceToken, int errorCode) {

    }

    @Override
    public void storeDidUnregisterDeviceToken(MainStore mainStore, String deviceToken) {

    }

    @Override
    public void storeDidFailToUnregisterDeviceTokenWithError(MainStore mainStore, String deviceToken, int errorCode) {

    }

    /**
     * Results of data submitted to a URL are ignored; only file-download callbacks change this
     * storage's state.
     */
    @Override
    public void storeDidSubmitDataToURL(MainStore mainStore, HashMap<String, Object> data, Uri receipt, HashMap<String, Object> response) {

    }

    @Override
    public void storeDidFailToSubmitDataToURL(MainStore mainStore, HashMap<String, Object> data, Uri receipt, int errorCode) {

    }

    @Override
    public void storeDidInquireAdult(MainStore mainStore, boolean isAdult) {

    }

    @Override
    public void storeDidFailToInquireAdultWithError(MainStore mainStore, int errorCode) {

    }

    @Override
    public void storeDidRepairDeviceForOldIdentifier(MainStore mainStore, String oldIdentifier) {

    }

    @Override
    public void storeDidFailToRepairDeviceForOldIdentifierWithError(MainStore mainStore, String oldIdentifier, int errorCode) {

    }

    @Override
    public void storeDidReceiveRewardForAd(MainStore mainStore, StoreAd ad, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToReceiveRewardForAdWithError(MainStore mainStore, StoreAd ad, int errorCode) {

    }

    @Override
    public void storeDidReceiveAdForIdentifier(MainStore mainStore, StoreAd ad, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveAdForIdentifierWithError(MainStore mainStore, String identifier, int errorCode) {

    }

    @Override
    public void storeDidUpdateCollectionOfName(MainStore mainStore, StoreCatalog catalog, String name) {

    }

    @Override
    public void storeDidFailToUpdateCollectionOfNameWithError(MainStore mainStore, StoreCatalog catalog, String name, int errorCode) {

    }

    @Override
    public void storeDidUpdateShowcaseOfName(MainStore mainStore, StoreCatalog catalog, String name) {

    }

    @Override
    public void storeDidFailToUpdateShowcaseOfNameWithError(MainStore mainStore, StoreCatalog catalog, String name, int errorCode) {

    }

    @Override
    public void storeDidUpdateBannerOfName(MainStore mainStore, StoreCatalog catalog, String name) {

    }

    @Override
    public void storeDidFailToUpdateBannerOfNameWithError(MainStore mainStore, StoreCatalog catalog, String name, int errorCode) {

    }

    /**
     * The invoice result is ignored like the other purchase callbacks, so payments never affect
     * the download queue.
     */
    @Override
    public void storeDidProcessInvoiceWithInvoices(MainStore mainStore, PaymentInvoice invoice, ArrayList<PaymentInvoice> invoices) {
    }
}
