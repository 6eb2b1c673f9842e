package kr.co.obrinex.common.sliding_down;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A popup list that slides down under the view it is shown at; a tap on an item reports the item's position
 * to the OnActionItemClickListener.
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(int pos);
	}

	private final Context context;
	private final ArrayList<ActionItem> actionItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener listener = null;
	private PopupWindow window = null;
	private int animStyle = 0;

	public QuickAction(Context context) {
		this.context = context;
	}

	public void addActionItem(ActionItem item) {
		actionItems.add(item);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}

	public void show(View anchor) {
		float dp = context.getResources().getDisplayMetrics().density;
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setBackgroundColor(Color.WHITE);
		for (int i = 0; i < actionItems.size(); i++) {
			final int pos = i;
			TextView text = new TextView(context);
			text.setText(actionItems.get(i).getTitle());
			text.setTextColor(Color.BLACK);
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			text.setPadding((int) (12 * dp), (int) (10 * dp), (int) (12 * dp), (int) (10 * dp));
			text.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onItemClick(pos);
					}
				}
			});
			list.addView(text);
		}
		ScrollView scroll = new ScrollView(context);
		scroll.addView(list);
		window = new PopupWindow(scroll, Math.max(anchor.getWidth(), (int) (160 * dp)), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(Color.LTGRAY));
		window.setOutsideTouchable(true);
		if (animStyle != 0) {
			window.setAnimationStyle(android.R.style.Animation_Dialog);
		}
		window.showAsDropDown(anchor, 0, 0, Gravity.START);
	}

	public void dismiss() {
		if (window != null && window.isShowing()) {
			window.dismiss();
		}
	}
}
