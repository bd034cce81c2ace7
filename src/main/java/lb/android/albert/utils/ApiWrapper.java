/*
 * Sends API requests as name and value pairs with the action pair put first, and hands them to
 * BackgroundDownloader with the action as the tag that names the reply. getJSONResponse turns a
 * reply into a JSON object and throws on any status other than 200. getFlyerJson uses it on a
 * plain GET that runs on the calling thread.
 */
package lb.android.albert.utils;

import java.util.ArrayList;
import java.util.List;

import lb.android.shared.network.BackgroundDownloadListener;
import lb.android.shared.network.BackgroundDownloader;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Client of the app's API; the request's action names the reply in the listener.
 */
public class ApiWrapper {

    public static final String API_URL = "http://magazines.example/api";

    public static void actionGetMagazines(BackgroundDownloadListener listener) {
        sendAction("list", new ArrayList<NameValuePair>(), listener);
    }

    public static void actionGetRecipes(BackgroundDownloadListener listener, int lastId) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        // The id is sent as its decimal text, so 42 becomes "42".
        pairs.add(new BasicNameValuePair("lastId", "" + lastId));
        sendAction("getrecipes_new", pairs, listener);
    }

    private static void sendAction(String action, List<NameValuePair> pairs, BackgroundDownloadListener listener) {
        // Index 0 puts the action ahead of the caller's pairs; the caller's list itself is
        // changed.
        pairs.add(0, new BasicNameValuePair("action", action));
        BackgroundDownloader.SendRequest(API_URL, pairs, listener, action);
    }

    /**
     * The reply's body as a JSON object; any status other than 200 throws.
     */
    public static JSONObject getJSONResponse(HttpResponse response, String action) throws Exception {
        int status = response.getStatusLine().getStatusCode();
        if (status != 200) {
            // The message names the action, or the URL when called from getFlyerJson.
            throw new Exception("Api action " + action + " failed with status " + status);
        }
        // The body is read as UTF-8; a body that is not a JSON object makes the constructor throw.
        return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
    }

    /**
     * Fetches the URL on the calling thread; null on any failure.
     */
    public static JSONObject getFlyerJson(String url) {
        try {
            // This blocks until the server answers.
            HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
            // The URL stands in the action's place, so an error message names it.
            return getJSONResponse(response, url);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
