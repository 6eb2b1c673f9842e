/*
 * Shows a panel of seven share buttons for one piece of text, each on a round backdrop, and
 * forwards presses to a Delegate. Buttons and circles sit in two parallel lists with a fixed
 * order. onInflateView fills them from tagged views in the layout and wires each button to its
 * handler by method name; onCreateView makes bare instances when no attributes are given. setTheme
 * colours the content view and circles and loads each button's image by its position. Each handler
 * passes the stored text on, so the delegate must be set before any button is pressed.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.ColorUtils;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusShareView extends BKView {
    /**
     * Receives the panel's requests; the panel takes no action itself.
     */
    public static interface Delegate {
        void shareViewDidRequestToCopyText(PapyrusShareView sender, String text);
        void shareViewDidRequestToShareText(PapyrusShareView sender, String text, String serviceName);
        void shareViewDidRequestToClose(PapyrusShareView sender);
    }

    protected ViewGroup mContentView;
    protected String mTheme;

    private ArrayList<BKButton> mButtons;
    private ArrayList<BKView> mCircles;

    protected Delegate mDelegate;
    private String mText;

    public PapyrusShareView(Context context) {
		super(context);
	}
	
	public PapyrusShareView(Context context, Rect bounds) {
		super(context, bounds);
	}
	
	public PapyrusShareView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PapyrusShareView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    /**
     * Inflates the panel's layout and stores the text; the caller still sets the delegate and
     * theme.
     */
    public static PapyrusShareView loadFromXmlWithText(String text) {
        PapyrusShareView view = (PapyrusShareView) BaseKit.loadFromXml("bookview_shareview");
        view.setText(text);
        return view;
    }

    /**
     * Menu colour 0, passed with 50 to getColorWithAlpha, fills the content view, and menu colour
     * 1 fills the circles. The lists must already be filled by onCreateView or onInflateView.
     */
    protected void applyTheme(String theme) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        int primaryColor = themeData.getMenuColorForTheme(0, theme);
        int shareMenuColor = ColorUtils.getColorWithAlpha(primaryColor, 50);
        mContentView.setBackgroundColor(shareMenuColor);

        // Must match the order of mButtons; for example, position 5 loads
        // "bookview_share_btn_mail.png".
        String[] shareButtonImageNames = { "facebook", "twitter", "kakaotalk", "kakaostory", "instagram", "mail", "copy" };
        for (BKButton btn : mButtons) {
            String imageName = shareButtonImageNames[mButtons.indexOf(btn)];
            String imagePath = String.format("bookview_share_btn_%s.png", imageName);
            Drawable drawable = themeData.getImageNamed(imagePath, theme, "BookView");
            btn.setImageDrawable(drawable, 0);
        }

        int shareMenuBackgroundColor = themeData.getMenuColorForTheme(1, theme);
        for (BKView view: mCircles) {
            view.setBackgroundColor(shareMenuBackgroundColor);
            // A radius of half the width turns each square circle view round; for example, 40 wide
            // gives 20. This uses the bounds at the time of the call.
            view.setCornerRadius(view.getBounds().width / 2.0f);
        }
    }

    /**
     * Copy asks the delegate to copy the text and passes no service name.
     */
    public void copyButtonPressed(View view) {
        mDelegate.shareViewDidRequestToCopyText(this, mText);
    }

    public void emailButtonPressed(View view) {
        mDelegate.shareViewDidRequestToShareText(this, mText, "Mail");
    }

    public void facebookButtonPressed(View view) {
        mDelegate.shareViewDidRequestToShareText(this, mText, "Facebook");
    }

    public void instagramButtonPressed(View view) {
        mDelegate.shareViewDidRequestToShareText(this, mText, "Instagram");
    }

    public void kakaoStoryButtonPressed(View view) {
        mDelegate.shareViewDidRequestToShareText(this, mText, "KakaoStory");
    }

    public void kakaoTalkButtonPressed(View view) {
        mDelegate.shareViewDidRequestToShareText(this, mText, "KakaoTalk");
    }

	@Override
	protected void onCreateView(AttributeSet attrs) {
		super.onCreateView(attrs);

        // Only a view built without attributes gets bare instances here; these are not added as
        // child views.
        if (attrs == null) {
            mContentView = new FrameLayout(getContext());
            mButtons = BKArrayList.getArrayWithObjects(new BKButton(getContext()), new BKButton(getContext()),
                    new BKButton(getContext()), new BKButton(getContext()), new BKButton(getContext()),
                    new BKButton(getContext()), new BKButton(getContext()));
            mCircles = BKArrayList.getArrayWithObjects(new BKView(getContext()), new BKView(getContext()),
                    new BKView(getContext()), new BKView(getContext()), new BKView(getContext()),
                    new BKView(getContext()), new BKView(getContext()));
        }
	}

	@Override
	protected void onInflateView() {
		super.onInflateView();

        mContentView = (ViewGroup) findViewWithTag("contentView");

        // The order of these adds sets the positions that applyTheme and the action wiring below
        // rely on.
        mButtons = new ArrayList<BKButton>();
        mButtons.add((BKButton) findViewWithTag("facebookButton", BKButton.class));
        mButtons.add((BKButton) findViewWithTag("twitterButton", BKButton.class));
        mButtons.add((BKButton) findViewWithTag("kakaoTalkButton", BKButton.class));
        mButtons.add((BKButton) findViewWithTag("kakaoStoryButton", BKButton.class));
        mButtons.add((BKButton) findViewWithTag("instagramButton", BKButton.class));
        mButtons.add((BKButton) findViewWithTag("emailButton", BKButton.class));
        mButtons.add((BKButton) findViewWithTag("copyButton", BKButton.class));

        mCircles = new ArrayList<BKView>();
        mCircles.add((BKView) findViewWithTag("facebookCircle", BKView.class));
        mCircles.add((BKView) findViewWithTag("twitterCircle", BKView.class));
        mCircles.add((BKView) findViewWithTag("kakaoTalkCircle", BKView.class));
        mCircles.add((BKView) findViewWithTag("kakaoStoryCircle", BKView.class));
        mCircles.add((BKView) findViewWithTag("instagramCircle", BKView.class));
        mCircles.add((BKView) findViewWithTag("emailCircle", BKView.class));
        mCircles.add((BKView) findViewWithTag("copyCircle", BKView.class));

        // Each action string names one of this class's handler methods, which take the pressed
        // View.
        mButtons.get(0).addTargetWithAction(this, "facebookButtonPressed");
        mButtons.get(1).addTargetWithAction(this, "twitterButtonPressed");
        mButtons.get(2).addTargetWithAction(this, "kakaoTalkButtonPressed");
        mButtons.get(3).addTargetWithAction(this, "kakaoStoryButtonPressed");
        mButtons.get(4).addTargetWithAction(this, "instagramButtonPressed");
        mButtons.get(5).addTargetWithAction(this, "emailButtonPressed");
        mButtons.get(6).addTargetWithAction(this, "copyButtonPressed");
	}

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setText(String text) {
        mText = text;
    }

    /**
     * The theme is stored and applied at once, so the lists must already be filled.
     */
    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(mTheme);
    }

    public void twitterButtonPressed(View view) {
        // Forwards the stored text with the service name "Twitter".
        mDelegate.shareViewDidRequestToShareText(this, mText, "Twitter");
    }
}
