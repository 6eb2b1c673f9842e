package kr.co.obrinex.common.sliding_down;

/**
 * One row of a QuickAction popup menu.
 */
public class ActionItem
{
	private String title;

	public ActionItem()
	{
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}
}
