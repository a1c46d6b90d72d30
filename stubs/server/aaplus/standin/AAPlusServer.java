/*
 * Stand-in for the AAPlus server, which cannot be had here: a small working server on the JDK's
 * HttpServer (optionally TLS from a PKCS#12 file) with its own RSA key. It issues ApplicationIDs,
 * keeps the registered apps (package -> apk file), answers the client's GET client_request.jsp
 * commands and the POST endpoints /device/regist, /device/req_auth, /server/verify_token and
 * /AppAdmin5.0/saveData, as shared/DESIGN.md lays them out.
 */
package aaplus.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.util.encoders.Hex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AAPlusServer {
	private static final SecureRandom random = new SecureRandom();

	private final HttpServer server;
	private final KeyPair keyPair;
	private final Map<String, File> apps = new ConcurrentHashMap<>();
	private final File saveDir;

	/** device_err_report and device_pass_thru texts, in the order they came */
	public final List<String> reports = new CopyOnWriteArrayList<>();
	/** device_chk_pass answers "P" when set, else "N,<filterVersion>" */
	public volatile boolean passMode = false;
	public volatile int filterVersion = 5005;

	/**
	 * @param keyFile its RSA key (PKCS#8 DER): loaded when the file exists, else made and saved
	 *                there; null makes a key for this run only
	 * @param p12     PKCS#12 key store for TLS, or null for plain http
	 * @param saveDir where /AppAdmin5.0/saveData puts the files it gets
	 */
	public AAPlusServer(int port, File keyFile, File p12, char[] password, File saveDir) throws Exception {
		this.saveDir = saveDir;
		if (keyFile != null && keyFile.isFile()) {
			RSAPrivateCrtKey key = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA")
					.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(keyFile.toPath())));
			keyPair = new KeyPair(KeyFactory.getInstance("RSA")
					.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())), key);
		} else {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(2048);
			keyPair = gen.generateKeyPair();
			if (keyFile != null) Files.write(keyFile.toPath(), keyPair.getPrivate().getEncoded());
		}
		if (p12 == null) {
			server = HttpServer.create(new InetSocketAddress(port), 0);
		} else {
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(p12)) {
				store.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, password);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(port), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(tls));
			server = https;
		}
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Registers an app: the apk that tokens for this package are made from. */
	public void register(String packageName, File apk) {
		apps.put(packageName, apk);
	}

	/** @return a new ApplicationID (b64) signed by this server's key */
	public String issueApplicationId(String serviceName, String packageName, String aaplusUrl, String description)
			throws Exception {
		byte[] info = der(text(serviceName), text(packageName), text(now()), text(aaplusUrl),
				keyPair.getPublic().getEncoded(), text(description));
		return Base64.getEncoder().encodeToString(signed(info));
	}

	private void handle(HttpExchange ex) throws IOException {
		String answer;
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.endsWith("/client_request.jsp")) {
				answer = command(ex.getRequestURI().getRawQuery());
			} else if (path.equals("/device/regist") || path.equals("/device/req_auth")) {
				answer = envelope(body);
			} else if (path.equals("/server/verify_token")) {
				reply(ex, verifyToken(body));
				return;
			} else if (path.equals("/AppAdmin5.0/saveData")) {
				String name = new String(body, 0, Math.min(100, body.length), StandardCharsets.UTF_8).trim();
				Files.write(new File(saveDir, new File(name).getName()).toPath(),
						Arrays.copyOfRange(body, Math.min(100, body.length), body.length));
				answer = "OK";
			} else {
				answer = "ERROR unknown path " + path;
			}
		} catch (Exception e) {
			answer = "ERROR " + e;
		}
		reply(ex, answer.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, byte[] data) throws IOException {
		ex.sendResponseHeaders(200, data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	private String command(String query) throws Exception {
		String command = "", reqData = "";
		for (String pair : (query == null ? "" : query).split("&")) {
			if (pair.startsWith("command=")) command = pair.substring(8);
			if (pair.startsWith("req_data=")) reqData = pair.substring(9);
		}
		switch (command) {
		case "device_chk_pass":
			return passMode ? "P" : "N," + filterVersion;
		case "device_regist":
		case "device_token":
			return envelope(Hex.decode(reqData));
		case "device_err_report":
		case "device_pass_thru":
			String text = new String(Hex.decode(reqData), StandardCharsets.UTF_8);
			reports.add(command + ":" + text);
			System.out.println("AAPlus stand-in " + command + ": " + text);
			return "OK";
		default:
			return "ERROR unknown command [" + command + "]";
		}
	}

	/**
	 * Opens { RSA(key), iv, AES/CBC(request) } and answers the hex of { iv, AES/CBC(SEQUENCE { resCode, resData }) }.
	 */
	private String envelope(byte[] data) {
		byte[][] env;
		byte[] key, request;
		try {
			env = items(data, 3);
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
			key = rsa.doFinal(env[0]);
			request = aes(Cipher.DECRYPT_MODE, key, env[1], env[2]);
		} catch (Exception e) {
			return "ERROR the request cannot be opened with this server's key: " + e;
		}
		int resCode = 0;
		byte[] resData;
		try {
			resData = answer(items(request, 8));
		} catch (Exception e) {
			resCode = 1;
			resData = text(e.getMessage());
		}
		try {
			byte[] iv = new byte[16];
			random.nextBytes(iv);
			ASN1EncodableVector res = new ASN1EncodableVector();
			res.add(new ASN1Integer(resCode));
			res.add(new DEROctetString(resData));
			return Hex.toHexString(der(iv, aes(Cipher.ENCRYPT_MODE, key, iv, new DERSequence(res).getEncoded())))
					.toUpperCase();
		} catch (Exception e) {
			return "ERROR " + e;
		}
	}

	/**
	 * req = { type, ApplicationID, deviceType, deviceVersion, deviceUniqueInfo, userInfo, payload, encClientNonce }
	 * @return a signed DeviceID or AuthToken; a refusal throws with its reason
	 */
	private byte[] answer(byte[][] req) throws Exception {
		byte[][] app = ownInfo(req[1], 6, "ApplicationID");
		String type = str(req[0]);
		if (type.equals("DEVICE_ID")) {
			return signed(der(app[0], app[1], req[2], req[3], req[4], req[5], text(now())));
		}
		if (!type.equals("TOKEN") && !type.equals("TOKEN_BY_HASH"))
			throw new Exception("unknown request type " + type);
		ownInfo(req[6], 7, "DeviceID");
		File apk = apps.get(str(app[1]));
		if (apk == null)
			throw new Exception("package " + str(app[1]) + " is not registered");
		byte[] contents = Files.readAllBytes(apk.toPath());
		String apkHash = Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(contents)).toUpperCase();
		return signed(der(text(randomHex(16)), text(apkHash), text(String.valueOf(contents.length)),
				text(randomHex(8)), req[7], text(now())));
	}

	/** POST /server/verify_token: the 20-byte client nonce that the token carries. */
	private byte[] verifyToken(byte[] body) {
		try {
			byte[][] req = items(body, 8);
			ownInfo(req[1], 6, "ApplicationID");
			byte[][] token = ownInfo(req[6], 6, "Token");
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
			return rsa.doFinal(token[4]);
		} catch (Exception e) {
			return text("ERROR " + e.getMessage());
		}
	}

	/** The fields of a { info, signature } that this server signed. */
	private byte[][] ownInfo(byte[] data, int count, String name) throws Exception {
		byte[][] signedData = items(data, 2);
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initVerify(keyPair.getPublic());
		sig.update(signedData[0]);
		if (!sig.verify(signedData[1]))
			throw new Exception(name + " was not issued by this server");
		return items(signedData[0], count);
	}

	private byte[] signed(byte[] info) throws Exception {
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(keyPair.getPrivate());
		sig.update(info);
		return der(info, sig.sign());
	}

	private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return aes.doFinal(data);
	}

	private static byte[] der(byte[]... items) throws IOException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (byte[] item : items) v.add(new DEROctetString(item));
		return new DERSequence(v).getEncoded();
	}

	private static byte[][] items(byte[] der, int count) throws Exception {
		ASN1Sequence seq = ASN1Sequence.getInstance(der);
		if (seq.size() != count) throw new Exception("malformed message");
		byte[][] items = new byte[count][];
		for (int i = 0; i < count; i++) items[i] = ASN1OctetString.getInstance(seq.getObjectAt(i)).getOctets();
		return items;
	}

	private static byte[] text(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static String str(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}

	private static String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return Hex.toHexString(b).toUpperCase();
	}

	private static String now() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	/**
	 * args: port package url description [package=apk ...]
	 * -Dp12=file -Dp12.password=pw serve TLS; the key is kept in target/aaplus-standin.key.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.out.println("usage: port package url description [package=apk ...]");
			return;
		}
		String p12 = System.getProperty("p12");
		File saveDir = new File("target/saved");
		saveDir.mkdirs();
		AAPlusServer s = new AAPlusServer(Integer.parseInt(args[0]), new File("target/aaplus-standin.key"),
				p12 == null ? null : new File(p12), System.getProperty("p12.password", "").toCharArray(), saveDir);
		for (int i = 4; i < args.length; i++) {
			String[] app = args[i].split("=", 2);
			s.register(app[0], new File(app[1]));
			System.out.println("registered " + app[0] + " -> " + app[1]);
		}
		System.out.println("AAPlus stand-in on port " + s.getPort() + ", ApplicationID for " + args[1] + ":");
		System.out.println(s.issueApplicationId("AAPLUS", args[1], args[2], args[3]));
		Thread.currentThread().join();
	}
}
