package lb.android.albert.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import lb.android.albert.MainApp;
import lb.android.albert.R;
import lb.android.albert.activity.BaseActivity;
import lb.android.albert.data.RecipeData;
import lb.android.albert.data.RecipeList;
import lb.android.albert.ui.RecipeCell;
import lb.android.albert.ui.RecipeCellLong;
import lb.android.albert.utils.MessageEvent;

/**
 * List of the stored recipes, newest first, either all of them or only the favourites. A tap on
 * a row opens the recipe detail. The list is reloaded on every start and when the bus reports a
 * recipe reload or a changed favourite.
 */
public class RecipeListFragment extends Fragment {

    ListView listView;
    CheckBox chkbOnlyFavs;
    RecipeAdapter adapter;
    boolean onlyFavs = false;

    public static RecipeListFragment newInstance() {
        RecipeListFragment fragment = new RecipeListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this public no-argument constructor, so it must
     * stay.
     */
    public RecipeListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here rather than with the view, so toggleFavs can fill it before the view exists.
        adapter = new RecipeAdapter(getActivity(), 0, new ArrayList<RecipeData>());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recipe_list, container, false);

        listView = (ListView) v.findViewById(R.id.recipeList);
        listView.setAdapter(adapter);
        // The hosting activity must be a BaseActivity; the row's recipe id opens the detail.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ((BaseActivity) getActivity()).openRecipeDetail(adapter.getItem(position).id);
            }
        });

        chkbOnlyFavs = (CheckBox) v.findViewById(R.id.onlyFavs);
        // Set before the listener is attached, so restoring the saved choice starts no reload.
        chkbOnlyFavs.setChecked(onlyFavs);
        chkbOnlyFavs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // toggleFavs sets the box itself, so its own change is not handled a second time.
                if (b != onlyFavs)
                    toggleFavs(b);
            }
        });

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads on every start because events posted while the fragment was stopped never
        // reached it.
        loadRecipes();
        // Registered only between start and stop, matching the unregister in onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onEvent(MessageEvent.RecipesReloadedEvent msg) {
        MainApp.logd(getClass().getSimpleName() + " - EventBus RecipesReloadedEvent");
        reloadOnUiThread();
    }

    public void onEvent(MessageEvent.RecipeIsFavUpdatedEvent msg) {
        MainApp.logd(getClass().getSimpleName() + " - EventBus RecipeIsFavUpdatedEvent for recipeId=" + msg.recipeId + ", isFav=" + msg.isFav);
        reloadOnUiThread();
    }

    /**
     * Shows all recipes or only the favourites, keeping the check box in step.
     */
    public void toggleFavs(boolean onlyFavs) {
        this.onlyFavs = onlyFavs;
        if (chkbOnlyFavs != null)
            chkbOnlyFavs.setChecked(onlyFavs);
        loadRecipes();
    }

    /**
     * Events can be posted off the UI thread, and the adapter may only be changed on it.
     */
    private void reloadOnUiThread() {
        // An event may arrive after the fragment has left its activity; then there is nothing to
        // update.
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadRecipes();
            }
        });
    }

    /**
     * If reading the recipes fails, the adapter keeps what it showed and the error is only printed.
     */
    private void loadRecipes() {
        try {
            RecipeList recipes = RecipeList.getRecipes(0);
            // Notifications stay off while clearing and refilling, so the list redraws once;
            // notifyDataSetChanged turns them back on.
            adapter.setNotifyOnChange(false);
            adapter.clear();
            for (RecipeData r : recipes) {
                // With onlyFavs set, only recipes marked isFav are added; the store's order is
                // kept.
                if (!onlyFavs || r.isFav)
                    adapter.add(r);
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses RecipeCellLong rows; the resource id passed in is not used for inflating.
     */
    public class RecipeAdapter extends ArrayAdapter<RecipeData> {

        public RecipeAdapter(Context context, int resourceId, List<RecipeData> items) {
            super(context, resourceId, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled rows are reused as they are; only new rows are built, always as
                // RecipeCellLong.
                convertView = new RecipeCellLong(parent.getContext());
            }

            // RecipeCell's updateData fills RecipeCell.data, not the field RecipeCellLong redeclares.
            ((RecipeCell) convertView).updateData(getItem(position), true);

            return convertView;
        }
    }
}
