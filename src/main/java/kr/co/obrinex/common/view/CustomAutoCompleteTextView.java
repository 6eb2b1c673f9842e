/*
 * Adds no behaviour to AppCompatAutoCompleteTextView. Its three constructors pass their arguments
 * straight to the parent, so the class only gives layouts their own type name for the field.
 */
package kr.co.obrinex.common.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * The search field with a drop-down of saved keywords (see LibBookSearchManger.showKeywordData).
 */
public class CustomAutoCompleteTextView extends AppCompatAutoCompleteTextView {

	public CustomAutoCompleteTextView(Context context) {
		super(context);
	}

	public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
