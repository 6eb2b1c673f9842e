/*
 * Each static method here fetches one URL through a new LibropiaJsonNetwork, parses the JSON reply
 * and returns either a LibropiaDataVO or a plain string. Most methods follow the same path: they
 * record the network-success flag, read ResultCode and ResultMessage from the "Result" object, and
 * read "Contents" only when the code is not "N". What goes into the content slot differs by
 * method: a JSONObject, a String, a String[], a LibropiaUserAgreeVO or an ArrayList of
 * UserSyncDataVO. JSON errors are logged and swallowed, so a caller can get a partly filled VO
 * back. Callers should check the network flag, then the result code, then test the content for
 * null before casting it.
 */
package eco.app.libropia.v2;

import android.util.Log;

import eco.app.libropia.v2.common.http.LibropiaJsonNetwork;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.lib.model.LibIconsVO;
import eco.app.libropia.v2.member.model.LibropiaUserAgreeVO;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.model.UserSyncDataVO;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class holds no fields, so calls share no state and need no set-up order.
 */
public class LibropiaData {

	// 비콘스탬프찍기
	public static LibropiaDataVO getBeaconProcessData(String reqUrl) {

		// 응답결과를 String으로 받고 필요한 분석을 추가하여 VO객체를 리턴

		LibropiaDataVO libData = new LibropiaDataVO();
		// A fresh network object per call means isNetworkSuccess reflects only this request, never
		// an earlier one.
		LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();

		String jsonValue = jsonNet.getJsonData(reqUrl);
		// The flag is stored before any parsing, so a caller can tell a transport failure (flag
		// false, code unset) from a server answer of "N" (flag true, code "N").
		libData.setNextwrokSuccess(jsonNet.isNetworkSuccess());

		if (jsonNet.isNetworkSuccess()) {

			if (jsonValue != null) {

				try {
					JSONObject jsonParent = new JSONObject(jsonValue);
					// getJSONObject and getString throw JSONException when a key is absent, so a
					// reply without Result jumps to the catch with code and message still unset.
					JSONObject jsonResult = jsonParent.getJSONObject("Result");
					String resultCode = jsonResult.getString("ResultCode");
					String resultMsg = jsonResult.getString("ResultMessage");
					libData.setResultCode(resultCode);
					libData.setResultMsg(resultMsg);

					// 결과가 Y인 경우에만 Contents 객체를 content에 저장.
					// 결과가 N이거나 실패인경우 content는 null
					if (resultCode != null) {

						// The comparison ignores case, so "n" also stops here; any other code, not
						// only "Y", goes on to read Contents.
						if (resultCode.equalsIgnoreCase("N")) {

							return libData;
						}

						// The whole Contents object is stored as is, so the caller does the field
						// parsing; if Contents is missing the exception leaves content null but
						// keeps the code and message already set.
						JSONObject jsonData = jsonParent.getJSONObject("Contents");
						libData.setContent(jsonData);
					} else
						return libData;

				} catch (JSONException e) {
					// The exception is only logged, and control falls through to return the VO in
					// whatever state parsing reached.
					LibropiaLog.show(e.getMessage());
				}

			} else
				return libData;
		} else

			return libData;

		return libData;
	}

	// 회원 인증하기
	public static LibropiaDataVO getLibUserInfo(String reqUrl) {

		// 응답결과를 String으로 받고 필요한 분석을 추가하여 VO객체를 리턴

		LibropiaDataVO libData = new LibropiaDataVO();
		LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();

		String jsonValue = jsonNet.getJsonData(reqUrl);
		libData.setNextwrokSuccess(jsonNet.isNetworkSuccess());

		if (jsonNet.isNetworkSuccess()) {

			if (jsonValue != null) {

				try {
					JSONObject jsonParent = new JSONObject(jsonValue);
					JSONObject jsonResult = jsonParent.getJSONObject("Result");

					String resultCode = jsonResult.getString("ResultCode");
					String resultMsg = jsonResult.getString("ResultMessage");
					libData.setResultCode(resultCode);
					libData.setResultMsg(resultMsg);

					// 결과가 Y인 경우에만 COLUMN0, COLUMN1 값을 String[]에 담아 content에 저장.
					// 결과가 N이거나 실패인경우 content는 null
					if (resultCode != null) {

						if (resultCode.equalsIgnoreCase("N")) {

							return libData;
						}

						// Contents is required here; if it is absent, getJSONObject throws and the
						// catch returns the VO with code and message but no content.
						JSONObject jsonData = jsonParent.getJSONObject("Contents");

						// Only the first row of SelectResultList is used. With rows
						// [{COLUMN0:"a",COLUMN1:"b"},{...}] the content becomes {"a","b"}, and an
						// empty list leaves content null even though the code was not "N".
						if (jsonData.has("SelectResultList")) {
							if (jsonData.getJSONArray("SelectResultList").length() > 0) {
								// Both columns are read with getString, so a first row missing
								// either column throws and no array is stored.
								String[] data = { jsonData.getJSONArray("SelectResultList").getJSONObject(0).getString("COLUMN0"),
										jsonData.getJSONArray("SelectResultList").getJSONObject(0).getString("COLUMN1") };
								libData.setContent(data);
							}
						} else {
							return libData;
						}
					} else
						return libData;
				} catch (JSONException e) {
					LibropiaLog.show(e.getMessage());
				}

			} else
				return libData;
		} else
			return libData;

		return libData;
	}

	// 라이브러피아 로그인 결과
	public static LibropiaDataVO getLibropiaLoginResult(String reqUrl) {

		// 응답결과를 String으로 받고 필요한 분석을 추가하여 VO객체를 리턴

		LibropiaDataVO libData = new LibropiaDataVO();
		LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();

		String jsonValue = jsonNet.getJsonData(reqUrl);
		libData.setNextwrokSuccess(jsonNet.isNetworkSuccess());

		if (jsonNet.isNetworkSuccess()) {

			if (jsonValue != null) {

				try {
					JSONObject jsonParent = new JSONObject(jsonValue);
					JSONObject jsonResult = jsonParent.getJSONObject("Result");

					String resultCode = jsonResult.getString("ResultCode");
					String resultMsg = jsonResult.getString("ResultMessage");

					// Contents is read here whatever the result code, and each field is optional:
					// nickname goes to option, sex to option1 and the push flag string to content.
					if (jsonParent.has("Contents")) {
						JSONObject jsonData = jsonParent.getJSONObject("Contents");

						if (jsonData.has("UserNickName")) {
							libData.setOption(jsonData.getString("UserNickName"));
						}

						if (jsonData.has("UserSex")) {
							libData.setOption1(jsonData.getString("UserSex"));
						}

						if (jsonData.has("IsPushSendYn")) {
							libData.setContent(jsonData.getString("IsPushSendYn"));
						}

					}

					// Code and message are set only after Contents parsing, so a JSONException
					// inside Contents leaves them unset as well as the content.
					libData.setResultCode(resultCode);
					libData.setResultMsg(resultMsg);

				} catch (JSONException e) {
					LibropiaLog.show(e.getMessage());
				}

			} else
				return libData;
		} else

			return libData;

		return libData;
	}

	// 라이브러피아 버전 체크
	public static LibropiaDataVO getLibropiaVersion(String reqUrl) {

		// 응답결과를 String으로 받고 필요한 분석을 추가하여 VO객체를 리턴

		LibropiaDataVO libData = new LibropiaDataVO();
		LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();

		String jsonValue = jsonNet.getJsonData(reqUrl);
		libData.setNextwrokSuccess(jsonNet.isNetworkSuccess());

		// This method has no early returns; every failure path reaches the single return below
		// with fields unset.
		if (jsonNet.isNetworkSuccess()) {

			if (jsonValue != null) {

				try {
					JSONObject jsonParent = new JSONObject(jsonValue);
					JSONObject jsonResult = jsonParent.getJSONObject("Result");

					String resultCode = jsonResult.getString("ResultCode");
					String resultMsg = jsonResult.getString("ResultMessage");

					// As in the login result, Contents is read without checking for "N", and the
					// version string goes to content only when SystemVersionInfo is present.
					if (jsonParent.has("Contents")) {
						JSONObject jsonData = jsonParent.getJSONObject("Contents");

						if (jsonData.has("SystemVersionInfo")) {
							libData.setContent(jsonData.getString("SystemVersionInfo"));
						}
					}

					// These setters run after the Contents block, so a bad Contents object also
					// loses the code and message.
					libData.setResultCode(resultCode);
					libData.setResultMsg(resultMsg);

				} catch (JSONException e) {
					LibropiaLog.show(e.getMessage());
				}

			}
		}
		return libData;
	}

	// 간단 경우
	public static LibropiaDataVO getSimpleJsonResult(String reqUrl) {

		// 응답결과를 String으로 받고 필요한 분석을 추가하여 VO객체를 리턴
		LibropiaDataVO libData = new LibropiaDataVO();
		LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();

		String jsonValue = jsonNet.getJsonData(reqUrl);
		libData.setNextwrokSuccess(jsonNet.isNetworkSuccess());

		// Only the code and message are extracted; content always stays unset, which suits calls
		// whose reply carries no payload.
		if (jsonNet.isNetworkSuccess()) {
			if (jsonValue != null) {
				try {
					JSONObject jsonParent = new JSONObject(jsonValue);
					JSONObject jsonResult = jsonParent.getJSONObject("Result");

					String resultCode = jsonResult.getString("ResultCode");
					String resultMsg = jsonResult.getString("ResultMessage");
					libData.setResultCode(resultCode);
					libData.setResultMsg(resultMsg);
				} catch (JSONException e) {
					LibropiaLog.show(e.getMessage());
				}

			}
		}
		return libData;
	}

	// 스마트라이브러리 비콘 여부 체크
	public static String getSmartLibraryBeacon(String reqUrl) {

		LibropiaDataVO libData = new LibropiaDataVO();
		LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();

		String jsonValue = jsonNet.getJsonData(reqUrl);
		libData.setNextwrokSuccess(jsonNet.isNetworkSuccess());

		// This method reports through three distinct return values: the beaconUseYN string on
		// success, null when the body is not valid JSON or lacks the key, and "" when the network
		// failed or the body was null. Callers must handle all three.
		if (jsonNet.isNetworkSuccess()) {
			if (jsonValue != null) {
				try {
					JSONObject jsonParent = new JSONObject(jsonValue);
					// The key is read from the top level of the reply, with no Result wrapper,
					// unlike the other methods.
					String beaconUseYn = jsonParent.getString("beaconUseYN");

					return beaconUseYn;

				} catch (JSONException e) {
					LibropiaLog.show(e.getMessage());
				}
				// This null is reached only through the catch above, because a successful parse
				// returns inside the try.
				return null;
			} else
				return "";
		} else
			return "";

	}

	// sqlite 최신버전 url 받아오기
	public static LibropiaDataVO getSqliteVersion(String reqUrl) {

		// 응답결과를 String으로 받고 필요한 분석을 추가하여 VO객체를 리턴

		LibropiaDataVO libData = new LibropiaDataVO();
		LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();

		String jsonValue = jsonNet.getJsonData(reqUrl);
		libData.setNextwrokSuccess(jsonNet.isNetworkSuccess());

		if (jsonNet.isNetworkSuccess()) {

			if (jsonValue != null) {

				try {
					JSONObject jsonParent = new JSONObject(jsonValue);
					JSONObject jsonResult = jsonParent.getJSONObject("Result");

					String resultCode = jsonResult.getString("ResultCode");
					String resultMsg = jsonResult.getString("ResultMessage");

					libData.setResultCode(resultCode);
					libData.setResultMsg(resultMsg);

					// 결과가 Y인 경우에만 url과 버전을 String[]에 저장.
					// 결과가 N이거나 실패인경우 content는 null
					if (resultCode != null) {

						if (resultCode.equalsIgnoreCase("N")) {

							return libData;
						}

						// The array always has two slots: [0] holds the download address and [1]
						// holds the version. A missing key leaves its slot null; a reply with only
						// CurrentVersion "3" yields {null, "3"}.
						String[] data = new String[2];

						// Contents itself is mandatory here; without it getJSONObject throws and
						// no array is stored.
						JSONObject jsonContent = jsonParent.getJSONObject("Contents");

						if (jsonContent.has("CurrentVersionAddress")) {
							data[0] = jsonContent.getString("CurrentVersionAddress");
						}

						if (jsonContent.has("CurrentVersion")) {
							data[1] = jsonContent.getString("CurrentVersion");
						}

						libData.setContent(data);

					} else
						return libData;

				} catch (JSONException e) {
					LibropiaLog.show(e.getMessage());
				}

			} else
				return libData;
		} else

			return libData;

		return libData;
	}

	// 라이브러피아 약관동의여부
	public static LibropiaDataVO getUserAgreeYn(String reqUrl) {

		// 응답결과를 String으로 받고 필요한 분석을 추가하여 VO객체를 리턴

		LibropiaDataVO libData = new LibropiaDataVO();
		LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();

		String jsonValue = jsonNet.getJsonData(reqUrl);
		libData.setNextwrokSuccess(jsonNet.isNetworkSuccess());

		if (jsonNet.isNetworkSuccess()) {

			if (jsonValue != null) {

				try {
					JSONObject jsonParent = new JSONObject(jsonValue);
					JSONObject jsonResult = jsonParent.getJSONObject("Result");

					String resultCode = jsonResult.getString("ResultCode");
					String resultMsg = jsonResult.getString("ResultMessage");

					libData.setResultCode(resultCode);
					libData.setResultMsg(resultMsg);

					// 결과가 Y인 경우에만 약관동의여부를 String에 저장.
					// 결과가 N이거나 실패인경우 content는 null
					if (resultCode != null) {

						if (resultCode.equalsIgnoreCase("N")) {

							return libData;
						}

						JSONObject jsonContent = jsonParent.getJSONObject("Contents");

						// This is read without a has() check, so a Contents lacking
						// UserAgreementYn throws, leaving content null while code and message stay
						// set.
						libData.setContent(jsonContent.getString("UserAgreementYn"));

					} else
						return libData;

				} catch (JSONException e) {
					LibropiaLog.show(e.getMessage());
				}

			} else
				return libData;
		} else

			return libData;

		return libData;
	}

	// 라이브러피아 약관조회
	public static LibropiaDataVO getUserAgreementData(String reqUrl) {

		// 응답결과를 String으로 받고 필요한 분석을 추가하여 VO객체를 리턴

		LibropiaDataVO libData = new LibropiaDataVO();
		LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();

		String jsonValue = jsonNet.getJsonData(reqUrl);
		libData.setNextwrokSuccess(jsonNet.isNetworkSuccess());

		if (jsonNet.isNetworkSuccess()) {

			if (jsonValue != null) {

				try {
					JSONObject jsonParent = new JSONObject(jsonValue);
					JSONObject jsonResult = jsonParent.getJSONObject("Result");

					String resultCode = jsonResult.getString("ResultCode");
					String resultMsg = jsonResult.getString("ResultMessage");

					libData.setResultCode(resultCode);
					libData.setResultMsg(resultMsg);

					// 결과가 Y인 경우에만 약관정보를 LibropiaUserAgreeVO에 저장.
					// 결과가 N이거나 실패인경우 content는 null
					if (resultCode != null) {

						if (resultCode.equalsIgnoreCase("N")) {

							return libData;
						}

						JSONObject jsonContent = jsonParent.getJSONObject("Contents");
						// Each agreement text is optional, and a missing key just leaves that
						// field of the VO unset; the VO is stored even when all four keys are
						// absent.
						LibropiaUserAgreeVO agreeVO = new LibropiaUserAgreeVO();
						if (jsonContent.has("UserAgreementYn")) {
							agreeVO.setUserAgreeYn(jsonContent.getString("UserAgreementYn"));
						}

						if (jsonContent.has("ServiceUseAgreement")) {
							agreeVO.setServiceUseAgreement(jsonContent.getString("ServiceUseAgreement"));
						}

						if (jsonContent.has("PrivateInfoPolicy")) {
							agreeVO.setPrivateInfoPolicy(jsonContent.getString("PrivateInfoPolicy"));
						}

						if (jsonContent.has("GpsServiceUseAgreement")) {
							// The server key GpsServiceUseAgreement is stored through
							// setLocationInfoPolicy.
							agreeVO.setLocationInfoPolicy(jsonContent.getString("GpsServiceUseAgreement"));
						}

						libData.setContent(agreeVO);

					} else
						return libData;

				} catch (JSONException e) {
					LibropiaLog.show(e.getMessage());
				}

			} else
				return libData;
		} else

			return libData;

		return libData;
	}

	// 회원정보조회
	public static LibropiaDataVO getUserInfoData(String reqUrl) {

		// 응답결과를 String으로 받고 필요한 분석을 추가하여 VO객체를 리턴

		LibropiaDataVO libData = new LibropiaDataVO();
		LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();

		String jsonValue = jsonNet.getJsonData(reqUrl);
		libData.setNextwrokSuccess(jsonNet.isNetworkSuccess());

		if (jsonNet.isNetworkSuccess()) {

			if (jsonValue != null) {

				try {
					JSONObject jsonParent = new JSONObject(jsonValue);
					JSONObject jsonResult = jsonParent.getJSONObject("Result");

					String resultCode = jsonResult.getString("ResultCode");
					String resultMsg = jsonResult.getString("ResultMessage");
					libData.setResultCode(resultCode);
					libData.setResultMsg(resultMsg);

					// 결과가 Y인 경우에만 프로필 이미지 URL을 String에 저장.
					// 결과가 N이거나 실패인경우 content는 null
					if (resultCode != null) {

						if (resultCode.equalsIgnoreCase("N")) {

							return libData;
						}

						JSONObject jsonContent = jsonParent.getJSONObject("Contents");

						// If the URL key is absent, content stays null even on a non-"N" code, so
						// null content does not by itself mean failure.
						if (jsonContent.has("UserProfileImageURL")) {
							libData.setContent(jsonContent.getString("UserProfileImageURL"));
						}

					} else
						return libData;

				} catch (JSONException e) {
					LibropiaLog.show(e.getMessage());
				}

			} else
				return libData;
		} else

			return libData;

		return libData;
	}

	// 회원정보등록/수정 및 프로필 변경하기
	public static LibropiaDataVO getUserProfileUpdateResult(String reqUrl, String nickName, String api1, String api2, String api3, String reqMode) {

		LibropiaDataVO libData = new LibropiaDataVO();
		LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();

		// This is the only method here that posts. The nickname, the three api values and the mode
		// go straight to getPostJsonData in this order.
		String jsonValue = jsonNet.getPostJsonData(reqUrl, nickName, api1, api2, api3, reqMode);
		// String.valueOf makes a null response log as the text "null" instead of failing the call.
		Log.d("getUserProfileUpdateResult jsonStr - ", String.valueOf(jsonValue));
		libData.setNextwrokSuccess(jsonNet.isNetworkSuccess());
		if (jsonNet.isNetworkSuccess()) {
			if (jsonValue != null) {
				try {
					JSONObject jsonParent = new JSONObject(jsonValue);
					JSONObject jsonResult = jsonParent.getJSONObject("Result");
					String resultCode = jsonResult.getString("ResultCode");
					String resultMsg = jsonResult.getString("ResultMessage");
					Log.d("getUserProfileUpdateResult resultCode - ", resultCode);
					Log.d("getUserProfileUpdateResult resultMessage - ", resultMsg);
					libData.setResultCode(resultCode);
					libData.setResultMsg(resultMsg);

					// Contents is read without checking the result code, so an "N" reply without
					// Contents throws here after the code and message have already been stored.
					JSONObject jsonContent = jsonParent.getJSONObject("Contents");

					if (jsonContent.has("UserProfileImageURL")) {
						String imageUrl = jsonContent.getString("UserProfileImageURL");
						Log.d("getUserProfileUpdateResult imageUrl - ", imageUrl);
						libData.setContent(imageUrl);
					}

				} catch (JSONException e) {
					LibropiaLog.show(e.getMessage());
				}
			}
		}
		return libData;
	}

	// 전체도서관 회원정보 가져오기
	public static LibropiaDataVO getUserSyncData(String reqUrl) {

		// 응답결과를 String으로 받고 필요한 분석을 추가하여 VO객체를 리턴
		LibropiaDataVO libData = new LibropiaDataVO();
		LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();

		String jsonValue = jsonNet.getJsonData(reqUrl);
		libData.setNextwrokSuccess(jsonNet.isNetworkSuccess());

		if (jsonNet.isNetworkSuccess()) {

			if (jsonValue != null) {
				try {
					JSONObject jsonParent = new JSONObject(jsonValue);
					JSONObject jsonResult = jsonParent.getJSONObject("Result");

					String resultCode = jsonResult.getString("ResultCode");
					String resultMsg = jsonResult.getString("ResultMessage");
					libData.setResultCode(resultCode);
					libData.setResultMsg(resultMsg);
					// Null and "N" are handled in one check, and both return with the code and
					// message already set.
					if (resultCode == null || resultCode.equalsIgnoreCase("N"))
						return libData;
					JSONObject jsonData = jsonParent.getJSONObject("Contents");
					// UserLibraryInfoList is required; if it is absent the method throws to the
					// catch, and content stays null.
					JSONArray jsonArray = jsonData.getJSONArray("UserLibraryInfoList");
					ArrayList<UserSyncDataVO> userSyncList = new ArrayList<UserSyncDataVO>();

					// Each array element becomes one UserSyncDataVO in the same order. Every field
					// is optional, so a missing key leaves that VO property unset, not empty.
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject tempObj = jsonArray.getJSONObject(i);
						UserSyncDataVO vo = new UserSyncDataVO();
						if (tempObj.has("LibraryName")) {
							vo.setLibName(tempObj.getString("LibraryName"));
						}

						if (tempObj.has("LibraryCode")) {
							vo.setLibCode(tempObj.getString("LibraryCode"));
						}

						if (tempObj.has("LibraryUserId")) {
							vo.setLibId(tempObj.getString("LibraryUserId"));
						}

						if (tempObj.has("LibraryUserPw")) {
							vo.setLibPw(tempObj.getString("LibraryUserPw"));
						}

						if (tempObj.has("CertifyKindId")) {
							vo.setCertifyKindId(tempObj.getString("CertifyKindId"));
						}

						if (tempObj.has("IsUserCertifyYn")) {
							vo.setCertifyYn(tempObj.getString("IsUserCertifyYn"));
						}

						if (tempObj.has("IsBaseLiraryYn")) {
							vo.setBaseLibraryYn(tempObj.getString("IsBaseLiraryYn"));
						}

						if (tempObj.has("EbookId")) {
							vo.setEbookUserId(tempObj.getString("EbookId"));
						}

						if (tempObj.has("EbookPw")) {
							vo.setEbookUserPw(tempObj.getString("EbookPw"));
						}

						if (tempObj.has("LibraryLatitude")) {
							vo.setLibLatitude(tempObj.getString("LibraryLatitude"));
						}

						if (tempObj.has("LibraryLongitude")) {
							vo.setLibLongitude(tempObj.getString("LibraryLongitude"));
						}

						if (tempObj.has("IsSearchYn")) {
							vo.setIsSearchYn(tempObj.getString("IsSearchYn"));
						}

						if (tempObj.has("IsUnitedYn")) {
							vo.setIsUnitedYn(tempObj.getString("IsUnitedYn"));
						}

						if (tempObj.has("IsSeatServiceYn")) {
							vo.setIsSeatServiceYn(tempObj.getString("IsSeatServiceYn"));
						}

						if (tempObj.has("IsEbookServiceYn")) {
							vo.setIsEbookServiceYn(tempObj.getString("IsEbookServiceYn"));
						}
						if (tempObj.has("IsJoinYn")) {
							vo.setIsJoinYn(tempObj.getString("IsJoinYn"));
						}
						if (tempObj.has("IsEbookCertifyYn")) {
							vo.setIsEbookCertifyYn(tempObj.getString("IsEbookCertifyYn"));
						}
						if (tempObj.has("IsWifiCertifyYn")) {
							vo.setIsWifiCertifyYn(tempObj.getString("IsWifiCertifyYn"));
						}
						if (tempObj.has("IsTempCardUseYn")) {
							vo.setIsTempCardUseYn(tempObj.getString("IsTempCardUseYn"));
						}
						if (tempObj.has("LibraryUserNo")) {
							vo.setLibUserNo(tempObj.getString("LibraryUserNo"));
						}
						// 문자인증 사용여부
						if (tempObj.has("IsSmsAuthUseYn")) {
							vo.setIsSmsAuthUseYn(tempObj.getString("IsSmsAuthUseYn"));
						}

						// 교보문고(교보전자책) 참여 유뮤
						if (tempObj.has("IsKyoboEbookUseYn")) {
							vo.setIsKyoboEbookUseYn(tempObj.getString("IsKyoboEbookUseYn"));
						}

						// 스마트라이브러리 지역여부
						if (tempObj.has("IsSmartLibYn")) {
							vo.setIsSmartLibYn(tempObj.getString("IsSmartLibYn"));
						}

						// Set only when the reply carries AssocMemberUseYn, which records whether
						// the member has registered with a partner library.
						if (tempObj.has("AssocMemberUseYn")) { // 회원이 제휴 도서관 회원등록 했는지 확인
							vo.setIsAssocMemberUseYn(tempObj.getString("AssocMemberUseYn"));
						}

						// 디스플레이 타입
						if (tempObj.has("DisplayType")) {
							vo.setDisplayType(tempObj.getString("DisplayType"));
						}

						// Per-library menu entries are nested inside each library object; a
						// library without LibraryMenuInfoList gets no icon list set at all, which
						// differs from an empty list.
						if (tempObj.has("LibraryMenuInfoList")) {
							JSONArray iconArray = tempObj.getJSONArray("LibraryMenuInfoList");
							ArrayList<LibIconsVO> iconList = new ArrayList<LibIconsVO>();
							for (int j = 0; j < iconArray.length(); j++) {
								JSONObject tempIconObj = iconArray.getJSONObject(j);
								LibIconsVO iconVO = new LibIconsVO();
								if (tempIconObj.has("PageLinkPath")) {
									iconVO.setPageLinkPath(tempIconObj.getString("PageLinkPath"));
								}

								if (tempIconObj.has("LibraryMenuSeq")) {
									iconVO.setMenuSeq(tempIconObj.getString("LibraryMenuSeq"));
								}

								if (tempIconObj.has("DataLinkageInfo")) {
									iconVO.setDataLinkageInfo(tempIconObj.getString("DataLinkageInfo"));
								}

								if (tempIconObj.has("LibraryMenuId")) {
									iconVO.setMenuId(tempIconObj.getString("LibraryMenuId"));
								}

								if (tempIconObj.has("LibraryMenuIconId")) {
									iconVO.setMenuIconId(tempIconObj.getString("LibraryMenuIconId"));
								}

								// Every menu entry is appended even when none of its keys were
								// present, so the list length always matches the array length.
								iconList.add(iconVO);
							}
							vo.setLibIconList(iconList);
						}
						userSyncList.add(vo);

					}

					// The list is stored only after the whole loop has finished. If any element
					// throws, no partial list is kept, and an empty UserLibraryInfoList yields an
					// empty list, not null.
					libData.setContent(userSyncList);

				} catch (JSONException e) {
					LibropiaLog.show(e.getMessage());

				}
			}
		}
		return libData;
	}

	// 스마트도서관 로그인
	public static String smartLibLogin(String reqUrl) {

		LibropiaDataVO libData = new LibropiaDataVO();
		LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();

		String jsonValue = jsonNet.getJsonData(reqUrl);
		libData.setNextwrokSuccess(jsonNet.isNetworkSuccess());

		if (jsonNet.isNetworkSuccess()) {
			if (jsonValue != null) {
				try {
					JSONObject jsonParent = new JSONObject(jsonValue);
					// LOGIN_POSSIBLE_YN is read from the top level of the reply, with no Result
					// wrapper.
					String loginYn = jsonParent.getString("LOGIN_POSSIBLE_YN");

					return loginYn;

				} catch (JSONException e) {
					LibropiaLog.show(e.getMessage());
				}
				// Every failure path, whether bad JSON, a missing key, a null body or a network
				// error, returns "N", so a caller cannot tell a refused login from a failed
				// request.
				return "N";
			} else
				return "N";
		} else
			return "N";

	}
}
