package net.dravafen.papertrell.bookshelfparser;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the title-details XML of the server (also cached as titledetail/<id>.xml):
 * <pre>
 * &lt;TitleDetails&gt;
 *   &lt;Details&gt;&lt;TitleName&gt;...&lt;/TitleName&gt;&lt;TitlePrice&gt;0.00&lt;/TitlePrice&gt;...&lt;/Details&gt;
 *   &lt;TitleActivity&gt;
 *     &lt;Like&gt;&lt;Value&gt;12&lt;/Value&gt;&lt;/Like&gt;
 *     &lt;Comment&gt;&lt;Value&gt;3&lt;/Value&gt;&lt;/Comment&gt;
 *     &lt;Rating&gt;&lt;Value&gt;4&lt;/Value&gt;&lt;Value&gt;4.0&lt;/Value&gt;&lt;Value&gt;0&lt;/Value&gt;&lt;/Rating&gt;
 *   &lt;/TitleActivity&gt;
 * &lt;/TitleDetails&gt;
 * </pre>
 * Each child of Details becomes a detail property (tag name -> text); each child of TitleActivity
 * becomes an activity entry whose values are the texts of its Value children, in order.
 */
public class DetailsXMLParser {

    /**
     * Returns null when the XML cannot be read or has no Details element.
     */
    public TitleDetailData getTitleDetails(String xml) {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
            NodeList details = document.getElementsByTagName("Details");
            if (details.getLength() == 0) {
                return null;
            }
            HashMap<String, String> mapDetails = new HashMap<>();
            for (Element child : childElements(details.item(0))) {
                mapDetails.put(child.getTagName(), child.getTextContent().trim());
            }

            HashMap<String, String[]> mapActivity = new HashMap<>();
            NodeList activity = document.getElementsByTagName("TitleActivity");
            if (activity.getLength() > 0) {
                for (Element entry : childElements(activity.item(0))) {
                    List<Element> valueElements = childElements(entry);
                    String[] values = new String[valueElements.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = valueElements.get(i).getTextContent().trim();
                    }
                    mapActivity.put(entry.getTagName(), values);
                }
            }
            return new TitleDetailData(mapDetails, mapActivity);
        } catch (Exception e) {
            Log.e("DetailsXMLParser", "Could not parse title details", e);
            return null;
        }
    }

    private static List<Element> childElements(Node parent) {
        List<Element> elements = new ArrayList<>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                elements.add((Element) children.item(i));
            }
        }
        return elements;
    }
}
