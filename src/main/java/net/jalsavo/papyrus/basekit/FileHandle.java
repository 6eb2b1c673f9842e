package net.jalsavo.papyrus.basekit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A file opened for writing at its end, so that a download resumes after the bytes it already
 * holds.
 */
public class FileHandle extends OutputStream {

    private final FileOutputStream mStream;

    private FileHandle(FileOutputStream stream) {
        mStream = stream;
    }

    /**
     * Opens (creating it if needed) the file at path for appending; null when it cannot be
     * opened.
     */
    public static FileHandle getFileHandleForUpdatingAtPath(String path) {
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            return new FileHandle(new FileOutputStream(file, true));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void write(int b) throws IOException {
        mStream.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        mStream.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        mStream.flush();
    }

    @Override
    public void close() throws IOException {
        mStream.close();
    }
}
