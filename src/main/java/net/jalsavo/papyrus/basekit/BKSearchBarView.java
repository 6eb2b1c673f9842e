/*
 * A search bar view that finds its keyword field, clear button, query icon and blank view by tag
 * after inflation, and reports queries and clears to a delegate. Pressing the keyboard's search
 * action calls search(), which passes the current text to the delegate and then releases focus
 * from the field. clear() notifies the delegate before emptying the field. Focus requests are
 * redirected to the keyword field whenever one exists.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import net.jalsavo.papyrus.sbml.Rect;

public class BKSearchBarView extends BKView implements TextView.OnEditorActionListener {
  private Delegate mDelegate;
  protected EditText mKeywordField;
  protected BKButton mClearButton;
  protected ImageView mQueryIcon;
  protected View mBlankView;

  public BKSearchBarView(Context context) {
    super(context);
  }

  public BKSearchBarView(Context context, Rect frame) {
    super(context, frame);
  }

  public BKSearchBarView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public BKSearchBarView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public boolean becomeFirstResponder() {
    if (mKeywordField != null) {
      return BKView.becomeFirstResponder(mKeywordField);
    } else {
      return super.becomeFirstResponder();
    }
  }

  /**
   * The delegate is told first, so getKeyword still returns the old text during
   * searchBarDidClearKeyword; setting null then empties the field.
   */
  public void clear() {
    if (mDelegate != null) {
      mDelegate.searchBarDidClearKeyword(this);
    }
    if (mKeywordField != null) {
      mKeywordField.setText(null);
    }
  }

  /**
   * The sender is ignored.
   */
  public void clearButtonPressed(View sender) {
    clear();
  }

  public View getBlankView() {
    return mBlankView;
  }

  public BKButton getClearButton() {
    return mClearButton;
  }

  /**
   * Reads the live text of the keyword field, so a field must be set.
   */
  public String getKeyword() {
    return mKeywordField.getText().toString();
  }

  public EditText getKeywordField() {
    return mKeywordField;
  }

  public ImageView getQueryIcon() {
    return mQueryIcon;
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
      search();
      return true;
    }
    return false;
  }

  protected void onInflateView() {
    super.onInflateView();
    // The layout must carry these tags. A found view of the wrong type fails the cast, and the
    // keyword field must be present because its listener is set just below.
    mKeywordField = (EditText)findViewWithTag("keywordField");
    mClearButton = (BKButton)findViewWithTag("clearButton");
    mQueryIcon = (ImageView)findViewWithTag("queryIcon");
    mBlankView = findViewWithTag("blankView");
    // setup event handlers
    mKeywordField.setOnEditorActionListener(this);
  }

  public boolean resignFirstResponder() {
    if (mKeywordField != null) {
      return BKView.resignFirstResponder(mKeywordField);
    } else {
      return super.resignFirstResponder();
    }
  }

  public void search() {
    if (mDelegate != null) {
      mDelegate.searchBarDidQueryKeyword(this, mKeywordField.getText().toString());
    }
    if (mKeywordField != null) {
      BKView.resignFirstResponder(mKeywordField);
    }
  }

  public void setBlankView(View view) {
    mBlankView = view;
  }

  public void setClearButton(BKButton button) {
    mClearButton = button;
  }

  public void setDelegate(Delegate delegate) {
    mDelegate = delegate;
  }

  public void setKeyword(String keyword) {
    mKeywordField.setText(keyword);
  }

  /**
   * Replacing the field does not attach this view as its editor-action listener, so the search key
   * on a new field will not call search().
   */
  public void setKeywordField(EditText editText) {
    mKeywordField = editText;
  }

  public void setQueryIcon(ImageView icon) {
    mQueryIcon = icon;
  }

  public interface Delegate {
    void searchBarDidClearKeyword(BKSearchBarView searchBarView);
    void searchBarDidQueryKeyword(BKSearchBarView searchBarView, String keyword);
  }
}
