/*
 * Fetches JSON from a server URL and turns each response into a LibropiaDataVO that carries a
 * typed payload: library lists, book search and detail, loans, reservations, member cards, notices
 * and related screens. Every public static method follows one sequence. It makes a new
 * LibropiaJsonNetwork, calls getJsonData with the caller's URL and copies the network success flag
 * into the result. Only when that flag is true and the body is non-null does it parse the JSON.
 * Parsing reads ResultCode and ResultMessage from the Result object first and stops early when the
 * code is N; otherwise it maps keys under Contents onto value objects through setContent,
 * setTotalCount and the option fields. The methods share no state, and a JSONException anywhere is
 * logged and swallowed, so callers get back whatever fields were set before the failure.
 */
package eco.app.libropia.v2.lib.data;

import android.util.Log;

import eco.app.libropia.v2.common.http.LibropiaJsonNetwork;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.lib.booksearch.model.BookVO;
import eco.app.libropia.v2.lib.booksearch.model.LibBookSearchKeywordVO;
import eco.app.libropia.v2.lib.detail.model.LibBookDetailLibsVO;
import eco.app.libropia.v2.lib.detail.model.LibBookDetailMuinVO;
import eco.app.libropia.v2.lib.detail.model.LibBookDetailVO;
import eco.app.libropia.v2.lib.model.AppMarkVO;
import eco.app.libropia.v2.lib.model.LibIconsVO;
import eco.app.libropia.v2.lib.model.LibInfoVO;
import eco.app.libropia.v2.lib.model.LibLatLngVO;
import eco.app.libropia.v2.lib.model.LibNoticeVO;
import eco.app.libropia.v2.lib.model.TempLibCardInfoVO;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless holder of static parsers. Nothing is cached between calls, so each call issues its own
 * getJsonData request and allocates fresh value objects.
 */
public class LibData {

	/**
	 * Reads Contents.LibrarySearchList into an ArrayList of LibInfoVO, stored as content, with the
	 * Result code and message copied first.
	 */
	public static LibropiaDataVO getLibList(String url) {

		LibropiaDataVO returnData = new LibropiaDataVO();

		LibropiaJsonNetwork network = new LibropiaJsonNetwork();

		// getJsonData returns the body directly, so this method holds the calling thread for the
		// whole request before any parsing starts; every method in this class behaves the same
		// way.
		String result = network.getJsonData(url);

		// The flag is recorded before any parsing. A caller can then tell a transport failure
		// (flag false, result code never set by this method) from a server answer of N (flag true,
		// code set).
		returnData.setNextwrokSuccess(network.isNetworkSuccess());

		// A null body with a true flag is treated like a failure: nothing is parsed and only the
		// network flag has been set on returnData.
		if (network.isNetworkSuccess() && result != null) {

			try {

				JSONObject resultObject = new JSONObject(result);

				// getJSONObject and getString throw JSONException when the key is missing. A
				// response without Result, ResultCode or ResultMessage therefore lands in the
				// catch below with only the network flag set.
				JSONObject resultReobject = resultObject.getJSONObject("Result");

				String resultCode = resultReobject.getString("ResultCode");
				String resultMessage = resultReobject.getString("ResultMessage");

				returnData.setResultCode(resultCode);
				returnData.setResultMsg(resultMessage);

				// The comparison ignores case, so N and n both stop here. Any other value,
				// including Y or an empty string, goes on to parse Contents. On this early return
				// the code and message are stored but content is never set.
				if (resultCode == null || resultCode.equalsIgnoreCase("N")) {
					return returnData;
				}

				JSONObject contentsObject = resultObject.getJSONObject("Contents");

				// Contents and LibrarySearchList are both required. If either is absent, the
				// JSONException skips setContent entirely, though the result code and message set
				// above remain.
				JSONArray infoArray = contentsObject.getJSONArray("LibrarySearchList");

				ArrayList<LibInfoVO> libInfoList = new ArrayList<>();

				// An empty array yields an empty list that is still stored as content. "No
				// libraries" is therefore distinguishable from a failed parse, where content is
				// never set.
				for (int i = 0; i < infoArray.length(); i++) {

					JSONObject tempObject = infoArray.getJSONObject(i);
					LibInfoVO libInfo = new LibInfoVO();

					// Each field is copied only when its key is present, so an absent key leaves
					// that LibInfoVO field at the class's own default instead of throwing as a
					// bare getString would.
					if (tempObject.has("LibraryName")) {
						libInfo.setLibName(tempObject.getString("LibraryName"));
					}

					if (tempObject.has("LibraryCode")) {
						libInfo.setLibCode(tempObject.getString("LibraryCode"));
					}

					if (tempObject.has("IsSeatServiceYn")) {
						libInfo.setYnSeat(tempObject.getString("IsSeatServiceYn"));
					}

					if (tempObject.has("IsSearchYn")) {
						libInfo.setYnBookSearch(tempObject.getString("IsSearchYn"));
					}

					if (tempObject.has("IsEbookServiceYn")) {
						libInfo.setYnEbook(tempObject.getString("IsEbookServiceYn"));
					}

					if (tempObject.has("LibraryAddUrl")) {
						libInfo.setAddUrl(tempObject.getString("LibraryAddUrl"));
					}

					if (tempObject.has("IsJoinYn")) {
						libInfo.setYnAgree(tempObject.getString("IsJoinYn"));
					}

					if (tempObject.has("LibraryDistance")) {
						libInfo.setDistanceDetail(tempObject.getString("LibraryDistance"));
					}

					if (tempObject.has("IsUnitedYn")) {
						libInfo.setYnUnited(tempObject.getString("IsUnitedYn"));
					}

					if (tempObject.has("CertifyKindId")) {
						libInfo.setCertifyId(tempObject.getString("CertifyKindId"));
					}

					if (tempObject.has("IsEbookCertifyYn")) {
						libInfo.setIsEbookCertifyYn(tempObject.getString("IsEbookCertifyYn"));
					}

					if (tempObject.has("IsWifiCertifyYn")) {
						libInfo.setIsWifiCertifyYn(tempObject.getString("IsWifiCertifyYn"));
					}

					if (tempObject.has("IsTempCardUseYn")) {
						libInfo.setIsTempCardUseYn(tempObject.getString("IsTempCardUseYn"));
					}
					if (tempObject.has("IsSmsAuthUseYn")) {
						libInfo.setIsSmsAuthUseYn(tempObject.getString("IsSmsAuthUseYn"));
					}

					if (tempObject.has("DisplayType")) {
						libInfo.setDisplayType(tempObject.getString("DisplayType"));
					}

					// Only the element at index 0 is marked as first, in server order. For a
					// response of three libraries the flags come out true, false, false; an empty
					// array marks nothing.
					if (i == 0) {
						libInfo.setFirstData(true);

					} else {
						libInfo.setFirstData(false);
					}

					libInfoList.add(libInfo);
				}

				// The list is stored only after the loop finishes. An exception on any element
				// therefore discards every element already built, not just the bad one.
				returnData.setContent(libInfoList);

			} catch (JSONException e) {
				// The exception is logged and not rethrown, so the caller sees a normal return and
				// must check whether content was set, together with the network flag and result
				// code, to detect a parse failure.
				LibropiaLog.show(e.getMessage());
			}

		}

		// The same returnData instance created at the top is returned on every path, never null,
		// so callers can always read at least the network flag from it.
		return returnData;

	}

	/**
	 * Builds LibBookDetailLibsVO entries from Contents.LibraryList. Only LibraryName, LibraryCode
	 * and IllTransGroupNo are kept; other keys in each entry are ignored.
	 */
	public static LibropiaDataVO getDetailApplyLibList(String url) {

		LibropiaDataVO returnData = new LibropiaDataVO();

		LibropiaJsonNetwork network = new LibropiaJsonNetwork();

		String result = network.getJsonData(url);

		returnData.setNextwrokSuccess(network.isNetworkSuccess());

		if (network.isNetworkSuccess() && result != null) {

			try {

				JSONObject resultObject = new JSONObject(result);

				JSONObject resultReobject = resultObject.getJSONObject("Result");

				String resultCode = resultReobject.getString("ResultCode");
				String resultMessage = resultReobject.getString("ResultMessage");

				returnData.setResultCode(resultCode);

				returnData.setResultMsg(resultMessage);
				if (resultCode == null || resultCode.equalsIgnoreCase("N")) {
					return returnData;
				}

				JSONObject contentsObject = resultObject.getJSONObject("Contents");

				// LibraryList is required. Without it the method returns with code and message set
				// but no content.
				JSONArray infoArray = contentsObject.getJSONArray("LibraryList");

				ArrayList<LibBookDetailLibsVO> libInfoList = new ArrayList<LibBookDetailLibsVO>();

				for (int i = 0; i < infoArray.length(); i++) {

					JSONObject tempObject = infoArray.getJSONObject(i);
					LibBookDetailLibsVO libInfo = new LibBookDetailLibsVO();

					if (tempObject.has("LibraryName")) {
						libInfo.setLibName(tempObject.getString("LibraryName"));
					}

					if (tempObject.has("LibraryCode")) {
						// LibraryCode goes into the libKey field. getMuinInfo fills the same field
						// of this class with a device key instead, so what libKey holds depends on
						// which method built the list.
						libInfo.setLibKey(tempObject.getString("LibraryCode"));
					}

					if (tempObject.has("IllTransGroupNo")) {
						libInfo.setIllGroupNo(tempObject.getString("IllTransGroupNo"));
					}

					libInfoList.add(libInfo);

				}

				// Entries keep the server's order, and an empty LibraryList stores an empty list.
				returnData.setContent(libInfoList);

			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}

		}

		return returnData;
	}
	
	/**
	 * Returns the saved search words under Contents.LibraryUserSearchWordList as
	 * LibBookSearchKeywordVO entries, each with the word, its InputDate text and the library code.
	 */
	public static LibropiaDataVO getSearchKeyword(String url) {
		
		LibropiaDataVO returnData = new LibropiaDataVO();

		LibropiaJsonNetwork network = new LibropiaJsonNetwork();

		String result = network.getJsonData(url);

		returnData.setNextwrokSuccess(network.isNetworkSuccess());

		if (network.isNetworkSuccess() && result != null) {

			try {

				JSONObject resultObject = new JSONObject(result);

				JSONObject resultReobject = resultObject.getJSONObject("Result");

				String resultCode = resultReobject.getString("ResultCode");
				String resultMessage = resultReobject.getString("ResultMessage");

				returnData.setResultCode(resultCode);

				returnData.setResultMsg(resultMessage);
				if (resultCode == null || resultCode.equalsIgnoreCase("N")) {
					return returnData;
				}

				JSONObject contentsObject = resultObject.getJSONObject("Contents");

				// The list key is required: a success code without LibraryUserSearchWordList ends
				// in the catch with no content.
				JSONArray dataArray = contentsObject.getJSONArray("LibraryUserSearchWordList");
				
				ArrayList<LibBookSearchKeywordVO> keywordList = new ArrayList<>();
				
				for (int i = 0; i < dataArray.length(); i++) {
					
					JSONObject tempObject = dataArray.getJSONObject(i);
					
					LibBookSearchKeywordVO vo = new LibBookSearchKeywordVO();
					
					if(tempObject.has("SearchWord")) {
						
						vo.setKeyword(tempObject.getString("SearchWord"));
					}
					
					if(tempObject.has("InputDate")) {
						// InputDate is kept as the raw string with no date parsing here, so its
						// format is whatever the server sends and any formatting happens in the
						// reader of dateText.
						vo.setDateText(tempObject.getString("InputDate"));
					}
					
					if(tempObject.has("LibraryCode")) {
						vo.setLibCode(tempObject.getString("LibraryCode"));
					}
					
					keywordList.add(vo);
					
				}

				
				// Entries stay in response order with no deduplication. The same word appearing
				// twice yields two VOs.
				returnData.setContent(keywordList);

			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}

		}

		return returnData;
		
	}

	
	/**
	 * Maps the flat Contents object for one book onto a single LibBookDetailVO rather than a list.
	 * Every key is optional; BookStarPoint is the only field converted from text, and everything
	 * else is stored as a string.
	 */
	public static LibropiaDataVO getBookDetail(String url) {
		
		LibropiaDataVO returnData = new LibropiaDataVO();

		LibropiaJsonNetwork network = new LibropiaJsonNetwork();

		String result = network.getJsonData(url);

		returnData.setNextwrokSuccess(network.isNetworkSuccess());

		if (network.isNetworkSuccess() && result != null) {

			try {

				JSONObject resultObject = new JSONObject(result);

				JSONObject resultReobject = resultObject.getJSONObject("Result");

				String resultCode = resultReobject.getString("ResultCode");
				String resultMessage = resultReobject.getString("ResultMessage");

				returnData.setResultCode(resultCode);

				returnData.setResultMsg(resultMessage);
				if (resultCode == null || resultCode.equalsIgnoreCase("N")) {
					return returnData;
				}

				JSONObject contentsObject = resultObject.getJSONObject("Contents");
				
				// The response holds one object, not an array, so content ends up as a single
				// LibBookDetailVO instance.
				LibBookDetailVO vo = new LibBookDetailVO();
				
				if(contentsObject.has("BookThumbnailURL")) {
					vo.setThumbnailUrl(contentsObject.getString("BookThumbnailURL"));
				}
				
				if(contentsObject.has("IsUnmanReservationUseYn")) {
					vo.setIsUnmanUse(contentsObject.getString("IsUnmanReservationUseYn"));
				}
				
				// The lookup uses the key exactly as BookaCcompMat. JSON key lookup is
				// case-sensitive, so any change in the server's spelling or case silently leaves
				// bookCcompMat unset.
				if(contentsObject.has("BookaCcompMat")) {
					vo.setBookCcompMat(contentsObject.getString("BookaCcompMat"));
				}
				
				if(contentsObject.has("IsIllTransUseYn")) {
					vo.setIsIllTransUse(contentsObject.getString("IsIllTransUseYn"));
				}
				
				if(contentsObject.has("LibraryBookLocationRoom")) {
					vo.setBookLocation(contentsObject.getString("LibraryBookLocationRoom"));
				}
				
				if(contentsObject.has("BookISBN")) {
					vo.setBookIsbn(contentsObject.getString("BookISBN"));
				}
				
				if(contentsObject.has("BookSeparateShelf")) {
					vo.setSeparateShelf(contentsObject.getString("BookSeparateShelf"));
				}
				
				if(contentsObject.has("BookMatCode")) {
					vo.setBookMatCode(contentsObject.getString("BookMatCode"));
				}
				
				if(contentsObject.has("BookFormCode")) {
					vo.setBookFormCode(contentsObject.getString("BookFormCode"));
				}
				
				if(contentsObject.has("EbookSize")) {
					vo.setEbookSize(contentsObject.getString("EbookSize"));
				}
				
				if(contentsObject.has("BookPrice")) {
					vo.setBookPrice(contentsObject.getString("BookPrice"));
				}
				
				if(contentsObject.has("ReservationUserCount")) {
					vo.setReserveUserCount(contentsObject.getString("ReservationUserCount"));
				}
				
				if(contentsObject.has("BookTitle")) {
					vo.setTitle(contentsObject.getString("BookTitle"));
				}
				
				if(contentsObject.has("BookRegNo")) {
					vo.setRegNo(contentsObject.getString("BookRegNo"));
				}
				
				if(contentsObject.has("ReservationServiceURL")) {
					vo.setReservationUrl(contentsObject.getString("ReservationServiceURL"));
				}
				
				if(contentsObject.has("IsReservationUseYn")) {
					vo.setIsReservationUse(contentsObject.getString("IsReservationUseYn"));
				}
				
				if(contentsObject.has("BookPublisherYear")) {
					vo.setPublisherYear(contentsObject.getString("BookPublisherYear"));
				}
				
				if(contentsObject.has("BookKey")) {
					vo.setBookKey(contentsObject.getString("BookKey"));
				}
				
				// This key starts with a lowercase l, unlike LoanKey in the loan list methods.
				// Because lookup is case-sensitive, the two are distinct keys, and a LoanKey here
				// would not be read.
				if(contentsObject.has("loanKey")) {
					vo.setLoanKey(contentsObject.getString("loanKey"));
				}
				
				if(contentsObject.has("BookPublisher")) {
					vo.setPublisher(contentsObject.getString("BookPublisher"));
				}
				
				if(contentsObject.has("BookWorkingStatus")) {
					vo.setWorkingStatus(contentsObject.getString("BookWorkingStatus"));
				}
				
				if(contentsObject.has("BookPage")) {
					vo.setBookPage(contentsObject.getString("BookPage"));
				}
				
				if(contentsObject.has("ReturnPlanDate")) {
					vo.setReturnPlanDate(contentsObject.getString("ReturnPlanDate"));
				}
				
				if(contentsObject.has("BookRegCode")) {
					vo.setRegCode(contentsObject.getString("BookRegCode"));
				}
				
				if(contentsObject.has("LibraryName")) {
					vo.setLibName(contentsObject.getString("LibraryName"));
				}
				
				if(contentsObject.has("LibraryCode")) {
					vo.setLibCode(contentsObject.getString("LibraryCode"));
				}
				
				if(contentsObject.has("BookCallNo")) {
					vo.setCallNo(contentsObject.getString("BookCallNo"));
				}
				
				if(contentsObject.has("BookAuthor")) {
					vo.setBookAuthor(contentsObject.getString("BookAuthor"));
				}
				
				if(contentsObject.has("BookReviewsCount")) {
					vo.setReviewCount(contentsObject.getString("BookReviewsCount"));
				}
				
				if(contentsObject.has("BookCommentCount")) {
					vo.setCommentCount(contentsObject.getString("BookCommentCount"));
				}
				
				if(contentsObject.has("UsersCountILikeIt")) {
					vo.setFavoriteCount(contentsObject.getString("UsersCountILikeIt"));
				}
				
				if(contentsObject.has("AladinOnlineStoreURL")) {
					vo.setAladinUrl(contentsObject.getString("AladinOnlineStoreURL"));
				}
				
				if(contentsObject.has("SavePositionInfo")) {
					vo.setSaveInfo(contentsObject.getString("SavePositionInfo"));
				}
				
				if(contentsObject.has("LibraryCode")) {
					vo.setLibCode(contentsObject.getString("LibraryCode"));
				}
				
				if(contentsObject.has("EbookLendingYn")) {
					vo.setEbookLendingYn(contentsObject.getString("EbookLendingYn"));
				}
				
				if(contentsObject.has("EbookYn")) {
					vo.setEbookYn(contentsObject.getString("EbookYn"));
				}
				
				if(contentsObject.has("EbookLentServiceUrl")) {
					vo.setEbookLentServiceUrl(contentsObject.getString("EbookLentServiceUrl"));
				}
				
				if(contentsObject.has("BookAppendixLoanUseYn")) {
					vo.setBookAppendixLoanUseYn(contentsObject.getString("BookAppendixLoanUseYn"));
				}
				
				if(contentsObject.has("BookAppendixLillUseYn")) {
					vo.setBookAppendixLillUseYn(contentsObject.getString("BookAppendixLillUseYn"));
				}
				
				if(contentsObject.has("IsLIllTransUseYn")) {
					// When present, the value is also written to the Android log at error level
					// under the tag "LibData " before being stored.
					Log.e("LibData ", "IsLIllTransUseYn = " + contentsObject.getString("IsLIllTransUseYn"));
					vo.setIsLIllTransUseYn(contentsObject.getString("IsLIllTransUseYn"));
				}
				
				// BookStarPoint is the only numeric field. An empty or whitespace-only string is
				// skipped, so the VO keeps its default, while text like 4.5 becomes 4.5f.
				if(contentsObject.has("BookStarPoint")){
					String test = contentsObject.getString("BookStarPoint");
					if(test != null && test.trim().length() != 0) {
						// Non-numeric text such as abc makes Float.valueOf throw
						// NumberFormatException. That is not a JSONException, so the catch below
						// does not handle it and it propagates to the caller with content unset.
						vo.setStarPoint(Float.valueOf(test));
					}

				}
				
				if(contentsObject.has("SpeciesKey")) {
					vo.setBookSpeciesKey(contentsObject.getString("SpeciesKey"));
				}
				
				// IsLIllTransUseYn is read a second time into setIsLIllTransUse. After both reads,
				// that field and the one set through setIsLIllTransUseYn above carry the same
				// value.
				if(contentsObject.has("IsLIllTransUseYn")) {
					vo.setIsLIllTransUse(contentsObject.getString("IsLIllTransUseYn"));
				}
				
				if(contentsObject.has("UnmanReservButtonText")) {
					vo.setUnmanUseBtnText(contentsObject.getString("UnmanReservButtonText"));
				}
				
				if(contentsObject.has("BookAppendixLoanManlessYn")) {
					vo.setBookAppendixLoanManlessYn(contentsObject.getString("BookAppendixLoanManlessYn"));
				}
				
				if(contentsObject.has("UserGuide")) {
					vo.setUserGuide(contentsObject.getString("UserGuide"));
				}


                if(contentsObject.has("mallType")) {
                    vo.setMallType(contentsObject.getString("mallType"));
                }

				
				// Content is set once at the end. If Contents itself is missing, the getJSONObject
				// call above throws and no detail object is stored.
				returnData.setContent(vo);

			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}

		}

		return returnData;
		
	}
	
	
	
	/**
	 * Fills the same LibBookDetailVO type as getBookDetail but from a smaller key set, plus three
	 * keys getBookDetail does not read: LoanImpossibleCause, LibraryLoanUseYn and LibraryUserKey.
	 * Fields this method skips keep the VO's defaults, so code sharing the VO cannot assume
	 * getBookDetail's full field set.
	 */
	public static LibropiaDataVO getNfcBookDetail(String url) {
		
		LibropiaDataVO returnData = new LibropiaDataVO();

		LibropiaJsonNetwork network = new LibropiaJsonNetwork();

		String result = network.getJsonData(url);

		returnData.setNextwrokSuccess(network.isNetworkSuccess());

		if (network.isNetworkSuccess() && result != null) {

			try {

				JSONObject resultObject = new JSONObject(result);

				JSONObject resultReobject = resultObject.getJSONObject("Result");

				String resultCode = resultReobject.getString("ResultCode");
				String resultMessage = resultReobject.getString("ResultMessage");

				returnData.setResultCode(resultCode);

				returnData.setResultMsg(resultMessage);
				if (resultCode == null || resultCode.equalsIgnoreCase("N")) {
					return returnData;
				}

				JSONObject contentsObject = resultObject.getJSONObject("Contents");
				
				LibBookDetailVO vo = new LibBookDetailVO();
				
				if(contentsObject.has("BookThumbnailURL")) {
					vo.setThumbnailUrl(contentsObject.getString("BookThumbnailURL"));
				}
				
				if(contentsObject.has("LibraryBookLocationRoom")) {
					vo.setBookLocation(contentsObject.getString("LibraryBookLocationRoom"));
				}
				
				if(contentsObject.has("BookISBN")) {
					vo.setBookIsbn(contentsObject.getString("BookISBN"));
				}
				
				if(contentsObject.has("BookMatCode")) {
					vo.setBookMatCode(contentsObject.getString("BookMatCode"));
				}
				
				if(contentsObject.has("BookTitle")) {
					vo.setTitle(contentsObject.getString("BookTitle"));
				}
				
				if(contentsObject.has("BookRegNo")) {
					vo.setRegNo(contentsObject.getString("BookRegNo"));
				}
				
				if(contentsObject.has("BookPublisherYear")) {
					vo.setPublisherYear(contentsObject.getString("BookPublisherYear"));
				}
				
				if(contentsObject.has("BookKey")) {
					vo.setBookKey(contentsObject.getString("BookKey"));
				}
				
				if(contentsObject.has("BookPublisher")) {
					vo.setPublisher(contentsObject.getString("BookPublisher"));
				}
				
				if(contentsObject.has("BookWorkingStatus")) {
					vo.setWorkingStatus(contentsObject.getString("BookWorkingStatus"));
				}
				
				if(contentsObject.has("LibraryCode")) {
					vo.setLibCode(contentsObject.getString("LibraryCode"));
				}
				
				if(contentsObject.has("BookCallNo")) {
					vo.setCallNo(contentsObject.getString("BookCallNo"));
				}
				
				if(contentsObject.has("BookAuthor")) {
					vo.setBookAuthor(contentsObject.getString("BookAuthor"));
				}
				
				if(contentsObject.has("LoanImpossibleCause")) {
					// LoanImpossibleCause text is stored through setMsgCanNotLoan as-is, and
					// LibraryLoanUseYn through setLibLoanUserYn; key and setter names differ, so
					// trace fields by key.
					vo.setMsgCanNotLoan(contentsObject.getString("LoanImpossibleCause"));
				}
				
				if(contentsObject.has("LibraryLoanUseYn")) {
					vo.setLibLoanUserYn(contentsObject.getString("LibraryLoanUseYn"));
				}
				
				if(contentsObject.has("LibraryUserKey")) {
					vo.setUserKey(contentsObject.getString("LibraryUserKey"));
				}
				
				if(contentsObject.has("IsIllMemberYn")) {
					// IsIllMemberYn is stored through setIsIllTransUse, the same setter
					// getBookDetail fills from IsIllTransUseYn. The source key of that field
					// therefore depends on which method built the VO.
					vo.setIsIllTransUse(contentsObject.getString("IsIllMemberYn"));
				}
				
				
				if(contentsObject.has("BookReviewsCount")) {
					vo.setReviewCount(contentsObject.getString("BookReviewsCount"));
				}
				
				if(contentsObject.has("BookCommentCount")) {
					vo.setCommentCount(contentsObject.getString("BookCommentCount"));
				}
				
				if(contentsObject.has("UsersCountILikeIt")) {
					vo.setFavoriteCount(contentsObject.getString("UsersCountILikeIt"));
				}
				
				if(contentsObject.has("SavePositionInfo")) {
					vo.setSaveInfo(contentsObject.getString("SavePositionInfo"));
				}
				
				// Star point handling is the same as in getBookDetail: blank text is skipped, and
				// non-numeric text throws NumberFormatException past the JSONException catch.
				if(contentsObject.has("BookStarPoint")){
					String test = contentsObject.getString("BookStarPoint");
					if(test != null && test.trim().length() != 0) {
						vo.setStarPoint(Float.valueOf(test));
					}
				}

				
				returnData.setContent(vo);

			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}

		}

		return returnData;
		
	}
	
	
	/**
	 * Returns only the BookRegNo string from Contents as content; the rest of the response beyond
	 * Result is ignored.
	 */
	public static LibropiaDataVO getNfcTagRegistNo(String url) {
		
		LibropiaDataVO returnData = new LibropiaDataVO();

		LibropiaJsonNetwork network = new LibropiaJsonNetwork();

		String result = network.getJsonData(url);

		returnData.setNextwrokSuccess(network.isNetworkSuccess());

		if (network.isNetworkSuccess() && result != null) {

			try {

				JSONObject resultObject = new JSONObject(result);

				JSONObject resultReobject = resultObject.getJSONObject("Result");

				String resultCode = resultReobject.getString("ResultCode");
				String resultMessage = resultReobject.getString("ResultMessage");

				returnData.setResultCode(resultCode);

				returnData.setResultMsg(resultMessage);
				if (resultCode == null || resultCode.equalsIgnoreCase("N")) {
					return returnData;
				}

				JSONObject contentsObject = resultObject.getJSONObject("Contents");
				
				// regNo starts as null. A success response without BookRegNo therefore stores an
				// explicit null as content, while a parse failure never calls setContent at all.
				String regNo = null;
				if(contentsObject.has("BookRegNo")) {
					regNo = contentsObject.getString("BookRegNo");
				}

				
				returnData.setContent(regNo);

			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}

		}

		return returnData;
		
	}

	/**
	 * Parses one page of search results. TotalCount goes into totalCount, and each entry of
	 * Contents.LibraryDataSearchList becomes a BookVO with twelve string fields.
	 */
	public static LibropiaDataVO getBookSearchData(String url) {

		LibropiaDataVO returnData = new LibropiaDataVO();

		LibropiaJsonNetwork network = new LibropiaJsonNetwork();

		String result = network.getJsonData(url);

		returnData.setNextwrokSuccess(network.isNetworkSuccess());

		if (network.isNetworkSuccess() && result != null) {

			try {

				// 해당 페이지의 결과 리스트
				JSONObject temp = new JSONObject(result);
				JSONObject temp1 = temp.getJSONObject("Result");

				String resultCode = temp1.getString("ResultCode");
				String resultMessage = temp1.getString("ResultMessage");

				returnData.setResultCode(resultCode);

				returnData.setResultMsg(resultMessage);
				if (resultCode == null || resultCode.equalsIgnoreCase("N")) {
					return returnData;
				}

				// tempObject first holds Contents and is reused inside the loop for each array
				// element. TotalCount and the array must therefore be read before the loop
				// reassigns it.
				JSONObject tempObject = temp.getJSONObject("Contents");

				// TotalCount is required and kept as a string. If it is absent, the exception
				// skips the list, leaving code and message set and content unset.
				returnData.setTotalCount(tempObject.getString("TotalCount"));

				JSONArray bookArr = tempObject.getJSONArray("LibraryDataSearchList");

				ArrayList<BookVO> bookList = new ArrayList<>();

				for (int i = 0; i < bookArr.length(); i++) {

					// Reassigning here drops the only reference to Contents. Any further read from
					// Contents has to go before the loop or use a separate variable.
					tempObject = bookArr.getJSONObject(i);

					BookVO bookVO = new BookVO();

					if(tempObject.has("BookWorkingStatus")) {
						bookVO.setWorkingStatus(tempObject.getString("BookWorkingStatus"));
					}
					
					if(tempObject.has("BookAuthor")) {
						bookVO.setAuthor(tempObject.getString("BookAuthor"));
					}
					
					if(tempObject.has("LibrarySearchDetailURL")) {
						bookVO.setDetailUrl(tempObject.getString("LibrarySearchDetailURL"));
					}
					
					if(tempObject.has("BookCallNo")) {
						bookVO.setCallNo(tempObject.getString("BookCallNo"));
					}
					
					if(tempObject.has("BookThumbnailURL")) {
						bookVO.setImageUrl(tempObject.getString("BookThumbnailURL"));
					}
					
					if(tempObject.has("BookISBN")) {
						bookVO.setIsbn(tempObject.getString("BookISBN"));
					}
					
					if(tempObject.has("LibraryCode")) {
						bookVO.setLibCode(tempObject.getString("LibraryCode"));
					}
					
					if(tempObject.has("LibraryBookLocationRoom")) {
						bookVO.setLocation(tempObject.getString("LibraryBookLocationRoom"));
					}
					
					if(tempObject.has("BookPublisherYear")) {
						bookVO.setPublishDate(tempObject.getString("BookPublisherYear"));
					}
					
					if(tempObject.has("BookPublisher")) {
						bookVO.setPublisher(tempObject.getString("BookPublisher"));
					}
					
					if(tempObject.has("BookSpeciesKey")) {
						bookVO.setSpeciesKey(tempObject.getString("BookSpeciesKey"));
					}
					
					if(tempObject.has("BookTitle")) {
						bookVO.setTitle(tempObject.getString("BookTitle"));
					}


					bookList.add(bookVO);

				}

				// The list is stored only after every element has been mapped. An exception
				// mid-loop leaves content unset, while totalCount, already set above, stays.
				returnData.setContent(bookList);

			} catch (JSONException e) {

				LibropiaLog.show(e.getMessage());

			}

		}

		return returnData;
	}

	/**
	 * Follows the same flow as getBookSearchData but reads LibraryLoanBestList and a different
	 * field set. It adds BookLoanCount and BookPage and omits call number, ISBN, location room,
	 * library code and working status, so those BookVO fields keep their defaults.
	 */
	public static LibropiaDataVO getLoanBestListData(String url) {

		LibropiaDataVO returnData = new LibropiaDataVO();

		LibropiaJsonNetwork network = new LibropiaJsonNetwork();

		String result = network.getJsonData(url);

		returnData.setNextwrokSuccess(network.isNetworkSuccess());

		if (network.isNetworkSuccess() && result != null) {

			try {

				// 해당 페이지의 결과 리스트
				JSONObject temp = new JSONObject(result);
				JSONObject temp1 = temp.getJSONObject("Result");

				String resultCode = temp1.getString("ResultCode");
				String resultMessage = temp1.getString("ResultMessage");

				returnData.setResultCode(resultCode);

				returnData.setResultMsg(resultMessage);
				if (resultCode == null || resultCode.equalsIgnoreCase("N")) {
					return returnData;
				}

				JSONObject tempObject = temp.getJSONObject("Contents");

				// TotalCount is set before the list key is read. A response with TotalCount but
				// without LibraryLoanBestList leaves totalCount set and content unset.
				returnData.setTotalCount(tempObject.getString("TotalCount"));

				JSONArray bookArr = tempObject.getJSONArray("LibraryLoanBestList");

				ArrayList<BookVO> bookList = new ArrayList<>();

				for (int i = 0; i < bookArr.length(); i++) {

					tempObject = bookArr.getJSONObject(i);

					BookVO bookVO = new BookVO();

					if(tempObject.has("BookLoanCount")) {
						bookVO.setLoanCount(tempObject.getString("BookLoanCount"));
					}
					
					if(tempObject.has("BookPage")) {
						bookVO.setPageCount(tempObject.getString("BookPage"));
					}
					if(tempObject.has("LibrarySearchDetailURL")) {
						bookVO.setDetailUrl(tempObject.getString("LibrarySearchDetailURL"));
					}
					
					if(tempObject.has("BookAuthor")) {
						bookVO.setAuthor(tempObject.getString("BookAuthor"));
					}
					
					if(tempObject.has("BookThumbnailURL")) {
						bookVO.setImageUrl(tempObject.getString("BookThumbnailURL"));
					}
					
					if(tempObject.has("BookPublisherYear")) {
						bookVO.setPublishDate(tempObject.getString("BookPublisherYear"));
					}
					
					if(tempObject.has("BookPublisher")) {
						bookVO.setPublisher(tempObject.getString("BookPublisher"));
					}
					
					if(tempObject.has("BookSpeciesKey")) {
						bookVO.setSpeciesKey(tempObject.getString("BookSpeciesKey"));
					}
					
					if(tempObject.has("BookTitle")) {
						bookVO.setTitle(tempObject.getString("BookTitle"));
					}


					bookList.add(bookVO);

				}

				returnData.setContent(bookList);

			} catch (JSONException e) {

				LibropiaLog.show(e.getMessage());

			}

		}

		return returnData;
	}
	
	
/**
 * Reads the same LibraryDataSearchList key and the same twelve fields as getBookSearchData, only
 * in a different order, which has no effect on the resulting BookVO values.
 */
public static LibropiaDataVO getLoanNewListData(String url) {

		LibropiaDataVO returnData = new LibropiaDataVO();

		LibropiaJsonNetwork network = new LibropiaJsonNetwork();

		String result = network.getJsonData(url);

		returnData.setNextwrokSuccess(network.isNetworkSuccess());

		if (network.isNetworkSuccess() && result != null) {

			try {


				JSONObject temp = new JSONObject(result);
				JSONObject temp1 = temp.getJSONObject("Result");

				String resultCode = temp1.getString("ResultCode");
				String resultMessage = temp1.getString("ResultMessage");

				returnData.setResultCode(resultCode);
				returnData.setResultMsg(resultMessage);
				if (resultCode == null || resultCode.equalsIgnoreCase("N")) {
					return returnData;
				}

				JSONObject tempObject = temp.getJSONObject("Contents");

				// As in the other list parsers, totalCount is written before the array is read and
				// survives a later failure.
				returnData.setTotalCount(tempObject.getString("TotalCount"));

				JSONArray bookArr = tempObject.getJSONArray("LibraryDataSearchList");

				ArrayList<BookVO> bookList = new ArrayList<>();

				for (int i = 0; i < bookArr.length(); i++) {

					tempObject = bookArr.getJSONObject(i);

					BookVO bookVO = new BookVO();

					if(tempObject.has("LibrarySearchDetailURL")) {
						bookVO.setDetailUrl(tempObject.getString("LibrarySearchDetailURL"));
					}
					
					if(tempObject.has("BookWorkingStatus")) {
						bookVO.setWorkingStatus(tempObject.getString("BookWorkingStatus"));
					}
					if(tempObject.has("BookAuthor")) {
						bookVO.setAuthor(tempObject.getString("BookAuthor"));
					}
					if(tempObject.has("BookCallNo")) {
						bookVO.setCallNo(tempObject.getString("BookCallNo"));
					}
					
					if(tempObject.has("BookThumbnailURL")) {
						bookVO.setImageUrl(tempObject.getString("BookThumbnailURL"));
					}
					if(tempObject.has("BookISBN")) {
						bookVO.setIsbn(tempObject.getString("BookISBN"));
					}
					
					if(tempObject.has("LibraryCode")) {
						bookVO.setLibCode(tempObject.getString("LibraryCode"));
					}
					
					if(tempObject.has("LibraryBookLocationRoom")) {
						bookVO.setLocation(tempObject.getString("LibraryBookLocationRoom"));
					}
					
					if(tempObject.has("BookPublisherYear")) {
						bookVO.setPublishDate(tempObject.getString("BookPublisherYear"));
					}
					
					if(tempObject.has("BookPublisher")) {
						bookVO.setPublisher(tempObject.getString("BookPublisher"));
					}
					
					if(tempObject.has("BookSpeciesKey")) {
						bookVO.setSpeciesKey(tempObject.getString("BookSpeciesKey"));
					}
					
					if(tempObject.has("BookTitle")) {
						bookVO.setTitle(tempObject.getString("BookTitle"));
					}


					bookList.add(bookVO);

				}

				returnData.setContent(bookList);

			} catch (JSONException e) {

				LibropiaLog.show(e.getMessage());

			}

		}

		return returnData;
	}
	


	/**
	 * Parses the current loans. Counts and a service flag go into the LibropiaDataVO's own fields,
	 * and each UserLoanStateList entry becomes a BookVO.
	 */
	public static LibropiaDataVO getLoanStateList(String url) {
		
		LibropiaDataVO returnData = new LibropiaDataVO();

		LibropiaJsonNetwork network = new LibropiaJsonNetwork();

		String result = network.getJsonData(url);

		returnData.setNextwrokSuccess(network.isNetworkSuccess());

		if (network.isNetworkSuccess() && result != null) {

			try {


				JSONObject resultObject = new JSONObject(result);

				JSONObject resultReobject = resultObject.getJSONObject("Result");

				String resultCode = resultReobject.getString("ResultCode");
				String resultMessage = resultReobject.getString("ResultMessage");

				returnData.setResultCode(resultCode);
				returnData.setResultMsg(resultMessage);
				
				if (resultCode == null || resultCode.equalsIgnoreCase("N")) {
					return returnData;
				}

				JSONObject contentsObject = resultObject.getJSONObject("Contents");
				
				// TotalCount and IsReturnDelayLibUseYn use getString and are required, while the
				// two user counts use optString and become an empty string when missing. A missing
				// TotalCount therefore aborts the whole list, but a missing UserLoanCount does
				// not.
				String totalCount = contentsObject.getString("TotalCount");
				String loanCount = contentsObject.optString("UserLoanCount");
				String appendixLoanCount = contentsObject.optString("UserBookAppendLoanCount");
				String isReturnTaSideUse = contentsObject.getString("IsReturnDelayLibUseYn");
				
				// All four values are set before the array is read, so they stay on returnData
				// even if UserLoanStateList is missing and the list is never stored.
				returnData.setTotalCount(totalCount);
				// option carries UserLoanCount and option1 carries UserBookAppendLoanCount.
				// getAddLibResult reuses these generic slots for latitude and longitude, so their
				// meaning depends on which method filled them.
				returnData.setOption(loanCount);
				returnData.setOption1(appendixLoanCount);
				returnData.setIsReturnDelayLibUseYn(isReturnTaSideUse);
				
				JSONArray dataArray = contentsObject.getJSONArray("UserLoanStateList");

				ArrayList<BookVO> voList = new ArrayList<>();
				
				for (int i = 0; i < dataArray.length(); i++) {
					
					JSONObject dataObject = dataArray.getJSONObject(i);
					
					BookVO vo = new BookVO();
					
					if(dataObject.has("LibraryName")) {
						vo.setLibName(dataObject.getString("LibraryName"));
					}
					
					if(dataObject.has("LibraryBookLocationRoom")) {
						vo.setBookLocation(dataObject.getString("LibraryBookLocationRoom"));
					}
					
					if(dataObject.has("IsReturnDelayUseYn")) {
						// IsReturnDelayUseYn is a per-entry flag stored through setCanDelay,
						// separate from the list-wide IsReturnDelayLibUseYn stored on returnData
						// above.
						vo.setCanDelay(dataObject.getString("IsReturnDelayUseYn"));
					}
					
					if(dataObject.has("BookStatus")) {
						vo.setBookStatus(dataObject.getString("BookStatus"));
					}
					
					if(dataObject.has("ReturnPlanDate")) {
						// ReturnPlanDate is stored as the return date here. getLoanHistoryList
						// fills the same setter from BookReturnDate and getLoanReseveList from
						// ReservationExpireDate.
						vo.setReturnDate(dataObject.getString("ReturnPlanDate"));
					}
					
					if(dataObject.has("BookPage")) {
						vo.setPageCount(dataObject.getString("BookPage"));
					}
					
					if(dataObject.has("BookLoanDate")) {
						vo.setLoanDate(dataObject.getString("BookLoanDate"));
					}
					
					if(dataObject.has("LoanUserName")) {
						vo.setLoanUser(dataObject.getString("LoanUserName"));
					}
					
					if(dataObject.has("BookRegNo")) {
						vo.setRegNo(dataObject.getString("BookRegNo"));
					}
					
					if(dataObject.has("LoanKey")) {
						vo.setLoanKey(dataObject.getString("LoanKey"));
					}
					
					if(dataObject.has("BookWorkingStatus")) {
						vo.setWorkingStatus(dataObject.getString("BookWorkingStatus"));
					}
					
					if(dataObject.has("BookAuthor")) {
						vo.setAuthor(dataObject.getString("BookAuthor"));
					}
					
					if(dataObject.has("BookThumbnailURL")) {
						vo.setImageUrl(dataObject.getString("BookThumbnailURL"));
					}
					
					if(dataObject.has("BookISBN")) {
						vo.setIsbn(dataObject.getString("BookISBN"));
					}
					
					if(dataObject.has("LibraryCode")) {
						vo.setLibCode(dataObject.getString("LibraryCode"));
					}
					
					if(dataObject.has("BookPublisherYear")) {
						vo.setPublishDate(dataObject.getString("BookPublisherYear"));
					}
					
					if(dataObject.has("BookPublisher")) {
						vo.setPublisher(dataObject.getString("BookPublisher"));
					}
					
					if(dataObject.has("BookSpeciesKey")) {
						vo.setSpeciesKey(dataObject.getString("BookSpeciesKey"));
					}
					
					if(dataObject.has("BookTitle")) {
						vo.setTitle(dataObject.getString("BookTitle"));
					}
					
					if(dataObject.has("LoanDataReturnDelayURL")) {
						// Each entry carries its own LoanDataReturnDelayURL, stored as-is through
						// setDelayUrl.
						vo.setDelayUrl(dataObject.getString("LoanDataReturnDelayURL"));
					}
					
					// Every entry starts with delayCheck set to the string false, not a boolean,
					// regardless of the response; nothing in this method sets it to anything else.
					vo.setDelayCheck("false");
					voList.add(vo);
				}
				
				returnData.setContent(voList);
			} catch (JSONException e) {

				LibropiaLog.show(e.getMessage());

			}

		}

		return returnData;
		
	}
	
	/**
	 * Parses past loans from UserLoanHistoryList into BookVOs, with TotalCount set on the result.
	 * Unlike getLoanStateList it reads no user counts and does not touch delayCheck.
	 */
	public static LibropiaDataVO getLoanHistoryList(String url) {
		
		LibropiaDataVO returnData = new LibropiaDataVO();

		LibropiaJsonNetwork network = new LibropiaJsonNetwork();

		String result = network.getJsonData(url);

		returnData.setNextwrokSuccess(network.isNetworkSuccess());

		if (network.isNetworkSuccess() && result != null) {

			try {


				JSONObject resultObject = new JSONObject(result);

				JSONObject resultReobject = resultObject.getJSONObject("Result");

				String resultCode = resultReobject.getString("ResultCode");
				String resultMessage = resultReobject.getString("ResultMessage");

				returnData.setResultCode(resultCode);
				returnData.setResultMsg(resultMessage);
				if (resultCode == null || resultCode.equalsIgnoreCase("N")) {
					return returnData;
				}

				JSONObject contentsObject = resultObject.getJSONObject("Contents");
	
				// TotalCount is required and is stored before the list is read, so it remains on
				// returnData if the list key is missing.
				returnData.setTotalCount(contentsObject.getString("TotalCount"));
				
				JSONArray dataArray = contentsObject.getJSONArray("UserLoanHistoryList");

				ArrayList<BookVO> voList = new ArrayList<>();

				for (int i = 0; i < dataArray.length(); i++) {

					JSONObject dataObject = dataArray.getJSONObject(i);
					
					BookVO vo = new BookVO();
					
					if(dataObject.has("BookLoanCount")) {
						vo.setLoanCount(dataObject.getString("BookLoanCount"));
					}
					
					if(dataObject.has("LoanKey")) {
						vo.setLoanKey(dataObject.getString("LoanKey"));
					}
					
					if(dataObject.has("BookLoanDate")) {
						vo.setLoanDate(dataObject.getString("BookLoanDate"));
					}
					
					if(dataObject.has("BookPage")) {
						vo.setPageCount(dataObject.getString("BookPage"));
					}
					
					if(dataObject.has("BookRegNo")) {
						vo.setRegNo(dataObject.getString("BookRegNo"));
					}
					
					if(dataObject.has("LibraryName")) {
						vo.setLibName(dataObject.getString("LibraryName"));
					}
					
					if(dataObject.has("LibraryBookLocationRoom")) {
						vo.setBookLocation(dataObject.getString("LibraryBookLocationRoom"));
					}
					
					if(dataObject.has("BookReturnDate")) {
						// BookReturnDate goes into returnDate, the same field getLoanStateList
						// fills with the planned date, so readers of returnDate see an actual
						// return date only for entries from this method.
						vo.setReturnDate(dataObject.getString("BookReturnDate"));
					}
					
					if(dataObject.has("LibrarySearchDetailURL")) {
						vo.setDetailUrl(dataObject.getString("LibrarySearchDetailURL"));
					}
					
					if(dataObject.has("BookWorkingStatus")) {
						vo.setWorkingStatus(dataObject.getString("BookWorkingStatus"));
					}
					
					if(dataObject.has("BookAuthor")) {
						vo.setAuthor(dataObject.getString("BookAuthor"));
					}
					
					if(dataObject.has("BookRegNo")) {
						vo.setRegNo(dataObject.getString("BookRegNo"));
					}
					
					if(dataObject.has("BookThumbnailURL")) {
						vo.setImageUrl(dataObject.getString("BookThumbnailURL"));
					}
					
					if(dataObject.has("BookISBN")) {
						vo.setIsbn(dataObject.getString("BookISBN"));
					}
					
					if(dataObject.has("LibraryCode")) {
						vo.setLibCode(dataObject.getString("LibraryCode"));
					}
					
					if(dataObject.has("BookPublisherYear")) {
						vo.setPublishDate(dataObject.getString("BookPublisherYear"));
					}
					
					if(dataObject.has("BookPublisher")) {
						vo.setPublisher(dataObject.getString("BookPublisher"));
					}
					
					if(dataObject.has("BookSpeciesKey")) {
						vo.setSpeciesKey(dataObject.getString("BookSpeciesKey"));
					}
					
					if(dataObject.has("BookTitle")) {
						vo.setTitle(dataObject.getString("BookTitle"));
					}
					
					if(dataObject.has("LoanUserName")) {
						vo.setLoanUser(dataObject.getString("LoanUserName"));
					}
					
					voList.add(vo);
				}
				
				// An empty history array still stores an empty list; only a missing key or a bad
				// element leaves content unset.
				returnData.setContent(voList);
			} catch (JSONException e) {

				LibropiaLog.show(e.getMessage());

			}

		}

		return returnData;
		
	}
	
	/**
	 * Parses reservations from UserReservStateList into BookVOs. Besides the book fields, it
	 * copies per-entry cancel availability, the cancel URL, BookKey, ReservationCntMy and the
	 * SwitchBook and BookAppendix flags.
	 */
	public static LibropiaDataVO getLoanReseveList(String url) {
		
		LibropiaDataVO returnData = new LibropiaDataVO();

		LibropiaJsonNetwork network = new LibropiaJsonNetwork();

		String result = network.getJsonData(url);

		returnData.setNextwrokSuccess(network.isNetworkSuccess());

		if (network.isNetworkSuccess() && result != null) {

			try {


				JSONObject resultObject = new JSONObject(result);

				JSONObject resultReobject = resultObject.getJSONObject("Result");

				String resultCode = resultReobject.getString("ResultCode");
				String resultMessage = resultReobject.getString("ResultMessage");

				returnData.setResultCode(resultCode);
				returnData.setResultMsg(resultMessage);
				if (resultCode == null || resultCode.equalsIgnoreCase("N")) {
					return returnData;
				}

				JSONObject contentsObject = resultObject.getJSONObject("Contents");
				
				// TotalCount is required and stored before the list, as in the other list parsers.
				returnData.setTotalCount(contentsObject.getString("TotalCount"));
				
				JSONArray dataArray = contentsObject.getJSONArray("UserReservStateList");

				ArrayList<BookVO> voList = new ArrayList<>();

				for (int i = 0; i < dataArray.length(); i++) {

					JSONObject dataObject = dataArray.getJSONObject(i);
					
					BookVO vo = new BookVO();
					
					if(dataObject.has("LibraryName")) {
						vo.setLibName(dataObject.getString("LibraryName"));
					}
					
					if(dataObject.has("LibraryBookLocationRoom")) {
						vo.setBookLocation(dataObject.getString("LibraryBookLocationRoom"));
					}
					
					if(dataObject.has("ReservationCancelUseYn")) {
						// ReservationCancelUseYn is kept as the raw string through setCanCancel;
						// no Y or N conversion happens here.
						vo.setCanCancel(dataObject.getString("ReservationCancelUseYn"));
					}
					
					if(dataObject.has("ReservationExpireDate")) {
						// The reservation's expiry date is stored through setReturnDate, so
						// returnDate holds ReservationExpireDate for entries from this method,
						// while ReservationDate goes to reserveDate.
						vo.setReturnDate(dataObject.getString("ReservationExpireDate"));
					}
					
					if(dataObject.has("BookPage")) {
						vo.setPageCount(dataObject.getString("BookPage"));
					}
					
					if(dataObject.has("ReservationDate")) {
						vo.setReserveDate(dataObject.getString("ReservationDate"));
					}
					
					if(dataObject.has("LoanUserName")) {
						vo.setLoanUser(dataObject.getString("LoanUserName"));
					}
					
					if(dataObject.has("LoanKey")) {
						vo.setLoanKey(dataObject.getString("LoanKey"));
					}
					
					if(dataObject.has("BookWorkingStatus")) {
						vo.setWorkingStatus(dataObject.getString("BookWorkingStatus"));
					}
					
					if(dataObject.has("BookAuthor")) {
						vo.setAuthor(dataObject.getString("BookAuthor"));
					}
					
					if(dataObject.has("BookThumbnailURL")) {
						vo.setImageUrl(dataObject.getString("BookThumbnailURL"));
					}
					
					if(dataObject.has("BookISBN")) {
						vo.setIsbn(dataObject.getString("BookISBN"));
					}
					
					if(dataObject.has("LibraryCode")) {
						vo.setLibCode(dataObject.getString("LibraryCode"));
					}
					
					if(dataObject.has("BookPublisherYear")) {
						vo.setPublishDate(dataObject.getString("BookPublisherYear"));
					}
					
					if(dataObject.has("BookPublisher")) {
						vo.setPublisher(dataObject.getString("BookPublisher"));
					}
					
					if(dataObject.has("BookSpeciesKey")) {
						vo.setSpeciesKey(dataObject.getString("BookSpeciesKey"));
					}
					
					if(dataObject.has("BookTitle")) {
						vo.setTitle(dataObject.getString("BookTitle"));
					}
					
					if(dataObject.has("ReservationCancelURL")) {
						vo.setCancelUrl(dataObject.getString("ReservationCancelURL"));
					}
					
					if(dataObject.has("LoanUserName")) {
						vo.setLoanUser(dataObject.getString("LoanUserName"));
					}
					
					if(dataObject.has("BookKey")) {
						vo.setBookKey(dataObject.getString("BookKey"));
					}
					
					if(dataObject.has("BookRegNo")) {
						vo.setRegNo(dataObject.getString("BookRegNo"));
					}
					
					if(dataObject.has("SwitchBookDanbiUseYn")) {
						// SwitchBookDanbiUseYn feeds setCanToIll and SwitchBookUnmanUseYn feeds
						// setCanToUnman. Key and setter names differ, so search by key when
						// tracing a field back to the response.
						vo.setCanToIll(dataObject.getString("SwitchBookDanbiUseYn"));
					}
					
					if(dataObject.has("SwitchBookUnmanUseYn")) {
						vo.setCanToUnman(dataObject.getString("SwitchBookUnmanUseYn"));
					}
					
					if(dataObject.has("ReservationCntMy")) {
						vo.setReservationCntMy(dataObject.getString("ReservationCntMy"));
					}
					
					if(dataObject.has("BookAppendixLoanUseYn")) {
						// These three flags are written to the Android log at error level under
						// tag "LibData " as well as stored on the VO.
						Log.e("LibData ", "BookAppendixLoanUseYn = " + dataObject.getString("BookAppendixLoanUseYn"));
						vo.setBookAppendixLoanUseYn(dataObject.getString("BookAppendixLoanUseYn"));
					}
					
					if(dataObject.has("BookAppendixLillUseYn")) {
						Log.e("LibData ", "BookAppendixLillUseYn = " + dataObject.getString("BookAppendixLillUseYn"));
						vo.setBookAppendixLillUseYn(dataObject.getString("BookAppendixLillUseYn"));
					}
					
					if(dataObject.has("IsLIllTransUseYn")) {
						Log.e("LibData ", "IsLIllTransUseYn = " + dataObject.getString("IsLIllTransUseYn"));
						vo.setIsLIllTransUseYn(dataObject.getString("IsLIllTransUseYn"));
					}
									
					voList.add(vo);
				}
				
				// The list replaces nothing else on returnData; totalCount, code and message
				// remain as set above.
				returnData.setContent(voList);
			} catch (JSONException e) {

				LibropiaLog.show(e.getMessage());

			}

		}

		return returnData;
		
	}

	/**
	 * Lists libraries from Contents.LibraryInfoList into LibInfoVO entries with only name, code
	 * and SmartLibUse set. Unlike getLibList it never calls setFirstData, so that flag keeps the
	 * VO's default.
	 */
	public static LibropiaDataVO getUnitedSubLib(String url) {

		LibropiaDataVO returnData = new LibropiaDataVO();

		LibropiaJsonNetwork network = new LibropiaJsonNetwork();

		String result = network.getJsonData(url);

		returnData.setNextwrokSuccess(network.isNetworkSuccess());

		if (network.isNetworkSuccess() && result != null) {

			try {

				JSONObject resultObject = new JSONObject(result);

				JSONObject resultReobject = resultObject.getJSONObject("Result");

				String resultCode = resultReobject.getString("ResultCode");
				String resultMessage = resultReobject.getString("ResultMessage");

				returnData.setResultCode(resultCode);

				returnData.setResultMsg(resultMessage);
				if (resultCode == null || resultCode.equalsIgnoreCase("N")) {
					return returnData;
				}

				JSONObject contentsObject = resultObject.getJSONObject("Contents");

				JSONArray infoArray = contentsObject.getJSONArray("LibraryInfoList");

				ArrayList<LibInfoVO> libInfoList = new ArrayList<>();

				for (int i = 0; i < infoArray.length(); i++) {

					JSONObject tempObject = infoArray.getJSONObject(i);
					LibInfoVO libInfo = new LibInfoVO();

					if (tempObject.has("LibraryName")) {
						libInfo.setLibName(tempObject.getString("LibraryName"));
					}

					if (tempObject.has("LibraryCode")) {
						libInfo.setLibCode(tempObject.getString("LibraryCode"));
					}
					
					if(tempObject.has("SmartLibUse")) {
						// SmartLibUse is stored as a string through setIsSmartLibUse, with no
						// conversion to a boolean.
						libInfo.setIsSmartLibUse(tempObject.getString("SmartLibUse"));
					}

					libInfoList.add(libInfo);
				}

				returnData.setContent(libInfoList);

			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}

		}

		return returnData;
	}

	/**
	 * Reads the same LibraryInfoList key as getUnitedSubLib, but into LibLatLngVO entries that
	 * carry coordinates and service flags.
	 */
	public static LibropiaDataVO getLibLatLngList(String url) {

		LibropiaDataVO returnData = new LibropiaDataVO();

		LibropiaJsonNetwork network = new LibropiaJsonNetwork();

		String result = network.getJsonData(url);

		returnData.setNextwrokSuccess(network.isNetworkSuccess());

		if (network.isNetworkSuccess() && result != null) {

			try {

				JSONObject resultObject = new JSONObject(result);

				JSONObject resultReobject = resultObject.getJSONObject("Result");

				String resultCode = resultReobject.getString("ResultCode");
				String resultMessage = resultReobject.getString("ResultMessage");

				returnData.setResultCode(resultCode);

				returnData.setResultMsg(resultMessage);
				if (resultCode == null || resultCode.equalsIgnoreCase("N")) {
					return returnData;
				}

				JSONObject contentsObject = resultObject.getJSONObject("Contents");

				JSONArray infoArray = contentsObject.getJSONArray("LibraryInfoList");

				ArrayList<LibLatLngVO> libLatLngLists = new ArrayList<LibLatLngVO>();
				for (int i = 0; i < infoArray.length(); i++) {
					JSONObject tempLatLng = infoArray.getJSONObject(i);
					LibLatLngVO libLatLng = new LibLatLngVO();
					
					// optString returns an empty string for a missing key, so all eight setters
					// run for every entry, unlike the has-guarded methods. Coordinates stay
					// strings and are not parsed here, so a missing latitude arrives as an empty
					// string rather than a number.
					libLatLng.setIsSeatServiceYn(tempLatLng.optString("IsSeatServiceYn"));
					libLatLng.setIsJoinYn(tempLatLng.optString("IsJoinYn"));
					libLatLng.setLibraryLongitude(tempLatLng.optString("LibraryLongitude"));
					libLatLng.setLibraryName(tempLatLng.optString("LibraryName"));
					libLatLng.setLibraryLatitude(tempLatLng.optString("LibraryLatitude"));
					libLatLng.setLibraryCode(tempLatLng.optString("LibraryCode"));
					libLatLng.setIsSearchYn(tempLatLng.optString("IsSearchYn"));
					libLatLng.setIsEbookServiceYn(tempLatLng.optString("IsEbookServiceYn"));
					
					libLatLngLists.add(libLatLng);

				}

				// The list is stored after the loop; an exception while reading any element leaves
				// content unset.
				returnData.setContent(libLatLngLists);

			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}

		}

		return returnData;
	}

	/**
	 * Parses a single notice object into a LibNoticeVO with title, content, image URL, view sort
	 * and start and end dates, all as strings.
	 */
	public static LibropiaDataVO getLibNotice(String url) {

		LibropiaDataVO returnData = new LibropiaDataVO();

		LibropiaJsonNetwork network = new LibropiaJsonNetwork();

		String result = network.getJsonData(url);

		returnData.setNextwrokSuccess(network.isNetworkSuccess());

		if (network.isNetworkSuccess() && result != null) {

			try {

				JSONObject resultObject = new JSONObject(result);

				JSONObject resultReobject = resultObject.getJSONObject("Result");

				String resultCode = resultReobject.getString("ResultCode");
				String resultMessage = resultReobject.getString("ResultMessage");

				returnData.setResultCode(resultCode);

				returnData.setResultMsg(resultMessage);
				if (resultCode == null || resultCode.equalsIgnoreCase("N")) {
					return returnData;
				}

				// This is the only method in this class that tolerates a missing Contents. A
				// success response without it returns code and message with no content and no
				// exception.
				if (resultObject.has("Contents")) {
					JSONObject contentsObject = resultObject.getJSONObject("Contents");

					LibNoticeVO libNotice = new LibNoticeVO();

					if (contentsObject.has("NoticeEndDate")) {
						// NoticeStartDate and NoticeEndDate are stored as raw strings; no date
						// comparison against the current time happens in this method.
						libNotice.setEndDate(contentsObject.getString("NoticeEndDate"));
					}

					if (contentsObject.has("NoticeContents")) {
						libNotice.setContent(contentsObject.getString("NoticeContents"));
					}

					if (contentsObject.has("NoticeTitle")) {
						libNotice.setTitle(contentsObject.getString("NoticeTitle"));
					}

					if (contentsObject.has("NoticeImageURL")) {
						libNotice.setImageUrl(contentsObject.getString("NoticeImageURL"));
					}

					if (contentsObject.has("NoticeViewSort")) {
						libNotice.setViewSort(contentsObject.getString("NoticeViewSort"));
					}

					if (contentsObject.has("NoticeStartDate")) {
						libNotice.setStartDate(contentsObject.getString("NoticeStartDate"));
					}
					// setContent sits inside the Contents check. Content is therefore set whenever
					// Contents exists, even if every notice key inside it is missing, in which
					// case the VO holds only its defaults.
					returnData.setContent(libNotice);
				}

			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		return returnData;
	}

	/**
	 * Builds one TempLibCardInfoVO from the flat Contents object, with counts, status, QR and
	 * barcode values, user name and number, and several member flags.
	 */
	public static LibropiaDataVO getLibCardData(String url) {

		LibropiaDataVO returnData = new LibropiaDataVO();

		LibropiaJsonNetwork network = new LibropiaJsonNetwork();

		String result = network.getJsonData(url);

		returnData.setNextwrokSuccess(network.isNetworkSuccess());

		if (network.isNetworkSuccess() && result != null) {

			try {

				JSONObject temp = new JSONObject(result);
				JSONObject temp1 = temp.getJSONObject("Result");

				String resultCode = temp1.getString("ResultCode");
				String resultMessage = temp1.getString("ResultMessage");

				returnData.setResultCode(resultCode);
				returnData.setResultMsg(resultMessage);

				if (resultCode == null || resultCode.equalsIgnoreCase("N")) {
					return returnData;
				}

				JSONObject tempObject = temp.getJSONObject("Contents");

				TempLibCardInfoVO info = new TempLibCardInfoVO();

				if (tempObject.has("UserLoanCount")) {
					info.setLoanCount(tempObject.getString("UserLoanCount"));
				}

				if (tempObject.has("UserBookAppendLoanCount")) {
					info.setAppendixCount(tempObject.getString("UserBookAppendLoanCount"));
				}

				// ChildrenFamily, KlMemberYn, IllMemberYn and UserStatusMessage are read here but
				// not in getLibFamilyCardData, so card objects built by that method leave those
				// fields at their defaults.
				if (tempObject.has("ChildrenFamily")) {
					info.setChildrenFamily(tempObject.getString("ChildrenFamily"));
				}

				if (tempObject.has("UserReservCount")) {
					info.setReserveCount(tempObject.getString("UserReservCount"));
				}

				if (tempObject.has("UserStatus")) {
					info.setUserState(tempObject.getString("UserStatus"));
				}

				if (tempObject.has("MemberQrCodeCard")) {
					// MemberQrCodeCard and MemberBarCodeCard are stored as the raw strings from
					// the response; no image or code is generated here.
					info.setQrcode(tempObject.getString("MemberQrCodeCard"));
				}

				if (tempObject.has("MemberBarCodeCard")) {
					info.setBarcode(tempObject.getString("MemberBarCodeCard"));
				}

				if (tempObject.has("LibraryUserName")) {
					info.setUserName(tempObject.getString("LibraryUserName"));
				}

				if (tempObject.has("IsLibUserNoShowYn")) {
					info.setUserNoShowYn(tempObject.getString("IsLibUserNoShowYn"));
				}
				
				if (tempObject.has("LoanStopDate")) {
					info.setLoanStopDate(tempObject.getString("LoanStopDate"));
				}
				
				if (tempObject.has("KlMemberYn")) {
					info.setKlMemberYn(tempObject.getString("KlMemberYn"));
				}
				
				if (tempObject.has("IllMemberYn")) {
					info.setIllMemberYn(tempObject.getString("IllMemberYn"));
				}
				
				if (tempObject.has("LibraryUserNo")) {
					info.setLibUserNo(tempObject.getString("LibraryUserNo"));
				}
				
				if (tempObject.has("UserStatusMessage")) {
					info.setUserStatusMessage(tempObject.getString("UserStatusMessage"));
				}
				
				// Content is a single card object. If Contents is missing, the exception stops
				// before this line and content stays unset.
				returnData.setContent(info);

			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}

		}

		return returnData;
	}
	
	/**
	 * Returns a list of TempLibCardInfoVO, one per entry in Contents.FamilyMemberCardTotalList, in
	 * server order.
	 */
	public static LibropiaDataVO getLibFamilyCardData(String url) {

		LibropiaDataVO returnData = new LibropiaDataVO();

		LibropiaJsonNetwork network = new LibropiaJsonNetwork();

		String result = network.getJsonData(url);

		returnData.setNextwrokSuccess(network.isNetworkSuccess());

		if (network.isNetworkSuccess() && result != null) {

			try {

				JSONObject temp = new JSONObject(result);
				JSONObject temp1 = temp.getJSONObject("Result");

				String resultCode = temp1.getString("ResultCode");
				String resultMessage = temp1.getString("ResultMessage");

				returnData.setResultCode(resultCode);
				returnData.setResultMsg(resultMessage);

				returnData.setResultMsg(resultMessage);
				if (resultCode == null || resultCode.equalsIgnoreCase("N")) {
					return returnData;
				}

				JSONObject tempObject = temp.getJSONObject("Contents");

				// FamilyMemberCardTotalList is required; without it only code and message are set.
				JSONArray typeArray = tempObject.getJSONArray("FamilyMemberCardTotalList");

				ArrayList<TempLibCardInfoVO> cardList = new ArrayList<>();
				
				for (int i = 0; i < typeArray.length(); i++) {
					
					JSONObject subObject = typeArray.getJSONObject(i);
					TempLibCardInfoVO info = new TempLibCardInfoVO();

					if (subObject.has("UserLoanCount")) {
						info.setLoanCount(subObject.getString("UserLoanCount"));
					}
					
					if (subObject.has("UserBookAppendLoanCount")) {
						info.setAppendixCount(subObject.getString("UserBookAppendLoanCount"));
					}

					if (subObject.has("UserReservCount")) {
						info.setReserveCount(subObject.getString("UserReservCount"));
					}
					
					if (subObject.has("UserStatus")) {
						info.setUserState(subObject.getString("UserStatus"));
					}
					
					if (subObject.has("MemberQrCodeCard")) {
						info.setQrcode(subObject.getString("MemberQrCodeCard"));
					}
					
					if (subObject.has("MemberBarCodeCard")) {
						info.setBarcode(subObject.getString("MemberBarCodeCard"));
					}
					
					if (subObject.has("IsDefaultUserYn")) {
						// IsDefaultUserYn is read only by this method, so getLibCardData never
						// sets isDefaultYn and only family-list entries carry it.
						info.setIsDefaultYn(subObject.getString("IsDefaultUserYn"));
					}
					
					if (subObject.has("LibraryUserNo")) {
						info.setLibUserNo(subObject.getString("LibraryUserNo"));
					}
					
					if (subObject.has("LibraryUserName")) {
						info.setUserName(subObject.getString("LibraryUserName"));
					}
					
					if (subObject.has("IsLibUserNoShowYn")) {
						info.setUserNoShowYn(subObject.getString("IsLibUserNoShowYn"));
					}
					
					if (subObject.has("LoanStopDate")) {
						info.setLoanStopDate(subObject.getString("LoanStopDate"));
					}
					
					cardList.add(info);
				}

				// An empty family list stores an empty list; content is left unset only on a parse
				// failure or an N code.
				returnData.setContent(cardList);
			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}

		return returnData;
	}

	/**
	 * Coordinates and display type go into the generic option slots, and the LibraryMenuInfoList
	 * entries become a list of LibIconsVO stored as content.
	 */
	public static LibropiaDataVO getAddLibResult(String url) {

		LibropiaDataVO returnData = new LibropiaDataVO();

		LibropiaJsonNetwork network = new LibropiaJsonNetwork();

		String result = network.getJsonData(url);

		returnData.setNextwrokSuccess(network.isNetworkSuccess());

		if (network.isNetworkSuccess() && result != null) {

			try {

				JSONObject resultObject = new JSONObject(result);

				JSONObject resultReobject = resultObject.getJSONObject("Result");

				String resultCode = resultReobject.getString("ResultCode");
				String resultMessage = resultReobject.getString("ResultMessage");

				returnData.setResultCode(resultCode);
				returnData.setResultMsg(resultMessage);
				if (resultCode == null || resultCode.equalsIgnoreCase("N")) {
					return returnData;
				}

				JSONObject contentsObject = resultObject.getJSONObject("Contents");

				// 추가하는 라이브러리와 관련된 정보를 return
				if (contentsObject.has("LibraryLatitude")) {
					// Latitude lands in option, longitude in option1 and DisplayType in option2,
					// all as strings. Each key is optional, so a missing one leaves that slot
					// unset without failing.
					returnData.setOption(contentsObject.getString("LibraryLatitude"));
				}
				if (contentsObject.has("LibraryLongitude")) {
					returnData.setOption1(contentsObject.getString("LibraryLongitude"));
				}
				if (contentsObject.has("DisplayType")) {
					returnData.setOption2(contentsObject.getString("DisplayType"));
				}

				// LibraryMenuInfoList is required. If it is missing, the option slots above are
				// already set but content is never stored.
				JSONArray menuArray = contentsObject.getJSONArray("LibraryMenuInfoList");

				ArrayList<LibIconsVO> contents = new ArrayList<>();

				for (int i = 0; i < menuArray.length(); i++) {

					JSONObject menuObject = menuArray.getJSONObject(i);

					LibIconsVO menuIcon = new LibIconsVO();

					if (menuObject.has("PageLinkPath")) {
						menuIcon.setPageLinkPath(menuObject.getString("PageLinkPath"));
					}

					if (menuObject.has("LibraryMenuSeq")) {
						// LibraryMenuSeq is kept as a string through setMenuSeq. The list keeps
						// response order and is not sorted by this value here.
						menuIcon.setMenuSeq(menuObject.getString("LibraryMenuSeq"));
					}

					if (menuObject.has("DataLinkageInfo")) {
						menuIcon.setDataLinkageInfo(menuObject.getString("DataLinkageInfo"));
					}

					if (menuObject.has("LibraryMenuId")) {
						menuIcon.setMenuId(menuObject.getString("LibraryMenuId"));
					}

					if (menuObject.has("LibraryMenuIconId")) {
						menuIcon.setMenuIconId(menuObject.getString("LibraryMenuIconId"));
					}

					contents.add(menuIcon);
				}

				returnData.setContent(contents);

			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}

		}

		return returnData;
	}

	/**
	 * Returns a three-element String array as content: index 0 holds EbookId, index 1 EbookPw and
	 * index 2 LibraryUserNo.
	 */
	public static LibropiaDataVO getLoginResult(String url) {

		LibropiaDataVO returnData = new LibropiaDataVO();

		LibropiaJsonNetwork network = new LibropiaJsonNetwork();

		String result = network.getJsonData(url);

		returnData.setNextwrokSuccess(network.isNetworkSuccess());

		if (network.isNetworkSuccess() && result != null) {

			try {

				JSONObject resultObject = new JSONObject(result);

				JSONObject resultReobject = resultObject.getJSONObject("Result");

				String resultCode = resultReobject.getString("ResultCode");
				String resultMessage = resultReobject.getString("ResultMessage");

				returnData.setResultCode(resultCode);
				returnData.setResultMsg(resultMessage);
				if (resultCode == null || resultCode.equalsIgnoreCase("N")) {
					return returnData;
				}

				JSONObject contentsObject = resultObject.getJSONObject("Contents");

				// Each slot falls back to an empty string when its key is absent, so the array
				// never holds null after a successful parse. The slot order is fixed here, so
				// reordering it changes what every reader of indexes 0 to 2 receives.
				String[] userInfo = new String[3];

				if (contentsObject.has("EbookId")) {
					userInfo[0] = contentsObject.getString("EbookId");
				} else {
					userInfo[0] = "";
				}

				if (contentsObject.has("EbookPw")) {
					userInfo[1] = contentsObject.getString("EbookPw");
				} else {
					userInfo[1] = "";
				}
				
				if(contentsObject.has("LibraryUserNo")) {
					userInfo[2] = contentsObject.getString("LibraryUserNo");
				} else {
					userInfo[2] = "";
				}
				
				// The array is stored only when Contents exists. Otherwise the exception leaves
				// content unset, which differs from the all-empty-strings case.
				returnData.setContent(userInfo);

			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}

		}

		return returnData;
	}

	/**
	 * Parses CallNoPushHistoryList into AppMarkVO items, with TotalCount set on the result.
	 */
	public static LibropiaDataVO getAppMarkList(String url) {

		LibropiaDataVO returnData = new LibropiaDataVO();

		LibropiaJsonNetwork network = new LibropiaJsonNetwork();

		String result = network.getJsonData(url);

		returnData.setNextwrokSuccess(network.isNetworkSuccess());

		if (network.isNetworkSuccess() && result != null) {

			try {

				JSONObject resultObject = new JSONObject(result);

				JSONObject resultReobject = resultObject.getJSONObject("Result");

				String resultCode = resultReobject.getString("ResultCode");
				String resultMessage = resultReobject.getString("ResultMessage");

				returnData.setResultCode(resultCode);
				returnData.setResultMsg(resultMessage);
				if (resultCode == null || resultCode.equalsIgnoreCase("N")) {
					return returnData;
				}

				JSONObject contentsObject = resultObject.getJSONObject("Contents");

				// TotalCount still uses getString, so a missing count aborts parsing before the
				// array is read, while missing item fields below do not.
				returnData.setTotalCount(contentsObject.getString("TotalCount"));
				JSONArray markArray = contentsObject.getJSONArray("CallNoPushHistoryList");

				ArrayList<AppMarkVO> contents = new ArrayList<>();

				for (int i = 0; i < markArray.length(); i++) {

					JSONObject markObject = markArray.getJSONObject(i);

					AppMarkVO markItem = new AppMarkVO();

					// Every item field uses optString, so a missing key becomes an empty string
					// instead of being skipped, and every setter runs for each item.
					markItem.setBookTitle(markObject.optString("BookTitle"));
					markItem.setBookAuthor(markObject.optString("BookAuthor"));
					markItem.setBookPublisher(markObject.optString("BookPublisher"));
					markItem.setBookPublisherYear(markObject.optString("BookPublisherYear"));
					markItem.setBookThumbnailURL(markObject.optString("BookThumbnailURL"));
					markItem.setBookISBN(markObject.optString("BookISBN"));
					markItem.setLibraryBookLocationRoom(markObject.optString("LibraryBookLocationRoom"));
					markItem.setCallNo(markObject.optString("CallNo"));
					markItem.setCallNoSendPushDate(markObject.optString("CallNoSendPushDate"));
					// Each item carries its own CallNoHistoryDeleteServiceUrl from the response,
					// stored as-is for later use by whoever reads the AppMarkVO.
					markItem.setCallNoHistoryDeleteServiceUrl(markObject.optString("CallNoHistoryDeleteServiceUrl"));

					contents.add(markItem);
				}

				returnData.setContent(contents);

			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}

		}
		return returnData;
	}

	/**
	 * Returns only the libCode string from Contents as content, or null when the key is absent.
	 */
	public static LibropiaDataVO getManageCodeChange(String url) {

		LibropiaDataVO returnData = new LibropiaDataVO();

		LibropiaJsonNetwork network = new LibropiaJsonNetwork();

		String result = network.getJsonData(url);

		returnData.setNextwrokSuccess(network.isNetworkSuccess());

		if (network.isNetworkSuccess() && result != null) {

			try {

				JSONObject resultObject = new JSONObject(result);

				JSONObject resultReobject = resultObject.getJSONObject("Result");

				String resultCode = resultReobject.getString("ResultCode");
				String resultMessage = resultReobject.getString("ResultMessage");

				returnData.setResultCode(resultCode);
				returnData.setResultMsg(resultMessage);
				if (resultCode == null || resultCode.equalsIgnoreCase("N")) {
					return returnData;
				}

				JSONObject contentsObject = resultObject.getJSONObject("Contents");

				// The key is looked up as lowercase libCode, distinct under case-sensitive lookup
				// from the LibraryCode key the other methods read.
				returnData.setContent(contentsObject.has("libCode") ? contentsObject.getString("libCode") : null);

			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}

		}

		return returnData;
	}

	/**
	 * Stores Contents.LentLink as content and Contents.ComCode as option, both as strings.
	 */
	public static LibropiaDataVO getMemberRegistResult(String url) {

		LibropiaDataVO returnData = new LibropiaDataVO();

		LibropiaJsonNetwork network = new LibropiaJsonNetwork();

		String result = network.getJsonData(url);

		returnData.setNextwrokSuccess(network.isNetworkSuccess());

		if (network.isNetworkSuccess() && result != null) {

			try {
				JSONObject tempObject = new JSONObject(result);
				JSONObject temp = tempObject.getJSONObject("Result");

				String resultCode = temp.getString("ResultCode");
				String resultMessage = temp.getString("ResultMessage");
				returnData.setResultCode(resultCode);
				returnData.setResultMsg(resultMessage);

				if (resultCode == null || resultCode.equalsIgnoreCase("N")) {
					return returnData;
				}

				JSONObject subObject = tempObject.getJSONObject("Contents");
				// The two checks are independent ifs written on one line, so both run. A response
				// with both keys sets both values, and one with neither leaves content and option
				// unset.
				if (subObject.has("LentLink")) {
					returnData.setContent(subObject.getString("LentLink"));
				} if (subObject.has("ComCode")) {
					returnData.setOption(subObject.getString("ComCode"));
				}
			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}

		return returnData;
	}

	/**
	 * Returns Contents.UsersCountILikeIt as a string content, or an explicit null when the key is
	 * absent.
	 */
	public static LibropiaDataVO getAddFavoriteResult(String url) {

		LibropiaDataVO returnData = new LibropiaDataVO();

		LibropiaJsonNetwork network = new LibropiaJsonNetwork();

		String result = network.getJsonData(url);

		returnData.setNextwrokSuccess(network.isNetworkSuccess());

		if (network.isNetworkSuccess() && result != null) {

			try {

				JSONObject resultObject = new JSONObject(result);

				JSONObject resultReobject = resultObject.getJSONObject("Result");

				String resultCode = resultReobject.getString("ResultCode");
				String resultMessage = resultReobject.getString("ResultMessage");

				returnData.setResultCode(resultCode);
				returnData.setResultMsg(resultMessage);
				if (resultCode == null || resultCode.equalsIgnoreCase("N")) {
					return returnData;
				}

				JSONObject contentsObject = resultObject.getJSONObject("Contents");

				// The count stays a string; a caller that needs a number must parse it and handle
				// the null case.
				returnData.setContent(contentsObject.has("UsersCountILikeIt") ? contentsObject.getString("UsersCountILikeIt") : null);

			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}

		}

		return returnData;
	}

	/**
	 * Builds a LibBookDetailMuinVO from the phone number, button name and guide display flag in
	 * Contents, plus a list built from ResrvTakePlaceList and one text joined from UserGuideList.
	 */
	public static LibropiaDataVO getMuinInfo(String url) {

		LibropiaDataVO returnData = new LibropiaDataVO();

		LibropiaJsonNetwork network = new LibropiaJsonNetwork();

		String result = network.getJsonData(url);

		returnData.setNextwrokSuccess(network.isNetworkSuccess());

		if (network.isNetworkSuccess() && result != null) {

			try {
				JSONObject temp = new JSONObject(result);
				JSONObject temp1 = temp.getJSONObject("Result");

				String resultCode = temp1.getString("ResultCode");
				String resultMessage = temp1.getString("ResultMessage");

				returnData.setResultCode(resultCode);
				returnData.setResultMsg(resultMessage);
				if (resultCode == null || resultCode.equalsIgnoreCase("N")) {
					return returnData;
				}

				JSONObject subObject = temp.getJSONObject("Contents");
				LibBookDetailMuinVO muin = new LibBookDetailMuinVO();
				// The three scalar fields are each optional. The VO is still stored when none of
				// them is present.
				if (subObject.has("UserHandPhoneNum")) {
					muin.setUserPhoneNum(subObject.getString("UserHandPhoneNum"));
				}
				if (subObject.has("UnmandResrvRequestName")) {
					muin.setBtnName(subObject.getString("UnmandResrvRequestName"));
				}
				if (subObject.has("IsUserGuideDisplayYn")) {
					muin.setUserGuideDiplayYn(subObject.getString("IsUserGuideDisplayYn"));
				}
				
				// The place list is optional. Without ResrvTakePlaceList, setLibList is never
				// called; an empty array sets an empty list.
				if (subObject.has("ResrvTakePlaceList")) {
					ArrayList<LibBookDetailLibsVO> itemLists = new ArrayList<LibBookDetailLibsVO>();
					JSONArray arr = subObject.getJSONArray("ResrvTakePlaceList");
					for (int i = 0; i < arr.length(); i++) {
						JSONObject object = arr.getJSONObject(i);
						LibBookDetailLibsVO item = new LibBookDetailLibsVO();
						// Each place reuses LibBookDetailLibsVO, with UnmandResrvDeviceKey stored
						// in libKey and UnmandResrvDeviceName in libName.
						if (object.has("UnmandResrvDeviceKey")) {
							item.setLibKey(object.getString("UnmandResrvDeviceKey"));
						}
						if (object.has("UnmandResrvDeviceName")) {
							item.setLibName(object.getString("UnmandResrvDeviceName"));
						}
						itemLists.add(item);
					}
					muin.setLibList(itemLists);
				} 
				// Guide entries are joined into one string in array order, with a newline appended
				// after each present entry whose index is not the last.
				if(subObject.has("UserGuideList")) {
					JSONArray array =subObject.getJSONArray("UserGuideList");
					// An empty UserGuideList gives an empty string, which is still stored through
					// setUserGuide.
					StringBuffer buf = new StringBuffer();
					for(int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						if(obj.has("UserGuide")) {
							buf.append(obj.getString("UserGuide"));
							// The separator test uses the array index, not the number of entries
							// appended. For [A, B] the result is A\nB, but for [A, B, {}], whose
							// last element has no UserGuide, it is A\nB\n, and an entry without
							// UserGuide adds nothing itself.
							if(i < array.length() -1) {
								buf.append("\n");
							}
						}
					}
					muin.setUserGuide(buf.toString());
				}
				
				// muin is stored whenever Contents parsed without exception, whatever subset of
				// its optional keys was present.
				returnData.setContent(muin);
			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		// As in the other parsers here, the single returnData instance is returned on every path,
		// carrying the network flag at least.
		return returnData;
	}

}
