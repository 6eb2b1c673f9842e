/*
 * Restyles the book title bar for stories. It applies a localized title font after the parent's
 * subviews exist and recolors the bar from theme menu color 1 with black title text. It gives the
 * home button the theme's close images for both button states, and it replaces orientation layout
 * with a no-op.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusStoryViewTitleBar extends PapyrusBookViewTitleBar {

    public PapyrusStoryViewTitleBar(Context context) {
        super(context);
    }

    public PapyrusStoryViewTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusStoryViewTitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PapyrusStoryViewTitleBar(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // The current label font is passed as the third argument to the localized font lookup.
        getTitleLabel().setFont(BKResources.getLocalizedFont("StoryViewTitleBar", "TitleLabel", mTitleLabel.getFont()));
    }

    @Override
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        getContentView().setBackgroundColor(themeData.getMenuColorForTheme(1, theme));

        // Fully opaque black, whatever the theme.
        getTitleLabel().setTextColor(Color.argb(255,  0,  0,  0));

        Drawable image = themeData.getImageNamed("storyview_btn_close.png", theme, "BookView");
        getHomeButton().setImageDrawable(image, 0);

        Drawable downImage = themeData.getImageNamed("storyview_btn_close_down.png", theme, "BookView");
        getHomeButton().setImageDrawable(downImage, 1);
    }

    /**
     * Because super is not called, the parent's orientation-dependent layout never runs for this
     * bar.
     */
    @Override
    protected void layoutWithOrientation(PapyrusBook.Orientation orientation) {
        // don't configure layout
    }
}
