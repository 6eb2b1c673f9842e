/*
 * Shows a paged list of the user's wish-book applications for the library code last saved in
 * shared data, and lets a listed application be cancelled. DataAsyncTask fetches one page at a
 * time and appends its rows to listData. ReserveArrayAdapter renders that same list, and when the
 * last row is drawn it bumps page and starts the next fetch. The cancel button opens a confirm
 * dialog, and BookCancelAsyncTask then sends the cancel request; on success it calls initList and
 * reloads from page 1. The tasks and the adapter share page, totalCount, isInit and canDataLoad,
 * all read and written on the UI thread callbacks.
 */
package eco.app.libropia.v2.mylib.websearch;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.BadTokenException;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.mylib.data.MyLibData;
import eco.app.libropia.v2.mylib.model.MyLibWebSearchVO;
import kr.co.obrinex.common.image.ImageLoader;

import java.util.ArrayList;

/**
 *
 * 비치 신청 상태 페이지
 */
public class WebSearchStateActivity extends AppCompatActivity {

    /*
     * 한번에 호출 되는 리스트 아이템 수
     */
	private final int	ITEMS_PER_PAGE = 10;
	
	/**
	 * 검색 중 Progress 레이아웃
	 */
	private LinearLayout layoutProgress = null;
	
	/**
	 * The adapter is built on this same list object, so rows appended here appear after
	 * notifyDataSetChanged; initList clears it before a reload.
	 */
	private ArrayList<MyLibWebSearchVO> listData = new ArrayList<MyLibWebSearchVO>(); 
	/**
	 * Null means no adapter or footer is attached yet; onPostExecute creates one the first time,
	 * and initList nulls it so the next load re-adds the footer and sets a fresh adapter.
	 */
	private ArrayAdapter<MyLibWebSearchVO> applyListAdapter = null;
	
	private ListView listBook = null;
	private TextView textNoData = null;
	private TextView textCount = null;
	/**
	 * Loading row shown at the bottom of the list while more pages remain; it is removed once
	 * every row is loaded or when a fetch fails.
	 */
	private View footer = null;
	
	/**
	 * Last total the server reported, kept across pages when a response omits it; compared with
	 * listData.size() to decide whether more pages exist.
	 */
	private int totalCount = 0;
	/**
	 * One-based page number sent as currentCount; getView increments it before a fetch, and a
	 * failed fetch decrements it so the next trigger asks for the same page again.
	 */
	private int page = 1;
	
	/**
	 * True only until the first onPreExecute of a load cycle, so the full progress layout appears
	 * for the first page and not for later pages; initList sets it again.
	 */
	private boolean isInit = true;
	
	/**
	 * Network 통신 가능 State
	 * 한번에 하나의 Network 통신 가능
	 */
	private boolean canDataLoad = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lib_list_loan);

		// On API 30 and above the window draws behind the system bars; the inset listener below
		// pads the root so content stays clear of them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			getWindow().setDecorFitsSystemWindows(false);
		}

		Window window = getWindow();
		View decor = window.getDecorView();
		decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

		window.setStatusBarColor(Color.WHITE);

		// Pads the root layout by the system-bar insets; without it the fullscreen layout flag
		// would put content under the status and navigation bars.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_layout), (v, insets) -> {
			Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);

			return insets;
		});
		
		// The title stays empty when no libName extra was passed.
		String libName = "";
		
		if(getIntent().hasExtra("libName")){
			libName = getIntent().getStringExtra("libName");
		}
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
		
		listBook = (ListView) findViewById(R.id.listBook);
		textNoData = (TextView) findViewById(R.id.textNoData);
		textCount = (TextView) findViewById(R.id.textCount);
		
		// Inflated with no parent and attached later with addFooterView, once the first response
		// arrives.
		footer = inflater.inflate(R.layout.listfooter, null);
		
		listBook.setDivider(new ColorDrawable(Color.parseColor("#d1d1d1")));
		listBook.setDividerHeight(2);

		findViewById(R.id.btnClose).setOnClickListener(onClick);

		((TextView)findViewById(R.id.textTitle)).setText(libName);
		
		// First page load, with page still 1.
		new DataAsyncTask().execute();
	}

	/**
	 * Loads one page of applications; the execute parameters are not used, and the page comes from
	 * the outer page field.
	 */
	private class DataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

        @Override
       	protected LibropiaDataVO doInBackground(String... params) {
	
        	LibropiaDataVO data = null;

        	// Without a saved library code this returns null, which onPostExecute treats as a
        	// communication failure and reports with msg_can_not_communication.
        	String srcLib = LibropiaUtil.getSharedData(getBaseContext(), getResources().getString(R.string.last_user_use_lib_code));
        	
        	if(srcLib == null || srcLib.trim().length() == 0) return data;
        	
        	// pageCount is fixed at 10, matching ITEMS_PER_PAGE, which the paging check in getView
        	// relies on.
        	String parameter = new StringBuffer()
        	.append(getResources().getString(R.string.url_libropia_web))
        	.append("serviceName=MB_08_01_03_SERVICE")
        	.append("&userId=" + LibropiaUtil.getUserId(getBaseContext(), true, true))
        	.append("&encryptFromId=Y")
        	.append("&currentCount=" + page)
        	.append("&libCode=" + srcLib)
        	.append("&pageCount=10")
        	.append("&deviceType=" + getResources().getString(R.string.device_type))
        	.toString();

        	data = MyLibData.getWishApplyList(parameter);

	        return data;
       	}
        
        @Override
        protected void onProgressUpdate(Integer... progress) {
        }
        
        @Override
       	protected void onPostExecute(LibropiaDataVO data) {

        	// The progress layout is hidden and paging re-enabled before the result is checked, so
        	// a failed load never leaves the list blocked.
        	layoutProgress.setVisibility(View.GONE);
        	canDataLoad = true;
        	
        	String msg = "";
        	
        	if(data != null && data.getContent() != null){

        		// Rows are appended, not replaced, so listData accumulates every page fetched so
        		// far.
        		ArrayList<MyLibWebSearchVO> contents = (ArrayList<MyLibWebSearchVO>) data.getContent();

        		for(int i = 0; i < contents.size(); i++){

        			listData.add(contents.get(i));
        		}
        		
        		// 전체 건수가 없으면 이전 값을 유지
        		if(data.getTotalCount() != null){

        			totalCount = Integer.parseInt(data.getTotalCount());
        			textCount.setText("총 " + totalCount + " 권이 검색 되었습니다.");
        			textCount.setVisibility(View.VISIBLE);
        		}
        	}
        	else{
        		// With no content the count line is hidden.
        		textCount.setText("");
        		textCount.setVisibility(View.GONE);
        	}
        	
        	if(applyListAdapter == null){

        		// The footer is added before setAdapter, and only once per adapter, so it never
        		// appears twice.
        		listBook.addFooterView(footer);
        		
        		applyListAdapter = new ReserveArrayAdapter(WebSearchStateActivity.this.getBaseContext(), R.layout.mylib_web_search_state_cell, listData);
        		listBook.setAdapter(applyListAdapter);
        	}
        	
        	// Example: totalCount 23 and three pages loaded give 23 rows, so the footer goes; if
        	// no total was ever reported, totalCount is 0 and the footer is removed at once.
        	if(totalCount <= listData.size()){

        		listBook.removeFooterView(footer);
        	}

	        if(data == null || !data.isNextwrokSuccess()){

	        	// Example: the fetch for page 3 fails, so page drops back to 2 and the next
	        	// trigger requests page 3 again.
	        	if(page > 1) page = page - 1;

	        	listBook.removeFooterView(footer);
	        	
        		textNoData.setVisibility(View.VISIBLE);
        		textNoData.setText(getResources().getString(R.string.msg_can_not_communication));

	        	return;
	        }
	        else if(data.getResultCode() != null && data.getResultCode().equals("Y")){
	        	
	        	// An empty successful result hides the list and shows the server message, or the
	        	// default no-data text when that message is empty.
	        	if(listData.size() == 0){

	        		msg = (data.getResultMsg() != null && data.getResultMsg().length() != 0) ? data.getResultMsg() : getResources().getString(R.string.msg_no_data);

	        		listBook.setVisibility(View.GONE);
	        		textNoData.setVisibility(View.VISIBLE);
	        		textNoData.setText(msg);
	        	}
	        	else{

	        		listBook.setVisibility(View.VISIBLE);
	        		textNoData.setVisibility(View.GONE);
	        	}
	        	
	        	applyListAdapter.notifyDataSetChanged();
	        }
	        else{

	        	// A non-"Y" result code shows the server message, or a generic error text when the
	        	// server sent none.
	        	msg = (data.getResultMsg() != null && data.getResultMsg().length() != 0) ? data.getResultMsg() : "오류입니다.";

        		textNoData.setVisibility(View.VISIBLE);
        		textNoData.setText(msg);
	        }
        }
        
        @Override
        protected void onCancelled() {
                super.onCancelled();
        }
        
        @Override
       	protected void onPreExecute() {
	        super.onPreExecute();

	        // Blocks the paging trigger in getView while this request is in flight.
	        canDataLoad = false;

			if(isInit == true){

				isInit = false;

				layoutProgress.setVisibility(View.VISIBLE);
			}
        }
	}
	
	/**
	 * Resets state for a reload from page 1, used after a successful cancel and just before a new
	 * DataAsyncTask. Nulling the adapter makes the next onPostExecute attach the footer and a new
	 * adapter to the same cleared listData.
	 */
	private void initList(){

		page = 1;//페이지 초기화
		isInit = true;//첫 로딩 Progress 표시 setting
		
		listData.clear();//리스트 초기화

		if(listBook != null){

			// Removing the footer first keeps the re-add in onPostExecute from producing two
			// footers.
			listBook.removeFooterView(footer);
		}

		if(applyListAdapter != null){

			applyListAdapter.notifyDataSetChanged();
			applyListAdapter = null;
		}
	}
	
	/**
	 * Shared by the close button, each row's cancel button (whose tag is the applicant key) and a
	 * row's state text (whose tag is the cancel reason).
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			if(v.getId() == R.id.btnClose){

				finish();
			}
			else if(v.getId() == R.id.btnCancel){

				// A cancel button with no tag does nothing.
				if(v.getTag() != null){

					String applicantKey = (String) v.getTag();
					
					if(applicantKey == null || applicantKey.trim().length() == 0){

						String msg = "비치 희망 도서 신청키를 찾을 수 없습니다.";

						LibropiaUtil.showMsgWindow(WebSearchStateActivity.this, "알림", msg, "확인");
					}
					else{
						
						showMsgDialog(applicantKey);
					}
				}
			}
			else{

				// Fallback branch: any other view shows its string tag as a message, which is how
				// the cancel reason attached to textState is displayed.
				if(v.getTag() != null){

					String msg = (String) v.getTag();
					
					if(msg != null && msg.trim().length() != 0){
						
						LibropiaUtil.showMsgWindow(WebSearchStateActivity.this, "알림", msg, "확인");
					}
				}
			}
		}
	};

	/**
	 * Asks for confirmation and starts BookCancelAsyncTask with the key only on the positive
	 * button; a BadTokenException, raised when the activity window is gone, is logged instead of
	 * crashing.
	 */
	private void showMsgDialog(final String applicantKey){

	  try{
	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("알림");
		builder.setMessage("희망도서신청을 취소 하시겠습니까?");
		builder.setPositiveButton("확인", new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface di, int i) {

				di.dismiss();

				new BookCancelAsyncTask().execute(applicantKey);
			}
		});
		
		builder.setNegativeButton("취소", new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.dismiss();
			}
		});
		
		builder.create();
		builder.show();
	  }catch(BadTokenException e){

		  LibropiaLog.show(e.getMessage());
	  }
	}
	
	/**
	 * Sends the cancel request for one applicant key while a modal spinner is shown; cancelling
	 * the spinner cancels the task.
	 */
	private class BookCancelAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

		private ProgressDialog progressDialog = null;
	            
        @Override
       	protected LibropiaDataVO doInBackground(String... params) {
	
        	LibropiaDataVO data = null;
        	
        	// With no key the task returns null, which onPostExecute reports as a communication
        	// failure.
        	if(params.length == 0) return data;
        	
        	String applicantKey = params[0];
        	
        	String srcLib = LibropiaUtil.getSharedData(getBaseContext(), getResources().getString(R.string.last_user_use_lib_code));
        	
        	if(applicantKey == null || srcLib == null) return data;
        	
        	String parameter = new StringBuffer()
			.append(getResources().getString(R.string.url_libropia_web))
			.append("serviceName=MB_08_01_04_SERVICE")
			.append("&libCode=" + srcLib)
			.append("&applicantKey=" + applicantKey)
			.append("&deviceType=" + getResources().getString(R.string.device_type))
			.toString();
        	
        	data = LibropiaData.getSimpleJsonResult(parameter);
        	
	        return data;
       	}
        
        @Override
        protected void onProgressUpdate(Integer... progress) {
        }
        
        /**
         * When the task is cancelled, this runs instead of onPostExecute, so it has to re-enable
         * paging itself.
         */
        @Override
        protected void onCancelled(LibropiaDataVO data) {
                super.onCancelled(data);
                canDataLoad = true;//network 통신 가능
        }
        
        @Override
       	protected void onPostExecute(LibropiaDataVO data) {

        	// The dialog is dismissed only while it is still showing and the task was not
        	// cancelled; exceptions from a detached window are logged.
        	if (progressDialog != null && progressDialog.isShowing()) {

        		if(isCancelled() == false){

	        	   try{
	
	           		progressDialog.dismiss();
	           	   }catch(BadTokenException e){
	
	           		   LibropiaLog.show(e.getMessage());
	           	   }catch(IllegalArgumentException e){
	
	           		   LibropiaLog.show(e.getMessage());
	           	   }
        		}           			
        	}
        	
        	canDataLoad = true;//network 통신 가능
        	
        	String msg = "";
	        
	        if(data == null || !data.isNextwrokSuccess()){
        			
	        	msg = getResources().getString(R.string.msg_can_not_communication);
	
	        	LibropiaUtil.showMsgWindow(WebSearchStateActivity.this, "알림", msg, "확인");
	        }
	        else if(data.getResultCode() != null && data.getResultCode().equals("Y")){
	
	        	msg = (data.getResultMsg() != null && data.getResultMsg().length() != 0) ? data.getResultMsg() : "취소 되었습니다.";
	        		
	        	LibropiaUtil.showMsgWindow(WebSearchStateActivity.this, "알림", msg, "확인");
	        	
	        	//리스트 초기화 및 재검색
	        	initList();
	        	new DataAsyncTask().execute();
	        }
	        else{
	        		
	        	msg = (data.getResultMsg() != null && data.getResultMsg().length() != 0) ? data.getResultMsg() : "오류입니다.";
	
	        	LibropiaUtil.showMsgWindow(WebSearchStateActivity.this, "알림", msg, "확인");
	        }
        }
        
        @Override
        protected void onCancelled() {
                super.onCancelled();
        }
        
        @Override
       	protected void onPreExecute() {
        	
	        super.onPreExecute();
	        
	        canDataLoad = false;//Network 통신 불가능
	        
	        progressDialog = new ProgressDialog(WebSearchStateActivity.this);        
	        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        progressDialog.setMessage("희망도서신청 취소 중입니다.");
	        // Cancelling the dialog, for example with back, calls cancel(true), so
	        // onCancelled(data) runs in place of onPostExecute.
	        progressDialog.setOnCancelListener(new ProgressDialog.OnCancelListener() {
	        	
				@Override
	           	public void onCancel(DialogInterface dialog) {
					
	               cancel(true);
	           	}
	      	});

				try{

	      		progressDialog.show();
	      	   }catch(BadTokenException e){

					LibropiaLog.show(e.getMessage());
	      	   }catch(IllegalArgumentException e){

					LibropiaLog.show(e.getMessage());
	      	   }
        }
	}

	/**
	 * Binds each application row and also drives paging by starting the next fetch when the last
	 * row is drawn.
	 */
	private class ReserveArrayAdapter extends ArrayAdapter<MyLibWebSearchVO>{
		
		/**
		 * Same list object as listData, passed in from onPostExecute.
		 */
		private ArrayList<MyLibWebSearchVO> items;
		 
	    private int rsrc;
	
		public ReserveArrayAdapter(Context context, int textViewResourceId, ArrayList<MyLibWebSearchVO> objects) {
	
			super(context, textViewResourceId, objects);
	
			items = objects;
			rsrc = textViewResourceId;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	
			View view = convertView;
			
			ListViewHolder holder;
	
			// Inflates a row and looks its views up once, then keeps them in the tag so recycled
			// rows skip the findViewById calls.
			if (view == null) {

				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				view = inflater.inflate(rsrc, parent, false);

				holder = new ListViewHolder();
				
				holder.imageBook = (ImageView) view.findViewById(R.id.imageBook);
				holder.textTitle = (TextView) view.findViewById(R.id.textTitle);
				holder.textAuthor = (TextView) view.findViewById(R.id.textAuthor);
				holder.textPublisher = (TextView) view.findViewById(R.id.textPublisher);
				holder.textPublishDate = (TextView) view.findViewById(R.id.textPublishDate);
				
				holder.textState = (TextView) view.findViewById(R.id.textState);
				holder.textApplyDate = (TextView) view.findViewById(R.id.textApplyDate);
				holder.textIsbn = (TextView) view.findViewById(R.id.textIsbn);
				holder.textLibName = (TextView) view.findViewById(R.id.textLibName);
				holder.textApplicantName = (TextView) view.findViewById(R.id.textApplicantName);
				
				holder.btnCancel = (Button) view.findViewById(R.id.btnCancel);
				
				view.setTag(holder);
			} 
			else {
				holder = (ListViewHolder) view.getTag();
			}

			// Skips binding when the position is beyond the list, leaving the recycled view's old
			// content.
			if(items.size() > position){

				MyLibWebSearchVO contents = items.get(position);
				
				if(contents != null){
					
					if(contents.getImageUrl() != null && contents.getImageUrl().length() != 0){

						ImageLoader.loadImage(contents.getImageUrl(), holder.imageBook);
					}
					else{

						holder.imageBook.setImageResource(R.drawable.ebook_book_noimages);
					}

					if(contents.getTitle() != null){
						holder.textTitle.setText(contents.getTitle());
					}
					else{
						holder.textTitle.setText("");
					}

					if(contents.getAuthor() != null){
						holder.textAuthor.setText(contents.getAuthor());
					}
					else{
						holder.textAuthor.setText("");
					}

					if(contents.getPublisher() != null){
						holder.textPublisher.setText(contents.getPublisher());
					}
					else{
						holder.textPublisher.setText("");
					}

					if(contents.getPublishDate() != null){
						
						String separator = "";
						
						// " / " is added only when both the publish date and the ISBN are
						// non-blank; example: date "X" with an ISBN gives "X / ", and the ISBN
						// follows in its own view.
						if(contents.getPublishDate().trim().length() == 0 || contents.getIsbn() == null || contents.getIsbn().trim().length() == 0){

							separator = "";
						}
						else{

							separator = " / ";
						}

						holder.textPublishDate.setText(contents.getPublishDate() + separator);
					}
					else{
						holder.textPublishDate.setText("");
					}

					if(contents.getIsbn() != null){
						holder.textIsbn.setText(contents.getIsbn());
					}
					else{
						holder.textIsbn.setText("");
					}

					if(contents.getApplicantName() == null || contents.getApplicantName().trim().length() == 0){

						holder.textApplicantName.setText("");
					}
					else{

						holder.textApplicantName.setText("[신청인 : " + contents.getApplicantName() + "]");
					}

					if(contents.getLibName() != null){
						holder.textLibName.setText(contents.getLibName());
					}
					else{
						holder.textLibName.setText("");
					}

					if(contents.getApplyDate() != null){
						holder.textApplyDate.setText(contents.getApplyDate());
					}
					else{
						holder.textApplyDate.setText("");
					}
					
					if(contents.getState() != null){

						holder.textState.setText(contents.getState());
						
						/*
						 * 비치 신청 상태가 "취소" 이고 취소 사유가 있을 경우 취소 사유 확인 클릭 이벤트 활성화
						 */
						if(contents.getState().equals("취소")){
							
							if(contents.getReason() != null && contents.getReason().trim().length() != 0){

								holder.textState.setText(contents.getState() + "\n[취소사유보기]");
								holder.textState.setTag(contents.getReason());
								holder.textState.setOnClickListener(onClick);
							}
							else{

								// The listener is cleared on every other path because a recycled
								// view may still carry the previous row's listener.
								holder.textState.setOnClickListener(null);
							}
						}
						else{
							
							holder.textState.setOnClickListener(null);
						}
					}
					else{

						holder.textState.setText("");
						holder.textState.setOnClickListener(null);
					}
					
					// The cancel button shows only when the cancel URL is non-blank and the
					// applicant key is non-null; otherwise the listener and tag are cleared for
					// recycled views.
					if(contents.getFurnishBookCancelURL() == null || contents.getFurnishBookCancelURL().trim().length() == 0
							|| contents.getApplicantKey() == null){

						holder.btnCancel.setVisibility(View.GONE);
						holder.btnCancel.setOnClickListener(null);
						holder.btnCancel.setTag(null);
					}
					else{
						
						holder.btnCancel.setVisibility(View.VISIBLE);
						holder.btnCancel.setOnClickListener(onClick);
						holder.btnCancel.setTag(contents.getApplicantKey());
					}
				}
			}
			
        	int listCount = listData.size();
        	
        	/*
        	 * 마지막 아이템이 보일 때 다음 페이지 로드
        	 * 현재 AsyncTask의 Task가 없을때 canDataLoad == true
        	 */
			if(ITEMS_PER_PAGE <= listCount && totalCount > listCount && position == listCount - 1 && canDataLoad){

				page = page + 1;

				new DataAsyncTask().execute();
			}
			
			return view;
		}
		
		/**
		 * Holds the row's looked-up views; one instance is stored in each inflated row's tag.
		 */
		public class ListViewHolder {
			
	        public ImageView imageBook;
	        
	        public TextView textTitle;
	        public TextView textAuthor;
	        public TextView textPublisher;
	        public TextView textPublishDate;
	        public TextView textIsbn;
	        public TextView textApplicantName;
	        public TextView textLibName;
	        public TextView textState;
	        public TextView textApplyDate;
	        
	        public Button btnCancel;
	    }
	}
}
