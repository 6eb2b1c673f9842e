/*
 * Fetches JSON from the e-library endpoints and maps each response into value objects, which it
 * returns wrapped in a LibropiaDataVO. Every public method takes the same path: it builds its own
 * LibropiaJsonNetwork, fetches the URL and records network success, then stops early if the
 * network failed or the body is null. Next it parses the result block and stores its code and
 * message on the vo. Each mapping method also stops there unless the code is "y" in any case, and
 * only then copies payload fields into content and the option slots. Methods share no state, and
 * on a JSONException all but getMainEbook log and return a vo that is filled only up to the
 * failing key.
 */
package eco.app.libropia.v2.ebook.data;

import eco.app.libropia.v2.common.http.LibropiaJsonNetwork;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.ebook.category.model.EBookCategoryVO;
import eco.app.libropia.v2.ebook.model.EbookDetailInfoVO;
import eco.app.libropia.v2.ebook.model.EbookDetailSocialVO;
import eco.app.libropia.v2.ebook.model.EbookInfoVO;
import eco.app.libropia.v2.ebook.model.EbookLibInfoVO;
import eco.app.libropia.v2.ebook.model.EbookMainVO;
import eco.app.libropia.v2.ebook.model.EbookTimeLoanVO;
import eco.app.libropia.v2.ebook.search.model.EBookSearchVO;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so calls from different threads share nothing inside
 * this class.
 */
public class EbookData {
	
	/**
	 * Fills three slots from one response: content holds best_data, option holds new_data and
	 * option1 holds recommend, each as an ArrayList of EbookInfoVO. It is the only method here
	 * that returns null on a JSONException, so callers must check for null as well as for the
	 * network flag.
	 */
	public static LibropiaDataVO getMainEbook(String urlMain) {
		LibropiaDataVO vo = new LibropiaDataVO();
		LibropiaJsonNetwork network = new LibropiaJsonNetwork();
		
		String json = network.getJsonData(urlMain);
		// Recorded before any early return, so a caller can tell a network failure (flag false)
		// from a server-side failure (flag true with a code other than "y").
		vo.setNextwrokSuccess(network.isNetworkSuccess());
		
		if(!network.isNetworkSuccess()) {// 네트워크 연결 안됨
			return vo;
		}
		
		// With the network up but a null body, the vo comes back with the flag true and no result
		// code or message.
		if(json == null) return vo;
		
		try {
		//전자도서관 데이터 리스트      	
		JSONObject root = new JSONObject(json);
		//결과 코드
		JSONObject result = root.getJSONObject("result");
		// getString throws JSONException when the key is absent, which in this method drops
		// straight to the catch and yields null.
		String result_code = result.getString("result_code");
		String result_message = result.getString("result_message");
		vo.setResultCode(result_code);
		vo.setResultMsg(result_message);
		
		// "Y" and "y" both pass; any other code, such as "N", returns the vo with code and message
		// set and every content slot left unset.
		if (result_code == null || !result_code.equalsIgnoreCase("y")) return vo;
		
		JSONArray bestData = null;
		
		// If best_data is absent, bestData stays null and setList returns the empty list, so
		// content is an empty list rather than unset.
		if(root.has("best_data")) {
			bestData = root.getJSONArray("best_data"); //best book
		}
		
		ArrayList<EbookInfoVO> list = new ArrayList<EbookInfoVO>();
		// setList appends into the list it is given and returns that same list, so content holds
		// the object created on the line above.
		vo.setContent(setList(bestData, list));
		
		// 키가 없으면 직전 배열을 그대로 사용
		if(root.has("new_data")) {
			// Example: with best_data present and new_data absent, option gets new EbookInfoVO
			// objects built from the same best_data items.
			bestData = root.getJSONArray("new_data"); //new book
		}
		
		// A fresh list is required because setList appends; passing the earlier list would mix the
		// best entries into the new section.
		list = new ArrayList<EbookInfoVO>();
		vo.setOption(setList(bestData, list));
		
		if(root.has("recommend")) {
			bestData = root.getJSONArray("recommend"); //추천
		}
		
		list = new ArrayList<EbookInfoVO>();
		vo.setOption1(setList(bestData, list));
		
		} catch(JSONException e) {
			// The vo already built is discarded here, so any result code set before the failure is
			// not visible to the caller.
			return null;
		}
		
		return vo;
	}
	//상세보기 조회
	public static LibropiaDataVO getEbookDetail(String urlDetail) {
		// Reads a single book's detail into one EbookDetailInfoVO stored as content. Only the
		// first element of entry_data is mapped.
		LibropiaDataVO vo = new LibropiaDataVO();
		LibropiaJsonNetwork network = new LibropiaJsonNetwork();
		
		String json = network.getJsonData(urlDetail);
		vo.setNextwrokSuccess(network.isNetworkSuccess());
		
		if(!network.isNetworkSuccess()) {// 네트워크 연결 안됨
			return vo;
		}
		
		if(json == null) return vo;
		
		try {
		//전자도서관 데이터 리스트      	
		JSONObject root = new JSONObject(json);
		//결과 코드
		JSONObject result = root.getJSONObject("result");
		String result_code = result.getString("result_code");
		String result_message = result.getString("result_message");
		vo.setResultCode(result_code);
		vo.setResultMsg(result_message);
		
		if (result_code == null || !result_code.equalsIgnoreCase("y")) return vo;
		
		JSONArray entry = null;
		
		if(root.has("entry_data")) {
			entry = root.getJSONArray("entry_data"); //data
		}
		
		// A missing or empty entry_data still returns the result code and message, but content
		// stays unset.
		if(entry == null || entry.length() == 0) {
			return vo;
		}
		
		 EbookDetailInfoVO detailVO = null;
		 // Any elements after index 0 are ignored.
		 JSONObject item = entry.getJSONObject(0);
		 detailVO = new EbookDetailInfoVO();
		 
		// Each key is optional. A missing key leaves that detail field at whatever
		// EbookDetailInfoVO holds by default, and the value is copied as a string without
		// conversion.
		if (item.has("summary"))
			detailVO.setSummary(item.getString("summary"));
		if(item.has("lent_list_link"))
			detailVO.setLentListLink(item.getString("lent_list_link"));
		if(item.has("download_link"))
			detailVO.setDownloadLink(item.getString("download_link"));
		if(item.has("lent_link"))
			detailVO.setLentLink(item.getString("lent_link"));
		if(item.has("ISBN"))
			detailVO.setIsbn(item.getString("ISBN"));
		if(item.has("pub_date"))
			detailVO.setPublishDate(item.getString("pub_date"));
		if(item.has("reserve_flag"))
			detailVO.setReserveFlag(item.getString("reserve_flag"));
		if(item.has("book_index"))
			detailVO.setBookIndex(item.getString("book_index"));
		if(item.has("reg_member_link"))
			detailVO.setRegMemberLink(item.getString("reg_member_link"));
		if(item.has("publisher"))
			detailVO.setPublisher(item.getString("publisher"));
		if(item.has("file_type"))
			detailVO.setFileType(item.getString("file_type"));
		if(item.has("volume_cnt"))
			detailVO.setVolumnCount(item.getString("volume_cnt"));
		if(item.has("author_info"))
			detailVO.setAuthorInfo(item.getString("author_info"));
		if(item.has("id"))
			detailVO.setId(item.getString("id"));
		if(item.has("lib_code"))
			detailVO.setLibCode(item.getString("lib_code"));
		if(item.has("comcode"))
			detailVO.setComcode(item.getString("comcode"));
		if(item.has("reserve_cnt"))
			detailVO.setReserveCount(item.getString("reserve_cnt"));
		if(item.has("lending_flag"))
			detailVO.setLendingFlag(item.getString("lending_flag"));
		if(item.has("author"))
			detailVO.setAuthor(item.getString("author"));
		if(item.has("title"))
			detailVO.setTitle(item.getString("title"));
		if(item.has("thumbnail"))
			detailVO.setThumnail(item.getString("thumbnail"));
		if(item.has("lent_cnt"))
			detailVO.setLentCount(item.getString("lent_cnt"));
		if(item.has("platform_type"))
			detailVO.setPlatformType(item.getString("platform_type"));
		if(item.has("ebook_lib_name"))
			detailVO.setEbookLibName(item.getString("ebook_lib_name"));
		// The time-loan list is set only when lent_time_info exists; without it the detail's time
		// list keeps its default.
		if(item.has("lent_time_info")) {
			ArrayList<EbookTimeLoanVO> timeList = new ArrayList<EbookTimeLoanVO>();
			JSONArray info = item.getJSONArray("lent_time_info");
			
			// Elements keep the server's order, and each one yields exactly one EbookTimeLoanVO,
			// even if it has none of the four keys.
			for(int idx = 0; idx < info.length(); idx++) {
			   JSONObject tmpinfo = info.getJSONObject(idx);
			   EbookTimeLoanVO timeInfo = new EbookTimeLoanVO();
			   
			   if(tmpinfo.has("lent_link"))
				   timeInfo.setLentLink(tmpinfo.getString("lent_link"));
			   if(tmpinfo.has("input_option"))
				   timeInfo.setInputOption(tmpinfo.getString("input_option"));
			   if(tmpinfo.has("disp_data"))
				   timeInfo.setDisplayData(tmpinfo.getString("disp_data"));
			   if(tmpinfo.has("lent_type"))
				   timeInfo.setLentType(tmpinfo.getString("lent_type"));
				
			   timeList.add(timeInfo);
			}
			
			// Attached only after the whole array is read, so a failing element leaves the detail
			// without any time list.
			detailVO.setTimeList(timeList);
		}//...lent_time_info
		
		vo.setContent(detailVO);
		
		} catch(JSONException e) {
			// Because content is set only after all parsing, a failure anywhere returns the code
			// and message with no content.
			LibropiaLog.show(e.getMessage());
		}
		return vo;
	}
	
	//별점 조회
	public static LibropiaDataVO getDetailSocial(String urlSocial) {
		// Reads rating and social counts. This endpoint uses capitalised keys ("Result",
		// "ResultCode", "ResultMessage") and a single "Contents" object rather than an entry_data
		// array.
		LibropiaDataVO vo = new LibropiaDataVO();
		LibropiaJsonNetwork network = new LibropiaJsonNetwork();
		
		String json = network.getJsonData(urlSocial);
		vo.setNextwrokSuccess(network.isNetworkSuccess());
		
		if(!network.isNetworkSuccess()) {// 네트워크 연결 안됨
			return vo;
		}
		
		if(json == null) return vo;
		
		try {
		//전자도서관 데이터 리스트      	
		JSONObject root = new JSONObject(json);
		//결과 코드
		JSONObject result = root.getJSONObject("Result");
		String result_code = result.getString("ResultCode");
		String result_message = result.getString("ResultMessage");
		vo.setResultCode(result_code);
		vo.setResultMsg(result_message);
		
		if (result_code == null || !result_code.equalsIgnoreCase("y")) return vo;
		
		JSONObject entry = null;
		 
		if(root.has("Contents")) {
			entry = root.getJSONObject("Contents"); //data
		}
		
		if(entry == null) {
			return vo;
		}
		
		 EbookDetailSocialVO socialVO = null;

		 socialVO = new EbookDetailSocialVO();
		 
		// The star point arrives as a string and is stored as a Float, for example "4.5" becomes
		// 4.5f. An empty or whitespace-only value is skipped, leaving the point unset.
		if (entry.has("BookStarPoint")) {
			String star = entry.getString("BookStarPoint");
			if(star != null && star.trim().length() != 0) {
				// Float.valueOf throws NumberFormatException on text such as "abc". That is not a
				// JSONException, so the catch below does not handle it and it reaches the caller.
				Float star_ = Float.valueOf(star);
				socialVO.setBookStarPoint(star_);
			}
		}
		// Comment, like and review counts stay as strings; nothing here parses them.
		if(entry.has("BookCommentCount"))
			socialVO.setBookCommentCount(entry.getString("BookCommentCount"));
		if(entry.has("UsersCountILikeIt"))
			socialVO.setFavoriteCount(entry.getString("UsersCountILikeIt"));
		if(entry.has("BookReviewsCount"))
			socialVO.setReviewCount(entry.getString("BookReviewsCount"));
			   
		// If a key after BookStarPoint fails to read, content remains unset even though some
		// fields were already filled.
		vo.setContent(socialVO);
		
		} catch(JSONException e) {
			LibropiaLog.show(e.getMessage());
		}
		
		return vo;
	}
	
	/**
	 * Reads one page of search results. option carries the next_page value, and content carries an
	 * ArrayList of Object whose elements are all EBookSearchVO, so callers must cast each one.
	 */
	public static LibropiaDataVO getEbookSearchList(String urlDetail) {
		LibropiaDataVO vo = new LibropiaDataVO();
		LibropiaJsonNetwork network = new LibropiaJsonNetwork();
		
		String json = network.getJsonData(urlDetail);
		vo.setNextwrokSuccess(network.isNetworkSuccess());
		
		if(!network.isNetworkSuccess()) {// 네트워크 연결 안됨
			return vo;
		}
		
		if(json == null) return vo;
		
		try {
		//전자도서관 데이터 리스트      	
		JSONObject root = new JSONObject(json);
		//결과 코드
		JSONObject result = root.getJSONObject("result");
		String result_code = result.getString("result_code");
		String result_message = result.getString("result_message");
		vo.setResultCode(result_code);
		vo.setResultMsg(result_message);
		
		if (result_code == null || !result_code.equalsIgnoreCase("y")) return vo;
		
		// The option slot is null when no next_page key exists, and is set before entry_data is
		// read, so it survives a later parse failure.
		if(root.has("next_page"))
			vo.setOption(root.getString("next_page")); //next_page 설정
		else
			vo.setOption(null);
		JSONArray entry = null;
		
		if(root.has("entry_data")) {
			entry = root.getJSONArray("entry_data"); //data
		}
		
		// Created even when entry_data is absent, so a successful response without entries gives
		// an empty list as content instead of leaving it unset.
		ArrayList<Object> list = new ArrayList<Object>();
		
		if(entry != null) {
		for(int idx = 0; idx < entry.length(); idx++) {
		   JSONObject item = entry.getJSONObject(idx);
		   EBookSearchVO searchVO = new EBookSearchVO();
		   
		   if(item.has("reserve_flag"))
			   searchVO.setReserveFlag(item.getString("reserve_flag"));
		   if(item.has("publisher"))
			   searchVO.setPublisher(item.getString("publisher"));
		   if(item.has("platform_type"))
			   searchVO.setPlatform_type(item.getString("platform_type"));
		   if(item.has("file_type"))
			   searchVO.setFileType(item.getString("file_type"));
		   if(item.has("volume_cnt"))
			   searchVO.setVolumnCount(item.getString("volume_cnt"));
		   if(item.has("id"))
			   searchVO.setId(item.getString("id"));
		   if(item.has("author"))
			   searchVO.setAuthor(item.getString("author"));
		   if(item.has("title"))
			   searchVO.setTitle(item.getString("title"));
		   if(item.has("thumbnail"))
			   searchVO.setThumbnail(item.getString("thumbnail"));
		   if(item.has("lent_cnt"))
			   searchVO.setLentCount(item.getString("lent_cnt"));
		   if(item.has("comcode"))
			   searchVO.setComcode(item.getString("comcode"));
		   if(item.has("reserve_cnt"))
			   searchVO.setReserveCount(item.getString("reserve_cnt"));
		   if(item.has("lending_flag"))
			   searchVO.setLendingFlag(item.getString("lending_flag"));
		   	
		   // Each library that holds the title becomes an EbookInfoVO with only lib_code, lib_name
		   // and book_info_link filled; the other book fields stay at their defaults.
		   if(item.has("lib_info")) {
			   JSONArray info = item.getJSONArray("lib_info");
			   ArrayList<EbookInfoVO> libList = new ArrayList<EbookInfoVO>();
			   
			   for(int ix= 0; ix < info.length(); ix++) {
				   JSONObject tmpinfo = info.getJSONObject(ix);
				   EbookInfoVO infoVO = new EbookInfoVO();
				   
				   if(tmpinfo.has("lib_code"))
					   infoVO.setLibCode(tmpinfo.getString("lib_code"));
				   if(tmpinfo.has("lib_name"))
					   infoVO.setLibName(tmpinfo.getString("lib_name"));
				   if(tmpinfo.has("book_info_link"))
					   infoVO.setBookInfoLink(tmpinfo.getString("book_info_link"));
				   
				   libList.add(infoVO);
			   }
			   // The library list is attached only when lib_info is present; an empty array gives
			   // an empty list.
			   searchVO.setLibInfo(libList);
		   }//...lib_info
		  
		   list.add(searchVO);
		}
		}
		
		// Set after the loop, so one bad item leaves content unset while option still holds the
		// next page.
		vo.setContent(list);
		} catch(JSONException e) {
			LibropiaLog.show(e.getMessage());
		}
		return vo;
	}//......searchlist
	
	//데이터 리스트 조회
	public static LibropiaDataVO getEbookList(String urlList) {
		// Same flow as the search list, but each item becomes an EbookInfoVO with the same fields
		// setList fills, and the list is typed as Object.
		LibropiaDataVO vo = new LibropiaDataVO();
		LibropiaJsonNetwork network = new LibropiaJsonNetwork();
		
		String json = network.getJsonData(urlList);
		vo.setNextwrokSuccess(network.isNetworkSuccess());
		
		if(!network.isNetworkSuccess()) {// 네트워크 연결 안됨
			return vo;
		}
		
		if(json == null) return vo;
		
		try {
		//전자도서관 데이터 리스트      	
		JSONObject root = new JSONObject(json);
		//결과 코드
		JSONObject result = root.getJSONObject("result");
		String result_code = result.getString("result_code");
		String result_message = result.getString("result_message");
		vo.setResultCode(result_code);
		vo.setResultMsg(result_message);
		
		if (result_code == null || !result_code.equalsIgnoreCase("y")) return vo;
		
		if(root.has("next_page"))
			vo.setOption(root.getString("next_page")); //next_page 설정
		else
			vo.setOption(null);
		JSONArray entry = null;
		
		if(root.has("entry_data")) {
			entry = root.getJSONArray("entry_data"); //data
		}
		
		// An absent entry_data yields an empty list as content, the same as in the search method.
		ArrayList<Object> list = new ArrayList<Object>();
		
		if(entry != null) {
		for(int idx = 0; idx < entry.length(); idx++) {
		   JSONObject item = entry.getJSONObject(idx);
		   EbookInfoVO infoVO = new EbookInfoVO();
		   
		   if(item.has("reserve_flag"))
			   infoVO.setReserveFlag(item.getString("reserve_flag"));
		   if(item.has("book_info_link"))
			   infoVO.setBookInfoLink(item.getString("book_info_link"));
		   if(item.has("publisher"))
			   infoVO.setPublisher(item.getString("publisher"));
		   if(item.has("file_type"))
			   infoVO.setFileType(item.getString("file_type"));
		   if(item.has("volume_cnt"))
			   infoVO.setVolumnCount(item.getString("volume_cnt"));
		   if(item.has("id"))
			   infoVO.setId(item.getString("id"));
		   if(item.has("author"))
			   infoVO.setAuthor(item.getString("author"));
		   if(item.has("lib_code"))
			   infoVO.setLibCode(item.getString("lib_code"));
		   if(item.has("title"))
			   infoVO.setTitle(item.getString("title"));
		   if(item.has("thumbnail"))
			   infoVO.setThumbnail(item.getString("thumbnail"));
		   if(item.has("lent_cnt"))
			   infoVO.setLentCount(item.getString("lent_cnt"));
		   if(item.has("comcode"))
			   infoVO.setComcode(item.getString("comcode"));
		   if(item.has("reserve_cnt"))
			   infoVO.setReserveCount(item.getString("reserve_cnt"));
		   if(item.has("lending_flag"))
			   infoVO.setLendingFlag(item.getString("lending_flag"));
		   	
		   list.add(infoVO);
		}
		}
		// Reached only if every item parsed; a failure mid-loop leaves content unset.
		vo.setContent(list);
		} catch(JSONException e) {
			LibropiaLog.show(e.getMessage());
		}
		return vo;
	}//......list
	
	/**
	 * Appends one EbookInfoVO per element of entry to list and returns that same list instance. A
	 * null or empty array returns list unchanged, and any JSONException goes to the caller.
	 */
	private static ArrayList<EbookInfoVO> setList(JSONArray entry, ArrayList<EbookInfoVO> list) throws JSONException {
		
		// The length check adds nothing beyond the loop bound; a null entry is what needs the
		// guard.
		if(entry == null || entry.length() == 0) {
			return list;
		}
		
		// Elements keep the array order; duplicates are kept as separate entries.
		for(int idx = 0; idx < entry.length(); idx++) {
		   JSONObject item = entry.getJSONObject(idx);
		   EbookInfoVO infoVO = new EbookInfoVO();
		   
		   if(item.has("reserve_flag"))
			   infoVO.setReserveFlag(item.getString("reserve_flag"));
		   if(item.has("book_info_link"))
			   infoVO.setBookInfoLink(item.getString("book_info_link"));
		   if(item.has("publisher"))
			   infoVO.setPublisher(item.getString("publisher"));
		   if(item.has("file_type"))
			   infoVO.setFileType(item.getString("file_type"));
		   if(item.has("volume_cnt"))
			   infoVO.setVolumnCount(item.getString("volume_cnt"));
		   if(item.has("id"))
			   infoVO.setId(item.getString("id"));
		   if(item.has("author"))
			   infoVO.setAuthor(item.getString("author"));
		   if(item.has("lib_code"))
			   infoVO.setLibCode(item.getString("lib_code"));
		   if(item.has("title"))
			   infoVO.setTitle(item.getString("title"));
		   if(item.has("thumbnail"))
			   infoVO.setThumbnail(item.getString("thumbnail"));
		   if(item.has("lent_cnt"))
			   infoVO.setLentCount(item.getString("lent_cnt"));
		   if(item.has("comcode"))
			   infoVO.setComcode(item.getString("comcode"));
		   if(item.has("reserve_cnt"))
			   infoVO.setReserveCount(item.getString("reserve_cnt"));
		   if(item.has("lending_flag"))
			   infoVO.setLendingFlag(item.getString("lending_flag"));
		   	
		   // Every element adds one object, even one with none of the listed keys.
		   list.add(infoVO);
		}
		
		return list;
	}
	
	//도서관 리스트 조회
	public static LibropiaDataVO getLibList(String urlLib) {
		// Builds an EbookMainVO with three search URLs and a map from library code to
		// EbookLibInfoVO, taken from platform_list.
		LibropiaDataVO vo = new LibropiaDataVO();
		LibropiaJsonNetwork network = new LibropiaJsonNetwork();
		
		String json = network.getJsonData(urlLib);
		vo.setNextwrokSuccess(network.isNetworkSuccess());
		
		if(!network.isNetworkSuccess()) {// 네트워크 연결 안됨
			return vo;
		}
		
		if(json == null) return vo;
		
		try {
		//전자도서관 도서관 리스트      	
		JSONObject root = new JSONObject(json);
		//결과 코드
		JSONObject result = root.getJSONObject("result");
		String result_code = result.getString("result_code");
		String result_message = result.getString("result_message");
		vo.setResultCode(result_code);
		vo.setResultMsg(result_message);
		
		if (result_code == null || !result_code.equalsIgnoreCase("y")) return vo;
		
		// total_search_link is an object holding two URLs, one under Authentication_N and one
		// under Authentication_Y.
		JSONObject totalSearchLink = null;
		 
		 EbookMainVO dataVO = null;
		 dataVO = new EbookMainVO();
		 
		// Without the key, both total-search URLs stay null.
		if(root.has("total_search_link")) 
		     totalSearchLink = root.getJSONObject("total_search_link");
		
		String mylibrary_total_link = null;
		if(root.has("mylibrary_total_link"))
		   mylibrary_total_link = root.getString("mylibrary_total_link");
		
		String url_total1 = null;
		String url_total2= null;
		String url_my_total = null;
		// Authentication_N goes to urlTotalSearch and Authentication_Y to urlMyLibTotalSearch;
		// each is null when absent.
		if(totalSearchLink != null) {
		   if(totalSearchLink.has("Authentication_N"))
		       url_total1 = totalSearchLink.getString("Authentication_N");
	     	if(totalSearchLink.has("Authentication_Y"))
		       url_total2 = totalSearchLink.getString("Authentication_Y");
		}
		if(mylibrary_total_link != null) {
			url_my_total =  mylibrary_total_link;
		}
		
		dataVO.setUrlMyLib(url_my_total);
		dataVO.setUrlTotalSearch(url_total1);
		dataVO.setUrlMyLibTotalSearch(url_total2);
		
		// Unlike entry_data elsewhere, platform_list is required: if it is absent, getJSONArray
		// throws, the error is logged and content stays unset.
		JSONArray entry = root.getJSONArray("platform_list"); //data
		
		// A HashMap, so the server's order of libraries is not kept when the map is iterated.
		HashMap<String, EbookLibInfoVO> libList = new HashMap<String, EbookLibInfoVO>();
		
		for(int idx = 0; idx < entry.length(); idx++) {
		   JSONObject item = entry.getJSONObject(idx);
		   EbookLibInfoVO info = new EbookLibInfoVO();
		   
		   if(item.has("lib_code"))
			   info.setLibCode(item.getString("lib_code"));
		   if(item.has("platform_type"))
			   info.setPlatformType(item.getString("platform_type"));
		   if(item.has("attached"))
			   info.setAttachedYn(item.getString("attached"));
		   if(item.has("lib_name"))
			   info.setLibName(item.getString("lib_name"));
		   if(item.has("main_data_link"))
			   info.setUrlMainDataLink(item.getString("main_data_link"));
		   if(item.has("category_link"))
			   info.setUrlCategoryLink(item.getString("category_link"));
		   if(item.has("recommend_link"))
			   info.setUrlRecommendLink(item.getString("recommend_link"));
		   if(item.has("platform_drm"))
			   info.setUrlPlatformDrm(item.getString("platform_drm"));
		   if(item.has("new_link"))
			   info.setUrlNewLink(item.getString("new_link"));
		   if(item.has("best_link"))
			   info.setUrlBestLink(item.getString("best_link"));
		   if(item.has("lent_list_link"))
			   info.setUrlLentListLink(item.getString("lent_list_link"));
		   if(item.has("search_link"))
			   info.setUrlSearchLink(item.getString("search_link"));
		   if(item.has("return_list_link"))
			   info.setUrlReturnListLink(item.getString("return_list_link"));
		   if(item.has("platform_url"))
			   info.setUrlPlatform(item.getString("platform_url"));
		   if(item.has("platform_url_add"))
			   info.setUrlPlatformAdd(item.getString("platform_url_add"));
		   	
		   // Keyed by lib code: if two items share a code, the later one replaces the earlier. An
		   // item without lib_code is keyed by whatever getLibCode returns when unset.
		   libList.put(info.getLibCode(), info);
		}
		
		dataVO.setLibmap(libList);
		
		vo.setContent(dataVO);
		} catch(JSONException e) {
			LibropiaLog.show(e.getMessage());
		}
		return vo;
	}//.......getLibList
	
	//카테고리 조회
	public static LibropiaDataVO getCategoryInfo(String urlCategory) {
		// Maps entry_data into an ArrayList of EBookCategoryVO, one per element in server order.
		// Each entry carries sub_cat_link and book_list_link URLs as plain strings.
		LibropiaDataVO vo = new LibropiaDataVO();
		LibropiaJsonNetwork network = new LibropiaJsonNetwork();
		
		String json = network.getJsonData(urlCategory);
		vo.setNextwrokSuccess(network.isNetworkSuccess());
		
		if(!network.isNetworkSuccess()) {// 네트워크 연결 안됨
			return vo;
		}
		
		if(json == null) return vo;
		
		try {
		//전자도서관 카테고리 리스트      	
		JSONObject root = new JSONObject(json);
		JSONObject result = root.getJSONObject("result");
		String result_code = result.getString("result_code");
		String result_message = result.getString("result_message");
		vo.setResultCode(result_code);
		vo.setResultMsg(result_message);
		
		if (result_code == null || !result_code.equalsIgnoreCase("y")) return vo;
		
		JSONArray entry = null;
		
		if(root.has("entry_data")) {
			entry = root.getJSONArray("entry_data"); //data
		}
		
		// Typed as EBookCategoryVO, unlike the Object lists of the search and list methods; it
		// stays empty when entry_data is absent.
		ArrayList<EBookCategoryVO> list = new ArrayList<EBookCategoryVO>();
		
		if(entry != null) {
		for(int idx = 0; idx < entry.length(); idx++) {
		   JSONObject item = entry.getJSONObject(idx);
		   EBookCategoryVO infoVO = new EBookCategoryVO();
		   
		   if(item.has("summary"))
			   infoVO.setSummary(item.getString("summary"));
		   if(item.has("id"))
			   infoVO.setId(item.getString("id"));
		   if(item.has("title"))
			   infoVO.setTitle(item.getString("title"));
		   if(item.has("sub_cat_link"))
			   infoVO.setSubCategoryUrl(item.getString("sub_cat_link"));
		   if(item.has("thumbnail"))
			   infoVO.setThumbnail(item.getString("thumbnail"));
		   if(item.has("platform_type"))
			   infoVO.setPlatformType(item.getString("platform_type"));
		   if(item.has("book_list_link"))
			   infoVO.setEbookListUrl(item.getString("book_list_link"));
		   
		   list.add(infoVO);
		}
		}
		
		vo.setContent(list);
		} catch(JSONException e) {
			LibropiaLog.show(e.getMessage());
		}
		
		return vo;
	}
	
	//result_code만 받을때
	public static LibropiaDataVO getSimpleResult(String url) {
		// Reports only the result code and message and never sets content. It applies no "y"
		// check, so the caller must read the code itself.
		LibropiaDataVO vo = new LibropiaDataVO();
		LibropiaJsonNetwork network = new LibropiaJsonNetwork();
		
		String json = network.getJsonData(url);
		vo.setNextwrokSuccess(network.isNetworkSuccess());
		
		if(!network.isNetworkSuccess()) {// 네트워크 연결 안됨
			return vo;
		}
		
		if(json == null) return vo;
		
		// A missing result block or key is logged, and the vo returns with the network flag set
		// but no code.
		try {//결과만 처리
			JSONObject root = new JSONObject(json);
			JSONObject result = root.getJSONObject("result");
			String result_code = result.getString("result_code");
			String result_message = result.getString("result_message");
			vo.setResultCode(result_code);
			vo.setResultMsg(result_message);
		} catch(JSONException e) {
			LibropiaLog.show(e.getMessage());
		}
		
		// The network flag is always set here; code and message are set only when both were read.
		return vo; 
	}
}
