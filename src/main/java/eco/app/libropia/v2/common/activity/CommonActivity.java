/*
 * Wraps every subclass screen in the common tab layout and wires its five tab buttons.
 * setContentView inflates the tab frame, places the screen's layout in its content area and then
 * calls setNavi, which marks the current tab and makes the other buttons start their screens.
 */
package eco.app.libropia.v2.common.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.common.variable.GlobalVariable;

/**
 * Base of the main screens: puts the screen's layout above the main tab bar (common_navi) and
 * moves between the five tabs (GlobalVariable.MENU_*). A tab already open is brought to the front.
 */
public class CommonActivity extends AppCompatActivity {

	/** The tab screens in the order of GlobalVariable.MENU_LIB .. MENU_SETTING. */
	private static final String[] TAB_ACTIVITIES = {
			"eco.app.libropia.v2.lib.LibMainActivity",
			"eco.app.libropia.v2.newbook.NewBookMainActivity",
			"eco.app.libropia.v2.ebook.EBookMainActivity",
			"eco.app.libropia.v2.mylib.MyLibMainActivity",
			"eco.app.libropia.v2.settings.SettingsMainActivity"
	};

	/**
	 * Indexed together with TAB_ACTIVITIES by the MENU_* values, so both arrays must keep the same
	 * order.
	 */
	private static final int[] TAB_BUTTONS = {
			AppResources.id.btnMainLib,
			AppResources.id.btnMainNewbook,
			AppResources.id.btnMainEbook,
			AppResources.id.btnMainMyLib,
			AppResources.id.btnMainSetting
	};

	@Override
	public void setContentView(int layoutResID) {
		View tabRoot = getLayoutInflater().inflate(AppResources.layout.common_tab, null);
		getLayoutInflater().inflate(layoutResID, (ViewGroup) tabRoot.findViewById(AppResources.id.content), true);
		super.setContentView(tabRoot);
		// Runs after super.setContentView because the findViewById calls in setNavi need the view
		// hierarchy in place.
		setNavi();
	}

	private void setNavi() {
		// Stays -1 for a screen not in TAB_ACTIVITIES: no tab is selected and all five buttons
		// navigate.
		int current = -1;
		for (int menu = GlobalVariable.MENU_LIB; menu <= GlobalVariable.MENU_SETTING; menu++) {
			if (TAB_ACTIVITIES[menu].equals(getClass().getName())) {
				current = menu;
			}
		}
		for (int menu = GlobalVariable.MENU_LIB; menu <= GlobalVariable.MENU_SETTING; menu++) {
			final int target = menu;
			View button = findViewById(TAB_BUTTONS[menu]);
			button.setSelected(menu == current);
			if (menu == current) {
				continue;
			}
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClassName(CommonActivity.this, TAB_ACTIVITIES[target]);
					// An instance of the tab already in the task is moved to the front instead of
					// a new one being created.
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
			});
		}
	}
}
