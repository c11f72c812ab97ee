/*
 * Drives BookDetailActivity under Robolectric against the server AppTestSupport starts, covering
 * the details screen and its cache, free and sample downloads, removal, purchase, opening a title
 * and the share sheet. openDetail fetches the title from the catalogue page, launches the screen
 * with the extras a cover tap sends and waits until the name shows and the loading bar is gone.
 * download taps a button and waits until DownloadService is idle and the Books row reaches status
 * 2. Views are found by the renumbered button codes and by walking the view tree with find and
 * showsText. Billing is set unpaid before and after each test, and tearDown waits for downloads so
 * none runs into the next test.
 */
package net.dravafen.papertrell;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.librarydb.Books;
import net.dravafen.papertrell.baselibrary.librarydb.BooksViewModel;
import net.dravafen.papertrell.baselibrary.librarydb.LibraryDB;
import net.dravafen.papertrell.bookshelf.BookDetailActivity;
import net.dravafen.papertrell.bookshelf.BookDetailDownloadButton;
import net.dravafen.papertrell.bookshelf.BookView;
import net.dravafen.papertrell.bookshelfparser.StoreXMLParser;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.components.microapp.MA10;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.util.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Title detail jobs: details and their cache, download, purchase, open, share. */
@RunWith(RobolectricTestRunner.class)
public class DetailJobsTest {

    // The detail screen renumbers its buttons (BookDetailActivity BTN_* codes) in initListener.
    private static final int BTN_BOOK_DETAILS = 1;
    /**
     * Code of the Info tab, which shows version, update date, size and title id in place of the
     * description.
     */
    private static final int BTN_BOOK_INFO = 2;
    /**
     * Shown once the full title is installed; starts the title's start-up component.
     */
    private static final int BTN_OPEN = 5;
    /**
     * Asks for confirmation before deleting the Books row and the title directory.
     */
    private static final int BTN_REMOVE_TITLE = 8;
    /**
     * Downloads the sample of a paid title.
     */
    private static final int BTN_SAMPLE_DOWNLOAD = 9;
    /**
     * Opens a downloaded sample.
     */
    private static final int BTN_SAMPLE_OPEN = 10;
    /**
     * Opens the bottom sheet of apps that take an image share.
     */
    private static final int BTN_SHARE = 11;
    /**
     * Closes the share sheet; the test also requires it to lie inside the screen.
     */
    private static final int BTN_CANCEL = 13;

    /**
     * Set per test in setUp, because Robolectric builds a new application for each test.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        LibraryDB.getLibraryDB(app).close(); // a fresh database for this test's app
        AppTestSupport.startServer();
        // Each test starts with billing answering unpaid; the purchase test switches it to paid
        // partway through.
        AppTestSupport.setBillingPaid(false);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.setBillingPaid(false);
        // The purchase test leaves a download running after its last click; waiting here keeps it
        // from writing after the server stops or the database closes.
        AppTestSupport.waitUntil("downloads to end", () -> DownloadService.getDownloadingFiles().isEmpty());
        AppTestSupport.stopServer();
        LibraryDB.getLibraryDB(app).close();
    }

    /** The title as the store list has it (the catalogue page the store reads). */
    private TitleObject catalogueTitle(String id) {
        SocialLayer.setContext(app);
        // Only the titles on the page this call returns are in the parsed map; get returns null
        // for any other id.
        InputStream in = SocialLayer.getAllTitlesByPagination(MBConst.ACCESS_TOKEN, "", 0, "", "", 1, 50, -1);
        return new StoreXMLParser(in).getTitles(new HashMap<String, String>()).get(id);
    }

    /** Opens the detail screen with the extras a tapped cover sends, and waits for the details. */
    private BookDetailActivity openDetail(String id, String name) throws Exception {
        TitleObject title = catalogueTitle(id);
        // The id goes in twice, as the key of the serialized map and as the id to display.
        HashMap<String, TitleObject> map = new HashMap<>();
        map.put(id, title);
        Bundle bundle = new Bundle();
        bundle.putString(BookDetailActivity.BOOK_ID_TO_DISPLAY, id);
        bundle.putSerializable("hashMapExtra", map);
        Intent intent = new Intent(app, BookDetailActivity.class).putExtra("BundleExtra", bundle).putExtra("transition", false);
        BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class, intent).setup().get();
        // Waiting on the exact name lets the cache test tell a cached copy from the server's; the
        // loading bar pbloading_booninfo being gone means the info part has finished too.
        AppTestSupport.waitUntil("the details of " + id, () -> text(detail, R.id.tvbooktitledetail).equals(name)
                && detail.findViewById(R.id.pbloading_booninfo).getVisibility() == View.GONE);
        AppTestSupport.settle(200);
        return detail;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(BookDetailActivity detail, int id) {
        // Looks up from the decor view, the root of the whole window.
        return text(detail.getWindow().getDecorView(), id);
    }

    private static BookDetailDownloadButton downloadButton(BookDetailActivity detail) {
        // The button is found by type, not by id; the first instance in the view tree is taken.
        return (BookDetailDownloadButton) find(detail.getWindow().getDecorView(), BookDetailDownloadButton.class);
    }

    private static BookView cover(BookDetailActivity detail) {
        return detail.findViewById(R.id.ivbookiconview);
    }

    /**
     * Depth-first in preorder: the view itself, then each child from first to last; returns the
     * first match, or null when none.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Checks only each TextView's own visibility, not its parents', and compares the text exactly
     * through contentEquals so a styled CharSequence still matches.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && text.contentEquals(((TextView) view).getText()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (showsText(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    /**
     * Only the vertical extent is tested: the top must not be above the screen and the bottom must
     * not pass the display height.
     */
    private static boolean insideScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return at[1] >= 0 && at[1] + view.getHeight() <= view.getResources().getDisplayMetrics().heightPixels;
    }

    private Books row(String id) {
        // A fresh view model per call, so each poll reads the current database; null means no row
        // for the id.
        return new BooksViewModel(app).getBookById(id);
    }

    private static File titleDir(String id) {
        return new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, id);
    }

    /** Taps DOWNLOAD (or the sample button) and waits until the title is installed. */
    private void download(BookDetailActivity detail, String id, View button) throws Exception {
        button.performClick();
        // The progress caption must be on the cover at once, right after the click.
        assertTrue(showsText(cover(detail), "Downloading 0%"));
        // Both must hold, no file still downloading and a Books row with download status 2; each
        // row call reads the database again.
        AppTestSupport.waitUntil("the download of " + id, () -> DownloadService.getDownloadingFiles().isEmpty()
                && row(id) != null && row(id).getDownloadStatus() == 2);
        AppTestSupport.settle(200);
    }

    /** Details from the server (name, author, price, size, version, date, description, counts), cached and read from the cache; the Details / Info tabs switch between the description and the file details. */
    @Test
    public void detailsFromServerAreCachedAndShownFromCache() throws Exception {
        BookDetailActivity detail = openDetail("1001", "Yoga Basics");
        assertTrue(text(detail, R.id.tvbookauthor).contains("Tom Hale"));
        assertEquals("Free", text(detail, R.id.tvbookprice));
        // The pattern allows any spacing after Size and any decimal MB figure, so the exact size
        // is not fixed.
        assertTrue(text(detail, R.id.tvbooksize), text(detail, R.id.tvbooksize).matches("Size\\s+: [0-9.]+ MB"));
        assertEquals("Version  : 1.1", text(detail, R.id.tvbookversion));
        assertTrue(text(detail, R.id.tvbookupdated), text(detail, R.id.tvbookupdated).endsWith(": 02 Feb 2024"));
        WebView description = detail.findViewById(R.id.wvbookdetailsmobile);
        // The description is loaded as HTML data into the WebView, so the check reads the last
        // data Robolectric recorded for it.
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("Yoga Basics by Tom Hale."));
        assertTrue(description.isShown());
        // Details is the default tab: description shown, file details hidden; BTN_BOOK_INFO swaps
        // them and BTN_BOOK_DETAILS swaps back.
        assertFalse(detail.findViewById(R.id.tvbookversion).isShown());
        detail.findViewById(BTN_BOOK_INFO).performClick();
        for (int info : new int[]{R.id.tvbookversion, R.id.tvbookupdated, R.id.tvbooksize, R.id.tvTitleIdval})
            assertTrue(detail.findViewById(info).isShown());
        assertEquals("1001", text(detail, R.id.tvTitleIdval));
        assertFalse(description.isShown());
        detail.findViewById(BTN_BOOK_DETAILS).performClick();
        assertTrue(description.isShown());
        assertFalse(detail.findViewById(R.id.tvbookversion).isShown());
        assertEquals("3", text(detail, R.id.tvlikesnum));
        assertEquals("2", text(detail, R.id.tvcommentsnum));
        assertEquals("8", text(detail, R.id.tvreadersnum));

        // The details cache sits under the bookshelf base directory as titledetail/<id>.xml and
        // holds the server's XML, checked by its TitleName element.
        File cache = new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY, "titledetail/1001.xml");
        String xml = new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8);
        assertTrue(xml.contains("<TitleName>Yoga Basics</TitleName>"));

        // Without a network the cached copy is what the screen shows
        Files.write(cache.toPath(), xml.replace("Yoga Basics</TitleName>", "Yoga Basics (cached)</TitleName>")
                .getBytes(StandardCharsets.UTF_8));
        // Renaming the title in the file and then dropping the active network proves the second
        // open reads the cache, since only the cache carries the changed name.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        openDetail("1001", "Yoga Basics (cached)");
    }

    /** A free title downloads with progress, unzips, gets its Books row (status 2), shows Open and Remove; Remove asks, then deletes. */
    @Test
    public void downloadFreeTitleThenRemoveIt() throws Exception {
        Books listed = new Books(); // a row with an empty checksum yields to the server's
        listed.setBookID("1007");
        listed.setDownloadedChecksum("");
        new BooksViewModel(app).insertBook(listed, false);
        BookDetailActivity detail = openDetail("1007", "Running for Beginners");
        // The server's checksum replaces the empty one on the pre-inserted row as soon as the
        // details open, and it is still there after the download.
        assertEquals("full-1007-1.1", PapyrusConst.CURRENT_BOOK_CHECKSUM);
        BookDetailDownloadButton button = downloadButton(detail);
        assertEquals("DOWNLOAD", button.getText().toString());
        download(detail, "1007", button);
        assertEquals("full-1007-1.1", PapyrusConst.CURRENT_BOOK_CHECKSUM);

        Books book = row("1007");
        // Zip status 0 marks a full title, as 1 marks a sample in the next test; the stored size
        // is positive and home.xml is unpacked into the title directory.
        assertEquals(0, book.getZipStatus());
        assertEquals("full-1007-1.1", book.getDownloadedChecksum());
        assertTrue(Integer.parseInt(book.getSize()) > 0);
        assertTrue(new File(titleDir("1007"), "home.xml").isFile());
        assertEquals(View.VISIBLE, detail.findViewById(BTN_OPEN).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(BTN_REMOVE_TITLE).getVisibility());
        // Once installed, Open and Remove show and the download button is hidden.
        assertEquals(View.GONE, button.getVisibility());

        detail.findViewById(BTN_REMOVE_TITLE).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete this title?", shadowOf(ask).getMessage().toString());
        assertNotNull(row("1007")); // nothing is deleted before the answer
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls until both the Books row and the title directory are gone, after which the button
        // reads DOWNLOAD again and Open hides.
        AppTestSupport.waitUntil("the title removed", () -> row("1007") == null && !titleDir("1007").exists());
        AppTestSupport.settle(200);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("DOWNLOAD", button.getText().toString());
        assertEquals(View.GONE, detail.findViewById(BTN_OPEN).getVisibility());
    }

    /** The sample of a paid title downloads (zip status 1) without the full title's content, survives a refused purchase, and opens. */
    @Test
    public void sampleDownloadsAndOpens() throws Exception {
        BookDetailActivity detail = openDetail("1008", "Home Workout Plan");
        View sample = detail.findViewById(BTN_SAMPLE_DOWNLOAD);
        assertEquals(View.VISIBLE, sample.getVisibility());
        download(detail, "1008", sample);

        assertEquals(1, row("1008").getZipStatus());
        assertEquals("sample-1008-1.2", row("1008").getDownloadedChecksum());
        assertTrue(new File(titleDir("1008"), "components/ma10-demo-1.xml").isFile());
        assertFalse(new File(titleDir("1008"), "components/quiz-demo-1.xml").exists()); // only the full title has it
        assertEquals(View.VISIBLE, detail.findViewById(BTN_SAMPLE_OPEN).getVisibility());
        assertEquals(View.VISIBLE, downloadButton(detail).getVisibility()); // the full title can still be bought
        assertEquals(View.GONE, detail.findViewById(BTN_OPEN).getVisibility());

        // Billing answers unpaid: the price returns and the sample's buttons stay
        downloadButton(detail).performClick();
        // After 300 ms the unpaid answer has put the price back on the button.
        AppTestSupport.settle(300);
        assertEquals("$2.99", downloadButton(detail).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(BTN_SAMPLE_OPEN).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(BTN_REMOVE_TITLE).getVisibility());

        detail.findViewById(BTN_SAMPLE_OPEN).performClick();
        // getNextStartedActivity removes and returns the intent the click started; a sample opens
        // in MA10 as well.
        Intent opened = shadowOf(detail).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(MA10.class.getName(), opened.getComponent().getClassName());
    }

    /** Buying a paid title goes to the billing stand-in, which answers unpaid; the button shows the price again. */
    @Test
    public void paidTitlePurchaseAnsweredUnpaidReturnsToPrice() throws Exception {
        BookDetailActivity detail = openDetail("1004", "Daily Stretching");
        BookDetailDownloadButton button = downloadButton(detail);
        assertEquals("$1.99", button.getText().toString());
        assertEquals("$1.99", text(detail, R.id.tvbookprice));

        button.performClick();
        assertTrue(DownloadService.getDownloadingFiles().isEmpty()); // nothing downloads before the answer
        AppTestSupport.settle(300);
        assertEquals("$1.99", button.getText().toString());
        assertTrue(DownloadService.getDownloadingFiles().isEmpty());
        // A refused purchase writes no Books row and leaves the cover's title at download status
        // 0.
        assertNull(row("1004"));
        assertEquals(0, cover(detail).getTitleObject().getDownloadStatus());

        // The answer decides: a paid answer starts the download at once
        AppTestSupport.setBillingPaid(true);
        button.performClick();
        // This download is still going when the test ends; tearDown waits for it.
        assertTrue(showsText(cover(detail), "Downloading 0%"));
    }

    /** Open on a downloaded title opens its start-up component (MA10) with the start-up link's extras. */
    @Test
    public void openDownloadedTitleStartsItsStartUpComponent() throws Exception {
        BookDetailActivity detail = openDetail("1001", "Yoga Basics");
        download(detail, "1001", downloadButton(detail));

        detail.findViewById(BTN_OPEN).performClick();
        Intent opened = shadowOf(detail).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(MA10.class.getName(), opened.getComponent().getClassName());
        // The start-up link's parameters arrive as a serialized HashMap in the nested bundle; its
        // method entry is addreminder here.
        HashMap<?, ?> extras = (HashMap<?, ?>) opened.getBundleExtra("BundleExtra").getSerializable("hashMapExtra");
        assertEquals("addreminder", extras.get("method"));
        // Opening also records the current book id in PapyrusConst.
        assertEquals("1001", PapyrusConst.CURRENT_BOOK_ID);
        // Builds MA10 from the very intent that was sent, showing its extras are enough for the
        // screen to stay open.
        assertFalse(Robolectric.buildActivity(MA10.class, opened).setup().get().isFinishing());
    }

    /** The share sheet lists the apps taking an image share; picking one starts it with the title's link. */
    @Test
    public void shareSheetListsImageShareAppsAndStartsThePickedOne() throws Exception {
        ResolveInfo sharer = new ResolveInfo();
        sharer.activityInfo = new ActivityInfo();
        sharer.activityInfo.packageName = "com.example.sharer";
        sharer.activityInfo.name = "com.example.sharer.ShareActivity";
        sharer.activityInfo.applicationInfo = new ApplicationInfo();
        sharer.activityInfo.applicationInfo.packageName = "com.example.sharer";
        sharer.nonLocalizedLabel = "Sharer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/*"), sharer);

        BookDetailActivity detail = openDetail("1001", "Yoga Basics");
        detail.findViewById(BTN_SHARE).performClick();
        // Advances the main looper 1500 ms so work the click posted with a delay runs before the
        // sheet is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        RecyclerView sheet = detail.findViewById(R.id.rvBottomSheet);
        assertEquals(View.VISIBLE, sheet.getVisibility());
        assertEquals(1, sheet.getAdapter().getItemCount());
        // The first tap shows the app's cell (icon and label) and Cancel fully inside the screen.
        View cell = sheet.getChildAt(0);
        assertTrue(showsText(cell, "Sharer"));
        assertTrue(insideScreen(cell));
        assertTrue(insideScreen(detail.findViewById(BTN_CANCEL)));

        cell.performClick();
        Intent started = shadowOf(detail).getNextStartedActivity();
        // The intent names the picked activity and carries the title's name as subject and its
        // share link as text.
        assertEquals(new ComponentName("com.example.sharer", "com.example.sharer.ShareActivity"), started.getComponent());
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertEquals("Yoga Basics", started.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(started.getStringExtra(Intent.EXTRA_TEXT).contains("/title/activity?id=1001"));

        // A share link that is not https is shared as it is
        ReflectionHelpers.<TitleObject>getField(detail, "titleObject").setShareUrl("http://example.com/t/1001");
        detail.findViewById(BTN_CANCEL).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        detail.findViewById(BTN_SHARE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        sheet.getChildAt(0).performClick();
        // A URL that is not https is passed through unchanged as the whole text.
        assertEquals("http://example.com/t/1001", shadowOf(detail).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
