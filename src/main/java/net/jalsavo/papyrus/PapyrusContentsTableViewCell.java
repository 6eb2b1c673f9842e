/*
 * Table-of-contents row cell that shows one entry as a background view, an image or plain text,
 * and recolors itself from the shared theme data. Callers set the entry with setTocData first and
 * then setPreview, because the preview alpha reaches only the background view present at that
 * moment; setOrientation and setTheme each rerun applyTheme.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.papyrus.basekit.BKImageView;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKTableViewCell;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.ColorUtils;

public class PapyrusContentsTableViewCell extends BKTableViewCell {
	private boolean mPreview;
	private PapyrusBook.Orientation mOrientation;
	private String mTheme;

	public PapyrusContentsTableViewCell(Context context) {
		super(context);
	}
	
	public PapyrusContentsTableViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PapyrusContentsTableViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Label color comes from theme slot 0, and the selection color from menu slot 1 with its alpha
	 * replaced through ColorUtils; an embedded section view is given the theme name too.
	 */
	protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
		PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
		int labelColor = themeData.getLabelColorForTheme(0, theme);
		getTextLabel().setTextColor(labelColor);

        int selectedColor = themeData.getMenuColorForTheme(1, theme);
        selectedColor = ColorUtils.getColorWithAlpha(selectedColor, 75);
        setSelectedColor(selectedColor);

		if (getBackgroundView() instanceof PapyrusSbmlView) {
			((PapyrusSbmlView)getBackgroundView()).setTheme(theme);
		}
	}
	
	/**
	 * The image view takes the cell's current frame, and the text is cleared so only the picture
	 * shows.
	 */
	private void setImage(PapyrusImage image) {
		BKImageView imageView = new BKImageView(getContext(), getFrame());
		imageView.setImageDrawable(image.getDrawable());
        setBackgroundView(imageView);

		getTextLabel().setText("");
	}
	
	private void setText(String text) {
		getTextLabel().setText(text);
        setBackgroundView(null);
	}
	
	private void setView(View view) {
        setBackgroundView(view);

		getTextLabel().setText("");
	}

	@Override
	protected void initAttributes() {
		super.initAttributes();

		setBackgroundColor(Color.TRANSPARENT);
		// Default theme, so applyTheme has a name even if setOrientation runs before setTheme.
		mTheme = "White";
	}

	@Override
	protected void initSubviews() {
		super.initSubviews();

		getTextLabel().setFont(BKResources.getLocalizedFont("ContentsTableViewCell", "TextLabel", getTextLabel().getFont()));
	}

	public void setOrientation(PapyrusBook.Orientation orientation) {
		mOrientation = orientation;
		applyTheme(mTheme, orientation);
	}
	
	public void setPreview(boolean preview) {
		mPreview = preview;
		
		if (getBackgroundView() != null) {
			BKView.setAlpha(getBackgroundView(), mPreview?0.5f:1.0f);
		}
		getTextLabel().setAlpha(mPreview?0.5f:1.0f);
	}
	
	public void setTheme(String theme) {
		mTheme = theme;
		applyTheme(mTheme, mOrientation);
	}
	
	/**
	 * Any other type, null included, changes nothing, so the cell keeps what it showed before.
	 */
	public void setTocData(Object data) {
		if (data instanceof View) {
			setView((View) data);
		} else if (data instanceof PapyrusImage) {
			setImage((PapyrusImage) data);
		} else if (data instanceof String) {
			setText((String) data);
		}
	}
}
