/*
 * Dialog button handler that cancels its dialog, closing the password prompt from
 * WifiItemClickListener without connecting.
 */
package com.belnenex.emediaprc;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener {
  final WifiItemClickListener parent;
  
  CancelListener(WifiItemClickListener parent) {
    this.parent = parent;
  }
  
  @Override
  public void onClick(final DialogInterface dialog, int which) {
    dialog.cancel();
  }
}
