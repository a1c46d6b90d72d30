/*
 * Computes an integrity fingerprint of the installed app and then uses it in a device-registration
 * and token exchange with the server named in the bundled ApplicationID asset. initAppHash reads
 * that asset once through parseApplicationId, finds the APK path and calls hashApkZip. hashApkZip
 * first calls computeLibraryHash, which hashes split APKs and lib/.so files, and then hashes the
 * chosen entries of the base APK to produce appHash. runProcess waits for RootCheck, checks the
 * license, runs initAppHash, loads or requests a DeviceID, calls requestToken and finally asks the
 * NDK helper for the client value. Much of the state is static and shared across instances and
 * calls: serverUrl, applicationIdData, appHash, otherLibInfo, totalLength, initError and
 * applicationPath.
 */
package com.aldetor.aaplus.android.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.hoonsolution.hsjpki.toolkit.HSJUtil;
import com.aldetor.aaplus.toolkit.TrustAppLog;
import com.aldetor.app.security.FilterE2ECrypto;
import com.aldetor.app.security.StringUtility;
import com.aldetor.app.security.aaplus.message.ApplicationID;
import com.aldetor.app.security.aaplus.message.ApplicationInfo;
import com.aldetor.app.security.aaplus.message.AuthToken;
import com.aldetor.app.security.aaplus.message.AuthTokenInfo;
import com.aldetor.app.security.aaplus.message.DeviceID;
import com.aldetor.app.security.aaplus.message.MakeMessage;
import com.aldetor.app.security.aaplus.message.ReqDeviceIDInfo;
import com.aldetor.app.security.aaplus.message.RequestProcess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Static fields hold per-process results such as the parsed ApplicationID, the hash and the init
 * errors, so every instance sees the same values. Instance fields hold per-run exchange data such
 * as the DeviceID, token, nonces and client value.
 */
public class TrustAppClient {
    public static String logTag = "TRUSTAPP_LOG Process ";
    /**
     * Only logDebug, logError and logMessage check this flag; the many direct Log.d and Log.e
     * calls in this class log regardless. Because the field is static, setLogEnabled on any
     * instance switches logging for all of them.
     */
    public static boolean logEnabled = false;
    /** 서버 응답으로 갱신되는 Filter Version */
    private static int filterVersion = 5000;
    /**
     * 이 버전 이상이면 AND11_OTHERLIB_INFO를 함께 보고한다.
     */
    private static final int filterVersionThreshold = 5005;    

    public static boolean trustEnabled = true;

    /**
     * ApplicationID.aap is read from the APK assets. DeviceID.aap and the user-info file live
     * under context.getFilesDir() and persist between runs.
     */
    private static final String applicationIdFileName = "ApplicationID.aap"; 
    private static final String deviceIdFileName= "DeviceID.aap";
    private static final String userInfoFileName = "AAPLUSUSERINFO.txt";

    /**
     * Each path is appended to serverUrl and followed by the request bytes as text from
     * HSJUtil.bin2str, which the response logging in this class labels as hex, and the result is
     * sent with HttpTrustClient.httpGet.
     */
    private final String checkPassPath = "client_request.jsp?command=device_chk_pass&req_data=";
    private final String registPath = "client_request.jsp?command=device_regist&req_data=";
    private final String tokenPath = "client_request.jsp?command=device_token&req_data=";
    public static final String passThruPath = "client_request.jsp?command=device_pass_thru&req_data=";
    public static final String errReportPath = "client_request.jsp?command=device_err_report&req_data="; 
  
    /** ApplicationID에서 추출한 서버 URL */
    private static String serverUrl = "";

    /**
     * Holds the base64 ApplicationID text exactly as read from the asset. It is filled by
     * parseApplicationId and goes into the device and token requests and every ReportClient call;
     * when the server answers the check-pass probe with "P", it is also copied into token.
     */
    private static String applicationIdData = ""; 
    /**
     * Holds the base64 DeviceID, either read from DeviceID.aap in runProcess or set by
     * requestDeviceId from the server reply. requestToken sends it, so it must be set before that
     * call.
     */
    private        String deviceId = "";
    /**
     * runProcess sets this to the persisted user-info string when that string is longer than 10
     * characters, and otherwise to appName. It is passed into RequestProcess for both the device
     * and the token request.
     */
    private        String userInfo = "";
    /**
     * runProcess resets this to null at the start. It is set by requestToken, which stores the
     * base64 token before parsing it, or, on a "P" check-pass reply, to the ApplicationID text.
     * reportToServer does nothing while it is null.
     */
    private     String token = null;
    private     String clientValue = null;

    private     String serverResponse = null;

    /**
     * Both are filled only at the end of a successful requestToken, from RequestProcess as base64.
     * clientNonce is then passed to NDK.genClientValue.
     */
    private String clientNonce = ""; 
    private String encClientNonce = "";

    /**
     * Token에서 추출한 정보 
     */
    private String randomProcess = "";

    /**
     * parseApplicationId checks the ApplicationInfo description against this prefix; a description
     * that starts with it becomes the list of entry extensions that hashApkZip hashes.
     */
    private static final String hashTargetPrefix = "hash_target:";
    private static String dexSuffix = ",.dex";
    /**
     * The list is always followed by ",.dex", so .dex entries are selected even when the
     * description names no targets; for example a description without the prefix gives "X,.dex".
     */
    private static String hashTargetList = "";

    // 캐시된 ApplicationID
    public static String cachedApplicationId = null;

    /**
     * Holds the sum of the byte sizes of the entries hashed in the latest zip pass. calcAabSoHash
     * writes it for each split and hashApkZip overwrites it afterwards, so after a full init it
     * holds the base APK's hashed size, reported as AND11_AAB_LENGTH.
     */
    private static int totalLength = 0;
    /**
     * Comma-joined tags of the files that went into the hash: "a64/" or "a32/" plus the name from
     * split APKs, "l64/" or "l/" plus the name from the lib directory, and a bare name from the
     * base APK. buildInfoString reports it only when filterVersion is at least the threshold.
     */
    private static String otherLibInfo = "";

    /**
     * 동일 클래스 내에서 API간 전달되어야 하는 전역변수
     */
    private static String appHash = "";
    /**
     * applicationPath records the APK path that was hashed, for error reports. initError carries
     * init failures such as "NEO_002" or an exception text into requestToken, which reports them
     * and aborts.
     */
    private static String applicationPath = "";
    private static String initError = "";
    /**
     * Holds the base64 SHA-1 of the decoded ApplicationID, filled only by computeAppIdDigest; it
     * stays empty if that method fails or is never called.
     */
    private String appIdDigest = "";

    /**
     * Application Context Class
     */
    public static Context appContext = null;
    /**
     * 실제 설치 경로의 lib 디렉토리에서 발견된 so파일 목록
     */
    private static ArrayList soFiles = new ArrayList();
    /**
     * APK 파일목록
     */
    private static ArrayList apkFiles = new ArrayList(); 

    /**
     * Holds "a,b" in milliseconds, written by recordTiming: a is the requestToken duration and b
     * is the client-value computation.
     */
    private String timingInfo = "";

    /**
     * RootCheck를 생성한다.
     * @param context
     */
    public static void initialize(Context context) {
        // runProcess only proceeds once RootCheck.hashInitialized is true, so this call must come
        // first; otherwise runProcess polls about 50 times at 200 ms each and then throws AAP904.
        new RootCheck(context);
    }

    /**
     * The field is static, so this instance setter changes logging for every instance.
     */
    public void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void logDebug(String tag, String message) {
        if(logEnabled)
            Log.d(tag, message);        
    }

    public static void logError(String tag, String message) {
        if(logEnabled)
            Log.e(tag, message);
    }

    private void logMessage(String message) {
        logDebug(logTag, message);
    }    

    /**
     * Has an empty body, so the trace calls in runProcess have no effect.
     */
    private static void  trace(String s) {}
    
    /**
     * Application Internal Error를 서비스 서버에 신고한다.
     * 1. ApplicationID가 정확하게 읽혀야 한다.
     * 2. Token을 서버에서 발급받아 있어야 한다.
     * @param errorType     2자리 오류코드
     * @param errorMessage  오류내용
     */  
    public void reportToServer(Context context, String errorType, String errorMessage) {   
        // An ApplicationID shorter than 100 characters counts as not loaded, which is the case
        // before parseApplicationId has run; the report is then skipped silently, apart from a log
        // line.
        if(applicationIdData.length() < 100) {
            Log.d(logTag, "reportToServer no applicationID");
            return;
        }

        if(token == null) {
            Log.d(logTag, "reportToServer no token");
            return;
        }

        // The error code must be exactly two characters, such as "31" or "32", the codes the other
        // reports in this class use; anything else is dropped.
        if(errorType.length() != 2) {
            Log.d(logTag, "reportToServer code length error(" + errorType + ")");
            return;
        }        
        
        // The last argument, the extra detail field, is empty here, unlike the internal reports
        // that pass applicationPath or an error text.
        ReportClient.reportError(context, ReportClient.errorReportType, applicationIdData, token, errorType, errorMessage, "");           
    }
   
    public void computeAppIdDigest(Context context) {
        String appid = "";
        try {
            appid = readApplicationIdAsset(context);
            byte[] bAppid = StringUtility.decodeB64(appid);
            // Digests the decoded ApplicationID bytes rather than the base64 text. Any failure,
            // including a missing asset, only prints a stack trace and leaves appIdDigest
            // unchanged.
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(bAppid);
            appIdDigest = HSJUtil.encodeB64(md.digest());
        }
        catch(Exception e) {
            e.printStackTrace();    
        }    
    }
    
    /**
     * Application 내부에 들어 있는 ApplicationID에서 서버 URL을 추출하고
     * 패키지명을 검사한다.
     */
    private static void parseApplicationId(Context context) throws Exception {
        // A non-empty serverUrl means parsing already happened, so later calls from initAppHash
        // and runProcess reuse applicationIdData and hashTargetList from the first call.
        if(serverUrl.length() > 0) 
            return;

        try {
            // read applicationID
            applicationIdData = readApplicationIdAsset(context);
            ApplicationID applicationIdObj = new ApplicationID();
            applicationIdObj.fromASN1Object(StringUtility.decodeB64(applicationIdData));
            ApplicationInfo applicationInfo = applicationIdObj.getApplicationInfo();

            // aaplus url.
            serverUrl = applicationInfo.getAaplusUrl();

            // 실제 설치된 패키지와 AID값에 들어 있는 패키지가 일치해야함
            String appPackageName = context.getPackageName();
            String aidPackageName = applicationInfo.getPackageName();
            // The package named inside the ApplicationID must equal the running package. A
            // mismatch is thrown here and rewrapped below as an ApplicationID parsing error, which
            // initAppHash turns into initError.
            if(!aidPackageName.equals(appPackageName)) {
                Log.d(logTag + "AAPProcess", "AID PackageName error. " + 
                                             appPackageName + ":" + aidPackageName);                
                throw new Exception( "AID PackageName error. " + appPackageName + ":" + aidPackageName);
            }

            String tmpStr = applicationInfo.getDescription();
            // Example: the description "hash_target:.so,.xml" gives "hash_target:.so,.xml,.dex".
            // In hashApkZip the entry extension must occur at index 1 or later in this text, so
            // ".xml" (index 16) and ".dex" match, while "X,.dex" selects only .dex entries.
            if(tmpStr.startsWith(hashTargetPrefix)) {
                hashTargetList = tmpStr;
                hashTargetList += dexSuffix; 
            }
            else {
                hashTargetList = "X"; 
                hashTargetList += dexSuffix;
            }

            Log.d("AAPProcess", "HASH_TARGET_EXT:" +  hashTargetList);
        }
        catch(Exception e) {
            Log.d(logTag + "AAPProcess", "ApplicationID parsing error1." + e.toString() );            
            // Every failure, including a package-name mismatch or a missing asset, leaves as a
            // plain Exception whose text starts with "ERROR:ApplicationID parsing".
            throw new Exception("ERROR:ApplicationID parsing ." + e.toString() );
        }        
    }

    /**
     * 주어진 경로의 확장자를 반환한다.
     * 
     * @param path 파일 경로
     * @return 소문자 확장자
     */
    private static String getFileExtension(String path) {
        String fileExt = "";
        try {
            // Takes everything from the last dot and lower-cases it, so "lib/arm64/libA.SO" yields
            // ".so". A name with no dot makes substring(-1) throw, which yields "no_extension_01";
            // that value never matches a real extension list.
            fileExt = path.substring(path.lastIndexOf(".")); 
            if(fileExt != null && fileExt.length() > 0) 
                fileExt = fileExt.toLowerCase();
            else
                fileExt = "no_extension_00";
        }
        catch(Exception e) {
            fileExt = "no_extension_01";
        }
        return fileExt;
    }

    /**
     * APK의 classes?.dex 해시값을 로그로 남긴다.
     * @param context
     */
    private static void logDexHashes(Context context) {
        // The three dex hashes are only written to the log and feed nothing else in this class.
        // The JarFile is opened once and closed in the finally block even when one of the reads
        // fails.
        JarFile dexFile = null;
        String dexPath = context.getApplicationInfo().sourceDir;
        byte[] dexClassData;
        byte[] buffer = new byte[8192];
        int readlen;
        
        try {                
                dexFile = new JarFile(dexPath);
                // Each of classes.dex, classes2.dex and classes3.dex is optional; a missing entry
                // is skipped without error.
                ZipEntry entry = dexFile.getEntry("classes.dex");
                if(entry != null) {
                    InputStream zis = dexFile.getInputStream(entry);
                    ByteArrayOutputStream output = new ByteArrayOutputStream();         
                    try { 
                        // An IOException partway through is printed and swallowed, so the hash
                        // then covers only the bytes read before the failure.
                        while ((readlen = zis.read(buffer, 0, 8192)) != -1)
                            output.write(buffer, 0, readlen);
                    } catch (IOException ex) { ex.printStackTrace(); } 
                    dexClassData = output.toByteArray();
                    zis.close();

                    Sha256Digest dexDigest = new Sha256Digest();
                    String hashData = HSJUtil.bin2str(dexDigest.digest(dexClassData, dexClassData.length));

                    Log.d(logTag + "TEST classes.dex", hashData);             
                }

                ZipEntry entry2 = dexFile.getEntry("classes2.dex");
                if(entry2 != null) {
                    InputStream zis = dexFile.getInputStream(entry2);
                    ByteArrayOutputStream output = new ByteArrayOutputStream();         
                    try { 
                        while ((readlen = zis.read(buffer, 0, 8192)) != -1)
                            output.write(buffer, 0, readlen);
                    } catch (IOException ex) { ex.printStackTrace(); } 
                    dexClassData = output.toByteArray();
                    zis.close();

                    Sha256Digest dexDigest = new Sha256Digest();
                    String hashData = HSJUtil.bin2str(dexDigest.digest(dexClassData, dexClassData.length));

                    Log.d(logTag + "TEST classes2.dex", hashData);             
                }

                ZipEntry entry3 = dexFile.getEntry("classes3.dex");
                if(entry3 != null) {
                    InputStream zis = dexFile.getInputStream(entry3);
                    ByteArrayOutputStream output = new ByteArrayOutputStream();         
                    try { 
                        while ((readlen = zis.read(buffer, 0, 8192)) != -1)
                            output.write(buffer, 0, readlen);
                    } catch (IOException ex) { ex.printStackTrace(); } 
                    dexClassData = output.toByteArray();
                    zis.close();

                    Sha256Digest dexDigest = new Sha256Digest();
                    String hashData = HSJUtil.bin2str(dexDigest.digest(dexClassData, dexClassData.length));

                    Log.d(logTag + "TEST Classes3.dex", hashData);             
                }
        } catch (IOException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if(dexFile != null)
                    dexFile.close();                
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String calcAabSoHash(String strFullPath) throws Exception {
        Log.e(logTag + "20220505 22:21 aabSoAPKCalcHash() strFullPath", strFullPath);

        // split 설치파일 ABI정렬위해 abiType 설정
        String abiType = "a64";

        String fileBaseName = AppUtility.getBaseFileName(strFullPath);

        // The ABI tag depends only on the file name: "split_config.arm64_v8a.apk" contains "arm64"
        // and gets "a64", while "split_config.armeabi_v7a.apk" gets "a32". The tag prefixes this
        // split's entries in otherLibInfo.
        if(fileBaseName.indexOf("arm64") < 0) {
            abiType = "a32";
        }

        ZipFile splitApk = null;
        File splitFile = null;

        try {
           splitFile = new File(strFullPath);
        }
        catch(Exception e) {
            throw new Exception("aabSoAPKCalcHash() exception new File(" + strFullPath + "):" + e.toString()); 
        }

        StringBuffer sbHashTargetList = new StringBuffer();
        StringBuffer sbAllData = new StringBuffer();
        try {
            // The TreeMap orders entries by name, so the concatenated hashes do not depend on the
            // order of entries inside the zip. Without it, the same contents could give different
            // final digests.
            Map<String, ZipEntry> zipMap = new TreeMap<String, ZipEntry>();
            splitApk = new ZipFile(splitFile);
            Enumeration entries = splitApk.entries();

            while(entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                zipMap.put(entry.getName(), entry);
            }

            String fileExt;
            InputStream is;
            ByteArrayOutputStream output = null;
            byte[] entryData;
            byte[] buffer = new byte[8192];
            int readLen = 0;
            int totalSize = 0;

            for (ZipEntry entry : zipMap.values()) {
                // Only entries whose extension contains ".so" are hashed here; resources, dex and
                // manifest entries of the split are ignored.
                fileExt = getFileExtension(entry.getName());

                // APK 아래의 Native Library중 .so가 발견되면 해시값 추출함
                if(fileExt.indexOf(".so") < 0) {
                    continue;
                }

                // Adds a comma when needed and appends, for example, "a64/" plus the name from
                // AppUtility.getBaseFileName, even before the entry is read.
                if(otherLibInfo.length() > 0)
                    otherLibInfo += ","; 
                otherLibInfo += abiType + "/" + AppUtility.getBaseFileName(entry.getName());
            
                is = splitApk.getInputStream(entry);
                output = new ByteArrayOutputStream();         
                try { 
                    while ((readLen = is.read(buffer, 0, 8192)) != -1) {
                        output.write(buffer, 0, readLen);
                    }
                } catch (IOException ex) { 
                    ex.printStackTrace(); 
                } 
                entryData = output.toByteArray();
                is.close();

                Sha256Digest entryDigest = new Sha256Digest();
                String hashData = HSJUtil.bin2str(entryDigest.digest(entryData, entryData.length));

                // The return value is each entry's hex SHA-256 followed by ":", in name order and
                // lower-cased, e.g. "9f…:3a…:". computeLibraryHash joins these per split.
                sbAllData.append(hashData).append(":");

                totalSize += entryData.length;

                sbHashTargetList.append(entry.getName()).append(":").
                append(hashData).
                append(":").
                append(entryData.length).
                append("\n");

            }

            splitApk.close();

            // This overwrites the shared total with this split's size. hashApkZip sets it again
            // after its own loop.
            totalLength = totalSize;

            String strHashTargetList = sbHashTargetList.toString();
            sbHashTargetList = null;

            Log.d(logTag + strFullPath + " CAL_HASH HASH_TARGET_LIST", "\n" + strHashTargetList);
            System.out.println("20220121 CAL_HASH HASH_TARGET_LIST\n" + strHashTargetList);

            TrustAppLog.addLog(strFullPath + " CAL_HASH HASH_TARGET_LIST", "");
            TrustAppLog.addLog(strHashTargetList, "");            

            String tmpAllData = sbAllData.toString();
            sbAllData = null;

            // Lower-casing fixes the hex case before these strings are hashed again, so the final
            // digest does not depend on the case bin2str uses.
            tmpAllData = tmpAllData.toLowerCase();

            Log.d(logTag + strFullPath + " HHHH CAL_HASH strAllData", tmpAllData);                

            TrustAppLog.addLog(strFullPath + " CAL_HASH strAllData", tmpAllData);  
            
            return tmpAllData;
        }
        catch(IOException ioex) {
            // On failure the zip is closed here; on success it is closed after the loop. Either
            // way the caller gets a wrapped Exception, which computeLibraryHash logs before moving
            // on to the next split.
            if(splitApk != null) {
                try { splitApk.close(); } catch (IOException e1) {}
                splitApk = null;
            }
            throw new Exception("aabSoAPKCalcHash() exception IOException:" + ioex.toString()); 
        }
        catch(Exception e) {
            if(splitApk != null) { 
                try { splitApk.close(); } catch (IOException e1) {}
                splitApk = null;
            }
            throw new Exception("aabSoAPKCalcHash() exception Exception:" + e.toString()); 
        }
    }


    /**
     * 설치된 App의 유일성을 검증할 수 있는 해시값 (INIT_APP_HASH)을 계산한다.
     * 1. 라이브러리 해시와 APK 내 해시 대상 항목별 SHA-256 값을 이어 붙인다.
     * 2. 이어 붙인 데이터의 SHA-256 값 앞 40자리를 INIT_APP_HASH로 사용한다.
     *
     * @param context
     * @param strFullPath APK 경로
     */
    private static void hashApkZip(Context context, String strFullPath) throws Exception {

        Log.e(logTag + "20220121 22:21 apkZipHashProcess() strFullPath", strFullPath);

        // SHA 256 HASH 자체정상 여부 검증
        Log.d(logTag + "20220121 22:21 SHA256 testvector", Sha256Digest.selfTest());

        String realLibraryHash = "";

         try {
             // The library hash is computed before the base APK is opened. Its failure is only
             // logged and leaves the empty string, so APK hashing still goes ahead.
             realLibraryHash = computeLibraryHash(context);
         }
         catch(Exception e) {
            e.printStackTrace();
            Log.e(logTag + "realLibraryHash exception", e.toString());    
         }

        ZipFile apkZip = null;
        File apkFile = null;
        try {
           apkFile = new File(strFullPath);
        }
        catch(Exception e) {
            throw new Exception("apkZipHashProcess() exception new File(" + strFullPath + "):" + e.toString()); 
        }

        StringBuffer sbHashTargetList = new StringBuffer();
        StringBuffer sbAllData = new StringBuffer();
        try {
            // so file    
            if(realLibraryHash != null) {
                try {
                    // realLibraryHash is never null at this point (it starts as "" and
                    // computeLibraryHash returns a concatenation), so its text plus ":" always
                    // leads sbAllData; an empty library hash leaves just a leading ":".
                    sbAllData.append(realLibraryHash).append(":");

                    sbHashTargetList.append("SO HASH").append(":").append(realLibraryHash).append("\n");
                }
                catch(Exception e) {
                    e.printStackTrace(); 
                    sbHashTargetList.append("SO HASH").append(":").append("xxxxx").append("\n");
                }
            }

            // As in calcAabSoHash, sorting by entry name makes the order of the hashed entries,
            // and so the final digest, stable.
            Map<String, ZipEntry> zipMap = new TreeMap<String, ZipEntry>();
            apkZip = new ZipFile(apkFile);
            Enumeration entries = apkZip.entries();

            while(entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                zipMap.put(entry.getName(), entry);
            }

            String fileExt;
            InputStream is;
            ByteArrayOutputStream output = null;
            byte[] entryData;
            byte[] buffer = new byte[8192];
            int readLen = 0;
            int totalSize = 0;

            for (ZipEntry entry : zipMap.values()) {
                fileExt = getFileExtension(entry.getName());

                // An entry is hashed if its name contains "guardencfile" or its extension appears
                // at index 1 or later of hashTargetList. With "X,.dex", "classes.dex" matches at
                // index 2, while "res/a.png" is skipped. Every selected entry is also tagged in
                // otherLibInfo.
                if ( (entry.getName().indexOf("guardencfile") > -1) ||
                     (hashTargetList.indexOf(fileExt) >= 1)) {
                    if(otherLibInfo.length() > 0)
                        otherLibInfo += ",";
                    otherLibInfo += AppUtility.getBaseFileName(entry.getName());
                }
                else { 
                    continue;
                }
                
                is = apkZip.getInputStream(entry);
                output = new ByteArrayOutputStream();         
                try { 
                    while ((readLen = is.read(buffer, 0, 8192)) != -1) {
                        output.write(buffer, 0, readLen);
                    }
                } catch (IOException ex) { ex.printStackTrace(); } 

                entryData = output.toByteArray();
                is.close();

                Sha256Digest entryDigest = new Sha256Digest();
                String hashData = HSJUtil.bin2str(entryDigest.digest(entryData, entryData.length));

                sbAllData.append(hashData).append(":");

                totalSize += entryData.length;

                sbHashTargetList.append(entry.getName()).append(":").
                append(hashData).
                append(":").
                append(entryData.length).
                append("\n");               
            }

            apkZip.close();

            // The total counts only base-APK entries; split and lib sizes from computeLibraryHash
            // are not included.
            totalLength = totalSize;

            String strHashTargetList = sbHashTargetList.toString();
            sbHashTargetList = null;

            Log.d(logTag + "CAL_HASH HASH_TARGET_LIST", "\n" + strHashTargetList);
            System.out.println("20220121 CAL_HASH HASH_TARGET_LIST\n" + strHashTargetList);

            TrustAppLog.addLog("CAL_HASH HASH_TARGET_LIST", "");
            TrustAppLog.addLog(strHashTargetList, "");            
            Log.d(logTag + "CAL_HASH HASH_TARGET_SIZE", "" + totalLength);  

            String tmpAllData = sbAllData.toString();
            sbAllData = null;

            tmpAllData = tmpAllData.toLowerCase();

            Log.d(logTag + "HHHH CAL_HASH strAllData", tmpAllData);           

            TrustAppLog.addLog("CAL_HASH strAllData", tmpAllData);  
            byte[] rawData = tmpAllData.getBytes();

            // The second SHA-256 runs over the whole lower-cased text
            // "libhash:entryhash1:entryhash2:…", not over the raw file bytes.
            byte[] digest = new Sha256Digest().digest(rawData, rawData.length);

            try {
                String strAllDigest = HSJUtil.bin2str(digest);
                Log.d(logTag + "HHHH ALL DIGEST", "" + strAllDigest);

                // Keeps the first 40 of the 64 hex characters of the SHA-256. The length checks of
                // more than 20 in initAppHash and initAppHashFallback treat any such value as
                // "already computed" and skip rehashing.
                appHash = strAllDigest.substring(0,40); 
                Log.d(logTag + "HHHH 20220121 CAL_HASH HASH_RESULT(SHA256 sub40)", appHash);  
                Log.d(logTag + "HHHH 20220417 TTTTTTTTTT", appHash);

                TrustAppLog.addLog("CAL_HASH ALL DIGEST", strAllDigest);
                TrustAppLog.addLog("INIT_APP_HASH", appHash);  
                TrustAppLog.setAppHashHex(appHash);
            }
            catch(Exception e) {
                e.printStackTrace();
                Log.e(logTag + "apkZipHashProcess", "exception ==>" + e.toString());
            }                 
        }
        catch(IOException ioex) {
            // Callers get only the wrapped text; initAppHash and initAppHashFallback turn it into
            // initError or a fallback attempt.
            if(apkZip != null) {
                try { apkZip.close(); } catch (IOException e1) {}
                apkZip = null;
            }
            throw new Exception("apkZipHashProcess() exception IOException:" + ioex.toString()); 
        }
        catch(Exception e) {
            if(apkZip != null) { 
                try { apkZip.close(); } catch (IOException e1) {}
                apkZip = null;
            }
            throw new Exception("apkZipHashProcess() exception Exception:" + e.toString()); 
        }
    }
    

    /**
     * 파일 이름으로 정렬한다 (대소문자 무시).
     * @param list
     */
    private static void sortFiles(File[] list) {
        // Sorts in place by file name, ignoring case, so "libB.so" comes before "libc.so". A null
        // array is not handled here, so callers must pass a real array.
        Arrays.sort(list, new Comparator() {
            public int compare(Object o1, Object o2) {
                File f1 = (File) o1;
                File f2 = (File) o2;

                return f1.getName().compareToIgnoreCase(f2.getName());
            }
        });
    }


    /**
     * Walks the sorted array by index and recurses for the next sibling instead of looping, so
     * each entry adds a stack frame. Directories are descended fully before their next sibling,
     * which gives a depth-first, name-ordered list of .so paths.
     */
    private static  void RecursiveGetFiles(File[] arrFile, int i, int depth) {
        if (i == arrFile.length)
            return; // 파일 개수만큼 재귀호출되면 끝냄.

        if (arrFile[i].isFile()) { // 파일일 때

            String oneFilePath = arrFile[i].getName();

            // Only names ending in ".so" are collected, as absolute paths; computeLibraryHash
            // hashes them in this order.
            if(oneFilePath.endsWith(".so")) {
                Log.d(logTag, "HHHH 20220121 RecursiveGetFiles FILE_TAGET =[" + arrFile[i].getAbsolutePath() + "]");

                soFiles.add(arrFile[i].getAbsolutePath());
            }
            else {
                Log.d(logTag, "HHHH 20220121 RecursiveGetFiles FILE_TARGET !=[" + arrFile[i].getAbsolutePath() + "]");
            }
            
        } else if (arrFile[i].isDirectory()) { // 디렉토리일 때

            Log.d(logTag, "HHHH 20220121 RecursiveGetFiles DIR=[" + arrFile[i].getAbsolutePath() + "]");

            // Each directory visited overwrites the system bits, so the last directory in walk
            // order decides: "lib/arm64" gives "64", while "lib/arm" gives "32".
            if(arrFile[i].getAbsolutePath().endsWith("64")) {
                TrustAppLog.setSystemBits("64");
            }
            else {
                TrustAppLog.setSystemBits("32");
            }

            File[] newArr = arrFile[i].listFiles(); // 디렉토리내 파일, 디렉토리 리스트 반환

            // Sorting each subdirectory's listing keeps the collection order, and so the library
            // hash, independent of the file system's listing order.
            sortFiles(newArr);

            RecursiveGetFiles(newArr, 0, depth + 1); // 재귀호출로 다시 탐색
        }

        RecursiveGetFiles(arrFile, ++i, depth);
    }
    

    /**
     * split APK와 lib 디렉토리의 native library 파일로 해시 문자열을 만든다.
     * @param context
     * @return APK 해시 문자열과 so 해시 문자열을 "-"로 이은 값
     */
    private static String computeLibraryHash(Context context) throws Exception {

        // Both lists are recreated, so a repeated call does not carry over paths from an earlier
        // run.
        soFiles = null;
        soFiles = new ArrayList();

        apkFiles = null;
        apkFiles = new ArrayList();

        String sourceDir = context.getApplicationInfo().sourceDir;
        Log.d(logTag, "HHHH 20220121 realLibraryHash()  dirPath1=[" + sourceDir + "]");

        // Example: sourceDir "/data/app/pkg-1/base.apk" gives libDirPath "/data/app/pkg-1/lib";
        // cutting the four characters "/lib" then gives the app directory "/data/app/pkg-1", whose
        // files are scanned for split APKs.
        int pos = sourceDir.lastIndexOf("/");
        String libDirPath = sourceDir.substring(0, pos);
        libDirPath += "/lib";
        Log.d(logTag, "HHHH 20220121 realLibraryHash()  dirPath2=[" + libDirPath + "]");

        TrustAppLog.addLog("LIB_PATH", libDirPath);

        String appDirPath = libDirPath.substring(0, libDirPath.length() - 4);

        File appDir = new File(appDirPath); 
        File[] appRootFiles = appDir.listFiles();

        if (appRootFiles != null) {
            Log.d(logTag, "HHHH 20220121 APP_ROOT_FILES.size=" + appRootFiles.length);
            TrustAppLog.addLog("APP_ROOT_FILES:size", "" + appRootFiles.length);

            int splitApkCount = 0;
            String oneFilePath = "";
            // Splits are picked by a path containing "arm64" or "armeabi". The first pass only
            // counts matches so the array can be sized, and the second pass fills it with the same
            // test; the two tests must stay identical.
            for(int i = 0; i < appRootFiles.length; i++) {
                oneFilePath = appRootFiles[i].getAbsolutePath();

                TrustAppLog.addLog("APP_ROOT_FILES:" + oneFilePath, ":" + appRootFiles[i].length());

                Log.d(logTag, "HHHH 20220121 APP_ROOT_FILES:" + oneFilePath);

                if(oneFilePath.indexOf("arm64") > -1 ||
                   oneFilePath.indexOf("armeabi") > -1) {
                    TrustAppLog.addLog("APP_ROOT_FILES:" + oneFilePath, "==>target!!");
                    Log.d(logTag, "HHHH 20220121 APP_ROOT_FILES:" + oneFilePath + "==>" + "target!!");
                    splitApkCount++;
                }
                else continue;                
            }
       
            // Arm Set
            File[] splitApks = new File[splitApkCount];            
            int armCount = 0;
            for(int i = 0; i < appRootFiles.length; i++) {
                oneFilePath = appRootFiles[i].getAbsolutePath();

                if(oneFilePath.indexOf("arm64") > -1 ||
                    oneFilePath.indexOf("armeabi") > -1) {
                    splitApks[armCount++] = appRootFiles[i];    
                }
                else continue;                
            }

            // 파일 이름으로 정렬
            sortFiles(splitApks);

            String strFullPath;

            for(int i = 0; i < splitApks.length; i++) {
                strFullPath = splitApks[i].getAbsolutePath();             

                TrustAppLog.addLog("SPLIT_TARGET_APK:" + strFullPath, "" + splitApks[i].length());
                Log.d(logTag, "HHHH 20220121 SPLIT_TARGET_APK:" + strFullPath + ":" + splitApks[i].length());

                apkFiles.add(strFullPath);
            }
        }
        else {
            Log.d(logTag, "HHHH 20220121 APP_ROOT_FILES.size=[null]");          
            TrustAppLog.addLog("APP_ROOT_FILES", "null"); 
        }

        StringBuffer sbAllApkHashData = new StringBuffer();
        String strApkFile = "";

        // Each split's "hash:hash:" string is followed by another ":". A split that fails to hash
        // is logged and left out without stopping the others.
        for(int i = 0; i < apkFiles.size(); i++) {
            strApkFile = (String) apkFiles.get(i);
            Log.d(logTag, "HHHH 20220121 apk_file=[" + strApkFile + "]");          

            TrustAppLog.addLog("apk_path", strApkFile);
            try {
                sbAllApkHashData.append(calcAabSoHash(strApkFile)).append(":");
            }
            catch(Exception e) {
                e.printStackTrace(); 
                TrustAppLog.addLog("aabSoAPKCalcHash exception", strApkFile);
                TrustAppLog.addLog("aabSoAPKCalcHash exception", e.toString());
            }
        }

        File libDir = new File(libDirPath); 
        File[] libFiles = libDir.listFiles();
        // A missing or unreadable lib directory lists as null and is treated as empty, so only
        // split hashes remain.
        if(libFiles == null) libFiles = new File[0];
        
        sortFiles(libFiles);

        // Starts at index 0 and depth 0; the walk fills soFiles as a side effect instead of
        // returning a list.
        RecursiveGetFiles(libFiles, 0 , 0);

        Log.d(logTag, "HHHH 20220121 array_so_file_list.size=[" + soFiles.size() + "]");   

        String oneSoFile = "";
        StringBuffer sbAllLibraryHashData = new StringBuffer();
        TrustAppLog.addLog("LIB_SO_LIST", "" + soFiles.size());
        for(int i = 0; i < soFiles.size();i++) {

            oneSoFile = (String) soFiles.get(i);
            Log.d(logTag, "HHHH 20220121 lib_file=[" + oneSoFile + "]"); 
            String libHashData = null;
            try {
                if(otherLibInfo.length() > 0)
                    otherLibInfo += ",";

                // Tags a path that contains "/arm64" after its first character as "l64/" and any
                // other path as "l/", e.g. ".../lib/arm64/libx.so" becomes "l64/" plus the name
                // from AppUtility.getBaseFileName.
                if(oneSoFile.indexOf("/arm64") > 0) { 
                    otherLibInfo += "l64/" + AppUtility.getBaseFileName(oneSoFile);
                }
                else {
                    otherLibInfo += "l/" + AppUtility.getBaseFileName(oneSoFile);
                }

                // A null read skips hashing for this file, but its otherLibInfo tag has already
                // been added above.
                byte[] libByte = HSJUtil.readFile(oneSoFile);

                if(libByte != null) {
     
                    Sha256Digest soDigest = new Sha256Digest();
                    libHashData = HSJUtil.bin2str(soDigest.digest(libByte, libByte.length));

                    sbAllLibraryHashData.append(libHashData).append(":");

                    Log.d(logTag, "HHHH 20220121 lib_file=[" + oneSoFile + "]=" + libHashData + ""); 

                    TrustAppLog.addLog(oneSoFile, libHashData);

                    libHashData = null;

                    libByte = null;
                }
            }
            catch(Exception e) {
                e.printStackTrace();
                Log.d(logTag, "HHHH 20220121 lib_file=[" + oneSoFile + "] read Excepton:" + e.toString());  
            }
        }

        String strAllApkHashData = sbAllApkHashData.toString();
        sbAllApkHashData = null;

        String strAllLibraryHashData = sbAllLibraryHashData.toString();
        sbAllLibraryHashData = null;

        // "-" separates the two parts only when both are non-empty, e.g. "aa:bb:" and "cc:" give
        // "aa:bb:-cc:". If either part is empty the other is returned unchanged, and both empty
        // give "".
        if(strAllApkHashData.length() > 0 && strAllLibraryHashData.length() > 0)
            strAllApkHashData += "-";

        TrustAppLog.addLog("HASH_APK_RESULT", strAllApkHashData);
        TrustAppLog.addLog("HASH_SO_RESULT", strAllLibraryHashData);
        return strAllApkHashData + strAllLibraryHashData;
    }    
    
    /**
     * 설치된 APK 경로를 찾아 앱 해시를 초기화한다.
     * 실패하면 initAppHashFallback으로 처리한다.
     * 
     * @param context
     */    
    public static void initAppHash(Context context) {      
        try {
            logDebug(logTag, "processInitAppHash() 1.start 20210508"); 
            // FilterE2ECrypto is initialized before hashing, and an init failure is ignored. No
            // exception from this method reaches the caller; every failure ends in initError or in
            // initAppHashFallback.
            FilterE2ECrypto e2eCrypto = FilterE2ECrypto.getInstance();            
            try {
                e2eCrypto.init("", false);
            }
            catch(Exception e) {
            }            

            // aap-plus 관련정보 파싱
            parseApplicationId(context);

            // A hash of more than 20 characters means an earlier call succeeded, so the APK is not
            // hashed again in this process.
            if(appHash.length() > 20) {
                logDebug(logTag, "20220121 processInitAppHash() return:" + appHash);
                return;
            }

            Log.d(logTag, "processInitAppHash() init app 5.0.0.4-2");
            logDebug(logTag, "processInitAppHash() init app 5.0.0.4-2");

            TrustAppLog.addLog("VERSION", "5.0.0.4-2");
           
            String strAppFullName = "";
            String packageName = context.getPackageName();
            logDebug(logTag, "processInitAppHash() 2.strPackageName:[" + packageName + "]");

            PackageManager pm = context.getPackageManager();

            logDebug(logTag, "processInitAppHash() 3.strPackageName:[" + packageName + "]");

            try {
                // First strategy: publicSourceDir from PackageManager. On success the path is
                // recorded, handed to NDK as "package:<path>", and the method returns without
                // trying the others.
                strAppFullName = pm.getApplicationInfo(packageName, 0).publicSourceDir;
                logDebug(logTag, "processInitAppHash() 4.strAppFullName:[" + strAppFullName + "]");                

                TrustAppLog.addLog("APP_PATH", strAppFullName);
                TrustAppLog.setApkPath(strAppFullName);

                logDebug(logTag, "NativeLibraryDir=[" + context.getApplicationInfo().nativeLibraryDir + "]");
                TrustAppLog.addLog("NativeLibraryDir", context.getApplicationInfo().nativeLibraryDir);

                try {
                    hashApkZip(context, strAppFullName);

                    applicationPath = strAppFullName;

                    NDK.getInstance().setClientRes("package:" + strAppFullName);
                    logDebug(logTag, "processInitAppHash() 5.OK");
                    return;
                }
                catch(Exception e) {
                    // 별도처리 하지 않음
                    Log.e(logTag, "processInitAppHash() Exception:" + e.toString());
                }
            }
            catch(Throwable e) {
                    Log.d(logTag, "processInitAppHash() pm.getApplicationInfo:" + e.toString());
            }

            // Second strategy: the package list is used only to check that it is non-empty, and
            // the installed-application list is then scanned for this package's publicSourceDir. A
            // missing match leaves strAppFullName from the first attempt, or "".
            List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
            if(packages != null && packages.size() >= 1) {
                List<android.content.pm.ApplicationInfo> apps = pm.getInstalledApplications(0);

                int totalSize = packages.size(); 
                logDebug(logTag, "processInitAppHash() 5.size:[" + totalSize + "]");       
                int i, subSize = apps.size();
                
                for(i = 0; i < subSize; i++) {
                    if(apps.get(i).packageName.equals(packageName)) {
                        logDebug(logTag, "processInitAppHash()6.find:[" + apps.get(i).packageName + "]");                    
                        strAppFullName = apps.get(i).publicSourceDir;
                        logDebug(logTag, "processInitAppHash()7.strAppFullName:[" + strAppFullName + "]");   
                    }                        
                }

                // A path shorter than 4 characters, or null, counts as not found and hands over to
                // the sourceDir-based fallback.
                if(strAppFullName == null || strAppFullName.length() < 4) {
                    logDebug(logTag, "processInitAppHash()cannot found app path.");   
                    initAppHashFallback(context); 
                    return;
                }

                applicationPath = strAppFullName;

                NDK ndkTemp = NDK.getInstance();
                logDebug(logTag, "processInitAppHash() 8.strAppFullName:[" + strAppFullName + "]"); 
                ndkTemp.setClientRes("package:" + strAppFullName);
                logDebug(logTag, "processInitAppHash() 9.strAppFullName:[" + strAppFullName + "]"); 
                
                logDebug(logTag, "processInitAppHash()AAPProcess.strInitAppPath:[" + applicationPath + "]"); 

                try {
                    hashApkZip(context, strAppFullName);
                }   
                catch(Exception e) {
                    Log.d(logTag, "processInitAppHash() INIT2 : " + e.toString());

                    // initAppHashFallback clears initError when it starts, so this "NEO_002"
                    // survives only if the fallback returns early through its own hash check.
                    initError = "NEO_002";
                    initAppHashFallback(context);
                    return;
                }
            }
            else {
                logDebug(logTag, "processInitAppHash() pm.getInstallPackages(1) return size 0.");     
                initAppHashFallback(context);                
            }
        }
        catch(Exception i) {      
            Log.d(logTag, "processInitAppHash() i Excption:[" + i.toString() + "]");     
            // The raw exception text becomes initError, which requestToken later reports with code
            // "32" and aborts on.
            initError = i.toString();
            initAppHashFallback(context);
        }
    }    

    /**
     * sourceDir 또는 /data/app 아래 후보 경로로 앱 경로를 구해 해시를 계산한다.
     * 
     * @param context
     */
    public static void initAppHashFallback(Context context) {
        try {
            logDebug(logTag, "processInitAppHash2() 11. start---");            

            // initError is cleared first so that a successful fallback leaves no error for
            // requestToken to report; only a failure below sets it again.
            initError = "";
            if(appHash.length() > 20) {
                logDebug(logTag, "processInitAppHash2() return");    
                return;
            }

            String strAppFullName = "";

            String packageName = context.getPackageName();
            Log.d(logTag, "processInitAppHash2() 12.strPackageName:[" + packageName + "]");

            strAppFullName = context.getApplicationInfo().sourceDir;
            if(strAppFullName == null) strAppFullName = "";

            // sourceDir is used as-is only when it starts with "/data/app/" (index 0). Any other
            // location, or an empty path, is replaced by the newest existing candidate from
            // getPackageApkPath.
            int pos1 = strAppFullName.indexOf("/data/app/");
            if(pos1 != 0) {
                Log.d(logTag, "processInitAppHash2() 13-1.AAPProcess:neolook01:" + strAppFullName);
                strAppFullName = getPackageApkPath(context);
            }
            else {
                Log.d(logTag, "processInitAppHash2() 13-2.AAPProcess:neolook01:" + strAppFullName);
            }

            applicationPath = strAppFullName;

            NDK ndkTemp = NDK.getInstance();

            Log.d(logTag, "processInitAppHash2() 14.strAppFullName:[" + strAppFullName + "]"); 
            ndkTemp.setClientRes("package:" + strAppFullName);
            Log.d(logTag, "processInitAppHash2() 15.strAppFullName:[" + strAppFullName + "]"); 
            Log.d(logTag, "processInitAppHash2() AAPProcess.strInitAppPath:[" + applicationPath + "]"); 

            try {
                hashApkZip(context, strAppFullName);
            }               
            catch(Exception e) {
                Log.e(logTag, "processInitAppHash2() apkZipHashProcess exception:" + e.toString());     
                String errStr = e.toString();

                // Only messages longer than 200 characters are cut and have their line breaks
                // replaced by spaces; shorter ones keep their line breaks.
                if(errStr.length() > 200) {
                    errStr = errStr.substring(0, 200);
                    errStr = errStr.replaceAll("\r\n", " ");
                    errStr = errStr.replaceAll("\n", " ");
                }
                // With the ":" suffix the value no longer equals "NEO_002", so requestToken takes
                // its generic branch and reports code "32" including this text.
                initError = "NEO_002:" + errStr;
            }
        }       
        catch(Exception i2) {  
            Log.e(logTag, "processInitAppHash2() i2 Excption:[" + i2.toString() + "]");         
            initError = i2.toString();
        }
    }    

    /**
     * /data/app 아래 후보 APK 경로 중 가장 최근에 수정된 경로를 반환한다.
     * 
     * @param context
     * @return APK 경로
     */
    private static String getPackageApkPath(Context context) {
        String latestPath = "";

        String packageName = context.getPackageName();
        logDebug(logTag, "getPackagePathByName() :[" + packageName + "]"); 

        // Four fixed candidates are checked: "<pkg>-1.apk", "<pkg>-2.apk" and the "base.apk" under
        // the "-1" and "-2" directories of /data/app.
        String strPkgName1 = "/data/app/" + packageName + "-1.apk";
        String strPkgName2 = "/data/app/" + packageName + "-2.apk";

        String strPkgName1Base = "/data/app/" + packageName + "-1/base.apk";
        String strPkgName2Base = "/data/app/" + packageName + "-2/base.apk";

        Date date1 = null;
        Date date2 = null;        
        Date date3 = null;
        Date date4 = null;

        File target1File = null;
        File target2File = null;

        File target3File = null;
        File target4File = null;

        target1File = new File(strPkgName1);

        // A file that exists contributes its last-modified time. A missing one gets a fixed date
        // parsed from a literal so that it can still take part in the comparison below.
        if (target1File.isFile()) {
            long unixTime = target1File.lastModified();
            date1 = new Date(unixTime);
        }
        else {     
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            try {
            date1 = formatter.parse("21/12/2010");
            }
            catch(ParseException pe) {
                pe.printStackTrace();
            } 
        }

        target2File = new File(strPkgName2);
        if (target2File.isFile()) {
            long unixTime = target2File.lastModified();
            date2 = new Date(unixTime);
        }
        else {     
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            try {
            date2 = formatter.parse("21/12/2010");
            }
            catch(ParseException pe) {
                pe.printStackTrace();
            } 
        }

        target3File = new File(strPkgName1Base);
        if (target3File.isFile()) {
            long unixTime = target3File.lastModified();
            date3 = new Date(unixTime);
        }
        else {     
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            try {
                date3 = formatter.parse("21/12/2010");
            }
            catch(ParseException pe) {
                pe.printStackTrace();
            } 
        }

        target4File = new File(strPkgName2Base);
        if (target4File.isFile()) {
            long unixTime = target4File.lastModified();
            date4 = new Date(unixTime);
        }
        else {     
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            try {
            date4 = formatter.parse("21/12/2010");
            }
            catch(ParseException pe) {
                pe.printStackTrace();
            } 
        }

        // The comparisons use strict "greater than", so the earlier candidate wins a tie. If none
        // of the files exists, all dates are equal and the "-1.apk" path is returned.
        Date latestDate = date1;
        latestPath = strPkgName1;
        if(date2.getTime() > latestDate.getTime()) { 
            latestDate = date2;
            latestPath = strPkgName2;
        }

        if(date3.getTime() > latestDate.getTime()) { 
            latestDate = date3;
            latestPath = strPkgName1Base;
        } 

        if(date4.getTime() > latestDate.getTime()) { 
            latestDate = date4;
            latestPath = strPkgName2Base;
        }
 
        return latestPath;      
    }    

    /**
     * 앱 해시값
     * @return INIT_APP_HASH  
     */   
    public static String getAppHash() {
        return appHash; 
    }
    
    /**
     * @return INIT_APP_HASH
     */    
    public String getAppHashValue() {
        return appHash; 
    }
   
    public String getAppIdDigest() {
        return appIdDigest;
    }
    /**
     * Reports the shared totalLength, the byte total of the entries hashed in the latest zip pass.
     */
    public int getHashLength() {
        return totalLength; 
    }
    
    
    /**
     * assets의 ApplicationID를 읽는다.
     * @return ApplicationID 문자열
     */
    private static String readApplicationIdAsset(Context context) throws Exception {
        // A cached value is used only when it is longer than 50 characters. This method reads the
        // cache but never stores into it, so the asset is read again on each uncached call.
        if(cachedApplicationId != null) {      
            if(cachedApplicationId.length() > 50) {
                return cachedApplicationId;
            }
        }

        InputStream is = null;
        StringBuffer sb = new StringBuffer();
        String receiveString = "";
        
        try {
            is = context.getAssets().open(applicationIdFileName);
            // The buffer is sized by available(). Each chunk read is turned into a String with the
            // platform charset and appended; base64 text is plain ASCII, so chunk boundaries do
            // not split characters.
            int size = is.available();
            int n;
            byte[] b = new byte[size];

            while((n = is.read(b)) != -1) {
                 sb.append(new String(b, 0, n));
            }
            receiveString = sb.toString();

            if(is != null) is.close();
            return receiveString;
        }
        catch(Exception e) {
            e.printStackTrace();
            throw new Exception("read application exception:" + e);
        }
    }

    /**
     * @param tz 시간대
     * @param format 날짜 형식
     * @return SimpleDateFormat
     */    
    public SimpleDateFormat makeDateFormat(TimeZone tz, String format) {
        // Lenient parsing is off, so parsing with this format rejects out-of-range fields such as
        // month 13 instead of rolling them over.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setLenient(false);
        sdf.setTimeZone(tz);
        
        return sdf;
    }  

    private SimpleDateFormat createTimestampFormat() {
        // Timestamps use the fixed "GMT+9" zone, not the device's own zone, so the same instant
        // formats the same on every device.
        TimeZone korTz = TimeZone.getTimeZone("GMT+9");
        SimpleDateFormat sdf = makeDateFormat(korTz, "yyyyMMddHHmmss");
        return sdf;
    }    

    /**
     * @return yyyyMMddHHmmss 형식 문자열, null이면 빈 문자열
     */    
    public String formatDate(Date d) {
        String dateString = "";
        // A null date gives "" instead of throwing.
        if (d != null) {
            SimpleDateFormat sdf = createTimestampFormat();
            dateString = sdf.format(d);
        }
        return dateString;        
    } 
    
    private void requestDeviceId(Context context) throws Exception {
        // Device registration: RequestProcess builds the message from the ApplicationID,
        // MakeMessage wraps it for the server public key, the reply is unwrapped and checked with
        // verifyDeviceID, and the DeviceID is stored in memory and, unless it is an EMERGENCY ID,
        // on disk.
        int resCode = 0;

        logDebug(logTag, "requestDeviceID() start");        
        
        // get applicationID Data (global variable)
        String requestAppData = applicationIdData;

        // make Device Regist Message
        RequestProcess requestProcess = null;

        String requestUserInfo = userInfo; 
        String sysId = "AAB";
        String requestAppDevVer = Build.VERSION.RELEASE;

        String requestDevId = "0000000000";

        logDebug(logTag, "requestDeviceID() : " +  requestDevId); 
  
        requestProcess = null;
        try {
            // The constant requestDevId is sent because no DeviceID exists yet; the real ID
            // arrives in the reply.
            requestProcess = new RequestProcess(sysId,
                                                requestAppDevVer, 
                                                requestDevId, 
                                                requestUserInfo);
            resCode = requestProcess.makeDeviceIDMsg(requestAppData);
        }
        catch(Exception e) {
            throw new Exception(logTag + " RequestProcess(makeDeviceIDMsg) excetion" + e.toString());
        }

        if(resCode != 0)
            throw new Exception("RequestProcess ResCode:" + resCode +",ResData" + requestProcess.getErrorDesc());


        byte[] byDeviceRegistMsg = requestProcess.getRequestMessage();
        logMessage("byDeviceRegistMsg length : " + byDeviceRegistMsg.length);

        // Sets the shared static context; later code in this class does not read it back.
        appContext = context;            

        // init make message     
        MakeMessage makeMessage = null;
        try {
            makeMessage = new MakeMessage();
        }
        catch(Exception e) {
            throw new Exception(logTag + " MakeMessage(new) excetion" + e.toString());

        }

        // MakeMessage must be initialized with the server public key taken from requestProcess
        // before makeRequestData. The key comes from the message built above, so makeDeviceIDMsg
        // has to run first.
        try {
            // get server public key            
            byte[] serverPublicKey = requestProcess.getServerPublicKey();
            resCode = makeMessage.init(serverPublicKey);
        }
        catch(Exception e) {
            throw new Exception(logTag + " MakeMessage(getServerPublicKey) excetion" + e.toString());
        }

        if(resCode != 0)
            throw new Exception("MakeMessage init ResCode:" + resCode + ",ResData" + makeMessage.getErrorDesc());                         


        resCode = makeMessage.makeRequestData(byDeviceRegistMsg);
        if(resCode != 0) 
            throw new Exception("MakeMessage makeRequestData ResCode:" + resCode + ",ResData" + makeMessage.getErrorDesc());

        byte[] byRequestData = makeMessage.getRequestData();
        logMessage("byRequestData length:" + byRequestData.length);
        
        logMessage("HTTP START");      
        // The URL is serverUrl plus the device_regist path plus the request bytes as text from
        // bin2str; serverUrl must already be set by parseApplicationId.
        String strUrl = serverUrl + registPath + HSJUtil.bin2str(byRequestData);
        logDebug(logTag, "process() reqDevID REQ:" + System.currentTimeMillis());
        byte[] byResponseData = HttpTrustClient.httpGet(strUrl, 8);  
        logDebug(logTag, "process() reqDevID RES:" + System.currentTimeMillis());

        // A null HTTP result becomes an "ERROR …" text, so the prefix check below turns it into an
        // exception with a readable message.
        if(byResponseData == null) { 
            Log.e(logTag, "process() requestDeviceID() HTTPGetPostUtil response is null");
            byResponseData = "ERROR Response is NULL(requestDeviceID).".getBytes(); 
        }
        logMessage("HTTP END byResponseData length:" + byResponseData.length);

        //  응답 데이터 처리
        String logMsg = "STRING:[" + new String(byResponseData) + "]" + " HEX:[";
        
        String strHex = "";
        
        try {
            strHex = HSJUtil.bin2str(byResponseData);
            logMsg += strHex;
        }
        catch(Exception e) {
            logMsg += "bytes conversion error.";
        }
        logMsg += "]";

        // Any reply under 500 bytes is treated as abnormal and replaced by an "ERROR
        // requestDeviceID() response is abnormal. [...]" text, so a short server error page also
        // ends in the exception below.
        if(byResponseData.length < 500) {
            Log.e(logTag, "process() " + logMsg); 
            String strResponseData = "ERROR requestDeviceID() response is abnormal. [" + 
                                      new String(byResponseData) + "]";
            byResponseData = strResponseData.getBytes();                               
        }
        
        Log.d(logTag, "ReqDeviceID() response==>" + logMsg);           

        // Only a reply that starts with "ERROR" (index 0) is rejected here; anything else goes on
        // to MakeMessage parsing.
        if(new String(byResponseData).indexOf("ERROR") == 0) {
            throw new Exception(new String(byResponseData));
        }

        // The AAP201 exception thrown inside this try is caught by the catch just below and
        // replaced there by the message-parsing error, so callers see only the second message.
        try {
            resCode = makeMessage.parseResponseData(byResponseData);        
            if(resCode != 0) {
                logMessage("MakeMessage parseResponseData ResCode:" + resCode + ",ResData" + makeMessage.getErrorDesc());

                throw new Exception("ERROR:서버와의 접속이 원활하지 않아 검증 정보를 정상적으로 수신하지 못했습니다. 잠시 후 다시 접속해 주세요(AAP201)");
            }
        }
        catch(Exception ex) {
            Log.e(logTag,"MakeMessage parseResponseData Exception:" + ex.toString());
            Log.e(logTag,"ERROR INFO addr[" + strUrl + "]");
            Log.e(logTag,"ERROR INFO RESDATA STRING[" + new String(byResponseData) + "]");
            Log.e(logTag,"ERROR INFO RESDATA HEXSTR[" + HSJUtil.bin2str(byResponseData) + "]");
            throw new Exception("ERROR: 송수신 메시지 파싱오류. 잠시 후 다시 접속해 주세요(AAP201)");
        } 

            
        byte[] byReceivedDeviceID = null;
        // Verification runs only when the unwrapped response code is 0; the received bytes are
        // then checked against the request by verifyDeviceID before they are used.
        if(makeMessage.getResCode() == 0) { 
            byReceivedDeviceID =  makeMessage.getResData();
            resCode = requestProcess.verifyDeviceID(byReceivedDeviceID);
            if(resCode != 0)
                throw new Exception("Request verifyDeviceID ResCode:" + resCode + ",ResData" + requestProcess.getErrorDesc());
        } 

        deviceId = StringUtility.encodeB64(byReceivedDeviceID);
        Log.d(logTag, "New DeviceID:[" + deviceId + "]");      

        // Emergency DeviceID는 저장하지 않는다
        boolean isEmergencyDeviceID = false;
        DeviceID newDID = new DeviceID();
        // The received ID is parsed again to read its service name; a parse failure aborts before
        // anything is written to disk.
        int fResCode = newDID.fromASN1Object(byReceivedDeviceID);
        if(fResCode != 0) {
            Log.d(logTag, "requestDeviceID() Received DeviceID.fromASN1Object error:" + fResCode + "," + newDID.getErrorDesc());
            throw new Exception("Received DeviceID.fromASN1Object error.");
        }
        ReqDeviceIDInfo reqDeviceIDInfo = newDID.getReqDeviceIDInfo();
        
        // An EMERGENCY DeviceID is used for this run but not saved, so the next run finds no valid
        // file and registers again.
        if(reqDeviceIDInfo.getServiceName().equals("EMERGENCY")) {         
            isEmergencyDeviceID = true;
            Log.d(logTag, "requestDeviceID() NewDeviceID emergency process");
        } 

        // save DeviceID
        if(isEmergencyDeviceID == false) {
            // The base64 DeviceID goes to DeviceID.aap under the files directory, where runProcess
            // reads it on later runs.
            String filePath = context.getFilesDir().getAbsolutePath();

            HSJUtil.writeFile(deviceId.getBytes(), 
                            filePath + "/" + deviceIdFileName, 
                            false);
        }
    }


    /**
     * 서버로 부터 Token을 받아 전역변수에 저장한다.
     * 
     * @param  context   Application Context
     * @return 0
     * @throws Exception
     */
    private int requestToken(Context context) throws Exception {
        // Every normal return yields 0, because each non-zero code from RequestProcess or
        // MakeMessage throws. On success it sets token, randomProcess, clientNonce and
        // encClientNonce; deviceId and applicationIdData must be set beforehand.
        int resCode = 0;

        // get applicationID Data (global variable)
        String requestAppData = applicationIdData;

        String requestUserInfo = userInfo; 
        String requestDevId = deviceId; 

        String sysId = "AAB"; 
        String requestAppDevVer = Build.VERSION.RELEASE;

        RequestProcess requestProcess = new RequestProcess(sysId,
                                                requestAppDevVer, 
                                                "0000000000", 
                                                requestUserInfo);
        // The token request carries the ApplicationID and the current DeviceID; RequestProcess is
        // built with the same constant ID string as in registration.
        resCode = requestProcess.makeTokenMsgByHash(requestAppData, requestDevId);
        if(resCode != 0) 
            throw new Exception("RequestProcess ResCode:" + resCode + ",ResData" + requestProcess.getErrorDesc());
        
        byte[] byDeviceRegistMsg = requestProcess.getRequestMessage();

        // init make message    
        MakeMessage makeMessage = new MakeMessage();
        resCode = makeMessage.init(requestProcess.getServerPublicKey());
        if(resCode != 0) 
            throw new Exception("MakeMessage init ResCode:" + resCode + ",ResData" + makeMessage.getErrorDesc());

        resCode = makeMessage.makeRequestData(byDeviceRegistMsg);
        if(resCode != 0) 
            throw new Exception("MakeMessage makeRequestData ResCode:" + resCode + ",ResData" + makeMessage.getErrorDesc());

        byte[] byRequestData = makeMessage.getRequestData();
        
        String strUrl = serverUrl + tokenPath + HSJUtil.bin2str(byRequestData);     
        logDebug(logTag, "process() reqTok REQ:" + System.currentTimeMillis());
        byte[] byResponseData = HttpTrustClient.httpGet(strUrl, 8);         
        logDebug(logTag, "process() reqTok RES:" + System.currentTimeMillis());

        if(byResponseData == null) { 
            Log.e(logTag, "process() requestToken() HTTPGetPostUtil response is null");
            byResponseData = "ERROR Response is NULL(requestToken).".getBytes(); 
        }
        logDebug(logTag, "requestToken() Http res size=" + byResponseData.length);

        //  응답 데이터 처리
        String logMsg = "STRING:[" + new String(byResponseData) + "]" + " HEX:[";
        String strHex = "";
        try {
            strHex = HSJUtil.bin2str(byResponseData);
            logMsg += strHex;
        }
        catch(Exception e) {
            logMsg += "bytes conversion error.";
        }
        logMsg += "]";

        // The same checks as in requestDeviceId: a null reply or one under 500 bytes becomes
        // "ERROR …" text and is thrown below.
        if(byResponseData.length < 500) {
            Log.e(logTag, "process() " + logMsg); 
            String strResponseData = "ERROR requestToken() response is abnormal. [" + 
                                      new String(byResponseData) + "]";
            byResponseData = strResponseData.getBytes();
        }
        
        Log.d(logTag, "requestToken() response==>" + logMsg);   

        if(new String(byResponseData).indexOf("ERROR") == 0) {
            throw new Exception(new String(byResponseData));
        }

        // Unlike requestDeviceId, a non-zero parse code here is thrown with the MakeMessage error
        // text, not a generic message.
        resCode = makeMessage.parseResponseData(byResponseData);    
        if(resCode != 0) {
            throw new Exception("MakeMessage parseResponseData ResCode:" + resCode + ",ResData" + makeMessage.getErrorDesc());
        }

        if(makeMessage.getResCode() == 0) { 
            // 토큰 검증
            resCode = requestProcess.verifyToken(makeMessage.getResData());                     
            if(resCode != 0)
                throw new Exception("MakeMessage verifyToken ResCode:" + resCode + ",ResData" + requestProcess.getErrorDesc());  
        } 

        AuthToken authToken = null;
        AuthTokenInfo authTokenInfo = null;
        int requestDelay = 3;

        // The token is stored before it is parsed, so the error reports below can already include
        // it.
        token = StringUtility.encodeB64(makeMessage.getResData());

        String tokenAppHash = null;

        // Token 파싱
        try {
            authToken = new AuthToken();
            authToken.fromASN1Object(makeMessage.getResData());
            authTokenInfo = authToken.getAuthTokenInfo();
            tokenAppHash = authTokenInfo.getAPPHash();            
            // Parses the token's APPLen field as an integer; a non-numeric value lands in the
            // catch below and aborts with the server message.
            requestDelay = Integer.parseInt(authTokenInfo.getAPPLen());
            randomProcess = authTokenInfo.getRandomProcess();
        }
        catch(Exception e) {
           e.printStackTrace();
           throw new Exception("앱 위변조 검증 오류입니다.\nSERVER MESSAGE:" + new String(makeMessage.getResData()));       
        }

        // 초기화 중 발생한 오류 신고
        try {           
            // Init errors are checked only now, once a token exists for the report. "NEO_001" is
            // reported as "31"/"GetPath", "NEO_002" as "32"/"CalcHash", and any other text longer
            // than one character as "32" with that text; each then throws.
            if(initError.equals("NEO_001")) {
                ReportClient.reportError(context, ReportClient.errorReportType, applicationIdData, token, "31", "GetPath", applicationPath);
                throw new Exception("ERROR:앱 위변조 검증 오류입니다.[AAP999]\n" + "경로 검색 오류입니다.");
            }
            else if(initError.equals("NEO_002")) {
                ReportClient.reportError(context, ReportClient.errorReportType, applicationIdData, token, "32", "CalcHash", applicationPath + ":" + initError);   
                throw new Exception("ERROR:앱 위변조 검증오류입니다.[AAP999]\n" + "해쉬 수행 오류:[" + applicationPath + "]");
            }            
            else if(initError.length() > 1){
                ReportClient.reportError(context, ReportClient.errorReportType, applicationIdData, token, "32", "CalcHash", applicationPath + ":" + initError);
                throw new Exception("ERROR:앱 위변조 검증오류입니다.[AAP999]\n" + "해쉬 수행 오류:[" + initError + "]");
            }       
        }   
        catch(Exception e) {
            e.printStackTrace();
            // The exception's toString is cut to 90 characters. When it starts with "ERROR:" the
            // exception text is rethrown; otherwise a "30"/"EXC01" report is sent and an AAP204
            // exception follows.
            String errStr = e.toString();
            if(errStr.length() > 90) {
                errStr = errStr.substring(0, 90);
            }

            if(errStr.startsWith("ERROR:") == true) {
                throw new Exception(e.toString());
            } 
            else {
                ReportClient.reportError(context, ReportClient.errorReportType, applicationIdData, token, "30", "EXC01", errStr);
                throw new Exception("ERROR:위변조검증이 실패했습니다.(AAP204)\r\n" + 
                                "verify hash error:" +
                                e.toString());                  
            }
        } 

        // Both nonces come from the same RequestProcess that produced the token request, which
        // keeps them paired with this token.
        clientNonce = StringUtility.encodeB64(requestProcess.getClientNonce());
        encClientNonce = StringUtility.encodeB64(requestProcess.getEncClientNonce());  

        return resCode;
    }


    public void setToken(String token) {
        this.token = token;
    }    
    public String getToken() {
        return token;
    } 

    // ClientValue Input I/f
    public void setClientValue(String clientValue) { 
        this.clientValue = clientValue;
    }   

    /**
     * Application 관제(변조검증) Server에 보고할 결과통계 데이터
     * @return Parsing Information for Application Change Check 
     */
    public String buildInfoString() {
        StringBuffer sb = new StringBuffer();
        // Produces
        // "CLIENT_VALUE=v||APP_HASH=h||RESULT=00||AND11_AAB_TYPE=model,release||AND11_AAB_LENGTH=n".
        // A null clientValue appears as the text "null".
        sb.append("CLIENT_VALUE").append("=").append(clientValue).append("||");
        
        // Client 검증결과 반환
        sb.append("APP_HASH").append("=").append(appHash).append("||");

        // RESULT is "10" when NDK.isRP() returns 1 and "00" otherwise.
        if(NDK.getInstance().isRP() == 1) {
            sb.append("RESULT=").append(10).append("||");
        }
        else {
            sb.append("RESULT=").append("00").append("||");
        }

        sb.append("AND11_AAB_TYPE=").append(Build.MODEL).append(",").append(Build.VERSION.RELEASE).append("||"); 
        sb.append("AND11_AAB_LENGTH=").append(totalLength);

        // Example: a check-pass reply of "X,5006" sets filterVersion to 5006, so the library list
        // is added; the default 5000 leaves it out.
        if(filterVersion >= filterVersionThreshold) {
            sb.append("||");
            sb.append("AND11_OTHERLIB_INFO=").append(otherLibInfo);
        }

        return sb.toString();
    }       

    
    /** Application Client Identifier */
    public String getClientNonce() {
        return clientNonce;
    }

    /** Application Client Identifier */
    public String getEncClientNonce() {
        return encClientNonce;
    }

    /** NDK Verify Server */
    public void enableVerifyServer() {
        NDK.getInstance().setVerifyServer();
    } 

    /**
     * 서버 응답을 저장하고 NDK에 전달한다.
     * @param serverRes Server Response with NONCE
     */
    public int applyServerResponse(String serverRes) {
        serverResponse = serverRes;        
        // Stores the response before handing it to NDK, and returns NDK's code unchanged.
        return NDK.getInstance().setServerResponse(serverResponse);
    }   
    
    /**
     * @return 저장된 서버 응답
     */
    public String getServerResponse() {
        return serverResponse;
    }

    /**
     * '^' 앞부분만 반환한다.
     */
    private String stripCaret(String s) {
        // Only a '^' after the first character splits the string: "abc^def" gives "abc", while
        // "^abc" is returned unchanged because pos is 0.
        int pos = s.indexOf("^");
        if(pos > 0)
            return s.substring(0, pos);
        else 
            return s;
    }    

    /**
     * Timing Info
     */
    public String getTimingInfo() {
        return timingInfo;
    }

    /**
     * Timing info
     */  
    private void recordTiming(long t1, long t2, long t3, long t4) {
        // Example: t1=1000, t2=1350, t3=1350, t4=1420 gives "350,70".
        timingInfo = (t2-t1) + "," + (t4-t3);
    }    

    private void pause() {
        try {
            // A 200 ms sleep; an interrupt is only printed, so the polling loop in runProcess
            // keeps going.
            Thread.sleep(200);
        }
        catch(InterruptedException ie) { ie.printStackTrace(); }          
    } 
 
    /**
     * 위변조 검증 프로세스를 수행한다.
     * 
     * @param context Android Application Context
     * @param appName Application Member Name
     * @param license 라이선스 문자열
     * @throws Exception 오류코드는 AAP로 시작
     */
    public void runProcess(Context context, String appName, String license) throws Exception {
        logDebug(logTag, "process() START:" + System.currentTimeMillis());

        Log.d(logTag, "***********************************************");
        Log.d(logTag, "TRUSTAPP START PROCESS V5.0.0.6 (2023.05.13)");
        Log.d(logTag, "***********************************************");

        // Polls RootCheck.hashInitialized up to 50 times with a 200 ms pause between tries, about
        // 10 seconds in all, before failing with AAP904.
        int retry = 0;  
        while(true) {
            if(++retry > 50)
                throw new Exception("ERROR:위변조검증 프로세스 중 오류가 발생했습니다. 다시 시작해주세요.(AAP904)");

            if(RootCheck.hashInitialized == true)
                break;      
            else 
                pause();
        }

        // Clears results from any earlier run, so a failure below leaves no stale token or client
        // value.
        token = null;
        clientValue = null;
        
        // License Check
        String strPkgName = context.getPackageName();
        Log.d(logTag, "License Check PackageName=[" + strPkgName + "]" + " LIC=[" + license + "]");        
        
        // The license check and the appName check sit outside the try below, so their failures are
        // thrown without a server report.
        boolean isSucess = AppUtility.verifyAppHash(strPkgName, license);
        
        if (isSucess == false) {
            Log.d(logTag, "License ERROR!!!!!!!!!");
            throw new Exception("ERROR:라이선스 오류입니다.(AAP000)-[" + strPkgName + "]");
        }

        Log.d(logTag, "License OK");

        // Check Parameters
        if(appName == null || appName.length() < 1) 
            throw new Exception("ApplicationName is empty.");                
        
        // Init ApplicationHash
        logDebug(logTag, "process() CHK1:" + System.currentTimeMillis());
        // initAppHash does not throw; any hashing problem is left in initError and surfaces later
        // in requestToken.
        initAppHash(context);
        
        String requestUserInfo = "";
        String filePath = context.getFilesDir().getAbsolutePath();

        File folder = new File(filePath);
        if(!folder.exists()) {
            folder.mkdirs();
        }

        // AAPLUSUSERINFO.txt 
        byte[] byUserInfo = AppUtility.readFileBytes(filePath + "/" + userInfoFileName);
        // A stored user-info file of at least 10 bytes is reused. Otherwise a new
        // "ANDROID-<appName>-<release>-<timestamp>-<rand>-<rand>" string is built, upper-cased and
        // saved.
        if(byUserInfo != null && byUserInfo.length >= 10) {
            requestUserInfo = new String(byUserInfo);
        }
        else {
            // save userinfo
            try {
                StringBuffer sbUserInfoFile = new StringBuffer();
                sbUserInfoFile.append("ANDROID").append("-");
                sbUserInfoFile.append(appName).append("-");
                
                sbUserInfoFile.append(Build.VERSION.RELEASE).append("-");
                sbUserInfoFile.append(formatDate(new Date())).append("-");
                // Each random part is 2 random bytes turned into text by bin2str; together they
                // make generated strings from the same second unlikely to match.
                sbUserInfoFile.append(HSJUtil.bin2str(HSJUtil.getRandom(2))).append("-");
                sbUserInfoFile.append(HSJUtil.bin2str(HSJUtil.getRandom(2)));

                requestUserInfo = sbUserInfoFile.toString();
                requestUserInfo = requestUserInfo.toUpperCase();
                
                HSJUtil.writeFile(requestUserInfo.getBytes(), filePath + "/" + userInfoFileName, false);
            }
            catch(Exception ex) {                       
                ex.printStackTrace();
            }
        }        

        int resultCodeInt = 0;
        // The user-info text must exceed 10 characters to be used; a stored file of exactly 10
        // bytes passes the read check above but fails here, so appName is used instead.
        userInfo = appName;
        if(requestUserInfo.length() > 10)
            userInfo = requestUserInfo;

        logDebug(logTag, "process() CHK2:" + System.currentTimeMillis());

        try {
            // applicationID read & parsing(app Info)        
            parseApplicationId(context);

            logMessage("HTTP START-01");

            String code = "version";
            // The check-pass probe sends the word "version" as bin2str text; a null reply is
            // treated as an empty string.
            String strUrl = serverUrl + checkPassPath + HSJUtil.bin2str(code.getBytes());
            Log.d(logTag, "process() CheckPass REQ:" + System.currentTimeMillis());

            byte[] byResponseData = HttpTrustClient.httpGet(strUrl, 8);
            Log.d(logTag, "process() CheckPass RES:" + System.currentTimeMillis());

            if(byResponseData == null) {
                Log.e(logTag, "process() CheckPass HTTPGetPostUtil response is null");
                byResponseData = "".getBytes(); 
            }            

            logDebug(logTag, "process() AAPProcess:Http res size=" + byResponseData.length + "==>[" + new String(byResponseData) + "]");

            logDebug(logTag, "process() CHK4:" + System.currentTimeMillis());
            String strPass = new String(byResponseData);
            // A reply starting with "P" skips device registration and the token exchange: the
            // ApplicationID text is used as the token and 16 random bytes in base64 as the client
            // value.
            if(strPass.indexOf("P") == 0) {
                token = applicationIdData;
                String encodeText = HSJUtil.encodeB64(HSJUtil.getRandom(16));
                setClientValue(encodeText); 
                logDebug(logTag, "process() CHK5:" + System.currentTimeMillis());
                return;
            }

            // filterVersion goes back to 5000 on each run and takes the second comma field when
            // there is one, e.g. "OK,5006" gives 5006; a comma at index 0 or a non-numeric field
            // keeps 5000.
            filterVersion = 5000;
            strPass = strPass.trim();
            if(strPass.indexOf(",") > 0) {
                String[] arrTmp = strPass.split(",");
                try {
                    filterVersion = Integer.parseInt(arrTmp[1]);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d(logTag, "process() SERVER_FILTER_VERSION:" + filterVersion);
            
            String deviceIDPath = context.getFilesDir().getAbsolutePath();

            File deviceIdfolder = new File(deviceIDPath);
            if (!deviceIdfolder.exists()) {
                deviceIdfolder.mkdirs();       
            }

            // read deviceID
            byte[] byDeviceId = AppUtility.readFileBytes(deviceIDPath + "/" + deviceIdFileName);
            // A missing file or one under 100 bytes triggers registration. The "err" marker
            // written elsewhere in this method is 3 bytes, so writing it forces a fresh DeviceID
            // on the next run.
            if(byDeviceId == null || byDeviceId.length < 100) {
                try {
                    Log.d(logTag, "process() first DeviceID request start");                   
                    requestDeviceId(context); 
                }
                catch(Exception e) {
                    Log.d(logTag, "process() requestDeviceID excepton:" + e);
                    throw new Exception("requestDeviceID excepton:" + e);
                }
            }
            else { 
                deviceId = new String(byDeviceId);
            } 

            DeviceID didObj = new DeviceID();
            // A stored DeviceID that does not parse is overwritten with "err" before throwing, so
            // the next run registers again instead of failing the same way.
            resultCodeInt = didObj.fromASN1Object(StringUtility.decodeB64(deviceId));
            if(resultCodeInt != 0) {
                Log.d(logTag, "process() DeviceID.fromASN1Object error:" + resultCodeInt + "," + didObj.getErrorDesc());
                HSJUtil.writeFile("err".getBytes(), deviceIDPath + "/" + deviceIdFileName, false);
                throw new Exception("DeviceID.fromASN1Object error. (deleting...)");
            }

            ReqDeviceIDInfo reqDeviceIDInfo = didObj.getReqDeviceIDInfo();

            // Old DeviceID Check And Remove
            String applicationPkgName = context.getPackageName();
            String reqDevicePkgName = reqDeviceIDInfo.getPackageName();
            // A DeviceID issued for another package is invalidated and replaced at once; the new
            // ID must parse and match the package, or the run aborts.
            if (!reqDevicePkgName.equals(applicationPkgName)) {
                Log.d(logTag, "DID PackageName error. APP-" +  applicationPkgName + ":DID-" + reqDevicePkgName);  
                // delete packagename error deviceID...
                HSJUtil.writeFile("err".getBytes(), deviceIDPath + "/" + deviceIdFileName, false);

                // Regenerate DeviceID
                try {
                    Log.d(logTag, "process() new DeviceID request start(from DID packagename error)");                   
                    requestDeviceId(context); 
                }
                catch(Exception e) {
                    Log.d(logTag, "process() requestDeviceID excepton:" + e);
                    throw new Exception("requestDeviceID excepton:" + e);
                }                

                DeviceID didObj2 = new DeviceID();
                resultCodeInt = didObj2.fromASN1Object(StringUtility.decodeB64(deviceId));                
                if(resultCodeInt != 0) {
                    Log.d(logTag, "process() DeviceID.fromASN1Object error:" + resultCodeInt + "," + didObj2.getErrorDesc());
                    HSJUtil.writeFile("err".getBytes(), deviceIDPath + "/" + deviceIdFileName, false);
                    throw new Exception("DeviceID.fromASN1Object error. (deleting...)");
                }                

                reqDeviceIDInfo = didObj2.getReqDeviceIDInfo();

                applicationPkgName = context.getPackageName();
                String reqDevicePkgName2 = reqDeviceIDInfo.getPackageName();
                if (!reqDevicePkgName2.equals(applicationPkgName)) {
                    throw new Exception("DID PackageName error. APP-" +  applicationPkgName + ":DID-" + reqDevicePkgName2);   
                }                          
            }
            
            // An EMERGENCY DeviceID is invalidated on disk but still used for this run's token
            // request.
            if(reqDeviceIDInfo.getServiceName().equals("EMERGENCY")) {         
                Log.d(logTag, "process() deleting emergency deviceID");
                HSJUtil.writeFile("err".getBytes(), deviceIDPath + "/" + deviceIdFileName, false);                
            }        

            // t1 to t2 covers requestToken; t3 equals t2, so the second timing span measures only
            // the client-value step.
            long t1 = System.currentTimeMillis();
            try {
                resultCodeInt = requestToken(context);
            }                
            catch(Exception e) {
                // A failure text containing "ServiceName is not equal" after its first character
                // invalidates the stored DeviceID. Every token failure is reported as
                // "32"/"ReIssueDID", with token possibly still null.
                if(e.toString().indexOf("ServiceName is not equal") > 0)
                { 
                    // delete deviceId
                    HSJUtil.writeFile("err".getBytes(), deviceIDPath + "/" + deviceIdFileName, false);
                }

                ReportClient.reportError(context, ReportClient.errorReportType, applicationIdData, token, "32", "ReIssueDID", "EMPTY"); 
                throw new Exception("token error:" + e);
            }

            long t2 = System.currentTimeMillis();                
            long t3 = t2;

            if(resultCodeInt == 1) {
                recordTiming(t1,t2,t3,System.currentTimeMillis());
                String clientValue = HSJUtil.getRandomB64(15);      
                setClientValue(clientValue);
                return;             
            }

            trace("start NDK.getInstance()");            
            NDK ndkTemp = NDK.getInstance();

            String strPackagePath = context.getFilesDir().getAbsolutePath();
           
            // ClientValue Compute
            trace("start genClientValue()");            
            // The native call combines the package name, the randomProcess value from the token,
            // the files directory, clientNonce and the token, so requestToken must have succeeded
            // first.
            byte[] byClientValue = ndkTemp.genClientValue(context.getPackageName(),
                                                          randomProcess,
                                                          strPackagePath, 
                                                          clientNonce, 
                                                          token);             
            long t4 = System.currentTimeMillis();   
            recordTiming(t1,t2,t3,t4); 
            trace("end genClientValue()");                     
            // Output under 20 bytes is taken as a native error and its text is logged, but the
            // output is still stored as the client value below.
            if(byClientValue.length < 20) {
                logDebug(" XXXXXX error", stripCaret(new String(ndkTemp.getError())));       
            }  

            // Only the text before a '^' that is not the first character becomes the client value,
            // as stripCaret defines.
            setClientValue(stripCaret(new String(byClientValue)));
        }
        catch(Exception e) {
            e.printStackTrace();

            // Failures inside this try, including those already reported, are reported again as
            // "32"/"EXC02" with the first 90 characters, and then rethrown with the prefix
            // "requestToken error : ".
            String errStr = e.toString();
            if(errStr.length() > 90) {
                errStr = errStr.substring(0, 90);
            }    

            ReportClient.reportError(context, ReportClient.errorReportType, applicationIdData, token, "32", "EXC02", errStr);                
           
            throw new Exception("requestToken error : " + e);
        }   
    }
}
