package lb.android.shared.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import lb.android.shared.security.LBSecurity;

/** 
 * Loads images from a given URL, keeping them in a memory cache and in a
 * file cache inside the given data folder.
 */
public class CachedImageLoader {
	
	// Decoded bitmaps keyed by the MD5 hash of their URL, held softly so the
	// VM can reclaim them when memory runs low. The loader thread and the UI thread both use it;
	// it and cacheSize change only under this loader's lock.
	protected final Map <String, SoftReference < Bitmap > > cache = Collections.synchronizedMap(new HashMap<String,SoftReference<Bitmap>> ());
	
	// Upper bound in bytes (10 MB) for the estimated size of the memory cache.
	public int maxCacheSize = 1024 * 1024 * 10;
	protected int cacheSize = 0;
	protected File cacheDir;
	protected int backupImage;
	protected boolean doLog = false;  // For Debugging, set to true to enable logging
	
	// Queues used to eventually load images in a different thread
	PhotosQueue photosQueue = new PhotosQueue();
	protected PhotosLoader photoLoaderThread = new PhotosLoader();
	
	/**
	 * The loader thread is created here but only started by the first queued download.
	 */
	public CachedImageLoader(Context context, String myAppName, String folderName) {
		
		// Allow threads to run at a lower priority to not affect the UI
		photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
		
		// Store all downloaded images on the external storage when it is mounted
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// Images go under the app's external files dir, in the given folder, when storage is
			// mounted.
			String extStorage = context.getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
			cacheDir = new File(extStorage, folderName);
		}else{
			// If external storage not exist, store to internal storage
			cacheDir = context.getCacheDir();
		}
		// Creates the folder on first use so later writes into it can succeed.
		if (!cacheDir.exists()){
			cacheDir.mkdirs();
		}
		
		if (doLog) {
			Log.d("CachedImageLoader", "Cache dir: " + cacheDir);
		}
	}
	
	/**
	 * Releases bitmaps from the memory cache.
	 */
	public synchronized void onLowMemory() {
		if (doLog) {
			Log.d("CachedImageLoader", "onLowMemory, releasing part of cache");
		}
		ArrayList <String> arr = new ArrayList<>();
		for (String f : cache.keySet()) {
			// Evicts keys in map iteration order until the estimate drops below half of
			// maxCacheSize; which bitmaps go is not by age or use.
			if (cacheSize < maxCacheSize / 2) break;
			arr.add(f);
		}
		for (String s : arr) {
			SoftReference < Bitmap > ref = cache.get(s);
			if (ref != null) {
				if (ref.get() != null) {
					// Bitmaps already reclaimed by the VM cannot be measured, so their share stays
					// counted in cacheSize.
					cacheSize -= ref.get().getHeight() * ref.get().getWidth() * 4;
				}
			}
			cache.remove(s);
		}
	}

	/**
	 * Size is estimated at 4 bytes per pixel, e.g. 100x50 counts as 20000 bytes.
	 */
	protected synchronized void AddToCache(String key, Bitmap data) {
		if (data != null) {
			int dataSize = data.getWidth() * data.getHeight() * 4;
			// Trims the cache before adding whenever the new bitmap would push the estimate past
			// the limit.
			if (cacheSize + dataSize > maxCacheSize) onLowMemory();
			cacheSize += dataSize;
			cache.put(key, new SoftReference<>(data));
		}
	}
	
	
	/**
	 * Deletes cached files older than three days.
	 */
	public void RemoveOldFiles() {
		// Cutoff is now minus 259200000 ms, i.e. three days.
		long lastAcceptableTime = new Date().getTime() - (3 * 24 * 60 * 60 * 1000);
		String[] files = cacheDir.list();
		for (String fileName : files) {
			File f = new File(cacheDir, fileName);
			if (f.lastModified() < lastAcceptableTime) {
				f.delete();
			}
		}
	}

	public void DisplayImage(String url, ImageView imageView, ImageLoadedListener listener) {
		DisplayImage(url, imageView, false, 0, listener, false);
	}

	public void DisplayImage(String url, ImageView imageView, boolean streamingMode, int backupImage, ImageLoadedListener listener) {
		DisplayImage(url, imageView, streamingMode, backupImage, listener, false);
	}

	public void DisplayImage(String url, ImageView imageView,boolean streamingMode, int backupImage, ImageLoadedListener listener, boolean preload) {
		DisplayImage(url, imageView, streamingMode, backupImage, listener, preload, "");
	}

	public void DisplayImage(String url, ImageView imageView,boolean streamingMode, int backupImage, ImageLoadedListener listener, boolean preload, String folder) {
		// Stored on the loader so BitmapDisplayer can fall back to it for any view.
		this.backupImage = backupImage;

		// If the URL is malformatted we can't download the image
		if (url.lastIndexOf("/") == -1) {
			imageView.setImageResource(backupImage);
			return;
		}

		// Substring is used in the Log calls so that debugging markers are not
		// too long
		String imageFilename = url.substring(url.lastIndexOf("/"));

		// The MD5 of the URL is both the memory cache key and the file name on disk.
		String cacheFilename = LBSecurity.CreateHash_MD5(url);

		// Define the image associated with this imageView
		imageView.setTag(url);

		// Check if the image is already in cache, if it is, we don't need to
		// download it.
		if (cache.containsKey(cacheFilename)) {
			SoftReference < Bitmap > ref = cache.get(cacheFilename);
			if (doLog) {
				Log.d("CachedImageLoader", "Found image in cache " + imageFilename);
			}
			if (ref != null) {
				if (ref.get() != null) {
					if (listener != null) listener.imageLoaded(ref.get());
					if (doLog) {
						Log.d("CachedImageLoader", "Setting bitmap from cache " + imageFilename);
					}
					imageView.setImageBitmap(ref.get());
					return;
				}
			}
		}

		if (doLog) {
			Log.d("CachedImageLoader", "Searching on sd card " + imageFilename);
		}

		// Now that we've failed to find the image in the cache, check to see if
		// we've downloaded it before...
		File f = new File(cacheDir, cacheFilename);
		// An empty file is treated as absent so it gets downloaded again.
		if (f.exists() && f.length() > 0) {
			// Runs on the calling thread, which is usually the UI thread.
			Bitmap b = decodeFile(f);
			AddToCache(cacheFilename, b);
			if (doLog) {
				Log.d("CachedImageLoader", "Found on sd card " + imageFilename);
			}
			if (listener != null) listener.imageLoaded(b);
			imageView.setImageBitmap(b);
		} else {
			if (doLog) {
				Log.d("CachedImageLoader", "Didn't find image " + imageFilename);
			}

			// If we haven't downloaded the image before, download it.
			imageView.setImageResource(backupImage);
			// In streaming mode nothing is queued, so the view keeps the backup image.
			if (!streamingMode) {
				if (doLog) {
					Log.d("CachedImageLoader", "Added to queue " + imageFilename);
				}
				queuePhoto(url, imageView, listener, preload);
			}
		}
	}

	/**
	 * When unshift is true the task goes to the head of the queue and is loaded next.
	 */
	protected void queuePhoto(String url, ImageView imageView,ImageLoadedListener imageLoadedHandler, boolean unshift) {
		// This ImageView might have been used for other images, so we clear
		// the queue of old tasks before starting.
		photosQueue.Clean(imageView);
		PhotoToLoad p = new PhotoToLoad(url, imageView, imageLoadedHandler);
		// Adding and notifying under the same lock wakes the loader waiting on this list.
		synchronized (photosQueue.photosToLoad) {
			if (unshift) {
				photosQueue.photosToLoad.add(0, p);
			} else {
				photosQueue.photosToLoad.add(p);
			}
			photosQueue.photosToLoad.notifyAll();
		}
		// Start thread if it's not started yet
		if (photoLoaderThread.getState() == Thread.State.NEW) photoLoaderThread.start();
	}

	protected Bitmap getBitmap(String url) {
		String filename = LBSecurity.CreateHash_MD5(url);
		File f = new File(cacheDir, filename);

		// is the bitmap in our file cache?
		Bitmap b = decodeFile(f);
		if (b != null) return b;

		// nope, download from Web.
		try {
			Bitmap bitmap = null;
			// The URL is opened twice: this stream supplies the data, while the second connection
			// is only read for its encoding header.
			InputStream is = new URL(url).openStream();

			// Get the content encoding
			URL urlConA = new URL(url);
			URLConnection con = urlConA.openConnection();
			String contentEncoding = con.getContentEncoding();
			if ((contentEncoding != null) && contentEncoding.equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(is);
			}

			// The download is written to the cache file first and then decoded from it, so the
			// next call finds it on disk.
			OutputStream os = new FileOutputStream(f);

			try {
				Utils.CopyStream(is, os);
			} finally {
				is.close();
				os.close();
			}
			bitmap = decodeFile(f);

			if (bitmap == null) {
				if (doLog) {
					Log.w("CachedImageLoader", "Failed to load " + url);
				}
			}
			return bitmap;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	// decodes image and scales it down by a power of two while keeping the
	// aspect ratio, in order to reduce memory usage
	protected Bitmap decodeFile(File f) {
		Bitmap bitmap = null;
		try {

			// decode just to get the width/height
			BitmapFactory.Options o = new BitmapFactory.Options();
			// With inJustDecodeBounds only the dimensions are read; no pixels are allocated.
			o.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(f);
			BitmapFactory.decodeStream(in, null, o);
			in.close();

			int width_tmp = o.outWidth, height_tmp = o.outHeight;

			// both sides must end up below this size
			final int REQUIRED_SIZE = 2000;

			// find the correct scale value. It should be a power of 2 for the
			// Android system.

			int scale = 1;
			// Halves until both sides are below 2000, e.g. 4500x3000 becomes 1125x750 with scale
			// 4.
			while (width_tmp >= REQUIRED_SIZE || height_tmp >= REQUIRED_SIZE) {
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// now load the image to memory.
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			// inSampleSize makes the decoder skip pixels, giving the reduced size directly.
			o2.inSampleSize = scale;
			in = new FileInputStream(f);
			bitmap = BitmapFactory.decodeStream(in, null, o2);
			in.close();
		} catch (IOException e) {
		}
		return bitmap;
	}

	public void stopThread() {
		// The loop exits via InterruptedException while waiting, or by the check after each task.
		photoLoaderThread.interrupt();
	}

	public synchronized void clearCache() {
		cache.clear();
	}

	// Sets the loaded bitmap, or the backup image, on the view; posted to the
	// UI thread through the Activity.
	class BitmapDisplayer implements Runnable {
		Bitmap bitmap;
		ImageView imageView;

		public BitmapDisplayer(Bitmap b, ImageView i) {
			bitmap = b;
			imageView = i;
		}

		public void run() {
			if (bitmap != null) {
				if (doLog) {
					Log.d("CachedImageLoader", "Setting bitmap");
				}
				imageView.setImageBitmap(bitmap);
			} else {
				if (doLog) {
					Log.d("CachedImageLoader", "Setting backup bitmap");
				}
				imageView.setImageResource(backupImage);
			}
		}
	}

	class PhotosLoader extends Thread {
		public void run() {
			try {
				while (true) {
					// thread waits until there are images to load
					synchronized (photosQueue.photosToLoad) {
						if (photosQueue.photosToLoad.size() == 0) photosQueue.photosToLoad.wait();
					}
					// Checked again because the wait may return with nothing queued.
					PhotoToLoad photoToLoad = null;
					// Adds a lock, so that other threads do not take this
					// task between the check and the removal
					synchronized (photosQueue.photosToLoad) {
						if (photosQueue.photosToLoad.size() != 0) photoToLoad = photosQueue.photosToLoad.remove(0);
					}
					if (photoToLoad != null) {

						if (doLog) {
							Log.v("CachedImageLoader","Loading from web " + photoToLoad.url.substring(photoToLoad.url.lastIndexOf("/")));
						}
						Bitmap bmp = getBitmap(photoToLoad.url);
						// Cached even when the view no longer shows this URL, so a later request
						// finds it.
						AddToCache(LBSecurity.CreateHash_MD5(photoToLoad.url), bmp);
						Object tag = photoToLoad.imageView.getTag();

						if (doLog) {
							Log.v("CachedImageLoader", "Tag check " + (String) tag);
							Log.v("CachedImageLoader", "Url check " + photoToLoad.url);
						}
						// Only show the image if the view still expects this URL
						if ((tag != null) && (((String) tag).equals(photoToLoad.url))) {
							if (doLog) {
								Log.v("CachedImageLoader","Showing from web " + photoToLoad.url.substring(photoToLoad.url.lastIndexOf("/")));
							}
							CachedImageLoader.BitmapDisplayer bd = new CachedImageLoader.BitmapDisplayer(bmp, photoToLoad.imageView);
							// Assumes the view's context is an Activity so the result can be
							// posted to the UI thread.
							Activity a = (Activity) photoToLoad.imageView.getContext();
							// The listener runs on this loader thread, not on the UI thread.
							if (photoToLoad.listener != null) photoToLoad.listener.imageLoaded(bmp);
							if (a != null) {
								a.runOnUiThread(bd);
							}
						}
					}
					if (Thread.interrupted()) break;
				}
			} catch (InterruptedException e) {}
		}
	}

	class PhotosQueue {
		private final Vector <PhotoToLoad> photosToLoad = new Vector<>();

		// Removes all instances of this ImageView
		public void Clean(ImageView image) {
			// Locked, so the loader takes no task while the indexes are walked.
			synchronized (photosToLoad) {
				for (int j = 0; j < photosToLoad.size();) {
					// j is only advanced when nothing was removed, so shifted elements are not
					// skipped.
					if (photosToLoad.get(j).imageView == image) photosToLoad.remove(j);
					else ++j;
				}
			}
		}
	}

	protected class PhotoToLoad {
		public String url;
		public ImageView imageView;
		public ImageLoadedListener listener;

		public PhotoToLoad(String u, ImageView i, ImageLoadedListener l) {
			url = u;
			imageView = i;
			listener = l;
		}
	}
	public interface ImageLoadedListener { public void imageLoaded(Bitmap bitmap); }
}
