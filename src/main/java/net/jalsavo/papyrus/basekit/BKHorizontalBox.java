/*
 * A container view that lines up its children in one row, left to right in child order, and
 * centres each one vertically. Every layout pass rebuilds the item list from the current children
 * and drops hidden ones. It then places the rest by the alignment and spacing settings, keeping
 * each child's own size.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.papyrus.sbml.Rect;

public class BKHorizontalBox extends BKView {
    public enum Alignment {
        DEFAULT,
        LEFT,
        CENTER,
        RIGHT
    }

    /**
     * Rebuilt from the children on each layoutSubviews, so a list given to setItems lasts only
     * until the next layout.
     */
    private ArrayList<View> mItems;
    private float mItemSpacing;
    private Alignment mAlignment;

    public BKHorizontalBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BKHorizontalBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKHorizontalBox(Context context) {
        super(context);
    }

    public BKHorizontalBox(Context context, Rect frame) {
        super(context, frame);
    }

    public Alignment getAlignment() {
        return mAlignment;
    }

    public float getItemSpacing() {
        return mItemSpacing;
    }

    public ArrayList<View> getItems() {
        return mItems;
    }

    protected ArrayList<View> getVisibleItems() {
        ArrayList<View> visibleItems = new ArrayList<>();
        for (View view : mItems) {
            if (!BKView.isHidden(view)) {
                visibleItems.add(view);
            }
        }
        return visibleItems;
    }

    protected float getWidthOfItems(ArrayList<View> items) {
        float width = 0;
        for (View view : items) {
            width += BKView.getBounds(view).width;
        }
        return width;
    }

    /**
     * The fields are set here rather than in the constructors. Defaults are DEFAULT alignment,
     * zero spacing and an empty item list.
     */
    @Override
    protected void initAttributes() {
        super.initAttributes();

        mAlignment = Alignment.DEFAULT;
        mItemSpacing = 0;
        mItems = new ArrayList<>();
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        mItems.clear();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            mItems.add(child);
        }

        ArrayList<View> visibleItems = getVisibleItems();
        if (visibleItems.size() > 0) {
            layoutVisibleItems(visibleItems);
        }
    }

    /**
     * With DEFAULT alignment and zero spacing, the leftover width is shared among the gaps. A
     * 300-wide box with three 60-wide items gets spacing 60 and x positions 0, 120 and 240. LEFT,
     * and DEFAULT with a set spacing, both start at x 0.
     */
    protected void layoutVisibleItems(ArrayList<View> items) {
        float x = 0;
        float y = 0;
        float width = 0;
        float height = 0;
        float widthOfItems = getWidthOfItems(items);
        float itemSpacing = mItemSpacing;

        if ((mAlignment == Alignment.DEFAULT) && (itemSpacing == 0)) {
            itemSpacing = (getBounds().width - widthOfItems) / (items.size() - 1);
        }

        // The total width includes the gaps: items 180 wide plus two gaps of 10 make 200. In a
        // 300-wide box x then starts at 50, and RIGHT would start at 100.
        if (mAlignment == Alignment.CENTER) {
            widthOfItems += itemSpacing * (items.size() - 1);
            x = (getBounds().width - widthOfItems) / 2;
        }

        if (mAlignment == Alignment.RIGHT) {
            widthOfItems += itemSpacing * (items.size() - 1);
            x = getBounds().width - widthOfItems;
        }

        for (View view : items) {
            // Each item is centred vertically in the box. Its width and height come from the
            // child's current bounds and are not changed.
            y = (getBounds().height - BKView.getBounds(view).height) / 2;
            width = BKView.getBounds(view).width;
            height = BKView.getBounds(view).height;
            BKView.setFrame(view, new Rect(x, y, width, height));
            x += BKView.getBounds(view).width + itemSpacing;
        }
    }

    public void setAlignment(Alignment alignment) {
        mAlignment = alignment;
    }

    public void setItemSpacing(float itemSpacing) {
        mItemSpacing = itemSpacing;
    }

    public void setItems(ArrayList<View> items) {
        mItems = BKArrayList.getSortedArray(items);
    }
}
