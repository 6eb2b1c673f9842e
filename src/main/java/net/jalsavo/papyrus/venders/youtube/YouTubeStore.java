/*
 * Wraps a YouTubeAgent with per-query paging state. Each public query or search method builds a
 * string key from the request kind and its arguments, and looks up the page token stored under
 * that key in mPagingTokens. It then asks the agent for a page sized by the caller's Range. The
 * agent reports back through the Delegate callbacks, which store the next token under the same
 * key, or "__NOMORE__" when none came, so the next call for that key either resumes from there or
 * ends at once with a null result. Stores are shared per identifier through a static map and kept
 * alive by lockRef and unlockRef until didRelease removes them.
 */
package net.jalsavo.papyrus.venders.youtube;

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
import net.jalsavo.papyrus.basekit.StringUtils;

/**
 * Each store is its own agent's delegate, so every result or failure callback for its queries
 * comes back to this instance.
 */
public class YouTubeStore extends BKSingleInstance implements YouTubeAgent.Delegate
{
    /**
     * Shared stores keyed by identifier, with a null identifier stored under "__MAIN__". The map
     * is created lazily on the first lookup.
     */
    private static HashMap<String, YouTubeStore> sMainStores;
    /**
     * Returned to the agent by getSessionForYouTubeAgent. loadSession sets it to null, and no
     * method in this class assigns it any other value.
     */
    private YouTubeSession mSession;
    /**
     * Directory that holds session.xml. The constructor creates it if it does not exist yet.
     */
    private String mBasePath;
    /**
     * May be null. didRelease rebuilds the map key from it, in the same way
     * getMainStoreForIdentifier does.
     */
    private String mIdentifier;
    protected YouTubeAgent mAgent;
    protected AppSettings mAppSettings;
    /**
     * Maps a query key to the token for its next page, or to "__NOMORE__". For example, after one
     * page of a video search for "cats" it might hold "s:v:cats" -> "tokenB".
     */
    protected HashMap<String, String> mPagingTokens;
    
    /**
     * The assignment order matters here. mBasePath must be set before loadSession runs, because
     * getPathForSession builds its path from it.
     */
    public YouTubeStore(String directoryPath, String identifier)
    {
        mBasePath = directoryPath;
        mIdentifier = identifier;
        
        if (!BKFileManager.directoryExistsAtPath(directoryPath))
            BKFileManager.createDirectoryAtPath(directoryPath, true);

        // Load application settings.
        mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier);
        
        // The delegate is set before any query can be issued, so that no callback can arrive
        // without a store to record its token.
        mAgent = new YouTubeAgent();
        mAgent.setDelegate(this);
        mPagingTokens = new HashMap<String, String>();
        
        // Runs last, once the directory, settings, agent and token map all exist.
        loadSession();
    }

    /**
     * Deletes only the session file on disk and leaves mSession in memory unchanged.
     */
    private void discardSession()
    {
        BKFileManager.removeItemAtPath(getPathForSession());
    }

    public static YouTubeStore getMainStore()
    {
        return getMainStoreForIdentifier(null);
    }

    /**
     * Returns the shared store for an identifier, creating it on first use. Every call takes one
     * reference with lockRef, including the call that creates the store, so each call must be
     * balanced by one releaseMainStore. For example, two calls with "kids" return the same
     * instance holding two references.
     */
    public static YouTubeStore getMainStoreForIdentifier(String identifier)
    {
        if (sMainStores == null)
            sMainStores = new HashMap<String, YouTubeStore>();

        // Both getMainStore() and getMainStoreForIdentifier(null) map to "__MAIN__", so they share
        // a single store.
        String key = identifier != null ? identifier : "__MAIN__";
        YouTubeStore result = sMainStores.get(key);

        // Create a single instance if it does not exist.
        if (result == null){
            // With a null identifier, files go under <cache>/YouTube. Any other identifier
            // replaces that folder name, so "kids" gives <cache>/kids.
            String cachesDirectory = BaseKit.getPathForCacheDirectory();
            String baseDirectory = BKString.getStringByAppendingPathComponent(cachesDirectory, "YouTube");
            if (identifier != null)
                baseDirectory = BKString.getStringByAppendingPathComponent(cachesDirectory, identifier);
            
            result = new YouTubeStore(baseDirectory, identifier);
            sMainStores.put(key, result);
        }

        // Taken whether the store was just created or already existed in the map.
        result.lockRef();

        return result;
    }

    /**
     * Resolves to session.xml inside mBasePath.
     */
    private String getPathForSession()
    {
        return BKString.getStringByAppendingPathComponent(mBasePath, "session.xml");
    }

    private void loadSession()
    {
        // Reads the saved dictionary from the session file, but mSession is still left null.
        HashMap<String, Object> settings = BKHashMap.getDictionaryWithContentsOfFile(getPathForSession());
        mSession = null;
        settings.isEmpty();
    }

    /**
     * Gives back one reference taken by getMainStoreForIdentifier.
     */
    public static void releaseMainStore(YouTubeStore store)
    {
        store.unlockRef();
    }

    private void saveSession()
    {
        HashMap<String, Object> settings = new HashMap<String, Object>();

        // Writes only while a session exists. While mSession is null, the file on disk is not
        // touched.
        if (mSession != null){
            BKHashMap.writeDictionaryToFile(settings, getPathForSession());
        }
    }

    /**
     * Releases the settings obtained in the constructor and removes this store from the shared
     * map. After that, the next getMainStoreForIdentifier call for the same identifier builds a
     * fresh store with empty paging tokens.
     */
    @Override
    public void didRelease()
    {
        // The superclass release step runs before this store's own cleanup.
        super.didRelease();

        AppSettings.releaseMainSettings(mAppSettings);
        
        // Locks the shared map while the entry is removed.
        synchronized (sMainStores) {
            String key = mIdentifier != null ? mIdentifier : "__MAIN__";
            sMainStores.remove(key);
        }
    }

    /**
     * The agent pulls the session and the settings from the store on demand, instead of holding
     * its own copies.
     */
    @Override
    public YouTubeSession getSessionForYouTubeAgent(YouTubeAgent agent)
    {
        return mSession;
    }

    @Override
    public AppSettings getSettingsForYouTubeAgent(YouTubeAgent agent)
    {
        return mAppSettings;
    }

    /**
     * Writes under the same key that queryChannelsForCategory reads. For category "10" and a null
     * next token, "q:c(10)" -> "__NOMORE__" is stored.
     */
    @Override
    public void youtubeAgentDidReceiveChannelsForCategory(YouTubeAgent agent, final ArrayList<Object> channels, final String category, String nextPageToken)
    {
        String key = String.format("q:c(%s)", category);
        String token = nextPageToken != null ? nextPageToken : "__NOMORE__";
        
        mPagingTokens.put(key, token);
    }

    /**
     * The failure callbacks leave the stored token unchanged, so the next call for that key
     * resends the same token.
     */
    @Override
    public void youtubeAgentDidFailToReceiveChannelsForCategory(YouTubeAgent agent, String category, int errorCode)
    {
    }

    @Override
    public void youtubeAgentDidReceiveChannelsForIdentifiers(YouTubeAgent agent, final ArrayList<Object> channels, final ArrayList<String> ids, String nextPageToken)
    {
        // The ids are joined with commas, so ["a","b"] gives "q:c(a,b)". This is the same key that
        // queryChannelsForIdentifiers builds from the same list in the same order.
        String key = String.format("q:c(%s)", StringUtils.joinValues(ids, ","));
        String token = nextPageToken;
        
        // Lookups by ids can end without a token. No token counts as the end: for 3 ids,
        // 2 or 3 channels and a null token, "__NOMORE__" is stored.
        if (nextPageToken == null)
            token = "__NOMORE__";
        
        if (token != null)
            mPagingTokens.put(key, token);
    }

    @Override
    public void youtubeAgentDidFailToReceiveChannelsForIdentifiers(YouTubeAgent agent, ArrayList<String> ids, int errorCode)
    {
    }

    @Override
    public void youtubeAgentDidReceiveChannelsForUsername(YouTubeAgent agent, final ArrayList<Object> channels, final String username, String nextPageToken)
    {
        // Username lookups use their own "q:u(...)" form, apart from category lookups.
        String key = String.format("q:u(%s)", username);
        String token = nextPageToken != null ? nextPageToken : "__NOMORE__";
        
        mPagingTokens.put(key, token);
    }

    @Override
    public void youtubeAgentDidFailToReceiveChannelsForUsername(YouTubeAgent agent, String username, int errorCode)
    {
    }

    @Override
    public void youtubeAgentDidReceivePlaylistItemsForIdentifiers(YouTubeAgent agent, final ArrayList<Object> playlistItems, final ArrayList<String> ids, String nextPageToken)
    {
        // The key for ["x","y"] is "q:i(x,y)", which matches queryPlaylistItemsForIdentifiers.
        String key = String.format("q:i(%s)", StringUtils.joinValues(ids, ","));
        String token = nextPageToken;
        
        if (nextPageToken == null)
            token = "__NOMORE__";
        
        if (token != null)
            mPagingTokens.put(key, token);
    }

    @Override
    public void youtubeAgentDidFailToReceivePlaylistItemsForIdentifiers(YouTubeAgent agent, ArrayList<String> ids, int errorCode)
    {
    }

    @Override
    public void youtubeAgentDidReceivePlaylistItemsForPlaylist(YouTubeAgent agent, final ArrayList<Object> playlistItems, final String playlistId, String nextPageToken)
    {
        // Uses the same key form as queryPlaylistItemsForPlaylist. For example, "PL1" gives
        // "q:i(PL1)".
        String key = String.format("q:i(%s)", playlistId);
        String token = nextPageToken != null ? nextPageToken : "__NOMORE__";
        
        mPagingTokens.put(key, token);
    }

    @Override
    public void youtubeAgentDidFailToReceivePlaylistItemsForPlaylist(YouTubeAgent agent, String playlistId, int errorCode)
    {
    }

    @Override
    public void youtubeAgentDidReceivePlaylistsForChannel(YouTubeAgent agent, final ArrayList<Object> playlists, final String channelId, String nextPageToken)
    {
        // Uses the "q:p(...)" form read by queryPlaylistsForChannel. For example, "UC1" gives
        // "q:p(UC1)".
        String key = String.format("q:p(%s)", channelId);
        String token = nextPageToken != null ? nextPageToken : "__NOMORE__";
        
        mPagingTokens.put(key, token);
    }

    @Override
    public void youtubeAgentDidFailToReceivePlaylistsForChannel(YouTubeAgent agent, String channelId, int errorCode)
    {
    }

    @Override
    public void youtubeAgentDidReceivePlaylistsForIdentifiers(YouTubeAgent agent, final ArrayList<Object> playlists, final ArrayList<String> ids, String nextPageToken)
    {
        // The joined ids give "q:p(a,b)", which matches queryPlaylistsForIdentifiers.
        String key = String.format("q:p(%s)", StringUtils.joinValues(ids, ","));
        String token = nextPageToken;
        
        if (nextPageToken == null)
            token = "__NOMORE__";
        
        if (token != null)
            mPagingTokens.put(key, token);
    }
    
    @Override
    public void youtubeAgentDidFailToReceivePlaylistsForIdentifiers(YouTubeAgent agent, ArrayList<String> ids, int errorCode)
    {
    }

    @Override
    public void youtubeAgentDidReceiveVideosForIdentifiers(YouTubeAgent agent, final ArrayList<Object> videos, final ArrayList<String> ids, String nextPageToken)
    {
        // The joined video ids give "q:v(a,b)", which matches queryVideosForIdentifiers.
        String key = String.format("q:v(%s)", StringUtils.joinValues(ids, ","));
        String token = nextPageToken;
        
        if (nextPageToken == null)
            token = "__NOMORE__";
        
        if (token != null)
            mPagingTokens.put(key, token);
    }

    @Override
    public void youtubeAgentDidFailToReceiveVideosForIdentifiers(YouTubeAgent agent, ArrayList<String> ids, int errorCode)
    {
    }

    @Override
    public void youtubeAgentDidSearchChannelsByKeyword(YouTubeAgent agent, final ArrayList<Object> channels, final String keyword, final String order, String nextPageToken)
    {
        // Search keys use "s:<kind>:keyword". The order argument is not part of the key, so the
        // same keyword searched with a different order shares one stored token.
        String key = String.format("s:c:%s", keyword);
        String token = nextPageToken != null ? nextPageToken : "__NOMORE__";
        
        mPagingTokens.put(key, token);
    }

    @Override
    public void youtubeAgentDidFailToSearchChannelsByKeyword(YouTubeAgent agent, String keyword, String order, int errorCode)
    {
    }

    @Override
    public void youtubeAgentDidSearchPlaylistsByKeyword(YouTubeAgent agent, final ArrayList<Object> playlists, final String keyword, final String order, String nextPageToken)
    {
        // Uses the "s:p:" form for playlist searches, so "cats" gives "s:p:cats".
        String key = String.format("s:p:%s", keyword);
        String token = nextPageToken != null ? nextPageToken : "__NOMORE__";
        
        mPagingTokens.put(key, token);
    }

    @Override
    public void youtubeAgentDidFailToSearchPlaylistsByKeyword(YouTubeAgent agent, String keyword, String order, int errorCode)
    {
    }

    @Override
    public void youtubeAgentDidSearchPlaylistsForChannelByKeyword(YouTubeAgent agent, final ArrayList<Object> playlists, final String channelId, final String keyword, final String order, String nextPageToken)
    {
        // Channel-scoped searches put the channel inside the parentheses. For example, channel
        // "UC1" with keyword "cats" gives "s:p(UC1):cats".
        String key = String.format("s:p(%s):%s", channelId, keyword);
        String token = nextPageToken != null ? nextPageToken : "__NOMORE__";
        
        mPagingTokens.put(key, token);
    }

    @Override
    public void youtubeAgentDidFailToSearchPlaylistsForChannelByKeyword(YouTubeAgent agent, String channelId, String keyword, String order, int errorCode)
    {
    }

    @Override
    public void youtubeAgentDidSearchResourcesByKeyword(YouTubeAgent agent, final ArrayList<Object> resources, final String keyword, final String order, String nextPageToken)
    {
        // Uses the "s:r:" form for resource searches, so "cats" gives "s:r:cats".
        String key = String.format("s:r:%s", keyword);
        String token = nextPageToken != null ? nextPageToken : "__NOMORE__";
        
        mPagingTokens.put(key, token);
    }

    @Override
    public void youtubeAgentDidFailToSearchResourcesByKeyword(YouTubeAgent agent, String keyword, String order, int errorCode)
    {
    }

    @Override
    public void youtubeAgentDidSearchResourcesForChannelByKeyword(YouTubeAgent agent, final ArrayList<Object> resources, final String channelId, final String keyword, final String order, String nextPageToken)
    {
        // Channel-scoped resource searches use "s:r(channel):keyword", for example
        // "s:r(UC1):cats".
        String key = String.format("s:r(%s):%s", channelId, keyword);
        String token = nextPageToken != null ? nextPageToken : "__NOMORE__";
        
        mPagingTokens.put(key, token);
    }

    @Override
    public void youtubeAgentDidFailToSearchResourcesForChannelByKeyword(YouTubeAgent agent, String channelId, String keyword, String order, int errorCode)
    {
    }

    @Override
    public void youtubeAgentDidSearchVideosByKeyword(YouTubeAgent agent, final ArrayList<Object> videos, final String keyword, final String order, String nextPageToken)
    {
        // Uses the "s:v:" form for video searches, which must match the key that
        // searchVideosByKeyword builds.
        String key = String.format("s:v:%s", keyword);
        String token = nextPageToken != null ? nextPageToken : "__NOMORE__";
        
        mPagingTokens.put(key, token);
    }

    @Override
    public void youtubeAgentDidFailToSearchVideosByKeyword(YouTubeAgent agent, String keyword, String order, int errorCode)
    {
    }

    @Override
    public void youtubeAgentDidSearchVideosForChannelByKeyword(YouTubeAgent agent, final ArrayList<Object> videos, final String channelId, final String keyword, final String order, String nextPageToken)
    {
        // Channel-scoped video searches use "s:v(channel):keyword", for example "s:v(UC1):cats".
        String key = String.format("s:v(%s):%s", channelId, keyword);
        String token = nextPageToken != null ? nextPageToken : "__NOMORE__";
        
        mPagingTokens.put(key, token);
    }

    @Override
    public void youtubeAgentDidFailToSearchVideosForChannelByKeyword(YouTubeAgent agent, String channelId, String keyword, String order, int errorCode)
    {
    }

    /**
     * Here is a full paging sequence for category "10". With Range(0,20), the key is cleared, the
     * token is null, and the agent is asked for 20 results. The callback then stores "tokenA".
     * With Range(20,20), "tokenA" is sent. After the last page, the callback stores "__NOMORE__".
     * A call with Range(40,20) then only runs the handler with null.
     */
    public void queryChannelsForCategory(final String category, final Range range, final RunBlock handler)
    {
        String key = String.format("q:c(%s)", category);

        // A location of 0 means start over, so any stored token is dropped. Apart from this zero
        // check, the location is not used at all. The place to resume comes only from the stored
        // token.
        if (range.location == 0L && mPagingTokens.containsKey(key)){
            mPagingTokens.remove(key);
        }

        // "__NOMORE__" marks a query whose last page has already been received.
        final String nextPageToken = BKHashMap.getStringForKey(mPagingTokens, key);
        if (nextPageToken != null && nextPageToken.equals("__NOMORE__")){
            // The handler is run later through performBlockAfterDelay rather than called directly,
            // so the caller is not re-entered during this method.
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    handler.run(null);
                }
            });
            return;
        }

        // The long length is narrowed to int and used as the page size.
        final int maxResults = (int)range.length;
        
        // The handler goes to the agent unchanged. The delegate callbacks in this class only
        // record the next token for this key.
        mAgent.queryChannelsForCategory(category, maxResults, nextPageToken, handler);
    }

    public void queryChannelsForIdentifiers(final ArrayList<String> ids, final Range range, final RunBlock handler)
    {
        // The same list of ids in the same order maps to the same key, so its pages continue one
        // after another.
        String key = String.format("q:c(%s)", StringUtils.joinValues(ids, ","));

        if (range.location == 0L && mPagingTokens.containsKey(key)){
            mPagingTokens.remove(key);
        }

        final String nextPageToken = BKHashMap.getStringForKey(mPagingTokens, key);
        if (nextPageToken != null && nextPageToken.equals("__NOMORE__")){
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    handler.run(null);
                }
            });
            return;
        }

        final int maxResults = (int)range.length;

        mAgent.queryChannelsForIdentifiers(ids, maxResults, nextPageToken, handler);
    }

    public void queryChannelsForUsername(final String username, final Range range, final RunBlock handler)
    {
        // Must match the "q:u(...)" key that youtubeAgentDidReceiveChannelsForUsername writes, or
        // the stored token will never be found.
        String key = String.format("q:u(%s)", username);

        if (range.location == 0L && mPagingTokens.containsKey(key)){
            mPagingTokens.remove(key);
        }

        final String nextPageToken = BKHashMap.getStringForKey(mPagingTokens, key);
        if (nextPageToken != null && nextPageToken.equals("__NOMORE__")){
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    handler.run(null);
                }
            });
            return;
        }

        final int maxResults = (int)range.length;

        mAgent.queryChannelsForUsername(username, maxResults, nextPageToken, handler);
    }

    public void queryPlaylistItemsForIdentifiers(final ArrayList<String> ids, final Range range, final RunBlock handler)
    {
        // For ids ["x","y"], reads and clears "q:i(x,y)".
        String key = String.format("q:i(%s)", StringUtils.joinValues(ids, ","));

        if (range.location == 0L && mPagingTokens.containsKey(key)){
            mPagingTokens.remove(key);
        }

        final String nextPageToken = BKHashMap.getStringForKey(mPagingTokens, key);
        if (nextPageToken != null && nextPageToken.equals("__NOMORE__")){
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    handler.run(null);
                }
            });
            return;
        }

        final int maxResults = (int)range.length;

        mAgent.queryPlaylistItemsForIdentifiers(ids, maxResults, nextPageToken, handler);
    }

    public void queryPlaylistItemsForPlaylist(final String playlistId, final Range range, final RunBlock handler)
    {
        // For playlist "PL1", reads and clears "q:i(PL1)".
        final String key = String.format("q:i(%s)", playlistId);

        if (range.location == 0L && mPagingTokens.containsKey(key)){
            mPagingTokens.remove(key);
        }

        final String nextPageToken = BKHashMap.getStringForKey(mPagingTokens, key);
        if (nextPageToken != null && nextPageToken.equals("__NOMORE__")){
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    handler.run(null);
                }
            });
            return;
        }

        final int maxResults = (int)range.length;

        mAgent.queryPlaylistItemsForPlaylist(playlistId, maxResults, nextPageToken, handler);
    }

    public void queryPlaylistsForChannel(final String channel, final Range range, final RunBlock handler)
    {
        // For channel "UC1", reads and clears "q:p(UC1)".
        String key = String.format("q:p(%s)", channel);

        if (range.location == 0L && mPagingTokens.containsKey(key)){
            mPagingTokens.remove(key);
        }

        final String nextPageToken = BKHashMap.getStringForKey(mPagingTokens, key);
        if (nextPageToken != null && nextPageToken.equals("__NOMORE__")){
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    handler.run(null);
                }
            });
            return;
        }

        final int maxResults = (int)range.length;

        mAgent.queryPlaylistsForChannel(channel, maxResults, nextPageToken, handler);
    }

    public void queryPlaylistsForIdentifiers(final ArrayList<String> ids, final Range range, final RunBlock handler)
    {
        // The joined ids must match those in youtubeAgentDidReceivePlaylistsForIdentifiers for
        // paging to continue.
        String key = String.format("q:p(%s)", StringUtils.joinValues(ids, ","));

        if (range.location == 0L && mPagingTokens.containsKey(key)){
            mPagingTokens.remove(key);
        }

        final String nextPageToken = BKHashMap.getStringForKey(mPagingTokens, key);
        if (nextPageToken != null && nextPageToken.equals("__NOMORE__")){
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    handler.run(null);
                }
            });
            return;
        }

        final int maxResults = (int)range.length;

        mAgent.queryPlaylistsForIdentifiers(ids, maxResults, nextPageToken, handler);
    }

    public void queryVideosForIdentifiers(final ArrayList<String> ids, final Range range, final RunBlock handler)
    {
        // For ids ["a","b"], reads and clears "q:v(a,b)".
        String key = String.format("q:v(%s)", StringUtils.joinValues(ids, ","));

        if (range.location == 0L && mPagingTokens.containsKey(key)){
            mPagingTokens.remove(key);
        }

        final String nextPageToken = BKHashMap.getStringForKey(mPagingTokens, key);
        if (nextPageToken != null && nextPageToken.equals("__NOMORE__")){
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    handler.run(null);
                }
            });
            return;
        }

        final int maxResults = (int)range.length;

        mAgent.queryVideosForIdentifiers(ids, maxResults, nextPageToken, handler);
    }

    public void searchChannelsByKeyword(final String keyword, final String order, final Range range, final RunBlock handler)
    {
        // The order argument is passed to the agent but is left out of the key.
        String key = String.format("s:c:%s", keyword);

        if (range.location == 0L && mPagingTokens.containsKey(key)){
            mPagingTokens.remove(key);
        }

        final String nextPageToken = BKHashMap.getStringForKey(mPagingTokens, key);
        if (nextPageToken != null && nextPageToken.equals("__NOMORE__")){
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    handler.run(null);
                }
            });
            return;
        }

        final int maxResults = (int)range.length;

        mAgent.searchChannelsByKeyword(keyword, order, maxResults, nextPageToken, handler);
    }

    public void searchPlaylistsByKeyword(final String keyword, final String order, final Range range, final RunBlock handler)
    {
        // For keyword "cats", reads and clears "s:p:cats".
        String key = String.format("s:p:%s", keyword);

        if (range.location == 0L && mPagingTokens.containsKey(key)){
            mPagingTokens.remove(key);
        }

        final String nextPageToken = BKHashMap.getStringForKey(mPagingTokens, key);
        if (nextPageToken != null && nextPageToken.equals("__NOMORE__")){
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    handler.run(null);
                }
            });
            return;
        }

        final int maxResults = (int)range.length;

        mAgent.searchPlaylistsByKeyword(keyword, order, maxResults, nextPageToken, handler);
    }

    public void searchPlaylistsForChannelByKeyword(final String channel, final String keyword, final String order, final Range range, final RunBlock handler)
    {
        // Both the channel and the keyword go into the key, so the same keyword in two channels
        // pages separately.
        String key = String.format("s:p(%s):%s", channel, keyword);

        if (range.location == 0L && mPagingTokens.containsKey(key)){
            mPagingTokens.remove(key);
        }

        final String nextPageToken = BKHashMap.getStringForKey(mPagingTokens, key);
        if (nextPageToken != null && nextPageToken.equals("__NOMORE__")){
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    handler.run(null);
                }
            });
            return;
        }

        final int maxResults = (int)range.length;

        mAgent.searchPlaylistsForChannelByKeyword(channel, keyword, order, maxResults, nextPageToken, handler);
    }

    public void searchResourcesByKeyword(final String keyword, final String order, final Range range, final RunBlock handler)
    {
        // For keyword "cats", reads and clears "s:r:cats".
        String key = String.format("s:r:%s", keyword);

        if (range.location == 0L && mPagingTokens.containsKey(key)){
            mPagingTokens.remove(key);
        }

        final String nextPageToken = BKHashMap.getStringForKey(mPagingTokens, key);
        if (nextPageToken != null && nextPageToken.equals("__NOMORE__")){
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    handler.run(null);
                }
            });
            return;
        }

        final int maxResults = (int)range.length;

        mAgent.searchResourcesByKeyword(keyword, order, maxResults, nextPageToken, handler);
    }

    public void searchResourcesForChannelByKeyword(final String channel, final String keyword, final String order, final Range range, final RunBlock handler)
    {
        // For channel "UC1" and keyword "cats", reads and clears "s:r(UC1):cats".
        String key = String.format("s:r(%s):%s", channel, keyword);

        if (range.location == 0L && mPagingTokens.containsKey(key)){
            mPagingTokens.remove(key);
        }

        final String nextPageToken = BKHashMap.getStringForKey(mPagingTokens, key);
        if (nextPageToken != null && nextPageToken.equals("__NOMORE__")){
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    handler.run(null);
                }
            });
            return;
        }

        final int maxResults = (int)range.length;

        mAgent.searchResourcesForChannelByKeyword(channel, keyword, order, maxResults, nextPageToken, handler);
    }

    public void searchVideosByKeyword(final String keyword, final String order, final Range range, final RunBlock handler)
    {
        // For keyword "cats", reads and clears "s:v:cats", the key that
        // youtubeAgentDidSearchVideosByKeyword writes.
        String key = String.format("s:v:%s", keyword);

        if (range.location == 0L && mPagingTokens.containsKey(key)){
            mPagingTokens.remove(key);
        }

        final String nextPageToken = BKHashMap.getStringForKey(mPagingTokens, key);
        if (nextPageToken != null && nextPageToken.equals("__NOMORE__")){
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    handler.run(null);
                }
            });
            return;
        }

        final int maxResults = (int)range.length;

        mAgent.searchVideosByKeyword(keyword, order, maxResults, nextPageToken, handler);
    }

    public void searchVideosForChannelByKeyword(final String channel, final String keyword, final String order, final Range range, final RunBlock handler)
    {
        // For channel "UC1" and keyword "cats", reads and clears "s:v(UC1):cats".
        String key = String.format("s:v(%s):%s", channel, keyword);

        if (range.location == 0L && mPagingTokens.containsKey(key)){
            mPagingTokens.remove(key);
        }

        final String nextPageToken = BKHashMap.getStringForKey(mPagingTokens, key);
        if (nextPageToken != null && nextPageToken.equals("__NOMORE__")){
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    handler.run(null);
                }
            });
            return;
        }

        final int maxResults = (int)range.length;

        mAgent.searchVideosForChannelByKeyword(channel, keyword, order, maxResults, nextPageToken, handler);
    }

}
