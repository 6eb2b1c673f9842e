/*
 * Keeps downloaded books in a "bookCaches" folder of the app's internal cache, named by each
 * book's cache id, and ties those files to the Book rows stored in Realm. Downloads and licences
 * are handed to DrmManager, and saveDownload places a fetched file by unzipping an EPUB into a
 * directory and copying any other type. openBook later reads the same getBookDir path and starts
 * the PDF or EPUB viewer with intent extras. The delete methods clear both the directory and the
 * extension-named file, so either layout is removed.
 */
package app.book;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalvono.opsclientv2.exception.OpsIOException;
import com.zalvono.opsclientv2.exception.OpsSystemException;
import com.calvirix.toolbox.utils.FileUtils;
import com.calvirix.toolbox.utils.NetworkUtils;
import com.calvirix.toolbox.utils.StringUtils;
import com.meltenix.eco.epubviewer2module.components.ResourceCallback;
import com.meltenix.eco.epubviewer2module.ui.EpubViewerActivity;
import com.meltenix.eco.epubviewer2module.ui.PdfViewerActivity;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.web.homepage.HomePageWebView;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import kr.valsalin.models.Book;
import kr.valsalin.utils.drm.DrmManager;

public class BookCacheManager {

    /**
     * Name of the cache subfolder that every book path is built under; renaming it leaves existing
     * caches unfound.
     */
    private static final String CACHE_DIR_NAME = "bookCaches";

    public static void saveDownload(String cacheId, String fileType, File file) throws IOException {


        File dirOrFile = getBookDir(cacheId);

        // The match is case-sensitive, so only "EPUB" is unzipped and "epub" or any other type is
        // copied as one file. A null fileType throws NullPointerException.
        if (fileType.equals("EPUB")) {
            //캐쉬디렉토리에 폴더를 만들고 그 폴더에 압축을푼다.
            FileUtils.unzip(file.getAbsolutePath(), dirOrFile.getAbsolutePath());

        } else {
            // The copy goes to the same root/cacheId path an EPUB unzips to, which is the path
            // openBook's PDF branch passes to the viewer.
            FileUtils.copy(file, dirOrFile);
        }



    }

    /**
     * 모든 북 파일 삭제.
     */
    public static void deleteAllCaches() {
        try (Realm defaultRealm = Realm.getDefaultInstance()) {
            defaultRealm.executeTransaction( (Realm realm) -> {

                // Only the files are removed here; the Book rows themselves stay in Realm.
                deleteAllBookFiles(realm);

            });
        }
    }

    public static void deleteBookFiles(String cacheId, String fileType) {

        // Example: id "abc" with type "PDF" gives bookCaches/abc.pdf here and bookCaches/abc on
        // the next line, and both are deleted whichever one exists.
        File bookFile = getBookFile(cacheId, fileType);
        File dirOrFile = getBookDir(cacheId);

        FileUtils.delete(bookFile);
        FileUtils.delete(dirOrFile);
    }

    /**
     * realm 에 저장된 모든 book 의 파일 삭제.
     */
    private static void deleteAllBookFiles(Realm realm) {
        RealmResults<Book> books = realm.where(Book.class).findAll();

        for (Book book : books) {
            deleteBookFiles(book.getId(), book.getFileType());
        }
    }

    public static void downloadBook(Book book, NetworkUtils.OnDownloadListener listener)
            throws OpsSystemException, OpsIOException {

        String cacheId = book.getId();

        // If no Book row has this id, realmBook is null and is still passed on.
        Book realmBook = Realm.getDefaultInstance().where(Book.class)
                .equalTo("id", cacheId)
                .findFirst();

        DrmManager.getInstance().downloadBook(realmBook, listener);

    }


    public static File getCacheRoot() {
        return FileUtils.getInternalCacheDir(CACHE_DIR_NAME);
    }

    public static File getBookDir(String cacheId) {
        return new File(getCacheRoot(), cacheId);
    }

    /**
     * Falls back to library code "000000" when none is stored or it is blank, and saves that code
     * to shared data. It then reads that library's display type from the local library database.
     */
    private static String getLibDisplayType(Context context) {
        String lib_lib_code = LibropiaUtil.getSharedData(context,  context.getResources().getString(R.string.last_user_use_lib_code) );
        if(lib_lib_code == null || lib_lib_code.trim().length() == 0) {
            LibropiaUtil.setSharedData(context, context.getResources().getString(R.string.last_user_use_lib_code), "000000"); //저장된 도서관 코드가 없으면 기본값을 저장한다.
            lib_lib_code = "000000";
        }

        LibManageListDBHelper libDb = new LibManageListDBHelper(context);
        String lib_displayType = libDb.getLib(lib_lib_code).getDisplayType();
        return lib_displayType;
    }

    public static File getBookFile(String cacheId, String fileType) {
        // Example: id "123" with type "EPUB" gives bookCaches/123.epub.
        String fileName = StringUtils.format("%s.%s", cacheId, fileType.toLowerCase());
        return new File(getCacheRoot(), fileName);
    }

    public static boolean isBookDownloaded(String id) {
        try (Realm realm = Realm.getDefaultInstance()) {
            Book book = realm.where(Book.class)
                    .equalTo("id", id)
                    .findFirst();
            // Returns false both when no row has the id and when the row is not marked downloaded.
            return book != null && book.isDownloaded();
        }
    }

    /**
     * 난수 cachedId 생성.
     */
    public static String generateCacheId() {
        return UUID.randomUUID().toString();
    }

    public static void openBook(Context context, Book book, ResourceCallback.ResourceHandler resourceHandler) {

        File bookDir = getBookDir(book.getId());


        // The handler is set on the shared ResourceCallback before either viewer is started.
        ResourceCallback.getInstance().setResourceHandler(resourceHandler);



        // Only the exact strings "PDF" and "EPUB" open a viewer, and any other type does nothing.
        // A null type throws NullPointerException.
        switch (book.getFileType()) {
            case "PDF" :

                // The PDF viewer receives a plain absolute path, while the EPUB branch sends a
                // file URI instead.
                String filePath = bookDir.getAbsolutePath();


                Intent intent = new Intent(context, PdfViewerActivity.class);
                intent.putExtra("INTENT_BOOK_ID", book.getId());  //Book key
                intent.putExtra("INTENT_FILE_PATH", filePath); //책경로
                intent.putExtra("INTENT_CHROME_YN", book.getChromeYn());

                context.startActivity(intent);
                break;

            case "EPUB" :
                String epubPath = Uri.fromFile(bookDir).toString();

                Intent intent_epub = new Intent(context, EpubViewerActivity.class);
                intent_epub.putExtra("INTENT_BOOK_ID", book.getId()); //Book key
                intent_epub.putExtra("INTENT_BOOK_KEY", book.getId());

                intent_epub.putExtra("INTENT_EPUB_PATH", epubPath);
                intent_epub.putExtra("INTENT_USER_ID",book.getUserKey());   //user code

                //도서관 코드로 분기하여 서비스 API url로 설정
                String lib_codeCheck = LibropiaUtil.getSharedData(context, context.getResources().getString(R.string.viewer_library_code_check));
                String ebookviewer_serviceApi = "";

                // For "jh" and "bp" in any case, each uses its own host followed by
                // "ebookPlatform/viewer/". Any other code uses the cne host followed by "viewer/".
                if(lib_codeCheck.equalsIgnoreCase("jh")) {
                    ebookviewer_serviceApi = StringUtils.format("%s%s", StringUtils.getString(R.string.url_service_host_jh), "ebookPlatform/viewer/" );
                }else if(lib_codeCheck.equalsIgnoreCase("bp")) {
                    ebookviewer_serviceApi = StringUtils.format("%s%s", StringUtils.getString(R.string.url_service_host_bp), "ebookPlatform/viewer/" );
                } else {
                    ebookviewer_serviceApi = StringUtils.format("%s%s", StringUtils.getString(R.string.url_service_host_cne), "viewer/" );
                }

                intent_epub.putExtra("INTENT_API_URL", ebookviewer_serviceApi );
                intent_epub.putExtra("INTENT_CHROME_YN",book.getChromeYn());

                context.startActivity(intent_epub);
                break;

        }

    }

    public static void downloadBookWithProgress(final Context context, Book book, HomePageWebView.downloadFinallyListener finallyListener)
    throws IOException, OpsSystemException, OpsIOException
    {
        // The context and finallyListener are passed through to DrmManager unchanged.
        DrmManager.getInstance().loadLicense(context, book, finallyListener);




    }
}
