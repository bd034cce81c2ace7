/*
 * Builds the home screen: a row of magazine cells that already exist in the layout, and rows of
 * recipe cells that are created in code. While the fragment is started it is registered on the
 * default EventBus; onStart loads both sections unless MainApp flags report a load already in
 * progress. Reload events rebuild a section, page-download events advance one magazine's progress,
 * and favourite events redraw matching recipe cells. The magCells and recCells arrays are the link
 * between these handlers and the views that reloadMagazines and reloadRecipes fill.
 */
package lb.android.albert.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import lb.android.albert.MainApp;
import lb.android.albert.R;
import lb.android.albert.activity.BaseActivity;
import lb.android.albert.data.MagazineData;
import lb.android.albert.data.MagazineList;
import lb.android.albert.data.RecipeData;
import lb.android.albert.data.RecipeList;
import lb.android.albert.ui.MagazineCell;
import lb.android.albert.ui.RecipeCell;
import lb.android.albert.utils.MessageEvent;

public class HomeFragment extends Fragment
{
    /**
     * Held from onAttach until onDetach. The interface is empty, so this only checks that the host
     * activity declares it.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * One entry per child of the magazines layout, filled in onCreateView; reloadMagazines never
     * resizes it.
     */
    public MagazineCell[] magCells;
    /**
     * Null until the first reloadRecipes, then rebuilt with one cell per loaded recipe.
     */
    public RecipeCell[] recCells;
    public ArrayList<MagazineData> magazines = new ArrayList<>();
    public ArrayList<RecipeData> recipes = new ArrayList<>();

    ViewGroup magazinesList;
    View magazinesLoading;

    ViewGroup recipesListTop;
    ViewGroup recipesListBottom;
    View recipesLoading;

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public HomeFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null)
        {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        MainApp.logw("Creating view again asdasd");
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_home, container, false);

        // Both lists start INVISIBLE and the loading indicators stay up until a reload succeeds.
        magazinesList = (ViewGroup) v.findViewById(R.id.topMagazines);
        magazinesList.setVisibility(View.INVISIBLE);
        magazinesLoading = v.findViewById(R.id.magazinesLoading);

        // Each child of topMagazines is cast to MagazineCell, so the layout must hold only
        // MagazineCell children.
        magCells = new MagazineCell[magazinesList.getChildCount()];
        for (int i = 0; i < magCells.length; i++)
            magCells[i] = (MagazineCell) magazinesList.getChildAt(i);

        recipesListTop = (ViewGroup) v.findViewById(R.id.topRecipes);
        recipesListTop.setVisibility(View.INVISIBLE);
        // The bottom row may be absent from the layout. When present it keeps its space as
        // INVISIBLE on tablets and collapses as GONE on phones.
        recipesListBottom = (ViewGroup) v.findViewById(R.id.bottomRecipes);
        if (recipesListBottom != null)
            recipesListBottom.setVisibility(MainApp.isTablet?View.INVISIBLE:View.GONE);
        recipesLoading = v.findViewById(R.id.recipesLoading);

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails fast if the activity lacks the interface; it is rethrown with a
            // message naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Registering here and unregistering in onStop means events reach only a started fragment
        // whose views exist.
        EventBus.getDefault().register(this);

        // If MainApp is still loading, the matching ReloadedEvent arrives later and triggers the
        // reload instead.
        if (!MainApp.isLoadingMagazines)
            reloadMagazines();

        if (!MainApp.isLoadingRecipes)
            reloadRecipes();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    public void onEvent(MessageEvent.MagazinesReloadedEvent msg)
    {
        MainApp.logd(getClass().getSimpleName() + " - EventBus MagazinesReloadedEvent");
        reloadMagazines();
    }

    public void onEvent(final MessageEvent.PageCompleteDownloaded msg)
    {
        // EventBus runs onEvent on the posting thread, so the cell update is moved onto the UI
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < magCells.length; i++)
                {
                    // Cells with no data have not been filled by reloadMagazines yet and are
                    // skipped.
                    if (magCells[i].data == null)
                        continue;
                    if (magCells[i].data.id == msg.magId) {
                        magCells[i].updateProgress(msg.pageNum);
                    }
                }
            }
        });
    }

    public void onEvent(MessageEvent.RecipesReloadedEvent msg)
    {
        MainApp.logd(getClass().getSimpleName() + " - EventBus RecipesReloadedEvent");
        reloadRecipes();
    }

    public void onEvent(MessageEvent.RecipeIsFavUpdatedEvent msg)
    {
        MainApp.logd(getClass().getSimpleName() + " - EventBus RecipeIsFavUpdatedEvent for recipeId=" + msg.recipeId + ", isFav=" + msg.isFav);
        updateRecipeFavState(msg.recipeId, msg.isFav);
    }

    protected void updateRecipeFavState(final int id, final boolean isFav)
    {
        // Favourite changes that arrive before any recipes are shown are ignored, because recCells
        // is still null.
        if (recCells == null || recCells.length == 0)
            return;

        for (RecipeCell rc :
             recCells) {
            if (rc == null)
                continue;
            // The shared data object is changed in place and then passed back to updateData, which
            // redraws the favourite state.
            if (rc.data.id == id) {
                rc.data.isFav = isFav;
                rc.updateData(rc.data, true);
            }
        }
    }

    public void reloadMagazines()
    {
        try {
            // Cells past the end of the returned list are hidden with INVISIBLE, so their slots
            // stay in the row. Cells inside it are filled and shown.
            magazines = MagazineList.getMagazines(7);
            for (int i = 0; i < magCells.length; i++) {
                if (magazines.size() > i) {
                    magCells[i].setVisibility(View.VISIBLE);
                    magCells[i].updateData(magazines.get(i));
                    // After the activity handles the click, the cell is redrawn from its own data
                    // so it shows any state the handler changed.
                    magCells[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((BaseActivity) getActivity()).handleMagazineClick(((MagazineCell) view).data);
                            ((MagazineCell) view).updateData(((MagazineCell) view).data);
                        }
                    });
                }
                else
                    magazinesList.getChildAt(i).setVisibility(View.INVISIBLE);
            }

            magazinesLoading.setVisibility(View.GONE);
            magazinesList.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reloadRecipes()
    {
        try {
            // Recipe count depends on device: 6 on a tablet in landscape, 8 on a tablet in
            // portrait, 2 on a phone.
            recipes = RecipeList.getRecipes(MainApp.isTablet ? (MainApp.isLandscape ? 6 : 8):2);
            recCells = new RecipeCell[recipes.size()];

            // Zero width with weight 1 makes every cell in a row share the row width equally.
            // Portrait tablets align top-row cells to the bottom, so both rows meet in the middle.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            lp.gravity = MainApp.isTablet && !MainApp.isLandscape?Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL:Gravity.CENTER;
            LinearLayout.LayoutParams lpBottom = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            lpBottom.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;

            if (MainApp.isTablet)
            {
                recipesListTop.removeAllViews();
                if (recipesListBottom != null)
                    recipesListBottom.removeAllViews();

                // Integer half of the count: with 8 recipes, indices 0 to 3 go to the top row and
                // 4 to 7 to the bottom. If there is no bottom row, every cell goes on top.
                int half = recipes.size() / 2;
                for (int i = 0; i < recipes.size(); i++) {
                    RecipeCell recCell = new RecipeCell(recipesListTop.getContext());
                    recCell.updateData(recipes.get(i), true);
                    recCell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((BaseActivity) getActivity()).openRecipeDetail(((RecipeCell) view).data.id);
                        }
                    });

                    recCells[i] = recCell;

                    if (i < half || recipesListBottom == null)
                        recipesListTop.addView(recCell, lp);
                    else if (recipesListBottom != null)
                        recipesListBottom.addView(recCell, lpBottom);
                }
            }
            else {
                recipesListTop.removeAllViews();
                // Phones use only the top row, so every cell is added there in order.
                for (int i = 0; i < recipes.size(); i++) {
                    RecipeCell recCell = new RecipeCell(recipesListTop.getContext());
                    recCell.updateData(recipes.get(i), true);
                    recCell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((BaseActivity) getActivity()).openRecipeDetail(((RecipeCell) view).data.id);
                        }
                    });
                    recipesListTop.addView(recCell, lp);
                    recCells[i] = recCell;
                }
            }

            // Reached only when loading and building succeed; the bottom row is shown only on
            // tablets.
            recipesLoading.setVisibility(View.GONE);
            recipesListTop.setVisibility(View.VISIBLE);
            if (recipesListBottom != null)
                recipesListBottom.setVisibility(MainApp.isTablet?View.VISIBLE:View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnFragmentInteractionListener {
    }

}
