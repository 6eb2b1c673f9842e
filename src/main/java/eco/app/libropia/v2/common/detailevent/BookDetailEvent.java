/*
 * Static helpers used by book detail screens to open related screens for a book and to build share
 * links for messaging apps. The public goTo methods mostly check the ISBN, show a notice dialog
 * when it is blank, and otherwise start an activity with the book fields as intent extras. The
 * private link builders check their arguments and chain appendParam calls onto a custom-scheme
 * base URI. Some also append a URL-encoded JSON blob, and each finishes by firing an ACTION_SEND
 * intent with that URI. Before a link is built, the availability checks ask the PackageManager
 * whether any activity can handle the scheme.
 */
package eco.app.libropia.v2.common.detailevent;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.mylib.add.MyLibShelfBookAddActivity;
import eco.app.libropia.v2.social.comment.UserCommentBookDetailActivity;
import eco.app.libropia.v2.social.review.UserReviewListActivity;
import eco.app.libropia.v2.web.homepage.HomePageWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookDetailEvent {

	/**
	 * Sent as the apiver parameter of story links.
	 */
	private static String storyLinkApiVersion = "1.0";
	/**
	 * Parsed by isAvailableStoryIntent to look for a handler, and used with a trailing "?" as the
	 * start of every story link.
	 */
	private static String storyLinkURLBaseString = "storylink://posting";
	
	private static String KakaoLinkApiVersion = "2.0";
	private static String KakaoLinkURLBaseString = "kakaolink://sendurl";
	
	/**
	 * The single UTF-8 charset shared by all link builders. LinkEncoding is its name, which
	 * URLEncoder and the byte round trip use.
	 */
	private static Charset LinkCharset = Charset.forName("UTF-8");
	private static String LinkEncoding = LinkCharset.name();
	
	/**
	 * 알라딘 실행
	 * */
	public static void goToAladin(Activity activity, String linkUrl) {

		// The link opens inside the app's own web view activity with a fixed title extra, not in
		// an external browser.
		Intent intent = new Intent(activity, HomePageWebView.class);
		
		intent.putExtra("title", "온라인 서점");
		intent.putExtra("webViewUrl", linkUrl);

		activity.startActivity(intent);
	}
	
	/**
	 * 책장 추가
	 * */	
	public static void goToBookAddShelf(Activity activity, String bookType, String libCode, String bookIsbn, String comKey, String comCode, String saveInfo){
		// A null or whitespace-only ISBN stops here with a dialog, and no activity starts. The
		// other values may be null and are passed through as extras.
		if(bookIsbn == null || bookIsbn.trim().length()==0) {
    		LibropiaUtil.showMsgWindow(activity, "알림", "ISBN을 찾을 수 없습니다.", "확인");
    	} else {
	    	Intent intent = new Intent(activity, MyLibShelfBookAddActivity.class);
			
	    	intent.putExtra("bookType", bookType);
	    	intent.putExtra("bookIsbn", bookIsbn);
			// These keys are spelled comkey and comcode. goToComment uses comKey, so each
			// receiving activity has to read its own spelling.
			intent.putExtra("comkey", comKey);
	    	intent.putExtra("comcode", comCode);
	    	intent.putExtra("libCode", libCode);
	    	intent.putExtra("saveInfo", saveInfo);
	    	activity.startActivity(intent);
    	}
	}
	
	
	/**
	 * 독후감 쓰기
	 * */
	public static void goToComment(Activity activity, String bookType, String imageUrl, String bookTitle, String bookAuthor, String bookIsbn, String comKey, String comCode){
		
		if(bookIsbn == null || bookIsbn.trim().length()==0) {
    		LibropiaUtil.showMsgWindow(activity, "알림", "ISBN을 찾을 수 없습니다.", "확인");
    	} else {
	    	Intent intent = new Intent(activity, UserCommentBookDetailActivity.class);
	    	intent.putExtra("bookType", bookType);
	    	intent.putExtra("imageUrl", imageUrl);
			intent.putExtra("title", bookTitle);
			intent.putExtra("author", bookAuthor);
			intent.putExtra("isbn", bookIsbn);
			intent.putExtra("comcode", comCode);
			intent.putExtra("comKey", comKey);
	    	activity.startActivity(intent);
    	}
	}
	
	/**
	 * 카카오스토리 공유
	 * */
	public static void goToKakaoStrory(Activity activity, String bookType, String bookTitle, String bookAuthor, String isbn, String bookImageUrl){
    	// Only shows a not-ready notice and ignores all share arguments. goToKakaoTalk below does
    	// the same.
    	LibropiaUtil.showMsgWindow(activity, "알림", "서비스 준비중입니다.", "확인");
	}
	
	/**
	 * 카카오톡 공유
	 * */
	public static void goToKakaoTalk(Activity activity, String bookType, String bookTitle, String bookAuthor, String isbn, String bookImageUrl){
    	LibropiaUtil.showMsgWindow(activity, "알림", "서비스 준비중입니다.", "확인");
	}
	
	
	/**
	 * 한줄 & 논평 보기
	 * */
	public static void goToReviewList(Activity activity, String bookType, String bookIsbn, String comKey, String comCode){
		if(bookIsbn == null || bookIsbn.trim().length()==0) {
    		LibropiaUtil.showMsgWindow(activity, "알림", "ISBN을 찾을 수 없습니다.", "확인");
    	} else {
	    	Intent intent = new Intent(activity, UserReviewListActivity.class);
			
	    	intent.putExtra("bookType", bookType);
	    	intent.putExtra("bookIsbn", bookIsbn); 
			intent.putExtra("comkey", comKey);
	    	intent.putExtra("comcode", comCode);
	    	
	    	activity.startActivity(intent);
    	}
	}
	
	/**
	 * Shows an install dialog and returns when nothing can handle the story scheme.
	 * NameNotFoundException from the version lookup propagates to the caller.
	 */
	private static void sendStoryPostingLink(Activity activity, String bookTitle, String bookAuthor, String bookImageUrl, String bookIsbn) throws PackageManager.NameNotFoundException {
		if(!isAvailableStoryIntent(activity)){
			LibropiaUtil.showMsgWindow(activity, "알림", "카카오스토리를 설치 하시기 바랍니다.", "확인");
			return ;
		}

		// Hashtable rejects null values, so a null title or author makes put throw
		// NullPointerException.
		Map<String, Object> urlInfoMap= new Hashtable<String, Object>(1);
		urlInfoMap.put("title", bookTitle);
		urlInfoMap.put("desc", bookAuthor);
		// The image URL is wrapped in a String[] because getImageUrl casts the "imageurl" value to
		// that type.
		urlInfoMap.put("imageurl", new String[]{bookImageUrl});
		urlInfoMap.put("type", "book");
		
		// A null ISBN first gives "...isbn=null", which the blank check below then replaces with
		// the site root.
		String bookLinkUrl = "https://books.example/app/web/linkBookDetail.jsp?isbn=" + bookIsbn;
		
		if(bookIsbn == null || bookIsbn.trim().length()==0) {
			bookLinkUrl = "http://www.bookapp.example";
		}
		
		openKakaoStoryLink(activity, bookLinkUrl,
				activity.getPackageName(),
				activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName,
				"LIBROPIA",
				LinkEncoding,
				urlInfoMap);
	}	
	
	private static void sendKakaoTalkLink(Activity activity, String bookTitle, String bookAuthor, String bookImageUrl, String bookIsbn) throws PackageManager.NameNotFoundException {
		if(!isAvailableKaKaoTalkIntent(activity)){
			LibropiaUtil.showMsgWindow(activity, "알림", "카카오톡을 설치 하시기 바랍니다.", "확인");
			return ;
		}
		
		String bookLinkUrl = "https://books.example/app/web/linkBookDetail.jsp?isbn=" + bookIsbn;
		
		if(bookIsbn == null || bookIsbn.trim().length()==0) {
			bookLinkUrl = "http://www.bookapp.example";
		}
		
		// The list holds one entry per platform, each with os, devicetype, installurl and
		// executeurl keys, and is passed on as metaInfo.
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
		
		Map<String,String> metaMap= new Hashtable<String, String>(1);
		metaMap.put("os", "android");
		metaMap.put("devicetype", "phone");
		metaMap.put("installurl", "market://details?id=eco.app.libropia.v2");
		metaMap.put("executeurl", "libropia://init");

		Map<String,String> metaIOSMap= new Hashtable<String, String>(1);
		metaIOSMap.put("os", "ios");
		metaIOSMap.put("devicetype", "phone");
		metaIOSMap.put("installurl", "http://itunes.apple.com/app/idYOUR_APP_ID");
		metaIOSMap.put("executeurl", "libropia://");
		
		list.add(metaMap);
		list.add(metaIOSMap);
		
		    
		// The author string becomes the msg parameter, so it must be non-blank or openKakaoAppLink
		// throws.
		openKakaoAppLink(activity, bookLinkUrl, bookAuthor, activity.getPackageName(),
				activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName,
					"LIBROPIA", LinkEncoding, list);
	}
	
	private static boolean isEmptyString(String word)
    {
        // A string of only spaces counts as empty, the same as null.
        return word == null || word.trim().length() == 0;
    }
	
    private static String getBaseStoryLinkUrl()
    {
        return storyLinkURLBaseString + "?";
    }

    private static String getBaseKakaoLinkUrl()
    {
        return KakaoLinkURLBaseString + "?";
    }
    
    private static void openKakaoAppLink(Activity activity, String appLink, String message, String appId, String appVer, String appName, String encoding, ArrayList<Map<String, String>> metaInfo)
    {
        // Every string argument must be non-blank, or IllegalArgumentException is thrown. metaInfo
        // is not checked.
        if(isEmptyString(appLink) || isEmptyString(message) || isEmptyString(appId) || isEmptyString(appVer) || isEmptyString(appName) || isEmptyString(encoding))
            throw new IllegalArgumentException();
        try
        {
            // For a UTF-8 encoding name, the message is encoded and decoded in UTF-8, which leaves
            // valid text unchanged. An unknown name makes Charset.forName throw
            // UnsupportedCharsetException, which this catch does not handle.
            if(LinkCharset.equals(Charset.forName(encoding)))
                message = new String(message.getBytes(encoding), LinkEncoding);
        }
        catch(UnsupportedEncodingException e)
        {
        	LibropiaLog.show(e.getMessage());
        }
        
        // Parameters are appended in a fixed order, each followed by "&", so the URI ends
        // "...&type=link&".
        String query = appendParam(getBaseKakaoLinkUrl(), "url", appLink);
        query = appendParam(query, "msg", message);
        query = appendParam(query, "apiver", KakaoLinkApiVersion);
        query = appendParam(query, "appid", appId);
        query = appendParam(query, "appver", appVer);
        query = appendParam(query, "appname", appName);
        query = appendParam(query, "type", "link");
        openKakaoLink(activity, query);
    }
    
    /**
     * Builds the same ACTION_SEND intent a story link would use. It returns true when at least one
     * default-category activity matches, and false for an empty or null list.
     */
    private static boolean isAvailableStoryIntent(Activity activity) {
        boolean result = false;
        Uri uri = Uri.parse(storyLinkURLBaseString);
        Intent availabilityIntent = new Intent(Intent.ACTION_SEND, uri);
        PackageManager packageManager = activity.getApplicationContext().getPackageManager();
        List<ResolveInfo> appList = packageManager.queryIntentActivities(availabilityIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if(appList == null) return false;

        if(appList.size() > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Same check as isAvailableStoryIntent for the talk scheme, but it is public and uses the
     * activity's own PackageManager.
     */
    public static boolean isAvailableKaKaoTalkIntent(Activity activity) {
        boolean result = false;
        Uri uri = Uri.parse(KakaoLinkURLBaseString);
        Intent availabilityIntent = new Intent(Intent.ACTION_SEND, uri);
        PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> appList = packageManager.queryIntentActivities(availabilityIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if(appList == null) return false;

        if(appList.size() > 0) {
            result = true;
        }
        return result;
    }
    
    private static void openKakaoLink(Activity activity, String appLink)
    {
        // There is no catch here, so ActivityNotFoundException reaches the caller, unlike in
        // openStoryLink.
        Intent intent = new Intent("android.intent.action.SEND", Uri.parse(appLink));
        activity.startActivity(intent);
    }
    
    private static void openKakaoStoryLink(Activity activity, String post, String appId, String appVer, String appName, String encoding, Map<String, Object> urlInfo)
    {
    	// post, appId, appVer, appName and encoding must be non-blank. urlInfo is not checked.
    	if(isEmptyString(post) || isEmptyString(appId) || isEmptyString(appVer) || isEmptyString(appName) || isEmptyString(encoding))
            throw new IllegalArgumentException();
        try
        {
            if(LinkCharset.equals(Charset.forName(encoding)))
                post = new String(post.getBytes(encoding), LinkEncoding);
        }
        catch(UnsupportedEncodingException e)
        {
        	LibropiaLog.show(e.getMessage());
        }
        String query = appendParam(getBaseStoryLinkUrl(), "post", post);
        query = appendParam(query, "appid", appId);
        query = appendParam(query, "appver", appVer);
        query = appendParam(query, "apiver", storyLinkApiVersion);
        query = appendParam(query, "appname", appName);
        // The urlinfo part goes last because appendUrlInfo adds no trailing "&".
        query = appendUrlInfo(query, urlInfo);
        openStoryLink(activity, query);
    }

    private static void openStoryLink(Activity activity, String uri) {
        try {
            Intent intent = new Intent("android.intent.action.SEND", Uri.parse(uri));
            activity.startActivity(intent);
            
        } catch (ActivityNotFoundException exception) {
        	LibropiaLog.show(exception.getMessage());
        }
    }
    
    private static String appendParam(String query, String paramName, String param)
    {
        try
        {
        	// The value is URL-encoded in UTF-8, so appendParam("x?", "a", "b c") returns
        	// "x?a=b+c&". If encoding fails, the query comes back unchanged and that parameter is
        	// dropped.
        	query = query + paramName + "=" + URLEncoder.encode(param, LinkEncoding) + "&";
        }
        catch(UnsupportedEncodingException e)
        {
        	LibropiaLog.show(e.getMessage());
        }
        return query;
    }
    
    private static String appendMetaInfo(String query, ArrayList<Map<String, String>> metaInfoMapArray)
    {
        // The result looks like metainfo= followed by the URL-encoded form of
        // {"metainfo":[{...},{...}]}, with one object per map in list order.
        query = query + "metainfo=";
        JSONObject metainfoObj = new JSONObject();
        JSONArray arr = new JSONArray();
        
        try
        {
        	for(Map<String, String> resultMap:metaInfoMapArray) {
        		JSONObject obj = new JSONObject();
        		for(String key : resultMap.keySet()) {
        			obj.put(key, resultMap.get(key));
            	}
        		arr.put(obj);
        	}
            
        	metainfoObj.put("metainfo", arr);
        	
        } 
        catch(JSONException e)
        {
        	// On a JSON error, whatever was built so far is still encoded below.
        	LibropiaLog.show(e.getMessage());
        } 
        
        try
        {
            query = query + URLEncoder.encode(metainfoObj.toString(), LinkEncoding);
        }
        catch(UnsupportedEncodingException e)
        {
        	LibropiaLog.show(e.getMessage());
        }
        
        return query;
    }

    private static String appendUrlInfo(String query, Map<String, Object> urlInfoMap)
    {
    	query = query + "urlinfo=";
        JSONObject urlinfoObj = new JSONObject();
        try
        {
        	for(String key : urlInfoMap.keySet()) {
            	// The "imageurl" entry becomes a JSON array through getImageUrl, and the other
            	// values are put as they are. Hashtable iteration order is not defined, so key
            	// order in the JSON may vary.
            	if("imageurl".equals(key)){
            		JSONArray arr = getImageUrl(urlInfoMap.get(key));
            		urlinfoObj.put(key,arr);
            	} else {
            		urlinfoObj.put(key, urlInfoMap.get(key));
            	}
        	}
        	
        } catch(JSONException e)
        {
        	LibropiaLog.show(e.getMessage());
        }
        try
        {
            query = query + URLEncoder.encode(urlinfoObj.toString(), LinkEncoding);
        }
        catch(UnsupportedEncodingException e)
        {
        	LibropiaLog.show(e.getMessage());
        }
        
        return query;
    }
    
    private static JSONArray getImageUrl(Object obj){
    	JSONArray arr = new JSONArray();
    	// Any value that is not a String[] throws ClassCastException here. Array order is kept in
    	// the JSON array.
    	String[] strArr=(String[])obj;
    	for(int i=0; i< strArr.length; i++){
    		arr.put(strArr[i]);
    	}
    	return arr;
    }
    
    private static void publishFeedDialog(Activity activity, String name, String picture ,String caption, String description, String bookIsbn) {
    		// A null caption becomes "". A non-null description is appended after " | " only when
    		// the caption is not empty: caption "A" with description "B" gives "A | B", and a null
    		// caption with "B" gives "B".
    		if(caption == null) caption ="";
	    	if(description!=null){
	    		
	    		if(caption.length()!=0){
	    			caption = caption + " | ";
	    		}
	        	caption = caption + description;
	    	}
	        String bookLinkUrl = "https://books.example/app/web/linkBookDetail.jsp?isbn=" + bookIsbn;
			
			if(bookIsbn == null || bookIsbn.trim().length()==0) {
				bookLinkUrl = "http://www.bookapp.example";
			}
			
	    	Bundle params = new Bundle();
	        
	    	params.putString("name", name);
	    	// The caption key gets an empty string, and the combined text goes under description.
	    	params.putString("caption", "");
	    	params.putString("description", caption);
	    	params.putString("link", bookLinkUrl);
	    	params.putString("picture", picture);

    }
}
