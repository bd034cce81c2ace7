/*
 * Serves as the common base for the app's activities: it locks phones to portrait, runs app setup
 * and crash reporting, listens for connectivity changes, and keeps the activity started and bound
 * to DownloadService from onStart until onDestroy. The download methods forward to the bound
 * service and do nothing while mDwnlService is still null or the activity is unbound, because
 * bindService delivers the service later through mConnection. Subclasses set
 * resumeDwnlOnServiceConnected before super.onStart() to have downloads restarted once the binding
 * completes. Magazine clicks either start a download or open ReaderActivity, and recipe ids open
 * RecipeDetailActivity.
 */
package lb.android.albert.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.splunk.mint.Mint;

import lb.android.albert.MainApp;
import lb.android.albert.R;
import lb.android.albert.data.MagazineData;
import lb.android.albert.utils.DownloadService;

public class BaseActivity extends ActionBarActivity {

    /**
     * Set only in mConnection.onServiceConnected and cleared on disconnect, so it stays null
     * between doBindService and the connection callback even though mIsBound is already true by
     * then.
     */
    protected DownloadService mDwnlService;

    /**
     * Records that bindService was requested, not that the service is connected; doBindService and
     * doUnbindService check it so each bind is paired with exactly one unbind.
     */
    protected boolean mIsBound = false;
    /**
     * Read when the connection arrives: if true, onServiceConnected calls restartAllDownloads.
     */
    protected boolean resumeDwnlOnServiceConnected = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // R.bool.is_phone is a resource boolean, so the portrait lock applies only in
        // configurations where it resolves to true.
        if(getResources().getBoolean(R.bool.is_phone)) {
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        MainApp.initialSetup(getApplicationContext());
        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");

        //check connection when starting
        registerReceiver(MainApp.networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The service is started as well as bound, so it keeps running after doUnbindService in
        // onDestroy instead of ending with the last binding.
        startDwnlService();
        doBindService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bind in onStart and the register in onCreate; onStart may run many times,
        // and the mIsBound check in doBindService keeps that to a single binding.
        doUnbindService();
        unregisterReceiver(MainApp.networkReceiver);
    }

    protected void startDwnlService() {
        Intent service = new Intent(this, DownloadService.class);
        startService(service);
    }

    /**
     * Each download method below uses the same guard, so calls made before the connection callback
     * or after unbinding are silently dropped.
     */
    public void pauseAllDownloads() {
        if(mDwnlService == null || !mIsBound) return;
        mDwnlService.pauseAllDownloads();
    }

    public void resumeAllDownloads() {
        MainApp.logv("SERVICE: trying to resume downloads");
        if(mDwnlService == null || !mIsBound) {
            MainApp.logv("SERVICE: dwnl resuming failed");
            return;
        }
        mDwnlService.resumeAllDownloads();
    }

    public void stopAllDownloads() {
        if(mDwnlService == null || !mIsBound) return;
        mDwnlService.abortAllDownloads(false);
    }

    public void restartAllDownloads() {
        MainApp.logv("SERVICE: trying to restart downloads");
        if(mDwnlService == null || !mIsBound) {
            MainApp.logv("SERVICE: dwnl restarting failed");
            return;
        }
        mDwnlService.restartAllDownloads();
    }

    public void stopMagazineDownload(int magId, boolean resetDwnlPages) {
        if(mDwnlService == null || !mIsBound) return;
        mDwnlService.stopDownload(magId, resetDwnlPages);
    }

    /**
     * Returns false and shows the download-limit dialog when startDownload or saving the page
     * count throws; otherwise the flyer's current pagesDownloaded is saved with the flag true.
     */
    public boolean startDownloading(MagazineData flyer) {
        boolean success = true;
        if(!mIsBound || mDwnlService == null) {
            startDwnlService();
            doBindService();
        }

        try {
            mDwnlService.startDownload(flyer);
            flyer.savePageDownloadedCount(flyer.pagesDownloaded, true);
        } catch (Exception e){
            MainApp.showInfo(this, R.string.dwnlCountExceededTitle, R.string.dwnlCountExceededText);
            success = false;
        }
        return success;
    }

    public void handleMagazineClick(MagazineData magazine) {
        // Only STATE_DEFAULT and STATE_DOWNLOADED act: the first starts a download, the second
        // opens the reader; every other state ignores the click.
        switch (magazine.getState()) {
            case MagazineData.STATE_DEFAULT:
                startDownloading(magazine);
                break;
            case MagazineData.STATE_DOWNLOADED:
                Intent intent = new Intent(this, ReaderActivity.class);
                intent.putExtra("flyerid", magazine.id);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    public void openRecipeDetail(int recipeId) {
        Intent intent = new Intent(BaseActivity.this, RecipeDetailActivity.class);
        intent.putExtra("recipeId", recipeId);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up button behaves like back; the item still goes to super, whose result
        // is returned.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    void doBindService() {
        if(!mIsBound) {
            // BIND_AUTO_CREATE creates the service if needed; the binder arrives asynchronously on
            // the main thread through mConnection.
            bindService(new Intent(this, DownloadService.class), mConnection, Context.BIND_AUTO_CREATE);
            mIsBound = true;
        }
    }

    void doUnbindService() {
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * onServiceConnected casts the binder to DownloadService.LocalBinder, so it relies on the
     * service returning that binder type.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mDwnlService = ((DownloadService.LocalBinder)service).getService();
            if(resumeDwnlOnServiceConnected) {
                restartAllDownloads();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            mDwnlService = null;
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
        }
    };

}
