/*
 * Tests `SecureApi`, which signs requests and checks responses using the static
 * `PRIVATE_HASH_KEY`. Sends without a key must throw. Signed requests to a `LocalServer` are
 * checked by recomputing each signature in the test as the SHA-256 hex of the key followed by the
 * random `hashkey`. `isVerified` is given JSON objects signed the same way.
 */
package lb.android.shared.network;

import static lb.android.shared.LocalServer.pairs;
import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.regex.*;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lb.android.shared.LocalServer;
import lb.android.shared.network.SecureApi.EmptyHashKeyException;

@RunWith(RobolectricTestRunner.class)
public class SecureApiTest {

    @After
    public void clearKey() {
        // The key is static and shared, so it is reset after each test to keep one test's key out
        // of the next.
        SecureApi.PRIVATE_HASH_KEY = "";
    }

    @Test
    public void emptyKeyRefusesEverySend() {
        String url = "http://127.0.0.1:1/api";
        // The URL has no listener and the listener is null. `assertThrows` shows the exception
        // comes from the call itself.
        assertThrows(EmptyHashKeyException.class, () -> SecureApi.SendRequest(url, pairs(), null, "a"));
        assertThrows(EmptyHashKeyException.class, () -> SecureApi.SendPostRequest(url, pairs(), null, "a"));
        assertThrows(EmptyHashKeyException.class, () -> SecureApi.SendPostRequest(url, new StringEntity("x"), null, "a"));
    }

    @Test
    public void requestsCarrySignatureOfKeyAndRandomKey() throws Exception {
        SecureApi.PRIVATE_HASH_KEY = "s3cret";
        LocalServer.Answers a = new LocalServer.Answers();
        try (LocalServer s = new LocalServer()) {
            SecureApi.SendRequest(s.url("/get"), pairs("id", "7"), a, "get");
            assertEquals("get 200", a.next());
            SecureApi.SendPostRequest(s.url("/post"), pairs("id", "7"), a, "post");
            assertEquals("post 200", a.next());
            SecureApi.SendPostRequest(s.url("/entity"), new StringEntity("raw"), a, "entity");
            assertEquals("entity 200", a.next());
            assertEquals(3, s.got.size());
            // Only the GET and form POST requests carry parameters to check; the entity request is
            // only counted.
            for (String req : s.got.subList(0, 2)) {
                Matcher m = Pattern.compile("id=7&hashkey=(\\w{32})&h_result=(\\w+)").matcher(req);
                assertTrue(req, m.find());
                // For example, with a random value r, `h_result` must equal the SHA-256 hex of
                // "s3cret" followed by r.
                assertEquals(sha256("s3cret" + m.group(1)), m.group(2));
            }
        }
    }

    @Test
    public void isVerifiedAcceptsOnlyResponsesSignedWithTheKey() throws Exception {
        SecureApi.PRIVATE_HASH_KEY = "s3cret";
        assertTrue(SecureApi.isVerified(signed("s3cret", "r4nd")));
        assertFalse(SecureApi.isVerified(signed("other", "r4nd")));
        // A signature made over an empty random value is refused, and so are objects with an empty
        // result, with no fields, or null.
        assertFalse(SecureApi.isVerified(signed("s3cret", "")));
        assertFalse(SecureApi.isVerified(new JSONObject().put("hashkey", "r4nd").put("h_result", "")));
        assertFalse(SecureApi.isVerified(new JSONObject()));
        assertFalse(SecureApi.isVerified(null));
    }

    private static JSONObject signed(String key, String random) throws Exception {
        return new JSONObject().put("hashkey", random).put("h_result", sha256(key + random));
    }

    private static String sha256(String s) throws Exception {
        // The sign argument 1 reads the digest as unsigned, and `%064x` pads it to the full 64 hex
        // digits.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(s.getBytes())));
    }
}
