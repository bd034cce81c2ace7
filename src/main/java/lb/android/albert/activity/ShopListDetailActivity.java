/*
 * Hosts a shopping-list detail fragment for the list id passed as "listId" in the intent, or -1
 * when the extra is absent.
 */
package lb.android.albert.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import lb.android.albert.R;
import lb.android.albert.fragment.ShoppingDetailFragment;

public class ShopListDetailActivity extends BaseActivity
{
	ShoppingDetailFragment frDetail;
    
    @Override
	public void onCreate( Bundle savedInstanceState)
	{
        super.onCreate( savedInstanceState);
        setContentView( R.layout.activity_empty);
     
        ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled( true);
		ab.setTitle( R.string.ab_shop_list);
		
		// The fragment is added only on first creation; after recreation the fragment manager
		// restores it, and frDetail stays null.
		if( savedInstanceState == null)
	    {
	        int listId = getIntent().getIntExtra( "listId", -1);

        	// create list details fragment
        	frDetail = ShoppingDetailFragment.newInstance( listId);
	        getSupportFragmentManager()
	    		.beginTransaction()
	    		.add( R.id.frameLayout, frDetail)
	    		.commit();        	
		}
	}
    

	@Override
	protected void onStart()
	{
		super.onStart();				
		resumeAllDownloads();
	}
}
