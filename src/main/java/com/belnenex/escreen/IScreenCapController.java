/*
 * Control contract for the screen capture service: start, stop, running state and quality.
 */
package com.belnenex.escreen;

import android.os.IInterface;

public interface IScreenCapController extends IInterface{
	public void setQuality(int quality);
	public boolean isRunning();
	public void startCapture();
	public void stopCapture();
	public int getQuality();
}
