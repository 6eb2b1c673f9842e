/*
 * Lets the user type a custom email host and hands the trimmed text back as the "emailHost" extra
 * with RESULT_OK, via the confirm button or the keyboard. The close button returns
 * RESULT_CANCELED. A tap on the outer layout finishes without setting a result, which the caller
 * receives as cancelled.
 */
package eco.app.libropia.v2.member;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import eco.app.libropia.v2.R;

public class LibropiaMemberRegistEmailActivity extends AppCompatActivity {

	private EditText editEmail = null;
	
	/**
	 * 이벤트 처리
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			if(v.getId() == R.id.layoutParents) {
				finish();
				
			} else if(v.getId() == R.id.btnClose) {
				setResult(RESULT_CANCELED);
				finish();
				
			} else if(v.getId() == R.id.btnConfirm) {
				doConfirm();
			}
		}
	};
	
	/**
	 * 확인 처리
	 */
	private void doConfirm() {
		
		// The host is returned even when empty; the calling screen rejects an empty host at
		// registration.
		String emailHost = editEmail.getText().toString().trim();
		
		Intent intent = new Intent();
		intent.putExtra("emailHost", emailHost);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.libropia_user_regist_email);
		
		editEmail = (EditText)findViewById(R.id.editEmail);
		findViewById(R.id.btnClose).setOnClickListener(onClick);
		findViewById(R.id.btnConfirm).setOnClickListener(onClick);
		findViewById(R.id.layoutParents).setOnClickListener(onClick);
		// layoutAdd matches no branch in the listener, so taps on it are consumed and do not reach
		// layoutParents.
		findViewById(R.id.layoutAdd).setOnClickListener(onClick);
		
		editEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				// Either the keyboard's Done action or an Enter key confirms. event is null for
				// IME actions, hence the null check.
				if(actionId == EditorInfo.IME_ACTION_DONE || (event != null &&event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					doConfirm();
					return true;
				}
				return false;
			}
		});
	}
}
