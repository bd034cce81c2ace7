/*
 * Displays one flyer offer from a FlyerData looked up by id: its name, its description, its price
 * split into whole and cents parts, its old price and its cover image. The id comes from the
 * arguments, or else from the saved instance state, and is loaded in onStart; with neither, the
 * view is hidden. The add button shows a ShoppingListFragment in a child container.
 * saveItemsToList then stores the flyer's name as an item in the chosen list and removes that
 * picker.
 */
package lb.android.albert.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import lb.android.albert.MainApp;
import lb.android.albert.MyApp;
import lb.android.albert.R;
import lb.android.albert.data.FlyerData;
import lb.android.albert.data.ShoppingData;

public class FlyerDetailFragment extends Fragment {


    /**
     * Empty means no flyer has been shown yet; updateDetail ignores an empty id.
     */
    String flyerId = "";
    FlyerData data;
    /**
     * The picker shown by openShopLists, kept so it is reused and so saveItemsToList can remove
     * it.
     */
    ShoppingListFragment frShopList;

    TextView title, descr, price, cents, oldPrice;
    ImageView cover;

    public FlyerDetailFragment() {
    }

    public static FlyerDetailFragment newInstance(String flyerId) {
        FlyerDetailFragment fr = new FlyerDetailFragment();
        Bundle args = new Bundle();
        args.putString("flyerId", flyerId);
        fr.setArguments(args);
        return fr;
    }


    @Override
    public void onStart() {
        super.onStart();
        Bundle args = getArguments();
        // Arguments take priority over the saved id, and newInstance always supplies them.
        if (args != null) {
            updateDetail(args.getString("flyerId"));
        } else if (!flyerId.equals("")) {
            updateDetail(flyerId);
        } else {
            // With no id at all the fragment keeps its space in the layout but shows nothing.
            getView().setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_flyer_detail, container, false);

        if (savedInstanceState != null) {
            // Restored here so onStart can fall back to it when there are no arguments.
            flyerId = savedInstanceState.getString("flyerId");
            // a shopping list picker that was open comes back in the child fragment manager
            frShopList = (ShoppingListFragment) getChildFragmentManager().findFragmentById(R.id.frameShopList);
        }

        title = (TextView) v.findViewById(R.id.flyerTitle);
        descr = (TextView) v.findViewById(R.id.flyerDescr);
        price = (TextView) v.findViewById(R.id.price);
        cents = (TextView) v.findViewById(R.id.priceCents);
        oldPrice = (TextView) v.findViewById(R.id.oldPrice);
        cover = (ImageView) v.findViewById(R.id.flyerImage);

        v.findViewById(R.id.btnAddToList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openShopLists();
            }
        });


        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the id currently shown so a recreated fragment shows the same flyer.
        outState.putString("flyerId", flyerId);
    }

    public void updateDetail(String newFlyerId) {
        if (!newFlyerId.equals("")) {
            flyerId = newFlyerId;
            data = new FlyerData(newFlyerId);
            title.setText(data.name);
            descr.setText(data.descr);
            // priceNew is split at its first dot, so "12.50" gives "12" for price and "50" for
            // cents; the value must contain a dot.
            String p = data.priceNew.substring(0, data.priceNew.indexOf("."));
            String c = data.priceNew.substring(data.priceNew.indexOf(".") + 1);
            price.setText(p);
            cents.setText(c);
            oldPrice.setText(data.priceOrig);
            // The cover comes from the shared flyer image loader, with rec_photo_empty_big passed
            // as its fallback drawable.
            MainApp.flyerCoverLoader.DisplayImage(data.imageUrl, cover, false, R.drawable.rec_photo_empty_big, null, true);
            // Undoes the INVISIBLE set in onStart when no id was known.
            getView().setVisibility(View.VISIBLE);
        }
    }

    protected void openShopLists() {

        // The picker is built once with is_adding_product set to true. Later calls reuse the same
        // instance, including one restored in onCreateView.
        if (frShopList == null) {
            frShopList = new ShoppingListFragment();
            Bundle args = new Bundle();
            args.putBoolean("is_adding_product", true);
            frShopList.setArguments(args);
        }

        getChildFragmentManager().beginTransaction()
                .replace(R.id.frameShopList, frShopList)
                .commit();
    }

    public void saveItemsToList(int listId) {

        // Saved as a single item: a list's save() would replace the items the list already has.
        ShoppingData item = new ShoppingData(listId);
        item.text = data.name;
        item.save();
        // Needs frShopList from openShopLists and data from updateDetail.
        getChildFragmentManager().beginTransaction().remove(frShopList).commit();
        Toast.makeText(MyApp.getAppContext(), R.string.added_toast, Toast.LENGTH_SHORT).show();
    }
}
