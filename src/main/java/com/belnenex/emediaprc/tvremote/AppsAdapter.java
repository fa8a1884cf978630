/*
 * Feeds the cache's entry list to an AdapterView, one row per AppInfo, each showing an icon and a
 * label. It keeps a reference to the same list object as the cache, so new entries appear once
 * notifyDataSetChanged is called.
 */
package com.belnenex.emediaprc.tvremote;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnenex.emediaprc.R;

import java.util.ArrayList;

class AppsAdapter extends BaseAdapter {
    final AppsHelperActivity activity;
    private Context context;
	private ArrayList items; 
	private LayoutInflater inflater;

	AppsAdapter(AppsHelperActivity activity, AppInfoCache cache, Context context) {
		this.activity=activity;
 		this.context = context;
		items =cache.entries;
		inflater = LayoutInflater.from(activity);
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
		// Ids are simply positions, so an item's id changes when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View scrap_view, ViewGroup parent) {
		AppViewHolder holder;
		// A row is inflated only when no recycled view is passed in. Storing the holder as the
		// view's tag saves repeated findViewById calls on reuse.
		if (scrap_view == null) {
			scrap_view = inflater.inflate(R.layout.appitem, null);
			holder = new AppViewHolder(this);
			holder.icon = (ImageView) scrap_view.findViewById(R.id.ItemImage);
			holder.label = (TextView) scrap_view.findViewById(R.id.ItemText);
			scrap_view.setTag(holder);
		} else {
			holder = (AppViewHolder) scrap_view.getTag();
		}

	    // The icon bytes are decoded again on every bind, including for recycled rows.
	    BitmapDrawable bd = new BitmapDrawable(context.getResources(), 
	    		activity.decodeIcon(((AppInfo)items.get(position)).icon));

		holder.icon.setBackgroundDrawable(bd);
		holder.label.setText(((AppInfo) items.get(position)).label);
		
		return scrap_view;
	}
}
