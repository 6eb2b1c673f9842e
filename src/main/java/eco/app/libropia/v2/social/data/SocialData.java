package eco.app.libropia.v2.social.data;

import eco.app.libropia.v2.common.http.LibropiaJsonNetwork;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.social.comment.UserCommentBookVO;
import eco.app.libropia.v2.social.comment.UserCommentVO;
import eco.app.libropia.v2.social.review.UserReviewListVO;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/********************************
 * 사회화 메뉴와 관련된 네트워크 처리
 *
 ********************************/
public class SocialData {

	/******************************* 
	 * 한줄평 남긴 책 리스트	
	 *******************************/
	public static LibropiaDataVO getCommentBookList(String url){

		/////////////////////////
		// 1.넘어올 데이터파싱 준비.
		////////////////////////
		LibropiaDataVO returnData = new LibropiaDataVO();
				
		/////////////////////////
		// 2.Json 네트워크 실행
		////////////////////////
		LibropiaJsonNetwork network = new LibropiaJsonNetwork();
				 
		/////////////////////////
		// 3.데이터 가져오기.
		////////////////////////
		String json = network.getJsonData(url);
		// This is recorded before any parsing, so the caller can tell a network failure from a
		// server or parse failure. It stays set even if parsing aborts later.
		returnData.setNextwrokSuccess(network.isNetworkSuccess()); // 먼저 네트워크 성공 여부를 적어 놓는다.
		
		
		/////////////////////////
		// 4. 데이터 분석
		////////////////////////
		if(network.isNetworkSuccess()){
			if(json != null){
				try {
					
					//메인 json 생성.
					JSONObject mainJO = new JSONObject(json);
					// 결과 정보(Result) 을 가져옴. 
					JSONObject resutlJO = mainJO.getJSONObject("Result");
					// 에러코드 가져오기.
					String code = resutlJO.getString("ResultCode");
			        // getString throws JSONException when a key is absent, so "Result",
			        // "ResultCode" and "ResultMessage" are required. Without them no code or
			        // message is recorded.
			        String msg = resutlJO.getString("ResultMessage");
			        
			        returnData.setResultCode(code); // 에러 코드 적어 놓기.
					returnData.setResultMsg(msg); // 에러 메시지 적어 놓기.
					
					// "N" in any case, such as "n", ends the call with code and message recorded
					// but with no total count and no content.
					if(code == null || code.equalsIgnoreCase("N")){
						// 논리적 에러에 대한 처리(정의되지 않아서 그냥 우선 넘어간)
						return returnData;
					}else{
									
						//컨텐츠 정보를 얻어옴.
						JSONObject contentJO = mainJO.getJSONObject("Contents");
						
						//전체 게시물 개수. 
						String totalCount = contentJO.getString("TotalCount");
						// TotalCount is required here, unlike in getReviewList. A missing key
						// aborts the parse before any list is built.
						returnData.setTotalCount(totalCount);
							
							
						//책정보 관련 어레이를 가져옴. 
						JSONArray boardJA = contentJO.getJSONArray("UserCommentBookList"); 
						
						//어레이 파싱을 위해 리스트 생성.
						ArrayList<UserCommentBookVO> bookList = new ArrayList<UserCommentBookVO>();
	                        
						//리스트를 끝까지 반복하면서 목록 생성.
						for(int i=0; i<boardJA.length(); i++){
							// Every array element must be an object. Any other value throws and
							// discards every item parsed so far.
							JSONObject item = boardJA.getJSONObject(i); //해당 json object 추출.
							
							// Every field below is optional. has() skips absent keys, so a missing
							// field leaves that VO field unset instead of aborting the list.
							UserCommentBookVO vo = new UserCommentBookVO();
							
							//썸네일 미지정.
                          	if(item.has("BookThumbnailURL")){
                          		vo.setThumbnail(item.getString("BookThumbnailURL"));
                          	}
                          
							//책발행년도 미지정.
                          	if(item.has("BookPublisherYear")){
                          		vo.setPublishYear(item.getString("BookPublisherYear"));
                          	}

							//책출판사 미지정.
                          	if(item.has("BookPublisher")){
                          		vo.setPublisher(item.getString("BookPublisher"));
                          	}

							//한줄평 개수 미지정.
                          	if(item.has("TotalCommentCount")){
                          		vo.setTotalCommentCount(item.getString("TotalCommentCount"));
                          	}

							//isbn 미지정.
                          	if(item.has("BookISBN")){
                          		vo.setIsbn(item.getString("BookISBN"));
                          	}

							//책제목 미지정.
                          	if(item.has("BookTitle")){
                          		vo.setTitle(item.getString("BookTitle"));
                          	}

							//책 등록 위치 미지정.
                          	if(item.has("AddFromWhereLocation")){
                          		vo.setLocationAddFrom(item.getString("AddFromWhereLocation"));
                          	}

							//책작가 미지정.
                          	if(item.has("BookAuthor")){
                          		vo.setAuthor(item.getString("BookAuthor"));
                          	}

							//ebook 회사코드 미지정.
                          	if(item.has("EbookComCode")){
                          		vo.setComcode(item.getString("EbookComCode"));
                          	}

							//ebook 회사key 미지정.
                          	if(item.has("EbookComKey")){
                          		vo.setComKey(item.getString("EbookComKey"));
                          	}
                          	
                          	//별점.----------------------
							if(item.has("StarPoint")){
								String strStarpoint = item.getString("StarPoint");
							
								// Blank or whitespace-only ratings are skipped, and only non-blank
								// strings reach Float.valueOf; for example "4.5" becomes 4.5f.
								if(strStarpoint != null && strStarpoint.trim().length() != 0){ // 문자열이 비어있지 않다면.
	                        		vo.setStarPoint(Float.valueOf(strStarpoint));
	                        	}
							}
							
							//데이터 넣기.
							bookList.add(vo);
						}
						
						//네트워크가 정상적으로 종료되고 반환할 데이터가 문제없는 것이면
						returnData.setContent(bookList);
					}											
				} catch (JSONException e) {
					// On a JSON error the error is only logged, not rethrown. The result keeps
					// whatever was set before the failure, and content is never assigned.
					LibropiaLog.show(e.getMessage());
				}
			}
		}		
		
		// An empty array still yields an empty list as content, which differs from the paths above
		// where content is never set.
		return returnData;
	}

	
	
	
	
	
	/******************************* 
	 * 한줄평 리스트	
	 *******************************/
	public static LibropiaDataVO getCommentList(String url){

		/////////////////////////
		// 1.넘어올 데이터파싱 준비.
		////////////////////////
		LibropiaDataVO returnData = new LibropiaDataVO();
				
		/////////////////////////
		// 2.Json 네트워크 실행
		////////////////////////
		LibropiaJsonNetwork network = new LibropiaJsonNetwork();
				 
		/////////////////////////
		// 3.데이터 가져오기.
		////////////////////////
		String json = network.getJsonData(url);
		// As in getCommentBookList, the network flag is written before parsing so it survives a
		// later parse failure.
		returnData.setNextwrokSuccess(network.isNetworkSuccess()); // 먼저 네트워크 성공 여부를 적어 놓는다.
		
		
		/////////////////////////
		// 4. 데이터 분석
		////////////////////////
		if(network.isNetworkSuccess()){
			if(json != null){
				try {
					
					//메인 json 생성.
					JSONObject mainJO = new JSONObject(json);
					// 결과 정보(Result) 을 가져옴. 
					JSONObject resutlJO = mainJO.getJSONObject("Result");
					// 에러코드 가져오기.
					String code = resutlJO.getString("ResultCode");
			        // Both keys are required; a missing one throws and leaves code and message
			        // unrecorded.
			        String msg = resutlJO.getString("ResultMessage");
			        
			        returnData.setResultCode(code); // 에러 코드 적어 놓기.
					returnData.setResultMsg(msg); // 에러 메시지 적어 놓기.
					
					// "N" in any case returns with no total count and no content.
					if(code == null || code.equalsIgnoreCase("N")){
						// 논리적 에러에 대한 처리(정의되지 않아서 그냥 우선 넘어간)
						return returnData;
					}else{
									
						//컨텐츠 정보를 얻어옴.
						JSONObject contentJO = mainJO.getJSONObject("Contents");
						
						//전체 게시물 개수. 
						String totalCount = contentJO.getString("TotalCount");
						returnData.setTotalCount(totalCount);
							
							
						//한줄평 관련 어레이를 가져옴. 
						JSONArray boardJA = contentJO.getJSONArray("UserCommentList"); 
						
						//어레이 파싱을 위해 리스트 생성.
						ArrayList<UserCommentVO> bookList = new ArrayList<UserCommentVO>();
	                        
						//리스트를 끝까지 반복하면서 목록 생성.
						for(int i=0; i<boardJA.length(); i++){
							JSONObject item = boardJA.getJSONObject(i); //해당 json object 추출.
							
							// Writer comes from CommentWriter and profile from
							// UserProfileImageURL. Each key is optional, and an absent key leaves
							// its field unset.
							UserCommentVO vo = new UserCommentVO();
							
							//코멘트 content 미지정.
                          	if(item.has("CommentBody")){
                          		vo.setCommentBody(item.getString("CommentBody"));
                          	}

							//유저아이디 미지정.
                          	if(item.has("UserId")){
                          		vo.setUserId(item.getString("UserId"));
                          	}

                          	//별점.----------------------
							if(item.has("StarPoint")){
								String strStarpoint = item.getString("StarPoint");
							
								// A blank rating leaves starPoint at its 0.0f default.
								if(strStarpoint != null && strStarpoint.trim().length() != 0){ // 문자열이 비어있지 않다면.
	                        		vo.setStarPoint(Float.valueOf(strStarpoint));
	                        	}
							}
										
							//글쓴이.
                        	if(item.has("CommentWriter")){
                        		vo.setWriter(item.getString("CommentWriter"));
                        	}
                        	
                        	//작성 날짜.
                        	if(item.has("UserWriteDate")){
                        		vo.setWriteDate(item.getString("UserWriteDate"));
                        	}
                        	
                        	//글쓴이 프로파일Url
                        	if(item.has("UserProfileImageURL")){
                        		vo.setUserProfile(item.getString("UserProfileImageURL"));
                        	}
								
							//데이터 넣기.
							bookList.add(vo);
						}
						
						//네트워크가 정상적으로 종료되고 반환할 데이터가 문제없는 것이면
						returnData.setContent(bookList);
					}											
				} catch (JSONException e) {
					// Logged only. Content stays unassigned, while the flags and code written
					// before the error remain.
					LibropiaLog.show(e.getMessage());
				}
			}
		}		
		
		return returnData;
	}
	
	
	
	
	/*******************************
	 * 독후감 리스트 받아오기.
	 *******************************/
	public static LibropiaDataVO getReviewList(String url){
		
		/////////////////////////
		// 1.넘어올 데이터파싱 준비.
		////////////////////////
		LibropiaDataVO returnData = new LibropiaDataVO();
				
		/////////////////////////
		// 2.Json 네트워크 실행
		////////////////////////
		LibropiaJsonNetwork network = new LibropiaJsonNetwork();
				 
		/////////////////////////
		// 3.데이터 가져오기.
		////////////////////////
		String json = network.getJsonData(url);
		returnData.setNextwrokSuccess(network.isNetworkSuccess()); // 먼저 네트워크 성공 여부를 적어 놓는다.
		
		
		/////////////////////////
		// 4. 데이터 분석
		////////////////////////
		if(network.isNetworkSuccess()){
			if(json != null){
				try {
					
					//메인 json 생성.
					JSONObject mainJO = new JSONObject(json);
					// 결과 정보(Result) 을 가져옴. 
					JSONObject resutlJO = mainJO.getJSONObject("Result");
					// 에러코드 가져오기.
					String code = resutlJO.getString("ResultCode");
			        String msg = resutlJO.getString("ResultMessage");
			        
			        returnData.setResultCode(code); // 에러 코드 적어 놓기.
					returnData.setResultMsg(msg); // 에러 메시지 적어 놓기.
					
					// "N" in any case returns early with code and message but no content.
					if(code == null || code.equalsIgnoreCase("N")){
						// 논리적 에러에 대한 처리(정의되지 않아서 그냥 우선 넘어간)
						return returnData;
					}else{
									
						//컨텐츠 정보를 얻어옴.
						JSONObject contentJO = mainJO.getJSONObject("Contents");
						
						//전체 게시물 개수.
						if(contentJO.has("TotalCount")){
							//전체 게시물 개수. 
							String totalCount = contentJO.getString("TotalCount");
							
							// TotalCount is optional here. When absent, no total is set and
							// parsing continues to the list.
							returnData.setTotalCount(totalCount);
						}
						
						
						//정보 어레이를 가져옴. 
						JSONArray JA = contentJO.getJSONArray("UserBookReviewList"); 
						
						//어레이 파싱을 위해 리스트 생성.
						ArrayList<UserReviewListVO> returnList = new ArrayList<UserReviewListVO>();
                        
						//리스트를 끝까지 반복하면서 목록 생성.
						for(int i=0; i<JA.length(); i++){
							// A non-object element throws and discards the whole list.
							JSONObject item = JA.getJSONObject(i); //해당 json object 추출.
							//해당 object 정보를 뽑아옴.
							
							UserReviewListVO vo = new UserReviewListVO();
							
                          	//유저Id.
                          	if(item.has("UserId")){
                          		vo.setUserId(item.getString("UserId"));
                          	}
                          	
                        	//리뷰내용.
                        	if(item.has("Log")){
                        		vo.setLog(item.getString("Log"));
                        	}
							
							//유저 이름.
                        	if(item.has("UserName")){
                        		vo.setUserName(item.getString("UserName"));
                        	}
										
							//그 사람 성별.
                        	if(item.has("UserSex")){
                        		vo.setUserSex(item.getString("UserSex"));
                        	}
												
							//그 사람 프로파일 이미지URL.
                        	if(item.has("UserProfileImageURL")){
                        		// The profile image URL goes into the user image field. The rating
                        		// below is read from BookStarPoint, not StarPoint.
                        		vo.setUserImage(item.getString("UserProfileImageURL"));
                        	}
														
							// 그 사람 ActId.
                        	if(item.has("ActId")){
                        		vo.setActId(item.getString("ActId"));
                        	}
																
							//그 사람 닉네임.
                        	if(item.has("UserNickName")){
                        		vo.setUserNickName(item.getString("UserNickName"));
                        	}
																		
							//그 사람 리뷰 등록 날짜.
                        	if(item.has("LogDate")){
                        		vo.setLogDate(item.getString("LogDate"));
                        	}
                        	
                        	
                        	//별점.----------------------
							if(item.has("BookStarPoint")){
								String strStarpoint = item.getString("BookStarPoint");
							
								// Blank ratings are skipped; a value such as "3" becomes 3.0f.
								if(strStarpoint != null && strStarpoint.trim().length() != 0){ // 문자열이 비어있지 않다면.
	                        		vo.setStarPoint(Float.valueOf(strStarpoint));
	                        	}
							}
																		
							//데이터 넣기.
							returnList.add(vo);
						}
						
						//네트워크가 정상적으로 종료되고 반환할 데이터가 문제없는 것이면
						returnData.setContent(returnList);
					}											
				} catch (JSONException e) {
					// Logged only. The network flag, and the code and message if they were read,
					// remain, but content is never assigned.
					LibropiaLog.show(e.getMessage());
				}
			}
		}
		
		return returnData;
	}
	

}
