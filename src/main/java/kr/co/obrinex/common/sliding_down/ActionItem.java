package kr.co.obrinex.common.sliding_down;

/**
 * One entry of a QuickAction popup: its title.
 */
public class ActionItem {

	private String title = null;

	public ActionItem() {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
