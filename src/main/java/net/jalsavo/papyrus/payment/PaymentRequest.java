/*
 * Describes a call to the payment server and turns it into a URLRequest. Parameters set by key go
 * into the query string for GET and DELETE, or into a UTF-8 JSON body for POST and PUT.
 * getUrlRequest adds headers for the payment method, environment, device, app and an optional
 * session key. Subclasses can change the request by overriding getHttpMethod, getPathForURL,
 * getContentType or isSecure, and the host is read from the main AppSettings. isRedirectURL and
 * handleOpenURL recognize a URL whose host is payment and take a three-digit result code from it.
 */
package net.jalsavo.papyrus.payment;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Set;

import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKDevice;
import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.URLRequest;
import net.jalsavo.papyrus.sbml.Sbml;

//
// PaymentRequest
//

public class PaymentRequest {

    private String                  mPaymentMethod;
    private String                  mAppID;

    /**
     * Parameters shared by the query string and the JSON body. Because this is a HashMap, their
     * order in either output is unspecified.
     */
    protected HashMap<String, Object> mParams;

    public PaymentRequest() {
        mParams = new HashMap<String, Object>();
    }

    public String getAppID() {
        return mAppID;
    }

    public String getPaymentMethod() {
        return mPaymentMethod;
    }

    public void setValueForKey(String key, Object value) {
        mParams.put(key, value);
    }

    public Object getValueForKey(String key) {
        return mParams.get(key);
    }

    public void removeValueForKey(String key) {
        mParams.remove(key);
    }

    private String mSessionKey;
    public String getSessionKey() {
        return mSessionKey;
    }
    public void setSessionKey(String sessionKey) {
        mSessionKey = sessionKey;
    }

    protected boolean isSecure() {
        return true;
    }

    public void setAppID(String appID) {
        mAppID = appID;
        // A null ID leaves any earlier app_id parameter in place.
        if (mAppID != null) {
            mParams.put("app_id", appID);
        }
    }

    public void setPaymentMethod(String paymentMethod) {
        mPaymentMethod = paymentMethod;
    }

    public String getAbsoluteURL() {
        String baseURL = getBaseURL();
        String urlPath = getPathForURL();
        String httpMethod = getHttpMethod();

        StringBuilder sb = new StringBuilder();
        // The URL is the base, a slash, then the path. The query string follows a ? only for GET
        // or DELETE, and only when it is non-empty.
        sb.append(String.format("%s/%s", baseURL, urlPath));

        if (httpMethod.equals("GET") || httpMethod.equals("DELETE")) {
            String queryString = getQueryString();
            if (queryString.length() > 0) {
                sb.append(String.format("?%s", queryString));
            }
        }
        return sb.toString();
    }

    public String getBaseURL() {
        try {
            // Any exception while reading the host setting makes this method return null. The
            // scheme is https as long as isSecure() returns true, which is the default.
            AppSettings settings = AppSettings.getMainSettings();
            String host = (String) settings.getStringAtPath("Store/Payment/Host");
            String version = (String) settings.getStringAtPath("Store/Payment/Version");
            String scheme = isSecure() ? "https" : "http";
            return String.format("%s://%s", scheme, host);
        } catch (Exception e) {
            return null;
        }
    }

    public String getPathForURL() {
        return "payments/index.php";
    }

    public String getQueryString() {
        StringBuilder sb = new StringBuilder();

        Set<String> keys = mParams.keySet();
        for (String key : keys) {
            // String.valueOf turns a null value into the text null. Keys and values are
            // URL-encoded, so a map holding app_id set to abc gives app_id=abc.
            String value = String.valueOf(mParams.get(key));
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(String.format("%s=%s", BKString.URLEncodedString(key), BKString.URLEncodedString(value)));
        }

        return sb.toString();
    }

    public String getHttpMethod() {
        return "GET";
    }

    public String getContentType() {
        return "application/json";
    }

    public byte[] getBodyData() {
        // The whole parameter map is written as one JSON object and encoded as UTF-8.
        return BKString.getBytesUsingEncoding(BKJsonWriter.stringWithDict(mParams), "UTF-8");
    }

    public URLRequest getUrlRequest() {
        URLRequest request = new URLRequest();

        String requestURL = getAbsoluteURL();
        String httpMethod = getHttpMethod();
        String uniqueIdentifier = BKDevice.getCurrentDevice().getUniqueIdentifier();
        String deviceType = BKDevice.getCurrentDevice().getType();
        String systemVersion = BKDevice.getCurrentDevice().getSystemVersion();
        String appID = PapyrusAppInfo.getSharedInfo().getAppID();
        String appVersion = PapyrusAppInfo.getSharedInfo().getAppVersion();
        String sbmlVersion = Sbml.getSbmlVersion();
        String environment = "Production";
        // Sandbox replaces Production in the Payment-Environment header when BaseKit.usesSandbox()
        // is true.
        if ( BaseKit.usesSandbox() ) environment = "Sandbox";

        // The URL and method are logged only in debuggable builds.
        if (BaseKit.isDebuggable()) {
            Log.d("PaymentRequest", String.format("requestURL : %s (%s)",  requestURL, httpMethod));
        }

        request.setURL(Uri.parse(requestURL));
        request.setHTTPMethod(httpMethod);

        request.setValueForHTTPHeaderField("Payment-Environment", environment);
        request.setValueForHTTPHeaderField("Payment-Method", mPaymentMethod);

        request.setValueForHTTPHeaderField("Device-Identifier", uniqueIdentifier);
        request.setValueForHTTPHeaderField("Device-Type",       deviceType);
        request.setValueForHTTPHeaderField("OS-Version",        systemVersion);
        request.setValueForHTTPHeaderField("App-Identifier",    appID);
        request.setValueForHTTPHeaderField("App-Version",   appVersion);
        request.setValueForHTTPHeaderField("Sbml-Version",      sbmlVersion);

        request.setValueForHTTPHeaderField("Connection",    "close");
        request.setValueForHTTPHeaderField("Cache-Control", "no-cache");

        // The Session-Key header is sent only after setSessionKey has been given a non-null key.
        if (mSessionKey != null) {
            request.setValueForHTTPHeaderField("Session-Key", mSessionKey);
        }


        // Only POST and PUT carry a body. Content-Length is the byte count of the encoded body,
        // not its character count.
        if ( httpMethod.equals("POST") ||  httpMethod.equals("PUT") ) {
            String contentType = getContentType();
            byte[] bodyData = getBodyData();
            String contentLength = String.valueOf(bodyData.length);

            if (BaseKit.isDebuggable()) {
                if (contentType.equals("application/json")) {
                    Log.d("PaymentRequest", String.format("jsonParams: %s", new String(bodyData)));
                }
            }
            request.setValueForHTTPHeaderField("Content-Type", contentType);
            request.setValueForHTTPHeaderField("Content-Length", contentLength);
            request.setHTTPBody(bodyData);
        }

        return request;
    }

    public boolean isRedirectURL(Uri url) {
        String host = url.getHost();
        // Only the host is compared, so any scheme or path with the host payment counts as a
        // redirect.
        if ("payment".equals(host)) {
            return true;
        }
        return false;
    }

    public void handleOpenURL(Uri url, RunBlock block) {
        // Group 1 of .+([0-9]{3}) is three digits that follow at least one character. Because .+
        // is greedy, a URL ending in /result/200 gives 200, and that value is passed to the block
        // as an integer.
        String errCode = BKString.searchStringWithPattern(url.toString(), ".+([0-9]{3})", 1);
        int err = BKString.getIntegerValue(errCode);
        block.run(err);
    }
}
