/*
 * Wraps an Android WebView in a frame-based view API. Callers position it with setFrame,
 * setOrigin, setCenter, setBounds or sizeToFit. Each of these calls layout() at once, keeps the
 * requested rectangle in mFrameToChange so getFrame reflects it before the next layout pass, and
 * stores matching BKView.BKLayoutParams for the parent. onLayout then adopts the real rectangle as
 * mFrame and clears the pending one. Background colour, border and corner radius share one
 * GradientDrawable rebuilt from the stored fields. A private WebViewClient tracks loading state
 * and passes page events and URL decisions to the Delegate, turning "web:" URLs into commands.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class BKWebView extends VideoEnabledWebView implements BKScrollViewBase
{
    public interface Delegate extends BKScrollView.Delegate
    {
        /**
         * Return true to let the WebView load the URL; the client inverts this, so false cancels
         * the navigation.
         */
        public boolean webViewShouldStartLoadWithURL(BKWebView webView, Uri uri);
        public void webViewDidStartLoad(BKWebView webView);
        public void webViewDidFinishLoad(BKWebView webView);
        public void webViewDidFailLoadWithError(BKWebView webView, int errorCode);
        /**
         * Receives "web:" scheme links: the URL host becomes the command and the query string
         * becomes the params map.
         */
        public void webViewDidRequestToCommand(BKWebView webView, String command, HashMap<String, Object> params);
    }

    /**
     * Last rectangle applied by onLayout, or the one given at construction; the frame setters use
     * its origin and size as the current geometry.
     */
    private Rect mFrame;
    /**
     * Rectangle requested through changeLayout that onLayout has not applied yet; getFrame prefers
     * it while it is non-null.
     */
    private Rect mFrameToChange;
    /**
     * Set by onSizeChanged, which Android runs inside layout() before onLayout, so onLayout can
     * tell whether this pass changed the size.
     */
    private boolean mSizeChanged;
    /**
     * Stays false until the one-shot global layout listener has run the first layoutSubviews;
     * until then onLayout does not call layoutSubviews itself.
     */
    private boolean mGlobalLayout;
    /**
     * When false, onTouchEvent drops every touch.
     */
    private boolean mUserInteractionEnabled;
    private float mCornerRadius;
    private float mBorderWidth;
    private int mBorderColor;
    private int mBackgroundColor;
    private Delegate mDelegate;
    /**
     * True between onPageStarted and onPageFinished of the client.
     */
    private boolean mLoading;

    /**
     * Starts with a zero frame and no BKLayoutParams, so getAutoresizingMask returns 0 until
     * params are set.
     */
    public BKWebView(Context context)
    {
        super(context);

        mFrame = new Rect(0, 0, 0, 0);
        mUserInteractionEnabled = true;

        // Installs the BKWebViewClient; there are no XML attributes to pass here.
        onCreateView(null);
        enableGlobalLayout();
        // Programmatic constructors run these hooks directly, because Android calls
        // onFinishInflate only for views inflated from XML.
        initAttributes();
        initSubviews();
    }

    public BKWebView(Context context, Rect frame)
    {
        super(context);

        mFrame = frame;
        mUserInteractionEnabled = true;

        // Gives the parent a BKLayoutParams built from the same frame, so the first layout pass
        // places the view there.
        this.setLayoutParams(new BKView.BKLayoutParams(mFrame));
        onCreateView(null);
        enableGlobalLayout();
        initAttributes();
        initSubviews();
    }

    public BKWebView(Context context, AttributeSet attrs)
    {
        super(context ,attrs);

        // Reads android:layout_x/y/width/height so getFrame returns a useful value before the
        // first layout.
        mFrame = getLayoutFrame(context, attrs);
        mUserInteractionEnabled = true;

        this.setLayoutParams(new BKView.BKLayoutParams(getContext(), attrs));
        // enableGlobalLayout, initAttributes and initSubviews are left to onFinishInflate, which
        // runs once inflation has finished.
        onCreateView(attrs);
    }

    public BKWebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        mFrame = getLayoutFrame(context, attrs);
        mUserInteractionEnabled = true;

        this.setLayoutParams(new BKView.BKLayoutParams(getContext(), attrs));
        onCreateView(attrs);
    }

    /**
     * Takes edge coordinates but stores origin and size, e.g. changeLayout(10, 20, 110, 70)
     * records (10, 20, 100, 50) and lays out at once.
     */
    private void changeLayout(int x, int y, int x2, int y2)
    {
        mFrameToChange = new Rect(x, y, x2 - x, y2 - y);
        layout(x, y, x2, y2);
    }

    // Keeps the autoresizing mask of the current layout params, if any.
    protected void setLayoutParams(Rect frame)
    {
        BKView.BKLayoutParams params = new BKView.BKLayoutParams(frame);
        if (getLayoutParams() instanceof BKView.BKLayoutParams) {
            params.autoresizingMask = ((BKView.BKLayoutParams)getLayoutParams()).autoresizingMask;
        }
        setLayoutParams(params);
    }

    // Keeps the autoresizing mask of the current layout params, if any.
    protected void setLayoutParams(Point origin, Size size)
    {
        BKView.BKLayoutParams params = new BKView.BKLayoutParams(origin, size);
        if (getLayoutParams() instanceof BKView.BKLayoutParams) {
            params.autoresizingMask = ((BKView.BKLayoutParams)getLayoutParams()).autoresizingMask;
        }
        setLayoutParams(params);
    }

    /**
     * Rebuilds a single rectangle drawable from the colour, radius and border fields, so any one
     * setter can change one property without losing the others.
     */
    private void reloadBackgroundDrawable()
    {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(mBackgroundColor);
        if (mCornerRadius > 0) {
            drawable.setCornerRadius(mCornerRadius);
        }
        // The stroke is at least 1 pixel and truncated to int, e.g. a width of 0.5 becomes 1 and
        // 2.7 becomes 2; a transparent border colour draws no stroke.
        if (mBorderWidth > 0 && mBorderColor != Color.TRANSPARENT) {
            drawable.setStroke((int)Math.max(mBorderWidth, 1), mBorderColor);
        }
        setBackground(drawable);
    }

    public void loadUrl(Uri url)
    {
        loadUrl(url.toString());
    }

    public void loadUrl(Uri url, HashMap<String, String> additionalHttpHeaders)
    {
        loadUrl(url.toString(), additionalHttpHeaders);
    }

    /**
     * Hook that subclasses can override; onAttachedToWindow and onDetachedFromWindow both call it.
     */
    protected void didMoveToSuperview()
    {
    }

    /**
     * The listener removes itself on its first callback, so layoutSubviews runs exactly once from
     * here and later calls come from onLayout.
     */
    protected void enableGlobalLayout()
    {
        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver vto = getViewTreeObserver();
                vto.removeOnGlobalLayoutListener(this);
                layoutSubviews();
                mGlobalLayout = true;
            }
        });
    }

    public void evaluateJavascript(String javaScript)
    {
        evaluateJavascript(javaScript, null);
    }

    /**
     * Returns 0 when the current params are not BKLayoutParams, including when there are none.
     */
    public int getAutoresizingMask()
    {
        if (getLayoutParams() instanceof BKView.BKLayoutParams) {
            return ((BKView.BKLayoutParams)getLayoutParams()).autoresizingMask;
        } else {
            return 0;
        }
    }

    public int getBorderColor()
    {
        return mBorderColor;
    }

    public float getBorderWidth()
    {
        return mBorderWidth;
    }

    @Override
    public Rect getBounds()
    {
        // Origin is always (0, 0); only the frame's size is kept.
        return new Rect(getFrame().size());
    }

    @Override
    public Point getCenter()
    {
        Rect frame = getFrame();
        // Centre of the current frame, e.g. frame (10, 20, 100, 50) gives (60, 45).
        float x = frame.x + frame.width / 2;
        float y = frame.y + frame.height / 2;
        return new Point(x, y);
    }

    @Override
    public Point getContentOffset()
    {
        return new Point(0, 0);
    }

    /**
     * The width is the view's width; the height is WebView.getContentHeight scaled by the view's
     * vertical scale.
     */
    @Override
    public Size getContentSize()
    {
        Rect bounds = getBounds();
        return new Size(bounds.width, getContentHeight() * getScaleY());
    }

    public float getCornerRadius()
    {
        return mCornerRadius;
    }

    @Override
    public Rect getFrame()
    {
        // Workaround: Set the changed layout for the getFrame()/getBounds()/getCenter(),
        // since getLeft()/getTop() doesn't return the changed value.

        return (mFrameToChange != null) ? mFrameToChange : mFrame;
    }

    /**
     * Reads the frame from XML layout attributes; on any exception the result is a zero rectangle.
     */
    protected Rect getLayoutFrame(Context context, AttributeSet attrs)
    {
        try {
            TypedArray a = context.obtainStyledAttributes(attrs, AppResourceIds.styleable.BKView_Layout);
            float x = a.getDimensionPixelOffset(AppResourceIds.styleable.BKView_Layout_android_layout_x, 0);
            float y = a.getDimensionPixelOffset(AppResourceIds.styleable.BKView_Layout_android_layout_y, 0);
            // match_parent and wrap_content come back from getLayoutDimension as negative
            // constants, so those sizes count as 0 instead of being read as pixel offsets.
            float width = a.getLayoutDimension(AppResourceIds.styleable.BKView_Layout_android_layout_width, 0) < 0 ? 0 : a.getDimensionPixelOffset(AppResourceIds.styleable.BKView_Layout_android_layout_width, 0);
            float height = a.getLayoutDimension(AppResourceIds.styleable.BKView_Layout_android_layout_height, 0) < 0 ? 0 : a.getDimensionPixelOffset(AppResourceIds.styleable.BKView_Layout_android_layout_height, 0);
            a.recycle();
            return new Rect(x, y, width, height);
        }
        catch (Exception e) {
            return new Rect(0, 0, 0, 0);
        }
    }

    @Override
    public Point getOrigin()
    {
        Rect frame = getFrame();
        return new Point(frame.x, frame.y);
    }

    @Override
    public Size getSizeThatFits()
    {
        // Returns the current frame size, so sizeToFit keeps the size it already has.
        return getFrame().size();
    }

    @Override
    public AffineTransform getTransform()
    {
        // Returns identity whenever BKAnimator is not ready to animate.
        return (BKAnimator.isReadyToAnimate()) ? BKAnimator.getTransform(this) : AffineTransform.identity();
    }

    @Override
    public float getZoomScale()
    {
        return 1.0f;
    }

    @Override
    public boolean handleBackPressed()
    {
        return false;
    }

    protected void initAttributes()
    {
    }

    protected void initSubviews()
    {
    }

    @Override
    public boolean isDecelerating()
    {
        return false;
    }

    /**
     * A visibility recorded by setHidden in BKView.sVisibilities takes precedence over the live
     * visibility, so setAlpha(0) alone does not count as hidden once an entry exists.
     */
    @Override
    public boolean isHidden()
    {
        int visibility = getVisibility();
        if (BKView.sVisibilities.containsKey(this)) {
            visibility = BKView.sVisibilities.get(this);
        }
        return (visibility != View.VISIBLE);
    }

    public boolean isLoading()
    {
        return mLoading;
    }

    @Override
    public boolean isPagingEnabled()
    {
        return false;
    }

    public boolean isUserInteractionEnabled()
    {
        return mUserInteractionEnabled;
    }

    protected void layoutSubviews()
    {
    }

    /**
     * Loads the string as UTF-8 text/html, resolving relative links against baseUrl, with no
     * history URL.
     */
    public void loadHtmlString(String html, String baseUrl)
    {
        loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
    }

    /**
     * Goes through the Uri overload so the request's header fields are sent with the load.
     */
    public void loadRequest(URLRequest urlRequest)
    {
        loadUrl(Uri.parse(urlRequest.getURL().toString()), urlRequest.getAllHTTPHeaderField());
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        didMoveToSuperview();
    }

    /**
     * Subclasses overriding this must keep the client installation or they lose loading state and
     * all delegate callbacks.
     */
    protected void onCreateView(AttributeSet attrs)
    {
        setWebViewClient(new BKWebViewClient());
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        didMoveToSuperview();
    }

    @Override
    protected void onFinishInflate()
    {
        // Subclasses get onInflateView first, before the global layout listener and the init
        // hooks.
        super.onFinishInflate();
        onInflateView();

        enableGlobalLayout();
        initAttributes();
        initSubviews();
    }

    protected void onInflateView()
    {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        // Computed from the previous mFrame before it is replaced below.
        Size sizeDiff = new Size(0, 0);
        sizeDiff.width = (float)(right - left) - mFrame.width;
        sizeDiff.height = (float)(bottom - top) - mFrame.height;

        // Workaround: Set the frame for the getFrame()/getBounds()/getCenter(),
        // since getLeft()/getTop() doesn't return the changed value.

        mFrame = new Rect(left, top, (float)(right - left), (float)(bottom - top));
        // Clearing the pending frame makes getFrame return the rectangle actually applied.
        mFrameToChange = null;

        // The first layoutSubviews call belongs to the global layout listener; after that, only
        // passes that changed the size lay out again.
        if (mSizeChanged && mGlobalLayout) {
            layoutSubviews();
        }

        // Reset each pass so a later layout at the same size does not call layoutSubviews again.
        mSizeChanged = false;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);

        if (mDelegate != null) {
            // Reported through the scroll delegate; getContentOffset still returns (0, 0).
            mDelegate.scrollViewDidScroll(this);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        mSizeChanged = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returning false leaves the touch unconsumed so it can reach the parent instead of the
        // page.
        if (!mUserInteractionEnabled) {
            return mUserInteractionEnabled;
        }
        else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean reachesToBottom()
    {
        return false;
    }

    @Override
    public boolean reachesToPage()
    {
        return false;
    }

    @Override
    public boolean reachesToTop()
    {
        return false;
    }

    @Override
    public void release()
    {
    }

    public void removeFromSuperview()
    {
        // Does nothing when the view has no parent.
        ViewGroup parentView = (ViewGroup)getParent();
        if (parentView != null) {
            parentView.removeView(this);
        }
    }

    @Override
    public void setAlpha(float alpha)
    {
        // Without a ready animator, alpha 0 makes the view INVISIBLE, and a positive alpha
        // restores the visibility recorded by setHidden, or VISIBLE when none was recorded.
        super.setAlpha(alpha);

        if (BKAnimator.isReadyToAnimate()) {
            BKAnimator.setAlpha(this, alpha);
        }
        else {
            if (alpha > 0) {
                int visibility = BKView.sVisibilities.containsKey(this) ? BKView.sVisibilities.get(this) : View.VISIBLE;
                setVisibility(visibility);
            }
            else {
                setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setAutoresizingMask(int autoresizingMask)
    {
        // Installs zero-frame BKLayoutParams first so the mask has somewhere to live.
        if (!(getLayoutParams() instanceof BKView.BKLayoutParams)) {
            setLayoutParams(new BKView.BKLayoutParams(new Rect(0, 0, 0, 0)));
        }
        ((BKView.BKLayoutParams)getLayoutParams()).autoresizingMask = autoresizingMask;
    }

    @Override
    public void setBackgroundColor(int backgroundColor)
    {
        mBackgroundColor = backgroundColor;
        // With a border or rounded corners the colour has to go through the drawable; otherwise
        // the plain colour is enough.
        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        } else {
            super.setBackgroundColor(backgroundColor);
        }
    }

    public void setBorderColor(int borderColor)
    {
        // Only stored while neither border nor radius is active; the next reloadBackgroundDrawable
        // picks it up.
        mBorderColor = borderColor;
        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        }
    }

    public void setBorderWidth(float borderWidth)
    {
        float oldBorderWidth = mBorderWidth;
        mBorderWidth = borderWidth;
        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        } else if (oldBorderWidth > 0) {
            super.setBackgroundColor(mBackgroundColor);
        }
    }

    @Override
    public void setBounds(Rect bounds)
    {
        // Only the size of bounds is used; the frame's origin stays, e.g. frame (10, 20, 100, 50)
        // with bounds size 40×30 gives layout(10, 20, 50, 50).
        Rect frame = getFrame();
        changeLayout((int)frame.x, (int)frame.y, (int)(frame.x + bounds.width), (int)(frame.y + bounds.height));
        setLayoutParams(getOrigin(), bounds.size());

        if (BKAnimator.isReadyToAnimate()) {
            BKAnimator.setBounds(this, bounds);
        }
    }

    @Override
    public void setCenter(Point center)
    {
        Rect frame = getFrame();
        // Centres the current size on the point, e.g. centre (60, 45) with size 100×50 gives
        // layout(10, 20, 110, 70); fractional values are truncated.
        changeLayout((int)(center.x - frame.width / 2),
                (int)(center.y - frame.height / 2),
                (int)(center.x + frame.width / 2),
                (int)(center.y + frame.height / 2));

        setLayoutParams(new Point((int)(center.x - frame.width / 2), (int)(center.y - frame.height / 2)), frame.size());
        if (BKAnimator.isReadyToAnimate()) {
            BKAnimator.setCenter(this, center);
        }
    }

    public void setCornerRadius(float cornerRadius)
    {
        mCornerRadius = cornerRadius;
        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        }
    }

    public void setDelegate(Delegate delegate)
    {
        mDelegate = delegate;
    }

    @Override
    public void setFrame(Rect frame)
    {
        // Coordinates are truncated to int, e.g. frame (10.7, 20, 100, 50) lays out at (10, 20,
        // 110, 70).
        changeLayout((int)frame.x,
                (int)frame.y,
                (int)(frame.x + frame.width),
                (int)(frame.y + frame.height));

        setLayoutParams(frame);
        if (BKAnimator.isReadyToAnimate()) {
            BKAnimator.setFrame(this, frame);
        }
    }

    @Override
    public void setHidden(boolean hidden)
    {
        // Records the visibility so that setAlpha and isHidden can use the requested state later.
        setVisibility((hidden) ? View.INVISIBLE : View.VISIBLE);
        BKView.sVisibilities.put(this, getVisibility());
    }

    @Override
    public void setOrigin(Point origin)
    {
        Rect frame = getFrame();
        changeLayout((int)origin.x,
                (int)origin.y,
                (int)(origin.x + frame.width),
                (int)(origin.y + frame.height));

        setLayoutParams(origin, mFrame.size());
        if (BKAnimator.isReadyToAnimate()) {
            BKAnimator.setOrigin(this, origin);
        }
    }

    @Override
    public void setTransform(AffineTransform transform)
    {
        // Does nothing when BKAnimator is not ready.
        if (BKAnimator.isReadyToAnimate()) {
            BKAnimator.setTransform(this, transform);
        }
    }

    public void setUserInteractionEnabled(boolean userInteractionEnabled)
    {
        mUserInteractionEnabled = userInteractionEnabled;
    }

    @Override
    public void sizeToFit()
    {
        Size size = getSizeThatFits();
        Rect frame = getFrame();
        changeLayout((int)frame.x, (int)frame.y, (int)(frame.x + size.width), (int)(frame.y + size.height));
        setLayoutParams(new Point((int)frame.x, (int)frame.y), size);
    }

    /**
     * Inner client that reads and writes the outer view's mLoading and mDelegate.
     */
    private class BKWebViewClient extends WebViewClient
    {
        @Override
        public void onPageFinished(WebView webView, String url)
        {
            super.onPageFinished(webView, url);

            mLoading = false;
            if (mDelegate != null) {
                mDelegate.webViewDidFinishLoad(BKWebView.this);
            }
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favIcon)
        {
            super.onPageStarted(webView, url, favIcon);

            mLoading = true;
            if (mDelegate != null) {
                mDelegate.webViewDidStartLoad(BKWebView.this);
            }
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(webView, errorCode, description, failingUrl);

            if (mDelegate != null) {
                mDelegate.webViewDidFailLoadWithError(BKWebView.this, errorCode);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url)
        {
            if (mDelegate != null) {
                Uri uri = Uri.parse(url);
                if (uri.getScheme().equals("web")) {
                    mDelegate.webViewDidRequestToCommand(BKWebView.this, uri.getHost(), URLUtils.parseParams(uri.getQuery()));
                    return true;
                }
                else {
                    // Negated because WebViewClient treats true as "override", meaning do not
                    // load.
                    return !mDelegate.webViewShouldStartLoadWithURL(BKWebView.this, uri);
                }
            }
            else {
                // With no delegate, the default decision applies.
                return super.shouldOverrideUrlLoading(webView, url);
            }
        }
    }
}
