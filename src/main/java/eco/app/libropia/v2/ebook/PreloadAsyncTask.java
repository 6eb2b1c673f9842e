/*
 * Checks in the background whether a DRM e-book can be opened, and if so starts EpubViewer with
 * the book's data. doInBackground stores the first execute argument as userId and returns the
 * result of the check. onPostExecute, on the UI thread, either shows a re-download message or
 * builds the viewer intent from the same fields.
 */
package eco.app.libropia.v2.ebook;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.common.util.LibropiaUtil;

import java.io.File;

import com.welvador.moadrmlib.MoaDrmJni;
import com.welvador.moadrmlib.MoaDrmWrapper;

/**
 * DRM 전자책(ECO_MOA, YES24) 열기 준비: 내려받은 파일과 DRM 라이선스가 있어야 EpubViewer 로 연다.
 * 두 가지 모두 MoaDRM 이 그 라이선스를 받아들여야 연다.
 * execute(전자책 사용자 아이디, 전자책 도서관 이름)
 */
public class PreloadAsyncTask extends AsyncTask<String, Void, Boolean> {

	private final Activity activity;
	private final String fileName;
	private final String comcode;
	private final String bookData;
	private final String drmLicense;
	private String userId = null;

	public PreloadAsyncTask(Activity activity, String fileName, String comcode, String bookData, String filePath, String drmLicense) {
		this.activity = activity;
		this.fileName = fileName;
		this.comcode = comcode;
		this.bookData = bookData;
		this.drmLicense = drmLicense;
	}

	private File bookFolder() {
		// This path is rebuilt in both callbacks, so the existence check and the path handed to
		// the viewer always agree.
		return new File(LibropiaUtil.getEpubRootPath(activity) + "/" + activity.getString(AppResources.string.sdcard_dir_name) + "/" + fileName);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		userId = params.length > 0 ? params[0] : null;
		// The conditions short-circuit from left to right, so the native license call runs only
		// after the name, a non-blank license and the folder all pass; the call must return 0.
		return fileName != null && drmLicense != null && drmLicense.trim().length() != 0 && bookFolder().exists()
				&& MoaDrmWrapper.moadrmLicense(drmLicense, new MoaDrmJni.moadrmLicenseRtn()) == 0L;
	}

	@Override
	protected void onPostExecute(Boolean ready) {
		if (!ready) {
			LibropiaUtil.showMsgWindow(activity, "알림", "전자책을 열 수 없습니다. 다시 내려받아 주세요.", "확인");
			return;
		}

		Intent i = new Intent(activity, EpubViewer.class);
		i.putExtra("EPUB_BOOK_DATA", bookData);
		Bundle bundle = new Bundle();
		bundle.putString("drmType", comcode);
		bundle.putString("epubFileName", fileName);
		// Because bookFolder already ends in fileName, this gives {folder}/{fileName}/{fileName},
		// the inner folder that the viewer reads.
		bundle.putString("filePath", new File(bookFolder(), fileName).getAbsolutePath());
		bundle.putString("drmLicense", drmLicense);
		bundle.putString("userId", userId);
		i.putExtras(bundle);
		activity.startActivity(i);
	}
}
