/*
 * Looks for signs of a rooted device by testing three fixed su locations and, on request, by
 * listing installed packages through the shell to find the lagfix package.
 */
package com.aldetor.aaplus.android.client;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * su 바이너리 또는 lagfix 패키지 존재 여부로 루팅 상태를 확인한다.
 */
public class RootChecker {
	public static final String noPath = "";
	public static final String SU_PATH_BIN = "/system/bin/su";
	public static final String SU_PATH_XBIN = "/system/xbin/su";
	public static final String SU_PATH_SUPERUSER = "/data/data/com.noshufou.android.su";
	
	public static String[] SU_PATHS = {SU_PATH_BIN, SU_PATH_XBIN, SU_PATH_SUPERUSER};

	private static File[] toFiles(String[] paths) 
	{
	    File[] output = new File[paths.length];
	    for (int i=0;i<paths.length;i++) output[i]=new File(paths[i]);
	    return output;
	}

	/**
	 * Stops at the first existing file and skips null entries. An empty array gives false.
	 */
	private static boolean anyFileExists(File... files)
	{
	    boolean ret = false;
	    for (File file : files)
	    {
	        ret =  (file!=null && file.exists()) ;
	        if (ret) break;
	    }
	    return ret;
	}
	
	/**
	 * 루팅 상태 확인<br>
	 * 0: 정상, 1: su 발견, 2: lagfix 발견
	 */
	public static int checkRootStatus(boolean checkSu, boolean checkLagfix){
		// The su test runs first, so a device with both signs reports 1 and the slower shell check
		// is skipped.
		if(checkSu){
			if(anyFileExists(toFiles(SU_PATHS))) return 1;
		}
	  
		if(checkLagfix){
			String resp = execShellCommand("pm list package com.tegrak.lagfix");
			// This is a case-insensitive substring test on the first output line only.
			if(resp.toLowerCase().indexOf("com.tegrak.lagfix") > -1)  return 2;
		}
		
		return 0;
	}

	
	/*
	 * 쉘 명령 실행 (출력 첫 줄을 반환한다.)
	 */
	public static String execShellCommand(String targetCmd) {
		String[] commands = {"sh", "-c", targetCmd};
		Process process = null;
		BufferedReader br;

		String nextLine;
		
		try {			
			process = Runtime.getRuntime().exec(commands);
			try {
				// Output is read after a fixed pause of about one second. The finally block
				// destroys the process on every path, including after an exception.
				Thread.sleep(1021);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			br = new BufferedReader(new InputStreamReader(process
					.getInputStream()));

			StringBuffer sb = new StringBuffer();
			
			
			if ((nextLine = br.readLine()) != null) {
				sb.append(nextLine);
			}

			br.close();

			process.waitFor();

			return sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("AAPLUS::CheckInitRooting", "IOException=" + e.toString());
			return "";
		} catch (InterruptedException e) {
			e.printStackTrace();
			Log.e("AAPLUS::CheckInitRooting", "InterruptedException=" + e.toString());
			return "";
		} finally {
			if (process != null) process.destroy();
		}
	}
}
