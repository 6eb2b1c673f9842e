/*
 * Routes a book or borrowed e-book chosen on the "my library" screens to the matching detail
 * screen, dialog, external app or reader. handleMyLibBook dispatches on the book's class code;
 * library and e-book items first read the user's joined libraries through LibManageListDBHelper,
 * then open directly for a single library or show a single-choice dialog. The edit, delete and
 * return dialogs hand their work to MyLibMainActivity, either as a request-coded activity start or
 * through its inner async tasks. showEbook checks storage, prepares saved viewer settings and
 * enforces an hour window. It then branches on the provider code to an app link, a browser, a
 * download, a PDF viewer or an EPUB reader. The class has no fields, so every call depends only on
 * its arguments and the databases it reads.
 */
package eco.app.libropia.v2.mylib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dalmerix.bookapp.ViewerActivity;

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.detail.EBookDetailActivity;
import eco.app.libropia.v2.common.detail.MyLibShelfBookModifyActivity;
import eco.app.libropia.v2.common.detail.NewBookDetailActivity;
import eco.app.libropia.v2.common.detail.WebSearchDetailActivity;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.ebook.EpubViewer;
import eco.app.libropia.v2.ebook.PreloadAsyncTask;
import eco.app.libropia.v2.ebook.download.EbookDownLoadAsyncTask;
import eco.app.libropia.v2.lib.booksearch.LibBookSearchActivity;
import eco.app.libropia.v2.lib.model.LibInfoVO;
import eco.app.libropia.v2.model.UserSyncDataVO;
import eco.app.libropia.v2.mylib.model.MyLibAudioBookVO;
import eco.app.libropia.v2.mylib.model.MyLibBookVO;
import eco.app.libropia.v2.mylib.model.MyLibEbookVO;
import eco.app.libropia.v2.common.variable.GlobalVariable;

import java.io.File;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import kr.co.welletro.eco_epub3_module.Helper.DatabaseHelper;
import kr.co.welletro.eco_epub3_module.Model.Book;
import kr.co.welletro.eco_epub3_module.Model.EpubViewerParam;
import kr.co.welletro.eco_epub3_module.Util.EpubViewerParamUtil;

/**
 * Stateless helper: each method takes the activity it shows dialogs in or starts screens from, so
 * one instance can serve any screen.
 */
public class MyLibManager {
	/***
	 * 문자열을 날짜로 변경하기
	 * @param date 날짜문자열 (예: "2013년 05월 20일 월요일 15:22:35")
	 * @return 변환된 날짜, 변환할 수 없으면 null
	 */
	private Date getDate(String date){
		Date resultDate = null;
		// Null or blank input skips parsing entirely and the method returns null.
		if((date == null || date.trim().length() == 0) == false){
			// For "2013년 05월 20일 월요일 15:22:35" the cut at the last space leaves "2013년 05월 20일
			// 월요일". parse() reads only the leading pattern and ignores the weekday after it,
			// giving 20 May 2013 at midnight.
			if(date.contains("요일")){
				date = date.substring(0, date.lastIndexOf(" "));
			}
			
			DateFormat transFormat = new SimpleDateFormat("yyyy년 MM월 dd일");
			try {
				resultDate = transFormat.parse(date);
			} catch (ParseException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		
		return resultDate;	
	}	

	/**
	 * 전자책 도서관 선택 다이얼로그 보여주기
	 */
	private void showEbookLibListDialog(final Activity activity, final MyLibBookVO selectedBook, final ArrayList<LibInfoVO> libList) {
		// A single library with a non-blank code opens the detail screen at once, with no dialog.
		// A single library with a blank code falls through to a one-item dialog, where the tap
		// shows the missing-code notice.
		if(libList.size() == 1 && libList.get(0).getLibCode() != null && libList.get(0).getLibCode().trim().length() != 0){
			int pos = 0;
			StringBuffer sbf = new StringBuffer();
			// The detail URL is the e-book server base plus the detail path, followed by query
			// parameters. "##user_id##" is put in as literal text, while the portal id and device
			// id are filled in here.
			sbf.append(activity.getResources().getString(AppResources.string.url_libropia_ebook_server) + activity.getResources().getString(AppResources.string.url_libropia_ebook_detail))
			.append("version=" + activity.getResources().getString(AppResources.string.version_ebook))
			.append("&lib_code=" + libList.get(pos).getLibCode())
			.append("&udid=" + LibropiaUtil.getOriginDeviceId(activity))
			.append("&user_id=##user_id##")
			.append("&portal_id=" + LibropiaUtil.getUserId(activity, true, false))
			.append("&id=" + selectedBook.getComkey());
			Intent intent = new Intent(activity, EBookDetailActivity.class);
			intent.putExtra("bookTitle", selectedBook.getBookTitle());
			intent.putExtra("detailUrl", sbf.toString());
			intent.putExtra("serviceType", "mylib");
			// choiceLibCode tells the detail screen which library the user picked, separately from
			// the lib_code inside the URL.
			intent.putExtra("choiceLibCode", libList.get(pos).getLibCode());
			activity.startActivity(intent);
			return;
		}
		
		String[] str = new String[libList.size()];
		for (int i = 0; i < libList.size(); i++) {
			str[i] = libList.get(i).getLibName();
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("선택 도서관 전자책 상세보기를 볼 수 있습니다.");
		// -1 preselects no row. A tap acts immediately, and this code does not dismiss the dialog
		// afterwards.
		builder.setSingleChoiceItems(str, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int pos) {
				// The position is bounds-checked and the code must be non-blank. Otherwise a
				// notice replaces the detail screen.
				if (libList.size() > pos 
				 && 
				 libList.get(pos).getLibCode() != null
				 && 
				 libList.get(pos).getLibCode().trim().length() != 0) {
					
					StringBuffer sbf = new StringBuffer();
					sbf.append(activity.getResources().getString(AppResources.string.url_libropia_ebook_server) + activity.getResources().getString(AppResources.string.url_libropia_ebook_detail))
					   .append("version=" + activity.getResources().getString(AppResources.string.version_ebook))
					   .append("&lib_code=" + libList.get(pos).getLibCode())
					   .append("&udid=" + LibropiaUtil.getOriginDeviceId(activity))
					   .append("&user_id=##user_id##")
					   .append("&portal_id=" + LibropiaUtil.getUserId(activity, true, false))
					   .append("&id=" + selectedBook.getComkey());
					Intent intent = new Intent(activity, EBookDetailActivity.class);
					intent.putExtra("bookTitle", selectedBook.getBookTitle());
					intent.putExtra("detailUrl", sbf.toString());
					intent.putExtra("serviceType", "mylib");
					intent.putExtra("choiceLibCode", libList.get(pos).getLibCode());
					activity.startActivity(intent);

				} else {
					LibropiaUtil.showMsgWindow(activity, "알림", "도서관부호를 찾을 수 없습니다.", "확인");
				}
			}
		});
		builder.create();
		builder.show();
	}	
	
	/**
	 * 도서관 선택 다이얼로그 보여주기
	 */
	private void showLibListDialog(final Activity activity, final MyLibBookVO selectedBook, final ArrayList<LibInfoVO> libList) {
		// With exactly one joined library the search screen opens directly. Unlike the e-book
		// variant, the library code is not checked for blank here or in the dialog.
		if (libList.size() == 1) {
			int pos = 0;
			Intent intent = new Intent(activity, LibBookSearchActivity.class);
			intent.putExtra("libCode", libList.get(pos).getLibCode());
			// The ISBN is passed as the search keyword, so the library search looks the book up by
			// ISBN in the chosen library.
			intent.putExtra("keyWord", selectedBook.getBookIsbn());
			intent.putExtra("libName", libList.get(pos).getLibName());
			intent.putExtra("serviceType", "mylib");
			activity.startActivity(intent);
			return;
		}
		
		String[] str = new String[libList.size()];
		for (int i = 0; i < libList.size(); i++) {
			str[i] = libList.get(i).getLibName();
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("선택 도서관의 해당 자료 리스트를 볼 수 있습니다.");
		builder.setSingleChoiceItems(str, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int pos) {
				// The row index maps straight to libList because the names array was filled in the
				// same order.
				Intent intent = new Intent(activity, LibBookSearchActivity.class);
				intent.putExtra("libCode", libList.get(pos).getLibCode());
				intent.putExtra("keyWord", selectedBook.getBookIsbn());
				intent.putExtra("libName", libList.get(pos).getLibName());
				intent.putExtra("serviceType", "mylib");
				activity.startActivity(intent);
			}
		});
		builder.create();
		builder.show();
	}		
	

	/**
	 * 이용자가 추가한 도서관 목록에서 전자책 도서관만 리스트를 보여준다.
	 * 보여줄 전자책 도서관이 없다면 알림 메시지를 보여준다.
	 * @param book		  선택한 도서
	 */
	private void showMyJoinEbookLibList(final Activity activity, final MyLibBookVO book) {
		LibManageListDBHelper dbHelper = new LibManageListDBHelper(activity);
		// A null or empty result shows the notice. Any other list, even one entry long, goes to
		// showEbookLibListDialog, which decides between opening directly and asking.
		ArrayList<LibInfoVO> list = dbHelper.getLibListJoinLogin();
		if (list == null || list.size() == 0) {
			LibropiaUtil.showMsgWindow(activity, "알림", "이용자가 추가한 도서관 중 전자책 도서관이 없거나, 인증 받은 전자책 도서관이 없습니다.", "확인");
		} else {
			showEbookLibListDialog(activity, book, list);
		}
	}
	
	/**
	 * 이용자가 추가한 도서관 목록에서 협약을 맺은 도서관 리스트를 보여준다.
	 * 보여줄 도서관이 없다면 알림 메시지를 보여준다.
	 */
	private void showMyJoinLibList(final Activity activity, final MyLibBookVO book) {
		LibManageListDBHelper dbHelper = new LibManageListDBHelper(activity);
		// Same pattern as the e-book lookup, but it uses getLibListJoin and leads to the catalogue
		// search rather than the e-book detail screen.
		ArrayList<LibInfoVO> list = dbHelper.getLibListJoin();
		if (list == null || list.size() == 0) {
			LibropiaUtil.showMsgWindow(activity, "알림", "이용자가 추가한 도서관 중 협약된 도서관이 없습니다.", "확인");
		} else {
			showLibListDialog(activity, book, list);
		}
	}	
	
	/**
	 * 선택한 도서의 자료 구분에 따라 해당 상세 화면으로 이동한다.
	 * @param selectedBook 선택한 도서
	 */
	public void handleMyLibBook(final Activity activity, MyLibBookVO selectedBook) {
		
	    // 내 서재 도서관자료
	    if (selectedBook.getBookClassCode().equals("도서관자료")) {
		    // Library holdings need a library to search in, so the user's joined libraries are
		    // consulted first.
		    showMyJoinLibList(activity, selectedBook);
		    
	    // 내 서재 웹검색자료
		} else if (selectedBook.getBookClassCode().equals("웹검색자료")) {
			// A web-search item opens a web detail page built from the web base URL, a fixed
			// service name and the ISBN. A class code matching none of the four labels leaves the
			// method without any action.
			StringBuffer sbf = new StringBuffer();
			sbf.append(activity.getResources().getString(AppResources.string.url_libropia_web))
			   .append("serviceName=MB_06_01_02_SERVICE")
			   .append("&bookIsbn=" + selectedBook.getBookIsbn());
			Intent intent = new Intent(activity, WebSearchDetailActivity.class);
			intent.putExtra("detailUrl", sbf.toString());
			intent.putExtra("serviceType", "mylib");
			activity.startActivity(intent);
			
	    // 내 서재 신간도서자료
		} else if (selectedBook.getBookClassCode().equals("신간도서자료")) {
			// A new-release item needs only its ISBN; the detail screen fetches the rest itself.
			Intent intent = new Intent(activity, NewBookDetailActivity.class);
			intent.putExtra("bookIsbn", selectedBook.getBookIsbn());
			intent.putExtra("serviceType", "mylib");
			activity.startActivity(intent);
			
	    // 내 서재 전자책자료
		} else if (selectedBook.getBookClassCode().equals("전자책자료")) {
			// An e-book item needs a joined e-book library before its detail page can be built.
			showMyJoinEbookLibList(activity, selectedBook);
		    
		}
	}
	
	/**
	 * 전자책의 오디오 챕터 목록 다이얼로그 보여주기
	 * @param vo	EbookVO 객체
	 */
	public void showAudioIndexListDialog(final Activity activity, MyLibEbookVO vo) {
		// A null VO or a null play list returns silently, without any message.
		if(vo == null || vo.getAudioPlayList() == null)
			return;
		
		final ArrayList<MyLibAudioBookVO> ebookAudioList = vo.getAudioPlayList();

        // Part names are copied in list order, so a tapped row position indexes the same entry in
        // ebookAudioList.
        String[] itemName = new String[ebookAudioList.size()];
        for (int i = 0; i < ebookAudioList.size(); i++) {
        	itemName[i] = ebookAudioList.get(i).getPartName();
		}
        
        // Rows use the dialog_cell layout, with the text placed in its textTitle view.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity.getBaseContext(), AppResources.layout.dialog_cell, AppResources.id.textTitle, itemName) {
		};
        
        // The adapter is given a null click listener; taps are handled by the item listener
        // attached once the dialog is shown.
        final AlertDialog alert = new AlertDialog.Builder(activity)            
        .setTitle("플레이할 챕터를 선택하세요.")
        .setAdapter(arrayAdapter, null)
        .create();

		// The dialog's ListView is fetched in onShow, once the dialog has been shown and its list
		// set up, so the listener is installed there.
		alert.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				alert.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

							String filePath = ebookAudioList.get(position).getFileInfo();
							if(filePath != null && filePath.trim().length() != 0){
								Intent intent = new Intent(Intent.ACTION_VIEW);
							    intent.setDataAndType(Uri.parse(filePath),"video/*");
							    activity.startActivity(intent);						
							}
						}
				});

			}
		});

        alert.show();		
	}
	
	/**
	 * 내서재 도서 삭제 메시지 창
	 * @param activity
	 * @param book 도서
	 */
	public void showDeleteBookMsg(final MyLibMainActivity activity, final MyLibBookVO book) {
		// These values are copied before the dialog is built because the delete listener uses them
		// later.
		final String bookType = book.getIsEbookYn();				// 전자책 여부: Y: 전자책, N: 전자책아님
		final String bookIsbn = book.getBookIsbn();				// 도서관자료 isbn
		final String comcode = book.getComcode();				// 전자책 제공사 부호
		final String comKey = book.getComkey();				// 전자책 제공키
		
	    AlertDialog.Builder ad = new AlertDialog.Builder(activity);
	    ad.setTitle("알림");		     
	    ad.setMessage(book.getBookTitle() + " 도서를 편집 또는 삭제를 하시겠습니까?");
	    ad.setPositiveButton("편집", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				// The "bookType" extra is put twice with the same value, so the second put has no
				// effect.
				Intent intent = new Intent(activity, MyLibShelfBookModifyActivity.class);
				intent.putExtra("bookType", book.getIsEbookYn());
				intent.putExtra("bookIsbn", book.getBookIsbn()); 
				intent.putExtra("studyId", book.getStudyId());				// 서재 키
				intent.putExtra("comcode", book.getComcode());
				intent.putExtra("comKey", book.getComkey());
				intent.putExtra("bookType", book.getIsEbookYn());
	      		intent.putExtra("parentStudyId", book.getParentStudyId());
				// 편집 화면의 결과를 받도록 요청
				activity.startActivityForResult(intent, GlobalVariable.MODIFY_SHELF_BOOK_ACTIVITY);				
			}
		}
	    );
	    ad.setNeutralButton("삭제", new DialogInterface.OnClickListener() {
	      @Override
	      public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The delete task receives type, ISBN, provider code and provider key in that
				// order. The menu-list task is started right after it, without waiting for it.
				activity.new ShelfBookDeleteAsyncTask().execute(bookType, bookIsbn, comcode, comKey);			
				activity.new MyMenuListAsyncTask(true, false).execute();
	      }
	    });
	    ad.setNegativeButton("취소", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();					
			}
		});
	    // Not cancelable, so back or an outside touch leaves it open; only one of the three
	    // buttons closes it.
	    ad.setCancelable(false);    
	    ad.create();
	    ad.show();		
	}

	/**
	 * 전자책 반납 확인 메시지 창
	 * @param activity
	 * @param ebook 전자책
	 */
	public void showDeleteEbookMsg(final MyLibMainActivity activity, final MyLibEbookVO ebook) {
	    AlertDialog.Builder ad = new AlertDialog.Builder(activity);
	    ad.setTitle("알림");		     
	    ad.setMessage(ebook.getTitle() + " 전자책을 반납 하시겠습니까?");
	    ad.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The return task is given the e-book and runs with its return link as the only
				// argument.
				activity.new EbookReturnAsyncTask(ebook).execute(ebook.getReturnLink());				
			}
		}
	    ); 
	    
	    ad.setNegativeButton("취소", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();					
			}
		});
	    ad.setCancelable(false);    
	    ad.create();
	    ad.show();		
	}

	/**
	 * 라이브러피아 전자책 반납 확인 메시지 창
	 * @param ebook 라이브러피아 전자책
	 */
	public void showDeleteLibropiaEbookMsg(final MyLibMainActivity activity, final MyLibEbookVO ebook) {
	    // Same dialog text and the same return task as showDeleteEbookMsg.
	    AlertDialog.Builder ad = new AlertDialog.Builder(activity);
	    ad.setTitle("알림");		     
	    ad.setMessage(ebook.getTitle() + " 전자책을 반납 하시겠습니까?");
	    ad.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				activity.new EbookReturnAsyncTask(ebook).execute(ebook.getReturnLink());				
			}
		}
	    ); 
	    
	    ad.setNegativeButton("취소", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();					
			}
		});
	    ad.setCancelable(false);    
	    ad.create();
	    ad.show();		
	}	
	/***
	 * 전자책 보기
	 * @param ebook
	 * @param currentLibCode 선택한 도서관 부호
	 */
	public void showEbook(final Activity activity, final MyLibEbookVO ebook, String currentLibCode){
		
		// Without mounted external storage, a toast is shown and nothing else runs, including the
		// database lookup.
		String status = Environment.getExternalStorageState();
		 if (!status.equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(activity, activity.getResources().getString(AppResources.string.msg_usb_mount), Toast.LENGTH_LONG).show();
			return;
		 }
		 LibropiaLog.show(ebook.getId());
		// The stored book is looked up by the e-book id. If it has no saved viewer settings,
		// defaults are built from its content id and root path, base64-encoded and written back so
		// later opens reuse them. An encoding or update failure is only printed, and the settings
		// stay blank.
		final Book book = DatabaseHelper.getInstance(activity).getBookById(ebook.getId());
		if(book != null){
			book.setBookName(ebook.getTitle());
			if(book.getBookData() == null || book.getBookData().trim().length() == 0){
				EpubViewerParam epubViewerParam = EpubViewerParamUtil.createNewObject(String.valueOf(book.getContentId()), book.getRootPath());
				 
				//생성한 epub 설정 default 값을 base64 인코딩한다.
				try
				{
					book.setBookData(EpubViewerParamUtil.createNewBase64FromObject(epubViewerParam));
					DatabaseHelper.getInstance(activity).updateBookById(String.valueOf(book.getContentId()), book.getBookData());
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			
		}
		
		//이용가능시간 확인 
		String startTimeStr = ebook.getUseStartTime();
		String endTimeStr = ebook.getUseEndTime();
		
		// The hour window applies only when both bounds are non-blank, and parseInt throws on
		// non-numeric text. With start 9 and end 18, hour 17 passes and hour 18 is refused. With
		// start 22 and end 6, no hour satisfies both tests.
		if(startTimeStr != null && startTimeStr.trim().length() != 0 && endTimeStr != null && endTimeStr.trim().length() != 0){
			int startTime =  Integer.parseInt(startTimeStr);
			int endTime =  Integer.parseInt(endTimeStr);
			int currentTime = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			
			if(startTime <= currentTime && currentTime < endTime){
			}else{
				LibropiaUtil.showMsgWindow(activity, "알림", "이용 가능 시간이 아닙니다.\n이용 가능 시간 : " + startTime +"시 ~ " + endTime + "시", "확인");
				return;
			}
		}
		

		// A blank downloaded file name means nothing is stored locally yet, which sends the
		// non-app providers to the link or download routes below.
		String fileName = ebook.getDownloadedFileName();
		String id = ebook.getLentKey();
		
		// A blank lent key is replaced with a fixed fallback id before routing.
		if(TextUtils.isEmpty(id)){
			id = "163905";
		}
		
		// The provider code is compared without regard to case. A null code would throw here,
		// before any branch is chosen.
		if(ebook.getComcode().equalsIgnoreCase("NU")){
			final String appScheme = ebook.getNuriScheme();
			
			// A blank app scheme means the loan data lacks the link, so the user is asked to
			// borrow again.
			if(appScheme != null && appScheme.trim().length() != 0){
				AlertDialog.Builder ad = new AlertDialog.Builder(activity);
				ad.setTitle("알림");		     
				ad.setMessage("북레일 앱을 연동하시겠습니까?");
				ad.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try{
							// The scheme is opened as a link. If no installed app handles it, the
							// catch opens the app's store page through a market link instead.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appScheme));
							activity.startActivity(intent);
						}catch (ActivityNotFoundException e){
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.nurimedia.nuribookrail"));
                            activity.startActivity(intent);
						}
					}
				}
				);
			
				ad.setNegativeButton("취소", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();					
					}
				});
			
				ad.create().show();				
			}else{
				LibropiaUtil.showMsgWindow(activity, "알림", "전자책 정보를 알 수 없습니다.\n다시 대출 해 주시기 바랍니다.", "확인");
			}
		}else if(ebook.getComcode().equalsIgnoreCase("BOOK_JAM") || ebook.getComcode().equalsIgnoreCase("BA")){
			
			// OPMS 앱으로 이동
			AlertDialog.Builder ad = new AlertDialog.Builder(activity);
			ad.setTitle("알림");		     
			ad.setMessage("해당 도서는 웅진 OPMS앱으로 이동됩니다.");
			ad.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = null;
					try {
						LibManageListDBHelper dbHelper = new LibManageListDBHelper(activity);
						UserSyncDataVO data = dbHelper.getCertifyInfo(activity, ebook.getLibCode());
						// If no certification record exists, data is null and this call throws.
						// The last catch turns that into the contact-administrator toast.
						String userId = data.getEbookUserId();	
						
						// 다운로드 링크에서 포트 앞의 호스트만 추출
						String downloadLink = ebook.getDownloadLink();
						if(downloadLink.startsWith("http://")){
							String tempStr = downloadLink.substring("http://".length());
							int endPos = tempStr.indexOf(":");
							if(endPos < 0) endPos = tempStr.indexOf("/");
							downloadLink = endPos < 0 ? tempStr : tempStr.substring(0, endPos);
						}else if(downloadLink.startsWith("https://")){
							String tempStr = downloadLink.substring("https://".length());
							int endPos = tempStr.indexOf(":");
							if(endPos < 0) endPos = tempStr.indexOf("/");
							downloadLink = endPos < 0 ? tempStr : tempStr.substring(0, endPos);
						}
						
						// For one specific library code the host is replaced with a fixed value.
						if(ebook.getLibCode().equalsIgnoreCase("146072")){
							downloadLink = "books.alpha-lib.example";
						}
						
						StringBuffer sbf = new StringBuffer();
						// The string is an intent URI naming the scheme, action, category and
						// target package. parseUri with URI_INTENT_SCHEME turns it into an intent
						// bound to that package.
						sbf.append("intent://app?script=download")
						.append("&host=" + downloadLink)
						.append("&book_id=" + ebook.getId())
						.append("&user_id=" + userId)
						.append("&subview=V_MYBOOKS#Intent;scheme=dalmerix;action=android.intent.action.VIEW;category=android.intent.category.BROWSABLE;package=com.dalmerix.ebooklibraryv2;end");
						intent = Intent.parseUri(sbf.toString(), Intent.URI_INTENT_SCHEME);
						activity.startActivity(intent);
					}catch(URISyntaxException e){
						e.printStackTrace();
					}catch (ActivityNotFoundException e) {
						// A missing target app raises ActivityNotFoundException, and its store
						// page is opened using the package parsed from the URI.
						if(intent != null && intent.getPackage() != null){
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + intent.getPackage())));
						}
					}catch(Exception e){
						Toast.makeText(activity, "관리자에게 문의하세요.", Toast.LENGTH_SHORT).show();
					}finally{
						// The finally block closes the dialog on success and on every caught
						// failure.
						dialog.dismiss();
					}

				}
			}
			);
		
			ad.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();					
				}
			});
			ad.setCancelable(false);
		
			ad.create().show();
			
		}else{
			
			if(!ebook.getComcode().equalsIgnoreCase("BOOK_JAM") && (id == null || id.trim().length() == 0)){
				LibropiaUtil.showMsgWindow(activity, "알림","전자책 키를 찾을 수 없습니다.","확인");
				return;
			}
			if(ebook.getComcode() != null){
				ebook.getComcode().equalsIgnoreCase("BOOK_JAM");
			}
			
			String tempPdfPath = null;
			// With no local file there are three routes: an external browser, a reader app link
			// for two library codes, or a download.
			if (fileName == null || fileName.length() == 0) {
				try{
					// Web viewing is chosen only when the flag is "Y" and the download link is
					// non-empty; the link itself is then opened in a browser.
					if (ebook.getYes_web().equalsIgnoreCase("Y") && !ebook.getDownloadLink().equalsIgnoreCase("")){
						
						AlertDialog.Builder ad = new AlertDialog.Builder(activity);
						ad.setTitle("알림");		     
						ad.setMessage("뷰어가 외부브라우저로 연동됩니다.");
						ad.setPositiveButton("확인", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								String downLink = ebook.getDownloadLink();
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(downLink));
								activity.startActivity(intent);
							}
						}
						);
						
						ad.setNegativeButton("취소", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();					
							}
						});
						
						ad.create();
						ad.show();
					}else{
						// For these two library codes the loan is opened through an app link with
						// a fixed host. A missing certification record stops with a notice before
						// any dialog.
						if(ebook.getLibCode().equals("147045") || ebook.getLibCode().equals("147080")){
							LibManageListDBHelper dbHelper = new LibManageListDBHelper(activity);
							UserSyncDataVO data = dbHelper.getCertifyInfo(activity, ebook.getLibCode());
							if(data == null){
								LibropiaUtil.showMsgWindow(activity, "알림", "전자책 인증 정보를 찾을 수 없습니다.", "확인");
								return;
							}
							final String EBookUserIdId = data.getEbookUserId();
							AlertDialog.Builder ad = new AlertDialog.Builder(activity);
							ad.setTitle("알림");
							ad.setMessage("전자책 앱으로 연동하시겠습니까?");
							ad.setPositiveButton("확인", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = null;
									StringBuffer sbf = new StringBuffer();
									sbf.append("intent://app?script=download&host=books.beta-lib.example")
											.append("&book_id=" + ebook.getId())
											.append("&user_id=" + EBookUserIdId)
											.append("&subview=V_MYBOOKS#Intent;scheme=dalmerix;action=android.intent.action.VIEW;category=android.intent.category.BROWSABLE;package=com.dalmerix.ebooklibraryv2;end");
									try{
										intent = Intent.parseUri(sbf.toString(), Intent.URI_INTENT_SCHEME);
										// resolveActivity checks for a handler before starting, so
										// a missing app leads to the store page rather than an
										// exception. A malformed URI also leads to the store page.
										if(intent.resolveActivity(activity.getPackageManager()) != null){
											activity.startActivity(intent);
										}else{
											intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dalmerix.ebooklibraryv2"));
											activity.startActivity(intent);
										}
									}catch (URISyntaxException e){
										intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dalmerix.ebooklibraryv2"));
										activity.startActivity(intent);
									}
								}
							});

							ad.setNegativeButton("취소", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});

							ad.create();
							ad.show();
						}else{
							AlertDialog.Builder ad = new AlertDialog.Builder(activity);
							ad.setTitle("알림");
							ad.setMessage(ebook.getTitle() + "\n을 다운로드 받으시겠습니까?");
							ad.setPositiveButton("다운로드", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									Log.e("개인컨텐츠", "다운로드 받기 누름 *******************");
									Activity activity1 = activity;
									String ebookLibName = ebook.getEbookLibName();
									// The download task runs with link, lent key, provider code
									// and library code in that order, and is given the library
									// name for display.
									new EbookDownLoadAsyncTask(activity1, ebook, ebookLibName, null).execute(ebook.getDownloadLink(), ebook.getLentKey(), ebook.getComcode(), ebook.getLibCode());
								}
							}
							);

							ad.setNegativeButton("취소", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});

							ad.create();
							ad.show();
						}
					}
					// Each branch above only shows a dialog, so the method ends here. A
					// BadTokenException, raised when the activity's window is gone, is logged and
					// the method also ends.
					return;
				} catch (WindowManager.BadTokenException e) {
					LibropiaLog.show(e.getMessage());
				}
				return;
			}

			// PDF 파일은 외부 PDF 뷰어로 연결
			if (!ebook.getComcode().equalsIgnoreCase("BOOK_JAM") && ebook.getFileType() != null && ebook.getFileType().equalsIgnoreCase("PDF")) {
				// The PDF is looked for in external files dir/<name>/<name>. The first entry whose
				// path contains ".pdf" in any case is taken, and listFiles returns null when the
				// folder is missing.
				String folderPath = activity.getExternalFilesDir(null).getAbsolutePath() + "/" + fileName + "/" + fileName;
				File[] files = new File(folderPath).listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						String absolutePath = files[i].getAbsolutePath();
						if (absolutePath.toLowerCase().contains(".pdf")) {
							tempPdfPath = absolutePath;
							break;
						}
					}
				}
				
				if (tempPdfPath != null && tempPdfPath.trim().length() != 0) {
					File pdfFile = new File(tempPdfPath);
					if (!pdfFile.exists()) {
						LibropiaUtil.showMsgWindow(activity, "알림", "파일을 찾을 수 없습니다.", "확인");
						return;
					}
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// FileProvider with the package name plus ".fileprovider" as authority,
					// together with the read-grant flag, lets an outside PDF viewer open the
					// private file. NO_HISTORY keeps that viewer out of the back stack.
					intent.setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", pdfFile), "application/pdf");
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					try {
						activity.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						LibropiaUtil.showMsgWindow(activity, "알림", "PDF 뷰어 설치 후 이용하시기 바랍니다.", "확인");
					}
					return;
				}
				// Reached when the folder is missing or holds no PDF.
				LibropiaUtil.showMsgWindow(activity, "알림", "파일 경로를 찾을 수 없습니다.", "확인");
				return;
			}

			// 전자책(ECO+MOA, YES24 )
			if (ebook.getComcode().equalsIgnoreCase("ECO_MOA") || ebook.getComcode().equalsIgnoreCase("YES24")) {
				
				/**
				 * eco+moa 책읽기 화면
				 */
				Log.e("eco+moa 책읽기 누름",  "");
				
				// ECO_MOA and YES24 need both a stored e-book id and a password. If either is
				// blank the method returns without any message.
				String userId = "";

				LibManageListDBHelper dbHelper = new LibManageListDBHelper(activity);
				UserSyncDataVO certifyInfo = dbHelper.getCertifyInfo(activity, ebook.getLibCode());
				if(certifyInfo == null || certifyInfo.getEbookUserId() == null || certifyInfo.getEbookUserId().trim().length() == 0 || certifyInfo.getEbookUserPw() == null || certifyInfo.getEbookUserPw().trim().length() == 0){
					return;
				}
				userId = certifyInfo.getEbookUserId();
				
				Log.e("ebookUserId - ",  userId);
				Log.e("DownloadedFileName - ",  ebook.getDownloadedFileName());
				Log.e("getComcode - ",  ebook.getComcode());
				// The saved viewer settings come from the book found at the start, or null when no
				// stored book matched.
				String bookData = book != null ? book.getBookData() : null;
				Log.e("getBookData - ",  String.valueOf(bookData));
				Log.e("getDrmLicense - ",  ebook.getDrmLicense());
				Log.e("getEbookLibName - ",  ebook.getEbookLibName());
				
				// The preload task gets file name, provider code, settings, a null slot and the
				// DRM license, and runs with the user id and the e-book library name.
				new PreloadAsyncTask(activity, ebook.getDownloadedFileName(), ebook.getComcode(), bookData, null, ebook.getDrmLicense()).execute(userId, ebook.getEbookLibName());
			} else if (ebook.getComcode().equalsIgnoreCase("BOOK_JAM") || ebook.getComcode().equalsIgnoreCase("BA")) {
				ebook.getLibCode().equalsIgnoreCase("146072");
				ViewerActivity opmsViewer = new ViewerActivity();
				opmsViewer.attach(activity);
				// The reader is opened on the EPUB root path joined with the configured storage
				// folder name and the downloaded file name.
				opmsViewer.open(LibropiaUtil.getEpubRootPath(activity) + "/" + activity.getString(AppResources.string.sdcard_dir_name) + "/" + ebook.getDownloadedFileName());
			} else {
				// The lookup uses the e-book's id, under which the download stored the book. Default
				// settings are saved the same way as above.
				Book lentBook = DatabaseHelper.getInstance(activity).getBookById(ebook.getId());
				// Without a stored record there is no root path to read from, so the user is told
				// the file is missing.
				if (lentBook == null) {
					LibropiaUtil.showMsgWindow(activity, "알림", "파일을 찾을 수 없습니다.", "확인");
					return;
				}
				lentBook.setBookName(ebook.getTitle());
				if(lentBook.getBookData() == null || lentBook.getBookData().trim().length() == 0){
					EpubViewerParam epubViewerParam = EpubViewerParamUtil.createNewObject(String.valueOf(lentBook.getContentId()), lentBook.getRootPath());
					 
					//생성한 epub 설정 default 값을 base64 인코딩한다.
					try
					{
						lentBook.setBookData(EpubViewerParamUtil.createNewBase64FromObject(epubViewerParam));
						DatabaseHelper.getInstance(activity).updateBookById(String.valueOf(lentBook.getContentId()), lentBook.getBookData());
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}					
				}
			
				Bundle bundle = new Bundle(); 
				// The viewer settings travel as a direct extra. The provider code (as the DRM
				// type), file name and root path travel in a bundle that putExtras merges into the
				// same intent.
				Intent i = new Intent(activity, EpubViewer.class);
				i.putExtra("EPUB_BOOK_DATA", lentBook.getBookData());
				bundle.putString("drmType", ebook.getComcode());
				bundle.putString("epubFileName", ebook.getDownloadedFileName());
				bundle.putString("filePath", lentBook.getRootPath());
				i.putExtras(bundle);
				activity.startActivity(i);
			}
		}
	}
	
	
}
