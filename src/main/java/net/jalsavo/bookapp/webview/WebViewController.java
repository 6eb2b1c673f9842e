/*
 * Binds the web view, the toolbar and five navigation buttons from the layout to the inherited
 * fields. It then registers each button to call a method of this controller, given by name.
 */
package net.jalsavo.bookapp.webview;

import android.os.Bundle;

import net.jalsavo.bookapp.R_2;
import net.jalsavo.papyrus.PapyrusWebViewController;
import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKWebView;

public class WebViewController extends PapyrusWebViewController
{
    @Override
    protected void loadView(Bundle savedInstanceState)
    {
        super.loadView(savedInstanceState);

        mWebView = (BKWebView) findViewById(R_2.id.webView);
        mToolbarView = findViewById(R_2.id.toolbarView);
        mBackwardButton = (BKButton) findViewById(R_2.id.backwardButton);
        mForwardButton = (BKButton) findViewById(R_2.id.forwardButton);
        mReloadButton = (BKButton) findViewById(R_2.id.reloadButton);
        mStopButton = (BKButton) findViewById(R_2.id.stopButton);
        mCloseButton = (BKButton) findViewById(R_2.id.closeButton);

        // The actions are method names as strings, so renaming any of these handler methods means
        // updating the matching string here too.
        mBackwardButton.addTargetWithAction(this, "backwardButtonPressed");
        mForwardButton.addTargetWithAction(this, "forwardButtonPressed");
        mReloadButton.addTargetWithAction(this, "reloadButtonPressed");
        mStopButton.addTargetWithAction(this, "stopButtonPressed");
        mCloseButton.addTargetWithAction(this, "closeButtonPressed");
    }
}
