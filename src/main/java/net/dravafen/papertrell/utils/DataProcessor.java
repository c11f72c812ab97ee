package net.dravafen.papertrell.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.xpath.XPathConstants;

import org.dom4j.Element;
import org.dom4j.Node;

import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.XMLParser;

/**
 * Reads property blocks of a title's XML files. A properties node holds one child element per
 * property: &lt;properties&gt;&lt;HeaderText&gt;Timers&lt;/HeaderText&gt;...&lt;/properties&gt;.
 */
public class DataProcessor {

    /**
     * One map per node the XPath matches in the component's XML (child element name -> trimmed
     * text). Null when the file cannot be read.
     */
    public static ArrayList<HashMap<String, String>> parseProperties(String xpath, ComponentData componentData) {
        return parseProperties(xpath, componentData.getXmlFilePath());
    }

    /**
     * Same as above for an XML file given by its path (used for a title's home properties).
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<HashMap<String, String>> parseProperties(String xpath, String xmlPath) {
        XMLParser parser = new XMLParser(xmlPath);
        List<Node> result = (List<Node>) parser.parse(xpath, XPathConstants.NODESET);
        if (result == null)
            return null;
        ArrayList<HashMap<String, String>> arrProperties = new ArrayList<HashMap<String, String>>();
        for (Node node : result) {
            HashMap<String, String> map = new HashMap<String, String>();
            for (Element property : ((Element) node).elements()) {
                map.put(property.getName(), property.getTextTrim());
            }
            arrProperties.add(map);
        }
        return arrProperties;
    }
}
