/*
 * Reading progress record, item 1, as a percentage with one decimal plus study time in whole
 * seconds.
 */
package net.jalsavo.papyrus.venders.alpaco;

import android.text.format.DateUtils;

import java.util.Locale;

public class AlpacoReadingProgressRequest extends AlpacoDataRequest {

	public AlpacoReadingProgressRequest(float progress, long studyTime) {
		setValueForKey("item", "1");
		setValueForKey("Jindo", String.format(Locale.US, "%.1f", progress * 100.0f));
		// Integer division truncates; e.g. 90500 ms becomes 90.
		setValueForKey("p_studytime", String.format("%d", studyTime / DateUtils.SECOND_IN_MILLIS));
	}

}
