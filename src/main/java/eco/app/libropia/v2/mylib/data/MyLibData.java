/*
 * Fetches JSON from the library service and turns each response into a LibropiaDataVO that carries
 * a network-success flag, the server's result code and message, and parsed content. That content
 * is a list of view objects, a single object or a plain string. Each public static method takes a
 * request URL, fetches it synchronously through a new LibropiaJsonNetwork, reads the "Result"
 * block, and fills the content only when the code is accepted. The methods keep no shared state,
 * so they can be called in any order. The e-book loan list can also call a second HTTP endpoint
 * that returns XML, once for each matching entry, to build an app launch scheme.
 */
package eco.app.libropia.v2.mylib.data;

import android.app.Activity;

import eco.app.libropia.v2.common.http.LibropiaJsonNetwork;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.detail.model.LibBookDetailLibsVO;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.mylib.model.MyLibAudioBookVO;
import eco.app.libropia.v2.mylib.model.MyLibBookVO;
import eco.app.libropia.v2.mylib.model.MyLibEbookVO;
import eco.app.libropia.v2.mylib.model.MyLibMarkMemoVO;
import eco.app.libropia.v2.mylib.model.MyLibMenuVO;
import eco.app.libropia.v2.mylib.model.MyLibShelfBookDetailVO;
import eco.app.libropia.v2.mylib.model.MyLibWebSearchVO;
import eco.app.libropia.v2.mylib.model.WebSearchBookVO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds only static parsers; no instance is needed and no fields are kept between calls.
 */
public class MyLibData {

	/**
	 * Builds the menu without any network call, as a one-element array holding a single entry.
	 * That entry has category class 0, is closed, is flagged as the default (isDefaultYn "Y") and
	 * carries a fixed display name.
	 */
	public static MyLibMenuVO[] getDefaultMenu() {
		MyLibMenuVO[] array = new MyLibMenuVO[1];
		
		MyLibMenuVO item = new MyLibMenuVO();
		array[0] = item;
		
		item.setCategoryClass(0);
		item.setOpen(false);
		item.setName("전자책");
		item.setIsDefaultYn("Y");
		
		return array;
	}
	
	/**
	 * Fetches the bookmark and memo list and returns its entries as MyLibMarkMemoVO objects in an
	 * ArrayList set as the content. If the network fails or returns null, only the success flag is
	 * set, and result code, message and content stay unset.
	 */
	public static LibropiaDataVO getEbookMarkMeno(String apiUrl) {
		LibropiaDataVO data = new LibropiaDataVO();
		
		LibropiaJsonNetwork network = new LibropiaJsonNetwork();
		String jsonData = network.getJsonData(apiUrl);
		
		// The network flag is recorded before any parsing, so callers can tell a transport failure
		// from a server-side "N" result.
		data.setNextwrokSuccess(network.isNetworkSuccess());
		if (network.isNetworkSuccess() && jsonData != null) {
			
			try {
				JSONObject obj = new JSONObject(jsonData);
				
				// "Result", "ResultCode" and "ResultMessage" are read with getJSONObject and
				// getString, which throw JSONException when a key is absent. The catch below then
				// logs the error and returns data with only the network flag set.
				JSONObject result = obj.getJSONObject("Result");
				String ResultCode = result.getString("ResultCode");
				String ResultMessage = result.getString("ResultMessage");
				
				data.setResultCode(ResultCode);
				data.setResultMsg(ResultMessage);
				
				// Any code other than "N" (case-insensitive) counts as success. For example, "Y",
				// "y" or "S" all proceed to parse Contents.
				if (ResultCode != null && !ResultCode.equalsIgnoreCase("N")) {	
					// Once the code is accepted, "Contents" and its "BookMarkMemoInfoList" are
					// required. If either is missing, the exception skips setContent, and the
					// caller sees the code and message but null content.
					JSONObject contents = obj.getJSONObject("Contents");
					JSONArray  bookInfoList = contents.getJSONArray("BookMarkMemoInfoList");
					
					ArrayList<MyLibMarkMemoVO> contentData = new ArrayList<MyLibMarkMemoVO>();
					
					// These locals sit outside the loop, but each one is only written and passed
					// straight to its setter inside the matching has() block. So a key missing
					// from one entry leaves that item's field at its default and does not copy the
					// previous entry's value.
					String BookMarkKey = "";
					String MarkStartPos = "";
					String MarkEndPos = "";
					String MemoContent = "";
					String BookMarkCreateDate = "";
					String ChapterInfo = "";
					String ContentType = "";
					String HighlightId = "";
					String SpinId = "";
					String SelectedText = "";
					String SystemType = "";
					String IsOpenYn ="";
					
					// Every array entry produces exactly one item, even an entry with none of the
					// known keys, so the list length always equals the array length.
					for (int i = 0; i < bookInfoList.length(); i++) {
						JSONObject info = bookInfoList.getJSONObject(i);
						
						MyLibMarkMemoVO item = new MyLibMarkMemoVO();
						
						if (info.has("BookMarkKey")) {
							BookMarkKey = info.getString("BookMarkKey");
							item.setBookmarkKey(BookMarkKey);
						}
						
						if (info.has("MarkStartPos")) {
							MarkStartPos = info.getString("MarkStartPos");
							item.setMarkStartPos(MarkStartPos);
						}
						
						if (info.has("MarkEndPos")) {
							MarkEndPos = info.getString("MarkEndPos");
							item.setMarkEndPos(MarkEndPos);
						}
						
						if (info.has("MemoContent")) {
							MemoContent = info.getString("MemoContent");
							item.setMemoContent(MemoContent);
						}
						
						if (info.has("BookMarkCreateDate")) {
							BookMarkCreateDate = info.getString("BookMarkCreateDate");
							item.setBookMarkCreateDate(BookMarkCreateDate);
						}
						
						if (info.has("ChapterInfo")) {
							ChapterInfo = info.getString("ChapterInfo");
							item.setChapterInfo(ChapterInfo);
						}
						
						if (info.has("ContentType")) {
							ContentType = info.getString("ContentType");	
							item.setContentType(ContentType);
						}
						
						if (info.has("HighlightId")) {
							HighlightId = info.getString("HighlightId");
							item.setHighlightId(HighlightId);
						}
						
						if (info.has("SpinId")) {
							SpinId = info.getString("SpinId");
							item.setSpinId(SpinId);
						}
						
						if (info.has("SelectedText")) {
							SelectedText = info.getString("SelectedText");
							item.setSelectedText(SelectedText);
						}
						
						if (info.has("SystemType")) {
							SystemType = info.getString("SystemType");
							item.setSystemType(SystemType);
						}
						
						if (info.has("IsOpenYn")) {
							IsOpenYn = info.getString("IsOpenYn");
							item.setIsOpenYn(IsOpenYn);
						}
						contentData.add(item);
					}
					// The list is set only after every entry parsed without error. A JSONException
					// midway discards the partial list.
					data.setContent(contentData);
				}
			} catch(JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		
		return data;
	}
	
	/**
	 * Reads whether first-time loan reservation is in use and stores the raw
	 * "FirstLoanReserveUseYn" string as the content.
	 */
	public static LibropiaDataVO getFirstUseYn(String apiUrl) {
		LibropiaDataVO data = new LibropiaDataVO();
		
		LibropiaJsonNetwork network = new LibropiaJsonNetwork();
		String jsonData = network.getJsonData(apiUrl);
		
		data.setNextwrokSuccess(network.isNetworkSuccess());
		if (network.isNetworkSuccess() && jsonData != null) {
			
			try {
				JSONObject obj = new JSONObject(jsonData);
				
				JSONObject result = obj.getJSONObject("Result");
				String ResultCode = result.getString("ResultCode");
				String ResultMessage = result.getString("ResultMessage");
				
				data.setResultCode(ResultCode);
				data.setResultMsg(ResultMessage);
				
				if (ResultCode != null && !ResultCode.equalsIgnoreCase("N")) {	
					
					// "Contents" is optional here. When it is absent, the content stays unset even
					// though the result code was accepted. When it is present, the flag key inside
					// it is required.
					if (obj.has("Contents")) {
						JSONObject contents = obj.getJSONObject("Contents");
						String firstUseYn = contents.getString("FirstLoanReserveUseYn");
						data.setContent(firstUseYn);
					}
				}
			} catch(JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		
		return data;
	}
	
	/**
	 * Returns the key of a created or changed bookmark as the content and its system type as the
	 * option.
	 */
	public static LibropiaDataVO getMarkMemoResult(String apiUrl) {
		LibropiaDataVO data = new LibropiaDataVO();
		
		LibropiaJsonNetwork network = new LibropiaJsonNetwork();
		String jsonData = network.getJsonData(apiUrl);
		
		data.setNextwrokSuccess(network.isNetworkSuccess());
		if (network.isNetworkSuccess() && jsonData != null) {
			
			try {
				JSONObject obj = new JSONObject(jsonData);
				
				JSONObject result = obj.getJSONObject("Result");
				String ResultCode = result.getString("ResultCode");
				String ResultMessage = result.getString("ResultMessage");
				
				data.setResultCode(ResultCode);
				data.setResultMsg(ResultMessage);
				
				if (ResultCode != null && !ResultCode.equalsIgnoreCase("N")) {	
					
					if (obj.has("Contents")) {
						JSONObject contents = obj.getJSONObject("Contents");
						// Both keys are read before either setter runs. If "SystemType" is
						// missing, the exception fires before setContent, so neither the key nor
						// the type reaches data.
						String BookMarkKey = contents.getString("BookMarkKey");
						String SystemType = contents.getString("SystemType");
						
						data.setContent(BookMarkKey);
						data.setOption(SystemType);
					}
				}
			} catch(JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		
		return data;
	}
	
	/**
	 * Parses "StudyList" into MyLibMenuVO entries with name, visibility, default flag, parent id,
	 * sort number, id and book count, all kept as strings.
	 */
	public static LibropiaDataVO getMenuShelfList(String apiUrl) {
		LibropiaDataVO data = new LibropiaDataVO();
		
		LibropiaJsonNetwork network = new LibropiaJsonNetwork();
		String jsonData = network.getJsonData(apiUrl);
		
		data.setNextwrokSuccess(network.isNetworkSuccess());
		if (network.isNetworkSuccess() && jsonData != null) {
			
			try {
				JSONObject obj = new JSONObject(jsonData);
				
				JSONObject result = obj.getJSONObject("Result");
				String ResultCode = result.getString("ResultCode");
				String ResultMessage = result.getString("ResultMessage");
				
				data.setResultCode(ResultCode);
				data.setResultMsg(ResultMessage);
				
				if (ResultCode != null && !ResultCode.equalsIgnoreCase("N")) {	
					JSONObject contents = obj.getJSONObject("Contents");
					JSONArray  studyList = contents.getJSONArray("StudyList");
					
					ArrayList<MyLibMenuVO> contentData = new ArrayList<MyLibMenuVO>();
					for (int i = 0; i < studyList.length(); i++) {
						JSONObject info = studyList.getJSONObject(i);
						
						MyLibMenuVO item = new MyLibMenuVO();
						// Each field is copied only when its key exists, so absent keys leave the
						// VO's own defaults in place rather than throwing.
						if (info.has("StudyName"))		item.setName(info.getString("StudyName"));
						if (info.has("ShowYn"))			item.setShowYn(info.getString("ShowYn"));
						if (info.has("IsDefaultStudyYn")) item.setIsDefaultYn(info.getString("IsDefaultStudyYn"));
						if (info.has("ParentStudyId")) item.setParentsId(info.getString("ParentStudyId"));
						if (info.has("StudySortNo"))	item.setSortNo(info.getString("StudySortNo"));
						if (info.has("StudyId"))		item.setMenuId(info.getString("StudyId"));
						if (info.has("StudyBookCount"))	item.setBookCount(info.getString("StudyBookCount"));
						
						contentData.add(item);
					}
					data.setContent(contentData);
				}
			} catch(JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		
		return data;
	}
	
	/**
	 * Parses the e-book loan list. This endpoint uses a different envelope: lowercase "result",
	 * "result_code" and "result_message", with entries at the top level under "entry_data". The
	 * activity is needed only to resolve a library id for entries whose comcode is "NU".
	 */
	public static LibropiaDataVO getMyLibEbookList(Activity activity, String apiUrl) {
		LibropiaDataVO data = new LibropiaDataVO();
		
		LibropiaJsonNetwork network = new LibropiaJsonNetwork();
		String jsonData = network.getJsonData(apiUrl);
		
		data.setNextwrokSuccess(network.isNetworkSuccess());
		if (network.isNetworkSuccess() && jsonData != null) {
			
			try {
				JSONObject obj = new JSONObject(jsonData);
				
				JSONObject result = obj.getJSONObject("result");
				String ResultCode = result.getString("result_code");
				String ResultMessage = result.getString("result_message");
				
				data.setResultCode(ResultCode);
				data.setResultMsg(ResultMessage);
				
				// Unlike the other parsers, this one accepts only "y" (case-insensitive). Any
				// other code, including an empty one, leaves the content unset.
				if (ResultCode != null && ResultCode.equalsIgnoreCase("y")) {	
					
					String next_page = null;
					JSONArray jArray = null;
					// The paging token goes into the option, and the option is set to null when
					// the response has no "next_page". A caller can treat null as the last page.
					if (obj.has("next_page")) next_page = obj.getString("next_page");
					
					data.setOption(next_page);
					
					// When "entry_data" is absent, jArray stays null and an empty list is still
					// set as the content, so callers receive an empty list rather than null after
					// a "y" result.
					if (obj.has("entry_data")) jArray = obj.getJSONArray("entry_data");
					
					ArrayList<MyLibEbookVO> listData = new ArrayList<MyLibEbookVO>();
					
					if (jArray != null) {
						for (int i = 0; i < jArray.length(); i++) {
							
							MyLibEbookVO item = new MyLibEbookVO();
							
							JSONObject info = jArray.getJSONObject(i);
							
							// Every field is guarded by has(), so any subset of keys is accepted.
							// The ISBN and lib_code setters must run before the comcode block,
							// because that block reads them back through getIsbn and getLibCode.
							if (info.has("download_link")) item.setDownloadLink(info.getString("download_link"));
							if (info.has("lending_date")) item.setLendingDate(info.getString("lending_date"));
							if (info.has("lent_key")) 	  item.setLentKey(info.getString("lent_key"));
							if (info.has("publisher")) 	  item.setPublisher(info.getString("publisher"));
							if (info.has("YES_web")) 	  item.setYes_web(info.getString("YES_web"));
							if (info.has("file_type")) 	  item.setFileType(info.getString("file_type"));
							if (info.has("id")) 		  item.setId(info.getString("id"));
							if (info.has("lending_expired_date")) item.setExpireDate(info.getString("lending_expired_date"));
							if (info.has("author")) 	  item.setAuthor(info.getString("author"));
							if (info.has("return_link")) 	item.setReturnLink(info.getString("return_link"));
							if (info.has("title")) 			item.setTitle(info.getString("title"));
							if (info.has("drm_key")) 		item.setDrmKey(info.getString("drm_key"));
							if (info.has("thumbnail")) 		item.setThumbnail(info.getString("thumbnail"));
							if (info.has("lib_name"))		item.setLibName(info.getString("lib_name"));
							if (info.has("lib_code")) 		item.setLibCode(info.getString("lib_code"));
							if (info.has("ebook_lib_name"))	item.setEbookLibName(info.getString("ebook_lib_name"));
							if (info.has("drm_url_info")) 	item.setDrmUrlInfo(info.getString("drm_url_info"));
							if (info.has("use_start_time")) item.setUseStartTime(info.getString("use_start_time"));
							if (info.has("use_end_time"))	item.setUseEndTime(info.getString("use_end_time"));
							if (info.has("ISBN"))			item.setIsbn(info.getString("ISBN"));
							if (info.has("FirstLicense"))	item.setFirstLicense(info.getString("FirstLicense"));
							if (info.has("comcode"))		{
																item.setComcode(info.getString("comcode"));
																
																// For "NU" entries (case-insensitive), the scheme is
																// fetched with a blocking HTTP request for each
																// entry. A list with three such entries makes three
																// extra requests, each of which can wait up to 30
																// seconds to connect and 30 seconds to read. The
																// whole method therefore has to run off Android's
																// main thread.
																if (info.getString("comcode").equalsIgnoreCase("NU")) {
																	
																	// The library code from this entry is mapped to a
																	// local library id through LibropiaUtil. That id and
																	// the entry's ISBN become the query parameters. The
																	// result can be null, empty or a scheme string, and
																	// it is stored as returned.
																	String scheme = getNuriAppScheme(LibropiaUtil.getLibId(activity, item.getLibCode()), item.getIsbn());
																	item.setNuriScheme(scheme);
																}
															}
							
							// "sub_contents" holds audiobook parts. Each part becomes a
							// MyLibAudioBookVO with name, file type, file info and part number, in
							// array order, and the list replaces the item's audio play list.
							if (info.has("sub_contents")) {
								ArrayList<MyLibAudioBookVO> list = new ArrayList<MyLibAudioBookVO>();
								
								JSONArray j_sub = info.getJSONArray("sub_contents");
								
								for (int j = 0; j < j_sub.length(); j++) {
									MyLibAudioBookVO vo = new MyLibAudioBookVO();
									
									JSONObject j_info = j_sub.getJSONObject(j);
									
									if (j_info.has("part_name")) vo.setPartName(j_info.getString("part_name"));
									if (j_info.has("mobile_contents_file_type")) vo.setFileType(j_info.getString("mobile_contents_file_type"));
									if (j_info.has("mobile_file_info")) vo.setFileInfo(j_info.getString("mobile_file_info"));
									if (j_info.has("part_num")) vo.setPartNum(j_info.getString("part_num"));
									
									list.add(vo);
								}
								
								item.setAudioPlayList(list);
							}
							// Each entry is added only after its sub-contents are parsed, so a
							// malformed part drops the whole response through the catch rather
							// than adding a partial item.
							listData.add(item);
						}
					}
					data.setContent(listData);
				}
			} catch(JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		
		return data;
	}
	
	/**
	 * Parses the user's library list into LibBookDetailLibsVO objects. Note the field mapping:
	 * "LibraryCode" goes to the lib key, "DisplayYn" to the notice display flag and
	 * "LibraryGuideMessage" to the wish-book notice.
	 */
	public static LibropiaDataVO getMyLibList(String apiUrl) {
		LibropiaDataVO data = new LibropiaDataVO();
		
		LibropiaJsonNetwork network = new LibropiaJsonNetwork();
		String jsonData = network.getJsonData(apiUrl);
		
		data.setNextwrokSuccess(network.isNetworkSuccess());
		if (network.isNetworkSuccess() && jsonData != null) {
			
			try {
				JSONObject obj = new JSONObject(jsonData);
				
				JSONObject result = obj.getJSONObject("Result");
				String ResultCode = result.getString("ResultCode");
				String ResultMessage = result.getString("ResultMessage");
				
				data.setResultCode(ResultCode);
				data.setResultMsg(ResultMessage);
				
				if (ResultCode != null && !ResultCode.equalsIgnoreCase("N")) {	
					JSONObject contents = obj.getJSONObject("Contents");
					JSONArray  bookInfoList = contents.getJSONArray("LibraryInfoList");
					
					ArrayList<LibBookDetailLibsVO> contentData = new ArrayList<LibBookDetailLibsVO>();
					
					for (int i = 0; i < bookInfoList.length(); i++) {
						JSONObject info = bookInfoList.getJSONObject(i);
						
						LibBookDetailLibsVO item = new LibBookDetailLibsVO();
						if (info.has("LibraryName"))		item.setLibName(info.getString("LibraryName"));
						if (info.has("LibraryCode"))		item.setLibKey(info.getString("LibraryCode"));
						if (info.has("DisplayYn"))			item.setNoticeDisplayYN(info.getString("DisplayYn"));
						if (info.has("LibraryGuideMessage")) item.setWishBookNotice(info.getString("LibraryGuideMessage"));
						contentData.add(item);
					}
					
					data.setContent(contentData);
				}
			} catch(JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		
		return data;
	}
	
	/**
	 * Parses the books on one shelf into MyLibBookVO objects. The parent parameter is not read in
	 * this method.
	 */
	public static LibropiaDataVO getMyShelfBookList(String apiUrl, String parent) {
		LibropiaDataVO data = new LibropiaDataVO();
		
		LibropiaJsonNetwork network = new LibropiaJsonNetwork();
		String jsonData = network.getJsonData(apiUrl);
		
		data.setNextwrokSuccess(network.isNetworkSuccess());
		if (network.isNetworkSuccess() && jsonData != null) {
			
			try {
				JSONObject obj = new JSONObject(jsonData);
				
				JSONObject result = obj.getJSONObject("Result");
				String ResultCode = result.getString("ResultCode");
				String ResultMessage = result.getString("ResultMessage");
				
				data.setResultCode(ResultCode);
				data.setResultMsg(ResultMessage);
				
				if (ResultCode != null && !ResultCode.equalsIgnoreCase("N")) {	
					JSONObject contents = obj.getJSONObject("Contents");
					JSONArray  bookInfoList = contents.getJSONArray("StudyBookInfoList");
					
					ArrayList<MyLibBookVO> contentData = new ArrayList<MyLibBookVO>();
					
					// Collects the ISBNs of all books as one comma-separated string while the loop
					// runs.
					StringBuilder allBook = new StringBuilder();
					
					int cnt = bookInfoList.length();
					// An empty array returns at once with an empty list as the content. This
					// avoids the later setAllBookIsbn call on an item that would still be null.
					if (cnt == 0) {
						data.setContent(contentData);
						return data;
					}
					
					MyLibBookVO item = null;
					for (int i = 0; i < cnt; i++) {
						JSONObject info = bookInfoList.getJSONObject(i);
						
						item = new MyLibBookVO();
						if (info.has("BookISBN")) {
							String BookISBN = info.getString("BookISBN");
							item.setBookIsbn(BookISBN);
							
							// Null and empty ISBNs are skipped, and a comma is added only once the
							// builder already holds text. For example, entries "A", "" and "B"
							// give "A,B", with no leading or doubled comma.
							if (BookISBN != null && !BookISBN.isEmpty()) {
								if (allBook != null && allBook.length() > 0) allBook.append(",");
								allBook.append(BookISBN);
							}
						}
						if (info.has("BookTitle"))		item.setBookTitle(info.getString("BookTitle"));
						if (info.has("BookAuthor"))		item.setBookAuthor(info.getString("BookAuthor"));
						if (info.has("BookPublisher"))	item.setBookPublisher(info.getString("BookPublisher"));
						if (info.has("BookThumbnailURL")) item.setThumbnail(info.getString("BookThumbnailURL"));
						if (info.has("IsEbookYn"))		item.setIsEbookYn(info.getString("IsEbookYn"));
						if (info.has("EbookComCode"))	item.setComcode(info.getString("EbookComCode"));
						if (info.has("EbookComKey"))	item.setComkey(info.getString("EbookComKey"));
						if (info.has("StudySortNo"))	item.setSortNo(info.getString("StudySortNo"));
						if (info.has("StudyId"))		item.setStudyId(info.getString("StudyId"));
						if (info.has("parentStudyId"))	item.setParentStudyId(info.getString("parentStudyId"));
						if (info.has("BookClassCode"))	item.setBookClassCode(info.getString("BookClassCode"));
						if (info.has("DisplayYn"))			item.setNoticeDisplayYN(info.getString("DisplayYn"));
						if (info.has("LibraryGuideMessage")) item.setWishBookNotice(info.getString("LibraryGuideMessage"));
						
						contentData.add(item);
					}
					
					// The combined ISBN string is stored only on the last item in the list, so
					// code that needs every ISBN must read it from the final element.
					item.setAllBookIsbn(allBook.toString());
					
					data.setContent(contentData);
				}
			} catch(JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		
		return data;
	}
	
	// Asks bookrail for the Nuri app URL scheme; null if the server does not answer 200, "" if the result code is not 200
	private static String getNuriAppScheme (String local_id, String ar_id) {
		StringBuffer requestUrl = new StringBuffer();
		requestUrl.append("http://m.bookrail.co.kr/sync/syncAPI.asp?actionActivity=lend");
		requestUrl.append("&b2bid=YOUR_B2B_ID");
		requestUrl.append("&local_id=" + local_id);
		requestUrl.append("&ar_id=" + ar_id);
		
		// The connection starts as null, so the finally block can tell whether openConnection got
		// as far as assigning it.
		HttpURLConnection conn = null;
		
		StringBuffer body = new StringBuffer();
		// Starts as "", so a 200 response with no urlscheme text, or a failure caught below,
		// returns "" rather than null.
		String resultString = "";
		
		try {
        	conn = (HttpURLConnection) (new URL(requestUrl.toString())).openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Both the read timeout and the connect timeout are 30,000 milliseconds, so one call
            // can block for roughly a minute at most.
            conn.setReadTimeout(30*1000);
            conn.setConnectTimeout(30*1000);
            
            // A non-200 HTTP status returns null right away. The finally block still disconnects
            // before that return completes.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            	BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            	
            	String line = null;
            	while ((line = br.readLine()) != null) body.append(line);
            	br.close();
            	
            	final String KEY_RESULT = "result";
            	final String KEY_URLSCHEME = "urlscheme";
            	
            	String tag = "";
            	
            	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            	factory.setNamespaceAware(true);
            	XmlPullParser parser = factory.newPullParser();
            	
            	// The whole body is parsed from memory with a pull parser. Each event is handled
            	// once, and next() advances until END_DOCUMENT.
            	parser.setInput(new StringReader(body.toString()));
            	int eventType = parser.getEventType();        
            	
            	while (eventType != XmlPullParser.END_DOCUMENT){
            		if (eventType == XmlPullParser.START_DOCUMENT) {
            			
            		} else if(eventType == XmlPullParser.START_TAG){
            			tag = parser.getName();
            			
            			// A "result" element whose "code" attribute is present and not exactly
            			// "200" ends parsing and returns "". A result element with no code
            			// attribute is ignored, and parsing goes on.
            			if (tag.equalsIgnoreCase(KEY_RESULT)){
            				String code = parser.getAttributeValue(null, "code");
            				if (code != null && !code.equals("200")) {
            					// 성공 아닐때 처리
            					return "";
            				}
            			}
            		} else if(eventType == XmlPullParser.END_TAG){
            			// Clearing the tag on every end tag means only text directly inside
            			// urlscheme is captured. Whitespace after the closing tag does not
            			// overwrite the value.
            			tag = "";
            		} else if(eventType == XmlPullParser.TEXT){
            			// If urlscheme appears more than once, each text event overwrites the last
            			// one, so the final one wins.
            			if (tag.equalsIgnoreCase(KEY_URLSCHEME)){
            				resultString = parser.getText();
            			}
            		}
            		eventType = parser.next();
            	}
            	
            } else {
            	return null;
            }
        } catch (MalformedURLException e) {
        	// These exceptions are logged and not rethrown. Execution falls through to return
        	// whatever resultString held when the failure happened.
        	LibropiaLog.show(e.getMessage());
        } catch (ProtocolException e) {
        	LibropiaLog.show(e.getMessage());
        } catch (IOException e) {
        	LibropiaLog.show(e.getMessage());
        } catch (XmlPullParserException e) {
			LibropiaLog.show(e.getMessage());
		} finally {
        	// Disconnecting in finally releases the connection on every path, including the early
        	// returns of "" and null.
        	if (conn != null)
        		conn.disconnect(); 
        }
		
		return resultString;
	}
	
	/**
	 * Parses the detail of one shelf book into a single MyLibShelfBookDetailVO, set as the content
	 * rather than a list.
	 */
	public static LibropiaDataVO getShelfBookDetail(String apiUrl) {
		LibropiaDataVO data = new LibropiaDataVO();
		
		LibropiaJsonNetwork network = new LibropiaJsonNetwork();
		String jsonData = network.getJsonData(apiUrl);
		
		data.setNextwrokSuccess(network.isNetworkSuccess());
		if (network.isNetworkSuccess() && jsonData != null) {
			
			try {
				JSONObject obj = new JSONObject(jsonData);
				
				JSONObject result = obj.getJSONObject("Result");
				String ResultCode = result.getString("ResultCode");
				String ResultMessage = result.getString("ResultMessage");
				
				data.setResultCode(ResultCode);
				data.setResultMsg(ResultMessage);
				
				if (ResultCode != null && !ResultCode.equalsIgnoreCase("N")) {	
					
					JSONObject contents = obj.getJSONObject("Contents");
					
					MyLibShelfBookDetailVO item = new MyLibShelfBookDetailVO();
					
					if (contents.has("ReadYn")) 	item.setReadYn(contents.getString("ReadYn"));
					if (contents.has("OwnYn")) 		item.setOwnYn(contents.getString("OwnYn"));
					if (contents.has("UserId")) 	item.setUserId(contents.getString("UserId"));
					if (contents.has("BookCommentCount")) item.setCommentCount(contents.getString("BookCommentCount"));
					if (contents.has("BookReviewsCount")) item.setReviewCount(contents.getString("BookReviewsCount"));
					// Star points come as strings and are converted with Float.parseFloat. For
					// example, "4.5" becomes 4.5f. A value that cannot be parsed is logged and the
					// field left unset, and parsing of the remaining fields continues.
					if (contents.has("BookStarPoint")) 	{
						String str = contents.getString("BookStarPoint");
						if (str != null) {
							try { item.setStarPoint(Float.parseFloat(str)); } catch (NumberFormatException e) { LibropiaLog.show(e.getMessage()); }
						}
					}
					// The user's own rating is handled like the overall rating but stored
					// separately, so one bad value does not affect the other.
					if (contents.has("MyReviewStarPoint")) {
						String str = contents.getString("MyReviewStarPoint");
						if (str != null) {
							try { item.setStarPointUser(Float.parseFloat(str)); } catch (NumberFormatException e) { LibropiaLog.show(e.getMessage()); }
						}
					}
					if (contents.has("BookISBN"))			item.setBookIsbn(contents.getString("BookISBN"));
					if (contents.has("BookTitle"))			item.setBookTitle(contents.getString("BookTitle"));
					if (contents.has("BookAuthor"))			item.setBookAuthor(contents.getString("BookAuthor"));
					if (contents.has("BookPublisher"))		item.setBookPublisher(contents.getString("BookPublisher"));
					if (contents.has("BookThumbnailURL"))	item.setThumbnail(contents.getString("BookThumbnailURL"));
					if (contents.has("IsEbookYn"))			item.setIsEbookYn(contents.getString("IsEbookYn"));
					if (contents.has("EbookComCode"))		item.setComcode(contents.getString("EbookComCode"));
					if (contents.has("EbookComKey"))		item.setComkey(contents.getString("EbookComKey"));
					if (contents.has("StudyId"))			item.setStudyId(contents.getString("StudyId"));
					if (contents.has("UsersCountILikeIt"))	item.setFavoriteCount(contents.getString("UsersCountILikeIt"));
					
					data.setContent(item);
				}
			} catch(JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		
		return data;
	}
	
	/**
	 * Parses "StudyList" like the menu shelf list, but also reads a numeric index and skips the
	 * default and book-count fields.
	 */
	public static LibropiaDataVO getShelfList(String apiUrl) {
		LibropiaDataVO data = new LibropiaDataVO();
		
		LibropiaJsonNetwork network = new LibropiaJsonNetwork();
		String jsonData = network.getJsonData(apiUrl);
		
		data.setNextwrokSuccess(network.isNetworkSuccess());
		if (network.isNetworkSuccess() && jsonData != null) {
			
			try {
				JSONObject obj = new JSONObject(jsonData);
				
				JSONObject result = obj.getJSONObject("Result");
				String ResultCode = result.getString("ResultCode");
				String ResultMessage = result.getString("ResultMessage");
				
				data.setResultCode(ResultCode);
				data.setResultMsg(ResultMessage);
				
				if (ResultCode != null && !ResultCode.equalsIgnoreCase("N")) {	
					JSONObject contents = obj.getJSONObject("Contents");
					JSONArray  studyList = contents.getJSONArray("StudyList");
					
					ArrayList<MyLibMenuVO> contentData = new ArrayList<MyLibMenuVO>();
					for (int i = 0; i < studyList.length(); i++) {
						JSONObject info = studyList.getJSONObject(i);
						
						MyLibMenuVO item = new MyLibMenuVO();
						if (info.has("StudyName"))		item.setName(info.getString("StudyName"));
						
						if (info.has("StudyIndex")) {
							String str = info.getString("StudyIndex");
							// Blank or whitespace-only indexes are skipped, so the VO keeps its
							// own default index. For example, " 3 " passes the check, but
							// Integer.parseInt is given the untrimmed string.
							if (str != null && str.trim().length() != 0) item.setIndex(Integer.parseInt(str));
						}
						
						if (info.has("ShowYn"))			item.setShowYn(info.getString("ShowYn"));
						if (info.has("StudySortNo"))	item.setSortNo(info.getString("StudySortNo"));
						if (info.has("StudyId"))		item.setMenuId(info.getString("StudyId"));
						if (info.has("ParentStudyId"))	item.setParentsId(info.getString("ParentStudyId"));
						
						contentData.add(item);
					}
					data.setContent(contentData);
				}
			} catch(JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		
		return data;
	}
	
	/**
	 * Parses web book search results. The total hit count is kept as a string in data's total
	 * count, apart from the page of results in the content.
	 */
	public static LibropiaDataVO getWebSearch(String apiUrl) {
		LibropiaDataVO data = new LibropiaDataVO();
		
		LibropiaJsonNetwork network = new LibropiaJsonNetwork();
		String jsonData = network.getJsonData(apiUrl);
		
		data.setNextwrokSuccess(network.isNetworkSuccess());
		if (network.isNetworkSuccess() && jsonData != null) {
			
			try {
				JSONObject obj = new JSONObject(jsonData);
				
				JSONObject result = obj.getJSONObject("Result");
				String ResultCode = result.getString("ResultCode");
				String ResultMessage = result.getString("ResultMessage");
				
				data.setResultCode(ResultCode);
				data.setResultMsg(ResultMessage);
				
				if (ResultCode != null && !ResultCode.equalsIgnoreCase("N")) {					
					JSONObject contents = obj.getJSONObject("Contents");
					
					// "TotalCount" is required. If it is missing, the exception skips the result
					// list entirely, even when "WebSearchList" is present.
					data.setTotalCount(contents.getString("TotalCount"));
					
					JSONArray  webSearchList = contents.getJSONArray("WebSearchList");
					
					ArrayList<WebSearchBookVO> contentData = new ArrayList<WebSearchBookVO>();
					
					for (int i = 0; i < webSearchList.length(); i++) {
						JSONObject info = webSearchList.getJSONObject(i);
						
						WebSearchBookVO item = new WebSearchBookVO();
						if (info.has("BookThumbnailURL")) item.setThumbnailUrl(info.getString("BookThumbnailURL"));
						if (info.has("BookPublisherYear")) item.setPublishYear(info.getString("BookPublisherYear"));
						if (info.has("BookPublisher")) item.setPublisher(info.getString("BookPublisher"));
						if (info.has("BookPrice")) item.setPrice(info.getString("BookPrice"));
						if (info.has("BookAuthor")) item.setAuthor(info.getString("BookAuthor"));
						if (info.has("WebSearchDetailServiceURL")) item.setWebSearchDetailServiceURL(info.getString("WebSearchDetailServiceURL"));
						if (info.has("BookISBN")) item.setIsbn(info.getString("BookISBN"));
						if (info.has("BookTitle")) item.setTitle(info.getString("BookTitle"));
						
						contentData.add(item);
					}
					
					data.setContent(contentData);
				}
			} catch(JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		
		return data;
	}
	
	/**
	 * Parses the user's wish-book (furnish) applications into MyLibWebSearchVO objects, with the
	 * total count stored as a string.
	 */
	public static LibropiaDataVO getWishApplyList(String apiUrl) {
		LibropiaDataVO data = new LibropiaDataVO();
		
		LibropiaJsonNetwork network = new LibropiaJsonNetwork();
		String jsonData = network.getJsonData(apiUrl);
		
		data.setNextwrokSuccess(network.isNetworkSuccess());
		if (network.isNetworkSuccess() && jsonData != null) {
			
			// An extra blank check: a whitespace-only body skips parsing without raising
			// JSONException. The result code and message then stay unset while the network flag
			// reads success.
			if (jsonData != null && jsonData.trim().length() != 0) {
				try {
					JSONObject obj = new JSONObject(jsonData);
					
					JSONObject result = obj.getJSONObject("Result");
					String ResultCode = result.getString("ResultCode");
					String ResultMessage = result.getString("ResultMessage");
					
					data.setResultCode(ResultCode);
					data.setResultMsg(ResultMessage);
					
					if (ResultCode != null && !ResultCode.equalsIgnoreCase("N")) {	
						
						JSONObject contents = obj.getJSONObject("Contents");
						
						// The total count is set before the list is read, so a failure inside the
						// list still leaves the count in data.
						data.setTotalCount(contents.getString("TotalCount"));
						JSONArray r_items = contents.getJSONArray("UserFurnishStateList");
						ArrayList<MyLibWebSearchVO> contentData = new ArrayList<MyLibWebSearchVO>();
						
						for (int i = 0; i < r_items.length(); i++) {
							JSONObject info = r_items.getJSONObject(i);
							MyLibWebSearchVO item = new MyLibWebSearchVO();
							
							if (info.has("LibraryName")) item.setLibName(info.getString("LibraryName"));
							if (info.has("BookWorkingStatus")) item.setWorkingStatus(info.getString("BookWorkingStatus"));
							if (info.has("BookAuthor")) item.setAuthor(info.getString("BookAuthor"));
							if (info.has("BookThumbnailURL")) item.setImageUrl(info.getString("BookThumbnailURL"));
							if (info.has("BookISBN")) item.setIsbn(info.getString("BookISBN"));
							if (info.has("BookPublisherYear")) item.setPublishDate(info.getString("BookPublisherYear"));
							if (info.has("BookPublisher")) item.setPublisher(info.getString("BookPublisher"));
							if (info.has("BookSpeciesKey")) item.setSpeciesKey(info.getString("BookSpeciesKey"));
							if (info.has("BookTitle")) item.setTitle(info.getString("BookTitle"));
							// "FurnishStatus" maps to the item's state and "CancelReason" to its
							// reason. The cancel URL and applicant key are also kept for follow-up
							// actions on that application.
							if (info.has("FurnishStatus")) item.setState(info.getString("FurnishStatus"));
							if (info.has("ApplicantDate")) item.setApplyDate(info.getString("ApplicantDate"));
							if (info.has("CancelReason")) item.setReason(info.getString("CancelReason"));
							if (info.has("FurnishBookCancelURL")) item.setFurnishBookCancelURL(info.getString("FurnishBookCancelURL"));
							if (info.has("ApplicantKey")) item.setApplicantKey(info.getString("ApplicantKey"));
							if (info.has("ApplicantName")) item.setApplicantName(info.getString("ApplicantName"));
							
							contentData.add(item);
						}
						
						data.setContent(contentData);
					}
				} catch(JSONException e) {
					LibropiaLog.show(e.getMessage());
				}
			}
		}
		
		return data;
	}	
	
}
