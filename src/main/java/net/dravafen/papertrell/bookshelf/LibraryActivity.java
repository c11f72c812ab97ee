package net.dravafen.papertrell.bookshelf;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import net.dravafen.papertrell.baselibrary.librarydb.Books;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.papertrellbookshelf.R;

/**
 * Library: the titles downloaded to this device, read from the Books table, with the slide menu.
 */
public class LibraryActivity extends ShelfScreenActivity {

    /**
     * Read by the slide menu: 16711681 (library), the "activityType" the menu opens this screen
     * with.
     */
    public static int activityType = 16711681;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpShelfScreen(null, this, R.string.store_title_library);
        loadTitles();
    }

    /**
     * Reads the list in the background and shows it.
     */
    private void loadTitles() {
        pbLoading.setVisibility(arrTitles.isEmpty() ? View.VISIBLE : View.GONE);
        new LoadTitlesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Titles may have been downloaded or removed meanwhile, so the list is read again.
     */
    @Override
    void refreshTitles() {
        loadTitles();
    }

    private class LoadTitlesTask extends AsyncTask<Void, Void, ArrayList<TitleObject>> {

        @Override
        protected ArrayList<TitleObject> doInBackground(Void... params) {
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
            if (arrTitles.isEmpty())
                showMessage(R.string.store_library_empty);
            else
                tvEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * Rows whose title content is on the device (downloaded, update available or updating) as
     * TitleObjects, in the way the search screen converts Books rows. Names are stored URL-encoded.
     */
    private static ArrayList<TitleObject> getDownloadedTitles(List<Books> books) {
        ArrayList<TitleObject> titles = new ArrayList<TitleObject>();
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

    /**
     * Opens the last-read title.
     */
    public void navigateToBook() {
        navigateToBook(true);
    }
}
