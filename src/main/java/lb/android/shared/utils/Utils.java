/*
 * Static helpers: fetching a URL into a file once, turning bytes into hex, building random
 * strings, copying streams, and showing or hiding the soft keyboard. downloadFileIfRequired does
 * its transfer through CopyStream.
 */
package lb.android.shared.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Random;

public class Utils {

	private static final String HEX = "0123456789abcdef";
	private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final Random random = new Random();

	/**
	 * Fetches url into dir/fileName unless that file is already there and not empty. Returns
	 * whether the file is there afterwards; a failed fetch leaves no file behind.
	 */
	public static boolean downloadFileIfRequired(String fileName, String dir, String url) {
		File d = new File(dir);
		if (!d.exists()) d.mkdirs();
		File f = new File(d, fileName);
		// Any existing file with content counts as done, and no request is made.
		if (f.exists() && f.length() > 0) return true;

		try {
			InputStream is = new URL(url).openStream();
			OutputStream os = new FileOutputStream(f);
			try {
				CopyStream(is, os);
			} finally {
				is.close();
				os.close();
			}
		} catch (Exception e) {
			// Failures are only printed; the length check below decides the result, so a fetch
			// that wrote nothing deletes the empty file and returns false.
			e.printStackTrace();
		}
		if (f.length() == 0) {
			f.delete();
			return false;
		}
		return true;
	}

	/**
	 * Lower-case hex of the bytes.
	 */
	public static String bin2hex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// The mask keeps the shift of a negative byte from sign-extending. Example: 0xA3 (-93)
			// gives high nibble 10 → 'a' and low nibble 3 → '3', so "a3".
			sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
		}
		return sb.toString();
	}

	public static String randomString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Each character is picked independently from the 62 letters and digits.
			sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
		}
		return sb.toString();
	}

	public static void CopyStream(InputStream is, OutputStream os) throws java.io.IOException {
		byte[] buffer = new byte[8192];
		int count;
		// read returns -1 only at the end of the stream, and only count bytes are written because
		// a read may fill part of the buffer. Neither stream is closed here.
		while ((count = is.read(buffer)) != -1) {
			os.write(buffer, 0, count);
		}
	}

	public static void showKeyboard(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void hideKeyboard(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
