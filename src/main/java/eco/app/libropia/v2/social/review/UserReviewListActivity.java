/*
 * Shows a paged list of reviews for one book and lets the signed-in user add a review or delete
 * their own. onCreate reads the book identifiers from the launching Intent and starts
 * DataAsyncTask, which builds a request URL, fetches one page through SocialData, appends it to
 * listData and binds ListArrayAdapter the first time. The adapter's getView asks for the next page
 * when the last loaded row is drawn. canDataLoad is cleared before each task and set again when it
 * finishes, so a second load or a button action cannot start mid-request. A successful
 * registration or a confirmed deletion (ReviewRemoveAsyncTask) calls initList and reloads from
 * page 1.
 */
package eco.app.libropia.v2.social.review;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.social.data.SocialData;
import eco.app.libropia.v2.common.variable.GlobalVariable;
import kr.co.obrinex.common.image.ImageLoader;

import java.util.ArrayList;

public class UserReviewListActivity extends androidx.appcompat.app.AppCompatActivity{

	/**
	 * Page size used by getView's next-page check; the request URL sends its own literal pageCount
	 * of 10, so the two must be changed together.
	 */
	final private int ITEMS_PER_PAGE = 10;
	private LinearLayout layoutProgress = null;
	/**
	 * Backing list shared with ListArrayAdapter, which is built on this same instance, so
	 * appending here and calling notifyDataSetChanged is enough to show new rows.
	 */
	private ArrayList<UserReviewListVO> listData = new ArrayList<UserReviewListVO>();
	private ArrayAdapter<UserReviewListVO> listAdapter = null;
	private ListView listBook = null;
	private TextView textNoData = null;
	private View footer = null;
	/**
	 * Total number of reviews reported by the server; loading stops and the footer is removed once
	 * listData holds at least this many.
	 */
	private int totalCount = 0;
	/**
	 * 1-based page number sent as currentCount; getView increments it before each further fetch.
	 */
	private int page = 1;
	/**
	 * True until the first DataAsyncTask of a load cycle starts, so only that first fetch shows
	 * the full-screen progress layout.
	 */
	private boolean isInit = true;
	/**
	 * False while either task runs; guards paging and both buttons against overlapping requests.
	 */
	private boolean canDataLoad = true;
	private String bookIsbn = null;
	private String comcode = null;
	private String comKey = null;
	/**
	 * Defaults to "0" when the Intent has no bookType, which selects the non-"1" service in both
	 * tasks.
	 */
	private String bookType = "0";
	private String userId = null;
	
	/**
	 * Resets paging to a fresh first load. The footer is removed because onPostExecute adds it
	 * back whenever the adapter is null, and the adapter is dropped so a new one is created and
	 * attached on the next result.
	 */
	private void initList() {
        page = 1;
        isInit = true;
        listData.clear();
        
        if(listBook != null)
        {
        	listBook.removeFooterView( footer );
        }
        
        if(listAdapter != null) {
			listAdapter.notifyDataSetChanged();
			listAdapter = null;
		}
    }
	
	/**
	 * Asks for confirmation and, on the positive button, starts the delete task with the review's
	 * act id.
	 */
	private void showMsgDialog(String actId)
	{
		final String id = actId;
		AlertDialog.Builder builder;
		try {
			builder = new AlertDialog.Builder(this);
			builder.setTitle("알림");
			builder.setMessage("삭제 하시겠습니까?");
			
			builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					new ReviewRemoveAsyncTask().execute(id);
				}
			});
			builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			
			builder.create();
			builder.show();
		} catch (WindowManager.BadTokenException e) {
			LibropiaLog.show(e.getMessage());
		}
	}
	
	/**
	 * Shared handler for the close, register and per-row delete buttons, dispatched by view id.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == AppResources.id.btnClose)
			{
				finish();
			}
			else if (v.getId() == AppResources.id.btnReview)
			{
				// Ignored while a task is running, so a register screen cannot open during a load.
				if(!canDataLoad) { return; }
				if(bookType == null || bookType.trim().length() == 0)
				{
					LibropiaUtil.showMsgWindow(UserReviewListActivity.this, "알림", "도서 타입을 알 수 없습니다.", "확인");
					return;
				}
				if(bookIsbn == null || bookIsbn.trim().length() == 0)
				{
					LibropiaUtil.showMsgWindow(UserReviewListActivity.this, "알림", "도서 타입을 알 수 없습니다.", "확인");
					return;
				}
				
				Intent intent = new Intent( UserReviewListActivity.this, UserReviewRegistActivity.class );
				intent.putExtra("bookType", bookType);
				intent.putExtra("bookIsbn", bookIsbn);
				intent.putExtra("comcode", comcode);
				intent.putExtra("comKey", comKey);
				// The result arrives in onActivityResult; only RESULT_OK triggers a reload.
				startActivityForResult( intent, GlobalVariable.REGIST_REVIEW_ACTIVITY );
			}
			else if (v.getId() == AppResources.id.btnDel)
			{
				if(!canDataLoad) { return; }
				if(v.getTag() == null)
				{
					LibropiaUtil.showMsgWindow(UserReviewListActivity.this, "알림", "리뷰 정보를 알 수 없습니다.", "확인");
					return;
				}
				
				// The row's review object was stored as the button's tag in getView.
				UserReviewListVO vo = (UserReviewListVO)v.getTag();
				if(vo == null || vo.getActId() == null || vo.getActId().trim().length() == 0)
				{
					LibropiaUtil.showMsgWindow(UserReviewListActivity.this, "알림", "리뷰 정보를 알 수 없습니다.", "확인");
					return;
				}
				
				showMsgDialog(vo.getActId());
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == GlobalVariable.REGIST_REVIEW_ACTIVITY && resultCode == RESULT_OK)
		{
			initList();
			new DataAsyncTask().execute();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView( AppResources.layout.user_review_list );
		// Each extra is read only if present, so missing ones keep the field defaults.
		if ( getIntent().hasExtra("bookIsbn") ) { bookIsbn = getIntent().getStringExtra("bookIsbn"); }
		if ( getIntent().hasExtra("bookType") ) { bookType = getIntent().getStringExtra("bookType"); }
		if ( getIntent().hasExtra("comcode") ) { comcode = getIntent().getStringExtra("comcode"); }
		if ( getIntent().hasExtra("comkey") )  { comKey = getIntent().getStringExtra("comkey"); }
		
		LayoutInflater    inflater    = ( LayoutInflater )getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		layoutProgress = ( LinearLayout )findViewById( AppResources.id.layoutProgress );
		listBook = (ListView)findViewById( AppResources.id.listBook );
		textNoData = ( TextView )findViewById( AppResources.id.textNoData );
		footer    = inflater.inflate( AppResources.layout.listfooter, null );
		
		findViewById(AppResources.id.btnReview).setOnClickListener(onClick);
		findViewById(AppResources.id.btnClose).setOnClickListener(onClick);
		
		// A fully transparent divider, so the 2-pixel divider height acts as spacing between rows.
		listBook.setDivider( new ColorDrawable( Color.parseColor( "#00000000" ) ) );
		listBook.setDividerHeight( 2 );

		TextView textTitle = (TextView) findViewById(AppResources.id.textTitle);
		textTitle.setText("리뷰보기");
		
		// Kept so getView can show the delete button only on rows written by this user.
		userId = LibropiaUtil.getUserId(UserReviewListActivity.this, false, false);
		
		new DataAsyncTask().execute();
	}

	/**
	 * Fetches one page of reviews for the current page value and merges it into the list on the UI
	 * thread.
	 */
	private class DataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		@Override
		protected LibropiaDataVO doInBackground(String... params) {
			// Null fields are replaced with empty strings; otherwise string concatenation would
			// put the text "null" into the URL.
			if(comcode == null) { comcode = ""; }
			if(comKey == null) { comKey = ""; }
			if(bookIsbn == null) { bookIsbn = ""; }
			
			StringBuffer url = new StringBuffer();
			url.append(getResources().getString(AppResources.string.url_libropia_web));
			// A bookType of "1" (any case) uses a different service that also needs the company
			// code and key; any other type sends only the ISBN.
			if(bookType != null && bookType.equalsIgnoreCase("1"))
			{
				url.append("serviceName=MB_03_02_02_SERVICE")
				.append("&comCode="+comcode)
				.append("&comKey="+comKey);
			}
			else
			{
				url.append("serviceName=MB_03_02_01_SERVICE");
			}
			
			url.append("&bookIsbn="+bookIsbn)
			.append("&currentCount=" + page)
			.append("&pageCount=10")
			.append("&deviceType=" + getResources().getString(AppResources.string.device_type));
			
			return SocialData.getReviewList(url.toString());
		}
		
		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			if(isCancelled()) { return; }
			if(result != null && result.getContent() != null)
			{
				ArrayList<UserReviewListVO>  newdataList = (ArrayList<UserReviewListVO>)result.getContent();
				for(int i=0; i<newdataList.size(); i++)
				{
					listData.add(newdataList.get(i));
				}
				if(result.getTotalCount() != null)
				{
					totalCount = Integer.parseInt(result.getTotalCount());
				}
			}
			
			layoutProgress.setVisibility( View.GONE );
			
			// First result after initList: attaches the footer before setAdapter and builds the
			// adapter on listData.
			if ( listAdapter == null )
			{
				listBook.addFooterView( footer );
				listAdapter = new ListArrayAdapter( getApplicationContext(), AppResources.layout.user_review_list_cell, listData );
				listBook.setAdapter( listAdapter );
			}
			
			// For example, with totalCount 25 the footer stays after 10 and 20 rows and is removed
			// once 25 are loaded; an empty result with totalCount 0 removes it right away.
			if ( totalCount <= listData.size() )
			{
				listBook.removeFooterView( footer );
			}
			
			canDataLoad = true;
			
			if ( result != null && result.isNextwrokSuccess() )
			{
				if(result.getResultCode() != null && result.getResultCode().equals("Y"))
				{
					// A successful but empty list hides the ListView and shows the server message,
					// or the default no-data text if the message is blank.
					if ( listData.size() == 0)
					{
						String msg = result.getResultMsg() == null || result.getResultMsg().length() == 0 ? getResources().getString(AppResources.string.msg_no_data) : result.getResultMsg();
						
						listBook.setVisibility(View.GONE);
						textNoData.setVisibility( View.VISIBLE );
						textNoData.setText(msg);
					}
					else
					{
						listBook.setVisibility(View.VISIBLE);
						textNoData.setVisibility( View.GONE );
					}
					
					listAdapter.notifyDataSetChanged();
				}
				else
				{
					String msg = result.getResultMsg() == null || result.getResultMsg().length() == 0 ? "오류입니다." : result.getResultMsg();
					textNoData.setVisibility( View.VISIBLE );
					textNoData.setText(msg);
				}
			}
			else
			{
				textNoData.setVisibility( View.VISIBLE );
				textNoData.setText(getResources().getString(AppResources.string.msg_can_not_communication));
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			canDataLoad = false;
			if ( isInit )
			{
				isInit = false;
				layoutProgress.setVisibility( View.VISIBLE );
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onProgressUpdate( Integer... values ) { }
	}
	
	/**
	 * Deletes one review by act id; the service also depends on bookType, with "1" selecting the
	 * other service as in DataAsyncTask.
	 */
	private class ReviewRemoveAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>
	{
		@Override
		protected LibropiaDataVO doInBackground(String... params) {
			// Exactly one act id is expected; anything else returns null, which onPostExecute
			// reports as a communication failure.
			if(params.length != 1) { return null; }
			
			String actId = params[0];
			StringBuffer url = new StringBuffer();
			url.append(getResources().getString(AppResources.string.url_libropia_web));
			if(bookType != null && bookType.equalsIgnoreCase("1"))
			{
				url.append("serviceName=MB_03_02_06_SERVICE");
			}
			else
			{
				url.append("serviceName=MB_03_02_05_SERVICE");
			}
			
			// The user id is fetched with both flags set and sent with encryptFromId=Y, unlike the
			// plain id kept in userId.
			url.append("&userId="+LibropiaUtil.getUserId(UserReviewListActivity.this, true, true))
			.append("&encryptFromId=Y")
			.append("&actId="+actId);
			
			return LibropiaData.getSimpleJsonResult(url.toString());
		}
		
		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			layoutProgress.setVisibility( View.GONE );
			canDataLoad = true;
			
			if ( result != null && result.isNextwrokSuccess() )
			{
				if(result.getResultCode() != null && result.getResultCode().equals("Y"))
				{
					// On success the list is rebuilt from page 1 so the deleted review disappears
					// and the totals are refreshed.
					initList();
					new DataAsyncTask().execute();
					LibropiaUtil.showMsgWindow(UserReviewListActivity.this, "알림", "삭제 되었습니다.", "확인");
				}
				else
				{
					String msg = result.getResultMsg() == null || result.getResultMsg().length() == 0 ? "오류입니다." : result.getResultMsg();
					LibropiaUtil.showMsgWindow(UserReviewListActivity.this, "알림", msg, "확인");
				}
			}
			else
			{
				LibropiaUtil.showMsgWindow(UserReviewListActivity.this, "알림", getResources().getString(AppResources.string.msg_can_not_communication), "확인");
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			canDataLoad = false;
			layoutProgress.setVisibility( View.VISIBLE );
		}
		
		@Override
		protected void onProgressUpdate( Integer... values ) { }
	}
	
	/**
	 * Binds review rows with a view holder cached in each recycled row's tag.
	 */
	private class ListArrayAdapter extends ArrayAdapter<UserReviewListVO> {
		
		private ArrayList<UserReviewListVO> items;
		private int rsrc;
		
		public ListArrayAdapter( Context context, int textViewResourceId, ArrayList<UserReviewListVO> objects )
		{
			super( context, textViewResourceId, objects );
			
			items = objects;
			rsrc = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuListViewHolder holder;
			
			if (convertView == null)
			{
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(rsrc, parent, false);
				
				holder = new MenuListViewHolder();
				holder.layoutCell = (LinearLayout)convertView.findViewById(AppResources.id.layoutCell);
				holder.imageUser = (ImageView)convertView.findViewById(AppResources.id.imageUser);
				holder.textUserName = (TextView)convertView.findViewById(AppResources.id.textUserName);
				holder.textContent = (TextView)convertView.findViewById(AppResources.id.textContent);
				holder.textDate = (TextView)convertView.findViewById(AppResources.id.textDate);
				holder.btnDel = (Button)convertView.findViewById(AppResources.id.btnDel);
				convertView.setTag(holder);
			}
			else
			{
				holder = (MenuListViewHolder)convertView.getTag();
			}
			
			// Positions beyond the list skip binding and return the row unchanged.
			if (items.size() > position)
			{
				UserReviewListVO item = items.get(position);
				
				if(item != null) {
					// A non-empty image URL is loaded through ImageLoader; otherwise a gender
					// value of "f" (any case) picks user_icon_w and every other value, including
					// null, picks user_icon.
					if(item.getUserImage() != null && item.getUserImage().length() != 0) {
						ImageLoader.loadImage(item.getUserImage(), holder.imageUser);
					} else {
						if(item.getUserSex() != null && item.getUserSex().equalsIgnoreCase("f")) {
							holder.imageUser.setImageResource(AppResources.drawable.user_icon_w);
						} else {
							holder.imageUser.setImageResource(AppResources.drawable.user_icon);
						}
					}
					
					// Empty or null text fields are set to "" explicitly so a recycled row does
					// not keep the previous review's text.
					if(item.getLog() != null && item.getLog().length() != 0) {
						holder.textContent.setText(item.getLog());
					} else {
						holder.textContent.setText("");
					}
					
					if(item.getUserNickName() != null && item.getUserNickName().length() != 0) {
						holder.textUserName.setText(item.getUserNickName());
					} else {
						holder.textUserName.setText("");
					}
					
					if(item.getLogDate() != null && item.getLogDate().length() != 0) {
						holder.textDate.setText(item.getLogDate());
					} else {
						holder.textDate.setText("");
					}
					
					// The delete button appears only when the row's user id equals the signed-in
					// userId; its tag carries the review for the click handler.
					if(userId != null && item.getUserId() != null && item.getUserId().equals(userId))
					{
						holder.btnDel.setVisibility(View.VISIBLE);
						holder.btnDel.setTag(item);
						holder.btnDel.setOnClickListener(onClick);
					}
					else
					{
						holder.btnDel.setVisibility(View.GONE);
						// Clearing the tag keeps a recycled row from holding a stale review.
						holder.btnDel.setTag(null);
					}
				}
			}
			
			// Load the next page when the last row of a full page is shown
			final int curPageItemCount = listData.size();
			// Example: 10 rows loaded, totalCount 25, row 9 drawn and no task running, so page
			// goes from 1 to 2 and page 2 is fetched; with 25 of 25 loaded the check fails and
			// paging stops.
			if ( ITEMS_PER_PAGE <= curPageItemCount && totalCount > curPageItemCount && position == ( curPageItemCount - 1 ) && canDataLoad )
			{
				++page;
				new DataAsyncTask().execute();
			}
			
			return convertView;
		}
		
		/**
		 * Holds the row's child views so they are looked up only when a row is first inflated.
		 */
		public class MenuListViewHolder
		{
			public LinearLayout layoutCell;
			public ImageView imageUser;
			public TextView textUserName;
			public TextView textContent;
			public TextView textDate;
			public Button btnDel;
		}
	}
}
