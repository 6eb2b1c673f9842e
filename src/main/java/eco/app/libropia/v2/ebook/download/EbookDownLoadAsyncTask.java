/*
 * Passes the download link and loan key straight to EbookDownloadTask. doInBackground does no work
 * and returns its arguments, so the download actually starts in onPostExecute on the UI thread.
 */
package eco.app.libropia.v2.ebook.download;

import android.app.Activity;
import android.os.AsyncTask;

import eco.app.libropia.v2.mylib.model.MyLibEbookVO;
import kr.co.obrinex.common.ebook.viewer.file.drm.eco.EbookDownloadTask;

/**
 * 대출한 전자책 내려받기: 다운로드 링크와 대출 키(파일 이름)로 EbookDownloadTask 를 시작한다.
 * execute(다운로드 링크, 대출 키, ...)
 */
public class EbookDownLoadAsyncTask extends AsyncTask<String, Void, String[]> {

	private final Activity activity;
	private final MyLibEbookVO ebook;
	private final String from;

	public EbookDownLoadAsyncTask(Activity activity, MyLibEbookVO ebook, String ebookLibName, String from) {
		this.activity = activity;
		this.ebook = ebook;
		this.from = from;
		// The constructor writes the library name into the caller's ebook object, so that object
		// is already changed before execute.
		ebook.setEbookLibName(ebookLibName);
	}

	@Override
	protected String[] doInBackground(String... params) {
		return params;
	}

	@Override
	protected void onPostExecute(String[] params) {
		// If either of the first two arguments is missing, nothing starts and no message is shown.
		if (params == null || params.length < 2 || params[0] == null || params[1] == null)
			return;

		new EbookDownloadTask(activity, ebook.getFileType()).execute(params[0], params[1], ebook);
	}
}
