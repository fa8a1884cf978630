package com.belnenex.emediaprc;

import java.util.HashMap;
import java.util.Locale;

/**
 * Maps a file name or path to a MIME type by its extension. Never returns null: an unknown or
 * missing extension gives the wildcard type.
 */
public class MimeTypeResolver {
	private static final HashMap<String, String> TYPES = new HashMap<String, String>();

	static {
		String[][] table = {
				{ "mp3", "audio/mpeg" }, { "wav", "audio/x-wav" }, { "wma", "audio/x-ms-wma" },
				{ "ogg", "audio/ogg" }, { "aac", "audio/aac" }, { "m4a", "audio/mp4" },
				{ "flac", "audio/flac" }, { "amr", "audio/amr" }, { "mid", "audio/midi" },
				{ "mp4", "video/mp4" }, { "3gp", "video/3gpp" }, { "avi", "video/x-msvideo" },
				{ "mkv", "video/x-matroska" }, { "mov", "video/quicktime" }, { "wmv", "video/x-ms-wmv" },
				{ "flv", "video/x-flv" }, { "rmvb", "video/vnd.rn-realvideo" }, { "mpg", "video/mpeg" },
				{ "mpeg", "video/mpeg" }, { "ts", "video/mp2t" }, { "m4v", "video/mp4" },
				{ "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" }, { "png", "image/png" },
				{ "gif", "image/gif" }, { "bmp", "image/bmp" }, { "webp", "image/webp" },
				{ "txt", "text/plain" }, { "pdf", "application/pdf" }, { "doc", "application/msword" },
				{ "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
				{ "xls", "application/vnd.ms-excel" },
				{ "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" },
				{ "ppt", "application/vnd.ms-powerpoint" },
				{ "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation" },
				{ "apk", "application/vnd.android.package-archive" } };
		for (String[] row : table) {
			TYPES.put(row[0], row[1]);
		}
	}

	public static String getMimeType(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		String type = dot < 0 ? null : TYPES.get(name.substring(dot + 1).toLowerCase(Locale.US));
		return type == null ? "*/*" : type;
	}
}
