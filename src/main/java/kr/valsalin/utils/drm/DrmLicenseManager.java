/*
 * Obtains DRM licenses for loaned books, downloads the encrypted EPUB or PDF file, and serves
 * decrypted resource bytes to the viewer through the OPENS client library. initialize must run
 * first. It initializes the library, picks the provider ID from the stored library code, reads the
 * user ID and activates the user to get the certificate that every license request sends.
 * downloadBook and loadLicense both fetch a license response through a region-specific Retrofit
 * service. downloadBook streams the file from the returned URL on a background thread, and
 * loadLicense installs the license into a new OpsEpub or OpsPdf, stores it by book ID and opens
 * the book with resourceHandler. That handler then reads each requested resource from the stored
 * DRM object under one shared lock.
 */
package kr.valsalin.utils.drm;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.zalvono.opsclientv2.Opens;
import com.zalvono.opsclientv2.OpsActUser;
import com.zalvono.opsclientv2.OpsEpub;
import com.zalvono.opsclientv2.OpsPdf;
import com.zalvono.opsclientv2.OpsPdfResource;
import com.zalvono.opsclientv2.OpsResource;
import com.zalvono.opsclientv2.OpsResult;
import com.zalvono.opsclientv2.exception.OpsIOException;
import com.zalvono.opsclientv2.exception.OpsSystemException;
import com.zalvono.opsclientv2.model.AuthHandler;
import com.zalvono.opsclientv2.model.AuthKey;
import com.zalvono.opsclientv2.model.AuthRequest;
import com.zalvono.opsclientv2.model.AuthType;
import com.calvirix.toolbox.utils.AppUtils;
import com.calvirix.toolbox.utils.FileUtils;
import com.calvirix.toolbox.utils.LogUtils;
import com.calvirix.toolbox.utils.NetworkUtils;
import com.calvirix.toolbox.utils.StringUtils;
import com.meltenix.eco.epubviewer2module.components.ResourceCallback;

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.web.homepage.HomePageWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import kr.valsalin.models.Book;
import kr.valsalin.models.rest.LoadLicenseResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.book.BookCacheManager;
import app.book.SessionManager;
import app.network.ApiClientFactory;

/**
 * getInstance hands out one lazily created shared instance. The per-book maps below live on the
 * instance, so loading a license and reading its resources must go through the same object.
 */
public class DrmLicenseManager implements DrmDownloader {
    /**
     * Used only by activateUser, and only when the user is not yet activated.
     */
    private static final String serverUrl = StringUtils.getString(AppResources.string.opens_provider_server_url);
    private static final int activationPort = 80;

    private String libraryCode;
    private String userId;
    /**
     * Starts as the cne provider ID. initialize overwrites it only when the stored library code
     * matches one of its four codes. Both authHandler and activateUser read it.
     */
    private String providerId = StringUtils.getString(AppResources.string.opens_provider_id_cne);

    /**
     * User certificate from activateUser, passed with every license request, so it stays null
     * until initialize has succeeded.
     */
    private String certificate;

    /**
     * downloadFile runs on an AsyncTask thread, so listener callbacks and toasts are posted
     * through this handler to reach the main looper.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private HashMap<String, String> opfPaths = new HashMap<String, String>();
    /**
     * DRM objects keyed by book ID. loadLicense puts them and resourceHandler reads them; an open
     * EPUB entry is closed before loadLicense replaces it.
     */
    private HashMap<String, OpsEpub> epubs = new HashMap<String, OpsEpub>();
    private HashMap<String, OpsPdf> pdfs = new HashMap<String, OpsPdf>();

    /**
     * Serializes every open-and-read pair in resourceHandler, across both EPUB and PDF books, so
     * at most one resource is decrypted at a time.
     */
    private final Object lock = new Object();

    private static DrmLicenseManager instance = null;

    public static DrmLicenseManager getInstance() {
        if (instance == null) {
            instance = new DrmLicenseManager();
        }

        return instance;
    }

    /**
     * Answers authentication requests raised by OpsEpub and OpsPdf. For OPENS requests it adds
     * providerId and userId, read at call time, so the values set by initialize apply. Other
     * request types get no items, and finishRequest is called in every case.
     */
    private AuthHandler authHandler = request -> {
        if (request.getType() == AuthType.OPENS) {
            request.addAuthItem(AuthKey.PROVIDER_ID, providerId);
            request.addAuthItem(AuthKey.USER_ID, userId);
        }

        request.finishRequest();
    };

    /**
     * Returns the decrypted bytes of one resource, or null in these cases: no DRM object is stored
     * for the book, the file type is neither EPUB nor PDF, the EPUB resource has an unlisted
     * extension, an error occurs, or the read returns zero bytes.
     */
    private ResourceCallback.ResourceHandler resourceHandler = (bookId, fileType, resource) -> {
        OpsResource opsResource = null;
        OpsPdfResource opsPdfResource = null;

        if ("EPUB".equalsIgnoreCase(fileType)) {
            OpsEpub epub = epubs.get(bookId);
            if (epub == null)
                return null;

            // 이거 여기서 하는게 좋을까 아니면 마지막에?
            File bookFile = BookCacheManager.getBookFile(bookId, "EPUB");
            // A closed DRM object is reopened from the cached book file path before any resource
            // is read.
            if (epub.isOpen() == false) {
                epub.open(bookFile.getAbsolutePath());
            }

            // The match is case-sensitive, so a name such as cover.JPG skips this block and falls
            // through to the final return null.
            if (resource.endsWith(".html") || resource.endsWith(".xhtml") || resource.endsWith(".css") || resource.endsWith(".js")
                    || resource.endsWith(".jpg") || resource.endsWith(".jpeg") || resource.endsWith(".png") || resource.endsWith(".gif")
                    || resource.endsWith(".ogg") || resource.endsWith(".mp3") || resource.endsWith(".wav") || resource.endsWith(".mp4") || resource.endsWith(".avi")
                    || resource.endsWith(".otf") || resource.endsWith(".ttf") || resource.endsWith(".ttc") || resource.endsWith(".woff")
                    || resource.endsWith(".eot") || resource.endsWith(".svg") || resource.endsWith(".svgz")) {

                try {
                    // If the walk finds no .opf file, nothing is stored, so the walk repeats on
                    // each later request and each request hits the missing-OPF exception below.
                    if (this.opfPaths.containsKey(bookId) == false)
                        collectOpfPaths(bookId, BookCacheManager.getBookDir(bookId));

                    String opfPath = this.opfPaths.get(bookId);
                    if (opfPath == null)
                        throw new Exception(StringUtils.getString(AppResources.string.error_no_opf));

                    // make the path relative to the OPF directory
                    resource = resource.replace(opfPath, "");

                    synchronized (lock) {
                        opsResource = epub.openOPSResource(resource);

                        // The buffer takes the whole resource size, cast to int, in one
                        // allocation. A very large resource can therefore raise the
                        // OutOfMemoryError caught below.
                        byte[] resourceDataBuffer = new byte[(int) opsResource.getSize()];
                        long readByte = opsResource.read(resourceDataBuffer, opsResource.getSize());

                        // A zero-byte read counts as failure. The finally block below still closes
                        // the resource even though this returns from inside the lock.
                        if (readByte == 0) {
                            LogUtils.debug("Fail to read - %s", resource);
                            return null;
                        }

                        return resourceDataBuffer;
                    }
                } catch (Exception e) {
                    LogUtils.debug("EPUB Resource Handler Error: %s", e.getMessage());
                } catch (OutOfMemoryError e) {
                    // OutOfMemoryError is not an Exception, so it needs its own catch. The toast
                    // is posted to the main looper.
                    mainHandler.post(() -> showOutOfMemoryToast());
                } finally {
                    if (opsResource != null && opsResource.isOpen())
                        opsResource.close();
                }

                return null;
            }
        } else if ("PDF".equalsIgnoreCase(fileType)) {
            // The PDF path reads the whole document as a single resource. The requested resource
            // name appears only in the failure log.
            OpsPdf pdf = pdfs.get(bookId);
            if (pdf == null)
                return null;

            File bookFile = BookCacheManager.getBookFile(bookId, "PDF");
            if (pdf.isOpen() == false) {
                pdf.open(bookFile.getAbsolutePath());
            }

            try {
                synchronized (lock) {
                    opsPdfResource = pdf.openOPSResource();

                    byte[] resourceDataBuffer = new byte[(int) opsPdfResource.getSize()];
                    long readByte = opsPdfResource.read(resourceDataBuffer, opsPdfResource.getSize());
                    if (readByte == 0) {
                        LogUtils.debug("Fail to read - %s", resource);
                        return null;
                    }
                    return resourceDataBuffer;
                }
            } catch (Exception e) {
                // Here errors are shown to the user as toasts, while the EPUB branch only logs
                // them.
                AppUtils.toast(e.getMessage());
            } catch (OutOfMemoryError e) {
                AppUtils.toast(AppResources.string.error_out_of_memory);
            } finally {
                if (opsPdfResource != null && opsPdfResource.isOpen())
                    opsPdfResource.close();
            }

            return null;
        }
        return null;
    };

    /**
     * Activates only if hasActivation reports the user as not activated for providerId. A non-OK
     * activation result throws with the result name; otherwise the user certificate is returned.
     */
    private String activateUser() throws OpsSystemException {
        OpsActUser actUser = new OpsActUser(this.providerId);

        OpsResult result = actUser.hasActivation(this.userId);
        if (result != OpsResult.OK) {
            result = actUser.doActivation(this.userId, serverUrl, activationPort);
            if (result != OpsResult.OK)
                throw new OpsSystemException("OPENS DRM UserActivation failed. Code: " + result.name());
        }

        return actUser.getCertificate(OpsActUser.CertType.USER, userId);
    }

    private void collectOpfPaths(String bookId, File bookFile) {
        if (bookFile.isDirectory()) {
            for (File file : bookFile.listFiles())
                collectOpfPaths(bookId, file);
        } else if (bookFile.isFile() && bookFile.getName().endsWith(".opf")) {
            opfPaths.put(bookId, "file://" + bookFile.getParent() + "/");
        }
    }

    /**
     * Streams fileUrl into targetFile in 4096-byte chunks and posts progress after each chunk,
     * then success, to the main looper. Returns false on a non-200 status or on any exception, but
     * only the exception path calls onFailure.
     */
    private boolean downloadFile(String fileUrl, File targetFile, NetworkUtils.OnDownloadListener onDownloadListener) {
        // This replaces the process-wide default factory, so every later HttpsURLConnection uses
        // it too.
        HttpsURLConnection.setDefaultSSLSocketFactory(ApiClientFactory.sslSocketFactory());

        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;

        long readBytes = 0;

        try {
            URL url = new URL(fileUrl);

            urlConnection = (HttpURLConnection) url.openConnection();
            // Asking for identity encoding keeps the body uncompressed, so Content-Length matches
            // the bytes counted for progress.
            urlConnection.setRequestProperty("Accept-Encoding", "identity");
            urlConnection.connect();

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // getContentLength returns -1 when the server sends no length, and listeners then
                // receive -1 as the total.
                long totalBytes = urlConnection.getContentLength();

                inputStream = urlConnection.getInputStream();
                outputStream = new FileOutputStream(targetFile);

                byte[] buffer = new byte[4096];

                int bufferLength;
                while ((bufferLength = inputStream.read(buffer)) != -1) {
                    readBytes += bufferLength;
                    if (onDownloadListener != null) {
                        // readBytes keeps changing, so the lambda captures a final snapshot of it.
                        final long progress = readBytes;
                        mainHandler.post(() -> notifyProgress(onDownloadListener, progress, totalBytes));
                    }

                    outputStream.write(buffer, 0, bufferLength);
                }

                if (onDownloadListener != null) {
                    mainHandler.post(() -> {
                        onDownloadListener.onSuccess();
                    });
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            if (onDownloadListener != null) {
                mainHandler.post(() -> {
                    notifyFailure(onDownloadListener, e);
                });
            }

            return false;
        } finally {
            // Runs on every path, including the early return false, so streams are closed and the
            // connection is released.
            AppUtils.closeQuietly(outputStream);
            AppUtils.closeQuietly(inputStream);

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return true;
    }

    /**
     * Reads the last-used library code from shared data. If it is missing or blank, it stores
     * 000000 and uses that, then returns the display type of that library from the local database.
     */
    private String getLibraryDisplayType(Activity activity) {
        String libCode = LibropiaUtil.getSharedData(activity.getBaseContext(),
                activity.getBaseContext().getResources().getString(AppResources.string.last_user_use_lib_code));
        if (libCode == null || libCode.trim().length() == 0) {
            LibropiaUtil.setSharedData(activity.getBaseContext(),
                    activity.getBaseContext().getResources().getString(AppResources.string.last_user_use_lib_code), "000000");
            libCode = "000000";
        }
        return new LibManageListDBHelper(activity.getBaseContext()).getLib(libCode).getDisplayType();
    }

    /**
     * providerId and userId must be set before activateUser, which uses both. The return value is
     * the shared instance from getInstance.
     */
    public DrmLicenseManager initialize(Activity activity) throws OpsSystemException, OpsIOException {
        Opens.Initialize(activity);

        libraryCode = LibropiaUtil.getSharedData(activity.getBaseContext(),
                activity.getBaseContext().getResources().getString(AppResources.string.viewer_library_code_check));

        // When no code matches, providerId keeps its cne default.
        if (libraryCode != null && libraryCode.equalsIgnoreCase("jh")) {
            this.providerId = StringUtils.getString(AppResources.string.opens_provider_id_jh);
        } else if ("cne".equalsIgnoreCase(libraryCode)) {
            this.providerId = StringUtils.getString(AppResources.string.opens_provider_id_cne);
        } else if ("bp".equalsIgnoreCase(libraryCode)) {
            this.providerId = StringUtils.getString(AppResources.string.opens_provider_id_bp);
        } else if ("gd".equalsIgnoreCase(libraryCode)) {
            this.providerId = StringUtils.getString(AppResources.string.opens_provider_id_gd);
        }

        userId = LibropiaUtil.getUserId(activity.getApplicationContext(), true, false);

        this.certificate = activateUser();

        return getInstance();
    }

    /**
     * Public entry point that forwards to the private notifyProgress.
     */
    public static void reportProgress(NetworkUtils.OnDownloadListener listener, long readBytes, long totalBytes) {
        DrmLicenseManager.notifyProgress(listener, readBytes, totalBytes);
    }

    private static void notifyProgress(NetworkUtils.OnDownloadListener listener, long readBytes, long totalBytes) {
        listener.onProgress(readBytes, totalBytes);
    }

    private static void notifyFailure(NetworkUtils.OnDownloadListener listener, Exception e) {
        listener.onFailure(e);
    }

    private static void showOutOfMemoryToast() {
        AppUtils.toast(AppResources.string.error_out_of_memory);
    }

    @Override
    public void downloadBook(Book book, NetworkUtils.OnDownloadListener downloadListener) {
        final String bookId = book.getId();
        final String bookType = book.getFileType();

        Call<LoadLicenseResponse> call = null;
        if (libraryCode.equalsIgnoreCase("cne")){
            call = ApiClientFactory.serviceForRegion(1).loadLicenseCne(book.getLoanKey(), certificate);
        } else if (libraryCode.equalsIgnoreCase("jh")){
            call = ApiClientFactory.serviceForRegion(4).loadLicenseJh(book.getLoanKey(), certificate);
        } else if (libraryCode.equalsIgnoreCase("bp")){
            call = ApiClientFactory.serviceForRegion(5).loadLicenseBp(book.getLoanKey(), certificate);
        } else if (libraryCode.equalsIgnoreCase("gd")){
            call = ApiClientFactory.serviceForRegion(6).loadLicenseGd(book.getLoanKey(), certificate);
        }

        call.enqueue(new Callback<LoadLicenseResponse>() {
            @Override
            public void onFailure(Call<LoadLicenseResponse> call, Throwable t) {
                // A network failure gives only a toast, and the listener gets no callback.
                AppUtils.toast(AppResources.string.toast_fail_to_download_book);
                t.printStackTrace();
            }

            @Override
            public void onResponse(Call<LoadLicenseResponse> call, Response<LoadLicenseResponse> response) {
                // A missing body or contents also ends with a toast, again with no listener
                // callback.
                if (response.body() == null || response.body().getContents() == null) {
                    AppUtils.toast(AppResources.string.toast_fail_to_download_book);
                    return;
                }

                final String fileUrl = response.body().getContents().getFileUrl();
                final File downloadFile = BookCacheManager.getBookFile(bookId, bookType);

                // Retrofit delivers onResponse on the Android main thread, so the blocking
                // download moves to an AsyncTask thread.
                AsyncTask.execute(() -> {
                    startDownload(fileUrl, downloadFile, downloadListener);
                });
            }

            private void startDownload(String fileUrl, File downloadFile, NetworkUtils.OnDownloadListener downloadListener){
                downloadFile(fileUrl, downloadFile, downloadListener);
            }
        });
    }

    @Override
    public void loadLicense(Context context, Book book, HomePageWebView.downloadFinallyListener finallyListener) {
        Call<LoadLicenseResponse> call = null;
        if (libraryCode.equalsIgnoreCase("cne")){
            call = ApiClientFactory.serviceForRegion(1).loadLicenseCne(book.getLoanKey(), certificate);
        } else if (libraryCode.equalsIgnoreCase("jh")){
            call = ApiClientFactory.serviceForRegion(4).loadLicenseJh(book.getLoanKey(), certificate);
        } else if (libraryCode.equalsIgnoreCase("bp")){
            call = ApiClientFactory.serviceForRegion(5).loadLicenseBp(book.getLoanKey(), certificate);
        } else if (libraryCode.equalsIgnoreCase("gd")){
            call = ApiClientFactory.serviceForRegion(6).loadLicenseGd(book.getLoanKey(), certificate);
        }

        call.enqueue(new Callback<LoadLicenseResponse>() {
            @Override
            public void onFailure(Call<LoadLicenseResponse> call, Throwable t) {
                AppUtils.toast(AppResources.string.toast_fail_to_load_license);
            }

            @Override
            public void onResponse(Call<LoadLicenseResponse> call, Response<LoadLicenseResponse> response) {
                // Returning here skips the try, so finallyListener is not called. The onFailure
                // path above does not call it either.
                if (response.body() == null || response.body().getContents() == null) {
                    return;
                }

                // Holds the downloaded book file, not a directory. The unpacked EPUB directory
                // comes from getBookDir.
                File bookDir = BookCacheManager.getBookFile(book.getId(), book.getFileType());
                OpsResult result;

                try {
                    String drmLicense = response.body().getContents().getLicense();

                    // Any type other than EPUB takes the PDF branch.
                    if ("EPUB".equals(book.getFileType().toUpperCase())) {
                        OpsEpub opsEpub = new OpsEpub();
                        // Each OpsResult is checked, and the first non-OK one throws with its
                        // error string, which the catch below shows as a toast.
                        result = opsEpub.setAuthHandler(authHandler);

                        if (result != OpsResult.OK)
                            throw new Exception(StringUtils.getString(AppResources.string.error_opens_drm_auth_handler));

                        result = opsEpub.setLicense(drmLicense, bookDir.getAbsolutePath());
                        if (result != OpsResult.OK)
                            throw new Exception(StringUtils.getString(AppResources.string.error_opens_drm_license));

                        // An earlier open object for the same book is closed before the new one
                        // replaces it in the map.
                        OpsEpub savedEpub = epubs.get(book.getId());
                        if (savedEpub != null && savedEpub.isOpen())
                            savedEpub.close();

                        // The new object is registered before unzip and open, so resourceHandler
                        // can find it and reopen it if needed.
                        epubs.put(book.getId(), opsEpub);

                        // resourceHandler later walks this unpacked directory to find the .opf
                        // file.
                        FileUtils.unzip(bookDir.getAbsolutePath(), BookCacheManager.getBookDir(book.getId()).getAbsolutePath());

                        result = opsEpub.open(BookCacheManager.getBookDir(book.getId()).getAbsolutePath());
                        if (result != OpsResult.OK)
                            throw new Exception(StringUtils.getString(AppResources.string.error_opens_open));

                    } else {
                        OpsPdf opsPdf = new OpsPdf();

                        result = opsPdf.setAuthHandler(authHandler);
                        if (result != OpsResult.OK)
                            throw new Exception(StringUtils.getString(AppResources.string.error_opens_drm_auth_handler));

                        result = opsPdf.setLicense(drmLicense, bookDir.getAbsolutePath());
                        if (result != OpsResult.OK)
                            throw new Exception(StringUtils.getString(AppResources.string.error_opens_drm_license));

                        // Unlike the EPUB branch, an existing PDF entry is replaced without being
                        // closed.
                        pdfs.put(book.getId(), opsPdf);

                        result = opsPdf.open(bookDir.getAbsolutePath());
                        if (result != OpsResult.OK)
                            throw new Exception(StringUtils.getString(AppResources.string.error_opens_open));
                    }

                    // The viewer pulls every resource through resourceHandler, which reads the
                    // objects just stored.
                    BookCacheManager.openBook(context, book, resourceHandler);
                } catch (Exception e) {
                    AppUtils.toast(e.getMessage());
                    e.printStackTrace();
                } finally {
                    // Runs after the install succeeds or throws, so the caller learns that loading
                    // ended either way.
                    if (finallyListener != null)
                        finallyListener.onDownloadFinally();
                }
            }
        });
    }
}
