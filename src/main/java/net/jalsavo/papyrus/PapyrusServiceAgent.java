/*
 * Shows alerts, button prompts and toasts over the topmost view controller, and launches another
 * app with text. Each alert builds an AlertDialog with the notify title and an OK button that
 * dismisses it. promptMessageWithNumber reports the chosen button's index, with the caller's
 * number, to didClickButtonAtIndex. That method is empty here, so a subclass must override it to
 * act on the choice. Every message shown first passes through
 * BKString.getStringByUnescapingNewline.
 */
package net.jalsavo.papyrus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;

import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKToast;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusServiceAgent {
	public void alertMessage(final String message) {
		BKViewController viewController = BKViewController.getTopmostViewController();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(viewController);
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
	
	public void alertMessageWithError(final String message, int errorCode) {
		BKViewController viewController = BKViewController.getTopmostViewController();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(viewController);
		// The code is formatted in before newlines are unescaped; for example, "Failed" with code
		// 3 becomes "Failed (ERROR=3)".
		String messageWithError = String.format("%s (ERROR=%d)", message, errorCode);
		builder.setTitle(AppResourceIds.string.alert_notify);
		builder.setMessage(BKString.getStringByUnescapingNewline(messageWithError));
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

	public void alertMessageWithHandler(final String message, final Handler handler) {
		BKViewController viewController = BKViewController.getTopmostViewController();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(viewController);
		builder.setTitle(AppResourceIds.string.alert_notify);
		builder.setMessage(BKString.getStringByUnescapingNewline(message));
		builder.setPositiveButton(AppResourceIds.string.label_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Sent only after OK is pressed; cancelling the dialog with back sends nothing.
				handler.sendEmptyMessage(0);
			}
		});
		
		Dialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.show();
	}
	
	/**
	 * Hook for prompt choices; it does nothing unless overridden.
	 */
	protected void didClickButtonAtIndex(int buttonIndex, int number) {
		
	}
	
	/**
	 * With a cancel title, cancel reports 0 and the button titles count from 1; without one, the
	 * first title reports 0. Example: cancel "No" with titles "Yes" and "Later" gives No 0, Yes 1
	 * and Later 2.
	 */
	public void promptMessageWithNumber(final int number, String title, final String message, final String cancelButtonTitle, final String... buttonTitles) {
		BKViewController viewController = BKViewController.getTopmostViewController();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(viewController);
		builder.setTitle(title);
		builder.setMessage(BKString.getStringByUnescapingNewline(message));
		
		if (buttonTitles != null && buttonTitles.length > 0) {
			builder.setPositiveButton(buttonTitles[0], new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					didClickButtonAtIndex((cancelButtonTitle != null) ? 1 : 0, number);
					dialog.dismiss();
				}
			});
		}
		
		if (cancelButtonTitle != null) {
			builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					didClickButtonAtIndex(0, number);
					dialog.dismiss();
				}
			});
		}
		
		// A dialog has a single neutral button, so three or more titles put the ones after the
		// first in a list under the message. A null ends the titles, as callers pass them.
		int titleCount = 0;
		while (buttonTitles != null && titleCount < buttonTitles.length && buttonTitles[titleCount] != null) {
			titleCount++;
		}
		// Created in every case, so the item listener below can be attached without a check; it
		// only receives clicks when it is set as the dialog's view.
		final ListView extraButtonList = new ListView(viewController);
		// Example: a cancel title plus titles "A", "B" and "C" puts "B" and "C" in the list, and
		// their rows report 2 and 3.
		if (titleCount > 2) {
			extraButtonList.setAdapter(new ArrayAdapter<String>(viewController, android.R.layout.simple_list_item_1, Arrays.copyOfRange(buttonTitles, 1, titleCount)));
			builder.setView(extraButtonList);
		} else if (buttonTitles != null) {
			// With two titles or fewer, this loop runs at most once, for the second title, which
			// becomes the neutral button.
			for (int i = 1; i < titleCount; i++) {
				final int buttonIndex = (cancelButtonTitle != null) ? i + 1 : i;

				builder.setNeutralButton(buttonTitles[i], new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						didClickButtonAtIndex(buttonIndex, number);
						dialog.dismiss();
					}
				});
			}
		}
		
		final Dialog dialog = builder.create();
		extraButtonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				didClickButtonAtIndex(((cancelButtonTitle != null) ? 2 : 1) + position, number);
				dialog.dismiss();
			}
		});
		// Not cancellable, so the dialog closes only through a button or a list row, and each of
		// these reports a choice.
		dialog.setCancelable(false);
		dialog.show();		
	}
	
	/**
	 * Hands the text to the app of the given package, as the Line agent does, or alerts the given
	 * message when that app is not installed. Returns whether the app was started.
	 */
	protected boolean openAppWithText(String appBundle, String text, String notInstalledMessage) {
		Context context = BaseKit.getApplication();
		// Null when the package has no launchable activity, which is treated as not installed.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(appBundle);
		if (intent == null) {
			alertMessage(notInstalledMessage);
			return false;
		}
		// The text travels as the standard EXTRA_TEXT extra, for the target app to read.
		intent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(intent);
		return true;
	}

	/**
	 * A toast rather than a dialog: it has no buttons and needs no dismissing.
	 */
	public void showMessage(final String message) {
		(new BKToast(BKString.getStringByUnescapingNewline(message))).show();
	}	
}
