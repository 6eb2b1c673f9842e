/*
 * Loads and parses RSS or XML from a URL into nested maps, caching each result by the URL's string
 * form in a shared loader. A cache hit is delivered through BaseKit's delayed block; a miss parses
 * on an operation queue, stores the result and calls the handler on the main thread.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.util.HashMap;

public class BKRssLoader {
    static private BKRssLoader sSharedLoader;

    static public BKRssLoader getSharedLoader() {
        if (sSharedLoader == null) {
            sSharedLoader = new BKRssLoader();
        }
        return sSharedLoader;
    }

    private OperationQueue mQueue = new OperationQueue();
    /**
     * Every access holds this map's lock, since queue operations write it while callers read it.
     */
    private HashMap<String, HashMap<String, Object>> mCache = new HashMap<>();

    private HashMap<String, Object> getCachedDictForURL(final Uri contentURL) {
        synchronized (mCache) {
            return mCache.get(contentURL.toString());
        }
    }

    private void cacheXmlDictForURL(final HashMap<String, Object> xmlDict, final Uri contentURL) {
        synchronized (mCache) {
            mCache.put(contentURL.toString(), xmlDict);
        }
    }

    public void loadRssAtURL(final Uri url, final HashMap<String, String> namespaces, final boolean ignoreCache, final RunBlock handler) {
        // ignoreCache skips only the read; a freshly parsed result is still stored.
        final HashMap<String, Object> xmlDict = ignoreCache ? null : getCachedDictForURL(url);
        if (xmlDict != null) {
            // Even cached results arrive asynchronously, so callers see the same callback timing
            // on both paths.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    handler.run(xmlDict);
                }
            });
            return;
        }

        Runnable operation = new Runnable() {
            @Override
            public void run() {

                @SuppressWarnings("unchecked")
                final HashMap<String, Object> xmlDict = (HashMap<String, Object>) BKXmlParser.parseContentsOfURL(url, namespaces);
                // When parsing returns null nothing is cached and the handler is not called.
                if (xmlDict != null) {
                    cacheXmlDictForURL(xmlDict, url);
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(xmlDict);
                        }
                    });
                }
            }
        };

        mQueue.addOperation(operation);
    }
}
