/*
 * Turns numeric message codes from CopyProgressPoller into UI updates on CopyFileActivity. Codes 1
 * and 2 refresh the percentage text and progress bar from activity.progress, and 2 also shows
 * activity.fileName. Codes 3, 4 and 5 show short toasts built from the file name and string
 * resources. The poller writes progress and fileName before it sends, and this handler reads those
 * fields only when the message is handled, so it shows their latest values.
 */
package com.belnenex.emediaprc;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class CopyProgressHandler extends Handler {
  final CopyFileActivity activity;
  
  CopyProgressHandler(CopyFileActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void handleMessage(Message msg) {
    switch (msg.what) {
    case 1:
      // For example, progress 42 is shown as "42%".
      activity.progressTextView.setText(new StringBuilder(String.valueOf(activity.progress)).append("%").toString());
      activity.progressBar.setProgress(activity.progress);
      break;
    case 2:
      activity.fileNameView.setText(activity.fileName);
      activity.progressTextView.setText(new StringBuilder(String.valueOf(activity.progress)).append("%").toString());
      activity.progressBar.setProgress(activity.progress);
      break;
    case 3:
      // The toast reads: file name, then the save_file text, then the external storage path
      // followed by "/Upload".
      Toast.makeText(activity, 
                     new StringBuilder(String.valueOf(activity.fileName)).append(activity.getString(R.string.save_file)).append(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/Upload").toString(),
                     Toast.LENGTH_SHORT ).show();
      break;
    case 4:
      Toast.makeText( activity, 
                      new StringBuilder(String.valueOf(activity.getString(R.string.save_file))).append(activity.fileName).append(activity.getString(R.string.error)).toString(),
                      Toast.LENGTH_SHORT ).show();
      break;
    case 5:
      Toast.makeText( activity, 
                      new StringBuilder(String.valueOf(activity.fileName)).append(activity.getString(R.string.save_file)).append(activity.getString(R.string.server_space)).toString(),
                      Toast.LENGTH_SHORT ).show();
      break;
    default:
      break;
    }
    super.handleMessage( msg );
  }
}
