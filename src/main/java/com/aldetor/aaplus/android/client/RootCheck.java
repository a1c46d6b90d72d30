/*
 * A constructor call stores the application context in a static field and starts a thread. That
 * thread prepares the app hash and hands it to the native layer prefixed by the files directory
 * path. Each construction overwrites the shared context.
 */
package com.aldetor.aaplus.android.client;

import android.content.Context;
import android.util.Log;

public class RootCheck {
	public static String logTag = "AAPLUS_LOG CheckRooting ";
	public static Context appContext = null;
	public static String emptySeed = "";
	
	public static boolean hashInitialized = false;
	public static boolean rootChecked = false;
	public static boolean threadStarted = false;
	
	
	public RootCheck(Context context)
	{
		appContext = context.getApplicationContext();
		RootCheckThread rct = new RootCheckThread();
		rct.start();
		
	}
	
	public static class RootCheckThread extends Thread{
		@Override
		public void run()
		{
	
			//필수 초기화.
			TrustAppClient.initAppHash(appContext);
			
			String m_dataDir = "";
			
			try
			{
				String publicDir = appContext.getFilesDir().getAbsolutePath();
				m_dataDir = publicDir;
		    }
		    catch(Exception ex)
		    {
		    	//발생시 리턴
		    	Log.e(logTag, "m_context.getFilesDir().getAbsolutePath() exception:" + ex.toString());
		    	// If the files directory can't be read the thread ends here and hashInitialized
		    	// stays false.
		    	return;
		    }
		    
		    NDK ndk = NDK.getInstance();
		    Log.d(logTag, "ndk.initHash before:"+m_dataDir);

		    // The directory path and hash are joined with no separator. hashInitialized is set
		    // only after this call returns.
		    ndk.initHash(m_dataDir+TrustAppClient.getAppHash());
		    Log.d(logTag, "ndk.initHash after");
		    hashInitialized = true;
		}
	}
}
