package net.jalsavo.storebase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusImageView;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPhotoView;
import net.jalsavo.papyrus.PapyrusProgressView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;

/**
 * The view serves as the SBML delegate that builds store-aware views from markup objects. It is
 * also the data source and delegate for the store object views it creates, and it keeps lists of
 * those views.
 */
public class StoreBaseView extends BKView
    implements PapyrusSbmlView.Delegate, PanesObjectView.DataSource, PanesObjectView.Delegate,
        BannerObjectView.DataSource, BannerObjectView.Delegate,
        ShowcaseObjectView.DataSource, ShowcaseObjectView.Delegate,
        CardObjectView.DataSource, CardObjectView.Delegate,
        CellObjectView.DataSource, CellObjectView.Delegate,
        WidgetObjectView.DataSource, StoreBaseViewExport
{
    /**
     * This delegate is asked for a custom view before the stock views are built.
     */
    protected Delegate mDelegate;
    /**
     * The catalog serves as the default for notice marks, file lookups and checkbox states. It
     * must be set before creation reaches those branches.
     */
    private StoreCatalog mCatalog;
    /**
     * This list holds the background music buttons created here, so their selected state can be
     * found later.
     */
    protected ArrayList<PapyrusButton> mActionButtons;
    /**
     * This flag is set when a product points label is created, and it stays set.
     */
    protected boolean mNeedsInquiringPoints;
    /**
     * This list holds every PanesObjectView created through this view. Each one is also listed in
     * mStoreViews.
     */
    private ArrayList<PanesObjectView> mPanesViews;
    /**
     * This list holds every ShowcaseObjectView created through this view. Each one is also listed
     * in mStoreViews.
     */
    private ArrayList<ShowcaseObjectView> mShowcaseViews;
    /**
     * This list holds every StoreObjectView created through this view, including the panes and
     * showcase views kept in their own lists.
     */
    private ArrayList<StoreObjectView> mStoreViews;
    
    // PapyrusSbmlView.Delegate
    
    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper helper) {
        // The view source is chosen in a fixed order: a cached view first, then the delegate, then
        // the stock factory. The delegate is asked only when there is no cached view, and the
        // stock factory only when both return null. A cached view still goes through the
        // type-specific setup and list registration below, just as a new one does.
        PapyrusObjectView view = getCachedViewForObject(object, sbmlView);
        if (view == null && mDelegate != null) {
            view = mDelegate.storeViewCreateViewForObject(this, object, sbmlView, helper);
        }
        
        if (view == null) {
            view = createViewForStockObject(object, sbmlView, helper);
        }
        
        // The Panes and Showcase checks must come before the plain StoreObjectView registration.
        // Each of these views goes into its own list and also into mStoreViews, so code walking
        // mStoreViews sees every store view, and code walking mPanesViews or mShowcaseViews sees
        // only its kind.
        if (view instanceof StoreObjectView) {
            StoreObjectView storeView = (StoreObjectView)view;
            
            if (view instanceof PanesObjectView) {
                PanesObjectView panesView = (PanesObjectView)storeView;
                mPanesViews.add(panesView);
                mStoreViews.add(panesView);
                return panesView;
            }
            
            if (view instanceof ShowcaseObjectView) {
                ShowcaseObjectView showcaseView = (ShowcaseObjectView)storeView;
                mShowcaseViews.add(showcaseView);
                mStoreViews.add(showcaseView);
                return showcaseView;
            }
            
            mStoreViews.add(storeView);
            return storeView;
        }
        
        if (view instanceof PapyrusImageView) {
            final PapyrusImageView imageView = (PapyrusImageView)view;
            // The type is read without a default and compared directly, so an image view with no
            // "type" property does not reach its return.
            String type = imageView.valueForProperty("type");
            
            if (type.equals("icon")) {
                String app = imageView.valueForProperty("app", null);
                if (app != null) {
                    updateIconViewWithAppIdentifier(imageView, app);
                }
                
                return imageView;
            }
            
            if (type.equals("cover")) {
                String cover = imageView.valueForProperty("cover", null);
                if (cover != null) {
                    updateCoverViewWithCoverIdentifier(imageView, cover);
                }
                
                // The default cover is applied after the cover update, and also when there is no
                // cover identifier at all.
                setDefaultCoverView(imageView);
                return imageView;
            }

            // This uses endsWith, not equals, so any type ending in "expired" takes this branch.
            // When the view has both a product and a membership property, only the product is
            // queried, because the product branch returns first.
            if (type.endsWith("expired")) {
                final String product = imageView.valueForProperty("product", null);
                if (product != null) {
                    final boolean ignoreCache = imageView.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryProductForIdentifier(product, ignoreCache, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreProduct pro = (StoreProduct)data;
                            // Store queries report back through a callback, possibly after the
                            // SBML view has torn this view down. Every callback checks destroyed()
                            // before touching the view, so a late reply does not update a dead
                            // view.
                            if (imageView.destroyed() == false) {
                                setExpiredViewForProductIdentifier(imageView, product);
                                updateExpiredViewForProduct(imageView, pro);
                            }
                        }
                    });
                    
                    return imageView;
                }
                
                final String membership = imageView.valueForProperty("membership", null);
                if (membership != null) {
                    getMainStore().queryMembershipForIdentifier(membership, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreMembership mem = (StoreMembership)data;
                            if (imageView.destroyed() == false) {
                                setExpiredViewForMembershipIdentifier(imageView, membership);
                                // While the store is still inquiring memberships, the view is only
                                // bound to its membership identifier. The visual update is
                                // skipped, so the view is left unchanged by this callback.
                                if (getMainStore().isInquiringMemberships() == false) {
                                    updateExpiredViewForMembership(imageView, mem);
                                }
                            }
                        }
                    });
                }
                
                return imageView;
            }
            
            if (type.equals("reading-done")) {
                final String item = imageView.valueForProperty("item", null);
                if (item != null) {
                    getMainStore().queryItemForIdentifier(item, false, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreItem it = (StoreItem)data;
                            if (imageView.destroyed() == false) {
                                setReadingDoneViewForItemIdentifier(imageView, item);
                                updateReadingDoneViewForItem(imageView, it);
                            }
                        }
                    });
                }
                
                return imageView;
            }
            
            if (type.equals("notice")) {
                // The catalog defaults to this view's own catalog, so mCatalog must be set before
                // any notice view is created.
                String catalog = imageView.valueForProperty("catalog", mCatalog.getIdentifier());
                if (catalog != null) {
                    StoreCatalog cat = getMainStore().getCatalogForIdentifier(catalog);
                    // The catalog is looked up synchronously, so there is no callback and no
                    // destroyed() check. The mark is bound and updated at once, even when the
                    // lookup returns null.
                    setNoticeMarkForCatalogIdentifier(imageView, catalog);
                    updateNoticeMarkForCatalog(imageView, cat);
                }
                
                return imageView;
            }
            
            if (type.equals("profile")) {
                // If the cloud has no profile image, the view keeps whatever image its markup gave
                // it.
                if (getMainCloud().getProfileImage() != null) {
                    BitmapDrawable drawable = new BitmapDrawable(getMainCloud().getProfileImage());
                    imageView.setImage(new PapyrusImage(drawable, 1.0f));
                }
                
                return imageView;
            }
            
            return imageView;
        }
        
        if (view instanceof PapyrusPhotoView) {
            final PapyrusPhotoView photoView = (PapyrusPhotoView)view;
            // Photo views read their type, and later their cover, from the object, whereas the
            // other branches read from the view itself.
            String type = object.valueForProperty("type");
            
            // Photo views handle cover, expired, reading-done and profile types. Icon and notice
            // types fall through and are returned unchanged.
            if (type.equals("cover")) {
                String cover = object.valueForProperty("cover");
                if (cover != null) {
                    updateCoverViewWithCoverIdentifier(photoView, cover);
                }
                
                setDefaultCoverView(photoView);
                return photoView;
            }
            
            if (type.endsWith("expired")) {
                final String product = photoView.valueForProperty("product", null);
                if (product != null) {
                    final boolean ignoreCache = photoView.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryProductForIdentifier(product, ignoreCache, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreProduct pro = (StoreProduct)data;
                            if (photoView.destroyed() == false) {
                                setExpiredViewForProductIdentifier(photoView, product);
                                updateExpiredViewForProduct(photoView, pro);
                            }
                        }
                    });
                    
                    return photoView;
                }
                
                final String membership = photoView.valueForProperty("membership", null);
                if (membership != null) {
                    getMainStore().queryMembershipForIdentifier(membership, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreMembership mem = (StoreMembership)data;
                            if (photoView.destroyed() == false) {
                                setExpiredViewForMembershipIdentifier(photoView, membership);
                                if (getMainStore().isInquiringMemberships() == false) {
                                    updateExpiredViewForMembership(photoView, mem);
                                }
                            }
                        }
                    });
                }
                
                return photoView;
            }
            
            if (type.equals("reading-done")) {
                final String item = photoView.valueForProperty("item", null);
                if (item != null) {
                    getMainStore().queryItemForIdentifier(item, false, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreItem it = (StoreItem)data;
                            if (photoView.destroyed() == false) {
                                setReadingDoneViewForItemIdentifier(photoView, item);
                                updateReadingDoneViewForItem(photoView, it);
                            }
                        }
                    });
                }
                
                return photoView;
            }
            
            if (type.equals("profile")) {
                if (getMainCloud().getProfileImage() != null) {
                    BitmapDrawable drawable = new BitmapDrawable(getMainCloud().getProfileImage());
                    photoView.setImage(new PapyrusImage(drawable, 1.0f));
                }
                
                return photoView;
            }
            
            return photoView;
        }
        
        if (view instanceof PapyrusButton) {
            final PapyrusButton button = (PapyrusButton)view;
            String type = button.valueForProperty("type");
            
            if (type.equals("cover")) {
                String cover = button.valueForProperty("cover", null);
                if (cover != null) {
                    updateCoverViewWithCoverIdentifier(button, cover);
                }
                
                setDefaultCoverView(button);
                return button;
            }
            
            if (type.equals("purchase")) {
                final String product = button.valueForProperty("product", null);
                if (product != null) {
                    // The query covers the product plus its "pricing-product" and "reward-product"
                    // properties. The callback ignores its data and reads the product back from
                    // the store by identifier, so it depends on the list query having loaded that
                    // product.
                    ArrayList<String> products = button.valuesForProperties(BKArrayList.getArrayWithObjects(new String[]{"product", "pricing-product", "reward-product"}));
                    final boolean ignoreCache = button.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryProductListForIdentifiers(products, ignoreCache, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            if (button.destroyed() == false) {
                                setPurchaseButtonForProductIdentifier(button, product);
                                StoreProduct pro = getMainStore().getProductForIdentifier(product);
                                updatePurchaseButtonForProduct(button, pro);
                            }
                        }
                    });
                    
                    // The spinner is shown only when the markup gives no fallback label. A button
                    // with its own label keeps that label until the product arrives.
                    if (button.valueForProperty("label", null) == null) {
                        button.startActivityIndicator();
                    }
                }
                
                return button;
            }
            
            if (type.equals("preview")) {
                final String product = button.valueForProperty("product", null);
                if (product != null) {
                    final boolean ignoreCache = button.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryProductForIdentifier(product, ignoreCache, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreProduct pro = (StoreProduct)data;
                            if (button.destroyed() == false) {
                                setPreviewButtonForProductIdentifier(button, product);
                                updatePreviewButtonForProduct(button, pro);
                            }
                        }
                    });
                }
                
                return button;
            }
            
            if (type.equals("open")) {
                final String item = button.valueForProperty("item", null);
                if (item != null) {
                    getMainStore().queryItemForIdentifier(item, false, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreItem it = (StoreItem)data;
                            if (button.destroyed() == false) {
                                setOpenButtonForItemIdentifier(button, item);
                                updateOpenButtonForItem(button, it);
                            }
                        }
                    });
                }
                
                return button;
            }
            
            if (type.equals("update")) {
                final String item = button.valueForProperty("item", null);
                if (item != null) {
                    // This is the only item query in this method that passes true as its second
                    // argument. Every other item lookup passes false.
                    getMainStore().queryItemForIdentifier(item, true, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreItem it = (StoreItem)data;
                            if (button.destroyed() == false) {
                                setUpdateButtonForItemIdentifier(button, item);
                                updateUpdateButtonForItem(button, it);
                            }
                        }
                    });
                }
                
                return button;
            }
            
            if (type.equals("download")) {
                final String item = button.valueForProperty("item", null);
                if (item != null) {
                    getMainStore().queryItemForIdentifier(item, false, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreItem it = (StoreItem)data;
                            if (button.destroyed() == false) {
                                setDownloadButtonForItemIdentifier(button, item);
                                updateDownloadButtonForItem(button, it);
                            }
                        }
                    });
                    // An "item" property takes precedence over "filename". Only a button without
                    // an item is bound to a file from local storage.
                    return button;
                }
                
                final String filename = button.valueForProperty("filename", null);
                if (filename != null) {
                    String basePath = getBasePathForObjectView(button);
                    // The file lookup is synchronous, so the button is bound and updated at once,
                    // with no callback and no destroyed() check.
                    StoreFile file = getFileStorage().getFileForFilename(filename, basePath, mCatalog);

                    setDownloadButtonForFilename(button, filename, basePath);
                    updateDownloadButtonForFile(button, file);
                }
                
                return button;
            }
            
            if (type.equals("reading-progress")) {
                final String item = button.valueForProperty("item", null);
                if (item != null) {
                    getMainStore().queryItemForIdentifier(item, false, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreItem it = (StoreItem)data;
                            if (button.destroyed() == false) {
                                setReadingProgressButtonForItemIdentifier(button, item);
                                updateReadingProgressButtonForItem(button, it);
                            }
                        }
                    });
                }
                
                return button;
            }
            
            if (type.equals("reading-done")) {
                final String item = button.valueForProperty("item", null);
                if (item != null) {
                    getMainStore().queryItemForIdentifier(item, false, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreItem it = (StoreItem)data;
                            if (button.destroyed() == false) {
                                setReadingDoneButtonForItemIdentifier(button, item);
                                updateReadingDoneButtonForItem(button, it);
                            }
                        }
                    });
                }
                
                return button;
            }
            
            if (type.equals("points")) {
                final String points = button.valueForProperty("points", null);
                if (points != null) {
                    final boolean ignoreCache = button.boolValueForProperty("ignore-cache", false);
                    // ignoreCache is not passed to the points query itself. Instead, it forces a
                    // fresh inquiry even when the store already holds info for these points.
                    // Without cached info, or with ignore-cache set, the button is updated only
                    // after the inquiry finishes. Otherwise it is updated straight away.
                    getMainStore().queryPointsForIdentifier(points, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StorePoints pts = (StorePoints)data;
                            if (getMainStore().getPointsInfoForPoints(pts) == null || ignoreCache) {
                                getMainStore().inquirePointsForIdentifier(points, new RunBlock() {
                                    @Override
                                    public void run(Object data) {
                                        if (button.destroyed() == false) {
                                            setPointsButtonForPointsIdentifier(button, points);
                                            // pts is the object captured from the outer query, not
                                            // data from the inquiry. The inquiry serves only to
                                            // refresh what the store holds for these points before
                                            // the update.
                                            updatePointsButtonForPoints(button, pts);
                                        }
                                    }
                                });
                            } else {
                                if (button.destroyed() == false) {
                                    setPointsButtonForPointsIdentifier(button, points);
                                    updatePointsButtonForPoints(button, pts);
                                }
                            }
                        }
                    });
                }
                
                return button;
            }
            
            if (type.equals("wishlist")) {
                final String item = button.valueForProperty("item", null);
                if (item != null) {
                    getMainStore().queryItemForIdentifier(item, false, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreItem it = (StoreItem)data;
                            if (button.destroyed() == false) {
                                setWishlistButtonForItemIdentifier(button, item);
                                updateWishlistButtonForItem(button, it);
                            }
                        }
                    });
                }
                
                return button;
            }
            
            if (type.equals("subscribe")) {
                final String membership = button.valueForProperty("membership", null);
                if (membership != null) {
                    getMainStore().queryMembershipForIdentifier(membership, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            final StoreMembership mem = (StoreMembership)data;
                            // The product list and the ignore-cache flag are read only after the
                            // membership query returns. The subscribe button is then updated once
                            // both the membership and its products have been queried.
                            ArrayList<String> products = button.valuesForProperties(BKArrayList.getArrayWithObjects(new String[]{"product", "pricing-product"}));
                            final boolean ignoreCache = button.boolValueForProperty("ignore-cache", false);
                            getMainStore().queryProductListForIdentifiers(products, ignoreCache, new RunBlock() {
                                @Override
                                public void run(Object data) {
                                    if (button.destroyed() == false) {
                                        setSubscribeButtonForMembershipIdentifier(button, membership);
                                        if (getMainStore().isInquiringMemberships() == false) {
                                            updateSubscribeButtonForMembership(button, mem);
                                        }
                                    }
                                }
                            });
                        }
                    });
                    
                    // The spinner is started right after the membership query is issued. It is
                    // shown only when the markup gives no fallback label.
                    if (button.valueForProperty("label", null) == null) {
                        button.startActivityIndicator();
                    }
                }
                
                return button;
            }
            
            if (type.equals("play") || type.equals("pause")) {
                String filename = button.valueForProperty("filename", null);
                if (filename != null) {
                    PapyrusResourceLoader resourceLoader = getResourceLoader();
                    // Media defaults to "audio". Any value other than "audio" or "video" skips
                    // both branches and returns the button with no media URL bound.
                    String media = button.valueForProperty("media", "audio");
                    
                    if (media.equals("audio")) {
                        // If the file is not among the bundled Audios, the Records resource of the
                        // same name is used, with its extension swapped for m4a. A returned path
                        // ending in song.mp3 therefore becomes song.m4a.
                        String path = resourceLoader.getResourcePathWithName(filename, "Audios");
                        if (path == null) {
                            path = resourceLoader.getResourcePathWithName(filename, "Records");
                            path = BKString.getStringByDeletingPathExtension(path);
                            path = BKString.getStringByAppendingPathExtension(path, "m4a");
                        }
                        
                        Uri url = URLUtils.getFileURLWithPath(path);
                        setMediaButtonForURL(button, url);
                        
                        return button;
                    }
                    
                    if (media.equals("video")) {
                        String path = resourceLoader.getResourcePathWithName(filename, "Videos");
                        if (path == null) {
                            path = resourceLoader.getResourcePathWithName(filename, "Records");
                            path = BKString.getStringByDeletingPathExtension(path);
                            path = BKString.getStringByAppendingPathExtension(path, "mp4");
                        }
                        
                        Uri url = URLUtils.getFileURLWithPath(path);
                        setMediaButtonForURL(button, url);
                        
                        return button;
                    }
                } else {
                    // Without a filename, the button binds to its "url" property. If that property
                    // is also absent, the button is left unbound.
                    Uri url = button.URLForProperty("url");
                    if (url != null) {
                        setMediaButtonForURL(button, url);
                    }
                }
                
                return button;
            }
            
            if (type.equals("record")) {
                String filename = button.valueForProperty("filename", null);
                if (filename != null) {
                    PapyrusResourceLoader resourceLoader = getResourceLoader();
                    String media = button.valueForProperty("media", "audio");
                    
                    if (media.equals("audio")) {
                        // Record buttons point at the writable data path, not the bundled
                        // resources. The extension is forced to m4a (or mp4 for video) whatever
                        // extension the filename carries, so a button for take1.wav records to
                        // take1.m4a.
                        String path = resourceLoader.getDataPathWithName(filename, "Records");
                        path = BKString.getStringByDeletingPathExtension(path);
                        path = BKString.getStringByAppendingPathExtension(path, "m4a");
                        
                        Uri url = URLUtils.getFileURLWithPath(path);
                        setMediaButtonForURL(button, url);
                        
                        return button;
                    }
                    
                    if (media.equals("video")) {
                        String path = resourceLoader.getDataPathWithName(filename, "Records");
                        path = BKString.getStringByDeletingPathExtension(path);
                        path = BKString.getStringByAppendingPathExtension(path, "mp4");
                        
                        Uri url = URLUtils.getFileURLWithPath(path);
                        setMediaButtonForURL(button, url);
                        
                        return button;
                    }
                } else {
                    Uri url = button.URLForProperty("url");
                    if (url != null) {
                        setMediaButtonForURL(button, url);
                    }
                }
                
                return button;
            }
            
            if (type.equals("bgm")) {
                // The selected state reflects background music at the moment of creation. The
                // button stays in mActionButtons, so later state changes can find it.
                button.setSelected(isPlayingBGM());
                mActionButtons.add(button);
                return button;
            }
            
            if (type.equals("profile")) {
                if (getMainCloud().getProfileImage() != null) {
                    BitmapDrawable drawable = new BitmapDrawable(getMainCloud().getProfileImage());
                    button.setImage(new PapyrusImage(drawable, 1.0f));
                }
                
                return button;
            }
            
            return button;
        }
        
        if (view instanceof PapyrusLabel) {
            final PapyrusLabel label = (PapyrusLabel)view;
            String type = label.valueForProperty("type");
            
            // The label is priced from the product together with its "pricing-product". As with
            // purchase buttons, it re-reads the product from the store once the list query
            // returns.
            if (type.equals("price")) {
                final String product = label.valueForProperty("product", null);
                if (product != null) {
                    ArrayList<String> products = label.valuesForProperties(BKArrayList.getArrayWithObjects(new String[]{"product", "pricing-product"}));
                    final boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryProductListForIdentifiers(products, ignoreCache, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            if (label.destroyed() == false) {
                                setPriceLabelForProductIdentifier(label, product);
                                StoreProduct pro = getMainStore().getProductForIdentifier(product);
                                updatePriceLabelForProduct(label, pro);
                            }
                        }
                    });
                    
                    // The spinner covers the label only when it has no text of its own to show
                    // while the price loads.
                    if (label.valueForProperty("text", null) == null) {
                        label.startActivityIndicator();
                    }
                }
                
                return label;
            }
            
            if (type.equals("download")) {
                final String item = label.valueForProperty("item", null);
                if (item != null) {
                    getMainStore().queryItemForIdentifier(item, false, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreItem it = (StoreItem)data;
                            if (label.destroyed() == false) {
                                setDownloadLabelForItemIdentifier(label, item);
                                updateDownloadLabelForItem(label, it);
                            }
                        }
                    });
                    
                    // An "item" property takes precedence. The label is bound to a local file only
                    // when no item is given.
                    return label;
                }
                
                final String filename = label.valueForProperty("filename", null);
                if (filename != null) {
                    String basePath = getBasePathForObjectView(label);
                    StoreFile file = getFileStorage().getFileForFilename(filename, basePath, mCatalog);
                    
                    setDownloadLabelForFilename(label, filename, basePath);
                    // The file lookup here is synchronous, so the label is bound and updated at
                    // once.
                    updateDownloadingLabelForFile(label, file);
                }
                
                return label;
            }
            
            if (type.equals("reading-progress")) {
                final String item = label.valueForProperty("item", null);
                if (item != null) {
                    getMainStore().queryItemForIdentifier(item, false, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreItem it = (StoreItem)data;
                            if (label.destroyed() == false) {
                                setReadingProgressLabelForItemIdentifier(label, item);
                                updateReadingProgressLabelForItem(label, it);
                            }
                        }
                    });
                }
                
                return label;
            }
            
            if (type.equals("reading-done")) {
                final String item = label.valueForProperty("item", null);
                if (item != null) {
                    getMainStore().queryItemForIdentifier(item, false, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreItem it = (StoreItem)data;
                            if (label.destroyed() == false) {
                                setReadingDoneViewForItemIdentifier(label, item);
                                updateReadingDoneViewForItem(label, it);
                            }
                        }
                    });
                }
                
                return label;
            }
            
            if (type.equals("purchased-date")) {
                final String product = label.valueForProperty("product", null);
                if (product != null) {
                    final boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryProductForIdentifier(product, ignoreCache, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreProduct pro = (StoreProduct)data;
                            if (label.destroyed() == false) {
                                setPurchaseDateLabelForProductIdentifier(label, product);
                                updatePurchaseDateLabelForProduct(label, pro);
                            }
                        }
                    });
                }
                
                return label;
            }
            
            if (type.equals("subscribe-date")) {
                final String membership = label.valueForProperty("membership", null);
                if (membership != null) {
                    getMainStore().queryMembershipForIdentifier(membership, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreMembership mem = (StoreMembership)data;
                            if (label.destroyed() == false) {
                                setSubscribeDateLabelForMembershipIdentifier(label, membership);
                                if (getMainStore().isInquiringMemberships() == false) {
                                    updateSubscribeDateLabelForMembership(label, mem);
                                }
                            }
                        }
                    });
                }
                
                return label;
            }
            
            if (type.equals("expired-date")) {
                final String product = label.valueForProperty("product", null);
                if (product != null) {
                    final boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryProductForIdentifier(product, ignoreCache, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreProduct pro = (StoreProduct)data;
                            if (label.destroyed() == false) {
                                setExpiredDateLabelForProductIdentifier(label, product);
                                updateExpiredDateLabelForProduct(label, pro);
                            }
                        }
                    });
                    
                    // The product takes precedence over the membership, as in the expired image
                    // branch.
                    return label;
                }
                
                final String membership = label.valueForProperty("membership", null);
                if (membership != null) {
                    getMainStore().queryMembershipForIdentifier(membership, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreMembership mem = (StoreMembership)data;
                            if (label.destroyed() == false) {
                                setExpiredDateLabelForMembershipIdentifier(label, membership);
                                if (getMainStore().isInquiringMemberships() == false) {
                                    updateExpiredDateLabelForMembership(label, mem);
                                }
                            }
                        }
                    });
                }
                
                return label;
            }
            
            if (type.equals("expiry")) {
                final String product = label.valueForProperty("product", null);
                if (product != null) {
                    final boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryProductForIdentifier(product, ignoreCache, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreProduct pro = (StoreProduct)data;
                            if (label.destroyed() == false) {
                                setExpiryLabelForProductIdentifier(label, product);
                                updateExpiryLabelForProduct(label, pro);
                            }
                        }
                    });
                    
                    // The product takes precedence over the membership, the same as for
                    // expired-date labels.
                    return label;
                }
                
                final String membership = label.valueForProperty("membership", null);
                if (membership != null) {
                    getMainStore().queryMembershipForIdentifier(membership, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreMembership mem = (StoreMembership)data;
                            if (label.destroyed() == false) {
                                setExpiryLabelForMembershipIdentifier(label, membership);
                                if (getMainStore().isInquiringMemberships() == false) {
                                    updateExpiryLabelForMembership(label, mem);
                                }
                            }
                        }
                    });
                }
                
                return label;
            }
            
            if (type.equals("membership-number")) {
                final String membership = label.valueForProperty("membership", null);
                if (membership != null) {
                    getMainStore().queryMembershipForIdentifier(membership, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreMembership mem = (StoreMembership)data;
                            if (label.destroyed() == false) {
                                setMembershipNumberLabelForMembershipIdentifier(label, membership);
                                // While memberships are being inquired, the label is bound to its
                                // identifier but not filled in.
                                if (getMainStore().isInquiringMemberships() == false) {
                                    updateMembershipNumberLabelForMembership(label, mem);
                                }
                            }
                        }
                    });
                }
                
                return label;
            }
            
            if (type.equals("points")) {
                final String product = label.valueForProperty("product", null);
                if (product != null) {
                    final boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryProductForIdentifier(product, ignoreCache, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StoreProduct pro = (StoreProduct)data;
                            if (label.destroyed() == false) {
                                setPointsLabelForProductIdentifier(label, product);
                                if (getMainStore().isInquiringPoints() == false) {
                                    updatePointsLabelForProduct(label, pro);
                                }
                            }
                        }
                    });
                    
                    if (label.valueForProperty("text", null) == null) {
                        label.startActivityIndicator();
                    }
                    
                    // The flag records that this view shows at least one product points label.
                    // Inside the callback above, the label is updated only when the store is not
                    // inquiring points, so the flag is set whenever such a label is created.
                    mNeedsInquiringPoints = true;
                    return label;
                }
                
                // A "product" property takes precedence. The "points" path is reached only when
                // the label has no product.
                final String points = label.valueForProperty("points", null);
                if (points != null) {
                    final boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryPointsForIdentifier(points, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StorePoints pts = (StorePoints)data;
                            if (getMainStore().getPointsInfoForPoints(pts) == null || ignoreCache) {
                                getMainStore().inquirePointsForIdentifier(points, new RunBlock() {
                                    @Override
                                    public void run(Object data) {
                                        if (label.destroyed() == false) {
                                            setPointsLabelForPointsIdentifier(label, points);
                                            updatePointsLabelForPoints(label, pts);
                                        }
                                    }
                                });
                            } else {
                                // Unlike the inquiry path above, this immediate path updates the
                                // label without checking destroyed().
                                setPointsLabelForPointsIdentifier(label, points);
                                updatePointsLabelForPoints(label, pts);
                            }
                        }
                    });
                    
                    // The points label shows a spinner only when it has no text of its own.
                    if (label.valueForProperty("text", null) == null) {
                        label.startActivityIndicator();
                    }
                }
                
                return label;
            }
            
            if (type.equals("refill")) {
                final String points = label.valueForProperty("points", null);
                if (points != null) {
                    final boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryPointsForIdentifier(points, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            StorePoints pts = (StorePoints)data;
                            // Without cached points info, or when ignore-cache is set, the store
                            // inquires before the refill label is filled.
                            if (getMainStore().getPointsInfoForPoints(pts) == null || ignoreCache) {
                                getMainStore().inquirePointsForIdentifier(points, new RunBlock() {
                                    @Override
                                    public void run(Object data) {
                                        if (label.destroyed() == false) {
                                            setRefillLabelForPointsIdentifier(label, points);
                                            updateRefillLabelForPoints(label, pts);
                                        }
                                    }
                                });
                            } else {
                                if (label.destroyed() == false) {
                                    setRefillLabelForPointsIdentifier(label, points);
                                    updateRefillLabelForPoints(label, pts);
                                }
                            }
                        }
                    });
                    
                    if (label.valueForProperty("text", null) == null) {
                        label.startActivityIndicator();
                    }
                }
                
                return label;
            }
            
            // The "url" property comes first. The filename is used only when there is no url.
            // Unlike play buttons, any media value other than "video" is treated as audio here.
            if (type.equals("play")) {
                Uri url = label.URLForProperty("url");
                if (url == null) {
                    PapyrusResourceLoader resourceLoader = getResourceLoader();
                    
                    String filename = label.valueForProperty("filename", null);
                    if (filename != null) {
                        String media = label.valueForProperty("media", "audio");
                        if (media.equals("video")) {
                            String path = resourceLoader.getResourcePathWithName(filename, "Videos");
                            if (path == null) {
                                path = resourceLoader.getResourcePathWithName(filename, "Records");
                                path = BKString.getStringByDeletingPathExtension(path);
                                path = BKString.getStringByAppendingPathExtension(path, "mp4");
                            }
                            
                            url = URLUtils.getFileURLWithPath(path);
                        } else {
                            String path = resourceLoader.getResourcePathWithName(filename, "Audios");
                            if (path == null) {
                                path = resourceLoader.getResourcePathWithName(filename, "Records");
                                path = BKString.getStringByDeletingPathExtension(path);
                                path = BKString.getStringByAppendingPathExtension(path, "m4a");
                            }
                            
                            url = URLUtils.getFileURLWithPath(path);
                        }
                    }
                }
                
                if (url != null) {
                    setMediaLabelForURL(label, url);
                }
                
                return label;
            }
            
            // As with play labels, "url" wins over "filename", and any media other than "video"
            // records to an m4a file under the data path.
            if (type.equals("record")) {
                Uri url = label.URLForProperty("url");
                if (url == null) {
                    PapyrusResourceLoader resourceLoader = getResourceLoader();
                    
                    String filename = label.valueForProperty("filename", null);
                    if (filename != null) {
                        String media = label.valueForProperty("media", "audio");
                        if (media.equals("video")) {
                            String path = resourceLoader.getDataPathWithName(filename, "Records");
                            path = BKString.getStringByDeletingPathExtension(path);
                            path = BKString.getStringByAppendingPathExtension(path, "mp4");
                            
                            url = URLUtils.getFileURLWithPath(path);
                        } else {
                            String path = resourceLoader.getDataPathWithName(filename, "Records");
                            path = BKString.getStringByDeletingPathExtension(path);
                            path = BKString.getStringByAppendingPathExtension(path, "m4a");
                            
                            url = URLUtils.getFileURLWithPath(path);
                        }
                    }
                }
                
                if (url != null) {
                    setMediaLabelForURL(label, url);
                }
                
                return label;
            }
            
            if (type.equals("info")) {
                // "subtype" is preferred. "info-type" is read only when there is no subtype.
                String infoType = label.valueForProperty("subtype", null);
                if (infoType == null) {
                    infoType = label.valueForProperty("info-type", null);
                }
                
                if (infoType != null) {
                    setInfoLabelForType(label, infoType);
                    updateInfoLabelForType(label, infoType);
                }
                
                return label;
            }
            
            if (type.equals("date")) {
                String date = label.valueForProperty("text", null);
                if (date != null) {
                    // The default source pattern expects RFC 822 style timestamps, as found in RSS
                    // feeds. Text in another layout needs a "source-format" property, with
                    // "source-locale" for month and day names.
                    String format = label.valueForProperty("source-format", "EEE, d MMM yyyy HH:mm:ss Z");
                    Locale locale = label.localeForProperty("source-locale");
                    Date dat = getDateFromString(date, format, locale);
                    updateDateLabel(label, dat);
                }
                else {
                    // Without text, the label is marked as a date label and shows the current
                    // time.
                    setDateLabel(label);
                    updateDateLabel(label, new Date());
                }
                
                return label;
            }
            
            if (type.equals("time")) {
                String source = label.valueForProperty("source", null);
                if (source != null) {
                    // The interval is computed once, when the view is created.
                    // setTimeLabelForSource records the source alongside it.
                    double interval = getExpireTimeForTimeSource(source);
                    setTimeLabelForSource(label, source);
                    updateTimeLabel(label, interval);
                }
                
                return label;
            }
            
            if (type.equals("number")) {
                String text = label.valueForProperty("text", null);
                // The text is parsed to a float before formatting, so the default "%f" turns "3.5"
                // into "3.500000". A float keeps only about seven significant digits: "123456789"
                // prints as 123456792.000000. String.format also uses the default locale's decimal
                // separator.
                String format = label.formatForProperty("format", "%f");
                
                if (text != null) {
                    float value = BKString.getFloatValue(text);
                    String formattedText = String.format(format, value);
                    label.setText(formattedText);
                }
                
                return label;
            }
            
            if (type.equals("percent")) {
                String text = label.valueForProperty("text", null);
                
                if (text != null) {
                    // When the property is absent, this default is handed to the formatter
                    // unchanged.
                    int minFractionDigits = label.intValueForProperty("min-fraction-digits", Integer.MAX_VALUE - 1);
                    float value = BKString.getFloatValue(text);
                    String value2 = getPercentStringFromNumber(value, minFractionDigits);
                    String format = label.formatForProperty("format", "#_");
                    // Every "#_" in the format is replaced, so "From #_ to #_" repeats the value
                    // twice. A format without "#_" is shown as it is, and the number is dropped.
                    String formattedText = format.replace("#_", value2);
                    label.setText(formattedText);
                }
                
                return label;
            }
            
            if (type.equals("decimal")) {
                String text = label.valueForProperty("text", null);
                
                if (text != null) {
                    int minFractionDigits = label.intValueForProperty("min-fraction-digits", Integer.MAX_VALUE - 1);
                    float value = BKString.getFloatValue(text);
                    String value2 = getDecimalFromNumber(value, minFractionDigits);
                    String format = label.formatForProperty("format", "#_");
                    String formattedText = format.replace("#_", value2);
                    label.setText(formattedText);
                }
                
                return label;
            }
            
            if (type.equals("currency")) {
                String text = label.valueForProperty("text", null);
                
                if (text != null) {
                    // The currency symbol and grouping come from the label's "locale" property,
                    // not from the device. The result is then placed into the format at "#_", as
                    // with percent and decimal.
                    Locale locale = label.localeForProperty("locale");
                    int minFractionDigits = label.intValueForProperty("min-fraction-digits", Integer.MAX_VALUE - 1);
                    float value = BKString.getFloatValue(text);
                    String value2 = getCurrencyStringFromNumber(value, locale, minFractionDigits);
                    String format = label.formatForProperty("format", "#_");
                    String formattedText = format.replace("#_", value2);
                    label.setText(formattedText);
                }
                
                return label;
            }
            
            return label;
        }
        
        if (view instanceof PapyrusCheckBox) {
            PapyrusCheckBox checkBox = (PapyrusCheckBox)view;
            String type = checkBox.valueForProperty("type");
            
            if (type.equals("categorize")) {
                String displayUnit = checkBox.valueForProperty("display-unit", null);
                ArrayList<String> categories = checkBox.valuesForProperty("categories-to-add");
                
                // Both properties are required. A checkbox missing either one keeps its selected
                // state from creation.
                if (displayUnit != null && categories != null) {
                    boolean checked = mCatalog.hasCategoriesForIdentifier(categories, displayUnit);
                    checkBox.setSelected(checked);
                }
                
                return checkBox;
            }
            
            if (type.equals("display-unit")) {
                String displayUnit = checkBox.valueForProperty("display-unit", null);
                
                if (displayUnit != null) {
                    // The checkbox state is read from this view's catalog once, at creation. Later
                    // catalog changes do not reach it through this method.
                    boolean checked = mCatalog.hasDisplayUnitForIdentifier(displayUnit);
                    checkBox.setSelected(checked);
                }
                
                return checkBox;
            }
            
            return checkBox;
        }
        
        if (view instanceof PapyrusProgressView) {
            PapyrusProgressView progressView = (PapyrusProgressView)view;
            String type = progressView.valueForProperty("type");
            
            if (type.equals("play")) {
                String filename = view.valueForProperty("filename", null);
                if (filename != null) {
                    PapyrusResourceLoader resourceLoader = getResourceLoader();
                    String media = view.valueForProperty("media", "audio");
                    
                    if (media.equals("audio")) {
                        String path = resourceLoader.getResourcePathWithName(filename, "Audios");
                        if (path == null) {
                            path = resourceLoader.getDataPathWithName(filename, "Records");
                            path = BKString.getStringByDeletingPathExtension(path);
                            path = BKString.getStringByAppendingPathExtension(path, "m4a");
                        }
                        
                        Uri url = Uri.parse(String.format("file://%s", path));
                        setMediaProgressViewForURL(progressView, url);
                        return view;
                    }
                    
                    if (media.equals("video")) {
                        String path = resourceLoader.getResourcePathWithName(filename, "Videos");
                        if (path == null) {
                            path = resourceLoader.getDataPathWithName(filename, "Records");
                            path = BKString.getStringByDeletingPathExtension(path);
                            path = BKString.getStringByAppendingPathExtension(path, "mp4");
                        }
                        
                        Uri url = Uri.parse(String.format("file://%s", path));
                        setMediaProgressViewForURL(progressView, url);
                        return view;
                    }
                    
                    // An audio or video filename with any other media value returns the view with
                    // no URL bound.
                    return view;
                } else {
                    // A "url" property is consulted only when there is no filename.
                    Uri url = view.URLForProperty("url");
                    if (url != null) {
                        setMediaProgressViewForURL(progressView, url);
                    }
                    
                    return view;
                }
            }
            
            // Record and time progress views get no setup here and are returned as created.
            if (type.equals("record")) {
                return view;
            }
            
            if (type.equals("time")) {
                return view;
            }
        }
        
        // Views of any other class, and progress views of any other type, are returned exactly as
        // created, without being registered in any list.
        return view;
    }
    
}
