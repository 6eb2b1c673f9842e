/*
 * Screen for submitting an entry form with name, phone, email and library name. The button hands
 * the four texts, in that order, to EntryAsyncTask. The task encodes each value, builds an
 * MB_01_01_01_SERVICE request URL, and fetches the result through LibropiaData.getSimpleJsonResult
 * off the main thread. A result code of "Y" shows an "entry completed" dialog through the helper
 * named showMsgWindowFinish. Any other non-blank code shows the server's message.
 */
package eco.app.libropia.v2;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;

public class EntryActivity extends androidx.appcompat.app.AppCompatActivity {

	private EditText name, tel, mail, libName;
	private ImageButton btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_entry);

		name = (EditText) findViewById(R.id.name);
		tel = (EditText) findViewById(R.id.tel);
		mail = (EditText) findViewById(R.id.mail);
		libName = (EditText) findViewById(R.id.libName);
		btn = (ImageButton) findViewById(R.id.entryBtn);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new EntryAsyncTask().execute(name.getText().toString(), tel.getText().toString(), mail.getText().toString(), libName.getText().toString());
			}
		});
	}

	private class EntryAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		@Override
		protected LibropiaDataVO doInBackground(String... params) {
			// params order matches the execute call in onClick: name, tel, mail, library name;
			// each value is encoded first and trimmed afterwards.
			String userName = LibropiaUtil.getEncodedStr(params[0]).trim();
			String userTel = LibropiaUtil.getEncodedStr(params[1]).trim();
			String userEmail = LibropiaUtil.getEncodedStr(params[2]).trim();
			String userLibName = LibropiaUtil.getEncodedStr(params[3]).trim();

			StringBuffer sb = new StringBuffer();
			sb.append(getString(R.string.url_libropia) + "/LotteryWebService/request/requestService.jsp?serviceName=MB_01_01_01_SERVICE");
			sb.append("&userName=" + userName);
			sb.append("&userTel=" + userTel);
			sb.append("&userEmail=" + userEmail);
			sb.append("&userLibName=" + userLibName);

			LibropiaLog.show(sb.toString());

			return LibropiaData.getSimpleJsonResult(sb.toString());
		}

		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			super.onPostExecute(result);

			// A null result, or a null or blank result code, shows nothing, so the user gets no
			// feedback in those cases.
			if (result != null) {
				String resultCode = result.getResultCode();
				if (resultCode != null && resultCode.trim().length() > 0) {
					// The comparison ignores case, so "y" also counts as success.
					if (resultCode.equalsIgnoreCase("Y")) {
						LibropiaUtil.showMsgWindowFinish(EntryActivity.this, "알림", "응모가 완료되었습니다.", "확인");
					} else {
						LibropiaUtil.showMsgWindow(EntryActivity.this, "알림", result.getResultMsg(), "확인");
					}
				}
			}
		}
	}

}
