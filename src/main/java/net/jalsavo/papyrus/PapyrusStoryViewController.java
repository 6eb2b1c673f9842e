/*
 * Adapts the book view controller for stories. It always opens the requested page at index 0 with
 * animation on, and loads a tablet or phone layout depending on the device. It also hides the
 * thumbnail scroll indicator and ties thumbnail and status bar visibility to the toolbar, while
 * the settings view is never shown.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusStoryViewController extends PapyrusBookViewController implements PapyrusThumbnailsView.Delegate {

    @Override
    protected void initAttributes() {
        super.initAttributes();
    }

    /**
     * The pageIndex and animated arguments are ignored; index 0 and animated are always passed on.
     */
    public void initWithBook(PapyrusBook book, String pageName, long pageIndex, boolean animated) {
        // no page index
        super.initWithBook(book, pageName, 0, true);
    }

    @Override
    public void setBook(PapyrusBook book, String pageName, long pageIndex, boolean animated) {
        // no page index
        super.setBook(book, pageName, 0, true);
    }

    @Override
    protected String getXmlName() {
        if (BaseKit.isTablet()) {
            return "storyview_controller_tablet";
        }
        return "storyview_controller_phone";
    }

    @Override
    protected void viewWillAppear(boolean animated) {
        super.viewWillAppear(animated);

        mThumbnailsView.setShowsScrollIndicator(false);
    }

    /**
     * Requests a layout after all visibility changes, so the view is measured once with the final
     * state.
     */
    public void setToolbarVisible(boolean visible, boolean animated) {
        super.setToolbarVisible(visible, animated);
        setThumbnailsViewVisible(visible, animated);
        setSettingsViewVisible(visible, animated);
        setStatusBarVisible(visible, animated);
        getView().requestLayout();
    }

    public boolean isSettingsViewVisible() {
        return false;
    }

    /**
     * Only suspends or resumes the visible objects, because showing or hiding the toolbar still
     * needs to pause or resume page content.
     */
    public void setSettingsViewVisible(boolean visible, boolean animated) {
        // don't show settings view
        suspendOrResumeVisibleObjects();
    }
}
