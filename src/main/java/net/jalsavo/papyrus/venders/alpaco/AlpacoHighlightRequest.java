/*
 * Highlight record: with note text it is sent as item 3 with the note and preview; otherwise as
 * item 2 with only the preview.
 */
package net.jalsavo.papyrus.venders.alpaco;

import net.jalsavo.papyrus.PapyrusHighlight;

public class AlpacoHighlightRequest extends AlpacoDataRequest {

	public AlpacoHighlightRequest(PapyrusHighlight highlight) {
		if (highlight.getNoteText().length() > 0) {
			setValueForKey("item", "3");
			setValueForKey("Stext", highlight.getNoteText());
			setValueForKey("Smemo", highlight.getPreviewText());
		} else {
			setValueForKey("item", "2");
			setValueForKey("Stext", highlight.getPreviewText());
		}
	}
	
}
