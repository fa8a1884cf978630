/*
 * Caches one playlist row's title, type icon and playing marker, stored by PlaylistAdapter as the
 * row's tag.
 */
package com.belnenex.emediaprc;

import android.widget.ImageView;
import android.widget.TextView;

class PlaylistViewHolder {

	final PlaylistAdapter adapter;
	TextView title;
	ImageView icon;
	ImageView playingIcon;

	PlaylistViewHolder(PlaylistAdapter adapter) {
		this.adapter = adapter;
	}

}
