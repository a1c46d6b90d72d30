/*
 * Checks build output and basic pieces under Robolectric: resource ids, the demo screen's buttons
 * and its ApplicationID, and the digest helpers.
 */
package com.aldetor.aaplus.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import com.aldetor.app.security.StringUtility;
import com.aldetor.app.security.aaplus.message.ApplicationID;
import com.aldetor.app.security.aaplus.message.RequestProcess;
import com.minevo.aaplus.constants.ResourceIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {

	@Test
	public void resourceIdsMatchR() {
		// Each constant in ResourceIds must equal the id in the generated R class.
		assertEquals(ResourceIds.Drawables.icon, R.drawable.icon);
		assertEquals(ResourceIds.Layouts.main, R.layout.main);
		assertEquals(ResourceIds.Strings.hello, R.string.hello);
		assertEquals(ResourceIds.Strings.app_name, R.string.app_name);
		assertEquals(ResourceIds.Ids.appButton, R.id.appButton);
		assertEquals(ResourceIds.Ids.deviceButton, R.id.deviceButton);
		assertEquals(ResourceIds.Ids.tokenButton, R.id.tokenButton);
		assertEquals(ResourceIds.Ids.verifyButton, R.id.verifyButton);
	}

	/** The demo screen starts with its buttons; the device button hands on its built-in ApplicationID. */
	@Test
	public void demoScreenAndItsApplicationId() {
		DeviceTokenActivity demo = Robolectric.buildActivity(DeviceTokenActivity.class).setup().get();
		int[] ids = {R.id.appButton, R.id.deviceButton, R.id.tokenButton, R.id.verifyButton};
		String[] words = {"App", "Device", "Token", "Verify"};
		for (int i = 0; i < ids.length; i++)
			assertEquals(words[i], ((Button) demo.findViewById(ids[i])).getText().toString());

		demo.findViewById(R.id.deviceButton).performClick();
		// The device button starts an activity for result carrying the built-in ApplicationID as
		// Base64.
		String appId = shadowOf(demo).getNextStartedActivityForResult().intent.getStringExtra("ApplicationID");

		ApplicationID parsed = new ApplicationID();
		assertEquals(0, parsed.fromASN1Object(Base64.getDecoder().decode(appId)));
		// The arguments are the device type, version, unique info and user info.
		RequestProcess req = new RequestProcess("Android", "15", "0000000000", "qwer");
		assertEquals(req.getErrorDesc(), 0, req.makeDeviceIDMsg(appId));
		// makeDeviceIDMsg takes the server key from the ApplicationID it verified, so it equals
		// the parsed one.
		assertTrue(java.util.Arrays.equals(parsed.getApplicationInfo().getServerPublicKey(), req.getServerPublicKey()));

		byte[] changed = Base64.getDecoder().decode(appId);
		// A flipped bit at byte 40 must be caught by the signature check rather than by parsing,
		// as the error text shows.
		changed[40] ^= 1;
		RequestProcess bad = new RequestProcess("Android", "15", "0000000000", "qwer");
		assertNotEquals(0, bad.makeDeviceIDMsg(Base64.getEncoder().encodeToString(changed)));
		assertTrue(bad.getErrorDesc(), bad.getErrorDesc().contains("signature"));
	}

	@Test
	public void digests() throws Exception {
		// selfTest returns "OK" only when the digest matches its built-in answer.
		assertEquals("OK", Sha256Digest.selfTest());
		// Algorithm 2 selects SHA-256 in StringUtility; hashing an empty array must give this
		// fixed upper-case hex.
		assertEquals("E3B0C44298FC1C149AFBF4C8996FB92427AE41E4649B934CA495991B7852B855",
				StringUtility.hashBin2Str(2, new byte[0]));
	}
}
