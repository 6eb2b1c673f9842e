package kr.valsalin.utils.drm;

import android.app.Activity;
import android.content.Context;

import com.zalvono.opsclientv2.exception.OpsIOException;
import com.zalvono.opsclientv2.exception.OpsSystemException;
import com.calvirix.toolbox.utils.NetworkUtils;

import eco.app.libropia.v2.web.homepage.HomePageWebView;

import kr.valsalin.models.Book;

/**
 * Hands a book to the DRM it is sold under: OPENS books ("Y" in isOpensYn) to DrmLicenseManager,
 * the others (IDS) to LicenseDownloader.
 */
public class DrmManager implements DrmDownloader {
    private static DrmManager instance = null;

    public static DrmManager getInstance() {
        if (instance == null) {
            instance = new DrmManager();
        }

        return instance;
    }

    private static boolean isOpens(Book book) {
        return "Y".equalsIgnoreCase(book.getIsOpensYn());
    }

    @Override
    public void downloadBook(Book book, NetworkUtils.OnDownloadListener downloadListener) throws OpsSystemException, OpsIOException {
        if (isOpens(book))
            DrmLicenseManager.getInstance().downloadBook(book, downloadListener);
        else
            LicenseDownloader.getInstance().downloadBook(book, downloadListener);
    }

    /**
     * Hands the Activity to the book's DRM: OPENS activation, or the IDS client's activity. A failed
     * activation throws, and nothing is downloaded or opened.
     */
    public DrmManager withActivity(Activity activity, Book book) throws OpsSystemException, OpsIOException {
        if (isOpens(book))
            DrmLicenseManager.getInstance().initialize(activity);
        else
            LicenseDownloader.getInstance().withActivity(activity);
        return this;
    }

    /**
     * An Activity context first initializes the chosen DRM (see withActivity).
     */
    @Override
    public void loadLicense(Context context, Book book, HomePageWebView.downloadFinallyListener finallyListener) throws OpsSystemException, OpsIOException {
        if (context instanceof Activity)
            withActivity((Activity) context, book);
        if (isOpens(book))
            DrmLicenseManager.getInstance().loadLicense(context, book, finallyListener);
        else
            LicenseDownloader.getInstance().loadLicense(context, book, finallyListener);
    }
}
