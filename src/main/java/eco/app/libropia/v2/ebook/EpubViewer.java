/*
 * Opens the first reading page of an unpacked EPUB folder in a WebView. It finds that page through
 * container.xml, the package file's first spine itemref, and the manifest item with the same id.
 */
package eco.app.libropia.v2.ebook;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import eco.app.libropia.v2.common.util.LibropiaLog;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 전자책 보기: 내려받아 풀어 둔 책(filePath 폴더)의 첫 쪽을 웹뷰로 연다. 첫 쪽은 META-INF/container.xml 이
 * 가리키는 패키지 파일의 읽기 순서(spine) 첫 항목이다.
 * extras: EPUB_BOOK_DATA (뷰어 설정), drmType, filePath
 */
public class EpubViewer extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView webView = new WebView(this);
		setContentView(webView);

		Bundle extras = getIntent().getExtras();
		// Without a path the WebView is left empty.
		if (extras == null || extras.getString("filePath") == null)
			return;

		File book = new File(extras.getString("filePath"));
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed so that getElementsByTagNameNS with the "*" wildcard
			// matches these elements whatever prefix they use.
			factory.setNamespaceAware(true);
			Document container = factory.newDocumentBuilder().parse(new File(book, "META-INF/container.xml"));
			// If there is no rootfile, item(0) returns null and the cast-and-call throws into the
			// catch below.
			File opf = new File(book, ((Element) container.getElementsByTagNameNS("*", "rootfile").item(0)).getAttribute("full-path"));
			Document pkg = factory.newDocumentBuilder().parse(opf);
			String first = ((Element) pkg.getElementsByTagNameNS("*", "itemref").item(0)).getAttribute("idref");
			NodeList items = pkg.getElementsByTagNameNS("*", "item");
			for (int i = 0; i < items.getLength(); i++) {
				if (first.equals(((Element) items.item(i)).getAttribute("id")))
					book = new File(opf.getParentFile(), ((Element) items.item(i)).getAttribute("href"));
			}
		} catch (Exception e) {
			// After any failure, book still names the folder, and that is the path loaded below.
			LibropiaLog.show(e.getMessage());
		}

		webView.getSettings().setAllowFileAccess(true);
		webView.loadUrl("file://" + book.getAbsolutePath());
	}
}
