/*
 * Mission keyword record, item 5, with Succ set to 1 when correct and 0 otherwise.
 */
package net.jalsavo.papyrus.venders.alpaco;

public class AlpacoMissionKeywordRequest extends AlpacoRequest {

	public AlpacoMissionKeywordRequest(String keyword, boolean isCorrect) {
		setValueForKey("item", "5");
		setValueForKey("Stext", keyword);
		setValueForKey("Succ", isCorrect ? "1" : "0");
	}
	
}
