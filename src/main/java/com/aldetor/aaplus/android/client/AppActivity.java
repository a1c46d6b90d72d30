/*
 * Answers a request with the installed package file's SHA-256 as upper-case hex and its byte
 * length, put back into the incoming intent with ResCode 0 on success, 1 when the file cannot be
 * read, and 2 when hashing throws.
 */
package com.aldetor.aaplus.android.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.aldetor.app.security.StringUtility;

/**
 * 설치된 App 파일의 SHA-256 해시(ResData)와 길이(ResLen)를 돌려준다.
 */
public class AppActivity extends Activity
{
	String logTag = "\t\tAAPLUS : AppActivity";

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		int rc = 0;
		Intent intent = getIntent();

		String packageName = intent.getStringExtra("PackageName");
		Log.i(logTag, "PackageName : " + packageName);

		String path = AppUtility.getAppPathString(packageName);
		// The file is read only when the path starts with "package:", whose 8 characters
		// substring(8) strips; any other answer leaves contents null.
		byte[] contents = path.startsWith("package:") ? AppUtility.readFileBytes(path.substring(8, path.length())) : null;
		if (contents == null) {
			rc = 1;
			intent.putExtra("ResData", "App 파일을 찾을 수 없습니다. [" + packageName + "] " + path);
		} else {
			try {
				StringUtility.init();
				intent.putExtra("ResData", StringUtility.hashBin2Str(2, contents));
				intent.putExtra("ResLen", contents.length);
			} catch (Exception e) {
				rc = 2;
				intent.putExtra("ResData", "App 파일 Hash 구하기에 실패하였습니다.[" + e.toString() + "]");
			}
		}
		intent.putExtra("ResCode", rc);
		this.setResult(rc, intent);
		finish();
	}
}
