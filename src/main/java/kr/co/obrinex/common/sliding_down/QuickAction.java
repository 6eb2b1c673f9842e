/*
 * A popup menu whose inflated tracks container gets one row per added item. The listener is read
 * at tap time, so it can be set before or after rows are added. show measures the content, keeps
 * it on screen horizontally, picks a side of the anchor, aims the matching arrow and chooses an
 * animation from animStyle.
 */
package kr.co.obrinex.common.sliding_down;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

import eco.app.libropia.v2.R;

/**
 * Popup menu that drops down from (or pops up over) the view it is shown for. Rows are added
 * with addActionItem; a tap on a row reports its position, counted from 0 in the order added.
 * The popup stays open after a tap: the listener closes it with dismiss().
 */
public class QuickAction
{
	/**
	 * Any value other than 1 to 4 falls through to the automatic choice in animationFor.
	 */
	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_REFLECT = 4;
	public static final int ANIM_AUTO = 5;

	/** Called with the position of the tapped row. */
	public interface OnActionItemClickListener
	{
		void onItemClick(int pos);
	}

	private final Context context;
	private final LayoutInflater inflater;
	private final PopupWindow window;
	private final View rootView;
	private final ViewGroup tracks;
	private final View arrowUp;
	private final View arrowDown;

	private final ArrayList<ActionItem> actionItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener listener;
	private int animStyle = ANIM_AUTO;

	public QuickAction(Context context)
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
		rootView = inflater.inflate(R.layout.eco_sliding_down_button, null);
		tracks = (ViewGroup) rootView.findViewById(R.id.tracks);
		arrowUp = rootView.findViewById(R.id.arrow_up);
		arrowDown = rootView.findViewById(R.id.arrow_down);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		window = new PopupWindow(context);
		window.setContentView(rootView);
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setTouchable(true);
		window.setFocusable(true);
		// Focusable together with outside-touchable lets a tap outside the popup or the back key
		// close it without choosing a row.
		window.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem action)
	{
		// pos is taken before the add, so the first row gets 0 and the second 1; the click closure
		// keeps that value.
		final int pos = actionItems.size();
		actionItems.add(action);

		// Inflating against tracks with attachToRoot false gives the row the container's layout
		// params; addView attaches it below.
		View row = inflater.inflate(R.layout.eco_common_sliding_down_item, tracks, false);
		TextView text = (TextView) row.findViewById(R.id.tv_title);
		text.setText(action.getTitle());
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemClick(pos);
				}
			}
		});
		row.setFocusable(true);
		row.setClickable(true);
		tracks.addView(row);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener)
	{
		this.listener = listener;
	}

	/** One of the ANIM_* values. */
	public void setAnimStyle(int animStyle)
	{
		this.animStyle = animStyle;
	}

	/**
	 * Shows the menu below the anchor, or above it when the space below is too small, with the
	 * arrow pointing at the anchor's middle.
	 */
	public void show(View anchor)
	{
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

		// UNSPECIFIED lets the content take its natural size, which provides the width and height
		// used for placement.
		rootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int rootHeight = rootView.getMeasuredHeight();
		int rootWidth = rootView.getMeasuredWidth();
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		int screenHeight = context.getResources().getDisplayMetrics().heightPixels;

		// The popup is centred on the anchor and then clamped. For example, screen 1080, popup 400
		// and anchor centre 1000 give 800, which is pushed back to 680.
		int xPos = anchorRect.centerX() - rootWidth / 2;
		if (xPos + rootWidth > screenWidth) {
			xPos = screenWidth - rootWidth;
		}
		// This runs after the right-edge clamp, so a popup wider than the screen is pinned to the
		// left edge.
		if (xPos < 0) {
			xPos = 0;
		}

		int spaceAbove = anchorRect.top;
		int spaceBelow = screenHeight - anchorRect.bottom;
		// The popup goes above only when there is more room above and it does not fit below. For
		// example, screen 1920, anchor 1600 to 1700 and popup 300 leave 220 below, so it opens
		// upward.
		boolean onTop = spaceAbove > spaceBelow && rootHeight > spaceBelow;
		// Above placement is clamped at 0, so a popup taller than the space above may overlap the
		// anchor.
		int yPos = onTop ? Math.max(0, anchorRect.top - rootHeight) : anchorRect.bottom;

		View arrow = onTop ? arrowDown : arrowUp;
		View hidden = onTop ? arrowUp : arrowDown;
		hidden.setVisibility(View.INVISIBLE);
		arrow.setVisibility(View.VISIBLE);
		int arrowWidth = arrow.getMeasuredWidth();
		ViewGroup.MarginLayoutParams arrowParams = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();
		// For example, anchor centre 1000, xPos 680 and arrow width 40 give a margin of 300; the
		// arrow width comes from the measure pass.
		arrowParams.leftMargin = Math.max(0, anchorRect.centerX() - xPos - arrowWidth / 2);
		arrow.setLayoutParams(arrowParams);

		window.setAnimationStyle(animationFor(screenWidth, anchorRect.centerX(), onTop));
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

	private int animationFor(int screenWidth, int requestedX, boolean onTop)
	{
		switch (animStyle) {
		case ANIM_GROW_FROM_LEFT:
			return onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left;
		case ANIM_GROW_FROM_RIGHT:
			return onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right;
		case ANIM_GROW_FROM_CENTER:
			return onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center;
		case ANIM_REFLECT:
			return onTop ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect;
		default:
			// On a 1080-wide screen, an anchor centre at 270 or less grows from the left, 810 or
			// more from the right, and anything else from the centre.
			if (requestedX <= screenWidth / 4) {
				return onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left;
			} else if (requestedX >= screenWidth * 3 / 4) {
				return onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right;
			}
			return onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center;
		}
	}

	public void dismiss()
	{
		window.dismiss();
	}
}
