/*
 * An image view whose extra accessors expose app settings, storages, stores, analytics and the
 * script runtime by forwarding every call to the view that owns it. Each getter casts getOwner()
 * to StoreBaseView and returns that view's answer, so no value is cached here.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.content.SharedPreferences;

import net.jalsavo.papyrus.PapyrusImageView;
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

/**
 * Usable only under a StoreBaseView owner. Any accessor throws ClassCastException when the owner
 * is another type, and NullPointerException when getOwner returns null.
 */
public class StoreImageView extends PapyrusImageView
{

    //------------------------------------------------------------
    // 생성/해제
    //------------------------------------------------------------

    public StoreImageView(Context context, Rect bounds) {

        // 부모클래스의 메소드를 호출한다.
        super(context, bounds);
    }

    //------------------------------------------------------------
    // 접근자 메소드
    //------------------------------------------------------------

    public String getAppID() {
        // The owner is read on every call rather than remembered, so each answer follows whatever
        // the owner returns at that moment, even if the owner changes.
        return ((StoreBaseView)getOwner()).getAppID();
    }

    public AppSettings getAppSettings() {
        return ((StoreBaseView)getOwner()).getAppSettings();
    }

    public ArticleStore getArticleStore() {
        return ((StoreBaseView)getOwner()).getArticleStore();
    }

    public BookcaseStorage getBookcaseStorage() {
        return ((StoreBaseView)getOwner()).getBookcaseStorage();
    }

    public MyBooksStorage getBooksStorage() {
        return ((StoreBaseView)getOwner()).getBooksStorage();
    }

    public StoreFileStorage getFileStorage() {
        return ((StoreBaseView)getOwner()).getFileStorage();
    }

    public MainAnalytics getMainAnalytics() {
        return ((StoreBaseView)getOwner()).getMainAnalytics();
    }

    public MainCloud getMainCloud() {
        return ((StoreBaseView)getOwner()).getMainCloud();
    }

    public MainStore getMainStore() {
        return ((StoreBaseView)getOwner()).getMainStore();
    }

    public MainTracker getMainTracker() {
        return ((StoreBaseView)getOwner()).getMainTracker();
    }

    public PackageStorage getPackageStorage() {
        return ((StoreBaseView)getOwner()).getPackageStorage();
    }

    public PlaylistStorage getPlaylistStorage() {
        return ((StoreBaseView)getOwner()).getPlaylistStorage();
    }

    public ReadingHistory getReadingHistory() {
        return ((StoreBaseView)getOwner()).getReadingHistory();
    }

    public ReadingNoteList getReadingNotes() {
        return ((StoreBaseView)getOwner()).getReadingNotes();
    }

    public ReadingSeries getReadingSeries() {
        return ((StoreBaseView)getOwner()).getReadingSeries();
    }

    public RecentBookList getRecentBooks() {
        return ((StoreBaseView)getOwner()).getRecentBooks();
    }

    public BKScriptRuntime getScriptRuntime() {
        return ((StoreBaseView)getOwner()).getScriptRuntime();
    }

    /**
     * Returns the platform SharedPreferences object exactly as the owning store view supplies it.
     */
    public SharedPreferences getUserDefaults() {
        return ((StoreBaseView)getOwner()).getUserDefaults();
    }

    public UserSettings getUserSettings() {
        return ((StoreBaseView)getOwner()).getUserSettings();
    }

    public WishList getWishList() {
        return ((StoreBaseView)getOwner()).getWishList();
    }
}
