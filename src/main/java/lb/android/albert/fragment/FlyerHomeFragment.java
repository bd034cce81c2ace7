/*
 * Shows flyer offers in two tabs, hypermarket and supermarket, and each tab holds a main list and
 * a category list arranged as an accordion. A FlyerManager loads all four lists, and four
 * FlyersAdapter instances bind them to ListViews. reloadData refills the adapters on every onStart
 * and on each FlyersReloadedEvent. Ids 1 to 4 stand for the hyper, super, hyper category and super
 * category lists in toggleAccordion and in Prefs.getFlyerListName, while changeTab uses 1 and 2
 * for the tabs. Tapping an item opens its details in a child FlyerDetailFragment when the layout
 * has a detail frame, and in FlyerDetailActivity otherwise.
 */
package lb.android.albert.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.List;

import lb.android.albert.MainApp;
import lb.android.albert.MyApp;
import lb.android.albert.R;
import lb.android.albert.activity.FlyerDetailActivity;
import lb.android.albert.data.FlyerData;
import lb.android.albert.data.FlyerManager;
import lb.android.albert.utils.MessageEvent;
import lb.android.albert.utils.Prefs;

public class FlyerHomeFragment extends Fragment {

    /**
     * Holds the four lists. They are loaded in onCreate, so the adapters built in
     * onActivityCreated have data from the start.
     */
    FlyerManager flyers;

    /**
     * Accordion headers above each list; tapping one calls toggleAccordion with that list's id.
     */
    TextView accHyper, accSuper, accHyperCat, accSuperCat;
    /**
     * frameDetail is null in the single-pane layout, and onFlyerItemClick uses that to decide how
     * to show a flyer.
     */
    View tabHyper, tabSuper, tabHyperContent, tabSuperContent, frameDetail;
    ListView listHyper, listSuper, listHyperCat, listSuperCat;
    int currentTab = 1;
    /**
     * Each adapter is built over one of the manager's lists and refilled by reloadData.
     */
    FlyersAdapter adHyper, adSuper, adHyperCat, adSuperCat;
    /**
     * The detail fragment created by the latest tap in the two-pane layout.
     */
    FlyerDetailFragment frDetail;


    public FlyerHomeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flyers = new FlyerManager();
        flyers.loadAllLists();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_flyers_home, container, false);


        accHyper = (TextView) v.findViewById(R.id.hyperAcc);
        accHyperCat = (TextView) v.findViewById(R.id.hyperCatAcc);
        accSuper = (TextView) v.findViewById(R.id.superAcc);
        accSuperCat = (TextView) v.findViewById(R.id.superCatAcc);
        accHyper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleAccordion(1);
            }
        });
        accHyperCat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleAccordion(3);
            }
        });
        accSuper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleAccordion(2);
            }
        });
        accSuperCat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleAccordion(4);
            }
        });

        tabHyper = v.findViewById(R.id.tabHyper);
        tabHyper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeTab(1);
            }
        });
        tabSuper = v.findViewById(R.id.tabSuper);
        tabSuper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeTab(2);
            }
        });

        tabHyperContent = v.findViewById(R.id.tabHyperContent);
        tabSuperContent = v.findViewById(R.id.tabSuperContent);

        listHyper = (ListView) v.findViewById(R.id.hyperList);
        listHyperCat = (ListView) v.findViewById(R.id.hyperCatList);
        listSuper = (ListView) v.findViewById(R.id.superList);
        listSuperCat = (ListView) v.findViewById(R.id.superCatList);

        // Only present in the two-pane layout
        frameDetail = v.findViewById(R.id.frameFlyerDetail);

        return v;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Resource id 0 is unused, since FlyersAdapter.getView builds each cell itself.
        adHyper = new FlyersAdapter(getActivity(), 0, flyers.hypermarket);
        adHyperCat = new FlyersAdapter(getActivity(), 0, flyers.hyperCat);
        adSuper = new FlyersAdapter(getActivity(), 0, flyers.supermarket);
        adSuperCat = new FlyersAdapter(getActivity(), 0, flyers.superCat);

        listHyper.setAdapter(adHyper);
        listHyperCat.setAdapter(adHyperCat);
        listSuper.setAdapter(adSuper);
        listSuperCat.setAdapter(adSuperCat);

        // One listener serves all four lists because it reads the flyer id from the tapped cell.
        listHyper.setOnItemClickListener(onItemClickListener);
        listHyperCat.setOnItemClickListener(onItemClickListener);
        listSuper.setOnItemClickListener(onItemClickListener);
        listSuperCat.setOnItemClickListener(onItemClickListener);


        // Sets header and list visibility to match the loaded data before the first display.
        updateScreen();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading on every start shows flyers that changed while the fragment was stopped.
        reloadData();
        // In the two-pane layout, single-choice mode keeps the tapped row checked beside its
        // detail.
        if (frameDetail != null) {
            listHyper.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listHyperCat.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listSuper.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listSuperCat.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
        // Paired with the unregister in onStop, so onEvent is called only while the fragment is
        // started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void updateScreen() {

        // A tab shows its accordion only when both of its lists have entries. Both headers then
        // show, titled from Prefs; the main list is open and the category list closed.
        if (flyers.hypermarket.size() > 0 && flyers.hyperCat.size() > 0) {
            accHyper.setVisibility(View.VISIBLE);
            accHyper.setBackgroundResource(R.drawable.flyer_listtitle_bg_open_9p);
            accHyper.setText(Prefs.getFlyerListName(1, MyApp.getAppContext()));
            listHyper.setVisibility(View.VISIBLE);
            accHyperCat.setVisibility(View.VISIBLE);
            accHyperCat.setBackgroundResource(R.drawable.flyer_listtitle_bg_closed_9p);
            accHyperCat.setText(Prefs.getFlyerListName(3, MyApp.getAppContext()));
            listHyperCat.setVisibility(View.GONE);
        } else {
            // Otherwise the headers are hidden and only the main list shows, even when empty. For
            // example, 3 hypermarket flyers with no hyper categories leave listHyper alone on
            // screen with no headers.
            accHyper.setVisibility(View.GONE);
            listHyper.setVisibility(View.VISIBLE);
            accHyperCat.setVisibility(View.GONE);
            listHyperCat.setVisibility(View.GONE);
        }
        if (flyers.supermarket.size() > 0 && flyers.superCat.size() > 0) {
            accSuper.setVisibility(View.VISIBLE);
            accSuper.setBackgroundResource(R.drawable.flyer_listtitle_bg_open_9p);
            accSuper.setText(Prefs.getFlyerListName(2, MyApp.getAppContext()));
            listSuper.setVisibility(View.VISIBLE);
            accSuperCat.setVisibility(View.VISIBLE);
            accSuperCat.setBackgroundResource(R.drawable.flyer_listtitle_bg_closed_9p);
            accSuperCat.setText(Prefs.getFlyerListName(4, MyApp.getAppContext()));
            listSuperCat.setVisibility(View.GONE);
        } else {
            accSuper.setVisibility(View.GONE);
            listSuper.setVisibility(View.VISIBLE);
            accSuperCat.setVisibility(View.GONE);
            listSuperCat.setVisibility(View.GONE);
        }
    }

    /**
     * Any value other than 1 selects the supermarket tab. INVISIBLE keeps the hidden tab's content
     * in the layout instead of removing it.
     */
    protected void changeTab(int tab) {
        if (tab == 1) {
            tabHyper.setBackgroundResource(R.drawable.hypermarket_selected_bg_9p);
            tabSuper.setBackgroundResource(R.drawable.supermarket_bg_9p);

            tabHyperContent.setVisibility(View.VISIBLE);
            tabSuperContent.setVisibility(View.INVISIBLE);
        } else {
            tabHyper.setBackgroundResource(R.drawable.hypermarket_bg_9p);
            tabSuper.setBackgroundResource(R.drawable.supermarket_selected_bg_9p);
            tabHyperContent.setVisibility(View.INVISIBLE);
            tabSuperContent.setVisibility(View.VISIBLE);
        }
    }

    protected void reloadData() {
        try {
            // Each adapter is cleared and refilled, which notifies its list. An exception is only
            // printed, and adapters refilled before it keep their new contents.
            flyers.loadAllLists();

            adHyper.clear();
            adHyper.addAll(flyers.hypermarket);
            adHyperCat.clear();
            adHyperCat.addAll(flyers.hyperCat);
            adSuper.clear();
            adSuper.addAll(flyers.supermarket);
            adSuperCat.clear();
            adSuperCat.addAll(flyers.superCat);
            // Runs again because the list sizes may have changed, which can show or hide the
            // headers.
            updateScreen();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Within a tab the two lists act as an accordion: opening one closes its partner, while
     * closing one leaves both closed. For example, toggleAccordion(3) while listHyper is open
     * closes listHyper and opens listHyperCat.
     */
    protected void toggleAccordion(int accordionId) {

        switch (accordionId) {
            case 1: // HyperMarket
                if (listHyper.getVisibility() == View.VISIBLE) { // close
                    accHyper.setBackgroundResource(R.drawable.flyer_listtitle_bg_closed_9p);
                    listHyper.setVisibility(View.GONE);
                } else {
                    accHyperCat.setBackgroundResource(R.drawable.flyer_listtitle_bg_closed_9p);
                    listHyperCat.setVisibility(View.GONE);
                    accHyper.setBackgroundResource(R.drawable.flyer_listtitle_bg_open_9p);
                    listHyper.setVisibility(View.VISIBLE);
                }
                break;
            case 2: // SuperMarket
                if (listSuper.getVisibility() == View.VISIBLE) { // close
                    accSuper.setBackgroundResource(R.drawable.flyer_listtitle_bg_closed_9p);
                    listSuper.setVisibility(View.GONE);
                } else {
                    accSuperCat.setBackgroundResource(R.drawable.flyer_listtitle_bg_closed_9p);
                    listSuperCat.setVisibility(View.GONE);
                    accSuper.setBackgroundResource(R.drawable.flyer_listtitle_bg_open_9p);
                    listSuper.setVisibility(View.VISIBLE);
                }
                break;
            case 3: // HyperMarketCat
                if (listHyperCat.getVisibility() == View.VISIBLE) { // close
                    accHyperCat.setBackgroundResource(R.drawable.flyer_listtitle_bg_closed_9p);
                    listHyperCat.setVisibility(View.GONE);
                } else {
                    accHyper.setBackgroundResource(R.drawable.flyer_listtitle_bg_closed_9p);
                    listHyper.setVisibility(View.GONE);
                    accHyperCat.setBackgroundResource(R.drawable.flyer_listtitle_bg_open_9p);
                    listHyperCat.setVisibility(View.VISIBLE);
                }
                break;
            case 4: // SuperMarketCat
                if (listSuperCat.getVisibility() == View.VISIBLE) { // close
                    accSuperCat.setBackgroundResource(R.drawable.flyer_listtitle_bg_closed_9p);
                    listSuperCat.setVisibility(View.GONE);
                } else {
                    accSuper.setBackgroundResource(R.drawable.flyer_listtitle_bg_closed_9p);
                    listSuper.setVisibility(View.GONE);
                    accSuperCat.setBackgroundResource(R.drawable.flyer_listtitle_bg_open_9p);
                    listSuperCat.setVisibility(View.VISIBLE);
                }
                break;
            // Ids outside 1 to 4 do nothing.
            default:
        }


    }


    public void onEvent(MessageEvent.FlyersReloadedEvent msg) {
        MainApp.logd(getClass().getSimpleName() + " - EventBus FlyersReloadedEvent");
        // reloadData changes views and adapters, so it is posted to the UI thread whichever thread
        // delivered the event.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadData();
            }
        });
    }


    public class FlyersAdapter extends ArrayAdapter<FlyerData> {

        public FlyersAdapter(Context context, int resourceId,
                             List<FlyerData> items) {
            super(context, resourceId, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled cell is rebound to the new item rather than rebuilt.
            if (convertView == null) {
                convertView = new FlyerItemCell(parent.getContext());
            }

            ((FlyerItemCell) convertView).updateData(getItem(position));

            return convertView;
        }

    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The cell's data field is set by updateData, so this is the id of the flyer in the
            // tapped row.
            onFlyerItemClick(((FlyerItemCell) view).data.id);
        }
    };

    public void onFlyerItemClick(String flyerId) {

        if (frameDetail != null) {
            // Each tap makes a new detail fragment that replaces the frame's content. The back
            // stack entry lets Back return to the flyer shown before.
            frDetail = FlyerDetailFragment.newInstance(flyerId);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.frameFlyerDetail, frDetail)
                    .addToBackStack(null)
                            .commit();
        }
        else {
            Intent intent = new Intent(getActivity(), FlyerDetailActivity.class);
            // Uses the same key name, "flyerId", as FlyerDetailFragment's argument.
            intent.putExtra("flyerId", flyerId);
            startActivity(intent);
        }
    }

    public class FlyerItemCell extends RelativeLayout {

        TextView title, descr, price, cents, oldPrice;
        ImageView cover;
        public FlyerData data;

        public FlyerItemCell(Context context) {
            super(context);
            // Inflated with attach set to true, so the layout's views become children of this cell
            // and the findViewById calls below find them.
            LayoutInflater.from(getContext()).inflate(R.layout.flyer_item_cell, this, true);

            title = (TextView) findViewById(R.id.flyerTitle);
            descr = (TextView) findViewById(R.id.flyerDescr);
            // In the list, descriptions are cut to three lines.
            descr.setMaxLines(3);
            price = (TextView) findViewById(R.id.price);
            cents = (TextView) findViewById(R.id.priceCents);
            oldPrice = (TextView) findViewById(R.id.oldPrice);
            cover = (ImageView) findViewById(R.id.flyerImage);
        }

        public void updateData(FlyerData newData) {
            data = newData;
            title.setText(data.name);
            descr.setText(data.descr);
            // Uses the same dot split as FlyerDetailFragment: "3.99" gives "3" for price and "99"
            // for cents.
            String p = data.priceNew.substring(0, data.priceNew.indexOf("."));
            String c = data.priceNew.substring(data.priceNew.indexOf(".") + 1);
            price.setText(p);
            cents.setText(c);
            oldPrice.setText(data.priceOrig);

            // An empty thumbnail URL shows the empty drawable directly, without a loader request.
            if (data.thumbUrl.equals("")) {
                cover.setImageResource(R.drawable.empty);
            } else {
                MainApp.flyerCoverLoader.DisplayImage(data.thumbUrl, cover, false, R.drawable.empty, null, true);
            }
        }
    }
}
