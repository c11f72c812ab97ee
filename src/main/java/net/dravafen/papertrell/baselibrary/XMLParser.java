/*
 * Loads an XML document with dom4j, from a stream or a file path, and answers XPath queries
 * against it. The result is a string, the first matching node or the full node list, depending on
 * the XPathConstants type passed in. Both constructors build their reader through createReader, so
 * they parse with the same entity settings. A parse failure is printed and leaves xmlDocument
 * null, and later parse calls then return null.
 */
package net.dravafen.papertrell.baselibrary;

import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.DefaultAttribute;
import org.xml.sax.SAXException;

public class XMLParser {

	private Document xmlDocument = null;

	public XMLParser(InputStream inputStream) {
		SAXReader saxReader = createReader();
		try {
			// On DocumentException xmlDocument stays null, so parse hits an exception inside its
			// own try and returns null.
			this.xmlDocument = saxReader.read(inputStream);
		} catch (final DocumentException e) {
			e.printStackTrace();
		}
	}

	public XMLParser(String inputFilePath) {
		File file = new File(inputFilePath);
		SAXReader saxReader = createReader();
		try {
			this.xmlDocument = saxReader.read(file);
		} catch (final DocumentException e) {
			e.printStackTrace();
		}
	}

	private static SAXReader createReader() {
		SAXReader saxReader = new SAXReader();
		try {
			// external entities are not resolved while parsing
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (final SAXException e) {
			e.printStackTrace();
		}
		return saxReader;
	}

	public void clear() {
		this.xmlDocument.clearContent();
		this.xmlDocument = null;
	}

	public Object parse(String expression, QName returnType) {
		try {
			// returnType is compared by reference, so only the XPathConstants QName constants pick
			// a branch; any other type falls through to null.
			if (returnType == XPathConstants.STRING) {
				// The STRING branch expects the expression to select an attribute; any other
				// result makes the cast throw, which is caught and ends in null.
				DefaultAttribute nodeObject = (DefaultAttribute) this.xmlDocument
						.selectObject(expression);
				return (String) nodeObject.getData();
			} else if (returnType == XPathConstants.NODE) {
				List<Node> nodeObject = this.xmlDocument.selectNodes(expression);
				// Only the first match is returned; with no match get(0) throws and the method
				// returns null.
				return nodeObject.get(0);
			} else if (returnType == XPathConstants.NODESET) {
				List<Node> nodeObject = this.xmlDocument.selectNodes(expression);
				return nodeObject;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getValue(Node node, String xpath) {
		String nodeValue = "";
		try {
			// A result that is not a String makes the cast throw, which is logged and leaves the
			// "" default; a null result is returned as null.
			nodeValue = (String) node.selectObject(xpath);
		} catch (Exception e) {
			Log.v("Error", e.toString() + "Error");
		}
		return nodeValue;
	}

	public static String nodeToString(Node node) {
		String nodeValue = null;
		if (node != null)
			nodeValue = node.asXML();
		return nodeValue;
	}

}
