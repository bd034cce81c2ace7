/*
 * Tests shopping lists end to end, checking both the screens and what ends up in storage. The
 * first test opens a new list from the main tab, then works in the detail screen. There it renames
 * the list, adds and edits items, checks and deletes them, deletes a second list by long press,
 * and finally rebuilds the app to see what survived. The helpers keep screen checks apart from
 * storage checks: `detail` opens the detail screen, while `stored` and `items` read a list back
 * from the database as a short string. The second test drives `ShoppingList` directly, without any
 * screen.
 */
package lb.android.albert.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import lb.android.albert.AppTest;
import lb.android.albert.MainApp;
import lb.android.albert.R;
import lb.android.albert.data.ShoppingData;
import lb.android.albert.data.ShoppingList;
import lb.android.albert.utils.DbWrapper;

public class ShoppingTest extends AppTest {

    /**
     * Builds the detail activity from the given intent, runs its full setup lifecycle and returns
     * the view of the fragment placed in `frameLayout`.
     */
    static View detail(Intent open) {
        ShopListDetailActivity a = Robolectric.buildActivity(ShopListDetailActivity.class, open).setup().get();
        return a.getSupportFragmentManager().findFragmentById(R.id.frameLayout).getView();
    }

    /**
     * Builds a fresh list object by id and loads its items, so assertions see what was saved
     * rather than what an on-screen list holds in memory.
     */
    static ShoppingList stored(int id) {
        ShoppingList l = new ShoppingList(id);
        l.loadItems();
        return l;
    }

    /**
     * Joins item texts with a comma after each one and a "+" for a selected item; an empty list
     * gives "". For example, a selected "mléko" followed by an unselected "chléb" gives
     * "mléko+,chléb,".
     */
    static String items(ShoppingList l) {
        String s = "";
        for (int i = 0; i < l.size(); i++) s += l.get(i).text + (l.get(i).isSelected ? "+" : "") + ",";
        return s;
    }

    @Test
    public void listsAndItemsAreMadeRenamedEditedCheckedDeletedAndKept() throws Exception {
        ActivityController<MainActivity> mc = RecipesTest.startMain();
        MainActivity main = mc.get();
        View page = LoadingTest.page(main, MainActivity.TAB_SHOP_LIST).getView();
        page.findViewById(R.id.btnAddNewList).performClick();
        // Clicking add starts the detail activity; its intent carries the new list's id, read with
        // -1 as the fallback.
        Intent open = shadowOf(main).getNextStartedActivity();
        int id = open.getIntExtra("listId", -1);
        // Main is paused and stopped as it would be with the detail screen on top; it is restarted
        // later to see the changes.
        mc.pause().stop();
        View v = detail(open);
        EditText name = (EditText) v.findViewById(R.id.listName);
        String defaultName = main.getString(R.string.sl_default_name);
        assertEquals(defaultName, name.getText().toString());

        View rename = v.findViewById(R.id.btnRename);
        rename.performClick();
        name.setText("");
        rename.performClick();
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // An empty name with Done leaves the field editable, and the stored name stays the
        // default.
        assertTrue(name.isEnabled()); // an empty name is not taken
        assertEquals(defaultName, stored(id).name);
        name.setText("Týden");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(name.isEnabled());
        assertEquals("Týden", stored(id).name);

        ViewGroup cells = (ViewGroup) v.findViewById(R.id.shopItems);
        for (String text : new String[]{"mléko", "chléb", "sýr", "x"}) {
            // The last cell adds an item, and the new cell appears just before it, at `childCount
            // - 2`.
            cells.getChildAt(cells.getChildCount() - 1).performClick();
            View cell = cells.getChildAt(cells.getChildCount() - 2);
            cell.findViewById(R.id.btnEdit).performClick();
            EditText t = (EditText) cell.findViewById(R.id.itemName);
            t.setText(text);
            t.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)); // left to the input method
            // "x" is dropped with Back instead of Done, so its cell stays but nothing is stored;
            // both ways end editing.
            if (text.equals("x")) t.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            else t.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertFalse(t.isEnabled());
        }
        // The cancelled cell is at index 3 and keeps empty text, which is why only three items are
        // stored.
        assertEquals("", ((TextView) cells.getChildAt(3).findViewById(R.id.itemName)).getText().toString());
        assertEquals("mléko,chléb,sýr,", items(stored(id)));
        cells.getChildAt(0).performClick();
        cells.getChildAt(1).performClick();
        // A second click on the same cell clears its check again, so only the first item ends up
        // selected.
        cells.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, cells.getChildAt(0).findViewById(R.id.itemDone).getVisibility());
        assertEquals(View.INVISIBLE, cells.getChildAt(1).findViewById(R.id.itemDone).getVisibility());
        assertEquals("mléko+,chléb,sýr,", items(stored(id)));

        // A long click switches to delete mode. Cells 1 (chléb) and 3 (the empty one) are ticked,
        // which leaves mléko, sýr and the add cell: three children.
        cells.getChildAt(2).performLongClick();
        cells.getChildAt(1).findViewById(R.id.chkbDelete).performClick();
        cells.getChildAt(3).findViewById(R.id.chkbDelete).performClick();
        v.findViewById(R.id.btnPanelDelete).performClick();
        assertEquals(3, cells.getChildCount());
        assertEquals("mléko+,sýr,", items(stored(id)));

        mc.restart().resume();
        ListView lists = (ListView) page.findViewById(R.id.shopList);
        page.findViewById(R.id.btnAddNewList).performClick();
        // Cycling main's lifecycle after adding a second list makes the tab show both lists.
        mc.pause().stop().restart().resume(); // the new list was shown and closed
        assertEquals(2, lists.getCount());
        assertTrue(waitFor(() -> lists.getChildCount() == 2));
        // Takes the intent started by the second add, so the later null check sees only what the
        // long press started.
        shadowOf(main).getNextStartedActivity(); // the new list's own screen
        View row = lists.getChildAt(1);
        // Aims at the centre of the second row so the touch lands on it.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        lists.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the main looper past the long-press timeout fires the long press while the
        // finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        assertEquals(View.VISIBLE, page.findViewById(R.id.deletePanel).getVisibility());
        lists.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle(100);
        assertNull(shadowOf(main).getNextStartedActivity()); // the long press opens no list
        lists.getChildAt(1).findViewById(R.id.chkbDelete).performClick();
        page.findViewById(R.id.btnPanelDelete).performClick();
        assertEquals(1, lists.getCount());
        // The deleted list is gone from storage as well as from the adapter.
        assertEquals(1, ShoppingList.getLists().size());
        mc.pause().stop().destroy();

        resetProcessState(); // a new start
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView again = (ListView) LoadingTest.page(main, MainActivity.TAB_SHOP_LIST).getView().findViewById(R.id.shopList);
        // After the restart the tab reloads from storage, and its rows appear asynchronously.
        assertTrue(waitFor(() -> again.getChildCount() == 1));
        assertEquals("Týden", ((TextView) again.getChildAt(0).findViewById(R.id.listName)).getText().toString());
        shadowOf(again).performItemClick(0);
        cells = (ViewGroup) detail(shadowOf(main).getNextStartedActivity()).findViewById(R.id.shopItems);
        // Two stored items plus the add cell; the first is still checked and "sýr" follows it.
        assertEquals(3, cells.getChildCount());
        assertEquals(View.VISIBLE, cells.getChildAt(0).findViewById(R.id.itemDone).getVisibility());
        assertEquals("sýr", ((TextView) cells.getChildAt(1).findViewById(R.id.itemName)).getText().toString());
    }

    @Test
    public void saveReplacesTheItemsAndDeleteTakesThemAlong() throws Exception {
        // Sets up the app's database without any activity, so `ShoppingList` can be used directly.
        MainApp.initialSetup(RuntimeEnvironment.getApplication());
        ShoppingList a = new ShoppingList();
        a.addItems(new String[]{" a1 ", "a2"});
        a.save();
        ShoppingList b = new ShoppingList();
        b.addItems(new String[]{"b1"});
        b.save();
        a.remove(0);
        a.get(0).isSelected = true;
        a.save();
        // The second save drops the removed a1 instead of adding a2 again, so saving replaces the
        // list's items.
        assertEquals("a2+,", items(stored(a.listId)));
        a.delete();
        assertEquals(1, ShoppingList.getLists().size());
        assertEquals("b1,", items(stored(b.listId)));
        // Only b1 remains in the item table, so deleting a list also removes its items.
        assertEquals(1, DatabaseUtils.queryNumEntries(DbWrapper.db, ShoppingData.TABLE_SHOP_ITEM));
    }
}
