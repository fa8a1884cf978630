/*
 * Touch and animation phases that the panel listeners move a panel between.
 */
package com.belnenex.emediaprc.tvremote;

enum PanelState {
    ABOUT_TO_ANIMATE,
    ANIMATING,
    READY,
    TRACKING,
    FLYING
}
