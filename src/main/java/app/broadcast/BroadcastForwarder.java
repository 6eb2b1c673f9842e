/*
 * Turns each broadcast that has an action into one BROADCAST event for the current web app. The
 * event carries the registration name, the action, the data URI string and the extras as JSON.
 * Broadcasts that arrive while no web app is loaded are dropped.
 */
package app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.unity3d.ads.webview.WebViewApp;
import com.unity3d.ads.webview.WebViewEventCategory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards received broadcasts to the web app.
 * The name this receiver was registered under is sent along with each event
 * so the web app can tell which registration it belongs to.
 */
public class BroadcastForwarder extends BroadcastReceiver {
    
    /**
     * Set once at construction and sent as the first event argument, ahead of the action.
     */
    private String eventName;
    
    public BroadcastForwarder (String eventName) {
        this.eventName = eventName;
    }
    
    @Override
    public void onReceive (Context context, Intent intent) {
        String action = intent.getAction();
        
        // Without an action there is nothing to report, so no event is sent.
        if (action == null)
        {
            return;
        }
        
        // An empty string, not null, is sent when the intent has no data URI.
        String data = "";
        if (intent.getDataString() != null)
        {
            data = intent.getDataString();
        }
        
        // If a put throws partway, the keys copied before the failure are still sent, because the
        // catch only logs.
        JSONObject extras = new JSONObject();
        try {
            if (intent.getExtras() != null)
            {
                for (String key: intent.getExtras().keySet())
                {
                    extras.put(key, intent.getExtras().get(key));
                }
            }
        }
        catch (JSONException e)
        {
            com.unity3d.ads.log.a_2.c("JSONException when composing extras for broadcast action " + action + ": " + e.getMessage());
        }
        
        // Checks both that a current app exists and that it is loaded before sending.
        WebViewApp currentWebApp = WebViewApp.getCurrentApp();
        if (currentWebApp != null &&
                currentWebApp.isWebAppLoaded()) {
            currentWebApp.sendEvent(WebViewEventCategory.BROADCAST, EventType.ACTION, eventName, action, data, extras);
        }
    }
}
