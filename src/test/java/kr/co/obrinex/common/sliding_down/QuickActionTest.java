/*
 * Robolectric test that builds a QuickAction with three titled ActionItems and shows it against a
 * button in a bare activity. The popup is read back from the application shadow. It checks one row
 * per item in the tracks container, in adding order. Tapping a row must pass its index to the
 * listener, whose dismiss call closes the popup.
 */
package kr.co.obrinex.common.sliding_down;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import eco.app.libropia.v2.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuickActionTest {

	@Test
	public void rowTapReportsItsPositionAndDismissClosesThePopup() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Button anchor = new Button(activity);
		activity.setContentView(anchor);

		// Built from the application context, not the activity.
		final QuickAction quickAction = new QuickAction(activity.getApplicationContext());
		quickAction.setAnimStyle(3);
		for (String title : new String[] { "전체", "표제", "저자" }) {
			ActionItem item = new ActionItem();
			item.setTitle(title);
			quickAction.addActionItem(item);
		}
		final List<Integer> clicked = new ArrayList<Integer>();
		// The listener dismisses the popup itself; the final isShowing check depends on that call.
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(int pos) {
				clicked.add(pos);
				quickAction.dismiss();
			}
		});

		quickAction.show(anchor);
		// The shadow application keeps the most recently shown PopupWindow.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ViewGroup tracks = (ViewGroup) popup.getContentView().findViewById(R.id.tracks);
		assertEquals(3, tracks.getChildCount());
		// The third row carries the third title added, so rows keep adding order.
		assertEquals("저자", ((TextView) tracks.getChildAt(2).findViewById(R.id.tv_title)).getText().toString());

		// Tapping the second row reports position 1: positions are zero-based.
		tracks.getChildAt(1).performClick();
		assertEquals(1, clicked.size());
		assertEquals(1, (int) clicked.get(0));
		assertFalse(popup.isShowing());
	}
}
