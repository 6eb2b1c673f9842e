/*
 * Shows a single row of table-of-contents thumbnails for a PapyrusBook and passes taps and close
 * requests to a Delegate. reloadContents builds mTocSections from the book's TOC. When an episode
 * is set and found, only the sections inside that episode are kept. It then reloads the
 * BKTileView, which calls back into the data-source methods for the tile count and for each cell.
 * Each cell shows the image named by its TOC entry, or else a PapyrusSbmlView rendered from the
 * section, and this class also serves as that SBML view's delegate. mBook and mTileView must exist
 * before setTheme, setOrientation or reloadContents runs, because a theme change rebuilds every
 * tile.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKDevice;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Acts as data source and delegate of its own tile view, and as delegate of the SBML views it
 * creates for thumbnails.
 */
public class PapyrusThumbnailsView extends BKView implements BKTileView.DataSource, BKTileView.Delegate, PapyrusSbmlView.Delegate {

    private PapyrusBook mBook;
    /**
     * TOC sections shown, one per tile in column order. It stays null until the first
     * reloadContents, so the tile view must not ask for a count before then.
     */
    private ArrayList<PapyrusTocSection> mTocSections;
    /**
     * Handed to each newly created cell and pushed into the book by setOrientation.
     */
    private PapyrusBook.Orientation mOrientation;
    private Delegate mDelegate;
    /**
     * Handed to each newly created cell. It is also the key used for the background colour.
     */
    private String mTheme;
    private BKTileView mTileView;
    private boolean mShowsScrollIndicator;

    public PapyrusThumbnailsView(Context context) {
        super(context);
    }

    public PapyrusThumbnailsView(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusThumbnailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusThumbnailsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //
    // Loading
    //

    public static PapyrusThumbnailsView loadFromXml() {
        BKView rootView;
        PapyrusThumbnailsView thumbnailsView = null;

        // The layout resource is chosen by device class.
        if (BaseKit.isTablet()) {
            rootView = (BKView)BaseKit.loadFromXml("bookview_controller_tablet");
        }
        else {
            rootView = (BKView)BaseKit.loadFromXml("bookview_controller_phone");
        }
        // Only direct children of the layout root are searched. The first match is returned, or
        // null if no child is a PapyrusThumbnailsView.
        for (int i = 0; i < rootView.getChildCount(); i++) {
            View subview = rootView.getChildAt(i);
            if (subview instanceof PapyrusThumbnailsView) {
                thumbnailsView = (PapyrusThumbnailsView)subview;
                break;
            }
        }

        return thumbnailsView;
    }

    //
    // Subviews
    //

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // The tile view may already exist, because onInflateView finds it by its "tileView" tag.
        // Only when it is absent is one built here, filling the bounds, with this view wired as
        // both delegate and data source.
        if (mTileView == null) {
            mTileView = new BKTileView(getContext(), getBounds());
            // flexible width and height
            mTileView.setAutoresizingMask(18);
            mTileView.setDelegate(this);
            mTileView.setDataSource(this);
            addView(mTileView);
        }
        // The layout values are applied again on every call. Tiles sit in one row, and the top
        // margin is used as the header spacing.
        mTileView.setNumberOfRows(1);
        mTileView.setTileSize(getThumbnailSize());
        mTileView.setTileSpacing(getThumbnailSpacing());
        mTileView.setHeaderSpacing(getThumbnailMarginTop());
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        mTileView = (BKTileView)findViewWithTag("tileView", BKTileView.class);
    }

    protected float getThumbnailMarginTop() {
        return DisplayUtils.DP2PX(10);
    }

    protected float getThumbnailSpacing() {
        return DisplayUtils.DP2PX(BaseKit.isTablet() ? 20 : 10);
    }

    protected Size getThumbnailSize() {
        // Height comes from 192 or 80 passed to DP2PX, and width is height times the screen aspect
        // ratio. For example, if DP2PX gives 160 and the ratio is 0.75, the tile is 120 by 160.
        float thumbnailHeight = DisplayUtils.DP2PX(BaseKit.isTablet() ? 192 : 80);
        float thumbnailWidth = thumbnailHeight * BKDevice.getCurrentDevice().getScreenAspectRatio();

        return new Size(thumbnailWidth, thumbnailHeight);
    }

    //
    // Properties
    //

    public PapyrusBook getBook() {
        return mBook;
    }

    public void setBook(PapyrusBook book) {
        mBook = book;
    }

    public BKTileView getTileView() {
        return mTileView;
    }

    public void setTileView(BKTileView tileView) {
        mTileView = tileView;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Reads the tile view's setting directly, so mTileView must be set.
     */
    public boolean showsScrollIndicator() {
        return mTileView.showsScrollIndicator();
    }

    public void setShowsScrollIndicator(boolean showsScrollIndicator) {
        mTileView.setShowsScrollIndicator(showsScrollIndicator);
    }

    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        // The book's orientation is what sbmlViewIsInLandscape reports to the thumbnail SBML
        // views, so it is stored before the tiles are rebuilt.
        mBook.setOrientation(orientation);
        // Rebuilding the tiles makes each new cell receive the new orientation.
        applyTheme(mTheme, mOrientation);
    }

    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(mTheme, mOrientation);
    }

    /**
     * Only the background comes from the theme here, using menu colour 1. reloadContents recreates
     * every tile, and tileViewGetCellForTileAtIndex hands each one mTheme and mOrientation.
     */
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        reloadContents();
    }

    @SuppressWarnings("unused")
    public void closeButtonPressed(View sender) {
        // No null check, so a delegate must be set before the close action can fire.
        mDelegate.thumbnailsViewDidRequestToClose(this);
    }

    //
    // Data management
    //

    private String mEpisode;
    /**
     * Column index of the selected tile within mTocSections, not within the book's full TOC.
     */
    private long mLocation;
    private int mCurrentPage;

    public String getEpisode() {
        return mEpisode;
    }

    /**
     * The new episode takes effect only at the next reloadContents.
     */
    public void setEpisode(String episode) {
        mEpisode = episode;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public void setCurrentPage(int currentPage) {
        // Row 0, column currentPage. The column is the index into mTocSections.
        BKTileView.IndexPath indexPath = new BKTileView.IndexPath(0, currentPage);

        // Null when that tile is not loaded. In that case only mCurrentPage records the choice,
        // and the cell is marked selected when tileViewGetCellForTileAtIndex creates it.
        PapyrusThumbnailsViewCell currentCell = (PapyrusThumbnailsViewCell)mTileView.getCellForTileAtIndexPath(indexPath);

        // Clears the mark on every loaded tile so that only one tile shows as selected.
        for (View visibleCell : mTileView.getVisibleCells()) {
            PapyrusThumbnailsViewCell thumbnailCell = (PapyrusThumbnailsViewCell)visibleCell;
            thumbnailCell.setSelected(false);
        }
        if (currentCell != null) {
            currentCell.setSelected(true);
        }

        mCurrentPage = currentPage;
        // Centres the tile without animation.
        mTileView.scrollTileAtIndexPathToCenter(indexPath, false);
    }

    public long getLocationAtIndex(int index) {
        // The index is into the filtered list. With an episode set, index 0 is the episode's first
        // section, not the book's first.
        PapyrusTocSection tocSection = mTocSections.get(index);
        return tocSection.getLocation();
    }

    public void reloadContents() {
        PapyrusEpisodeSection episodeSection = null;

        // If the identifier has no matching episode section, episodeSection stays null and every
        // TOC section is kept.
        if (mEpisode != null) {
            episodeSection = mBook.getEpisodeSectionForIdentifier(mEpisode);
        }
        ArrayList<PapyrusTocSection> tocSections = new ArrayList<>();
        for (int i = 0; i < mBook.getNumberOfTocSections(); i++) {
            PapyrusTocSection tocSection = mBook.getTocSectionAtIndex(i);
            // For example, a book with 5 TOC sections and an episode whose range holds the
            // locations of 2 of them yields 2 tiles.
            if (episodeSection != null) {
                if (episodeSection.containsLocation(tocSection.getLocation())) {
                    tocSections.add(tocSection);
                }
            }
            else {
                tocSections.add(tocSection);
            }
        }
        mTocSections = tocSections;
        // The tile view then asks again for the count and the cells, which read the new list.
        mTileView.reloadData();
    }

    public boolean isPreviewCellAtIndex(int index) {
        PapyrusTocSection tocSection = mTocSections.get(index);
        // Hidden sections appear as dimmed preview tiles, and selecting one reports
        // BaseKit.NotFound instead of a location.
        return tocSection.isHidden();
    }

    public Object getTocDataForCellAtIndex(int index) {
        Object tocData = null;

        PapyrusTocSection tocSection = mTocSections.get(index);
        // The extension is lowercased, so "Cover.PNG" matches "png". Only jpg and png are tried as
        // images.
        String extension = BKString.getPathExtension(tocSection.getValue()).toLowerCase();
        if (extension.equals("jpg") || extension.equals("png")) {
            // If the book has no such image, tocData stays null and the SBML fallback below runs.
            PapyrusImage tocImage = mBook.getTocImageNamed(tocSection.getValue());
            if (tocImage != null) {
                tocData = tocImage;
            }
        }

        // Fall back to rendering the TOC section as SBML
        if (tocData == null) {
            // The SBML view is sized to one tile, with this view as its delegate for resources and
            // orientation.
            PapyrusSbmlView sbmlView = new PapyrusSbmlView(getContext(), new Rect(mTileView.getTileSize()));
            // flexible width and height
            sbmlView.setAutoresizingMask(18);
            sbmlView.setBackgroundColor(Color.TRANSPARENT);
            sbmlView.setDelegate(this);
            // Loads the section's "toc" content. If loading fails, null is returned, and
            // setTocData ignores it, leaving the cell without content.
            if (sbmlView.loadSectionForIdentifier(tocSection.getIdentifier(), mBook, "toc")) {
                sbmlView.sizeToFit();
                tocData = sbmlView;
            }
        }

        return tocData;
    }

    //
    // Delegate
    //

    public interface Delegate {
        void thumbnailsViewDidRequestToClose(PapyrusThumbnailsView thumbnailsView);
        void thumbnailsViewDidSelectItemOfLocation(PapyrusThumbnailsView thumbnailsView, long location);
    }

    //
    // BKTileView.DataSource
    //

    @Override
    public int getNumberOfTilesInTileView(BKTileView tileView) {
        // One tile for each filtered TOC section.
        return mTocSections.size();
    }

    @Override
    public View tileViewGetCellForTileAtIndex(BKTileView tileView, int index) {
        // A new cell is built on every call, and its content is created again each time.
        PapyrusThumbnailsViewCell thumbnailsViewCell = new PapyrusThumbnailsViewCell(getContext(), new Rect(mTileView.getTileSize()));

        // Content is set before the theme so that an SBML child already exists when the cell's
        // applyTheme passes the theme to it.
        thumbnailsViewCell.setTocData(getTocDataForCellAtIndex(index));
        thumbnailsViewCell.setPreview(isPreviewCellAtIndex(index));
        // Selection state comes from mCurrentPage, so tiles loaded later still show the current
        // page.
        thumbnailsViewCell.setSelected(index == mCurrentPage);
        thumbnailsViewCell.setTheme(mTheme);
        thumbnailsViewCell.setOrientation(mOrientation);

        return thumbnailsViewCell;
    }

    //
    // BKTileView.Delegate
    //

    @Override
    public boolean tileViewCanDisplayCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        // Every tile may be displayed.
        return true;
    }

    @Override
    public void tileViewWillDisplayCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
    }

    @Override
    public void tileViewDidLoadCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
    }

    @Override
    public void tileViewWillUnloadCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
    }

    @Override
    public void tileViewDidSelectCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        PapyrusThumbnailsViewCell thumbnailsViewCell = (PapyrusThumbnailsViewCell)mTileView.getCellForTileAtIndexPath(indexPath);

        // The column doubles as the index into mTocSections.
        long location = getLocationAtIndex(indexPath.column);
        if (isPreviewCellAtIndex(indexPath.column)) {
            location = BaseKit.NotFound;
        }

        for (View visibleCell : mTileView.getVisibleCells()) {
            if (visibleCell instanceof PapyrusThumbnailsViewCell) {
                ((PapyrusThumbnailsViewCell)visibleCell).setSelected(false);
            }
        }
        // Only the visual selection changes here. mCurrentPage is changed only by setCurrentPage.
        thumbnailsViewCell.setSelected(true);

        // Unlike the close action, selection is reported only when a delegate is set.
        if (mDelegate != null) {
            mDelegate.thumbnailsViewDidSelectItemOfLocation(this, location);
        }
    }

    @Override
    public void tileViewDidLongPressCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
    }

    @Override
    public View getViewForHeaderInTileView(BKTileView tileView) {
        // No header or footer views are supplied. The gap above the tiles comes from the header
        // spacing set in initSubviews.
        return null;
    }

    @Override
    public View getViewForFooterInTileView(BKTileView tileView) {
        return null;
    }

    @Override
    public View getHiddenViewForHeaderInTileView(BKTileView tileView) {
        return null;
    }

    @Override
    public View getHiddenViewForFooterInTileView(BKTileView tileView) {
        return null;
    }

    //
    // BKScrollViewBase.Delegate
    //

    @Override
    public void scrollViewDidScroll(BKScrollViewBase scrollView) {
    }

    /**
     * Scroll and zoom events need no handling here.
     */
    @Override
    public void scrollViewDidZoom(BKScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean decelerate) {
    }

    @Override
    public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) {
    }

    @Override
    public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
        return null;
    }

    @Override
    public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View view) {
    }

    @Override
    public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View view, float scale) {
    }

    //
    // PapyrusSbmlView.Delegate
    //

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        // Thumbnail SBML views only render content. They get no input marks, object views,
        // environment or input handler, and their action callbacks below do nothing.
        return null;
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForObject(PapyrusSbmlView sbmlView, PapyrusObject object) {
        return null;
    }

    @Override
    public PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView sbmlView, String objectId) {
        return null;
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView sbmlView, String group) {
        return null;
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView sbmlView, String userId) {
        return null;
    }

    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper objectHelper) {
        return null;
    }

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
    }

    @Override
    public void sbmlViewWillMaximizeContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override
    public void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override
    public void sbmlViewDidRequestToRequestToUnfreeze(PapyrusSbmlView sbmlView) {
    }

    @Override
    public void sbmlViewDidRequestToFreezeWithMessage(PapyrusSbmlView sbmlView, String message) {
    }

    @Override
    public void sbmlViewDidPressButton(PapyrusSbmlView sbmlView, PapyrusButton sender, PapyrusObject action) {
    }

    @Override
    public void sbmlViewDidChangeStateForControl(PapyrusSbmlView sbmlView, PapyrusInputControl sender, PapyrusObject action) {
    }

    @Override
    public void sbmlViewDidPressCheckBox(PapyrusSbmlView sbmlView, PapyrusCheckBox sender, ArrayList<PapyrusObject> actions) {
    }

    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String action, String value) {
    }

    @Override
    public void sbmlViewDidRequestToSaveStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override
    public void sbmlViewDidRequestToRestoreStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override
    public void sbmlViewDidRequestToBringObjectViewToTopmost(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override
    public void sbmlViewDidFireAction(PapyrusSbmlView sbmlView, String name, PapyrusActionParams params) {
    }

    @Override
    public void sbmlViewAddOperation(PapyrusSbmlView sbmlView, Runnable operation) {
    }

    @Override
    public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
    }

    @Override
    public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
    }

    @Override
    public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects, boolean success) {
    }

    @Override
    public HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView) {
        // TOC content loads its resources through the book's own loader, so mBook must be set
        // before any SBML thumbnail loads.
        return mBook.getResourceLoader();
    }

    @Override
    public PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView) {
        // Follows the book's orientation, which setOrientation updates.
        return mBook.getOrientation() == PapyrusBook.Orientation.LANDSCAPE;
    }

    @Override
    public BKViewController getRootViewControllerForSbmlView(PapyrusSbmlView sbmlView) {
        return BKViewController.getRootViewController();
    }

    @Override
    public ViewGroup getFullscreenViewForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }
}
