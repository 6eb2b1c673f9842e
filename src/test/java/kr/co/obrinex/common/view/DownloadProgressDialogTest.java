/*
 * Robolectric test that shows a DownloadProgressDialog, sets progress to 40 from a worker thread,
 * and after the main looper runs expects the title, a bar at 40 and the message "40 %".
 */
package kr.co.obrinex.common.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ProgressBar;
import android.widget.TextView;

import eco.app.libropia.v2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DownloadProgressDialogTest {

	@Test
	public void showsTheTitleAndThePercentageSentFromAnotherThread() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final DownloadProgressDialog dialog = new DownloadProgressDialog(activity);
		dialog.setTitleText("데이터 처리 중입니다.");
		dialog.show();
		// Before any update, the message already reads "0 %".
		assertEquals("0 %", ((TextView) dialog.findViewById(R.id.message)).getText().toString());

		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				dialog.updateProgress(40);
			}
		});
		worker.start();
		// Joining first means whatever updateProgress queued is waiting on the main looper before
		// it is idled.
		worker.join();
		ShadowLooper.idleMainLooper();

		assertEquals("데이터 처리 중입니다.", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		assertEquals(40, ((ProgressBar) dialog.findViewById(R.id.progress)).getProgress());
		assertEquals("40 %", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
	}
}
