/*
 * Shows the user's loan and reservation list for the last used library, loaded page by page from a
 * web service into a ListView. DataAsyncTask builds the request from libCode and page, appends the
 * returned books to listData, and updates the count text, the footer and the no-data message.
 * ListArrayAdapter binds each BookVO; when it binds the last loaded row and the server reports
 * more items, it increments page and starts another DataAsyncTask. The shared flags canDataLoad
 * and isInit stop getView from starting a second page load while one is in flight, and limit the
 * full-screen progress to initial loads. A confirmed reservation cancel and every activity result
 * both call initList before starting a fresh load from page 1.
 */
package eco.app.libropia.v2.lib.list;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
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
import eco.app.libropia.v2.lib.booksearch.model.BookVO;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.ulibrary.LibBookIllActivity;
import eco.app.libropia.v2.lib.ulibrary.LibBookMuinActivity;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.common.variable.GlobalVariable;
import kr.co.obrinex.common.image.ImageLoader;

import java.util.ArrayList;

public class LibListLoanReserveActivity extends AppCompatActivity {
	private LinearLayout layoutProgress = null;
	private ProgressDialog progressDialog = null;
	/**
	 * The adapter holds this same list object, so rows appended here appear after
	 * notifyDataSetChanged. initList clears the list in place rather than replacing it, so the
	 * reference stays valid.
	 */
	private ArrayList<BookVO> listData = new ArrayList<>();
	private ArrayAdapter<BookVO> listAdapter = null;
	private ListView listBook = null;
	private TextView textNoData = null;
	private TextView textCount = null;
	private View footer = null;

	/**
	 * The server-reported total. It is compared with listData.size() to decide whether the footer
	 * stays and whether getView may request another page.
	 */
	private int totalCount = 0;
	/**
	 * A 1-based page number sent as currentCount. getView increments it before a load, and
	 * onPostExecute steps it back when a later page returns no content.
	 */
	private int page = 1;
    private final int ITEMS_PER_PAGE = 10;
	/**
	 * Stays true only until the next DataAsyncTask.onPreExecute after start or initList, so only
	 * those loads show layoutProgress. Later pages rely on the footer row instead.
	 */
	private boolean isInit = true;
	/**
	 * False from DataAsyncTask.onPreExecute until its onPostExecute. getView checks it so that
	 * rebinding the last row does not start duplicate loads.
	 */
	private boolean canDataLoad = true;
	private boolean canCancelClick = true;

	/**
	 * Read from shared preferences and possibly null. The ILL and unmanned buttons check it before
	 * use.
	 */
	private String libCode = null;
	private String libName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.lib_list_loan);
		// On API 30 and above, content is drawn behind the system bars. The insets listener below
		// adds the padding back.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			getWindow().setDecorFitsSystemWindows(false);
		}
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		getWindow().setStatusBarColor(Color.WHITE);

		// Pads the root layout by the system bar insets so the content sits below the status bar
		// and above the navigation bar once the layout is fullscreen.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_layout), (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
			return windowInsets;
		});

		libCode = LibropiaUtil.getSharedData(getApplicationContext(),
				getResources().getString(R.string.last_user_use_lib_code));
		if (getIntent().hasExtra("libName")) {
			libName = getIntent().getStringExtra("libName");
		}

		LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
		listBook = (ListView) findViewById(R.id.listBook);
		textNoData = (TextView) findViewById(R.id.textNoData);
		textCount = (TextView) findViewById(R.id.textCount);
		// Inflated once and reused. It is added when an adapter is first created and removed once
		// all items are loaded.
		footer = vi.inflate(R.layout.listfooter, null);

		findViewById(R.id.btnClose).setOnClickListener(onClick);
		listBook.setOnItemClickListener(onItemClick);
		listBook.setDivider(new ColorDrawable(Color.parseColor("#d1d1d1")));
		listBook.setDividerHeight(2);

		((TextView) findViewById(R.id.textTitle)).setText(libName);

		// 초기 데이터 가져오기
		DataAsyncTask task = new DataAsyncTask();
		// The first load runs with page 1 and isInit true, so it shows the full-screen progress.
		task.execute();
	}

	// 데이터 AsyncTask
	private class DataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// onPreExecute runs on the UI thread before doInBackground, so the flag is already
			// false before any further getView call can check it.
			canDataLoad = false;
			if(isInit) {
				isInit = false;
				layoutProgress.setVisibility(View.VISIBLE);
			}
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
		@Override
		protected LibropiaDataVO doInBackground(String ... paramas) {
			LibropiaDataVO data = null;
			StringBuffer sb = new StringBuffer();
			// The URL is the base address from resources followed by query parameters.
			// currentCount carries the page number, not an offset: for example, page 2 sends
			// currentCount=2&pageCount=10.
			sb.append(getResources().getString(R.string.url_libropia_web));
			sb.append("serviceName=MB_02_03_01_SERVICE");
			sb.append("&userId=" + LibropiaUtil.getUserId(
					getApplicationContext(), true, true));
			sb.append("&encryptFromId=Y");
			sb.append("&libCode=" + libCode);
			sb.append("&currentCount=" + page);
			sb.append("&pageCount=" + ITEMS_PER_PAGE);
			sb.append("&deviceType=" + getResources().getString(R.string.device_type));

			Log.e("MB_02_03_01_SERVICE ", "sb.toString() - " + sb.toString());
			// The network call runs here, off the UI thread. The result may be null, which
			// onPostExecute treats as a communication failure.
			data = LibData.getLoanReseveList(sb.toString());

			return data;
		}

		@Override public void onCancelled (){super.onCancelled();}
		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			// A cancelled task leaves the list and flags untouched.
			if(isCancelled()) {return;}
			// 데이터 파싱
			if (result != null && result.getContent() != null) {
				// Pages accumulate rather than replace each other. For example, after pages 1 and
				// 2 of 10 each, listData holds 20 books.
				ArrayList<BookVO> items = (ArrayList<BookVO>) result.getContent();
				for(int i=0; i<items.size(); i++) {
					listData.add(items.get(i));
				}

				if(result.getTotalCount() != null) {
					totalCount = Integer.parseInt(result.getTotalCount());
					textCount.setText("총 " + ( totalCount ) + " 권이 검색 되었습니다.");
					textCount.setVisibility(View.VISIBLE);
				}
			} else {
				textCount.setText("");
				textCount.setVisibility(View.GONE);
				// Rolls back the increment made in getView, so the next trigger requests the same
				// page again. For example, page 3 fails, page returns to 2, and the next scroll
				// asks for 3 again.
				if(page > 1) {
					page--;
				}
			}

			// 리스트 구성
			if (listAdapter == null) {
				listBook.addFooterView(footer);
				listAdapter = new ListArrayAdapter(getApplicationContext(), R.layout.lib_list_loan_reserve_cell, listData);
				listBook.setAdapter(listAdapter);	
			}
			// For example, with totalCount 23 the footer is removed once three pages bring
			// listData to 23. If no total was ever received, totalCount stays 0 and the footer
			// goes immediately.
			if(totalCount <= listData.size()) {
				listBook.removeFooterView(footer);
			}

			layoutProgress.setVisibility(View.GONE);

			// Re-enabled before the messages below, so getView may request the next page as soon
			// as rows are rebound.
			canDataLoad = true;

			if(result != null && result.isNextwrokSuccess()) {
				// A result code of "Y" counts as success. Any other code shows the server message,
				// or a generic error text, without hiding the list.
				if (result.getResultCode() != null && result.getResultCode().equals("Y")) {
					if (listData.size() == 0) {
						String _msg = null;
						if (result.getResultMsg() != null && result.getResultMsg().length() != 0) {
							_msg = result.getResultMsg();
						} else {
							_msg = getResources().getString(R.string.msg_no_data);
						}
						listBook.setVisibility(View.GONE);
						textNoData.setVisibility(View.VISIBLE);
						textNoData.setText(_msg);
					} else {
						listBook.setVisibility(View.VISIBLE);
						textNoData.setVisibility(View.GONE);
					}
					// Needed after appending so the ListView redraws with the new rows.
					listAdapter.notifyDataSetChanged();
				} else {
					String _msg = null;
					if (result.getResultMsg() != null && result.getResultMsg().length() != 0) {
						_msg = result.getResultMsg();
					} else {
						_msg = "오류입니다.";
					}
					textNoData.setVisibility(View.VISIBLE);
					textNoData.setText(_msg);
				}
			}else {
				// Covers a null result and network failure alike. Rows already loaded stay visible
				// behind the message.
				textNoData.setVisibility(View.VISIBLE);
				textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
			}
		}
	}

	/**
	 * items is the same object as listData, so the size check in getView and the paging check both
	 * see the accumulated data.
	 */
	private class ListArrayAdapter extends ArrayAdapter<BookVO> {
		private int rsrc;
		private ArrayList<BookVO> items;

		public ListArrayAdapter(Context context, int textViewResourceId, ArrayList<BookVO> objects) {
			super(context, textViewResourceId, objects);
			items = objects;
			rsrc = textViewResourceId;
		}

		/**
		 * Caches each row's child views in the row tag, so recycled rows skip repeated
		 * findViewById calls.
		 */
		public class MenuListViewHolder {
			public ImageView imageBook = null;
			public TextView textTitle = null;
			public TextView textAuthor = null;
			public TextView textPublisher = null;
			public TextView textRegNo = null;
			public TextView textPageCount = null;
			public TextView textBookState = null;
			public TextView textReserveDate = null;
			public TextView textExpireDate = null;
			public TextView textName = null;
			public TextView textLibName = null;
			public Button btnCancel = null;
			public Button btnToIll = null;
			public Button btnToUnman = null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			MenuListViewHolder holder = null;

			// A null convertView means a new row must be inflated and its holder built. Otherwise
			// the recycled row's holder is reused.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(rsrc, parent, false);

				holder = new MenuListViewHolder();

				holder.imageBook = (ImageView) v.findViewById(R.id.imageBook);
				holder.textTitle = (TextView) v.findViewById(R.id.textTitle);
				holder.textAuthor = (TextView) v.findViewById(R.id.textAuthor);
				holder.textRegNo = (TextView) v.findViewById(R.id.textRegNo);
				holder.textPublisher = (TextView) v.findViewById(R.id.textPublisher);
				holder.textPageCount = (TextView) v.findViewById(R.id.textPageCount);
				holder.textBookState = (TextView) v.findViewById(R.id.textBookState);
				holder.textReserveDate = (TextView) v.findViewById(R.id.textReserveDate);
				holder.textExpireDate = (TextView) v.findViewById(R.id.textExpireDate);
				holder.textName = (TextView) v.findViewById(R.id.textName);
				holder.textLibName = (TextView) v.findViewById(R.id.textLibName);
				holder.btnCancel = (Button) v.findViewById(R.id.btnCancel);
				holder.btnToIll = (Button) v.findViewById(R.id.btnToIll);
				holder.btnToUnman = (Button) v.findViewById(R.id.btnToUnman);

				v.setTag(holder);
			} else {
				holder = (MenuListViewHolder) v.getTag();
			}

			// Guards against positions beyond the data. The footer is not bound through this
			// adapter.
			if(items.size() > position) {
				BookVO book = items.get(position);

				if(book != null) {
					// Without an image URL, a bundled placeholder is shown. This keeps a recycled
					// row from showing the previous book's cover.
					if(book.getImageUrl() != null && book.getImageUrl().length() != 0) {
						ImageLoader.loadImage(book.getImageUrl(), holder.imageBook);
					} else {
						holder.imageBook.setImageResource(R.drawable.ebook_book_noimages);  //기본이미지
					}

					if(book.getTitle() != null) {
						holder.textTitle.setText(book.getTitle());
					} else {
						holder.textTitle.setText("");
					}
					if(book.getAuthor() != null) {
						holder.textAuthor.setText(book.getAuthor());
					} else {
						holder.textAuthor.setText("");
					}
					if(book.getPublisher() != null) {
						holder.textPublisher.setText(book.getPublisher());
					} else {
						holder.textPublisher.setText("");
					}

					// The registration number line is hidden rather than left blank when absent.
					if(book.getRegNo() != null) {
						holder.textRegNo.setText("등록번호 : " + book.getRegNo());
						holder.textRegNo.setVisibility(View.VISIBLE);
					} else {
						holder.textRegNo.setVisibility(View.GONE);
					}
					if(book.getPageCount() != null) {
						holder.textPageCount.setText(book.getPageCount());
					} else {
						holder.textPageCount.setText("");
					}
					if(book.getWorkingStatus() != null) {
						holder.textBookState.setText(book.getWorkingStatus());
					} else {
						holder.textBookState.setText("");
					}
					if(book.getReserveDate() != null) {
						holder.textReserveDate.setText(book.getReserveDate());
					} else {
						holder.textReserveDate.setText("");
					}
					if(book.getReturnDate() != null) {
						holder.textExpireDate.setText(book.getReturnDate());
					} else {
						holder.textExpireDate.setText("");
					}

					// The location is appended in parentheses only when a library name exists.
					// Without a name, the line is empty even if a location is present.
					if(book.getLibName() != null) {
						if(book.getBookLocation() != null) {
							Log.d("book.getBookLocation() - ", book.getBookLocation());
							holder.textLibName.setText(book.getLibName() + " (" + book.getBookLocation() + ")");
						} else {
							holder.textLibName.setText(book.getLibName());
						}
					} else {
						holder.textLibName.setText("");
					}

					// The reserver label appears only for a non-blank loan user. The waiting
					// number is appended only inside that case, so it never shows alone.
					String name = "";
					if(book.getLoanUser() != null && book.getLoanUser().trim().length() != 0) {
						name += "[예약자 : " + book.getLoanUser() + "]";

						if(book.getReservationCntMy() != null && book.getReservationCntMy().trim().length() != 0) {
							name += " (대기번호 : " + book.getReservationCntMy() + "번)";
						}
					}
					holder.textName.setText(name);
					
					// Each button appears only when its flag equals "y", ignoring case. Hidden
					// buttons get their listener cleared, because rows are recycled across books.
					// The cancel tag carries the cancel URL; the other two tags carry the row
					// position.
					if(book.getCanCancel() != null && book.getCanCancel().equalsIgnoreCase("y")) {
						holder.btnCancel.setVisibility(View.VISIBLE);
						holder.btnCancel.setOnClickListener(onClick);
						holder.btnCancel.setTag(book.getCancelUrl());
					} else {
						holder.btnCancel.setVisibility(View.GONE);
						holder.btnCancel.setOnClickListener(null);
					}
					if(book.getCanToIll() != null && book.getCanToIll().equalsIgnoreCase("y")) {
						holder.btnToIll.setVisibility(View.VISIBLE);
						holder.btnToIll.setOnClickListener(onClick);
						holder.btnToIll.setTag(position);
					} else {
						holder.btnToIll.setVisibility(View.GONE);
						holder.btnToIll.setOnClickListener(null);
					}
					if(book.getCanToUnman() != null && book.getCanToUnman().equalsIgnoreCase("y")) {
						holder.btnToUnman.setVisibility(View.VISIBLE);
						holder.btnToUnman.setOnClickListener(onClick);
						holder.btnToUnman.setTag(position);
					} else {
						holder.btnToUnman.setVisibility(View.GONE);
						holder.btnToUnman.setOnClickListener(null);
					}
				}
			}

			//추가데이터 가져오기
			int _size = listData.size();
			if(ITEMS_PER_PAGE <= _size && totalCount > _size) {
				if(position == (_size-1) && canDataLoad == true) {
					
					page++;
					
					DataAsyncTask task = new DataAsyncTask();
					task.execute();
				}
			}

			return v;
		}
	}

	/**
	 * One listener serves the close button and all three row buttons, dispatching on the view id.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btnClose) {
				finish();
			} else if(v.getId() == R.id.btnCancel) {
				// Ignores cancel taps while a ReserveCancelAsyncTask is running. That task sets
				// the flag false in onPreExecute and true in onPostExecute or onCancelled.
				if(!canCancelClick) return;

				// A null tag comes from a book with no cancel URL. A blank URL is rejected just
				// below with the same message.
				if(v.getTag() == null) {
					//안내 메시지
					LibropiaUtil.showMsgWindow(LibListLoanReserveActivity.this, "알림",
							"예약 취소를 할 수 없습니다.", "확인");
					return;
				}

				String cancelUrl = (String)v.getTag();
				if(cancelUrl == null || cancelUrl.trim().length() == 0) {
					//안내 메시지
					LibropiaUtil.showMsgWindow(LibListLoanReserveActivity.this, "알림",
							"예약 취소를 할 수 없습니다.", "확인");
					return;
				}

				//삭제 메시지
				showMsgDialog(cancelUrl);
			} else if(v.getId() == R.id.btnToIll) {
				// The tag is the position stored in getView. It indexes listData, so it relies on
				// the list being unchanged since the row was bound.
				int idx = (Integer)v.getTag();
				BookVO item = listData.get(idx);

				String muinLibCode = libCode;
				if(muinLibCode == null || muinLibCode.trim().length() == 0) {
					LibropiaUtil.showMsgWindow(LibListLoanReserveActivity.this, "알림", "도서관 정보를 찾을 수 없습니다.", "확인");
					return;
				}

				if(item.getRegNo() == null || item.getRegNo().trim().length() == 0) {
					return;
				}

				// A null array, or a null in either of the first two elements, is reported as
				// library not found. Otherwise the first element, read as a Boolean, chooses
				// between opening the transfer screen and showing the login window.
				Object[] isUsableLib = LibropiaUtil.canUse(getApplicationContext(), muinLibCode, "login");
				if(isUsableLib != null && isUsableLib[0] != null && isUsableLib[1] != null) {
					if((Boolean)isUsableLib[0]) {
						Intent loanIntent = new Intent(LibListLoanReserveActivity.this, LibBookIllActivity.class);
						// The ILL screen gets this activity's libName. The unmanned path below
						// passes the book's own library name instead.
						loanIntent.putExtra("libName", libName);
						loanIntent.putExtra("bookTitle", item.getTitle());
						loanIntent.putExtra("bookAuthor", item.getAuthor());
						loanIntent.putExtra("bookPublisher", item.getPublisher());
						loanIntent.putExtra("haveLibName", item.getLibName());
						loanIntent.putExtra("haveLibCode", muinLibCode);
						loanIntent.putExtra("regNo", item.getRegNo());
						loanIntent.putExtra("bookKey", item.getBookKey());
						loanIntent.putExtra("loanKey", item.getLoanKey());

						loanIntent.putExtra("isChange", "Y");
						loanIntent.putExtra("bookAppendixLillUseYn", item.getBookAppendixLillUseYn());
						loanIntent.putExtra("bookAppendixLoanUseYn", item.getBookAppendixLoanUseYn());
						loanIntent.putExtra("isLIllTransUseYn", item.getIsLIllTransUseYn());
						loanIntent.putExtra("isSwitchYn", "Y");

						// Whatever the ILL screen returns, onActivityResult reloads the list from
						// page 1.
						startActivityForResult(loanIntent, GlobalVariable.ILL_ACTIVITY);
					} else {
						//login
						LibropiaUtil.showLoginWindow(LibListLoanReserveActivity.this, muinLibCode, false);
					}
				} else {
					LibropiaUtil.showMsgWindow(LibListLoanReserveActivity.this, "알림", "도서관 정보를 찾을 수 없습니다.", "확인");
				}
			} else if(v.getId() == R.id.btnToUnman) {
				int idx = (Integer)v.getTag();
				BookVO item = listData.get(idx);

				String muinLibCode = libCode;
				if(muinLibCode == null || muinLibCode.trim().length() == 0) {
					LibropiaUtil.showMsgWindow(LibListLoanReserveActivity.this, "알림", "도서관 정보를 찾을 수 없습니다.", "확인");
					return;
				}

				if(item.getRegNo() == null || item.getRegNo().trim().length() == 0) {
					return;
				}

				Object[] isUsableLib = LibropiaUtil.canUse(getApplicationContext(), muinLibCode, "login");
				if(isUsableLib != null && isUsableLib[0] != null && isUsableLib[1] != null) {
					if((Boolean)isUsableLib[0]) {
						Intent loanIntent = new Intent(LibListLoanReserveActivity.this, LibBookMuinActivity.class);
						// Here libName and haveLibName both come from the item, and the book's own
						// library code is added as bookLibCode.
						loanIntent.putExtra("libName", item.getLibName());
						loanIntent.putExtra("bookTitle", item.getTitle());
						loanIntent.putExtra("bookAuthor", item.getAuthor());
						loanIntent.putExtra("bookPublisher", item.getPublisher());
						loanIntent.putExtra("haveLibName", item.getLibName());
						loanIntent.putExtra("haveLibCode", muinLibCode);
						loanIntent.putExtra("bookKey", item.getBookKey());
						loanIntent.putExtra("bookLibCode", item.getLibCode());

						loanIntent.putExtra("isChange", "Y");

						// As with the ILL path, the returned result triggers a full reload in
						// onActivityResult.
						startActivityForResult(loanIntent, GlobalVariable.MUIN_ACTIVITY);
					} else {
						//login
						LibropiaUtil.showLoginWindow(LibListLoanReserveActivity.this, muinLibCode, false);
					}
				} else {
					LibropiaUtil.showMsgWindow(LibListLoanReserveActivity.this, "알림", "도서관 정보를 찾을 수 없습니다.", "확인");
				}
			}
		}
	};

	// 초기화 처리
	private void initList() {
		// Resets paging so the next DataAsyncTask requests page 1 with the full-screen progress.
		// The footer is removed and the adapter dropped, so that task's onPostExecute re-adds the
		// footer and builds a new adapter over the cleared list. It must run before that task
		// starts.
		page = 1;
        isInit = true;
		listData.clear();
		if(listBook != null) {
			listBook.removeFooterView(footer);
		}
		if(listAdapter != null) {
			listAdapter.notifyDataSetChanged();
			listAdapter = null;
		}
	}

	/**
	 * Tapping a row does nothing; all actions go through its buttons.
	 */
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		}
	};

	/**
	 * Asks for confirmation before cancelling. Only the positive button starts
	 * ReserveCancelAsyncTask with the cancel URL. BadTokenException, raised when the activity
	 * window is gone, is logged instead of crashing.
	 */
	private void showMsgDialog(final String _url){
		try{

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("알림");
			builder.setMessage("예약 취소를 하시겠습니까?");
			builder.setPositiveButton("확인",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							new ReserveCancelAsyncTask().execute(new String[] {_url});
						}
					});
			builder.setNegativeButton("취소",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
			builder.create();
			builder.show();

		}catch(WindowManager.BadTokenException e){
			LibropiaLog.show(e.getMessage());
		}
	}

	private class ReserveCancelAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Blocks further cancel taps until onPostExecute or onCancelled sets the flag back.
			canCancelClick = false;
			progressDialog = new ProgressDialog(LibListLoanReserveActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("예약 취소 중입니다.");
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					// Backing out of the progress dialog cancels the task. onCancelled then only
					// restores canCancelClick and shows nothing.
					cancel(true);
				}
			});

			// The progress dialog may fail to show if the activity window is no longer valid. The
			// task still runs without it.
			try{
				progressDialog.show();
			}catch(WindowManager.BadTokenException e){
				LibropiaLog.show(e.getMessage());
			}catch(IllegalArgumentException e){
				LibropiaLog.show(e.getMessage());
			}
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
		@Override
		protected LibropiaDataVO doInBackground(String ... paramas) {
			// paramas[0] is the cancel URL taken from the button tag. The whole request is that
			// single URL.
			LibropiaDataVO data = LibropiaData.getSimpleJsonResult(paramas[0]);
			return data;
		}

		@Override public void onCancelled (){super.onCancelled(); canCancelClick = true;}
		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			if(progressDialog != null && progressDialog.isShowing() && !isCancelled()){
				try{
					progressDialog.dismiss();
				}catch(WindowManager.BadTokenException e){
					LibropiaLog.show(e.getMessage());
				}catch(IllegalArgumentException e){
					LibropiaLog.show(e.getMessage());
				}
			}
			// Restored before the result is examined, so the user can retry a cancel after an
			// error message.
			canCancelClick = true;

			if(isCancelled()) {return;}
			if(result != null) {
				if(result.isNextwrokSuccess()) {
					if(result.getResultCode() != null && result.getResultCode().equals("Y")) {
						LibropiaUtil.showMsgWindow(LibListLoanReserveActivity.this, "알림", "예약 취소 되었습니다.", "확인");

						// After a successful cancel, the list is rebuilt from page 1 so the
						// cancelled reservation disappears. initList must precede the new task for
						// the adapter and footer to be recreated.
						initList();

						DataAsyncTask task = new DataAsyncTask();
						task.execute();
					} else {
						String _msg = null;
						if(result.getResultMsg() != null && result.getResultMsg().length() != 0) {
							_msg = result.getResultMsg();
						} else {
							_msg = "오류입니다.";
						}

						LibropiaUtil.showMsgWindow(LibListLoanReserveActivity.this, "알림", _msg, "확인");
					}

				} else {
					LibropiaUtil.showMsgWindow(LibListLoanReserveActivity.this, "알림",
							getResources().getString(R.string.msg_can_not_communication), "확인");
				}
			} else {
				LibropiaUtil.showMsgWindow(LibListLoanReserveActivity.this, "알림",
						getResources().getString(R.string.msg_can_not_communication), "확인");
			}
		}
	} // End ReserveCancelAsyncTask
	
	//---------------------------------------------------------------------------------------------
	// Activity Override method
	//---------------------------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads from page 1 for any request code and result code, including a screen left
		// without action.
		super.onActivityResult(requestCode, resultCode, data);

		initList();

		DataAsyncTask task = new DataAsyncTask();
		task.execute();
	}
	


}
