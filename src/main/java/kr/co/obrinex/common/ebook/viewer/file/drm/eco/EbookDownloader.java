package kr.co.obrinex.common.ebook.viewer.file.drm.eco;

import android.app.Activity;

import com.calvirix.toolbox.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

import app.epub.ContainerXmlHandler;
import eco.app.libropia.v2.common.util.LibropiaUtil;

/**
 * Downloads one e-book file for EbookDownloadTask, reporting the percentage done to the task and
 * a value above 100 once the transfer is over.
 *
 * An EPUB is unpacked into the folder {files}/{dirName}/{name}/{name} (the root path the viewer
 * opens) and is kept only when its META-INF/container.xml names a package file that exists. A
 * PDF is saved as {external files}/{name}/{name}/{name}.pdf.
 */
public class EbookDownloader
{
	private static final int BUFFER_SIZE = 8192;
	private static final int TIMEOUT_MS = 30000;

	private final Activity activity;
	private final String libName;
	private final String dirName;
	private final String fileName;
	private final String url;
	private final String fileType;

	public EbookDownloader(Activity activity, String libName, String dirName, String fileName, String url, String fileType)
	{
		this.activity = activity;
		this.libName = libName;
		this.dirName = dirName;
		this.fileName = fileName;
		this.url = url;
		this.fileType = fileType;
	}

	/** Downloads and unpacks an EPUB; false when the URL gives nothing or the book has no package file. */
	public Boolean download(EbookDownloadTask task) throws IOException, ParserConfigurationException, SAXException
	{
		File bookDir = new File(LibropiaUtil.getEpubRootPath(activity) + "/" + dirName + "/" + fileName);
		File rootDir = new File(bookDir, fileName);
		File zip = new File(bookDir, fileName + ".epub");
		bookDir.mkdirs();

		try {
			if (!fetch(task, zip)) {
				return false;
			}
			FileUtils.unzip(zip.getAbsolutePath(), rootDir.getAbsolutePath());
		} finally {
			zip.delete();
		}

		File container = new File(rootDir, "META-INF/container.xml");
		if (!container.isFile()) {
			return false;
		}
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		SAXParser parser = factory.newSAXParser();
		ContainerXmlHandler handler = new ContainerXmlHandler();
		parser.parse(container, handler);

		String opf = handler.getRootFilePath();
		return opf != null && new File(rootDir, opf).isFile();
	}

	/** Downloads a PDF; false when the URL gives nothing. */
	public Boolean downloadPdf(EbookDownloadTask task) throws IOException, ParserConfigurationException, SAXException
	{
		File folder = new File(activity.getExternalFilesDir(null), fileName + "/" + fileName);
		folder.mkdirs();
		return fetch(task, new File(folder, fileName + ".pdf"));
	}

	private boolean fetch(EbookDownloadTask task, File target) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT_MS);
		conn.setReadTimeout(TIMEOUT_MS);
		InputStream in = null;
		OutputStream out = null;
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			long total = conn.getContentLength();
			in = conn.getInputStream();
			out = new FileOutputStream(target);
			byte[] buffer = new byte[BUFFER_SIZE];
			long done = 0;
			int lastPercent = -1;
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				done += read;
				if (total > 0) {
					int percent = (int) (done * 100 / total);
					if (percent != lastPercent) {
						lastPercent = percent;
						task.reportProgress(percent);
					}
				}
			}
			return done > 0;
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			conn.disconnect();
			task.reportProgress(101);
		}
	}
}
