/*
 * A store request that downloads a file. It keeps the destination path, a temporary path, the
 * output stream being written, the expected and received byte counts and whether the download has
 * begun, all set by the transfer code. setFilename keeps the directory of the current path and
 * swaps only its last component, so setPath must come first. For example, "a/b/old.zip" with
 * "new.zip" becomes "a/b/new.zip".
 */
package net.jalsavo.papyrus.store;

import java.io.OutputStream;
import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKString;

public class StoreFileRequest extends StoreRequest
{
    private String mPath;
    private String mTransferType;
    private String mTempPath;
    private OutputStream mFileStream;
    private long mFileSize;
    private long mReceivedSize;
    private boolean mDownloadStarted;
    private ArrayList<Byte> mRemoteURL;

    //////
    //
    // 初期化/解放
    //
    //////

    public StoreFileRequest() {
        // The remote URL byte list starts empty here and has no setter, so getRemoteURL returns
        // this same list for the request's whole life.
        mRemoteURL = new ArrayList<Byte>();
    }

    //////
    //
    // getter
    //
    //////

    public long getFileSize() { return mFileSize; }
    public OutputStream getFileStream() { return mFileStream; }
    public String getPath() { return mPath; }
    public long getReceivedSize() { return mReceivedSize; }
    public ArrayList<Byte> getRemoteURL() { return mRemoteURL; }
    public String getTempPath() { return mTempPath; }
    public String getTransferType() { return mTransferType; }
    public boolean isDownloadStarted() { return mDownloadStarted; }
    public boolean isRemoteTransfer() {
        // Only the exact string "remote" counts; null or any other transfer type gives false.
        if (mTransferType != null && mTransferType.equals("remote")) return true;
        return false;
    }

    //////
    //
    // setter
    //
    //////

    public void setDownloadStarted(boolean aDownloadStarted) { mDownloadStarted = aDownloadStarted; }
    public void setFileSize(long aFileSize) { mFileSize = aFileSize; }
    public void setFileStream(OutputStream aFileStream) { mFileStream = aFileStream; }

    // ファイル名を差し替える
    public void setFilename(String filename) {
        // 既存のパスを置換する
        mPath = BKString.getStringByAppendingPathComponent(
                BKString.getStringByDeletingLastPathComponent(mPath), filename
        );
    }

    public void setPath(String path) { mPath = path; }
    public void setReceivedSize(long aReceivedSize) { mReceivedSize = aReceivedSize; }
    public void setTempPath(String aTempPath) { mTempPath = aTempPath; }
    public void setTransferType(String aTransferType) { mTransferType = aTransferType; }
}
