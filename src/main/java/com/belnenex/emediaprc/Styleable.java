package com.belnenex.emediaprc;

/**
 * Styleable contains values of each resource IDs are defined by 
 * generated source code.
 * 
 */

public final class Styleable {
	/**
	 * Each array lists the attribute IDs of one custom view; the index constants after it give
	 * each attribute's position in that array.
	 */
	public static final int[] FixedLayout = { 0x7F010001 };
	public static final int FixedLayout_layout_percent = 0;
	public static final int[] HighlightView = { 0x7F010002 };
	public static final int HighlightView_button = 0;
	/**
	 * The index constants must follow the array order, so Panel_linearFlying = 2 selects the third
	 * ID.
	 */
	public static final int[] Panel = { 0x7F010007, 0x7F010008, 0x7F010009,
			0x7F01000A, 0x7F01000B };
	public static final int Panel_animationDuration = 0;
	public static final int Panel_position = 1;
	public static final int Panel_linearFlying = 2;
	public static final int Panel_openedHandle = 3;
	public static final int Panel_closedHandle = 4;
	public static final int[] RemoteButton = { 0x7F010000 };
	public static final int RemoteButton_key_code = 0;
	public static final int[] SmoothButton = { 0x7F01000C, 0x7F01000D,
			0x7F01000E, 0x7F01000F };
	public static final int SmoothButton_transitionDrawable = 0;
	public static final int SmoothButton_transitionDrawableLength = 1;
	public static final int SmoothButton_transitionTextColorUp = 2;
	public static final int SmoothButton_transitionTextColorDown = 3;
	public static final int[] SoftDpad = { 0x7F010003, 0x7F010004, 0x7F010005 };
	public static final int SoftDpad_radius_percent = 0;
	public static final int SoftDpad_radius_percent_ok = 1;
	public static final int SoftDpad_radius_percent_ignore_touch = 2;
	public static final int[] WifiEncryptionState = { 0x7F010006 };
	public static final int WifiEncryptionState_state_encrypted = 0;
}
