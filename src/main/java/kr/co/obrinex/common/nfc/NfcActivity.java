/*
 * Reads an NFC-V tag delivered to this screen by foreground dispatch and either opens a book's
 * detail screen or confirms a release on the tag. onCreate reads the extras and sets
 * GlobalVariable.mode to 9. onResume registers dispatch so each tag returns through onNewIntent
 * into handleNfcIntent. In mode 9 a registration number is taken from the tag id or read from tag
 * blocks, and RegNoFetchTask resolves it before starting NfcBookDetailActivity. In modes 1 and 3 a
 * command is sent only if the tag matches the id held in tagId, and success is judged by the
 * response flags.
 */
package kr.co.obrinex.common.nfc;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.detail.NfcBookDetailActivity;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.common.variable.GlobalVariable;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import apdu.BaseCommands;
import apdu.ExtendedCommands;
import apdu.HexUtil;

public class NfcActivity extends AppCompatActivity {

	/**
	 * Created in RegNoFetchTask.onPreExecute and dismissed in onPostExecute; kept on the activity
	 * so both callbacks reach the same dialog.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Set from the tag in mode 9; in other modes a tag whose swapped id differs from this value is
	 * rejected as a different book.
	 */
	private String tagId = "";

	private NfcAdapter nfcAdapter = null;

	/**
	 * "eco_01" uses the tag id as the number and "3M" reads it from tag memory. Any other non-null
	 * value yields no number and the not-recognised message. When null, mode 9 does nothing.
	 */
	private String nfcType = null;

	private String libCode = null;

	private String userNo = null;

	/**
	 * Counts non-zero response flags for the activity's lifetime, so the failure message appears
	 * from the third failed tap on.
	 */
	private int retryCount = 0;

	/**
	 * Chooses the background image; refreshed in onCreate and again on each new intent.
	 */
	boolean isResult = false;

	// 테그에서 데이터를 변환
	private String parseTagData(byte[] dd) {
		StringBuffer sb = new StringBuffer();
		// One two-digit hex string per response byte.
		ArrayList<String> h = HexUtil.toHexList(dd);

		// More than 20 entries guarantees that indexes up to 16 still exist after the first one is
		// removed.
		if (h != null && h.size() > 20) {
			// Drops the leading response byte, so the following indexes count from the data after
			// it.
			h.remove(0);

			if (h.get(0).equals("04")) {
				if (h.get(3).equals("01")) {
					// Takes entries 4 to 16, thirteen bytes, and skips "00" padding, so entries 41
					// 00 42 give two characters.
					for (int i = 4; i < 17; i++) {
						if (!h.get(i).equals("00")) {
							sb.append(HexUtil.parseHexChar(h.get(i)));
						}
					}
				}
			}
		}
		// Empty when any check fails, which handleNfcIntent reports as an unrecognised tag.
		return sb.toString();
	}

	private View.OnClickListener closeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btnClose) { // 닫기버튼
				finish();
			}
		}
	};

	/**
	 * Handles one tag tap. It builds a command in a byte stream, sends it with transceive, and
	 * always closes the connection in finally before any IOException message is shown.
	 */
	private void handleNfcIntent(Intent nfcIntent) {

		String action = nfcIntent.getAction();

		// NFC 태그가 인식된 경우에만 처리
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
			Tag tag = nfcIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

			NfcV nfcvTag = NfcV.get(tag);
			// Tags without NfcV support are ignored silently.
			if (nfcvTag == null) {
				return;
			}

			// 태그로 전송할 명령을 담을 stream 선언
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			// 요청 플래그 설정
			final byte flags = BaseCommands.packBits(false, false, true, false, false, false, false, false);

			boolean readFailed = false;
			try {
				if (GlobalVariable.mode == 9) {
					// Stored so that later taps in other modes can be checked against this book's
					// tag.
					tagId = HexUtil.toHexSwapped(nfcvTag.getTag().getId());
					String registNo = null;
					if (tagId != null) {
						if (nfcType != null) {
							if (nfcType.equalsIgnoreCase("eco_01")) {
								registNo = tagId;
							} else if (nfcType.equalsIgnoreCase("3M")) {
								// block number
								byte blockNo = 0;
								// blocks : 블럭단위로 읽을 개수
								byte blocks = 27;
								// Reads 27 blocks starting at block 0 in one request. The raw
								// response is then parsed by parseTagData.
								byte[] command = BaseCommands.buildOp23(flags, nfcvTag.getTag().getId(), blockNo, blocks);
								out.write(command);
								nfcvTag.connect();
								// 테그를 읽는다.
								byte[] bb = nfcvTag.transceive(out.toByteArray());
								registNo = parseTagData(bb);
							}

							if (registNo == null || registNo.trim().length() == 0) {
								LibropiaUtil.showMsgWindow(this, "알림", "태그가 인식 되지 않았습니다.\n다시 시도하여 주십시오.", "확인");
							} else {
								// The task receives the type first and the number second, matching
								// how doInBackground indexes its values.
								new RegNoFetchTask().execute(new String[] { nfcType, registNo });
							}
						}
					}
				} else {
					// Compares trimmed swapped ids, so the release command is sent only to the tag
					// recorded earlier.
					if (tagId != null && !tagId.trim().equals(HexUtil.toHexSwapped(nfcvTag.getTag().getId()).trim())) {
						LibropiaUtil.showMsgWindow(this, "알림", "대출처리한 도서와 다른 도서가 인식 되었습니다.\n대출처리한 도서의 태그를 인식하여야 보안 해제가 됩니다.", "확인");
					} else {

						if (GlobalVariable.mode == 1) {
							byte blocks = (byte) 0xD7;
							byte[] command = BaseCommands.buildOp27(flags, nfcvTag.getTag().getId(), blocks);
							out.write(command);
						} else if (GlobalVariable.mode == 3) {
							out.write(ExtendedCommands.buildCommandA2(flags, nfcvTag.getTag().getId()));
						}
						nfcvTag.connect();
						nfcvTag.transceive(out.toByteArray());
						// A zero response flag counts as success; anything else adds one to
						// retryCount.
						if (nfcvTag.getResponseFlags() == 0) {
							showCompleteDialog();
						} else {
							if (++retryCount >= 3) {
								LibropiaUtil.showMsgWindow(this, "알림", "NFC를 이용한 인식 중 알 수 없는 오류가 발생했습니다.\n도서의 대출은 완료 되었으나, 보안 해제가 되지 않았습니다.\n도서관 직원에게 문의 바랍니다.", "확인");
							}
						}
					}
				}

				Log.d("out.toByteArray() -- ", out.toByteArray().toString());

			} catch (IOException e) {
				LibropiaLog.show(e.getMessage());
				readFailed = true;
			} finally {

				if (nfcvTag.isConnected()) {
					try {
						nfcvTag.close();
					} catch (IOException e) {
						LibropiaLog.show(e.getMessage());
					}
				}

			}

			if (readFailed) {
				LibropiaUtil.showMsgWindow(this, "알림", "태그가 인식 되지 않았습니다.\n다시 시도하여 주십시오.", "확인");
			}

		}

	}

	// 보안해제가 완료되었음을 알려주기 위한 다이얼로그를 생성 및 보여줌
	private void showCompleteDialog() {

		// BadTokenException is caught because the dialog may be shown after the activity's window
		// is gone.
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle("알림");
			builder.setMessage("도서의 대출과 보안 해제가 완료 되었습니다.");
			builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});

			builder.setNeutralButton("NFC 설정 가기", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					// Settings are opened only on a device that has an NFC adapter; otherwise the
					// dialog just closes.
					NfcAdapter adapter = ((NfcManager) getSystemService(NFC_SERVICE)).getDefaultAdapter();
					if (adapter != null) {
						startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
						finish();
					}
				}
			});

			builder.create();
			builder.show();

		} catch (WindowManager.BadTokenException e) {
			LibropiaLog.show(e.getMessage());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.common_nfc);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// On API 30 and newer, content draws behind the system bars. The insets listener below
			// pads the root back inside them.
			getWindow().setDecorFitsSystemWindows(false);
		}
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		);
		getWindow().setStatusBarColor(Color.WHITE);

		ViewCompat.setOnApplyWindowInsetsListener(
				findViewById(R.id.root_layout),
				(v, insets) -> {
					Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
					v.setPadding(
							systemBars.left,
							systemBars.top,
							systemBars.right,
							systemBars.bottom
					);
					return insets;
				}
		);

		// The activity must be started with extras, because bd is used without a null check.
		Bundle bd = getIntent().getExtras();

		if (bd.containsKey("nfcType"))
			nfcType = bd.getString("nfcType");

		if (bd.containsKey("libCode"))
			libCode = bd.getString("libCode");

		if (bd.containsKey("userNo"))
			userNo = bd.getString("userNo");

		if(bd.containsKey("isResult"))
			isResult = bd.getBoolean("isResult", false);

		if(isResult)
			findViewById(R.id.viewBackImage).setBackgroundResource(R.drawable.bg_nfc_security);
		else
			findViewById(R.id.viewBackImage).setBackgroundResource(R.drawable.bg_nfc_read);
		((TextView)findViewById(R.id.textTitle)).setText("NFC 대출");

		// 닫기버튼
		findViewById(R.id.btnClose).setOnClickListener(closeClickListener);

		nfcAdapter = NfcAdapter.getDefaultAdapter(this);

		// Mode 9 makes every tap on this screen a registration-number lookup until the global is
		// changed.
		GlobalVariable.mode = 9;
	}

	@Override
	protected void onNewIntent(Intent intent) {

		if(intent.hasExtra("isResult"))
			isResult = intent.getBooleanExtra("isResult", false);

		if(isResult)
			findViewById(R.id.viewBackImage).setBackgroundResource(R.drawable.bg_nfc_security);
		else
			findViewById(R.id.viewBackImage).setBackgroundResource(R.drawable.bg_nfc_read);

		// Replaces the stored intent so getIntent returns the latest tag intent.
		setIntent(intent);

		handleNfcIntent(intent);

	}

	@Override
	public void onPause() {
		super.onPause();

		// Dispatch must be released here, pairing with the enable call in onResume.
		nfcAdapter.disableForegroundDispatch(this);
	}

	/**
	 * 액티비티 실행시...
	 */
	@Override
	public void onResume() {
		super.onResume();

		// SINGLE_TOP routes tags to this instance through onNewIntent. FLAG_MUTABLE lets the
		// system add the tag extras.
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);

		IntentFilter filters[] = new IntentFilter[1];
		// Only the NfcV technology is listed for tech-discovered dispatch.
		String techList[][] = new String[][] { new String[] { NfcV.class.getName() } };

		filters[0] = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);

		try {
			// The NDEF filter accepts any MIME type. A malformed type cannot occur with this
			// literal, so it is rethrown unchecked.
			filters[0].addDataType("*/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new RuntimeException("fail", e);
		}

		nfcAdapter.enableForegroundDispatch(this, pIntent, filters, techList);

	}

	/**
	 * Takes {nfcType, number} and returns the registration number, or null when the lookup fails.
	 */
	private class RegNoFetchTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... values) {
			String nfcType = values[0];
			String tagUid = values[1];

			// For 3M the number read from the tag is returned unchanged; other types send the tag
			// value as tagUid to the web service.
			if (!nfcType.equalsIgnoreCase("3m")) {

				StringBuffer urlBuffer = new StringBuffer();

				urlBuffer.append(getResources().getString(R.string.url_libropia_web)).append("serviceName=MB_20_02_01_SERVICE").append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true)).append("&encryptFromId=Y").append("&libCode=" + libCode).append("&tagUid=" + tagUid);

				LibropiaDataVO nfcInfo = LibData.getNfcTagRegistNo(urlBuffer.toString());

				// The content is used only when the network call succeeded and the result code is
				// "Y".
				if (nfcInfo != null && nfcInfo.isNextwrokSuccess() && nfcInfo.getResultCode() != null && nfcInfo.getResultCode().equalsIgnoreCase("Y") && nfcInfo.getContent() != null) {
					tagUid = (String) nfcInfo.getContent();
				} else {
					tagUid = null;
				}
			}

			return tagUid;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected void onPostExecute(String tagUid) {
			// Dismissal errors are logged because the activity may already be finishing.
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (WindowManager.BadTokenException e) {
					LibropiaLog.show(e.getMessage());
				} catch (IllegalArgumentException e) {
					LibropiaLog.show(e.getMessage());
				}
			}

			// 등록번호를 가져왔으면 도서 상세 화면으로 이동
			if (tagUid != null && tagUid.trim().length() != 0) {
				Intent intent = new Intent(NfcActivity.this, NfcBookDetailActivity.class);
				intent.putExtra("libCode", libCode);
				intent.putExtra("userNo", userNo);
				intent.putExtra("regNo", tagUid);
				intent.putExtra("nfcType", nfcType);

				startActivity(intent);
			} else {
				LibropiaUtil.showMsgWindow(NfcActivity.this, "알림", "도서의 등록번호를 가져올 수 없습니다.", "확인");
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Assigned to the activity field so onPostExecute can dismiss the same dialog.
			progressDialog = new ProgressDialog(NfcActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("도서의 등록번호 확인 중입니다.");

			try {
				progressDialog.show();
			} catch (WindowManager.BadTokenException e) {
				LibropiaLog.show(e.getMessage());
			} catch (IllegalArgumentException e) {
				LibropiaLog.show(e.getMessage());
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

}
