/*
 * Builds an EpubViewerParam and turns it into text by Java serialization followed by Base64.
 */
package kr.co.welletro.eco_epub3_module.Util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import kr.co.welletro.eco_epub3_module.Model.EpubViewerParam;

/**
 * Makes a book's default viewer settings and their stored (base64) form.
 */
public class EpubViewerParamUtil {

	public static EpubViewerParam createNewObject(String contentId, String rootPath) {
		return new EpubViewerParam(contentId, rootPath);
	}

	public static String createNewBase64FromObject(EpubViewerParam param) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(param);
		// Closing before toByteArray flushes the stream's buffered data. NO_WRAP keeps the Base64
		// text on one line.
		out.close();
		return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
	}
}
