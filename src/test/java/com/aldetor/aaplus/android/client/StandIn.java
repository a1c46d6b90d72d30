/*
 * Shared helpers for the Robolectric tests. A single AAPlusServer is started lazily for the whole
 * JVM, and HttpPostClient.serverUrl is pointed at it. Apks for the pm command are files in the
 * PM_APP_DIR directory. Activities are resolved through the manifest, started with Robolectric and
 * polled until they finish so that their results can be read. TrustAppClient's private fields and
 * methods are reached by reflection, and runSteps replays the client's process through them so
 * that tests get past the licence check.
 */
package com.aldetor.aaplus.android.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import aaplus.standin.AAPlusServer;

import com.aldetor.app.security.StringUtility;
import com.aldetor.app.security.aaplus.message.DeviceID;
import com.hoonsolution.hsjpki.toolkit.HSJUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;

/** The AAPlus stand-in for a test class, the pm stand-in's apps, and Android's part in starting activities. */
final class StandIn {
	/**
	 * Created once by server() and never stopped, so every test class sees the same registered
	 * apps, filterVersion and passMode.
	 */
	static AAPlusServer server;
	/**
	 * Base URL with a trailing slash, written into issued ApplicationIDs as the server address.
	 */
	static String url;
	/**
	 * Issued on the first appApplicationId call and then reused by every later caller in the JVM.
	 */
	static String appId;

	/**
	 * Synchronized so that two callers cannot start two servers; the OS picks the port because 0
	 * is passed.
	 */
	static synchronized AAPlusServer server() throws Exception {
		if (server == null) {
			// The directory where the server's saveData handling writes the files it receives.
			File saved = new File("target/saved");
			saved.mkdirs();
			server = new AAPlusServer(0, null, null, null, saved);
			url = "http://localhost:" + server.getPort() + "/";
			// The system property aaplus.url, when set, sends the client to another server, while
			// the local one still issues the IDs.
			HttpPostClient.serverUrl = System.getProperty("aaplus.url", "http://localhost:" + server.getPort());
		}
		return server;
	}

	/** Installs (or, with null, removes) an app for the pm stand-in. */
	static File install(String packageName, byte[] apk) throws Exception {
		// The pm helper finds each app by the file name packageName.apk in PM_APP_DIR.
		File file = new File(System.getenv("PM_APP_DIR"), packageName + ".apk");
		// For a package that was never installed, delete just returns false and nothing else
		// happens.
		if (apk == null) file.delete();
		else Files.write(file.toPath(), apk);
		return file;
	}

	/** Resolves the intent through the manifest and runs that activity with it. */
	static Activity launch(Intent intent) throws Exception {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		// The resolved class name is loaded and must be an Activity subclass.
		Class<? extends Activity> target = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		// The intent is copied, and setup takes the activity through create, start and resume.
		Activity activity = Robolectric.buildActivity(target, new Intent(intent)).setup().get();
		// Waits up to 300 × 50 ms = 15 s for the activity to finish, since it may work off the
		// main thread; after that the activity is returned as it is.
		for (int i = 0; i < 300 && !activity.isFinishing(); i++) Thread.sleep(50);
		return activity;
	}

	/** The result code of the last {@link #result}. */
	static int resultCode;

	static Intent result(Intent intent) throws Exception {
		Activity activity = launch(intent);
		// Both values come from Robolectric's shadow, which records what the activity set before
		// finishing.
		resultCode = shadowOf(activity).getResultCode();
		return shadowOf(activity).getResultIntent();
	}

	/** The ApplicationID built into the demo screen, as its device button hands it on. */
	static String builtInApplicationId() {
		DeviceTokenActivity demo = Robolectric.buildActivity(DeviceTokenActivity.class).setup().get();
		// The click starts the next screen for a result, and its intent carries the ApplicationID
		// that the demo screen holds.
		demo.findViewById(R.id.deviceButton).performClick();
		return shadowOf(demo).getNextStartedActivityForResult().intent.getStringExtra("ApplicationID");
	}

	/** Runs the activity that the caller started for a result and hands the result back. */
	static void handBack(Activity caller) throws Exception {
		// Only the most recently started-for-result activity is taken; it is run, and its result
		// is delivered back to the caller as Android would deliver it.
		IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		Activity target = launch(started.intent);
		shadowOf(caller).receiveResult(started.intent, shadowOf(target).getResultCode(), shadowOf(target).getResultIntent());
	}

	/** The app's own ApplicationID from the stand-in, hashing the apk's .xml and .arsc entries. */
	static String appApplicationId(Context context) throws Exception {
		// Registered on every call so that the server builds tokens from this very apk; put on the
		// map just replaces the same entry.
		server().register(context.getPackageName(), new File(context.getApplicationInfo().sourceDir));
		// Reads the field directly because server() above has just set it.
		if (appId == null) appId = server.issueApplicationId("AAPLUS", context.getPackageName(), url, "hash_target:.xml,.arsc");
		return appId;
	}

	/** Waits for the root-check thread that a toolkit's initialize started. */
	static void awaitHash() throws Exception {
		// Polls up to 100 × 100 ms = 10 s and returns quietly if the flag is still false.
		for (int i = 0; i < 100 && !RootCheck.hashInitialized; i++) Thread.sleep(100);
	}

	/**
	 * Reads a TrustAppClient field; passing null as client reads a static one.
	 */
	static Object get(Object client, String name) throws Exception {
		Field f = TrustAppClient.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(client);
	}

	static void set(Object client, String name, Object value) throws Exception {
		Field f = TrustAppClient.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(client, value);
	}

	/** The TrustAppClient that a toolkit wraps. */
	static TrustAppClient clientOf(Object toolkit) throws Exception {
		// Takes the first field declared with exactly the TrustAppClient type; gives null if the
		// toolkit has none.
		for (Field f : toolkit.getClass().getDeclaredFields()) {
			if (f.getType() != TrustAppClient.class) continue;
			f.setAccessible(true);
			return (TrustAppClient) f.get(toolkit);
		}
		return null;
	}

	static Object call(Object client, String name, Context context) throws Exception {
		Method m = TrustAppClient.class.getDeclaredMethod(name, Context.class);
		m.setAccessible(true);
		try {
			return m.invoke(client, context);
		} catch (InvocationTargetException e) {
			// Rethrows the cause so that callers see the client's own exception and message, such
			// as the one runSteps looks for.
			throw (Exception) e.getCause();
		}
	}

	/**
	 * TrustAppClient.runProcess's own steps after its licence check, in its order, through its
	 * private members.
	 */
	static void runSteps(TrustAppClient client, Context context) throws Exception {
		TrustAppClient.initAppHash(context);
		set(client, "userInfo", "ANDROID-TESTER");
		// Must run before the reads below, which take serverUrl and checkPassPath as it leaves
		// them.
		call(client, "parseApplicationId", context);
		// The query ends with the hex of the text "version"; AAPlusServer answers "P" in pass
		// mode, or "N," plus its filter version.
		byte[] res = HttpTrustClient.httpGet(get(null, "serverUrl") + (String) get(client, "checkPassPath")
				+ HSJUtil.bin2str("version".getBytes()), 8);
		String pass = new String(res);
		// Pass mode: the ApplicationID data itself becomes the token and 16 random bytes in Base64
		// become the client value; no DeviceID or token request follows.
		if (pass.indexOf("P") == 0) {
			client.setToken((String) get(null, "applicationIdData"));
			client.setClientValue(HSJUtil.encodeB64(HSJUtil.getRandom(16)));
			return;
		}
		set(null, "filterVersion", Integer.parseInt(pass.trim().split(",")[1]));
		String didPath = context.getFilesDir().getAbsolutePath() + "/DeviceID.aap";
		byte[] stored = AppUtility.readFileBytes(didPath);
		// A stored DeviceID under 100 bytes, such as the "err" marker, counts as none, and a new
		// one is requested.
		if (stored == null || stored.length < 100) call(client, "requestDeviceId", context);
		else set(client, "deviceId", new String(stored));
		DeviceID did = new DeviceID();
		did.fromASN1Object(StringUtility.decodeB64((String) get(client, "deviceId")));
		// A DeviceID made for another package is overwritten with "err" and replaced.
		if (!did.getReqDeviceIDInfo().getPackageName().equals(context.getPackageName())) {
			HSJUtil.writeFile("err".getBytes(), didPath, false);
			call(client, "requestDeviceId", context);
		}
		long t1 = System.currentTimeMillis();
		try {
			call(client, "requestToken", context);
		} catch (Exception e) {
			// When the server refuses the DeviceID as belonging to another service, the file is
			// marked "err" so that the next run requests a new one, and the error is still thrown.
			if (e.toString().indexOf("ServiceName is not equal") > 0) HSJUtil.writeFile("err".getBytes(), didPath, false);
			throw e;
		}
		long t2 = System.currentTimeMillis();
		// The client value comes from the package name, the randomProcess field, the files
		// directory, the client nonce and the token.
		byte[] value = NDK.getInstance().genClientValue(context.getPackageName(), (String) get(client, "randomProcess"),
				context.getFilesDir().getAbsolutePath(), client.getClientNonce(), client.getToken());
		Method timing = TrustAppClient.class.getDeclaredMethod("recordTiming", long.class, long.class, long.class, long.class);
		timing.setAccessible(true);
		// recordTiming is private, so it is called reflectively; t2 is passed twice.
		timing.invoke(client, t1, t2, t2, System.currentTimeMillis());
		client.setClientValue(new String(value));
	}
}
