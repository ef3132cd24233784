/*
 * Process-wide holder of the HTTP cookie store: login puts its cookies here, and each ApiTask
 * reads the store and writes it back, so they share the session.
 */
package com.cyvavik.driveline;

import org.apache.http.client.CookieStore;

public class CookieHolder {
    private static CookieStore cookieStore;

    public CookieHolder(){}

    public static CookieStore getCookieStore() {
        return cookieStore;
    }

    public static void setCookieStore(CookieStore cookieStoreArg) {
        cookieStore = cookieStoreArg;
    }
}
