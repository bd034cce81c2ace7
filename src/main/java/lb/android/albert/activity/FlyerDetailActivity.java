/*
 * Shows one flyer's detail in a FlyerDetailFragment under an up-enabled action bar, and routes
 * shopping-list selections from the EventBus to that fragment. The fragment is added only on first
 * creation and looked up again in R.id.frameLayout after recreation, so frDetail points at the
 * live instance either way. Bus registration spans onStart to onStop, and each start also asks the
 * base class to resume downloads.
 */
package lb.android.albert.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import de.greenrobot.event.EventBus;

import lb.android.albert.MainApp;
import lb.android.albert.R;
import lb.android.albert.fragment.FlyerDetailFragment;
import lb.android.albert.utils.MessageEvent;

public class FlyerDetailActivity extends BaseActivity {


    FlyerDetailFragment frDetail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.ab_flyer_detail);

        // only make the first fragment once
        if(savedInstanceState == null) {

            // get flyer id and make the detail fragment
            String flyerId = getIntent().getStringExtra("flyerId");
            if(flyerId == null) {
                // A missing extra becomes an empty id, so newInstance never receives null.
                flyerId = "";
            }
            frDetail = FlyerDetailFragment.newInstance(flyerId);

            getSupportFragmentManager().beginTransaction().add(R.id.frameLayout, frDetail).commit();
        } else {
            // the fragment manager has made the detail fragment anew
            frDetail = (FlyerDetailFragment) getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        resumeAllDownloads();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Called by EventBus only while registered, i.e. between onStart and onStop; the chosen list
     * id is handed to the fragment to save its items into.
     */
    public void onEvent(MessageEvent.ShopListSelectedEvent msg) {
        MainApp.logd("EventBus onEvent - ShopListSelectedEvent");
        frDetail.saveItemsToList(msg.listId);
    }


}
