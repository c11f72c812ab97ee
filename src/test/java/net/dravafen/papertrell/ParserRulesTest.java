/*
 * Checks the parsing and helper code on normal input and on missing, empty and broken input:
 * TitleObject's price reading, TextUtils' unescaping, percent-escaping, truncation and credential
 * splitting, XMLParser's XPath results, the HomeComponentProperties singleton, the search screen's
 * saved history, and the store and details XML parsers. Most inputs are built in memory by the
 * stream helper as UTF-8 bytes; the XMLParser test writes a file under the app's files directory.
 * The history test drives SearchTitleActivity through Robolectric with no active network, and at
 * the end it sets the category back to "All Category" and closes LibraryDB for the tests that
 * follow.
 */
package net.dravafen.papertrell;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.baselibrary.XMLParser;
import net.dravafen.papertrell.baselibrary.librarydb.LibraryDB;
import net.dravafen.papertrell.bookshelf.SearchTitleActivity;
import net.dravafen.papertrell.bookshelfparser.DetailsXMLParser;
import net.dravafen.papertrell.bookshelfparser.StoreXMLParser;
import net.dravafen.papertrell.bookshelfparser.TitleDetailData;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.customviews.CustomAutoCompleteTextView;
import net.dravafen.papertrell.purchase.PurchaseStates;
import net.dravafen.papertrell.utils.TextUtils;

import org.dom4j.Node;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.xpath.XPathConstants;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules of the parsers, price and text helpers, home properties and the search history. */
@RunWith(RobolectricTestRunner.class)
public class ParserRulesTest {

    /**
     * Wraps text as UTF-8 bytes, so a parser can read it as a document without any file.
     */
    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Only the price and the subscription price vary; every other argument is the same fixed value
     * in each call, so each assert depends on those two alone.
     */
    private static TitleObject priced(String price, String subscribedPrice) {
        return new TitleObject("1", "Name", null, "Author", null, null, null, null, price, 0, "1.0", null, null,
                "false", null, subscribedPrice, 0, null);
    }

    /** Missing prices read as "0.0" (free); a zero subscription price reads "FREE"; a decimal price is not free. */
    @Test
    public void titlePrices() {
        // An empty subscription price gives "0.0", while "0.00" gives "FREE" below, so empty and
        // zero are read differently.
        TitleObject none = priced(null, "");
        assertEquals("0.0", none.getPrice());
        assertTrue(none.isFreeTitle());
        assertEquals("0.0", none.gettitleSubscribedPrice());

        // "1.99" is returned as given and the title is not free, while a subscription price of
        // "0.00" reads "FREE" instead of "0.0".
        TitleObject paid = priced("1.99", "0.00");
        assertEquals("1.99", paid.getPrice());
        assertFalse(paid.isFreeTitle());
        assertEquals("FREE", paid.gettitleSubscribedPrice());

        // A non-zero subscription price is returned as given even when the normal price is zero.
        assertEquals("2.99", priced("0.00", "2.99").gettitleSubscribedPrice());
    }

    @Test
    public void textUtilsRules() throws Exception {
        // &#66; becomes 'B' and &amp; becomes '&', but the text is read in one pass, so "&amp;lt;"
        // ends as the text "&lt;" and not '<'.
        assertEquals("AB&lt;", TextUtils.unescape("A&#66;&amp;lt;"));
        assertEquals("&#x41;&amp;", TextUtils.unescape("&#x41;&amp;")); // a hex entity stops the decoding

        // Space, '%', '"', '{' and '}' are escaped and é becomes its two UTF-8 bytes %C3%A9, while
        // '/', '+' and '&' pass through unchanged.
        assertEquals("a%20b/%C3%A9%25+&%22%7B%7D", TextUtils.stringByAddingPercentEscapesUsingEncoding("a b/é%+&\"{}", "UTF-8"));

        // With a limit of 6, "abcdefgh" keeps 6 - 3 = 3 characters and adds three dots; text of
        // exactly 6 characters comes back whole, and null stays null.
        assertEquals("abc...", TextUtils.addDotOnLengthExceeds("abcdefgh", 6));
        assertEquals("abcdef", TextUtils.addDotOnLengthExceeds("abcdef", 6));
        assertNull(TextUtils.addDotOnLengthExceeds(null, 6));
        assertEquals("...", TextUtils.addDotOnLengthExceeds("abcdefgh", 2)); // fewer than three chars fit

        // The index 1 picks the part after ':'; when the text has no ':' the result is an empty
        // string, not null.
        assertEquals("reader123", TextUtils.getUserNameOrPassWord("reader@example.com:reader123", 1));
        assertEquals("", TextUtils.getUserNameOrPassWord("reader@example.com", 1));
    }

    /**
     * Two sections: the first holds the Title property and the second is empty, so a NODESET query
     * on /sections/section gives 2.
     */
    private static final String COMPONENT_XML = "<sections component=\"MA10\" instanceId=\"ma10-demo-1\">"
            + "<section name=\"ComponentProperties\"><properties><Title>Timers</Title></properties></section>"
            + "<section name=\"Other\"/></sections>";

    /** STRING answers attributes only, NODE the first match, NODESET all; other types, no match and a broken document give null. */
    @Test
    public void xmlParserReturnTypesAndNullCases() throws Exception {
        // This parser is built from a file path, so the document is written to the app's files
        // directory first.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "component.xml");
        Files.write(file.toPath(), COMPONENT_XML.getBytes(StandardCharsets.UTF_8));
        XMLParser parser = new XMLParser(file.getAbsolutePath());

        // The Title element holds the text "Timers", yet a STRING query on it still returns null,
        // while the attribute path gives "MA10".
        assertEquals("MA10", parser.parse("/sections/@component", XPathConstants.STRING));
        assertNull(parser.parse("/sections/section/properties/Title", XPathConstants.STRING));
        // NODE returns a dom4j Node, read here with valueOf; of the two sections, the first is
        // ComponentProperties.
        Node first = (Node) parser.parse("/sections/section", XPathConstants.NODE);
        assertEquals("ComponentProperties", first.valueOf("@name"));
        assertNull(parser.parse("/sections/missing", XPathConstants.NODE));
        assertEquals(2, ((List<?>) parser.parse("/sections/section", XPathConstants.NODESET)).size());
        // NUMBER is not one of the handled types, so the result is null even though the path
        // matches.
        assertNull(parser.parse("/sections/section", XPathConstants.NUMBER));

        // getValue evaluates the path from the given node: wrapped in string() it gives the
        // element's text, and the bare path gives an empty string.
        assertEquals("Timers", parser.getValue(first, "string(properties/Title)"));
        assertEquals("", parser.getValue(first, "properties/Title"));
        assertNull(XMLParser.nodeToString(null));

        // A document built from an unclosed stream yields null for later queries instead of
        // throwing.
        XMLParser broken = new XMLParser(stream("<sections><section>"));
        assertNull(broken.parse("/sections", XPathConstants.NODESET));
    }

    @Test
    public void homeComponentPropertiesRules() {
        // First set of values: header text shown, a colour starting with '#', main caption hidden,
        // and a start-up component together with its internal link.
        HashMap<String, String> dark = new HashMap<>();
        dark.put("HeaderText", "Study Timer");
        dark.put("ShowHeaderText", "true");
        dark.put("HeaderTextColor", "#000000");
        dark.put("CaptionVisibility", "false");
        dark.put("MainSectionButtonTextColor", "#ff0000");
        dark.put("StartUpComponent", "MA10");
        dark.put("StartUpInternalLink", "ma10-demo-1?method=addreminder");
        // getInstance returns the shared object, and the second map below is set on that same
        // instance; its missing link leaves the start-up URL null.
        HomeComponentProperties home = HomeComponentProperties.getInstance();
        home.setHomeComponentProperties(dark);
        assertEquals("Study Timer", home.getHeaderTitle());
        assertEquals(View.VISIBLE, home.getHeadertextVisibility());
        // "#000000" parses to Color.BLACK.
        assertEquals(Color.BLACK, home.getHeaderTextColor());
        assertEquals(View.GONE, home.getMainCaptionVisiblity());
        assertEquals(View.VISIBLE, home.getAppBarCaptionVisiblity()); // missing: visible
        // With no ButtonTextColor key the button colour comes from MainSectionButtonTextColor; the
        // second map has both keys and returns ButtonTextColor.
        assertEquals("#ff0000", home.getButtonTextColor());
        assertEquals(R.drawable.papertrell_logo_hover, home.getMBbtnbackground());
        assertEquals("ma10-demo-1?method=addreminder", home.getStartUpComponentUrl());

        HashMap<String, String> light = new HashMap<>();
        // "no" hides the header text, where the first map's "true" showed it.
        light.put("ShowHeaderText", "no");
        light.put("HeaderTextColor", "red"); // not "#...": white
        light.put("ButtonTextColor", "#00ff00");
        light.put("MainSectionButtonTextColor", "#ff0000");
        // "hidden" turns the app bar caption GONE, and with no CaptionVisibility key the main
        // caption stays VISIBLE.
        light.put("AppBarCaptionVisibility", "hidden");
        light.put("StartUpComponent", "MA10"); // with no StartUpInternalLink: no start-up link
        home.setHomeComponentProperties(light);
        assertNull(home.getStartUpComponentUrl());
        assertEquals(View.GONE, home.getHeadertextVisibility());
        assertEquals(Color.WHITE, home.getHeaderTextColor());
        assertEquals(View.VISIBLE, home.getMainCaptionVisiblity());
        assertEquals(View.GONE, home.getAppBarCaptionVisiblity());
        assertEquals("#00ff00", home.getButtonTextColor());
        assertEquals(R.drawable.papertrell_logo_normal, home.getMBbtnbackground());
    }

    /**
     * The history keeps the two newest queries per first letter (case-insensitive), moves a repeat to the
     * front, and is stored per category for the next visit.
     */
    @Test
    public void searchHistoryKeepsTwoNewestPerLetterAndMovesRepeatsToFront() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is cleared before the screen is built, so these searches run with no
        // network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // History is stored under the current category name, which is the preferences key read
        // below.
        BookShelfTheme.CURRENT_CATEGORY = "All Category";
        SearchTitleActivity screen = Robolectric.buildActivity(SearchTitleActivity.class,
                new Intent(app, SearchTitleActivity.class)).setup().get();
        CustomAutoCompleteTextView box = screen.findViewById(net.dravafen.papertrell.papertrellbookshelf.R.id.etSearchText);
        // Trace with two kept per first letter: apple and avocado fill 'a'; Apricot counts as 'a'
        // too and drops apple; banana starts 'b'; the repeated avocado moves to the front, leaving
        // avocado, banana, Apricot.
        for (String query : new String[]{"apple", "avocado", "Apricot", "banana", "avocado"}) {
            box.setText(query);
            box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        }
        // Gives the save time to finish before the preferences are read.
        AppTestSupport.settle(300);
        // The stored form is newest first, comma separated, with a trailing comma.
        assertEquals("avocado,banana,Apricot,",
                app.getSharedPreferences("Search_History", Context.MODE_PRIVATE).getString("All Category", null));

        // A new screen reads the stored list back, so its suggestions are the three queries the
        // first screen saved, in the same order.
        SearchTitleActivity next = Robolectric.buildActivity(SearchTitleActivity.class,
                new Intent(app, SearchTitleActivity.class)).setup().get();
        CustomAutoCompleteTextView nextBox = next.findViewById(net.dravafen.papertrell.papertrellbookshelf.R.id.etSearchText);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < nextBox.getAdapter().getCount(); i++)
            shown.add(nextBox.getAdapter().getItem(i).toString());
        assertEquals(Arrays.asList("avocado", "banana", "Apricot"), shown);

        // The library category is a different key and nothing has been saved under it, so this
        // screen offers no suggestions.
        BookShelfTheme.CURRENT_CATEGORY = "LibraryActivity";
        SearchTitleActivity library = Robolectric.buildActivity(SearchTitleActivity.class,
                new Intent(app, SearchTitleActivity.class).putExtra("FROM_LIBRARY", true)).setup().get();
        assertEquals(0, ((CustomAutoCompleteTextView) library.findViewById(
                net.dravafen.papertrell.papertrellbookshelf.R.id.etSearchText)).getAdapter().getCount());
        BookShelfTheme.CURRENT_CATEGORY = "All Category";
        LibraryDB.getLibraryDB(app).close();
    }

    /** Store answers: a broken document gives null, a title-less one an empty map; counts; downloaded titles marked. */
    @Test
    public void storeParserEmptyBrokenAndDownloadMarks() {
        // A truncated store document gives null from both getTitles and getTotalCount.
        StoreXMLParser broken = new StoreXMLParser(stream("<Titles><Title><TitleId>1"));
        assertNull(broken.getTitles(null));
        assertNull(broken.getTotalCount());
        // The spaces around TotalCount are trimmed to "60"; a document with no Title elements
        // gives an empty map, and getLibraryTotalCount is null here.
        StoreXMLParser count = new StoreXMLParser(stream("<Titles><TotalCount> 60 </TotalCount></Titles>"));
        assertTrue(count.getTitles(null).isEmpty());
        assertEquals("60", count.getTotalCount());
        assertNull(count.getLibraryTotalCount());

        // Keyed by title id: "true" reads as download status 2, a number such as "4" is used as
        // the status itself, and ids missing from the map get 0.
        HashMap<String, String> downloaded = new HashMap<>();
        downloaded.put("1001", "true");
        downloaded.put("1002", "4");
        LinkedHashMap<String, TitleObject> titles = new StoreXMLParser(stream("<Titles>"
                + "<Title><TitleId>1001</TitleId><TitleName>Yoga Basics</TitleName><TitlePurchaseStatus>x</TitlePurchaseStatus>"
                + "<SampleTitleChecksum></SampleTitleChecksum><Tags><Tag>health</Tag></Tags></Title>"
                + "<Title><TitleId>1002</TitleId><TitleType>2</TitleType><TitlePurchaseStatus>1</TitlePurchaseStatus></Title>"
                + "<Title><TitleId>1003</TitleId></Title></Titles>")).getTitles(downloaded);
        // Titles come back in document order, keyed by TitleId.
        assertEquals(Arrays.asList("1001", "1002", "1003"), new ArrayList<>(titles.keySet()));
        TitleObject first = titles.get("1001");
        assertEquals(2, first.getDownloadStatus());
        // A purchase status that is not a number ("x") reads as NOT_PURCHASED and "1" as
        // PURCHASED; an empty checksum element gives null, and a missing TitleType gives 1.
        assertEquals(PurchaseStates.NOT_PURCHASED, first.getTitlePurchaseState());
        assertNull(first.getSampleTitleChecksum());
        assertEquals(1, first.getTitleType());
        // Each Tag text becomes a key mapped to true.
        assertTrue(first.getMapTags().get("health"));
        assertEquals(4, titles.get("1002").getDownloadStatus());
        assertEquals(PurchaseStates.PURCHASED, titles.get("1002").getTitlePurchaseState());
        assertEquals(2, titles.get("1002").getTitleType());
        assertEquals(0, titles.get("1003").getDownloadStatus());
    }

    /** Details answers: broken or without Details give null; properties and activity values are read. */
    @Test
    public void detailsParserEmptyBrokenAndValues() {
        DetailsXMLParser parser = new DetailsXMLParser();
        assertNull(parser.getTitleDetails("<TitleDetails><TitleActivity/></TitleDetails>"));
        assertNull(parser.getTitleDetails("<TitleDetails><Details><TitleName>Yoga"));

        // Detail values are trimmed (" Yoga Basics " becomes "Yoga Basics"); each TitleActivity
        // child maps to an array of its Value texts in document order, kept as written, so "4.0"
        // stays "4.0".
        TitleDetailData data = parser.getTitleDetails("<TitleDetails><Details><TitleName> Yoga Basics </TitleName>"
                + "<TitlePrice>0.00</TitlePrice></Details><TitleActivity><Like><Value>3</Value></Like>"
                + "<Rating><Value>4</Value><Value>4.0</Value><Value>0</Value></Rating></TitleActivity></TitleDetails>");
        assertEquals("Yoga Basics", data.getMapDetailsProperties().get("TitleName"));
        assertEquals("0.00", data.getMapDetailsProperties().get("TitlePrice"));
        assertArrayEquals(new String[]{"3"}, data.getMapTitleActivityProperties().get("Like"));
        assertArrayEquals(new String[]{"4", "4.0", "0"}, data.getMapTitleActivityProperties().get("Rating"));
        // An activity element absent from the document has no entry, so get returns null rather
        // than an empty array.
        assertNull(data.getMapTitleActivityProperties().get("Comment"));
    }
}
