/*
 * Singleton that replaces the default uncaught-exception handler once init has run. When a crash
 * comes, it starts a toast thread and an intent to RemoteServer carrying the app name, version,
 * package, device details and stack trace. It then sleeps 3 seconds and kills the process.
 */
package com.belnenex.remotedebug;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance;  
    Context context;
    private String apkName;
    private String mainPackage;
    private String versionCode;
    
    private Thread.UncaughtExceptionHandler defaultHandler; 
    
    private CrashHandler(){
    	
    }  
    /**
     * Reads the version of mainPackage, not of the context's own package, and gives 0 when that
     * package is not installed.
     */
    private int getVersionCode(Context context){
        int version = 0;  
        try {  
             PackageManager pm = context.getPackageManager();  
             PackageInfo info = pm.getPackageInfo(mainPackage,0);  
             version = info.versionCode;  
        } catch (PackageManager.NameNotFoundException e) {  
            e.printStackTrace();  
        }  
        return version;  
    }
    /**
     * Created lazily on the first call; later calls return the same object.
     */
    public static CrashHandler getInstance() {  
        if (instance == null)  
            instance = new CrashHandler();  
        return instance;  
    }  
    /**
     * Returns true in every case, so uncaughtException always takes the sleep-and-kill branch.
     */
    private boolean handleException(Throwable ex) {   
        if (ex == null) {  
            return true;  
        }  
        new ToastThread(this).start();
        Intent intent = new Intent(context,RemoteServer.class);
        intent.putExtra("apk_name", apkName);
        intent.putExtra("version_code", versionCode);
        intent.putExtra("main_package",mainPackage);
        intent.putExtra("device_msg", DeviceInfo.getDeviceDetails(context));
        intent.putExtra("stack_trace", DeviceInfo.getStackTrace(ex));
        context.startService(intent);
        return true;  
    }  
    /**
     * Must run before any crash, since handleException uses the context and names stored here.
     */
    public void init(Context context,String apkName,String mainPackage) {  
        this.context=context;
        this.apkName = apkName;
        this.mainPackage = mainPackage;
        // mainPackage is assigned above this line because getVersionCode reads it.
        this.versionCode = getVersionCode(context)+"";
        // The previous default handler is saved before this one replaces it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();  
        Thread.setDefaultUncaughtExceptionHandler(this);  
    }  
    @Override  
    public final void uncaughtException(Thread thread, Throwable ex) {  
        if (!handleException(ex) && defaultHandler != null) {  
            defaultHandler.uncaughtException(thread, ex);  
        } else { 
            try {  
                // The 3-second pause gives the toast thread and the started service time to run
                // before the process is killed.
                Thread.sleep(3000);  
            } catch (InterruptedException e) {   
            }  
            android.os.Process.killProcess(android.os.Process.myPid());  
            System.exit(10);   
        }  
    }  	
}
