/*
 * Contents panel that, after the base class inflates its layout, rebinds its content view, title
 * bar, title label, close button and contents table by view tag. This view becomes the table's
 * delegate and data source.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKTableView;
import net.jalsavo.papyrus.sbml.Rect;

public class ContentsView extends PapyrusContentsView {

	public ContentsView(Context context) {
		super(context);
	}

	public ContentsView(Context context, Rect bound) {
		super(context, bound);
	}

	public ContentsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ContentsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Every tag lookup is cast or used without a null check, so the inflated layout must carry
	 * each tag named here.
	 */
	@Override
	protected void onInflateView() {
		super.onInflateView();

		mContentView = findViewWithTag("contentView");
		mTitleBar = findViewWithTag("titleBar");
		mTitleLabel = (BKLabel) findViewWithTag("titleLabel");
		mCloseButton = (BKButton) findViewWithTag("closeButton");

		mContentsTable = (BKTableView) findViewWithTag("contentsTable");
		mContentsTable.setDelegate(this);
		mContentsTable.setDataSource(this);
	}
}
