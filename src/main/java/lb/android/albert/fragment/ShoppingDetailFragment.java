/*
 * Shows one shopping list as a column of editable item cells, followed by a fixed "add item" cell,
 * plus in-place renaming of the list and a multi-select delete mode. The list id comes from the
 * arguments or the saved state, and onStart loads it through updateDetail. Children of itemsList
 * are in the same order as the items in listData, with itemAddNew always last; confirmDelete and
 * refreshList rely on this. The isDeleting flag is shared with every ShopItemCell, which reads it
 * to choose between the delete checkbox and the edit button.
 */
package lb.android.albert.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lb.android.albert.R;
import lb.android.albert.data.ShoppingData;
import lb.android.albert.data.ShoppingList;
import lb.android.albert.ui.LBEditText;
import lb.android.albert.ui.LBTextView;
import lb.android.shared.utils.Utils;

public class ShoppingDetailFragment extends Fragment
{
    LBTextView itemAddNew;
    LinearLayout itemsList;
    EditText listName;
    TextView btnRename;
    View btnDelete;
    View btnCancel;
    View bottomPanel;

    ShoppingList listData;
    View contentView;
    int txtSize;
    /**
     * -1 means no list has been loaded or restored yet.
     */
    int shopListId = -1;
    /**
     * Read by each ShopItemCell to decide whether its delete checkbox or its edit button is shown.
     */
    boolean isDeleting = false;

    public static ShoppingDetailFragment newInstance(int listId)
    {
        ShoppingDetailFragment fr = new ShoppingDetailFragment();

        Bundle args = new Bundle();
        args.putInt("shopListId", listId);
        fr.setArguments(args);
        return fr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        txtSize = getResources().getDimensionPixelSize(R.dimen.sl_item_text);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_shop_detail, container, false);

        // Restores the id written by onSaveInstanceState; onStart uses it only when the fragment
        // has no arguments.
        if (savedInstanceState != null)
        {
            shopListId = savedInstanceState.getInt("shopListId");
        }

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

        // Inflated once and detached from the parent. updateDetail and addNewItem re-append this
        // same view so it stays the last child.
        itemAddNew = (LBTextView) inflater.inflate(R.layout.cell_add_new, container, false);
        itemAddNew.setFont("gothic_lt");
        itemAddNew.setText(R.string.sd_add_item);
        itemAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addNewItem();
            }
        });

        itemsList = (LinearLayout) v.findViewById(R.id.shopItems);
        listName = (EditText) v.findViewById(R.id.listName);
        listName.setEnabled(false);
        listName.setTypeface(LBTextView.customFont.getGothicLt());
        listName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                // Done with an empty name leaves editing on. Returning false lets the keyboard's
                // default Done handling run as well.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    if (!listName.getText().toString().equals("")) {
                        btnRename.setText(R.string.btn_rename);
                        listName.setEnabled(false);
                        saveListName();
                    }
                }

                return false;
            }
        });

        btnRename = (TextView) v.findViewById(R.id.btnRename);
        btnRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The button acts as both "rename" and "done": while the field is enabled, a click
                // commits a non-empty name.
                if (listName.isEnabled())
                {
                    if (!listName.getText().toString().equals("")) {
                        btnRename.setText(R.string.btn_rename);
                        listName.setEnabled(false);
                        saveListName();
                    }
                }
                else
                {
                    // start editing the list name
                    btnRename.setText(R.string.btn_rename_done);
                    listName.setEnabled(true);
                    listName.setFocusable(true);
                    // Moves the cursor to the end of the name; the keyboard opens only if the
                    // field actually takes focus.
                    listName.setSelection(listName.getText().length());
                    if (listName.requestFocus())
                        Utils.showKeyboard(getActivity(), listName);
                }
            }
        });

        return v;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Bundle args = getArguments();
        // newInstance always sets arguments, so the saved id is used only for instances created
        // without it. With neither, the view is hidden.
        if (args != null)
            updateDetail(getArguments().getInt("shopListId"));
        else if (shopListId != -1)
            updateDetail(shopListId);
        else
            getView().setVisibility(View.INVISIBLE);
    }

    public void updateDetail(int shopListId)
    {
        this.shopListId = shopListId;
        // A new ShoppingList is built and loaded on every call, so the cells always reflect stored
        // data.
        listData = new ShoppingList(shopListId);
        listData.loadItems();
        listName.setText(listData.name);
        listName.setEnabled(false);

        // removeAllViews also detaches itemAddNew, so it can be appended again after the rebuilt
        // cells.
        itemsList.removeAllViews();
        for (int i = 0; i < listData.size(); i++) {
            ShopItemCell cell = new ShopItemCell(getActivity());
            cell.updateData(listData.get(i));
            itemsList.addView(cell);
        }
        itemsList.addView(itemAddNew);

        getView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("shopListId", shopListId);
    }

    protected void saveListName()
    {
        listData.name = listName.getText().toString();
        listData.saveName();
        // After the name is saved, the listener, if one is set, gets the list id and the new name.
        if (onNameChangeListener != null)
            onNameChangeListener.onNameChanged(listData.listId, listData.name);
    }

    protected void addNewItem()
    {
        // The add cell is removed and re-added so that the new item goes in just before it,
        // keeping the order of listData and the cells the same.
        itemsList.removeView(itemAddNew);
        ShopItemCell cell = new ShopItemCell(getActivity());
        cell.updateData(new ShoppingData(listData.listId));
        // The new item is only added to the in-memory list here; its text is stored when the
        // cell's own Done handler calls save.
        listData.add(cell.data);
        itemsList.addView(cell);
        itemsList.addView(itemAddNew);
    }

    class ShopItemCell extends RelativeLayout
    {
        public ShoppingData data;
        public LBEditText name;
        public View isCheck;
        public CheckBox chkbDelete;
        public View btnEdit;

        /**
         * Field initializers such as keybHidListener run after super returns and before init, so
         * init can pass that listener to the name field.
         */
        public ShopItemCell(Context context)
        {
            super(context);
            init();
        }

        private void init()
        {
            LayoutInflater.from(getContext()).inflate(R.layout.shop_item_cell, this, true);

            // In a layout editor preview, listeners and child lookups are skipped.
            if (!isInEditMode())
            {
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleChecked();
                    }
                });
                setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view)
                    {
                        boolean res = false;
                        // A long press starts delete mode only while the name is not being edited,
                        // and returns true to consume the press.
                        if (!name.isEnabled()) {
                            res = true;
                            showDeleteState();
                        }
                        return res;
                    }
                });
                name = (LBEditText) findViewById(R.id.itemName);
                name.setTypeface(LBTextView.customFont.getGothicLt());
                name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
                    {
                        if (actionId == EditorInfo.IME_ACTION_DONE)
                        {
                            // Done copies the text into the item, locks the field again and stores
                            // the item.
                            data.text = textView.getText().toString();
                            name.setEnabled(false);
                            name.setFocusable(false);
                            name.setClickable(false);
                            data.save();
                            return true;
                        }
                        return false;
                    }
                });
                name.setOnKeybordHiddenListener(keybHidListener, true);
                isCheck = findViewById(R.id.itemDone);
                btnEdit = findViewById(R.id.btnEdit);
                btnEdit.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        name.setEnabled(true);
                        name.setFocusable(true);
                        name.setClickable(true);
                        if (name.requestFocus()) {
                            Utils.showKeyboard(getActivity(), name);
                        }
                    }
                });
                chkbDelete = (CheckBox) findViewById(R.id.chkbDelete);
            }
        }

        LBEditText.OnKeybordHiddenListener keybHidListener = new LBEditText.OnKeybordHiddenListener() {
            @Override
            public void onKeyboardHidden() {
                // Hiding the keyboard without pressing Done discards the edit: the field goes back
                // to the stored text and is locked again.
                name.setText(data.text);
                name.setEnabled(false);
                name.setFocusable(false);
                name.setClickable(false);
                Utils.hideKeyboard(getActivity(), btnEdit);
            }
        };

        /**
         * Fills the cell from the item and applies the current delete mode, so cells created
         * during delete mode also show their checkbox.
         */
        public void updateData(ShoppingData newData) {
            data = newData;
            name.setText(data.text);
            isCheck.setVisibility(data.isSelected?View.VISIBLE:View.INVISIBLE);
            if (isDeleting) {
                chkbDelete.setVisibility(View.VISIBLE);
                btnEdit.setVisibility(View.INVISIBLE);
            }
            else {
                chkbDelete.setVisibility(View.GONE);
                btnEdit.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Reapplies only the delete-mode visibility, keeping the text and the checked mark.
         */
        public void updateState()
        {
            if (isDeleting) {
                chkbDelete.setVisibility(View.VISIBLE);
                btnEdit.setVisibility(View.INVISIBLE);
            }
            else {
                chkbDelete.setVisibility(View.GONE);
                btnEdit.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Each tap flips the done mark and saves the item straight away.
         */
        protected void toggleChecked() {
            data.isSelected = !data.isSelected;
            isCheck.setVisibility(data.isSelected?VISIBLE:INVISIBLE);
            data.save();
        }
    }

    protected void showDeleteState()
    {
        bottomPanel.setVisibility(View.VISIBLE);
        isDeleting = true;
        // Every item cell is redrawn to show its delete checkbox.
        refreshList();
    }

    protected void cancelDeleteState()
    {
        bottomPanel.setVisibility(View.GONE);
        isDeleting = false;
        refreshList();
    }

    protected void confirmDelete()
    {
        bottomPanel.setVisibility(View.GONE);
        isDeleting = false;
        // Starts at childCount minus 2 to skip itemAddNew, and walks downward so that a removal
        // does not shift the indices still to be checked. Example: 3 items plus the add cell make
        // 4 children, so i runs 2, 1, 0.
        for (int i = itemsList.getChildCount() - 1 - 1; i >= 0; i--)
        {
            ShopItemCell cell = (ShopItemCell) itemsList.getChildAt(i);
            if (cell.chkbDelete.isChecked())
            {
                itemsList.removeViewAt(i);
                // The same index works in listData because it is in the same order as the cells.
                listData.remove(i);
            }
        }
        // The list is saved once after every removal, and the remaining cells then leave delete
        // mode.
        listData.save();
        refreshList();
    }

    protected void refreshList()
    {
        // Stops before the last child, because itemAddNew is not a ShopItemCell and the cast would
        // fail.
        for (int i = 0 ; i < itemsList.getChildCount() - 1 ; i++)
        {
            ShopItemCell cell = (ShopItemCell) itemsList.getChildAt(i);
            cell.updateState();
        }
    }

    public void setOnNameChangeListener(OnNameChangeListener listener)
    {
        onNameChangeListener = listener;
    }

    /**
     * Optional and null by default; saveListName skips the callback when it is unset.
     */
    OnNameChangeListener onNameChangeListener = null;

    public interface OnNameChangeListener {
        public void onNameChanged(int listId, String name);
    }
}
