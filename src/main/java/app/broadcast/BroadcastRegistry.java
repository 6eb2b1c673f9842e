/*
 * Keeps one BroadcastForwarder per event name in a static map that is created lazily, and
 * registers each forwarder with the application context. Registering a name that is already in use
 * first unregisters the old receiver, so a name never has two live receivers. unregisterAll
 * releases every receiver and drops the map, and the next register creates a new one.
 */
package app.broadcast;

import android.content.IntentFilter;

import context.ContextHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * Class to keep track of all broadcast listeners that the web app want to subscribe to.
 */
public class BroadcastRegistry {
    
    /**
     * Null until the first register call, and null again after unregisterAll.
     */
    private static Map<String, BroadcastForwarder> receivers;
    
    public static void register (String eventName, String dataScheme, String[] intentFilterArray) {
        unregister(eventName);
        
        // The filter matches any of the listed actions. With a non-null dataScheme, only intents
        // whose data uses that scheme match.
        IntentFilter intentFilter = new IntentFilter();
        for (String intentFilterValue: intentFilterArray)
            intentFilter.addAction(intentFilterValue);
        if (dataScheme != null)
            intentFilter.addDataScheme(dataScheme);
        
        // Recreated here because unregisterAll sets the map back to null.
        if (receivers == null) {
            receivers = new HashMap<>();
        }
        
        BroadcastForwarder receiver = new BroadcastForwarder(eventName);
        receivers.put(eventName, receiver);
        ContextHolder.getApplicationContext().registerReceiver(receiver, intentFilter);
    }
    
    public static void unregisterAll () {
        if (receivers != null) {
            for (String key: receivers.keySet()) {
                ContextHolder.getApplicationContext().unregisterReceiver(receivers.get(key));
            }
            
            receivers = null;
        }
    }
    
    public static void unregister (String key) {
        // Unknown keys and a missing map are ignored, so calling this for an unregistered name
        // does nothing.
        if (receivers != null && receivers.containsKey(key)) {
            ContextHolder.getApplicationContext().unregisterReceiver(receivers.get(key));
            receivers.remove(key);
        }
    }
}
