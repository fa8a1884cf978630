/*
 * Encodes and decodes file paths for URLs as UTF-8, segment by segment.
 */
package com.belnenex.emediaprc;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * UrlCodec contains methods for URL encoding and decoding. 
 * 
 */

public class UrlCodec {

	public UrlCodec() {
	}

	public static String encodePath(String sourcePath) {
		// The -1 limit keeps empty segments, so every slash survives; for example, "a b/c/"
		// becomes "a+b/c/".
		String[] paths = sourcePath.split("/", -1);
		StringBuilder sb = new StringBuilder();
		for (String path : paths) {
			try {
				sb.append(URLEncoder.encode(path, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				return sourcePath;
			}
			sb.append("/");
		}
		sb.deleteCharAt(sb.length() - 1);

		return sb.toString();
	}

	public static String decodePath(String sourcePath) {
		try {
			sourcePath = URLDecoder.decode(sourcePath, "utf-8");
		} catch (Exception e) {
		}
		// Returns the input unchanged when decoding fails.
		return sourcePath;
	}
}
