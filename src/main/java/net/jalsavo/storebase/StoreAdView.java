/*
 * Ad view whose accessors hand out the app's settings, storages, analytics, cloud, tracker, store,
 * script runtime and preferences by forwarding to its owner, plus a static registry from type
 * strings to classes. Each accessor casts getOwner() to StoreBaseView on every call, so it must be
 * made only while the owner is a StoreBaseView; a null owner fails with a NullPointerException and
 * another view type with a ClassCastException.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusAdView;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;

public class StoreAdView extends PapyrusAdView {

	/**
	 * Shared by all instances and created on the first registration; it stays null until then.
	 */
	private static HashMap<String, Class> sClassMap;

	/**
	 * Returns null both before any registration and for a type never registered.
	 */
	public static Class getObjectClassForType(String type) {
		if (sClassMap != null)
			return sClassMap.get(type);
		else
			return null;
	}

	public static void registerObjectClassForType(Class clazz, String type) {
		if (sClassMap == null)
			sClassMap = new HashMap<String,Class>();
		// Registering a type again replaces its earlier class.
		sClassMap.put(type, clazz);
	}

	public StoreAdView(Context context, Rect rect) {
		super(context, rect);
	}

	/**
	 * Each call goes through the owner again; nothing is stored in this view.
	 */
	public String getAppID() { return ((StoreBaseView)getOwner()).getAppID(); }
	public AppSettings getAppSettings() { return ((StoreBaseView)getOwner()).getAppSettings(); }

	// UserProfile
	public UserSettings getUserSettings() { return ((StoreBaseView)getOwner()).getUserSettings(); }

	// Storage
	public ArticleStore getArticleStore() { return ((StoreBaseView)getOwner()).getArticleStore(); }
	/**
	 * Storage accessors return whatever the owner's own accessors return, including null if the
	 * owner gives null.
	 */
	public BookcaseStorage getBookcaseStorage() { return ((StoreBaseView)getOwner()).getBookcaseStorage(); }
	public MyBooksStorage getBooksStorage() { return ((StoreBaseView)getOwner()).getBooksStorage(); }
	public StoreFileStorage getFileStorage() { return ((StoreBaseView)getOwner()).getFileStorage(); }
	public PackageStorage getPackageStorage() { return ((StoreBaseView)getOwner()).getPackageStorage(); }
	public PlaylistStorage getPlaylistStorage() { return ((StoreBaseView)getOwner()).getPlaylistStorage(); }
	public ReadingHistory getReadingHistory() { return ((StoreBaseView)getOwner()).getReadingHistory(); }
	public ReadingNoteList getReadingNotes() { return ((StoreBaseView)getOwner()).getReadingNotes(); }
	public ReadingSeries getReadingSeries() { return ((StoreBaseView)getOwner()).getReadingSeries(); }
	public RecentBookList getRecentBooks() { return ((StoreBaseView)getOwner()).getRecentBooks(); }
	public WishList getWishList() { return ((StoreBaseView)getOwner()).getWishList(); }

	// Analytics/Tracking/Cloud
	public MainAnalytics getMainAnalytics() { return ((StoreBaseView)getOwner()).getMainAnalytics(); }
	public MainCloud getMainCloud() { return ((StoreBaseView)getOwner()).getMainCloud(); }
	public MainTracker getMainTracker() { return ((StoreBaseView)getOwner()).getMainTracker(); }
	public MainStore getMainStore() { return ((StoreBaseView)getOwner()).getMainStore(); }

	public BKScriptRuntime getScriptRuntime() { return ((StoreBaseView)getOwner()).getScriptRuntime(); }

	public SharedPreferences getUserDefaults() { return ((StoreBaseView)getOwner()).getUserDefaults(); }

}
