/*
 * Orders access point maps by "level", strongest first. For example, levels -40 and -70 give
 * -70-(-40)=-30, so the -40 entry sorts first.
 */
package com.belnenex.emediaprc;

import java.util.Comparator;
import java.util.HashMap;

class SignalComparator implements Comparator {
  final AutoConnectWifiActivity activity;
  SignalComparator(AutoConnectWifiActivity activity) {
    this.activity = activity;
  }

  // Sorts by descending signal level
  @Override
  public int compare(Object first, Object second) {
    return (Integer) ((HashMap) second).get("level") - (Integer) ((HashMap) first).get("level");
  }
}
