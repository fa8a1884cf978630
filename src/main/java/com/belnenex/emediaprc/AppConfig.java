/*
 * Reads app settings from an XML stream and serves them process-wide. getInstance builds the
 * single instance from the first stream it is given, and later calls ignore their argument and
 * return that instance. Parsing walks the pull events and takes the text of update_url and
 * device_prefix start tags, skipping every other event. When a tag is absent, devicePrefix keeps
 * its default and updateUrl stays null.
 */
package com.belnenex.emediaprc;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AppConfig {
	private static AppConfig instance = null;

	private String updateUrl;
	private String devicePrefix = "EMedia";

	private AppConfig(InputStream input) {
		parseConfig(input);
	}

	public synchronized static AppConfig getInstance(InputStream input) {
		if (instance == null) {
			instance = new AppConfig(input);
		}
		return instance;
	}

	private String parseConfig(InputStream input) {
		XmlPullParserFactory xmlPullParserFactory;
		try {
			xmlPullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlParser = xmlPullParserFactory.newPullParser();
			xmlParser.setInput(input, "utf-8");
			int evtType = xmlParser.getEventType();
			try {
				while (evtType != XmlPullParser.END_DOCUMENT) {
					String label = xmlParser.getName();
					switch (evtType) {
					case XmlPullParser.START_TAG:
						if ("update_url".equals(label)) {
							// nextText reads the element's text and leaves the parser on its end
							// tag, so the following next() moves past it.
							updateUrl = xmlParser.nextText();
						} else if ("device_prefix".equals(label)) {
							devicePrefix = xmlParser.nextText();
						}
						break;
					default:
						break;
					}
					evtType = xmlParser.next();
				}
			} catch (Exception e) {
				// A failure partway through stops parsing but keeps any values already read.
				e.printStackTrace();
				return null;
			}
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		}
		return null;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}
	
	public String getDevicePrefix(){
		return devicePrefix;
	}
}
