/*
 * Carries the state of one file transfer: the target and temporary paths, the expected and
 * received byte counts, the output stream receiving data, a remote URL kept as a byte list, and
 * whether the download has started. Fields are set and read by the code driving the transfer; only
 * setFilename and isRemoteTransfer derive anything.
 */
package net.jalsavo.papyrus.cloud;

import java.io.OutputStream;
import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKString;

/**
 * This class represents cloud file request.
 */
//////////////////////////////////////////////////////////////////////////
public class CloudFileRequest extends CloudRequest {

    private long mFileSize;
    private OutputStream mFileStream;
    private String mPath;
    /**
     * Not updated by this class as data arrives; the transfer code must call setReceivedSize
     * itself.
     */
    private long mReceivedSize;
    private String mTransferType;

    private String mTempPath;
    private boolean mDownloadStarted;
    private ArrayList<Byte> mRemoteURL = new ArrayList<>();
    private String mTransferScheme;

    //////////////////////////////////////////////////////////////////////////
    // 프로퍼티
    //////////////////////////////////////////////////////////////////////////
    public long getFileSize() {
        return mFileSize;
    }

    public OutputStream getFileStream() {
        return mFileStream;
    }

    public String getPath() {
        return mPath;
    }

    public long getReceivedSize() {
        return mReceivedSize;
    }

    public ArrayList<Byte> getRemoteURL() {
        // Returns the list itself, so bytes the caller adds accumulate here; nothing in this class
        // clears it.
        return mRemoteURL;
    }

    public String getTempPath() {
        return mTempPath;
    }

    public String getTransferType() {
        return mTransferType;
    }

    public boolean isDownloadStarted() {
        return mDownloadStarted;
    }

    public boolean isRemoteTransfer() {
        // True only for exactly "remote"; a null or differently cased type counts as not remote.
        return (mTransferType != null && mTransferType.equals("remote"));
    }

    //////////////////////////////////////////////////////////////////////////
    // 메소드
    //////////////////////////////////////////////////////////////////////////
    public void setDownloadStarted(boolean downloadStarted) {
        mDownloadStarted = downloadStarted;
    }

    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
    }

    public void setFileStream(OutputStream fileStream) {
        mFileStream = fileStream;
    }

    public void setFilename(String filename) { // 파일명만 변환한다.
        // Keeps the directory part returned by BKString.getStringByDeletingLastPathComponent and
        // joins the new name onto it, so setPath must have been called first.
        String dirname = BKString.getStringByDeletingLastPathComponent(mPath);
        mPath = BKString.getStringByAppendingPathComponent(dirname, filename);
    }

    public void setPath(String path) {
        mPath = path;
    }

    public void setReceivedSize(long receivedSize) {
        mReceivedSize = receivedSize;
    }

    public void setTempPath(String tempPath) {
        mTempPath = tempPath;
    }

    public void setTransferType(String transferType) {
        mTransferType = transferType;
    }
}
