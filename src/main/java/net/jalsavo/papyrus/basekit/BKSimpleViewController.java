/*
 * Inflates a layout from XML when constructed, runs viewDidLoad lazily on the first getView, and
 * calls onInitialLayout and viewDidLayoutSubviews once the view tree first lays out. Subclasses
 * fill in the empty hooks to add behaviour. Alerts and prompts are built with AlertDialog on the
 * topmost BKViewController. A prompt reports the user's choice through didClickButtonAtIndex, with
 * the caller's number and a button index.
 */
package net.jalsavo.papyrus.basekit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import net.jalsavo.papyrus.AppResourceIds;

public class BKSimpleViewController implements BKJobHandler {
	
	/**
	 * Root view set by loadView; findViewById and the layout listeners all go through it, so it
	 * must be non-null before they run.
	 */
	private ViewGroup mView;
	private boolean mNeedsViewAppear;
	private boolean mViewLoaded;
	private boolean mEditing;
	/**
	 * Set true only after the first global layout has run both layout hooks.
	 */
	private boolean mStarted;
	
	//=================================================================================================
	// Message Alert
	//=================================================================================================
	
	public void promptMessageWithNumber(final int nNumber, String szTitle, String szMessage, final String szCancelButtonTitle, String ...szButtonTitles) {
		// Button indices passed to didClickButtonAtIndex: cancel is 0, the first title is 1 with a
		// cancel button or 0 without, and later titles follow in order. With cancel and titles A,
		// B, C the mapping is cancel 0, A 1, B 2, C 3.
		BKViewController viewController = BKViewController.getTopmostViewController();
		AlertDialog.Builder builder = new AlertDialog.Builder(viewController);
		builder.setTitle(szTitle);
		builder.setMessage(BKString.getStringByUnescapingNewline(szMessage));
		
		if (szButtonTitles!=null && szButtonTitles.length>0) {
			builder.setPositiveButton(szButtonTitles[0], new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					didClickButtonAtIndex((szCancelButtonTitle!=null) ? 1 : 0, nNumber);
					dialog.dismiss();
				}
			});
		}
		
		if (szCancelButtonTitle != null) {
			builder.setNegativeButton(szCancelButtonTitle, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					didClickButtonAtIndex(0, nNumber);
					dialog.dismiss();
				}
			});
		}
		
		// A dialog has a single neutral button, so three or more titles put the ones after the
		// first in a list under the message. A null ends the titles, as callers pass them.
		int titleCount = 0;
		// Counting stops at the first null, so titles after it are ignored; {A, B, null, C} gives
		// 2.
		while (szButtonTitles != null && titleCount < szButtonTitles.length && szButtonTitles[titleCount] != null) {
			titleCount++;
		}
		final ListView extraButtonList = new ListView(viewController);
		if (titleCount > 2) {
			// The list holds titles from index 1 on, so list position 0 is the second title, while
			// the first stays on the positive button.
			extraButtonList.setAdapter(new ArrayAdapter<String>(viewController, android.R.layout.simple_list_item_1, Arrays.copyOfRange(szButtonTitles, 1, titleCount)));
			builder.setView(extraButtonList);
		} else if (szButtonTitles != null) {
			for (int i=1; i<titleCount; i++) {
				// Here titleCount is at most 2, so this loop runs at most once, and its offset
				// matches the list mapping below.
				final int buttonIndex = i + ((szCancelButtonTitle!=null) ? 1 : 0);
				builder.setNeutralButton(szButtonTitles[i], new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						didClickButtonAtIndex(buttonIndex, nNumber);
						dialog.dismiss();
					}
				});
			}
		}

		// Created before the list listener is attached so that the listener can dismiss this
		// dialog; when the list is not shown, the listener never fires.
		final Dialog dialog = builder.create();
		extraButtonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With a cancel button, position 0 maps to 2 because cancel is 0 and the first
				// title is 1; without one, it maps to 1.
				didClickButtonAtIndex(((szCancelButtonTitle != null) ? 2 : 1) + position, nNumber);
				dialog.dismiss();
			}
		});
		// Not cancelable, so a back press or an outside tap cannot close the prompt; only a button
		// choice, which reaches didClickButtonAtIndex, does.
		dialog.setCancelable(false);
		dialog.show();		
	}
	
	/**
	 * Same layout and index mapping as the varargs form, but every list entry counts as a title,
	 * with no null terminator.
	 */
	public void promptMessageWithNumber(final int nNumber, String szTitle, String szMessage, final String szCancelButtonTitle, ArrayList<String> szButtonTitles) {
		BKViewController viewController = BKViewController.getTopmostViewController();
		AlertDialog.Builder builder = new AlertDialog.Builder(viewController);
		builder.setTitle(szTitle);
		builder.setMessage(BKString.getStringByUnescapingNewline(szMessage));
		builder.setTitle(szTitle);
		builder.setMessage(BKString.getStringByUnescapingNewline(szMessage));
		
		if (szButtonTitles!=null && szButtonTitles.size()>0) {
			builder.setPositiveButton(szButtonTitles.get(0), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					didClickButtonAtIndex((szCancelButtonTitle!=null) ? 1 : 0, nNumber);
					dialog.dismiss();
				}
			});
		}
		
		if (szCancelButtonTitle != null) {
			builder.setNegativeButton(szCancelButtonTitle, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					didClickButtonAtIndex(0, nNumber);
					dialog.dismiss();
				}
			});
		}
		
		// A dialog has a single neutral button, so three or more titles put the ones after the
		// first in a list under the message.
		final ListView extraButtonList = new ListView(viewController);
		if (szButtonTitles != null && szButtonTitles.size() > 2) {
			extraButtonList.setAdapter(new ArrayAdapter<String>(viewController, android.R.layout.simple_list_item_1, szButtonTitles.subList(1, szButtonTitles.size())));
			builder.setView(extraButtonList);
		} else if (szButtonTitles != null) {
			for (int i=1; i<szButtonTitles.size(); i++) {
				final int buttonIndex = i + ((szCancelButtonTitle!=null) ? 1 : 0);
				builder.setNeutralButton(szButtonTitles.get(i), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						didClickButtonAtIndex(buttonIndex, nNumber);
						dialog.dismiss();
					}
				});
			}
		}

		final Dialog dialog = builder.create();
		extraButtonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				didClickButtonAtIndex(((szCancelButtonTitle != null) ? 2 : 1) + position, nNumber);
				dialog.dismiss();
			}
		});
		dialog.setCancelable(false);
		dialog.show();		
	}	
	
	/**
	 * Empty hook; nNumnber is the number given to the prompt, so one override can tell several
	 * prompts apart.
	 */
	protected void didClickButtonAtIndex(int buttonIndex, int nNumnber) {
		
	}
	
	/**
	 * Overrides of initAttributes and getXmlName run here, before any subclass field initializers,
	 * so they must not rely on those fields.
	 */
	public BKSimpleViewController() {
		initAttributes();
		loadView(null);
		// The view is not laid out yet, so the block waits for the first layout pass.
		runOnGlobalLayout(new RunBlock() {
			@Override
			public void run(Object argument) {
				onInitialLayout();
				viewDidLayoutSubviews();
				mStarted = true;
			}
		});
	}
		
	protected void initAttributes() {
		
	}

	protected String getXmlName() {
		return null;
	}
	
	public void didReceiveMemoryWarning() {
		
	}
	
	public void alertMessage(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(BKViewController.getTopmostViewController());
		builder.setTitle(AppResourceIds.string.alert_notify);
		builder.setMessage(BKString.getStringByUnescapingNewline(message));
		builder.setPositiveButton(AppResourceIds.string.label_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.show();		
	}
	
	public void alertMessageWithError(String message, int nError) {
		AlertDialog.Builder builder = new AlertDialog.Builder(BKViewController.getTopmostViewController());
		// "Save failed" with 5 becomes "Save failed (ERROR=5)" before newline unescaping.
		message = String.format("%s (ERROR=%d)", message, nError);
		builder.setTitle(AppResourceIds.string.alert_notify);
		builder.setMessage(BKString.getStringByUnescapingNewline(message));
		builder.setPositiveButton(AppResourceIds.string.label_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.show();		
	}
	
	public void alertMessageWithHandler(String message, final Handler handler) {
		AlertDialog.Builder builder = new AlertDialog.Builder(BKViewController.getTopmostViewController());
		builder.setTitle(AppResourceIds.string.alert_notify);
		builder.setMessage(BKString.getStringByUnescapingNewline(message));
		builder.setPositiveButton(AppResourceIds.string.label_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The message goes out only on OK; since the dialog is cancelable, a back press or
				// an outside tap closes it without notifying the handler.
				handler.sendEmptyMessage(0);
			}
		});
		Dialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.show();
	}
	
	public void showMessage(String message) {
		new BKToast(BKString.getStringByUnescapingNewline(message)).show();
	}

	public boolean onBackPressed() {
		return false;
	}
	
	protected void loadView(Bundle savedState) {
		// A null from getXmlName is passed on unchanged, and the cast needs the inflated root to
		// be a ViewGroup.
		mView = (ViewGroup) BaseKit.loadFromXml(getXmlName());
	}

	/**
	 * Returns the view without triggering onLoadView, unlike getView.
	 */
	public ViewGroup getRootView() {
		return mView;
	}
	
	public ViewGroup getView() {
		// The first call runs viewDidLoad once; later calls just return the view.
		if (!mViewLoaded) {
			onLoadView();
		}
		return mView;
	}
	
	protected void onLoadView() {
		mViewLoaded = true;
		viewDidLoad();
	}

	protected void viewDidLoad() {
		
	}
	
	protected void onInitialLayout() {
		
	}
	
	protected void viewDidLayoutSubviews() {
		
	}
	
	protected void runOnGlobalLayout(final RunBlock run) {
		mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed before running, so the block fires once per registration and not on
				// every later layout.
				mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				run.run(null);
			}
		});		
	}
	
	public void onConfigurationChanged() {
		// Each configuration change adds a one-shot listener that re-runs viewDidLayoutSubviews
		// after the next layout.
		runOnGlobalLayout(new RunBlock() {
			@Override
			public void run(Object argument) {
				viewDidLayoutSubviews();
			}
		});
	}
	
	public void setEditing(boolean editing) {
		mEditing = editing;
	}
	
	public boolean isEditing() {
		return mEditing;
	}
	
	public boolean isStarted() {
		return mStarted;
	}

	/*
	 * Methods
	 */
	public <T extends View> T findViewById(int nResId) {
		// The return type is inferred from the caller's assignment, so a wrong type fails with
		// ClassCastException at the call site.
		return mView.findViewById(nResId);
	}

	protected void release() {
		
	}
	
	/*
	 * Methods
	 */
	@Override
	public boolean handleJob(BKJob job) {
		// The default returns false for every job; subclasses override this to handle jobs.
		return false;
	}
}
