/*
 * Requests an authentication token for a calling app and checks that app's installed file against
 * it. On a worker thread it builds a token request, wraps it with the server public key and posts
 * it to /device/req_auth. It then parses the reply and, when the server answers 0, verifies it.
 * Last, it compares the file length and hash carried in the token with the real file. Every
 * outcome puts ResCode and ResData extras on the launching intent, sets the result and finishes.
 */
package com.aldetor.aaplus.android.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.aldetor.app.security.StringUtility;
import com.aldetor.app.security.aaplus.message.AuthToken;
import com.aldetor.app.security.aaplus.message.AuthTokenInfo;
import com.aldetor.app.security.aaplus.message.MakeMessage;
import com.aldetor.app.security.aaplus.message.RequestProcess;

public class TokenActivity extends Activity
{
	String logTag = "\t\tAAPLUS : TokenActivity";
	
	Intent intent = null;
	
	String packageName="";
	
	@Override
    public void onCreate(Bundle bundle)
    {
    	super.onCreate(bundle);
    	// 서버 요청은 메인 스레드 밖에서 한다.
    	new Thread(new Runnable() { public void run() { requestToken(); } }).start();
    }

    void requestToken()
    {
    	// Each exit reuses the incoming intent as the result, so the input extras travel back
    	// alongside ResCode and ResData.
    	int rc = 0;
		intent = getIntent();
		
    	//수신파라미터
    	packageName = intent.getStringExtra("PackageName");
    	Log.i(logTag,"PackageName : " + packageName);
    	String app_id = intent.getStringExtra("ApplicationID");
    	Log.i(logTag,"ApplicationID : " + app_id);
    	String user_info = intent.getStringExtra("UserInfo");
    	Log.i(logTag,"DeviceUserInfo : " + user_info);
    	String device_id  = intent.getStringExtra("DeviceID");
    	Log.i(logTag,"DeviceID : " + device_id);
   	
    	String device_type    = "Android";
    	Log.i(logTag,"DeviceType : " + device_type);
    	String device_version = android.os.Build.VERSION.RELEASE;
		Log.i(logTag,"DeviceVersion : " + device_version);		
		String device_unique = "0000000000";
		Log.i(logTag,"DeviceUniqueInfo : " + device_unique);
    	

    	RequestProcess req = new RequestProcess(device_type, device_version, device_unique, user_info);	

    	// For request and message failures, rc is both the ResCode extra and the activity result
    	// code. The later parse and file checks use fixed ResCode values with result code 1.
    	if ((rc=req.makeTokenMsg(app_id, device_id)) != 0)
    	{
    		intent.putExtra("ResCode",rc);
    		intent.putExtra("ResData", req.getErrorDesc() );
    		this.setResult(rc, intent);
    		finish();
    		return;
    	}
    	
		byte[] tokenReqMsg = req.getRequestMessage();
		Log.i(logTag,"TokenRequestMsg : " + StringUtility.bin2str(tokenReqMsg));

		MakeMessage msg = new MakeMessage();
		Log.i(logTag,"ServerPublicKey : " + StringUtility.bin2str(req.getServerPublicKey()));
		rc = msg.init(req.getServerPublicKey());
		Log.i(logTag,"mgs.init : ResutlCode["+rc+"] ErrorMsg["+msg.getErrorDesc()+"]");
		if (rc != 0)
		{
    		intent.putExtra("ResCode",rc);
    		intent.putExtra("ResData", msg.getErrorDesc() );
    		this.setResult(rc, intent);
    		finish();
    		return;
		}
		
		rc = msg.makeRequestData(tokenReqMsg);
		Log.i(logTag,"msg.makeRequestData : ResutlCode["+rc+"] ErrorMsg["+msg.getErrorDesc()+"]");
		if(rc != 0)
		{
    		intent.putExtra("ResCode",rc);
    		intent.putExtra("ResData", msg.getErrorDesc() );
    		this.setResult(rc, intent);
    		finish();
    		return;
		}
		
		byte[] reqData = msg.getRequestData();
		Log.i(logTag,"RequestData : " +  StringUtility.bin2str(reqData));
		
		
		//Http Post
		HttpPostClient hpc = new HttpPostClient();
		byte[] resData = hpc.sendData("/device/req_auth", reqData);
		Log.i(logTag,"ResponseData : " +  StringUtility.bin2str(resData));
			
		//6. 결과메시지
		rc = msg.parseResponseData(resData);
		Log.i(logTag,"msg.parseResponseData : ResutlCode["+rc+"] ErrorMsg["+msg.getErrorDesc()+"]");
		if (rc != 0) {
			intent.putExtra("ResCode",rc);
    		intent.putExtra("ResData", msg.getErrorDesc() );
    		this.setResult(rc, intent);
    		finish();
    		return;
		}
		
		
		Log.i(logTag,"Server Response : ResCode[" + msg.getResCode() + "]");
		
		// verifyToken runs only for server code 0. The token parse below runs for any code that
		// got past parseResponseData.
		if(msg.getResCode()==0)
		{
			rc = req.verifyToken(msg.getResData());
			if (rc != 0)
			{
	    		intent.putExtra("ResCode",rc);
	    		intent.putExtra("ResData", req.getErrorDesc() );
	    		this.setResult(rc, intent);
	    		finish();
	    		return;
			}

		}
		
		String appHash = null;
		String appLen = null;
		int    intAppLen = 0;
		try {
			AuthToken tk = new AuthToken();
			tk.fromASN1Object(msg.getResData());
			
			AuthTokenInfo info = tk.getAuthTokenInfo();
			appHash = info.getAPPHash();
			Log.i(logTag,"TOKEN-AppHash:"+appHash);
			
			appLen = info.getAPPLen(); 
			Log.i(logTag,"TOKEN-AppLength:"+appLen);
			// The length arrives as text. A non-numeric value throws here and is reported as
			// ResCode 2 together with the raw server reply.
			intAppLen = Integer.parseInt(appLen);
		} catch (Exception e1) {
			e1.printStackTrace();
			intent.putExtra("ResCode",2);
			intent.putExtra("ResData", "token parsing error:" + "\n서버메시지:" + new String(msg.getResData()));
			this.setResult(1, intent);
			finish();
			return;
		}
		
		//8. 검증
		try{
			String path =  AppUtility.getAppPathString(packageName);
			// The first 8 characters are dropped, so the native string must carry an 8-character
			// prefix before the path. A shorter string throws and ends as ResCode 4.
			String realPath  = path.substring(8, path.length());
			Log.i(logTag,"AppFullName : " + realPath);
			byte[] contents = AppUtility.readFileBytes(realPath);			
			String calcHash = "";
			int fLength = contents.length;
			// The cheap length test comes before hashing. Both this and a hash mismatch report
			// ResCode 3 with the token value and the actual value.
			if(fLength!=intAppLen) {
				intent.putExtra("ResCode",3);
				intent.putExtra("ResData", "길이값이 다릅니다. TOKEN=" + intAppLen + ",실제:" + fLength);
				this.setResult(1, intent);
				finish();
				return;
			}
			
			try {
				StringUtility.init();
				// equals is an exact, case-sensitive match, so the token's hash text must be in
				// the same form that hashBin2Str(2, ...) produces.
				calcHash = StringUtility.hashBin2Str(2, contents);
				Log.d(logTag, "HASH:"+calcHash);
			} catch (Exception e) {
				e.printStackTrace();
				Log.d(logTag, e.toString());
				intent.putExtra("ResCode",3);
				intent.putExtra("ResData", "App 파일 Hash 구하기에 실패하였습니다.[" + e.toString() + "]");
				this.setResult(1, intent);
				finish();
				return;
			}				
			if(!calcHash.equals(appHash)) {
				//실패
				intent.putExtra("ResCode",3);
				intent.putExtra("ResData", "해쉬값이 다릅니다. TOKEN=" + appHash + ",실제:" + calcHash);
				this.setResult(1, intent);
				finish();
				return;
			}
			 
		}catch(Exception e)
		{
			e.printStackTrace();
			intent.putExtra("ResCode",4);
			intent.putExtra("ResData", "verify hash error:" + e.toString() );
			this.setResult(1, intent);
			finish();
			return;
		}
		
		

		
		// rc is 0 here, since every non-zero result has already returned. Server code 0 sends the
		// token Base64-encoded, and any other code sends the reply bytes as text. Both nonces are
		// added Base64-encoded in either case.
		intent.putExtra("ResCode",msg.getResCode());

		if(msg.getResCode()==0)
		{
			intent.putExtra("ResData", StringUtility.encodeB64(msg.getResData()));
		}
		else
		{
			intent.putExtra("ResData", new String(msg.getResData()) );
		}
		
		intent.putExtra("ClientNonceB64",StringUtility.encodeB64(req.getClientNonce()));
		intent.putExtra("EncClientNonceB64",StringUtility.encodeB64(req.getEncClientNonce()));
		
		this.setResult(rc, intent);
		finish();		
    }
}
