/*
 * Holds one app entry read from the cache list; the fields start as empty strings, type 1 and no
 * icon until parsing fills them.
 */
package com.belnenex.emediaprc.tvremote;

public class AppInfo {
	public String label;
	public String packageName;
	public String className;
	public int type;
	public byte[] icon;
	final AppInfoCache owner;

    public AppInfo(AppInfoCache cache) {
		owner = cache;
		label = "";
		packageName = "";
		className = "";
		type = 1;
		icon = null;
    }

}
