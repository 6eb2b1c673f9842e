/*
 * Reads numbered "choice-N" properties from a helper into symbol/text pairs, and joins a pair back
 * into the single line that the choices view measures and draws.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKString;

public class PapyrusChoice {

	/**
	 * Scans choice-1, choice-2, and so on in order; "A; Paris" splits on ";" into symbol "A" and
	 * text "Paris" after trimming.
	 */
	public static ArrayList<PapyrusChoice> getChoicesWithHelper(PapyrusObjectHelper helper) {
		ArrayList<PapyrusChoice> choiceList = new ArrayList<>();
		int no = 1;

		while (true) {
			String value = helper.valueForProperty("choice-" + no++);
			// The first empty value ends the scan, so a gap in the numbering hides every later
			// choice.
			if (value.length() == 0) break;

			ArrayList<String> components = BKString.getComponentsSeparatedByString(value, ";");
			// A value that splits into more or fewer than two parts is skipped, but the scan moves
			// on to the next number.
			if (components.size() != 2) continue;

			PapyrusChoice c = new PapyrusChoice();
			c.setSymbol(components.get(0).trim());
			c.setText(components.get(1).trim());

			choiceList.add(c);
		}

		return choiceList;
	}

	private String mSymbol;
	private String mText;

	/**
	 * Symbol and text joined by one space, e.g. "A Paris".
	 */
	public String getFullText() {
		return String.format("%s %s", mSymbol, mText);
	}

	public String getSymbol() {
		return mSymbol;
	}

	public String getText() {
		return mText;
	}

	public void setSymbol(String symbol) {
		mSymbol = symbol;
	}

	public void setText(String text) {
		mText = text;
	}

}
