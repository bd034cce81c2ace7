package lb.android.shared.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class IoUtils {

	/**
	 * Throws when the file can't be read or decoded.
	 */
	public static Bitmap loadBitmapFromFile(File f) throws IOException {
		// Checked first because decodeFile returns null for an unreadable file and for an
		// undecodable one alike.
		if (!f.canRead()) throw new IOException("Can't read " + f);
		Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
		if (bmp == null) throw new IOException("Can't decode " + f);
		return bmp;
	}

	/**
	 * Deletes the folder's files but those named in keep.
	 */
	public static void deleteDirectory(File dir, String[] keep) {
		List<String> kept = Arrays.asList(keep);
		File[] files = dir.listFiles();
		// listFiles returns null when dir is missing or isn't a folder. Then nothing is deleted.
		if (files == null) return;
		for (File f : files) {
			// Only direct children are deleted. A subfolder that isn't empty stays, because delete
			// fails on it.
			if (!kept.contains(f.getName())) f.delete();
		}
	}
}
