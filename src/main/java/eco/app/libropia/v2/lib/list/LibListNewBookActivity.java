/*
 * Shows a paged list of books fetched from the library web service for a chosen period or date
 * range, with an optional picker that narrows the list to one library. onCreate reads the library
 * code and name from the intent and wires every control. If the locally stored library is marked
 * united, it starts UnitedLibAsyncTask to fill the picker. It then starts DataAsyncTask, which
 * appends each returned page to listData and creates the adapter on the first result; the
 * adapter's getView requests the next page when the last row is drawn. The period buttons, the
 * date search and the picker all call initList and start a fresh first-page load, and canDataLoad
 * holds off new loads while one is running.
 */
package eco.app.libropia.v2.lib.list;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.detail.LibBookDetailActivity;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.booksearch.model.BookVO;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.model.LibInfoVO;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.common.variable.GlobalVariable;
import kr.co.obrinex.common.image.ImageLoader;
import kr.co.obrinex.common.sliding_down.ActionItem;
import kr.co.obrinex.common.sliding_down.QuickAction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class LibListNewBookActivity extends AppCompatActivity{

	/**
	 * Page size, sent to the server as pageCount; getView also uses it to decide whether a further
	 * page can exist.
	 */
	private final int ITEMS_PER_PAGE = 10;
	private LinearLayout layoutProgress = null;
	/**
	 * Backing list shared with the adapter: DataAsyncTask appends each page here and initList
	 * clears it, so the adapter always shows the rows loaded since the last reset.
	 */
	private ArrayList<BookVO> listData = new ArrayList<BookVO>();
	private ArrayAdapter<BookVO> listAdapter = null;

	private QuickAction quickAction = null;

	private ListView listBook = null;
	private TextView textNoData = null;
	private TextView	textCount = null;

	private View footer = null;

	private Button btnOneWeek = null;
	private Button btnTwoWeek = null;
	private Button btnThreeWeek = null;
	private Button btnFourWeek = null;

	private DatePickerDialog dialog = null;

	private LinearLayout layoutCount = null;

	private String oriLibCode = null;
	private Button btnSelectLib = null;

	private EditText startDate;
	private EditText endDate;
	/**
	 * The date field that last opened the picker; dataListener writes the chosen date back into
	 * this view.
	 */
	private View lastSelectedDate = null;

	/**
	 * Number of days sent as periodDate with every request; the period buttons set 7, 14, 21 or
	 * 28, and the initial 7 matches btnOneWeek being selected in onCreate.
	 */
	private int periodDate = 7;

	/**
	 * Total row count reported by the server; the footer and further paging stop once listData
	 * reaches it.
	 */
	private int totalCount = 0;
	/**
	 * One-based page number sent as currentCount; getView increments it before a load and a
	 * network failure decrements it again.
	 */
	private int page = 1;
	/**
	 * True only until the first task's onPreExecute after a reset, so the full progress layout
	 * shows for first loads but not for scroll-triggered pages.
	 */
	private boolean isInit = true;
	/**
	 * False while a load is in flight; it blocks scroll paging and the period buttons until
	 * onPostExecute sets it back.
	 */
	private boolean canDataLoad = true;
	private boolean isNewBook = false;
	/**
	 * Most recently started DataAsyncTask, recorded in its onPreExecute so initList can cancel it.
	 */
	private DataAsyncTask dataTask = null;

	private String libName = "";
	private String libCode = null;

	/**
	 * Empty when a period button was used; the search button copies the two date fields into these
	 * before loading.
	 */
	private String startDateText = "";
	private String endDateText = "";

	/**
	 * Set when the detail screen returns RESULT_OK, so that closing this screen passes RESULT_OK
	 * on to its caller.
	 */
	private boolean isLogindInThisWindow = false;

	/**
	 * Both the close button and the back key end up here, so the result is set before finish on
	 * either path.
	 */
	private void finishThisActivity()
	{
		if (isLogindInThisWindow) {
			setResult(RESULT_OK);
		}

		finish();
	}

	/**
	 * Resets paging to a first-page state; cancel(false) lets a running request finish, but the
	 * cancelled task skips its result handling, so its stale rows are never appended to the
	 * cleared list.
	 */
	private void initList() {
		page = 1;
		isInit = true;
		if (dataTask != null) {
			dataTask.cancel(false);
		}
		listData.clear();

		if (listBook != null) {
			// The footer is removed here because DataAsyncTask adds it again whenever it finds
			// listAdapter null.
			listBook.removeFooterView(footer);
		}

		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
			// Dropping the adapter makes the next onPostExecute build a new one and attach it with
			// the footer.
			listAdapter = null;
		}
	}



	/**
	 * Builds the library popup with "전체" at position 0 and each library after it, so popup
	 * position pos maps to libs index pos - 1. With null or empty libs the popup is never built
	 * and the button gets no listener.
	 */
	private void setLibsBtn(ArrayList<LibInfoVO> libs) {
		if (libs == null || libs.size() == 0) {
			btnSelectLib.setText("전체");
			btnSelectLib.setOnClickListener(null);
			return;
		}

		quickAction = new QuickAction(getApplicationContext());
		quickAction.setAnimStyle(3);

		if (quickAction != null) {
			ActionItem item = new ActionItem();
			item.setTitle("전체");
			quickAction.addActionItem(item);
			for (int i = 0; i < libs.size(); i++){
				item = new ActionItem();
				item.setTitle(libs.get(i).getLibName());
				quickAction.addActionItem(item);
			}
		}

		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(int pos) {
				// Position 0 restores the code the screen was opened with and reloads from page 1.
				if (pos == 0) {
					quickAction.dismiss();
					btnSelectLib.setText("전체");

					// 전체 보기
					libCode = oriLibCode;
					initList();
					new DataAsyncTask().execute();

				} else {
					// Maps the popup position back to the list: for example, pos 2 selects
					// libs.get(1), and a position past the end is ignored.
					if (libs.size() > pos - 1) {
						btnSelectLib.setText(libs.get(pos - 1).getLibName());

						quickAction.dismiss();
						// 선택한 도서관 자료 보기

						libCode = libs.get(pos - 1).getLibCode();
						initList();
						new DataAsyncTask().execute();
					}
				}
			}
		});
		btnSelectLib.setText("전체");
	}

	/**
	 * Writes the picked date as yyyy-MM-dd; monthOfYear is zero-based, so monthOfYear 2 and
	 * dayOfMonth 5 give the suffix -03-05, which the date click handlers can parse back with fixed
	 * substrings.
	 */
	private DatePickerDialog.OnDateSetListener dataListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            if (lastSelectedDate != null) {
                if (lastSelectedDate instanceof EditText) {
                    ((EditText)lastSelectedDate).setText(new StringBuffer()
                            .append(year).append("-")
                            .append((monthOfYear+1)<10?"0"+(monthOfYear+1):(monthOfYear+1)).append("-")
                            .append((dayOfMonth<10?"0"+dayOfMonth:dayOfMonth))
                            .toString());
                }
            }
        }
    };

	/**
	 * Fetches the sub-libraries of libCode and passes them to setLibsBtn; if there is no content,
	 * layoutCount is hidden instead.
	 */
	private class UnitedLibAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>
	{
		@Override
		protected LibropiaDataVO doInBackground(String... params) {

			StringBuffer reqBuf = new StringBuffer();
			reqBuf.append(getResources().getString(R.string.url_libropia_web));
			reqBuf.append("serviceName=MB_01_01_08_SERVICE");	// 연합 대상관 목록을 조회한다.
			reqBuf.append("&libCode=" + libCode);
			reqBuf.append("&deviceType=" + getResources().getString(R.string.device_type));
			LibropiaDataVO data = LibData.getUnitedSubLib(reqBuf.toString());

			Log.e("********" , reqBuf.toString());

			return data;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			if (isCancelled()) return;

			if (result != null && result.getContent() != null) {
				@SuppressWarnings("unchecked")
				ArrayList<LibInfoVO> itemArray = (ArrayList<LibInfoVO>)result.getContent();
				setLibsBtn(itemArray);
			} else {

				layoutCount.setVisibility(View.GONE);

			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shares isInit and canDataLoad with DataAsyncTask; because this task is started first
			// in onCreate, it is the one that shows the progress layout, and DataAsyncTask's
			// onPostExecute later hides it and re-enables loading.
			canDataLoad = false;
			if (isInit) {
				isInit = false;
				layoutProgress.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}
	}

	/**
	 * Binds listData rows to cells and also drives paging: drawing the last row can start the next
	 * page's load.
	 */
	private class ListArrayAdapter extends ArrayAdapter<BookVO> {
		private ArrayList<BookVO> items;
		private int resource;

		public ListArrayAdapter(Context context, int resource, ArrayList<BookVO> arrayList) {
			super(context, resource, arrayList);
			this.items = arrayList;
			this.resource = resource;
		}

		// 도서 정보를 셀에 채우고, 마지막 항목에 도달하면 다음 페이지를 요청한다.
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			MenuListViewHolder holder;
			BookVO item = null;

			// A recycled row keeps its holder in the tag, so findViewById runs only when a new
			// cell is inflated.
			if (convertView == null) {
				LayoutInflater layoutInflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
				v = layoutInflater.inflate(this.resource, parent, false);

				holder = new MenuListViewHolder();
				holder.imageBook = (ImageView) v.findViewById(R.id.imageBook);
				holder.textTitle = (TextView) v.findViewById(R.id.textTitle);
				holder.textAuthor = (TextView) v.findViewById(R.id.textAuthor);
				holder.textPublisher = (TextView) v.findViewById(R.id.textPublisher);
				holder.textType = (TextView) v.findViewById(R.id.textType);
				holder.textPages = (TextView) v.findViewById(R.id.textPages);

				v.setTag(holder);
			}
			else {
				v = convertView;
				holder = (MenuListViewHolder) v.getTag();
			}
			// Null fields are written as empty text so a recycled cell never keeps values from an
			// earlier book.
			if (items.size() > position) {
				item = items.get(position);
				if (item != null) {
					if (item.getImageUrl() != null && item.getImageUrl().length() != 0) {
						ImageLoader.loadImage(item.getImageUrl(), holder.imageBook);
					} else {
						holder.imageBook.setImageResource(R.drawable.ebook_book_noimages);
					}

					if (item.getTitle() != null) {
						holder.textTitle.setText(item.getTitle());
					} else {
						holder.textTitle.setText("");
					}

					if (item.getAuthor() != null) {
						holder.textAuthor.setText(item.getAuthor());
					} else {
						holder.textAuthor.setText("");
					}

					if (item.getPublisher() != null) {
						holder.textPublisher.setText(item.getPublisher());
					} else {
						holder.textPublisher.setText("");
					}

					if (item.getLocation() != null) {
						holder.textPages.setText(item.getLocation());
					} else {
						holder.textPages.setText("");
					}

					if (item.getWorkingStatus() != null) {
						holder.textType.setText(item.getWorkingStatus());
					} else {
						holder.textType.setText("");
					}
				}
			}
			// Pages only when at least one full page is loaded and the server reports more rows.
			// Example: 10 rows loaded and totalCount 25, so drawing position 9 moves page to 2 and
			// starts a load; canDataLoad stays false until the result, so redrawing row 9 starts
			// no second request.
			int itemCount = listData.size();
			if (ITEMS_PER_PAGE <= itemCount) {
				if (totalCount > itemCount) {
					if (position == itemCount - 1) {
						if (canDataLoad) {
							page++;
							new DataAsyncTask().execute();
						}
					}
				}
			}

			return v;
		}

		public class MenuListViewHolder {
			public ImageView imageBook;
			public TextView textTitle;
			public TextView textAuthor;
			public TextView textPublisher;
			public TextView textType;
			public TextView textPages;
		}
	}

	/**
	 * Loads one page for the current library, period or dates, and page, then updates the list,
	 * the count line and the empty or error message.
	 */
	private class DataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>
	{
		@Override
		protected LibropiaDataVO doInBackground(String... params) {
			// currentCount is given the page number, not a row offset, and pageCount the fixed
			// page size.
			StringBuffer reqBuf = new StringBuffer();
			reqBuf.append(getResources().getString(R.string.url_libropia_web));
			reqBuf.append("serviceName=MB_01_03_03_SERVICE");
			reqBuf.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
			reqBuf.append("&encryptFromId=Y");
			reqBuf.append("&libCode=" + libCode);
			reqBuf.append("&periodDate=" + periodDate);
			reqBuf.append("&startDate=" + startDateText);
			reqBuf.append("&endDate=" + endDateText);
			reqBuf.append("&currentCount=" + page);
			reqBuf.append("&pageCount=" + ITEMS_PER_PAGE);
			reqBuf.append("&deviceType=" + getResources().getString(R.string.device_type));

			Log.e("MB_01_03_03_SERVICE -", reqBuf.toString());

			LibropiaDataVO data = LibData.getLoanNewListData(reqBuf.toString());
			return data;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			if (isCancelled()) return;

			// Rows are appended, not replaced, so pages accumulate in order until initList clears
			// them.
			if (result != null && result.getContent() != null) {
				@SuppressWarnings("unchecked")
                ArrayList<BookVO> itemArray = (ArrayList<BookVO>) result.getContent();
				for (int i = 0; i < itemArray.size(); i++) {
					listData.add(itemArray.get(i));
				}
				if (result.getTotalCount() != null) {
					// Integer.parseInt throws if the server's total count is not a plain integer.
					totalCount = Integer.parseInt(result.getTotalCount());
					textCount.setText("총 " + totalCount + " 권이 검색 되었습니다.");
					textCount.setVisibility(View.VISIBLE);
				}
			} else {
				textCount.setText("");
				textCount.setVisibility(View.GONE);
			}

			layoutProgress.setVisibility(View.GONE);


			// The first result after a reset adds the footer before setAdapter, so the ListView
			// shows it below the rows while more pages may follow.
			if (listAdapter == null) {
				listBook.addFooterView(footer);

				listAdapter = new ListArrayAdapter(getApplicationContext(), R.layout.lib_list_loan_new_cell, listData);
				listBook.setAdapter(listAdapter);
			}

			// The footer goes once every row is loaded; for example, totalCount 0 with an empty
			// list removes it right away.
			if (totalCount <= listData.size()) {
				listBook.removeFooterView(footer);
			}

			// Re-enabled before the result checks, so even an error result lets the user scroll or
			// change the period again.
			canDataLoad = true;

			// Three outcomes: network success with code "Y" shows the list or a no-data message,
			// success with any other code shows the server message or a generic error, and network
			// failure shows the communication message.
			if (result != null && result.isNextwrokSuccess()) {
				if (result.getResultCode() != null
						&& result.getResultCode().equals("Y"))
				{
					if (listData.size() == 0) {
						String msg = "";
						if (result.getResultMsg() == null || result.getResultMsg().length() == 0) {
							msg = getResources().getString(R.string.msg_no_data);
						} else {
							msg = result.getResultMsg();
						}
						listBook.setVisibility(View.GONE);
						textNoData.setVisibility(View.VISIBLE);
						textNoData.setText(msg);
					} else {
						listBook.setVisibility(View.VISIBLE);
						textNoData.setVisibility(View.GONE);
					}
					listAdapter.notifyDataSetChanged();
				} else {
					String msg = "";
					if (result.getResultMsg() == null || result.getResultMsg().length() == 0) {
						msg = "오류입니다.";
					} else {
						msg = result.getResultMsg();
					}
					textNoData.setVisibility(View.VISIBLE);
					textNoData.setText(msg);
				}
			} else {
				// The failed page is requested again on the next scroll to the last row.
				if (page > 1) {
					page--;
				}
				textNoData.setVisibility(View.VISIBLE);
				textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Recorded here rather than at creation, so every call site's task can be cancelled by
			// initList.
			dataTask = this;
			canDataLoad = false;
			if (isInit) {
				isInit = false;
				layoutProgress.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}
	}

	/**
	 * Each period button acts only when no load is running and it is not already selected; it
	 * clears the date range so the request uses periodDate, marks itself selected with black text,
	 * and reloads from page 1.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btnClose) {
				finishThisActivity();
			} else if (id == R.id.btnSelectLib) {
				if (quickAction != null) {
					quickAction.show(v);
				}

			} else if(id == R.id.btnOneWeek) {
				if (canDataLoad) {
					if (btnOneWeek.isSelected()) {
						return;
					}
					startDateText = "";
					endDateText = "";
					btnOneWeek.setSelected(true);
					btnTwoWeek.setSelected(false);
					btnThreeWeek.setSelected(false);
					btnFourWeek.setSelected(false);

					btnOneWeek.setTextColor(Color.parseColor("#000000"));
					btnTwoWeek.setTextColor(Color.parseColor("#ffffff"));
					btnThreeWeek.setTextColor(Color.parseColor("#ffffff"));
					btnFourWeek.setTextColor(Color.parseColor("#ffffff"));

					// initList runs before the new task, so that task sees isInit true and
					// listAdapter null and rebuilds the list from scratch.
					initList();
					periodDate = 7;
					new DataAsyncTask().execute();
				}
			} else if(id == R.id.btnTwoWeek) {
				if (canDataLoad) {
					if (btnTwoWeek.isSelected()) {
						return;
					}

					startDateText = "";
					endDateText = "";
					btnOneWeek.setSelected(false);
					btnTwoWeek.setSelected(true);
					btnThreeWeek.setSelected(false);
					btnFourWeek.setSelected(false);

					btnOneWeek.setTextColor(Color.parseColor("#ffffff"));
					btnTwoWeek.setTextColor(Color.parseColor("#000000"));
					btnThreeWeek.setTextColor(Color.parseColor("#ffffff"));
					btnFourWeek.setTextColor(Color.parseColor("#ffffff"));

					initList();
					periodDate = 14;
					new DataAsyncTask().execute();
				}
			} else if(id == R.id.btnThreeWeek) {
				if (canDataLoad) {
					if (btnThreeWeek.isSelected()) {
						return;
					}
					startDateText = "";
					endDateText = "";
					btnOneWeek.setSelected(false);
					btnTwoWeek.setSelected(false);
					btnThreeWeek.setSelected(true);
					btnFourWeek.setSelected(false);

					btnOneWeek.setTextColor(Color.parseColor("#ffffff"));
					btnTwoWeek.setTextColor(Color.parseColor("#ffffff"));
					btnThreeWeek.setTextColor(Color.parseColor("#000000"));
					btnFourWeek.setTextColor(Color.parseColor("#ffffff"));

					initList();
					periodDate = 21;
					new DataAsyncTask().execute();
				}
			} else if(id == R.id.btnFourWeek) {
				if (canDataLoad) {
					if (btnFourWeek.isSelected()) {
						return;
					}
					startDateText = "";
					endDateText = "";
					btnOneWeek.setSelected(false);
					btnTwoWeek.setSelected(false);
					btnThreeWeek.setSelected(false);
					btnFourWeek.setSelected(true);

					btnOneWeek.setTextColor(Color.parseColor("#ffffff"));
					btnTwoWeek.setTextColor(Color.parseColor("#ffffff"));
					btnThreeWeek.setTextColor(Color.parseColor("#ffffff"));
					btnFourWeek.setTextColor(Color.parseColor("#000000"));

					initList();
					periodDate = 28;
					new DataAsyncTask().execute();
				}
			}  else if (id == R.id.date_start){

                    // The picker starts from the field's text, read with fixed offsets that assume
                    // the yyyy-MM-dd form written by onCreate and dataListener; characters 5 to 7
                    // hold the month, minus 1 for the zero-based picker.
                    lastSelectedDate = v;

                dialog = new DatePickerDialog(LibListNewBookActivity.this, dataListener,
                        Integer.valueOf(startDate.getText().toString().substring(0, 4)),
                        Integer.valueOf(startDate.getText().toString().substring(5, 7)) - 1,
                        Integer.valueOf(startDate.getText().toString().substring(8, 10)));

                dialog.show();
            } else if(id == R.id.date_end) {

                lastSelectedDate = v;

                dialog = new DatePickerDialog(LibListNewBookActivity.this, dataListener,
                        Integer.valueOf(endDate.getText().toString().substring(0, 4)),
                        Integer.valueOf(endDate.getText().toString().substring(5, 7)) - 1,
                        Integer.valueOf(endDate.getText().toString().substring(8, 10)));

                dialog.show();

            } else if(id == R.id.book_search){
				 // Search copies both fields into the request and reloads, while periodDate keeps
				 // the last selected period and is still sent.
				 startDateText = startDate.getText().toString();
				 endDateText = endDate.getText().toString();
				 initList();
				new DataAsyncTask().execute();
			}
		}
	};

	/**
	 * Only a RESULT_OK from the book detail screen sets the flag that finishThisActivity reports
	 * back.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == GlobalVariable.LIB_BOOK_DETAIL_ACTIVITY && resultCode == RESULT_OK){

			isLogindInThisWindow = true;

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The position guard also skips the footer row, whose position equals listData.size(), and
	 * rows without a detail URL do nothing.
	 */
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (listData.size() > position) {
				BookVO item = listData.get(position);
				if (item != null && item.getDetailUrl() != null && item.getDetailUrl().trim().length() != 0) {
					Intent intent = new Intent(LibListNewBookActivity.this, LibBookDetailActivity.class);
					intent.putExtra("bookTitle", item.getTitle());
					intent.putExtra("detailUrl", item.getDetailUrl());
					intent.putExtra("libName", libName);
					// Passes the code the screen was opened with, not the currently selected
					// sub-library.
					intent.putExtra("libCode", oriLibCode);

					startActivityForResult(intent, GlobalVariable.LIB_BOOK_DETAIL_ACTIVITY);
				}

			}
		}
	};

    /**
     * Order matters: views and listeners are set up before the loads start, because both tasks'
     * callbacks touch layoutProgress, listBook and the popup button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_list_loan_best_new);
        // Draws behind the system bars; the insets listener then pads root_layout by the bar sizes
        // so content is not covered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        }

        View decor = getWindow().getDecorView();
        decor.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
        getWindow().setStatusBarColor(Color.WHITE);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_layout),(v, insets)->{
                    Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                    return insets;
                });


		Calendar c = Calendar.getInstance();

		if (getIntent().hasExtra("libCode")) {
			libCode = getIntent().getStringExtra("libCode");
		}

		if(getIntent().hasExtra("libName")) {
			libName = getIntent().getStringExtra("libName");
		}

		// Only this flag shows the date range form; without it, only the period buttons change the
		// query.
		isNewBook = getIntent().getBooleanExtra("isNewBook",false );

		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

		layoutProgress = findViewById(R.id.layoutProgress);

		listBook = findViewById(R.id.listBook);
		textNoData = findViewById(R.id.textNoData);
		textCount = findViewById(R.id.textCount);
		footer = inflater.inflate(R.layout.listfooter, null);

		btnSelectLib = findViewById(R.id.btnSelectLib);
		layoutCount = findViewById(R.id.layoutCount);

		findViewById(R.id.btnClose).setOnClickListener(onClick);

		btnOneWeek = findViewById(R.id.btnOneWeek);
		btnTwoWeek = findViewById(R.id.btnTwoWeek);
		btnThreeWeek = findViewById(R.id.btnThreeWeek);
		btnFourWeek = findViewById(R.id.btnFourWeek);

		if (isNewBook) {
			findViewById(R.id.layout_date_form).setVisibility(View.VISIBLE);
		}
		startDate = findViewById(R.id.date_start);
		endDate = findViewById(R.id.date_end);

		// Both fields start at today's date in the form the date click handlers parse.
		startDate.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		endDate.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));

		btnSelectLib.setOnClickListener(onClick);
		// Selected at start to match the initial periodDate of 7.
		btnOneWeek.setSelected(true);
		btnOneWeek.setOnClickListener(onClick);
		btnTwoWeek.setOnClickListener(onClick);
		btnThreeWeek.setOnClickListener(onClick);
		btnFourWeek.setOnClickListener(onClick);
		startDate.setOnClickListener(onClick);
		endDate.setOnClickListener(onClick);
		findViewById(R.id.book_search).setOnClickListener(onClick);

		listBook.setOnItemClickListener(onItemClick);
		listBook.setDivider(new ColorDrawable(Color.parseColor("#d1d1d1")));
		listBook.setDividerHeight(2);

		((TextView)findViewById(R.id.textTitle)).setText(libName);

		// oriLibCode is set only for a non-blank code, and the united check reads the library from
		// the local database.
		if (libCode != null && libCode.trim().length() != 0) {
			LibManageListDBHelper dbHelper = new LibManageListDBHelper(getBaseContext());
			LibInfoVO lib = dbHelper.getLib(libCode);
			oriLibCode = libCode;
			if (lib != null && lib.getYnUnited() != null && lib.getYnUnited().equalsIgnoreCase("Y")) {
				btnSelectLib.setVisibility(View.VISIBLE);
				// Both tasks are started here and may finish in either order; the popup fills
				// whenever its task returns.
				new UnitedLibAsyncTask().execute();
			}
		}

		new DataAsyncTask().execute();
	}

	/**
	 * Back is handled here so the result flag is applied exactly as for the close button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishThisActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
