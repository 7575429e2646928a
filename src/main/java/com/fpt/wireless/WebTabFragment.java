package com.fpt.wireless;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fpt.wireless.CommonCode.TabFragment;

// A tab that shows a page of the portal's web site
public abstract class WebTabFragment extends Fragment implements TabFragment {
    private final String page;

    protected WebTabFragment(String page) {
        // A path starting with "/", added after FPTApplication.WEB_URL.
        this.page = page;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        // A WebViewClient keeps links opening in this view instead of starting the browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("http://" + FPTApplication.WEB_URL + page);
        return webView;
    }

    public void onMenuItemSelected(int item) {
        // A web page has no menu actions
    }
}
