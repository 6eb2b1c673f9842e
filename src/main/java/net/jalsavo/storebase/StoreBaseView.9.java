package net.jalsavo.storebase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusImageCache;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusProgressView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKTimeProfile;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreItem;

/**
 * Root store view. It acts as data source and delegate for the panes, banner, showcase, card, cell
 * and widget object views it contains, and builds and refreshes their cells and supplementary
 * views.
 */
public class StoreBaseView extends BKView implements PapyrusSbmlView.Delegate,
                                                    PanesObjectView.DataSource, PanesObjectView.Delegate,
                                                    BannerObjectView.DataSource, BannerObjectView.Delegate,
                                                    ShowcaseObjectView.DataSource, ShowcaseObjectView.Delegate,
                                                    CardObjectView.DataSource, CardObjectView.Delegate,
                                                    CellObjectView.DataSource, CellObjectView.Delegate,
                                                    WidgetObjectView.DataSource,
                                                    StoreBaseViewExport {

    protected Delegate mDelegate;

    private String mLayout;
    private StoreCatalog mCatalog;

    private ArrayList<PanesObjectView> mPanesViews;
    private ArrayList<ShowcaseObjectView> mShowcaseViews;
    private ArrayList<StoreObjectView> mStoreViews;

    protected ArrayList<PapyrusLabel> mDateLabels;

    protected ArrayList<PapyrusObjectView> mDownloadingItemViews;
    protected ArrayList<PapyrusObjectView> mDownloadingFileViews;
    protected StoreItem mDownloadingItem;
    protected StoreFile mDownloadingFile;
    protected Timer mDownloadingTimer;

    protected BKTimeProfile mStatsProfile;

    /**
     * Each of these setters registers a view under a fixed key for one kind of identifier: points,
     * product, item, membership or time source. They differ only in the key string.
     */
    public void setPointsLabelForPointsIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithPointsIdentifier(label, "pointsLabel", identifier);
    }

    public void setPointsLabelForProductIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithProductIdentifier(label, "pointsLabel", identifier);
    }

    public void setPreviewButtonForProductIdentifier(PapyrusButton button, String identifier) {
        setObjectForKeyWithProductIdentifier(button, "previewButton", identifier);
    }

    public void setPriceLabelForProductIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithProductIdentifier(label, "priceLabel", identifier);
    }

    public void setPurchaseButtonForProductIdentifier(PapyrusButton button, String identifier) {
        setObjectForKeyWithProductIdentifier(button, "purchaseButton", identifier);
    }

    public void setPurchaseDateLabelForProductIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithProductIdentifier(label, "purchaseDateLabel", identifier);
    }

    public void setReadingDoneButtonForItemIdentifier(PapyrusButton button, String identifier) {
        setObjectForKeyWithItemIdentifier(button, "readingDoneButton", identifier);
    }

    public void setReadingDoneViewForItemIdentifier(PapyrusObjectView view, String identifier) {
        setObjectForKeyWithItemIdentifier(view, "readingDoneView", identifier);
    }

    public void setReadingProgressButtonForItemIdentifier(PapyrusButton button, String identifier) {
        setObjectForKeyWithItemIdentifier(button, "readingProgressButton", identifier);
    }

    public void setReadingProgressLabelForItemIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithItemIdentifier(label, "readingProgressLabel", identifier);
    }

    public void setRefillLabelForPointsIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithPointsIdentifier(label, "refillLabel", identifier);
    }

    public void setSubscribeButtonForMembershipIdentifier(PapyrusButton button, String identifier) {
        setObjectForKeyWithMembershipIdentifier(button, "subscribeButton", identifier);
    }

    public void setSubscribeDateLabelForMembershipIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithMembershipIdentifier(label, "subscribeDateLabel", identifier);
    }

    public void setTimeLabelForSource(PapyrusLabel label, String source) {
        setObjectForKeyWithTimeSource(label, "timeLabel", source);
    }

    public void setTimeProgressViewForSource(PapyrusProgressView view, String source) {
        setObjectForKeyWithTimeSource(view, "timeProgressView", source);
    }

    public void setUpdateButtonForItemIdentifier(PapyrusButton button, String identifier) {
        setObjectForKeyWithItemIdentifier(button, "updateButton", identifier);
    }

    public void setWishlistButtonForItemIdentifier(PapyrusButton button, String identifier) {
        setObjectForKeyWithItemIdentifier(button, "wishlistButton", identifier);
    }

    /**
     * Notice marks are visible only while the main store reports new notices for this view's
     * catalog.
     */
    protected boolean shouldNoticeMarksVisible() {
        if (getMainStore().hasNewNoticesForCatalog(mCatalog)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * ShowcaseObjectView.Delegate
     */

    @Override
    public void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int index) {
    }

    @Override
    public void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int index) {
    }

    @Override
    public ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseView, final DisplayUnit displayUnit, int index) {
        // Every cell gets its delegate, owner, layout, index, background and expiry-label setting
        // before any display unit is applied.
        final ShowcaseViewCell cell;
        Class clazz = showcaseView.getClassForCellAtIndex(index);
        Size size = showcaseView.getSizeForCellAtIndex(index);
        cell = ShowcaseViewCell.createViewForClass(clazz, getContext(), size);
        cell.setDelegate(mDelegate);
        cell.setOwner(showcaseView);
        cell.setLayout(mLayout);
        cell.setIndex(index);
        cell.setBackground(showcaseView.getBackgroundColorForCellAtIndex(index));
        cell.setExpiryLabelsHidden(showcaseView.isExpiryLabelsHidden());
        // Selection, focus and selected color are applied only for a non-null unit. The selected
        // color is set only when the unit is selectable.
        if (displayUnit != null) {
            cell.setSelected(showcaseView.isSelectedCellForDisplayUnit(cell, displayUnit));
            cell.setFocused(showcaseView.isFocusedCellForDisplayUnit(cell, displayUnit));
            if (displayUnit.selectable()) {
                cell.setSelectedColor(showcaseView.getSelectedColor());
            }
        }
        if (displayUnit != null && showcaseView.extendsData()) {
            if (!displayUnit.isExtended()) {
                // The callback swaps the cell's content out and back in. It does not call
                // didAppear; for a newly created cell, showcaseViewWillDisplayCellAtIndex
                // schedules didAppear to run after the extension.
                cell.extendDisplayUnit(displayUnit, showcaseView.getCatalog(), new RunBlock() {
                    public void run(Object result) {
                        cell.didDisappear();
                        cell.setDisplayUnit(displayUnit, showcaseView.getCatalog());
                    }
                });
            } else {
                cell.setDisplayUnit(displayUnit, showcaseView.getCatalog());
            }
            // If the extension has not yet set a display unit, the cell gets a transient unit so
            // it has content and a catalog until the callback runs.
            if (cell.getCatalog() == null) {
                cell.setDisplayUnit(DisplayUnit.getTransient(), showcaseView.getCatalog());
            }
        }
        // This covers a null displayUnit and showcases that do not extend data. In both cases the
        // unit, possibly null, is set as is. Cells already given a catalog above are left
        // untouched.
        if (cell.getCatalog() == null) {
            cell.setDisplayUnit(displayUnit, showcaseView.getCatalog());
        }
        return cell;
    }

    @Override
    public void showcaseViewDidRequestToUpdateCell(ShowcaseObjectView showcaseView, final ShowcaseViewCell cell, final DisplayUnit displayUnit) {
        if (displayUnit != null) {
            cell.setSelected(showcaseView.isSelectedCellForDisplayUnit(cell, displayUnit));
            cell.setFocused(showcaseView.isFocusedCellForDisplayUnit(cell, displayUnit));
            if (displayUnit.selectable()) {
                cell.setSelectedColor(showcaseView.getSelectedColor());
            }
        }
        // Unlike cell creation, an update always pairs setDisplayUnit with didDisappear and
        // didAppear, because the cell is already on screen.
        if (displayUnit != null && showcaseView.extendsData()) {
            if (!displayUnit.isExtended()) {
                cell.extendDisplayUnit(displayUnit, showcaseView.getCatalog(), new RunBlock() {
                    public void run(Object result) {
                        cell.didDisappear();
                        cell.setDisplayUnit(displayUnit, showcaseView.getCatalog());
                        cell.didAppear();
                    }
                });
            } else {
                cell.didDisappear();
                cell.setDisplayUnit(displayUnit, showcaseView.getCatalog());
                cell.didAppear();
            }
        } else {
            cell.didDisappear();
            cell.setDisplayUnit(displayUnit, showcaseView.getCatalog());
            cell.didAppear();
        }
    }

    @Override
    public ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseView, final DisplayUnit displayUnit) {
        // The intro view is sized to the full showcase bounds.
        final ShowcaseSearchIntroView introView = new ShowcaseSearchIntroView(getContext(), showcaseView.getBounds());
        introView.setDelegate(mDelegate);
        introView.setOwner(showcaseView);
        introView.setLayout(mLayout);
        // Only a non-null, unextended unit is extended asynchronously. Every other case, including
        // a null unit, is set immediately.
        if (displayUnit != null && !displayUnit.isExtended()) {
            introView.extendDisplayUnit(displayUnit, showcaseView.getCatalog(), new RunBlock() {
                public void run(Object result) {
                    introView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
                    // An intro view with no valid contents after extension is removed, and the
                    // toolbar is shown in its place.
                    if (!introView.hasValidContents()) {
                        introView.removeFromSuperview();
                        showcaseView.setToolbarHidden(false);
                    }
                    // The parent check keeps didAppear from reaching a view that was just removed
                    // or was never attached.
                    if (introView.getParent() != null) {
                        introView.didAppear();
                    }
                }
            });
        } else {
            introView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
        }
        return introView;
    }

    @Override
    public ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseView, final DisplayUnit displayUnit) {
        final ShowcaseEmptyView emptyView = new ShowcaseEmptyView(getContext(), showcaseView.getBounds());
        emptyView.setDelegate(mDelegate);
        emptyView.setOwner(showcaseView);
        emptyView.setLayout(mLayout);
        if (displayUnit != null && !displayUnit.isExtended()) {
            emptyView.extendDisplayUnit(displayUnit, showcaseView.getCatalog(), new RunBlock() {
                public void run(Object result) {
                    emptyView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
                    // An empty view with invalid contents is dropped. Unlike the intro view, this
                    // does not touch the toolbar.
                    if (!emptyView.hasValidContents()) {
                        emptyView.removeFromSuperview();
                    }
                    if (emptyView.getParent() != null) {
                        emptyView.didAppear();
                    }
                }
            });
        } else {
            emptyView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
        }
        return emptyView;
    }

    @Override
    public ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseView, final DisplayUnit displayUnit) {
        final ShowcaseHeaderView headerView = new ShowcaseHeaderView(getContext(), showcaseView.getBounds());
        // The size starts from the showcase bounds, and each positive header dimension overrides
        // its side. For example, bounds of 320x480 with a header height of 60 give a 320x60 frame.
        Size size = showcaseView.getBounds().size();
        if (showcaseView.getHeaderWidth() > 0) {
            size.width = showcaseView.getHeaderWidth();
        }
        if (showcaseView.getHeaderHeight() > 0) {
            size.height = showcaseView.getHeaderHeight();
        }
        headerView.setDelegate(mDelegate);
        headerView.setOwner(showcaseView);
        headerView.setLayout(mLayout);
        headerView.setFrame(new Rect(size));
        if (displayUnit != null && !displayUnit.isExtended()) {
            headerView.extendDisplayUnit(displayUnit, showcaseView.getCatalog(), new RunBlock() {
                public void run(Object result) {
                    headerView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
                    if (headerView.getParent() != null) {
                        headerView.didAppear();
                    }
                    // The header is fitted to its contents only when neither dimension was given.
                    // A single explicit dimension keeps the frame from step 279 unchanged.
                    if (showcaseView.getHeaderWidth() == 0 && showcaseView.getHeaderHeight() == 0) {
                        headerView.sizeToFit();
                        // Relayout is requested only if the header is already attached. A detached
                        // header is measured when it gets added.
                        if (headerView.getParent() != null) {
                            showcaseView.updateLayout();
                        }
                    }
                }
            });
        } else {
            headerView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
            if (showcaseView.getHeaderWidth() == 0 && showcaseView.getHeaderHeight() == 0) {
                headerView.sizeToFit();
            }
        }
        return headerView;
    }

    @Override
    public ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseView, final DisplayUnit displayUnit) {
        final ShowcaseFooterView footerView = new ShowcaseFooterView(getContext(), showcaseView.getBounds());
        // The same sizing rule as the header: positive footer dimensions override the bounds, and
        // fitting happens only when both are zero.
        Size size = showcaseView.getBounds().size();
        if (showcaseView.getFooterWidth() > 0) {
            size.width = showcaseView.getFooterWidth();
        }
        if (showcaseView.getFooterHeight() > 0) {
            size.height = showcaseView.getFooterHeight();
        }
        footerView.setDelegate(mDelegate);
        footerView.setOwner(showcaseView);
        footerView.setLayout(mLayout);
        footerView.setFrame(new Rect(size));
        if (displayUnit != null && !displayUnit.isExtended()) {
            footerView.extendDisplayUnit(displayUnit, showcaseView.getCatalog(), new RunBlock() {
                public void run(Object result) {
                    footerView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
                    if (footerView.getParent() != null) {
                        footerView.didAppear();
                    }
                    if (showcaseView.getFooterWidth() == 0 && showcaseView.getFooterHeight() == 0) {
                        footerView.sizeToFit();
                        if (footerView.getParent() != null) {
                            showcaseView.updateLayout();
                        }
                    }
                }
            });
        } else {
            footerView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
            if (showcaseView.getFooterWidth() == 0 && showcaseView.getFooterHeight() == 0) {
                footerView.sizeToFit();
            }
        }
        return footerView;
    }

    @Override
    public ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseView, final DisplayUnit displayUnit) {
        final ShowcaseToolbarView toolbarView = new ShowcaseToolbarView(getContext(), showcaseView.getBounds());
        // The toolbar keeps the full showcase width. Only its height can be set, and it is fitted
        // when that height is zero.
        Size size = showcaseView.getBounds().size();
        if (showcaseView.getToolbarHeight() > 0) {
            size.height = showcaseView.getToolbarHeight();
        }
        toolbarView.setDelegate(mDelegate);
        toolbarView.setOwner(showcaseView);
        toolbarView.setLayout(mLayout);
        toolbarView.setFrame(new Rect(size));
        if (displayUnit != null && !displayUnit.isExtended()) {
            toolbarView.extendDisplayUnit(displayUnit, showcaseView.getCatalog(), new RunBlock() {
                public void run(Object result) {
                    toolbarView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
                    if (toolbarView.getParent() != null) {
                        toolbarView.didAppear();
                    }
                    if (showcaseView.getToolbarHeight() == 0) {
                        toolbarView.sizeToFit();
                        if (toolbarView.getParent() != null) {
                            showcaseView.updateLayout();
                        }
                    }
                }
            });
        } else {
            toolbarView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
            if (showcaseView.getToolbarHeight() == 0) {
                toolbarView.sizeToFit();
            }
        }
        return toolbarView;
    }

    @Override
    public void showcaseViewWillDisplayCellAtIndex(ShowcaseObjectView showcaseView, int index) {
        // A post-extend handler is needed only when loading is deferred or data is extended.
        // Otherwise didAppear is left to the normal display path.
        if (!showcaseView.loadsImmediately() || showcaseView.extendsData()) {
            final ShowcaseViewCell cell = showcaseView.getViewForCellAtIndex(index);
            cell.schedulePostExtendHandler(new RunBlock() {
                public void run(Object result) {
                    cell.didAppear();
                }
            });
        }
    }

    public void sortShowcaseViews() {
        for (ShowcaseObjectView showcaseView : getShowcaseViewsSortable()) {
            String sortKey = showcaseView.getSortKey();
            // Showcases without their own sort key are sorted by "id".
            if (sortKey == null) {
                sortKey = "id";
            }
            showcaseView.sortBySortKey(sortKey, showcaseView.getSortOrder());
        }
    }

    protected void startDownloadingTimer() {
        // Ticks are delivered on the main looper. The null check drops any tick that is handled
        // after stopDownloadingTimer cleared the field.
        mDownloadingTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                if (mDownloadingTimer != null) {
                    handleDownloadingTimer();
                }
            }
        });
    }

    /**
     * This must only be called while a timer is running, because mDownloadingTimer is dereferenced
     * without a null check.
     */
    protected void stopDownloadingTimer() {
        mDownloadingTimer.cancel();
        mDownloadingTimer = null;
    }

    /**
     * This resets the shared stats profile. It assumes mStatsProfile has already been created.
     */
    protected void startProfile() {
        mStatsProfile.reset();
    }

    /**
     * Without a delegate, the unfreeze request is dropped.
     */
    public void unfreeze() {
        if (mDelegate != null) {
            mDelegate.storeViewDidRequestToRequestToUnfreeze(this);
        }
    }

    public void updateDateLabels() {
        // One Date is shared so every label, including those in nested store views, shows the same
        // instant.
        final Date date = new Date();
        for (PapyrusLabel dateLabel : mDateLabels) {
            updateDateLabel(dateLabel, date);
        }
        for (StoreObjectView storeView : mStoreViews) {
            storeView.updateDateLabels();
        }
    }

    protected void updateDownloadingViews() {
        // The item views and file views are refreshed independently. Each list is skipped while
        // its download target is null.
        if (mDownloadingItem != null) {
            for (PapyrusObjectView downloadingItemView : BKArrayList.safeArray(mDownloadingItemViews)) {
                // Only buttons and labels are updated. Other view types in the lists are ignored.
                if (downloadingItemView instanceof PapyrusButton) {
                    updateDownloadingButtonForItem((PapyrusButton) downloadingItemView, mDownloadingItem);
                } else if (downloadingItemView instanceof PapyrusLabel) {
                    updateDownloadingLabelForItem((PapyrusLabel) downloadingItemView, mDownloadingItem);
                }
            }
        }
        if (mDownloadingFile != null) {
            for (PapyrusObjectView downloadingFileView : BKArrayList.safeArray(mDownloadingFileViews)) {
                if (downloadingFileView instanceof PapyrusButton) {
                    updateDownloadingButtonForFile((PapyrusButton) downloadingFileView, mDownloadingFile);
                } else if (downloadingFileView instanceof PapyrusLabel) {
                    updateDownloadingLabelForFile((PapyrusLabel) downloadingFileView, mDownloadingFile);
                }
            }
        }
    }

    /**
     * This asks every panes and showcase view to release its offscreen content. The lists must be
     * non-null.
     */
    public void unloadOffscreenViews() {
        for (PanesObjectView panesView : mPanesViews) {
            panesView.unloadOffscreenPanes();
        }
        for (ShowcaseObjectView showcaseView : mShowcaseViews) {
            showcaseView.unloadOffscreenCells();
        }
    }

    protected void unloadScriptContext(BKScriptContext context) {
        // The controller, view and owner bridges are each deactivated when present. A missing
        // property or one of another class is skipped.
        StoreViewBaseController.Bridge controllerBridge = (StoreViewBaseController.Bridge) context.toObjectOfClass(context.property("controller"), StoreViewBaseController.Bridge.class);
        if (controllerBridge != null) {
            controllerBridge.deactivate();
        }
        Bridge viewBridge = (Bridge) context.toObjectOfClass(context.property("view"), Bridge.class);
        if (viewBridge != null) {
            viewBridge.deactivate();
        }
        PapyrusObjectView.Bridge ownerBridge = (PapyrusObjectView.Bridge) context.toObjectOfClass(context.property("owner"), PapyrusObjectView.Bridge.class);
        if (ownerBridge != null) {
            ownerBridge.deactivate();
        }
    }

    /**
     * A cache hit is applied synchronously. A miss queues a load on the cover view, and the result
     * is delivered on the main thread.
     */
    public void updateCoverViewWithCoverIdentifier(final PapyrusObjectView coverView, final String identifier) {
        final PapyrusImageCache imageCache = PapyrusImageCache.getSharedCache();
        PapyrusImage image = imageCache.getImageForKey(identifier);
        if (image == null) {
            // With "uses-own-cover", the cover comes from the book itself instead of the store.
            if (coverView.boolValueForProperty("uses-own-cover", false)) {
                coverView.addOperation(new Runnable() {
                    public void run() {
                        final PapyrusBook book = new PapyrusBook(identifier);
                        final PapyrusImage coverImage = book.getCoverImage();
                        // A book with no cover image leaves the view unchanged and puts nothing in
                        // the cache.
                        if (coverImage != null) {
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                public void run() {
                                    // The view may have been destroyed while the load ran. The
                                    // image is still cached for later requests.
                                    if (!coverView.destroyed()) {
                                        didLoadCoverImage(coverImage, coverView);
                                    }
                                }
                            });
                            // Caching runs on the operation's thread right after the main-thread
                            // post. Its order relative to didLoadCoverImage is therefore not
                            // fixed.
                            imageCache.setImageForKey(identifier, coverImage);
                        }
                    }
                });
            } else {
                // The flag is read here and captured, so the queued operation does not read the
                // view's properties.
                final boolean ignoreAdult = coverView.boolValueForProperty("ignore-adult", false);
                coverView.addOperation(new Runnable() {
                    public void run() {
                        getMainStore().loadCoverImageForIdentifier(identifier, ignoreAdult, new RunBlock() {
                            public void run(Object result) {
                                PapyrusImage image = (PapyrusImage) result;
                                if (!coverView.destroyed()) {
                                    didLoadCoverImage(image, coverView);
                                }
                                imageCache.setImageForKey(identifier, image);
                            }
                        });
                    }
                });
            }
        } else {
            didLoadCoverImage(image, coverView);
        }
    }

    /**
     * Without a delegate, the catalog view update request is dropped.
     */
    public void updateCatalogView() {
        if (mDelegate != null) {
            mDelegate.storeViewDidRequestToUpdateCatalogView(this);
        }
    }

}
