/*
 * Drives four request types against an external component through implicit intents: registering a
 * device, issuing a token, verifying that token and checking an application package. onCreate
 * wires the four buttons to onClick and loads the application ID from an asset. onClick builds an
 * intent with an action and extras and starts it with request code 1 to 4, and onActivityResult
 * routes on the same code, reading ResCode and ResData from the returned intent. The device ID and
 * token are saved as app-private files through writeFileText. The applicationId, deviceId, token
 * and verified fields are shared between the click and result handlers.
 */
package com.aldetor.aaplus.android.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DeviceTokenActivity extends Activity implements View.OnClickListener {

	String					logTag		= "\t\tAAPLUS : MainActivity";

	Button					appButton;
	Button					deviceButton;
	Button					tokenButton;
	Button					verifyButton;

	byte[]					tempBytes	= null;
	byte[]					spareBytes	= null;

	/**
	 * Set true on a successful verify result, and false on either failure branch of request code
	 * 3.
	 */
	boolean					verified	= false;

	/**
	 * Loaded from the asset in onCreate and replaced by a literal on each device-button press;
	 * device, token and verify requests send whatever it holds at that moment.
	 */
	String					applicationId	= "";
	String					deviceId		= "";
	String					token			= "";
	String					pendingText		= "";
	/**
	 * Cleared at the start of every result and filled with ResData on each failure branch.
	 */
	String					errorMessage	= "";

	/**
	 * All four buttons share this activity as their listener, so onClick tells them apart by
	 * comparing view references.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		appButton = (Button) findViewById(R.id.appButton);
		deviceButton = (Button) findViewById(R.id.deviceButton);
		tokenButton = (Button) findViewById(R.id.tokenButton);
		verifyButton = (Button) findViewById(R.id.verifyButton);

		appButton.setOnClickListener(this);
		deviceButton.setOnClickListener(this);
		tokenButton.setOnClickListener(this);
		verifyButton.setOnClickListener(this);

		// If the asset is missing or unreadable, readAppId logs the error and this field becomes
		// the empty string.
		applicationId = readAppId();
	}

	/**
	 * Each branch starts the external activity with its own request code (1 device, 2 token, 3
	 * verify, 4 app) that onActivityResult uses to route the answer.
	 */
	public void onClick(View v) {

		if (v == deviceButton) {
			// Replaces the asset-loaded ID with a fixed encoded value before registration; later
			// token and verify requests reuse this value.
			applicationId = "MIIBqgSCASMwggEfBA9Nb2JpbGVPZmZpY2UwMDQEJmNvbS5pdGhvbGljLmFhcGx1cy5hbmRyb2lkLmNsaWVudC5kZW1vBA4yMDExMDQxMjE2MzEzOAQeaHR0cDovL2l0aG9saWMuY29kbnMuY29tOjkwOTAvBIGiMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDWkx66LAPuV+wDiOwHEoCEJ0wdtCEiPtV1IFjOBrHg1ekga+AWTabbq8IMuPGdn7F7uFBi8/6ZOnUO3K3Re0wf6mXQGNX/3dvmb8U9ukrLouczBRSuKosjuBB+AEwVWd8sagpZQhHxTaJMlACpyeezxLEqXlXCdj7ai1WzmUl0IwIDAQABBA9tb2JpbGVvZmZpY2UwMDQEgYB2mRv1B08QkwJS1QGK6DFA8Qdtuv6Xr4fAVFm9etPMYoDFol3ejYpV4U/w3YQclXbL+cVfRqdavk7IVz86hAu5WOCVzIFg4gy3PPqyvZgBBHMRg6253JB0LImznaQoxVhwu55CeUI+7IH0J83+wR+i8YI6orAND2iH/EnmB/vWRA==";


			// If a device ID was saved by an earlier registration, no request is sent, so pressing
			// again after a success shows nothing.
			deviceId = readFileText("Android_com.minevo.aaplus.android.client.demo.did.b64");

			// readFileText returns an empty string rather than null when the file is missing, so a
			// first run reaches this branch.
			if (deviceId == null || deviceId == "" || deviceId.length() < 1) {

				Intent intentToAA = new Intent();

				intentToAA.setAction("com.minevo.aaplus.android.client.requestDevice");

				intentToAA.putExtra("ApplicationID", applicationId);
				intentToAA.putExtra("UserInfo", "qwer");

				startActivityForResult(intentToAA, 1);
			}
		} else if (v == tokenButton) {
			// Reads the ID back from the file rather than the field, so an ID saved in an earlier
			// run is picked up.
			deviceId = readFileText("Android_com.minevo.aaplus.android.client.demo.did.b64");

			if (deviceId == null || deviceId == "" || deviceId.length() < 1) {
				// Shows a notice that no device ID is registered and returns before any intent is
				// sent.
				new AlertDialog.Builder(this).setIcon(R.drawable.icon).setMessage("DeviceID가 등록되지 않았습니다. DeviceID 등록 후 Token 발급을 요청하세요.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create().show();
				return;
			}

			Intent intentToAA = new Intent();

			intentToAA.setAction("com.minevo.aaplus.android.client.requestToken");

			intentToAA.putExtra("ApplicationID", applicationId);
			intentToAA.putExtra("DeviceID", deviceId);
			intentToAA.putExtra("UserInfo", "qwer");

			startActivityForResult(intentToAA, 2);

		} else if (v == verifyButton) {


			// Verification uses only the token field, which is set by a successful token result;
			// the token file written then is not read back here.
			if (token == null || token == "" || token.length() < 0) {
				new AlertDialog.Builder(this).setIcon(R.drawable.icon).setMessage("발급된 Token이 존재하지 않습니다. Token 발급 후 검증을 요청하세요.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create().show();
				return;
			}


			Intent intentToAA = new Intent();

			intentToAA.setAction("com.minevo.aaplus.android.client.requestVerify");

			intentToAA.putExtra("ApplicationID", applicationId);
			intentToAA.putExtra("Token", token);
			intentToAA.putExtra("UserInfo", "qwer");

			startActivityForResult(intentToAA, 3);

		} else if (v == appButton) {

			Intent intentToAA = new Intent();

			intentToAA.setAction("com.minevo.aaplus.android.client.requestApp");

			// Only the package name is sent; on success the result carries a hash in ResData and a
			// length in ResLen.
			intentToAA.putExtra("PackageName", "com.minevo.aaplus.android.client.demo");

			startActivityForResult(intentToAA, 4);

		}
	}

	/**
	 * Within each request code, success needs both resultCode RESULT_CANCELED and ResCode 0, so
	 * any other resultCode, including RESULT_OK, takes the failure dialog. Example: code 2 with
	 * RESULT_CANCELED and ResCode 0 stores ResData as the token.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// ResCode defaults to -1 when absent, which takes the failure branch.
		int m_ResultCode = data.getIntExtra("ResCode", -1);

		String m_Result = data.getStringExtra("ResData");

		int m_Len = 0;

		errorMessage = "";

		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_CANCELED) {

				if (m_ResultCode == 0) {

					deviceId = m_Result;
					// Saved so that later token requests, which read this file in onClick, find
					// the ID.
					writeFileText("Android_com.minevo.aaplus.android.client.demo.did.b64", deviceId);
					new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle("DeviceID 등록 성공").setMessage("DeviceID : " + deviceId).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create().show();

				}
				else {
					errorMessage = m_Result;
					new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle("DeviceID 등록 실패").setMessage("Error Message : " + errorMessage).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create().show();
				}
			}
			else {
				errorMessage = m_Result;
				new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle("DeviceID 등록 실패").setMessage("Error Message : " + errorMessage).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create().show();

			}
		}
		else if (requestCode == 2) {

			if (resultCode == Activity.RESULT_CANCELED) {

				if (m_ResultCode == 0) {

					token = m_Result;
					// Written to file, but the verify branch reads only the field.
					writeFileText("Android_com.minevo.aaplus.android.client.demo.token.b64", token);

					new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle("Token 발급 성공").setMessage("Token : " + token).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create().show();

				}
				else {

					errorMessage = m_Result;
					new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle("Token 발급 실패").setMessage("Error Message : " + errorMessage).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create().show();
				}
			}
			else {
				errorMessage = m_Result;
				new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle("Token 발급 실패").setMessage("Error Message : " + errorMessage).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create().show();

			}
		}
		else if (requestCode == 3) {

			if (resultCode == Activity.RESULT_CANCELED) {

				if (m_ResultCode == 0) {

					verified = true;
					// On success, ResData holds a client nonce that is displayed but not kept.
					new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle("Token 검증 성공").setMessage("ClientNonce : " + m_Result).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create().show();

				}
				else {

					verified = false;
					// A failed verification discards the token.
					token = "";

					errorMessage = m_Result;
					new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle("Token 검증 실패").setMessage("Error Message : " + errorMessage).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create().show();

				}
			}
			else {

				verified = false;
				token = "";

				errorMessage = m_Result;
				new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle("Token 검증 실패").setMessage("Error Message : " + errorMessage).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create().show();
			}

		}
		else if (requestCode == 4) {

			if (resultCode == Activity.RESULT_CANCELED) {

				if (m_ResultCode == 0) {

					// ResLen defaults to 0 when the extra is missing.
					m_Len = data.getIntExtra("ResLen", 0);
					new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle("Application 확인 성공").setMessage("APP HASH [" + m_Result + "]\n" + "APP LEN [" + m_Len + "]").setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create().show();

				}
				else {
					errorMessage = m_Result;
					new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle("Application 확인 실패").setMessage("Error Message : " + errorMessage).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create().show();

				}
			}
			else {

				errorMessage = m_Result;
				new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle("Application 확인 실패").setMessage("Error Message : " + errorMessage).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create().show();
			}

		}

	}

	/**
	 * Sizes its buffer from available() and appends each chunk, decoded with the platform default
	 * charset, until read returns -1; any exception is logged and the text gathered so far, often
	 * the empty string, is returned.
	 */
	public String readAppId() {
		byte[] data = null;
		int nReadLen = 0;
		int totalLen = 0;
		StringBuffer strReadLine = new StringBuffer();
		String m_data = "", result = "";
		try {

			InputStream is = getAssets().open("Android_com.minevo.aaplus.android.client.demo.aid.b64");
			int size = is.available();
			Log.d(logTag, "data size = " + size);

			data = new byte[size];

			while ((nReadLen = is.read(data)) > 0) {
				m_data = new String(data, 0, nReadLen);
				strReadLine.append(m_data);

				totalLen += nReadLen;
			}

			result = strReadLine.toString();

			Log.d(logTag, "nReadLen size = " + totalLen);
			Log.d(logTag, "data size = " + data.length);
			Log.d(logTag, "data[0] = " + data[0]);


			if (is != null) is.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(logTag, "Exception:" + e.toString());
		}
		return result;
	}

	/**
	 * Replaces the app-private file with the given bytes; failures are only logged, so callers
	 * cannot tell that a write failed.
	 */
	public void writeFileBytes(String fileName, byte[] textbytes) {
		FileOutputStream fos = null;
		try {

			fos = openFileOutput(fileName, MODE_PRIVATE);
			fos.write(textbytes);

			if (fos != null) fos.close();

		} catch (IOException e) {
			Log.e(logTag, e.toString());
		} catch (IllegalArgumentException e) {
			Log.e(logTag, e.toString());
		} catch (Exception e) {
			Log.e(logTag, e.toString());
		}
	}

	/**
	 * Encodes text with the platform default charset and replaces the app-private file; closing
	 * the buffered stream flushes it, and errors are only logged.
	 */
	public void writeFileText(String fileName, String text) {
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;

		try {

			fos = openFileOutput(fileName, MODE_PRIVATE);
			bos = new BufferedOutputStream(fos);
			bos.write(text.getBytes());

			bos.close();

			if (fos != null) fos.close();

		} catch (IOException e) {
			Log.e(logTag, e.toString());
		} catch (IllegalArgumentException e) {
			Log.e(logTag, e.toString());
		} catch (Exception e) {
			Log.e(logTag, e.toString());
		}
	}

	/**
	 * Works like readAppId but on an app-private file, and also logs the content; it returns the
	 * empty string when the file is missing or unreadable.
	 */
	public String readFileText(String fileName) {
		byte[] data = null;
		int nReadLen = 0;
		int totalLen = 0;
		StringBuffer strReadLine = new StringBuffer();
		String m_data = "", result = "";
		FileInputStream fis = null;

		try {

			fis = openFileInput(fileName);

			int size = fis.available();

			data = new byte[size];

			while ((nReadLen = fis.read(data)) > 0) {
				m_data = new String(data, 0, nReadLen);
				strReadLine.append(m_data);

				totalLen += nReadLen;
			}

			result = strReadLine.toString();

			Log.d(logTag, "nReadLen size = " + totalLen);
			Log.d(logTag, "data = " + result);

			if (fis != null) fis.close();

		} catch (IOException e) {
			Log.e(logTag, e.toString());
		} catch (IllegalArgumentException e) {
			Log.e(logTag, e.toString());
		} catch (Exception e) {
			Log.e(logTag, e.toString());
		}

		return result;
	}

	/**
	 * Returns the app-private directory that openFileOutput and openFileInput use for the files
	 * above.
	 */
	public static File getFilesDirectory(Context context) {
		return context.getFilesDir();
	}

}
