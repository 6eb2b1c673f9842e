/*
 * Reading step record with item 1 and progress as a percentage, e.g. 0.5 gives Jindo 50.0.
 */
package net.jalsavo.papyrus.venders.alpaco;

import java.util.Locale;

public class AlpacoReadingStepRequest extends AlpacoRequest {

	public AlpacoReadingStepRequest(float progress) {
		setValueForKey("Jindo", String.format(Locale.US, "%.1f", progress * 100.0f));
		setValueForKey("item", "1");
	}
	
}
