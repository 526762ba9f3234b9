/*
 * Creates a WebView in code and loads the webFile argument into it. Setting a plain WebViewClient
 * keeps followed links inside this view instead of handing them to a browser app.
 */
package hu.selvavel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Shows the page given in the "webFile" argument.
 */
public class WebViewFragment extends SherlockFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView web = new WebView(getActivity());
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(getArguments().getString("webFile"));
		return web;
	}
}
