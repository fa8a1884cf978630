/*
 * Lists the tracks RemotePlayer can play and draws each one as a row, marking the current one. The
 * list is fixed when the adapter is built. In playlist mode it is the shared MainActivity
 * playlist; otherwise it is the audio files in the folder of the app's current file. It is empty
 * when there is no current file. The player's currentIndex chooses which row shows the playing
 * icon.
 */
package com.belnenex.emediaprc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class PlaylistAdapter extends BaseAdapter {

	final RemotePlayer player;
	List<File> items;
	private LayoutInflater inflater;

	public PlaylistAdapter(RemotePlayer player, Context context) {
		this.player = player;
		items = new ArrayList<File>();
		inflater = LayoutInflater.from(context);

		File current;

		current = player.app.getFile();

		if (current != null) {

			if (MainActivity.playlistMode) {
				items.addAll(MainActivity.playlistFiles);
			} else {
				// Keeps only entries whose MIME type contains audio, in the order listFiles
				// returns them.
				File[] files = current.getParentFile().listFiles();
				for (File file : files) {
					String path = file.getAbsolutePath();
					String type = MimeTypeResolver.getMimeType(path);
					if (type.contains("audio")) {
						items.add(file);
					}
				}
			}
		}
	}

	public int indexOf(File current) {
		// Returns 0 for the first item and also for a null or missing file, so callers cannot tell
		// these cases apart.
		int index = 0;
		if (current != null) {
			for (int i = 0; i < items.size(); i++) {
				if (current.equals(items.get(i))) {
					index = i;
					break;
				}
			}
		}
		return index;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PlaylistViewHolder holder = null;
		View view = convertView;
		// A holder is created and tagged only for new rows; recycled rows reuse the holder stored
		// in their tag.
		if (convertView == null) {
			view = inflater.inflate(R.layout.play_item, null);
			holder = new PlaylistViewHolder(this);
			holder.icon = (ImageView) view.findViewById(R.id.playicon);
			holder.title = (TextView) view.findViewById(R.id.playname);
			view.setTag(holder);
			holder.playingIcon = (ImageView) view
					.findViewById(R.id.playing_icon);
			view.setTag(holder);

		} else {
			holder = (PlaylistViewHolder) convertView.getTag();
		}

		if (player.currentIndex == position) {
			holder.playingIcon.setVisibility(View.VISIBLE);
		} else {
			holder.playingIcon.setVisibility(View.GONE);
		}

		// resId stays 0 when the type does not contain audio.
		int resId = 0;
		File file = items.get(position);
		String name = file.getName();
		String type = MimeTypeResolver.getMimeType(name.toLowerCase());
		if (type.contains("audio")) {
			resId = R.drawable.audio_x_generic;
		}

		// Shows the name up to its last dot, so song.mp3 shows as song; each name is expected to
		// contain a dot.
		holder.title.setText(name.substring(0, name.lastIndexOf(".")));
		holder.icon.setImageResource(resId);
		holder.playingIcon.setId(R.id.playing_icon);
		return view;
	}

}
