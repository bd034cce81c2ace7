/*
 * Tests `CachedImageLoader` with PNGs served by a `LocalServer`. A displayed view shows a backup
 * drawable at once, and the image is then fetched in the background and written to a cache file
 * named by the MD5 of its URL. A later display comes from memory, or from disk for a new loader on
 * the same folder, without another request. Other tests check a view rebound to a different URL, a
 * URL without a slash, and `AddToCache` called from two threads at once.
 */
package lb.android.shared.utils;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.*;
import android.os.Looper;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.concurrent.*;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import lb.android.shared.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class CachedImageLoaderTest {
    static final int BACKUP = android.R.drawable.ic_delete;
    final Activity act = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Gets each bitmap the loader passes to its callback, so tests can wait for it.
     */
    final BlockingQueue<Bitmap> loaded = new LinkedBlockingQueue<>();

    @Test
    public void missingImageIsFetchedStoredUnderMd5AndShownThenComesFromCaches() throws Exception {
        try (LocalServer s = new LocalServer()) {
            s.bodies.put("/img/a.png", png(7));
            String url = s.url("/img/a.png");
            CachedImageLoader loader = new CachedImageLoader(act, "albert", "/test");
            ImageView iv = new ImageView(act), fromMemory = new ImageView(act), fromDisk = new ImageView(act);
            loader.DisplayImage(url, iv, false, BACKUP, loaded::add);
            // The backup resource is shown straight away, before any download.
            assertEquals(BACKUP, shadowOf(iv.getDrawable()).getCreatedFromResId());
            assertEquals(7, loaded.poll(10, SECONDS).getWidth());
            assertTrue(waitShows(iv, 7));
            // The cache file name is the MD5 of the whole URL, padded to 32 hex digits.
            String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes())));
            File cached = new File(loader.cacheDir, md5);
            assertTrue(cached.length() > 0);
            // Counts open file descriptors through /proc/self/fd. Fewer than 50 more after 100
            // decodes shows `decodeFile` does not keep one open per call.
            int fds = new File("/proc/self/fd").list().length;
            for (int i = 0; i < 100; i++) loader.decodeFile(cached);
            assertTrue(new File("/proc/self/fd").list().length < fds + 50);

            int hits = s.got.size();
            loader.DisplayImage(url, fromMemory, false, BACKUP, loaded::add);
            // Both checks run without waiting, so a memory hit shows the image and calls back
            // synchronously.
            assertTrue(shows(fromMemory, 7) && loaded.poll() != null);
            new CachedImageLoader(act, "albert", "/test").DisplayImage(url, fromDisk, false, BACKUP, null);
            assertTrue(shows(fromDisk, 7));
            // The request count is unchanged, so neither display downloaded again.
            assertEquals(hits, s.got.size());
            loader.stopThread();
        }
    }

    @Test
    public void viewThatMovedOnStreamingAndBadUrlsKeepTheBackup() throws Exception {
        try (LocalServer s = new LocalServer()) {
            s.bodies.put("/slow.png", png(7));
            s.bodies.put("/b.png", png(9));
            CachedImageLoader loader = new CachedImageLoader(act, "albert", "/test2");
            ImageView iv = new ImageView(act), other = new ImageView(act);
            loader.DisplayImage(s.url("/slow.png"), iv, false, BACKUP, loaded::add);
            // Rebinds `iv` while /slow.png is still held, this time with the flag true. /c.png is
            // never requested.
            loader.DisplayImage(s.url("/c.png"), iv, true, BACKUP, loaded::add);
            s.gate.complete(null);
            loader.DisplayImage(s.url("/b.png"), other, false, BACKUP, loaded::add);
            assertEquals(9, loaded.poll(10, SECONDS).getWidth());
            assertTrue(waitShows(other, 9));
            // The first bitmap the callback gets is the 9-wide one, and `iv` still shows its
            // backup after the slow download is released.
            assertEquals(BACKUP, shadowOf(iv.getDrawable()).getCreatedFromResId());
            assertFalse(s.got.toString().contains("/c.png"));

            loader.DisplayImage("no-slash.png", iv, false, android.R.drawable.ic_input_add, null);
            // A URL without a slash shows the backup given in that call.
            assertEquals(android.R.drawable.ic_input_add, shadowOf(iv.getDrawable()).getCreatedFromResId());
            loader.stopThread();
        }
    }

    @Test
    public void bitmapsAddedFromTwoThreadsAtOnceAreAllCountedAndKept() throws Exception {
        CachedImageLoader loader = new CachedImageLoader(act, "albert", "/test3");
        Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Thread loaderThread = new Thread(() -> {
            for (int i = 0; i < 200000; i++) loader.AddToCache("l" + i, b);
        });
        loaderThread.start();
        for (int i = 0; i < 200000; i++) loader.AddToCache("u" + i, b);
        loaderThread.join();
        assertEquals(400000, loader.cache.size());
        // Each 1×1 ARGB_8888 bitmap counts as 4 bytes: 400000 × 4 = 1600000.
        assertEquals(1600000, loader.cacheSize);
    }

    private static boolean shows(ImageView iv, int width) {
        Drawable d = iv.getDrawable();
        // Only a bitmap drawable of the given width counts; the backup does not match.
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == width;
    }

    /**
     * Tries up to 100 times, 50 ms apart. Idling the main looper each time runs any view update
     * the loader posted.
     */
    private static boolean waitShows(ImageView iv, int width) throws InterruptedException {
        for (int i = 0; i < 100 && !shows(iv, width); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shows(iv, width);
    }

    private static byte[] png(int width) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A `width` × 5 RGB image; the width is what the assertions use to tell images apart.
        ImageIO.write(new BufferedImage(width, 5, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
