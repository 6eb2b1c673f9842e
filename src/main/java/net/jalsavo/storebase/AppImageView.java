/*
 * Shows an image for a store app, either named directly or taken as the first app of a channel.
 * setObject reads the view's properties and picks the app path or the channel path. The channel
 * path finds the first package off the main thread, then returns to the main thread to run the app
 * path. The app path looks the image up in the app catalog's resource cache, first as PNG and then
 * as JPG. On a miss it loads the image in the background, sets it on the main thread if the view
 * still exists, and caches it.
 */
package net.jalsavo.storebase;

import android.content.Context;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.app.PackageSortRule;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.StoreCatalog;

public class AppImageView extends StoreImageView {
    /**
     * Example: appId "com.x" with imageName "icon" uses catalog "com.x.MainApp"; with no "icon"
     * entry in that catalog's data dict, the PNG name is "icon.png". The JPG fallback is always
     * "<imageName>.jpg" and is not taken from the data dict.
     */
    protected void loadImageForAppIdentifier(String appId, String imageName) {
        String catalogId = String.format("%s.MainApp", appId);
        final StoreCatalog catalog = this.getMainStore().getCatalogForIdentifier(catalogId);
        final PapyrusResourceLoader resourceLoader = catalog.getResourceLoader();

        HashMap<String, Object> dataDict = catalog.getDataDict();
        String imageFileName = BKHashMap.getStringForKey(dataDict, imageName, String.format("%s.png", imageName));

        PapyrusImage image = resourceLoader.cachedImageNamed(imageFileName);
        if (image == null) {
            imageFileName = String.format("%s.jpg", imageName);
            image = resourceLoader.cachedImageNamed(imageFileName);
        }
        // Both names missed the cache, so loading runs off the main thread to keep the UI from
        // blocking, and the image is set later on the main thread.
        if (image == null) {
            final String fImageName = imageName;

            BaseKit.performBlockInBackground(new Runnable() {
                public void run() {
                    HashMap<String, Object> dataDict = catalog.getDataDict();
                    String imageFileName = BKHashMap.getStringForKey(dataDict, fImageName, String.format("%s.png", fImageName));

                    PapyrusImage image = resourceLoader.loadImageNamed(imageFileName);
                    if (image == null) {
                        imageFileName = String.format("%s.jpg", fImageName);
                        image = resourceLoader.loadImageNamed(imageFileName);
                    }
                    if (image != null) {
                        final PapyrusImage fImage = image;
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            public void run() {
                                // The view may have been destroyed while the image loaded; setting
                                // it is then skipped, although the image is still cached below.
                                if (!destroyed()) {
                                    setImage(fImage);
                                }
                            }
                        });
                        // Cached under whichever name loaded, so the next view for this app finds
                        // it synchronously in the cache.
                        resourceLoader.cacheImageForName(image, imageFileName);
                    }
                }
            });
        } else {
            this.setImage(image);
        }
    }

    /**
     * Maps the "sortkey" property: "install" and "running" select those sorts, and any other value
     * sorts by title.
     */
    protected PackageSortRule.PackageSortType sortTypeForValue(String value) {
        if (value.equals("install")) {
            return PackageSortRule.PackageSortType.INSTALL;
        } else if(value.equals("running")) {
            return PackageSortRule.PackageSortType.RUNNING;
        }

        return PackageSortRule.PackageSortType.TITLE;
    }

    /**
     * Any value other than "ascending", "descending" or "random" gives NOORDER.
     */
    protected PackageSortRule.PackageSortOrder sortOrderForValue(String value) {
        if (value.equals("ascending")) {
            return PackageSortRule.PackageSortOrder.ASCENDING;
        } else if(value.equals("descending")) {
            return PackageSortRule.PackageSortOrder.DESCENDING;
        } else if(value.equals("random")) {
            return PackageSortRule.PackageSortOrder.RANDOM;
        }

        return PackageSortRule.PackageSortOrder.NOORDER;
    }

    /**
     * Built from this view's own properties, so every channel shown by this view uses the same
     * rule.
     */
    protected PackageSortRule getSortRuleForChannel(String channelId) {
        PackageSortRule sortRule = new PackageSortRule();

        String value = this.valueForProperty("sortkey");
        sortRule.sortType = this.sortTypeForValue(value);

        value = this.valueForProperty("sortorder");
        sortRule.sortOrder = this.sortOrderForValue(value);

        return sortRule;
    }

    /**
     * Example: for a channel sorted by title ascending, the image shown is that of the first
     * package's app under that sort; an empty channel shows nothing.
     */
    protected void loadImageForChannelIdentifier(final String channelId, final String imageName) {
        BaseKit.performBlockInBackground(new Runnable() {
            public void run() {
                // Counting and sorting the channel's packages happen in the background, and only
                // the chosen package crosses to the main thread.
                int numberOfPackages = AppImageView.this.getPackageStorage().getNumberOfPackagesForChannel(channelId);
                if (numberOfPackages > 0) {
                    PackageSortRule sortRule = AppImageView.this.getSortRuleForChannel(channelId);
                    final PapyrusPackage package0 = AppImageView.this.getPackageStorage().getPackageAtIndexForChannelWithSortRule(0, channelId, sortRule);
                    if (package0 != null) {
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            public void run() {
                                if (!AppImageView.this.destroyed()) {
                                    String appId = package0.getIdentifier();
                                    AppImageView.this.loadImageForAppIdentifier(appId, imageName);
                                }
                            }
                        });
                    }
                }
             }
        });
    }

    public void setObject(PapyrusObject psobj, PapyrusObjectHelper helper) {
        super.setObject(psobj, helper);

        // An "app" property takes precedence over "channel", and with neither set no image is
        // loaded; the image subtype defaults to "icon".
        String value = this.valueForProperty("app", null);
        if (value != null) {
            String imageName = this.valueForProperty("subtype", "icon");
            this.loadImageForAppIdentifier(value, imageName);
        } else {
            value = this.valueForProperty("channel", null);
            if (value != null) {
                String imageName = this.valueForProperty("subtype", "icon");
                this.loadImageForChannelIdentifier(value, imageName);
            }
        }
    }

    public AppImageView(Context context, Rect frame) {
        super(context, frame);
    }
}
