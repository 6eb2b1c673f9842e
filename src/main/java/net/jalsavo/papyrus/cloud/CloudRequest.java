/*
 * Base for cloud API requests: subclasses supply the path, HTTP method and optionally body and
 * content type, while this class keeps a parameter map, session, settings and app id and turns
 * them into a URLRequest. getUrlRequest combines the absolute URL, device and app headers, session
 * key and, for POST and PUT, the body. Parameters go in the query string for GET and DELETE and in
 * the body otherwise, so the same setValueForKey calls serve both.
 */
package net.jalsavo.papyrus.cloud;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKDevice;
import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunLoop;
import net.jalsavo.papyrus.basekit.URLRequest;
import net.jalsavo.papyrus.sbml.Sbml;

public class CloudRequest
{
    private String mAppID;
    private RunLoop mRunLoop;
    private CloudSession mSession;
    private AppSettings mSettings;

    /**
     * Parameters shared by the query string and body builders; subclasses fill it in their
     * constructors.
     */
    protected HashMap<String, Object> mParams;

    public CloudRequest()
    {
        mParams = new HashMap<String, Object>();
        // Main app settings are used unless setSettings replaces them before the URL is built.
        mSettings = AppSettings.getMainSettings();
    }

    /**
     * Joins base and path with a slash, e.g. base B and path u/marks/7 give B/u/marks/7, and a GET
     * whose only parameter is mark_list_version 3 adds ?mark_list_version=3.
     */
    public String getAbsoluteURL()
    {
        StringBuilder builder = new StringBuilder();

        String baseURL = getBaseURL();
        String path = getPathForURL();
        String httpMethod = getHttpMethod();

        builder.append(String.format("%s/%s", baseURL, path));

        // GET and DELETE carry every parameter in the query; an empty map adds no question mark.
        if (httpMethod.equals("GET") || httpMethod.equals("DELETE"))
        {
            String queryString = getQueryString();

            if (queryString.length() > 0)
            {
                builder.append(String.format("?%s", queryString));
            }
        }
        else if (mAppID != null)
        {
            // For other methods the parameters travel in the body, and only the app id, when set,
            // is repeated in the query.
            builder.append(String.format("?app_id=%s", mAppID));
        }
        return builder.toString();
    }

    public String getAppID()
    {
        return mAppID;
    }

    /**
     * Builds protocol, host and version from settings, e.g. version "2" gives a base ending in
     * /v2.
     */
    public String getBaseURL()
    {
        String protocol = "http";
        String host = mSettings.getStringAtPath("Cloud/Host");
        String version = mSettings.getStringAtPath("Cloud/Version");

        // In sandbox mode the configured host is replaced by a fixed test host while the version
        // still comes from settings.
        if (BaseKit.usesSandbox())
        {
            host = "cloud-test.example/api";
        }
        // isSecure returns true here, so https is used unless a subclass overrides it.
        if (isSecure())
        {
            protocol = "https";
        }
        return String.format("%s://%s/v%s", protocol, host, version);
    }

    /**
     * Serializes the whole parameter map as JSON encoded in UTF-8.
     */
    public byte[] getBodyData()
    {
        String paramString = BKJsonWriter.stringWithDict(mParams);
        return BKString.getBytesUsingEncoding(paramString, "UTF-8");
    }

    public String getContentType()
    {
        return "application/json";
    }

    public String getHttpMethod()
    {
        return "POST";
    }

    /**
     * Subclasses override this; left as is, the URL would end in the text "null".
     */
    public String getPathForURL()
    {
        return null;
    }

    /**
     * Joins URL-encoded key=value pairs with "&"; values pass through String.valueOf, so null
     * becomes "null" and numbers their decimal text, and pair order follows HashMap iteration.
     */
    public String getQueryString()
    {
        StringBuilder builder = new StringBuilder();
        String key, value;

        for (Iterator itr = mParams.keySet().iterator(); itr.hasNext();)
        {
            key = (String)itr.next();
            value = String.valueOf(mParams.get(key));

            if (builder.length() > 0)
            {
                builder.append("&");
            }
            builder.append(String.format("%s=%s", BKString.URLEncodedString(key), BKString.URLEncodedString(value)));
        }
        return builder.toString();
    }

    public RunLoop getRunLoop()
    {
        return mRunLoop;
    }

    public CloudSession getSession()
    {
        return mSession;
    }

    public AppSettings getSettings()
    {
        return mSettings;
    }

    /**
     * Device, app and format-version headers plus Connection close and no-cache are set on every
     * request, whatever the method.
     */
    public URLRequest getUrlRequest()
    {
        URLRequest request = new URLRequest();

        String requestURL = getAbsoluteURL();
        String method = getHttpMethod();
        String deviceID = BKDevice.getCurrentDevice().getUniqueIdentifier();
        String deviceType = BKDevice.getCurrentDevice().getType();
        String deviceOSVersion = BKDevice.getCurrentDevice().getSystemVersion();
        String prodAppID = PapyrusAppInfo.getSharedInfo().getAppID();
        String prodVersionCode = PapyrusAppInfo.getSharedInfo().getAppVersion();
        String sbmlVersion = Sbml.getSbmlVersion();

        if (BaseKit.isDebuggable())
        {
            Log.d("CloudRequest", String.format("requestURL : %s (%s)", requestURL, method));
        }
        request.setURL(Uri.parse(requestURL));
        request.setHTTPMethod(method);
        request.setValueForHTTPHeaderField("Device-Identifier", deviceID);
        request.setValueForHTTPHeaderField("Device-Type", deviceType);
        request.setValueForHTTPHeaderField("OS-Version", deviceOSVersion);
        request.setValueForHTTPHeaderField("App-Identifier", prodAppID);
        request.setValueForHTTPHeaderField("App-Version", prodVersionCode);
        request.setValueForHTTPHeaderField("Sbml-Version", sbmlVersion);
        request.setValueForHTTPHeaderField("Connection", "close");
        request.setValueForHTTPHeaderField("Cache-Control", "no-cache");

        // Session-Key is sent only when a session is attached; without one, getUserID also puts
        // "anonymous" in paths.
        if (mSession != null)
        {
            request.setValueForHTTPHeaderField("Session-Key", mSession.getSessionKey());
        }
        // Only POST and PUT get a body, Content-Type and Content-Length; other methods send
        // headers alone.
        if (method.equals("POST") || method.equals("PUT"))
        {
            String contentType = getContentType();
            byte[] bodyData = getBodyData();
            // Length counts bytes, not characters, e.g. a UTF-8 "é" adds 2.
            String contentLength = String.valueOf(bodyData.length);

            if (BaseKit.isDebuggable())
            {
                // Only JSON bodies are logged, which keeps multipart binary data out of the log.
                if (contentType.equals("application/json"))
                {
                    Log.d("CloudRequest", String.format("jsonParams: %s", new String(bodyData)));
                }
            }
            request.setValueForHTTPHeaderField("Content-Type", contentType);
            request.setValueForHTTPHeaderField("Content-Length", contentLength);
            request.setHTTPBody(bodyData);
        }
        return request;
    }

    /**
     * Falls back to "anonymous" without a session, so subclass paths begin with that segment.
     */
    public String getUserID()
    {
        if (mSession != null)
        {
            return mSession.getUserID();
        }
        return "anonymous";
    }

    public Object getValueForKey(String key)
    {
        return mParams.get(key);
    }

    /**
     * Default false; item-bound subclasses override it to compare identifiers.
     */
    public boolean isRelatedToItem(CloudItem item)
    {
        return false;
    }

    protected boolean isSecure()
    {
        return true;
    }

    public void removeValueForKey(String key)
    {
        mParams.remove(key);
    }

    /**
     * The app id is also stored as a parameter, so it appears in the query for GET and DELETE and
     * in the body for POST and PUT, where getAbsoluteURL adds it to the query as well.
     */
    public void setAppID(String appID)
    {
        mAppID = appID;

        if (mAppID != null)
        {
            mParams.put("app_id", mAppID);
        }
    }

    public void setRunLoop(RunLoop runLoop)
    {
        mRunLoop = runLoop;
    }

    public void setSession(CloudSession session)
    {
        mSession = session;
    }

    public void setSettings(AppSettings settings)
    {
        mSettings = settings;
    }

    public void setValueForKey(String key, Object value)
    {
        mParams.put(key, value);
    }
}
