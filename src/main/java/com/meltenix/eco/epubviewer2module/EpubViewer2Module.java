package com.meltenix.eco.epubviewer2module;

import android.content.Context;

import com.calvirix.toolbox.LemonToolBox;

public class EpubViewer2Module {

    /**
     * Initialize the toolbox.
     *
     * @param context The context passed to the toolbox.
     */
    public static void initialize(Context context) {
        // Forwards the context unchanged; this class keeps no reference to it.
        LemonToolBox.init(context);
    }
}
