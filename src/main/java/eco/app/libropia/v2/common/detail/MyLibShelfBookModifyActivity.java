/*
 * Loads one book from the user's shelf, shows its details, lets the user edit its read state, own
 * state and personal rating, and can move it to another shelf. onCreate reads the intent extras
 * and, when bookType and bookIsbn are present, starts DataAsyncTask. If the detail request reports
 * success, setDataToWindow fills the views and ShelfDataAsyncTask then fetches the shelf list that
 * setBookBtn turns into a popup picker. Tapping a state image only changes readServiceNum or
 * haveServiceNum in memory; BookStateChangeDataAsyncTask sends them, and ShelfChangeDataAsyncTask
 * moves the book. Every task clears canDataLoad in onPreExecute and sets it again in
 * onPostExecute, and most click handlers return early while it is false.
 */
package eco.app.libropia.v2.common.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.common.detailevent.AddFavoriteAsyncTask;
import eco.app.libropia.v2.common.detailevent.BookDetailEvent;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.mylib.data.MyLibData;
import eco.app.libropia.v2.mylib.model.MyLibMenuVO;
import eco.app.libropia.v2.mylib.model.MyLibShelfBookDetailVO;
import kr.co.obrinex.common.image.ImageLoader;
import kr.co.obrinex.common.sliding_down.ActionItem;
import kr.co.obrinex.common.sliding_down.QuickAction;

import java.util.ArrayList;

public class MyLibShelfBookModifyActivity  extends AppCompatActivity {
	/**
	 * Null until DataAsyncTask gets a success result with content; the review, shelf, state,
	 * comment and favorite handlers return early while it is null.
	 */
	private MyLibShelfBookDetailVO bookDetail = null;
	/**
	 * Filled by ShelfDataAsyncTask, which appends entries rather than replacing the list; its
	 * order gives the popup item positions.
	 */
	private ArrayList<MyLibMenuVO> shelfList = new ArrayList<MyLibMenuVO>();
	/**
	 * Built by setBookBtn once the shelf list loads; stays null before that, which the btnBook
	 * handler checks.
	 */
	private QuickAction quickActionBook = null;
	private LinearLayout layoutProgress = null;
	private TextView textNoData = null;
	private Button btnBook = null;
	private LinearLayout layoutBookInfo = null;
	private TextView textFavoriteCount = null;
	private ImageView imageNotRead = null;
	private ImageView imageRead = null;
	private ImageView imageReading = null;
	private ImageView imageToRead = null;
	private ImageView imageNotHave = null;
	private ImageView imageHave = null;
	private ImageView imageWish = null;
	private ImageView imageBorrow = null;
	private ImageView imageLend = null;
	private RatingBar bookStarPointUser = null;
	/**
	 * Set only after a successful shelf move; close and back then return RESULT_OK to the caller.
	 */
	private boolean isShelfChanged = false;
	/**
	 * False while a server task runs, so taps cannot start a second request or change state in the
	 * middle of one.
	 */
	private boolean canDataLoad = true;
	/**
	 * Read-state code sent as readYn: "0" read, "1" reading, "2" to read, "3" not read, matching
	 * setReadCheckBox.
	 */
	private String readServiceNum = "0";
	/**
	 * Own-state code sent as ownYn: "0" have, "1" wish, "2" borrow, "3" lend, "4" not have,
	 * matching setHaveCheckBox.
	 */
	private String haveServiceNum = "0";
	/**
	 * Id of the shelf the book is on now; after a successful move it becomes the target id, so the
	 * next move starts from there.
	 */
	private String studyId = null;
	/**
	 * Taken from the intent; ShelfChangeDataAsyncTask overwrites it with the ISBN it was given.
	 */
	private String bookIsbn = null;

	/**
	 * When it equals "Y", every request switches to the service variant that also carries comCode
	 * and comKey.
	 */
	private String bookType = null;
	private String comcode = null;
	private String comKey = null;

	/**
	 * Adds one popup item per menu entry in list order, so a clicked position is also an index
	 * into the list. The selected entry is stored as btnBook's tag, which the shelf-change handler
	 * reads. Example: for entries [A, B] the button starts showing A with tag A, and tapping item
	 * 1 changes both to B.
	 */
	private void setBookBtn(final ArrayList<MyLibMenuVO> bookMenuList){		
		quickActionBook = new QuickAction(getApplicationContext());
		quickActionBook.setAnimStyle(3);
		for (int i=0; i<bookMenuList.size(); i++){
			ActionItem actItem = new ActionItem();
			actItem.setTitle(bookMenuList.get(i).getName());
			quickActionBook.addActionItem(actItem);
		}
		quickActionBook.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener(){
			@Override
			public void onItemClick(int position) {
				// A position of -1 or one past the end clears the tag, so a later shelf change
				// shows a message instead of sending. setBookBtn is only called with shelfList, so
				// this bound is the list's size.
				if (position == -1 || shelfList.size() <= position){
					btnBook.setTag(null);
				}else{				
					MyLibMenuVO selMenu = bookMenuList.get(position);
					
					btnBook.setText(selMenu.getName());
					btnBook.setTag(selMenu);
					quickActionBook.dismiss();
				}
			}
		});
		// The first entry is preselected so a shelf change can be sent without opening the popup;
		// an empty list leaves a blank label and a null tag.
		if (bookMenuList.size() > 0){
			btnBook.setText(bookMenuList.get(0).getName());
			btnBook.setTag(bookMenuList.get(0));
		}else{
			btnBook.setText("");
			btnBook.setTag(null);
		}
	}
	
	/**
	 * Each text field falls back to an empty string when the value is null or only whitespace;
	 * otherwise the value is shown without trimming.
	 */
	private void setDataToWindow(){
		if (bookDetail.getThumbnail() != null
			&& bookDetail.getThumbnail().trim().length() != 0){
			// A missing or blank thumbnail URL shows the bundled no-image drawable instead of
			// starting a load.
			ImageLoader.loadImage(bookDetail.getThumbnail(), (ImageView)findViewById(AppResources.id.imageBook));
		}else{
			((ImageView)findViewById(AppResources.id.imageBook)).setImageResource(AppResources.drawable.ebook_book_noimages);
		}
		if (bookDetail.getBookTitle() != null
			&& bookDetail.getBookTitle().trim().length() != 0){
			((TextView)findViewById(AppResources.id.textBookTitle)).setText(bookDetail.getBookTitle());
		}else{
			((TextView)findViewById(AppResources.id.textBookTitle)).setText("");
		}
		if (bookDetail.getBookAuthor() != null
			&& bookDetail.getBookAuthor().trim().length() != 0){
			((TextView)findViewById(AppResources.id.textBookAuthor)).setText(bookDetail.getBookAuthor());
		}else{
			((TextView)findViewById(AppResources.id.textBookAuthor)).setText("");
		}
		// The publisher is shown with a " | " separator in front of it; a missing publisher shows
		// nothing, including no separator.
		if (bookDetail.getBookPublisher() != null
			&& bookDetail.getBookPublisher().trim().length() != 0){
			((TextView)findViewById(AppResources.id.textPublisher)).setText(" | " + bookDetail.getBookPublisher());
		}else{
			((TextView)findViewById(AppResources.id.textPublisher)).setText("");
		}
		((RatingBar)findViewById(AppResources.id.bookStarPoint)).setRating(bookDetail.getStarPoint());
		
		if (bookDetail.getBookIsbn() != null
			&& bookDetail.getBookIsbn().trim().length() != 0){
			((TextView)findViewById(AppResources.id.textIsbn)).setText(bookDetail.getBookIsbn());
		}else{
			((TextView)findViewById(AppResources.id.textIsbn)).setText("");
		}
		
		// Counts go into labels as "(n)", defaulting to 0. Example: a review count of "12" gives
		// "리뷰(12)".
		if (bookDetail.getReviewCount() != null
			&& bookDetail.getReviewCount().trim().length() != 0){
			((Button)findViewById(AppResources.id.btnReviewCount)).setText("리뷰(" + bookDetail.getReviewCount() + ")");
		}else{
			((Button)findViewById(AppResources.id.btnReviewCount)).setText("리뷰(0)");
		}
		if (bookDetail.getReviewCount() != null
			&& bookDetail.getReviewCount().trim().length() != 0){
			((Button)findViewById(AppResources.id.btnReviewCount)).setText("리뷰(" + bookDetail.getReviewCount() + ")");
		}else{
			((Button)findViewById(AppResources.id.btnReviewCount)).setText("리뷰(0)");
		}
		if (bookDetail.getCommentCount() != null
			&& bookDetail.getCommentCount().trim().length() != 0){
			((Button)findViewById(AppResources.id.btnComment)).setText("댓글(" + bookDetail.getCommentCount() + ")");
		}else{
			((Button)findViewById(AppResources.id.btnComment)).setText("댓글(0)");
		}
		
		// A missing favorite count shows 0, the same as an explicit zero.
		if (bookDetail.getFavoriteCount() != null
			&& bookDetail.getFavoriteCount().trim().length() != 0){
			textFavoriteCount.setText("좋아요 : " + bookDetail.getFavoriteCount() + " 명");
		}else{
			textFavoriteCount.setText("좋아요 : 0 명");
		}
		
		// A blank or missing read state becomes "0", so such a book shows the read image as
		// selected.
		if (bookDetail.getReadYn() != null
				&& bookDetail.getReadYn().trim().length() != 0){
			readServiceNum = bookDetail.getReadYn();
		}else{
			readServiceNum = "0";
		}
		// Must run after readServiceNum is assigned, because it draws the selection from that
		// field.
		setReadCheckBox();

		if (bookDetail.getOwnYn() != null
				&& bookDetail.getOwnYn().trim().length() != 0){
			haveServiceNum = bookDetail.getOwnYn();
		}else{
			haveServiceNum = "0";
		}
		setHaveCheckBox();		
		
		// The user's own rating; whatever this bar holds when the state button is pressed is sent
		// as starPoint.
		bookStarPointUser.setRating(bookDetail.getStarPointUser());
	}
	
	/**
	 * Selects exactly one of the five own-state images for codes "0" to "4"; any other value, or
	 * null, leaves the current selection unchanged.
	 */
	private void setHaveCheckBox(){
		if (haveServiceNum == null)
			return;
		if (haveServiceNum.equals("0")){
			imageNotHave.setSelected(false);
			imageHave.setSelected(true);
			imageWish.setSelected(false);
			imageBorrow.setSelected(false);
			imageLend.setSelected(false);
		}else if (haveServiceNum.equals("1")){
			imageNotHave.setSelected(false);
			imageHave.setSelected(false);
			imageWish.setSelected(true);
			imageBorrow.setSelected(false);
			imageLend.setSelected(false);
		}else if (haveServiceNum.equals("2")){
			imageNotHave.setSelected(false);
			imageHave.setSelected(false);
			imageWish.setSelected(false);
			imageBorrow.setSelected(true);
			imageLend.setSelected(false);
		}else if (haveServiceNum.equals("3")){
			imageNotHave.setSelected(false);
			imageHave.setSelected(false);
			imageWish.setSelected(false);
			imageBorrow.setSelected(false);
			imageLend.setSelected(true);
		}else if (haveServiceNum.equals("4")){
			imageNotHave.setSelected(true);
			imageHave.setSelected(false);
			imageWish.setSelected(false);
			imageBorrow.setSelected(false);
			imageLend.setSelected(false);
		}		
	}
	
	/**
	 * Selects exactly one of the four read-state images for codes "0" to "3"; other values and
	 * null leave the selection as it was.
	 */
	private void setReadCheckBox(){
		if (readServiceNum == null)
			return;
		if (readServiceNum.equals("0")){
			imageNotRead.setSelected(false);
			imageRead.setSelected(true);
			imageReading.setSelected(false);
			imageToRead.setSelected(false);
		}else if (readServiceNum.equals("1")){
			imageNotRead.setSelected(false);
			imageRead.setSelected(false);
			imageReading.setSelected(true);
			imageToRead.setSelected(false);
		}else if (readServiceNum.equals("2")){
			imageNotRead.setSelected(false);
			imageRead.setSelected(false);
			imageReading.setSelected(false);
			imageToRead.setSelected(true);
		}else if (readServiceNum.equals("3")){
			imageNotRead.setSelected(true);
			imageRead.setSelected(false);
			imageReading.setSelected(false);
			imageToRead.setSelected(false);
		}		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.layout.mylib_shelf_book_modify);
		
		if (getIntent().hasExtra("bookType")){
			bookType = getIntent().getStringExtra("bookType");
		}
		if (getIntent().hasExtra("comcode")){
			comcode = getIntent().getStringExtra("comcode");
		}
		if (getIntent().hasExtra("comKey")){
			comKey = getIntent().getStringExtra("comKey");
		}
		
		if (getIntent().hasExtra("studyId")){
			studyId = getIntent().getStringExtra("studyId");
		}	
		if (getIntent().hasExtra("bookIsbn")){
			bookIsbn = getIntent().getStringExtra("bookIsbn");
		}
		
		// View lookups must follow setContentView, because they search the layout it inflates.
		layoutProgress = (LinearLayout)findViewById(AppResources.id.layoutProgress);
		textNoData = (TextView)findViewById(AppResources.id.textNoData);
		btnBook = (Button)findViewById(AppResources.id.btnBook);
		
		layoutBookInfo = (LinearLayout)findViewById(AppResources.id.layoutBookInfo);
		imageNotRead = (ImageView)findViewById(AppResources.id.imageNotRead);
		imageRead = (ImageView)findViewById(AppResources.id.imageRead);
		imageReading = (ImageView)findViewById(AppResources.id.imageReading);
		imageToRead = (ImageView)findViewById(AppResources.id.imageToRead);
		imageNotHave = (ImageView)findViewById(AppResources.id.imageNotHave);
		imageHave = (ImageView)findViewById(AppResources.id.imageHave);
		imageWish = (ImageView)findViewById(AppResources.id.imageWish);
		imageBorrow = (ImageView)findViewById(AppResources.id.imageBorrow);
		imageLend = (ImageView)findViewById(AppResources.id.imageLend);
		textFavoriteCount = (TextView)findViewById(AppResources.id.textFavoriteCount);
		bookStarPointUser = (RatingBar)findViewById(AppResources.id.bookStarPointUser);
		
		// All state images and buttons share the one listener, which dispatches on view id.
		// btnBook is not registered here; ShelfDataAsyncTask attaches it only after the shelf list
		// loads successfully.
		imageNotRead.setOnClickListener(onClick);
		imageRead.setOnClickListener(onClick);
		imageReading.setOnClickListener(onClick);
		imageToRead.setOnClickListener(onClick);
		imageNotHave.setOnClickListener(onClick);
		imageHave.setOnClickListener(onClick);
		imageWish.setOnClickListener(onClick);
		imageBorrow.setOnClickListener(onClick);
		imageLend.setOnClickListener(onClick);
		textFavoriteCount.setOnClickListener(onClick);
		((TextView)findViewById(AppResources.id.textTitle)).setText("관심도서");	
		
		findViewById(AppResources.id.btnComment).setOnClickListener(onClick);
		
		findViewById(AppResources.id.btnClose).setOnClickListener(onClick);
		findViewById(AppResources.id.btnChangeShelf).setOnClickListener(onClick);
		findViewById(AppResources.id.btnChangeState).setOnClickListener(onClick);
		findViewById(AppResources.id.btnReviewCount).setOnClickListener(onClick);
		findViewById(AppResources.id.btnKakao).setOnClickListener(onClick);
		findViewById(AppResources.id.btnKakaoTalk).setOnClickListener(onClick);
		findViewById(AppResources.id.btnFaceBook).setOnClickListener(onClick);
		
		// Without a book type or ISBN no request is made. bookDetail stays null, so the guarded
		// handlers do nothing. A missing studyId is not checked here; it is only reported when a
		// shelf or state change is tried.
		if (bookType == null || bookType.trim().length() == 0
				|| bookIsbn == null || bookIsbn.trim().length() == 0){
			textNoData.setText("책 정보를 찾을 수 없습니다.");
			layoutBookInfo.setVisibility(View.GONE);
			textNoData.setVisibility(View.VISIBLE);
			return;
		}
		
		// Starts the load chain: detail first, then the shelf list from its onPostExecute.
		new DataAsyncTask().execute();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isShelfChanged)
				setResult(Activity.RESULT_OK);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == AppResources.id.btnClose){
				if (isShelfChanged)
					setResult(Activity.RESULT_OK);
				finish();				
			}else if (v.getId() == AppResources.id.btnReviewCount){
				if (canDataLoad == false || bookDetail == null)
					return;
			
				if (bookIsbn == null || bookIsbn.trim().length() == 0)
				{
					LibropiaUtil.showMsgWindow(MyLibShelfBookModifyActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
					return;
				}

				// For type "Y" this passes "1" with the loaded book's ISBN and the intent's comKey
				// and comcode; otherwise it passes "0" with the intent ISBN and no codes.
				if("Y".equals(bookType))
					BookDetailEvent.goToReviewList(MyLibShelfBookModifyActivity.this, "1", bookDetail.getBookIsbn(), comKey, comcode);
				else
					BookDetailEvent.goToReviewList(MyLibShelfBookModifyActivity.this, "0", bookIsbn, null, null);
			}else if (v.getId() == AppResources.id.btnChangeShelf){
				if (canDataLoad == false || bookDetail == null)
					return;
			
				// The tag is null when shelves never loaded, when the list was empty, or after an
				// out-of-range popup click.
				if (btnBook.getTag() == null){
					LibropiaUtil.showMsgWindow(MyLibShelfBookModifyActivity.this, "알림", "책 정보를 찾을 수 없습니다.", "확인");
					return;
				}
				MyLibMenuVO selShelf = (MyLibMenuVO)btnBook.getTag(); 
				// The checks run in order: shelf key, then the selected entry's menu and parent
				// ids, then the ISBN. Only the first failure is shown. The parent id must be
				// present even though only the menu id is sent.
				if (studyId == null || studyId.trim().length() == 0){
					LibropiaUtil.showMsgWindow(MyLibShelfBookModifyActivity.this, "알림", "서재 키를 찾을 수 없습니다.", "확인");
					return;
				}else if (selShelf == null || selShelf.getMenuId() == null || selShelf.getParentsId() == null || selShelf.getMenuId().trim().isEmpty() || selShelf.getParentsId().trim().isEmpty()){
					LibropiaUtil.showMsgWindow(MyLibShelfBookModifyActivity.this, "알림", "책 정보를 찾을 수 없습니다.", "확인");
					return;
				}else if (bookDetail.getBookIsbn() == null || bookDetail.getBookIsbn().trim().isEmpty()){
					LibropiaUtil.showMsgWindow(MyLibShelfBookModifyActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
					return;
				}
				(new ShelfChangeDataAsyncTask()).execute(selShelf.getMenuId(), bookDetail.getBookIsbn());
			}else if (v.getId() == AppResources.id.btnChangeState){
				if (canDataLoad == false || bookDetail == null)
					return;
			
				if (studyId == null || studyId.trim().isEmpty()){
					LibropiaUtil.showMsgWindow(MyLibShelfBookModifyActivity.this, "알림", "서재 키를 찾을 수 없습니다.", "확인");
					return;
				}else if (bookDetail.getBookIsbn() == null || bookDetail.getBookIsbn().trim().isEmpty()){
					LibropiaUtil.showMsgWindow(MyLibShelfBookModifyActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
					return;
				}
				(new BookStateChangeDataAsyncTask()).execute(bookDetail.getBookIsbn());
			}else if (v.getId() == AppResources.id.btnComment){
				if (canDataLoad == false || bookDetail == null)
					return;
				
				// Unlike the review handler, this takes comkey and comcode from bookDetail, not
				// from the intent fields.
				if("Y".equals(bookType))
					BookDetailEvent.goToComment(MyLibShelfBookModifyActivity.this, "1", bookDetail.getThumbnail(), bookDetail.getBookTitle(), bookDetail.getBookAuthor(), bookDetail.getBookIsbn(), bookDetail.getComkey(), bookDetail.getComcode());
				else
					BookDetailEvent.goToComment(MyLibShelfBookModifyActivity.this, "0", bookDetail.getThumbnail(), bookDetail.getBookTitle(), bookDetail.getBookAuthor(), bookDetail.getBookIsbn(), null, null);
			}else if (v.getId() == AppResources.id.textFavoriteCount){
				if (canDataLoad == false || bookDetail == null)
					return;
				
				if (bookDetail.getBookIsbn() == null || bookDetail.getBookIsbn().trim().isEmpty()){
					LibropiaUtil.showMsgWindow(MyLibShelfBookModifyActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
					return;
				}
				
				// Type "Y" also passes comcode and comKey; the task gets the progress layout and
				// the count label to work with.
				if("Y".equals(bookType))
					(new AddFavoriteAsyncTask(MyLibShelfBookModifyActivity.this, layoutProgress, textFavoriteCount)).execute(bookDetail.getBookIsbn(), comcode, comKey);
				else
					(new AddFavoriteAsyncTask(MyLibShelfBookModifyActivity.this, layoutProgress, textFavoriteCount)).execute(bookDetail.getBookIsbn());
			}else if (v.getId() == AppResources.id.btnBook){
				if (canDataLoad == false)
					return;
			
				// Shows the shelf popup anchored to the tapped button.
				if (quickActionBook != null)
					quickActionBook.show(v);
			}else if (v.getId() == AppResources.id.imageNotRead){
				if (canDataLoad == false)
					return;
			
				// Image taps only set the code and redraw the selection; nothing is saved until
				// btnChangeState is pressed.
				readServiceNum = "3";
				setReadCheckBox();
			}else if (v.getId() == AppResources.id.imageRead){
				if (canDataLoad == false)
					return;
			
				readServiceNum = "0";
				setReadCheckBox();
			}else if (v.getId() == AppResources.id.imageReading){
				if (canDataLoad == false)
					return;
			
				readServiceNum = "1";
				setReadCheckBox();
			}else if (v.getId() == AppResources.id.imageToRead){
				if (canDataLoad == false)
					return;
			
				readServiceNum = "2";
				setReadCheckBox();
			}else if (v.getId() == AppResources.id.imageNotHave){
				if (canDataLoad == false)
					return;
			
				// The not-have image maps to code "4", while "0" is used for have.
				haveServiceNum = "4";
				setHaveCheckBox();
			}else if (v.getId() == AppResources.id.imageHave){
				if (canDataLoad == false)
					return;
			
				haveServiceNum = "0";
				setHaveCheckBox();
			}else if (v.getId() == AppResources.id.imageWish){
				if (canDataLoad == false)
					return;
			
				haveServiceNum = "1";
				setHaveCheckBox();
			}else if (v.getId() == AppResources.id.imageBorrow){
				if (canDataLoad == false)
					return;
			
				haveServiceNum = "2";
				setHaveCheckBox();
			}else if (v.getId() == AppResources.id.imageLend){
				if (canDataLoad == false)
					return;
			
				haveServiceNum = "3";
				setHaveCheckBox();				
			}else if (v.getId() == AppResources.id.btnKakao){
				if (canDataLoad == false)
					return;
			
				// The two share handlers pass bookDetail's thumbnail, title, author, publisher and
				// ISBN.
				BookDetailEvent.goToKakaoStrory(MyLibShelfBookModifyActivity.this, bookDetail.getThumbnail(),
						bookDetail.getBookTitle(), bookDetail.getBookAuthor(), bookDetail.getBookPublisher(), bookDetail.getBookIsbn());
			}else if (v.getId() == AppResources.id.btnKakaoTalk){
				if (canDataLoad == false)
					return;
			
				BookDetailEvent.goToKakaoTalk(MyLibShelfBookModifyActivity.this, bookDetail.getThumbnail(),
						bookDetail.getBookTitle(), bookDetail.getBookAuthor(), bookDetail.getBookPublisher(), bookDetail.getBookIsbn());
			}else if (v.getId() == AppResources.id.btnFaceBook){
				if (canDataLoad == false)
					return;
			}
		}
	};
	
	// 도서 수정
	private class BookStateChangeDataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>{
		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		/**
		 * Takes exactly one parameter, the ISBN; any other count returns null, and onPostExecute
		 * then shows the communication-failure message.
		 */
		@Override
		protected LibropiaDataVO doInBackground(String... params) {
            if (params.length != 1){
            	return null;
            }
            String txtBookIsbn = params[0];
            		
			StringBuffer strbodyUrl = new StringBuffer();
			// The request is the base URL string followed by appended query pairs; the service
			// name depends on bookType.
			strbodyUrl.append(getResources().getString(AppResources.string.url_libropia_web));
			if(bookType != null && bookType.equals("Y"))
			{
				strbodyUrl.append("serviceName=MB_03_01_23_SERVICE");
				strbodyUrl.append("&comCode="+comcode);
				strbodyUrl.append("&comKey="+comKey);
			}else
				strbodyUrl.append("serviceName=MB_03_01_22_SERVICE");
				
			// The user id comes from LibropiaUtil and is sent with encryptFromId=Y.
			strbodyUrl.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
			strbodyUrl.append("&encryptFromId="+"Y");
			strbodyUrl.append("&studyId=" + studyId);
			strbodyUrl.append("&bookIsbn=" + txtBookIsbn);
			strbodyUrl.append("&readYn=" + readServiceNum);
			strbodyUrl.append("&ownYn=" + haveServiceNum);
			strbodyUrl.append("&showYn="+"Y");
			// The float rating is appended as text. Example: 3.5 stars gives "&starPoint=3.5".
			strbodyUrl.append("&starPoint=" + bookStarPointUser.getRating());
			
			return LibropiaData.getSimpleJsonResult(strbodyUrl.toString());
		}

		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			// A cancelled task returns early and leaves the progress view showing and canDataLoad
			// false, as onPreExecute set them.
			if (isCancelled()){
				return;
			}
			
			layoutProgress.setVisibility(View.GONE);
			canDataLoad = true;
			// There are three outcomes: result code "Y" shows a confirmation, another code shows
			// the server's message or a default, and a null or failed network result shows the
			// communication message.
			if (result != null && result.isNextwrokSuccess() == true){
				if (result.getResultCode() != null && result.getResultCode().equals("Y")){
					LibropiaUtil.showMsgWindow(MyLibShelfBookModifyActivity.this, "알림", "변경 되었습니다.", "확인");
				}else{
					String msg = "오류입니다.";
					if (result.getResultMsg() != null && result.getResultMsg().length() != 0){
						msg = result.getResultMsg();
					}
					LibropiaUtil.showMsgWindow(MyLibShelfBookModifyActivity.this, "알림", msg, "확인");
				}
			}else{
				LibropiaUtil.showMsgWindow(MyLibShelfBookModifyActivity.this, "알림", 
						getResources().getString(AppResources.string.msg_can_not_communication), "확인");
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Clears canDataLoad before the request so the guarded handlers ignore taps until
			// onPostExecute runs.
			canDataLoad = false;
			layoutProgress.setVisibility(View.VISIBLE);
		}
	}
	
	// 재분류
	private class ShelfChangeDataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>{
		/**
		 * Holds the target shelf id so that onPostExecute can adopt it as studyId after a success.
		 */
		private String toChangeStudy = null;
		
		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected LibropiaDataVO doInBackground(String... params) {
            // Expects exactly two parameters, target shelf id and ISBN; any other count returns
            // null.
            if (params.length != 2){
            	return null;
            }
            toChangeStudy = params[0];
            bookIsbn = params[1];
            		
			StringBuffer strbodyUrl = new StringBuffer();
			strbodyUrl.append(getResources().getString(AppResources.string.url_libropia_web));
			if(bookType != null && bookType.equals("Y"))
			{
				strbodyUrl.append("serviceName=MB_03_01_17_SERVICE");
				strbodyUrl.append("&comCode="+comcode);
				strbodyUrl.append("&comKey="+comKey);
			}else
				strbodyUrl.append("serviceName=MB_03_01_16_SERVICE");
			
			// The move is described by the current shelf id and the target id; no user id is sent
			// with it.
			strbodyUrl.append("&originalStudyId=" + studyId);
			strbodyUrl.append("&changeStudyId=" + toChangeStudy);
			strbodyUrl.append("&bookIsbn=" + bookIsbn);
			strbodyUrl.append("&deviceType="+ getResources().getString(AppResources.string.device_type));
			
			return LibropiaData.getSimpleJsonResult(strbodyUrl.toString());
		}

		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			if (isCancelled()){
				return;
			}
			
			layoutProgress.setVisibility(View.GONE);
			canDataLoad = true;
			if (result != null && result.isNextwrokSuccess() == true){
				if (result.getResultCode() != null && result.getResultCode().equals("Y")){
					// Adopting the target keeps the next move's originalStudyId correct, and
					// isShelfChanged makes close or back report RESULT_OK.
					studyId = toChangeStudy;
					isShelfChanged = true;
					LibropiaUtil.showMsgWindow(MyLibShelfBookModifyActivity.this, "알림", "변경 되었습니다.", "확인");
				}else{
					String msg = "오류입니다.";
					if (result.getResultMsg() != null && result.getResultMsg().length() != 0){
						msg = result.getResultMsg();
					}
					LibropiaUtil.showMsgWindow(MyLibShelfBookModifyActivity.this, "알림", msg, "확인");
				}
			}else{
				LibropiaUtil.showMsgWindow(MyLibShelfBookModifyActivity.this, "알림", 
						getResources().getString(AppResources.string.msg_can_not_communication), "확인");
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			canDataLoad = false;
			layoutProgress.setVisibility(View.VISIBLE);
		}
	}
	
	// 책장 메뉴
	private class ShelfDataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>{
		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected LibropiaDataVO doInBackground(String... params) {
			// The shelf list is requested for the user id alone; no shelf or book is sent.
			StringBuffer strbodyUrl = new StringBuffer();
			strbodyUrl.append(getResources().getString(AppResources.string.url_libropia_web));
			strbodyUrl.append("serviceName=MB_03_01_24_SERVICE");
			strbodyUrl.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
			strbodyUrl.append("&encryptFromId="+"Y");
			strbodyUrl.append("&deviceType="+ getResources().getString(AppResources.string.device_type));

			return MyLibData.getShelfList(strbodyUrl.toString());
		}

		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			if (isCancelled()){
				return;
			}
			
			// Entries are appended before the result code is checked, so shelfList can gain
			// entries even on the error branches below.
			if (result != null && result.getContent() != null){
				ArrayList<MyLibMenuVO> dataList = (ArrayList<MyLibMenuVO>)result.getContent();
				for (int i=0; i<dataList.size(); i++){
					MyLibMenuVO myLibMenuVO = dataList.get(i);
					shelfList.add(myLibMenuVO);
				}
			}
			
			layoutProgress.setVisibility(View.GONE);
			canDataLoad = true;
			if (result != null && result.isNextwrokSuccess() == true){
				if (result.getResultCode() != null && result.getResultCode().equals("Y")){
					// The picker is wired only on success; on failure the listener is removed, so
					// the button shows a no-data label and ignores taps.
					btnBook.setOnClickListener(onClick);
					setBookBtn(shelfList);
				}else{
					String msg = "오류입니다.";
					if (result.getResultMsg() != null && result.getResultMsg().length() != 0){
						msg = result.getResultMsg();
					}
					btnBook.setText("데이터가 없습니다.");
					btnBook.setOnClickListener(null);
					LibropiaUtil.showMsgWindow(MyLibShelfBookModifyActivity.this, "알림", msg, "확인");
				}
			}else{
				btnBook.setText("데이터가 없습니다.");
				btnBook.setOnClickListener(null);
				LibropiaUtil.showMsgWindow(MyLibShelfBookModifyActivity.this, "알림", 
						getResources().getString(AppResources.string.msg_can_not_communication), "확인");
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			canDataLoad = false;
			layoutProgress.setVisibility(View.VISIBLE);
		}
	}
	
	// 책 상세 데이터
	private class DataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>{
		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected LibropiaDataVO doInBackground(String... params) {
			// Requests the detail of the book at bookIsbn on shelf studyId, with the same "Y"
			// service switch as the other tasks.
			StringBuffer strbodyUrl = new StringBuffer();
			strbodyUrl.append(getResources().getString(AppResources.string.url_libropia_web));
			if(bookType != null && bookType.equals("Y"))
			{
				strbodyUrl.append("serviceName=MB_03_01_20_SERVICE");
				strbodyUrl.append("&comCode="+comcode);
				strbodyUrl.append("&comKey="+comKey);
			}else
				strbodyUrl.append("serviceName=MB_03_01_19_SERVICE");

			strbodyUrl.append("&studyId=" + studyId);
			strbodyUrl.append("&bookIsbn=" + bookIsbn);
			
			return MyLibData.getShelfBookDetail(strbodyUrl.toString());
		}

		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			if (isCancelled()){
				return;
			}
			
			layoutProgress.setVisibility(View.GONE);
			canDataLoad = true;
			// Network failure and a non-"Y" result code both hide the book info and show a
			// message; only the "Y" branch goes on to load shelves.
			if (result != null && result.isNextwrokSuccess() == true){
				if (result.getResultCode() != null && result.getResultCode().equals("Y")){
					// A success without content still shows the no-data message, but the shelf
					// list is fetched anyway.
					if(result.getContent() != null)
					{
						bookDetail = (MyLibShelfBookDetailVO)result.getContent();
								
						if (bookDetail != null){
							setDataToWindow();
						}else{
							textNoData.setText("데이터가 없습니다.");
							layoutBookInfo.setVisibility(View.GONE);
							textNoData.setVisibility(View.VISIBLE);
						}
					}else{
						textNoData.setText("데이터가 없습니다.");
						layoutBookInfo.setVisibility(View.GONE);
						textNoData.setVisibility(View.VISIBLE);
					}
					// Started from onPostExecute after canDataLoad was reset, so the two requests
					// never overlap; the shelf task clears the flag again.
					new ShelfDataAsyncTask().execute();
				}else{
					String msg = "오류입니다.";
					if (result.getResultMsg() != null && result.getResultMsg().length() != 0){
						msg = result.getResultMsg();
					}
					
					textNoData.setText(msg);
					layoutBookInfo.setVisibility(View.GONE);
					textNoData.setVisibility(View.VISIBLE);
				}
			}else{
				layoutBookInfo.setVisibility(View.GONE);
				textNoData.setVisibility(View.VISIBLE);
				textNoData.setText(getResources().getString(AppResources.string.msg_can_not_communication));
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the progress layout for the first load; the book info stays visible until a
			// failure hides it.
			canDataLoad = false;
			layoutProgress.setVisibility(View.VISIBLE);
		}
	}
}
