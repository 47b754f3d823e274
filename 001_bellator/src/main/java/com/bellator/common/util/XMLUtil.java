package com.bellator.common.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM helpers: create, parse and print documents, escape text.
 */
public final class XMLUtil {

	private XMLUtil() {
	}

	/**
	 * A new empty document.
	 */
	public static Document createDocument() throws ParserConfigurationException {
		return newDocumentBuilder().newDocument();
	}

	/**
	 * A new document whose root element has the given name.
	 */
	public static Document createDocument(String rootElementName) throws ParserConfigurationException {
		Document doc = createDocument();
		doc.appendChild(doc.createElement(rootElementName));
		return doc;
	}

	/**
	 * Parses the XML text.
	 */
	public static Document parseDocument(String xml) throws ParserConfigurationException, SAXException, IOException {
		return newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * The document as XML text (UTF-8 declaration), without added indentation.
	 */
	public static String toString(Document doc) throws TransformerException {
		return toString(doc, false);
	}

	/**
	 * The document as XML text (UTF-8 declaration), indented by two spaces a level when pretty.
	 */
	public static String toString(Document doc, boolean pretty) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		if (pretty) {
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		}
		StringWriter out = new StringWriter();
		transformer.transform(new DOMSource(doc), new StreamResult(out));
		return out.toString();
	}

	/**
	 * Escapes the five XML special characters (&amp; &lt; &gt; &quot; &apos;) so the text can stand
	 * in element content or an attribute value.
	 */
	public static String escapeString(String str) {
		StringBuilder buf = new StringBuilder(str.length() + 16);
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			case '&':
				buf.append("&amp;");
				break;
			case '<':
				buf.append("&lt;");
				break;
			case '>':
				buf.append("&gt;");
				break;
			case '"':
				buf.append("&quot;");
				break;
			case '\'':
				buf.append("&apos;");
				break;
			default:
				buf.append(c);
			}
		}
		return buf.toString();
	}

	private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}
}
