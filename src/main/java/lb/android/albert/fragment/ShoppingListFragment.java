/*
 * Shows the saved shopping lists in a ListView and lets the user open, add, rename and
 * batch-delete them. onCreate reads whether the screen was opened to pick a list for a product. In
 * that mode a tap posts a selection event on the EventBus, and no long-click listener is set.
 * Otherwise a tap shows a detail fragment in the side frame when the layout has one, or starts a
 * detail activity. Delete mode is a flag that each cell reads when it binds: its checkbox writes
 * toDelete on its list, and confirmDelete deletes the marked lists and rebuilds the adapter.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import lb.android.albert.R;
import lb.android.albert.activity.ShopListDetailActivity;
import lb.android.albert.data.ShoppingList;
import lb.android.albert.ui.LBTextView;
import lb.android.albert.utils.MessageEvent;

public class ShoppingListFragment extends Fragment implements ShoppingDetailFragment.OnNameChangeListener {
    /**
     * Read once in onCreate from a string resource and given to every list made by the add button.
     */
    String defaultName;
    /**
     * True while the delete panel is shown; ShopListCell.updateData reads it to show or hide the
     * checkbox, so it must be set before notifyDataSetChanged rebinds the rows.
     */
    boolean isDeleting = false;
    View bottomPanel, btnDelete, btnCancel,
            btnAddNewList, frameDetail;
    /**
     * Detail fragment last put into the side frame; it reports renames back through onNameChanged.
     */
    ShoppingDetailFragment frDetail;
    ListView listView;
    ShopListAdapter adapter;
    ArrayList<ShoppingList> shopList;
    /**
     * Taken from the "is_adding_product" argument; stays false when the fragment has no arguments.
     */
    boolean isAddingProduct = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        defaultName = getResources().getString(R.string.sl_default_name);
        if (getArguments() != null) {
            isAddingProduct = getArguments().getBoolean("is_adding_product");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_shop_list, container, false);
        listView = (ListView) v.findViewById(R.id.shopList);
        // The adapter is built over this list object, but onStart rebinds the field to a fresh
        // list and copies its items into the adapter, so the field and the adapter hold different
        // list objects.
        shopList = new ArrayList<>();
        adapter = new ShopListAdapter(getActivity(), 0, shopList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Marks the row so the single choice mode set in onStart, only when there is a
                // side frame, keeps the opened list highlighted.
                listView.setItemChecked(position, true);
                // Passes the list's stored listId, not the row position, so the detail screen or
                // event names the list itself.
                onShopItemClick(adapter.getItem(position).listId);
            }
        });
        // In product-picking mode no long-click listener is set, so delete mode cannot be entered
        // from the list.
        if (!isAddingProduct) {
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if (!isDeleting) {
                        showDeleteState();
                    }
                    // Consumed, so the press does not also open the list as a click.
                    return true;
                }
            });
        }
        btnAddNewList = v.findViewById(R.id.btnAddNewList);
        btnAddNewList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShoppingList newList = new ShoppingList();
                newList.name = defaultName;
                // Saved before it is shown or opened by its listId.
                newList.save();
                // The adapter holds another list object than shopList after onStart, so both
                // take the new list; confirmDelete and cancelDeleteState walk shopList.
                shopList.add(newList);
                adapter.add(newList);
                // Adding a list ends any delete mode and clears every mark.
                cancelDeleteState();
                if (!isAddingProduct) {
                    // In picking mode the new row just appears, and a tap on it sends the
                    // selection event.
                    onShopItemClick(newList.listId);
                }
            }
        });
        bottomPanel = v.findViewById(R.id.deletePanel);
        btnDelete = v.findViewById(R.id.btnPanelDelete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelete();
            }
        });
        btnCancel = v.findViewById(R.id.btnPanelCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelDeleteState();
            }
        });
        if (isAddingProduct) v.findViewById(R.id.addingHint).setVisibility(View.VISIBLE);
        frameDetail = v.findViewById(R.id.frameShopDetail);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Reloads from storage each time the fragment starts. If getLists throws, the stack
            // trace is printed, and shopList and the adapter keep their earlier items.
            shopList = ShoppingList.getLists();
            adapter.clear();
            adapter.addAll(shopList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // frameDetail exists only in layouts with a side detail frame.
        if (frameDetail != null) {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void onShopItemClick(int listId) {
        if (isAddingProduct) {
            EventBus.getDefault().post(new MessageEvent.ShopListSelectedEvent(listId));
        } else {
            if (frameDetail != null) {
                frDetail = ShoppingDetailFragment.newInstance(listId);
                // Added to the back stack, so Back first removes the shown detail fragment.
                getChildFragmentManager().beginTransaction().replace(R.id.frameShopDetail, frDetail).addToBackStack(null).commit();
                // Registers this fragment so a rename in the detail pane reaches onNameChanged and
                // updates the row.
                frDetail.setOnNameChangeListener(this);
            } else {
                Intent intent = new Intent(getActivity(), ShopListDetailActivity.class);
                intent.putExtra("listId", listId);
                startActivity(intent);
            }
        }
    }

    protected void showDeleteState() {
        bottomPanel.setVisibility(View.VISIBLE);
        isDeleting = true;
        // Rebinds the visible cells so each one shows its checkbox.
        adapter.notifyDataSetChanged();
    }

    protected void cancelDeleteState() {
        if (isDeleting) {
            bottomPanel.setVisibility(View.GONE);
            isDeleting = false;
            // The adapter was filled with the same ShoppingList objects, so clearing toDelete here
            // also clears what the cells show.
            for (int i = shopList.size() - 1; i >= 0; i--)
                shopList.get(i).toDelete = false;
            adapter.notifyDataSetChanged();
        }
    }

    protected void confirmDelete() {
        bottomPanel.setVisibility(View.GONE);
        isDeleting = false;
        // Turned off so clear and addAll below don't each trigger a redraw; one notify follows at
        // the end.
        adapter.setNotifyOnChange(false);
        // Walks backwards so remove(i) shifts only indices already visited. Example: with [a, b,
        // c] and b, c marked, i=2 removes c, i=1 removes b, and a remains.
        for (int i = shopList.size() - 1; i >= 0; i--) {
            ShoppingList tmp = shopList.get(i);
            if (tmp.toDelete) {
                tmp.delete();
                shopList.remove(i);
            }
        }
        // The adapter holds its own list, so it is rebuilt from the pruned shopList.
        adapter.clear();
        adapter.addAll(shopList);
        adapter.setNotifyOnChange(true);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onNameChanged(int listId, String name) {
        // Renames the first row with a matching listId in place; the object is shared with
        // shopList. The refresh runs even when no row matches.
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i).listId == listId) {
                adapter.getItem(i).name = name;
                break;
            }
        adapter.notifyDataSetChanged();
    }

    protected class ShopListAdapter extends ArrayAdapter<ShoppingList> {
        LayoutInflater inflater;
        int textSize;

        public ShopListAdapter(Context context, int resource, List<ShoppingList> objects) {
            super(context, resource, objects);
            inflater = LayoutInflater.from(context);
            textSize = getResources().getDimensionPixelSize(R.dimen.sl_item_text);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Cells are reused, so every call rebinds through updateData.
            if (convertView == null) {
                convertView = new ShopListCell(parent.getContext());
            }
            ((ShopListCell) convertView).updateData(getItem(position));
            return convertView;
        }
    }

    public class ShopListCell extends RelativeLayout {
        public ShoppingList data;
        public LBTextView name;
        public CheckBox chkbDelete;

        public ShopListCell(Context context) {
            super(context);
            LayoutInflater.from(getContext()).inflate(R.layout.shop_list_cell, this, true);
            name = (LBTextView) findViewById(R.id.listName);
            chkbDelete = (CheckBox) findViewById(R.id.chkbDelete);
            chkbDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Writes to whichever list the cell is bound to at the moment.
                    data.toDelete = b;
                }
            });
        }

        public void updateData(ShoppingList newData) {
            // data is set before setChecked, because setChecked fires the listener; in the other
            // order the previous list's mark would be overwritten with the new list's value.
            data = newData;
            name.setText(data.name);
            name.setMaxLines(1);
            chkbDelete.setVisibility(isDeleting ? View.VISIBLE : View.GONE);
            chkbDelete.setChecked(data.toDelete);
        }
    }

    public interface OnShopListInteractionListener {
        void onShopItemClick(int listId);
    }
}
