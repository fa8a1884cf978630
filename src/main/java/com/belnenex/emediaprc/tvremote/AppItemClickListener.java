/*
 * Opens the tapped app by its package name and then closes the list screen. The position indexes
 * entries directly, so the adapter must show entries in list order.
 */
package com.belnenex.emediaprc.tvremote;

import android.view.View;
import android.widget.AdapterView;

class AppItemClickListener implements AdapterView.OnItemClickListener {
    final AppsHelperActivity activity;
	AppItemClickListener(AppsHelperActivity activity) {
		this.activity=activity;
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id){
		AppInfo appinfo = (AppInfo)activity.appInfoCache.entries.get(position);
		
		activity.openApp(appinfo.packageName);
		
		activity.finish();
	}
}
