/*
 * Holds a pdfium document link together with four edge coordinates and a rectangle, all set in the
 * constructor and exposed only through getters.
 */
package app.pdf.link;

import android.graphics.RectF;

import com.shockwave.pdfium.PdfDocument.Link;

public class LinkBounds {

	private float left;
	private float top;
	private float right;
	private float bottom;
	/**
	 * Kept as passed in, alongside the four separate edges.
	 */
	private RectF bounds;
	
	private Link link;
	
	public LinkBounds(float left, float top, float right, float bottom, RectF bounds, Link link) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.bounds = bounds;
		this.link = link;
	}

	public float getRight() {
		return right;
	}

	public float getBottom() {
		return bottom;
	}

	public Link getLink() {
		return link;
	}

	public RectF getBounds() {
		return bounds;
	}

	public float getLeft() {
		return left;
	}

	public float getTop() {
		return top;
	}
	
}
