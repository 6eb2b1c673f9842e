package kr.valsalin.utils.drm;

import android.content.Context;

import com.zalvono.opsclientv2.exception.OpsIOException;
import com.zalvono.opsclientv2.exception.OpsSystemException;
import com.calvirix.toolbox.utils.NetworkUtils;

import eco.app.libropia.v2.web.homepage.HomePageWebView;

import kr.valsalin.models.Book;

/**
 * One DRM's download and open steps: the book file is fetched into the book cache, then its licence
 * is applied and the viewer opened.
 */
public interface DrmDownloader {
    void downloadBook(Book book, NetworkUtils.OnDownloadListener downloadListener) throws OpsSystemException, OpsIOException;

    void loadLicense(Context context, Book book, HomePageWebView.downloadFinallyListener finallyListener) throws OpsSystemException, OpsIOException;
}
