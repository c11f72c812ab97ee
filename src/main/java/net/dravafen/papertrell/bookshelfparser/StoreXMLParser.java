package net.dravafen.papertrell.bookshelfparser;

import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the store and library XML of the server:
 * <pre>
 * &lt;Titles&gt;
 *   &lt;TotalCount&gt;60&lt;/TotalCount&gt;            (store count answer)
 *   &lt;LibraryTotalCount&gt;2&lt;/LibraryTotalCount&gt;  (library count answer)
 *   &lt;Title&gt;
 *     &lt;TitleId/&gt; &lt;TitleName/&gt; &lt;TitleSubHeading/&gt; (author) &lt;TitleImage/&gt; &lt;TitleImageCDN/&gt;
 *     &lt;TitleImageChecksum/&gt; &lt;ProductIdentifier/&gt; &lt;Checksum/&gt; &lt;TitlePrice/&gt;
 *     &lt;TitleSubscribedPrice/&gt; &lt;ListPrice/&gt; &lt;TitlePurchaseStatus/&gt; &lt;PurchasedUnderSubscription/&gt;
 *     &lt;TitleVersion/&gt; &lt;ModifiedDate/&gt; &lt;ZipfileSize/&gt; &lt;SampleExists&gt;true|false&lt;/SampleExists&gt;
 *     &lt;SampleTitleChecksum/&gt; &lt;TitleType/&gt; &lt;CategoryId/&gt; &lt;Category/&gt; &lt;ShareText/&gt; &lt;ShareUrl/&gt;
 *     &lt;Tags&gt;&lt;Tag&gt;...&lt;/Tag&gt;&lt;/Tags&gt;
 *   &lt;/Title&gt;
 * &lt;/Titles&gt;
 * </pre>
 * A parse failure leaves the parser empty: getTitles and the counts then return null.
 */
public class StoreXMLParser {

    private Document document;

    public StoreXMLParser(InputStream in) {
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (Exception e) {
            Log.e("StoreXMLParser", "Could not parse store XML", e);
        }
    }

    /**
     * Titles in server order, keyed by title id (empty when the answer holds none), or null when
     * the answer could not be parsed.
     * downloadStatus (title id -> "true" when downloaded, or a download status number) marks the
     * titles already on the device; a downloaded title gets status 2.
     */
    public LinkedHashMap<String, TitleObject> getTitles(HashMap<String, String> downloadStatus) {
        if (document == null) {
            return null;
        }
        NodeList titles = document.getElementsByTagName("Title");
        LinkedHashMap<String, TitleObject> mapTitles = new LinkedHashMap<>();
        for (int i = 0; i < titles.getLength(); i++) {
            Element title = (Element) titles.item(i);
            String titleId = text(title, "TitleId");

            HashMap<String, Boolean> mapTags = new HashMap<>();
            NodeList tags = title.getElementsByTagName("Tag");
            for (int t = 0; t < tags.getLength(); t++) {
                mapTags.put(tags.item(t).getTextContent().trim(), true);
            }

            TitleObject titleObject = new TitleObject(titleId, text(title, "TitleName"),
                    text(title, "TitleImage"), text(title, "TitleSubHeading"),
                    text(title, "ProductIdentifier"), text(title, "Checksum"),
                    text(title, "TitleImageChecksum"), mapTags, text(title, "TitlePrice"),
                    toInt(text(title, "TitlePurchaseStatus"), 0), text(title, "TitleVersion"),
                    text(title, "ModifiedDate"), text(title, "ZipfileSize"),
                    text(title, "SampleExists"), emptyToNull(text(title, "SampleTitleChecksum")),
                    text(title, "TitleSubscribedPrice"),
                    toInt(text(title, "PurchasedUnderSubscription"), 0), text(title, "TitleImageCDN"));
            titleObject.setTitleType(toInt(text(title, "TitleType"), 1));
            titleObject.setListPrice(emptyToNull(text(title, "ListPrice")));
            titleObject.setShareText(text(title, "ShareText"));
            titleObject.setShareUrl(text(title, "ShareUrl"));

            String status = downloadStatus == null ? null : downloadStatus.get(titleId);
            if (status != null) {
                titleObject.setDownloadStatus(status.equalsIgnoreCase("true") ? 2 : toInt(status, 0));
            }
            mapTitles.put(titleId, titleObject);
        }
        return mapTitles;
    }

    /**
     * Store search count, or null when the answer has none.
     */
    public String getTotalCount() {
        return count("TotalCount");
    }

    /**
     * Library search count, or null when the answer has none.
     */
    public String getLibraryTotalCount() {
        return count("LibraryTotalCount");
    }

    private String count(String tag) {
        if (document == null) {
            return null;
        }
        NodeList nodes = document.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    /**
     * Text of the direct child element with the tag name, or "" when there is none.
     */
    private static String text(Element parent, String tag) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && ((Element) child).getTagName().equals(tag)) {
                return child.getTextContent().trim();
            }
        }
        return "";
    }

    private static String emptyToNull(String value) {
        return value.equals("") ? null : value;
    }

    private static int toInt(String value, int def) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
