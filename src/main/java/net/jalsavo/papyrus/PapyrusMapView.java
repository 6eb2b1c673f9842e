/*
 * Shows a map with a caption (title and subtitle text) either below it or laid over its bottom
 * edge, configured from an object's properties. setObject reads each property with a default and
 * hands it to a setter that stores the value or forwards it to the caption view, then calls
 * requestLayout. layoutSubviews splits the bounds between the map and the caption and pushes
 * location, zoom and placemark into the map on every pass. getSizeWithHelper computes the same
 * outer size from the helper before any view exists, using the same 8dp gap and caption-height
 * rule. The setters use mCaptionView, so initSubviews has to run before them.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;

import net.jalsavo.papyrus.basekit.BKMapView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Font;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusMapView extends PapyrusObjectView {
    protected PapyrusCaptionView mCaptionView;
    protected BKMapView mMapView;

    protected BKMapView.BKGeoLocation mLocation;
    protected int mZoomLevel;
    protected BKMapView.BKPlaceMark mPlaceMark;
    protected String mCaption;
    protected String mSubCaption;
    protected Font mCaptionFont;
    protected Font mSubcaptionFont;
    protected BKView.BKTextAlignment mCaptionAlignment;
    /**
     * Zero means the caption takes its fitted height. A positive value is used as is and skips
     * fitting.
     */
    protected float mCaptionHeight;
    /**
     * When true, the caption overlays the bottom of the map, the map keeps the full height and no
     * gap is reserved.
     */
    protected boolean mInnerCaption;
    protected int mCaptionColor;
    protected int mSubcaptionColor;
    protected int mCaptionBackgroundColor;

    public PapyrusMapView(Context context, Rect bounds) {
        super(context, bounds);
    }

    /**
     * Returns content-size, grown by an 8dp gap plus the caption height only when inner-caption is
     * off and the size is not 0x0. For example, 300x200 with a 40px caption at a density of 2
     * gives 300x256.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper) {
        Size size = helper.resolveSizeForProperty("content-size");
        // A 0x0 content-size is returned unchanged. An inner caption adds nothing because it sits
        // inside the map area.
        if ((!size.equals(new Size(0, 0))) && !helper.boolValueForProperty("inner-caption", false)) {
            float captionHeight = helper.resolveLengthForProperty("caption-height");
            // With no explicit caption-height, the text is measured at the content width, using
            // the same font properties and defaults that setObject applies.
            if (captionHeight == 0.0) {
                String caption = helper.valueForProperty("caption");
                String subcaption = helper.valueForProperty("subcaption");
                PapyrusFont captionFont = helper.resolveFontForProperty("caption-font", "0.8");
                PapyrusFont subcaptionFont = helper.resolveFontForProperty("subcaption-font", "0.6");
                captionHeight = PapyrusCaptionView.getHeightThatFitsInWidth(size.width, caption, subcaption, captionFont, subcaptionFont);
            }
            // Empty caption text gives a height of 0, so no gap is added either.
            if (captionHeight > 0.0) {
                size.height = size.height + DisplayUtils.DP2PX(8.0F) + captionHeight;
            }
        }
        return size;
    }

    public String getCaption() {
        return mCaptionView.getCaption();
    }

    public BKView.BKTextAlignment getCaptionAlignment2() {
        return mCaptionView.getTextAlignment2();
    }

    public int getCaptionBackgroundColor() {
        return mCaptionBackgroundColor;
    }

    public int getCaptionColor() {
        return mCaptionColor;
    }

    public PapyrusFont getCaptionFont() {
        return mCaptionView.getCaptionFont();
    }

    public float getCaptionHeight() {
        // An explicit height wins. Otherwise the caption view is fitted once from this view's
        // bounds if it has never been sized, and its fitted height is reported.
        if (mCaptionHeight > 0) {
            return mCaptionHeight;
        }
        if (mCaptionView.getBounds().size().equals(new Size(0, 0))) {
            mCaptionView.setFrame(getBounds());
            mCaptionView.sizeToFit();
        }
        return mCaptionView.getHeightThatFits();
    }

    public BKMapView.BKGeoLocation getLocation() {
        return mLocation;
    }

    public BKMapView.BKPlaceMark getPlaceMark() {
        return mPlaceMark;
    }

    public String getSubcaption() {
        return mCaptionView.getSubcaption();
    }

    public int getSubcaptionColor() {
        return mSubcaptionColor;
    }

    public PapyrusFont getSubcaptionFont() {
        return mCaptionView.getSubcaptionFont();
    }

    public int getZoomLevel() {
        return mZoomLevel;
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        mCaptionColor = Color.argb(0xFF, 0x0, 0x0, 0x0);
        mSubcaptionColor = Color.argb(0xFF, 0x0, 0x0, 0x0);
        mCaptionBackgroundColor = Color.argb(0, 0, 0, 0);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // Both subviews start with empty frames and no autoresizing. layoutSubviews gives them
        // their real frames on every pass.
        mMapView = new BKMapView(getContext(), new Rect(0, 0, 0, 0));
        mMapView.setAutoresizingMask(0);
        mMapView.setBackgroundColor(Color.TRANSPARENT);
        mMapView.setUserInteractionEnabled(true);

        addView(mMapView);

        mCaptionView = new PapyrusCaptionView(getContext(), new Rect(0, 0, 0, 0));
        mCaptionView.setAutoresizingMask(0);
        mCaptionView.setBackgroundColor(Color.TRANSPARENT);
        mCaptionView.setTextAlignment(BKView.BKTextAlignment.Left);

        addView(mCaptionView);
    }

    public boolean isInnerCaption() {
        return mInnerCaption;
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        // On the first layout the caption has no size yet, so it is fitted against the full bounds
        // to learn its natural height. This step is skipped when an explicit height is set.
        if (mCaptionView.getBounds().size().equals(new Size(0, 0)) && mCaptionHeight == 0.0f) {
            mCaptionView.setFrame(getBounds());
            mCaptionView.sizeToFit();
        }

        // Example: bounds 300x256, fitted caption 40, density 2 (gap 16), outer caption. The map
        // is 256-(40+16)=200 high, and the caption starts at y=216. With an inner caption the map
        // stays 256 high and the caption still starts at 216, over the map.
        float captionHeight = (mCaptionHeight != 0.0f) ? mCaptionHeight : mCaptionView.getHeight();
        boolean useCaption = (captionHeight > 0.0f) && (!mInnerCaption);

        float mapViewWidth = getBounds().width;
        float mapViewHeight = getBounds().height - ((useCaption) ? (captionHeight + DisplayUtils.DP2PX(8.0F)) : 0);

        if (!mMapView.getBounds().equals(new Size(mapViewWidth, mapViewHeight))) {
            mMapView.setFrame(new Rect(0, 0, mapViewWidth, mapViewHeight));
        }

        float captionX = 0;
        // The caption is always anchored to the bottom edge, whether it is inner or outer.
        float captionY = getBounds().height - captionHeight;
        float captionWidth = getBounds().width;
        float captionHeight2 = captionHeight;

        if (!mCaptionView.getOrigin().equals(new Point(captionX, captionY))) {
            mCaptionView.setFrame(new Rect(captionX, captionY, captionWidth, captionHeight2));
        }

        // The map's state is reapplied here rather than in the setters, so those setters only need
        // to request a layout.
        mMapView.setLocation(mLocation);
        mMapView.setZoomLevel(mZoomLevel);
        mMapView.setPlaceMark(mPlaceMark);
        mMapView.showPlaceMark();
    }

    @Override
    public void release() {
        super.release();
        // Child views are released after the base class, and each child is released separately.
        mMapView.release();
        mCaptionView.release();
    }

    public void setCaption(String caption) {
        mCaptionView.setCaption(caption);
        // New caption text can change the fitted height, so the map and caption frames need to be
        // recomputed.
        requestLayout();
    }

    public void setCaptionAlignment(BKView.BKTextAlignment align) {
        mCaptionView.setTextAlignment(align);
    }

    public void setCaptionBackgroundColor(int backgroundColor) {
        mCaptionBackgroundColor = backgroundColor;
        mCaptionView.setBackgroundColor(backgroundColor);
    }

    public void setCaptionColor(int color) {
        mCaptionColor = color;
        mCaptionView.setCaptionColor(color);
    }

    public void setCaptionFont(PapyrusFont captionFont) {
        mCaptionView.setCaptionFont(captionFont);
    }

    public void setCaptionHeight(float captionHeight) {
        // Switching between a fixed and a fitted height changes the map height, so layout is
        // requested.
        mCaptionHeight = captionHeight;
        requestLayout();
    }

    public void setInnerCaption(boolean useInnerCaption) {
        mInnerCaption = useInnerCaption;
        if (mInnerCaption) {
            // An inner caption gets a translucent white backing so its text sits over the map
            // imagery. setObject may replace this with its own caption-background-color
            // afterwards.
            mCaptionView.setBackgroundColor(Color.argb(0x9C, 0xFF, 0xFF, 0xFF));
        }
        requestLayout();
    }

    protected void setLocation(BKMapView.BKGeoLocation location) {
        mLocation = location;
        requestLayout();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // The default coordinates and a zoom level of 17 apply only when the properties are
        // absent.
        BKMapView.BKGeoLocation location = new BKMapView.BKGeoLocation();
        location.latitude = doubleValueForProperty("latitude", 37.566535);
        location.longitude = doubleValueForProperty("longitude", 126.977969);

        BKMapView.BKPlaceMark placeMark = new BKMapView.BKPlaceMark();
        placeMark.title = valueForProperty("title");
        placeMark.subtitle = valueForProperty("subtitle");
        // The placemark holds the same location object that the map is centred on.
        placeMark.location = location;

        setLocation(location);
        setZoomLevel(intValueForProperty("zoom-level", 17));
        setPlaceMark(placeMark);

        setCaption(valueForProperty("caption"));
        setSubcaption(valueForProperty("subcaption"));
        setCaptionFont(helper.resolveFontForProperty("caption-font", "0.8"));
        setSubcaptionFont(helper.resolveFontForProperty("subcaption-font", "0.6"));
        setCaptionAlignment(textAlignmentForProperty("caption-align", mCaptionAlignment));
        // A default of 0 leaves the caption at its fitted height.
        setCaptionHeight(floatValueForProperty("caption-height", 0));
        setInnerCaption(boolValueForProperty("inner-caption", false));
        setCaptionColor(colorForProperty("caption-color", mCaptionColor));
        setSubcaptionColor(colorForProperty("subcaption-color", mSubcaptionColor));
        // This runs after setInnerCaption, so a set color replaces the translucent inner-caption
        // background. Without one, an inner caption keeps that background.
        setCaptionBackgroundColor(colorForProperty("caption-background-color", mInnerCaption ? Color.argb(0x9C, 0xFF, 0xFF, 0xFF) : mCaptionBackgroundColor));
    }

    protected void setPlaceMark(BKMapView.BKPlaceMark placeMark) {
        mPlaceMark = placeMark;
        requestLayout();
    }

    public void setSubcaption(String subCaption) {
        mCaptionView.setSubcaption(subCaption);
        requestLayout();
    }

    public void setSubcaptionColor(int color) {
        mSubcaptionColor = color;
        mCaptionView.setSubcaptionColor(color);
    }

    public void setSubcaptionFont(PapyrusFont subcaptionFont) {
        mCaptionView.setSubcaptionFont(subcaptionFont);
    }

    protected void setZoomLevel(int zoomLevel) {
        mZoomLevel = zoomLevel;
        requestLayout();
    }
}
