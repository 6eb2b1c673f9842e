/*
 * Builds the e-book list for the user's library. It merges a loan list fetched from the server
 * with the books recorded in the local SQLite download table. On the first successful fetch it
 * also reconciles local storage against that list. getEbookList(Activity, ...) fetches through
 * MyLibData, or polls until a returned loan disappears, then runs a one-time cleanup: expired
 * rows, returned loans, rows without files, then files without rows. After that it appends locally
 * downloaded entries and marks server entries as downloaded when a matching row has a file name.
 * The cleanup helpers use the EBookDBHelper opened at the start of that method and delete in both
 * EBookDBHelper and the epub module's DatabaseHelper.
 */
package eco.app.libropia.v2.mylib.data;

import android.app.Activity;
import android.database.Cursor;

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.common.db.EBookDBHelper;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.ebook.download.FileManager;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.mylib.model.MyLibEbookVO;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import kr.co.welletro.eco_epub3_module.Helper.DatabaseHelper;

public class MyEbookData
{
	/**
	 * Opened and closed inside each getEbookList call. checkExpireBook, checkReturnBook,
	 * checkSdFiles and checkSqlite are only called between those two calls, so they rely on it
	 * being open.
	 */
	private EBookDBHelper ebookHelper = null;
	/**
	 * Shared module-wide instance. Books are removed from it by BOOK_ID whenever the matching
	 * download row is removed here.
	 */
	private DatabaseHelper databaseHelper = null;
	
	private Activity activity = null;
	
	/**
	 * Cleared after the first successful fetch, so the storage cleanup runs at most once per
	 * MyEbookData instance.
	 */
	private boolean checkDataFlag = true;
	
	private int totalCount = 0;
	
	/**
	 * 네크워크가 정상이면 true<br>
	 * 네트워크가 비정상이면 false<br>
	 * 최초의 흐름상 네트워크가 비정상이면 이 변수는 false로 초기화된다.<br>
	 *  
	 */
	private boolean isNetworkSuccess = true;
	
	public void updateEbookDownStatic(String ebookDownKey)
	{
	}
	
	/**
	 * 전자책리스트 데이터 생성(API Connection)<br>
	 * @param activity
	 * @param userId
	 * @return
	 */
	
	public ArrayList<MyLibEbookVO> getEbookList(Activity activity, String userId, String needUpdateDownloadedBook)
	{
		LibropiaDataVO result = null;
		
		ebookHelper.openDataBase();
		
		// With a return link given, the list is fetched up to 20 times, 500 ms apart, so about 10
		// seconds at most. Polling stops early once a successful response no longer contains that
		// link. If every attempt still lists it, or every attempt fails, result keeps the last
		// response.
		if(needUpdateDownloadedBook != null)
		{
			// 해당 반납 링크가 목록에 남아 있는 동안 재조회한다.
			for (int i = 0; i < 20; i++)
			{
				try
				{
					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{
					// The interrupt is logged and restored, and polling stops.
					LibropiaLog.show( e.getMessage() );
					Thread.currentThread().interrupt();
					break;
				}
				
				result = MyLibData.getMyLibEbookList(activity, userId);
				
				// A failed or non-"Y" response does not end the loop; the next attempt simply runs
				// after the next sleep.
				if(result != null && result.isNextwrokSuccess() && result.getResultCode() != null && result.getResultCode().equals("Y") && result.getContent() != null)
				{
					ArrayList<MyLibEbookVO> list = (ArrayList<MyLibEbookVO>)result.getContent();
					boolean isFind = false;
					
					for (int j = 0; j < list.size(); j++)
					{
						if(list.get(j) != null && list.get(j).getReturnLink() != null && list.get(j).getReturnLink().equals(needUpdateDownloadedBook))
						{
							isFind = true;
							break;
						}
					}
					
					if(isFind == false)
					{
						break;
					}
				}
			}
		}
		else
		{
			result = MyLibData.getMyLibEbookList(activity, userId);
		}
		
		ArrayList<MyLibEbookVO> libropiaArr = null;
		
		// Content is used only when the network call succeeded, the result code is exactly "Y" and
		// content is non-null.
		if( result != null && result.isNextwrokSuccess() && result.getResultCode() != null && result.getResultCode().equals("Y") && result.getContent() != null)
		{
			//전역변수 정상화.
			isNetworkSuccess = true;
			
			libropiaArr = (ArrayList<MyLibEbookVO>)result.getContent();
			
			// Order matters here. Rows for expired and returned loans and rows whose files are
			// gone are removed first. checkSdFiles then deletes any file whose name no longer
			// matches a row, which also clears files left behind by checkExpireBook.
			if(checkDataFlag)
			{
				//기대여 만료된것은 삭제처리
				checkExpireBook();
				
				checkReturnBook(libropiaArr);
				
				//SQLite확인, 즉, 데이터베이스에는 있는데 파일이 없으면 삭제한다.
				checkSqlite();
				
				//SD카드안의 불필요한 파일 삭제.
				checkSdFiles(null);
				// A second pass runs over the PDF folder, because getFilePath maps "PDF" to a
				// different directory than null.
				checkSdFiles("PDF");
				checkDataFlag = false;
			}
		}
		else
		{
			// A response that arrives but has a code other than "Y" leaves isNetworkSuccess
			// unchanged. The list still starts empty in that case.
			if(result == null || !result.isNextwrokSuccess())
			{
				isNetworkSuccess = false;
			}
			
			libropiaArr = new ArrayList<MyLibEbookVO>();
		}
		
		
		// 레코드분석해서 아이디  등록	
		Cursor cs = ebookHelper.getDownLoadedEbookList();
		
		if(cs != null)
		{
			for (int i = 0; i < cs.getCount(); i++)
			{
				cs.moveToPosition(i);
				
				String drm_info = cs.getString(cs.getColumnIndex("DRM_INFO"));
				String drm_code = cs.getString(cs.getColumnIndex("DRM"));
				String lib_name = cs.getString(cs.getColumnIndex("LIB_NAME"));
				String fileName = cs.getString(cs.getColumnIndex("EPUB_FILE_NAME"));
				String libCode = cs.getString(cs.getColumnIndex("LIB_CODE"));
				String file_type = cs.getString(cs.getColumnIndex("FILE_TYPE"));
				
				// When online, only LIBROPIA rows whose file exists are appended, with library
				// code "000000". When offline, every row with a non-null DRM other than YES24 and
				// an existing file is appended with its stored LIB_CODE. This way downloaded books
				// still appear when the fetch failed.
				if(isNetworkSuccess)
				{
					if((drm_code != null) && drm_code.equals("LIBROPIA") && (fileName != null) && (new File(getFilePath(file_type), fileName).exists()))
					{
						MyLibEbookVO ebookVO = new MyLibEbookVO();
						
						ebookVO.setDownloaded(true);
						
						if( (cs.getString(cs.getColumnIndex("EBOOK_COVER_IMAGE")) != null) && ( cs.getString(cs.getColumnIndex("EBOOK_COVER_IMAGE")).trim().length() != 0) )
						{
							ebookVO.setThumbnail( cs.getString(cs.getColumnIndex("EBOOK_COVER_IMAGE")) );
						}
						ebookVO.setLibCode("000000");
						
						ebookVO.setLentKey( cs.getString(cs.getColumnIndex("BOOK_ID")));
						ebookVO.setEbookLibName(lib_name);
						ebookVO.setTitle( cs.getString(cs.getColumnIndex("TITLE")));
						ebookVO.setSqlId( cs.getString(cs.getColumnIndex("_id")));
						ebookVO.setComcode(drm_code);
						ebookVO.setDownloadedFileName(fileName);
						ebookVO.setDrmLicense(drm_info);
						ebookVO.setFileType(file_type);
						
						ebookVO.setId( cs.getString(cs.getColumnIndex("COMKEY")) );
						ebookVO.setIsbn( cs.getString(cs.getColumnIndex("ISBN")));
						
						libropiaArr.add(ebookVO);
					}
				}
				else
				{
					if(drm_code != null && !drm_code.equals("YES24") && fileName != null && new File(getFilePath(file_type), fileName).exists())
					{
						MyLibEbookVO ebookVO = new MyLibEbookVO();
						
						ebookVO.setDownloaded(true);
						
						if((cs.getString(cs.getColumnIndex("EBOOK_COVER_IMAGE")) != null) && (cs.getString( cs.getColumnIndex("EBOOK_COVER_IMAGE")).trim().length() != 0))
						{
							ebookVO.setThumbnail( cs.getString(cs.getColumnIndex("EBOOK_COVER_IMAGE")) );
						}
						ebookVO.setLibCode(libCode);
						ebookVO.setLentKey( cs.getString(cs.getColumnIndex("BOOK_ID")) );
						ebookVO.setEbookLibName(lib_name);
						ebookVO.setTitle( cs.getString(cs.getColumnIndex("TITLE")) );
						ebookVO.setSqlId( cs.getString(cs.getColumnIndex("_id")) );
						ebookVO.setComcode(drm_code);
						ebookVO.setDownloadedFileName(fileName);
						ebookVO.setDrmLicense(drm_info);
						ebookVO.setFileType(file_type);
						ebookVO.setId( cs.getString(cs.getColumnIndex("COMKEY")) );
						ebookVO.setIsbn( cs.getString(cs.getColumnIndex("ISBN")) );
						
						libropiaArr.add(ebookVO);
					}
				}
			}
			
			cs.close();
		}
		
		// Marks each non-LIBROPIA entry, from the server or added offline, by looking up its row
		// by library name and loan key. Downloaded is true only for a non-blank EPUB_FILE_NAME. A
		// null cursor leaves the entry's flag as it was.
		for (int i = 0; i < libropiaArr.size(); i++)
		{
			MyLibEbookVO ebookVO = libropiaArr.get(i);
			
			if((ebookVO != null) && (ebookVO.getComcode() != null) && (!ebookVO.getComcode().equals("LIBROPIA")))
			{
				if((ebookVO.getEbookLibName() != null) && (ebookVO.getLentKey() != null))
				{
					Cursor cs2 = ebookHelper.getDownLoadedEbook(ebookVO.getEbookLibName(), ebookVO.getLentKey());
					
					if(cs2 != null)
					{
						if(cs2.getCount() != 0)
						{
							cs2.moveToFirst();
							
							String fileName = cs2.getString(cs2.getColumnIndex("EPUB_FILE_NAME"));
							String drmLicense = cs2.getString(cs2.getColumnIndex("DRM_INFO"));
							
							if((fileName != null) && (fileName.trim().length() != 0))
							{
								ebookVO.setDownloaded(true);
								ebookVO.setDownloadedFileName(fileName);
								ebookVO.setDrmLicense(drmLicense);
							}
							else
							{
								ebookVO.setDownloaded(false);
							}
						}
						else
						{
							ebookVO.setDownloaded(false);
						}
						
						cs2.close();
					}
				}
			}
		}
		
		ebookHelper.closeDataBase();
		
		return libropiaArr;
	}
	
	/**
	 * 저장되는 파일 경로를 반환한다.<br>
	 * PDF파일은 앱 전용 외부 파일 폴더, 그 외 파일은 epub 루트 경로 하위 폴더<br>
	 * @param file_type
	 * @return
	 */
	
	private String getFilePath(String file_type)
	{
		// PDF, matched case-insensitively, goes to the app's external files directory. Any other
		// value, including null, goes to the sdcard_dir_name folder under the epub root. For
		// example, "pdf" and "PDF" give the same path. Each result ends with "/".
		String filePath = null;
		
		if((file_type != null) && (file_type.equalsIgnoreCase("PDF")))
		{
			filePath = activity.getExternalFilesDir(null).getAbsolutePath() + "/";
		}
		else
		{
			filePath = LibropiaUtil.getEpubRootPath(activity) + "/" + activity.getResources().getString(AppResources.string.sdcard_dir_name) + "/";
		}
		
		return filePath;
	}
	
	/**
	 * 전자책리스트 데이터 생성(Data별로 쪼갬)
	 * @param myLibViewData 데이터리스트 
	 * @return
	 */
	
	public ArrayList<MyLibEbookVO> getEbookList(ArrayList<MyLibEbookVO> myLibViewData)
	{
		// A null list returns null without touching the database. Otherwise isNetworkSuccess is
		// forced to true, since this path makes no network call.
		if(myLibViewData == null)
		{
			return null;
		}
		
		//복사 실제 데이터.
		ArrayList<MyLibEbookVO> libropiaArr = new ArrayList<MyLibEbookVO>();
		
		// Only the list is new. The entries are the caller's objects, so the download flags set
		// below also show through the caller's list.
		for (int i = 0; i < myLibViewData.size(); i++)
		{
			libropiaArr.add( myLibViewData.get(i) );
		}
		
		// 기본 데이터 생성
		ebookHelper.openDataBase();
		
		//이 메소드는 전자책데이터만 업데이트한다면 네트워크에러가 아니므로 정상으로 본다.
		isNetworkSuccess = true;
		
		//다운로드 받아진 파일이 있는지 확인.
		for (int i = 0; i < libropiaArr.size(); i++)
		{
			MyLibEbookVO ebookVO = libropiaArr.get(i);
			
			// Same download matching as in the other getEbookList. LIBROPIA entries and entries
			// missing a library name or loan key keep their current flag.
			if((ebookVO != null) && (ebookVO.getComcode() != null) && (!ebookVO.getComcode().equals("LIBROPIA")))
			{
				if((ebookVO.getEbookLibName() != null) && (ebookVO.getLentKey() != null))
				{
					Cursor cs2 = ebookHelper.getDownLoadedEbook(ebookVO.getEbookLibName(), ebookVO.getLentKey());
					
					if(cs2 != null)
					{
						if(cs2.getCount() != 0)
						{
							cs2.moveToFirst();
							
							String fileName = cs2.getString(cs2.getColumnIndex("EPUB_FILE_NAME")); // SD카드에 저장 파일명
							String drmLicense = cs2.getString(cs2.getColumnIndex("DRM_INFO"));
							
							if((fileName != null) && (fileName.trim().length() != 0))
							{
								ebookVO.setDownloaded(true);
								ebookVO.setDownloadedFileName(fileName);
								ebookVO.setDrmLicense(drmLicense);
							}
							else
							{
								ebookVO.setDownloaded(false);
							}
						}
						else
						{
							ebookVO.setDownloaded(false);
						}
						
						cs2.close();
					}
				}
			}
		}
		
		ebookHelper.closeDataBase();
		
		return libropiaArr;
	}
	
	/**
	 * 생성자
	 * @param activity
	 */
	
	public MyEbookData(Activity activity)
	{
		// The activity is kept because getFilePath resolves both storage folders from it.
		this.activity = activity;	
		
		ebookHelper = new EBookDBHelper(activity);
		
		databaseHelper = DatabaseHelper.getInstance(activity.getApplicationContext());
	}
	
	/**
	 * 반납 만료 되거나 대출 만료 된 이북을 삭제해 준다 
	 */
	
	private void checkExpireBook()
	{
		// Each row's RETURN_DATE is parsed as "yyyy-MM-dd HH:mm:ss" in the device's default time
		// zone. A row is deleted when that time is at or before now; for example, a time one
		// second ago removes it. Blank or unparsable dates are logged and the row is kept.
		Cursor cs = ebookHelper.getDownLoadedEbookList();
		
		if(cs != null)
		{
			for (int i = 0; i < cs.getCount(); i++)
			{
				cs.moveToPosition(i);
				
				String returnDateString = cs.getString(cs.getColumnIndex("RETURN_DATE"));
				
				if ((returnDateString != null) && (returnDateString.trim().length() != 0))
				{	
					SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					
					Date endDate = null;
					
					try
					{
						endDate = sdFormat.parse(  returnDateString  );
					}
					catch (ParseException e1)
					{
						LibropiaLog.show( e1.getMessage() );
					}
					
					if( (endDate != null) && (endDate.getTime() <= System.currentTimeMillis()) )
					{
						int id = cs.getInt(cs.getColumnIndex("_id"));
						
						// Only the row is removed here. Its file is deleted later by checkSdFiles,
						// because no row names it any more.
						ebookHelper.delExpiredEbook(id);
						databaseHelper.deleteBook( cs.getString(cs.getColumnIndex("BOOK_ID")) );
					}
				}
			}
			
			cs.close();
		}
	}
	
	/**
	 * 반납 처리 된 이북을 삭제해 준다.
	 * 
	 * @param ebookVOArr
	 */
	
	private void checkReturnBook(ArrayList<MyLibEbookVO> ebookVOArr)
	{
		if( ebookVOArr == null)
		{
			return;
		}
		//데이터베이스에서 내역이 있는 것을 확인.
		Cursor cs = ebookHelper.getDownLoadedEbookList();
		
		if( cs == null)
		{
			return;
		}
		
		for (int i = 0; i < cs.getCount(); i++)
		{
			boolean flag = true;
			
			cs.moveToPosition(i);
			
			// Rows with null DRM or DRM equal to "libropia" in any case are skipped. Every other
			// row is treated as returned unless the server list has an entry with the same loan
			// key and library name.
			String drm = cs.getString(cs.getColumnIndex("DRM"));
			
			String file_type = cs.getString(cs.getColumnIndex("FILE_TYPE"));
			
			//libropia 컨텐츠의 경우 삭제하지 않는다.
			if(drm != null && !drm.equalsIgnoreCase("libropia"))
			{
				String lib_name = cs.getString(cs.getColumnIndex("LIB_NAME"));//데이터베이스에 있는 도서관.
				String book_id = cs.getString(cs.getColumnIndex("BOOK_ID")); // 대출번호
				
				// If LIB_NAME or BOOK_ID is null, no match is possible, flag stays true and the
				// row is handled as returned.
				if( (lib_name != null) && (book_id != null) )
				{
					for (int j = 0; j < ebookVOArr.size(); j++)
					{
						MyLibEbookVO ebookVO = ebookVOArr.get(j);
						
						String tmp_lentkey = ebookVO.getLentKey();
						String tmp_libName = ebookVO.getEbookLibName();
						
						if( (tmp_lentkey == null) || (tmp_libName == null) )
						{
							continue;
						}
						
						if( book_id.equals(tmp_lentkey) )
						{
							if( lib_name.equals(tmp_libName) )
							{
								//만일 제이슨에 있다면 넘어가야 한다.
								flag = false;
								
								break;
							}
						}
					}
				}
				
				// The file is deleted first. The row and the module's book entry are removed only
				// when FileManager.deleteFolder reports success, so a failed delete keeps the row
				// for a later pass.
				if(flag && (cs.getString(cs.getColumnIndex("EPUB_FILE_NAME")) != null))
				{
					String fileName = cs.getString(cs.getColumnIndex("EPUB_FILE_NAME"));//파일명
	
					File file = new File(getFilePath(file_type), fileName);
					
					//파일 삭제에 성공하면
					if(FileManager.deleteFolder(file))
					{
						//데이터베이스에서 삭제.
						ebookHelper.delEbook(lib_name, book_id);
						databaseHelper.deleteBook(book_id);
					}
				}
			}
		}
		
		cs.close();
	}
	
	/**
	 * SD 카드 안의 파일을 확인하여 데이터베이스에 없는 파일은 삭제해 준다.
	 */
	
	private void checkSdFiles(String fileType)
	{
		// Each name in the folder is looked up by file name through getEbookCount. A count of 0 or
		// a null cursor deletes that file or folder. Names with at least one row are kept.
		File sdCardFolder = new File(getFilePath(fileType));
		
		if(sdCardFolder.exists())
		{
			String[] sdCardFileList = sdCardFolder.list(); // 다운로드된 에포케도서관 모든 파일
			
			if((sdCardFileList != null) && (sdCardFileList.length != 0))
			{
				int count = 0;
				
				for (int i = 0; i < sdCardFileList.length; i++)
				{
					String sdCardFileName = sdCardFileList[i];
					
					// 파일이름으로 SQLite를 참조한다.
					Cursor cs = ebookHelper.getEbookCount(sdCardFileName);
					
					if(cs != null)
					{
						// Reads the "count" column from the first row of the cursor.
						cs.moveToFirst();
						
						count = cs.getInt(cs.getColumnIndex("count")); // 몇개인지 카운팅
						
						if(count == 0)
						{
							// DB에 없는 파일이면 삭제한다.
							File delFile = new File(sdCardFolder.getAbsolutePath(), sdCardFileName);
							
							if(delFile.exists())
							{
								FileManager.deleteFolder(delFile);
							}
						}
						
						cs.close();
					}
					else
					{
						// DB에 없는 파일이면 삭제한다.
						File delFile = new File(sdCardFolder.getAbsolutePath(), sdCardFileName);
						
						if(delFile.exists())
						{
							FileManager.deleteFolder(delFile);
						}
					}
				}
			}
			else
			{
				// An empty or unlistable folder clears all download rows of this file type. The
				// module's book table is cleared only on the epub pass, where fileType is null,
				// not on the PDF pass.
				ebookHelper.delAllEbook(fileType);
				
				if(fileType == null)
				{
					databaseHelper.clearBook();
				}
			}
		}
		else
		{
			//sdCardFolder가 없는 얘기인데 그러면 db 다 날려야지
			ebookHelper.delAllEbook(fileType);
			
			if(fileType == null)
			{
				databaseHelper.clearBook();	
			}
		}
	}
	
	// SQLite 항목중에 파일이 존재 하지 않을 경우 처리
	
	private void checkSqlite()
	{
		Cursor cs = ebookHelper.getDownLoadedEbookList();
		
		if(cs != null)
		{
			if(cs.getCount() != 0)
			{
				for (int i = 0; i < cs.getCount(); i++)
				{
					cs.moveToPosition(i);
					
					String fileName = cs.getString(cs.getColumnIndex("EPUB_FILE_NAME"));
					String _id = cs.getString(cs.getColumnIndex("_id"));
					
					String file_type = cs.getString(cs.getColumnIndex("FILE_TYPE"));
					String bookId = cs.getString(cs.getColumnIndex("BOOK_ID"));
					
					if((fileName != null) && (fileName.trim().length() != 0))
					{
						// Rows with a non-blank file name whose file is missing are deleted by
						// _id, and their BOOK_ID is removed from the module's table. Rows with a
						// blank _id are left alone.
						if(!new File(getFilePath(file_type), fileName).exists())
						{
							if((_id != null) && (_id.trim().length() != 0))
							{
								ebookHelper.delEbookUsingId(_id);
								databaseHelper.deleteBook(bookId);
							}
						}
					}
				}
			}
			else
			{
				// An empty download table deletes the whole epub folder. The PDF folder is left as
				// it is.
				String path = getFilePath(null);
				
				if(path != null)
				{
					File file = new File(path);
					
					if(file.exists())
					{
						FileManager.deleteFolder(file);
					}
				}
			}
			
			cs.close();
		}
		else
		{
			//전자책 목록을 받아올수 없는경우 cs가 없을것이고 이경우 저장소가 있다면 지우기작업도 아예 수행전에 지웁니다
			//일반 epub이라고 간주하고 지웁니다.
			File oldFilePath = new File(getFilePath(null));
			
			// Reached when the download list cursor is null. The epub folder is deleted here, and
			// the PDF folder below.
			if(oldFilePath.exists())
			{
				FileManager.deleteFolder(oldFilePath);
			}
			
			//PDF도 지웁니다.
			oldFilePath = new File(getFilePath("pdf"));
			
			// getFilePath matches "pdf" case-insensitively, so this is the same external files
			// directory used for PDF rows.
			if(oldFilePath.exists())
			{
				FileManager.deleteFolder(oldFilePath);
			}
		}
	}
	
	/**
	 * 전체 전자책 관련 카운트
	 * @return
	 */
	
	public int getTotalCount()
	{
		return this.totalCount;
	}
	
	/**
	 * True at construction and after the list-only getEbookList. It becomes false only when a
	 * fetch returns null or reports a network failure, and the next fully successful fetch sets it
	 * back to true.
	 */
	public boolean isNetworkSuccess()
	{
		return this.isNetworkSuccess;
	}
}
