/*
 * Runs under Robolectric and drives root detection through the static RootChecker.SU_PATHS array
 * and an installed apk file for a known package, both reset after every test so that no test's
 * setup leaks into the next. A temporary file plays the su binary once it is put on the path list.
 * The initialization tests restart the toolkit's background hash thread and wait on
 * RootCheck.hashInitialized before reading any results.
 */
package com.aldetor.aaplus.android.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.aldetor.aaplus.toolkit.AAPToolkit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Root check, initialization without a usable ApplicationID, and the helpers they rest on. */
@RunWith(RobolectricTestRunner.class)
public class RootTest {
	/**
	 * Copy taken once when the class loads, before any test replaces the array, and put back in
	 * tearDown.
	 */
	static final String[] cleanPaths = RootChecker.SU_PATHS.clone();
	/**
	 * Package whose apk, installed through StandIn.install, makes the lagfix check report root.
	 */
	static final String LAGFIX = "com.tegrak.lagfix";
	Context context;
	File su;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Exists for the whole test; once listed in SU_PATHS it is what the su check finds.
		su = File.createTempFile("su-bin", "");
	}

	@After
	public void tearDown() throws Exception {
		RootChecker.SU_PATHS = cleanPaths;
		// Removes the apk file so that the lagfix check starts clean in the next test.
		StandIn.install(LAGFIX, null);
		su.delete();
	}

	/**
	 * Runs the four CheckRooting classes with the same flags, so a single assertion shows that
	 * they agree.
	 */
	static int[] checkAll(boolean su, boolean lagfix) {
		return new int[] {com.aldetor.aaplus.toolkit.CheckRooting.checkRooting(su, lagfix),
				com.minevo.aaplus.toolkit.CheckRooting.checkRooting(su, lagfix),
				com.soltato.trustapp.CheckRooting.checkRooting(su, lagfix),
				com.zalvara.appdefence.CheckRooting.checkRooting(su, lagfix)};
	}

	@Test
	public void checkRooting() throws Exception {
		// With the default path list and no lagfix package nothing is found, even with both checks
		// on.
		assertArrayEquals(new int[] {0, 0, 0, 0}, checkAll(true, true));
		// A missing path comes before the existing file, and the file is still found, so an absent
		// entry does not end the search.
		RootChecker.SU_PATHS = new String[] {"/nonexistent/su", su.getPath()};
		assertArrayEquals(new int[] {1, 1, 1, 1}, checkAll(true, false));
		assertArrayEquals(new int[] {0, 0, 0, 0}, checkAll(false, false));
		StandIn.install(LAGFIX, new byte[] {1});
		// With su checking off, only the installed lagfix package counts, and it gives 2.
		assertArrayEquals(new int[] {2, 2, 2, 2}, checkAll(false, true));
		// With both causes present and both checks on the result is 1, so the su finding is the
		// one reported.
		assertEquals(1, RootChecker.checkRootStatus(true, true));
	}

	static void initialize(Context context, boolean checkRoot) throws Exception {
		// Reset first, or awaitHash would return at once on a true left by an earlier initialize.
		RootCheck.hashInitialized = false;
		AAPToolkit.initialize(context, checkRoot, true);
		StandIn.awaitHash();
	}

	@Test
	public void clientValueResult() throws Exception {
		RootChecker.SU_PATHS = new String[] {su.getPath()};
		initialize(context, true);
		assertTrue(new AAPToolkit().getClientValue().contains("||RESULT=10||"));
		// Restoring the clean list is enough to turn the next value to 00 without initializing
		// again.
		RootChecker.SU_PATHS = cleanPaths;
		assertTrue(new AAPToolkit().getClientValue().contains("||RESULT=00||"));
		RootChecker.SU_PATHS = new String[] {su.getPath()};
		// Initialized with root checking off, the value stays 00 even though the su file is
		// listed.
		initialize(context, false);
		assertTrue(new AAPToolkit().getClientValue().contains("||RESULT=00||"));
	}

	/** No ApplicationID (no asset), then one for another package: no hash, and the error kept. */
	@Test
	public void initializationFallsBack() throws Exception {
		AAPToolkit.setApplicationID(null);
		initialize(context, false);
		// Without an ApplicationID no app hash is made, and the failure is kept in
		// TrustAppClient's static initError.
		assertEquals("", new AAPToolkit().getErrorAppHash());
		assertTrue((String) StandIn.get(null, "initError"), ((String) StandIn.get(null, "initError")).startsWith("NEO_002:"));

		AAPToolkit.setApplicationID(StandIn.builtInApplicationId());
		initialize(context, false);
		assertEquals("", new AAPToolkit().getErrorAppHash());
		assertEquals(0, new AAPToolkit().getErrorAppLength());
		assertTrue(((String) StandIn.get(null, "initError")).startsWith("NEO_002:"));
	}

	@Test
	public void helpers() throws Exception {
		// Both shell helpers return only the first line of the output.
		assertEquals("first", RootChecker.execShellCommand("printf 'first\\nsecond\\n'"));
		assertEquals("first", AppUtility.runShellCommand("printf 'first\\nsecond\\n'"));

		File apk = StandIn.install("com.example.helper", new byte[] {1, 2, 3});
		// runPmPath gives pm's "package:" line; for an absent package AppUtility gives "" while
		// NDK.getAppPath gives null.
		assertEquals("package:" + apk.getPath(), AppUtility.runPmPath("com.example.helper"));
		assertEquals("package:" + apk.getPath(), new String(NDK.getInstance().getAppPath("com.example.helper")));
		assertEquals("", AppUtility.runPmPath("com.example.absent"));
		assertNull(NDK.getInstance().getAppPath("com.example.absent"));
		StandIn.install("com.example.helper", null);

		// Reuses the temporary su file as a plain three-byte file.
		Files.write(su.toPath(), new byte[] {1, 2, 3});
		assertEquals(3, AppUtility.getFileLength(su.getPath()));
		assertArrayEquals(new byte[] {1, 2, 3}, AppUtility.readFileBytes(su.getPath()));
		assertNull(AppUtility.readFileBytes("/nonexistent/file"));

		assertEquals("YWJj", new String(AppUtility.encodeBase64("abc".getBytes())));
		assertEquals("abc", new String(AppUtility.decodeBase64("YWJj".getBytes())));
		// Strips the directory and the .so extension; null gives an empty string.
		assertEquals("libfoo", AppUtility.getBaseFileName("/data/app/lib/arm64/libfoo.so"));
		assertEquals("", AppUtility.getBaseFileName(null));

		// A hash that does not match and a null hash are both refused.
		assertFalse(AppUtility.verifyAppHash(context.getPackageName(), "0123456789"));
		assertFalse(AppUtility.verifyAppHash(context.getPackageName(), null));
	}
}
