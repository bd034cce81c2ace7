/*
 * Shows the recipes of the shared MainApp.allRecipes list in a swipeable pager, one fragment per
 * list position, opening at the recipe whose id came in the intent. Fragments resolve their recipe
 * by position when created, so a RecipesReloadedEvent, received only while the activity is
 * started, rebuilds every page. Each fragment offers a favourite toggle that saves the recipe and
 * posts an update event, arrows that step the activity's pager, and a button that turns the
 * recipe's shopping ingredients into a new shopping list.
 */
package lb.android.albert.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import lb.android.albert.MainApp;
import lb.android.albert.R;
import lb.android.albert.data.RecipeData;
import lb.android.albert.data.ShoppingList;
import lb.android.albert.utils.MessageEvent;

public class RecipeDetailActivity extends BaseActivity
{
    ViewPager mViewPager;
    RecipeDetailAdapter adapter;
    
    @Override
	public void onCreate( Bundle savedInstanceState)
	{
        super.onCreate( savedInstanceState);
        setContentView( R.layout.activity_recipe_detail);
     
        ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled( true);
		ab.setTitle( R.string.section_recipes);

        mViewPager = (ViewPager) findViewById( R.id.pager);
		// A missing extra or an id not found in the list leaves the pager at position 0.
		int recipeId = getIntent().getIntExtra( "recipeId", 0);
        int recipePos = 0;
        
        synchronized( "")
		{
			// Linear scan over the shared list; if ids repeat, the last match wins.
			for( int i=0; i<MainApp.allRecipes.size(); i++)
				if( MainApp.allRecipes.get( i).id == recipeId)
					recipePos = i;
	
			"".notifyAll();
		}
        
        adapter = new RecipeDetailAdapter( getSupportFragmentManager());
        
        mViewPager.setAdapter( adapter);
        mViewPager.setCurrentItem( recipePos);
    }


	@Override
	protected void onStart()
	{
		super.onStart();		
		// Registered only between onStart and onStop, so reload events posted while the activity
		// is stopped do not reach it.
		EventBus.getDefault().register( this);
		resumeAllDownloads();
	}

	
	@Override
	public void onStop()
	{
		super.onStop();
		EventBus.getDefault().unregister( this);
	}


	@Override
	public boolean onCreateOptionsMenu( Menu menu)
	{
		return super.onCreateOptionsMenu( menu);
	}

	
	/**
	 * Steps one page back; the fragment's arrows are disabled at the ends of the list, and
	 * ViewPager clamps out-of-range positions.
	 */
	protected void showPrev()
	{
		mViewPager.setCurrentItem( mViewPager.getCurrentItem() - 1);
	}
	
	protected void showNext()
	{
		mViewPager.setCurrentItem( mViewPager.getCurrentItem() + 1);
	}

	 
    /**
     * Called by EventBus by method name and parameter type; notifying the adapter makes every page
     * reread the reloaded list.
     */
    public void onEvent( MessageEvent.RecipesReloadedEvent msg)
    {
    	MainApp.logd( getClass().getSimpleName() + " - EventBus RecipesReloadedEvent");
    	adapter.notifyDataSetChanged();
    }
    
    
    public class RecipeDetailAdapter extends FragmentStatePagerAdapter
    {
		public RecipeDetailAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem( int position) {
		    return newRecipeDetailFragment( position);
		}

		@Override
		public int getCount() {
			return MainApp.allRecipes.size();
		}		

		// Every page is made anew on notifyDataSetChanged, so a reload shows the new data.
		@Override
		public int getItemPosition( Object object) {
			return POSITION_NONE;
		}
	}


	/**
	 * Passes the list position, not the recipe id, in the arguments; the fragment resolves it
	 * against MainApp.allRecipes in its onCreate.
	 */
	public RecipeDetailFragment newRecipeDetailFragment( int recipePos)
	{
		RecipeDetailFragment fragment = new RecipeDetailFragment();
		Bundle args = new Bundle();
		args.putInt( "recipePos", recipePos);
		fragment.setArguments( args);
		
		return fragment;
	}


	/**
	 * Static, so the framework can recreate it from its arguments alone.
	 */
	public static class RecipeDetailFragment extends Fragment
    {
		RecipeData data;
		MenuItem abFavIcon;
		int recipePos;

    	@Override
    	public void onCreate( Bundle savedInstanceState)
    	{
    		super.onCreate( savedInstanceState);
    		setHasOptionsMenu( true);
    		
    		if( getArguments() != null)
    			recipePos = getArguments().getInt( "recipePos");

		    // Needs the list to hold an entry at this position whenever the fragment is created or
		    // restored.
		    data = MainApp.allRecipes.get( recipePos);
    	}    

    	
    	@Override
    	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater)
    	{
    		inflater.inflate( R.menu.recipe_detail_menu, menu);
    				
    		// Kept so setFavIcon can update the icon; the menu must be inflated before it is
    		// called.
    		abFavIcon = menu.findItem( R.id.action_fav);
    		setFavIcon();

    		super.onCreateOptionsMenu( menu, inflater);
    	}

    	
    	@Override
		public boolean onOptionsItemSelected( MenuItem item)
		{
    		boolean handled = true;

    		switch( item.getItemId())
    		{
		    	case R.id.action_fav:
		    		// Flips and saves the flag, then posts RecipeIsFavUpdatedEvent with the recipe
		    		// id and new state so other listeners can update.
		    		data.isFav = !data.isFav;
		   			data.save();
		   			setFavIcon();
		   			
		   			if( data.isFav)
		   				Toast.makeText( getActivity(), R.string.recipe_saved_to_fav, Toast.LENGTH_SHORT).show();
		   			else
		   				Toast.makeText( getActivity(), R.string.recipe_removed_from_fav, Toast.LENGTH_SHORT).show();
		   			
		   			EventBus.getDefault().post( new MessageEvent.RecipeIsFavUpdatedEvent( data.id, data.isFav));
		   			break;
		   		
		    	default:
		    		handled = super.onOptionsItemSelected( item);
		    		break;
    		}

			return handled;
		}
    	
		
    	protected void setFavIcon()
    	{
    		if( data.isFav)
				abFavIcon.setIcon( R.drawable.ic_ab_fav_on);
			else
				abFavIcon.setIcon( R.drawable.ic_ab_fav_off);    		
    	}
		
    	@Override
		public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
		{
	        View v = inflater.inflate( R.layout.fragment_recipe_detail, container, false);
	        
	        ((TextView) v.findViewById( R.id.recipeTitle)).setText( data.title);
	        // Arrows are enabled only where a neighbour exists: in a 5-recipe list, position 0 has
	        // prev off and position 4 has next off.
	        v.findViewById( R.id.arrowPrev).setEnabled( recipePos > 0);
	        v.findViewById( R.id.arrowNext).setEnabled( recipePos < MainApp.allRecipes.size() - 1);
	        
	        View btnCreateList = v.findViewById( R.id.btnCreateList);
	        // Disabled when the recipe has no shopping ingredients.
	        btnCreateList.setEnabled( !data.shoppingIngreds.equals( ""));
	        btnCreateList.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick( View view)
				{
					ShoppingList newList = new ShoppingList();
					newList.name = data.title;
					// Each line of the ingredient text becomes one list item; the list is saved
					// before its id is passed as "listId" to ShopListDetailActivity.
					String[] listItems = data.shoppingIngreds.split( "\\n");
					newList.addItems( listItems);					

					newList.save();
				
					// show shopping list
					Intent intent = new Intent( getActivity(), ShopListDetailActivity.class);
					intent.putExtra( "listId", newList.listId);
					startActivity( intent);
				}
			});
	        
	        // The empty photo drawable is shown until the cover image loads.
	        MainApp.recipeCoverLoader.DisplayImage( data.getCoverUrl(), (ImageView) v.findViewById( R.id.recipeImage), false, R.drawable.rec_photo_empty_big, null);
			((TextView) v.findViewById( R.id.recipeMagText)).setText( " " + data.magNumberText);
			((TextView) v.findViewById( R.id.portionsValue)).setText( data.portions);
			((TextView) v.findViewById( R.id.cuisineValue)).setText( data.locality);
			((TextView) v.findViewById( R.id.foodtypeValue)).setText( data.mealType);
			((TextView) v.findViewById( R.id.durationValue)).setText( data.duration);
			((TextView) v.findViewById( R.id.diffValue)).setText( data.diff);
			((TextView) v.findViewById( R.id.ingredsValue)).setText( data.ingreds);
			((TextView) v.findViewById( R.id.prepsValue)).setText( data.procedure);
			
	        v.findViewById( R.id.arrowPrev).setOnClickListener( new View.OnClickListener() {				
				@Override
				public void onClick( View view) {
					((RecipeDetailActivity) getActivity()).showPrev();
				}
			});
	        
	        v.findViewById( R.id.arrowNext).setOnClickListener( new View.OnClickListener() {				
				@Override
				public void onClick( View view) {
					((RecipeDetailActivity) getActivity()).showNext();
				}
			});
	        
	        v.findViewById( R.id.btnFav).setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View view) {
					// Opens the main screen on its recipe section with only favourites shown.
					Intent intent = new Intent( getActivity(), MainActivity.class);
					intent.setAction( "showRecipes");
					intent.putExtra( "onlyFavs", true);
					intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); // clear previous instance of activity from stack, if any
					startActivity( intent);					
				}
			});
	        
			return v;
		}
	}
}
