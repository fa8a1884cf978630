package com.belnenex.emediaprc.tvremote;

import android.widget.ImageView;
import android.widget.TextView;

/** View composite for displaying a single item for an app. */
class AppViewHolder {
	ImageView icon;
	TextView label;
    /**
     * Holds one row's icon and label views.
     */
    final AppsAdapter adapter;

    AppViewHolder(AppsAdapter adapter) {
		this.adapter=adapter;
	}

}
