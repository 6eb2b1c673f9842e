package com.dalmerix.bookapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import net.jalsavo.bookapp.mainview.MainViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.storebase.MainViewBaseController;

/**
 * The BookApp's viewer entry for a host activity of another program: attach the host, then open a
 * zipped book file in the BookApp's reader. While the BookApp's main controller is up the file is
 * opened at once (MainViewBaseController.openBookWithZippedFile); otherwise the BookApp is started
 * with its deep link "dalmerix://app?action=import", which puts the book into MyBooks.
 */
public class ViewerActivity {

    private Activity mActivity;

    public void attach(Activity activity) {
        mActivity = activity;
    }

    public void open(String path) {
        Activity mainActivity = BaseKit.getMainActivity();
        if (mainActivity instanceof MainViewBaseController && !mainActivity.isFinishing()) {
            ((MainViewBaseController)mainActivity).openBookWithZippedFile(path);
            return;
        }

        Uri uri = new Uri.Builder().scheme("dalmerix").authority("app")
                .appendQueryParameter("action", "import")
                .appendQueryParameter("format", "bxp")
                .appendQueryParameter("path", path)
                .appendQueryParameter("subview", "V_MYBOOKS")
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri, mActivity, MainViewController.class);
        mActivity.startActivity(intent);
    }
}
