/*
 * Pairs each custom attribute array with index constants. Each array lists the R.attr ids of one
 * styled view. Each Name_attr constant is the position of that attribute in its array, used to
 * look up the attribute's value by position.
 */
package com.belnenex.emediaprc;

/**
 * Styleable contains values of each resource IDs are defined by 
 * generated source code.
 * 
 */

public final class Styleable {
	public static final int[] FixedLayout = { R.attr.layout_percent };
	public static final int FixedLayout_layout_percent = 0;
	public static final int[] HighlightView = { R.attr.button };
	public static final int HighlightView_button = 0;
	/**
	 * Indexes follow array order. For example, Panel_position is 1 because R.attr.position is the
	 * second entry.
	 */
	public static final int[] Panel = { R.attr.animationDuration, R.attr.position, R.attr.linearFlying,
			R.attr.openedHandle, R.attr.closedHandle };
	public static final int Panel_animationDuration = 0;
	public static final int Panel_position = 1;
	public static final int Panel_linearFlying = 2;
	public static final int Panel_openedHandle = 3;
	public static final int Panel_closedHandle = 4;
	public static final int[] RemoteButton = { R.attr.key_code };
	public static final int RemoteButton_key_code = 0;
	/**
	 * Changing the entries or order of an array means its constants must be renumbered to match.
	 */
	public static final int[] SmoothButton = { R.attr.transitionDrawable, R.attr.transitionDrawableLength,
			R.attr.transitionTextColorUp, R.attr.transitionTextColorDown };
	public static final int SmoothButton_transitionDrawable = 0;
	public static final int SmoothButton_transitionDrawableLength = 1;
	public static final int SmoothButton_transitionTextColorUp = 2;
	public static final int SmoothButton_transitionTextColorDown = 3;
	public static final int[] SoftDpad = { R.attr.radius_percent, R.attr.radius_percent_ok,
			R.attr.radius_percent_ignore_touch };
	public static final int SoftDpad_radius_percent = 0;
	public static final int SoftDpad_radius_percent_ok = 1;
	public static final int SoftDpad_radius_percent_ignore_touch = 2;
	public static final int[] WifiEncryptionState = { R.attr.state_encrypted };
	public static final int WifiEncryptionState_state_encrypted = 0;
}
