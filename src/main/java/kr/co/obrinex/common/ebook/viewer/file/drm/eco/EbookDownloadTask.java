/*
 * Downloads an ebook off the UI thread and reports the outcome on it. onPreExecute shows a
 * progress dialog that cannot be cancelled. doInBackground builds an EbookDownloader, picks its
 * PDF or general path by fileType, and passes this task along so the downloader can push progress
 * through reportProgress. onPostExecute closes the dialog, then either records the book in two
 * databases or deletes its folder, and shows a message. dbHelper is created in doInBackground and
 * used only in onPostExecute, so the task must run through execute.
 */
package kr.co.obrinex.common.ebook.viewer.file.drm.eco;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.WindowManager;

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.common.db.EBookDBHelper;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.ebook.download.FileManager;
import eco.app.libropia.v2.mylib.model.MyLibEbookVO;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import kr.co.obrinex.common.view.DownloadProgressDialog;
import kr.co.welletro.eco_epub3_module.Helper.DatabaseHelper;

import org.xml.sax.SAXException;

public class EbookDownloadTask extends AsyncTask<Object, Integer, Object[]> 
{
	private EBookDBHelper 				dbHelper = null;
	private DatabaseHelper              epubDbHelper = null;
	private DownloadProgressDialog progressDialog = null;

	private Activity activity;
	/**
	 * Compared case-insensitively with "PDF" to choose downloadPdf, so "pdf" also matches; null or
	 * any other value takes the general download path.
	 */
	private String fileType;

	public EbookDownloadTask(Activity activity, String fileType)
	{
		this.activity = activity;
		this.fileType = fileType;
		this.epubDbHelper = DatabaseHelper.getInstance(activity);
	}

	/**
	 * The button dismisses the dialog and broadcasts the refresh action. A BadTokenException,
	 * raised when the activity window is gone, is logged rather than crashing.
	 */
	private void showAlertDialog(String title, String message, String text) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton(text, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					Intent intent = new Intent();
					intent.setAction("co.kr.eco.app.libropia.refresh");
					activity.sendBroadcast(intent);
				}
			});
			builder.create().show();
		} catch (WindowManager.BadTokenException be) {
			LibropiaLog.show(be.getMessage());
		}
	}


	private void markDownloaded(String libCode) {
	}

	/** Called by EbookDownloader from the download thread; a value above 100 closes the dialog. */
	void reportProgress(int value) {
		// publishProgress is protected in AsyncTask, so this package-level wrapper lets the
		// downloader reach onProgressUpdate on the UI thread.
		publishProgress(value);
	}

	@Override
	protected Object[] doInBackground(Object... arg0) 
	{
		dbHelper = new EBookDBHelper(activity.getBaseContext());

		Object[] arReturn    = null;
		// The caller must pass a URL string, a full path string and a MyLibEbookVO at positions 0,
		// 1 and 2, or the casts and indexing throw.
		String sUrl          = (String) arg0[0];
		String fileFullPath  = (String) arg0[1];
		MyLibEbookVO ebookVo = (MyLibEbookVO) arg0[2];


		EbookDownloader downloader = new EbookDownloader(activity, ebookVo.getEbookLibName() ,activity.getResources().getString(AppResources.string.sdcard_dir_name), fileFullPath, sUrl, fileType);


		Boolean result;

		try 
		{
			if(fileType!=null && fileType.equalsIgnoreCase("PDF")) {
				result = downloader.downloadPdf(this);
			}
			else{
				result = downloader.download(this);

			}

			if (result && fileFullPath != null) {
				markDownloaded(ebookVo.getLibCode());
			}

			// Packs the outcome together with the inputs so onPostExecute can act without extra
			// fields.
			arReturn = new Object[]{result, ebookVo, fileFullPath, sUrl};
		
		} catch (IOException e) {
			// Each of the three checked exceptions collapses into null, which onPostExecute
			// reports as a failure without deleting any folder.
			arReturn = null;
		} catch (ParserConfigurationException e) {
			arReturn = null;
		} catch (SAXException e) {
			arReturn = null;
		}

		return arReturn;
	}

	@Override
	protected void onPostExecute(Object[] result) 
	{
		//다운로드 후 기본 작업.
		//db저장, 파일 업데이트
		if(progressDialog != null && progressDialog.isShowing()){
			// Showing and dismissing can throw once the activity window has detached, so these
			// errors are only logged.
			try {
				progressDialog.dismiss();
			} catch (WindowManager.BadTokenException be) {
				LibropiaLog.show(be.getMessage());
			} catch (IllegalArgumentException ie) {
				LibropiaLog.show(ie.getMessage());
			}
		}

		// doInBackground returns null when the download failed with an exception
		if (result == null) {
			LibropiaUtil.showMsgWindow(activity, "알림", "다운로드 되지 않았습니다.", "확인");
			return;
		}

		// Unboxes the Boolean that doInBackground stored.
		boolean bResult = (boolean) result[0];
		MyLibEbookVO ebookVo = (MyLibEbookVO) result[1];
		String sUrl = (String) result[2];
		String fileFullPath = (String) result[3];

		if(bResult) {
			if(sUrl != null) {
				// The database stays open only around the insert and is closed before the alert
				// appears.
				dbHelper.openDataBase();

				dbHelper.insertEbookData(sUrl, ebookVo.getExpireDate()
						, ebookVo.getTitle(), ebookVo.getEbookLibName(), ebookVo.getLentKey(), ebookVo.getComcode(), 1, "", fileFullPath, ebookVo.getId(), ebookVo.getIsbn(), ebookVo.getFileType());


				// The epub path nests the sUrl value twice under the external directory's folder
				// name, for example root/dir/abc/abc.
				epubDbHelper.insertOrUpdateBook(ebookVo.getId(), LibropiaUtil.getEpubRootPath(activity)+"/"+activity.getResources().getString(AppResources.string.sdcard_dir_name)+ "/" + sUrl + "/" + sUrl, null);

				dbHelper.closeDataBase();
				// Only this success path sends the refresh broadcast; the failure messages use
				// showMsgWindow instead.
				showAlertDialog("알림", "다운로드 되었습니다.", "확인");

			} else {
				LibropiaUtil.showMsgWindow(activity, "알림", "다운로드 되지 않았습니다.", "확인");
			}
		} else {

			if(sUrl != null){
				//다운로드 실패시 폴더 삭제
				String dir = "";

				// The folder to delete follows the ebook's own file type: PDF books use the
				// app-specific external files directory, others use shared external storage plus
				// the folder name.
				if(ebookVo.getFileType() != null && ebookVo.getFileType().equalsIgnoreCase("pdf")){
					dir = activity.getExternalFilesDir(null).getAbsolutePath();
				} else{
					dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + activity.getResources().getString(AppResources.string.sdcard_dir_name);
				}

				File file = new File(dir, sUrl);

				if(file.exists())
				{
					FileManager.deleteFolder(file);

				}
			}

			LibropiaUtil.showMsgWindow(activity, "알림", "다운로드 되지 않았습니다.", "확인");
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) 
	{
		// Any value above 100 is a close signal, for example 101 dismisses the dialog. Values of
		// 100 or less only update the bar while the dialog is showing.
		if(progress[0] > 100)	{
			if(progressDialog != null)
            {
                progressDialog.dismiss();
            }
		}
		else {
			if (progressDialog != null && progressDialog.isShowing())
			{
                progressDialog.updateProgress(progress[0]);
			}
		}
		
	}	    

	@Override
	protected void onCancelled() 
	{
		super.onCancelled();
	}
	

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		progressDialog = new DownloadProgressDialog(activity);
		progressDialog.setTitleText("데이터 처리 중입니다.");
		// The user cannot dismiss the dialog, so only onProgressUpdate or onPostExecute closes it.
		progressDialog.setCancelable(false);

		try {
			progressDialog.show();
		} catch (WindowManager.BadTokenException be) {
			LibropiaLog.show(be.getMessage());
		} catch (IllegalArgumentException ie) {
			LibropiaLog.show(ie.getMessage());
		}
	}
}
