/*
 * Activity that opens a web page in a WebView, with the layout and request style chosen by the
 * country code from TrHeroMain.nativeNCountryVer. Code 1 gives a portrait, full-screen WebView
 * that posts the form data. Code 2 gives a sensor-rotated column with a close button above the
 * WebView and sends the data as a URL query. AWebViewLauncher.execute fills the intent extras with
 * the URLs and key/value arrays, and the same buildPostData joins them. Navigating to the exit URL
 * finishes the activity, and back walks the page history first.
 */
package com.melrilio.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.altevex.tricksterM.R;
import com.altevex.tricksterM.TrHeroMain;

import org.apache.http.util.EncodingUtils;

public class AWebViewActivity extends Activity {
    private static final int COUNTRY_KR = 1;
    private static final int COUNTRY_JP = 2;

    /**
     * Intent extra keys shared with AWebViewLauncher.execute, which stores the URLs and the
     * parallel key/value arrays under these names.
     */
    public static final String msEntranceUrlKeyName = "EntranceUrl";
    public static final String msExitUrlKeyName = "ExitUrl";
    public static final String msPostDataKeysKeyName = "PostDataKeys";
    public static final String msPostDataValuesKeyName = "PostDataValues";

    private WebView mWebView = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int nCountry = TrHeroMain.nativeNCountryVer();

        if(nCountry == COUNTRY_KR) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mWebView = new WebView(this);
            mWebView.setLayoutParams(
                    new LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT));
            setContentView(mWebView);
        } else if(nCountry == COUNTRY_JP) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            LinearLayout linear = new LinearLayout(this);
            linear.setOrientation(LinearLayout.VERTICAL);

            // 일본용 닫기 버튼.
            Button button = new Button(this);
            button.setText(R.string.dialog_close);
            button.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // The close button finishes this activity directly; only the code 2 layout has it.
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AWebViewActivity.this.finish();
                }
            });
            linear.addView(button);

            // 실제 WebView
            mWebView = new WebView(this);
            mWebView.setLayoutParams(
                    new LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT));
            linear.addView(mWebView);

            setContentView(linear);
        }

        Intent activityIntent = getIntent();

        final String entranceUrl = activityIntent.getStringExtra(msEntranceUrlKeyName);
        final String exitUrl = activityIntent.getStringExtra(msExitUrlKeyName);
        final String[] postDataKeys = activityIntent.getStringArrayExtra(msPostDataKeysKeyName);
        final String[] postDataValues = activityIntent.getStringArrayExtra(msPostDataValuesKeyName);
        // Joined as key=value pairs separated by '&'; keys {"a","b"} with values {"1","2"} give
        // "a=1&b=2".
        final String postData = AWebViewLauncher.buildPostData(postDataKeys, postDataValues);
        // Caching is off, so each load fetches from the network.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean bResult = false;

                // An empty exit URL turns this check off. Otherwise a link to the exit URL,
                // matched ignoring case, finishes the activity and returns true so the WebView
                // does not load it.
                if(exitUrl.length() > 0 && url.equalsIgnoreCase(exitUrl)) {
                    // The view's context is this activity, because the WebView was built with it.
                    Activity parentActivity = (Activity)view.getContext();
                    parentActivity.finish();

                    bResult = true;
                }

                return bResult;
            }

        });

        if(nCountry == COUNTRY_KR) {
            // Code 1 sends the joined pairs as a POST body, converted to bytes by EncodingUtils.
            mWebView.postUrl(entranceUrl,
                    EncodingUtils.getBytes(postData, "BASE64"));
        } else if(nCountry == COUNTRY_JP) {
            // Code 2 uses a GET with the pairs appended after '?'; with no pairs the URL ends in a
            // bare '?'.
            mWebView.loadUrl(entranceUrl + "?" + postData);
        }
    }

    @Override
    public boolean onKeyDown(int pKeyCode, KeyEvent pKeyEvent) {
        // While the WebView has history, back goes one page back and is consumed; otherwise the
        // default back handling applies, which finishes the activity.
        if(mWebView != null) {
            switch (pKeyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }

        return super.onKeyDown(pKeyCode, pKeyEvent);
    }
}
