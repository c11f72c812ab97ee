package net.dravafen.papertrell.bookshelf;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.librarydb.Books;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.NavigateToComponent;

/**
 * Library: the titles downloaded to this device, read from the Books table, with the slide menu.
 * activityType comes from the "activityType" extra: 16711681 (library, the default) or 16711680,
 * which lists the store titles already loaded by BookStoreActivity instead.
 */
public class LibraryActivity extends PapyrusBaseLibraryActivity {

    private static final int TYPE_ALL_TITLES = 16711680;
    private static final int TYPE_LIBRARY = 16711681;

    public static int activityType = TYPE_LIBRARY;

    private CustomSlidingPanel slidingPanel;
    private BookStoreSlideMenu slideMenu;
    private ListView lvTitles;
    private ProgressBar pbLoading;
    private TextView tvEmpty;
    private SearchAdapter titlesAdapter;
    private final ArrayList<TitleObject> arrTitles = new ArrayList<TitleObject>();
    private boolean firstResume = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityType = getIntent().getIntExtra("activityType", TYPE_LIBRARY);
        DisplayUtils.setScreenConfiguration(this);
        setContentView(R.layout.store_shelf_screen);

        slidingPanel = (CustomSlidingPanel) findViewById(R.id.store_sliding_panel);
        slideMenu = BookStoreActivity.setUpShelfScreen(this, null, this,
                activityType == TYPE_ALL_TITLES ? R.string.store_title_all_titles : R.string.store_title_library);
        lvTitles = (ListView) findViewById(R.id.store_list);
        pbLoading = (ProgressBar) findViewById(R.id.store_progress);
        tvEmpty = (TextView) findViewById(R.id.store_empty);
        lvTitles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getAdapter().getItem(position);
                if (item instanceof TitleObject)
                    BookStoreActivity.openTitleDetail(LibraryActivity.this, (TitleObject) item);
            }
        });
        findViewById(R.id.store_btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookStoreActivity.openSearch(LibraryActivity.this, activityType == TYPE_LIBRARY);
            }
        });
        loadTitles();
    }

    /**
     * Reads the list in the background and shows it.
     */
    private void loadTitles() {
        pbLoading.setVisibility(arrTitles.isEmpty() ? View.VISIBLE : View.GONE);
        new LoadTitlesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoadTitlesTask extends AsyncTask<Void, Void, ArrayList<TitleObject>> {

        @Override
        protected ArrayList<TitleObject> doInBackground(Void... params) {
            if (activityType == TYPE_ALL_TITLES)
                return new ArrayList<TitleObject>(BookStoreActivity.mapTitles.values());
            return getDownloadedTitles(booksViewModel.loadAllBooks());
        }

        @Override
        protected void onPostExecute(ArrayList<TitleObject> titles) {
            if (isFinishing())
                return;
            pbLoading.setVisibility(View.GONE);
            arrTitles.clear();
            arrTitles.addAll(titles);
            titlesAdapter = new SearchAdapter(LibraryActivity.this, arrTitles, String.valueOf(arrTitles.size()));
            lvTitles.setAdapter(titlesAdapter);
            titlesAdapter.onResume();
            if (arrTitles.isEmpty()) {
                tvEmpty.setText(activityType == TYPE_ALL_TITLES ? R.string.store_no_titles : R.string.store_library_empty);
                tvEmpty.setVisibility(View.VISIBLE);
            } else {
                tvEmpty.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rows whose title content is on the device (downloaded, update available or updating) as
     * TitleObjects, in the way the search screen converts Books rows. Names are stored URL-encoded.
     */
    private static ArrayList<TitleObject> getDownloadedTitles(List<Books> books) {
        ArrayList<TitleObject> titles = new ArrayList<TitleObject>();
        if (books == null)
            return titles;
        for (Books book : books) {
            int status = book.getDownloadStatus();
            if (status != 2 && status != 4 && status != 5)
                continue;
            String name = book.getBookName();
            try {
                if (name != null)
                    name = URLDecoder.decode(name, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            int zipStatus = book.getZipStatus();
            String isDownload = (zipStatus == 1 && status == 2) ? "true" : null;
            TitleObject title = new TitleObject(book.getPk(), book.getBookID(), name, book.getImgUrl(), null,
                    book.getDownloadedChecksum(), book.getBookImageCheckSum(), null, book.getZipUrl(), status,
                    book.getTitlePrice(), book.getTitlePurchaseStatus(), isDownload, book.getCdnUrl());
            title.setTitleType(book.getTitleType());
            title.setZipStatus(zipStatus);
            title.setOrder(book.getBookOrder());
            titles.add(title);
        }
        return titles;
    }

    public boolean lastreadExist() {
        return NavigateToComponent.getLastReadTitleId(this) != null;
    }

    /**
     * Opens the last-read title.
     */
    public void navigateToBook() {
        if (slidingPanel != null)
            slidingPanel.closePane();
        String titleId = NavigateToComponent.getLastReadTitleId(this);
        if (titleId != null)
            NavigateToComponent.getInstance().openTitle(this, titleId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (slideMenu != null)
            slideMenu.onResume();
        // Titles may have been downloaded or removed meanwhile, so the list is read again.
        if (!firstResume)
            loadTitles();
        firstResume = false;
    }

    @Override
    public void onBackPressed() {
        if (slidingPanel != null && slidingPanel.isSlideable() && slidingPanel.isOpen()) {
            slidingPanel.closePane();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (slideMenu != null)
            slideMenu.onDestroy();
    }
}
