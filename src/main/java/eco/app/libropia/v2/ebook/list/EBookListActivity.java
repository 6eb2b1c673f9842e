/*
 * Shows a paged list of e-books for one library. The first page URL, library name and learning
 * flag arrive as intent extras. onCreate starts a BookListAsyncTask, which fetches a
 * LibropiaDataVO off the UI thread, appends its items to ebookList and keeps the next-page URL in
 * nextUrl. The adapter reads the same list, and when the last row is bound while nextUrl is set,
 * it starts the next task. canDataLoad allows one page request at a time, and a footer row stays
 * under the list only while a next page exists. Tapping a row can open the detail screen or a
 * login window.
 */
package eco.app.libropia.v2.ebook.list;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.common.detail.EBookDetailActivity;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.ebook.data.EbookData;
import eco.app.libropia.v2.ebook.model.EbookInfoVO;
import eco.app.libropia.v2.model.LibropiaDataVO;
import kr.co.obrinex.common.image.ImageLoader;

import java.util.ArrayList;

public class EBookListActivity extends AppCompatActivity
{

    /**
     * Backing list shared with the adapter. Each finished page is appended here, so the adapter
     * sees the new rows after notifyDataSetChanged without being recreated.
     */
    private ArrayList<EbookInfoVO> ebookList = new ArrayList<EbookInfoVO>();
    private ArrayAdapter<EbookInfoVO> ebookListAdapter = null;

    private LinearLayout layoutProgress = null;
    private ListView listBook = null;
    private TextView textNoData = null;

    /**
     * Row shown below the list while more pages exist. It is inflated once in onCreate with no
     * parent.
     */
    private View footer = null;

    private String libName = null;// 도서관명
    /**
     * URL of the next page, taken from the last result's option. It is null when there is none or
     * when the fetch failed; null stops further loading and removes the footer.
     */
    private String nextUrl = null;

    /**
     * Gate for page loads. getView clears it before starting a task and onPostExecute sets it
     * again, so rebinding the last row while a page is in flight starts no second request.
     */
    private boolean canDataLoad = true;
    /**
     * True until the first task's onPreExecute, so only the first load shows the full-screen
     * progress layout; later pages show only the footer.
     */
    private boolean isInit = true;
    /**
     * Read from the bookLearning extra and passed with each URL to LibropiaUtil.getReplacedStr
     * before fetching.
     */
    private boolean isBookLearning = false;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( AppResources.layout.ebook_list );
        LayoutInflater inflater = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        listBook = (ListView)findViewById( AppResources.id.listBook );
        layoutProgress = (LinearLayout)findViewById( AppResources.id.layoutProgress );
        textNoData = (TextView)findViewById( AppResources.id.textNoData );

        // Inflated here but attached in onPostExecute, just before the adapter is set.
        footer = inflater.inflate( AppResources.layout.listfooter, null );

        listBook.setOnItemClickListener( onItemClick );

        String val = null;
        // 목록전달
        if ( getIntent().hasExtra( "bookUrl" ) )
        {
            val = getIntent().getStringExtra( "bookUrl" );
        }

        if ( getIntent().hasExtra( "libName" ) )
        {
            libName = getIntent().getStringExtra( "libName" );
        }

        if ( getIntent().hasExtra( "bookLearning" ) )
        {
            isBookLearning = getIntent().getBooleanExtra( "bookLearning", false );
        }

        findViewById( AppResources.id.btnClose ).setOnClickListener( onClick );
        ((TextView)findViewById( AppResources.id.textTitle )).setText( libName );

        // A missing, empty or blank bookUrl starts no task, so nothing loads and no adapter is
        // ever set.
        if ( val != null && val.trim().length() != 0 )
        {
            new BookListAsyncTask().execute( val );
        }
    }

    /**
     * Runs one page fetch: onPreExecute on the UI thread, doInBackground off it, then
     * onPostExecute merges the result and updates the views back on the UI thread.
     */
    private class BookListAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>
    {
        @Override
        protected void onProgressUpdate( Integer... progress )
        {
        }

        @Override
        protected LibropiaDataVO doInBackground( String... params )
        {
            // Called with no URL, the task returns null, which onPostExecute treats as a failed
            // network call.
            if ( params.length == 0 )
            {
                return null;
            }

            // Passes the URL through getReplacedStr with an empty replacement and the learning
            // flag, then fetches the page with EbookData.getEbookList.
            return EbookData.getEbookList( LibropiaUtil.getReplacedStr( params[0], "", isBookLearning ) );
        }

        @Override
        protected void onPostExecute( LibropiaDataVO result )
        {
            layoutProgress.setVisibility( View.GONE );

            // Items are appended whenever content is present, even if the result code checked
            // below is not "Y". The content is cast to a list of EbookInfoVO.
            if ( result != null && result.getContent() != null )
            {
                ArrayList<EbookInfoVO> items = (ArrayList<EbookInfoVO>)result.getContent();

                for ( int i = 0 ; i < items.size() ; i++ )
                {
                    ebookList.add( items.get( i ) );
                }

                // The option holds the next page URL; without one, paging ends with this page.
                if ( result.getOption() != null )
                {
                    nextUrl = (String)result.getOption();
                }
                else
                {
                    nextUrl = null;
                }
            }
            else
            {
                nextUrl = null;
            }

            layoutProgress.setVisibility( View.GONE );

            // The adapter is created only on the first result; later pages reuse it and only the
            // list grows.
            if ( ebookListAdapter == null )
            {
                // The footer is added before setAdapter, which ListView requires on older Android
                // releases. It is removed just below as soon as a page has no next URL.
                listBook.addFooterView( footer );
                ebookListAdapter = new EbookListArrayAdapter( getApplicationContext(), AppResources.layout.ebook_list_cell, ebookList );
                listBook.setAdapter( ebookListAdapter );
            }

            if ( nextUrl == null )
            {
                listBook.removeFooterView( footer );
            }

            // Reopens paging so the next bind of the last row can request the page after this one.
            canDataLoad = true;

            // Three outcomes. Network success with code "Y" shows the list or the no-data text.
            // Any other code shows the server message or a fallback. A null or failed result shows
            // the communication error text.
            if ( result != null && result.isNextwrokSuccess() == true )
            {
                if ( result.getResultCode() != null && result.getResultCode().equals( "Y" ) == true )
                { // 성공
                    // 데이터가 없으면 메시지 출력
                    if ( ebookList.size() == 0 )
                    {
                        listBook.setVisibility( View.GONE );
                        textNoData.setVisibility( View.VISIBLE );
                        textNoData.setText( getResources().getString( AppResources.string.msg_no_data ) );
                    }
                    else
                    {
                        listBook.setVisibility( View.VISIBLE );
                        textNoData.setVisibility( View.GONE );
                    }

                    // Only the success path notifies the adapter; on the first page, setAdapter
                    // has already drawn the rows.
                    ebookListAdapter.notifyDataSetChanged();
                }
                else
                {
                    String msg = "";
                    // A null or empty server message falls back to a fixed error text.
                    if ( result.getResultMsg() == null || result.getResultMsg().length() == 0 )
                    {
                        msg = "오류입니다.";
                    }
                    else
                    {
                        msg = result.getResultMsg();
                    }

                    textNoData.setVisibility( View.VISIBLE );
                    textNoData.setText( msg );
                }
            }
            else
            {
                textNoData.setVisibility( View.VISIBLE );
                textNoData.setText( getResources().getString( AppResources.string.msg_can_not_communication ) );
            }
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Runs before every fetch, but the flag makes the progress layout appear only once.
            if ( isInit )
            {
                isInit = false;
                layoutProgress.setVisibility( View.VISIBLE );
            }

        }

    }

    /**
     * Binds EbookInfoVO rows through a view holder, and starts loading the next page from getView.
     */
    private class EbookListArrayAdapter extends ArrayAdapter<EbookInfoVO>
    {
        private ArrayList<EbookInfoVO> items;
        private int resource;

        public EbookListArrayAdapter( Context context, int resource, ArrayList<EbookInfoVO> objects )
        {
            super( context, resource, objects );
            // Same list object as ebookList, so appends made in onPostExecute are visible here.
            this.items = objects;
            this.resource = resource;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            View v = convertView;
            MenuListViewHolder holder;

            // New rows inflate the cell layout and cache their child views in a holder stored as
            // the tag. Recycled rows reuse that holder instead of calling findViewById again.
            if ( v == null )
            {
                LayoutInflater vi = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                v = vi.inflate( resource, parent, false );
                holder = new MenuListViewHolder();
                holder.imageBook = (ImageView)v.findViewById( AppResources.id.imageBook );
                holder.textTitle = (TextView)v.findViewById( AppResources.id.textTitle );
                holder.textAuthor = (TextView)v.findViewById( AppResources.id.textAuthor );
                holder.textPublisher = (TextView)v.findViewById( AppResources.id.textPublisher );
                holder.textComcode = (TextView)v.findViewById( AppResources.id.textComcode );
                holder.textCount = (TextView)v.findViewById( AppResources.id.textCount );

                v.setTag( holder );
            }
            else
            {
                holder = (MenuListViewHolder)v.getTag();
            }

            // Guards against positions past the end of the list. Null entries are skipped too,
            // leaving a recycled row's old content in place.
            if ( items.size() > position )
            {
                EbookInfoVO menu = items.get( position );

                if ( menu != null )
                {
                    // A null or empty thumbnail URL shows the bundled no-image drawable, which
                    // also replaces any image left on a recycled row.
                    if ( menu.getThumbnail() != null && menu.getThumbnail().length() != 0 )
                    {
                        ImageLoader.loadImage( menu.getThumbnail(), holder.imageBook );
                    }
                    else
                    {
                        holder.imageBook.setImageResource( AppResources.drawable.ebook_book_noimages );
                    }

                    // Null text fields are set to empty strings so a recycled row never keeps the
                    // previous book's value.
                    if ( menu.getTitle() != null )
                    {
                        holder.textTitle.setText( menu.getTitle() );
                    }
                    else
                    {
                        holder.textTitle.setText( "" );
                    }

                    if ( menu.getAuthor() != null )
                    {
                        holder.textAuthor.setText( menu.getAuthor() );
                    }
                    else
                    {
                        holder.textAuthor.setText( "" );
                    }

                    if ( menu.getPublisher() != null )
                    {
                        holder.textPublisher.setText( menu.getPublisher() );
                    }
                    else
                    {
                        holder.textPublisher.setText( "" );
                    }

                    if ( menu.getComcode() != null )
                    {
                        holder.textComcode.setText( menu.getComcode() );
                    }
                    else
                    {
                        holder.textComcode.setText( "" );
                    }

                    // 마지막 항목이 보이면 다음 페이지를 읽어온다
                    if ( nextUrl != null && position == ebookList.size() - 1 )
                    {
                        // Example: with 20 books and a next URL, binding position 19 clears
                        // canDataLoad and fetches nextUrl. Further binds of row 19 do nothing
                        // until onPostExecute sets the flag again.
                        if ( canDataLoad == true )
                        {
                            canDataLoad = false;
                            new BookListAsyncTask().execute( nextUrl );
                        }
                    }
                }
            }

            return v;
        }

        public class MenuListViewHolder
        {
            public ImageView imageBook;
            public TextView textTitle;
            public TextView textAuthor;
            public TextView textPublisher;
            public TextView textComcode;
            public TextView textCount;
        }
    }

    private View.OnClickListener onClick = new View.OnClickListener()
    {

        @Override
        public void onClick( View v )
        {
            if ( v.getId() == AppResources.id.btnClose )
            {
                finish();
            }
        }
    };

    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener()
    {

        @Override
        public void onItemClick( AdapterView<?> parent, View view, int position, long id )
        {
            // The footer row's position equals ebookList.size(), so this check ignores taps on it.
            if ( ebookList.size() > position )
            {
                EbookInfoVO info = ebookList.get( position );

                if ( info == null )
                {
                    return;
                }

                // Rows without a non-blank detail link do nothing when tapped.
                if ( info.getBookInfoLink() == null )
                {
                    return;
                }
                else if ( info.getBookInfoLink().trim().length() == 0 )
                {
                    return;
                }

                // The selected library code is read from shared data under a key held as a string
                // resource. With no library selected, the tap is ignored.
                String library = LibropiaUtil.getSharedData( getApplicationContext(), getResources().getString( AppResources.string.ebook_user_selected_lib_code ) );

                if ( library == null || library.trim().length() == 0 )
                {
                    return;
                }
                // When the helper allows it, the detail screen receives the title, the detail link
                // and this screen's own library name. Otherwise the login window is shown for the
                // selected library.
                if ( LibropiaUtil.canShowEbookDetail( EBookListActivity.this, library ) == true )
                {
                    Intent intent = new Intent( EBookListActivity.this, EBookDetailActivity.class );
                    intent.putExtra( "bookTitle", info.getTitle() );
                    intent.putExtra( "detailUrl", info.getBookInfoLink() );
                    intent.putExtra( "libName", libName );
                    startActivity( intent );
                }
                else
                {
                    LibropiaUtil.showLoginWindow( EBookListActivity.this, library, true );
                }
            }
        }

    };
}
