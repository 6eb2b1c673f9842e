/*
 * Shows a dialog with a title, a progress bar and a percentage label; updateProgress posts each
 * value as a message, and the handler, bound to the thread that built the dialog, applies it to
 * the bar and the label on that thread.
 */
package kr.co.obrinex.common.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;

import eco.app.libropia.v2.R;

public class DownloadProgressDialog extends Dialog {
	private ProgressBar progressBar = null;
	private TextView titleView = null;
	private TextView messageView = null;

	public DownloadProgressDialog(Context context) {
		super(context, R.style.Dialog) ;
		
		setContentView(R.layout.dialog_download) ;
		
		progressBar = (ProgressBar)findViewById(R.id.progress) ;
		titleView = (TextView)findViewById(R.id.title) ;
		messageView = (TextView)findViewById(R.id.message) ;
		messageView.setText("0 %") ;
	}
	
	private Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// The percentage travels in msg.what, so updateProgress(42) sets the bar to 42 and the
			// label to "42 %".
			int proValue = msg.what;
			progressBar.setProgress(proValue);
			messageView.setText(proValue + " %");
		}
	};

	public void updateProgress(int per) {
		Message msg = progressHandler.obtainMessage();
		msg.what = per;
		progressHandler.sendMessage(msg);
	}
	
	public void setTitleText(String message) {
		titleView.setText(message) ;
	}

}
