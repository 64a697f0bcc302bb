/*
 * Turns response text into a DOM and reads single element texts from it. WeatherClient passes the
 * weather feed through parseDocument.
 */
package kr.co.braretro.technology.clock;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the XML that YQL and the weather feed answer. The keys name the child elements of one
 * geo.placefinder Result, and WeatherFetchTask stores their values under the same names.
 */
public final class YqlXmlParser {
	/**
	 * These are instance fields, not static, so reading them needs an instance.
	 */
	public final String itemTag = "Result";
	public final String woeidKey = "woeid";
	public final String cityKey = "city";
	public final String countryKey = "country";

	/**
	 * Parses a whole response. Element names keep their prefixes, such as "yweather:condition".
	 */
	public static Document parseDocument(String xml) throws Exception {
		// The default factory is not namespace aware, which is why prefixed names match as
		// written.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	/**
	 * Returns the text of the first child element named tag, or null when there is none.
	 */
	public static String getValue(Element element, String tag) {
		// getElementsByTagName searches all descendants in document order, not only direct
		// children.
		NodeList nodes = element.getElementsByTagName(tag);
		if (nodes.getLength() == 0) {
			return null;
		}
		return nodes.item(0).getTextContent();
	}
}
