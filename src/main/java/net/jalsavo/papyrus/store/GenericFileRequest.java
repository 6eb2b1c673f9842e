/*
 * Describes a GET for a StoreFile. Both the absolute URL and the path are taken from the file's
 * Uri at the time of each call.
 */
package net.jalsavo.papyrus.store;

public class GenericFileRequest extends StoreFileRequest {
    private StoreFile mFile;

    public GenericFileRequest(StoreFile file) {
        mFile = file;
    }

    @Override
    public String getAbsoluteURL() {
        return mFile.getURL().toString();
    }

    public StoreFile getFile() {
        return mFile;
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }

    @Override
    public String getPathForURL() {
        return mFile.getURL().getPath();
    }
}
