/*
 * Collects text log lines in a static buffer and uploads either that buffer or an APK file to one
 * fixed HTTP endpoint. Both uploads share one frame: a generated file name sits in a 100-byte
 * header, zero-padded, followed by the payload, and the frame is sent through POST. setAppHashHex,
 * setSystemBits and setApkPath must be called before a send to affect the name or the APK upload.
 * All state is static and shared by every caller.
 */
package com.aldetor.aaplus.toolkit;

import com.hoonsolution.hsjpki.toolkit.HSJUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * <pre>
 * 오류 log 및 APK 전송.
 * 
 * 전송 데이터는 100바이트의 파일명 header 뒤에 내용을 붙여 보낸다.
 * </pre>
 */
public class TrustAppLog {

	/** 문제가 있는 componet의 전달 URL */
	private final static String saveUrl = "http://www.logserver.example/AppAdmin5.0/saveData";
	
	/** 파일명 header 길이 */
	private final static int headerSize = 100;
	
	/** 전송시 사용할 HashCode */
	private static String appHash = "0000000000";
	/** 32Bit or 64Bit */
	private static String systemBits = "64";
	/** Log로 남길 텍스트 */
	private static StringBuffer logBuffer = new StringBuffer();
	/** APP 전체를 전송 할경우 경로 */
	private static String apkPath = null;

	/**
	 *  문제가 있는 Componet별 log 추가.
	 * @param class_name .. class 명.
	 * @param messageText .. 전달할 텍스트.
	 */
	public static void addLog(String class_name, String messageText){
		// Each entry ends with CRLF; getLog and sendLog read the buffer without clearing it, so
		// entries accumulate for the life of the class.
		logBuffer.append(class_name).append(":").append(messageText).append("\r\n");
	}
	
	/**
	 * 전송시 사용할 Hash Key
	 * @param hashHex .. 유니크한 index파라미터
	 */
	public static void setAppHashHex(String hashHex){
		// At most 10 characters are kept: "0123456789abcdef" becomes "0123456789", a shorter value
		// is kept whole, and null gets a fixed fallback.
		if(hashHex==null){
			appHash = "FFFFFFFFFF";
		} else if(hashHex.length() < 10){
			appHash = hashHex;
		} else {
			appHash = hashHex.substring(0, 10);
		}
	}
	
	/**
	 * The value is inserted before "bits" in the uploaded name, e.g. "64" gives "64bits".
	 */
	public static void setSystemBits(String sb){
		systemBits = sb;
	}
	
	/**
	 * sendAPK does nothing while this path is null.
	 */
	public static void setApkPath(String path){
		apkPath = path;
	}
	
	public static String getLog(){
		return logBuffer.toString();
	}
	
	/**
	 * APK 파일 전달.
	 * 
	 * @param appName
	 * @param errorCode
	 */
	public static void sendAPK(String appName, String errorCode){
		
		if(apkPath==null) return;
		
		byte[] fileNameHeader;
		byte[] fileBuf = null;
		
		// The name looks like A_app_64bits_hash_code_key.apk, where key is the first 14 characters
		// of getUniqueKey. It must fit in 100 bytes, or the arraycopy below throws
		// IndexOutOfBoundsException.
		fileNameHeader  = String.format("A_%s_%sbits_%s_%s_%s.apk", appName,systemBits,appHash,errorCode,HSJUtil.getUniqueKey().substring(0, 14)).getBytes();
		
		try {
			fileBuf = HSJUtil.readFile(apkPath);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		if(fileBuf==null) return;
		
		// The frame is the payload length plus 100 bytes; header bytes past the name stay zero
		// because a new Java array is zero-filled.
		byte[] send_result = new byte[fileBuf.length+headerSize];
		System.arraycopy(fileNameHeader, 0, send_result, 0, fileNameHeader.length);
		System.arraycopy(fileBuf, 0, send_result, headerSize, fileBuf.length);
		
		String contentType="application/octet-stream; charset=utf-8";
		// POST turns 5 seconds into a 5000 ms connect timeout.
		int timeout = 5;
		try {
			byte[] btRes = POST(saveUrl, send_result, contentType, timeout);
			if(btRes==null){
				System.out.println("btRes null");
				return;
			}
			System.out.println("RES="+new String(btRes));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * log 텍스트 전달.
	 * 
	 * @param appName
	 * @param errorCode
	 */
	public static void sendLog(String appName, String errorCode){
		
		byte[] fileNameHeader;
		byte[] fileBuf = null;
		
		fileNameHeader  = String.format("A_%s_%sbits_%s_%s_%s.txt",appName,systemBits,appHash,errorCode,HSJUtil.getUniqueKey().substring(0, 14)).getBytes();
		// The log text is converted with the platform default charset.
		fileBuf = logBuffer.toString().getBytes();
		
		byte[] send_result = new byte[fileBuf.length+headerSize];
		System.arraycopy(fileNameHeader, 0, send_result, 0, fileNameHeader.length);
		System.arraycopy(fileBuf, 0, send_result, headerSize, fileBuf.length);
		
		String contentType="application/octet-stream; charset=utf-8";
		int timeout = 5;
		try {
			byte[] btRes = POST(saveUrl, send_result, contentType, timeout);
			if(btRes==null){
				System.out.println("btRes null");
				return;
			}
			System.out.println("RES="+new String(btRes));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * POST Method 처리.
	 * 
	 * @param strUrl .. 대상 url.
	 * @param byteBuffer .. 전달할 바이트 오브젝트.
	 * @param contentType .. Content-Type 
	 * @param timeout .. 연결 timeout(초).
	 * @return
	 */
	public static byte[] POST( String strUrl, byte[] byteBuffer, String contentType, int timeout )
	{ 	
		// The timeout is in seconds: below 1 it becomes 3 and above 30 it is capped, so 0 becomes
		// 3000 ms, 45 becomes 30000 ms and 5 becomes 5000 ms.
		if( timeout < 1 )  timeout = 3;	
		if( timeout > 30 )  timeout = 30;
		timeout *= 1000;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		HttpURLConnection urlConnect = null; 
		
		try { 			
			URL url = new URL( strUrl );
			// An https URL returns null without opening a connection, so only plain HTTP is sent.
			if( url.getProtocol().toLowerCase().equals( "https" ) )
			{ 				
				return null ; 
			}
			urlConnect = (HttpURLConnection) url.openConnection(); 
			if( urlConnect != null ) 
			{ 
				// Only the connect timeout is set; no read timeout is applied here.
				urlConnect.setConnectTimeout( timeout ); 
				urlConnect.setUseCaches( false ); 
				
				urlConnect.setDoOutput( true ); 
				urlConnect.setDoInput( true ); 
				
				urlConnect.setRequestMethod( "POST" ); 
				if( contentType == null )
				{ 
					urlConnect.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" ); 
				}
				else
				{ 
					urlConnect.setRequestProperty( "Content-Type", contentType ); 
				}
				urlConnect.setRequestProperty( "Connection", "Keep-Alive" ); 
				
				urlConnect.setAllowUserInteraction( false ); 
				
				try { 
					DataOutputStream dos = new DataOutputStream( urlConnect
							.getOutputStream() ); 				
					dos.write( byteBuffer ); 
					dos.flush(); 
					dos.close(); 
					dos = null ;
					// Any status other than 200 returns an empty array rather than null, so a
					// caller's null check catches only https URLs and errors from URL parsing or
					// opening the connection.
					int resCode = urlConnect.getResponseCode();
					if (resCode == HttpURLConnection.HTTP_OK) { 						
						try { 
							InputStream serverInput = urlConnect.getInputStream(); 
							int read = 0 ;
							int readBufferSize = 7500; 
							byte readBuffer[] = new byte[readBufferSize]; 
							
							// The response is read in 7500-byte chunks until read returns -1, and
							// everything read is accumulated in baos.
							while( ( read = serverInput.read( readBuffer, 0, readBufferSize ) ) >= 1 )
							{ 
								baos.write( readBuffer, 0, read ); 
								
							} 
						} catch( Exception ex ){
							// 읽기 도중 오류가 나면 그때까지 읽은 결과를 돌려준다.
							System.out.println("Net..."+ex);
						}
					}
				} catch( Exception ex ) 
				{ 
					System.out.println("XXXXXXXXXXXXXXXXXXXXXXX");
					ex.printStackTrace(); 
				} 
				
			}
		}
		catch( Exception ex )
		{ 
			ex.printStackTrace(); 
			return null ; 
		}
		finally
		{ 
			// Runs on every exit, including the null returns; urlConnect is still null on the
			// https path.
			if( urlConnect != null ) 
			{ 
				urlConnect.disconnect();
			} 
		}		
		return baos.toByteArray();
	}

}
