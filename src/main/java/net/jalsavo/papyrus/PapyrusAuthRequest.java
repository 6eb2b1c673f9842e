package net.jalsavo.papyrus;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.AuthRequest;

/**
 * Wraps an AuthRequest and passes the Uri of its callback to the handler.
 */
public class PapyrusAuthRequest {
    public PapyrusAuthRequest(AuthRequest request, RunBlock handler) {
        mRequest = request;
        mHandler = handler;
    }

    /**
     * Returns true only for the request's own redirect URL, which it consumes. Other URLs are left
     * for the caller to handle.
     */
    public boolean handleOpenURL(Uri url) {
        if (mRequest.isRedirectURL(url)) {
            mRequest.handleOpenURL(url, new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    mHandler.run((Uri)msg.obj);
                }
            });

            return true;
        }

        return false;
    }

    protected AuthRequest mRequest;
    protected RunBlock mHandler;
}
