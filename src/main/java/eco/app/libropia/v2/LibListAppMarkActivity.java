/*
 * Shows the call-number notification history for the signed-in user's last used library as a paged
 * list, fetched over HTTP, with a delete button on each row. onCreate wires the views and starts
 * the first DataAsyncTask. Each load appends to listData, which the adapter reads by position, and
 * the adapter requests the next page when it draws the last row while totalCount is still larger
 * than the loaded size. A delete runs DeleteAsyncTask, which on success calls initList and reloads
 * from page one. The tasks and the adapter share the page, canDataLoad and isInit fields.
 */
package eco.app.libropia.v2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import eco.app.libropia.v2.common.activity.CommonActivity;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.model.AppMarkVO;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.push.PushDialogActivity;

import kr.co.obrinex.common.image.ImageLoader;

import java.util.ArrayList;

public class LibListAppMarkActivity extends CommonActivity
{
    /**
     * Holds the spinner for a delete request; each DeleteAsyncTask.onPreExecute replaces it with a
     * new dialog.
     */
    private ProgressDialog progressDialog = null;
	private final int ITEMS_PER_PAGE = 10;
	private LinearLayout layoutProgress = null;

	/**
	 * Backing list shared by the adapter and both tasks; it is only touched on the main thread,
	 * because doInBackground returns its result instead of writing here.
	 */
	private ArrayList<AppMarkVO> listData = new ArrayList<AppMarkVO>();
	private ArrayAdapter<AppMarkVO> listAdapter = null;
	private ListView listBook = null;
	private TextView textNoData = null;
	private TextView textCount = null;
	private View footer = null;

	/**
	 * Server-reported total; compared with listData.size() to decide whether another page exists
	 * and whether the footer stays.
	 */
	private int totalCount = 0;
	/**
	 * One-based page number sent as currentCount; the adapter increments it before a load and a
	 * failed load steps it back.
	 */
	private int page = 1;
	/**
	 * True until the first load's onPreExecute, so the full-screen progress layout appears only
	 * for that load; initList sets it again.
	 */
	private boolean isInit = true;
	/**
	 * False while a DataAsyncTask is in flight, so repeated getView calls for the last row do not
	 * start duplicate page loads.
	 */
	private boolean canDataLoad = true;
	private String libCode = null;

	/**
	 * Resets paging so the next DataAsyncTask rebuilds from page one. Removing the footer and
	 * nulling listAdapter make onPostExecute add the footer once more and set a fresh adapter,
	 * without a second footer copy.
	 */
	private void initList()
	{
		this.page = 1;
		this.isInit = true;
		this.listData.clear();
		if (this.listBook != null)
		{
			this.listBook.removeFooterView(this.footer);
		}
		if (this.listAdapter != null)
		{
			this.listAdapter.notifyDataSetChanged();
			this.listAdapter = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lib_list_app_mark);
		// setDecorFitsSystemWindows exists only from API 30; the insets listener below pads
		// root_layout by the system bar insets so content is not drawn under the bars once the
		// layout extends behind them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			getWindow().setDecorFitsSystemWindows(false);
		}
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		getWindow().setStatusBarColor(Color.WHITE);

		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_layout), (view, insets) ->
		{
			Insets statusBar = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			view.setPadding(statusBar.left, statusBar.top, statusBar.right, statusBar.bottom);
			return insets;
		});

		// [라이브러리 코드] 가져오기
		this.libCode = LibropiaUtil.getSharedData(this.getApplicationContext(), this.getResources().getString(R.string.last_user_use_lib_code));
		// Title falls back to an empty string when the launching intent carries no libName extra.
		String libName = "";
		if (this.getIntent().hasExtra("libName"))
		{
			libName = this.getIntent().getStringExtra("libName");
		}
		LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
		this.listBook = (ListView) findViewById(R.id.listBook);
		this.textNoData = (TextView) findViewById(R.id.textNoData);
		this.textCount = (TextView) findViewById(R.id.textCount);
		// Inflated without a parent; DataAsyncTask adds it on the first finished load and removes
		// it once every reported row is loaded.
		this.footer = layoutInflater.inflate(R.layout.listfooter, null);
		findViewById(R.id.btnClose).setOnClickListener(this.onClick);

		this.listBook.setDivider(new ColorDrawable(Color.parseColor("#d1d1d1")));
		this.listBook.setDividerHeight(2);
		this.listBook.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id)
			{
				// The adapter here is the ListView's footer-aware wrapper, so a tap on the footer
				// row yields null and is ignored.
				AppMarkVO appMarkVO = (AppMarkVO) (arg0.getAdapter().getItem(position));
				if (appMarkVO == null)
				{
					return;
				}

				// 알람 텍스트 생성
				StringBuilder sb = new StringBuilder();
				sb.append("제목 : ").append(appMarkVO.getBookTitle());
				sb.append("\n");
				sb.append("청구기호 : ").append(appMarkVO.getCallNo());
				sb.append("\n");
				sb.append("소장위치 : ").append(appMarkVO.getLibraryBookLocationRoom());

				// The built text is shown in the push dialog screen instead of as a system
				// notification.
				Intent intent = new Intent(LibListAppMarkActivity.this, PushDialogActivity.class);
				intent.putExtra("ticker", "청구기호 조회");
				intent.putExtra("msg", sb.toString());

				startActivity(intent);

			}

		});

		((TextView) findViewById(R.id.textTitle)).setText(libName);

		new DataAsyncTask().execute();
	}

	/**
	 * Raw ArrayAdapter over listData; binds each row through a view holder and drives paging from
	 * getView.
	 */
	private class ListArrayAdapter extends ArrayAdapter
	{
		private Context context;
		private int resource;

		public ListArrayAdapter(Context _context, int _resource, ArrayList<AppMarkVO> _listData)
		{
			super(_context, _resource, _listData);
			this.context = _context;
			this.resource = _resource;

		}

		/**
		 * Rows are recycled: the holder caches child views on the first inflate. Every field,
		 * including the delete listener, is rebound on each call so a reused row never keeps an
		 * earlier position's data.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ListViewHolder holder;

			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(this.resource, parent, false);

				holder = new ListViewHolder();
				holder.bImg = (ImageView) convertView.findViewById(R.id.bookThumb);
				holder.title = (TextView) convertView.findViewById(R.id.bookTitle);
				holder.author = (TextView) convertView.findViewById(R.id.bookAuthor);
				holder.publisher = (TextView) convertView.findViewById(R.id.publisher);
				holder.appMark = (TextView) convertView.findViewById(R.id.appMark);
				holder.pushDate = (TextView) convertView.findViewById(R.id.pushDate);
				holder.dBtn = (ImageButton) convertView.findViewById(R.id.btnDelete);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ListViewHolder) convertView.getTag();
			}

			// A blank or whitespace-only thumbnail URL gets the placeholder image instead of a
			// load.
			if (listData.get(position).getBookThumbnailURL().trim().length() > 0)
			{
				ImageLoader.loadImage(listData.get(position).getBookThumbnailURL(), holder.bImg);
			}
			else
			{
				holder.bImg.setImageResource(R.drawable.book_no_image);
			}
			holder.title.setText(listData.get(position).getBookTitle());
			holder.author.setText(listData.get(position).getBookAuthor());
			holder.publisher.setText(listData.get(position).getBookPublisher());
			holder.appMark.setText(listData.get(position).getCallNo());
			holder.pushDate.setText(listData.get(position).getCallNoSendPushDate());
			// The listener captures position, so the delete request uses that row's own delete
			// service URL.
			holder.dBtn.setTag(Integer.valueOf(position));
			holder.dBtn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					new DeleteAsyncTask().execute(listData.get(position).getCallNoHistoryDeleteServiceUrl());
				}
			});

			// 데이터를 모두 가져왔다면 추가적인 다음 페이지를 가져오지 않는다.
			if (totalCount > listData.size())
			{
				// Example: with totalCount 25 and 10 rows loaded, drawing position 9 increments
				// page and starts a load. If a load is already running, the request is skipped and
				// tried again the next time row 9 is drawn.
				if (position == listData.size() - 1)
				{
					// 마지막 아이템일 때
					if (canDataLoad)
					{
						LibListAppMarkActivity.this.page++;
						new DataAsyncTask().execute();
					}
				}
			}

			return convertView;
		}

		class ListViewHolder
		{
			ImageView bImg;
			TextView title;
			TextView author;
			TextView publisher;
			TextView appMark;
			TextView pushDate;
			ImageButton dBtn;
		}
	}

	/**
	 * Fetches one page and appends it to the list; onPreExecute and onPostExecute bracket
	 * canDataLoad around the request.
	 */
	private class DataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>
	{
		@Override
		protected LibropiaDataVO doInBackground(String... arg0)
		{
			// 데이터 호출하기
			LibropiaDataVO result = null;

			// The query is appended straight onto the configured base URL, with the current page
			// sent as currentCount.
			StringBuffer url = new StringBuffer();
			url.append(LibListAppMarkActivity.this.getResources().getString(R.string.url_libropia_web));
			url.append("serviceName=MB_25_04_02_SERVICE");
			url.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
			url.append("&encryptFromId=Y");
			url.append("&libCode=" + libCode);
			url.append("&currentCount=" + page);
			url.append("&pageCount=100");
			url.append("&deviceType=" + LibListAppMarkActivity.this.getResources().getString(R.string.device_type));

			// The network call runs here, off the main thread; a null result is handled in
			// onPostExecute as a failed load.
			result = LibData.getAppMarkList(url.toString());

			return result;
		}

		@Override
		protected void onPostExecute(LibropiaDataVO result)
		{
			if (isCancelled())
			{
				return;
			}

			// Rows are appended, not replaced, so pages accumulate. totalCount changes only when
			// the server sends a value, and Integer.parseInt throws on a non-numeric one.
			if (result != null && result.getContent() != null)
			{
				listData.addAll((ArrayList<AppMarkVO>) result.getContent());
				if (result.getTotalCount() != null)
				{
					totalCount = Integer.parseInt(result.getTotalCount());
					textCount.setText(totalCount + " 건이 검색 되었습니다.");
					textCount.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				textCount.setText("");
				textCount.setVisibility(View.GONE);
				// The failed page is requested again when the last row is drawn.
				if (page > 1)
				{
					page--;
				}
			}

			// Every finished load hides the initial progress layout, whether or not it succeeded.
			layoutProgress.setVisibility(View.GONE);

			// The adapter is created on the first finished load, so after initList nulls it the
			// next load builds a fresh adapter and footer.
			if (listAdapter == null)
			{
				listBook.addFooterView(footer);
				listAdapter = new ListArrayAdapter(getApplicationContext(), R.layout.appmark_item_layout, listData);
				listBook.setAdapter(listAdapter);
			}

			// Once every reported row is loaded the footer goes away; when totalCount is still 0
			// after a failure, 0 <= size also removes it.
			if (totalCount <= listData.size())
			{
				listBook.removeFooterView(footer);
			}

			// Reopens paging for the adapter's last-row check, whether this load succeeded or not.
			canDataLoad = true;

			// An empty successful result shows the server message or msg_no_data in place of the
			// list. A result code other than Y shows the server message or a generic error, and a
			// null or failed result shows the communication error; in those two cases the list
			// visibility is left as it is.
			if (result != null && result.isNextwrokSuccess())
			{
				if (result.getResultCode() != null && result.getResultCode().equals("Y"))
				{
					if (listData.size() == 0)
					{
						String msg;
						if (result.getResultMsg() != null && result.getResultMsg().length() != 0)
						{
							msg = result.getResultMsg();
						}
						else
						{
							msg = LibListAppMarkActivity.this.getResources().getString(R.string.msg_no_data);
						}
						listBook.setVisibility(View.GONE);
						textNoData.setVisibility(View.VISIBLE);
						textNoData.setText(msg);
					}
					else
					{
						listBook.setVisibility(View.VISIBLE);
						textNoData.setVisibility(View.GONE);
					}
					listAdapter.notifyDataSetChanged();
				}
				else
				{
					String msg;
					if (result.getResultMsg() != null && result.getResultMsg().length() != 0)
					{
						msg = result.getResultMsg();
					}
					else
					{
						msg = "오류입니다.";
					}
					textNoData.setVisibility(View.VISIBLE);
					textNoData.setText(msg);
				}
			}
			else
			{
				textNoData.setVisibility(View.VISIBLE);
				textNoData.setText(LibListAppMarkActivity.this.getResources().getString(R.string.msg_can_not_communication));
			}
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}

		/**
		 * Runs on the main thread before doInBackground, so canDataLoad is already false when a
		 * later getView checks it.
		 */
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			canDataLoad = false;

			if (isInit)
			{
				isInit = false;
				layoutProgress.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Sends one row's delete URL and, on success, reloads the whole list from page one.
	 */
	private class DeleteAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>
	{
		@Override
		protected LibropiaDataVO doInBackground(String... arg0)
		{
			LibropiaDataVO result = null;

			// The only argument is the delete service URL passed in by the row's delete button.
			result = LibropiaData.getSimpleJsonResult(arg0[0]);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(LibropiaDataVO result)
		{
			// 다이얼로그 삭제
			if (progressDialog != null && progressDialog.isShowing() && !isCancelled())
			{
				// show and dismiss are wrapped because the activity window may be gone by the time
				// the task runs; the exceptions are only logged.
				try
				{
					progressDialog.dismiss();
				}
				catch (WindowManager.BadTokenException e)
				{
					LibropiaLog.show(e.getMessage());
				}
				catch (IllegalArgumentException e)
				{
					LibropiaLog.show(e.getMessage());
				}
			}

			if (isCancelled())
			{
				return;
			}
			if (result != null && result.isNextwrokSuccess())
			{
				if (result.getResultCode() != null && result.getResultCode().equals("Y"))
				{
					LibropiaUtil.showMsgWindow(LibListAppMarkActivity.this, "알림", "삭제 완료 되었습니다.", "확인");
					// initList runs before the reload so the new DataAsyncTask starts at page one,
					// with an empty list and isInit set.
					initList();
					
					new DataAsyncTask().execute();
				}
				else
				{
					String msg;
					if (result.getResultMsg() != null && result.getResultMsg().length() != 0)
					{
						msg = result.getResultMsg();
					}
					else
					{
						msg = "오류입니다.";
					}
					LibropiaUtil.showMsgWindow(LibListAppMarkActivity.this, "알림", msg, "확인");
				}
			}
			else
			{
				LibropiaUtil.showMsgWindow(LibListAppMarkActivity.this, "알림", LibListAppMarkActivity.this.getResources().getString(R.string.msg_can_not_communication), "확인");
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressDialog = new ProgressDialog(LibListAppMarkActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("삭제 중입니다.");
			// Backing out of the spinner cancels the task with interruption; AsyncTask then calls
			// onCancelled instead of onPostExecute, so no message or reload follows.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					cancel(true);
				}
			});
			try
			{
				progressDialog.show();
			}
			catch (WindowManager.BadTokenException e)
			{
				LibropiaLog.show(e.getMessage());
			}
			catch (IllegalArgumentException e)
			{
				LibropiaLog.show(e.getMessage());
			}
		}
	}

	/**
	 * Shared click handler; only the close button is registered with it, and pressing it finishes
	 * the screen.
	 */
	private View.OnClickListener onClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v.getId() == R.id.btnClose)
			{
				finish();
			}
		}
	};
}
