/*
 * A themed search panel with four tabs: in-book results in a list, and three other categories that
 * share one web view. Its subviews are either built in code in onCreateView, when there are no XML
 * attributes, or found by tag in onInflateView. After that, initSubviews localizes the labels and
 * shows the pane for mCategory. The result list gets rows and heights from the outside DataSource
 * and Delegate. Tab taps, close taps and taps outside the content also go to the Delegate. A tab's
 * index into CATEGORIES is its position in the tab menu's button list, so the two orders must
 * match.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSearchBarView;
import net.jalsavo.papyrus.basekit.BKSearchResultListView;
import net.jalsavo.papyrus.basekit.BKTabMenuView;
import net.jalsavo.papyrus.basekit.BKTableView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKWebView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

/**
 * 도서 내용 검색 및 사전, 구글, 유투브 검색을 위한 화면
 *
 * <p></p>
 *
 * 나가는 링크 관련 PapyrusLinkPolicy 를 사용하지 않음
 */
public class PapyrusSearchView extends BKView implements BKTabMenuView.Delegate,
        BKSearchResultListView.DataSource, BKSearchResultListView.Delegate {

    /**
	 * Mode buttons in the SBML file are arranged in the following order:
	 * <ul>
	 * 	<li>Book(본문 검색), Dictionary(사전), Google, Youtube</li>
	 * </ul>
	 */
    private static final String[] CATEGORIES = new String[] { "Book", "Dictionary", "Google", "YouTube" };

    /**
	 * Content view
	 */
    private BKView mContentView;
    /**
	 * Titlebar view
	 */
    private BKView mTitleBar;
    /**
	 * Search bar view
	 */
    private BKSearchBarView mSearchBar;
    /**
	 * Close button
	 */
    private BKButton mCloseButton;
    /**
	 * Result list view
	 */
    private BKSearchResultListView mResultList;
    /**
	 * WebView
	 */
    private BKWebView mWebView;
    /**
	 * Tab menu view
	 */
    private BKTabMenuView mTabMenu;    
    /**
	 * Current category (default value: Book)
	 */    
    private String mCategory;
    
    /**
     * Used without a null check whenever the result list asks for a row count or cells, so it must
     * be set before the list loads.
     */
    private DataSource mDataSource;
    /**
     * Used without a null check for close requests, tab changes, row heights and row selection.
     */
    private Delegate mDelegate;
    
    /**
     * The theme name last passed to setTheme, which setOrientation hands to applyTheme again.
     */
    private String mTheme;
    private PapyrusBook.Orientation mOrientation;

    /**
     * Receives close requests from the close button or from a tap outside the content view. Also
     * receives tab switches and row selections, and gives the height of each result row.
     */
    public interface Delegate {
        void searchViewDidRequestToClose(PapyrusSearchView searchView);
        void searchViewDidSelectSearchResultAtIndex(PapyrusSearchView searchView, int index);
        void searchViewDidTabForCategory(PapyrusSearchView searchView, String category);
        float searchViewGetSearchResultHeightForRowAtIndex(PapyrusSearchView searchView, int index);
    }

    /**
     * Supplies the result rows, because the view keeps no results of its own.
     */
    public interface DataSource {
        int getNumberOfSearchResultsInSearchView(PapyrusSearchView searchView);
        View searchViewGetCellForSearchResultAtIndex(PapyrusSearchView searchView, int index);
    }

    public PapyrusSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PapyrusSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusSearchView(Context context) {
        super(context);
    }

	@Override
	protected void initAttributes() {
		super.initAttributes();

		// The starting category must equal one of the CATEGORIES strings, because updateTabViews
		// changes nothing for any other value.
		mCategory = "Book";
	}

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // 탭메뉴 버튼에 다국어 처리
        BKButton bookButton = mTabMenu.getButtons().get(0);
        // Buttons 0 to 3 follow the CATEGORIES order. Each font is looked up under SearchView and
        // MenuButton, and the button's current font is passed along.
        bookButton.setTitle(BaseKit.getLocalizedString(R.string.label_search, "본문"), 0);
        bookButton.setTitleFont(BKResources.getLocalizedFont("SearchView", "MenuButton", bookButton.getTitleFont()));

        BKButton dicButton = mTabMenu.getButtons().get(1);
        dicButton.setTitle(BaseKit.getLocalizedString(R.string.label_define, "사전"), 0);
        dicButton.setTitleFont(BKResources.getLocalizedFont("SearchView", "MenuButton", dicButton.getTitleFont()));

        BKButton googleButton = mTabMenu.getButtons().get(2);
        googleButton.setTitle(BaseKit.getLocalizedString(R.string.label_google, "구글"), 0);
        googleButton.setTitleFont(BKResources.getLocalizedFont("SearchView", "MenuButton", googleButton.getTitleFont()));

        BKButton youtubeButton = mTabMenu.getButtons().get(3);
        youtubeButton.setTitle(BaseKit.getLocalizedString(R.string.label_youtube, "유튜브"), 0);
        youtubeButton.setTitleFont(BKResources.getLocalizedFont("SearchView", "MenuButton", youtubeButton.getTitleFont()));

        // 닫기 버튼에 다국어 처리
        mCloseButton.setTitle(BaseKit.getLocalizedString(R.string.label_close, "닫기"), 0);
        mCloseButton.setTitleFont(BKResources.getLocalizedFont("SearchView", "CloseButton", mCloseButton.getTitleFont()));

        mSearchBar.getKeywordField().setHint(BaseKit.getLocalizedString(R.string.msg_search_002 , "검색어를 입력해 주세요.") );

        // The web pane is shared by the Dictionary, Google and YouTube tabs.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {            
            @Override
            public void onPageFinished(WebView view, String url) {
                // The field mWebView is passed instead of the callback's WebView argument, so
                // subclasses get the BKWebView type.
                webViewDidFinishedLoad(mWebView, url);
            }
        });

        // Runs after all subviews exist, so the selected tab and the visible pane match mCategory
        // from the start.
        this.updateTabViews();
    }

    @Override
    public boolean becomeFirstResponder() {
        // Focus requests go to the search bar, so this view's focus state follows the search
        // bar's.
        return mSearchBar.becomeFirstResponder();
    }
    
    @Override
    public boolean resignFirstResponder() {
        return mSearchBar.resignFirstResponder();
    }

    /*
     * **************************************************************************************************************
     * Inflate and apply theme
     * **************************************************************************************************************
     */

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // Without attributes, every subview is built here. With attributes nothing is created, and
        // the fields stay unset until onInflateView looks them up by tag.
        if (attrs == null) {
            mContentView = new BKView(this.getContext());
            mTitleBar = new BKView(this.getContext());
            mSearchBar = new BKSearchBarView(this.getContext());
            mCloseButton = new BKButton(this.getContext());
            mResultList = new BKSearchResultListView(this.getContext());
            mWebView = new BKWebView(this.getContext());
            mTabMenu = new BKTabMenuView(this.getContext());
            mSearchBar.setKeywordField(new EditText(this.getContext()));
            mSearchBar.setQueryIcon(new ImageView(this.getContext()));
            mSearchBar.setClearButton(new BKButton(this.getContext()));
            mSearchBar.setBlankView(new View(this.getContext()));
            ArrayList<BKButton> tabButtons = new ArrayList<BKButton>();
            // One button for each of the four CATEGORIES entries.
            for (int i = 0; i < 4; i++) {
                tabButtons.add(new BKButton(this.getContext()));
            }
            mTabMenu.setButtons(tabButtons);
            // Makes tab taps arrive in tabMenuViewDidSelectMenuAtIndex.
            mTabMenu.setDelegate(this);
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        // Each lookup names the expected class along with the tag used in the layout.
        mContentView = (BKView) findViewWithTag("contentView", BKView.class);
        mTitleBar = (BKView) findViewWithTag("titleBar", BKView.class);

        mSearchBar = (BKSearchBarView) findViewWithTag("searchBar", BKSearchBarView.class);
        mCloseButton = (BKButton) findViewWithTag("closeButton", BKButton.class);

        mResultList = (BKSearchResultListView) findViewWithTag("resultList", BKSearchResultListView.class);

        mWebView = (BKWebView) findViewWithTag("webView", BKWebView.class);

        mTabMenu = (BKTabMenuView) findViewWithTag("tabMenu", BKTabMenuView.class);

        mSearchBar.setKeywordField((EditText) mSearchBar.findViewWithTag("keywordField", EditText.class));
        mSearchBar.setQueryIcon((ImageView) mSearchBar.findViewWithTag("queryIcon", ImageView.class));
        mSearchBar.setClearButton((BKButton) mSearchBar.findViewWithTag("clearButton", BKButton.class));
        // The clear button calls the search bar's clearButtonPressed by name, so renaming that
        // method breaks the button.
        mSearchBar.getClearButton().addTargetWithAction(mSearchBar, "clearButtonPressed");
        mSearchBar.setBlankView(mSearchBar.findViewWithTag("blankView", View.class));

        // Sets up a chain of three: the table asks mResultList, mResultList asks this view, and
        // this view asks mDataSource and mDelegate.
        mResultList.setResultTable((BKTableView) mResultList.findViewWithTag("resultTable", BKTableView.class));
        mResultList.getResultTable().setDelegate(mResultList);
        mResultList.getResultTable().setDataSource(mResultList);
        mResultList.setDelegate(this);
        mResultList.setDataSource(this);

        // Buttons are added in CATEGORIES order. Each one reports to the tab menu, and the menu
        // gives back the index of the tapped button.
        ArrayList<BKButton> buttons = new ArrayList<BKButton>();
        buttons.add((BKButton) mTabMenu.findViewWithTag("bookButton", BKButton.class));
        buttons.get(0).addTargetWithAction(mTabMenu, "menuButtonPressed");
        buttons.add((BKButton) mTabMenu.findViewWithTag("dictionaryButton", BKButton.class));
        buttons.get(1).addTargetWithAction(mTabMenu, "menuButtonPressed");
        buttons.add((BKButton) mTabMenu.findViewWithTag("googleButton", BKButton.class));
        buttons.get(2).addTargetWithAction(mTabMenu, "menuButtonPressed");
        buttons.add((BKButton) mTabMenu.findViewWithTag("youtubeButton", BKButton.class));
        buttons.get(3).addTargetWithAction(mTabMenu, "menuButtonPressed");

        mTabMenu.setButtons(buttons);
        mTabMenu.setDelegate(this);

        // The method is named as a string, so it must keep its name and signature.
        mCloseButton.addTargetWithAction(this, "closeButtonPressed");
    }

    protected void applyTheme(String name, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        // The title bar and the tab menu use the same menu color slot, so they look like one strip
        // above the content.
        mContentView.setBackgroundColor(themeData.getMenuColorForTheme(0, name));
        mTitleBar.setBackgroundColor(themeData.getMenuColorForTheme(1, name));
        mTabMenu.setBackgroundColor(themeData.getMenuColorForTheme(1, name));

        mSearchBar.getKeywordField().setTextColor(themeData.getLabelColorForTheme(2, name));

        String imageName;
        Drawable image;
        // Both icons are looked up by file name in the BookView group of the theme.
        imageName = "bookview_titlebar_btn_search.png";
        image = themeData.getImageNamed(imageName, name, "BookView");
        mSearchBar.getQueryIcon().setImageDrawable(image);

        imageName = "bookview_searchbar_btn_clear.png";
        image = themeData.getImageNamed(imageName, name, "BookView");
        mSearchBar.getClearButton().setImageDrawable(image, 0);

        for (View view : mTabMenu.getButtons()) {
            BKButton button = (BKButton) view;
            button.setTitleColor(themeData.getLabelColorForTheme(2, name), 0);
            // Each tab button gets its own separator image, because the image height comes from
            // that button's current height.
            button.setBackgroundDrawable(this.getSelectedImageForModeButton(button), 4);
        }

        mCloseButton.setTitleColor(themeData.getLabelColorForTheme(2, name), 0);

        // Reloads the rows so that cells are rebuilt after the colors change.
        mResultList.reloadData();
    }
    
    /**
     * Empty hook that runs after any page in the web view finishes loading. Subclasses override
     * it.
     */
    protected void webViewDidFinishedLoad(BKWebView webView, String url) {
        // To override..
    }

    protected Drawable getSelectedImageForModeButton(BKButton button) {
        Drawable image = null;

        BKView buttonView = new BKView(this.getContext(), new Rect(0, 0, 0, 0));
        BKView lineView = new BKView(this.getContext(), new Rect(0, 0, 0, 0));

        float buttonViewWidth = DisplayUtils.DP2PX(1);
        float buttonViewHeight = button.getBounds().height;
        buttonView.setFrame(new Rect(0, 0, buttonViewWidth, buttonViewHeight));
        buttonView.setBackgroundColor(Color.TRANSPARENT);

        float y = button.getBounds().height - (DisplayUtils.DP2PX(2));
        float width = DisplayUtils.DP2PX(1);
        float height = DisplayUtils.DP2PX(2);
        lineView.setFrame(new Rect(0, y, width, height));
        lineView.setBackgroundColor(Color.argb(255, 115, 115, 115));
        buttonView.addView(lineView);

        image = ImageUtils.getImageWithView(buttonView);

        return image;
    }

    /*
     * **************************************************************************************************************
     * Properties
     * **************************************************************************************************************
     */

    // Menu category

    public void setCategory(String category) {
        // Expects one of the CATEGORIES strings. Unlike a tab tap, this does not notify the
        // delegate.
        mCategory = category;
        this.updateTabViews();
    }
    public String getCategory() {
        return mCategory;
    }

    // Content view

    public void setContentView(BKView contentView) {
        mContentView = contentView;
    }
    public View getContentView() {
        return mContentView;
    }

    // Titlebar

    public void setTitleBar(BKView titleBar) {
        mTitleBar = titleBar;
    }
    public View getTitleBar() {
        return mTitleBar;
    }

    /**
     * This setter and the others here only replace the field. The delegate and target setup from
     * onInflateView is not applied to the new view.
     */
    public void setSearchBar(BKSearchBarView searchBar) {
        mSearchBar = searchBar;
    }
    public BKSearchBarView getSearchBar() {
        return mSearchBar;
    }

    public void setCloseButton(BKButton closeButton) {
        mCloseButton = closeButton;
    }
    public BKButton getCloseButton() {
        return mCloseButton;
    }

    // Result text list

    public void setResultList(BKSearchResultListView resultList) {
        mResultList = resultList;
    }
    public BKSearchResultListView getResultList() {
        return mResultList;
    }

    // Web view

    public void setWebView(BKWebView webView) {
        mWebView = webView;
    }
    public BKWebView getWebView() {
        return mWebView;
    }

    // Tab menu

    public void setTabMenu(BKTabMenuView tabMenu) {
        mTabMenu = tabMenu;
    }
    public BKTabMenuView getTabMenu() {
        return mTabMenu;
    }	

    /*
     * **************************************************************************************************************
     * Etc. operation
     * **************************************************************************************************************
     */
    
    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }
    
    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }
    
    // Theme and Orientation changing

    public void setTheme(String theme) {
        mTheme = theme;
        // Uses the orientation that was stored last.
        this.applyTheme(mTheme, mOrientation);
        mResultList.reloadData();
    }

    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        // Reapplies the theme with the theme name that was stored last.
        this.applyTheme(mTheme, mOrientation);
    }

    // Button Action

    public void closeButtonPressed(View button) {
        // Only asks the delegate to close. The view does not hide or remove itself.
        mDelegate.searchViewDidRequestToClose(this);
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        if (event.getPointerCount() > 0) {
            // Converts the touch into the content view's coordinates and tests it against the
            // content view's own bounds. For example, a tap that lands at x -20 is outside, so it
            // counts as a close request.
            Point location = BKView.getLocationInView(event, mContentView);
            if (!BKView.getBounds(mContentView).contains(location)) {
                mDelegate.searchViewDidRequestToClose(this);
            }
        }
    }

    protected void updateTabViews() {
        // Book shows the list and hides the web view. The other three categories differ only in
        // which tab is selected. mCategory must not be null.
        if (mCategory.equals(CATEGORIES[0])) {
            mResultList.setHidden(false);
            mWebView.setHidden(true);
            mTabMenu.selectMenuAtIndex(0);
        }
        else if (mCategory.equals(CATEGORIES[1])) {
            mResultList.setHidden(true);
            mWebView.setHidden(false);
            mTabMenu.selectMenuAtIndex(1);
        }
        else if (mCategory.equals(CATEGORIES[2])) {
            mResultList.setHidden(true);
            mWebView.setHidden(false);
            mTabMenu.selectMenuAtIndex(2);
        }
        else if (mCategory.equals(CATEGORIES[3])) {
            mResultList.setHidden(true);
            mWebView.setHidden(false);
            mTabMenu.selectMenuAtIndex(3);
        }
    }


    /*
     * **************************************************************************************************************
     * BKSearchResultListView.Delegate / DataSource interface
     * **************************************************************************************************************
     */

    @Override
    public int getNumberOfResultsInSearchResultListView(BKSearchResultListView resultListView) {
        // The count comes straight from the data source. Nothing is cached here.
        return mDataSource.getNumberOfSearchResultsInSearchView(this);
    }

    @Override
    public View searchResultListViewGetCellForResultAtIndex(BKSearchResultListView resultListView,
            int index) {
        
        return mDataSource.searchViewGetCellForSearchResultAtIndex(this, index);
    }

    @Override
    public float searchViewGetSearchResultHeightForRowAtIndex(
            BKSearchResultListView searchResultListView, int index) {
        
        // Row heights come from the delegate, not from the data source.
        return mDelegate.searchViewGetSearchResultHeightForRowAtIndex(this, index);
    }

    @Override
    public void searchViewDidSelectSearchResultAtIndex(
            BKSearchResultListView searchResultListView, int index) {
        
        mDelegate.searchViewDidSelectSearchResultAtIndex(this, index);
    }

    
    /*
     * **************************************************************************************************************
     * BKTabMenuView.Delegate interface
     * **************************************************************************************************************
     */

    @Override
    public void tabMenuViewDidSelectMenuAtIndex(BKTabMenuView tabMenu, int index) {
        // The index must be 0 to 3. Anything else throws before any state changes.
        String category = CATEGORIES[index];

        // A new string with the same text. Categories are always compared with equals, so this
        // copy gives the same results.
        mCategory = new String(category);

        // The panes are switched before the delegate hears of the change, so getCategory and the
        // visible pane are already up to date in its callback.
        this.updateTabViews();

        mDelegate.searchViewDidTabForCategory(this, category);
    }

}
