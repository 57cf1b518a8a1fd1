/*
 * Provides a connectivity check and a plain HTTP or HTTPS GET that hands back an already connected
 * connection or its input stream. Both openStream overloads go through openConnection, and the
 * caller owns and must close what is returned.
 */
package com.lordavia.djmixer.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no active network, which yields false.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public static InputStream openStream(String urlStr) throws IOException {
        return openStream(urlStr, null);
    }

    public static InputStream openStream(String urlStr, Map<String, String> headers) throws IOException {
        return openConnection(urlStr, headers).getInputStream();
    }

    /**
     * Headers are applied before connect(), since request properties cannot change after
     * connecting. The read timeout is 10000 ms and the connect timeout is 30000 ms. The https
     * branch only changes the cast; the returned type is the same either way.
     */
    public static HttpURLConnection openConnection(String urlStr, Map<String, String> headers) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection connection = null;
        if (url.getProtocol().equals("https")) {
            connection = (HttpsURLConnection) url.openConnection();
        } else {
            connection = (HttpURLConnection) url.openConnection();
        }
        if(headers!=null){
            for (String key : headers.keySet()) {
                connection.setRequestProperty(key,headers.get(key));
            }
        }
        connection.setReadTimeout(10000);
        connection.setConnectTimeout(30000);
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.connect();
        return connection;
    }
}
