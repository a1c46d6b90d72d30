/*
 * Runs one device-registration round trip as an Activity that is started for a result. onCreate
 * hands the work to a background thread, where requestDevice builds a device-ID request with
 * RequestProcess, wraps it with MakeMessage using the server public key that RequestProcess holds,
 * posts it to "/device/regist" through HttpPostClient and parses the reply. Each step returns a
 * code, and the first nonzero one is put into the launching Intent as ResCode and ResData, passed
 * to setResult, and the activity finishes. On server success the payload is checked with
 * verifyDeviceID and returned Base64-encoded.
 */
package com.aldetor.aaplus.android.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.aldetor.app.security.StringUtility;
import com.aldetor.app.security.aaplus.message.MakeMessage;
import com.aldetor.app.security.aaplus.message.RequestProcess;

/**
 *  <pre>
 *  Android 전용.
 *  
 *  // DeviceID 인증을 요청한다.
 *  Intent intent = new Intent(this, DeviceActivity.class);
 *  intent.putExtra("ApplicationID", strApplicationID);
 *  startActivityForResult(intent, 0); // 0 : check DeviceID
 *  
 *  // DeviceID 인증 결과를 처리한다.
 *  if(requestCode == 0)  // DeviceID 인증 결과
 *  {
 *  	int resCode = data.getIntExtra("ResCode", -1);
 *      String resData = data.getStringExtra("ResData");
 *      if(resCode == 0)
 *      	textView1.setText("resData.length() = " + resData.length());
 *      else
 *       	textView1.setText("eres code [" + resCode + "] msg [" + resData + "]");
 *  }
 *  
 *  </pre>
 */
public class DeviceActivity extends Activity {
	
	String tag = "\t\tAAPLUS : DeviceActivity";
	
	Intent intent = null;

	/**
	 * No layout is set; the activity only runs requestDevice and reports its outcome through
	 * setResult.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 서버 요청은 메인 스레드 밖에서 한다.
		new Thread(new Runnable() { public void run() { requestDevice(); } }).start();
	}

	/**
	 * The launching Intent is reused as the result Intent, so the caller's ApplicationID and
	 * UserInfo extras come back alongside ResCode and ResData.
	 */
	void requestDevice() {

		int resCode = 0;
		intent = getIntent();
		
		String applicationID = intent.getStringExtra("ApplicationID");
		Log.i(tag, "ApplicationID : " + applicationID);

		// 사용자 정보 조회하여 DeviceUserInfo 구성하여 전달 부분.
		String deviceUserInfo = intent.getStringExtra("UserInfo");
		Log.i(tag, "DeviceUserInfo : " + deviceUserInfo);

		String deviceType = "Android";
		Log.i(tag, "DeviceType : " + deviceType);
		String deviceVersion = Build.VERSION.RELEASE;
		Log.i(tag, "DeviceVersion : " + deviceVersion);
		String deviceUniqueInfo = "0000000000";
		Log.i(tag, "DeviceUniqueInfo : " + deviceUniqueInfo);


		RequestProcess req = new RequestProcess(deviceType, deviceVersion, deviceUniqueInfo, deviceUserInfo);
		resCode = req.makeDeviceIDMsg(applicationID);
		// A nonzero code here doubles as the Activity result code, and ResData carries the
		// matching getErrorDesc text.
		if(resCode != 0)
		{
			intent.putExtra("ResCode", resCode);
			intent.putExtra("ResData", req.getErrorDesc());
			setResult(resCode, intent);
			finish();
			return;
		}

		byte[] requestMsg = req.getRequestMessage();

		Log.i(tag, "DeviceRegistMsg : " + StringUtility.bin2str(requestMsg));
		MakeMessage msg = new MakeMessage();
		Log.i(tag, "ServerPublicKey : " + StringUtility.bin2str(req.getServerPublicKey()));
		// init takes the key that req holds after makeDeviceIDMsg, and it runs before
		// makeRequestData wraps the request.
		resCode = msg.init(req.getServerPublicKey());
		Log.i(tag, "mgs.init : ResutlCode[" + resCode + "] " + "ErrorMsg[" + msg.getErrorDesc() + "]");
		if(resCode != 0)
		{
			intent.putExtra("ResCode", resCode);
			intent.putExtra("ResData", msg.getErrorDesc());
			setResult(resCode, intent);
			finish();
			return;
		}

		resCode = msg.makeRequestData(requestMsg);
		Log.i(tag, "msg.makeRequestData : ResutlCode[" + resCode + "] " + "ErrorMsg[" + msg.getErrorDesc() + "]");
		if(resCode != 0)
		{
			intent.putExtra("ResCode", resCode);
			intent.putExtra("ResData", msg.getErrorDesc());
			setResult(resCode, intent);
			finish();
			return;
		}

		byte[] reqData = msg.getRequestData();

		Log.i(tag, "RequestData : " + StringUtility.bin2str(reqData));

		HttpPostClient client = new HttpPostClient();
		String apiName = "/device/regist";
		byte[] resData = client.sendData(apiName, reqData);

		Log.i(tag, "ResponseData : " + StringUtility.bin2str(resData));

		resCode = msg.parseResponseData(resData);
		Log.i(tag, "msg.parseResponseData : ResutlCode[" + resCode + "] " + "ErrorMsg[" + msg.getErrorDesc() + "]");
		if(resCode != 0)
		{
			intent.putExtra("ResCode", resCode);
			intent.putExtra("ResData", msg.getErrorDesc());
			setResult(resCode, intent);
			finish();
			return;
		}

		Log.i(tag, "Server Response : ResCode[" + msg.getResCode() + "] " + "ResData[" + StringUtility.bin2str(msg.getResData()) + "]");
		// A server code of 0 is the only case that is checked with verifyDeviceID; a nonzero
		// server code skips verification and is passed back as-is.
		if(msg.getResCode() == 0)
		{
			resCode = req.verifyDeviceID(msg.getResData());
			if(resCode != 0)
			{
				intent.putExtra("ResCode", resCode);
				intent.putExtra("ResData", req.getErrorDesc());
				setResult(resCode, intent);
				finish();
				return;
			}
		}
		// ResCode carries the server's code, while setResult below uses the local resCode, which
		// is 0 once every check above has passed. For example, a server code of 5 gives ResCode 5
		// but result code 0.
		intent.putExtra("ResCode", msg.getResCode());

		// A success payload is binary, so it is Base64-encoded; an error payload is turned into a
		// String with the platform default charset.
		if(msg.getResCode() == 0)
			intent.putExtra("ResData", StringUtility.encodeB64(msg.getResData()));
		else
			intent.putExtra("ResData", new String(msg.getResData()));

		setResult(resCode, intent);
		finish();
	}
}
