/*
 * Sends HTTP requests through one shared static async client, prefixing relative paths with a base
 * URL. get and post target SERVER with an Accept-Language header taken from the idioma string
 * resource, URL encoding off, and fixed retry and timeout settings; postTranslate posts a JSON
 * body to TRANSLATE. Each call configures the current client, issues the request, then swaps in a
 * new client, so headers and settings from one request do not carry over to the next.
 */
package me.tordatix.speakon.utils;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.entity.StringEntity;

import me.tordatix.speakon.R;

public class RestHTTP {
    static public String SERVER = "https://api.messaging.example/api/";
    static public String FILES = "https://api.messaging.example/api/";
    static public String MUIS = "https://muis.messaging.example/api/";
    static public String DISCOVER = "https://discover.messaging.example/api/";
    static public String TUTORIAL = "https://api.messaging.example/public/tutorial/";
    static public String TRANSLATE = "https://translate-dev.messaging.example/api/1";


    /**
     * Replaced after every request, so a header added to it outside these methods would only apply
     * to the next request sent.
     */
    public static AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler, Context context) {

        client.addHeader("Accept-Language", context.getString(R.string.idioma).toLowerCase());

        // With encoding off, the URL is used exactly as given, so callers pass paths and
        // parameters already encoded.
        client.setURLEncodingEnabled(false);
        // Up to 2 retries with 1000 ms between them; the connect and response timeouts are each
        // 5000 ms.
        client.setMaxRetriesAndTimeout(2, 1000);
        client.setTimeout(5000);
        client.setConnectTimeout(5000);
        client.setResponseTimeout(5000);
        client.get(getAbsoluteUrl(url), params, responseHandler);
        // Swapping in a new client drops the header just added; without it each call would add
        // another Accept-Language header to the shared client.
        client = new AsyncHttpClient();
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler, Context context) {

        client.addHeader("Accept-Language", context.getString(R.string.idioma).toLowerCase());
        client.setURLEncodingEnabled(false);
        client.setMaxRetriesAndTimeout(2, 1000);
        client.setTimeout(5000);
        client.setConnectTimeout(5000);
        client.setResponseTimeout(5000);
        client.post(getAbsoluteUrl(url), params, responseHandler);
        client = new AsyncHttpClient();
    }
    /**
     * Plain concatenation, for example "users/1" becomes SERVER followed by "users/1", with no
     * slash handling.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        return SERVER + relativeUrl;
    }

    public static void postTranslate(String url, StringEntity params, AsyncHttpResponseHandler responseHandler, Context context) {
        client.addHeader("Content-Type", "application/json");
        client.addHeader("Accept", "application/json");

        // This overload takes the context and sends the entity with an explicit application/json
        // content type.
        client.post(context,getAbsoluteUrlTranslate(url), params, "application/json", responseHandler);
        client = new AsyncHttpClient();
    }

    private static String getAbsoluteUrlTranslate(String relativeUrl) {
        return TRANSLATE + relativeUrl;
    }
}
