/*
 * Fetches usage statistics for the session's user for one period and range with a GET request. Its
 * parameters therefore go into the query string. The parsed response is passed to the handler
 * given at construction.
 */
package net.jalsavo.papyrus.tracker;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;

public class UserStatsListRequest extends TrackerDataRequest {
    private String mPeriod;
    private Range mRange;
    private RunBlock mHandler;
    public ArrayList<TrackRecord> mTracks;

    //--------------------------------------------------------------------------------

    public UserStatsListRequest(String period, Range range, RunBlock handler) {
        super();
        mPeriod = period;
        mRange = range;
        mHandler = handler;

        // All three parameters are stored as strings; for example, a range with location 0 and
        // length 7 sends location=0 and length=7. The range must not be null, because its fields
        // are read here.
        setValueForKey("period", mPeriod);
        setValueForKey("location", String.valueOf(mRange.location));
        setValueForKey("length", String.valueOf(mRange.length));
    }

    //--------------------------------------------------------------------------------

    @Override
    public String getPathForURL() {
        // The user id is read when the URL is built, not in the constructor. This matters because
        // TrackerAgent sets the session only after constructing the request.
        return String.format("stats/users/%s", getUserID());
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }

    //--------------------------------------------------------------------------------

    public RunBlock getHandler() {
        // Run by TrackerAgent on the main thread after a successful parse. It receives
        // getDataDict, whether or not a delegate is set.
        return mHandler;
    }

    public String getPeriod() {
        return mPeriod;
    }

    public ArrayList<TrackRecord> getTracks() {
        return mTracks;
    }
}
