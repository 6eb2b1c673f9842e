/*
 * Adds an AndroidEbook JavaScript bridge to the inherited library WebView. A page passes a Book
 * JSON; the book is written to Realm under a fresh cache id, the DRM manager is bound to this
 * activity and book, and the file is downloaded. On success the license step runs on the UI
 * thread. Each failure shows a toast instead of throwing back into the page.
 */
package eco.app.libropia.v2.web.homepage;

import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.calvirix.toolbox.utils.AppUtils;
import com.calvirix.toolbox.utils.NetworkUtils;
import com.google.gson.Gson;

import app.book.BookCacheManager;
import eco.app.libropia.v2.AppResources;
import io.realm.Realm;
import kr.valsalin.models.Book;
import kr.valsalin.utils.drm.DrmManager;

/**
 * 도서관 홈페이지 웹뷰: 스마트도서관 웹뷰와 같은 화면 (extras webViewUrl, title, libCode, menuId).
 * 비콘 대출은 스마트도서관 메뉴(menuId)에서만 켜진다.
 */
public class HomePageWebView extends SmartLibraryWebView {

    /**
     * 웹뷰에서 받은 전자책의 다운로드(라이선스 포함)가 끝났을 때
     */
    public interface downloadFinallyListener {
        void onDownloadFinally();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so that the layout holding libWebView exists before the bridge
        // is attached.
        super.onCreate(savedInstanceState);
        ((WebView) findViewById(AppResources.id.libWebView)).addJavascriptInterface(new EbookBridge(), "AndroidEbook");
    }

    /**
     * 홈페이지에서 대출한 전자책 (Book 필드의 JSON): 새 캐시 id로 기록하고, 그 책의 DRM으로 받은 뒤 연다.
     */
    private class EbookBridge {

        @JavascriptInterface
        public void downloadBook(String bookJson) {
            Book book = new Gson().fromJson(bookJson, Book.class);
            // Any id in the JSON is overwritten, so each call records a new entry, even for the
            // same book.
            book.setId(BookCacheManager.generateCacheId());
            // try-with-resources closes the Realm after the write transaction commits.
            try (Realm db = Realm.getDefaultInstance()) {
                db.executeTransaction(realm -> realm.copyToRealm(book));
            }

            try {
                // The DRM manager gets the activity and book before the download, and a throw here
                // skips the download entirely.
                DrmManager.getInstance().withActivity(HomePageWebView.this, book);
                BookCacheManager.downloadBook(book, new NetworkUtils.OnDownloadListener() {
                    @Override
                    public void onFailure(Exception e) {
                        AppUtils.toast(AppResources.string.toast_fail_to_download_book);
                    }

                    @Override
                    public void onProgress(long downloaded, long total) {
                    }

                    @Override
                    public void onSuccess() {
                        // The license step is posted to the UI thread. Its exceptions are caught
                        // inside the Runnable, because by then the outer catch has long returned.
                        runOnUiThread(() -> {
                            try {
                                BookCacheManager.downloadBookWithProgress(HomePageWebView.this, book, null);
                            } catch (Exception e) {
                                AppUtils.toast(AppResources.string.toast_fail_to_load_license);
                            }
                        });
                    }
                });
            } catch (Exception e) {
                AppUtils.toast(AppResources.string.toast_fail_to_download_book);
            }
        }
    }
}
