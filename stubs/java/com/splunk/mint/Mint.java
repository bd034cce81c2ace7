/*
 * Stand-in for a crash-reporting service that no registry serves: it reports nothing.
 */
package com.splunk.mint;

import android.content.Context;

public class Mint {

    /**
     * This stub's empty body reports nothing, unlike Splunk MINT, which starts crash reporting for
     * the key.
     */
    public static void initAndStartSession(Context context, String apiKey) {
    }
}
