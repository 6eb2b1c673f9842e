/*
 * Positions the webtoon reader toolbar on phones as a 60dp bar along the bottom of its parent. On
 * tablets the override changes nothing.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusWebtoonViewToolbar extends PapyrusBookViewToolbar {
	public PapyrusWebtoonViewToolbar(Context context) {
		super(context);
	}
	
	public PapyrusWebtoonViewToolbar(Context context, Rect frame) {
		super(context, frame);
	}

	public PapyrusWebtoonViewToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PapyrusWebtoonViewToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void layoutWithOrientation(PapyrusBook.Orientation orientation) {
		final boolean landscape = orientation == PapyrusBook.Orientation.LANDSCAPE ? true : false;
		
		if (!BaseKit.isTablet()) {
			// WebtoonView Toolbar
			final float x = getFrame().x;
			// Keeps the current x and width and puts the bar's top 60dp above the parent's bottom
			// edge, so a 640dp-tall parent gives y = 580dp. The parent must be a View for its
			// bounds to be read.
			final float y = BKView.getBounds((View)getParent()).height - DisplayUtils.DP2PX(60f);
			final float w = getBounds().width;
			final float h = DisplayUtils.DP2PX(60f);
			setFrame(new Rect(x, y, w, h));
		}
	}
}
