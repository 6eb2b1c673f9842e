/*
 * Application subclass that holds app-wide hooks: it sets up BaseKit and the audio session on
 * creation, forwards audio focus changes to registered observers, and shows alerts, prompts and
 * toasts over the topmost view controller. Most lifecycle hooks here do nothing, and
 * didClickButtonAtIndex receives the button choices made in promptMessageWithNumber. Observer
 * registration and notification all lock mAudioObservers.
 */
package net.jalsavo.papyrus.basekit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.multidex.MultiDexApplication;

import java.util.ArrayList;
import java.util.Arrays;

import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.basekit.BKAudioSession.AudioSessionObserver;

public class BKAppDelegate extends MultiDexApplication implements AudioManager.OnAudioFocusChangeListener
{
	/**
	 * Guarded by its own monitor; an observer already present is not added again.
	 */
	protected final ArrayList<AudioSessionObserver> mAudioObservers = new ArrayList<AudioSessionObserver>();

	private BKViewController mViewController;

	/**
	 * The cast holds only when BaseKit's stored application is a BKAppDelegate.
	 */
	public static BKAppDelegate getSharedDelegate()
	{
		return (BKAppDelegate)BaseKit.getApplication();
	}

	public void addAudioObserver(AudioSessionObserver observer)
	{
		synchronized (mAudioObservers) {
			if (!mAudioObservers.contains(observer))
				mAudioObservers.add(observer);
		}
	}

	public void alertMessage(String message)
	{
		// The topmost view controller serves as the dialog's context.
		BKViewController parent = BKViewController.getTopmostViewController();
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setTitle(AppResourceIds.string.alert_notify);
		builder.setMessage(BKString.getStringByUnescapingNewline(message));
		builder.setPositiveButton(AppResourceIds.string.label_ok, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
		});
		Dialog panel = builder.create();
		panel.setCancelable(true);
		panel.show();
	}

	public void alertMessageWithError(String message, int error)
	{
		BKViewController parent = BKViewController.getTopmostViewController();
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		// For example, message "Save failed" and error -2 give "Save failed (ERROR=-2)".
		String fullMessage = String.format("%s (ERROR=%d)", message, error);
		builder.setTitle(AppResourceIds.string.alert_notify);
		builder.setMessage(BKString.getStringByUnescapingNewline(fullMessage));
		builder.setPositiveButton(AppResourceIds.string.label_ok, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
		});
		Dialog panel = builder.create();
		panel.setCancelable(true);
		panel.show();
	}

	public void alertMessageWithHandler(String message, final Handler handler)
	{
		BKViewController parent = BKViewController.getTopmostViewController();
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setTitle(AppResourceIds.string.alert_notify);
		builder.setMessage(BKString.getStringByUnescapingNewline(message));
		builder.setPositiveButton(AppResourceIds.string.label_ok, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The handler runs only when OK is tapped; cancelling with back skips it.
				BaseKit.performHandler(handler);
			}
		});
		Dialog panel = builder.create();
		panel.setCancelable(true);
		panel.show();
	}

	protected void didClickButtonAtIndex(int index, int tag)
	{
		// Do nothing
	}

	public void didCompleteBooting()
	{
		// Do nothing
	}

	public void didEnterBackground()
	{
		// Do nothing
	}

	public void didEnterForeground()
	{
		// Do nothing
	}

	public boolean didFinishLaunching(Intent intent)
	{
		// Expects the main activity registered with BaseKit to be a BKViewController; it is kept
		// and told that launching finished.
		mViewController = (BKViewController)BaseKit.getMainActivity();
		mViewController.didFinishLaunching();
		return true;
	}

	public void didReceiveMemoryWarning()
	{
		// Do nothing
	}

	public void didScreenTurnOff()
	{
	
	}

	/**
	 * Returns false here, reporting that no URL was handled.
	 */
	public boolean handleOpenURL(Uri url)
	{
		return false;
	}
	
	@Override
	public void onAudioFocusChange(int focusChange)
	{
		synchronized (mAudioObservers) {

			ArrayList<AudioSessionObserver> observers;

			// Observers are called on a copy, so one may add or remove observers from its callback
			// without breaking the loop; the lock is reentrant for the same thread.
			observers = new ArrayList<AudioSessionObserver>(mAudioObservers);

			for (AudioSessionObserver observer : observers) {
				observer.audioSessionDidChangeFocusForReason(focusChange);
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		BaseKit.initialize(this);
		BKAudioSession.initialize(BKAppDelegate.this);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();

	}

	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);

	}

	/**
	 * Button indexes sent to didClickButtonAtIndex: cancel is 0 when given, and the alt titles
	 * follow in order. For example, cancel plus titles A, B, C gives A 1, B 2, C 3; without
	 * cancel, A, B, C are 0, 1, 2.
	 */
	public void promptMessageWithNumber(final int number, String title, String message, final String cancelButtonTitle, String... altTitles)
	{
		BKViewController parent = BKViewController.getTopmostViewController();
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setTitle(title);
		builder.setMessage(BKString.getStringByUnescapingNewline(message));
		if (altTitles != null && altTitles.length > 0) {
			builder.setPositiveButton(altTitles[0], new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					didClickButtonAtIndex(cancelButtonTitle != null ? 1 : 0, number);
					dialog.dismiss();
				}
			});
		}
		if (cancelButtonTitle != null) {
			builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					didClickButtonAtIndex(0, number);
					dialog.dismiss();
				}
			});
		}
		// AlertDialog has one neutral button slot, so three or more titles put the ones after the
		// first in a list under the message. A null ends the titles, as callers pass them.
		int titleCount = 0;
		while (altTitles != null && titleCount < altTitles.length && altTitles[titleCount] != null) {
			titleCount++;
		}
		// Created in every case, but attached to the dialog only when there are three or more
		// titles.
		final ListView extraButtonList = new ListView(parent);
		if (titleCount > 2) {
			extraButtonList.setAdapter(new ArrayAdapter<String>(parent, android.R.layout.simple_list_item_1, Arrays.copyOfRange(altTitles, 1, titleCount)));
			builder.setView(extraButtonList);
		} else if (altTitles != null) {
			for (int i = 1; i < titleCount; i++) {
				// With exactly two titles this runs once, giving the neutral button index 1, or 2
				// after a cancel button.
				final int index = i + (cancelButtonTitle != null ? 1 : 0);
				builder.setNeutralButton(altTitles[i], new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						didClickButtonAtIndex(index, number);
						dialog.dismiss();
					}
				});
			}
		}
		final Dialog panel = builder.create();
		extraButtonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> list, View view, int position, long id) {
				// List positions start after the first alt title: with cancel, position 0 is index
				// 2.
				didClickButtonAtIndex(((cancelButtonTitle != null) ? 2 : 1) + position, number);
				panel.dismiss();
			}
		});
		// Not cancelable, so back does not close the prompt and it closes only through its
		// buttons.
		panel.setCancelable(false);
		panel.show();
	}

	public void removeAudioObserver(AudioSessionObserver observer)
	{
		synchronized (mAudioObservers) {
			mAudioObservers.remove(observer);
		}
	}

	public void showMessage(String text)
	{
		(new BKToast(BKString.getStringByUnescapingNewline(text))).show();
	}

	public boolean willFinishLaunching(Intent intent)
	{
		// Disables audio playback before launch completes and always reports success.
		BKAudioSession.disablePlayback();
		return true;
	}

	public void willTerminate()
	{
		// Do nothing
	}
}
