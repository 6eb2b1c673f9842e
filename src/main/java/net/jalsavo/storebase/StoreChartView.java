/*
 * Presents a chart whose series values come from a store catalog rather than only from the chart's
 * own markup. Every accessor hands the request to the owning view, cast to StoreBaseView, so the
 * owner must be a StoreBaseView or the cast fails. setObject picks the catalog, first the owner's
 * default and then, if a catalog property is present, the catalog with that identifier.
 * loadChartData uses that catalog to fill the data of matching datasets after the superclass has
 * built the chart data.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusChartView;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;

public class StoreChartView extends PapyrusChartView {
    /**
     * Catalog that loadChartData reads display units from; it is assigned only in setObject, so
     * chart data loaded before setObject runs has no catalog to read.
     */
    private StoreCatalog mCatalog;

    public StoreChartView(Context context, Rect frame) {
        super(context, frame);
    }

    public String getAppID() {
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

    /**
     * Looks the identifier up in the owner's main store, which may hold catalogs other than the
     * owner's default one.
     */
    public StoreCatalog getCatalogForIdentifier(String identifier) {
        return ((StoreBaseView)getOwner()).getMainStore().getCatalogForIdentifier(identifier);
    }

    public StoreCatalog getDefaultCatalog() {
        return ((StoreBaseView)getOwner()).getCatalog();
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

    public SharedPreferences getUserDefaults() {
        return ((StoreBaseView)getOwner()).getUserDefaults();
    }

    public UserSettings getUserSettings() {
        return ((StoreBaseView)getOwner()).getUserSettings();
    }

    public WishList getWishList() {
        return ((StoreBaseView)getOwner()).getWishList();
    }

    /**
     * Reads numbered properties data-1, data-2 and so on, stopping at the first number with no
     * value, so a gap ends the scan. Each value has the form label;collection;field, and a value
     * that does not split into exactly three parts is skipped while the scan goes on. For example
     * data-1 = "Sales;top;count" takes the count field of every unit in the collection top and
     * puts the resulting list into each dataset labelled Sales.
     */
    public HashMap<String, Object> loadChartData() {
        HashMap<String, Object> chartData;

        chartData = super.loadChartData();

        for (int i=1;;i++) {
            String dataString = valueForProperty("data-" + i, null);
            if (dataString == null) {
                break;
            }

            String[] tokens = dataString.split(";");
            if (tokens.length == 3) {
                int numberOfDisplayUnits = mCatalog.getNumberOfDisplayUnitsInCollectionOfName(tokens[1]);
                // Building the range from 0 and the collection's unit count asks for every unit in
                // the collection.
                ArrayList<DisplayUnit> displayUnits = mCatalog.getDisplayUnitsAtRangeInCollectionOfName(new Range(0, numberOfDisplayUnits), tokens[1]);
                ArrayList<Integer> outputData = new ArrayList<Integer>();

                for (DisplayUnit displayUnit : displayUnits) {
                    String field = BKHashMap.getStringForKey(displayUnit.getDataDict(), tokens[2]);
                    // A missing or empty field adds a null entry instead of being dropped, so the
                    // list stays aligned with the collection's units by index.
                    if (field != null && field.length() > 0) {
                        outputData.add(BKString.getIntegerValue(field));
                    } else {
                        outputData.add(null);
                    }
                }

                ArrayList<HashMap<String, Object>> datasets = BKHashMap.getArrayForKey(chartData, "datasets");
                for (HashMap<String, Object> dataset : datasets) {
                    String label = BKHashMap.getStringForKey(dataset, "label");
                    // Every dataset whose label matches is given the same list, and a dataset with
                    // no match keeps the data from the superclass.
                    if (tokens[0].equals(label)) {
                        dataset.put("data", outputData);
                    }
                }
            }
        }

        return chartData;
    }

    public void release() {
        super.release();
        mChartView.release();
    }

    public void setObject(PapyrusObject xmlObject, PapyrusObjectHelper helper) {
        super.setObject(xmlObject, helper);

        // The default catalog is set first, so it stays in use when the catalog property is
        // absent.
        String catalogID = valueForProperty("catalog", null);
        mCatalog = getDefaultCatalog();
        if (catalogID != null) {
            mCatalog = getCatalogForIdentifier(catalogID);
        }
    }
}
