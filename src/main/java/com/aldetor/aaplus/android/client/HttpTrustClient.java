/*
 * Fetches URLs over HTTP or HTTPS and returns the response body as bytes, with an optional
 * certificate check for HTTPS. addTrustedCert parses an X.509 certificate string and appends its
 * signature string to trustedCertSigs. While that list is non-empty, each HTTPS call rebuilds a
 * TLS socket factory through installTrustManager and sets it on its connection; otherwise the
 * platform default trust is used. httpGet, fetchUrl and httpPost share the same timeout clamping
 * and connection setup but report failure differently, and certificates must be added before the
 * calls they should apply to.
 */
package com.aldetor.aaplus.android.client;

import com.hoonsolution.hsjpki.toolkit.HSJUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpTrustClient {  
	
    final static HostnameVerifier allowAllHostnames = new HostnameVerifier() {
          public boolean verify(String hostname, SSLSession session){ return true; }
        };
        
    /**
     * Comma-terminated list of signature strings, one per successful addTrustedCert call; an empty
     * list means HTTPS uses default trust, and matching is a substring search, so a duplicate
     * entry changes nothing.
     */
    private static String trustedCertSigs = "";

    // Checks servers against the registered certificates; set on this class's own connections alone.
    private static SSLSocketFactory pinnedSocketFactory = null;
            
    /**
     * Fetches a fixed URL with a 2-second timeout; fetchUrl returns error text rather than null,
     * so the result can be printed directly.
     */
    public static void main(String[] args) {
		
		
		String realUrl 
			   = "https://app.bank.example/semp/aaplus/client_request.jsp";
		byte[] responseBuffer = null;
		
		responseBuffer = HttpTrustClient.fetchUrl(realUrl, 2);
		System.out.println("GET:[" + (new String(responseBuffer)) + "]");
	 } 


	
    /**
     * Returns the body only for status 200; any other status gives an empty array, and an
     * exception gives null after the connection is disconnected.
     */
    public static byte[] httpGet(String url_str, int nTimeout) {
        // Timeouts outside 1 to 30 seconds fall back to 8; for example 0 becomes 8, giving 8000 ms
        // for both the connect and read timeouts.
        if (nTimeout < 1 || nTimeout > 30) {
            nTimeout = 8;
        }

        int timeout = nTimeout * 1000;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(url_str);
            
            if (url.getProtocol().toLowerCase().equals("https")) {
                System.out.println("OtherTrustedCertSig=" + trustedCertSigs);
                
                // The factory is rebuilt on every HTTPS call while any certificate is registered,
                // so a certificate added between calls applies to the next request.
                if (trustedCertSigs.length() > 0) {
                	HttpTrustClient.installTrustManager();
                } else {
                    System.out.println("TrustManager : USE DEFAULT TLS");
                }

                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                if (trustedCertSigs.length() > 0) {
                    https.setSSLSocketFactory(pinnedSocketFactory);
                }
                urlConnection = https;
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }
            if (urlConnection != null) {
                urlConnection.setConnectTimeout(timeout);
                urlConnection.setReadTimeout(timeout);
                urlConnection.setUseCaches(false);
                urlConnection.getResponseCode();
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = urlConnection.getInputStream();

                    // Copies the body in chunks of up to 7500 bytes until read returns -1.
                    byte[] b = new byte[7500];

                    int len = 0;
                    while ((len = in.read(b, 0, b.length)) > 0) {
                        bos.write(b, 0, len);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
            
        return bos.toByteArray();
    }    
    
    /**
     * Same request path as httpGet but never returns null: connection problems and exceptions are
     * written into the returned bytes as text starting with ERROR_CONN, so callers must inspect
     * the content to tell them from a real body.
     */
    public static byte[] fetchUrl(String url_str, int nTimeout) {
        if (nTimeout < 1 || nTimeout > 30) {
            nTimeout = 8;
        }

        int timeout = nTimeout * 1000;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(url_str);
            
            if (url.getProtocol().toLowerCase().equals("https")) {
                System.out.println("OtherTrustedCertSig=" + trustedCertSigs);
                
                if (trustedCertSigs.length() > 0) {
                	HttpTrustClient.installTrustManager();
                } else {
                    System.out.println("TrustManager : USE DEFAULT TLS");
                }

                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                if (trustedCertSigs.length() > 0) {
                    https.setSSLSocketFactory(pinnedSocketFactory);
                }
                urlConnection = https;
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }
            if (urlConnection != null) {
                urlConnection.setConnectTimeout(timeout);
                urlConnection.setReadTimeout(timeout);
                urlConnection.setUseCaches(false);
                urlConnection.getResponseCode();
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = urlConnection.getInputStream();

                    byte[] b = new byte[7500];

                    int len = 0;
                    while ((len = in.read(b, 0, b.length)) > 0) {
                        bos.write(b, 0, len);
                    }

                }
            } else {
            	byte[] sbuf = ("ERROR_CONN URL=[" + url_str + "]").getBytes();
                bos.write(sbuf, 0, sbuf.length);
            }
                
        } catch (Exception e) {
            e.printStackTrace();
        	// Appended after any bytes already copied, so a failure mid-body leaves partial data
        	// followed by the error text.
        	byte[] sbuf = ("ERROR_CONN_EXCEPTION : " + e.toString()).getBytes();
            bos.write(sbuf, 0, sbuf.length);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
            
        return bos.toByteArray();
    }    
    
    /**
     * Sends reqbytes as a POST body with the content type _ct, or form encoding when _ct is null,
     * and returns the body of a 200 response.
     */
    public static byte[] httpPost(String url_str, byte[] reqbytes,String _ct,int nTimeout) {
    	if (nTimeout < 1 || nTimeout > 30) {
            nTimeout = 8;
        }

        int timeout = nTimeout * 1000;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(url_str);
            
            if (url.getProtocol().toLowerCase().equals("https")) {
                System.out.println("OtherTrustedCertSig=" + trustedCertSigs);
                
                if (trustedCertSigs.length() > 0) {
                	HttpTrustClient.installTrustManager();
                } else {
                    System.out.println("TrustManager : USE DEFAULT TLS");
                }

                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                if (trustedCertSigs.length() > 0) {
                    https.setSSLSocketFactory(pinnedSocketFactory);
                }
                urlConnection = https;
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }
            if (urlConnection != null) {
            	urlConnection.setConnectTimeout(timeout);
            	urlConnection.setReadTimeout(timeout);
                urlConnection.setUseCaches(false);
                
                // Output has to be enabled and the method set before getOutputStream is called
                // below.
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                
                urlConnection.setRequestMethod("POST");
                if(null==_ct) 
                	urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                else 
                	urlConnection.setRequestProperty("Content-Type", _ct);
                urlConnection.setRequestProperty("Connection", "Keep-Alive");
                urlConnection.setAllowUserInteraction(false);
               
                // Failures while writing the body or reading the response are caught here and only
                // printed, so the method then returns the bytes read so far (possibly an empty
                // array) rather than null; a null reqbytes ends the same way.
                try {
                    DataOutputStream output = new DataOutputStream(urlConnection.getOutputStream());
                    output.write(reqbytes);
                    output.flush();
                    output.close();

                    if ( urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        try {
                            InputStream in = urlConnection.getInputStream();

                            byte[] b = new byte[7500];

                            int len = 0;
                            while ((len = in.read(b, 0, b.length)) > 0) {
                                bos.write(b, 0, len);
                            }

                          } catch (Exception e) {
                            System.out.println("Net..." + e);
                        } 

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                
            }
                
        } catch (Exception e) {
            // Only failures outside the inner block, such as a malformed URL or a failed
            // openConnection, return null.
            e.printStackTrace();
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    	
        return bos.toByteArray();

    }
    
    
    // Accepts the server only when one of its certificates has a signature registered via addTrustedCert
    // and each certificate below it is signed by the next one up.
    private static void installTrustManager() {
            // getAcceptedIssuers returns an empty array and checkClientTrusted only prints, so
            // checkServerTrusted alone decides whether the handshake succeeds.
            TrustManager[] pinnedTrustManagers = new TrustManager[] { 
                new X509TrustManager() {
                        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                        public void checkClientTrusted(X509Certificate[] certs, String authType) 
                                throws CertificateException {
                            System.out.println("neolook_tls checkClientTrusted()");
                        }
                        // Walks the chain from index 0 upward. Example: for a chain [leaf,
                        // intermediate, root] with only the intermediate registered, the loop
                        // stops at i=1 and checks the leaf against the intermediate's public key;
                        // the root is never examined.
                        public void checkServerTrusted(X509Certificate[] certs, String authType)
                                throws CertificateException {
                                StringBuffer sb = null;
                                boolean checked = false;
                                
                                sb = new StringBuffer();
                                    for (int i = 0; i < certs.length; i++) {
                                    try {
                                        String sig = HSJUtil.bin2str(certs[i].getSignature());
                                        String cdn = certs[i].getSubjectX500Principal().getName();
                                        System.out.println(
                                        		"checkServerTrusted()" +
                                                        " DN=" + cdn + 
                                                        " SIG=" + HSJUtil.bin2str(certs[i].getSignature()));
                                        
                                        // indexOf searches the comma-joined list for the signature
                                        // string as a substring.
                                        if (trustedCertSigs.indexOf(sig) > -1) {
                                        	// If a verify call throws, the exception is caught
                                        	// below, checked stays false, and the loop goes on to
                                        	// the next certificate up.
                                        	for (int j = i; j > 0; j--) certs[j - 1].verify(certs[j].getPublicKey());
                                        	checked = true;
                                        	System.out.println("checkServerTrusted() OK");
                                        	break;
                                        } else 
                                        	sb.append("NOT FOUNDED" +
                                                    " DN=" + cdn + 
                                                    " SIG=" + HSJUtil.bin2str(certs[i].getSignature())).append("\n");                                    	

                                    } catch (Exception e) {
                                            e.printStackTrace();
                                    }
                                    
                            }
                            
                            // When no match passed, the collected NOT FOUNDED lines become the
                            // exception message and the server is rejected.
                            if (!checked) {
                            	String message = "checkServerTrusted()\n" + sb.toString();
                            	sb = null;
                            	System.out.println(message);
                            	throw new CertificateException(message);
                            }
                                
                    }
                }
            };
     
            SSLContext sc;
            try {
                // Builds a new TLS context with the pinned manager and no key managers passed; if
                // this fails, pinnedSocketFactory keeps its previous value, which is null if no
                // earlier call succeeded.
                sc = SSLContext.getInstance("TLS");
                sc.init(null, pinnedTrustManagers, new SecureRandom());
                pinnedSocketFactory = sc.getSocketFactory();
            } catch (Exception e) {
                    e.printStackTrace();
            }
    }

    /**
     * Converts the certificate text to bytes with the platform default charset, parses it and
     * registers its signature string; if parsing fails, the error is printed and nothing is added.
     */
    public static void addTrustedCert(String cert) {
            ByteArrayInputStream bais = null;
            java.security.cert.Certificate c = null;
    
            
            bais = new ByteArrayInputStream(cert.getBytes());
            String alias = null;
            try {
            	CertificateFactory cf = CertificateFactory.getInstance("X.509");
                c = cf.generateCertificate(bais);                        


                X509Certificate x509Cert = (X509Certificate) c;
                                
                // The subject name is only printed and is not stored with the signature.
                alias = x509Cert.getSubjectX500Principal().getName();
                String sig = HSJUtil.bin2str(x509Cert.getSignature());
                                
				System.out.println("SIG="+sig);
                System.out.println("AddTrustCert alias=" + alias);
                                
                // Each entry ends with a comma, so after two calls the list reads sig1,sig2, and
                // any single entry makes later HTTPS calls use the custom check.
                trustedCertSigs +=  sig;
                trustedCertSigs += ",";
                
                System.out.println("OtherTrustedCertSig=" + trustedCertSigs);
                System.out.println("");
				
            } catch (Exception e) {
                    e.printStackTrace();
            }

    }
}
