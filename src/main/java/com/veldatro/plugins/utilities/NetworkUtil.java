/*
 * Sends GET requests and only logs each text answer or error. A single Volley queue is made on the
 * first call and serves every later call.
 */
package com.veldatro.plugins.utilities;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class NetworkUtil {
    private static RequestQueue requestQueue;

    /**
     * Sends a GET to the url on Volley's own threads. The answer is only logged.
     */
    public static synchronized void sendGetRequestToURL(final String url, Context context) {
        // The queue is built from the application context rather than the caller's, so the static
        // field keeps no reference to the passed context. The method's lock stops two concurrent
        // first calls from building two queues.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        requestQueue.add(new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                RGPluginsLog.d("NetworkUtil()->>Url: " + url + ", Response: " + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                RGPluginsLog.d("NetworkUtil()->>Url: " + url + ", Error: " + error);
            }
        }));
    }
}
