package lb.android.albert.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import lb.android.albert.MainApp;
import lb.android.albert.data.MagazineData;
import lb.android.albert.data.MagazineList;
import lb.android.shared.utils.DownloadRunnable;
import lb.android.shared.utils.Utils;

/**
 * Downloads magazine pages in the background, each magazine on its own thread.
 */
public class DownloadService extends Service {

    /**
     * The most downloads that may run at once.
     */
    public static final int MAX_DOWNLOADS = 3;

    /**
     * Each page's files are fetched in this order.
     */
    private static final String[] PAGE_VERSIONS = {"c", "b", "a"};

    private final IBinder mBinder = new LocalBinder();
    private final ConcurrentHashMap<Integer, MagazineDownload> downloads = new ConcurrentHashMap<Integer, MagazineDownload>();
    private Handler handler;

    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Made on the service's main thread, so everything posted to it runs on the UI thread.
        handler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        abortAllDownloads(false);
        super.onDestroy();
    }

    /**
     * Throws when MAX_DOWNLOADS downloads are running already. The thread starts once the caller
     * on the UI thread has returned, so the caller's own save of the magazine comes first.
     */
    public synchronized void startDownload(MagazineData magazine) throws Exception {
        // A magazine already downloading is ignored, even when the limit is reached.
        if (downloads.containsKey(magazine.id)) return;
        if (downloads.size() >= MAX_DOWNLOADS) {
            throw new Exception("Too many downloads at once");
        }
        magazine.isDownloading = true;
        final MagazineDownload download = new MagazineDownload(magazine);
        // Entered before the thread starts, so it counts toward the limit and isDownloading sees
        // it at once.
        downloads.put(magazine.id, download);
        handler.post(new Runnable() {
            @Override
            public void run() {
                download.thread.start();
            }
        });
    }

    public synchronized boolean isDownloading(int magId) {
        return downloads.containsKey(magId);
    }

    public synchronized void pauseAllDownloads() {
        for (MagazineDownload d : downloads.values()) d.pause();
    }

    public synchronized void resumeAllDownloads() {
        for (MagazineDownload d : downloads.values()) d.resume();
    }

    /**
     * Returns once the download's thread has ended, so it writes no file or count afterwards.
     * With resetDwnlPages the stored count goes to 0 and the mark is cleared; without it the
     * store keeps the magazine marked, so a restart goes on from its count.
     */
    public synchronized void stopDownload(int magId, boolean resetDwnlPages) {
        MagazineDownload d = downloads.remove(magId);
        if (d != null) {
            d.abort();
            try {
                d.thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (resetDwnlPages) new MagazineData(magId).savePageDownloadedCount(0, false);
    }

    public synchronized void abortAllDownloads(boolean resetDwnlPages) {
        // Copies the keys because stopDownload removes entries while they are walked.
        for (Integer magId : new ArrayList<Integer>(downloads.keySet())) {
            stopDownload(magId, resetDwnlPages);
        }
    }

    /**
     * Starts again each magazine that the store marks downloading and that isn't running.
     */
    public synchronized void restartAllDownloads() {
        for (MagazineData m : MagazineList.getDownloadingMagazines()) {
            try {
                startDownload(m);
            } catch (Exception e) {
                MainApp.logw("SERVICE: " + e.getMessage());
                // Only the limit throws here, so every later magazine would fail the same way.
                break;
            }
        }
    }

    private void finished(MagazineDownload d) {
        // Removes only this download, so a newer one started for the same magazine stays.
        downloads.remove(d.magazine.id, d);
    }

    /**
     * Fetches the c, b and a files of each page from pagesDownloaded on. A page counts as done
     * only when all its files are on disk; a page that fails ends the download. Each page's
     * progress is posted on the UI thread, and the next page waits until it has been handled.
     */
    class MagazineDownload extends DownloadRunnable {
        final MagazineData magazine;
        final DecimalFormat df = new DecimalFormat("000");
        final Thread thread = new Thread(this);

        MagazineDownload(MagazineData magazine) {
            this.magazine = magazine;
        }

        @Override
        public void run() {
            String dir = MainApp.getStoragePath(DownloadService.this) + magazine.getPageSubPath();
            // A negative stored count starts from page 0.
            int n = Math.max(magazine.pagesDownloaded, 0);
            try {
                while (n < magazine.pageCount) {
                    // Checked before each page, so a pause takes effect between pages.
                    synchronized (pauseLock) {
                        while (paused && !aborted) pauseLock.wait();
                    }
                    if (aborted) return;

                    boolean pageDone = true;
                    for (String version : PAGE_VERSIONS) {
                        String name = "p-" + df.format(n) + "-" + version + ".jpg";
                        // Short-circuits: once a file fails, the later files of the page are not
                        // fetched.
                        pageDone = pageDone && Utils.downloadFileIfRequired(name, dir, magazine.getPageUrl(name));
                    }
                    if (aborted) return;
                    if (!pageDone) {
                        MainApp.loge("SERVICE: page " + n + " of " + magazine.id + " failed");
                        magazine.isDownloading = false;
                        // n counts the finished pages, so a restart fetches the failed page again;
                        // the downloading mark is cleared.
                        magazine.savePageDownloadedCount(n, false);
                        return;
                    }

                    n++;
                    magazine.pagesDownloaded = n;
                    magazine.isDownloading = n < magazine.pageCount;
                    // Example with 10 pages: once n becomes 10 the mark is cleared; at 9 it stays.
                    magazine.savePageDownloadedCount(n, n < magazine.pageCount);
                    post(new MessageEvent.PageCompleteDownloaded(magazine.id, n));
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // Runs on every end, abort and failure included, freeing the slot for another
                // download.
                finished(this);
            }
        }

        /**
         * A stop on the UI thread before the event is handled drops it, so a stopped download
         * shows no more progress.
         */
        private void post(final Object event) throws InterruptedException {
            // An array so the posted runnable can set the flag the worker waits on.
            final boolean[] handled = {false};
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!aborted) EventBus.getDefault().post(event);
                    synchronized (pauseLock) {
                        handled[0] = true;
                        pauseLock.notifyAll();
                    }
                }
            });
            // The worker stops waiting when the event was handled or the download aborted.
            synchronized (pauseLock) {
                while (!handled[0] && !aborted) pauseLock.wait();
            }
        }
    }
}
