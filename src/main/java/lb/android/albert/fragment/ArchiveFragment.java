/*
 * Shows the magazine archive as a grid of MagazineCell views and lets the user open, reload or
 * delete magazines. The list comes from MagazineList.getMagazines(0) on every onStart and again
 * when a MagazinesReloadedEvent arrives. MagAdapter turns each entry into a cell and tags it with
 * the magazine id, so download progress events can find that cell and update it in place. An edit
 * mode, switched from the options menu, makes taps toggle a removal mark. Leaving edit mode stops
 * and deletes every marked magazine. Events arrive only between onStart and onStop, while the
 * fragment is registered with the default EventBus.
 */
package lb.android.albert.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.List;

import lb.android.albert.MainApp;
import lb.android.albert.R;
import lb.android.albert.activity.BaseActivity;
import lb.android.albert.activity.MainActivity;
import lb.android.albert.data.MagazineData;
import lb.android.albert.data.MagazineList;
import lb.android.albert.ui.MagazineCell;
import lb.android.albert.utils.MessageEvent;

public class ArchiveFragment extends Fragment {

    private AbsListView mListView;
    /**
     * Filled by loadMagazines and the reload event; stopEditing walks it to find the entries
     * marked for removal.
     */
    MagazineList mags;
    private MagAdapter mAdapter;
    /**
     * Chooses what a grid tap does: false opens the magazine, true toggles its removal mark.
     */
    boolean isEditing = false;
    /**
     * Kept from onCreateOptionsMenu and null until the menu is built, which toggleAbLoading checks
     * for.
     */
    Menu menu;
    /**
     * Takes the reload menu item's place while a reload runs, spun by the rotation animation
     * below.
     */
    ImageView abLoadingIcon;
    Animation rotation;


    public ArchiveFragment() {
    }

    public static ArchiveFragment newInstance() {
        ArchiveFragment fragment = new ArchiveFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        MainApp.logv("onCreate");
        try {
            mags = new MagazineList();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Resource id 0 is never used for inflation because MagAdapter.getView builds its own
        // cells.
        mAdapter = new MagAdapter(getActivity(), 0, mags);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item_grid, container, false);

        // Inflated without a parent because it is attached later as a menu item's action view.
        abLoadingIcon = (ImageView) inflater.inflate(R.layout.icon_refresh, null);
        rotation = AnimationUtils.loadAnimation(container.getContext(), R.anim.refresh_rotate);
        // Repeats without end, so the icon spins until toggleAbLoading(false) clears the
        // animation.
        rotation.setRepeatCount(Animation.INFINITE);

        // The layout's list must be a GridView, since the column count below is set through a
        // cast.
        mListView = (AbsListView) view.findViewById(android.R.id.list);
        mListView.setAdapter(mAdapter);

        // Column count is 5 on a landscape tablet, 4 on a portrait tablet and 3 on anything else.
        if (MainApp.isTablet) {
            ((GridView) mListView).setNumColumns(MainApp.isLandscape ? 5 : 4);
        } else {
            ((GridView) mListView).setNumColumns(3);
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // In edit mode a tap only marks or unmarks the cell, and stopEditing acts on the
                // marks later. Otherwise the host, which must be a BaseActivity, handles the
                // magazine, and the cell is redrawn from the same data to show any state change.
                if (isEditing) {
                    ((MagazineCell) view).toggleRemoveOverlay();
                } else {
                    ((BaseActivity) getActivity()).handleMagazineClick(((MagazineCell) view).data);
                    ((MagazineCell) view).updateData(((MagazineCell) view).data);
                }
            }
        });


        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        MainApp.logv("onDetach");
    }


    @Override
    public void onStart() {
        super.onStart();
        // Reloading on every start shows content that changed while the fragment was stopped.
        loadMagazines();
        // Paired with the unregister in onStop, so the onEvent methods below are called only in
        // between.
        EventBus.getDefault().register(this);
        MainApp.logv("onStart");
    }

    @Override
    public void onStop() {
        MainApp.logv("onStop");
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.archive_menu, menu);
        // Kept so the edit actions can show and hide items and toggleAbLoading can find the reload
        // item.
        this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;

        switch (item.getItemId()) {
            case R.id.action_reload:
                // The spinner stays until the MagazinesReloadedEvent handler turns it off; the
                // host must be a MainActivity for the cast below.
                toggleAbLoading(true);
                ((MainActivity) getActivity()).reloadMagazines();
                break;
            case R.id.action_edit:
                startEditing();
                break;
            case R.id.action_edit_finish:
                stopEditing();
                break;
            default:
                // Items this fragment does not handle go to the base class, and its result is
                // returned.
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    private void toggleAbLoading(boolean enable) {

        // There is nothing to animate while the fragment is hidden or before the menu exists.
        if (!isVisible() || menu == null) return;

        MenuItem m = menu.findItem(R.id.action_reload);

        if (enable) {
            abLoadingIcon.startAnimation(rotation);
            // The spinning icon replaces the item's normal icon in the action bar.
            m.setActionView(abLoadingIcon);
        } else {
            // Get our refresh item from the menu
            if (m != null && m.getActionView() != null) {
                // Remove the animation.
                m.getActionView().clearAnimation();
                // Setting the action view to null brings back the item's normal icon.
                m.setActionView(null);
            }
        }
    }

    private void loadMagazines() {

        try {
            // A load failure is only printed, and the adapter is then refilled from whatever mags
            // holds.
            mags = MagazineList.getMagazines(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // clear followed by addAll replaces the adapter's contents, and each call notifies the
        // grid.
        mAdapter.clear();
        mAdapter.addAll(mags);
    }


    private void startEditing() {

        // Needs menu to be set, which holds because startEditing and stopEditing are reached only
        // from menu items.
        menu.findItem(R.id.action_reload).setVisible(false);
        menu.findItem(R.id.action_edit).setVisible(false);
        menu.findItem(R.id.action_edit_finish).setVisible(true);
        isEditing = true;
    }

    private void stopEditing() {
        menu.findItem(R.id.action_reload).setVisible(true);
        menu.findItem(R.id.action_edit).setVisible(true);
        menu.findItem(R.id.action_edit_finish).setVisible(false);
        isEditing = false;
        // For each marked magazine the download is stopped, the downloading flag cleared, the
        // content deleted and the mark reset, so the next edit session starts unmarked.
        for (MagazineData m : mags) {
            if (m.isMarkedToRemove) {
                ((BaseActivity) getActivity()).stopMagazineDownload(m.id, true);
                m.isDownloading = false;
                m.deleteContent(getActivity());
                m.isMarkedToRemove = false;
            }
        }

        // Redraws every cell so removal overlays and deleted content disappear.
        mAdapter.notifyDataSetChanged();
    }


    public void onEvent(MessageEvent.MagazinesReloadedEvent msg) {
        MainApp.logd(getClass().getSimpleName() + " - EventBus MagazinesReloadedEvent");
        // Ends the spinner started by the reload action.
        toggleAbLoading(false);
        try {
            mags = MagazineList.getMagazines(0);
            mAdapter.clear();
            mAdapter.addAll(mags);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void onEvent(final MessageEvent.PageCompleteDownloaded msg) {
        // With no view there is no cell to update, so the event is only logged.
        if (getView() == null) {
            MainApp.logv("view is null");
        } else {
            // The tag set in MagAdapter.getView links the event's magazine id to its cell; a
            // magazine with no cell on screen gives null and is skipped.
            final MagazineCell mc = ((MagazineCell)getView().findViewWithTag(msg.magId));

            if (mc != null) {
                // The view update is posted to the UI thread, whichever thread delivered the
                // event.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        mc.updateProgress(msg.pageNum);
                    }
                });
            }
        }
    }


    public void setEmptyText(CharSequence emptyText) {
        // Works only after onCreateView has set mListView; an empty view that is not a TextView is
        // left alone.
        View emptyView = mListView.getEmptyView();

        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
    }

    public class MagAdapter extends ArrayAdapter<MagazineData> {

        public MagAdapter(Context context, int resourceId,
                          List<MagazineData> items) {
            super(context, resourceId, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            // A recycled cell is reused and only rebound to the new item.
            if (convertView == null) {
                convertView = new MagazineCell(parent.getContext());
            }

            ((MagazineCell)convertView).updateData(getItem(position));
            // Tagged with the magazine id so download progress events can find the cell
            convertView.setTag(getItem(position).id);

            return convertView;

        }

    }

}
