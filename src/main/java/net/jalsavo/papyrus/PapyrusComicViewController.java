/*
 * Configures the book controller for comics: settings changes never trigger a reload, the settings
 * theme is "Comic", and the layout XML is chosen by whether the device is a tablet.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusComicViewController extends PapyrusBookViewController {

	@Override
	protected boolean reloadsWhenChangeSettings() {
		return false;
	}
	
	@Override
	protected String getThemeInBookSettings() {
		return "Comic";
	}

	@Override
	protected String getXmlName() {
		return (BaseKit.isTablet()) ? "comicview_controller_tablet" : "comicview_controller_phone";
	}
	
}
