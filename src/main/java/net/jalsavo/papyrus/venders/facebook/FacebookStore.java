/*
 * Keeps one store per identifier that queries a page's posts or a post's attachments through a
 * FacebookAgent. For each page or post, it remembers where the next range should continue. The
 * agent asks back through the delegate methods for the settings and session. On success the agent
 * reports a paging token and an until value, which setPagingTokenForKey files under that page or
 * post ID. The next query with a nonzero range start reads them back. getMainStoreForIdentifier
 * caches instances and takes a reference on each call. didRelease releases the settings and drops
 * the instance from the cache.
 */
package net.jalsavo.papyrus.venders.facebook;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;

public class FacebookStore extends BKSingleInstance implements FacebookAgent.Delegate {
    protected AppSettings mAppSettings;
    private String mBasePath;
    private String mIdentifier;
    /**
     * Cache of stores keyed by identifier; the key __MAIN__ stands for a null identifier.
     */
    private static HashMap<String,FacebookStore> sMainStores;

    protected FacebookAgent mAgent;
    private FacebookSession mSession;
    /**
     * Maps each page or post ID to a small map holding an optional pagingToken and an until
     * number, replaced on each successful response.
     */
    protected HashMap<String,Object> mPagingTokens;

    public FacebookStore(String basePath, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;
        // The session file lives under basePath, so the directory is created on first use.
        if (!BKFileManager.directoryExistsAtPath(basePath))
            BKFileManager.createDirectoryAtPath(basePath, true);

        // The settings the agent builds its requests from (released in didRelease), as YouTubeStore has them.
        mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier);
        mAgent = new FacebookAgent();
        mAgent.setDelegate(this);
        mPagingTokens = new HashMap<String, Object>();
        loadSession();
    }

    public static FacebookStore getMainStore() {
        return getMainStoreForIdentifier(null);
    }

    public static FacebookStore getMainStoreForIdentifier(String identifier) {
        if (sMainStores == null) sMainStores = new HashMap<String, FacebookStore>();
        String key = identifier != null ? identifier : "__MAIN__";
        FacebookStore store = sMainStores.get(key);
        if (store == null) {
            String cachePath = BaseKit.getPathForCacheDirectory();
            // The default store uses a Facebook folder in the cache directory, while a named store
            // uses its identifier as a sibling folder, e.g. identifier news gives <cache>/news,
            // not <cache>/Facebook/news.
            String basePath = BKString.getStringByAppendingPathComponent(cachePath, "Facebook");
            if (identifier != null)
                basePath = BKString.getStringByAppendingPathComponent(cachePath, identifier);
            store = new FacebookStore(basePath, identifier);
            sMainStores.put(key, store);
        }
        // Every call takes a reference, cache hits included, so each call is paired with one
        // releaseMainStore.
        store.lockRef();
        return store;
    }

    public static void releaseMainStore(FacebookStore store) {
        store.unlockRef();
    }

    private String getPathForSession() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "session.xml");
    }

    private void discardSession() {
        String pathForSession = getPathForSession();
        BKFileManager.removeItemAtPath(pathForSession);
    }

    private void loadSession() {
        FacebookSession session = null;
        String pathForSession = getPathForSession();
        HashMap<String,Object> dict = BKHashMap.getDictionaryWithContentsOfFile(pathForSession);
        mSession = session;
        dict.isEmpty();
    }

    private void saveSession() {
        HashMap<String,Object> dict = new HashMap<String,Object>();
        if (mSession != null) {
            String pathForSession = getPathForSession();
            BKHashMap.writeDictionaryToFile(dict, pathForSession);
        }
    }

    public void queryPostsForPage(String page, Range range, RunBlock complete) {
        HashMap<String,Object> dict = BKHashMap.getDictionaryForKey(mPagingTokens, page);
        // A range starting at 0 ignores any stored token, so the query starts over; any other
        // start continues from the last response's token and until.
        if (range.location == 0) dict = null;
        String pagingToken = dict != null ? BKHashMap.getStringForKey(dict, "pagingToken") : null;
        // Reading intValue is safe whenever dict exists, because setPagingTokenForKey always
        // stores until; with no stored state, 0 is passed.
        int until = dict != null ? BKHashMap.getNumberForKey(dict, "until").intValue() : 0;
        // The range length is narrowed to int and used as the number of items to request.
        mAgent.queryPostsForPage(page, (int)range.length, pagingToken, until, complete);
    }

    public void queryAttachmentsForPost(String post, Range range, RunBlock complete) {
        HashMap<String,Object> dict = BKHashMap.getDictionaryForKey(mPagingTokens, post);
        if (range.location == 0) dict = null;
        String pagingToken = dict != null ? BKHashMap.getStringForKey(dict, "pagingToken") : null;
        int until = dict != null ? BKHashMap.getNumberForKey(dict, "until").intValue() : 0;
        mAgent.queryAttachmentsForPost(post, (int)range.length, pagingToken, until, complete);
    }

    /*
       Life Cycle
     */

    @Override
    public void didRelease() {
        super.didRelease();
        AppSettings.releaseMainSettings(mAppSettings);
        synchronized (sMainStores) {
            // Uses the same key rule as getMainStoreForIdentifier, so the entry removed is the one
            // this store was cached under.
            String key = mIdentifier != null ? mIdentifier : "__MAIN__";
            sMainStores.remove(key);
        }
    }

    /*
       Delegate methods
     */

    @Override
    public AppSettings getSettingsForFacebookAgent(FacebookAgent agent) {
        return mAppSettings;
    }

    @Override
    public FacebookSession getSessionForFacebookAgent(FacebookAgent agent) {
        return mSession;
    }

    @Override
    public void facebookAgentDidReceivePostsForPage(FacebookAgent agent, ArrayList<Object> posts, String page, String pagingToken, int until) {
        // The next range of the page's posts continues from here (queryPostsForPage reads it).
        setPagingTokenForKey(pagingToken, until, page);
    }

    @Override
    public void facebookAgentDidFailToReceivePostsForPage(FacebookAgent agent, String page, int error) {
    }

    @Override
    public void facebookAgentDidReceiveAttachmentsForPost(FacebookAgent agent, ArrayList<Object> attachments, String post, String pagingToken, int until) {
        // Same bookkeeping as for posts, keyed by the post ID so the next attachments range
        // continues from here.
        setPagingTokenForKey(pagingToken, until, post);
    }

    private void setPagingTokenForKey(String pagingToken, int until, String key) {
        HashMap<String,Object> dict = new HashMap<String, Object>();
        // A null token is left out, while until is always stored, even when it is 0; the whole
        // entry for the key is replaced.
        if (pagingToken != null) dict.put("pagingToken", pagingToken);
        dict.put("until", Integer.valueOf(until));
        mPagingTokens.put(key, dict);
    }

    @Override
    public void facebookAgentDidFailToReceiveAttachmentsForPost(FacebookAgent agent, String post, int error) {
    }

}
