/*
 * Defines the base Android view for one book object. The static side picks a view class from the
 * object's type and subtype, builds it at a rounded frame, then gives it an owner, a delegate and
 * the object, in that order. Each instance reads its properties through a delegate-chosen
 * modifier, expands #{...} references to other views, turns the text into typed values, and
 * applies appearance in setObject. Work queued before activate() waits in a deferred list. Host
 * requests go to the Delegate, and a nested JavaScript bridge forwards script calls only until it
 * is deactivated.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import net.jalsavo.papyrus.basekit.AffineTransform;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKImageLoader;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BKXmlParser;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.JSValueUtils;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.StringUtils;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;

import org.liquidplayer.javascript.JSObject;
import org.liquidplayer.javascript.JSValue;

/**
 * Lifecycle flags: mActivated is set by activate() and cleared by deactivate(), mSuspended is
 * toggled by suspend()/resume() only while activated, and mDestroyed is set once by deactivate()
 * and never cleared. Most property getters go through valueForProperty(name, null), so an unset
 * property and an empty one give the same default.
 */
public class PapyrusObjectView extends BKView implements GestureRecognizer.Delegate, PapyrusObjectViewExport {

    /**
     * Script-facing object whose methods each take the bridge's own lock, check the activation
     * flag and then forward to the view. A bridge that has been deactivated returns null or does
     * nothing, so scripts that still hold it cannot reach a destroyed view.
     */
    public static class Bridge extends JSObject implements Export {

        /**
         * Starts true in the constructor and is only ever set to false. It is read and written
         * under synchronized(this), so a flip from deactivate() cannot land in the middle of a
         * forwarded call.
         */
        private boolean mActivated;
        private PapyrusObjectView mObjectView;

        public Bridge(BKScriptContext scriptContext, PapyrusObjectView objectView) {
            // The JSObject is built from the Export interface, so the seven methods of Export are
            // the whole surface that scripts can call.
            super(scriptContext, Export.class);
            mObjectView = objectView;
            mActivated = true;
        }

        /**
         * A missing argument becomes null rather than an empty list, and call() passes that null
         * on to scriptCallForName.
         */
        private ArrayList<Object> toArray(JSValue value) {
            if (value != null) {
                return JSValueUtils.toArray(value);
            }
            return null;
        }

        private HashMap<String,Object> toDictionary(JSValue value) {
            if (value != null) {
                return JSValueUtils.toDictionary(value);
            }
            return null;
        }

        private Object toNative(JSValue value) {
            if (value != null) {
                return JSValueUtils.toNative(value);
            }
            return null;
        }

        /**
         * Only a JS string is converted; numbers, objects and undefined all give null, which
         * view() then passes as the handler name.
         */
        private String toString(JSValue value) {
            String result = null;
            if (value != null && value.isString()) {
                result = value.toString();
            }
            return result;
        }

        /**
         * Takes the same lock as the forwarding methods, so it waits for any forwarded call
         * already running; once it returns, no further call reaches mObjectView.
         */
        public void deactivate() {
            synchronized (this) {
                mActivated = false;
            }
        }

        @Override
        public void action(String qualifiedActionName, JSValue params) {
            synchronized (this) {
                if (mActivated) {
                    // The inherited context field is cast to BKScriptContext because the
                    // constructor only accepts that type. Params are turned into a map first, and
                    // scriptPerformAction then moves the actual work to the main thread.
                    mObjectView.scriptPerformAction((BKScriptContext)context, qualifiedActionName, toDictionary(params));
                }
            }
        }

        @Override
        public void call(String qualifiedFunctionName, JSValue args, JSValue jsFunction) {
            synchronized (this) {
                if (mActivated) {
                    // Only args are converted to native values. jsFunction is handed over
                    // untouched so the view can call it back later.
                    mObjectView.scriptCallForName((BKScriptContext)context, qualifiedFunctionName, toArray(args), jsFunction);
                }
            }
        }

        @Override
        public Object data(String qualifiedDataKey, JSValue args) {
            synchronized (this) {
                Object result = null;
                if (mActivated) {
                    // Unlike call(), args here go through toNative, so a script may pass any
                    // value, not only an array.
                    result = mObjectView.scriptDataForKey((BKScriptContext)context, qualifiedDataKey, toNative(args));
                }
                return result;
            }
        }

        @Override
        public String format(String qualifiedPropertyName) {
            synchronized (this) {
                String result = null;
                if (mActivated) {
                    result = mObjectView.scriptFormatForProperty((BKScriptContext)context, qualifiedPropertyName);
                }
                return result;
            }
        }

        @Override
        public void property(JSValue params) {
            synchronized (this) {
                if (mActivated) {
                    // A null params value reaches scriptPropertyWithDataDict as a null map, which
                    // that method ignores.
                    mObjectView.scriptPropertyWithDataDict((BKScriptContext)context, toDictionary(params));
                }
            }
        }

        @Override
        public String value(String qualifiedPropertyName) {
            synchronized (this) {
                String result = null;
                if (mActivated) {
                    result = mObjectView.scriptValueForProperty((BKScriptContext)context, qualifiedPropertyName);
                }
                return result;
            }
        }

        @Override
        public Object view(String qualifiedViewName, JSValue args) {
            synchronized (this) {
                Object result = null;
                if (mActivated) {
                    // The second argument must be a JS string to arrive as a handler name;
                    // anything else arrives as null.
                    result = mObjectView.scriptViewForKey((BKScriptContext)context, qualifiedViewName, toString(args));
                }
                return result;
            }
        }

    }

    /**
     * Each name is qualified, and the bridge forwards it to the matching script* method of the
     * view without changing it.
     */
    public interface Export {
        void action(String qualifiedActionName, JSValue params);
        void call(String qualifiedFunctionName, JSValue args, JSValue jsFunction);
        Object data(String qualifiedDataKey, JSValue args);
        String format(String qualifiedPropertyName);
        void property(JSValue params);
        String value(String qualifiedPropertyName);
        Object view(String qualifiedViewName, JSValue args);
    }

    /**
     * Host callbacks. activate(), resume(), setObject and the did* hooks call some of these
     * without a null check, so a delegate must be set before setObject and before activation.
     */
    public interface Delegate {
        PapyrusResourceLoader getResourceLoaderForObjectView(PapyrusObjectView objectView);
        ViewGroup getFullscreenViewForObjectView(PapyrusObjectView objectView);
        BKViewController getRootViewControllerForObjectView(PapyrusObjectView objectView);
        HashMap<String,String> getEnvironmentForObjectView(PapyrusObjectView objectView);
        PapyrusInputHandler getInputHandlerForObjectView(PapyrusObjectView objectView);
        int getCurrentPageForObjectView(PapyrusObjectView objectView);
        void objectViewAddOperation(PapyrusObjectView objectView, Runnable operation);
        boolean objectViewCanMaximizeContent(PapyrusObjectView objectView);
        void objectViewDidRestoreContent(PapyrusObjectView objectView);
        void objectViewWillMaximizeContent(PapyrusObjectView objectView);
        void objectViewWillBeginScrolling(PapyrusObjectView objectView);
        void objectViewDidEndScrolling(PapyrusObjectView objectView);
        void objectViewDidFireAction(PapyrusObjectView objectView, String qualifiedActionName, PapyrusActionParams params);
        void objectViewDidRequestToPerformScript(PapyrusObjectView objectView, String functionName, String funcParams);
        void objectViewDidRequestToSaveState(PapyrusObjectView objectView);
        void objectViewDidRequestToRestoreState(PapyrusObjectView objectView);
        void objectViewDidRequestToFreezeWithMessage(PapyrusObjectView objectView, String message);
        void objectViewDidRequestToUnfreeze(PapyrusObjectView objectView);
        void objectViewDidRequestToBringToTopmost(PapyrusObjectView objectView);
        void objectViewDidChangeStateForControl(PapyrusObjectView objectView, PapyrusInputControl control, PapyrusObject object);
        void objectViewDidTapWithGestureRecognizer(PapyrusObjectView objectView, GestureRecognizer gestureRecognizer);
        void objectViewDidPinchWithGestureRecognizer(PapyrusObjectView objectView, GestureRecognizer gestureRecognizer);
        void objectViewDidPressButton(PapyrusObjectView objectView, PapyrusButton button, PapyrusObject object);
        void objectViewDidPressCheckBox(PapyrusObjectView objectView, PapyrusCheckBox checkbox, ArrayList<PapyrusObject> members);
        PapyrusObjectView objectViewCreateViewForObject(PapyrusObjectView objectView, PapyrusObject object, PapyrusObjectHelper helper);
        PapyrusObjectView objectViewGetObjectViewForIdentifier(PapyrusObjectView objectView, String identifier);
        ArrayList<PapyrusObjectView> objectViewGetObjectViewsForGroup(PapyrusObjectView objectView, String groupName);
        ArrayList<PapyrusObjectView> objectViewGetObjectViewsForOwner(PapyrusObjectView objectView, String owner);
        void objectViewLoadSectionForIdentifier(PapyrusObjectView objectView, String identifier, PapyrusSbmlScrollView sectionView);
        void objectViewShowSectionForIdentifier(PapyrusObjectView objectView, String identifier);
        void objectViewHideSectionForIdentifier(PapyrusObjectView objectView, String identifier);
        PapyrusInputMark objectViewGetInputMarkForIdentifier(PapyrusObjectView objectView, String identifier);
        PapyrusInputMark objectViewGetInputMarkForObject(PapyrusObjectView objectView, PapyrusObject object);
        String objectViewGetModifierForProperty(PapyrusObjectView objectView, String propertyName);
        boolean objectViewIsInLandscape(PapyrusObjectView objectView);
    }

    /**
     * Runnables queued by addOperation while the view is not activated. activate() and resume()
     * hand them to the delegate in insertion order; deactivate() clears them, so they are then
     * discarded without running.
     */
    protected ArrayList<Runnable> mDeferredOperations;
    /**
     * Captured once in setObject from the delegate. Every resource-loader image call passes it, so
     * cached and loaded images are kept apart by orientation.
     */
    protected boolean mIsLandscape;
    /**
     * Starts at (0,0) in initAttributes. followScrollOffset moves the view by the change from this
     * value, then stores the new offset.
     */
    protected Point mLastScrollOffset;
    /**
     * Clamp bounds used by followScrollOffset. They are filled only in setObject and only when
     * follows-scroll is true.
     */
    protected Point mMaxPoint;
    protected Point mMinPoint;
    /**
     * Obtained from the delegate at the end of setObject. Image, path and data helpers dereference
     * it without a check.
     */
    protected PapyrusResourceLoader mResourceLoader;
    /**
     * When true, didActivate asks the delegate to restore state and didDeactivate asks it to save
     * state.
     */
    protected boolean mSavesState;
    protected String mTheme;
    private boolean mActivated;
    private Side mMargin;
    private PapyrusObject mObject;
    private Side mPadding;
    private Delegate mDelegate;
    /**
     * Set by every deactivate() call, even one that finds the view inactive. Blocks posted to the
     * main thread by script calls check it and skip their work.
     */
    private boolean mDestroyed;
    private boolean mFitsWhenLoading;
    private boolean mFollowsScroll;
    /**
     * Rotation in degrees as last passed to setRotate; the transform itself is built in radians.
     */
    private float mRotate;
    private boolean mSuspended;
    private View mOwner;

    /**
     * Maps an object type string to a view class. registerObjectClassForType creates it on first
     * use, and lookups of types that were never registered return null.
     */
    private static HashMap<String,Class> sClassMap;

    /**
     * Uses the owner's Context and the rounded frame from getFrameRectForObject. setDelegate must
     * come before setObject, because setObject asks the delegate for the resource loader, the
     * landscape flag and property modifiers. Returns null when no class is found for the object's
     * type.
     */
    public static PapyrusObjectView createViewForObject(PapyrusObject object, View owner, Delegate delegate, PapyrusObjectHelper helper) {
        Class objectClass = getObjectClassForObject(object);

        if (objectClass != null) {
            PapyrusObjectView objectView = (PapyrusObjectView)BKView.createViewForClass(objectClass, owner.getContext(), getFrameRectForObject(object));
            objectView.setOwner(owner);
            objectView.setDelegate(delegate);
            objectView.setObject(object, helper);
            return objectView;
        }

        return null;
    }

    /**
     * The two caption fonts fall back to the font spec "0.8" when their properties are unset. The
     * text and fonts go to PapyrusCaptionView, which measures the height for the given width.
     */
    public static float getCaptionHeightInWidth(float width, PapyrusObjectHelper helper) {
        String caption = helper.valueForProperty("caption");
        String subcaption = helper.valueForProperty("subcaption");
        PapyrusFont captionFont = helper.resolveFontForProperty("caption-font", "0.8");
        PapyrusFont subcaptionFont = helper.resolveFontForProperty("subcaption-font", "0.8");
        return PapyrusCaptionView.getHeightThatFitsInWidth(width, caption, subcaption, captionFont, subcaptionFont);
    }

    public static Rect getFrameRectForObject(PapyrusObject object) {
        Rect frame = object.getFrame();

        // The origin is floored. Example: frame (10.7, 3.2, 0.4, 99.5) becomes (10, 3, 1, 100),
        // because 0.4 rounds to 0 and is raised to 1 while 99.5 rounds to 100.
        float x = (float)Math.floor(frame.x);
        float y = (float)Math.floor(frame.y);
        float width = 0.0F;
        float height = 0.0F;

        // Only a positive size is kept, with a floor of 1 so that a tiny object stays visible. A
        // zero or negative width or height gives 0, and setObject hides a view whose bounds are
        // 0x0.
        if (frame.width > 0.0F) {
            width = Math.max(Math.round(frame.width), 1.0F);
        }

        if (frame.height > 0.0F) {
            height = Math.max(Math.round(frame.height), 1.0F);
        }

        return new Rect(x, y, width, height);
    }

    /**
     * Image, web and chart objects choose a subclass through their "type" property and keep the
     * base class when that property is empty or its subtype is unknown. Any other object type is
     * looked up in sClassMap, where a missing entry gives null.
     */
    public static Class getObjectClassForObject(PapyrusObject object) {
        Class objectClass;

        if (object.getType().equals("image")) {
            String imageType = object.valueForProperty("type");
            objectClass = PapyrusImageView.class;

            if (imageType.length() > 0) {
                Class imageClass = PapyrusImageView.getObjectClassForType(imageType);
                if (imageClass != null) {
                    objectClass = imageClass;
                }
            }
        } else if (object.getType().equals("web")) {
            String webType = object.valueForProperty("type");
            objectClass = PapyrusWebView.class;

            if (webType.length() > 0) {
                Class webClass = PapyrusWebView.getObjectClassForType(webType);
                if (webClass != null) {
                    objectClass = webClass;
                }
            }
        } else if (object.getType().equals("chart")) {
            String chartType = object.valueForProperty("type");
            objectClass = PapyrusChartView.class;

            if (chartType.length() > 0) {
                Class chartClass = PapyrusChartView.getObjectClassForType(chartType);
                if (chartClass != null) {
                    objectClass = chartClass;
                }
            }
        } else {
            objectClass = sClassMap.get(object.getType());
        }

        return objectClass;
    }

    public static Size getSizeForImageNamed(String imageName, PapyrusObjectHelper helper) {
        Size size = helper.getSizeForImageNamed(imageName);
        float contentRatio = helper.floatValueForProperty("content-ratio", 0.0F);

        // An explicit nonzero content-ratio scales the image directly and skips all of the
        // derivation below.
        if (contentRatio == 0.0) {
            float width = helper.resolveLengthForProperty("width");
            float height = helper.resolveLengthForProperty("height");
            boolean actualMode = helper.boolValueForProperty("actual-mode", false);

            // Width wins over height. Example: a 400x300 image with width 200 scales by 0.5 to
            // 200x150. With actual-mode on and width 500, the image is not larger than the box, so
            // the ratio is 1 and the size stays 400x300.
            if (width > 0.0F && size.width > 0.0F) {
                if (!actualMode || size.width > width) {
                    contentRatio = width / size.width;
                } else {
                    contentRatio = 1.0F;
                }
            } else if (height > 0.0F && size.height > 0.0F && (!actualMode || size.height > height)) {
                contentRatio = height / size.height;
            } else {
                contentRatio = 1.0F;
            }
        }

        // The ratio is applied to both axes, so the aspect ratio of the image is always kept.
        return new Size(size.width * contentRatio, size.height * contentRatio);
    }

    /**
     * Measures a label for the given font and line settings, bounded by the width and height
     * properties. A zero width means no limit on width.
     */
    public static Size getSizeForLabel(String text, PapyrusFont font, float lineSpacing, BKLineBreakMode lineBreakMode, int numberOfLines, PapyrusObjectHelper helper) {
        float width = helper.resolveLengthForProperty("width");
        float height = helper.resolveLengthForProperty("height");

        // With no height property, the height is the font's line spacing times the line count.
        // With numberOfLines 0 it stays 0, which then means no limit on height.
        if (height == 0.0F) {
            height = font.getPaint().getFontSpacing() * numberOfLines;
        }

        float maxWidth = (width == 0.0F) ? Float.MAX_VALUE : width;
        float maxHeight = (height != 0.0F) ? height : Float.MAX_VALUE;

        Size size = StringUtils.getBoundingSize(text, new Size(maxWidth, maxHeight), font.getPaint(), lineSpacing, lineBreakMode, numberOfLines);
        // The measured width is rounded up and given 2 extra pixels, and neither axis drops below
        // the requested size. Example: measured 98.3 with width 0 gives 101; with width 150 it
        // gives 150.
        size.width = Math.max((float)Math.ceil(size.width) + 2.0F, width);
        size.height = Math.max((float)Math.ceil(size.height), height);
        return size;
    }

    /**
     * Calls the registered class's public static getSizeWithHelper(helper, Rect) by reflection.
     * getMethod also finds the inherited base version, so a class without its own version yields
     * 0x0. An unregistered type or a reflection error also yields 0x0, with the error printed.
     */
    public static Size getSizeForType(String typeName, PapyrusObjectHelper helper, Rect defaultFrame) {
        Class viewClass = sClassMap.get(typeName);

        if (viewClass != null) {
            try {
                Method method = viewClass.getMethod("getSizeWithHelper", PapyrusObjectHelper.class, Rect.class);
                return (Size) method.invoke(null, helper, defaultFrame);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new Size(0.0f, 0.0f);
    }

    /**
     * Base size for types that do not compute one. Subclasses declare their own static method with
     * the same signature, and getSizeForType finds that one first.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect defaultFrame) {
        return new Size(0.0f, 0.0f);
    }

    /**
     * A second registration for the same type replaces the first.
     */
    public static void registerObjectClassForType(Class objectClass, String type) {
        if (sClassMap == null) {
            sClassMap = new HashMap<>();
        }
        sClassMap.put(type, objectClass);
    }

    public PapyrusObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Deferred operations go to the delegate first, in queue order. The flag is then set before
     * didActivate, so operations added by the activation hooks are sent straight to the delegate
     * instead of being queued again. A second call does nothing.
     */
    public void activate() {
        if (!mActivated) {
            for (Runnable runnable : mDeferredOperations) {
                mDelegate.objectViewAddOperation(this, runnable);
            }
            mDeferredOperations.clear();
            mActivated = true;
            didActivate();
        }
    }

    public boolean activated() {
        return mActivated;
    }

    /**
     * While activated, work goes to the delegate, and it is dropped if no delegate is set.
     * Otherwise it waits in mDeferredOperations until activate() or resume() flushes it.
     */
    public void addOperation(Runnable operation) {
        if (mActivated) {
            if (mDelegate != null) {
                mDelegate.objectViewAddOperation(this, operation);
            }
        } else {
            mDeferredOperations.add(operation);
        }
    }

    /**
     * Hook for subclasses that link a second view to this one; the base view ignores it.
     */
    public void attachSlaveView(PapyrusObjectView slaveView) {
        // do nothing
    }

    /**
     * Same pattern as the other typed getters: an unset or empty property keeps defaultValue, and
     * any other text is converted by PapyrusObject.
     */
    public int autoresizingForProperty(String propertyName, int defaultValue) {
        int autoresizing = defaultValue;
        String value = valueForProperty(propertyName, null);

        if (value != null) {
            autoresizing = PapyrusObject.autoresizingForValue(value);
        }

        return autoresizing;
    }

    /**
     * Only the exact text "yes" counts as true. This is stricter than boolValueForProperty, which
     * leaves the conversion to PapyrusObject.boolForValue.
     */
    public boolean avoidsImageCaching() {
        String value = valueForProperty("avoids-image-caching");
        return value != null && value.equals("yes");
    }

    public boolean boolValueForProperty(String propertyName, boolean defaultValue) {
        boolean result = defaultValue;
        String value = valueForProperty(propertyName, null);

        if (value != null) {
            result = PapyrusObject.boolForValue(value);
        }

        return result;
    }

    public void bringToTopmost() {
        if (mDelegate != null) {
            mDelegate.objectViewDidRequestToBringToTopmost(this);
        }
    }

    /**
     * With no delegate, maximizing is allowed.
     */
    public boolean canMaximizeContent() {
        boolean result = true;

        if (mDelegate != null) {
            result = mDelegate.objectViewCanMaximizeContent(this);
        }

        return result;
    }

    public int colorForProperty(String propertyName, int defaultValue) {
        int color = defaultValue;
        String value = valueForProperty(propertyName, null);

        if (value != null) {
            color = PapyrusObject.colorForValue(value);
        }

        return color;
    }

    public BKContentMode contentModeForProperty(String propertyName, BKContentMode defaultValue) {
        BKContentMode contentMode = defaultValue;
        String value = valueForProperty(propertyName, null);

        if (value != null) {
            contentMode = PapyrusObject.contentModeForValue(value);
        }

        return contentMode;
    }

    public int controlStyleForProperty(String propertyName, int defaultValue) {
        int controlStyle = defaultValue;
        String value = valueForProperty(propertyName, null);

        if (value != null) {
            controlStyle = PapyrusObject.controlStyleForValue(value);
        }

        return controlStyle;
    }

    /**
     * Deactivating clears the queued operations so they never run, and didDeactivate then saves
     * state and drops the delegate and owner. mDestroyed is set afterwards whether or not the view
     * was ever activated.
     */
    public void deactivate() {
        if (mActivated) {
            mDeferredOperations.clear();
            mActivated = false;
            didDeactivate();
        }

        // should be called regardless of whether activation is occurred or not
        mDestroyed = true;
    }

    public boolean destroyed() {
        return mDestroyed;
    }

    public void detachSlaveView(PapyrusObjectView slaveView) {
        // do nothing
    }

    /**
     * Runs after activate() has flushed its queue, in this order: fire the activate action,
     * request the activate script, restore state, fit content, and bring the view to the top. Each
     * step happens only when its property is set.
     */
    protected void didActivate() {
        String actionName;
        String scriptName;

        // action-when-activate
        actionName = valueForProperty("action-when-activate", null);
        if (actionName != null) {
            // The params-when-activate text is parsed into a map, which is empty when the property
            // is unset, and wrapped for the delegate.
            HashMap<String,Object> params = paramsForProperty("params-when-activate");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            mDelegate.objectViewDidFireAction(this, actionName, actionParams);
        }

        // script-when-activate
        scriptName = valueForProperty("script-when-activate", null);
        if (scriptName != null) {
            // The form text goes to the delegate as an unparsed string and may be null.
            String funcParams = valueForProperty("form-when-activate", null);
            mDelegate.objectViewDidRequestToPerformScript(this, scriptName, funcParams);
        }

        // restore-state
        if (mSavesState) {
            restoreState();
        }

        // fit contents
        if (mFitsWhenLoading) {
            fitContent();
        }

        // bring to topmost
        if (boolValueForProperty("topmost", false)) {
            bringToTopmost();
        }
    }

    protected void didChangeTheme(String theme) {
        // do nothing
    }

    /**
     * Mirrors didActivate in reverse: fire the deactivate action, request the deactivate script,
     * and save state while the delegate is still present, because saveState goes through the
     * delegate.
     */
    protected void didDeactivate() {
        String actionName;
        String scriptName;

        // action-when-deactivate
        actionName = valueForProperty("action-when-deactivate", null);
        if (actionName != null) {
            HashMap<String,Object> params = paramsForProperty("params-when-deactivate");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            mDelegate.objectViewDidFireAction(this, actionName, actionParams);
        }

        // script-when-deactivate
        scriptName = valueForProperty("script-when-deactivate", null);
        if (scriptName != null) {
            String funcParams = valueForProperty("form-when-deactivate", null);
            mDelegate.objectViewDidRequestToPerformScript(this, scriptName, funcParams);
        }

        // save-state
        if (mSavesState) {
            saveState();
        }

        // clear delegate
        mDelegate = null;
        mOwner = null;
    }

    public void didPinchWithGestureRecognizer(GestureRecognizer gestureRecognizer) {
        if (mDelegate != null) {
            mDelegate.objectViewDidPinchWithGestureRecognizer(this, gestureRecognizer);
        }
    }

    /**
     * Fires the resume action and script using the same property scheme as activation, without
     * restoring state or fitting content.
     */
    protected void didResume() {
        String actionName;
        String scriptName;

        // action-when-resume
        actionName = valueForProperty("action-when-resume", null);
        if (actionName != null) {
            HashMap<String,Object> params = paramsForProperty("params-when-resume");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            mDelegate.objectViewDidFireAction(this, actionName, actionParams);
        }

        // script-when-resume
        scriptName = valueForProperty("script-when-resume", null);
        if (scriptName != null) {
            String funcParams = valueForProperty("form-when-resume", null);
            mDelegate.objectViewDidRequestToPerformScript(this, scriptName, funcParams);
        }
    }

    /**
     * Runs after mSuspended is set. Suspension does not queue operations, because addOperation
     * only checks mActivated.
     */
    protected void didSuspend() {
        String actionName;
        String scriptName;

        // action-when-suspend
        actionName = valueForProperty("action-when-suspend", null);
        if (actionName != null) {
            HashMap<String,Object> params = paramsForProperty("params-when-suspend");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            mDelegate.objectViewDidFireAction(this, actionName, actionParams);
        }

        // script-when-suspend
        scriptName = valueForProperty("script-when-suspend", null);
        if (scriptName != null) {
            String funcParams = valueForProperty("form-when-suspend", null);
            mDelegate.objectViewDidRequestToPerformScript(this, scriptName, funcParams);
        }
    }

    public void didTapWithGestureRecognizer(GestureRecognizer gestureRecognizer) {
        if (mDelegate != null) {
            mDelegate.objectViewDidTapWithGestureRecognizer(this, gestureRecognizer);
        }
    }

    public void discardCaches() {
        // do nothing
    }

    public double doubleValueForProperty(String propertyName, double defaultValue) {
        double result = defaultValue;
        String value = valueForProperty(propertyName, null);

        if (value != null) {
            result = PapyrusObject.doubleForValue(value);
        }

        return result;
    }

    /**
     * Returns the loader's result. loadImageForName uses true as the signal to try loading the
     * image again.
     */
    public boolean downloadImageNamed(String imageName) {
        return getResourceLoader().downloadImageNamed(imageName, isLandscape());
    }

    /**
     * Loads the image if needed (cachedOnly is false) and returns its drawable, or null when the
     * property is unset or the image is missing.
     */
    public Drawable drawableForProperty(String propertyName) {
        Drawable drawable = null;
        String value = valueForProperty(propertyName, null);

        if (value != null) {
            PapyrusImage image = getImageNamed(value, false);

            if (image != null) {
                drawable = image.getDrawable();
            }
        }

        return drawable;
    }

    public void fitContent() {
        // do nothing
    }

    public boolean fitsWhenLoading() {
        return mFitsWhenLoading;
    }

    public float floatValueForProperty(String propertyName, float defaultValue) {
        float result = defaultValue;
        String value = valueForProperty(propertyName, null);

        if (value != null) {
            result = PapyrusObject.floatForValue(value);
        }

        return result;
    }

    public void followScrollOffset(Point scrollOffset) {
        // The view moves opposite to the scroll change. Example: origin (50,100), last offset
        // (0,0), new offset (0,30) gives y = 70 before clamping.
        float x = getOrigin().x - (scrollOffset.x - mLastScrollOffset.x);
        float y = getOrigin().y - (scrollOffset.y - mLastScrollOffset.y);

        // The minimum is applied first and then the maximum, so if a bound pair is inverted the
        // maximum wins. Unset bounds equal the origin at setObject time, so without min or max
        // properties the view does not move along that axis.
        x = Math.min(Math.max(x, mMinPoint.x), mMaxPoint.x);
        y = Math.min(Math.max(y, mMinPoint.y), mMaxPoint.y);

        setFrame(new Rect(new Point(x, y), getBounds().size()));
        mLastScrollOffset = scrollOffset;
    }

    public boolean followsScroll() {
        return mFollowsScroll;
    }

    /**
     * Reads the raw text without expanding #{...} or #_, so templates are returned as written. An
     * empty raw value gives defaultValue.
     */
    public String formatForProperty(String propertyName, String defaultValue) {
        String result = defaultValue;
        String value = rawValueForProperty(propertyName);

        if (value.length() > 0) {
            result = value;
        }

        return result;
    }

    public void freezeWithMessage(String message) {
        if (mDelegate != null) {
            mDelegate.objectViewDidRequestToFreezeWithMessage(this, message);
        }
    }

    @Override
    public boolean gestureRecognizerShouldReceiveTouch(GestureRecognizer gestureRecognizer, MotionEvent event) {
        // by default, don't handle gesture
        return false;
    }

    public PapyrusImage getCachedImageNamed(String imageName) {
        return getResourceLoader().cachedImageNamed(imageName, isLandscape());
    }

    /**
     * default-color wins over default-image. A color builds an image at once, while the image is
     * loaded and cached if needed.
     */
    public PapyrusImage getDefaultImage() {
        PapyrusImage defaultImage = null;
        defaultImage = imageWithColorForProperty("default-color");

        if (defaultImage == null) {
            defaultImage = imageForProperty("default-image", false);
        }

        return defaultImage;
    }

    /**
     * Returns the single default image repeated count times, or null when there is no default
     * image. When count is 0, an empty list is returned even without a default.
     */
    public ArrayList<PapyrusImage> getDefaultImagesForCount(int count) {
        ArrayList<PapyrusImage> result = new ArrayList<PapyrusImage>(count);
        PapyrusImage defaultImage = getDefaultImage();

        if (defaultImage != null) {
            BKArrayList.addObjectForCount(result, defaultImage, count);
        }

        if (result.size() == count) {
            return result;
        } else {
            return null;
        }
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    /**
     * Black at alpha 128 of 255, which is about 50% opacity.
     */
    public int getDimColor() {
        return Color.argb(128, 0, 0, 0);
    }

    /**
     * The nearest PapyrusBookView ancestor if there is one; otherwise the root view, cast to
     * ViewGroup.
     */
    public ViewGroup getHostView() {
        PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant(this);
        if (bookView != null) {
            return bookView;
        }
        return (ViewGroup)getRootView();
    }

    public String getIdentifier() {
        return mObject.getIdentifier();
    }

    /**
     * Images fetched from a URL without a given name are cached under the MD5 of the full URL
     * string, so equal URLs share one cache entry.
     */
    protected String getImageCacheNameForURL(Uri url) {
        return BKString.md5String(url.toString());
    }

    /**
     * All or nothing: the list keeps the order of the names, but a single missing image makes the
     * result null.
     */
    public ArrayList<PapyrusImage> getImageListForNames(ArrayList<String> imageNames, boolean cachedOnly) {
        ArrayList<PapyrusImage> result = new ArrayList<PapyrusImage>(imageNames.size());

        for (String name : imageNames) {
            PapyrusImage image = getImageNamed(name, cachedOnly);
            if (image != null) {
                result.add(image);
            }
        }

        if (result.size() == imageNames.size()) {
            return result;
        } else {
            return null;
        }
    }

    /**
     * The cache is checked first. On a miss, unless cachedOnly is set, the image is loaded and
     * then cached under the same name and orientation, so later calls with cachedOnly=true find
     * it.
     */
    public PapyrusImage getImageNamed(String imageName, boolean cachedOnly) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        PapyrusImage result = resourceLoader.cachedImageNamed(imageName, isLandscape());

        if (result == null && !cachedOnly) {
            result = resourceLoader.loadImageNamed(imageName, isLandscape());
            if (result != null) {
                resourceLoader.cacheImageForName(result, imageName, isLandscape());
            }
        }

        return result;
    }

    /**
     * Builds count numbered names from the template and extension, starting at 1. Example: with
     * template "page" and extension "png", a count of 3 gives page_1.png, page_2.png and
     * page_3.png.
     */
    public ArrayList<String> getImageNamesForName(String imageName, int count) {
        ArrayList<String> result = new ArrayList<String>(count);
        String imageExt = BKString.getPathExtension(imageName);
        String template = BKString.getStringByDeletingPathExtension(imageName);

        for (int i = 0; i < count; i++) {
            String localizedName = String.format("%s_%d.%s", template, i + 1, imageExt);
            result.add(localizedName);
        }

        return result;
    }

    /**
     * For each axis, the max-x or max-y property is resolved as a length, or the current origin is
     * used when the property is unset. getMinPointWithHelper follows the same rule.
     */
    protected Point getMaxPointWithHelper(PapyrusObjectHelper helper) {
        float x = 0.0f;
        float y = 0.0f;

        if (valueForProperty("max-x", null) != null) {
            x = helper.resolveLengthForProperty("max-x");
        } else {
            x = getOrigin().x;
        }

        if (valueForProperty("max-y", null) != null) {
            y = helper.resolveLengthForProperty("max-y");
        } else {
            y = getOrigin().y;
        }

        return new Point(x, y);
    }

    /**
     * Always portrait-shaped, whatever the current orientation: the shorter screen side is the
     * width. Example: a 1920x1080 screen gives 1080x1920.
     */
    public Size getMaximizeSize() {
        Size screenSize = BaseKit.getScreenSize();
        float width = Math.min(screenSize.width, screenSize.height);
        float height = Math.max(screenSize.width, screenSize.height);
        return new Size(width, height);
    }

    protected Point getMinPointWithHelper(PapyrusObjectHelper helper) {
        float x = 0.0f;
        float y = 0.0f;

        if (valueForProperty("min-x", null) != null) {
            x = helper.resolveLengthForProperty("min-x");
        } else {
            x = getOrigin().x;
        }

        if (valueForProperty("min-y", null) != null) {
            y = helper.resolveLengthForProperty("min-y");
        } else {
            y = getOrigin().y;
        }

        return new Point(x, y);
    }

    /**
     * The delegate may name a modifier per property. null means the object's plain value is used.
     */
    public String getModifierForProperty(String propertyName) {
        String result = null;

        if (mDelegate != null) {
            result = mDelegate.objectViewGetModifierForProperty(this, propertyName);
        }

        return result;
    }

    public PapyrusObject getObject() {
        return mObject;
    }

    public View getOwner() {
        return mOwner;
    }

    /**
     * Like getImageNamed, except that a freshly loaded image has its drawable made resizable
     * before it is cached. A cache hit is returned as is, whichever method put it there.
     */
    public PapyrusImage getResizableImageNamed(String imageName) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        PapyrusImage result = resourceLoader.cachedImageNamed(imageName, isLandscape());

        if (result == null) {
            result = resourceLoader.loadImageNamed(imageName, isLandscape());
            if (result != null) {
                result.setDrawable(ImageUtils.getResizableImage(result.getDrawable()));
                resourceLoader.cacheImageForName(result, imageName, isLandscape());
            }
        }

        return result;
    }

    public PapyrusResourceLoader getResourceLoader() {
        return mResourceLoader;
    }

    public float getRotate() {
        return mRotate;
    }

    /**
     * Prefers the state-key property, then a non-empty object identifier, and returns null when
     * neither exists.
     */
    public String getStateKey() {
        String stateKey = valueForProperty("state-key", null);

        if (stateKey != null) {
            return stateKey;
        } else if (mObject.getIdentifier().length() > 0) {
            return mObject.getIdentifier();
        }

        return null;
    }

    public HashMap<String,Object> getStateParams() {
        return null;
    }

    public String getTheme() {
        return mTheme;
    }

    public PapyrusImage getThumbnailImageNamed(String imageName, Size thumbnailSize) {
        return getResourceLoader().loadThumbnailImageNamed(imageName, isLandscape(), thumbnailSize);
    }

    /**
     * Fully expanded "value" property. It is what #_ and group lookups in
     * getValueForQualifiedIdentifier insert.
     */
    public String getValue() {
        return valueForProperty("value");
    }

    /**
     * "id:prop" reads a property from the view with that identifier. Any other text is tried as a
     * view identifier, whose value is used, and then as a group name, where the first member with
     * a non-empty value wins. Example: "quiz:score" reads property score of view quiz. Anything
     * that is not found gives "".
     */
    protected String getValueForQualifiedIdentifier(String qualifiedIdentifier) {
        String value = "";
        ArrayList<String> elements = BKString.getComponentsSeparatedByString(qualifiedIdentifier, ":");

        // Exactly two parts are needed, so "a:b:c" is looked up whole as an identifier. Trimming
        // happens only in this two-part form.
        if (elements.size() == 2) {
            PapyrusObjectView objectView = mDelegate.objectViewGetObjectViewForIdentifier(this, elements.get(0).trim());
            if (objectView != null) {
                value = objectView.valueForProperty(elements.get(1).trim());
            } else {
                value = "";
            }
        } else {
            PapyrusObjectView objectView = mDelegate.objectViewGetObjectViewForIdentifier(this, qualifiedIdentifier);
            if (objectView != null) {
                value = objectView.getValue();
            } else {
                ArrayList<PapyrusObjectView> objectViews = BKArrayList.safeArray(mDelegate.objectViewGetObjectViewsForGroup(this, qualifiedIdentifier));

                for (PapyrusObjectView groupView : objectViews) {
                    if (groupView.getValue().length() > 0) {
                        value = groupView.getValue();
                        break;
                    }
                }
            }
        }

        return value;
    }

    public BKGeometry.BKGravity gravityForProperty(String propertyName, BKGeometry.BKGravity defaultValue) {
        BKGeometry.BKGravity gravity = defaultValue;
        String value = valueForProperty(propertyName, null);

        if (value != null) {
            gravity = PapyrusObject.gravityForValue(value);
        }

        return gravity;
    }

    public PapyrusObject.PapyrusGutterAlignment gutterAlignmentForProperty(String propertyName, PapyrusObject.PapyrusGutterAlignment defaultValue) {
        PapyrusObject.PapyrusGutterAlignment gutterAlignment = defaultValue;
        String value = valueForProperty(propertyName, null);

        if (value != null) {
            gutterAlignment = PapyrusObject.gutterAlignmentForValue(value);
        }

        return gutterAlignment;
    }

    /**
     * The base view never consumes the back button.
     */
    @Override
    public boolean handleBackPressed() {
        return false;
    }

    public boolean hasActionWhenTouched() {
        return valueForProperty("action-when-touched", null) != null;
    }

    public boolean hasScriptWhenTouched() {
        return valueForProperty("script-when-touched", null) != null;
    }

    /**
     * Identifiers with no matching view are skipped. showObjectViewsForIdentifiers works the same
     * way.
     */
    public void hideObjectViewsForIdentifiers(ArrayList<String> identifiers) {
        for (String identifier : identifiers) {
            BKView objectView = mDelegate.objectViewGetObjectViewForIdentifier(this, identifier);
            if (objectView != null) {
                objectView.setHidden(true);
            }
        }
    }

    public void hideSectionsForIdentifiers(ArrayList<String> identifiers) {
        for (String identifier : identifiers) {
            mDelegate.objectViewHideSectionForIdentifier(this, identifier);
        }
    }

    public PapyrusImage imageForProperty(String propertyName, boolean cachedOnly) {
        PapyrusImage image = null;
        String value = valueForProperty(propertyName, null);

        if (value != null) {
            image = getImageNamed(value, cachedOnly);
        }

        return image;
    }

    /**
     * Builds a solid-color image from the property. Nothing is loaded or cached.
     */
    public PapyrusImage imageWithColorForProperty(String propertyName) {
        PapyrusImage image = null;
        String value = valueForProperty(propertyName, null);

        if (value != null) {
            int color = PapyrusObject.colorForValue(value);
            ColorDrawable drawable = new ColorDrawable(color);
            image = new PapyrusImage(drawable, 1.0f);
        }

        return image;
    }

    public int indicatorStyleForProperty(String propertyName, int defaultValue) {
        int indicatorStyle = defaultValue;
        String value = valueForProperty(propertyName, null);

        if (value != null) {
            indicatorStyle = PapyrusObject.indicatorStyleForValue(value);
        }

        return indicatorStyle;
    }

    /**
     * Creates the deferred queue and the scroll origin that later methods depend on. The
     * transparent background is the default that content-background-color can replace in
     * setObject.
     */
    @Override
    protected void initAttributes() {
        super.initAttributes();

        mDeferredOperations = new ArrayList<Runnable>();
        mLastScrollOffset = new Point(0.0f, 0.0f);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public int intValueForProperty(String propertyName, int defaultValue) {
        int result = defaultValue;
        String value = valueForProperty(propertyName, null);

        if (value != null) {
            result = PapyrusObject.intForValue(value);
        }

        return result;
    }

    /**
     * The base view never matches an object; subclasses override this.
     */
    public boolean isEqualToObject(PapyrusObject object) {
        // do nothing
        return false;
    }

    public boolean isImageDownloadable() {
        String value = valueForProperty("image-downloadable");
        return value != null && value.equals("yes");
    }

    public boolean isLandscape() {
        return mIsLandscape;
    }

    /**
     * In the base view isRightAnswer is false and isWrongAnswer is true, so a plain view always
     * counts as a wrong answer in meetsCondition.
     */
    public boolean isRightAnswer() {
        return false;
    }

    public boolean isWrongAnswer() {
        return true;
    }

    public BKLineBreakMode lineBreakModeForProperty(String propertyName, BKLineBreakMode defaultValue) {
        BKLineBreakMode lineBreakMode = defaultValue;
        String value = valueForProperty(propertyName, null);

        if (value != null) {
            lineBreakMode = PapyrusObject.lineBreakModeForValue(value);
        }

        return lineBreakMode;
    }

    public void loadImageAtURL(final Uri url, String imageName, final RunBlock block) {
        final PapyrusResourceLoader resourceLoader = getResourceLoader();
        // The cache name is either the given name or the MD5 of the URL. The saved file name below
        // takes this name and swaps its extension for jpg.
        final String finalName = (imageName == null) ? getImageCacheNameForURL(url) : imageName;
        // This memory lookup passes no orientation, unlike getImageNamed.
        PapyrusImage result = getResourceLoader().cachedImageNamed(finalName);

        if (result == null) {
            String fileName = BKString.getStringByAppendingPathExtension(BKString.getStringByDeletingPathExtension(finalName), "jpg");
            final String savedName = fileName;
            final boolean shouldAvoidCaching = avoidsImageCaching();

            addOperation(new Runnable() {
                @Override
                public void run() {
                    // First tries the saved jpg through the normal loader. A hit is also cached
                    // under the jpg name and orientation by getImageNamed.
                    PapyrusImage result = getImageNamed(savedName, false);

                    if (result != null) {
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // A disk hit is cached under finalName and delivered on the main
                                // thread. On this path the block runs only when the file was
                                // found.
                                resourceLoader.cacheImageForName(result, finalName);
                                block.run(result);
                            }
                        });
                        return;
                    }

                    // On a disk miss the URL is downloaded. The callback runs on whatever thread
                    // the shared loader uses, and block is called even when the download fails,
                    // with null.
                    BKImageLoader.getSharedLoader().loadImageAtURL(url, new RunBlock() {
                        @Override
                        public void run(Object argument) {
                            BitmapDrawable drawable = (BitmapDrawable)argument;
                            PapyrusImage result = null;

                            if (drawable != null) {
                                result = new PapyrusImage(drawable, 1.0f);
                            }

                            if (result != null) {
                                // The JPEG write is queued as its own operation under the registry
                                // base path, so the next call finds it in the disk step above.
                                // avoids-image-caching skips only this write; the memory cache
                                // below is still filled.
                                if (!shouldAvoidCaching) {
                                    Runnable block = new Runnable() {
                                        @Override
                                        public void run() {
                                            String fileName = BKString.getStringByAppendingPathComponent(resourceLoader.getImageRegistry().getBasePath(), savedName);
                                            ImageUtils.writeImageToFile(drawable.getBitmap(), fileName, Bitmap.CompressFormat.JPEG);
                                        }
                                    };
                                    addOperation(block);
                                }
                                resourceLoader.cacheImageForName(result, finalName);
                            }

                            block.run(result);
                        }
                    });
                }
            });
        } else {
            block.run(result);
        }
    }

    /**
     * A cached image is delivered at once, on the caller's thread. Otherwise an operation loads
     * it, and on failure downloads and loads it again, and a success is delivered on the main
     * thread. If every step fails, block is never called.
     */
    public void loadImageForName(final String name, final RunBlock block) {
        PapyrusImage image = getImageNamed(name, true);

        if (image == null) {
            addOperation(new Runnable() {
                @Override
                public void run() {
                    PapyrusImage image = getImageNamed(name, false);

                    if (image == null) {
                        if (downloadImageNamed(name)) {
                            image = getImageNamed(name, false);
                        }
                    }

                    if (image != null) {
                        final PapyrusImage finalImage = image;

                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                block.run(finalImage);
                            }
                        });
                    }
                }
            });
        } else {
            block.run(image);
        }
    }

    /**
     * An unset property means block is never called.
     */
    public void loadImageForProperty(String propertyName, final RunBlock block) {
        String value = valueForProperty(propertyName, null);

        if (value != null) {
            loadImageForName(value, new RunBlock() {
                @Override
                public void run(Object argument) {
                    PapyrusImage image = (PapyrusImage)argument;
                    block.run(image);
                }
            });
        }
    }

    /**
     * Each slot starts as null and the block fires when no null is left. An empty list, or any
     * image that never arrives, means block never runs. When every image is cached, it fires
     * during the last loadImageForName call.
     */
    public void loadImageListForNames(ArrayList<String> names, final RunBlock block) {
        final ArrayList<PapyrusImage> images = new ArrayList<PapyrusImage>();
        for (int i = 0; i < names.size(); i++) {
            images.add(null);
        }

        for (int i = 0; i < names.size(); i++) {
            final int imageIndex = i;
            loadImageForName(names.get(i), new RunBlock() {
                @Override
                public void run(Object argument) {
                    PapyrusImage image = (PapyrusImage)argument;

                    images.set(imageIndex, image);

                    if (!images.contains(null)) {
                        block.run(images);
                    }
                }
            });
        }
    }

    /**
     * Parsing runs as an operation, and block is called from that operation, not moved to the main
     * thread, and only when the parser returns data.
     */
    public void loadXmlDataAtURL(final Uri url, final HashMap<String,String> environment, final RunBlock block) {
        addOperation(new Runnable() {
            @Override
            public void run() {
                final HashMap<String,Object> data = (HashMap<String,Object>) BKXmlParser.parseContentsOfURL(url, environment);

                if (data != null) {
                    block.run(data);
                }
            }
        });
    }

    /**
     * Needs exactly language_country. "en_US" gives Locale("en", "US"), while "en" or "zh_Hant_TW"
     * gives null.
     */
    public Locale localeForProperty(String propertyName) {
        Locale locale = null;
        String value = valueForProperty(propertyName, null);

        if (value != null) {
            String[] tokens = value.split("_");
            if (tokens.length == 2) {
                locale = new Locale(tokens[0], tokens[1]);
            }
        }

        return locale;
    }

    /**
     * Only the "answer" condition can pass; "none" (the default) and any other condition give
     * false.
     */
    public boolean meetsCondition() {
        String condition = valueForProperty("condition", "none");

        if (condition.equals("answer")) {
            String answer = valueForProperty("answer", "right");
            String groupName = valueForProperty("group", null);

            // With a group, every member must match the wanted answer, so an empty group passes.
            // Without a group, an object property makes it pass; otherwise this view's own answer
            // decides.
            if (groupName != null) {
                ArrayList<PapyrusObjectView> objectViews = mDelegate.objectViewGetObjectViewsForGroup(this, groupName);

                if (answer.equals("wrong")) {
                    for (PapyrusObjectView objectView : objectViews) {
                        if (!objectView.isWrongAnswer()) {
                            return false;
                        }
                    }
                    return true;
                } else {
                    for (PapyrusObjectView objectView : objectViews) {
                        if (!objectView.isRightAnswer()) {
                            return false;
                        }
                    }
                    return true;
                }
            } else if (valueForProperty("object", null) != null) {
                return true;
            } else if (answer.equals("wrong")) {
                return isWrongAnswer();
            } else {
                return isRightAnswer();
            }
        }
        
        return false;
    }

    public BKGeometry.BKOrientation orientationForProperty(String propertyName, BKGeometry.BKOrientation defaultValue) {
        BKGeometry.BKOrientation orientation = defaultValue;
        String value = valueForProperty(propertyName, null);

        if (value != null) {
            orientation = PapyrusObject.orientationForValue(value);
        }

        return orientation;
    }

    /**
     * Returns an empty map rather than null when the property is unset; otherwise
     * BKString.toParams parses the text.
     */
    public HashMap<String,Object> paramsForProperty(String propertyName) {
        String paramsString = valueForProperty(propertyName, null);
        HashMap<String,Object> result = new HashMap<String,Object>();

        if (paramsString != null) {
            result = BKString.toParams(paramsString);
        }

        return result;
    }

    /**
     * Supported names: property, show (with optional toggle), hide, reset, wait, wait-done and
     * script. Any other name is ignored here so that subclasses can extend the list.
     */
    public void performAction(final String actionName, PapyrusActionParams actionParams) {
        if (actionName.equals("property")) {
            setProperties(actionParams.paramsForProperty("properties"));
        } else if (actionName.equals("show")) {
            // With toggle, a visible view is hidden; a hidden view, or a call without toggle, is
            // shown.
            if (actionParams.boolValueForProperty("toggle", false) && !isHidden()) {
                setHidden(true);
            } else {
                setHidden(false);
            }
        } else if (actionName.equals("hide")) {
            setHidden(true);
        } else if (actionName.equals("reset")) {
            resetStateParams();
        } else if (actionName.equals("wait")) {
            startActivityIndicator();
        } else if (actionName.equals("wait-done")) {
            stopActivityIndicator();
        } else if (actionName.equals("script")) {
            String funcName = actionParams.valueForProperty("script");
            if (funcName != null) {
                String funcParams = actionParams.valueForProperty("form");
                mDelegate.objectViewDidRequestToPerformScript(this, funcName, funcParams);
            }
        }
    }

    /**
     * Uses the same action and params scheme as the lifecycle hooks, keyed on the -when-touched
     * properties.
     */
    public void performActionWhenTouched() {
        String actionName = valueForProperty("action-when-touched", null);

        if (actionName != null) {
            HashMap<String,Object> params = paramsForProperty("params-when-touched");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            mDelegate.objectViewDidFireAction(this, actionName, actionParams);
        }
    }

    public void performScriptWhenTouched() {
        String scriptName = valueForProperty("script-when-touched", null);

        if (scriptName != null) {
            String funcParams = valueForProperty("form-when-touched", null);
            mDelegate.objectViewDidRequestToPerformScript(this, scriptName, funcParams);
        }
    }

    /**
     * Unlike most getters, this reads the one-argument valueForProperty and checks for empty text
     * itself. An unset or empty value keeps the default.
     */
    public Point pointForValue(String propertyName, Point defaultValue) {
        String value = valueForProperty(propertyName);
        Point point = defaultValue;

        if (value != null && value.length() > 0) {
            point = PapyrusObject.pointForValue(value);
        }

        return point;
    }

    public Range rangeForProperty(String propertyName, Range defaultValue) {
        String value = valueForProperty(propertyName, null);
        Range range = defaultValue;

        if (value != null) {
            range = PapyrusObject.rangeForValue(value);
        }

        return range;
    }

    /**
     * The delegate's modifier chooses a variant of the property. No #{...} expansion happens here.
     */
    public String rawValueForProperty(String propertyName) {
        String modifier = getModifierForProperty(propertyName);
        String value;

        if (modifier != null) {
            value = mObject.valueForPropertyWithModifier(propertyName, modifier);
        } else {
            value = mObject.valueForProperty(propertyName);
        }

        return value;
    }

    public Rect rectForProperty(String propertyName, Rect defaultValue) {
        String value = valueForProperty(propertyName, null);
        Rect rect = defaultValue;

        if (value != null) {
            rect = PapyrusObject.rectForValue(value);
        }

        return rect;
    }

    /**
     * releaseImage and retainImage do nothing without a loader; retainImage returns its argument
     * so the call can be chained.
     */
    public void releaseImage(PapyrusImage image) {
        if (image != null && getResourceLoader() != null) {
            getResourceLoader().releaseImage(image);
        }
    }

    public void reloadData() {
        // do nothing
    }

    public boolean reloadsWhenAppear() {
        return boolValueForProperty("reloads-when-appear", false);
    }

    /**
     * Swaps the object and applies its frame as given, without the rounding of
     * getFrameRectForObject. Appearance set in setObject is not applied again.
     */
    public void replaceObject(PapyrusObject object) {
        mObject = object;
        setFrame(object.getFrame());
    }

    public void resetStateParams() {
        // do nothing
    }

    public PapyrusImage resizableImageForProperty(String propertyName) {
        PapyrusImage image = null;
        String value = valueForProperty(propertyName, null);

        if (value != null) {
            image = getResizableImageNamed(value);
        }

        return image;
    }

    public void restoreState() {
        if (mDelegate != null) {
            mDelegate.objectViewDidRequestToRestoreState(this);
        }
    }

    /**
     * Only an activated, suspended view resumes. Like activate(), it flushes queued operations to
     * the delegate before running the resume hooks.
     */
    public void resume() {
        if (mActivated && mSuspended) {
            for (Runnable runnable : mDeferredOperations) {
                mDelegate.objectViewAddOperation(this, runnable);
            }
            mDeferredOperations.clear();
            mSuspended = false;
            didResume();
        }
    }

    public PapyrusImage retainImage(PapyrusImage image) {
        if (image != null && getResourceLoader() != null) {
            getResourceLoader().retainImage(image);
        }
        return image;
    }

    public void saveState() {
        if (mDelegate != null) {
            mDelegate.objectViewDidRequestToSaveState(this);
        }
    }

    /**
     * The script* methods are the targets of the Bridge. The base view ignores calls and data
     * requests and answers format, value, action and property requests.
     */
    @Override
    public void scriptCallForName(BKScriptContext context, String functionName, ArrayList<Object> arguments, JSValue callback) {
        // do nothing
    }

    @Override
    public Object scriptDataForKey(BKScriptContext context, String dataKey, Object args) {
        // do nothing
        return null;
    }

    @Override
    public String scriptFormatForProperty(BKScriptContext context, String propertyName) {
        // null when the raw format is empty.
        return formatForProperty(propertyName, null);
    }

    @Override
    public void scriptPerformAction(BKScriptContext context, final String action, HashMap<String,Object> params) {
        // Called from the script side. A null params map is replaced by an empty one, and the
        // action runs later on the main thread, where the destroyed check skips views deactivated
        // in the meantime.
        final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(BKHashMap.safeDictionary(params));
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!destroyed()) {
                    performAction(action, actionParams);
                }
            }
        });
    }

    @Override
    public void scriptPropertyWithDataDict(BKScriptContext context, final HashMap<String,Object> dataDict) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A null dictionary from the script is ignored on the main thread rather than
                // passed to setProperties.
                if (!destroyed() && dataDict != null) {
                    setProperties(dataDict);
                }
            }
        });
    }

    @Override
    public String scriptValueForProperty(BKScriptContext context, String propertyName) {
        // A null property name means the view's own value.
        if (propertyName == null) {
            return getValue();
        } else {
            return valueForProperty(propertyName);
        }
    }

    @Override
    public Object scriptViewForKey(BKScriptContext context, String objectIdentifier, String handlerName) {
        // do nothing
        return null;
    }

    public PapyrusObject.PapyrusSelectMode selectModeForProperty(String propertyName, PapyrusObject.PapyrusSelectMode defaultValue) {
        PapyrusObject.PapyrusSelectMode selectMode = defaultValue;
        String value = valueForProperty(propertyName, null);

        if (value != null) {
            selectMode = PapyrusObject.selectModeForValue(value);
        }

        return selectMode;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setFollowsScroll(boolean follows) {
        mFollowsScroll = follows;
    }

    /**
     * Stores the object and then applies its appearance properties in order. The delegate must
     * already be set, because property reads ask it for modifiers and the last two steps ask it
     * for the resource loader and the orientation. Only values that differ from their defaults are
     * applied.
     */
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        mObject = object;

        // handle autoresizing-mode
        int autoresizingMode = autoresizingForProperty("autoresizing", 0);
        // An autoresizing value of 0 is treated as unset, so the view keeps its existing mask.
        if (autoresizingMode != 0) {
            setAutoresizingMask(autoresizingMode);
        }

        // handle content-background-color
        int backgroundColor = colorForProperty("content-background-color", 0);

        // A color of 0 counts as unset, so the transparent default from initAttributes stays.
        if (backgroundColor != 0) {
            setBackgroundColor(backgroundColor);
        }

        // handle content-border-width
        float borderWidth = helper.resolveLengthForProperty("content-border-width");

        if (borderWidth > 0.0f) {
            int borderColor = colorForProperty("content-border-color", Color.BLACK);
            // A positive border thinner than 1 is raised to 1. Example: 0.5 draws 1 pixel. The
            // border color defaults to black.
            setBorderWidth(Math.max(borderWidth, 1.0f));
            setBorderColor(borderColor);
        }

        // handle content-border-radius
        float cornerRadius = helper.resolveLengthForProperty("content-border-radius");

        if (cornerRadius > 0.0f) {
            setCornerRadius(cornerRadius);
        }

        // handle hidden
        if (boolValueForProperty("hidden", false)) {
            setHidden(true);
        }

        // handle alpha
        float alpha = helper.floatValueForProperty("alpha", Float.MIN_VALUE);
        // Float.MIN_VALUE (the smallest positive float) marks an unset alpha, so an explicit 0 is
        // still applied.
        if (alpha != Float.MIN_VALUE) {
            setAlpha(alpha);
        }

        Size size = getBounds().size();

        // A frame rounded to 0x0 hides the view, whatever the hidden property says.
        if (size.equals(new Size(0, 0))) {
            setHidden(true);
        }

        // handle rotate
        float rotate = helper.floatValueForProperty("rotate", 0.0f);
        if (rotate != 0.0f) {
            setRotate(rotate);
        }

        // handle ignore-touches
        boolean ignoreTouches = boolValueForProperty("ignore-touches", false);

        // The ignore-touches property can only disable touch handling; it never enables it.
        if (isUserInteractionEnabled() && ignoreTouches) {
            setUserInteractionEnabled(false);
        }

        // handle follows-scroll
        mFollowsScroll = boolValueForProperty("follows-scroll", false);
        // The bounds are computed now, from the creation frame, so a later move does not change
        // the clamp range.
        if (mFollowsScroll) {
            mMaxPoint = getMaxPointWithHelper(helper);
            mMinPoint = getMinPointWithHelper(helper);
        }

        // handle fits-when-loading
        mFitsWhenLoading = boolValueForProperty("fits-when-loading", false);

        // handle saves-state
        mSavesState = boolValueForProperty("saves-state", false);

        // initialize resourceLoader
        mResourceLoader = mDelegate.getResourceLoaderForObjectView(this);

        // determine whether or not the device is in landscape mode
        mIsLandscape = mDelegate.objectViewIsInLandscape(this);
    }

    public void setOwner(View owner) {
        mOwner = owner;
    }

    /**
     * Unknown keys are ignored. Values are read as strings, so numbers arrive as text and are
     * converted here.
     */
    public void setProperties(HashMap<String,Object> properties) {
        for (String key : properties.keySet()) {
            String value = BKHashMap.getStringForKey(properties, key);

            if (key.equals("content-background-color")) {
                setBackgroundColor(PapyrusObject.colorForValue(value));
            } else if (key.equals("alpha")) {
                setAlpha(BKString.getFloatValue(value));
            } else if (key.equals("scale")) {
                float scale = BKString.getFloatValue(value);
                // The transform becomes a pure scale with no rotation part; mRotate keeps its old
                // value.
                setTransform(AffineTransform.makeScale(scale, scale));
            }
        }
    }

    /**
     * Degrees are converted to radians; for example 90 gives about 1.5708.
     */
    public void setRotate(float degrees) {
        mRotate = degrees;
        setTransform(AffineTransform.makeRotation(degrees * (float)Math.PI / 180));
    }

    public void setStateParams(HashMap<String,Object> params) {
        // do nothing
    }

    /**
     * Stores the theme before calling the subclass hook, so getTheme() already returns it inside
     * didChangeTheme.
     */
    public void setTheme(String theme) {
        mTheme = theme;
        didChangeTheme(theme);
    }

    public void showObjectViewsForIdentifiers(ArrayList<String> identifiers) {
        for (String identifier : identifiers) {
            BKView objectView = mDelegate.objectViewGetObjectViewForIdentifier(this, identifier);
            if (objectView != null) {
                objectView.setHidden(false);
            }
        }
    }

    public void showSectionsForIdentifiers(ArrayList<String> identifiers) {
        for (String identifier : identifiers) {
            mDelegate.objectViewShowSectionForIdentifier(this, identifier);
        }
    }

    public Size sizeForProperty(String propertyName, Size defaultValue) {
        String value = valueForProperty(propertyName, null);
        Size size = defaultValue;

        if (value != null) {
            size = PapyrusObject.sizeForValue(value);
        }

        return size;
    }

    /**
     * The progress bar style is used when the indicator property is unset.
     */
    public void startActivityIndicator() {
        int style = indicatorStyleForProperty("indicator", android.R.attr.progressBarStyleSmallInverse);
        startActivityIndicatorWithStyle(style);
    }

    /**
     * Only an activated view that is not already suspended runs didSuspend.
     */
    public void suspend() {
        if (mActivated && !mSuspended) {
            mSuspended = true;
            didSuspend();
        }
    }

    public boolean suspended() {
        return mSuspended;
    }

    public BKTextAlignment textAlignmentForProperty(String propertyName, BKTextAlignment defaultValue) {
        BKTextAlignment textAlignment = defaultValue;
        String value = valueForProperty(propertyName, null);

        if (value != null) {
            textAlignment = PapyrusObject.textAlignmentForValue(value);
        }

        return textAlignment;
    }

    public PapyrusImage thumbnailImageForProperty(String propertyName, Size thumbnailSize) {
        PapyrusImage result = null;
        String value = valueForProperty(propertyName, null);

        if (value != null) {
            result = getThumbnailImageNamed(value, thumbnailSize);
        }

        return result;
    }

    /**
     * 0 when the property is unset; otherwise BKString parses the text.
     */
    public long timeIntervalForProperty(String propertyName) {
        long result = 0;
        String value = valueForProperty(propertyName, null);

        if (value != null) {
            result = BKString.toTimeInterval(value);
        }

        return result;
    }

    public void unfreeze() {
        if (mDelegate != null) {
            mDelegate.objectViewDidRequestToUnfreeze(this);
        }
    }

    public void updateStatus() {
    }

    /**
     * Values that expand to empty text are dropped, so the result may be shorter than the list of
     * names. The order of the names is kept.
     */
    public ArrayList<String> valuesForProperties(ArrayList<String> propertyNames) {
        ArrayList<String> result = new ArrayList<String>();

        for (String propertyName : propertyNames) {
            String value = valueForProperty(propertyName);

            if (value.length() > 0) {
                result.add(value);
            }
        }

        return result;
    }

    /**
     * A comma-separated property is split and trimmed, and empty items are dropped. Example: "a,
     * b,,c " gives [a, b, c]. An unset property gives null, while one made only of commas gives an
     * empty list.
     */
    public ArrayList<String> valuesForProperty(String propertyName) {
        ArrayList<String> result = null;
        String value = valueForProperty(propertyName, null);

        if (value != null) {
            result = new ArrayList<String>();
            String[] tokens = value.split(",");
            for (String token : tokens) {
                token = token.trim();
                if (token.length() > 0) {
                    result.add(token);
                }
            }
        }

        return result;
    }

    /**
     * Reads the raw value and expands every #{...} reference, then #_, then turns \" into a plain
     * quote.
     */
    public String valueForProperty(String propertyName) {
        String valueForProperty = rawValueForProperty(propertyName);
        String pattern = "\\#\\{([^#\\}]+)\\}";
        String result = valueForProperty;
        String qualifiedIdentifier;

        // substitute each #{identifier} with the value of the referenced object view
        while ((qualifiedIdentifier = BKString.searchStringWithPattern(result, pattern, 1)) != null) {
            // The pattern captures the text between #{ and }, which may contain neither # nor }.
            // Example: "Score: #{quiz:total}" asks getValueForQualifiedIdentifier for
            // "quiz:total".
            String qualifiedValue = getValueForQualifiedIdentifier(qualifiedIdentifier);
            // Every copy of the same reference is replaced at once, and the loop searches again,
            // so references that appear in substituted text are expanded on later passes.
            result = result.replace(String.format("#{%s}", qualifiedIdentifier), qualifiedValue);
        }

        if (result.contains("#_")) {
            // #_ stands for this view's own value, which is expanded in full.
            result = result.replace("#_", getValue());
        }

        return result.replace("\\\"", "\"");
    }

    public String getDataPathWithName(String fileName) {
        return getResourceLoader().getDataPathWithName(fileName);
    }

    public String getDataPathWithName(String baseName, String extension) {
        return getResourceLoader().getDataPathWithName(baseName, extension);
    }

    public String getResourcePathWithName(String fileName) {
        return getResourceLoader().getResourcePathWithName(fileName);
    }

    public String getResourcePathWithName(String baseName, String extension) {
        return getResourceLoader().getResourcePathWithName(baseName, extension);
    }

    /**
     * Returns a path from the resource loader for the property's text, or null when the property
     * is unset.
     */
    public String filePathForProperty(String propertyName) {
        String result = null;
        String value = valueForProperty(propertyName, null);

        if (value != null) {
            result = getResourcePathWithName(value);
        }

        return result;
    }

    /**
     * null when the property is unset or the loader finds no path; otherwise a file URL for that
     * path.
     */
    public Uri fileURLForProperty(String propertyName) {
        Uri result = null;
        String value = valueForProperty(propertyName, null);

        if (value != null) {
            String filePath = getResourcePathWithName(value);

            if (filePath != null) {
                result = URLUtils.getFileURLWithPath(filePath);
            }
        }

        return result;
    }

    /**
     * The default extension goes to the loader together with the name, which decides how to use
     * it.
     */
    public String filePathForProperty(String propertyName, String defaultExtension) {
        String result = null;
        String value = valueForProperty(propertyName, null);

        if (value != null) {
            result = getResourcePathWithName(value, defaultExtension);
        }

        return result;
    }

    public Uri fileURLForProperty(String propertyName, String defaultExtension) {
        Uri result = null;
        String value = valueForProperty(propertyName, null);

        if (value != null) {
            String filePath = getResourcePathWithName(value, defaultExtension);

            if (filePath != null) {
                result = URLUtils.getFileURLWithPath(filePath);
            }
        }

        return result;
    }

    /**
     * Text that expands to empty counts as unset. Example: "#{x}" where x has no value gives
     * defaultValue. Almost every typed getter depends on this rule.
     */
    public String valueForProperty(String propertyName, String defaultValue) {
        String result = defaultValue;
        String value = valueForProperty(propertyName);

        if (value != null && value.length() > 0) {
            result = value;
        }

        return result;
    }

    /**
     * null when the property is unset or empty; otherwise the text is parsed as a URL.
     */
    public Uri URLForProperty(String propertyName) {
        Uri result = null;
        String value = valueForProperty(propertyName, null);

        if (value != null) {
            result = URLUtils.getURLWithString(value);
        }

        return result;
    }
}
