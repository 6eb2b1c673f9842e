/*
 * Builds a PUT to the user's data path named by identifier, carrying the given map as the "data"
 * payload.
 */
package net.jalsavo.papyrus.cloud;

import java.util.HashMap;

public class CloudUserDataRegisterRequest extends CloudDataRequest {

    private String mIdentifier;
    private HashMap<String,Object> mUserData;

    public CloudUserDataRegisterRequest(String identifier, HashMap<String,Object> userData) {
        mIdentifier = identifier;
        mUserData = userData;
        // With a null map nothing is set, so the request carries no "data" value at all, while
        // getUserData still returns null.
        if (mUserData != null) {
            setValueForKey("data", userData);
        }
    }

    @Override
    public String getHttpMethod() {
        return "PUT";
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    @Override
    public String getPathForURL() {
        return String.format("%s/data/%s", getUserID(), mIdentifier);
    }

    public HashMap<String, Object> getUserData() {
        return mUserData;
    }

}
