/*
 * Keeps one shared, reference-counted store per identifier and forwards article operations to that
 * store's own ArticleAgent. Callers obtain a store from getMainStoreForIdentifier, which creates
 * it on first use and locks a reference, and hand it back with releaseMainStore. When didRelease
 * runs, the store returns its settings and drops its registry entry. Each agent delegate callback
 * is fanned out to every registered StoreObserver over a snapshot of the observer list. Download,
 * like, status and recommend calls go straight to the agent.
 */
package net.jalsavo.papyrus.article;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;

public class ArticleStore extends BKSingleInstance implements ArticleAgent.Delegate {
    /**
     * Registry keyed by identifier, with "__MAIN__" standing in for the null identifier; it also
     * serves as the lock for creation and removal.
     */
    private static HashMap<String, ArticleStore> sMainStores = new HashMap<>();

    /**
     * Created per store with the same identifier, with this store as its delegate, so agent
     * results come back through the articleAgent callbacks below.
     */
    protected ArticleAgent mAgent;
    protected AppSettings mAppSettings;
    private String mBasePath;
    private String mIdentifier;
    /**
     * Guarded by synchronizing on the list itself; registration, removal and notification all take
     * that lock.
     */
    protected ArrayList<StoreObserver> mObservers;

    public ArticleStore(String basePath, String identifier) {
        super();

        mBasePath = basePath;
        mIdentifier = identifier;

        // Makes sure the base directory exists before the settings and agent are set up.
        if (!BKFileManager.directoryExistsAtPath(mBasePath)) {
            BKFileManager.createDirectoryAtPath(mBasePath, true);
        }

        // These per-identifier settings are handed back in didRelease through
        // AppSettings.releaseMainSettings.
        mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier);

        mAgent = new ArticleAgent(identifier);
        mAgent.setDelegate(this);

        mObservers = new ArrayList<>();
    }

    public static ArticleStore getMainStore() {
        return getMainStoreForIdentifier(null);
    }

    /**
     * Lookup, creation and lockRef all happen under the registry lock, so two threads asking for
     * the same identifier get one instance. Example: a null identifier uses key "__MAIN__" and a
     * path under the cache directory named Articles, while identifier "news" uses key "news" and a
     * "news" path directly under the cache directory.
     */
    public static ArticleStore getMainStoreForIdentifier(String identifier) {
        if (sMainStores == null) {
            sMainStores = new HashMap<>();
        }

        synchronized (sMainStores) {
            String key = identifier != null ? identifier : "__MAIN__";
            ArticleStore store = sMainStores.get(key);

            if (store == null) {
                String cachesPath = BaseKit.getPathForCacheDirectory();
                String path = BKString.getStringByAppendingPathComponent(cachesPath, "Articles");

                if (identifier != null) {
                    path = BKString.getStringByAppendingPathComponent(cachesPath, identifier);
                }

                store = new ArticleStore(path, identifier);
                sMainStores.put(key, store);
            }

            // Every call takes a reference, including calls that return a cached store, so each
            // call must be balanced by releaseMainStore.
            store.lockRef();

            return store;
        }
    }

    /**
     * Drops the reference taken by getMainStoreForIdentifier; the registry entry is removed only
     * in didRelease.
     */
    public static void releaseMainStore(ArticleStore store) {
        store.unlockRef();
    }

    /**
     * Duplicates, judged by equals, are ignored, so an observer gets each event once however often
     * it registers.
     */
    public void addObserver(StoreObserver observer) {
        synchronized (mObservers) {
            if (mObservers.contains(observer) == false) {
                mObservers.add(observer);
            }
        }
    }

    @Override
    public void articleAgentDidFailToDownloadArticleWithError(ArticleAgent agent, String article, int error) {
        synchronized (mObservers) {
            // Iterating a copy lets an observer add or remove observers inside its callback
            // without a ConcurrentModificationException. The lock is still held during callbacks
            // and is reentrant for that thread.
            ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
            for (StoreObserver observer : observers) {
                observer.articleStoreDidFailToDownloadArticleWithError(this, article, error);
            }
        }
    }

    @Override
    public void articleAgentDidFailToLikeArticleWithError(ArticleAgent agent, String article, int error) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
            for (StoreObserver observer : observers) {
                observer.articleStoreDidFailToLikeArticleWithError(this, article, error);
            }
        }
    }

    @Override
    public void articleAgentDidFailToReceiveRecommendListForArticleWithError(ArticleAgent agent, String article, int error) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
            for (StoreObserver observer : observers) {
                observer.articleStoreDidFailToReceiveRecommendListForArticleWithError(this, article, error);
            }
        }
    }

    @Override
    public void articleAgentDidFailToReceiveStatusForArticleWithError(ArticleAgent agent, String article, int error) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
            for (StoreObserver observer : observers) {
                observer.articleStoreDidFailToReceiveStatusForArticleWithError(this, article, error);
            }
        }
    }

    @Override
    public void articleAgentDidFinishDownloadArticle(ArticleAgent agent, String article) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
            for (StoreObserver observer : observers) {
                observer.articleStoreDidFinishDownloadArticle(this, article);
            }
        }
    }

    @Override
    public void articleAgentDidLikeArticle(ArticleAgent agent, String article) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
            for (StoreObserver observer : observers) {
                observer.articleStoreDidLikeArticle(this, article);
            }
        }
    }

    @Override
    public void articleAgentDidReceivePortionOfArticle(ArticleAgent agent, String article, long receivedSize) {
        synchronized (mObservers) {
            // receivedSize is passed to observers unchanged, exactly as the agent reported it.
            ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
            for (StoreObserver observer : observers) {
                observer.articleStoreDidReceivePortionOfArticle(this, article, receivedSize);
            }
        }
    }

    @Override
    public void articleAgentDidReceiveRecommendListForArticle(ArticleAgent agent, ArrayList<Object> list, String article) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
            for (StoreObserver observer : observers) {
                observer.articleStoreDidReceiveRecommendListForArticle(this, list, article);
            }
        }
    }

    @Override
    public void articleAgentDidReceiveStatusForArticle(ArticleAgent agent, HashMap<String, Object> status, String article) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
            for (StoreObserver observer : observers) {
                observer.articleStoreDidReceiveStatusForArticle(this, status, article);
            }
        }
    }

    @Override
    public void articleAgentWillStartDownloadArticle(ArticleAgent agent, String article, long fileSize) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
            for (StoreObserver observer : observers) {
                observer.articleStoreWillStartDownloadArticle(this, article, fileSize);
            }
        }
    }

    /**
     * Like the operations below, this only delegates to the agent; results reach observers through
     * the delegate callbacks above.
     */
    public void cancelDownloadingArticle(String article) {
        mAgent.cancelDownloadingArticle(article);
    }

    /**
     * Returns the settings taken in the constructor and removes this store's registry entry using
     * the same "__MAIN__" key rule, so the next request creates a fresh store.
     */
    @Override
    public void didRelease() {
        super.didRelease();

        AppSettings.releaseMainSettings(mAppSettings);

        synchronized (sMainStores) {
            String key = mIdentifier != null ? mIdentifier : "__MAIN__";
            sMainStores.remove(key);
        }
    }

    public void downloadArticle(String article, String destPath) {
        mAgent.downloadArticle(article, destPath);
    }

    public String getBasePath() {
        return mBasePath;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    // delegate
    @Override
    public AppSettings getSettingsForArticleAgent(ArticleAgent agent) {
        // Gives the agent the same per-identifier settings this store obtained in its constructor.
        return mAppSettings;
    }

    public boolean isArticleDownloading(String article) {
        return mAgent.isArticleDownloading(article);
    }

    public void likeArticle(String article) {
        mAgent.likeArticle(article);
    }

    public void queryRecommendListForArticle(String article) {
        mAgent.queryRecommendListForArticle(article);
    }

    public void queryStatusForArticle(String article) {
        mAgent.queryStatusForArticle(article);
    }

    /**
     * Removing an observer that was never registered does nothing.
     */
    public void removeObserver(StoreObserver observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    /**
     * Mirrors the agent delegate, with the store passed in place of the agent; each method is
     * called while the observer list lock is held.
     */
    public interface StoreObserver {
        void articleStoreDidFailToDownloadArticleWithError(ArticleStore store, String article, int error);
        void articleStoreDidFailToLikeArticleWithError(ArticleStore store, String article, int error);
        void articleStoreDidFailToReceiveRecommendListForArticleWithError(ArticleStore store, String article, int error);
        void articleStoreDidFailToReceiveStatusForArticleWithError(ArticleStore store, String article, int error);
        void articleStoreDidFinishDownloadArticle(ArticleStore store, String article);
        void articleStoreDidLikeArticle(ArticleStore store, String article);
        void articleStoreDidReceivePortionOfArticle(ArticleStore store, String article, long receivedSize);
        void articleStoreDidReceiveRecommendListForArticle(ArticleStore store, ArrayList<Object> list, String article);
        void articleStoreDidReceiveStatusForArticle(ArticleStore store, HashMap<String, Object> status, String article);
        void articleStoreWillStartDownloadArticle(ArticleStore store, String article, long fileSize);
    }

}
