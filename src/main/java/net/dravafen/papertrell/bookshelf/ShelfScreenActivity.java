package net.dravafen.papertrell.bookshelf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.NavigateToComponent;

/**
 * A shelf screen built from store_shelf_screen (store home, All Titles, Library): the top bar with
 * the menu and search buttons, the slide menu in its sliding panel, and the list of titles with
 * its loader and empty text. A tap on a title's cover opens its detail screen (BookView).
 */
abstract class ShelfScreenActivity extends PapyrusBaseLibraryActivity {

    CustomSlidingPanel slidingPanel;
    BookStoreSlideMenu slideMenu;
    ListView lvTitles;
    ProgressBar pbLoading;
    TextView tvEmpty;
    SearchAdapter titlesAdapter;
    final ArrayList<TitleObject> arrTitles = new ArrayList<TitleObject>();

    /**
     * Shows the screen with its title and wires the slide menu (given the store or the library
     * screen, as the menu takes them) and the menu button, which shows the menu list for the
     * current sign-in state and opens the pane. The search button searches the library from the
     * library screen, the store otherwise.
     */
    void setUpShelfScreen(BookStoreActivity storeActivity, final LibraryActivity libraryActivity, int titleRes) {
        DisplayUtils.setScreenConfiguration(this);
        setContentView(R.layout.store_shelf_screen);
        slidingPanel = (CustomSlidingPanel) findViewById(R.id.store_sliding_panel);
        slideMenu = (BookStoreSlideMenu) findViewById(R.id.store_slide_menu);
        lvTitles = (ListView) findViewById(R.id.store_list);
        pbLoading = (ProgressBar) findViewById(R.id.store_progress);
        tvEmpty = (TextView) findViewById(R.id.store_empty);
        ((TextView) findViewById(R.id.store_title)).setText(titleRes);
        slideMenu.initBookStoreSlideMenu(this, storeActivity, libraryActivity);
        slideMenu.setContainerLayout(slidingPanel, (RelativeLayout) findViewById(R.id.store_container),
                (FrameLayout) findViewById(R.id.store_light_box), MBlurbUtils.mbIsUserLoggedIn(this), null);
        findViewById(R.id.store_btn_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideMenu.setAdapter();
                slidingPanel.openPane();
            }
        });
        findViewById(R.id.store_btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean fromLibrary = libraryActivity != null;
                BookShelfTheme.CURRENT_CATEGORY = fromLibrary ? LibraryActivity.class.getSimpleName() : "All Category";
                Intent intent = new Intent(ShelfScreenActivity.this, SearchTitleActivity.class);
                if (fromLibrary)
                    intent.putExtra("FROM_LIBRARY", true);
                startActivity(intent);
            }
        });
    }

    void showMessage(int messageRes) {
        tvEmpty.setText(messageRes);
        tvEmpty.setVisibility(View.VISIBLE);
    }

    public boolean lastreadExist() {
        return NavigateToComponent.getLastReadTitleId(this) != null;
    }

    /**
     * Opens the last-read title; closeMenu first closes the slide menu.
     */
    public void navigateToBook(boolean closeMenu) {
        if (closeMenu)
            slidingPanel.closePane();
        String titleId = NavigateToComponent.getLastReadTitleId(this);
        if (titleId != null)
            NavigateToComponent.getInstance().openTitle(this, titleId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        slideMenu.onResume();
        if (titlesAdapter != null)
            refreshTitles();
    }

    /**
     * Brings the listed titles up to date after another screen ran: their download status is read
     * from the Books table in the background and the list redrawn, so a title downloaded or
     * removed on the detail screen shows its new state.
     */
    void refreshTitles() {
        titlesAdapter.onResume();
        final ArrayList<TitleObject> snapshot = new ArrayList<TitleObject>(arrTitles);
        final SearchAdapter adapter = titlesAdapter;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final HashMap<String, Integer> statuses = new HashMap<String, Integer>();
                for (TitleObject title : snapshot)
                    statuses.put(title.getTitleID(), Integer.parseInt(
                            CustomBookShelfUtils.getDownloadedBooksStatus(ShelfScreenActivity.this, title.getTitleID())[0]));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (TitleObject title : snapshot)
                            title.setDownloadStatus(statuses.get(title.getTitleID()));
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        if (slidingPanel.isSlideable() && slidingPanel.isOpen()) {
            slidingPanel.closePane();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        slideMenu.onDestroy();
    }
}
