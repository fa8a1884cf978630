package com.belnenex.emediaprc;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

/**
 * Rows (list) or cells (grid, MainActivity.viewMode 1) over MainActivity.visibleFiles: an icon by
 * type, or the picture's thumbnail through ThumbnailCache, and the file name.
 */
class GalleryAdapter extends BaseAdapter implements BitmapCallback {
	final MainActivity activity;
	private final LayoutInflater inflater;

	GalleryAdapter(MainActivity activity) {
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
		// Thumbnail decodes queued for the previous adapter are dropped.
		MainActivity.generation++;
	}

	public int getCount() {
		return activity.visibleFiles.size();
	}

	public Object getItem(int position) {
		return activity.visibleFiles.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(MainActivity.viewMode == 1 ? R.layout.gallery_cell : R.layout.gallery_item, null);
		}
		ImageView icon = (ImageView) view.findViewById(R.id.item_icon);
		TextView name = (TextView) view.findViewById(R.id.item_name);
		File file = activity.visibleFiles.get(position);
		name.setText(file.getName());
		String type = MimeTypeResolver.getMimeType(file.getAbsolutePath());
		if (file.isDirectory()) {
			icon.setImageResource(R.drawable.folder);
		} else if (type.startsWith("image/")) {
			Bitmap bmp = activity.thumbnails.loadBitmap(MainActivity.generation, file.getAbsolutePath(), this);
			if (bmp != null) {
				icon.setImageBitmap(bmp);
			} else {
				icon.setImageResource(R.drawable.file_generic);
			}
		} else if (type.startsWith("audio/")) {
			icon.setImageResource(R.drawable.audio_x_generic);
		} else if (type.startsWith("video/")) {
			icon.setImageResource(R.drawable.video_generic);
		} else {
			icon.setImageResource(R.drawable.file_generic);
		}
		return view;
	}

	/**
	 * A decoded thumbnail redraws the rows; a failed decode does not, so it is not requested again
	 * and again.
	 */
	public void onBitmapLoaded(Bitmap bmp, String path) {
		if (bmp != null && activity.adapter == this) {
			notifyDataSetChanged();
		}
	}
}
