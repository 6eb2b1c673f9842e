/*
 * Adapts an existing Activity as a BKViewController, using the first child of the activity's
 * content frame, which is the root of the layout set with setContentView, as its view.
 */
package net.jalsavo.papyrus.basekit;

import android.app.Activity;
import android.view.ViewGroup;

public class BKWrapperViewController extends BKViewController
{
    private Activity mActivity;

    public BKWrapperViewController(Activity activity)
    {
        mActivity = activity;
    }

    @Override
    public ViewGroup getView()
    {
        ViewGroup contentView = (ViewGroup)mActivity.findViewById(android.R.id.content);
        return (ViewGroup)contentView.getChildAt(0);
    }
}
