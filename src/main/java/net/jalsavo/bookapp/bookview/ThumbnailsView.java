package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusThumbnailsView;
import net.jalsavo.papyrus.sbml.Rect;

/**
 * Page thumbnails strip of the story reader, inflated from its layout. The tile view is taken by
 * its "tileView" tag in PapyrusThumbnailsView.onInflateView.
 */
public class ThumbnailsView extends PapyrusThumbnailsView {

	public ThumbnailsView(Context context) {
		super(context);
	}

	public ThumbnailsView(Context context, Rect frame) {
		super(context, frame);
	}

	public ThumbnailsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ThumbnailsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
