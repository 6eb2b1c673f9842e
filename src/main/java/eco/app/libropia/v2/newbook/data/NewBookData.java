/*
 * Fetches JSON from a URL through LibropiaJsonNetwork and turns it into a LibropiaDataVO for
 * new-book screens: a list, a main preview, a search list and a single-book detail. Each static
 * method follows the same path: request the data, record network success, read the "Result" block
 * into a result code and message, then, unless the code is "N", read "Contents" into view objects
 * that become the VO's content. No state is shared between calls, since each call builds its own
 * network object and VO. A JSONException is logged and stops parsing, so the VO keeps whatever was
 * set before the failure.
 */
package eco.app.libropia.v2.newbook.data;

import eco.app.libropia.v2.common.http.LibropiaJsonNetwork;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.newbook.model.NewBookDetailVO;
import eco.app.libropia.v2.newbook.model.NewBookListVO;
import eco.app.libropia.v2.newbook.model.NewBookVO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewBookData {
	
	/**
	 * Maps each entry of Contents.NewBookSimpleList to a NewBookListVO and stores
	 * Contents.TotalCount on the returned VO itself.
	 */
	public static LibropiaDataVO getListData(String url) {
		LibropiaDataVO dataVO = new LibropiaDataVO();
		LibropiaJsonNetwork network = new LibropiaJsonNetwork();
		String serverData = network.getJsonData(url);
		// The success flag is recorded before any parsing so callers can tell a failed request
		// from a server result of "N". When the request fails, this flag is the only value set on
		// the VO.
		dataVO.setNextwrokSuccess(network.isNetworkSuccess());
		if (network.isNetworkSuccess() && serverData != null) {
			try {
				JSONObject rootJson = new JSONObject(serverData);
				// getJSONObject and getString throw JSONException when the key is missing, so a
				// response without Result leaves the VO holding only the network flag.
				JSONObject result = rootJson.getJSONObject("Result");
				String resultCode = result.getString("ResultCode");
				String resultMsg = result.getString("ResultMessage");
				dataVO.setResultCode(resultCode);
				dataVO.setResultMsg(resultMsg);
				// Only "N" skips the contents, and the check ignores case, so "n" skips too. Any
				// other code goes on to read Contents.
				if(resultCode != null&&!resultCode.equalsIgnoreCase("N")) {
					JSONObject contentsJSON = rootJson.getJSONObject("Contents");
					// TotalCount is required here. If it is absent, the JSONException stops
					// parsing before any list is set, though the result code and message stay set.
					dataVO.setTotalCount(contentsJSON.getString("TotalCount"));
					JSONArray simpleJsonArray = contentsJSON.getJSONArray("NewBookSimpleList");
					
					List<NewBookListVO> contentsList = new ArrayList<NewBookListVO>();
					// An empty array gives an empty list, which is still set as the content.
					for (int i = 0; i < simpleJsonArray.length(); i++) {
						JSONObject tempJson = simpleJsonArray.getJSONObject(i);
						NewBookListVO tempListVO = new NewBookListVO();
						// Every field is optional. An absent key leaves its setter uncalled, so
						// that field keeps its default value.
						if(tempJson.has("BookTitle")) tempListVO.setBookTitle(tempJson.getString("BookTitle"));
						if(tempJson.has("BookAuthor")) tempListVO.setBookAuthor(tempJson.getString("BookAuthor"));
						if(tempJson.has("BookPublisher")) tempListVO.setBookPublisher(tempJson.getString("BookPublisher"));
						// The JSON key BookPublisherYear fills the publish-date field.
						if(tempJson.has("BookPublisherYear")) tempListVO.setBookPublishDate(tempJson.getString("BookPublisherYear"));
						if(tempJson.has("BookThumbnailURL")) tempListVO.setBookThumbnail(tempJson.getString("BookThumbnailURL"));
						if(tempJson.has("BookISBN")) tempListVO.setBookIsbn(tempJson.getString("BookISBN"));
						if(tempJson.has("RegDate")) tempListVO.setRegDate(tempJson.getString("RegDate"));
						contentsList.add(tempListVO);
					}
					
					// Content is set only after the whole array has parsed, so one bad element
					// loses the entire list rather than just that item.
					dataVO.setContent(contentsList);
				}
			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}				
		}		
		// The VO is returned whether parsing succeeded or not. Callers must check the network flag
		// and the result code before reading the content.
		return dataVO;
	}	

	/**
	 * Reads Contents.NewBookPreviewList into NewBookVO items for the main screen. Unlike the list
	 * methods, no total count is set on the VO itself.
	 */
	public static LibropiaDataVO getNewBookMainData(String url) {
		LibropiaDataVO dataVO = new LibropiaDataVO();
		LibropiaJsonNetwork network = new LibropiaJsonNetwork();
		String serverData = network.getJsonData(url);
		dataVO.setNextwrokSuccess(network.isNetworkSuccess());
		if (network.isNetworkSuccess() && serverData != null) {
			try {
				JSONObject rootJson = new JSONObject(serverData);
				JSONObject result = rootJson.getJSONObject("Result");
				String resultCode = result.getString("ResultCode");
				String resultMsg = result.getString("ResultMessage");
				dataVO.setResultCode(resultCode);
				dataVO.setResultMsg(resultMsg);
				if(resultCode != null&&!resultCode.equalsIgnoreCase("N")) {
					
					JSONObject contentsJSON = rootJson.getJSONObject("Contents");
					JSONArray previewJsonArray = contentsJSON.getJSONArray("NewBookPreviewList");
					
					List<NewBookVO> contentsList = new ArrayList<NewBookVO>();
					for (int i = 0; i < previewJsonArray.length(); i++) {
						JSONObject tempJson = previewJsonArray.getJSONObject(i);
						NewBookVO tempListVO = new NewBookVO();
						if(tempJson.has("BookTitle")) tempListVO.setBookTitle(tempJson.getString("BookTitle"));
						if(tempJson.has("BookAuthor")) tempListVO.setBookAuthor(tempJson.getString("BookAuthor"));
						if(tempJson.has("StartPeriodDate")) tempListVO.setStartPeriodDate(tempJson.getString("StartPeriodDate"));
						if(tempJson.has("EndPeriodDate")) tempListVO.setEndPeriodDate(tempJson.getString("EndPeriodDate"));
						if(tempJson.has("BookThumbnailURL")) tempListVO.setBookThumbnail(tempJson.getString("BookThumbnailURL"));
						// Here TotalCount is read per item, not from Contents, so each preview
						// entry carries its own total.
						if(tempJson.has("TotalCount")) tempListVO.setTotalCount(tempJson.getString("TotalCount"));
							contentsList.add(tempListVO);
					}
					
					dataVO.setContent(contentsList);
				}
			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}				
		}		
		return dataVO;
	}

	/**
	 * Same steps as getListData, but reads Contents.NewBookSearchList. The item mapping is
	 * identical, so a change to one list parser must be repeated in the other to keep both results
	 * consistent.
	 */
	public static LibropiaDataVO getSearchListData(String url) {
		LibropiaDataVO dataVO = new LibropiaDataVO();
		LibropiaJsonNetwork network = new LibropiaJsonNetwork();
		String serverData = network.getJsonData(url);
		dataVO.setNextwrokSuccess(network.isNetworkSuccess());
		if (network.isNetworkSuccess() && serverData != null) {
			try {
				JSONObject rootJson = new JSONObject(serverData);
				JSONObject result = rootJson.getJSONObject("Result");
				String resultCode = result.getString("ResultCode");
				String resultMsg = result.getString("ResultMessage");
				dataVO.setResultCode(resultCode);
				dataVO.setResultMsg(resultMsg);
				if(resultCode != null&&!resultCode.equalsIgnoreCase("N")) {
					JSONObject contentsJSON = rootJson.getJSONObject("Contents");
					dataVO.setTotalCount(contentsJSON.getString("TotalCount"));
					JSONArray simpleJsonArray = contentsJSON.getJSONArray("NewBookSearchList");
					
					List<NewBookListVO> contentsList = new ArrayList<NewBookListVO>();
					for (int i = 0; i < simpleJsonArray.length(); i++) {
						JSONObject tempJson = simpleJsonArray.getJSONObject(i);
						NewBookListVO tempListVO = new NewBookListVO();
						if(tempJson.has("BookTitle")) tempListVO.setBookTitle(tempJson.getString("BookTitle"));
						if(tempJson.has("BookAuthor")) tempListVO.setBookAuthor(tempJson.getString("BookAuthor"));
						if(tempJson.has("BookPublisher")) tempListVO.setBookPublisher(tempJson.getString("BookPublisher"));
						if(tempJson.has("BookPublisherYear")) tempListVO.setBookPublishDate(tempJson.getString("BookPublisherYear"));
						if(tempJson.has("BookThumbnailURL")) tempListVO.setBookThumbnail(tempJson.getString("BookThumbnailURL"));
						if(tempJson.has("BookISBN")) tempListVO.setBookIsbn(tempJson.getString("BookISBN"));
						if(tempJson.has("RegDate")) tempListVO.setRegDate(tempJson.getString("RegDate"));
						contentsList.add(tempListVO);
					}
					
					dataVO.setContent(contentsList);
				}
			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}				
		}		
		return dataVO;
	}

	/**
	 * Contents is a single object here, not an array, and is mapped to one NewBookDetailVO that
	 * becomes the content.
	 */
	public static LibropiaDataVO getBookDetail(String url) {
		LibropiaDataVO dataVO = new LibropiaDataVO();

		LibropiaJsonNetwork network = new LibropiaJsonNetwork();
		String serverData = network.getJsonData(url);
		dataVO.setNextwrokSuccess(network.isNetworkSuccess());
		if (network.isNetworkSuccess() && serverData != null) {
			
			try {
				JSONObject rootJson = new JSONObject(serverData);
				JSONObject result = rootJson.getJSONObject("Result");
				String resultCode = result.getString("ResultCode");
				String resultMsg = result.getString("ResultMessage");
				dataVO.setResultCode(resultCode);
				dataVO.setResultMsg(resultMsg);
				if(resultCode != null&&!resultCode.equalsIgnoreCase("N")) {
					JSONObject contents = rootJson.getJSONObject("Contents");
					NewBookDetailVO detailVO = new NewBookDetailVO();
					if(contents.has("BookThumbnailURL")) detailVO.setBookThumbnailURL(contents.getString("BookThumbnailURL"));
					if(contents.has("BookISBN")) detailVO.setBookISBN(contents.getString("BookISBN"));
					if(contents.has("BookContents")) detailVO.setBookContents(contents.getString("BookContents"));
					if(contents.has("BookAbstracts")) detailVO.setBookAbstracts(contents.getString("BookAbstracts"));
					if(contents.has("BookAuthorIntro")) detailVO.setBookAuthorIntro(contents.getString("BookAuthorIntro"));
					if(contents.has("BookTitle")) detailVO.setBookTitle(contents.getString("BookTitle"));
					if(contents.has("BookPublisherYear")) detailVO.setBookPublisherYear(contents.getString("BookPublisherYear"));
					if(contents.has("BookPublisher")) detailVO.setBookPublisher(contents.getString("BookPublisher"));
					if(contents.has("BookAuthor")) detailVO.setBookAuthor(contents.getString("BookAuthor"));
					if(contents.has("RegDate")) detailVO.setRegDate(contents.getString("RegDate"));
					// From here on the JSON keys differ from the setter names. BookReviewsCount
					// fills the reviews count, UsersCountILikeIt fills the favorite count,
					// AladinOnlineStoreURL fills the Aladin URL and SavePositionInfo fills the
					// save info.
					if(contents.has("BookReviewsCount")) detailVO.setReviewsCount(contents.getString("BookReviewsCount"));
					if(contents.has("BookCommentCount")) detailVO.setBookCommentCount(contents.getString("BookCommentCount"));
					if(contents.has("UsersCountILikeIt")) detailVO.setFavoriteCount(contents.getString("UsersCountILikeIt"));
					if(contents.has("AladinOnlineStoreURL")) detailVO.setAladinUrl(contents.getString("AladinOnlineStoreURL"));
					if(contents.has("SavePositionInfo")) detailVO.setSaveInfo(contents.getString("SavePositionInfo"));
					if(contents.has("BookStarPoint")) {
						String bookStarPointStr = contents.getString("BookStarPoint");
						// Blank or whitespace-only text is skipped, leaving the star point unset.
						// For example, "4.5" is stored as 4.5f, while " " leaves the field at its
						// default.
						if(bookStarPointStr!=null&&bookStarPointStr.trim().length()!=0){
							detailVO.setBookStarPoint(Float.valueOf(bookStarPointStr));
						}
					}
					
					// The detail VO is set as content even when none of its keys were present, so
					// an empty object still yields a non-null content.
					dataVO.setContent(detailVO);
				
				}
				
			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
			
		}		
		return dataVO;
	}
}
