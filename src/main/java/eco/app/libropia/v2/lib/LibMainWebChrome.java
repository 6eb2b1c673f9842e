/*
 * Shows WebView page requests in native dialogs and mirrors page load progress on an optional
 * view. Geolocation prompts and JavaScript alerts each build an AlertDialog on the host activity
 * and answer the WebView callback from the button pressed, or refuse if the dialog cannot be
 * shown. Progress updates only toggle the progress view's visibility.
 */
package eco.app.libropia.v2.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import eco.app.libropia.v2.common.util.LibropiaLog;

public class LibMainWebChrome extends WebChromeClient {
    private Activity activity;
    /**
     * May be null, as LibCountryMapActivity passes it; every use checks for null first.
     */
    private View progressView;

    public LibMainWebChrome(Activity activity, View progressView) {
        this.activity = activity;
        this.progressView = progressView;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        super.onGeolocationPermissionsShowPrompt(origin, callback);
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(this.activity);
            alert.setMessage(origin + " 에서 현재 위치 정보를 사용하려고 합니다.");
            alert.setPositiveButton(android.R.string.ok,
                new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The last argument false means the choice is not retained, so the page is
                        // asked again on later requests.
                        callback.invoke(origin, true, false);
                    }
                });
            alert.setNegativeButton(android.R.string.cancel,
                new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, false, false);
                    }
                });
            // Not cancelable, so the dialog can only close through a button and the callback is
            // always answered once it is shown.
            alert.setCancelable(false);
            alert.create();
            alert.show();
        }catch(WindowManager.BadTokenException e) {
            LibropiaLog.show(e.getMessage());
            callback.invoke(origin, false, false);
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(this.activity);
            alert.setMessage(message);
            alert.setPositiveButton(android.R.string.ok,
                new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
            alert.setCancelable(false);
            alert.create();
            alert.show();
        }catch(WindowManager.BadTokenException e) {
            LibropiaLog.show(e.getMessage());
            result.cancel();
        }
        // Returning true tells the WebView this client handles the alert, so no default dialog
        // appears.
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if(newProgress >= 100) {
            if(this.progressView != null)
                this.progressView.setVisibility(View.GONE);
        }else {
            // Any value below 100 shows the view; the visibility check avoids setting it again on
            // every progress step.
            if(this.progressView != null && this.progressView.getVisibility() != View.VISIBLE)
                this.progressView.setVisibility(View.VISIBLE);
        }
    }
}
