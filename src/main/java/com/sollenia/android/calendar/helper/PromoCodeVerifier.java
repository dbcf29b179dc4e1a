/*
 * Stores a Base64 promo code as raw bytes in a private file and checks it as a SHA1withRSA
 * signature over the device UUID followed by the app name. The result is cached in a static field,
 * and storePromoCode clears that cache so the next isPromoUnlocked call rereads the file. The
 * device UUID comes from InstallInfo's device id, so InstallInfo must be set up first.
 */
package com.sollenia.android.calendar.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

public class PromoCodeVerifier {

	private static Boolean verified;
	/**
	 * Holds the bytes last read from the promo file, or null when there were none.
	 */
	public static byte[] signedData;

	public static String getAppName() {
		return "calendar";
	}

	@SuppressLint("CommitPrefEdits")
	public static void storePromoCode(Context context, String promoCode) {
		verified = null;
		// Malformed Base64 throws before anything is written.
		byte[] promo = Base64.decode(promoCode, 0);
		writePromoFile(context, promo);
	}
	
	private static void writePromoFile(Context context, byte[] data) {
		
		FileOutputStream out = null;
		try {
			// MODE_PRIVATE replaces any earlier file content.
			out = context.openFileOutput("promo_code_info", Context.MODE_PRIVATE);
			out.write(data);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		} finally {
			if(out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static boolean isPromoUnlocked(Context context) {
		// A missing or empty file leaves the result false, and the result is cached until
		// storePromoCode is called.
		if(verified == null) {
			verified = false;
			signedData = readPromoFile(context);
			if(signedData != null) {
				verified = verifySignature(getDeviceUuid(), signedData);
			} 
		}
		return verified;
	}

	private static boolean verifySignature(String deviceUuid, byte[] signedData) {
		
		String publicKey =  "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBALU2KndUXzSP5OUjUGEY8Fh/fautSRCFQLvqxJMfXwY51w4Vt4udJBBCsUzXbbXV+pi65mNS2g1GFYxZL3aOIrUCAwEAAQ==";
	    PublicKey key;
		try {
			key = KeyFactory.getInstance("RSA").generatePublic(
			        new X509EncodedKeySpec(Base64.decode(publicKey, 0)));
	
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature must cover the UUID bytes and then the app name bytes, in that order.
			// Any cryptographic failure is thrown rather than returned as false.
			sig.update(deviceUuid.getBytes());
			sig.update(getAppName().getBytes());			
			return sig.verify(signedData);

		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	public static String getDeviceUuid() {
		
		InstallInfo info = InstallInfo.requireInstance();

		// Appends the device model to the device id before hashing, so the UUID changes if either
		// value changes.
		String deviceId = info.getDeviceId() + Build.MODEL;
		String uuid = UUID.nameUUIDFromBytes(deviceId.getBytes()).toString();
		return uuid;
	}

	/**
	 * Returns null for a missing or empty file; other read errors are thrown.
	 */
	private static byte[] readPromoFile(Context context) {
		FileInputStream in = null;
		try {
			try {
				in = context.openFileInput("promo_code_info");
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buff = new byte[1024];
				int count;

				while ((count = in.read(buff)) != -1) {
					out.write(buff, 0, count);
				}

				byte[] content = out.toByteArray();
				if (content != null && content.length > 0) {
					return content;
				}
			} catch (FileNotFoundException e) {
				return null;
			} catch (IOException e) {
				throw new RuntimeException(e);
			} 
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
}
