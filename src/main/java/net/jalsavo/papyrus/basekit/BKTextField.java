/*
 * An EditText that offers a frame-based view API. It keeps its own frame rectangle, applies frame,
 * origin, center and bounds changes by calling layout directly and rewriting BKLayoutParams, and
 * forwards the same values to BKAnimator when it is ready to animate. Built from code, it runs its
 * init hooks from the constructor; inflated from XML, it reads its frame and font from attributes
 * and runs the hooks from onFinishInflate. A one-shot global layout listener calls layoutSubviews
 * once, and after that onLayout calls it again only when the size has changed. Visibility set
 * through setHidden is recorded in BKView.sVisibilities so that later alpha changes can restore
 * it.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import net.jalsavo.papyrus.PapyrusFont;
import net.jalsavo.papyrus.PapyrusFontFactory;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.sbml.Font;
import net.jalsavo.papyrus.sbml.FontSpec;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class BKTextField extends EditText implements BKViewBase {

    /**
     * Frame seen by the last onLayout, as x, y, width and height. It starts empty.
     */
    private Rect mFrame = new Rect(0,0,0,0);
    /**
     * Frame requested by changeLayout but not yet confirmed by onLayout. While it is non-null,
     * getFrame reports it instead of mFrame.
     */
    private Rect mFrameToChange;

    private PapyrusFont mFont;

    private boolean mUserInteractionEnabled = true;

    /**
     * Set by onSizeChanged and cleared at the end of every onLayout, so it only marks a size
     * change within the current layout pass.
     */
    private boolean mSizeChanged;
    /**
     * Becomes true after the first global layout callback. Until then, onLayout does not call
     * layoutSubviews.
     */
    private boolean mGlobalLayout;

    /**
     * Code-built field with an empty frame. No BKLayoutParams are set here, so getAutoresizingMask
     * returns 0 until params are assigned.
     */
    public BKTextField(Context context) {
        super(context);
        onCreateView(null);
        enableGlobalLayout();
        initAttributes();
        initSubviews();
    }

    public BKTextField(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The frame is read from the layout attributes before the layout params are built from the
        // same attributes.
        mFrame = getLayoutFrame(context, attrs);
        setLayoutParams(new BKView.BKLayoutParams(getContext(), attrs));
        // The init hooks are not run here. onFinishInflate runs them once inflation completes.
        onCreateView(attrs);
    }

    public BKTextField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mFrame = getLayoutFrame(context, attrs);
        setLayoutParams(new BKView.BKLayoutParams(getContext(), attrs));
        onCreateView(attrs);
    }

    public BKTextField(Context context, Rect frame) {
        super(context);
        mFrame = frame;
        setLayoutParams(new BKView.BKLayoutParams(mFrame));
        onCreateView(null);
        enableGlobalLayout();
        initAttributes();
        initSubviews();
    }

    private void changeLayout(int l, int t, int r, int b) {
        // Converts edges to a frame: l=10, t=20, r=110, b=60 gives Rect(10, 20, 100, 40). Storing
        // it first lets getFrame report the target before onLayout confirms it.
        mFrameToChange = new Rect(l, t, r-l, b-t);
        layout(l, t, r, b);
    }

    ///////////////////////////////////////////////////////////////
    // BKViewBase
    ///////////////////////////////////////////////////////////////

    protected void setLayoutParams(Rect frame) {
        // The new params replace the old ones, so the autoresizing mask is copied over to survive
        // the change.
        BKView.BKLayoutParams lp = new BKView.BKLayoutParams(frame);
        if(getLayoutParams() instanceof BKView.BKLayoutParams) {
            lp.autoresizingMask = ((BKView.BKLayoutParams)getLayoutParams()).autoresizingMask;
        }
        setLayoutParams(lp);
    }

    protected void setLayoutParams(Point origin, Size size) {
        BKView.BKLayoutParams lp = new BKView.BKLayoutParams(origin, size);
        if(getLayoutParams() instanceof BKView.BKLayoutParams) {
            lp.autoresizingMask = ((BKView.BKLayoutParams)getLayoutParams()).autoresizingMask;
        }
        setLayoutParams(lp);
    }

    /**
     * Reads layout_x, layout_y, layout_width and layout_height in pixels. A width or height given
     * as match_parent or wrap_content has a negative layout dimension and becomes 0. Any exception
     * yields an empty rect.
     */
    protected Rect getLayoutFrame(Context appContext, AttributeSet attrs) {
        try {
            float x, y, w, h;
            TypedArray a;
            a = appContext.obtainStyledAttributes(attrs, R.styleable.BKView_Layout);
            x = a.getDimensionPixelOffset(R.styleable.BKView_Layout_android_layout_x, 0);
            y = a.getDimensionPixelOffset(R.styleable.BKView_Layout_android_layout_y, 0);
            w = a.getLayoutDimension(R.styleable.BKView_Layout_android_layout_width, 0) < 0 ? 0 : a.getDimensionPixelOffset(R.styleable.BKView_Layout_android_layout_width, 0);
            h = a.getLayoutDimension(R.styleable.BKView_Layout_android_layout_height, 0) < 0 ? 0 : a.getDimensionPixelOffset(R.styleable.BKView_Layout_android_layout_height, 0);
            a.recycle();
            return new Rect(x, y, w, h);
        }
        catch(Exception e) {
            return new Rect(0,0,0,0);
        }
    }

    protected void onCreateView(AttributeSet attrs) {
        // Defaults apply when attrs is null or an attribute is absent.
        String fontName = "monospace";
        float fontSize = 14;
        if(attrs != null) {
            String s;
            if((s = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "fontName")) != null)
                fontName = s;
            if((s = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "textSize")) != null)
                fontSize = Float.parseFloat(s.replace("pt", ""));
        }
        // The size is divided by 15 before the FontSpec is built: 15 becomes 1.0 and the default
        // 14 becomes about 0.933.
        FontSpec fontSpec = new FontSpec(fontName, fontSize / 15.0f, Font.WEIGHT_NORMAL, 0, false);
        PapyrusFont font = (PapyrusFont)PapyrusFontFactory.getInstance().createFont(fontSpec);
        setFont(font);
    }

    protected void enableGlobalLayout() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself before doing any work, so this callback runs only
                // once per call to enableGlobalLayout.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                layoutSubviews();
                mGlobalLayout = true;
            }
        });
    }

    /**
     * The four empty hooks are for subclasses. onInflateView runs only when inflated, then
     * initAttributes and initSubviews run. layoutSubviews runs on the first global layout and
     * after later size changes.
     */
    protected void initAttributes() {;
    }

    protected void initSubviews() {;
    }

    protected void onInflateView() {;
    }

    protected void layoutSubviews() {;
    }

    ///////////////////////////////////////////////////////////////
    // M E T H O D S
    ///////////////////////////////////////////////////////////////

    public boolean becomeFirstResponder() {
        return BKView.becomeFirstResponder(this);
    }

    public boolean resignFirstResponder() {
        return BKView.resignFirstResponder(this);
    }

    public void removeFromSuperview() {
        // The cast assumes any parent is a ViewGroup. With no parent, nothing happens.
        ViewGroup p = (ViewGroup)getParent();
        if(p != null) {
            p.removeView(this);
        }
    }

    /**
     * Called on both attach and detach, so an override cannot tell which happened without checking
     * getParent or isAttachedToWindow.
     */
    protected void didMoveToSuperview() {;
    }

    public void release() {;
    }

    public boolean handleBackPressed() {
        return false;
    }

    /**
     * Reflection runs on every Enter ACTION_DOWN, key repeats included. getMethod finds only
     * public methods whose single parameter is declared exactly as View. The argument is the field
     * that received the key.
     */
    public static void setEnterKeyAction(final View view, BKTextField textField, final String action) {
        textField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Calls the public method named action on view, passing this field; if it is
                // missing or throws, the error is logged.
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    if(keyCode == KeyEvent.KEYCODE_ENTER) {
                        try {
                            view.getClass().getMethod(action, View.class).invoke(view, v);
                        }
                        catch(Exception e) {
                            Log.w("BKTextField", "Enter key action failed: " + action, e);
                        }
                    }
                }
                // Returning false leaves the key unconsumed, so the EditText still handles Enter
                // after the action runs.
                return false;
            }
        });
    }

    /**
     * Fires from onTextChanged on every edit, including programmatic setText. The method lookup is
     * repeated on each change.
     */
    public static void setTextChangeAction(final View view, final BKTextField sender, final String action) {
        sender.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {;
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // The target method must be public and take exactly one View parameter. The
                    // sender field is passed as the argument.
                    view.getClass().getMethod(action, View.class).invoke(view, sender);
                }
                catch(Exception e) {
                    Log.w("BKTextField", "Text change action failed: " + action, e);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
                ;
            }
        });
    }

    public static void setEnterKeyAction(View view, Object tag, String action) {
        // Searches view and its subtree by tag, and the same view receives the action. A missing
        // tag does nothing, and a match that is not a BKTextField throws ClassCastException.
        BKTextField textField = (BKTextField)view.findViewWithTag(tag);
        if(textField != null) {
            setEnterKeyAction(view, textField, action);
        }
    }

    public static void setTextChangeAction(View view, Object tag, String action) {
        BKTextField textField = (BKTextField)view.findViewWithTag(tag);
        if(textField != null) {
            setTextChangeAction(view, textField, action);
        }
    }

    ///////////////////////////////////////////////////////////////
    // Initialization
    ///////////////////////////////////////////////////////////////

    @Override
    protected void onFinishInflate() {
        // Inflated fields run their hooks here, in the same order as the code-built constructors:
        // inflate hook, global layout listener, attributes, subviews.
        super.onFinishInflate();
        onInflateView();
        enableGlobalLayout();
        initAttributes();
        initSubviews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        didMoveToSuperview();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        didMoveToSuperview();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // onLayout reads and clears this flag.
        mSizeChanged = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Size diff = new Size(0, 0);
        float w = right - left;
        float h = bottom - top;
        diff.width = w - mFrame.width;
        diff.height = h - mFrame.height;
        // The real laid-out frame replaces mFrame, and clearing mFrameToChange makes getFrame
        // report it from now on.
        mFrame = new Rect(left, top, w, h);
        mFrameToChange = null;
        // A pure move, or any layout before the first global layout, skips layoutSubviews.
        if(mSizeChanged && mGlobalLayout) {
            layoutSubviews();
        }
        mSizeChanged = false;
    }

    ///////////////////////////////////////////////////////////////
    // O B J E C T   C O N T R O L
    ///////////////////////////////////////////////////////////////

    @Override
    public boolean isHidden() {
        int visibility = getVisibility();
        // The recorded visibility wins over the current one, because setAlpha(0) sets INVISIBLE
        // without updating the map. GONE also counts as hidden.
        if(BKView.sVisibilities.containsKey(this)) {
            visibility = BKView.sVisibilities.get(this);
        }
        return (visibility == VISIBLE) == false;
    }

    @Override
    public void setHidden(boolean hidden) {
        setVisibility(hidden ? INVISIBLE : VISIBLE);
        // Records the visibility so that setAlpha with a positive value can restore it rather than
        // forcing VISIBLE.
        BKView.sVisibilities.put(this, getVisibility());
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        if(BKAnimator.isReadyToAnimate()) {
            BKAnimator.setAlpha(this, alpha);
        }
        else {
            // Without the animator, alpha 0 or below makes the view INVISIBLE. A positive alpha
            // restores the recorded visibility, or VISIBLE if none is recorded. So after
            // setHidden(true), setAlpha(1) leaves the field invisible.
            if(alpha > 0) {
                int visibility = VISIBLE;
                if(BKView.sVisibilities.containsKey(this)) {
                    visibility = BKView.sVisibilities.get(this);
                }
                setVisibility(visibility);
            }
            else {
                setVisibility(INVISIBLE);
            }
        }
    }

    @Override
    public void setOrigin(Point origin) {
        Rect f = getFrame();
        // Moves while keeping the current frame size: origin (5, 5) with a 100x40 frame lays out
        // at 5, 5, 105, 45.
        changeLayout((int)(origin.x), (int)(origin.y), (int)(origin.x+f.width), (int)(origin.y+f.height));
        setLayoutParams(origin, mFrame.size());
        if(BKAnimator.isReadyToAnimate()) {
            BKAnimator.setOrigin(this, origin);
        }
    }

    @Override
    public void setCenter(Point center) {
        Rect f = getFrame();
        float x, y, w, h;
        // Center (50, 50) with a 20x10 frame gives x=40, y=45, w=60, h=55. Here w and h hold the
        // right and bottom edges, and every value is truncated to int.
        x = (int)(center.x-f.width/2.0f);
        y = (int)(center.y-f.height/2.0f);
        w = (int)(center.x+f.width/2.0f);
        h = (int)(center.y+f.height/2.0f);
        changeLayout((int)x, (int)y, (int)w, (int)h);
        setLayoutParams(new Point(x,y), f.size());
        if(BKAnimator.isReadyToAnimate()) {
            BKAnimator.setCenter(this, center);
        }
    }

    @Override
    public void setFrame(Rect frame) {
        float x, y, w, h;
        x = frame.x;
        y = frame.y;
        // w and h are the right and bottom edges, not sizes.
        w = frame.x+frame.width;
        h = frame.y+frame.height;
        changeLayout((int)x, (int)y, (int)w, (int)h);
        setLayoutParams(frame);
        if(BKAnimator.isReadyToAnimate()) {
            BKAnimator.setFrame(this, frame);
        }
    }

    @Override
    public void setBounds(Rect bounds) {
        Rect f = getFrame();
        // Only the width and height of bounds are used. The origin stays at the current frame's x
        // and y.
        changeLayout((int)f.x, (int)f.y, (int)(f.x+bounds.width), (int)(f.y+bounds.height));
        setLayoutParams(getOrigin(), bounds.size());
        if(BKAnimator.isReadyToAnimate()) {
            BKAnimator.setBounds(this, bounds);
        }
    }

    public void setUserInteractionEnabled(boolean userInteractionEnabled) {
        // Only stored. In this class it is read only by isUserInteractionEnabled.
        mUserInteractionEnabled = userInteractionEnabled;
    }

    @Override
    public void setTransform(AffineTransform transform) {
        // Only forwards to the animator. getTransform always reports identity regardless.
        if(BKAnimator.isReadyToAnimate()) {
            BKAnimator.setTransform(this, transform);
        }
    }

    @Override
    public Rect getFrame() {
        // Prefers the pending frame, so reads made right after a setter see the new values.
        return (mFrameToChange != null) ? mFrameToChange : mFrame;
    }

    @Override
    public Point getOrigin() {
        Rect f = getFrame();
        return new Point(f.x, f.y);
    }

    @Override
    public Point getCenter() {
        Rect f = getFrame();
        return new Point(f.x+f.width/2.0f, f.y+f.height/2.0f);
    }

    @Override
    public Rect getBounds() {
        // Built from the frame's size alone, dropping its x and y.
        return new Rect(getFrame().size());
    }

    @Override
    public AffineTransform getTransform() {
        return AffineTransform.identity();
    }

    public void setAutoresizingMask(int autoresizingMask) {
        // Installs empty-frame params when the current ones are not BKLayoutParams, so the mask
        // always has somewhere to live.
        if(!(getLayoutParams() instanceof BKView.BKLayoutParams)) {
            setLayoutParams(new BKView.BKLayoutParams(new Rect(0,0,0,0)));
        }
        ((BKView.BKLayoutParams)getLayoutParams()).autoresizingMask = autoresizingMask;
    }

    public int getAutoresizingMask() {
        if(getLayoutParams() instanceof BKView.BKLayoutParams) {
            return ((BKView.BKLayoutParams)getLayoutParams()).autoresizingMask;
        }
        return 0;
    }

    public boolean isUserInteractionEnabled() {
        return mUserInteractionEnabled;
    }

    public void sizeToFit() {
        // getSizeThatFits returns the current frame size here, so sizeToFit re-applies the same
        // frame unless a subclass overrides it.
        Size newSize = getSizeThatFits();
        Rect f = getFrame();
        float w, h;
        w = (int)(f.x+newSize.width);
        h = (int)(f.y+newSize.height);
        changeLayout((int) f.x, (int) f.y, (int) w, (int) h);
        setLayoutParams(new Point((int) f.x, (int) f.y), newSize);
    }

    public Size getSizeThatFits() {
        return getFrame().size();
    }

    ///////////////////////////////////////////////////////////////
    // T E X T   V I E W
    ///////////////////////////////////////////////////////////////

    public void setFont(PapyrusFont font) {
        mFont = font;
        // A null font is stored but leaves the typeface and text size unchanged.
        if (mFont != null) {
            setTypeface(mFont.getTypeface());
            // The paint's text size is in pixels. It is truncated to int, converted to dp and
            // applied in DIP units.
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplayUtils.PX2DP((int)mFont.getPaint().getTextSize()));
        }
    }

    public PapyrusFont getFont() {
        return mFont;
    }

    public BKView.BKTextAlignment getTextAlignment2() {
        int align = getTextAlignment();
        // Any alignment other than text start or text end, including the default gravity mode,
        // reports Center.
        if(align == TEXT_ALIGNMENT_TEXT_START) {
            return BKView.BKTextAlignment.Left;
        }
        else if(align == TEXT_ALIGNMENT_TEXT_END) {
            return BKView.BKTextAlignment.Right;
        }
        return BKView.BKTextAlignment.Center;
    }

    public void setTextAlignment(BKView.BKTextAlignment textAlignment2) {
        if(textAlignment2 == BKView.BKTextAlignment.Left) {
            setTextAlignment(TEXT_ALIGNMENT_TEXT_START);
        }
        else if(textAlignment2 == BKView.BKTextAlignment.Right) {
            setTextAlignment(TEXT_ALIGNMENT_TEXT_END);
        }
        else {
            setTextAlignment(TEXT_ALIGNMENT_CENTER);
        }
    }

    public void setDisabledTextColor(int disabledTextColor) {
    }

    public void setReturnKeyType(int keyType) {
        // The value goes straight to setImeOptions, replacing any other IME option flags already
        // set.
        setImeOptions(keyType);
    }

    public int getReturnKeyType() {
        return getImeOptions();
    }

    ///////////////////////////////////////////////////////////////
    // B A C K G R O U N D   V I E W
    ///////////////////////////////////////////////////////////////

    private int mBackgroundColor;
    /**
     * Background state that reloadBackgroundDrawable combines into one drawable.
     */
    private float mCornerRadius;
    private float mBorderWidth;
    private int mBorderColor;

    private void reloadBackgroundDrawable() {
        // A new drawable is built on each call. Corners stay square when the radius is 0 or below.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(mBackgroundColor);
        if(mCornerRadius > 0) {
            drawable.setCornerRadius(mCornerRadius);
        }
        if(mBorderWidth > 0 && mBorderColor != Color.TRANSPARENT) {
            // The border needs a positive width and a non-transparent color. Its width is
            // truncated with a minimum of 1, so 0.5 becomes 1 and 2.7 becomes 2.
            drawable.setStroke((int)Math.max(mBorderWidth, 1.0f), mBorderColor);
        }
        setBackground(drawable);
    }

    public void setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
        // A plain color is used only when there is neither a border nor a radius.
        if(mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        }
        else {
            super.setBackgroundColor(backgroundColor);
        }
    }

    public void setCornerRadius(float cornerRadius) {
        mCornerRadius = cornerRadius;
        if(mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        }
    }

    public float getCornerRadius() {
        return mCornerRadius;
    }

    public void setBorderWidth(float borderWidth) {
        float oldBorderWidth = mBorderWidth;
        mBorderWidth = borderWidth;
        if(mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        }
        else if(oldBorderWidth > 0) {
            super.setBackgroundColor(mBackgroundColor);
        }
    }

    public float getBorderWidth() {
        return mBorderWidth;
    }

    public void setBorderColor(int borderColor) {
        mBorderColor = borderColor;
        if(mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        }
    }

    public int getBorderColor() {
        return mBorderColor;
    }
}
