/*
 * Builds prompt buttons from numbered action parameters, each parsed into a label, an action and a
 * parameter map.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKString;

public class PapyrusPromptButton {
	private String mLabel;
	private String mAction;
	private HashMap<String,Object> mParams;

	public static ArrayList<PapyrusPromptButton> getButtonsWithParams(PapyrusActionParams params) {
		ArrayList<PapyrusPromptButton> buttons = new ArrayList<PapyrusPromptButton>();
		// Scans button-1, button-2 and so on, and stops at the first missing key, so a gap ends
		// the list. A value that does not split into exactly three semicolon-separated parts is
		// skipped without stopping the scan. For example "OK; open; x" gives label "OK", action
		// "open" and params parsed from "x".
		for (int i = 1;;i++) {
			String key = String.format("button-%d", i);
			String str = params.valueForProperty(key);
			if (str != null) {
				ArrayList<String> components = BKString.getComponentsSeparatedByString(str, ";");
				if (components.size() == 3) {
					PapyrusPromptButton button = new PapyrusPromptButton();
					button.setLabel(components.get(0).trim());
					button.setAction(components.get(1).trim());
					button.setParams(BKString.toParams(components.get(2).trim()));
					buttons.add(button);
				}
			} else {
				break;
			}
		}
		return buttons;
	}
	
	public String getLabel() {
		return mLabel;
	}
	
	public void setLabel(String label) {
		mLabel = label;
	}
	
	public String getAction() {
		return mAction;
	}
	
	public void setAction(String action) {
		mAction = action;
	}
	
	public HashMap<String,Object> getParams() {
		return mParams;
	}
	
	public void setParams(HashMap<String,Object> params) {
		mParams = params;
	}
}
