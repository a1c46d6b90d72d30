/*
 * Exercises the client's HTTP layer against a local AAPlusServer that each test starts on a free
 * port and stops in a finally block. The log test routes plain http through the JVM proxy
 * properties to that server, so every upload lands in the server's save directory and is read back
 * from there. The HTTPS test serves a PKCS#12 certificate and pins PEM text built from the same
 * resource files. The last two tests check that failures come back as error text, null or an empty
 * array rather than as exceptions.
 */
package com.aldetor.aaplus.android.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import aaplus.standin.AAPlusServer;

import com.aldetor.aaplus.toolkit.AAPToolkit;
import com.aldetor.aaplus.toolkit.TrustAppLog;
import com.soltato.trustapp.TrustAppToolkit;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** Plain JUnit: log upload through the JVM's proxy settings, pinned HTTPS and POST. */
public class HttpTest {
	/**
	 * AAPlusServer parses only the query for this: device_chk_pass answers "N," plus its
	 * filterVersion (5005 unless changed) or "P" in pass mode, and req_data is not read, so any
	 * method and body get "N,5005" here.
	 */
	static final String CHK_PASS = "client_request.jsp?command=device_chk_pass&req_data=00";

	/**
	 * PKCS#12 files from the test resources as copied under target/test-classes; the name doubles
	 * as the alias that pem looks up.
	 */
	static File tls(String name) {
		return new File("target/test-classes/tls/" + name + ".p12");
	}

	/**
	 * Reads the certificate stored under alias name and wraps its DER bytes as PEM text, the form
	 * AddTrustedCert takes in these tests; the MIME encoder breaks the Base64 into 76-character
	 * lines.
	 */
	static String pem(String name) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(tls(name))) {
			store.load(in, "changeit".toCharArray());
		}
		return "-----BEGIN CERTIFICATE-----\n"
				+ Base64.getMimeEncoder().encodeToString(store.getCertificate(name).getEncoded())
				+ "\n-----END CERTIFICATE-----\n";
	}

	static File[] saved(File dir, String prefix) {
		return dir.listFiles((d, name) -> name.startsWith(prefix));
	}

	@Test
	public void trustAppLogUpload() throws Exception {
		File dir = Files.createTempDirectory(new File("target").toPath(), "saved").toFile();
		AAPlusServer server = new AAPlusServer(0, null, null, null, dir);
		// Plain http from client code in this JVM now goes to the server as a proxy; the server
		// looks only at the request path, so the upload is handled whatever host the client names.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		try {
			TrustAppLog.addLog("INIT_APP_HASH", "0123456789ABCDEF");
			assertTrue(TrustAppLog.getLog().endsWith("INIT_APP_HASH:0123456789ABCDEF\r\n"));
			TrustAppLog.setAppHashHex("0123456789ABCDEF");
			TrustAppLog.setSystemBits("32");

			// With no apk path set, sendAPK must upload nothing, so the save directory stays
			// empty.
			TrustAppLog.setApkPath(null);
			TrustAppLog.sendAPK("demo", "E0");
			assertEquals(0, dir.list().length);

			TrustAppLog.sendLog("demo", "E1");
			// The expected name is A_, the app name, the system bits plus "bits", the first ten
			// characters of the app hash ("0123456789ABCDEF" gives "0123456789") and the error
			// code, then a 14-digit time stamp.
			File[] log = saved(dir, "A_demo_32bits_0123456789_E1_");
			assertEquals(1, log.length);
			assertTrue(log[0].getName().matches("A_demo_32bits_0123456789_E1_\\d{14}\\.txt"));
			// The server takes the file name from the first 100 bytes it receives and stores the
			// rest, which must equal the whole current log.
			assertEquals(TrustAppLog.getLog(), new String(Files.readAllBytes(log[0].toPath())));

			// Any existing file can serve as the apk; its bytes must come back unchanged under an
			// .apk name.
			File apk = tls("other");
			TrustAppLog.setApkPath(apk.getPath());
			TrustAppLog.sendAPK("demo", "E2");
			File[] sent = saved(dir, "A_demo_32bits_0123456789_E2_");
			assertTrue(sent[0].getName().endsWith(".apk"));
			assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(sent[0].toPath()));
		} finally {
			// Cleared so that later tests in the same JVM connect directly.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop();
		}
	}

	/**
	 * Default trust refuses the stand-in's own certificate; a pinned other one too; its own is taken, for
	 * its own host name alone, and the JVM's default stays as it was.
	 */
	@Test
	public void pinnedHttps() throws Exception {
		AAPlusServer server = new AAPlusServer(0, null, tls("localhost"), "changeit".toCharArray(), new File("target"));
		String url = "https://localhost:" + server.getPort() + "/" + CHK_PASS;
		// Kept to show afterwards that pinning did not replace the process-wide default.
		SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		try {
			// Before anything is pinned the server's certificate is refused: httpGet gives null
			// and fetchUrl gives the error text.
			assertNull(HttpTrustClient.httpGet(url, 5));
			assertTrue(new String(HttpTrustClient.fetchUrl(url, 5)).startsWith("ERROR_CONN"));

			// A certificate other than the server's is pinned, so the handshake still fails inside
			// the trust check.
			TrustAppToolkit.AddTrustedCert(pem("other"));
			String refused = new String(HttpTrustClient.fetchUrl(url, 5));
			assertTrue(refused, refused.startsWith("ERROR_CONN") && refused.contains("checkServerTrusted"));

			// This certificate is pinned through a different toolkit class than the one above, yet
			// both HttpTrustClient and SamplePostRequest now reach the server.
			AAPToolkit.AddTrustedCert(pem("localhost"));
			assertEquals("N,5005", new String(HttpTrustClient.httpGet(url, 5)));
			assertEquals("N,5005", new String(AAPToolkit.SamplePostRequest(url, new byte[] {1}, null, 5)));
			// The same server reached by IP address must fail, so host name checking stays on with
			// the pinned certificate.
			assertNull(HttpTrustClient.httpGet(url.replace("localhost", "127.0.0.1"), 5));
			assertSame(defaultFactory, HttpsURLConnection.getDefaultSSLSocketFactory());
		} finally {
			server.stop();
		}
	}

	/** A server that takes the connection and never answers: the call ends with the timeout it was given. */
	@Test(timeout = 30000)
	public void silentServer() throws Exception {
		// The socket never accepts, but the OS still completes the TCP handshake, so the client
		// connects and then waits for an answer that never comes.
		try (ServerSocket silent = new ServerSocket(0)) {
			String url = "http://localhost:" + silent.getLocalPort() + "/" + CHK_PASS;
			// If the given timeout were not applied to the read, the JUnit timeout above would
			// fail the test.
			String answer = new String(HttpTrustClient.fetchUrl(url, 1));
			assertTrue(answer, answer.startsWith("ERROR_CONN_EXCEPTION") && answer.contains("timed out"));
			assertNull(HttpTrustClient.httpGet(url, 1));
		}
	}

	@Test
	public void samplePostRequest() throws Exception {
		AAPlusServer server = new AAPlusServer(0, null, null, null, new File("target"));
		try {
			String url = "http://localhost:" + server.getPort() + "/" + CHK_PASS;
			// The server ignores the POST body for this query, so the answer is the same as for a
			// GET.
			assertEquals("N,5005", new String(TrustAppToolkit.SamplePostRequest(url, new byte[] {1}, "text/plain", 5)));
		} finally {
			server.stop();
		}
		// Nothing is expected to listen on port 1: the POST gives an empty array and the GET gives
		// null.
		assertEquals(0, AAPToolkit.SamplePostRequest("http://localhost:1/" + CHK_PASS, new byte[] {1}, null, 5).length);
		assertNull(HttpTrustClient.httpGet("http://localhost:1/" + CHK_PASS, 5));
	}
}
