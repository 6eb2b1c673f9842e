/*
 * Activity that forwards launch, URL-open and termination events to the app delegate and registers
 * itself with BaseKit as the main activity. onCreate reports will-finish and then did-finish
 * launching with the starting intent before passing on that intent's data URI. onNewIntent passes
 * on the URI of later intents, and onDestroy reports termination.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class BKMainViewController extends BKViewController {

    @Override
    public void didEnterBackground() {
        super.didEnterBackground();
    }

    @Override
    public void didEnterForeground() {
        super.didEnterForeground();
    }

    protected void handleIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null)
            mAppDelegate.handleOpenURL(uri);
    }

    protected void initAttributes() {
        super.initAttributes();
        if (this.isMainActivity())
            BaseKit.setMainActivity(this);
    }

    protected boolean isMainActivity() {
        return true;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mAppDelegate.willFinishLaunching(intent);
        mAppDelegate.didFinishLaunching(intent);
        if (intent != null)
            handleIntent(intent);
    }

    protected void onDestroy() {
        super.onDestroy();
        mAppDelegate.willTerminate();
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }
}
