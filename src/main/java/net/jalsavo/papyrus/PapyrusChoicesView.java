/*
 * Multiple-choice input control. It stacks choices, each drawn as "symbol text", below an optional
 * blank text and beside an optional number. The user picks one by tapping, and images mark the
 * picked choice and, when enabled, the correct one over their symbols. setObject locks layout,
 * feeds every property through its setter, then commitLayout recomputes once. recalcLayout fills
 * mChoiceRects and mSymbolRects in mChoiceArray order, and onDraw and tap handling index all three
 * in parallel. Integer.MAX_VALUE - 1 means no selection throughout.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.StringUtils;
import net.jalsavo.papyrus.basekit.TapGestureRecognizer;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusChoicesView extends PapyrusInputControl {

	/**
	 * Estimates the size before the view exists, following the same stacking as recalcLayout. With
	 * blank text, the width is the blank text's width and the height is blank text plus one
	 * spacing plus the choices. Without it, the width is number plus offset plus the widest
	 * choice. Either way, one paragraphSpacing of padding is added on each side; two 20-high
	 * choices with spacing 5 and no blank text give height 50 + 10 = 60.
	 */
	public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect boundary) {
		ArrayList<PapyrusChoice> choices = PapyrusChoice.getChoicesWithHelper(helper);
		String blankText = helper.valueForProperty("blank-text", null);
		String number = helper.valueForProperty("number", null);

		PapyrusFont font = helper.resolveFontForProperty("font", "1");
		float lineSpacing = helper.resolveLengthForProperty("line-spacing");
		BKView.BKLineBreakMode lineBreakMode = helper.lineBreakModeForProperty("line-break-mode", BKView.BKLineBreakMode.WordWrapping);
		Size size = boundary.size();
		float numberWidth = 0.0f, numberOffset = 0.0f;
		float paragraphSpacing = helper.getParagraphSpacing();

		// Reserve room for the number in front of the choices
		if (number != null) {
			Size numberSize = PapyrusObjectView.getSizeForLabel(
				number, font, lineSpacing, lineBreakMode, 0, helper);
			numberWidth = numberSize.width;
			numberOffset = DisplayUtils.DP2PX(10.0f);
			// Narrows the width that choice text may wrap in by the number's width and its 10 dp
			// gap.
			size.width -= numberWidth + numberOffset;
		}

		float choicesWidth = 0, choicesHeight = 0;
		
		for (PapyrusChoice choice : choices) {
			Size choiceSize = StringUtils.getBoundingSize(
					choice.getFullText(), size, font.getPaint(),
					lineSpacing, lineBreakMode, 0);
			choicesWidth = Math.max(choicesWidth, choiceSize.width);
			// Each choice adds its height plus one paragraph spacing, including after the last
			// one.
			choicesHeight += choiceSize.height + paragraphSpacing;
		}

		float width, height;

		if (blankText != null) {
			Size blankSize = StringUtils.getBoundingSize(
					blankText, size, font.getPaint(),
					lineSpacing, lineBreakMode, 0);
			width = blankSize.width;
			height = blankSize.height + paragraphSpacing + choicesHeight;

		} else {
			width = numberWidth + numberOffset + choicesWidth;
			height = choicesHeight;
		}

		return new Size(
			width + paragraphSpacing * 2.0f,
			height + paragraphSpacing * 2.0f);
	}
	
	private ArrayList<PapyrusChoice> mChoiceArray;
	/**
	 * Hit and draw rectangles for each choice, parallel to mChoiceArray and rebuilt on every
	 * recalcLayout.
	 */
	private ArrayList<Rect> mChoiceRects;
	/**
	 * Rectangles covering only each choice's symbol, used to place the selection and answer
	 * images.
	 */
	private ArrayList<Rect> mSymbolRects;
	/**
	 * Held through retainImage and given back through releaseImage when replaced or in release.
	 */
	private PapyrusImage mChoiceImage;
	private PapyrusImage mAnswerImage;
	private String mBlankText;
	private String mNumber;
	private String mAnswer;
	private PapyrusFont mFont;
	private Rect mBoundary;
	private float mParagraphSpacing;
	private float mLineSpacing;
	private BKView.BKLineBreakMode mLineBreakMode;
	private int mTextColor;
	/**
	 * While true, setters that change layout skip recalcLayout; commitLayout clears it.
	 */
	private boolean mLockLayout;
	/**
	 * Zero-based index of the selected choice, or Integer.MAX_VALUE - 1 when none is selected.
	 */
	private int mChoiceIndex;
	private boolean mShowsAnswer;
    
    public PapyrusChoicesView(Context context, Rect frame) { super(context, frame); }
    
    @Override
    protected void didMoveToSuperview() {
        // Layout is computed only once the view has a parent, which covers a commitLayout made
        // while detached.
        if (this.getParent() != null) {
            recalcLayout();
            invalidate();
        }
    }

	@Override
    public void didTapWithGestureRecognizer(GestureRecognizer gestureRecognizer) {
        Point point = gestureRecognizer.getLocationInView(this);
        // Each choice rect is inset by a negative half spacing, so it grows on every side; with
        // spacing 10, a 100x20 rect tests as 110x30.
        float halfSpacing = mParagraphSpacing / 2.0f;
        
        for (int i = 0; i < mChoiceArray.size(); i++) {
			Rect r = mChoiceRects.get(i);
			if (r.inset(-halfSpacing, -halfSpacing).contains(point)) {
				// Tapping the selected choice again clears the selection, and tapping another one
				// selects it; the first matching rect wins.
				mChoiceIndex = ((mChoiceIndex == i) ? Integer.MAX_VALUE - 1 : i);
				invalidate();
				didChangeState();
				break;
			}
        }
    }
    
    @Override
    public boolean gestureRecognizerShouldReceiveTouch(GestureRecognizer gestureRecognizer,
                                                       MotionEvent ev) {
        // Only touches on a choice are taken by this view.
        Point point = gestureRecognizer.getLocationInView(this);
        float halfSpacing = mParagraphSpacing / 2.0f;
        
        for (int i = 0; i < mChoiceArray.size(); i++) {
        	Rect r = mChoiceRects.get(i);
        	if (r.inset(-halfSpacing, -halfSpacing).contains(point)) {
        		return true;
        	}
        }
        
		return false;
    }

    public String getAnswer() {
    	return mAnswer;
    }
    
    public PapyrusImage getAnswerImage() {
    	return mAnswerImage;
    }
    
    protected int getAnswerIndex() {
    	if (mAnswer != null) {
    		// An answer such as "choice-3" yields index 2; a null answer or no match yields the
    		// no-selection value.
    		String groupString = BKString.searchStringWithPattern(mAnswer, "choice-([1-9][0-9]*)", 1);
    		if (groupString != null) {
    			return BKString.getIntegerValue(groupString) - 1;
    		}
    	}
		return Integer.MAX_VALUE - 1;
    }
    
    public String getBlankText() {
    	return mBlankText;
    }
    
    public Rect getBoundary() {
    	return mBoundary;
    }
    
    public PapyrusImage getChoiceImage() { return mChoiceImage; }
    public PapyrusFont getFont() { return mFont; }
    public BKView.BKLineBreakMode getLineBreakMode() { return mLineBreakMode; }
    public float getLineSpacing() { return mLineSpacing; }
    public String getNumber() { return mNumber; }
    
    protected Point getOriginForBlankText() {
        // Places the blank text at the object's x, shifted into this view's coordinates.
        float width = getObject().getFrame().x - this.getFrame().x;
        return new Point(width, 0.0f);
    }
    
    protected Point getOriginForNumber() {
    	// The number is drawn level with the top of the first choice, or at the origin when there
    	// are no choices.
    	if (mChoiceRects.size() > 0) {
    		Rect r = mChoiceRects.get(0);
    		return new Point(0.0f, r.y);
		}
		return new Point(0.0f, 0.0f);
    }
    
    public float getParagraphSpacing() { return mParagraphSpacing; }
    
    @Override
    public HashMap<String,Object> getStateParams() {
        // Nothing is saved when no choice is selected; otherwise the state is {"choice": index}.
        if (mChoiceIndex != Integer.MAX_VALUE - 1) {
			return new HashMap<String,Object>() {{
				put("choice", mChoiceIndex);
			}};
        }
        return null;
    }
    
    public int getTextColor() { return mTextColor; }
    
    @Override
    protected void initAttributes() {
        super.initAttributes();

        // ViewGroups skip onDraw unless this flag is cleared.
        this.setWillNotDraw(false);
        
        mChoiceArray = new ArrayList<>();
        mChoiceRects = new ArrayList<>();
		mSymbolRects = new ArrayList<>();
        mTextColor = Color.argb(0xff, 0, 0, 0);
        mLineBreakMode = BKView.BKLineBreakMode.WordWrapping;
        mChoiceIndex = Integer.MAX_VALUE - 1;
        
        this.initTapRecognizer();
    }
    
    protected void initTapRecognizer() {
        TapGestureRecognizer tapRecognizer = new TapGestureRecognizer();
        // The handler is named as a string, so it must keep matching the method name
        // didTapWithGestureRecognizer.
        tapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        tapRecognizer.setDelegate(this);
        tapRecognizer.setNumberOfTapsRequired(1);
        this.addGestureRecognizer(tapRecognizer);
    }
    
    @Override
    public boolean isRightAnswer() {
    	// With no selection, mChoiceIndex + 1 is Integer.MAX_VALUE, which no answer string
    	// matches, so isRightAnswer is false and isWrongAnswer is true.
    	String choice = String.format("choice-%d", mChoiceIndex + 1);
    	return (mAnswer != null && mAnswer.equals(choice));
    }
    
    @Override
    public boolean isWrongAnswer() {
    	String choice = String.format("choice-%d", mChoiceIndex + 1);
        return (mAnswer == null || !mAnswer.equals(choice));
    }
    
    public void lockLayout() {
    	mLockLayout = true;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
		// Drawing order is blank text, then number, then choices, and the marks last so they sit
		// over the symbols.
		if (mBlankText != null) {
			StringUtils.drawAtPoint(
					mBlankText, canvas, getOriginForBlankText(),
					mFont.getPaint());
		}

    	if (mNumber != null) {
			StringUtils.drawAtPoint(
					mNumber,
					canvas, getOriginForNumber(),
					mFont.getPaint());
    	}
        
        for (int i = 0; i < mChoiceArray.size(); i++) {
        	PapyrusChoice c = mChoiceArray.get(i);
        	Rect r = mChoiceRects.get(i);
        	StringUtils.drawInRect(
        		c.getFullText(), canvas, r,
        			mFont.getPaint(), mLineSpacing,
        			mLineBreakMode,
        			BKView.BKTextAlignment.Left, 0);
        }
		if (mChoiceIndex != Integer.MAX_VALUE - 1 && mChoiceImage != null) {
			// A selection index at or beyond the symbol rect count, e.g. from restored state with
			// fewer choices, draws no mark.
			if (mChoiceIndex < mSymbolRects.size()) {
				Rect r = mSymbolRects.get(mChoiceIndex);
				ImageUtils.drawInRect(
					mChoiceImage.getDrawable(),
					canvas, r,
					BKView.BKContentMode.SCALE, false);
			}
		}
		if (mShowsAnswer && mAnswerImage != null) {
			// The no-selection value is beyond any symbol rect, so an absent or malformed answer
			// draws no mark.
			int answerIndex = getAnswerIndex();
			if (answerIndex < mSymbolRects.size()) {
				Rect r = mSymbolRects.get(answerIndex);
				ImageUtils.drawInRect(
					mAnswerImage.getDrawable(),
					canvas, r,
					BKView.BKContentMode.SCALE, false);
			}
		}
    }
    
    protected void recalcLayout() {
    	// blankTextHeight doubles as the running y cursor; with blank text 30 high and spacing 10,
    	// it starts at 40, the first choice sits at y 50, and a 20-high choice moves the cursor to
    	// 70.
    	Size boundarySize = mBoundary.size();
		float numberWidth = 0.0f;
		float numberOffset = 0.0f;
    	float paragraphSpacing = mParagraphSpacing;
    	float blankTextHeight = 0;
    	
    	if (mBlankText != null) {
			Size blankTextSize = StringUtils.getBoundingSize(
			    mBlankText, mBoundary.size(), mFont.getPaint(),
			    mLineSpacing, mLineBreakMode, 0);
    		blankTextHeight = blankTextSize.height + mParagraphSpacing;
    	}

		// Reserve room for the number in front of the choices
		if (mNumber != null) {
			Size numberSize = StringUtils.getBoundingSize(
					mNumber, mBoundary.size(), mFont.getPaint(),
					mLineSpacing, mLineBreakMode, 0);
			numberWidth = numberSize.width;
			numberOffset = DisplayUtils.DP2PX(10.0f);
			// Only the choices wrap in the narrowed width; the blank text above was measured
			// against the full boundary.
			boundarySize.width -= numberWidth + numberOffset;
		}

		float choicesWidth = 0;
		mChoiceRects.clear();
		mSymbolRects.clear();

		for (PapyrusChoice choice : mChoiceArray) {
			Size choiceSize = StringUtils.getBoundingSize(
					choice.getFullText(), boundarySize, mFont.getPaint(),
					mLineSpacing, mLineBreakMode, 0);

			Size symbolSize = StringUtils.getBoundingSize(
					choice.getSymbol(), boundarySize, mFont.getPaint(),
					mLineSpacing, mLineBreakMode, 0);

			mChoiceRects.add(new Rect(
				numberWidth + numberOffset + paragraphSpacing,
				blankTextHeight + paragraphSpacing,
				choiceSize.width, choiceSize.height));

			// Shares the choice rect's origin but takes only the symbol's size, so the marks cover
			// the symbol alone.
			mSymbolRects.add(new Rect(
				numberWidth + numberOffset + paragraphSpacing,
				blankTextHeight + paragraphSpacing,
				symbolSize.width, symbolSize.height));

			choicesWidth = Math.max(choicesWidth, choiceSize.width);
			blankTextHeight += choiceSize.height + mParagraphSpacing;
		}

        float width = 0.0f, height = 0.0f;

		height = blankTextHeight;
		// The width counts number, offset and widest choice, not the blank text.
		width = numberWidth + numberOffset + choicesWidth;
		float x = mBoundary.x;
        float y = getObject().getFrame().y;
        
        if (mBlankText != null) {
            // With blank text, x moves left from the object's x by how far the content width
            // exceeds half the object's width, then is clamped into the boundary. For object x
            // 200, object width 100 and content width 150, x = 200 - 100 = 100 before clamping.
            x = getObject().getFrame().x - Math.max(width - getObject().getFrame().width / 2.0f, 0.0f);
            x = Math.min(Math.max(x, mBoundary.x + numberOffset), mBoundary.getMaxX() - numberOffset - width);
        }
        
        // Adds paragraphSpacing of padding on each side, matching the offset already applied to
        // every rect.
        this.setFrame(new Rect(x, y, width + paragraphSpacing * 2.0f, height + paragraphSpacing * 2.0f));
    }
    
    @Override
    public void release() {
        super.release();
        this.releaseImage(mChoiceImage);
        this.releaseImage(mAnswerImage);
    }
    
    public void resetChoices() {
        // While layout is locked the rects are left stale until commitLayout; onDraw walks
        // mChoiceArray, so an emptied array draws no choices.
        mChoiceArray.clear();
        if (!mLockLayout) {
        	recalcLayout();
        	invalidate();
        }
    }
    
    @Override
    public void resetStateParams() {
        mChoiceIndex = Integer.MAX_VALUE - 1;
        invalidate();
    }
    
    public void setAnswer(String answer) {
    	mAnswer = answer;
    }
    
    public void setAnswerImage(PapyrusImage image) {
    	// Releases the old image before retaining the new one.
    	this.releaseImage(mAnswerImage);
    	mAnswerImage = this.retainImage(image);
    	if (!mLockLayout) {
    		recalcLayout();
    		invalidate();
    	}
    }
    
    @Override
    public void setAnswerVisible(boolean showsAnswer) {
    	// Only redraws, because the answer mark does not change layout.
    	mShowsAnswer = showsAnswer;
    	invalidate();
    }
    
    public void setBlankText(String blankText) {
    	mBlankText = blankText;
    	
    	if (!mLockLayout) {
    		recalcLayout();
    		invalidate();
    	}
    }

    public void setBoundary(Rect boundary) {
    	// Setters that only store a value (boundary, line break mode, line spacing, paragraph
    	// spacing) take effect at the next recalcLayout.
    	mBoundary = boundary;
    }
    
    public void setChoiceImage(PapyrusImage image) {
    	this.releaseImage(mChoiceImage);
    	mChoiceImage = this.retainImage(image);
    	if (!mLockLayout) {
    		recalcLayout();
    		invalidate();
    	}
    }

    public void setFont(PapyrusFont font) {
    	// Redraws with the new font, but the sizes stay as measured until the next recalcLayout.
    	mFont = font;
    	invalidate();
    }

    public void setLineBreakMode(BKView.BKLineBreakMode lineBreakMode) {
        mLineBreakMode = lineBreakMode;
    }

    public void setLineSpacing(float lineSpacing) {
    	mLineSpacing = lineSpacing;
    }
    
    public void setNumber(String number) {
    	mNumber = number;
    	
    	if (!mLockLayout) {
    		recalcLayout();
    		invalidate();
    	}
    }
    
    @Override
    public void setObject(PapyrusObject obj, PapyrusObjectHelper helper) {
        super.setObject(obj, helper);

        // Locking keeps the setters below from running recalcLayout while mBoundary and mFont may
        // still be unset, since recalcLayout reads both.
        lockLayout();
        
		ArrayList<PapyrusChoice> choices = PapyrusChoice.getChoicesWithHelper(helper);
		for (PapyrusChoice c : choices) {
			addChoice(c);
		}
        
        setBlankText(valueForProperty("blank-text", null));
        setNumber(valueForProperty("number", null));
        setAnswer(valueForProperty("answer", null));
        setChoiceImage(imageForProperty("choice-image", false));
        setAnswerImage(imageForProperty("answer-image", false));
        setFont(helper.resolveFontForProperty("font", "1"));
        setBoundary(helper.getBoundary());
        setParagraphSpacing(helper.getParagraphSpacing());
        setLineSpacing(helper.resolveLengthForProperty("line-spacing"));
        setLineBreakMode(lineBreakModeForProperty("line-break-mode", mLineBreakMode));
        setTextColor(helper.colorForProperty("text-color", mTextColor));
         
        // Recomputes once with every property in place, then unlocks later setters.
        commitLayout();
    }
   
    public void setParagraphSpacing(float paragraphSpacing) { mParagraphSpacing = paragraphSpacing; }
    
    @Override
    public void setStateParams(HashMap<String,Object> stateParams) {
        // A missing "choice" key keeps the current selection; the view redraws either way.
        Number choice = BKHashMap.getNumberForKey(stateParams, "choice");
        if (choice != null) {
            mChoiceIndex = choice.intValue();
        }
        invalidate();
    }
    
    public void setTextColor(int textColor) {
    	mTextColor = textColor;
    	invalidate();
    }
    
    public void addChoice(PapyrusChoice choice) {
    	mChoiceArray.add(choice);
        if (!mLockLayout) {
	        this.recalcLayout();
	        this.invalidate();
        }
    }
    
    public void commitLayout() {
    	// Without a parent the layout waits for didMoveToSuperview, but the lock is cleared in
    	// both cases.
    	if (this.getParent() != null) {
    		recalcLayout();
    		invalidate();
    	}
    	mLockLayout = false;
    }

}
