/*
 * Tests the two network helpers against real sockets and shadowed system services.
 * `BackgroundDownloader` sends requests to a `LocalServer`, whose recorded lines show how
 * parameters are encoded in GET queries and POST bodies. Each call's action string comes back
 * through the listener, together with the status or a failure. `NetworkStateReceiver` is checked
 * against the active network set on the shadow connectivity manager, both when it is built and
 * after connectivity broadcasts.
 */
package lb.android.shared.network;

import static android.net.ConnectivityManager.*;
import static lb.android.shared.LocalServer.pairs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.*;
import android.os.Looper;

import org.apache.http.entity.StringEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import lb.android.shared.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Test
    public void requestsReachServerAndListenerGetsResponseOrFailureWithAction() throws Exception {
        LocalServer.Answers a = new LocalServer.Answers();
        try (LocalServer s = new LocalServer()) {
            // Each call waits for its callback before the next, so the recorded order below
            // matches the order of sending.
            BackgroundDownloader.SendRequest(s.url("/api"), pairs("action", "list", "id", "7"), a, "list");
            assertEquals("list 200", a.next());
            BackgroundDownloader.SendRequest(s.url("/api?v=2"), pairs("id", "7"), a, "more");
            assertEquals("more 200", a.next());
            BackgroundDownloader.SendPostRequest(s.url("/post"), pairs("a", "1", "b", "x y"), a, "pairs");
            assertEquals("pairs 200", a.next());
            BackgroundDownloader.SendPostRequest(s.url("/post"), new StringEntity("raw"), a, "entity");
            assertEquals("entity 200", a.next());
            BackgroundDownloader.SendRequest(s.url("/api"), pairs("q", "čaj & ryby=1"), a, "encoded");
            assertEquals("encoded 200", a.next());
            BackgroundDownloader.SendPostRequest(s.url("/post"), pairs("q", "čaj"), a, "utf8");
            assertEquals("utf8 200", a.next());
            // GET appends each pair followed by "&" to the query, after an existing query if there
            // is one. POST sends form encoding, where a space becomes "+". A raw entity is sent as
            // it is. Non-ASCII text is percent-encoded as UTF-8, and in the query a space, "&" and
            // "=" become %20, %26 and %3D.
            assertEquals("[GET /api?action=list&id=7& , GET /api?v=2&id=7& , "
                    + "POST /post a=1&b=x+y, POST /post raw, GET /api?q=%C4%8Daj%20%26%20ryby%3D1& , "
                    + "POST /post q=%C4%8Daj]", s.got.toString());
        }
        LocalServer gone = new LocalServer();
        gone.close();
        // Nothing listens on a closed server's port, so the connection fails and the listener
        // reports failure; null parameters are accepted.
        BackgroundDownloader.SendRequest(gone.url("/api"), null, a, "down");
        assertEquals("down failed", a.next());
    }

    @Test
    public void receiverKnowsWifiOrMobileFromConstructorAndBroadcast() {
        Context c = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE));
        cm.setActiveNetworkInfo(null);
        // With no active network, or a mobile one that is disconnected, the receiver reports no
        // connection from the start.
        assertFalse(new NetworkStateReceiver(c).isConnected());
        cm.setActiveNetworkInfo(info(TYPE_MOBILE, NetworkInfo.State.DISCONNECTED));
        assertFalse(new NetworkStateReceiver(c).isConnected());
        cm.setActiveNetworkInfo(info(TYPE_WIFI, NetworkInfo.State.CONNECTED));
        NetworkStateReceiver r = new NetworkStateReceiver(c);
        assertTrue(r.connectedByWifi() && !r.connectedBy3g());

        int[] calls = {0};
        r.setOnNetworkChangeListener(() -> calls[0]++);
        c.registerReceiver(r, new IntentFilter(CONNECTIVITY_ACTION));
        cm.setActiveNetworkInfo(info(TYPE_MOBILE, NetworkInfo.State.CONNECTED));
        broadcast(c, false);
        assertTrue(r.connectedBy3g() && !r.connectedByWifi());
        broadcast(c, true);
        // The broadcast's no-connectivity extra wins over the manager, which still reports a
        // connected mobile network.
        assertFalse(r.isConnected() || r.connectedBy3g());
        cm.setActiveNetworkInfo(info(TYPE_WIFI, NetworkInfo.State.CONNECTED));
        broadcast(c, false);
        assertTrue(r.connectedByWifi());
        // Each of the three broadcasts calls the listener once.
        assertEquals(3, calls[0]);
    }

    private static void broadcast(Context c, boolean noConnectivity) {
        c.sendBroadcast(new Intent(CONNECTIVITY_ACTION).putExtra(EXTRA_NO_CONNECTIVITY, noConnectivity));
        // Runs the main looper so the registered receiver gets the broadcast before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NetworkInfo info(int type, NetworkInfo.State state) {
        // Builds a shadow network info with the detailed state of the same name, the given type,
        // subtype 0 and available set to true.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), type, 0, true, state);
    }
}
