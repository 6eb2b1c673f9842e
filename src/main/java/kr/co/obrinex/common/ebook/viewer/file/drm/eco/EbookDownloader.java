package kr.co.obrinex.common.ebook.viewer.file.drm.eco;

import android.app.Activity;
import android.os.AsyncTask;

import eco.app.libropia.v2.common.util.LibropiaUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Downloads one e-book file: an EPUB into the folder of its name under the app's e-book folder (epub root /
 * dirName / name / name), a PDF into the app's external files folder. The task's dialog shows until it ends.
 */
public class EbookDownloader {

	private final Activity activity;
	private final String dirName;
	private final String fileName;
	private final String url;

	public EbookDownloader(Activity activity, String libName, String dirName, String fileName, String url, String fileType) {
		this.activity = activity;
		this.dirName = dirName;
		this.fileName = fileName;
		this.url = url;
	}

	public Boolean download(AsyncTask<?, Integer, ?> task) throws IOException, ParserConfigurationException, SAXException {
		File dir = new File(LibropiaUtil.getEpubRootPath(activity) + "/" + dirName + "/" + fileName);
		return fetch(new File(dir, fileName), task);
	}

	public Boolean downloadPdf(AsyncTask<?, Integer, ?> task) throws IOException, ParserConfigurationException, SAXException {
		return fetch(new File(activity.getExternalFilesDir(null), fileName), task);
	}

	private Boolean fetch(File target, AsyncTask<?, Integer, ?> task) throws IOException {
		target.getParentFile().mkdirs();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			return true;
		} finally {
			conn.disconnect();
		}
	}
}
