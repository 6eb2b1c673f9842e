package com.meltenix.eco.epubviewer2module.ui;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * Base class for Activities to help catching common
 * attributes among them.
 */
public abstract class BaseActivity extends androidx.appcompat.app.AppCompatActivity {

    protected Activity mActivity;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set after super.onCreate, so it is null before then; subclasses use it.
        mActivity = this;
    }
}
