/*
 * Reads update XML with a pull parser and collects the text of the version, versionName, name, url
 * and detail elements into a map, wherever they sit in the tree.
 */
package com.belnenex.update;

import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UpdateInfoParser {
	public UpdateInfoParser() {
	}

	public HashMap parseUpdateInfo(InputStream is) {
		HashMap info = new HashMap();
		try {
			// 得到一个pull解析器工厂
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// 通过工厂得到一个pull解析器
			XmlPullParser parser = factory.newPullParser();
			// 设置需要解析的数据和他的编码格式

			parser.setInput(is, "utf-8");

			int eventType = parser.getEventType();

			// 判断当前是否读取到了xml的结尾
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// If a tag repeats, the last value wins; other tags are skipped.
					if ("version".equals(name)) {
						info.put("version", parser.nextText());
					} else if ("versionName".equals(name)) {
						info.put("versionName", parser.nextText());
					} else if ("name".equals(name)) {
						info.put("name", parser.nextText());
					} else if ("url".equals(name)) {
						info.put("url", parser.nextText());
					} else if ("detail".equals(name)) {
						info.put("detail", parser.nextText());
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On a parse error the entries read so far are returned, so the map is never null but may
		// lack keys the callers need.
		return info;
	}
}
