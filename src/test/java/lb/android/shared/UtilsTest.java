/*
 * Unit tests for shared helpers, each run under Robolectric. They cover the SAX XML parser, the
 * countdown timer driven by the paused main looper, the purchase records kept by
 * `TransactionManager`, and the pause, resume and abort handshake of `DownloadRunnable`. The timer
 * test advances the main looper's clock by hand, so every tick and the finish happen inside
 * `idleFor`. The download test runs a real thread and polls its state with `waitFor`.
 */
package lb.android.shared;

import static lb.android.shared.billing.Consts.PurchaseState.*;
import static lb.android.shared.billing.model.TransactionManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import lb.android.shared.billing.Consts.PurchaseState;
import lb.android.shared.billing.model.Transaction;
import lb.android.shared.utils.*;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void xmlBecomesTreeUnderRootWithUpperCaseNamesOrNullWhenMalformed() {
        String xml = "<list n=\"2\"><item id=\"7\">Milk</item><item>Eggs &amp; ham</item></list>";
        XmlElement root = new SaxXmlParser(new ByteArrayInputStream(xml.getBytes())).parse();
        XmlElement list = root.children.get(0), milk = list.children.get(0);
        // The parser wraps the document in an element named "root"; the parsed element names come
        // back upper-cased.
        assertEquals("root LIST 2 2", root.name + " " + list.name + " " + list.atts.getString("n") + " " + list.children.size());
        assertEquals("ITEM 7 Milk", milk.name + " " + milk.atts.getString("id") + " " + milk.value);
        assertEquals("Eggs & ham", list.children.get(1).value);
        // A mismatched closing tag makes `parse` return null.
        assertNull(new SaxXmlParser(new ByteArrayInputStream("<a><b></a>".getBytes())).parse());
    }

    @Test
    public void timerTicksOnlyWhileStartedAndFinishesOnceAtOrBelowZero() {
        List<Long> ticks = new ArrayList<>();
        // Counts down from 900 in steps of 300.
        LBCountDownTimer t = new LBCountDownTimer(900, 300) {
            public void onTick(long left) {
                ticks.add(left);
            }

            public void onFinish() {
                ticks.add(null);
            }
        };
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idleFor(Duration.ofMillis(1000));
        // Zero as the next scheduled time shows that nothing is queued on the looper.
        assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime()); // nothing is posted before start
        t.start();
        looper.idleFor(Duration.ofMillis(300));
        // After one interval a single tick of 600 is recorded. Stopping removes the pending
        // callback, so the next 900 ms add nothing.
        t.stop();
        assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
        looper.idleFor(Duration.ofMillis(900));
        assertEquals("[600]", ticks.toString());
        // Restarting continues from the 600 left rather than from 900. It ticks at 300 and then at
        // 0, and calls `onFinish` once.
        t.start();
        looper.idleFor(Duration.ofMillis(5000));
        assertEquals("[600, 300, 0, null]", ticks.toString());
    }

    static Transaction tx(String orderId, String productId, PurchaseState state, long time) {
        Transaction t = new Transaction();
        t.orderId = orderId;
        t.productId = productId;
        t.purchaseState = state;
        t.purchaseTime = time;
        return t;
    }

    @Test
    public void transactionsAreRecordedAndOnlyPurchasedOnesCount() {
        Context c = RuntimeEnvironment.getApplication();
        addTransaction(c, tx("o1", "mag", PURCHASED, 1));
        addTransaction(c, tx("o2", "mag", CANCELED, 2));
        addTransaction(c, tx("o3", "mag", PURCHASED, 3));
        addTransaction(c, tx("o4", "book", REFUNDED, 4));
        // Only the PURCHASED records for "mag" count: o1 and o3, giving 2.
        assertEquals(2, countPurchases(c, "mag"));
        assertTrue(isPurchased(c, "mag"));
        assertFalse(isPurchased(c, "book") || isPurchased(c, "none"));
        assertEquals(4, getTransactions(c).size());
        String mag = "";
        for (Transaction t : getTransactions(c, "mag")) mag += t.orderId + t.productId + t.purchaseState + t.purchaseTime + " ";
        // Records for a product come back in the order they were added, with every field kept.
        assertEquals("o1magPURCHASED1 o2magCANCELED2 o3magPURCHASED3 ", mag);
        // A later REFUNDED record for order o1 drops the count to 1, so o1 no longer counts as a
        // purchase.
        addTransaction(c, tx("o1", "mag", REFUNDED, 5));
        assertEquals(1, countPurchases(c, "mag"));
    }

    @Test
    public void downloadRunnablePausesResumesAndAbortWakesPausedWorker() throws Exception {
        int[] steps = {0};
        // The worker follows the handshake: it waits on `pauseLock` while paused and not aborted,
        // and returns once aborted.
        DownloadRunnable r = new DownloadRunnable() {
            public void run() {
                try {
                    while (true) {
                        synchronized (pauseLock) {
                            while (paused && !aborted) pauseLock.wait();
                            if (aborted) return;
                            steps[0]++;
                        }
                        Thread.sleep(1);
                    }
                } catch (InterruptedException e) {
                }
            }
        };
        Thread th = new Thread(r);
        th.start();
        r.pause();
        // Only `pauseLock.wait()` puts the thread in WAITING; `Thread.sleep` gives TIMED_WAITING.
        // This state shows the worker is parked by the pause.
        waitFor(() -> th.getState() == Thread.State.WAITING);
        int n = steps[0];
        r.resume();
        // New steps after `resume` show the waiting worker was woken.
        waitFor(() -> steps[0] > n);
        r.pause();
        waitFor(() -> th.getState() == Thread.State.WAITING);
        // Aborting must wake the worker parked in `wait`, or `join` times out and the thread is
        // still alive.
        r.abort();
        th.join(5000);
        assertFalse(th.isAlive() || r.isRunning());
    }

    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Polls up to 200 times, 10 ms apart (about two seconds), then asserts.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(cond.getAsBoolean());
    }
}
