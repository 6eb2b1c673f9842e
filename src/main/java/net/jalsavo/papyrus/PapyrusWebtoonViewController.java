/*
 * Configures the book reader for webtoons. It picks the Webtoon settings theme and a phone or
 * tablet layout, skips reloading on settings changes, and toggles the interface at either end of
 * the book.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.BKBookView;
import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusWebtoonViewController extends PapyrusBookViewController {
	@Override
	protected String getThemeInBookSettings() {
		return "Webtoon";
	}
	
	@Override
	protected String getXmlName() {
		return BaseKit.isTablet() ? "webtoonview_controller_tablet" : "webtoonview_controller_phone";
	}
	
	@Override
	protected boolean reloadsWhenChangeSettings() {
		return false;
	}
	
	@Override
	public void bookViewDidReachBeginOfFirstPage(BKBookView bookView) {
		// Reaching the start hides any shown interface elements, or else reveals the toolbar and
		// status bar; visible objects are then suspended or resumed.
		if (hasActiveUserInterfaceElements()) {
			hideAllUserInterfaceElementsAnimated(true);
		} else {
			setToolbarVisible(true, true);
			setStatusBarVisible(true, true);
		}
		suspendOrResumeVisibleObjects();
	}
	
	@Override
	public void bookViewDidReachEndOfLastPage(BKBookView bookView) {
		if (hasActiveUserInterfaceElements()) {
			hideAllUserInterfaceElementsAnimated(true);
		} else {
			setToolbarVisible(true, true);
			setStatusBarVisible(true, true);
		}
		suspendOrResumeVisibleObjects();
	}
}
