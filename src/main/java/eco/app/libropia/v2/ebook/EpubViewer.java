package eco.app.libropia.v2.ebook;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.File;

/**
 * 전자책 보기: 내려받은 책(filePath 폴더의 epubFileName 파일)을 웹뷰로 연다.
 * extras: EPUB_BOOK_DATA (뷰어 설정), drmType, epubFileName, filePath
 */
public class EpubViewer extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView webView = new WebView(this);
		setContentView(webView);

		Bundle extras = getIntent().getExtras();
		if (extras == null || extras.getString("filePath") == null)
			return;

		File book = new File(extras.getString("filePath"));
		if (book.isDirectory() && extras.getString("epubFileName") != null)
			book = new File(book, extras.getString("epubFileName"));

		webView.getSettings().setAllowFileAccess(true);
		webView.loadUrl("file://" + book.getAbsolutePath());
	}
}
