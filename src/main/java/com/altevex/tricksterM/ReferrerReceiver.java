/*
 * Reads the Play Store install-referrer broadcast, URL-decodes its referrer string and splits it
 * into key=value pairs. The utm_source value is saved in the default shared preferences under
 * "referrer_user". Each step is logged, and exceptions raised while decoding or storing are caught
 * and printed.
 */
package com.altevex.tricksterM;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class ReferrerReceiver extends BroadcastReceiver {

    final private static String TAG = "TrHeroMain";

    public ReferrerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        EasyLog.logDebug(TAG, "Android Test Referrer 00");

        if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            String strReferrer = intent.getStringExtra("referrer");
            EasyLog.logDebug(TAG, "Android Test Referrer 01 strReferrer:" + strReferrer);

            try {
                // A null or empty referrer skips all parsing and only logs.
                if (strReferrer != null && !strReferrer.equals("")) {
                    Map<String, String> referralParams = new HashMap<String, String>();
                    // Decoding happens before splitting, so encoded separators become real ones.
                    // For example, "utm_source%3Dads%26x%3D1" decodes to "utm_source=ads&x=1" and
                    // yields two pairs.
                    strReferrer = URLDecoder.decode(strReferrer, "UTF-8");
                    EasyLog.logDebug(TAG, "Android Test Referrer 02 decode strReferrer:" + strReferrer);

                    String[] params = strReferrer.split("&");
                    for (String param : params) {
                        String[] pair = param.split("=");
                        // A parameter without a value is skipped, so later parameters are still read.
                        if (pair.length < 2)
                            continue;
                        referralParams.put(pair[0], pair[1]);
                        EasyLog.logDebug(TAG, "Android Test Referrer 03 strSource pair[0]:" + pair[0] + ", pair[1]:" + pair[1]);

                        // If utm_source occurs more than once, each value is written in turn, so
                        // the last one stays stored.
                        if (pair[0].equals("utm_source")) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            SharedPreferences.Editor editor = prefs.edit();

                            editor.putString("referrer_user", pair[1]);
                            // commit writes synchronously, so the value is saved before onReceive
                            // returns.
                            editor.commit();
                        }
                    }
                } else {
                    EasyLog.logDebug(TAG, "Android Test Referrer 00 strReferrer NULL");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
