package com.zalvara.appdefence;

import android.content.Context;
import android.util.Log;

import com.hoonsolution.hsjpki.toolkit.HSJUtil;
import com.aldetor.aaplus.android.client.RootCheck;
import com.aldetor.aaplus.android.client.TrustAppClient;
import com.aldetor.app.security.FilterE2ECrypto;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Each instance wraps its own TrustAppClient, so the getters report on the run made by process on
 * the same instance.
 */
public class AAPToolkit {
	
	private final String deviceIdFileName = "DeviceID.aap";
	private TrustAppClient client   	  = new TrustAppClient ();
	/**
	 * Static, so an accepted server value on any instance suppresses pending finish callbacks of all
	 * instances until process runs again with verification on.
	 */
	private static volatile boolean callbackEnabled = true;
	
	public interface OnAAPlusFinish {
        public void onAAPlusFinish();
    }
	
	/**
	 * One-shot task run on the Timer's background thread; it skips the callback once callbackEnabled
	 * is false.
	 */
	private static class CallbackTask extends TimerTask implements Runnable {
		OnAAPlusFinish callback = null;
		private String logTag = "CallbackTask";
		
		CallbackTask (OnAAPlusFinish finish) {
			this.callback = finish;
		}
		@Override
        public void run() {
			Log.d (logTag, "CallbackTask run()");
			
			if (callbackEnabled == false) {
				return;
			}
			
			if (this.callback != null)
				this.callback.onAAPlusFinish ();
        }
	}
	
	private OnAAPlusFinish finishCallback = null;
	
	public void setDebugMode (boolean isDebug)
	{
		client.setLogEnabled (isDebug);
	}
	
	public static void setApplicationID (final String applicationId)
	{
		// APP에서 어플리케이션 ID를 수동으로 입력하고자 하는 경우
		TrustAppClient.cachedApplicationId = applicationId;
	}
	
	public static void initialize (Context context, boolean checkRootRead, boolean checkRootAtThread)
	{
		Log.d ("AAPLUS::Init", "START ZalvaraCrypto SELF_TEST");
		Log.d ("AAPLUS::Init", "END ZalvaraCrypto SELF_TEST");
		
		FilterE2ECrypto e2eCrypt = FilterE2ECrypto.getInstance ();
		// A failed crypto init is swallowed and initialization carries on.
		try {
			e2eCrypt.init ("", false);
		} catch (Exception e) {
			// Do nothing
		}
		
		// checkRootRead drives both the trust flag and the root-check flag.
		TrustAppClient.trustEnabled = checkRootRead;
		RootCheck.rootChecked = checkRootRead;
		RootCheck.threadStarted = checkRootAtThread;
		
		TrustAppClient.initialize (context);
	}
	
	public void setFinishCallback (OnAAPlusFinish finish)
	{
		finishCallback = finish;
	}
	
	/*
	 * Method : getToken
	 * Description : Get Token
	 */
	public String getToken () {
		return this.client.getToken ();
	}
	
	/*
	 * Method : getClientValue
	 * Description : Get client string
	 */
	public String getClientValue ()
	{
		String clientInfo = this.client.buildInfoString ();
		return clientInfo;
	}
	
	/*
	 * Method : setServerValue
	 * Description : Input server's certification information
	 */
	public int setServerValue (String response)
	{
		// A result of 0 accepts the server value and cancels the pending callback; any other value leaves
		// callbackEnabled unchanged.
		int verify_result = this.client.applyServerResponse (response);
		
		if (verify_result == 0) {
			callbackEnabled = false;
		}
		
		return verify_result;
	}
	
	/*
	 * Method : getClientNonce
	 * Description : Get Client Nonce 
	 */
	public String getClientNonce ()
	{
		return this.client.getClientNonce ();
	}
	
	/*
	 * Method : processGeneral
	 * Description : Compute App ID Digest from context
	 */
	public void processGeneral (Context context)
	{
		this.client.computeAppIdDigest (context);
	}
	
	/*
	 * Method : getEncClientNonce 
	 * Description : Get encrypt client nonce
	 */
	public String getEncClientNonce ()
	{
		return this.client.getEncClientNonce ();
	}
	
	/*
	 * Method : getErrorAppHash
	 * Description : Get App Hash Value when hash verify error
	 */
	public String getErrorAppHash ()
	{
		return this.client.getAppHashValue ();
	}
	
	/*
	 * Method : getErrorAppLength
	 * Description : Get App length when file error
	 */
	public int getErrorAppLength ()
	{
		return this.client.getHashLength ();
	}
	
	/*
	 * Method : getErrorAppIDHash
	 * Description : Get app ID digest value when hash verify error.
	 */
	public String getErrorAppIDHash ()
	{
		return this.client.getAppIdDigest ();
	}
	
	/*
	 * Method : getProcessingTime
	 * Description : getProcessingTime
	 */
	public String getProcessingTime ()
	{
		return this.client.getTimingInfo ();
	}
	
	/*
	 * Method : reportToServer
	 * Description : Report Error occur to server
	 */
	public void reportToServer (Context context, String strUserID, String strDealNum)
	{
		this.client.reportToServer (context, strUserID, strDealNum);
	}
	
	/*
	 * Method : process 
	 * Description : Get the hash of applications, which includes app id digest
	 */
	public void process (Context context, String strUserID, String strPackageLic, boolean verifyServerEnabled) 
		throws Exception
	{
		// Each null argument fails fast, before any flag is reset or file written.
		if (context == null) {
			throw new Exception ("context is null.");
		}
		
		if (strUserID == null) {
			throw new Exception ("strUserID is null.");
		}
		
		if (strPackageLic == null) {
			throw new Exception ("strPackageLic is null.");
		}
		
		try {
			// if use verifyServer and at first, then set verify process
			if (verifyServerEnabled) {
				// Reset here so a value accepted in an earlier run does not suppress this
				// run's callback.
				callbackEnabled = true;	
				this.client.enableVerifyServer ();
			}
			
			// Run and Get AAP library
			this.client.runProcess (context, strUserID, strPackageLic);
			
			// setup timetask callback for verify client, if real device that not throw exception.
			// do check after 1min that server is valid
			if (verifyServerEnabled && this.finishCallback != null) {
				// The daemon timer fires once after 60000 ms (60 s). The callback is captured now,
				// so setFinishCallback must come first.
				new Timer (true).schedule (new CallbackTask (finishCallback), 60000L);
			}
		} catch (Exception ex) {
			// Check Service Name
			if (ex.toString ().indexOf ("ServiceName is not equal") > 0) {
				// indexOf > 0 ignores a match at position 0. toString starts with the class name,
				// so the message text normally sits later.
				try {
					Log.d ("AAPProcess", "ServiceName is not equal... new start.");
					// Deviec ID File if service name is different
					String outputPath = context.getFilesDir ().getAbsolutePath () ;
					// Writes "err" into DeviceID.aap in the app files directory, then runs the
					// process a second time.
					HSJUtil.writeFile ("err".getBytes (), outputPath + "/" + deviceIdFileName , false);
					this.client.runProcess (context, strUserID, strPackageLic);
					if (verifyServerEnabled && this.finishCallback != null) {
						new Timer (true).schedule (new CallbackTask (finishCallback), 60000L);
					}
					return;
				} catch (Exception ex2) {
					Log.d ("AAPProcess", "ServiceName is not equal... new exception:" + ex2.toString ());
					// The new Exception carries the original as its cause.
					throw new Exception (ex2);
				}
			}
			throw new Exception (ex);
		}
		
		return;
	}
}
