/*
 * Lays out the book settings panel for webtoon reading on phones, docking the content view to the
 * bottom of this view and centring the brightness slider in it. On tablets the override changes
 * nothing.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusWebtoonSettingsView extends PapyrusBookSettingsView {
	public PapyrusWebtoonSettingsView(Context context) {
		super(context);
	}

	public PapyrusWebtoonSettingsView(Context context, Rect frame) {
		super(context, frame);
	}

	public PapyrusWebtoonSettingsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PapyrusWebtoonSettingsView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void layoutWithOrientation(PapyrusBook.Orientation orientation) {
		final boolean landscape = orientation == PapyrusBook.Orientation.LANDSCAPE ? true : false;
		
		if (!BaseKit.isTablet()) {
			// Content View.
			final float x = BKView.getOrigin(mContentView).x;
			// The content panel is 80dp tall in landscape and 100dp in portrait, keeps its x and
			// width, and sits flush with this view's bottom.
			final float y = getBounds().height - (landscape ? DisplayUtils.DP2PX(80f) : DisplayUtils.DP2PX(100f));
			final float w = BKView.getBounds(mContentView).width;
			final float h = landscape ? DisplayUtils.DP2PX(80f) : DisplayUtils.DP2PX(100f);
			BKView.setFrame(mContentView, new Rect(x, y, w, h));
			
			// Brightness Slider.
			final float bx = DisplayUtils.DP2PX(10f) + (BKView.getBounds(mContentView).width - DisplayUtils.DP2PX(10f) - (landscape ? DisplayUtils.DP2PX(320f) : DisplayUtils.DP2PX(300f))) / 2;
			final float by = BKView.getBounds(mContentView).height - (DisplayUtils.DP2PX(6f) + (landscape ? DisplayUtils.DP2PX(68f) : DisplayUtils.DP2PX(88f)));
			final float bw = landscape ? DisplayUtils.DP2PX(320f) : DisplayUtils.DP2PX(300f);
			final float bh = landscape ? DisplayUtils.DP2PX(68f) : DisplayUtils.DP2PX(88f);
			BKView.setFrame(mBrightnessSlider, new Rect(bx, by, bw, bh));
		}
	}
}
