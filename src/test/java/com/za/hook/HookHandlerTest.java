/*
 * Drives a WebView provider made by the hooked factory. loadUrl must upload an H5 event with the
 * URL, register the AndroidFunction bridge, inject a hash-change script and still pass the
 * original loadUrl on. A URL handed back through the bridge's showToast uploads another event,
 * with event_type 0.
 */
package com.za.hook;

import com.za.SdkTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HookHandlerTest extends SdkTestBase {

    @Test
    public void webViewLoadUrlUploadsH5AndHashChangesReportBack() throws Exception {
        webViewCalls.clear();
        Class<?> factoryType = Class.forName("android.webkit.WebViewFactoryProvider");
        Class<?> providerType = Class.forName("android.webkit.WebViewProvider");
        // getProvider is a private static method, so it is made accessible and invoked on null; it
        // returns whatever factory init left in place.
        Method getProvider = Class.forName("android.webkit.WebViewFactory").getDeclaredMethod("getProvider");
        getProvider.setAccessible(true);
        Object factory = getProvider.invoke(null);
        Method createWebView = null;
        // Picks createWebView by name, so its parameter types need not be spelled out; if several
        // match, the last one wins.
        for (Method m : factoryType.getMethods()) {
            if (m.getName().equals("createWebView")) {
                createWebView = m;
            }
        }
        Object provider = createWebView.invoke(factory, null, null);

        providerType.getMethod("loadUrl", String.class).invoke(provider, "http://h5.example/index.html");

        awaitEvent("url", "http://h5.example/index.html");
        Object bridge = null;
        boolean script = false;
        // Scans the recorded provider calls for the bridge object and for the injected javascript:
        // URL.
        for (Object[] call : webViewCalls) {
            Object[] args = (Object[]) call[1];
            if (call[0].equals("addJavascriptInterface")) {
                assertEquals("AndroidFunction", args[1]);
                bridge = args[0];
            } else if (call[0].equals("loadUrl") && ((String) args[0]).startsWith("javascript:")) {
                script = ((String) args[0]).contains("window.onhashchange = hashDidChanged");
            }
        }
        assertNotNull(bridge);
        assertTrue(script);
        // The last recorded call must be the page's own loadUrl, so the original load comes after
        // the bridge and the script.
        assertEquals("http://h5.example/index.html", ((Object[]) webViewCalls.get(webViewCalls.size() - 1)[1])[0]);

        ((HookHandler.JavaScriptInterface) bridge).showToast("http://h5.example/index.html#/next");
        assertEquals(0, awaitEvent("url", "http://h5.example/index.html#/next").get("event_type").getAsInt());
    }
}
