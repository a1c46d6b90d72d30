package com.aldetor.aaplus.toolkit;

import android.content.Context;
import android.util.Log;

import com.hoonsolution.hsjpki.toolkit.HSJUtil;
import com.aldetor.aaplus.android.client.HttpTrustClient;
import com.aldetor.aaplus.android.client.RootCheck;
import com.aldetor.aaplus.android.client.TrustAppClient;
import com.aldetor.app.security.FilterE2ECrypto;

import java.util.Timer;
import java.util.TimerTask;

/**
 * <pre>
 * AAPlus Android Toolkit
 * 
 * jar를 외부에서 호출시에는 AAPToolkit 클래스를 통해 모듈을 사용할 수 있도록 해야 한다.
 * </pre>
 */
public class AAPToolkit {

	/** 처리 완료 callback. 1분 후 실행되도록 배치 한다.(callbackEnabled로 실행되거나 안 될 수 있다.) */
	public static interface OnAAPlusFinish {
		void onAAPlusFinish();
	}

	/** DeviceID 파일명 */
	private final String deviceFileName = "DeviceID.aap";

	/**
	 * 클라이언트 인증 종합 담당.
	 */
	private TrustAppClient core;
	
	/** 서버 응답이 처리되면 타이머에 의한 callback이 실행되지 않도록 함.*/
	private static volatile boolean callbackEnabled = true;

	private OnAAPlusFinish finishCallback = null;

	/**
	 * 생성자.
	 */
	public AAPToolkit() {
		this.core = new TrustAppClient();
	}
	
	/**
	 * 사용자 정의 인증서 추가.
	 * @param cert
	 */
	public static void AddTrustedCert(String cert) {
		HttpTrustClient.addTrustedCert(cert);
	}
	
	/**
	 * 디버깅용.
	 * 
	 * @param enabled
	 */
	public void setDebugMode(boolean enabled) {
		core.setLogEnabled(enabled);
	}// setDebugMode

	/**
	 *  <pre> 
	 *  - toolkit에서도 설정할 수 있도록 함.
	 *  </pre>
	 */
	public static void setApplicationID(String applicationID) {
		TrustAppClient.cachedApplicationId = applicationID;
	}// setApplicationID
	
	/**
	 * 암호 모듈과 클라이언트를 초기화한다.
	 */
	public static void initialize(Context appContext, boolean makeTrusted, boolean makeDaemon) {
		FilterE2ECrypto e2eCrypto = FilterE2ECrypto.getInstance();
		try {
			e2eCrypto.init("", false);
		} catch (Exception ex) {
		}
		TrustAppClient.trustEnabled = makeTrusted;
		RootCheck.rootChecked = makeTrusted;
		RootCheck.threadStarted = makeDaemon;

		TrustAppClient.initialize(appContext);
	}// initialize

	/**
	 * 처리후 완료 처리 callback을 등록 한다.
	 * 
	 * @param callback
	 */
	public void setFinishCallback(OnAAPlusFinish callback) {
		
		this.finishCallback = callback;
	} 

	public String getToken() { return core.getToken(); }
	public String getClientValue() { return core.buildInfoString();	}	
	public int setServerValue(String verifyToken) 
	{ 
		int result = core.applyServerResponse(verifyToken);
		if (result == 0) 
		{ 		
			callbackEnabled = false;
		} 
		return result;
	}
	
	public String getClientNonce() { return core.getClientNonce(); }
	public void processGeneral(Context appContext) { core.computeAppIdDigest(appContext); }
	
	public String getEncClientNonce() { return core.getEncClientNonce(); }
	public String getErrorAppHash() { return core.getAppHashValue();	}
	public int getErrorAppLength() { return core.getHashLength();	}
	public String getErrorAppIDHash() { return core.getAppIdDigest();	}
	
	public String getProcessingTime() { return core.getTimingInfo(); } 	
	public void reportToServer(Context context, String errClass, String errDetail) 
	{ 
		core.reportToServer(context, errClass, errDetail); 
	} 	
	
	/**
	 * <pre>
	 * callbackEnabled는 서버 응답 처리 후 callback 호출을 막기 위함.
	 * 
	 * @param context 
	 * @param strUserID 
	 * @param strPackageLic 
	 * @param setWaitingCallback .. true이면 처리 후 1분 정도 후에 callback을 부른다.
	 * </pre>
	 */
	public void process(Context context, String strUserID, String strPackageLic, boolean setWaitingCallback) throws Exception {
		if (context == null)
			throw new Exception("context is null.");
		if (strUserID == null)
			throw new Exception("strUserID is null.");
		if (strPackageLic == null)
			throw new Exception("strPackageLic is null.");

		try {
			if (setWaitingCallback) {
				// 1분 feed back
				callbackEnabled = true;
				core.enableVerifyServer();
			}
			core.runProcess(context, strUserID, strPackageLic);

			if (setWaitingCallback && finishCallback != null) {
			
				// 1분 후 callback을 호출한다.
				Timer timer = new Timer(true);
				timer.schedule(new CallbackTask(finishCallback), 60000); // 1분
			}

		} catch (Exception feClient) {
			if (feClient.toString().indexOf("ServiceName is not equal") > 0) {
				try {
					Log.d("AAPProcess", "ServiceName is not equal... new start.");
					String dir = context.getFilesDir().getAbsolutePath();
					HSJUtil.writeFile("err".getBytes(), dir + "/" + deviceFileName, false);
					core.runProcess(context, strUserID, strPackageLic);
					if (setWaitingCallback && finishCallback != null)
						new Timer(true).schedule(new CallbackTask(finishCallback), 60000); // 1분
					return;
				} catch (Exception ex) {
					Log.d("AAPProcess", "ServiceName is not equal... new exception:" + ex.toString());
					throw new Exception(ex);
				}
			}
			throw new Exception(feClient);
		}
	}// process

	/**
	 * 처리 완료 callback을 부르기 위한 class.
	 * 
	 */
	private static class CallbackTask extends TimerTask implements Runnable {

		OnAAPlusFinish callback = null;
		private String tag = "CallbackTask";

		/**
		 * 생성자
		 * 
		 * @param callback
		 */
		CallbackTask(OnAAPlusFinish callback) {
			this.callback = callback;
		}

		@Override
		public void run() {
			Log.d(tag, "CallbackTask run()");
			if (callbackEnabled == false) return;
			if (this.callback != null) callback.onAAPlusFinish();
		}
	}// class CallbackTask

	/**
	 * POST 요청을 보내고 응답을 돌려준다.
	 * 
	 * @return
	 * @param strUrl
	 * @param byteBuffer
	 * @param contentType
	 * @param nTimeout
	 */
	public static byte[] SamplePostRequest(String strUrl, byte[] byteBuffer, String contentType, int nTimeout) {
		return HttpTrustClient.httpPost(strUrl, byteBuffer, contentType, nTimeout);
	}

}
