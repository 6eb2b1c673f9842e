/*
 * Search keyword record, item 4, carrying the keyword as Stext.
 */
package net.jalsavo.papyrus.venders.alpaco;

public class AlpacoSearchKeywordRequest extends AlpacoDataRequest {

	public AlpacoSearchKeywordRequest(String keyword) {
		setValueForKey("item", "4");
		setValueForKey("Stext", keyword);
	}

}
