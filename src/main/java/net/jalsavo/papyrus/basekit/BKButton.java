/*
 * Draws a tappable button whose background, image, title and title color are each looked up per
 * control state, and reports a click by calling a named method on a target object through
 * reflection. `onCreateView` fills per-state maps from papyrus-namespace layout attributes, and
 * the setters change them and request a redraw. The touch callbacks keep a pressed flag. That
 * flag, with the enabled, selected and highlighted flags, decides which state key
 * `getObjectForCurrentState` resolves when `onDraw` runs. A touch that ends while still pressed
 * plays the click sound and invokes the action; moving beyond the touch slop clears the pressed
 * flag first.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.lang.reflect.Method;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusFont;
import net.jalsavo.papyrus.PapyrusFontFactory;
import net.jalsavo.papyrus.sbml.Font;
import net.jalsavo.papyrus.sbml.FontSpec;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;

/**
 * Control-state keys add up from normal 0, highlighted 1, disabled 2 and selected 4, so
 * disabled+highlighted is 2+1=3; every per-state getter and setter takes such a key.
 */
public class BKButton extends BKView {

	public BKButton(Context context) {
		super(context);
	}

	public BKButton(Context context, Rect frame) {
		super(context, frame);
	}

	public BKButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BKButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Finds the button by tag under `view` and does nothing if none is found; a found view that is
	 * not a `BKButton` throws `ClassCastException`. `view` itself becomes the target, so the
	 * action method is looked up on its class.
	 */
	public static void setClickAction(View view, String tag, String action) {
		View button = view.findViewWithTag(tag);
		if( button != null ) {
			setClickAction(view, (BKButton) button, action);
		}
	}

	/**
	 * Only stores the pair; the method name is resolved at click time in `invokeAction`, so a bad
	 * name shows up only then as a printed stack trace.
	 */
	public static void setClickAction(Object target, BKButton button, String action) {
		button.addTargetWithAction(target, action);
	}

	@Override
	protected void initAttributes() {
		super.initAttributes();

		// Needed so that `onDraw` is called for this view.
		this.setWillNotDraw(false);

		// Sound Effects을 사용하려면, isSoundEffectsEnabled()의 값이 true이어야 한다.
		this.setSoundEffectsEnabled(true);

		// Pixel distance, scaled for the display, that `touchesMoved` compares against to cancel a
		// press.
		mTouchSlop = ViewConfiguration.get(this.getContext()).getScaledTouchSlop();

		// 기본적으로 활성화 상태로(enabled) 만들어 놓는다.
		mEnabled = true;
	}

	@Override
	protected void onCreateView(AttributeSet attrs) {
		super.onCreateView(attrs);

		// The maps are created here, and every per-state accessor and `onDraw` reads them, so this
		// must run before any of those.
		mTitles = new HashMap<Integer, String>();
		mImages = new HashMap<Integer, Drawable>();
		mBackgrounds = new HashMap<Integer, Drawable>();
		mTitleColors = new HashMap<Integer, Integer>();

		mTextPaint = new TextPaint();
		mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setTextAlign(Paint.Align.CENTER);

		mNumberOfLines = 1;
		mScaleMode = BKContentMode.CENTER;
		mBackgroundScaleMode = BKContentMode.SCALE;
		// Key 0 starts as opaque black, so a title always finds a color through the normal-state
		// fallback unless the `titleColor` attribute below overrides it.
		mTitleColors.put(0, Color.argb(0xFF, 0x00, 0x00, 0x00));

		mContentEdgeInsets = new Side(0, 0, 0, 0);
		mBackgroundEdgeInsets = new Side(0, 0, 0, 0);

		// Defaults used when `attrs` is null or lacks the font attributes.
		String titleFontName = "monospace";
		float titleFontSize = 14;

		if( attrs != null ) {
			// Title Font을 설정한다.
			String fontName = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus",
					"titleFontName");
			if( fontName != null )
				titleFontName = fontName;

			// Title Font Size를 설정한다.
			String titleTextSize = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus",
					"titleTextSize");
			if( titleTextSize != null ) {
				// Only a "pt" suffix is stripped, so "18pt" parses as 18.0, while a value like
				// "18sp" throws `NumberFormatException`.
				titleFontSize = Float.parseFloat( titleTextSize.replace("pt", "") );
			}

			// Title 문자열을 설정한다.
			String title = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "title");
			if( title != null ) {
				// Attributes fill only the single-state keys 0, 1, 4 and 2; the combined keys 3, 5
				// and 6 can be set only through `setTitle` and the other setters.
				mTitles.put(0, title);
			}

			// Highlighted Title 문자열을 설정한다
			title = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "highlightedTitle");
			if( title != null ) {
				mTitles.put(1, title);
			}

			// Selected Title 문자열을 설정한다
			title = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "selectedTitle");
			if( title != null ) {
				mTitles.put(4, title);
			}

			// Disabled Title 문자열을 설정한다
			title = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "disabledTitle");
			if( title != null ) {
				mTitles.put(2, title);
			}

			// Normal Image를 설정한다.
			String image = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "image");
			if(image != null) {
				// A name that `ImageUtils` cannot resolve leaves the slot empty, so drawing falls
				// back to another state's image.
				Drawable dw = ImageUtils.getResourceImageNamed(image);
				if (dw != null)
					mImages.put(0, dw);
			}

			// Highlighted Image를 설정한다.
			image = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus",
					"highlightedImage");
			if(image != null) {
				Drawable dw = ImageUtils.getResourceImageNamed(image);
				if (dw != null)
					mImages.put(1, dw);
			}

			// Selected Image를 설정한다.
			image = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus",
					"selectedImage");
			if(image != null) {
				Drawable dw = ImageUtils.getResourceImageNamed(image);
				if (dw != null)
					mImages.put(4, dw);
			}

			// Disabled Image를 설정한다.
			image = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus",
					"disabledImage");
			if(image != null) {
				Drawable dw = ImageUtils.getResourceImageNamed(image);
				if (dw != null)
					mImages.put(2, dw);
			}

			// Normal Background를 설정한다.
			int resId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus",
					"background", 0);
			// A result of 0 means the attribute is absent, because 0 is the default passed to
			// `getAttributeResourceValue`.
			if( resId != 0 ) {
				Drawable dw = getResources().getDrawable(resId);
				if( dw != null )
					mBackgrounds.put(0, dw);
			}

			// Highlighted Background를 설정한다.
			resId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus",
					"highlightedBackground", 0);
			if( resId != 0 ) {
				Drawable dw = getResources().getDrawable(resId);
				if( dw != null )
					mBackgrounds.put(1, dw);
			}

			// Selected Background를 설정한다.
			resId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus",
					"selectedBackground", 0);
			if( resId != 0 ) {
				Drawable dw = getResources().getDrawable(resId);
				if( dw != null )
					mBackgrounds.put(4, dw);
			}

			// Disabled Background를 설정한다.
			resId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus",
					"disabledBackground", 0);
			if( resId != 0 ) {
				Drawable dw = getResources().getDrawable(resId);
				if( dw != null )
					mBackgrounds.put(2, dw);
			}

			// Normal Title Color를 설정한다.
			String titleColor = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus",
					"titleColor");
			// Replaces the default black stored at key 0 above.
			if( titleColor != null )
				mTitleColors.put(0, ColorUtils.getColorFromString(titleColor));

			// Highlighted Title Color를 설정한다.
			titleColor = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus",
					"highlightedTitleColor");
			if( titleColor != null )
				mTitleColors.put(1, ColorUtils.getColorFromString(titleColor));

			// Selected Title Color를 설정한다.
			titleColor = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus",
					"selectedTitleColor");
			if( titleColor != null )
				mTitleColors.put(4, ColorUtils.getColorFromString(titleColor));

			// Disabled Title Color를 설정한다.
			titleColor = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus",
					"disabledTitleColor");
			if( titleColor != null )
				mTitleColors.put(2, ColorUtils.getColorFromString(titleColor));

			// Title Alignment를 설정한다.
			String alignment = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus",
					"titleAlignment");
			if( alignment != null )
				mTitleAlignment = BKTextAlignment.parseValue(alignment);

			// Scale Mode를 설정한다.
			String contentMode = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus",
					"contentMode");
			if( contentMode != null )
				mScaleMode = BKContentMode.parseValue(contentMode);
		}

		// The parsed size is divided by 15.0 before it goes into the spec, so the default 14
		// becomes about 0.933.
		FontSpec fontSpec = new FontSpec(titleFontName, titleFontSize / 15.0f,
				Font.WEIGHT_NORMAL, 0, false);

		// The cast assumes the factory returns a `PapyrusFont` for this spec.
		mTitleFont = (PapyrusFont) PapyrusFontFactory.getInstance().createFont(fontSpec);
	}

	@Override
	public void release() {
		super.release();

		// The maps are emptied but kept, so setters still work afterwards; drawing then finds no
		// per-state content.
		mTitles.clear();
		mImages.clear();
		mBackgrounds.clear();
		mTitleColors.clear();
	}

	public boolean isActualMode() {
		return mActualMode;
	}

	public void setActualMode(boolean actualMode) {
		mActualMode = actualMode;
	}

	/**
	 * Holds one target and action only; a second call replaces the first.
	 */
	public void addTargetWithAction(Object target, String action) {
		mTarget = target;
		mAction = action;
	}

	public BKTextAlignment getTitleAlignment() {
		return mTitleAlignment;
	}

	public void setTitleAlignment(BKTextAlignment alignment) {
		mTitleAlignment = alignment;
		invalidate();
	}

	public BKLineBreakMode getLineBreakMode() {
		return mLineBreakMode;
	}

	public void setLineBreakMode(BKLineBreakMode lineBreakMode) {
		mLineBreakMode = lineBreakMode;
		invalidate();
	}

	public int getNumberOfLines() {
		return mNumberOfLines;
	}

	public void setNumberOfLines(int numberOfLines) {
		mNumberOfLines = numberOfLines;
		invalidate();
	}

	public BKContentMode getScaleMode() {
		return mScaleMode;
	}

	public void setScaleMode(BKContentMode scaleMode) {
		mScaleMode = scaleMode;
		invalidate();
	}

	// - content edge insets

	public Side getContentEdgeInsets() {
		return mContentEdgeInsets;
	}

	/**
	 * Unlike the scale-mode setters this does not invalidate, so new insets appear at the next
	 * redraw.
	 */
	public void setContentEdgeInsets(Side edgeInsets) {
		mContentEdgeInsets = edgeInsets;
	}

	public BKContentMode getBackgroundScaleMode() {
		return mBackgroundScaleMode;
	}

	public void setBackgroundScaleMode(BKContentMode scaleMode) {
		mBackgroundScaleMode = scaleMode;
		invalidate();
	}

	// - background edge insets

	public Side getBackgroundEdgeInsets() {
		return mBackgroundEdgeInsets;
	}

	public void setBackgroundEdgeInsets(Side edgeInsets) {
		mBackgroundEdgeInsets = edgeInsets;
	}

	// - title

	public String getTitle(int controlState) {
		// Returns only the exact key's entry, or null, with none of the fallback that drawing
		// uses.
		return mTitles.get(controlState);
	}

	public void setTitle(String text, int controlState) {
		mTitles.put(controlState, text);
		invalidate();
	}

	public void setTitleColor(int color, int controlState) {
		mTitleColors.put(controlState, color);
		invalidate();
	}

	public int getTitleColor(int controlState) {
		return mTitleColors.get(controlState);
	}

	public PapyrusFont getTitleFont() {
		return mTitleFont;
	}

	public void setTitleFont(PapyrusFont font) {
		mTitleFont = font;
		invalidate();
	}

	// - image

	public Drawable getImageDrawable(int controlState) {
		return mImages.get(controlState);
	}

	public void setImageDrawable(Drawable dw, int controlState) {
		mImages.put(controlState, dw);
		invalidate();
	}

	// - background image

	public Drawable getBackgroundDrawable(int controlState) {
		return mBackgrounds.get(controlState);
	}

	public void setBackgroundDrawable(Drawable dw, int controlState) {
		mBackgrounds.put(controlState, dw);
		invalidate();
	}

	@Override
	public boolean isEnabled() {
		return mEnabled;
	}

	@Override
	public boolean isSelected() {
		return mSelected;
	}

	public boolean isHighlighted() {
		return mHighlighted;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Keeps its own flag rather than `View`'s and passes it to `setUserInteractionEnabled`, so
		// `isEnabled` reports this field.
		mEnabled = enabled;
		this.setUserInteractionEnabled(enabled);
		this.invalidate();
	}

	@Override
	public void setSelected(boolean selected) {
		mSelected = selected;
		invalidate();
	}

	public void setHighlighted(boolean highlighted) {
		mHighlighted = highlighted;
		invalidate();
	}

	// 상태 키: 0 normal, 1 highlighted, 2 disabled, 3 disabled+highlighted,
	// 4 selected, 5 selected+highlighted, 6 disabled+selected
	private <T> T getObjectForCurrentState(HashMap<Integer, T> map, T defaultValue) {
		// Tries the most specific key for the current flags, then broader ones, and ends at normal
		// (0) and then `defaultValue`. For example, a disabled, selected, unpressed button with
		// only keys 4 and 0 set misses 6 and 2, falls into the selected branch and returns 4.
		T o;

		// 1. 활성화되어 있지 않다면 비활성 상태에서, 타이틀/이미지 등을 찾는다.
		if( !mEnabled ) {
			// A finger that is down (pressed) counts the same as the highlighted flag in every
			// branch.
			if( mPressed || mHighlighted ) {
				o = map.get(3);
				if( o != null )
					return o;

				o = map.get(2);
				if( o != null )
					return o;
			} else if( mSelected ) {
				o = map.get(6);
				if( o != null )
					return o;

				o = map.get(2);
				if( o != null )
					return o;
			} else {
				o = map.get(2);
				if( o != null )
					return o;
			}
		}

		// 2. Selected 상태일 때...
		if( mSelected ) {
			if( mPressed || mHighlighted ) {
				o = map.get(5);
				if( o != null )
					return o;

				o = map.get(1);
				if( o != null )
					return o;

				o = map.get(4);
				if( o != null )
					return o;
			} else {
				o = map.get(4);
				if( o != null )
					return o;

				o = map.get(4);
				if( o != null )
					return o;
			}
		}

		// 3. 타이틀/이미지 등을 차례로 찾는다.
		if( mPressed || mHighlighted ) {
			o = map.get(1);
			if( o != null )
				return o;

			o = map.get(1);
			if( o != null )
				return o;
		}

		// Normal state is the last map lookup; `defaultValue` is returned only when key 0 is empty
		// too.
		o = map.get(0);
		if( o != null )
			return o;

		return defaultValue;
	}

	@Override
	public void touchesBegan(MotionEvent event) {
		// The touch-down point is stored so that `touchesMoved` can measure drift from it.
		mTouchPoint = new Point(event.getX(), event.getY());

		// Set at once, so a move beyond the slop or a cancel within the delay can still clear it.
		mPressed = true;

		// 약간의 시간이 지나면 highlighted 상태로 만들기 위해, delay를 준다.
		BaseKit.performBlockAfterDelay(40, new Runnable() {
			@Override
			public void run() {
				// If the touch has already ended within the 40 ms, `mPressed` is false and this
				// only repaints the normal look.
				invalidate();
			}
		});
	}

	@Override
	public void touchesEnded(MotionEvent event) {
		// Pressed 상태였다면, 터치가 끝났을 때 Click 조건이 성립한 것이다.
		if( mPressed ) {
			// The click fires only if the press survived, meaning no cancel and no move beyond the
			// slop. The sound plays before the action runs.
			playClickSound();
			invokeAction();
		}
		// Cleared after the action, and the redraw then shows the unpressed state.
		mPressed = false;
		invalidate();
	}

	@Override
	public void touchesCancelled(MotionEvent event) {
		mPressed = false;
		invalidate();
	}

	@Override
	public void touchesMoved(MotionEvent event) {
		// Drift is measured from the touch-down point, not from the last move. With a slop of 16,
		// a 20 px drift clears the press, and moving back does not set it again.
		float xd = event.getX() - mTouchPoint.x;
		float yd = event.getY() - mTouchPoint.y;

		// 일정 거리 이상 움직였다면, Pressed 상태를 해제한다.
		if( Math.abs(xd) > mTouchSlop || Math.abs(yd) > mTouchSlop ) {
			mPressed = false;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		String title;
		Drawable dw;

		// 뷰의 사각형 안에, 버튼의 Background를 그린다.
		dw = getObjectForCurrentState(mBackgrounds, null);
		// The background is drawn first, so the title and image paint over it.
		if( dw != null )
			ImageUtils.drawInRect(dw, canvas, getBackgroundBounds(), mBackgroundScaleMode, mActualMode);

		// title, image를 그린다.
		title = getObjectForCurrentState(mTitles, null);
		dw = getObjectForCurrentState(mImages, null);

		// Title이 있을 경우, 타이틀/이미지를 그리고 아니면 이미지만 그려준다.
		if( title != null && title.length() > 0 ) {
			Rect rect = getTitleBounds();
			int color = getObjectForCurrentState(mTitleColors, Color.BLACK);

			// The title font's typeface and size are copied into the shared `TextPaint` on every
			// draw. Centre alignment and anti-aliasing were set once in `onCreateView`.
			mTextPaint.setTypeface(mTitleFont.getPaint().getTypeface());
			mTextPaint.setTextSize(mTitleFont.getPaint().getTextSize());
			mTextPaint.setColor(color);

			if( dw != null ) {
				StringUtils.drawInRectWithImage(title, dw, canvas, rect,
						mTextPaint, mLineSpacing, mLineBreakMode, mTitleAlignment, mNumberOfLines,
						mScaleMode, mActualMode, DisplayUtils.DP2PX(5));
			} else {
				StringUtils.drawInRect(title, canvas, rect,
						mTextPaint, mLineSpacing, mLineBreakMode, mTitleAlignment, mNumberOfLines);
			}
		} else {
			if( dw != null )
				ImageUtils.drawInRect(dw, canvas, getImageBounds(), mScaleMode, mActualMode);
		}
	}

	/**
	 * Shrinks the view bounds by the background insets without clamping. Bounds (0,0,100,40) with
	 * left and right insets of 10 and top and bottom insets of 5 give (10,5,80,30); insets larger
	 * than the size yield a negative width or height.
	 */
	protected Rect getBackgroundBounds() {
		Rect bounds = getBounds();
		float x = bounds.x;
		float width = bounds.width;
		float y = bounds.y;
		float height = bounds.height;

		x += mBackgroundEdgeInsets.left;
		width -= (mBackgroundEdgeInsets.left + mBackgroundEdgeInsets.right);
		y += mBackgroundEdgeInsets.top;
		height -= (mBackgroundEdgeInsets.top + mBackgroundEdgeInsets.bottom);

		return new Rect(x, y, width, height);
	}

	/**
	 * Same shrink as the background bounds, but using the content insets.
	 */
	protected Rect getImageBounds() {
		Rect bounds = getBounds();
		float x = bounds.x;
		float width = bounds.width;
		float y = bounds.y;
		float height = bounds.height;

		x += mContentEdgeInsets.left;
		width -= (mContentEdgeInsets.left + mContentEdgeInsets.right);
		y += mContentEdgeInsets.top;
		height -= (mContentEdgeInsets.top + mContentEdgeInsets.bottom);

		return new Rect(x, y, width, height);
	}

	/**
	 * Identical to `getImageBounds`, so the title and image share one content rectangle.
	 */
	protected Rect getTitleBounds() {
		Rect bounds = getBounds();
		float x = bounds.x;
		float width = bounds.width;
		float y = bounds.y;
		float height = bounds.height;

		x += mContentEdgeInsets.left;
		width -= (mContentEdgeInsets.left + mContentEdgeInsets.right);
		y += mContentEdgeInsets.top;
		height -= (mContentEdgeInsets.top + mContentEdgeInsets.bottom);

		return new Rect(x, y, width, height);
	}

	/**
	 * Button에서 액션을 호출한다.
	 */
	protected void invokeAction() {
		// Nothing happens unless both the target and action are set. `getMethod` finds only a
		// public method taking exactly one `View`, so the action "onOk" resolves to `onOk(View)`.
		// Any failure, including an exception thrown by the action itself, is printed and
		// swallowed.
		if( mTarget != null && mAction != null ) {
			try {
				Method method = mTarget.getClass().getMethod(mAction, View.class);
				method.invoke(mTarget, this);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}


	/**
	 * Source of the typeface and text size copied into `mTextPaint` on each draw.
	 */
	private PapyrusFont mTitleFont;
	private TextPaint mTextPaint;

	/**
	 * Object whose class supplies the method named by `mAction`.
	 */
	private Object mTarget;
	private String mAction;

	private float mLineSpacing;
	private BKTextAlignment mTitleAlignment;
	private BKLineBreakMode mLineBreakMode;
	private int mNumberOfLines;
	/**
	 * Scale mode for the content image; `mBackgroundScaleMode` below covers the background.
	 */
	private BKContentMode mScaleMode;
	private Side mContentEdgeInsets;

	private BKContentMode mBackgroundScaleMode;
	private Side mBackgroundEdgeInsets;

	/**
	 * State key to title, keyed like every other per-state map.
	 */
	private HashMap<Integer, String> mTitles;
	private HashMap<Integer, Drawable> mImages;
	private HashMap<Integer, Drawable> mBackgrounds;
	private HashMap<Integer, Integer> mTitleColors;

	/**
	 * These flags replace the `View` ones, since `isEnabled` and `isSelected` return them.
	 */
	private boolean mEnabled;
	private boolean mSelected;
	private boolean mHighlighted;

	/**
	 * Passed through unchanged to the `ImageUtils` and `StringUtils` drawing calls.
	 */
	private boolean mActualMode;

	/**
	 * True from touch-down until the touch ends, is cancelled, or moves beyond `mTouchSlop`.
	 */
	private boolean mPressed;
	private Point mTouchPoint;
	private int mTouchSlop;
}
