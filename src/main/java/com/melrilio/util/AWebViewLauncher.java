/*
 * Static launcher that opens web pages either as a separate AWebViewActivity or as WebViews
 * overlaid on a parent activity at given margins and size. setParentActivity must be called first;
 * without it every call does nothing and execute returns 0. Overlay views are tracked in a static
 * list of records keyed by integer handles. closeView removes one, closeAllViews drops all of them
 * or only detaches them, and restoreAllViews rebuilds detached ones from the saved position, size
 * and URLs. Every view change is posted to the parent's UI thread.
 */
package com.melrilio.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class AWebViewLauncher {
    /**
     * Host activity for the overlays and the starter of AWebViewActivity; every public method
     * except this setter checks it for null first.
     */
    private static Activity msParentActivity;

    /**
     * The last handle handed out. It is incremented before use, so the first overlay gets 2 and 0
     * can mean no view.
     */
    private static int msNextViewHandle = 1;
    /**
     * Records for overlays created and not yet closed; a record with a null view was detached by
     * closeAllViews(true) and is waiting for restoreAllViews.
     */
    private static ArrayList<WebViewInst> msWebViewInstList = new ArrayList<WebViewInst>();

    /**
     * Keeps an overlay's view plus everything needed to recreate it: handle, margins, size, URLs
     * and the already-joined query string.
     */
    private static class WebViewInst {
        private WebView mView;

        private int mHandle;
        private int mLeft;
        private int mTop;
        private int mWidth;
        private int mHeight;
        private String mEntranceUrl;
        private String mExitUrl;
        private String mPostData;

        public WebViewInst(WebView view,
                           int handle,
                           int leftMargin,
                           int topMargin,
                           int width,
                           int height,
                           String entranceUrl,
                           String exitUrl,
                           String postData) {
            mView = view;

            mHandle = handle;
            mLeft = leftMargin;
            mTop = topMargin;
            mWidth = width;
            mHeight = height;
            mEntranceUrl = entranceUrl;
            mExitUrl = exitUrl;
            mPostData = postData;
        }

        /**
         * Detaches the view from its parent and nulls it, which marks the record as closed; a
         * second call does nothing.
         */
        public void closeView() {
            if(mView != null) {
                ((ViewManager)mView.getParent()).removeView(mView);
                mView = null;
            }
        }
    }

    public static void setParentActivity(Activity parentActivity) {
        msParentActivity = parentActivity;
    }

    /**
     * In activity mode the URLs and raw arrays go to AWebViewActivity through intent extras, and 0
     * is returned because that activity is not tracked. Otherwise a new handle is reserved and
     * returned at once, while the view itself is created on the UI thread. The margin and size
     * arguments are used only in overlay mode.
     */
    public static int execute(boolean activityMode,
                              int leftMargin,
                              int topMargin,
                              int width,
                              int height,
                              String entranceUrl,
                              String exitUrl,
                              String[] postDataKeys,
                              String[] postDataValues) {
        int viewHandle = 0;
        if(msParentActivity != null) {
            if(activityMode) {
                Intent intent = new Intent(msParentActivity, AWebViewActivity.class);

                intent.putExtra(AWebViewActivity.msEntranceUrlKeyName, entranceUrl);
                intent.putExtra(AWebViewActivity.msExitUrlKeyName, exitUrl);
                intent.putExtra(AWebViewActivity.msPostDataKeysKeyName, postDataKeys);
                intent.putExtra(AWebViewActivity.msPostDataValuesKeyName, postDataValues);

                msParentActivity.startActivity(intent);
            } else {
                final String postData = buildPostData(postDataKeys, postDataValues);

                viewHandle = nextViewHandle();
                createAndAddView(viewHandle,
                        leftMargin,
                        topMargin,
                        width,
                        height,
                        entranceUrl,
                        exitUrl,
                        postData);
            }
        }

        return viewHandle;
    }

    /**
     * Finds the record with this handle on the UI thread, removes its view and drops it from the
     * list; an unknown handle does nothing. Creation and closing are both posted to the same UI
     * thread in order, so a close requested after execute runs after the view has been added.
     */
    public static void closeView(final int viewHandle) {
        if(msParentActivity != null) {
            msParentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Breaks right after the removal, so the index shift caused by remove() is
                    // never stepped over.
                    for(int instIdx=0; instIdx<AWebViewLauncher.msWebViewInstList.size(); instIdx++) {
                        WebViewInst webViewInst = AWebViewLauncher.msWebViewInstList.get(instIdx);
                        if(webViewInst.mHandle == viewHandle) {
                            webViewInst.closeView();
                            AWebViewLauncher.msWebViewInstList.remove(instIdx);

                            break;
                        }
                    }
                }
            });
        }
    }

    public static void closeAllViews(final boolean toBeRestoredLater) {
        if(msParentActivity != null) {
            msParentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Every view is detached. When toBeRestoredLater is true the records stay so
                    // restoreAllViews can rebuild them; otherwise all of them are dropped.
                    for(int instIdx=0; instIdx<AWebViewLauncher.msWebViewInstList.size(); instIdx++) {
                        WebViewInst webViewInst = AWebViewLauncher.msWebViewInstList.get(instIdx);

                        webViewInst.closeView();
                    }

                    if(!toBeRestoredLater) {
                        AWebViewLauncher.msWebViewInstList.clear();
                    }
                }
            });
        }
    }

    public static void restoreAllViews() {
        if(msParentActivity != null) {
            msParentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Works on a copy because the list is cleared and refilled. Records whose view
                    // is still attached are kept as they are, and detached ones are recreated by
                    // createAndAddView, which appends a fresh record with the same handle.
                    ArrayList<WebViewInst> webViewInstList = new ArrayList<WebViewInst>(AWebViewLauncher.msWebViewInstList);
                    msWebViewInstList.clear();

                    for(int instIdx=0; instIdx<webViewInstList.size(); instIdx++) {
                        WebViewInst webViewInst = webViewInstList.get(instIdx);

                        if(webViewInst.mView != null) {
                            msWebViewInstList.add(webViewInst);
                        } else {
                            // This code already runs on the UI thread, so the runOnUiThread inside
                            // createAndAddView runs at once, and the new record is appended in its
                            // original order.
                            createAndAddView(webViewInst.mHandle,
                                    webViewInst.mLeft,
                                    webViewInst.mTop,
                                    webViewInst.mWidth,
                                    webViewInst.mHeight,
                                    webViewInst.mEntranceUrl,
                                    webViewInst.mExitUrl,
                                    webViewInst.mPostData);
                        }
                    }
                }
            });
        }
    }

    /**
     * Joins keys and values index by index as key=value with '&' between pairs, without
     * URL-encoding. For example, {"id","lv"} and {"7","3"} give "id=7&lv=3", and empty arrays give
     * "". The keys array sets the number of pairs.
     */
    public static String buildPostData(String[] postDataKeys, String[] postDataValues) {
        String postData = "";
        for(int idx=0; idx<postDataKeys.length; idx++) {
            if(idx > 0) {
                postData += "&";
            }

            postData += (postDataKeys[idx] + "=" + postDataValues[idx]);
        }

        return postData;
    }

    private static void createAndAddView(final int viewHandle,
                                         final int leftMargin,
                                         final int topMargin,
                                         final int width,
                                         final int height,
                                         final String entranceUrl,
                                         final String exitUrl,
                                         final String postData) {
        msParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Overlay WebView that always consumes back: it goes back in the page history when
                // it can and otherwise ignores the key, so back never reaches the parent activity
                // while this view has focus.
                WebView view = new WebView(msParentActivity) {
                    @Override
                    public boolean onKeyDown(int pKeyCode, KeyEvent pKeyEvent) {
                        boolean bResult = true;
                        switch (pKeyCode) {
                            case KeyEvent.KEYCODE_BACK:
                                if (canGoBack())
                                    goBack();
                                break;
                            default:
                                bResult = super.onKeyDown(pKeyCode, pKeyEvent);
                                break;
                        }

                        return bResult;
                    }
                };
                // The transparent background lets the parent content show through page areas that
                // have no background.
                view.setBackgroundColor(Color.TRANSPARENT);

                // Placed at the top-left corner, offset by the margins, with the given width and
                // height in pixels; addContentView puts it above the existing content.
                FrameLayout.LayoutParams layoutParams =
                        new FrameLayout.LayoutParams(
                                width,
                                height,
                                Gravity.LEFT | Gravity.TOP);
                layoutParams.leftMargin = leftMargin;
                layoutParams.topMargin = topMargin;

                msParentActivity.addContentView(view, layoutParams);

                view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                view.getSettings().setJavaScriptEnabled(true);
                view.setWebChromeClient(new WebChromeClient());
                view.setWebViewClient(new WebViewClient());

                WebSettings settings = view.getSettings();

                settings.setBuiltInZoomControls(false);
                settings.setUseWideViewPort(true);
                settings.setJavaScriptEnabled(true);
                settings.setSupportMultipleWindows(true);
                settings.setJavaScriptCanOpenWindowsAutomatically(true);
                settings.setLoadsImagesAutomatically(true);
                settings.setLightTouchEnabled(true);
                settings.setDomStorageEnabled(true);
                settings.setLoadWithOverviewMode(true);

                // A non-empty query string is appended after '?'; otherwise the entrance URL is
                // loaded unchanged.
                if(postData.length() > 0) {
                    view.loadUrl(entranceUrl + "?" + postData);
                } else {
                    view.loadUrl(entranceUrl);
                }

                // The record is added only after the view is attached, so closeView can find this
                // handle only once this runnable has run.
                WebViewInst webViewInst = new WebViewInst(view,
                        viewHandle,
                        leftMargin,
                        topMargin,
                        width,
                        height,
                        entranceUrl,
                        exitUrl,
                        postData);
                msWebViewInstList.add(webViewInst);
            }
        });
    }

    /**
     * Pre-increments the counter, so each call returns one more than the last, giving 2, 3, 4 and
     * so on.
     */
    private static int nextViewHandle() {
        msNextViewHandle++;

        return msNextViewHandle;
    }
}
