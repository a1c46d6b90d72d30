/*
 * Robolectric tests of the toolkit classes an app calls, run against the shared AAPlusServer from
 * StandIn. setUp gets this package's ApplicationID (issued once per JVM), registers the app's own
 * apk on the server so that tokens can be made from it, and initializes a toolkit, waiting for its
 * hash thread. The licence check stops process, so most tests call StandIn.runSteps on the
 * toolkit's TrustAppClient. They then decode the DeviceID file, the AuthToken and the ||-separated
 * client value and check them against what the server puts in. Static client state and the
 * server's settings carry over between tests, so any setting changed here is put back.
 */
package com.aldetor.aaplus.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.aldetor.app.security.StringUtility;
import com.aldetor.app.security.aaplus.message.AuthToken;
import com.aldetor.app.security.aaplus.message.AuthTokenInfo;
import com.aldetor.app.security.aaplus.message.DeviceID;
import com.soltato.trustapp.TrustAppToolkit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** The toolkits an app calls, through TrustAppClient, against the AAPlus stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ToolkitTest {
	Context context;
	String appId;
	File apk;
	File didFile;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		appId = StandIn.appApplicationId(context);
		apk = new File(context.getApplicationInfo().sourceDir);
		didFile = new File(context.getFilesDir(), "DeviceID.aap");
		com.aldetor.aaplus.toolkit.AAPToolkit.setApplicationID(appId);
		com.minevo.aaplus.toolkit.AAPToolkit.initializeDefault(context);
		StandIn.awaitHash();
	}

	/**
	 * Splits on "||", then each field at its first "=", so "A=1||B=x=y" gives A→1 and B→x=y; a
	 * field without "=" throws.
	 */
	static Map<String, String> fields(String clientValue) {
		Map<String, String> map = new HashMap<>();
		for (String field : clientValue.split("\\|\\|")) map.put(field.split("=", 2)[0], field.split("=", 2)[1]);
		return map;
	}

	/** A DeviceID that the stand-in registers through DeviceActivity, stored as the app stores its own. */
	String storeDeviceId(String applicationId) throws Exception {
		// The registration activity hands the new DeviceID back in the ResData extra.
		String did = StandIn.result(new Intent("com.minevo.aaplus.android.client.requestDevice")
				.putExtra("ApplicationID", applicationId).putExtra("UserInfo", "stored")).getStringExtra("ResData");
		// Written to the file where runSteps reads the stored DeviceID.
		Files.write(didFile.toPath(), did.getBytes());
		return did;
	}

	String storedPackage() throws Exception {
		DeviceID did = new DeviceID();
		// A return of 0 from fromASN1Object is taken as a successful parse.
		assertEquals(0, did.fromASN1Object(StringUtility.decodeB64(new String(Files.readAllBytes(didFile.toPath())))));
		return did.getReqDeviceIDInfo().getPackageName();
	}

	@Test
	public void initializeHashesTheInstalledApk() throws Exception {
		com.minevo.aaplus.toolkit.AAPToolkit toolkit = new com.minevo.aaplus.toolkit.AAPToolkit();
		// 40 upper-case hex digits, the length of a SHA-1 digest.
		assertTrue(toolkit.getErrorAppHash(), toolkit.getErrorAppHash().matches("[0-9A-F]{40}"));
		long hashed = 0;
		try (ZipFile zip = new ZipFile(apk)) {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				// Adds the uncompressed sizes of the .xml and .arsc entries only, the endings
				// named in the ApplicationID that StandIn issues.
				if (entry.getName().endsWith(".xml") || entry.getName().endsWith(".arsc")) hashed += entry.getSize();
			}
		}
		assertTrue(hashed > 0);
		assertEquals(hashed, toolkit.getErrorAppLength());

		// A split apk with a native library beside the installed one, and no lib folder: it counts too.
		File dir = Files.createTempDirectory(new File("target").toPath(), "app").toFile();
		try (ZipOutputStream split = new ZipOutputStream(new FileOutputStream(new File(dir, "split_config.arm64_v8a.apk")))) {
			split.putNextEntry(new ZipEntry("lib/arm64-v8a/libcheck.so"));
			split.write(new byte[] {1, 2, 3});
		}
		String alone = toolkit.getErrorAppHash();
		// Points the app at a base.apk that does not exist, in a folder that holds only the split
		// apk.
		context.getApplicationInfo().sourceDir = new File(dir, "base.apk").getAbsolutePath();
		// Clears the static appHash so that the next initAppHash starts without the earlier
		// result.
		StandIn.set(null, "appHash", "");
		TrustAppClient.initAppHash(context);
		assertTrue(toolkit.getErrorAppHash().matches("[0-9A-F]{40}"));
		// The split's native library changes the hash, so that file is counted.
		assertNotEquals(alone, toolkit.getErrorAppHash());
	}

	/** setApplicationID on each toolkit is what TrustAppClient reads; with none it looks for the asset. */
	@Test
	public void givenApplicationIdIsReadByProcessGeneral() throws Exception {
		String[] ids = new String[3];
		// The service names S0, S1 and S2 make three distinct IDs.
		for (int i = 0; i < 3; i++) ids[i] = StandIn.server.issueApplicationId("S" + i, context.getPackageName(), StandIn.url, "");
		com.aldetor.aaplus.toolkit.AAPToolkit aldetor = new com.aldetor.aaplus.toolkit.AAPToolkit();
		com.zalvara.appdefence.AAPToolkit zalvara = new com.zalvara.appdefence.AAPToolkit();
		TrustAppToolkit soltato = new TrustAppToolkit();
		com.aldetor.aaplus.toolkit.AAPToolkit.setApplicationID(ids[0]);
		aldetor.processGeneral(context);
		com.zalvara.appdefence.AAPToolkit.setApplicationID(ids[1]);
		zalvara.processGeneral(context);
		TrustAppToolkit.setApplicationID(ids[2]);
		soltato.processGeneral(context);
		String[] digests = {aldetor.getErrorAppIDHash(), zalvara.getErrorAppIDHash(), soltato.getErrorAppIDHash()};
		for (int i = 0; i < 3; i++) {
			// SHA-1 over the decoded ApplicationID bytes, in Base64: 28 characters for the 20-byte
			// digest.
			byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(Base64.getDecoder().decode(ids[i]));
			assertEquals(Base64.getEncoder().encodeToString(sha1), digests[i]);
		}
		TrustAppToolkit.setApplicationID(null);
		TrustAppToolkit none = new TrustAppToolkit();
		none.processGeneral(context);
		// With no ID set and no asset to find, the digest is empty.
		assertEquals("", none.getErrorAppIDHash());
	}

	@Test
	public void processBehindItsLicenceCheck() throws Exception {
		com.zalvara.appdefence.AAPToolkit toolkit = new com.zalvara.appdefence.AAPToolkit();
		// Debug mode sets the static TrustAppClient.logEnabled, so it is switched off again at the
		// end.
		toolkit.setDebugMode(true);
		assertTrue(TrustAppClient.logEnabled);
		try {
			toolkit.process(context, "tester", "0123456789", false);
			fail("a wrong licence passed");
		} catch (Exception e) {
			assertTrue(e.toString(), e.toString().contains("AAP000"));
		}
		TrustAppClient client = StandIn.clientOf(toolkit);
		// Replays the steps after the licence check directly on the toolkit's own client.
		StandIn.runSteps(client, context);
		assertEquals(context.getPackageName(), storedPackage());

		AuthToken token = new AuthToken();
		assertEquals(0, token.fromASN1Object(StringUtility.decodeB64(toolkit.getToken())));
		AuthTokenInfo info = token.getAuthTokenInfo();
		byte[] apkBytes = Files.readAllBytes(apk.toPath());
		// AAPlusServer writes the upper-case hex SHA-256 of the whole registered apk, the same
		// file read here, and its byte count.
		assertEquals(StringUtility.hashBin2Str(2, apkBytes), info.getAPPHash());
		assertEquals(String.valueOf(apkBytes.length), info.getAPPLen());

		Map<String, String> value = fields(toolkit.getClientValue());
		// The seed joins the package name, the token's random process value, the app hash, the
		// client nonce and the token, in that order.
		String seed = context.getPackageName() + info.getRandomProcess() + toolkit.getErrorAppHash()
				+ toolkit.getClientNonce() + toolkit.getToken();
		assertEquals(StringUtility.hashBin2Str(2, seed.getBytes()), value.get("CLIENT_VALUE"));
		assertEquals(toolkit.getErrorAppHash(), value.get("APP_HASH"));
		assertEquals("00", value.get("RESULT"));
		assertEquals(Build.MODEL + "," + Build.VERSION.RELEASE, value.get("AND11_AAB_TYPE"));
		assertEquals(String.valueOf(toolkit.getErrorAppLength()), value.get("AND11_AAB_LENGTH"));
		assertTrue(value.get("AND11_OTHERLIB_INFO"), value.get("AND11_OTHERLIB_INFO").contains("AndroidManifest"));
		// The nonce is 20 bytes; its encrypted form is 256 bytes, one block of the server's
		// 2048-bit RSA key, which /server/verify_token decrypts with that key.
		assertEquals(20, StringUtility.decodeB64(toolkit.getClientNonce()).length);
		assertEquals(256, StringUtility.decodeB64(toolkit.getEncClientNonce()).length);
		assertTrue(toolkit.getProcessingTime().matches("\\d+,\\d+"));

		// A DeviceID for this package is stored first, so runSteps must keep it rather than
		// request another.
		String stored = storeDeviceId(appId);
		StandIn.runSteps(client, context);
		assertEquals(stored, new String(Files.readAllBytes(didFile.toPath())));
		assertEquals(stored, StandIn.get(client, "deviceId"));

		toolkit.setDebugMode(false);
		assertFalse(TrustAppClient.logEnabled);
	}

	/** Pass mode, an older filter version, a DeviceID of another package, a DeviceID of another service. */
	@Test
	public void processBranches() throws Exception {
		TrustAppClient client = new TrustAppClient();
		try {
			// The server's settings are shared by all tests, so the finally below puts back 5005
			// and turns pass mode off.
			StandIn.server.filterVersion = 5000;
			StandIn.runSteps(client, context);
			// Filter version 5000 leaves AND11_OTHERLIB_INFO out of the info string.
			assertFalse(client.buildInfoString().contains("AND11_OTHERLIB_INFO"));

			StandIn.server.passMode = true;
			TrustAppClient passed = new TrustAppClient();
			StandIn.runSteps(passed, context);
			// In pass mode the token is the ApplicationID itself, and CLIENT_VALUE is 16 random
			// bytes.
			assertEquals(appId, passed.getToken());
			assertEquals(16, StringUtility.decodeB64(fields(passed.buildInfoString()).get("CLIENT_VALUE")).length);
		} finally {
			StandIn.server.filterVersion = 5005;
			StandIn.server.passMode = false;
		}

		// The server copies the service and package of the ApplicationID into the DeviceID, so
		// this one names com.example.other.
		storeDeviceId(StandIn.server.issueApplicationId("AAPLUS", "com.example.other", StandIn.url, ""));
		assertEquals("com.example.other", storedPackage());
		// runSteps finds the wrong package and stores a new DeviceID for this app.
		StandIn.runSteps(client, context);
		assertEquals(context.getPackageName(), storedPackage());

		// The package is right but the service is OTHER: the token request is refused and the file
		// is marked "err".
		storeDeviceId(StandIn.server.issueApplicationId("OTHER", context.getPackageName(), StandIn.url, ""));
		try {
			StandIn.runSteps(client, context);
			fail("a DeviceID of another service was taken");
		} catch (Exception e) {
			assertTrue(e.toString(), e.toString().contains("ServiceName is not equal"));
		}
		assertEquals("err", new String(Files.readAllBytes(didFile.toPath())));
	}

	/** The client nonce that /server/verify_token gives back is accepted only once checking is on. */
	@Test
	public void serverValue() throws Exception {
		com.minevo.aaplus.toolkit.AAPToolkit toolkit = new com.minevo.aaplus.toolkit.AAPToolkit();
		TrustAppClient client = StandIn.clientOf(toolkit);
		StandIn.runSteps(client, context);
		// The nonce handed back is the one the token carries, decrypted by the server, so it must
		// equal the client's.
		String nonce = StandIn.result(new Intent("com.minevo.aaplus.android.client.requestVerify")
				.putExtra("ApplicationID", appId).putExtra("Token", toolkit.getToken())).getStringExtra("ResData");
		assertEquals(toolkit.getClientNonce(), nonce);
		// Before checking is on, even the right nonce gives a non-zero result.
		assertNotEquals(0, toolkit.setServerValue(nonce));
		try {
			// The licence still fails, but the test relies on this call with true having turned
			// checking on.
			toolkit.process(context, "tester", "0123456789", true);
			fail("a wrong licence passed");
		} catch (Exception e) {
			assertTrue(e.toString().contains("AAP000"));
		}
		// Now a wrong nonce of the right length is refused, and the real one gives 0.
		assertNotEquals(0, toolkit.setServerValue(StringUtility.encodeB64(new byte[20])));
		assertEquals(0, toolkit.setServerValue(nonce));
	}

	static void awaitSent() throws Exception {
		// Polls up to 10 s while ReportClient sends in the background, and returns as soon as no
		// send is running.
		for (int i = 0; i < 100 && ReportClient.sending; i++) Thread.sleep(100);
	}

	/** Error reports and pass-through after a token; one that fails does not stop the later ones. */
	@Test
	public void reportToServer() throws Exception {
		com.aldetor.aaplus.toolkit.AAPToolkit toolkit = new com.aldetor.aaplus.toolkit.AAPToolkit();
		// A fresh toolkit has no token, so nothing is sent.
		new com.aldetor.aaplus.toolkit.AAPToolkit().reportToServer(context, "41", "no token");
		assertFalse(ReportClient.sending);
		TrustAppClient client = StandIn.clientOf(toolkit);
		StandIn.runSteps(client, context);
		// A one-character error code is not sent either.
		toolkit.reportToServer(context, "4", "short code");
		assertFalse(ReportClient.sending);

		// Two reports that must fail, one with an unreadable token and one to an ID naming port 1;
		// each is awaited so that it does not overlap the next.
		ReportClient.reportError(context, ReportClient.errorReportType, appId, "not a token", "42", "unreadable", "");
		awaitSent();
		String unreachable = StandIn.server.issueApplicationId("AAPLUS", context.getPackageName(), "http://localhost:1/", "");
		ReportClient.reportError(context, ReportClient.errorReportType, unreachable, toolkit.getToken(), "43", "unreachable", "");
		awaitSent();
		// Counted after the failing reports, so exactly the next two sends must reach the server.
		int before = StandIn.server.reports.size();
		toolkit.reportToServer(context, "44", "reason");
		awaitSent();
		ReportClient.reportError(context, ReportClient.passThruType, appId, toolkit.getToken(), "", "HASH", "123");
		awaitSent();

		AuthToken token = new AuthToken();
		token.fromASN1Object(StringUtility.decodeB64(toolkit.getToken()));
		String nonce = token.getAuthTokenInfo().getServerNonce();
		assertEquals(before + 2, StandIn.server.reports.size());
		String report = StandIn.server.reports.get(before);
		// The server stores the command, a colon and the hex-decoded req_data; the expected nonce
		// comes from the token.
		assertTrue(report, report.startsWith("device_err_report:SERVER_NONCE=" + nonce + "&ERR_CODE=44&REASON=reason&USER_INFO="));
		// The user info carries the device model and the Android release between commas.
		assertTrue(report, report.contains("," + Build.MODEL + "," + Build.VERSION.RELEASE + ","));
		assertEquals("device_pass_thru:SERVER_NONCE=" + nonce + "&APP_HASH=HASH&APP_LEN=123", StandIn.server.reports.get(before + 1));
	}
}
