package net.dravafen.papertrell.utils;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Simple value extraction from the server's XML answers.
 */
public class XMLUtils {

    /**
     * Returns the text of the first element of each requested tag, in the order of tagNames. A
     * missing tag, a null stream or a parse failure gives "" for that position (never null). The
     * stream is closed. isSerialized is not used.
     */
    public static String[] getDocNodeValue(InputStream in, String[] tagNames, boolean isSerialized) {
        String[] values = new String[tagNames.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = "";
        }
        if (in == null) {
            return values;
        }
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            for (int i = 0; i < tagNames.length; i++) {
                NodeList nodes = document.getElementsByTagName(tagNames[i]);
                if (nodes.getLength() > 0) {
                    values[i] = nodes.item(0).getTextContent().trim();
                }
            }
        } catch (Exception e) {
            Log.e("XMLUtils", "Could not parse XML", e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return values;
    }
}
