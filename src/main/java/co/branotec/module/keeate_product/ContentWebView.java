/*
 * Extends WebView so that links meant for other apps leave through Intents instead of loading in
 * place. initWebView, run from the constructor, installs a download listener and a URL-routing
 * client. The download listener hands PDFs to an external viewer and then leaves the page. The
 * client routes mailto, web, dial and tel URLs. The hosting Context must be an Activity, because
 * finishing and the call-permission request both cast to it.
 */
package co.branotec.module.keeate_product;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class ContentWebView extends WebView {

	private String pendingCallNumber;

	public ContentWebView(Context context, AttributeSet set) {
		super(context, set);
		initWebView();
	}

	private void onCallPermissionGranted() {
	}

	/**
	 * The permission result arrives in the hosting Activity's onRequestPermissionsResult with
	 * request code 9001, not in this view.
	 */
	private void requestCallPermission() {
		if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions((Activity)getContext(),
					new String[] { Manifest.permission.CALL_PHONE },
					9001);
		} else {
			onCallPermissionGranted();
		}
	}

	private void initWebView() {

		// Other MIME types are ignored here. After the viewer starts, the view goes back one
		// history entry, or finishes the Activity when there is no history.
		setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

				if ("application/pdf".equals(mimetype)) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					getContext().startActivity(intent);

					if (canGoBack()) {
						goBack();
					} else {
						((Activity) getContext()).finish();
					}
				}
			}
		});

		WebViewClient webViewClient = new WebViewClient() {
			@Override
			public void onPageFinished(WebView webView, String url) {
				super.onPageFinished(webView, url);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// the default handling cancels the load on certificate errors
				super.onReceivedSslError(view, handler, error);
			}

			// Returning true stops the WebView from loading the URL. Every mailto, dial, tel and
			// http(s) URL is consumed. Among web links, only line.me addresses and URLs ending in
			// the listed document extensions open anything, and a trailing query such as
			// file.pdf?x=1 fails that test.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("mailto:")) {
					Intent mailIntent = new Intent(Intent.ACTION_VIEW);
					mailIntent.setData(Uri.parse(url));
					getContext().startActivity(mailIntent);
					return true;
				} else if (url.startsWith("http://") || url.startsWith("https://")) {

					Intent intent = null;
					if (url.contains("line.me")) {
						intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));

					} else if (url.endsWith(".pdf") || url.endsWith(".xls") || url.endsWith(".xlsx") ||
							url.endsWith(".doc") || url.endsWith(".docx") || url.endsWith(".ppt") ||
							url.endsWith(".pptx")) {

						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					}

					if (intent != null) {
						getContext().startActivity(intent);
					}

					return true;
				} else if (url.startsWith("dial:")) {
					try {
						url = url.replace("dial://", "tel:").replace("dial:", "tel:");
						url = url.replace("#", "%23");
						Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						getContext().startActivity(dialIntent);
					} catch (Exception e) {
					}

					return true;
				} else if (url.startsWith("tel:")) {

					pendingCallNumber = url;
					requestCallPermission();
					return true;
				}
				return false;
			}
		};

		setBackgroundColor(Color.TRANSPARENT);
		setWebViewClient(webViewClient);
	}
}
