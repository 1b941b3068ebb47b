/*
 * Wraps another WebChromeClient, forwarding progress updates to it. File-chooser requests from
 * newer WebView versions are adapted to the single-Uri openFileChooser form, which by default
 * answers with no file.
 */
package com.android.clues.ui.activity;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * 网页中的文件选择：新版WebView调用onShowFileChooser，这里转给openFileChooser；
 * 页面进度交给包装的client
 */
public class UpLoadWebChromeClient extends WebChromeClient {

	private final WebChromeClient client;

	public UpLoadWebChromeClient(WebChromeClient client) {
		this.client = client;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		client.onProgressChanged(view, newProgress);
	}

	@Override
	public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
			FileChooserParams fileChooserParams) {
		// The adapter wraps one Uri in a one-element array and passes null through unchanged, so a
		// cancelled choice yields null rather than an empty array.
		openFileChooser(new ValueCallback<Uri>() {

			@Override
			public void onReceiveValue(Uri value) {
				filePathCallback.onReceiveValue(value == null ? null : new Uri[] { value });
			}
		}, TextUtils.join(",", fileChooserParams.getAcceptTypes()),
				fileChooserParams.isCaptureEnabled() ? "*" : "");
		// Returning true claims the request, so the callback must be answered; openFileChooser
		// always does so.
		return true;
	}

	/** 没有选择界面时，告诉网页没有文件 */
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		uploadMsg.onReceiveValue(null);
	}
}
