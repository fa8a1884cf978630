/*
 * Installs CrashHandler when the application is created, so later uncaught exceptions are
 * reported.
 */
package com.belnenex.remotedebug;

import android.app.Application;

public class DebugApplication extends Application{
	
	public DebugApplication() {
	
	}
	@Override
	public void onCreate() {
		super.onCreate();
		CrashHandler handler = CrashHandler.getInstance();
		handler.init(this.getApplicationContext(),"EMedia","com.belnenex.emediaprc");
	}
}
