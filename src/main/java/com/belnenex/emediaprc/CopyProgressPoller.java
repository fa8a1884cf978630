/*
 * Background loop that polls CopyFileActivity for copy status every 500 ms until activity.finished
 * is set, and drives the UI through progressHandler. A reply counts only if it contains
 * "getCopyProgress". Split on CRLF, its elements 1, 2 and 3 give the file name, the percentage and
 * a status code. Three polls in a row with status E, SD or T send code 4, 5 or 3 and finish the
 * activity; any other status resets that counter.
 */
package com.belnenex.emediaprc;

class CopyProgressPoller implements Runnable {
  final CopyFileActivity activity;
  
  CopyProgressPoller(CopyFileActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void run() 
  {
    int preProcess = 0;
    int uploadTimes = 0;  // 上传失败的累计次数
    int needMoreSpace = 0;  // 空间不足的累计次数
    int doneTimes = 0;
    try {
      // Waits one second before the first poll.
      Thread.sleep( 1000 );
    } catch (InterruptedException e) {
    }
    while(!activity.finished)
    {
      try 
      {
        Thread.sleep( 500 );
        activity.statusText = activity.queryCopyPosition();
        if(activity.statusText.contains("getCopyProgress"))
        {
          String result = activity.statusText.substring(activity.statusText.indexOf("getCopyProgress"));
          String[] message = activity.statusText.split( "\r\n" );
          // A reply with too few lines or a non-numeric percentage throws here. The empty catch
          // below swallows it, so that poll is skipped.
          activity.progress = Integer.valueOf(message[2]);
          if ( activity.isSingleFile ) {
            if (preProcess < activity.progress) {
              activity.progressHandler.sendEmptyMessage(1);
            } else {
              preProcess = activity.progress;
            }
          } else {
            // For multi-file copies, message[1] is compared with the name on screen. A different
            // name replaces fileName and sends code 2, so the name view is refreshed too. An empty
            // fileName is never replaced.
            if (activity.fileName.equals(message[1])) {
              if (preProcess < activity.progress) {
                activity.progressHandler.sendEmptyMessage(1);
              } else {
                preProcess = activity.progress;
              }
            } else if (!activity.fileName.equals(message[1]) && !activity.fileName.equals("")) {
              // Another file is being copied: update the file name and send the message.
              activity.fileName = message[1];
              if (preProcess < activity.progress) {
                activity.progressHandler.sendEmptyMessage(2);
              } else {
                preProcess = activity.progress;
              }
            }
          }
          
          // For example, replies E, E, E in a row send code 4 and finish. E, T, E leaves
          // uploadTimes at 1, because the T reset it.
          if (message[3].equals("E")) {       //上传失败
            uploadTimes++;
            if (uploadTimes >= 3) {
              activity.progressHandler.sendEmptyMessage(4);
              activity.finish();
            }
          } else {
            uploadTimes = 0;
          }
          
          if (message[3].equals("SD")) {     // Not enough storage space
            needMoreSpace++;
            if (needMoreSpace >= 3) {
              activity.progressHandler.sendEmptyMessage(5);
              activity.finish();
            }
          } else {
            needMoreSpace = 0;
          }
          
          if (message[3].equals("T")) {
            doneTimes++;
            if (doneTimes >= 3) {
              activity.progressHandler.sendEmptyMessage(3);
              activity.finish();
            }
          } else {
            doneTimes = 0;
          }
        }
      } catch (Exception e) {
        
      }
    }
  }
}
