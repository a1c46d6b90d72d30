/*
 * Asks the server whether a token is valid for an application. On a worker thread it builds a
 * verify message, posts it to /server/verify_token, reports through the launching intent's ResCode
 * and ResData extras and finishes.
 */
package com.aldetor.aaplus.android.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.aldetor.app.security.StringUtility;
import com.aldetor.app.security.aaplus.message.RequestProcess;

public class VerifyActivity extends Activity
{
	String logTag = "\t\tAAPLUS : VerifyActivity";

	Intent intent = null;
	
	@Override
    public void onCreate(Bundle bundle)
    {
    	super.onCreate(bundle);
    	// 서버 요청은 메인 스레드 밖에서 한다.
    	new Thread(new Runnable() { public void run() { requestVerify(); } }).start();
    }

    void requestVerify()
    {
    	int rc = 0;
		intent = getIntent();
		
    	//수신파라미터
    	String app_id = intent.getStringExtra("ApplicationID");
    	Log.i(logTag,"ApplicationID : " + app_id);
    	String user_info = intent.getStringExtra("UserInfo");
    	Log.i(logTag,"DeviceUserInfo : " + user_info);
    	String token = intent.getStringExtra("Token");
    	// Only whether a token was supplied is logged, never its text.
    	Log.i(logTag,"Token : " + (token == null ? "null" : "****"));
    	
    	String device_type    = "Android";
    	Log.i(logTag,"DeviceType : " + device_type);
    	String device_version = android.os.Build.VERSION.RELEASE;
		Log.i(logTag,"DeviceVersion : " + device_version);
		String device_unique = "0000000000";
		Log.i(logTag,"DeviceUniqueInfo : " + device_unique);
    	

    	RequestProcess req = new RequestProcess(device_type, device_version, device_unique, user_info);	
    	
    		if ((rc=req.makeVerifyMsg(app_id, token)) != 0)
        	{
        		intent.putExtra("ResCode",rc);
        		intent.putExtra("ResData", req.getErrorDesc() );
        		this.setResult(rc, intent);
        		finish();
        		return;
        	}

		byte[] tokenReqMsg = req.getRequestMessage();
		Log.i(logTag,"VerfiyRequestMsg : " + StringUtility.bin2str(tokenReqMsg));

		// Both variables come from the same getRequestMessage call. The message is posted as is,
		// without the MakeMessage wrapping used in the token flow.
		byte[] reqData = req.getRequestMessage();
		Log.i(logTag,"RequestData : " +  StringUtility.bin2str(reqData));

		//Http Post
		HttpPostClient hpc = new HttpPostClient();
		byte[] resData = hpc.sendData("/server/verify_token", reqData);
		Log.i(logTag,"ResponseData : " +  StringUtility.bin2str(resData));
			
		//6. 결과메시지
		if(resData != null && resData.length == 20) {
			intent.putExtra("ResCode",0);
		}else {
			intent.putExtra("ResCode",1);
		}
		intent.putExtra("ResData", StringUtility.encodeB64(resData) );

		this.setResult(rc, intent);
		finish();
    }
}
