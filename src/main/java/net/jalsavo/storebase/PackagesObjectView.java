/*
 * Lists installed packages and channels as showcase cells, builds a cached DisplayUnit for each
 * package taken from a PackageStorage, and handles the remove, pin and unpin actions on them. The
 * list is scoped by the current category first, then by the "channel" property read in setObject,
 * and otherwise covers all packages. setOwner must run before any lookup, because that is where
 * the storage is obtained. Index lookups go through getPackageAtIndex, which applies the showcase
 * sort rule when sorting is enabled and no sorted array is held. Removal either runs at once or
 * waits for alert 2001, whose answer arrives in didClickButtonAtIndex together with the indexes
 * the prompt saved.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.app.PackageSortRule;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.DateFormatter;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class PackagesObjectView
        extends ShowcaseObjectView
{
    /**
     * Source of every package count and lookup in this view. It is assigned in setOwner from
     * getPackageStorage only when a non-null owner is given.
     */
    protected PackageStorage mPackageStorage;
    /**
     * Channel identifier taken from the object's "channel" property. When it is set and no
     * category is active, counts and lookups cover only that channel's packages.
     */
    private String mChannel;

    public PackagesObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    //
    // Managing user interactions
    //

    @Override
    public void didClickButtonAtIndex(int buttonIndex, int alertId) {
        // 2001 is the alert number passed by promptToRemovePackagesAtIndexes. Button index 1 is
        // taken as confirmation and deletes the selection; any other button cancels the follow-up
        // action and script that performAction scheduled.
        if (alertId == 2001) {
            if (buttonIndex == 1) {
                // Packages are resolved before their cells are removed, because the lookup goes
                // through the display units at those indexes.
                ArrayList<PapyrusPackage> packages = getPackagesAtIndexes(mIndexesToPrompt);
                removePackages(packages);
                removeCellsAtIndexes(mIndexesToPrompt);
                performActionWhenDoneWithResult(null);
                performScriptWhenDoneWithResult(null);
            } else {
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
            }
            // The saved selection is cleared for either answer, so this prompt's indexes are not
            // reused by a later alert.
            mIndexesToPrompt = null;
        }
    }

    //
    // Managing content
    //

    protected StoreCatalog getCatalogForAppIdentifier(String appIdentifier) {
        // Catalog identifiers are the app identifier plus ".MainApp", e.g. "abc" becomes
        // "abc.MainApp".
        String catalogIdentifier = String.format("%s.MainApp", appIdentifier);
        StoreCatalog catalog = mMainStore.getCatalogForIdentifier(catalogIdentifier);
        catalog.getDataDict();
        return catalog;
    }

    @Override
    public Class getClassForCellAtIndex(int index) {
        // Every row, whether package or channel, uses the same cell class.
        return PackagesViewCell.class;
    }

    @Override
    public DisplayUnit getDisplayUnitAtIndex(int index) {
        // Resolves the package through the same scope and sort that getNumberOfDisplayUnits
        // counts, so the index lines up with the row count.
        PapyrusPackage pp = getPackageAtIndex(index);
        if (pp.getType()!=null && pp.getType().equals("channel")) {
            getDisplayUnitForChannel(pp);
        }
        return getDisplayUnitForPackage(pp);
    }

    protected DisplayUnit getDisplayUnitForChannel(PapyrusPackage pp) {
        // Returns a DisplayUnit instance from cache or (if not exists) create and returns it.
        HashMap<String,Object> dataDict = new HashMap<>();
        // Channel units and package units share the "PACKAGES:" prefix, so identifier "abc" is
        // cached under "PACKAGES:abc" whichever builder created it.
        String unitIdentifier = String.format("PACKAGES:%s", pp.getIdentifier());
        // A cached unit is returned as it is, so its title, dates and pinning are not refreshed
        // here.
        DisplayUnit unit = getCachedDisplayUnitForIdentifier(unitIdentifier);
        if (unit != null)
            return unit;

        dataDict.put("id", unitIdentifier);
        // The "channel" key, not "app", marks the unit as a channel. getPackageForDisplayUnit,
        // getResourceLoaderForDisplayUnit and the environment and template methods branch on which
        // key is present.
        dataDict.put("channel", pp.getIdentifier());
        dataDict.put("template", "channel");
        dataDict.put("title", pp.getTitle());
        // Dates are stored as text in the yyyy-MM-dd HH:mm:ss pattern produced by
        // getStringFromDate.
        dataDict.put("created-at", getStringFromDate(pp.getCreatedDate()));
        dataDict.put("opened-at", getStringFromDate(pp.getOpenedDate()));
        // Pinning is stored as the string "yes" or "no", and getEnvironmentForDisplayUnit sets
        // PINNING only for "yes".
        dataDict.put("pinning", pp.isPinning() ? "yes" : "no");

        // Optional fields are left out of the dictionary rather than stored as null.
        if (pp.getCategory() != null)
            dataDict.put("category", pp.getCategory());

        if (pp.getDescription() != null)
            dataDict.put("description", pp.getDescription());

        // The unit is cached before it is returned, so the next request for the same identifier
        // skips rebuilding the dictionary.
        unit = new DisplayUnit(unitIdentifier, "showcase", "packages", dataDict);
        cacheDisplayUnit(unit);

        return unit;
    }

    protected DisplayUnit getDisplayUnitForPackage(PapyrusPackage pp) {
        // Returns a DisplayUnit instance from cache or (if not exists) create and returns it.
        HashMap<String,Object> dataDict = new HashMap<>();
        String unitIdentifier = String.format("PACKAGES:%s", pp.getIdentifier());
        DisplayUnit unit = getCachedDisplayUnitForIdentifier(unitIdentifier);
        if (unit != null)
            return unit;

        dataDict.put("id", unitIdentifier);
        // The "app" key identifies a single package and takes priority over "channel" when units
        // are resolved back to packages or resource loaders.
        dataDict.put("app", pp.getIdentifier());
        // Only package units carry a version; channel units have none.
        dataDict.put("version", pp.getVersion());
        dataDict.put("title", pp.getTitle());
        dataDict.put("created-at", getStringFromDate(pp.getCreatedDate()));
        dataDict.put("opened-at", getStringFromDate(pp.getOpenedDate()));
        dataDict.put("pinning", pp.isPinning() ? "yes" : "no");

        if (pp.getCategory() != null)
            dataDict.put("category", pp.getCategory());

        if (pp.getDescription() != null)
            dataDict.put("description", pp.getDescription());

        unit = new DisplayUnit(unitIdentifier, "showcase", "packages", dataDict);
        cacheDisplayUnit(unit);

        return unit;
    }

    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range) {
        // Returns one unit per index in index order. Packages of type "channel" are built by
        // getDisplayUnitForChannel and all others by getDisplayUnitForPackage.
        IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                PapyrusPackage pp = getPackageAtIndex(index);
                if (pp.getType()!=null && pp.getType().equals("channel")) {
                    displayUnits.add(getDisplayUnitForChannel(pp));
                } else {
                    displayUnits.add(getDisplayUnitForPackage(pp));
                }
            }
        });
        return displayUnits;
    }

    @Override
    public HashMap<String,String> getEnvironment() {
        // Adds nothing to the inherited environment.
        HashMap<String,String> env = super.getEnvironment();
        return env != null ? env : null;
    }

    @Override
    public HashMap<String,String> getEnvironmentForDisplayUnit(DisplayUnit unit) {
        HashMap<String,String> env = super.getEnvironmentForDisplayUnit(unit);

        getBookcaseStorage().getBookcaseForIdentifier(unit.getIdentifier());
        // A fresh map is used when the superclass returns none, so the puts below always have a
        // target.
        if (env == null)
            env = new HashMap<>();

        // Only channel units carry "channel", so PACKAGE_COUNT is derived only for them, from the
        // number of packages stored in that channel.
        String channelIdentifier = BKHashMap.getStringForKey(unit.getDataDict(), "channel");
        if (channelIdentifier != null) {
            int count = mPackageStorage.getNumberOfPackagesForChannel(channelIdentifier);
            if (count != Integer.MAX_VALUE-1)
                env.put("PACKAGE_COUNT", String.valueOf(count));
        }

        String pinning = BKHashMap.getStringForKey(unit.getDataDict(), "pinning");
        if (pinning != null && pinning.equals("yes")) {
            env.put("PINNING", "yes");
        }

        // HAS_OWN_WIDGET is set when the unit's resource loader resolves a catalog_widget.sbml
        // path. A unit with neither "app" nor "channel" gets no loader and therefore no flag.
        PapyrusResourceLoader resourceLoader = getResourceLoaderForDisplayUnit(unit);
        if (resourceLoader != null) {
            String widgetResourcePath = resourceLoader.getResourcePathWithName("catalog_widget.sbml");
            if (widgetResourcePath != null)
                env.put("HAS_OWN_WIDGET", "yes");
        }

        return env;
    }

    protected PapyrusPackage getFirstPackageForChannelIdentifier(String channelIdentifier) {
        // Builds the same sort rule as getPackageAtIndex and takes index 0, so the result is the
        // channel's first package in the current showcase order.
        PackageSortRule sortRule = new PackageSortRule();
        sortRule.sortType = getSortTypeForSortRule(getSortRule());
        sortRule.sortOrder = getSortOrderForSortRule(getSortRule());
        PapyrusPackage pp = mPackageStorage.getPackageAtIndexForChannelWithSortRule(
                0, channelIdentifier, sortRule);
        return pp;
    }

    @Override
    public int getNumberOfDisplayUnits() {
        // Each package in the current scope is one display unit.
        return getNumberOfPackages();
    }

    protected int getNumberOfPackages() {
        // Scope precedence is category, then channel, then everything. getPackageAtIndex checks in
        // the same order, so counts and index lookups agree.
        if (getCategory() != null)
            return mPackageStorage.getNumberOfPackagesForCategory(getCategory().getIdentifier());
        else if (mChannel != null)
            return mPackageStorage.getNumberOfPackagesForChannel(mChannel);
        else
            return mPackageStorage.getNumberOfPackages();
    }

    protected PapyrusPackage getPackageAtIndex(int index) {
        // Storage-side sorting is used only when the view is sortable and holds no mSortedArray.
        // In every other case the unsorted storage lookups below are used.
        if (isSortable() && mSortedArray == null) {
            // The showcase's CatalogSortRule is translated into a PackageSortRule by
            // getSortTypeForSortRule and getSortOrderForSortRule.
            PackageSortRule sortRule = new PackageSortRule();
            sortRule.sortType = getSortTypeForSortRule(getSortRule());
            sortRule.sortOrder = getSortOrderForSortRule(getSortRule());
            if (getCategory() != null)
                return mPackageStorage.getPackageAtIndexForCategoryWithSortRule(
                        index, getCategory().getIdentifier(), sortRule);
            else if (mChannel != null)
                return mPackageStorage.getPackageAtIndexForChannelWithSortRule(
                        index, mChannel, sortRule);
            else
                return mPackageStorage.getPackageAtIndexWithSortRule(
                        index, sortRule);
        } else {
            if (getCategory() != null)
                return mPackageStorage.getPackageAtIndexForCategory(
                        index, getCategory().getIdentifier());
            else if (mChannel != null)
                return mPackageStorage.getPackageAtIndexForChannel(
                        index, mChannel);
            else
                return mPackageStorage.getPackageAtIndex(index);
        }
    }

    protected PapyrusPackage getPackageForDisplayUnit(DisplayUnit unit) {
        // Single packages are found by their "app" key and channel units by their "channel" key.
        String identifier = BKHashMap.getStringForKey(unit.getDataDict(), "app");
        if (identifier == null)
            identifier = BKHashMap.getStringForKey(unit.getDataDict(), "channel");
        return mPackageStorage.getPackageForIdentifier(identifier);
    }

    protected PapyrusPackage getPackageForDisplayUnitAtIndex(int index) {
        // Goes through the display unit, which may come from the cache, and then resolves the
        // package again by the identifier stored in that unit.
        DisplayUnit unit = getDisplayUnitAtIndex(index);
        String identifier = BKHashMap.getStringForKey(unit.getDataDict(), "app");
        if (identifier == null)
            identifier = BKHashMap.getStringForKey(unit.getDataDict(), "channel");
        return mPackageStorage.getPackageForIdentifier(identifier);
    }

    protected ArrayList<PapyrusPackage> getPackagesAtIndexes(ArrayList<Integer> indexes)
    {
        ArrayList<PapyrusPackage> packages = new ArrayList<>();
        // Indexes whose package cannot be found are dropped, so the result may be shorter than the
        // input. removePackages picks its message from this list's size.
        for (int index : indexes) {
            PapyrusPackage pp = getPackageForDisplayUnitAtIndex(index);
            if (pp != null) {
                packages.add(pp);
            }
        }
        return packages;
    }

    protected PapyrusResourceLoader getResourceLoaderForAppIdentifier(String appIdentifier) {
        // Falls back to the view's own resource loader when no catalog exists for the app.
        String catalogIdentifier = String.format("%s.MainApp", appIdentifier);
        StoreCatalog catalog = mMainStore.getCatalogForIdentifier(catalogIdentifier);
        if (catalog != null)
            return catalog.getResourceLoader();
        return super.getResourceLoader();
    }

    protected PapyrusResourceLoader getResourceLoaderForChannelIdentifier(String channelIdentifier) {
        // A channel borrows the resource loader of its first package in the current sort order. An
        // empty channel, or a null first package, uses the view's own loader.
        if (mPackageStorage.getNumberOfPackagesForChannel(channelIdentifier) > 0) {
            PackageSortRule sortRule = new PackageSortRule();
            sortRule.sortType = getSortTypeForSortRule(getSortRule());
            sortRule.sortOrder = getSortOrderForSortRule(getSortRule());
            PapyrusPackage pp = mPackageStorage.getPackageAtIndexForChannelWithSortRule(
                    0, channelIdentifier, sortRule);
            if (pp != null)
                return getResourceLoaderForAppIdentifier(pp.getIdentifier());
        }
        return super.getResourceLoader();
    }

    protected PapyrusResourceLoader getResourceLoaderForDisplayUnit(DisplayUnit unit) {
        // "app" is checked before "channel". A unit with neither key yields null, which
        // getEnvironmentForDisplayUnit treats as having no widget of its own.
        String appIdentifier = BKHashMap.getStringForKey(
                unit.getDataDict(), "app", null);
        if (appIdentifier != null)
            return getResourceLoaderForAppIdentifier(appIdentifier);
        String channelIdentifier = BKHashMap.getStringForKey(
                unit.getDataDict(), "channel", null);
        if (channelIdentifier != null)
            return getResourceLoaderForChannelIdentifier(channelIdentifier);
        return null;
    }

    protected PackageSortRule.PackageSortOrder getSortOrderForSortRule(CatalogSortRule rule) {
        // Maps each showcase order to the package order of the same name. Any other value,
        // including null, becomes NOORDER.
        StoreCatalog.ShowcaseSortOrder sortOrder = rule.sortOrder;
        if (sortOrder == StoreCatalog.ShowcaseSortOrder.ASCENDING)
            return PackageSortRule.PackageSortOrder.ASCENDING;
        else if (sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING)
            return PackageSortRule.PackageSortOrder.DESCENDING;
        else if (sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM)
            return PackageSortRule.PackageSortOrder.RANDOM;
        else
            return PackageSortRule.PackageSortOrder.NOORDER;
    }

    protected PackageSortRule.PackageSortType getSortTypeForSortRule(CatalogSortRule rule) {
        // A missing key is treated as empty, so only "install" and "running" are special. Anything
        // else, e.g. "title" or null, sorts by TITLE.
        String key = rule.sortKey != null ? rule.sortKey : "";
        if (key.equals("install"))
            return PackageSortRule.PackageSortType.INSTALL;
        else if (key.equals("running"))
            return PackageSortRule.PackageSortType.RUNNING;
        else
            return PackageSortRule.PackageSortType.TITLE;
    }

    protected String getStringFromDate(Date date) {
        // A new formatter is configured on each call, using a 24-hour pattern that includes
        // seconds.
        DateFormatter formatter = new DateFormatter();
        formatter.setDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.getStringFromDate(date);
    }

    //
    // Managing template variables
    //

    @Override
    public HashMap<String,String> getTemplateVariables() {
        HashMap<String,String> vars = super.getTemplateVariables();
        return vars != null ? vars : null;
    }

    @Override
    public HashMap<String,String> getTemplateVariablesForDisplayUnit(DisplayUnit unit) {
        HashMap<String,String> vars = super.getTemplateVariablesForDisplayUnit(unit);
        if (vars == null)
            vars = new HashMap<>();

        // Mirrors the PACKAGE_COUNT logic of getEnvironmentForDisplayUnit, so templates and the
        // environment see the same count.
        String channelIdentifier = BKHashMap.getStringForKey(unit.getDataDict(), "channel");
        if (channelIdentifier != null) {
            int count = mPackageStorage.getNumberOfPackagesForChannel(channelIdentifier);
            if (count != Integer.MAX_VALUE-1)
                vars.put("PACKAGE_COUNT", String.valueOf(count));
        }

        return vars;
    }

    //
    // Managing actions
    //

    @Override
    public void performAction(final String actionName, final PapyrusActionParams params)
    {
        if (actionName.equals("remove")) {
            IndexSet indexes = getIndexesForActionWithParams(params);
            // An empty selection only shows a message. Nothing is scheduled, so no follow-up
            // action or script runs.
            if (indexes.size() == 0) {
                alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_package_003,
                        "선택된 파일이 없습니다."));
                return;
            }

            // prompts defaults to true. In that case the follow-up action and script are only
            // scheduled here; they run later from didClickButtonAtIndex, or are cancelled if the
            // user declines.
            boolean prompts = params.boolValueForProperty("prompts", true);
            if (prompts) {
                promptToRemovePackagesAtIndexes(indexes);
                scheduleActionWhenDoneWithParams(params);
                scheduleScriptWhenDoneWithParams(params);
                return;
            } else {
                // Without a prompt, removal happens immediately, and each follow-up is scheduled
                // and then performed with a null result, action before script.
                ArrayList<PapyrusPackage> packages = getPackagesAtIndexes(indexes);
                removePackages(packages);
                removeCellsAtIndexes(indexes);
                scheduleActionWhenDoneWithParams(params);
                performActionWhenDoneWithResult(null);
                scheduleScriptWhenDoneWithParams(params);
                performScriptWhenDoneWithResult(null);
                return;
            }
        } else if (actionName.equals("pin")) {
            // The "display-unit" property holds a unit identifier such as "PACKAGES:abc". If the
            // unit or its package is missing, the action does nothing and no follow-up runs.
            String identifier = params.valueForProperty("display-unit");
            DisplayUnit unit = (identifier != null) ?
                    getDisplayUnitForIdentifier(identifier) : null;
            PapyrusPackage pp = (unit != null) ?
                    getPackageForDisplayUnit(unit) : null;
            if (pp != null) {
                setPinningForPackage(pp, true);
                // Subviews are cleared and the data reloaded, so the list reflects the new pinning
                // state.
                disappearSubviews();
                reloadData();
                scheduleActionWhenDoneWithParams(params);
                performActionWhenDoneWithResult(null);
                scheduleScriptWhenDoneWithParams(params);
                performScriptWhenDoneWithResult(null);
            }
            return;
        } else if (actionName.equals("unpin")) {
            // Same flow as pin, with pinning set to false.
            String identifier = params.valueForProperty("display-unit");
            DisplayUnit unit = (identifier != null) ?
                    getDisplayUnitForIdentifier(identifier) : null;
            PapyrusPackage pp = (unit != null) ?
                    getPackageForDisplayUnit(unit) : null;
            if (pp != null) {
                setPinningForPackage(pp, false);
                disappearSubviews();
                reloadData();
                scheduleActionWhenDoneWithParams(params);
                performActionWhenDoneWithResult(null);
                scheduleScriptWhenDoneWithParams(params);
                performScriptWhenDoneWithResult(null);
            }
            return;
        }
        // Any other action name is handled by ShowcaseObjectView.
        super.performAction(actionName, params);
    }

    protected void promptToRemovePackagesAtIndexes(IndexSet indexes)
    {
        // The plural wording takes the count, e.g. 3 selected indexes fill %d with 3. A single
        // selection is replaced below by a message naming that package's title.
        String promptMessage = String.format(
                BKResources.getLocalizedString(AppResourceIds.string.msg_package_002,
                        "%d개의 파일을 삭제하시겠습니까?"), indexes.size());
        if (indexes.size() == 1) {
            // Resolves the title through getPackageAtIndex directly, while the confirmed removal
            // resolves packages through display units.
            PapyrusPackage pp = getPackageAtIndex(indexes.get(0));
            promptMessage = String.format(
                    BKResources.getLocalizedString(AppResourceIds.string.msg_package_001,
                            "‘%s’ 파일을 삭제하시겠습니까?"),
                    pp.getTitle());
        }
        // Alert number 2001 routes the answer to didClickButtonAtIndex. The "no" label is passed
        // before the "yes" label.
        this.promptMessageWithNumber(2001,
                BKResources.getLocalizedString(AppResourceIds.string.alert_delete_package, "파일 삭제 확인"),
                promptMessage,
                BKResources.getLocalizedString(AppResourceIds.string.label_no, "아니오"),
                BKResources.getLocalizedString(AppResourceIds.string.label_yes, "예"), null);
        // The selection is saved here and read back when a button is clicked.
        mIndexesToPrompt = indexes;
    }

    protected void removePackages(ArrayList<PapyrusPackage> packages)
    {
        for (PapyrusPackage pp : packages) {
            // For a channel, each member package is uninstalled first, walking from the last index
            // down to 0 so the indexes still to be visited do not shift; the channel entry itself
            // is uninstalled afterwards.
            if (pp.getType()!=null && pp.getType().equals("channel")) {
                int count = mPackageStorage.getNumberOfPackagesForChannel(pp.getIdentifier());
                for (int i = count - 1; i >= 0; i--) {
                    PapyrusPackage ex = mPackageStorage.getPackageAtIndexForChannel(i, pp.getIdentifier());
                    mPackageStorage.uninstallPackage(ex);
                }
            }
            mPackageStorage.uninstallPackage(pp);
        }
        // When this view is scoped to a channel and the removal left that channel empty, the
        // channel's own package is uninstalled too.
        if (mChannel != null) {
            int count = mPackageStorage.getNumberOfPackagesForChannel(mChannel);
            if (count == 0) {
                PapyrusPackage ppChannel = mPackageStorage.getPackageForIdentifier(mChannel);
                if (ppChannel != null)
                    mPackageStorage.uninstallPackage(ppChannel);
            }
        }
        String message1 = String.format(
                BKResources.getLocalizedString(AppResourceIds.string.msg_package_005,
                        "%d개의 파일이 삭제되었습니다."), packages.size());
        String message2 = BKResources.getLocalizedString(AppResourceIds.string.msg_package_004,
                        "파일이 삭제되었습니다.");
        // Exactly one package gets the singular message. Zero or several get the count message,
        // e.g. two packages fill %d with 2.
        String message = packages.size() == 1 ? message2 : message1;
        showMessage(message);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper)
    {
        super.setObject(object, objectHelper);
        // A null value means the view has no channel scope.
        mChannel = valueForProperty("channel", null);
    }

    @Override
    public void setOwner(View owner)
    {
        super.setOwner(owner);
        // The storage is replaced only when a non-null owner is given; passing null keeps the
        // previous storage.
        mPackageStorage = owner != null ?
                getPackageStorage() : mPackageStorage;
    }

    protected void setPinningForPackage(PapyrusPackage pp, boolean pinning)
    {
        // The storage change comes first and the message is always shown afterwards. The pin and
        // unpin actions then reload the view.
        mPackageStorage.setPinningForPackage(pp, pinning);
        String message1 = BKResources.getLocalizedString(
                AppResourceIds.string.msg_package_006,
                "상단에 고정되었습니다.");
        String message2 = BKResources.getLocalizedString(
                AppResourceIds.string.msg_package_007,
                "상단 고정이 해제되었습니다.");
        String message = pinning ? message1 : message2;
        showMessage(message);
    }
}
