/*
 * Feeds a list with search results: one BookView row per title, followed by a single footer row
 * that shows either a loading spinner or a plain TextView. Each bound row is recorded in the
 * shared mapBookViews under its title ID, so download progress can find it later. onResume
 * re-reads the download status of rows whose books are downloading or were removed, rebinds the
 * list, and restarts a 500 ms timer. Each timer tick goes through updateHandler to the UI thread
 * and copies progress from NotificationHelper.mapProgress into matching rows. The constructor must
 * run before the first tick, because it sets the static baseLibrary that the handler posts
 * through.
 */
package net.dravafen.papertrell.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.util.DownloadFileAsync;
import net.dravafen.papertrell.util.DownloadService;
import net.dravafen.papertrell.util.NotificationHelper;

public class SearchAdapter extends BaseAdapter {

    /**
     * Footer row type, returned for every position at or past the end of arrTitles.
     */
    public static final int VIEW_TYPE_LOADING = 0;
    /**
     * Book row type; only these rows are enabled, and only they have items and non-negative IDs.
     */
    public static final int VIEW_TYPE_ACTIVITY = 1;

	private ArrayList<TitleObject> arrTitles;
	protected Activity mActivity;
	/**
	 * Total result count as text; getFooterView parses it to decide whether more results remain to
	 * load.
	 */
	private String searchTitleCount = "0";
	private static Timer timerProgress;
	private Context mContext;
	private LayoutInflater inflator;

    /**
     * Static, so it is shared by every adapter instance. The progress handler and onResume both
     * reach views through it. A recycled row is stored under the new title ID only, and the search
     * screen empties the map when it is destroyed.
     */
    public static HashMap<String,BookView> mapBookViews = new HashMap<>();

    // Pushes the current download progress into the visible book views
    private static Handler updateHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Work runs through the activity stored by the constructor, not through this handler's
            // own thread.
            baseLibrary.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Walks every active download, whether or not it has a row; the lookups below
                    // keep only bound rows.
                    for (Map.Entry<String, DownloadFileAsync> entry : DownloadService.getDownloadingFiles().entrySet()){
                        TitleObject currentTitleObject = entry.getValue().getFileDownloadListener().getCurrentFileObject();

                        if(NotificationHelper.mapProgress.containsKey(currentTitleObject.getTitleID())){
                            BookView bookView = mapBookViews.get(currentTitleObject.getTitleID());
                            if(bookView != null){
                                bookView.setProgress(NotificationHelper.mapProgress.get(currentTitleObject.getTitleID()));
                            }
                        }
                    }
                }
            });
        };
    };

    /**
     * Sets the shared isActive flag and the static baseLibrary; the context must be a
     * PapyrusBaseLibraryActivity, or the cast throws ClassCastException.
     */
    public SearchAdapter(Context context, ArrayList<TitleObject> titles, String totalBooksString) {
        isActive = true;
        mContext = context;
        searchTitleCount = totalBooksString;
        baseLibrary = (PapyrusBaseLibraryActivity)context;
        setArrTitles(titles);

        inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setArrTitles(ArrayList<TitleObject> titles)
    {
        // Keeps the caller's list itself, so later changes to that list show after
        // notifyDataSetChanged.
        arrTitles = titles;
    }

    @Override
    public int getViewTypeCount() {
        // Two types make the list recycle book rows and footer rows separately, so a footer view
        // never reaches the BookView cast in getView.
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == VIEW_TYPE_ACTIVITY;
    }

    @Override
    public int getCount() {
        // One extra position for the footer; an empty result list still gives a count of 1, the
        // footer alone.
        return arrTitles.size() + 1;
    }

    @Override
    public Object getItem(int i) {
        Object object = null;
        if (getItemViewType(i) == VIEW_TYPE_ACTIVITY) object = arrTitles.get(i);
        return object;
    }

    @Override
    public long getItemId(int i) {
        long itemId = -1;
        // The ID is the position itself, so it is not stable when the list changes; the footer
        // gets -1.
        if (getItemViewType(i) == VIEW_TYPE_ACTIVITY) itemId = i;
        return itemId;
    }

    @Override
    public int getItemViewType(int i) {
        // With 3 titles, positions 0 to 2 are books and position 3 is the footer.
        return i >= arrTitles.size() ? VIEW_TYPE_LOADING : VIEW_TYPE_ACTIVITY;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(getItemViewType(position) == VIEW_TYPE_LOADING)
        {
            return getFooterView(position, convertView, parent);
        }
        else
        {
            TitleObject title = arrTitles.get(position);

            BookView bookView;
            if (convertView == null) {
                bookView = new BookView(mContext,true,true);
            }
            else
            {
                // The cast holds because getViewTypeCount keeps footer views out of this branch.
                bookView = (BookView) convertView;
            }

            // Clears the cover so a recycled row does not show the previous title's image.
            bookView.setImageBitmap(null);

            if (title != null) {
                // Drops every key that still points at this recycled view; otherwise progress for
                // its old title would keep redrawing this row.
                mapBookViews.values().remove(bookView);
                mapBookViews.put(title.getTitleID(), bookView);
                bookView.setTitleObject(title);
                bookView.setBookDetails(title,false);
                bookView.updateUI(title.getDownloadStatus(), false, true);
                // Starts the row from the title's stored progress; timer ticks then overwrite it
                // with live values.
                bookView.setProgress(title.getProgress());
            }
            return bookView;
        }

    }

    public View getFooterView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflator;

        if (position >= arrTitles.size()) {
            try {

                // The spinner shows only when more than 10 results are loaded and the footer
                // position differs from the total. For example, total "25" with 20 loaded puts the
                // footer at 20, which is not 25, so the spinner shows; with 25 loaded it does not.
                if (SearchTitleActivity.titles_exisits && arrTitles.size() > 10
                        && Integer.parseInt(searchTitleCount) != position) {

                    inflator = ((Activity) mContext).getLayoutInflater();
                    return inflator.inflate(
                            R.layout.listview_footer_loader, parent, false);

                }
            } catch (Exception e) {
                // A non-numeric searchTitleCount lands here, and the plain TextView below is used
                // instead.
                e.printStackTrace();
            }
        }

        TextView view = new TextView(mContext);
        view.setGravity(Gravity.CENTER);

        String strSearch = SearchTitleActivity.searchString;

        // Position 0 is the footer only when the list is empty, so this is an empty search with no
        // rows.
        if (position == 0 && strSearch.equals("")) {

            view.setHint("");
        } else if (strSearch.equals("") || arrTitles.size() == 0) {

            int itemCount = arrTitles.size();

        }

        return view;
    }

	public static boolean isActive = false;
	private static PapyrusBaseLibraryActivity baseLibrary;

	/**
	 * Marks the screen active for DownloadService, resyncs the statuses of bound rows, rebinds the
	 * list, and restarts the progress timer.
	 */
	public void onResume(){
        isActive = true;
        DownloadService.setIsActivityActive(isActive);

        for (Map.Entry<String,DownloadFileAsync> entry : DownloadService.getDownloadingFiles().entrySet()){
			TitleObject currentTitleObject = entry.getValue().getFileDownloadListener().getCurrentFileObject();

			if(NotificationHelper.mapProgress.containsKey(currentTitleObject.getTitleID())){
				BookView bookView = mapBookViews.get(currentTitleObject.getTitleID());
				if(bookView != null){
					// Status is the first element of the stored download data, parsed as an int; a
					// non-numeric value throws out of onResume, since this loop is not inside the
					// try.
					bookView.getTitleObject().setDownloadStatus(Integer.parseInt(CustomBookShelfUtils.getDownloadedBooksStatus(((PapyrusBaseLibraryActivity)mContext),bookView.getTitleObject().getTitleID())[0]));
					bookView.updateUI(true,true);
				}
			}
		}

		try {
			// An ID leaves the removed set only once its row is found; IDs without a bound row
			// stay for a later resume.
			Iterator<String> iter = DownloadService.getRemovedBooks().iterator();

			while (iter.hasNext()) {
				String id = iter.next();
				BookView bookView = mapBookViews.get(id);
				if(bookView != null){
					bookView.getTitleObject().setDownloadStatus(Integer.parseInt(CustomBookShelfUtils.getDownloadedBooksStatus(((PapyrusBaseLibraryActivity)mContext),bookView.getTitleObject().getTitleID())[0]));
					bookView.updateUI(true,true);
					DownloadService.removeFromRemovedBooks(id);
				}
			}
		} catch (Exception e) {
			// Any exception ends this pass and is only logged; IDs not yet handled wait for the
			// next resume.
			Log.e("KAREL", "ITERATOR LOG :- " + e.getMessage());
		}

        // Rebinds every row so the statuses set above are shown.
        notifyDataSetChanged();
        startTimer();
	}

    private void startTimer() {
        // Cancels any running timer first, so repeated resumes never leave two timers sending
        // messages.
        stopProgressTimer();

        timerProgress = new Timer();
        // Fires at once and then every 500 ms, about two progress refreshes a second.
        timerProgress.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread; the handler moves the view work to the UI thread.
                updateHandler.sendEmptyMessage(0);
            }

        }, 0, 500);

    }

    /**
     * Does nothing when no timer is running. The timer is shared by every adapter instance; the
     * search screen stops it when it pauses, and onResume starts a new one.
     */
    public void stopProgressTimer() {
        if (timerProgress != null) {
            timerProgress.cancel();
            timerProgress.purge();
            timerProgress = null;
        }
    }
}
