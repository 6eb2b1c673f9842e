/*
 * Handles the recent-keyword list for the library book search box. setKeywordData stamps a keyword
 * with the current time in the local keyword database. showKeywordData reads the saved keywords,
 * puts a marker entry in front of them and shows them as a dropdown under the text field through
 * KeywordListArrayAdapter. The adapter draws the marker row as a delete-all menu and every other
 * row as a keyword with its date and a delete button; both deletes call DeleteKeywordAsyncTask for
 * the server copy, then change the database, then the adapter's list.
 */
package eco.app.libropia.v2.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.common.db.LibSearchKeywordDBHelper;
import eco.app.libropia.v2.lib.booksearch.model.LibBookSearchKeywordVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import kr.co.obrinex.common.view.CustomAutoCompleteTextView;

public class LibBookSearchManger {
	
	/**
	 * 검색 키워드를 현재 시간으로 저장
	 * @param context
	 * @param keyword
	 */
	public static void setKeywordData(Context context, String keyword){
		// 시간형식 설정
		String dateTimeStr;
		// The pattern includes milliseconds (S) and uses the device's default time zone; the
		// string becomes the keyword's new date in updateKeyword.
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
		dateTimeStr = dateTimeFormat.format(new Date());
		
		LibSearchKeywordDBHelper libSearchKeywordDBHelper = new LibSearchKeywordDBHelper(context);
		
		// keyword 날짜 갱신
		libSearchKeywordDBHelper.updateKeyword(keyword, dateTimeStr);
		
	}
	
	
	public static void showKeywordData(Activity activity, final CustomAutoCompleteTextView editText){
		LibSearchKeywordDBHelper libSearchKeywordDBHelper = new LibSearchKeywordDBHelper(activity.getBaseContext());
		ArrayList<LibBookSearchKeywordVO> keywordList = libSearchKeywordDBHelper.getKeywordList();
		
		// Nothing is shown when the database has no keywords; otherwise the marker is inserted at
		// index 0 so the first row becomes the delete-all menu, and getItemViewType recognises it
		// by this exact string.
		if(keywordList != null && keywordList.size() > 0){
			LibBookSearchKeywordVO keywordMenuVO = new LibBookSearchKeywordVO();
			keywordMenuVO.setKeyword("@@First_menu_keyword@@"); // 첫 행은 전체삭제 메뉴용 항목
			keywordList.add(0, keywordMenuVO);

            editText.setAdapter(new KeywordListArrayAdapter(activity.getBaseContext(), AppResources.layout.lib_book_search_keyword, keywordList));

            editText.setThreshold(30);
			// The list is opened right away rather than waiting for typed input.
			editText.showDropDown();
			// dropdown의 아이템 클릭시 이벤트
			editText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// 받은 view 넣음
					LinearLayout linearLayout = (LinearLayout)v;

                    // Takes the row's first child as the TextView whose text is copied into the
                    // field, then moves the cursor to the end of that text.
                    View view = linearLayout.getChildAt(0);
                    if(view != null){
                        CharSequence selectedValue = ((TextView)view).getText();
                        editText.setText(selectedValue);
                        editText.setSelection(editText.getText().length());
                    }
				}
			});

		}
		
	}
	
	private static class KeywordListArrayAdapter extends ArrayAdapter<LibBookSearchKeywordVO> {

		/**
		 * Row types are 0 for the marker (delete-all) row and 1 for keyword rows;
		 * ITEM_VIEW_TYPE_MAX is the type count given by getViewTypeCount, so a recycled view is
		 * offered only to a row of the same type.
		 */
		private final static int ITEM_VIEW_TYPE_MENU = 0 ;
		private final static int ITEM_VIEW_TYPE_LIST = 1 ; 
		private final static int ITEM_VIEW_TYPE_MAX = 2 ;
		
		private Context context = null;
		private ArrayList<LibBookSearchKeywordVO> items = null;
		private int rsrc;
		
		
		public KeywordListArrayAdapter(Context context, int resource, ArrayList<LibBookSearchKeywordVO> list) {
			super(context, resource, list);
			this.context = context;
			this.items = list;
			this.rsrc = resource;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getItemViewType(int position) {
			if(items != null && items.get(position).getKeyword().equals("@@First_menu_keyword@@")){
				return ITEM_VIEW_TYPE_MENU;
			}else{
				return ITEM_VIEW_TYPE_LIST;
			}
		}
		
		@Override
		public View getView(final int position, View view, ViewGroup parent) {
            MenuListViewHolder holder = null;
            MenuListTitleHolder menuHolder = null;

			// A new row is inflated from the layout of its type, with a holder for its widgets
			// kept in the view's tag; for a recycled row the tag's class decides which holder
			// variable is filled.
			if (view == null) {

				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				int type = getItemViewType(position);
				
				switch (type) {
	            case ITEM_VIEW_TYPE_MENU:
	            	view = vi.inflate(AppResources.layout.lib_book_search_keyword_menu, parent, false);
					menuHolder = new MenuListTitleHolder();
	            	menuHolder.btnDeleteAll = (Button)view.findViewById(AppResources.id.btnDeleteAll);
	            	
	            	view.setTag(menuHolder);
	            	break;
	            case ITEM_VIEW_TYPE_LIST:
					view = vi.inflate(rsrc, parent, false);
	            	
	            	holder = new MenuListViewHolder();
	            	holder.textKeyword = (TextView)view.findViewById(AppResources.id.textKeyword);
	            	holder.textDate = (TextView) view.findViewById(AppResources.id.textDate);
	            	holder.btnDelete = (Button) view.findViewById(AppResources.id.btnDelete);
	            	view.setTag(holder);
	            	break;
	            }
	        } else {
	        	if( view.getTag() instanceof MenuListTitleHolder ){
					menuHolder = (MenuListTitleHolder) view.getTag();
				}else{
					holder = (MenuListViewHolder)view.getTag();
				}    
	        }
		
		
			// Set data
			if(items.size() > position){
				final LibBookSearchKeywordVO book = items.get(position);
			
				if(view.getTag() instanceof MenuListTitleHolder){
					//전체삭제 버튼
					menuHolder.btnDeleteAll.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// 1. 서버삭제, 2. DB 삭제,  3. list 삭제,
							new DeleteKeywordAsyncTask(context).execute(book.getKeyword(), "0");
							
							LibSearchKeywordDBHelper libSearchKeywordDBHelper = new LibSearchKeywordDBHelper(context);
							libSearchKeywordDBHelper.removeAllData();
							
							//리스트 삭제
							items.clear();
							notifyDataSetChanged();
						}
					});	
					
				}else{
					// Set data
					if(book != null && holder != null){
						// 키워드
						if (book.getKeyword() != null) {
							holder.textKeyword.setText(book.getKeyword());
						}else{
							holder.textKeyword.setText("");
						}
						// 날짜
						if (book.getDateText() != null) {
							holder.textDate.setText(book.getDateText());
						}else {
							holder.textDate.setText("");
						}
						// 삭제이미지
						holder.btnDelete.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								//서버삭제
								new DeleteKeywordAsyncTask(context).execute(book.getKeyword(), "1");
								//DB삭제 
								LibSearchKeywordDBHelper libSearchKeywordDBHelper = new LibSearchKeywordDBHelper(context);
								libSearchKeywordDBHelper.removeData(book.getKeyword());
								// 리스트에서 삭제
								items.remove(position);
								notifyDataSetChanged();
							}
						});
					}
				}
			}
			
			return view;
		}

		@Override
		public int getViewTypeCount() {
			// 1. 메뉴 뷰타입 + 2. 리스트 뷰 = 2
			return ITEM_VIEW_TYPE_MAX;
		}

        public static class MenuListViewHolder {
            public TextView textKeyword;
            public TextView textDate;
            public Button btnDelete;

        }

        public static class MenuListTitleHolder {
            public Button btnDeleteAll;
        }
	
	}

}
