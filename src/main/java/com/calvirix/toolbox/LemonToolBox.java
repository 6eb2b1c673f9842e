/*
 * Gives one Context to each utility class so their static helpers can use it. AppUtils and
 * FileUtils store it in the field they share through BaseUtils.
 */
package com.calvirix.toolbox;

import android.content.Context;

import com.calvirix.toolbox.utils.AppUtils;
import com.calvirix.toolbox.utils.FileUtils;
import com.calvirix.toolbox.utils.NetworkUtils;
import com.calvirix.toolbox.utils.PreferenceUtils;
import com.calvirix.toolbox.utils.StringUtils;
import com.calvirix.toolbox.utils.SystemUtils;

public class LemonToolBox {

    /**
     * Call this before any helper that reaches getContext.
     */
    public static void init(Context context) {
        AppUtils.initialize(context);
        PreferenceUtils.initialize(context);
        StringUtils.initialize(context);
        SystemUtils.initialize(context);
        NetworkUtils.initialize(context);
        FileUtils.initialize(context);
    }

}
