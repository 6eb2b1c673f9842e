/*
 * Describes one file of a catalog: where it lives on disk, its remote URL, download progress,
 * whether it needs unzipping, and an action, script, subview and parameters kept for when it is
 * done. Its disk path is the base directory joined with the file name. getPath calls
 * createDirectoryAtPath when the base directory is missing, so discard and isValid may also create
 * that directory. Expected and received sizes are set from outside as a transfer goes on and are
 * read back as a progress fraction.
 */
package net.jalsavo.papyrus.store;

import android.net.Uri;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKString;

public class StoreFile
{
    private StoreCatalog mCatalog;
    private String mBasePath;
    private String mFilename;
    private Uri mURL;
    private long mFileSize;
    private long mReceivedSize;
    private boolean mNeedsUnzip;
    private String mActionWhenDone;
    private String mScriptWhenDone;
    private String mSubViewWhenDone;
    private HashMap<String,Object> mParamsWhenDone;

    //////
    //
    // 初期化/解放
    //
    //////

    public StoreFile(String aFilename, String aBasePath, StoreCatalog aCatalog) {
        mCatalog = aCatalog;
        mBasePath = aBasePath;
        mFilename = aFilename;
    }

    //////
    //
    // File: 操作（ファイル）
    //
    //////

    public String getPath() {
        // Every call to getPath may create the base directory, so merely asking for the path can
        // change the disk.
        if (!BKFileManager.fileExistsAtPath(mBasePath)) {
            BKFileManager.createDirectoryAtPath(mBasePath, true);
        }

        return BKString.getStringByAppendingPathComponent(mBasePath, mFilename);
    }

    public void discard() {
        String path = getPath();

        if (BKFileManager.fileExistsAtPath(path)) {
            BKFileManager.removeItemAtPath(path);
        }
    }

    public boolean isValid() {
        String path = getPath();

        // A file counts as valid only by existing at its path; its size is never compared with
        // mFileSize.
        if (BKFileManager.fileExistsAtPath(path)) return true;
        return false;
    }

    public float getFileProgress() {
        // Example: 250 of 1000 bytes received gives 0.25; a file size of zero or less yields 0
        // rather than dividing by zero.
        if (mFileSize > 0) return ((float)mReceivedSize / (float)mFileSize);
        else return 0.0f;
    }

    //////
    //
    // getter（ファイル）
    //
    //////

    public String getActionWhenDone() {
        return mActionWhenDone;
    }

    public String getBasePath() { return mBasePath; }
    public StoreCatalog getCatalog() { return mCatalog; }
    public long getFileSize() { return mFileSize; }
    public String getFilename() { return mFilename; }
    public HashMap<String,Object> getParamsWhenDone() { return mParamsWhenDone; }
    public long getReceivedSize() { return mReceivedSize; }
    public String getScriptWhenDone() { return mScriptWhenDone; }
    public String getSubviewWhenDone() { return mSubViewWhenDone; }
    public Uri getURL() { return mURL; }
    public boolean isNeedsUnzip() { return mNeedsUnzip; }

    //////
    //
    // setter（ファイル）
    //
    //////

    public void setActionWhenDone(String aActionWhenDone) {
        mActionWhenDone = aActionWhenDone;
    }

    public void setFileSize(long fileSize) { mFileSize = fileSize; }
    public void setNeedsUnzip(boolean needsUnzip) { mNeedsUnzip = needsUnzip; }
    public void setParamsWhenDone(HashMap<String,Object> paramsWhenDone) { mParamsWhenDone = paramsWhenDone; }
    public void setReceivedSize(long receivedSize) { mReceivedSize = receivedSize; }
    public void setScriptWhenDone(String scriptWhenDone) { mScriptWhenDone = scriptWhenDone; }
    public void setSubviewWhenDone(String subViewWhenDone) { mSubViewWhenDone = subViewWhenDone; }
    public void setURL(Uri URL) { mURL = URL; }
}
