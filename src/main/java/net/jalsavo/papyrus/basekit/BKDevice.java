/*
 * Answers questions about the device from one shared instance. The identifier and type come from
 * BaseKit, and the system and model names from Build. The interface orientation is whatever the
 * caller last set, starting as Unknown. The device orientation is computed on first use from the
 * configuration and the display rotation, cached, and computed again only when didChangeRotation
 * is called.
 */
package net.jalsavo.papyrus.basekit;

import android.content.res.Configuration;
import android.os.Build;
import android.view.Surface;

import net.jalsavo.papyrus.basekit.BKViewController.BKInterfaceOrientation;
import net.jalsavo.papyrus.sbml.Size;

/**
 * The device the app runs on: its identifier and type (as BaseKit made and kept them), system
 * and model names, and its physical and interface orientations.
 */
public class BKDevice {

    /**
     * Created on first use, under the class lock.
     */
    private static BKDevice sCurrentDevice;

    private BKInterfaceOrientation mInterfaceOrientation = BKInterfaceOrientation.Unknown;
    /**
     * Null until it is first read.
     */
    private BKInterfaceOrientation mDeviceOrientation;

    public static synchronized BKDevice getCurrentDevice() {
        if (sCurrentDevice == null) {
            sCurrentDevice = new BKDevice();
        }
        return sCurrentDevice;
    }

    public String getUniqueIdentifier() {
        return BaseKit.getDeviceID();
    }

    public String getType() {
        return BaseKit.getDeviceType();
    }

    public String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getName() {
        String manufacturer = getManufacturer();
        String model = getModel();
        // For example, manufacturer "M" and model "Tab 7" give "M Tab 7". A model that already
        // starts with the manufacturer is returned unchanged; the check is case-sensitive.
        if (model != null && manufacturer != null && !model.startsWith(manufacturer)) {
            return manufacturer + " " + model;
        }
        // With no manufacturer the model is returned alone, and with no model the result is null.
        return model;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Long side over short side of the whole display, e.g. 1920x1080 gives 1.78.
     */
    public float getScreenAspectRatio() {
        Size size = BaseKit.getRealScreenSize();
        float shortSide = Math.min(size.width, size.height);
        float longSide = Math.max(size.width, size.height);
        // A screen of size zero gives 1.0 instead of dividing by zero.
        return (shortSide > 0) ? longSide / shortSide : 1.0f;
    }

    public BKInterfaceOrientation getInterfaceOrientation() {
        return mInterfaceOrientation;
    }

    public void setInterfaceOrientation(BKInterfaceOrientation orientation) {
        // The value is only stored; nothing in this class computes it.
        mInterfaceOrientation = orientation;
    }

    /**
     * The orientation of the device itself, read from the display rotation and the
     * configuration; read again after didChangeRotation.
     */
    public BKInterfaceOrientation getDeviceOrientation() {
        if (mDeviceOrientation == null) {
            mDeviceOrientation = readDeviceOrientation();
        }
        return mDeviceOrientation;
    }

    public void didChangeRotation() {
        mDeviceOrientation = readDeviceOrientation();
    }

    private BKInterfaceOrientation readDeviceOrientation() {
        int orientation = BaseKit.getOrientation();
        int rotation = BaseKit.getRotation();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // A landscape display at rotation 270 is LandscapeRight; any other rotation is
            // LandscapeLeft.
            return (rotation == Surface.ROTATION_270) ? BKInterfaceOrientation.LandscapeRight : BKInterfaceOrientation.LandscapeLeft;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // A portrait display at rotation 180 is PortraitUpsideDown; any other rotation is
            // Portrait.
            return (rotation == Surface.ROTATION_180) ? BKInterfaceOrientation.PortraitUpsideDown : BKInterfaceOrientation.Portrait;
        }
        // Any configuration orientation other than landscape or portrait gives Unknown.
        return BKInterfaceOrientation.Unknown;
    }
}
