/*
 * Runs the title search screen. The query field is an autocomplete box whose drop-down shows
 * earlier queries, saved per category in the "Search_History" preferences. Pressing Enter, picking
 * a suggestion or tapping retry saves the query to history and posts a delayed message to handler.
 * The handler starts a count task and a fetch task. The fetch pages through server XML, filters
 * the in-memory store map, or falls back to the local database when the network check fails.
 * Background work writes the shared fields searchString, arrAllTitles, searchTitlesCount and
 * arrSearchTitlesCount, and bindBooksToList reads them on the UI thread to rebuild the
 * SearchAdapter and the count label.
 */
package net.dravafen.papertrell.bookshelf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.librarydb.Books;
import net.dravafen.papertrell.bookshelfparser.StoreXMLParser;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.customviews.CustomAutoCompleteTextView;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.helpers.FabricHandler;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Utils;

/**
 * Also acts as the back-press and history callback for its custom text view, and as the Glide
 * listener for the shelf background image.
 */
public class SearchTitleActivity extends PapyrusBaseLibraryActivity implements CustomAutoCompleteTextView.BackPressListener, GlideListener {


    /**
     * Static, so it outlives this instance; onCreate resets it, and the background tasks and
     * onPostExecute read it instead of taking the query as a parameter.
     */
    public static String searchString = "";
    /**
     * Replaced by each parsed server page; getSearchTitles copies its values into newArrTitles.
     */
    public static LinkedHashMap<String, TitleObject> allTitlesSet = new LinkedHashMap<String, TitleObject>();
    /**
     * Set to false when a server response yields no title map; nothing in this class sets it back
     * to true.
     */
    public static boolean titles_exisits = true;
    private Context mContext;
    private ListView lvtitles;
    private PTextView txtHeaderTitle;
    private ImageView ivHeaderBG;
    private FrameLayout fl_tv_layout;
    private View footerView;
    private ProgressBar pddialog;
    private RelativeLayout rlSearchLayout, rlContainer;
    private FrameLayout fltopbar;
    private PTextView tvSearchCategory, tvEmpty;
    private CustomAutoCompleteTextView searchAutoCompleteTextView = null;
    Button btnRetry;
    private SearchAdapter mSearchTitleAdapter;
    private String searchTitlesCount;
    private String selectedCategoryId = "", selectedCategoryName = "", selectedFilterCategory = "";
    /**
     * Number of titles on the last server page. The infinite scroll asks for another page only
     * when this reaches the page size of 50.
     */
    private int arrSearchTitlesCount = 0;
    private boolean doScroll = false;
    private boolean isTitleAvailable = false;
    private ImageView ivBackground;
    private ImageButton action_btn_clear, action_btn_back;
    private String pagetypeDisplayText = "Search";
    private View viewShadow;
    /**
     * The list given to the adapter. It is replaced on page 1 and for each new offline filter, and
     * extended on later pages, from background threads.
     */
    public ArrayList<TitleObject> arrAllTitles = new ArrayList<>();
    public ArrayList<TitleObject> newArrTitles = new ArrayList<>();
    public boolean library_Search = false;
    /**
     * Message code the handler checks before starting an online search; removeMessages uses it to
     * drop a pending search.
     */
    private final int TRIGGER_SERACH = 1;
    /**
     * Delay before an online search runs. Offline searches are posted with no delay.
     */
    private final long SEARCH_TRIGGER_DELAY_IN_MS = 2000;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    /**
     * History, newest first. The same list instance backs historyAdapter, so changes show up after
     * historyAdapter.update.
     */
    ArrayList<String> searchHistory = new ArrayList<String>();
    ArrayList<String> lastFiveHistory = new ArrayList<String>();
    HistoryAdapter historyAdapter;
    public GlideLib glideLib;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated instance closes itself at once, so no saved state is ever restored into this
        // screen.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        // Clears any query left in the static field by a previous instance, before any task can
        // read it.
        SearchTitleActivity.searchString = "";

        // The category doubles as the preferences key for the history, so it must not be null or
        // empty.
        if (BookShelfTheme.CURRENT_CATEGORY == null || BookShelfTheme.CURRENT_CATEGORY.equalsIgnoreCase(""))
            BookShelfTheme.CURRENT_CATEGORY = "All Category";
        overridePendingTransition(R.animator.next_activity_in_1, R.animator.current_activity_out_1);
        mContext = this;

        Utils.checkNetworkAndShowToast(this, true);
        if (PapyrusConst.IS_STATUSBAR_VISIBLE)
            setStatusbarVisible();

        parseIntent();
        Utils.setHardWareFlags(getWindow());
        DisplayUtils.setScreenConfiguration(SearchTitleActivity.this);
        setContentView(R.layout.search_title_activity);
        pref = this.getSharedPreferences("Search_History", MODE_PRIVATE);
        editor = pref.edit();
        // Stored value is comma-joined with a trailing comma. String.split drops the trailing
        // empty piece: "dune,emma," gives ["dune","emma"].
        if (pref.contains(BookShelfTheme.CURRENT_CATEGORY)) {
            String histories = pref.getString(BookShelfTheme.CURRENT_CATEGORY, "");
            Log.v("HistoryList", histories);
            String[] history = histories.split(",");
            if (searchHistory.size() > 0)
                searchHistory.clear();
            for (int i = 0; i < history.length; i++) {
                searchHistory.add(history[i]);
                if (lastFiveHistory.size() < 5)
                    lastFiveHistory.add(history[i]);
            }
        }
        init();
        configUI();
        // With the offline theme, the full store map seeds arrAllTitles; searchBooks later narrows
        // that list.
        if (!BookShelfTheme.IS_ONLINE) {

            arrAllTitles = new ArrayList<>(BookStoreActivity.mapTitles.values());
        }
    }

    private void setStatusbarVisible() {
        // setStatusBarColor exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setStatusBarColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
        }
    }

    private void parseIntent() {
        Intent intent = getIntent();
        // The id and name are read together and only when the id extra is present; otherwise the
        // category id stays "".
        if (intent.hasExtra("SELECTED_CATEGORY_ID")) {
            selectedCategoryId = intent.getStringExtra("SELECTED_CATEGORY_ID");
            selectedCategoryName = intent.getStringExtra("SELECTED_CATEGORY");
        }
        if (selectedCategoryName == null || selectedCategoryName.equalsIgnoreCase(""))
            selectedCategoryName = "All Category";
        if (intent.hasExtra("selectedFilterCategory")) {
            selectedFilterCategory = intent.getStringExtra("selectedFilterCategory");

        }
        if (selectedCategoryName == null || selectedCategoryName.equalsIgnoreCase(""))
            selectedCategoryName = "All Items";
        // Switches getSearchTitles and getCount to the library endpoints, and makes the count
        // label read "Library".
        if (intent.hasExtra("FROM_LIBRARY")) {
            library_Search = intent.getBooleanExtra("FROM_LIBRARY", false);
        }
    }

    public void init() {
        // Global flag that other screens can read; it is set again on resume, new intent and each
        // search, and cleared on back and destroy.
        PapyrusConst.IS_SEARCH_ACTIVITY = true;
        btnRetry = (Button) findViewById(R.id.btnRetry);
        tvEmpty = (PTextView) findViewById(R.id.tvEmpty);
        tvEmpty.setTypeFace(7);
        viewShadow = findViewById(R.id.viewShadow);
        action_btn_clear = (ImageButton) findViewById(R.id.action_btn_clear);
        action_btn_back = (ImageButton) findViewById(R.id.action_btn_back);
        rlSearchLayout = (RelativeLayout) findViewById(R.id.rlSearchLayout);
        searchAutoCompleteTextView = (CustomAutoCompleteTextView) findViewById(R.id.etSearchText);
        // The library screen stores its own class name as the current category, so this match
        // marks a library search.
        if (BookShelfTheme.CURRENT_CATEGORY.equalsIgnoreCase(LibraryActivity.class.getSimpleName())) {
            searchAutoCompleteTextView.setHint("Search in Library");
        }

        searchAutoCompleteTextView.setDropDownVerticalOffset(1);
        searchAutoCompleteTextView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        searchAutoCompleteTextView.setVerticalScrollBarEnabled(false);
        searchAutoCompleteTextView.setScroller(null);
        // Suggestions start after a single typed character.
        searchAutoCompleteTextView.setThreshold(1);
        searchAutoCompleteTextView.setListener(this);
        searchAutoCompleteTextView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The adapter wraps searchHistory itself, so updateHistory's edits reach the drop-down
        // through update().
        historyAdapter = new HistoryAdapter(mContext, searchHistory, true);
        searchAutoCompleteTextView.setAdapter(historyAdapter);
        lvtitles = (ListView) findViewById(R.id.lvtitles);

        txtHeaderTitle = (PTextView) findViewById(R.id.txtHeaderTitle);
        tvSearchCategory = (PTextView) findViewById(R.id.tvSearchCategory);
        tvSearchCategory.setVisibility(View.INVISIBLE);
        rlContainer = (RelativeLayout) findViewById(R.id.rlcontainerview);
        fltopbar = (FrameLayout) findViewById(R.id.flTopBar);
        ivHeaderBG = (ImageView) findViewById(R.id.img_header_bg);
        pddialog = (ProgressBar) findViewById(R.id.pddialog);
        ivBackground = (ImageView) findViewById(R.id.ivBackground);

        // Asks for the keyboard to be shown when the window gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // Shows the history drop-down 500 ms after start-up. The guard stops the runnable touching
        // views if the screen closed during the delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed())
                    return;
                searchAutoCompleteTextView.showDropDown();
                searchAutoCompleteTextView.requestFocus();
            }
        }, 500);


        // Waits for the first layout in which the back button has a width. It pads the text left
        // by that width so the text clears the back button, and right by the width plus 5 px for
        // the clear button. It then removes itself so this runs once.
        action_btn_back.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (action_btn_back.getMeasuredWidth() > 0) {
                    action_btn_back.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    int padding = action_btn_back.getWidth();
                    searchAutoCompleteTextView.setPadding(padding, 0, padding + 5, 0);
                }
            }
        });

        action_btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftKeyboard();
                onBackPressed();

            }
        });

        // Shows the full history and brings the keyboard back if hideSoftKeyboard had hidden the
        // cursor. Clearing the text last fires the TextWatcher, which hides this button again.
        action_btn_clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                historyAdapter.update(true);
                searchAutoCompleteTextView.showDropDown();
                if (!searchAutoCompleteTextView.isCursorVisible()) {
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    searchAutoCompleteTextView.setCursorVisible(true);
                }
                viewShadow.animate().alpha(1.f);
                viewShadow.setVisibility(View.VISIBLE);
                searchAutoCompleteTextView.setText("");
            }

        });

        // Returns false so the field still handles the touch itself, for example to place the
        // cursor.
        searchAutoCompleteTextView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                searchAutoCompleteTextView.showDropDown();
                searchAutoCompleteTextView.requestFocus();
                viewShadow.animate().alpha(1.f);
                searchAutoCompleteTextView.setCursorVisible(true);
                viewShadow.setVisibility(View.VISIBLE);
                return false;
            }
        });
        // Hides the keyboard when the result list is touched; returning false leaves scrolling to
        // the list.
        lvtitles.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                viewShadow.animate().alpha(1.f);
                viewShadow.setVisibility(View.VISIBLE);
                hideSoftKeyboard();
                return false;
            }
        });

        // The drop-down rows are cast to TextView, so the row view HistoryAdapter returns must be
        // a TextView.
        searchAutoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String selectionValue = ((TextView) view).getText().toString();
                searchAutoCompleteTextView.setText(selectionValue);
                searchAutoCompleteTextView.setSelection(selectionValue.length());
                onSuggestionSelected(searchAutoCompleteTextView.getText().toString());
                hideSoftKeyboard();
            }
        });
        // Does nothing while the network check fails. Otherwise it hides the error views and
        // reruns the current text.
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.checkNetworkStatus(mContext)) {
                    tvEmpty.setVisibility(View.GONE);
                    btnRetry.setVisibility(View.GONE);
                    onSuggestionSelected(searchAutoCompleteTextView.getText().toString());
                    hideSoftKeyboard();
                }
            }
        });


        searchAutoCompleteTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (historyAdapter != null) {
                    // Narrows the drop-down to history entries that match the current text.
                    historyAdapter.getFilter().filter(searchAutoCompleteTextView.getText().toString());
                    historyAdapter.update(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is visible only while the field holds text.
                if (searchAutoCompleteTextView.getText().toString().length() > 0) {
                    action_btn_clear.setVisibility(View.VISIBLE);
                } else {
                    action_btn_clear.setVisibility(View.GONE);
                }
            }

        });

        // Enter can arrive as both a down and an up event, so this block may run twice.
        // removeMessages keeps only one pending search. Any other key is left to the view, so
        // typing and delete work as usual.
        searchAutoCompleteTextView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Both branches return false, so the view still receives Enter after this
                // handling.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    searchString = searchAutoCompleteTextView.getText().toString();
                    PapyrusConst.IS_SEARCH_ACTIVITY = true;

                    if (searchString.length() != 0) {
                        hideSoftKeyboard();
                        rlSearchLayout.setVisibility(View.VISIBLE);
                        tvEmpty.setVisibility(View.GONE);
                        btnRetry.setVisibility(View.GONE);
                        updateHistory(searchString);
                        handler.removeMessages(TRIGGER_SERACH);
                        // Old results are cleared only when the list already shows rows, which
                        // means an adapter has been bound.
                        if (lvtitles.getChildCount() > 0) {
                            arrAllTitles.clear();
                            tvSearchCategory.setText("");
                            mSearchTitleAdapter.notifyDataSetChanged();
                        }
                        // Online searches wait 2000 ms. Offline, the message is handled at once
                        // and the handler's network check sends it down the database path.
                        if (Utils.checkNetworkStatus(mContext)) {

                            handler.sendEmptyMessageDelayed(TRIGGER_SERACH, SEARCH_TRIGGER_DELAY_IN_MS);
                        } else {

                            handler.sendEmptyMessageDelayed(TRIGGER_SERACH, 0);
                        }

                    } else {
                        // An empty query hides the progress layout and empties the list without
                        // starting a search.
                        rlSearchLayout.setVisibility(View.GONE);
                        arrAllTitles.clear();
                        tvSearchCategory.setText("");

                        notifyDataSetChanged();
                    }
                    return false;
                }
                return false;
            }
        });

        // page comes from InfiniteScrollListener. Example: a last page of 37 titles leaves
        // arrSearchTitlesCount below 50, so no further request is made. A failed network check
        // under the online theme loads the next database page instead. With the offline theme,
        // scrolling loads nothing.
        lvtitles.setOnScrollListener(new InfiniteScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (BookShelfTheme.IS_ONLINE) {
                    if (Utils.checkNetworkAndShowToast(mContext, false)) {
                        if (arrSearchTitlesCount >= 50) {
                            if (Utils.doExecuteOnExecutor())
                                new DownloadDataAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, page, totalItemsCount);
                            else
                                new DownloadDataAsyncTask().execute(page, totalItemsCount);
                            notifyDataSetChanged();
                        }
                    } else {
                        getBookListfromDB(page);
                        notifyDataSetChanged();
                    }
                }
            }


        });

    }

    /**
     * Same flow as the Enter key. The query must already be in the field, and empty input clears
     * the results instead of searching.
     */
    private void onSuggestionSelected(String selectedValue) {
        searchString = selectedValue;
        PapyrusConst.IS_SEARCH_ACTIVITY = true;

        if (searchString.length() != 0) {
            updateHistory(searchString);
            if (lvtitles.getChildCount() > 0) {
                arrAllTitles.clear();
                tvSearchCategory.setText("");
                mSearchTitleAdapter.notifyDataSetChanged();
            }
            rlSearchLayout.setVisibility(View.VISIBLE);
            tvEmpty.setVisibility(View.GONE);
            btnRetry.setVisibility(View.GONE);
            handler.removeMessages(TRIGGER_SERACH);
            if (Utils.checkNetworkStatus(mContext)) {

                handler.sendEmptyMessageDelayed(TRIGGER_SERACH, SEARCH_TRIGGER_DELAY_IN_MS);
            } else {

                handler.sendEmptyMessageDelayed(TRIGGER_SERACH, 0);
            }

        } else {
            rlSearchLayout.setVisibility(View.GONE);
            arrAllTitles.clear();
            tvSearchCategory.setText("");

            notifyDataSetChanged();
        }
    }

    /**
     * Callers pass only non-empty text, which substring(0, 1) needs. contains and indexOf compare
     * case-sensitively, so "Dune" and "dune" are kept as separate entries.
     */
    private void updateHistory(String text) {
        if (searchAutoCompleteTextView.isPopupShowing()) {
            searchAutoCompleteTextView.dismissDropDown();

        }
        // Example: history ["apple","avocado","banana"] plus "almond" becomes
        // ["almond","apple","avocado","banana"]. The backward scan collects
        // ["avocado","apple","almond"], oldest first. Removing the first 3 - 2 = 1 entry leaves
        // ["almond","apple","banana"].
        ArrayList<String> deleteItems = new ArrayList<String>();
        if (searchHistory.size() > 0) {
            if (!searchHistory.contains(text)) {
                searchHistory.add(0, text); // add new field object
                // Keep only the two newest entries that start with the same letter as the new one
                String searchStrings = text.substring(0, 1);
                for (int i = searchHistory.size() - 1; i >= 0; i--) {
                    if (searchHistory.get(i).length() > 0 && searchStrings.equalsIgnoreCase(searchHistory.get(i).substring(0, 1))) {
                        deleteItems.add(searchHistory.get(i));
                    }
                }
                if (deleteItems.size() >= 2) {
                    for (int i = 0; i < (deleteItems.size() - 2); i++) {
                        searchHistory.remove(searchHistory.indexOf(deleteItems.get(i)));
                    }
                }
            } else {
                // A repeated query is moved to the front, not added twice.
                int index = searchHistory.indexOf(text);
                searchHistory.remove(index);
                searchHistory.add(0, text); // add new field object

            }
            historyAdapter.update(false);
        } else {
            searchHistory.add(text); // add new field object
            historyAdapter.update(false);
        }
        // Persists after every change, so the history survives even if onDestroy never runs.
        storeHistory();
    }

    private void configUI() {
        ImageView ivHeaderInnerView = (ImageView) findViewById(R.id.ivHeaderInnerView);
        int heightTopBar = 0;
        // When layoutHeights is set, its values are cached in the same preferences file under
        // "layout_height", "density" and "color". When it is null, they are read back from there.
        // Density falls back to 0 if it was never stored.
        if (PapyrusConst.layoutHeights != null) {
            editor.putInt("layout_height", PapyrusConst.layoutHeights.getTopBarHeight());
            editor.putFloat("density", PapyrusConst.DISPLAY_DENSITY);
            editor.putString("color", BookShelfTheme.HEADER_BACKGROUND_IMAGE);
            editor.commit();
            heightTopBar = PapyrusConst.layoutHeights.getTopBarHeight();
        } else if (pref.contains("layout_height")) {
            heightTopBar = pref.getInt("layout_height", 0);
            PapyrusConst.DISPLAY_DENSITY = pref.getFloat("density", 0);
            BookShelfTheme.HEADER_BACKGROUND_IMAGE = pref.getString("color", "");
        }

        FrameLayout.LayoutParams layoutParamsHeaderInnerView = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (heightTopBar - (3 * PapyrusConst.DISPLAY_DENSITY)));
        // Top bar height plus 5 dp; for example 168 px at density 3 gives 168 + 15 = 183 px.
        fltopbar.getLayoutParams().height = heightTopBar + (int) (5 * PapyrusConst.DISPLAY_DENSITY);

        if (BookShelfTheme.SHELF_BACKGROUND != null) {
            // SHELF_BACKGROUND is either a "#" colour string or a file name under the bookshelf
            // base directory, which Glide loads with this activity as listener.
            if (BookShelfTheme.SHELF_BACKGROUND.startsWith("#")) {
                ivBackground.setBackgroundColor(Color.parseColor(BookShelfTheme.SHELF_BACKGROUND));
            } else {
                File shelfImage = new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator + BookShelfTheme.SHELF_BACKGROUND);
                new GlideLib(mContext, shelfImage, PapyrusConst.SCREEN_WIDTH, null).loadImageInto(ivBackground, this);

            }
        }

        ivBackground.setBackgroundColor(Color.WHITE);
        BookShelfTheme.SetHeader(ivHeaderBG, null);
        txtHeaderTitle.setText(pagetypeDisplayText);
        txtHeaderTitle.setTextColor(BookShelfTheme.HEADER_TEXT_COLOR);

        Drawable drawable = ivHeaderBG.getBackground();
        // A header colour with brightness at or below 130 is replaced with the app theme colour.
        if (drawable instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) drawable;

            int headerColor = colorDrawable.getColor();
            if (ColorUtils.getBrightness(headerColor) <= 130) {
                ivHeaderBG.setBackgroundColor(ContextCompat.getColor(mContext, R.color.papertrell_theme));
            }

        }
        if (BookShelfTheme.HEADER_BG_BITMAP == null) {

            // Without a header bitmap, HEADER_BACKGROUND_IMAGE must parse as a colour, or
            // Color.parseColor throws. A brightness of 255 switches the header to the theme
            // colour.
            if (ColorUtils.getBrightness(Color.parseColor(BookShelfTheme.HEADER_BACKGROUND_IMAGE)) == 255) {
                ivHeaderBG.setBackgroundColor(ContextCompat.getColor(mContext, R.color.papertrell_theme));
            }
        } else {
            // The static bitmap is replaced with a mutable ARGB_8888 copy before its pixels are
            // read.
            BookShelfTheme.HEADER_BG_BITMAP = BookShelfTheme.HEADER_BG_BITMAP.copy(Bitmap.Config.ARGB_8888, true);

            int[] allpixels = new int[BookShelfTheme.HEADER_BG_BITMAP.getHeight() * BookShelfTheme.HEADER_BG_BITMAP.getWidth()];

            BookShelfTheme.HEADER_BG_BITMAP.getPixels(allpixels, 0, BookShelfTheme.HEADER_BG_BITMAP.getWidth(), 0, 0, BookShelfTheme.HEADER_BG_BITMAP.getWidth(), BookShelfTheme.HEADER_BG_BITMAP.getHeight());

            // Only the top-left pixel decides. If it is white, the image is dropped and the theme
            // colour is used.
            if (allpixels[0] == Color.WHITE) {
                ivHeaderBG.setImageBitmap(null);
                ivHeaderBG.setBackgroundColor(ContextCompat.getColor(mContext, R.color.papertrell_theme));
            }

        }


    }

    /**
     * Built when the activity object is created, so it runs on the main thread, and every task
     * below starts from there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (Utils.checkNetworkAndShowToast(mContext, false)) {
                // Under the online theme, page 1 of results and the count are fetched side by
                // side. They finish in either order, and bindBooksToList reads whatever count is
                // set by then.
                if (BookShelfTheme.IS_ONLINE) {
                    if (msg.what == TRIGGER_SERACH) {
                        if (Utils.doExecuteOnExecutor()) {
                            new GetSearchCategoryTitlesCount().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchString, selectedCategoryId);
                            new DownloadDataAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1, 0);
                        } else {
                            new GetSearchCategoryTitlesCount().execute(searchString, selectedCategoryId);
                            new DownloadDataAsyncTask().execute(1, 0);
                        }
                    }
                } else {

                    // Reseeds the full store list, because an earlier searchBooks call replaced
                    // arrAllTitles with its filtered result. No count task runs here;
                    // bindBooksToList sets the offline label itself.
                    arrAllTitles = new ArrayList<TitleObject>(BookStoreActivity.mapTitles.values());

                    if (Utils.doExecuteOnExecutor()) {
                        new DownloadDataAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1, 0);
                    } else {
                        new DownloadDataAsyncTask().execute(1, 0);
                    }
                }
            } else {
                // A failed network check goes to the local database whichever theme is active.
                getBookListfromDB(1);

            }
        }
    };

    /**
     * Params are the query and the category id. doInBackground only sets searchTitlesCount, and
     * onPostExecute turns it into the label and the empty state on the UI thread.
     */
    public class GetSearchCategoryTitlesCount extends AsyncTask<String, String, Void> {

        @Override
        protected Void doInBackground(String... params) {
            if (Utils.checkNetworkAndShowToast(mContext, false)) {
                if (BookShelfTheme.IS_ONLINE)
                    getCount(params[0], params[1]);
                else
                    getCountFromDb(searchString);
            } else getCountFromDb(searchString);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A null count, from a failed or missing response, is shown as 0.
            if (searchTitlesCount == null)
                searchTitlesCount = "0";
            // Label priority: library search first, then the selected category name when
            // categories are enabled, then "All Items" or the filter category.
            if (library_Search)
                tvSearchCategory.setText("Library ( " + searchTitlesCount + " )");
            else {
                if (BookShelfTheme.IS_CATEGORY_ENABLED)
                    tvSearchCategory.setText(selectedCategoryName + " ( " + searchTitlesCount + " )");
                else if (selectedFilterCategory.equals(""))
                    tvSearchCategory.setText("All Items ( " + searchTitlesCount + " )");
                else {
                    tvSearchCategory.setText(selectedFilterCategory + " ( " + searchTitlesCount + " )");
                }
            }

            // A count of "0" shows the no-result text when the network check passes. When it
            // fails, it shows a connection message with the retry button.
            if (searchTitlesCount.equalsIgnoreCase("0")) {
                tvEmpty.setVisibility(View.VISIBLE);
                if (Utils.checkNetworkStatus(mContext)) {
                    btnRetry.setVisibility(View.GONE);
                    tvEmpty.setText("No result found for\n\"" + searchAutoCompleteTextView.getText().toString() + "\"");
                } else {
                    tvEmpty.setText("No active internet connection");
                    btnRetry.setVisibility(View.VISIBLE);
                }

            } else {
                btnRetry.setVisibility(View.GONE);
                tvEmpty.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Params are the page number and a second value that doInBackground ignores. Pages hold up to
     * 50 titles.
     */
    public class DownloadDataAsyncTask extends AsyncTask<Integer, String, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String categoryName = PapyrusConst.ALL_CATEGORY_TITLE;
            if (selectedCategoryName != null && !selectedCategoryName.equalsIgnoreCase("")) {
                categoryName = selectedCategoryName;
            }
            // Reports the query and category through FabricHandler unless the isDebugMode resource
            // is true.
            if (!getResources().getBoolean(R.bool.isDebugMode)) {
                FabricHandler.setSearchAnswers(searchString, categoryName, mContext);
            }
        }

        @Override
        protected Void doInBackground(Integer... params) {
            if (BookShelfTheme.IS_ONLINE)
                getSearchTitles(searchString, params[0], 50);
            else
                searchBooks(searchString);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The static query may have been emptied while the task ran; then the list is cleared
            // instead of bound.
            if (searchString.length() == 0) {
                clearList();
            } else {
                bindBooksToList();
            }
        }


    }

    /**
     * Case-insensitive. Titles that start with the query are put at the front, each new one at
     * index 0, so among themselves they end up in reverse order. Titles or authors that contain it
     * are appended. Example, query "sea": "Sea Wolf" goes first, while "The Sea" and a book by
     * "Seamus" are appended. An empty query keeps every non-null title.
     */
    private ArrayList<TitleObject> searchBooks(String searchText) {
        ArrayList<TitleObject> searchedBook = new ArrayList<>();
        for (int i = 0; i < arrAllTitles.size(); i++) {
            TitleObject titleObject = arrAllTitles.get(i);
            if (titleObject != null) {
                String title = titleObject.getTitleName();
                String authorName = titleObject.getTitleAuthorName();
                if (title == null)
                    title = "";
                if (authorName == null)
                    authorName = "";
                if (searchText.length() > 0) {
                    if (title.toUpperCase().startsWith(searchText.toUpperCase())) {
                        searchedBook.add(0, titleObject);
                    } else if (title.toUpperCase().contains(searchText.toUpperCase()) || authorName.toUpperCase().contains(searchText.toUpperCase())) {
                        searchedBook.add(titleObject);
                    }
                } else {
                    searchedBook.add(titleObject);
                }
            }
        }
        // The result replaces arrAllTitles, which is why the handler reseeds the full list before
        // each offline search.
        arrAllTitles = searchedBook;
        return searchedBook;
    }

    /**
     * page is the page number, not a row offset. Page 1 replaces the list and later pages append.
     * The query is URL-encoded as UTF-8 and the filter category with Uri.encode.
     */
    private void getSearchTitles(String searchText, int page, int limit) {

        InputStream xmlFile = null;
        StoreXMLParser parser = null;

        try {
            // A library search calls the library endpoint with an empty category; otherwise the
            // store endpoint gets the category id and filter.
            xmlFile = (!library_Search) ? SocialLayer.getAllTitlesByPagination(MBConst.ACCESS_TOKEN,
                    URLEncoder.encode(searchText, "UTF-8"), 0, selectedCategoryId, Uri.encode(selectedFilterCategory), page, limit, -1) : SocialLayer.getLibraryDataByPagination(MBConst.ACCESS_TOKEN,
                    URLEncoder.encode(searchText, "UTF-8"), 0, "", page, limit);

            if (xmlFile != null) {
                parser = new StoreXMLParser(xmlFile);
                allTitlesSet = parser.getTitles(CustomBookShelfUtils.getDownloadedBooksStatus(SearchTitleActivity.this));


                if (allTitlesSet != null) {
                    newArrTitles = new ArrayList<>(allTitlesSet.values());
                    // Size of this page alone, which the infinite scroll compares with the page
                    // size.
                    arrSearchTitlesCount = newArrTitles.size();
                    if (page == 1) {
                        arrAllTitles = new ArrayList<>();
                        arrAllTitles.addAll(newArrTitles);
                    } else {
                        // A copy: the bound adapter's list changes only on the UI thread, when
                        // bindBooksToList hands it the new one.
                        arrAllTitles = new ArrayList<>(arrAllTitles);
                        arrAllTitles.addAll(newArrTitles);
                    }
                } else {
                    // A response with no title map marks the search as empty and clears the list
                    // on the UI thread, before onPostExecute binds it.
                    isTitleAvailable = true;
                    titles_exisits = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            clearList();
                        }
                    });
                }


            }
        } catch (Exception e) {
            // Any failure leaves arrAllTitles as it was; the stream is closed in finally either
            // way.
            e.printStackTrace();
        } finally {
            if (xmlFile != null) {
                try {
                    xmlFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Runs on a background thread. The count arrives as a string from the XML parser.
     */
    private void getCount(String searchText, String category) {
        InputStream countStream = null;
        StoreXMLParser parser = null;

        // Reset first so a failed request for a new query cannot keep the previous query's count.
        searchTitlesCount = null;
        try {
            countStream = (!library_Search) ? SocialLayer.getSearchTitleCount(MBConst.ACCESS_TOKEN,
                    category, Uri.encode(selectedFilterCategory), searchText) : SocialLayer.getLibraryTitleCount(
                    MBConst.ACCESS_TOKEN, searchText);
            if (countStream != null) {
                parser = new StoreXMLParser(countStream);
                // Any failure is swallowed and leaves the count null, which is later shown as 0.
                searchTitlesCount = (library_Search) ? parser.getLibraryTotalCount() : parser.getTotalCount();
            }
        } catch (Exception e) {
        } finally {
            if (countStream != null) {
                try {
                    countStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Book names are stored URL-encoded, as getTitleObjects decodes them, so the query is encoded
     * the same way. Example: "war peace" becomes the LIKE pattern "%war+peace%".
     */
    private void getCountFromDb(String searchText) {
        try {
            searchText = URLEncoder.encode(searchText, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        int maxPosition = 0;
        try {
            // Any database failure leaves the count at 0.
            maxPosition = booksViewModel.getCountFromDB("%" + searchText + "%");
        } catch (Exception e) {
        }
        searchTitlesCount = String.valueOf(maxPosition);
    }

    /**
     * Builds a new adapter over arrAllTitles each time. The first visible row and its pixel
     * offset, minus list padding, are saved before the swap and restored after it, so appending a
     * page keeps the scroll position.
     */
    private void bindBooksToList() {

        mSearchTitleAdapter = new SearchAdapter(mContext, arrAllTitles, searchTitlesCount);
        tvSearchCategory.setVisibility(View.VISIBLE);
        int index = lvtitles.getFirstVisiblePosition();
        View v = lvtitles.getChildAt(0);
        int top = (v == null) ? 0 : (v.getTop() - lvtitles.getPaddingTop());
        lvtitles.setAdapter(mSearchTitleAdapter);
        lvtitles.setSelectionFromTop(index, top);
        notifyDataSetChanged();
        rlSearchLayout.setVisibility(View.GONE);

        // With the offline theme, the label and empty state come from the list size, since no
        // count task ran.
        if (!BookShelfTheme.IS_ONLINE) {
            tvSearchCategory.setText("All Items ( " + arrAllTitles.size() + " )");
            if (arrAllTitles.size() <= 0) {
                tvEmpty.setVisibility(View.VISIBLE);
                if (Utils.checkNetworkStatus(mContext)) {
                    btnRetry.setVisibility(View.GONE);
                    tvEmpty.setText("No result found for\n\"" + searchAutoCompleteTextView.getText().toString() + "\"");
                } else {
                    tvEmpty.setText("No active internet connection");
                    btnRetry.setVisibility(View.VISIBLE);
                }

            } else {
                tvEmpty.setVisibility(View.GONE);
                btnRetry.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Does nothing before the first bind, since notifyDataSetChanged needs an adapter.
     */
    private void clearList() {
        if (mSearchTitleAdapter != null) {
            arrAllTitles.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the adapter's progress timer while the screen is not visible; onResume hands
        // control back through mSearchTitleAdapter.onResume.
        if (mSearchTitleAdapter != null)
            mSearchTitleAdapter.stopProgressTimer();
        viewShadow.animate().alpha(0.f);
        viewShadow.setVisibility(View.GONE);

    }

    private void hideSoftKeyboard() {
        viewShadow.setVisibility(View.GONE);
        // Hiding the cursor doubles as a marker: the clear button checks cursor visibility to
        // decide whether to force the keyboard back.
        searchAutoCompleteTextView.setCursorVisible(false);

        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchAutoCompleteTextView.getWindowToken(), 0);
    }

    private void notifyDataSetChanged() {
        if (mSearchTitleAdapter != null)
            mSearchTitleAdapter.notifyDataSetChanged();
    }

    /**
     * Starts the count and the database page together; both read the static searchString.
     */
    private void getBookListfromDB(int page) {
        if (Utils.doExecuteOnExecutor()) {
            new GetSearchCategoryTitlesCount().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchString, selectedCategoryId);
            new GetBooksFromDBAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, page, 0);
        } else {
            new GetSearchCategoryTitlesCount().execute(searchString, selectedCategoryId);
            new GetBooksFromDBAsync().execute(page, 0);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only replaces the stored intent. parseIntent runs only from onCreate, so new extras do
        // not change the category or library mode.
        setIntent(intent);
        PapyrusConst.IS_SEARCH_ACTIVITY = true;
    }

    @Override
    public void onBackPressed() {
        PapyrusConst.IS_SEARCH_ACTIVITY = false;

        // The first back press with the drop-down open only closes it and the keyboard; the next
        // one closes the screen.
        if (searchAutoCompleteTextView.isPopupShowing()) {
            searchAutoCompleteTextView.dismissDropDown();
            hideSoftKeyboard();
        } else {
            finish();
            overridePendingTransition(R.animator.next_activity_in_2, R.animator.current_activity_out_2);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mSearchTitleAdapter != null)
            mSearchTitleAdapter.onResume();
        PapyrusConst.IS_SEARCH_ACTIVITY = true;

    }

    /**
     * Writes entries joined with commas and a trailing comma, for example ["dune","emma"] becomes
     * "dune,emma,". An empty history writes nothing, so the stored value stays as it was.
     */
    private void storeHistory() {
        if (searchHistory.size() > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < searchHistory.size(); i++) {
                stringBuilder.append(searchHistory.get(i));
                stringBuilder.append(",");
            }
            editor.putString(BookShelfTheme.CURRENT_CATEGORY, stringBuilder.toString());
            editor.commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        storeHistory();
        // Clears the static map of book views kept by SearchAdapter, which outlives this instance.
        SearchAdapter.mapBookViews.clear();
        PapyrusConst.IS_SEARCH_ACTIVITY = false;
        finish();

    }

    @Override
    public void backButtonClickEvent() {
        hideSoftKeyboard();
        onBackPressed();
    }

    @Override
    public void showHistory() {
        // Shows the full history after 100 ms.
        historyAdapter.update(true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                searchAutoCompleteTextView.showDropDown();
                searchAutoCompleteTextView.requestFocus();

            }
        }, 100);
    }

    /**
     * Database counterpart of DownloadDataAsyncTask: params[0] is the page, and null download
     * status makes getTitleObjects derive it from each row.
     */
    private class GetBooksFromDBAsync extends AsyncTask<Integer, String, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                getBooksFromDB(null, params[0]);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (searchString.length() == 0) {
                clearList();
            } else {
                bindBooksToList();
            }

        }
    }

    /**
     * Pages of 50 rows in "BookOrder" order, offset (page - 1) * 50; page 3 starts at row 100.
     * Page 1 replaces the list and later pages append to it. If the query fails, the list stays as
     * it was.
     */
    private void getBooksFromDB(HashMap<String, String> downloadStatus, int currentPage) throws UnsupportedEncodingException {
        List<Books> cursor = null;
        try {
            cursor = booksViewModel.getSearchedBooks("%" + URLEncoder.encode(searchString, "UTF-8") + "%", "BookOrder", 50,
                    (currentPage - 1) * 50);

            Log.v("SearchDebug","c.getCount()--->"+cursor.size());

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor != null) {
            if (currentPage == 1)
                arrAllTitles = new ArrayList<>(getTitleObjects(cursor, downloadStatus));
            else
                arrAllTitles.addAll(getTitleObjects(cursor, downloadStatus));
        }

    }

    /**
     * An exception stops the loop but keeps the titles built so far.
     */
    private ArrayList<TitleObject> getTitleObjects(List<Books> cursor, HashMap<String, String> downloadStatus) {
        ArrayList<TitleObject> booksList = new ArrayList<>();
        TitleObject titleObject;
        if (cursor != null)
            try {
                int id;
                String bookID, bookName, bookImageURL, bookPrice, bookCheckSum, bookImageCheckSum, cdnUrl,
                        zipUrl, isDownload = null;
                int downloadSatutus, zipStatus, titlePurchaseStatus, titleType;

                for (Books book : cursor) {
                    id = book.getPk();
                    bookID = book.getBookID();
                    bookName = book.getBookName();

                    try {
                        bookName = URLDecoder.decode(bookName, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    bookImageURL = book.getImgUrl();
                    cdnUrl = book.getCdnUrl();
                    zipUrl = book.getZipUrl();
                    bookCheckSum = book.getDownloadedChecksum();
                    bookImageCheckSum = book.getBookImageCheckSum();
                    downloadSatutus = book.getDownloadStatus();
                    bookPrice = book.getTitlePrice();
                    zipStatus = book.getZipStatus();
                    titlePurchaseStatus = book.getTitlePurchaseStatus();
                    titleType = book.getTitleType();
                    // Check Downloaded Books and set status Downloaded
                    isDownload = null;
                    // Status comes from downloadStatus when given. Otherwise a row counts as
                    // downloaded only when zipStatus is 1 and download status is 2; any other row
                    // gets null.
                    if (downloadStatus != null)
                        isDownload = downloadStatus.get(book.getBookID());
                    if (isDownload == null) {
                        if (zipStatus == 1 && downloadSatutus == 2)
                            isDownload = "true";
                    }

                    titleObject = new TitleObject(id, bookID, bookName, bookImageURL, null, bookCheckSum, bookImageCheckSum, null, zipUrl, downloadSatutus, bookPrice, titlePurchaseStatus, isDownload, cdnUrl);
                    titleObject.setTitleType(titleType);
                    titleObject.setZipStatus(zipStatus);
                    titleObject.setOrder(book.getBookOrder());

                    // Rewritten for every row, so it ends up holding the last row's checksum.
                    PapyrusConst.CURRENT_BOOK_CHECKSUM = bookCheckSum;
                    booksList.add(titleObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        return booksList;
    }

    /**
     * The shelf background load needs no callback handling, so the three listener methods are
     * empty.
     */
    @Override
    public void onLoadingStarted() {

    }

    @Override
    public void onLoadingFailed(GlideException e, Object model, Target target, boolean isFirstResource, ImageView imageView) {

    }

    @Override
    public void onLoadingComplete(Bitmap loadedImage, int type, int position) {

    }
}
