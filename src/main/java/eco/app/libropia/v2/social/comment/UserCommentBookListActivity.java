/*
 * Shows a paged list of books that carry user comments, loaded from a web service and sorted by
 * date, star rating or comment count, and opens a detail screen when a row is tapped. onCreate
 * wires the views and starts the first DataAsyncTask. Each sort button resets the list through
 * initList and starts a new task. The adapter's getView starts the next page when the last loaded
 * row is drawn. The fields page, isInit, canDataLoad, totalCount and listData are shared by the
 * task, the buttons and the adapter, and canDataLoad stays false from a task's onPreExecute until
 * its onPostExecute so only one load runs at a time.
 */
package eco.app.libropia.v2.social.comment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.social.data.SocialData;
import kr.co.obrinex.common.image.ImageLoader;

import java.util.ArrayList;

public class UserCommentBookListActivity extends androidx.appcompat.app.AppCompatActivity
{
	/**
	 * Sent as pageCount in each request, and also the row count getView needs before it starts any
	 * further page.
	 */
	private final int ITEMS_PER_PAGE = 10;
	/**
	 * Every loaded page is appended here, and the adapter wraps this same list, so appends show up
	 * after notifyDataSetChanged.
	 */
	private ArrayList<UserCommentBookVO> listData = new ArrayList<UserCommentBookVO>();//게시판 리스트 데이터
	private ArrayAdapter<UserCommentBookVO> listAdapter = null;//어댑터 핸들러
	private LinearLayout layoutProgress = null;
	private ListView listComment = null;
	private TextView textNoData = null;//결과 없음 화면
	private View footer = null;//리스트뷰 화면의 푸터화면
	private Button btnSortDate = null;// 게시일 정렬 버튼
	private Button btnSortStar = null;// 별점 정렬
	private Button btnSortComment = null;// 댓글수 정렬
	/**
	 * Set only from a result's total count; compared with listData.size() to decide whether the
	 * footer stays and whether more pages are requested.
	 */
	private int totalCount = 0;//전체 데이터 개수
	/**
	 * One-based page number sent as currentCount; getView raises it before a load and
	 * onPostExecute lowers it again when that load fails.
	 */
	private int page = 1;//리스트의 페이지 값
	/**
	 * Makes onPreExecute show the full-screen progress only for the first page after initList;
	 * later pages rely on the list footer.
	 */
	private boolean isInit = true;//최초 시작 여부
	/**
	 * Read by the sort buttons and getView so that no new load starts while a task is pending.
	 */
	private boolean canDataLoad = true;//데이터 로딩 가능 여부
	/**
	 * The default "3" matches btnSortComment being selected in onCreate.
	 */
	private String searchType = "3";//데이터 정렬기준 (1=최근 등록일 기준, 2=별점 기준, 3=댓글수 기준)
	private String bookType = null;// 도서 구분

	/**
	 * 목록 데이터를 초기 상태로 만들어주는 메소드
	 */
	private void initList()
	{
		page = 1;
		isInit = true;
		this.listData.clear();

		// Removing the footer here lets onPostExecute add it exactly once when it builds the new
		// adapter.
		if(this.listComment != null)
		{
			this.listComment.removeFooterView(footer);
		}

		//어댑터의 데이터가 변경됨을 알림
		if(this.listAdapter != null)
		{
			// Notifying before dropping the reference makes the list show the cleared data while
			// the new first page loads.
			this.listAdapter.notifyDataSetChanged();
			// A null adapter is the signal onPostExecute uses to add the footer and attach a fresh
			// adapter.
			this.listAdapter = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(AppResources.layout.user_comment_book_list);

		// From API 30 the window draws behind the system bars; the insets listener below pads the
		// content back out of them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			this.getWindow().setDecorFitsSystemWindows(false);
		}

		// Light status bar icons so they stay readable on the white status bar set next.
		this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		this.getWindow().setStatusBarColor(Color.WHITE);

		// Padding the root by the system bar insets keeps the list and buttons from sitting under
		// the status and navigation bars.
		ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(AppResources.id.root_layout), (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
			return windowInsets;
		});

		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		layoutProgress = (LinearLayout)findViewById(AppResources.id.layoutProgress);
		listComment = (ListView)findViewById(AppResources.id.listComment);
		textNoData = (TextView) findViewById(AppResources.id.textNoData);
		// Inflated without a parent; it is shown while more rows remain on the server and removed
		// once all are loaded.
		footer = inflater.inflate(AppResources.layout.listfooter, null);
		btnSortDate = (Button)findViewById(AppResources.id.btnSortDate);
		btnSortStar = (Button)findViewById(AppResources.id.btnSortStar);
		btnSortComment = (Button)findViewById(AppResources.id.btnSortComment);

		this.findViewById(AppResources.id.btnClose).setOnClickListener(onClick);
		btnSortDate.setOnClickListener(onClick);
		btnSortStar.setOnClickListener(onClick);
		btnSortComment.setOnClickListener(onClick);

		// Matches the default searchType "3" so the first load and the highlighted button agree.
		btnSortComment.setSelected(true);

		listComment.setDivider(new ColorDrawable(Color.parseColor("#d1d1d1")));
		listComment.setDividerHeight(2);
		listComment.setOnItemClickListener(onItemClick);

		//서비스 구분 값 확인
		if(this.getIntent().hasExtra("bookType"))
		{
			// bookType picks the service used for the list and is passed on to the detail screen.
			this.bookType = this.getIntent().getStringExtra("bookType");
		}

		String title = "";

		if(this.getIntent().hasExtra("title"))
		{
			title = this.getIntent().getStringExtra("title");
		}

		((TextView)findViewById(AppResources.id.textTitle)).setText(title);

		//데이터 요청 실행
		DataAsyncTask dataTask = new DataAsyncTask();
		// First page for the default comment-count sort.
		dataTask.execute();
	}


	/**
	 * 리스트의 아이템 선택시의 액션을 담당하는 리스너
	 */
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			// The footer row returns null here, so tapping it opens nothing.
			UserCommentBookVO item = (UserCommentBookVO)parent.getItemAtPosition(position);

			if(item != null)
			{
				String isbn = item.getIsbn();

				// A null or blank ISBN is sent as an empty string.
				if(isbn == null || isbn.trim().length() == 0)
				{
					isbn = "";
				}

				// The detail screen gets the same bookType plus the identifiers of the tapped row.
				Intent intent = new Intent(UserCommentBookListActivity.this, UserCommentBookDetailActivity.class);
				intent.putExtra("bookType", bookType);
				intent.putExtra("imageUrl", item.getThumbnail());
				intent.putExtra("title", item.getTitle());
				intent.putExtra("author", item.getAuthor());
				intent.putExtra("isbn", isbn);
				intent.putExtra("comcode", item.getComcode());
				intent.putExtra("comKey", item.getComKey());
				UserCommentBookListActivity.this.startActivity(intent);
			}
		}
	};

	/**
	 * 버튼 클릭시의 액션을 담당하는 리스너
	 */
	private View.OnClickListener onClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			//닫기 버튼
			if(v.getId() == AppResources.id.btnClose)
			{
				finish();
			}
			//게시일 정렬 버튼
			else if(v.getId() == AppResources.id.btnSortDate)
			{
				// Taps are ignored while a load is running, so page and listData are never reset
				// under a pending task.
				if(canDataLoad == false)
				{
				    return;
				}

				//정렬 기준이 동일하면 동작 중단
				if(v.isSelected() == false)
				{
					btnSortDate.setSelected(true);
					btnSortStar.setSelected(false);
					btnSortComment.setSelected(false);

					// Each sort branch does the same steps: highlight its button, set its code,
					// clear the list and reload from page 1.
					searchType = "1";
					initList();
					DataAsyncTask dataTask = new DataAsyncTask();
					dataTask.execute();
				}
			}
			//별점 정렬 버튼
			else if(v.getId() == AppResources.id.btnSortStar)
			{
				if(canDataLoad == false)
				{
				    return;
				}

				//정렬 기준이 동일하면 동작 중단
				if(v.isSelected() == false)
				{
					btnSortDate.setSelected(false);
					btnSortStar.setSelected(true);
					btnSortComment.setSelected(false);

					searchType = "2";
					initList();
					DataAsyncTask dataTask = new DataAsyncTask();
					dataTask.execute();
				}
			}
			//댓글수 정렬 버튼
			else if(v.getId() == AppResources.id.btnSortComment)
			{
				if(canDataLoad == false)
				{
				    return;
				}

				//정렬 기준이 동일하면 동작 중단
				if(v.isSelected() == false)
				{
					btnSortDate.setSelected(false);
					btnSortStar.setSelected(false);
					btnSortComment.setSelected(true);

					searchType = "3";
					initList();
					DataAsyncTask dataTask = new DataAsyncTask();
					dataTask.execute();
				}
			}
		}
	};


	/**
	 * 게시판의 데이터를 처리하는 쓰레드 (onPre -> doIn -> onPost)
	 */
	private class DataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>
	{
		/**
		 * 작업의 시작시에 실행되는 메소드
		 */
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Cleared until onPostExecute, which also stops getView from starting a second load
			// for the same position.
			canDataLoad = false;//데이터 로딩 실행

			//UI로딩
			if(isInit == true)
			{
				// Cleared at once so later pages in the same sort do not show the full-screen
				// progress.
				isInit = false;
				layoutProgress.setVisibility(View.VISIBLE);
			}

		}

		/**
		 * 작업의 로직이 포함된 메소드
		 */
		@Override
		protected LibropiaDataVO doInBackground(String... params)
		{
			StringBuffer urlbuffer = new StringBuffer();

			urlbuffer.append(UserCommentBookListActivity.this.getResources().getString(AppResources.string.url_libropia_web));

			// "1" selects one service and any other bookType the other; both take the same paging
			// and sort parameters.
			if(bookType.equals("1") == true)
			{
				urlbuffer.append("serviceName=MB_21_02_04_SERVICE");
			}
			else
			{
				urlbuffer.append("serviceName=MB_21_01_04_SERVICE");
			}

			// For page 2 of the star sort this adds "&currentCount=2&pageCount=10&searchType=2".
			urlbuffer.append("&currentCount=" + page);
			urlbuffer.append("&pageCount=" + ITEMS_PER_PAGE);
			urlbuffer.append("&searchType=" + searchType);
			urlbuffer.append("&deviceType=" + UserCommentBookListActivity.this.getResources().getString(AppResources.string.device_type));

			// Runs off the UI thread; a null result is handled in onPostExecute as a communication
			// failure.
			return SocialData.getCommentBookList(urlbuffer.toString());
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{

		}

		/**
		 * protected void onPreExecute()이후 작업이 처리되고 난 다음 실행되는 메소드
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(LibropiaDataVO result)
		{
			//작업이 중단된 경우
			if(isCancelled() == true)
			{
				return;
			}

			if(result != null)
			{
				if(result.getContent() != null)
				{
					// The new page is appended after the rows already loaded, so pages build up in
					// order.
					ArrayList<UserCommentBookVO> listData = (ArrayList<UserCommentBookVO>)result.getContent();

					for(int i=0; i<listData.size(); i++)
					{
						UserCommentBookListActivity.this.listData.add(listData.get(i));
					}

					if(result.getTotalCount() != null)
					{
						totalCount = Integer.parseInt(result.getTotalCount());
					}
				}
			}

			layoutProgress.setVisibility(View.GONE);

			//초기 데이터 생성
			if(listAdapter == null)
			{
				listComment.addFooterView(footer);
				listAdapter = new ListArrayAdapter(getApplicationContext(), AppResources.layout.user_comment_book_list_cell, listData);
				listComment.setAdapter(listAdapter);

			}

			// With totalCount 23, the footer stays after 10 and 20 rows and is removed once all 23
			// are loaded; a first load that failed leaves totalCount 0, which also removes it.
			if(totalCount <= listData.size())
			{
				listComment.removeFooterView(footer);
			}

			// Loading is allowed again before the view is refreshed, so the redraw below can start
			// the next page.
			canDataLoad = true;

			if(result != null && result.isNextwrokSuccess() == true)
			{
				if(result.getResultCode() != null && result.getResultCode().equals("Y") == true)
				{
					// A successful but empty result shows the server message, or the default
					// no-data text, in place of the list.
					if(listData.size() == 0)
					{
						String noMsg = "";

						if(result.getResultMsg() != null && result.getResultMsg().length() != 0)
						{
							noMsg = result.getResultMsg();
						}
						else
						{
							noMsg = getResources().getString(AppResources.string.msg_no_data);
						}

						listComment.setVisibility(View.GONE);
						textNoData.setVisibility(View.VISIBLE);
						textNoData.setText(noMsg);
					}
					else
					{
						listComment.setVisibility(View.VISIBLE);
						textNoData.setVisibility(View.GONE);
					}

					// Redraws the rows; drawing the last loaded row can trigger the next page
					// through getView.
					listAdapter.notifyDataSetChanged();
				}
				//에러 발생
				else
				{
					String errorMsg = "";

					if(result.getResultMsg() != null && result.getResultMsg().length() != 0)
					{
						errorMsg = result.getResultMsg();
					}
					else
					{
						errorMsg = "오류입니다.";
					}

					textNoData.setVisibility(View.VISIBLE);
					textNoData.setText(errorMsg);

					// The failed page is requested again next time.
					if(page > 1)
					{
						page--;
					}
				}
			}
			//결과 없음 또는 통신 실패
			else
			{
				// On a null result or failed communication, the message is shown and the rows
				// already loaded stay in place.
				textNoData.setVisibility(View.VISIBLE);
				textNoData.setText(getResources().getString(AppResources.string.msg_can_not_communication));

				if(page > 1)
				{
					page--;
				}
			}

		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}
	}

	/**
	 * 도서 목록 데이터를 보여주는 어댑터
	 */
	private class ListArrayAdapter extends ArrayAdapter<UserCommentBookVO>
	{
		private ArrayList<UserCommentBookVO> items;
		private int layoutResourceId;

		/**
		 * The second argument is the row layout that getView inflates, kept in layoutResourceId.
		 */
		public ListArrayAdapter(Context context, int textViewResourceId, ArrayList<UserCommentBookVO> items)
		{
			super(context, textViewResourceId, items);
			this.items = items;
			this.layoutResourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			MenuListViewHolder viewHolder;

			// New rows are inflated once and their child views cached in a holder tag; recycled
			// rows reuse that holder.
			if(convertView == null)
			{
				//지정된 상수(this.layoutResourceId)값을 이용하여 inflate시킨다.
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(layoutResourceId, parent, false);

				//view들 처리
				viewHolder = new MenuListViewHolder();

				viewHolder.imageBook = (ImageView)convertView.findViewById(AppResources.id.imageBook);
				viewHolder.textTitle = (TextView)convertView.findViewById(AppResources.id.textTitle);
				viewHolder.textAuthor = (TextView)convertView.findViewById(AppResources.id.textAuthor);
				viewHolder.textPublisher = (TextView)convertView.findViewById(AppResources.id.textPublisher);
				viewHolder.textPublishDate = (TextView)convertView.findViewById(AppResources.id.textPublishDate);
				viewHolder.textCommentCount = (TextView)convertView.findViewById(AppResources.id.textCommentCount);
				viewHolder.bookStarPoint = (RatingBar)convertView.findViewById(AppResources.id.bookStarPoint);

				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (MenuListViewHolder)convertView.getTag();
			}

			// Rows are filled only for positions within items.
			if(items.size() > position)
			{
				UserCommentBookVO item = items.get(position);

				//data null 확인
				if(item != null)
				{
					//썸네일 설정
					if(item.getThumbnail() != null && item.getThumbnail().length() != 0)
					{
						// An empty or missing thumbnail falls back to the built-in no-image
						// drawable.
						ImageLoader.loadImage(item.getThumbnail(), viewHolder.imageBook);
					}
					else
					{
						viewHolder.imageBook.setImageResource(AppResources.drawable.ebook_book_noimages);
					}

					//저자명
					if(item.getAuthor() != null)
					{
						viewHolder.textAuthor.setText(item.getAuthor());
					}
					else
					{
						viewHolder.textAuthor.setText("");
					}

					//출판사
					if(item.getPublisher() != null)
					{
						viewHolder.textPublisher.setText(item.getPublisher());
					}
					else
					{
						viewHolder.textPublisher.setText("");
					}

					//출판년도
					if(item.getPublishYear() != null)
					{
						viewHolder.textPublishDate.setText(item.getPublishYear()+" 발행");
					}
					else
					{
						viewHolder.textPublishDate.setText("");
					}

					//제목
					if(item.getTitle() != null)
					{
						viewHolder.textTitle.setText(item.getTitle());
					}
					else
					{
						viewHolder.textTitle.setText("");
					}

					//댓글수
					if(item.getTotalCommentCount() != null)
					{
						viewHolder.textCommentCount.setText("("+item.getTotalCommentCount()+")");
					}
					else
					{
						viewHolder.textCommentCount.setText("");
					}

					// starPoint is a primitive float, so a row without a rating shows zero stars.
					viewHolder.bookStarPoint.setRating(item.getStarPoint());
				}
			}

			int totalDataSize = listData.size();
			//데이터 추가 로딩을 위한 처리부분
			if(ITEMS_PER_PAGE <= totalDataSize)
			{
				if(totalCount > totalDataSize)
				{
					// With 10 rows loaded and totalCount 23, drawing position 9 moves to page 2;
					// execute runs onPreExecute at once and clears canDataLoad, so redraws of row
					// 9 start no second load.
					if((position == totalDataSize - 1) && (canDataLoad == true))
					{
						page++;
						DataAsyncTask dataTask = new DataAsyncTask();
						dataTask.execute();
					}
				}
			}

			return convertView;
		}

		/**
		 * view(단말에 보여지는 item)들을 정의하는 부분
		 */
		public class MenuListViewHolder
		{
			public ImageView imageBook;
			public TextView textTitle;
			public TextView textAuthor;
			public TextView textPublisher;
			public TextView textPublishDate;
			public TextView textCommentCount;
			public RatingBar bookStarPoint;
		}

	}

}
