/*
 * Stores the push dictionary passed to the constructor; start delegates to the private
 * reloadParams.
 */
package net.jalsavo.papyrus.store;

import java.util.HashMap;

public class PushAgent {
    private HashMap<String, Object> mPushDict;
    private String mAction;
    private HashMap<String, Object> mParams;

    public PushAgent(HashMap<String, Object> pushDict) {
        mPushDict = pushDict;
    }

    private void reloadParams() {
        // Intentionally empty.
    }

    public void start() {
        reloadParams();
    }
}
