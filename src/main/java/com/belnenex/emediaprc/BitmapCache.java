/*
 * Decodes image files into downsampled bitmaps and writes re-encoded copies into a hidden cache
 * folder under external storage. The two cache methods turn the source path into a flat file name
 * and skip all work when that file already exists. They decode through decodeBitmap, which reads
 * the image size in a bounds-only pass before it picks a sample size. decodeSmall uses the same
 * two passes against a fixed 480x320 box but always runs the full decode. getInstance creates one
 * shared instance on first call and returns it after that.
 */
package com.belnenex.emediaprc;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapCache {
  /**
   * Read once at class load. Cache paths are built by joining strings to it, and the source path
   * loses every occurrence of it before flattening.
   */
  private static String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
  private static BitmapCache instance;

  private BitmapCache() {
  }

  public static BitmapCache getInstance() {
    if (instance == null) {
      instance = new BitmapCache();
    }
    return instance;
  }

  public Bitmap decodeThumbnail(String path) {
    return decodeBitmap(path, 480, 320);
  }

  // Files up to 640 KB are decoded only for bounds, so null is returned for them
  public Bitmap decodeBitmap(String path, int width, int height) {
    Bitmap b = null;
    BitmapFactory.Options o = new BitmapFactory.Options();
    o.inJustDecodeBounds = true;
    o.inSampleSize = 1;
    b = BitmapFactory.decodeFile(path, o);
    int sampleSize = 1;
    // Each side's factor is the rounded-up ratio to the target. For example, 4000x3000 against
    // 480x320 gives width ceil(4000/480)=9 and height ceil(3000/320)=10.
    int heightSample = (int) Math.ceil((float) o.outHeight * 1.0f / height);
    int widthSample = (int) Math.ceil((float) o.outWidth * 1.0f / width);
    // The factor stays 1 unless a side is over the target. Otherwise the larger factor is taken so
    // both sides fit, which makes 10 in the example above.
    if (heightSample > 1 || widthSample > 1) {
      sampleSize = heightSample > widthSample ? heightSample : widthSample;
    }
    File file = new File(path);
    // The limit is 640*1024 = 655360 bytes. An OutOfMemoryError during the full decode is
    // swallowed, and the method returns the null left by the bounds pass.
    if(file != null && file.length() > 640 * 1024) {
      o.inSampleSize = sampleSize;
      o.inJustDecodeBounds = false;
      try {
        b = BitmapFactory.decodeFile(path, o);
      } catch (OutOfMemoryError e) {
      }
    }
    return b;
  }

  public void cacheThumbnail(File file) {
    File dir = new File(storageRoot + "/.esharecache/");
    if (!dir.exists()) {
      dir.mkdirs();
    }
    // The cache name is the absolute path with storageRoot removed and each '/' turned into '$'.
    // For example, <root>/DCIM/a.jpg becomes .esharecache/$DCIM$a.jpg.
    File cacheFile = new File(storageRoot +
        "/.esharecache/" +
        file.getAbsolutePath()
        .replace(storageRoot, "")
        .replace("/", "$"));
    // An existing cache file is kept as it is, so a source that changes in place is not cached
    // again.
    if (!cacheFile.exists()) {
      Bitmap temp = decodeThumbnail(file.getAbsolutePath());
      String fileName = file.getName().toLowerCase();
      CompressFormat format = null;
      try {
        // The format comes from the name's suffix, with case ignored. Any other suffix leaves
        // format null, so nothing is written, but the decoded bitmap is still recycled.
        if (fileName.endsWith("jpg") || fileName.endsWith("jpeg")) {
          format = CompressFormat.JPEG;
        } else if (fileName.endsWith("png")) {
          format = CompressFormat.PNG;
        }
        if (temp != null && format != null) {
          FileOutputStream fos = new FileOutputStream(cacheFile);
          try {
            // Quality 85 matters for JPEG only. PNG is lossless and ignores it.
            temp.compress(format, 85, fos);
            fos.flush();
          } finally {
            fos.close();
          }
        }
        if (temp != null && !temp.isRecycled()) {
          temp.recycle();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public Bitmap decodeSmall(String path) {
    BitmapFactory.Options o = new BitmapFactory.Options();
    o.inJustDecodeBounds = true;
    o.inSampleSize = 1;
    BitmapFactory.decodeFile(path, o);
    // The box is 480 wide and 320 high, as in decodeThumbnail, but there is no file-size limit
    // here. The full decode always runs, and a decode error is not caught.
    int heightSample = (int) Math.ceil(o.outHeight / 320.0f);
    int widthSample = (int) Math.ceil(o.outWidth / 480.0f);
    if (heightSample > 1 || widthSample > 1) {
      heightSample = heightSample > widthSample ? heightSample : widthSample;
    } else {
      heightSample = 1;
    }
    o.inSampleSize = heightSample;
    o.inJustDecodeBounds = false;
    return BitmapFactory.decodeFile(path, o);
  }

  public void cacheThumbnail1080p(File file) {
    File dir = new File(storageRoot + "/.esharecache/1080p/");
    if (!dir.exists()) {
      dir.mkdirs();
    }
    File cacheFile = new File(storageRoot +
        "/.esharecache/1080p/" +
        file.getAbsolutePath()
        .replace(storageRoot, "")
        .replace("/", "$"));
    if (!cacheFile.exists()) {
      try {
        // The box is 1920x1080. A 4000x3000 source gives ceil(3000/1080)=3 and ceil(4000/1920)=3,
        // so it is decoded at sample size 3.
        Bitmap temp = decodeBitmap(file.getAbsolutePath(), 1920, 1080);
        String fileName = file.getName().toLowerCase();
        CompressFormat format = null;

        if (fileName.endsWith("jpg") || fileName.endsWith("jpeg")) {
          format = CompressFormat.JPEG;
        } else if (fileName.endsWith("png")) {
          format = CompressFormat.JPEG;
        }
        if (temp != null && format != null) {
          FileOutputStream fos = new FileOutputStream(cacheFile);
          try {
            temp.compress(format, 85, fos);
            fos.flush();
          } finally {
            fos.close();
          }
        }
        if (temp != null && !temp.isRecycled()) {
          temp.recycle();
          // Recycling frees the pixel memory. System.gc is only a request to the runtime.
          System.gc();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

}
