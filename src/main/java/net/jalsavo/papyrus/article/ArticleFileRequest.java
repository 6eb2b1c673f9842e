/*
 * Holds the per-download state for one article file transfer: destination and temporary paths, the
 * open output stream, expected and received byte counts, the transfer type and the raw bytes of a
 * remote URL. It only stores values through getters and setters; the code driving the download
 * sets them and reads them back.
 */
package net.jalsavo.papyrus.article;

import java.io.OutputStream;
import java.util.ArrayList;

public class ArticleFileRequest extends ArticleRequest {
    private String mPath;
    private String mTempPath;
    private OutputStream mFileStream;

    private String mTransferType;
    private String mTransferScheme;

    /**
     * mFileSize is the expected total and mReceivedSize the running count; both start at 0 and
     * change only through their setters.
     */
    private long mFileSize;
    private long mReceivedSize;

    /**
     * Kept as raw bytes and starting empty; getRemoteURL returns this same list, so callers append
     * to it directly.
     */
    private ArrayList<Byte> mRemoteURL;
    private boolean mDownloadStarted;

    public ArticleFileRequest(String article) {
        super(article);
        mRemoteURL = new ArrayList<>();
    }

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

    /**
     * True only when the type equals "remote" exactly, case included; an unset type counts as not
     * remote.
     */
    public boolean isRemoteTransfer() {
        if (mTransferType != null) {
            return mTransferType.equals("remote");
        }

        return false;
    }

    public void setDownloadStarted(boolean isDownloadStarted) {
        mDownloadStarted = isDownloadStarted;
    }

    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
    }

    public void setFileStream(OutputStream stream) {
        mFileStream = stream;
    }

    public void setFilename(String filename) {

    }

    public void setPath(String path) {
        mPath = path;
    }

    public void setReceivedSize(long receivedSize) {
        mReceivedSize = receivedSize;
    }

    public void setTempPath(String path) {
        mTempPath = path;
    }

    public void setTransferType(String transferType) {
        mTransferType = transferType;
    }
}
