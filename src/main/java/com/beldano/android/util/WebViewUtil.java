package com.beldano.android.util;

import android.webkit.WebView;

/**
 * Runs script in a WebView's page.
 */
public class WebViewUtil {

	/**
	 * Runs a script in the form made by {@link JsEncoder#encodeScript} in the current page.
	 */
	public static void evaluate(WebView webView, String encodedScript) {
		webView.loadUrl(encodedScript);
	}

	public static void executeJavaScript(WebView webView, String script) {
		evaluate(webView, JsEncoder.encodeScript(script));
	}

	public static class JsEncoder {

		/**
		 * The script as a javascript: URL; '%' is escaped because the URL is percent-decoded.
		 */
		public static String encodeScript(String script) {
			return "javascript:" + script.replace("%", "%25");
		}

		/**
		 * The text as the content of a single-quoted script string.
		 */
		public static String encodeArg(String text) {
			return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
		}
	}
}
