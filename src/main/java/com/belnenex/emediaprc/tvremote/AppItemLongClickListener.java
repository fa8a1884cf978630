package com.belnenex.emediaprc.tvremote;

import android.view.View;
import android.widget.AdapterView;

/**
 * On long press, shows the app dialog for an entry only when its type is 0. Other entries are
 * ignored. It returns true in both cases, so the long press is consumed.
 */
class AppItemLongClickListener implements AdapterView.OnItemLongClickListener {
    final AppsHelperActivity activity;
	AppItemLongClickListener(AppsHelperActivity activity) {
		this.activity=activity;
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View v, int position, long id){
		AppInfo appinfo = (AppInfo)activity.appInfoCache.entries.get(position);
		
		if(appinfo.type!=0){
			return true;
		}
		
		activity.showAppDialog(appinfo.icon,appinfo.label,appinfo.packageName);
		
		return true;
	}
}
