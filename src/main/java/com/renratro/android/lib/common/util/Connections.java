/*
 * Opens a connection to a URL, either directly or through the given proxy, and casts it to
 * HttpURLConnection, so the URL needs an http or https scheme.
 */
package com.renratro.android.lib.common.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

public class Connections
{
    /**
     * A null proxy uses the system's proxy selection.
     */
    public static HttpURLConnection openConnection(final URL url, final Proxy proxy) throws IOException
    {
        return (HttpURLConnection)(proxy == null ? url.openConnection() : url.openConnection(proxy));
    }
}
