/*
 * Drives the store screens through Robolectric against the test server that AppTestSupport starts
 * before each test and stops after: the store home and its catalogue, the slide menu signed out
 * and signed in, All Titles paging, and search online, offline and with no network. setUp resets
 * the shared state the screens read (the LibraryDB instance, BookShelfTheme.IS_ONLINE and the
 * static BookStoreActivity.mapTitles), so each test loads the catalogue afresh; tearDown sets
 * IS_ONLINE back and closes the database. Screens load data in the background, so the tests wait
 * with AppTestSupport.waitUntil for a visible result, advance the main looper for delayed work,
 * and lay lists out by hand through bookViews so their rows exist. Menu taps are checked through
 * the intents they start, and screenTitle opens those intents to read each new screen's title.
 */
package net.dravafen.papertrell;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.librarydb.LibraryDB;
import net.dravafen.papertrell.bookshelf.BookDetailActivity;
import net.dravafen.papertrell.bookshelf.BookStoreActivity;
import net.dravafen.papertrell.bookshelf.BookStoreSlideMenu;
import net.dravafen.papertrell.bookshelf.BookView;
import net.dravafen.papertrell.bookshelf.CustomSlidingPanel;
import net.dravafen.papertrell.bookshelf.SearchAdapter;
import net.dravafen.papertrell.bookshelf.SearchTitleActivity;
import net.dravafen.papertrell.bookshelf.AllTitlesActivity;
import net.dravafen.papertrell.bookshelf.LibraryActivity;
import net.dravafen.papertrell.bookshelf.LogoutActivity;
import net.dravafen.papertrell.bookshelf.MyShelvesActivity;
import net.dravafen.papertrell.bookshelf.RedeemCodeActivity;
import net.dravafen.papertrell.bookshelf.SubscriptionActivity;
import net.dravafen.papertrell.bookshelf.SupportActivity;
import net.dravafen.papertrell.baselibrary.librarydb.Books;
import net.dravafen.papertrell.baselibrary.librarydb.BooksViewModel;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.sociallayer.AboutActivity;
import net.dravafen.papertrell.sociallayer.BookShelfRegister;
import net.dravafen.papertrell.sociallayer.BookShelfSocialNetworkSettings;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.customviews.CustomAutoCompleteTextView;
import net.dravafen.papertrell.papertrellbookshelf.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Store jobs: the store home, the slide menu, online and offline search. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        LibraryDB.getLibraryDB(app).close(); // a fresh database for this test's app
        AppTestSupport.startServer();
        // IS_ONLINE is set true because the offline test clears it; tearDown sets it back for the
        // same reason.
        BookShelfTheme.IS_ONLINE = true;
        // mapTitles is static and shared between screens, so it starts empty here and startStore
        // can wait for it to reach 60.
        BookStoreActivity.mapTitles = new LinkedHashMap<>();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer();
        BookShelfTheme.IS_ONLINE = true;
        LibraryDB.getLibraryDB(app).close();
    }

    private BookStoreActivity startStore() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, BookStoreActivity.class);
        BookStoreActivity store = Robolectric.buildActivity(BookStoreActivity.class, launch).setup().get();
        // The catalogue loads in the background; the wait ends once all 60 titles are in
        // mapTitles.
        AppTestSupport.waitUntil("the catalogue", () -> BookStoreActivity.mapTitles.size() == 60);
        return store;
    }

    private static List<BookView> bookViews(ListView list) {
        // A list makes its row views during layout, so it is measured and laid out at a fixed 1080
        // x 1920 before its children are read; only BookView rows are kept, so the footer and
        // other rows are skipped.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<BookView> views = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof BookView)
                views.add((BookView) list.getChildAt(i));
        return views;
    }

    /**
     * Walks the view tree depth first and stops at the first TextView whose text equals the given
     * text exactly.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (showsText(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    /** The catalogue loads into mapTitles and shows as BookViews; cover, search and menu buttons. */
    @Test
    public void storeHomeShowsCatalogueAndOpensDetailSearchAndMenu() throws Exception {
        BookStoreActivity store = startStore();
        assertEquals("Yoga Basics", BookStoreActivity.mapTitles.get("1001").getTitleName());

        ListView list = store.findViewById(R.id.store_list);
        assertEquals(61, list.getAdapter().getCount()); // 60 titles and the footer row
        List<BookView> covers = bookViews(list);
        // More than one cover in the laid-out list shows the rows are filled, and the first cover
        // is the first catalogue title, 1001.
        assertTrue(covers.size() > 1);
        assertEquals("1001", covers.get(0).getTitleObject().getTitleID());
        assertTrue(showsText(covers.get(0), "Yoga Basics"));

        // Tapping the cover starts the detail screen with the title id inside the "BundleExtra"
        // bundle.
        covers.get(0).ivbookicon.performClick();
        Intent detail = shadowOf(store).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
        Bundle extra = detail.getBundleExtra("BundleExtra");
        assertEquals("1001", extra.getString(BookDetailActivity.BOOK_ID_TO_DISPLAY));

        store.findViewById(R.id.store_btn_search).performClick();
        assertEquals(SearchTitleActivity.class.getName(),
                shadowOf(store).getNextStartedActivity().getComponent().getClassName());

        CustomSlidingPanel panel = store.findViewById(R.id.store_sliding_panel);
        // The menu button starts the pane's slide, and settle runs it to the end before isOpen is
        // checked.
        store.findViewById(R.id.store_btn_menu).performClick();
        settle(panel);
        assertTrue(panel.isOpen());
        ListView menu = store.findViewById(R.id.lvSlideMenu);
        assertNotNull(menu.getAdapter());
        assertTrue(labels(menu).contains("All Titles"));

        // The menu's own slide moves the content aside by a margin and back
        BookStoreSlideMenu slideMenu = store.findViewById(R.id.store_slide_menu);
        ViewGroup.MarginLayoutParams content = (ViewGroup.MarginLayoutParams) store.findViewById(R.id.store_container).getLayoutParams();
        slideMenu.openSlideMenu();
        // Half a second of looper time lets the menu's open animation move the margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(content.leftMargin > 0);
        // Closing with false brings the margin back to 0 at once, before the looper is advanced.
        slideMenu.closeSlideMenu(false);
        assertEquals(0, content.leftMargin);
    }

    /**
     * Labels in display order; signing in adds My Shelf and Logout and moves Subscription after
     * Help.
     */
    private static final List<String> SIGNED_OUT_MENU = Arrays.asList("Home", "All Titles", "Library", "Redeem Code",
            "Subscription", "About", "Settings", "Help");
    private static final List<String> SIGNED_IN_MENU = Arrays.asList("Home", "All Titles", "Library", "My Shelf",
            "Redeem Code", "About", "Settings", "Help", "Subscription", "Logout");

    /** The signed-out menu sends each item where the code says; Library lists the Books rows; Home reloads. */
    @Test
    public void signedOutMenuItemsGoWhereCodedAndLibraryListsBooks() throws Exception {
        BooksViewModel books = new BooksViewModel(app);
        // The name is stored with '+' for spaces, and the library list below shows it with spaces.
        books.insertBook(book("1002", "Morning+Yoga+Routine", 2), false);
        books.insertBook(book("1019", "Soup+Season", 1), false); // still downloading: not in the library
        BookStoreActivity store = startStore();
        CustomSlidingPanel panel = store.findViewById(R.id.store_sliding_panel);
        ListView menu = store.findViewById(R.id.lvSlideMenu);
        store.findViewById(R.id.store_btn_menu).performClick();
        settle(panel);
        assertEquals(SIGNED_OUT_MENU, labels(menu));

        assertEquals("About", screenTitle(tap(store, menu, "About", AboutActivity.class)));
        assertEquals("Help", screenTitle(tap(store, menu, "Help", SupportActivity.class)));
        // Signed out, Settings, Redeem Code and Subscription all open the register screen, each
        // naming a different screen in startActivityOnSuccess; only Settings' bundle is checked
        // for FROM_MENU_SETTINGS.
        Bundle login = tap(store, menu, "Settings", BookShelfRegister.class).getBundleExtra("BundleExtra");
        assertEquals(BookStoreActivity.class.getCanonicalName(), login.getString("startActivityOnSuccess"));
        assertTrue(login.getBoolean("FROM_MENU_SETTINGS"));
        assertEquals(RedeemCodeActivity.class.getCanonicalName(), tap(store, menu, "Redeem Code", BookShelfRegister.class)
                .getBundleExtra("BundleExtra").getString("startActivityOnSuccess"));
        assertEquals(SubscriptionActivity.class.getCanonicalName(), tap(store, menu, "Subscription", BookShelfRegister.class)
                .getBundleExtra("BundleExtra").getString("startActivityOnSuccess"));
        // All Titles passes activityType 16711680, the same value allTitlesPagesOnScroll uses to
        // start that screen.
        assertEquals(16711680, tap(store, menu, "All Titles", AllTitlesActivity.class).getIntExtra("activityType", 0));

        Intent libraryIntent = tap(store, menu, "Library", LibraryActivity.class);
        // The tapped intent builds the library screen, which fills its list in the background.
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, libraryIntent).setup().get();
        ListView libraryList = library.findViewById(R.id.store_list);
        AppTestSupport.waitUntil("the library list", () -> libraryList.getAdapter() != null);
        assertEquals(2, libraryList.getAdapter().getCount()); // one downloaded title and the footer
        TitleObject row = (TitleObject) libraryList.getAdapter().getItem(0);
        assertEquals("1002", row.getTitleID());
        assertEquals("Morning Yoga Routine", row.getTitleName());
        assertEquals("Library", ((TextView) library.findViewById(R.id.store_title)).getText().toString());

        // Emptying mapTitles before Home is tapped makes the reload visible: the wait below passes
        // only once all 60 titles are fetched again.
        BookStoreActivity.mapTitles = new LinkedHashMap<>();
        tap(store, menu, "Home", null);
        settle(panel);
        assertFalse(panel.isOpen());
        AppTestSupport.waitUntil("the catalogue reloaded", () -> BookStoreActivity.mapTitles.size() == 60);
    }

    /** Signed in, the menu has the signed-in list; Logout signs out and the menu shows the signed-out list. */
    @Test
    public void signedInMenuAndLogout() throws Exception {
        Intent launch = new Intent(app, BookStoreActivity.class);
        ActivityController<BookStoreActivity> controller = Robolectric.buildActivity(BookStoreActivity.class, launch).setup();
        BookStoreActivity store = controller.get();
        AppTestSupport.waitUntil("the catalogue", () -> BookStoreActivity.mapTitles.size() == 60);
        CustomSlidingPanel panel = store.findViewById(R.id.store_sliding_panel);
        ListView menu = store.findViewById(R.id.lvSlideMenu);
        // Signing in before the menu opens makes the menu show the signed-in list.
        assertEquals(Boolean.TRUE, MBlurbUtils.bookshelfloginMerge(store, "reader@example.com", "reader123")[0]);

        store.findViewById(R.id.store_btn_menu).performClick();
        settle(panel);
        assertEquals(SIGNED_IN_MENU, labels(menu));
        // Signed in, Settings opens the settings screen itself rather than the register screen.
        assertEquals("Settings", screenTitle(tap(store, menu, "Settings", BookShelfSocialNetworkSettings.class)));
        assertEquals("My Shelves", screenTitle(tap(store, menu, "My Shelf", MyShelvesActivity.class)));
        assertEquals("Redeem Code", screenTitle(tap(store, menu, "Redeem Code", RedeemCodeActivity.class)));
        assertEquals("Subscription", screenTitle(tap(store, menu, "Subscription", SubscriptionActivity.class)));

        Intent logout = tap(store, menu, "Logout", LogoutActivity.class);
        // The store is paused while the logout screen runs and resumed after it, and the labels
        // are read after that resume.
        controller.pause();
        // The logout screen finishes during its own setup, and the signed-in check after it reads
        // false.
        assertTrue(Robolectric.buildActivity(LogoutActivity.class, logout).setup().get().isFinishing());
        assertFalse(MBlurbUtils.mbIsUserLoggedIn(app));
        controller.resume();
        assertEquals(SIGNED_OUT_MENU, labels(menu));
    }

    /** All Titles loads the catalogue a page (50) at a time as the list is scrolled. */
    @Test
    public void allTitlesPagesOnScroll() throws Exception {
        Intent intent = new Intent(app, AllTitlesActivity.class).putExtra("activityType", 16711680);
        AllTitlesActivity all = Robolectric.buildActivity(AllTitlesActivity.class, intent).setup().get();
        ListView list = all.findViewById(R.id.store_list);
        // 51 rows are the first page of 50 and the footer; settling 300 ms and checking again
        // shows no second page arrives before the list is scrolled.
        AppTestSupport.waitUntil("the first page", () -> list.getAdapter() != null && list.getAdapter().getCount() == 51);
        AppTestSupport.settle(300);
        assertEquals(51, list.getAdapter().getCount());
        scrollToEnd(list);
        // Scrolling to the end asks for the next page; the last 10 of the 60 titles arrive, the
        // count becomes 61, and id 1060 sits at index 59.
        AppTestSupport.waitUntil("the second page", () -> list.getAdapter().getCount() == 61);
        assertEquals("1060", ((TitleObject) list.getAdapter().getItem(59)).getTitleID());
    }

    private ActivityController<SearchTitleActivity> startSearch() {
        // Search history is keyed by the current category, so each search screen starts under "All
        // Category".
        BookShelfTheme.CURRENT_CATEGORY = "All Category";
        return Robolectric.buildActivity(SearchTitleActivity.class, new Intent(app, SearchTitleActivity.class)).setup();
    }

    /** Types the text and presses Enter; online searches fire 2 s later. */
    static void search(Activity screen, String text) {
        CustomAutoCompleteTextView box = screen.findViewById(R.id.etSearchText);
        box.setText(text);
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // 2100 ms is just past that delay, so the search has fired when this returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Skips null items, which the extra footer row returns, so only title ids are collected.
     */
    static List<String> resultIds(ListView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) != null)
                ids.add(((TitleObject) list.getAdapter().getItem(i)).getTitleID());
        return ids;
    }

    /** Online search shows the count and the matches, pages on scroll, reports no match; history; back. */
    @Test
    public void onlineSearchCountMatchesPagingNoResultHistoryAndBack() throws Exception {
        ActivityController<SearchTitleActivity> controller = startSearch();
        SearchTitleActivity screen = controller.get();
        ListView list = screen.findViewById(R.id.lvtitles);
        CustomAutoCompleteTextView box = screen.findViewById(R.id.etSearchText);

        search(screen, "yoga");
        // The header shows the match count, and 3 matches plus the footer make 4 rows.
        AppTestSupport.waitUntil("yoga results", () -> text(screen, R.id.tvSearchCategory).equals("All Items ( 3 )")
                && list.getAdapter() != null && list.getAdapter().getCount() == 4);
        assertEquals(Arrays.asList("1001", "1002", "1003"), resultIds(list));
        // With the cursor at the end, Delete removes the last letter, so "yoga" becomes "yog".
        box.setSelection(box.length()); // keys other than Enter reach the field
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("yog", box.getText().toString());

        // A recycled row is found under its new title only; the progress timer stops while paused
        SearchAdapter adapter = (SearchAdapter) list.getAdapter();
        // The view built for row 0 goes back in as the recycled view for row 1, so mapBookViews
        // must drop its 1001 entry once that view shows another title.
        adapter.getView(1, adapter.getView(0, null, list), list);
        assertNull(SearchAdapter.mapBookViews.get("1001"));
        // Pause then resume leaves the static progress timer set, and a pause on its own clears
        // it.
        controller.pause().resume();
        assertNotNull(ReflectionHelpers.getStaticField(SearchAdapter.class, "timerProgress"));
        controller.pause();
        assertNull(ReflectionHelpers.getStaticField(SearchAdapter.class, "timerProgress"));
        controller.resume();

        // One letter matches 59 titles: the first page holds 50 plus the footer, and scrolling
        // brings the other 9, giving 59 + footer = 60 rows.
        search(screen, "e");
        AppTestSupport.waitUntil("first page of 'e'", () -> text(screen, R.id.tvSearchCategory).equals("All Items ( 59 )")
                && list.getAdapter().getCount() == 51);
        scrollToEnd(list);
        AppTestSupport.waitUntil("second page of 'e'", () -> list.getAdapter().getCount() == 60);

        search(screen, "zzqx");
        AppTestSupport.waitUntil("no result", () -> screen.findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE);
        // With a network present, no match shows the query in quotes and hides Retry.
        assertEquals("No result found for\n\"zzqx\"", text(screen, R.id.tvEmpty));
        assertEquals(View.GONE, screen.findViewById(R.id.btnRetry).getVisibility());
        AppTestSupport.settle(200);
        // A height above zero means the empty message was laid out and not only made visible.
        assertTrue(screen.findViewById(R.id.tvEmpty).getHeight() > 0); // laid out, so on screen

        // The window still lays out after a search with no match: the next results are drawn
        search(screen, "home");
        AppTestSupport.waitUntil("home results", () -> text(screen, R.id.tvSearchCategory).equals("All Items ( 3 )")
                && list.getAdapter().getCount() == 4);
        AppTestSupport.settle(200);
        assertTrue(list.getChildCount() > 0);

        // The clear button opens the history popup, newest first: home, zzqx, e, yoga.
        screen.findViewById(R.id.action_btn_clear).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(box.isPopupShowing());
        List<String> history = new ArrayList<>();
        for (int i = 0; i < box.getAdapter().getCount(); i++)
            history.add(box.getAdapter().getItem(i).toString());
        assertEquals(Arrays.asList("home", "zzqx", "e", "yoga"), history);

        // The first back press only closes the popup; the second finishes the screen.
        screen.onBackPressed();
        assertFalse(box.isPopupShowing());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // Destroying the screen empties the static mapBookViews.
        controller.pause().stop().destroy();
        assertTrue(SearchAdapter.mapBookViews.isEmpty());
    }

    /** Without a network the Books table is searched (count, Retry); offline mode filters mapTitles. */
    @Test
    public void searchWithoutNetworkAndOfflineMode() throws Exception {
        BooksViewModel books = new BooksViewModel(app);
        books.insertBook(book("1001", "Yoga+Basics", 2), false);
        books.insertBook(book("1002", "Morning+Yoga+Routine", 2), false);
        books.insertBook(book("1019", "Soup+Season", 2), false);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored for the Retry step.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SearchTitleActivity screen = startSearch().get();
        ListView list = screen.findViewById(R.id.lvtitles);

        search(screen, "yoga");
        // The Books table search matches both names that contain "Yoga", so the list holds 2
        // titles plus the footer, with the '+' shown as spaces.
        AppTestSupport.waitUntil("local results", () -> text(screen, R.id.tvSearchCategory).equals("All Items ( 2 )")
                && list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals(Arrays.asList("Yoga Basics", "Morning Yoga Routine"), Arrays.asList(
                ((TitleObject) list.getAdapter().getItem(0)).getTitleName(), ((TitleObject) list.getAdapter().getItem(1)).getTitleName()));

        search(screen, "pasta");
        // No local match and no network show Retry and the no-connection message in place of the
        // no-result text.
        AppTestSupport.waitUntil("no local result", () -> screen.findViewById(R.id.btnRetry).getVisibility() == View.VISIBLE);
        assertEquals("All Items ( 0 )", text(screen, R.id.tvSearchCategory));
        assertEquals("No active internet connection", text(screen, R.id.tvEmpty));

        // With the network restored, Retry runs the search online after the same delay, and the
        // server's single match is 1016.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        screen.findViewById(R.id.btnRetry).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        AppTestSupport.waitUntil("the server's result", () -> text(screen, R.id.tvSearchCategory).equals("All Items ( 1 )")
                && list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("1016"), resultIds(list));

        // Offline mode: the titles held by the store screen are filtered; titles starting with the text come first
        BookShelfTheme.IS_ONLINE = false;
        // Five titles go straight into mapTitles: 3 and 2 start with "har", 1 has it inside its
        // title, 4 only in its author, and 5 nowhere.
        BookStoreActivity.mapTitles.put("1", title("1", "The Harvest", "Lena Voss"));
        BookStoreActivity.mapTitles.put("2", title("2", "Harbor Lights", "Tom Hale"));
        BookStoreActivity.mapTitles.put("3", title("3", "Harp Music", "Jon Ellis"));
        BookStoreActivity.mapTitles.put("4", title("4", "Sea Stories", "Ann Harley"));
        BookStoreActivity.mapTitles.put("5", title("5", "Soup Season", "Omar Reyes"));
        SearchTitleActivity offline = startSearch().get();
        ListView offlineList = offline.findViewById(R.id.lvtitles);
        search(offline, "har");
        AppTestSupport.waitUntil("offline results", () -> text(offline, R.id.tvSearchCategory).equals("All Items ( 4 )"));
        // Title 5 is left out, and the two titles that only contain "har" come after the two that
        // start with it.
        assertEquals(Arrays.asList("3", "2", "1", "4"), resultIds(offlineList));
    }

    /**
     * Both prices are "0.00"; only the id, name and author vary.
     */
    static TitleObject title(String id, String name, String author) {
        return new TitleObject(id, name, null, author, null, null, null, null, "0.00", 0, "1.0", null, null,
                "false", null, "0.00", 0, null);
    }

    static void scrollToEnd(ListView list) {
        // Selecting the last row and then laying the list out brings the end rows into the list,
        // which the paging waits above depend on.
        list.setSelection(list.getAdapter().getCount() - 1);
        bookViews(list);
    }

    static Books book(String id, String encodedName, int status) {
        Books book = new Books();
        book.setBookID(id);
        book.setBookName(encodedName);
        book.setDownloadStatus(status);
        // Besides id, name and download status, this helper also sets zip status 0.
        book.setZipStatus(0);
        return book;
    }

    /** Taps the menu item; returns the intent it started (checked against the expected screen), if any. */
    private static Intent tap(Activity activity, ListView menu, String label, Class<?> expected) {
        // The position comes from the rendered labels, so the click lands on the row that shows
        // that text, and the failed assert names the missing label.
        int position = labels(menu).indexOf(label);
        assertTrue(label, position >= 0);
        // performItemClick runs the menu's item listener with that row view; the intent it starts
        // is then read from the activity's shadow.
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // A null expected class skips the checks, for items such as Home that may start nothing.
        if (expected == null)
            return started;
        assertNotNull(label + " started nothing", started);
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Opens the screen an intent names and returns its top-bar title. */
    private static String screenTitle(Intent intent) throws Exception {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        TextView title = activity.findViewById(R.id.store_title);
        // Some screens have no store_title view, and for those the title is read from
        // tvSocialTitle.
        if (title == null)
            title = activity.findViewById(R.id.tvSocialTitle);
        return title.getText().toString();
    }

    /** Runs the pane's slide animation frame by frame, as drawing would (computeScroll per frame). */
    static void settle(CustomSlidingPanel panel) {
        // 100 frames of 16 ms give the slide 1.6 s of looper time, with computeScroll after each
        // frame to move the pane.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            panel.computeScroll();
        }
    }

    private static List<String> labels(ListView menu) {
        ListAdapter adapter = menu.getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            labels.add(((TextView) adapter.getView(i, null, menu)).getText().toString());
        return labels;
    }
}
