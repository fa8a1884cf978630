/*
 * Runnable that ScreenCapThread posts to the main looper after saving a capture; it shows the
 * saved file path as a short toast.
 */
package com.belnenex.escreen;

import android.widget.Toast;

class SavedImageToast implements Runnable{
	final ScreenCapThread thread;
	private final String message;
	SavedImageToast(ScreenCapThread thread,String message){
		this.thread = thread;
		this.message = message;
	}	
	@Override
	public void run() {
		Toast.makeText(thread.service.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}
	
}
