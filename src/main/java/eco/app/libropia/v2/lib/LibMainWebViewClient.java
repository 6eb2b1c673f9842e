/*
 * Intercepts links from a library WebView whose markers request native actions: a phone call, an
 * e-mail, a library homepage or a library space map. Homepage and map links carry a library code
 * that is looked up in the local LibManageListDBHelper database to get a display name, falling
 * back to the code itself. Other URLs get the default handling.
 */
package eco.app.libropia.v2.lib;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.lib.model.LibInfoVO;
import eco.app.libropia.v2.web.android.AndroidExecuter;

public class LibMainWebViewClient extends WebViewClient {
    private AndroidExecuter androidExecuter = null;
    private Activity activity = null;

    public LibMainWebViewClient(Activity activity) {
        this.activity = activity;
        this.androidExecuter = new AndroidExecuter(activity);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    /**
     * Left empty, so load errors get no handling here.
     */
    @Override
    public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {}

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Uses contains rather than a prefix match, so the checks run in this order and the first
        // matching marker wins.
        if(url.contains("tel:")) {
            this.androidExecuter.phoneCall(url);
            return true;
        }else if(url.contains("mailto:")) {
            // Only the text between the first and second colon is used as the address.
            String[] temp = url.split(":");
            this.androidExecuter.showEmailWindow(temp[1]);
            return true;
        }else if(url.contains("homepage:")) {
            String homepageUrl = "";
            // Expected form is "homepage:<libCode>|<url>", e.g. "homepage:A1|target" gives code
            // "A1" and homepage "target".
            int startUrlNum = url.indexOf("|");
            homepageUrl = url.substring(startUrlNum + 1);
            String libCode = url.substring(url.indexOf(":") + 1, startUrlNum);
            LibInfoVO lib = new LibManageListDBHelper(activity).getLib(libCode);
            this.androidExecuter.showOtherHomepage(homepageUrl, lib != null ? lib.getLibName() : libCode);
            return true;
        }else if(url.contains("map:")) { // 도서관안내 공간지도
            String libCode = "";
            String spaceId = "";
            int startUrlNum = url.indexOf("/");
            // Expected form is "map:<libCode>/<spaceId>|<congestion>"; "map:A1/7|2" gives code
            // "A1", space "7" and congestion "2". Without a "|" after the "/", the space id runs
            // to the end.
            int congestionNum = url.lastIndexOf("|");
            spaceId = url.substring(startUrlNum + 1, congestionNum > startUrlNum ? congestionNum : url.length());
            libCode = url.substring(url.indexOf(":") + 1, startUrlNum);
            String congestion = url.substring(url.lastIndexOf("|") + 1);
            LibInfoVO lib = new LibManageListDBHelper(activity).getLib(libCode);
            this.androidExecuter.showLibMap(spaceId, "0", congestion, lib != null ? lib.getLibName() : libCode);
            return true;
        }
        // The default returns false, letting the WebView load the URL itself.
        return super.shouldOverrideUrlLoading(view, url);
    }
}
