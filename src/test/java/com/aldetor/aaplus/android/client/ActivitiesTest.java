/*
 * Runs the client's activities under Robolectric against the StandIn helpers, which the setup
 * loads with a registered package file and an ApplicationID issued for it. Each request sends an
 * intent and reads back the result intent, whose ResCode and ResData the tests check, covering
 * issue, verification, the package hash, background requests and the demo screen.
 */
package com.aldetor.aaplus.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.aldetor.app.security.StringUtility;
import com.aldetor.app.security.aaplus.message.DeviceID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
	static final String PKG = "com.minevo.aaplus.android.client.demo";
	byte[] apk;
	String appId;

	@Before
	public void setUp() throws Exception {
		// The same bytes are registered and installed, so the hash check passes until a test
		// changes apk.
		apk = Files.readAllBytes(new File("target/resources.ap_").toPath());
		File registered = new File("target/registered.apk");
		Files.write(registered.toPath(), apk);
		StandIn.server().register(PKG, registered);
		appId = StandIn.server.issueApplicationId("DEMO", PKG, StandIn.url, "demo");
		StandIn.install(PKG, apk);
	}

	@After
	public void tearDown() throws Exception {
		StandIn.install(PKG, null);
	}

	static Intent request(String action, String... extras) throws Exception {
		Intent intent = new Intent("com.minevo.aaplus.android.client." + action);
		// Extras come in key, value pairs; an odd count throws on extras[i + 1].
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		return StandIn.result(intent);
	}

	Intent device(String applicationId) throws Exception {
		return request("requestDevice", "ApplicationID", applicationId, "UserInfo", "qwer");
	}

	Intent token(String deviceId) throws Exception {
		return request("requestToken", "PackageName", PKG, "ApplicationID", appId, "UserInfo", "qwer", "DeviceID", deviceId);
	}

	Intent verify(String token) throws Exception {
		return request("requestVerify", "ApplicationID", appId, "Token", token, "UserInfo", "qwer");
	}

	static void assertRefused(Intent result, String reason) {
		// A missing ResCode defaults to 0 and so counts as not refused; ResData doubles as the
		// failure message.
		assertNotEquals(0, result.getIntExtra("ResCode", 0));
		assertTrue(result.getStringExtra("ResData"), result.getStringExtra("ResData").contains(reason));
	}

	@Test
	public void deviceActivity() throws Exception {
		Intent ok = device(appId);
		assertEquals(ok.getStringExtra("ResData"), 0, ok.getIntExtra("ResCode", -1));
		DeviceID did = new DeviceID();
		// ResData is the Base64 DER of the DeviceID, which must parse and name the issued package
		// and service.
		assertEquals(0, did.fromASN1Object(StringUtility.decodeB64(ok.getStringExtra("ResData"))));
		assertEquals(PKG, did.getReqDeviceIDInfo().getPackageName());
		assertEquals("DEMO", did.getReqDeviceIDInfo().getServiceName());

		// The built-in ApplicationID is refused over this server's key; an empty one fails with
		// SignedMessage's parsing wording.
		assertRefused(device(StandIn.builtInApplicationId()), "cannot be opened with this server's key");
		assertRefused(device(""), "ApplicationID parsing error");
	}

	/** A token for the installed apk, verified back to its client nonce; a changed apk or token is refused. */
	@Test
	public void tokenAndVerifyActivities() throws Exception {
		String deviceId = device(appId).getStringExtra("ResData");
		Intent token = token(deviceId);
		assertEquals(token.getStringExtra("ResData"), 0, token.getIntExtra("ResCode", -1));
		// The nonce is 20 bytes as RequestProcess draws it, and its 256-byte RSA encryption
		// matches a 2048-bit server key.
		String nonce = token.getStringExtra("ClientNonceB64");
		assertEquals(20, StringUtility.decodeB64(nonce).length);
		assertEquals(256, StringUtility.decodeB64(token.getStringExtra("EncClientNonceB64")).length);

		Intent verified = verify(token.getStringExtra("ResData"));
		assertEquals(0, verified.getIntExtra("ResCode", -1));
		// Verification hands back the token request's Base64 client nonce.
		assertEquals(nonce, verified.getStringExtra("ResData"));

		byte[] changed = StringUtility.decodeB64(token.getStringExtra("ResData"));
		// Flipping one bit near the end of the token makes verification fail with ResCode 1.
		changed[changed.length - 5] ^= 1;
		assertEquals(1, verify(StringUtility.encodeB64(changed)).getIntExtra("ResCode", -1));

		// One changed bit in the installed file makes a new token request fail with ResCode 3 and
		// a hash-mismatch message, with a nonzero recorded result code.
		apk[apk.length / 2] ^= 1;
		StandIn.install(PKG, apk);
		Intent differs = token(deviceId);
		assertNotEquals(0, StandIn.resultCode);
		assertEquals(3, differs.getIntExtra("ResCode", -1));
		assertTrue(differs.getStringExtra("ResData"), differs.getStringExtra("ResData").contains("해쉬값이 다릅니다"));
	}

	/** Each activity asks the server from a thread of its own: onCreate returns while the server is silent. */
	@Test
	public void requestsLeaveTheMainThread() throws Exception {
		String deviceId = device(appId).getStringExtra("ResData");
		String token = token(deviceId).getStringExtra("ResData");
		Intent intent = new Intent().putExtra("ApplicationID", appId).putExtra("UserInfo", "qwer")
				.putExtra("PackageName", PKG).putExtra("DeviceID", deviceId).putExtra("Token", token);
		Activity[] started = new Activity[3];
		String url = HttpPostClient.serverUrl;
		// Port 0 lets the system pick a free port; the socket never accepts, so requests to it get
		// no answer while it is open.
		try (ServerSocket silent = new ServerSocket(0)) {
			HttpPostClient.serverUrl = "http://localhost:" + silent.getLocalPort();
			started[0] = Robolectric.buildActivity(DeviceActivity.class, new Intent(intent)).setup().get();
			started[1] = Robolectric.buildActivity(TokenActivity.class, new Intent(intent)).setup().get();
			started[2] = Robolectric.buildActivity(VerifyActivity.class, new Intent(intent)).setup().get();
			// Right after setup no activity may be finishing, showing that onCreate returned
			// before any server answer.
			for (Activity activity : started) assertFalse(activity.getClass().getSimpleName(), activity.isFinishing());
		} finally {
			// serverUrl is static and shared, so it is restored even when an assertion fails.
			HttpPostClient.serverUrl = url;
		}
		for (Activity activity : started) {
			// Waits up to 300 times 50 ms, 15 seconds, for each activity to finish, then requires
			// a nonzero ResCode.
			for (int i = 0; i < 300 && !activity.isFinishing(); i++) Thread.sleep(50);
			assertNotEquals(0, shadowOf(activity).getResultIntent().getIntExtra("ResCode", 0));
		}
	}

	@Test
	public void appActivity() throws Exception {
		Intent ok = request("requestApp", "PackageName", PKG);
		assertEquals(0, ok.getIntExtra("ResCode", -1));
		// ResData must equal the upper-case SHA-256 hex of the installed bytes, and ResLen their
		// length.
		assertEquals(StringUtility.hashBin2Str(2, apk), ok.getStringExtra("ResData"));
		assertEquals(apk.length, ok.getIntExtra("ResLen", 0));

		assertRefused(request("requestApp", "PackageName", "com.example.absent"), "com.example.absent");
	}

	static String dialog(DeviceTokenActivity demo, int button, boolean handsOn) throws Exception {
		demo.findViewById(button).performClick();
		if (handsOn) StandIn.handBack(demo);
		AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		String text = shadowOf(shown).getTitle() + " / " + shadowOf(shown).getMessage();
		System.out.println("DeviceTokenActivity dialog: " + text);
		return text;
	}

	/** The demo reads back the DeviceID it stored; an empty file counts as none. */
	@Test
	public void demoFiles() throws Exception {
		DeviceTokenActivity demo = Robolectric.buildActivity(DeviceTokenActivity.class).setup().get();
		// The file name joins a prefix, the package name and a suffix; the token button must pass
		// the file's text on as DeviceID.
		String name = "Android_com.minevo.aaplus.android.client.demo.did.b64";
		demo.writeFileText(name, "stored");
		demo.findViewById(R.id.tokenButton).performClick();
		assertEquals("stored", shadowOf(demo).getNextStartedActivityForResult().intent.getStringExtra("DeviceID"));

		demo.writeFileText(name, "");
		// The read runs on a daemon thread with a 10-second limit, so a hang on the empty file
		// fails the test instead of stalling it.
		FutureTask<String> read = new FutureTask<>(() -> demo.readFileText(name));
		Thread reader = new Thread(read);
		reader.setDaemon(true);
		reader.start();
		assertEquals("", read.get(10, TimeUnit.SECONDS));
		// An empty stored file counts as no DeviceID, so the token button shows the not-registered
		// dialog.
		assertTrue(dialog(demo, R.id.tokenButton, false).contains("DeviceID가 등록되지 않았습니다"));
	}

	/** The demo screen, with Android's part done: each button's dialog. */
	@Test
	public void demoScreen() throws Exception {
		DeviceTokenActivity demo = Robolectric.buildActivity(DeviceTokenActivity.class).setup().get();
		String app = dialog(demo, R.id.appButton, true);
		assertTrue(app, app.startsWith("Application 확인 성공"));
		assertTrue(app, app.contains("APP HASH [" + StringUtility.hashBin2Str(2, apk) + "]\nAPP LEN [" + apk.length + "]"));

		String device = dialog(demo, R.id.deviceButton, true);
		assertTrue(device, device.startsWith("DeviceID 등록 실패"));
		assertTrue(device, device.contains("cannot be opened with this server's key"));

		// With nothing stored, the token and verify buttons report a missing DeviceID and a
		// missing token.
		assertTrue(dialog(demo, R.id.tokenButton, false).contains("DeviceID가 등록되지 않았습니다"));
		assertTrue(dialog(demo, R.id.verifyButton, false).contains("발급된 Token이 존재하지 않습니다"));
	}
}
