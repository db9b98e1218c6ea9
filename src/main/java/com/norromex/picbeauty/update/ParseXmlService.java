package com.norromex.picbeauty.update;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Reads the update XML: each element under the root (version, title, message, ok, cancel, url)
 * becomes an entry of the map, keyed by its tag name.
 */
public class ParseXmlService {
	
	public HashMap<String, String> parseXml(InputStream inStream) throws Exception {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(inStream, "UTF-8");
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			// depth 2: the direct children of the root element
			if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
				String name = parser.getName();
				hashMap.put(name, parser.nextText().trim());
			}
			event = parser.next();
		}
		return hashMap;
	}
}
