package lv.welsalix.pasazieruvilciens.custom;

import android.content.Context;
import android.webkit.CookieManager;

/**
 * Keeps the WebView's cookies: they are accepted, and flush writes them to storage so a later
 * WebView still has them.
 */
public class CookieHandler {

    private final CookieManager cookieManager;

    public CookieHandler(Context context) {
        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
    }

    public void flush() {
        cookieManager.flush();
    }
}
