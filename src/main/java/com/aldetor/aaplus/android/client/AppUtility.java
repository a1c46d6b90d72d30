/*
 * Static helpers that get an app's install path from the native layer or the pm tool, run shell
 * commands keeping only the first output line, read files into memory, call the commons-codec
 * Base64 coder by reflection, and match a path-derived SHA1 fragment against a server suffix. Only
 * runPmPath and runPmPathSlow also pass their result to the native side through setClientRes.
 * Failures are swallowed and come back as an empty string, zero, null or false instead of an
 * exception.
 */
package com.aldetor.aaplus.android.client;

import android.util.Log;

import com.hoonsolution.hsjpki.toolkit.HSJUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppUtility {
	public static String logTag = "AAPLUS_LOG Utility ";
	
	/**
	 * Native Code에 대상 App 의 경로를 요청한다.
	 * 응답이 없으면 "NULL PATH" 를 반환한다.
	 * @param packageName 패키지명
	 */
	public static String getAppPathString(String packageName) {
		// The native bytes are decoded with the platform default charset. A null reply becomes the
		// literal "NULL PATH", so callers never get null but must not treat that text as a path.
		byte[] returnData = NDK.getInstance().getAppPath(packageName);
		if(returnData==null) return "NULL PATH";
		return new String(returnData);
	}	
	
	/**
	 * pm path 명령어 실행 후 출력 첫 줄을 NDK 에 전달하고 반환한다.
	 * @param targetPkg package name
	 */
	public static String runPmPath(String targetPkg) {
		String[] commands = {"pm", "path", targetPkg};
		Process process = null;
		BufferedReader br;

		String nextLine;


		try {
			// Runs pm without a shell, so the package name stays one argument. The pause comes
			// before reading, and readLine still blocks until a line or end of stream arrives.
			process = Runtime.getRuntime().exec(commands);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			br = new BufferedReader(new InputStreamReader(process
					.getInputStream()), 1024);

			StringBuffer sb = new StringBuffer();


			// Only the first output line is kept. No output yields an empty string.
			if ((nextLine = br.readLine()) != null) {
				sb.append(nextLine);
			}

			br.close();

			String result = sb.toString();
			// The native side gets exactly the returned string, empty or not; on an exception this
			// call is skipped and "" is returned.
			NDK.getInstance().setClientRes(result);
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(logTag, "Utility:IOException=" + e.toString());
			return "";
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(logTag, "Utility:Exception=" + e.toString());
			return "";
		}
	}
	
	/**
	 * pm path 명령어 실행 (약간 느리게 delay를 둔다.) 후 출력 첫 줄을 NDK 에 전달하고 반환한다.
	 * @param targetPkg package name
	 */
	public static String runPmPathSlow(String targetPkg) {
		// Same as runPmPath except for the 400 ms pause.
		String[] commands = {"pm", "path", targetPkg};
		Process process = null;
		BufferedReader br;

		String nextLine;


		try {
			process = Runtime.getRuntime().exec(commands);
			try {
				Thread.sleep(400);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			br = new BufferedReader(new InputStreamReader(process
					.getInputStream()), 1024);

			StringBuffer sb = new StringBuffer();


			if ((nextLine = br.readLine()) != null) {
				sb.append(nextLine);
			}

			br.close();

			String result = sb.toString();
			NDK.getInstance().setClientRes(result);
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(logTag, "Utility:IOException=" + e.toString());
			return "";
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(logTag, "Utility:Exception=" + e.toString());
			return "";
		}
	}
	
	/*
	 * 쉘 명령 실행 (출력 첫 줄을 반환한다.)
	 */
	public static String runShellCommand(String targetCmd) {
		// The text goes through sh -c, so pipes and quoting in targetCmd are interpreted by the
		// shell.
		String[] commands = {"sh", "-c", targetCmd};
		Process process = null;
		BufferedReader br;

		String nextLine;


		try {
			process = Runtime.getRuntime().exec(commands);
			try {
				Thread.sleep(200);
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
			Log.e("AAPLUS:Utility", "IOException=" + e.toString());
			return "";
		} catch (InterruptedException e) {
			e.printStackTrace();
			Log.e("AAPLUS:Utility", "InterruptedException=" + e.toString());
			return "";
		}
	}
	

	/**
	 * 파일길이를 구한다. (java method)
	 * @param targetFileFull 파일 full path
	 */
	public static long getFileLength(String targetFileFull) {
		File theFile = null;

		try {
			theFile = new File(targetFileFull);
			// File.length gives 0 for a missing file, so 0 doesn't tell a missing file from an
			// empty one.
			long length = theFile.length();

			return length;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("AAPLUS:Utility", "Exception:" + e.toString());
			return 0;
		}
	}

	/**
	 * 파일을 읽어서 byte[] 변수에 읽어들인다. (java meothd)
	 * @param targetFileFull 파일 full path
	 */
	public static byte[] readFileBytes(String targetFileFull) {
		File theFile = null;

		InputStream is = null;
		byte[] bytes = null;
		try {
			theFile = new File(targetFileFull);

			long length = theFile.length();

			is = new BufferedInputStream(new FileInputStream(theFile));

			// The array is sized from the length taken earlier and filled by a single read call.
			// On an exception the method returns null if the failure came before this allocation,
			// otherwise the allocated array.
			bytes = new byte[(int) length];

			is.read(bytes);

			if (is != null) {
				is.close();
				is = null;
			}

			return bytes;
		} catch (Exception e) {
			return bytes;
		}
	}
	
	/**
	 * Base64 encode를 수행한다. (java meothd)
	 */
	public static byte[] encodeBase64(byte[] bin) {
		Class<?>        c_base64;
		java.lang.reflect.Method    m_encode;
		byte[] retval = null;
		
		try {
			// The codec class is looked up at run time; if the class or method is absent the trace
			// is printed and null returned. The class object passed as receiver is ignored because
			// the method is static.
			c_base64 = Class.forName("org.apache.commons.codec.binary.Base64");
			m_encode = c_base64.getMethod("encodeBase64", byte[].class);
			retval = (byte[]) m_encode.invoke(c_base64, bin);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}
	
	/**
	 * Base64 decode를 수행한다. (java meothd)
	 */
	public static byte[] decodeBase64(byte[] bin) {
		Class<?>        c_base64;
		java.lang.reflect.Method    m_encode;
		byte[] retval = null;
		
		try {
			c_base64 = Class.forName("org.apache.commons.codec.binary.Base64");
			m_encode = c_base64.getMethod("decodeBase64", byte[].class);
			retval = (byte[]) m_encode.invoke(c_base64, bin);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}
	
	
	/**
	 * App 경로 문자열의 SHA1 해쉬 일부가 서버로부터 받은 HashPart 로 끝나는지 확인한다.
	 * @param fullpath	App 의 full path
	 * @param hashpart 서버로부터 받은 HashPart
	 */
	public static boolean verifyAppHash(String fullpath, String hashpart) {
		String t_path = fullpath.toLowerCase();

		// The test uses the lower-cased path, so a path ending in ".TestApp" also passes without
		// hashing.
		if (t_path.endsWith(".testapp")) {
			return true;
		} else if (hashpart == null) {
			return false;
		} else if (t_path == null) {
			return false;
		}

		byte[] iHash = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(t_path.getBytes());
			iHash = md.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		byte[] oHash = new byte[10];
		int ptr = 0;
		// Because i rises, the digest bytes land in the order 1, 2, 3, 6, 7, 9, 9, 10, 14, 15.
		// Index 9 matches two checks and is copied twice, which fills all 10 slots. oHash starts
		// at zero, so += acts as a plain copy.
		for (int i = 0; i < 20; i++) {
			if (i == 6) {
				oHash[ptr++] += iHash[i];
			}
			if (i == 9) {
				oHash[ptr++] += iHash[i];
			}
			if (i == 10) {
				oHash[ptr++] += iHash[i];
			}
			if (i == 2) {
				oHash[ptr++] += iHash[i];
			}
			if (i == 1) {
				oHash[ptr++] += iHash[i];
			}
			if (i == 15) {
				oHash[ptr++] += iHash[i];
			}
			if (i == 3) {
				oHash[ptr++] += iHash[i];
			}
			if (i == 7) {
				oHash[ptr++] += iHash[i];
			}
			if (i == 9) {
				oHash[ptr++] += iHash[i];
			}
			if (i == 14) {
				oHash[ptr++] += iHash[i];
			}
		}

		String md5_hash = null;
		try {
			// The 10 bytes become text through HSJUtil.bin2str and are upper-cased before the
			// suffix test, so a hashpart containing lower-case letters never matches.
			md5_hash = HSJUtil.bin2str(oHash);
			md5_hash = md5_hash.toUpperCase();
		} catch (Exception ue) {
			ue.printStackTrace();
		}

		if (md5_hash.endsWith(hashpart)) {
			return true;
		} else {
			return false;
		}
	}	
	
	/**
	 * Drops any directory part up to the last slash, then the last extension. "/data/app/foo.apk"
	 * gives "foo", "a.b.c" gives "a.b", and null gives "".
	 */
	public static String getBaseFileName(String filename)
	{
		if (filename == null) return "";
		String ret = filename;
		
		int NamePos = ret.lastIndexOf("/"); 
		if (NamePos > -1)
		{
		    /*
             * 경로가 존재하는 경우
             */
            ret = ret.substring(NamePos+1);
        }
		
		/*
		 * 확장자 제거
		 */
	    int p = ret.lastIndexOf("."); 
        if (p > -1)
        {
            ret = ret.substring(0,p);
        }
    
        return ret;
	}
}
