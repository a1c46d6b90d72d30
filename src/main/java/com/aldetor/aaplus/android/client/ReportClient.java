/*
 * Sends at most one report at a time to a server whose URL is read from a Base64 ASN.1
 * ApplicationID. reportError gathers device details into the shared deviceInfo for error reports,
 * sets the static sending flag and schedules a ReportErrorTask on a daemon Timer after 500 ms. The
 * task decodes the app ID for the base URL and the auth token for a server nonce, builds a query
 * string, encodes it with HSJUtil.bin2str, appends it after a path from TrustAppClient and sends
 * it with HttpTrustClient.httpGet. sending is cleared when the task ends, and calls made while it
 * is set are dropped.
 */
package com.aldetor.aaplus.android.client;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.hoonsolution.hsjpki.toolkit.HSJUtil;
import com.aldetor.app.security.StringUtility;
import com.aldetor.app.security.aaplus.message.ApplicationID;
import com.aldetor.app.security.aaplus.message.AuthToken;

import java.util.Timer;
import java.util.TimerTask;

/**
 *  <pre>
 *  Android 전용.
 *  예외가 발생된 정보를 report해 준다.
 *  전송 중에는 추가 요청을 무시한다.
 *  </pre>
 */
public class ReportClient {
    public static String logTag = "AAPLUS_LOG ReportClientError ";
    /**
     * Set by reportError and cleared by ReportErrorTask.run, both on its early return after a
     * decode failure and at its end; while true, reportError returns without queuing anything.
     */
    public static boolean sending = false;
    /**
     * These two values select the query format in ReportErrorTask.run; any other type sends
     * nothing.
     */
    public static int passThruType = 1;
    public static int errorReportType = 2;
    /**
     * Written by reportError only for error reports and read by the task, so a pass-through report
     * leaves the previous value in place.
     */
    public static String deviceInfo = "";

    /**
     * Both log helpers print only while TrustAppClient.logEnabled is true.
     */
    public static void debugLog(String tag, String message) {
        if (TrustAppClient.logEnabled) {
            Log.d(tag, message);
        }
    }

    public static void errorLog(String tag, String message) {
        if (TrustAppClient.logEnabled) {
            Log.e(tag, message);
        }
    }

    /**
     * Holds the reportError arguments unchanged; the Timer runs it once on the Timer's own thread.
     */
    private static class ReportErrorTask extends TimerTask implements Runnable {

        Context context;
        int reportType;
        String encAppId;
        String errorCode;
        String encToken;
        String reason;
        String tail;

        ReportErrorTask(Context context, int type, String encAppId, String encToken, String errorCode, String reason, String tail) {
            this.context = context;
            this.reportType = type;
            this.encAppId = encAppId;
            this.errorCode = errorCode;
            this.encToken = encToken;
            this.reason = reason;
            this.tail = tail;
        }

        @Override
        public void run() {
            // 1: pass through, 2: 오류 보고
            debugLog(logTag, "AAPLUS ReportClient: ReportErrorTask:run");
            String aaplusUrl = "";
            String serverNonce = "";
            String reqData = "";

            byte[] btRes = null;

            // If either decode fails, nothing is sent, and sending is reset so later reports are
            // not blocked.
            try {
                ApplicationID applicationID = new ApplicationID();
                applicationID.fromASN1Object(StringUtility.decodeB64(encAppId));

                aaplusUrl = applicationID.getApplicationInfo().getAaplusUrl();

                AuthToken token = new AuthToken();
                token.fromASN1Object(StringUtility.decodeB64(encToken));
                serverNonce = token.getAuthTokenInfo().getServerNonce();

            } catch (Exception ex) {
                Log.e(logTag, "ReportClient:" + ex.toString());
                ReportClient.sending = false;
                return;
            }

            try {
                if (this.reportType == passThruType) {
                    StringBuffer sb = new StringBuffer();
                    // For example, nonce N, reason H and tail 123 give
                    // SERVER_NONCE=N&APP_HASH=H&APP_LEN=123, which is encoded by bin2str and
                    // appended after passThruPath.
                    sb.append("SERVER_NONCE=").append(serverNonce).append("&");
                    sb.append("APP_HASH=").append(reason).append("&");
                    sb.append("APP_LEN=").append(tail);
                    reqData = sb.toString();
                    aaplusUrl += TrustAppClient.passThruPath + HSJUtil.bin2str(reqData.getBytes());
                    btRes = HttpTrustClient.httpGet(aaplusUrl, 8);
                } else if (this.reportType == errorReportType) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("SERVER_NONCE=").append(serverNonce).append("&");
                    sb.append("ERR_CODE=").append(errorCode).append("&");
                    sb.append("REASON=").append(reason).append("&");
                    // deviceInfo already ends with a comma, so USER_INFO reads
                    // operator,appVersion,phone,model,release,, followed by tail.
                    sb.append("USER_INFO=").append(deviceInfo).append(",");
                    sb.append(tail);
                    reqData = sb.toString();
                    aaplusUrl += TrustAppClient.errReportPath + HSJUtil.bin2str(reqData.getBytes());
                    btRes = HttpTrustClient.httpGet(aaplusUrl, 8);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            debugLog(logTag, reqData + "==>" + (btRes == null ? null : new String(btRes)));

            ReportClient.sending = false;
        }
    }

    /**
     * 예외 정보를 report 한다.
     * 
     * @param context .. ctx
     * @param reportType .. 1: pass through, 2: 오류 보고
     * @param encAppId .. 애플리케이션 아이디
     * @param encToken .. 인증 토큰
     * @param errorCode .. 에러코드
     * @param reason .. 사유 또는 HASH
     * @param tail .. 추가 정보 또는 HASH_Length
     */
    public static void reportError(Context context, int reportType, String encAppId, String encToken, String errorCode, String reason, String tail) {
        // A call that arrives while an earlier report is pending is discarded.
        if (sending) return;

        if (reportType == errorReportType) {
            String deviceVersion = "";
            String operator = "";
            String appVersion = "";
            String phoneNumber = "";
            String model = "";
            try {
                deviceVersion = Build.VERSION.RELEASE;
                // Each device field falls back to "UNKOWN" when it is empty; if reading it throws,
                // it stays an empty string.
                if (deviceVersion == null || deviceVersion.length() < 1) deviceVersion = "UNKOWN";
            } catch (Exception ex) {
            }
            try {
                model = Build.MODEL;
                if (model == null || model.length() < 1) model = "UNKOWN";
            } catch (Exception ex) {
            }
            try {
                // An exception here, for example when the phone-state permission is missing,
                // leaves both phoneNumber and operator as empty strings.
                TelephonyManager mTelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                phoneNumber = mTelephonyMgr.getLine1Number();
                operator = mTelephonyMgr.getSimOperatorName();
                // Only the last four characters are kept, so an 11-digit number yields its final
                // four digits; a number of four characters or fewer is kept whole.
                if (phoneNumber != null && phoneNumber.length() > 4) phoneNumber = phoneNumber.substring(phoneNumber.length() - 4);
                if (phoneNumber == null || phoneNumber.length() < 1) phoneNumber = "UNKOWN";
                if (operator == null || operator.length() < 1) operator = "UNKOWN";
            } catch (Exception e) {
            }
            try {
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                if (appVersion == null || appVersion.length() < 1) appVersion = "UNKOWN";
            } catch (PackageManager.NameNotFoundException e) {
            }
            // Field order is operator, app version, phone digits, model and OS release, each
            // followed by a comma.
            StringBuffer sb = new StringBuffer();
            sb.append(operator).append(",");
            sb.append(appVersion).append(",");
            sb.append(phoneNumber).append(",");
            sb.append(model).append(",");
            sb.append(deviceVersion).append(",");
            deviceInfo = sb.toString();
        }

        // The flag is set before scheduling, so a second call during the 500 ms delay is dropped.
        sending = true;
        // A new daemon Timer, and thread, is created for each report, so a pending send does not
        // keep the process alive.
        Timer timer = new Timer(true);

        debugLog(logTag, "ReportClient:tosend:" + reason);
        timer.schedule(new ReportErrorTask(context, reportType, encAppId,  encToken, errorCode, reason, tail), 500);
    }
}
