// Stand-in for the welletro epub3 viewer module (not served): default viewer settings for a book, carried as
// Base64 of their JSON.
package kr.co.welletro.eco_epub3_module.Util;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import kr.co.welletro.eco_epub3_module.Model.EpubViewerParam;

public class EpubViewerParamUtil {

	public static EpubViewerParam createNewObject(String contentId, String rootPath) {
		EpubViewerParam param = new EpubViewerParam();
		param.contentId = contentId;
		param.rootPath = rootPath;
		return param;
	}

	public static String createNewBase64FromObject(EpubViewerParam param) throws Exception {
		JSONObject json = new JSONObject();
		json.put("contentId", param.contentId);
		json.put("rootPath", param.rootPath);
		json.put("fontSize", param.fontSize);
		json.put("theme", param.theme);
		json.put("lastPosition", param.lastPosition);
		return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
