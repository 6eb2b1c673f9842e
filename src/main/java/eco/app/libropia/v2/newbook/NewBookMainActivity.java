/*
 * Loads the list of new-book periods once in the background and lays them out two to a row, each
 * with a thumbnail and a start and end date. Tapping a thumbnail opens NewBookListActivity for
 * that date range. Entering a keyword opens the same screen with the keyword and the search option
 * chosen in a popup. The canDataLoad flag is false while loading runs, and it blocks both
 * searching and thumbnail taps until the result is shown.
 */
package eco.app.libropia.v2.newbook;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.common.activity.CommonActivity;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.newbook.data.NewBookData;
import eco.app.libropia.v2.newbook.list.NewBookListActivity;
import eco.app.libropia.v2.newbook.model.NewBookVO;
import kr.co.obrinex.common.image.ImageLoader;
import kr.co.obrinex.common.sliding_down.ActionItem;
import kr.co.obrinex.common.sliding_down.QuickAction;

import java.util.ArrayList;

/**
 * 신착 도서 메인 액티비티
 */
public class NewBookMainActivity extends CommonActivity {

	/** 리스트 데이터 */
	private ArrayList<NewBookVO> listData = new ArrayList<NewBookVO>();
	
	/**
	 * Set in onCreate and used by setNewBookWindow to inflate one row layout per two items.
	 */
	private LayoutInflater layoutInflater = null;
	
	/** 진행바 레아아웃 */
	private LinearLayout layoutProgress = null;
	/**
	 * Holds the inflated rows; textNoData shows the empty, server-error or network-error message
	 * instead.
	 */
	private LinearLayout layoutBookInfo = null;
	private TextView textNoData = null;
	private Button btnOption = null;
	private EditText editSearch = null;
	
	/** 데이터 로드 가능 체크값(중복 방지)*/
	private boolean canDataLoad = true;
	/**
	 * Built in setSearchOption; the click handler checks for null before showing it.
	 */
	private QuickAction quickAction = null;
	/**
	 * Holds a code from "0" to "4" matching the popup position, and doSearch sends it as the
	 * "searchOption" extra.
	 */
	private String searchOption = "0"; // 검색 옵션기본값
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.layout.newbook_main);

		// [Edge-to-Edge 대응 코드 시작]
		// 1. 앱이 시스템 바 뒤로 그려지도록 설정
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// setDecorFitsSystemWindows exists only from API 30; on older devices the
			// LAYOUT_FULLSCREEN flag set below draws behind the bars instead.
			getWindow().setDecorFitsSystemWindows(false);
		}

		// 2. 상태바 아이콘 색상을 검은색으로 변경 (배경이 밝은 경우 등)
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		);

		// 3. 상태바 색상을 흰색으로 설정
		getWindow().setStatusBarColor(Color.WHITE);

		// 4. 뷰의 패딩 자동 조절 (Header가 상태바에 가리지 않게)
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(AppResources.id.root_layout), (v, insets) -> {
			Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			// Pads the root by the system bar insets so the header and content stay clear of the
			// status and navigation bars; returning insets passes them on to child views.
			v.setPadding(statusBars.left, statusBars.top, statusBars.right, statusBars.bottom);
			return insets;
		});
		// [Edge-to-Edge 대응 코드 끝]
		
		layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// btnOption must be found before setSearchOption runs, because that method sets the button
		// text.
		btnOption = (Button)findViewById(AppResources.id.btnOption);
		btnOption.setOnClickListener(onClick);
		editSearch = (EditText)findViewById(AppResources.id.editSearch);
		findViewById(AppResources.id.btnSearch).setOnClickListener(onClick);
		
		TextView headerText = (TextView)findViewById(AppResources.id.textTitle);
		headerText.setText("새로나온책");
		layoutProgress = (LinearLayout)findViewById(AppResources.id.layoutProgress);
		layoutBookInfo = (LinearLayout)findViewById(AppResources.id.layoutBookInfo); 
		textNoData = (TextView)findViewById(AppResources.id.textNoData); 
		
		// 검색 옵션 설정
		setSearchOption();
		
		// 도서명 검색  엔터 처리
		editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            // && binds tighter than ||, so the null check guards only the Enter-key branch,
	            // and an IME search action matches even when event is null.
	            if (actionId == EditorInfo.IME_ACTION_SEARCH || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
	            	// A hardware Enter sends both a down and an up event, so only the down event
	            	// searches, giving one search per press. Both events are still consumed by
	            	// returning true.
	            	if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
	            		doSearch();
	            	}
	                return true;
	            }
	            return false;
	        }
	    });

		// Starts the single load for this screen; the results are appended to listData.
		new DataAsyncTask().execute();
	}
	
	/**
	 * 클릭 이벤트 처리.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Shared by the option button, the search button and every thumbnail, whose tag holds
			// its NewBookVO.
			if(v.getId() == AppResources.id.btnOption) {
				if(quickAction != null) {
					quickAction.show(v);
				}
			} 
			else if(v.getId() == AppResources.id.btnSearch) {
				doSearch();
			} 
			else {
				// Thumbnail taps are ignored while the load is still running.
				if(!canDataLoad){
					return;
				}
				// 신착도서 리스트에서 날짜별 이동
				if(v.getTag() == null){
					LibropiaUtil.showMsgWindow(NewBookMainActivity.this, "알림", "카테고리 정보를 알 수 없습니다.", "확인");
					return;
				}
				
				NewBookVO clickVO = (NewBookVO)v.getTag();
				if(clickVO == null || clickVO.getStartPeriodDate() == null || clickVO.getStartPeriodDate().trim().length() == 0 || 
						clickVO.getEndPeriodDate() == null || clickVO.getEndPeriodDate().trim().length() == 0){
					LibropiaUtil.showMsgWindow(NewBookMainActivity.this, "알림", "시작일과 종료일을 알 수 없습니다.", "확인");
					return;
				}
				Intent intent = new Intent(NewBookMainActivity.this, NewBookListActivity.class);
				// The list screen gets a date range here, whereas doSearch sends keyword and
				// searchOption instead.
				intent.putExtra("startDate", clickVO.getStartPeriodDate());
				intent.putExtra("endDate", clickVO.getEndPeriodDate());
				startActivity(intent);
			}
		}
	};

	
	/**
	 * 도서검색
	 */
	private void doSearch() {
		
		// Searching is blocked while the load runs.
		if(!canDataLoad) return;
		String keyword = editSearch.getText().toString().trim();
		// Input of only spaces trims to length 0, so it shows the alert and does not navigate.
		if(keyword == null || keyword.length() == 0) {
			LibropiaUtil.showMsgWindow(this, "알림", "검색어를 입력하세요", "확인");
		} else {
			Intent intent = new Intent(this, NewBookListActivity.class);
			intent.putExtra("keyword", keyword);
			intent.putExtra("searchOption", searchOption);
			startActivity(intent);
		}
	}
	/**
	 * 천색 도서 윈도우
	 */
	private void setNewBookWindow(){
		
		// Clears earlier rows so that rendering again does not stack duplicates.
		layoutBookInfo.removeAllViews();
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		// Each row holds two items, so 5 items give ceil(2.5) = 3 rows, and the second cell of the
		// last row (index 5) gets no data.
		int colCount = (int)Math.ceil(listData.size() / 2.0);
		
		for(int viewCnt = 0; viewCnt < colCount; viewCnt++) {
			
			// The casts below rely on the row layout's exact nesting: cell, then a title TextView
			// and a RelativeLayout holding the image wrapper and the period LinearLayout with two
			// TextViews. Changing the XML breaks them at runtime.
			ViewGroup viewRoot = (LinearLayout)layoutInflater.inflate(AppResources.layout.newbook_main_cell, null);
			
			for(int j = 0; j < viewRoot.getChildCount(); j++) {
				
				LinearLayout cell = (LinearLayout)viewRoot.getChildAt(j);
				// Maps row and column to a list position, for example row 1, cell 1 gives 1*2+1 =
				// 3.
				int index = viewCnt * 2 + j;
				// Cells with no data are not touched, so they keep whatever visibility the row
				// layout gives them.
				if(listData.size() > index) {
					NewBookVO vo = listData.get(index);
					if(vo != null) {
						cell.setVisibility(View.VISIBLE);
						TextView textTitle = (TextView)cell.getChildAt(0);
						ViewGroup schemes = (RelativeLayout)cell.getChildAt(1);
						ImageView imageBook = (ImageView)((LinearLayout)schemes.getChildAt(0)).getChildAt(0);
						
						ViewGroup layoutPeriod = (LinearLayout)schemes.getChildAt(1);
						TextView textStartPeriodDate = (TextView)layoutPeriod.getChildAt(0);
						TextView textEndPeriodDate = (TextView)layoutPeriod.getChildAt(1);
						
						// A missing or blank total leaves the title empty rather than showing "총 :
						// 건".
						if(vo.getTotalCount() == null || vo.getTotalCount().trim().length() == 0){
							textTitle.setText("");
						} else {
							textTitle.setText("총 : " + vo.getTotalCount() + " 건");
						}
							
						// 책이미지
						if (vo.getBookThumbnail() == null || vo.getBookThumbnail().trim().length() == 0) {
							// Shows the no-image drawable when there is no thumbnail URL.
							imageBook.setImageResource(AppResources.drawable.ebook_book_noimages);
						} else {
							ImageLoader.loadImage(vo.getBookThumbnail(), imageBook);
						}
						// Only the image gets the tag and listener, so the image alone navigates
						// to the date-range list.
						imageBook.setTag(vo);
						imageBook.setOnClickListener(onClick);
						
						if(vo.getStartPeriodDate() != null && vo.getStartPeriodDate().trim().length() != 0){
							// Shows the date in bold followed by a small "부터"; a blank date leaves
							// the layout's own text.
							textStartPeriodDate.setText(Html.fromHtml("<b>"+vo.getStartPeriodDate()+"</b> <small>부터</small>"));
						}
						
						if(vo.getEndPeriodDate() != null && vo.getEndPeriodDate().trim().length() != 0){
							textEndPeriodDate.setText(Html.fromHtml("<b>"+vo.getEndPeriodDate()+"</b> <small>까지</small>"));
						}
						
						// Gives screen readers the period in words, since the image itself carries
						// no text.
						imageBook.setContentDescription(vo.getStartPeriodDate() + " 부터 " + vo.getEndPeriodDate() + " 까지의 새로나온 책");
					}
				}
			}
			
			layoutBookInfo.addView(viewRoot, layoutParams);
		}
	}
	
	/**
	 * 검색 옵션 설정
	 */
	private void setSearchOption(){
		
		// Items are added in this order, and that order fixes the pos values handled in the
		// listener below.
		ActionItem allItem = new ActionItem();
		allItem.setTitle("전체");

		ActionItem titleSearchItem = new ActionItem();
		titleSearchItem.setTitle("표제검색");

		ActionItem authorSearchItem = new ActionItem();
		authorSearchItem.setTitle("저자검색");
		
		ActionItem publisherSearchItem = new ActionItem();
		publisherSearchItem.setTitle("발행자검색");
		
		ActionItem isbnSearchItem = new ActionItem();
		isbnSearchItem.setTitle("ISBN검색");
		
		//전체, 표제, 저자, 출판사, ISBN
		quickAction = new QuickAction(getApplicationContext());
		quickAction.setAnimStyle(3);
		quickAction.addActionItem(allItem);
		quickAction.addActionItem(titleSearchItem);
		quickAction.addActionItem(authorSearchItem);
		quickAction.addActionItem(publisherSearchItem);
		quickAction.addActionItem(isbnSearchItem);
		
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {					
			@Override
			public void onItemClick(int pos) {

				// Each position sets both the code sent to the search and the button label. An
				// unmatched pos changes nothing but still dismisses the popup.
				switch(pos) {
					case 0 :
						searchOption = "0";
						btnOption.setText("전체");
						break;
					case 1 :
						searchOption = "1";
						btnOption.setText("표제검색");
						break;
					case 2 :
						searchOption = "2";
						btnOption.setText("저자검색");
						break;
					case 3 :
						searchOption = "3";
						btnOption.setText("발행자검색");
						break;
					case 4 : 
						searchOption = "4";
						btnOption.setText("ISBN검색");
						break;
				}
				
				quickAction.dismiss();
			}
		});
		
		// Resets to the "all" option every time the popup is built.
		searchOption = "0";
		btnOption.setText("전체");
	}

	/**
	 * 비동기 데이터 로딩
	 *
	 */
	private class DataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so search and taps are blocked from the
			// start of the load.
			canDataLoad = false;
			layoutProgress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected LibropiaDataVO doInBackground(String... arg0) {
			LibropiaDataVO libropiaData = null;
			StringBuffer url = new StringBuffer();
			// 서비스 url
			url.append(getResources().getString(AppResources.string.url_libropia_web));
			// 서비스명
			url.append("serviceName=MB_07_01_01_SERVICE");
			
			// The network request runs here on the background thread.
			libropiaData = NewBookData.getNewBookMainData(url.toString());
			
			// 데이터 채우기
			if(libropiaData != null && libropiaData.getContent() != null){
				@SuppressWarnings("unchecked")
				ArrayList<NewBookVO> elements = (ArrayList<NewBookVO>)libropiaData.getContent();
				for(int i = 0; i < elements.size(); i++) {
					// Items are added to whatever listData already holds; onPostExecute reads the
					// list later on the UI thread.
					listData.add(elements.get(i));
				}
			}
			
			return libropiaData;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}
		
		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			
			// A cancelled task returns here without hiding the progress bar or resetting
			// canDataLoad.
			if(isCancelled()){
				return;
			}
			layoutProgress.setVisibility(View.GONE);
			// Loading is marked finished before the result is checked, so search and taps work
			// again even after a failure.
			canDataLoad = true;
			// 레스트웍 통신 성공
			if(result != null && result.isNextwrokSuccess()) {
				//레스트 로직 성공
				if(result.getResultCode() != null && result.getResultCode().equals("Y")) {
				
					// 검색 결과가 없는 경우
					if(listData.size() == 0) {
						layoutBookInfo.setVisibility(View.GONE);
						textNoData.setVisibility(View.VISIBLE);
						textNoData.setText(getResources().getString(AppResources.string.msg_no_data));
					} else {
						// 데이터 정보 화면 설정
						setNewBookWindow();
						textNoData.setVisibility(View.GONE);
					}
				}
				else {
					// 레스트 로직에서 오류 발생
					String errorMsg = result.getResultMsg() == null || result.getResultMsg().length() == 0 ? "오류입니다." : result.getResultMsg();
					textNoData.setVisibility(View.VISIBLE);
					textNoData.setText(errorMsg);
				}
			}
			else {
				// 레스트웍 통신 실패
				textNoData.setVisibility(View.VISIBLE);
				// A null result or a failed network flag both end up here.
				textNoData.setText(getResources().getString(AppResources.string.msg_can_not_communication));
			}
		}
	}
}
