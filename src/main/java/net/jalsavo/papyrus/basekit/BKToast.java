package net.jalsavo.papyrus.basekit;

import android.widget.Toast;

/**
 * A short message shown over the app for a moment.
 */
public class BKToast {

    private final String mMessage;

    public BKToast(String message) {
        mMessage = message;
    }

    public void show() {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseKit.getApplication(), mMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
