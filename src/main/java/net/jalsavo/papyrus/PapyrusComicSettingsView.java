/*
 * Lays out the comic settings panel for the given orientation on phones only. The content view is
 * pinned to the bottom, 144 dp high in landscape or 160 dp in portrait, keeping its x and width.
 * The turn-effect buttons are resized in place, the menu is centred near the content's bottom, and
 * the brightness slider is stacked right above the menu. The slider step reads the menu's new
 * origin, so it must follow the menu's setFrame.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusComicSettingsView extends PapyrusBookSettingsView {

    public PapyrusComicSettingsView(Context context) { super(context); }

    public PapyrusComicSettingsView(Context context, Rect frame) { super(context, frame); }

    public PapyrusComicSettingsView(Context context, AttributeSet attrs) { super(context, attrs); }

    public PapyrusComicSettingsView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    @Override
    protected void layoutWithOrientation(PapyrusBook.Orientation orientation) {
        boolean isLandscape = (orientation == PapyrusBook.Orientation.LANDSCAPE);


        // The base layoutWithOrientation is not called here, so on tablets this override changes
        // nothing.
        if (!BaseKit.isTablet()) {
            float x = BKView.getOrigin(mContentView).x;
            // Places the content view's bottom edge on this view's bottom edge.
            float y = this.getBounds().height - (isLandscape ? DisplayUtils.DP2PX(144.0f) : DisplayUtils.DP2PX(160.0f));
            float width = BKView.getBounds(mContentView).width;
            float height = isLandscape ? DisplayUtils.DP2PX(144.0f) : DisplayUtils.DP2PX(160.0f);
            Rect frame = new Rect(x, y, width, height);
            BKView.setFrame(mContentView, frame);

            float padding = DisplayUtils.DP2PX(20.0f);
            float space = DisplayUtils.DP2PX(10.0f);

            // Buttons keep their origins and take a fixed size: 52x44 dp in landscape, 46x52 dp in
            // portrait.
            for (View button : mTurnEffectMenu.getButtons()) {
                float bx = BKView.getOrigin(button).x;
                float by = BKView.getOrigin(button).y;
                float bwidth = isLandscape ? DisplayUtils.DP2PX(52.0f) : DisplayUtils.DP2PX(46.0f);
                float bheight = isLandscape ? DisplayUtils.DP2PX(44.0f) : DisplayUtils.DP2PX(52.0f);
                Rect bframe = new Rect(bx, by, bwidth, bheight);
                BKView.setFrame(button, bframe);
            }
            // Centres the menu in the content width after reserving space on the left: (W - space
            // - menuWidth) / 2 + space, e.g. (400 - 10 - 320) / 2 + 10 = 45 in landscape with 400
            // dp of width.
            float mx = (BKView.getBounds(mContentView).width - space - (isLandscape ? DisplayUtils.DP2PX(320.0f) : DisplayUtils.DP2PX(300.0f))) / 2.0f + space;
            // Leaves 20 dp of padding between the menu's bottom and the content's bottom.
            float my = BKView.getBounds(mContentView).height - ((isLandscape ? DisplayUtils.DP2PX(44.0f) : DisplayUtils.DP2PX(52.0f)) + padding);
            float mwidth = isLandscape ? DisplayUtils.DP2PX(320.0f) : DisplayUtils.DP2PX(300.0f);
            float mheight = isLandscape ? DisplayUtils.DP2PX(44.0f) : DisplayUtils.DP2PX(52.0f);
            Rect mframe = new Rect(mx, my, mwidth, mheight);
            BKView.setFrame(mTurnEffectMenu, mframe);

            // Same x as the menu; y puts the slider's bottom edge on the menu's top edge.
            float bx2 = space + (BKView.getBounds(mContentView).width - space - (isLandscape ? DisplayUtils.DP2PX(320.0f) : DisplayUtils.DP2PX(300.0f))) / 2.0f;
            float by2 = BKView.getOrigin(mTurnEffectMenu).y - (isLandscape ? DisplayUtils.DP2PX(80.0f) : DisplayUtils.DP2PX(88.0f));
            float bwidth2 = isLandscape ? DisplayUtils.DP2PX(320.0f) : DisplayUtils.DP2PX(300.0f);
            float bheight2 = isLandscape ? DisplayUtils.DP2PX(80.0f) : DisplayUtils.DP2PX(88.0f);
            Rect bframe2 = new Rect(bx2, by2, bwidth2, bheight2);
            BKView.setFrame(mBrightnessSlider, bframe2);
        }
    }

}
