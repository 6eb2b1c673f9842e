/*
 * Builds a PUT request to "tracks" that sends every TrackRecord as a map of snake_case fields
 * under the "tracks" key. It keeps the original list so getTracks can return it.
 */
package net.jalsavo.papyrus.tracker;

import java.util.ArrayList;
import java.util.HashMap;

public class TrackListRegisterRequest extends TrackerDataRequest {
    
    
    public ArrayList<TrackRecord> mTracks;
    
    public TrackListRegisterRequest(ArrayList<TrackRecord> tracks) {
        // The list is stored by reference, but the payload is built once here, so records changed
        // later are not reflected in what is sent.
        mTracks = tracks;
        ArrayList<Object> plistArray = new ArrayList<>();
        for (TrackRecord track : mTracks) {
            HashMap<String,Object> plist = new HashMap<>();
            plist.put("user_id",track.getUser());
            plist.put("item_id",track.getItem());
            plist.put("product_id",track.getProduct());
            plist.put("points_id",track.getPoints());
            // The date is sent in whole seconds and truncated, so 12345678 ms becomes 12345. Each
            // record's date must be set, because getTime is called on it directly.
            plist.put("read_at",track.getDate().getTime() / 1000l);
            plist.put("duration",track.getDuration());
            plist.put("location",track.getLocation());
            plist.put("volume",track.getVolume());
            plistArray.add(plist);
        }
        setValueForKey("tracks",plistArray);
    }

    @Override
    public String getHttpMethod() {
        return "PUT";
    }
    
    @Override
    public String getPathForURL() {
        return "tracks";
    }
    
    public ArrayList<TrackRecord> getTracks() {
        return mTracks;
    }
    
}
