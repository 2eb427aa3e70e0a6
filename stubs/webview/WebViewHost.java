/*
 * Stand-in for the WebView provider, the Chromium WebView host that is absent under Robolectric.
 * install() sets it as WebViewFactory's provider. It serves only
 * FileChooserParams.parseResult: a RESULT_OK intent's data becomes a one-Uri array, anything else
 * null. Every other call answers null.
 */
package webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

public final class WebViewHost {
    public static void install() throws ReflectiveOperationException {
        Object provider = Proxy.newProxyInstance(WebViewFactoryProvider.class.getClassLoader(),
                new Class<?>[]{WebViewFactoryProvider.class, WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getStatics":
                            return proxy;
                        case "parseFileChooserResult":
                            return parseFileChooserResult((int) args[0], (Intent) args[1]);
                        default:
                            return null;
                    }
                });
        Field field = WebViewFactory.class.getDeclaredField("sProviderInstance");
        field.setAccessible(true);
        field.set(null, provider);
    }

    private static Uri[] parseFileChooserResult(int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK || intent == null || intent.getData() == null) {
            return null;
        }
        return new Uri[]{intent.getData()};
    }
}
