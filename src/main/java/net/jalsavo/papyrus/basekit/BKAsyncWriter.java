package net.jalsavo.papyrus.basekit;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes maps and lists to files in Java serialization (the format BKHashMap and BKArrayList read
 * back) on one background thread, in the order they were asked for. The object is serialized at
 * the call, so later changes to it do not reach the file.
 */
public class BKAsyncWriter {

    private static BKAsyncWriter sSharedWriter;

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public static synchronized BKAsyncWriter getSharedWriter() {
        if (sSharedWriter == null) {
            sSharedWriter = new BKAsyncWriter();
        }
        return sSharedWriter;
    }

    public void writeToFileWithObject(final String path, Object object) {
        final byte[] data;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bytes);
            oos.writeObject(object);
            oos.close();
            data = bytes.toByteArray();
        } catch (IOException e) {
            Log.e("BKAsyncWriter", "cannot serialize object for " + path, e);
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(path);
                File parent = file.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        fos.write(data);
                    } finally {
                        fos.close();
                    }
                } catch (IOException e) {
                    Log.e("BKAsyncWriter", "cannot write " + path, e);
                }
            }
        });
    }
}
