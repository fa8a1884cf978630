/*
 * Gallery adapter for the image viewer. It collects the images to show and builds one zoomable
 * view per position. Each bitmap comes from the viewer's in-memory cache, from a small decode of a
 * cached thumbnail, or from a small decode of the file itself. The list comes either from the main
 * activity's shared cached file list or from the images beside the application's current file.
 * During a slideshow, the viewer's position rather than the gallery's decides which image each
 * view shows.
 */
package com.belnenex.emediaprc;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class ImageAdapter extends BaseAdapter {
    /**
     * Raw list of File objects; ImageHandler reads its size to advance and wrap the slideshow.
     */
    List files;
    final ImageControl imageControl;
    private Context context;
    private String rootPath;

    public ImageAdapter(ImageControl imageControl, Context context) {
        this.imageControl = imageControl;
        this.files = new ArrayList();
        this.rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        this.context = context;
        File currentFile = imageControl.app.getFile();
        if (currentFile != null) {
            // When cached files are in use, the shared list is copied as it is, without the image
            // filter below.
            if (MainActivity.useCachedFiles) {
                this.files.addAll(MainActivity.cachedFiles);
                return;
            }
            // Scans the current file's siblings and keeps those whose MIME type contains "image".
            for (File f : currentFile.getParentFile().listFiles()) {
                String mime = MimeTypeResolver.getMimeType(f.getAbsolutePath());
                if (mime.contains("image")) {
                    this.files.add(f);
                }
            }
        }
    }

    /**
     * Returns the position of file, or 0 when file is null or absent, so a non-empty list still
     * gets a valid start index.
     */
    public int indexOf(File file) {
        if (file == null) {
            return 0;
        }
        for (int i = 0; i < this.files.size(); i++) {
            if (file.equals(this.files.get(i))) {
                return i;
            }
        }
        return 0;
    }

    public int getCount() {
        if (this.files == null) {
            return 0;
        }
        return this.files.size();
    }

    public Object getItem(int position) {
        return this.files.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Bitmap image;
        File file;
        // While playing, the view shows the slideshow position rather than the requested one,
        // unless scrolling asks for the list index.
        if (this.imageControl.playing) {
            file = (File) this.files.get(this.imageControl.position);
            if (this.imageControl.gallery.scrolling) {
                file = (File) this.files.get(position);
            }
        } else {
            file = (File) this.files.get(position);
        }
        // scrolling is one-shot and is cleared after every view.
        this.imageControl.gallery.scrolling = false;
        String key = file.getAbsolutePath();
        if (this.imageControl.imageCache.get(key) != null) {
            image = (Bitmap) this.imageControl.imageCache.get(key);
        } else {
            // cached thumbnail: path below storage root with '/' replaced by '$'
            File thumbnail = new File(new StringBuilder(String.valueOf(this.rootPath)).append("/.esharecache/").append(file.getAbsolutePath().replace(this.rootPath, "").replace("/", "$")).toString());
            if (!thumbnail.exists()) {
                thumbnail = file;
            }
            image = this.imageControl.bitmapCache.decodeSmall(thumbnail.getAbsolutePath());
            // If the thumbnail cannot be decoded, the original file is tried. A bitmap is cached
            // under the original path only when one was decoded, so a failed decode is tried again
            // on the next view.
            if (image == null) {
                image = this.imageControl.bitmapCache.decodeSmall(key);
            }
            if (image != null) {
                this.imageControl.imageCache.put(key, image);
            }
        }
        ZoomImageView v = null;
        // New views store themselves as their tag, so the cast recovers the same ZoomImageView
        // from a recycled view.
        if (convertView == null) {
            v = new ZoomImageView(this.context);
            v.setTag(v);
            v.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            v = (ZoomImageView) convertView.getTag();
        }
        v.setImageBitmap(image);
        return v;
    }
}
