/*
 * Toolbar for the audio reader: after the base theme is applied, it clears the toolbar and
 * page-info backgrounds and makes the title text transparent. Its settings and bookmark button
 * handlers do nothing.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class PapyrusAudioBookViewToolbar extends PapyrusBookViewToolbar {

    public PapyrusAudioBookViewToolbar(Context context) {
        super(context);
    }

    public PapyrusAudioBookViewToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusAudioBookViewToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected void applyTheme(String themeName, PapyrusBook.Orientation orientation) {
        super.applyTheme(themeName, orientation);

        // Runs after the base theme so these transparent colours override it.
        setBackgroundColor(Color.TRANSPARENT);
        mPageInfoView.setBackgroundColor(Color.TRANSPARENT);
        mTitleLabel.setTextColor(Color.TRANSPARENT);
    }

    public void settingButtonPressed(View sender) {
    }

    public void bookmarkButtonPressed(View sender) {
    }
}
