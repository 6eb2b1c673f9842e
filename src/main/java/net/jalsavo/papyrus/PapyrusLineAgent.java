/*
 * Shares text through the LINE app. shareText and shareWithParams store the message and call
 * sendMessage. sendMessage checks that the app's package is installed, then launches it with the
 * message as EXTRA_TEXT, or shows a localized alert when the app is absent.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusLineAgent extends PapyrusServiceAgent {
    private final String mAppBundle = "jp.naver.line.android";
    private String mMessage;

    /**
     * A lookup of a missing package throws NameNotFoundException, which is caught and reported as
     * false.
     */
    protected boolean isCanOpenLineApp() {
        PackageManager pm = BaseKit.getApplication().getPackageManager();
        try {
            pm.getPackageInfo(mAppBundle, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // Not installed.
        }
        return false;

    }

    public void sendMessage() {
        if (isCanOpenLineApp()) {
            Context context = BaseKit.getApplication();

            PackageManager pm = context.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(mAppBundle);

            intent.putExtra(Intent.EXTRA_TEXT, mMessage);

            context.startActivity(intent);
        } else {
            alertMessage(BaseKit.getLocalizedString(R.string.msg_line_001, "라인 앱이 설치되어 있지 않습니다."));
        }
    }

    protected void setMessage(String message) {
        mMessage = message;
    }

    public void shareText(String text) {
        setMessage(text);
        sendMessage();
    }

    public void shareWithParams(HashMap<String, String> params) {
        // A missing "message" key gives null, which is then sent as the extra text.
        String message = params.get("message");
        setMessage(message);
        sendMessage();
    }
}
