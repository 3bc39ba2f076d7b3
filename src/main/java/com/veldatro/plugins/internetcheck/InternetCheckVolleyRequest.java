/*
 * Probes connectivity by sending HEAD requests, one at a time, to a list of URLs built from the
 * config. A probe that fails or returns a status the config rejects calls
 * checkForInternetConnection again, which moves currentUrlIndex on to the next URL. This continues
 * until one URL answers with a valid status or the list runs out. The result, reachability plus a
 * strength based on elapsed time, goes to RGInternetConnectionUtil's static state and then to its
 * Unity callback. All of this runs inside the parseNetworkResponse and parseNetworkError
 * overrides, so the listener methods stay empty.
 */
package com.veldatro.plugins.internetcheck;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.veldatro.plugins.utilities.RGPluginsLog;

public class InternetCheckVolleyRequest implements Response.ErrorListener, Response.Listener<String> {
    private RequestQueue requestQueue;
    private RGInternetCheckConfig configData;
    private String[] urlArr;
    /**
     * Index of the next URL to try; once it equals urlArr.length the list is exhausted and failure
     * is reported.
     */
    private int currentUrlIndex;

    InternetCheckVolleyRequest(RequestQueue requestQueue, RGInternetCheckConfig configData) {
        this.requestQueue = requestQueue;
        this.configData = configData;
        updateUrlArr();
        currentUrlIndex = 0;
    }

    /**
     * Update the url array that we have to hit for check connection
     * Order will be after google, use inhouse url's
     */
    private void updateUrlArr() {
        // With the Google check on, the order is Google first, Google second, inhouse first,
        // inhouse second (indices 0 to 3); with it off, only the two inhouse URLs fill indices 0
        // and 1.
        int i = 0;
        if (!configData.isShouldAvoidGoogleCheck()) { //Initiate with 4 url
            urlArr = new String[4];
            urlArr[i++] = configData.getGoogleFirstUrlToPing();
            urlArr[i++] = configData.getGoogleSecondUrlToPing();
        } else { //initiate with only 2 url to ping
            urlArr = new String[2];
        }
        urlArr[i++] = configData.getInhouseFirstUrlToPing();
        urlArr[i++] = configData.getInhouseSecondUrlToPing();
    }

    /**
     * For Internet check we will be hitting url one by one
     */
    public void checkForInternetConnection() {
        // With four URLs, after four failed probes the index is 4, so reachability becomes false
        // and strength -1, which setReachabilityStrength maps to NONE because reachability is
        // already false.
        if (currentUrlIndex < urlArr.length) {
            RGPluginsLog.d("RGInternetConnectionUtil()->>Now hitting Url: " + urlArr[currentUrlIndex] + ", index: " + currentUrlIndex);
            // The post-increment makes the next call, from an error or an invalid status, try the
            // following URL.
            httpRequest(urlArr[currentUrlIndex++]);
        } else {
            RGPluginsLog.d("RGInternetConnectionUtil()->>Url index is greater, so not hitting url");
            RGInternetConnectionUtil.setIsInternetReachable(false);
            RGInternetConnectionUtil.setReachabilityStrength(-1);
            RGInternetConnectionUtil.callUnityCallbackFunction(configData.getGameObjectName(),
                    configData.getFunctionName(),
                    configData.isRequestForRetry);
        }
    }

    /**
     * This will hit the http request for the given url
     */
    private void httpRequest(final String url) {
        try {
            // The time is taken before queueing, so the measured time includes any wait in the
            // queue as well as the network round trip.
            final long startTime = System.currentTimeMillis();
            // An unset URL is skipped by moving straight to the next index instead of sending a
            // request.
            if (url == null || url.isEmpty()) {
                checkForInternetConnection();
                return;
            }
            StringRequest stringRequest = new StringRequest(Request.Method.HEAD, url, this, this) {
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    int status = 0;
                    try {
                        if (response != null) {
                            status = response.statusCode;
                        }
                        RGPluginsLog.d("RGInternetConnectionUtil()->>Url: " + url + ", Time: " + ((System.currentTimeMillis() - startTime) / 1000.0f) + ", StatusCode: " + status);
                        // A rejected status moves on to the next URL; any other status counts as
                        // success for the whole check.
                        if (configData.isHttpCodeInvalid(status)) {
                            checkForInternetConnection();
                        }
                        else {
                            RGInternetConnectionUtil.setIsInternetReachable(true);
                            // Long division truncates to whole seconds: 2.9 s gives 2, which is
                            // GOOD with the default good threshold of 2.
                            RGInternetConnectionUtil.setReachabilityStrength((System.currentTimeMillis() - startTime) / 1000);
                            RGInternetConnectionUtil.callUnityCallbackFunction(configData.getGameObjectName(),
                                    configData.getFunctionName(),
                                    configData.isRequestForRetry);
                        }
                        if (response == null) {
                            response = new NetworkResponse(null);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } catch (Error ex) {
                        ex.printStackTrace();
                    }
                    // A null response is replaced before delegating to StringRequest's own
                    // parsing.
                    return super.parseNetworkResponse(response != null ? response : new NetworkResponse(null));
                }

                @Override
                protected VolleyError parseNetworkError(VolleyError volleyError) {
                    try {
                        RGPluginsLog.d("RGInternetConnectionUtil()->>" + volleyError.getMessage());
                        // Any Volley error for this URL, such as a timeout, moves the check on to
                        // the next URL.
                        checkForInternetConnection();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } catch (Error ex) {
                        ex.printStackTrace();
                    }
                    return super.parseNetworkError(volleyError);
                }
            };
            // The configured timeout is converted to milliseconds; zero retries and a zero backoff
            // multiplier mean each URL gets exactly one attempt, and disabling caching keeps a
            // stored reply from standing in for a live one.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(configData.getTimeOutInSec() * 1000,
                    0,
                    0));
            stringRequest.setShouldCache(false);
            stringRequest.setShouldRetryServerErrors(false);

            try {
                // Queued requests for the same URL are cancelled first. The queue is then started
                // because RGInternetConnectionUtil stops it before each new check.
                cancelAllVolleyRequest(requestQueue, url);
                requestQueue.add(stringRequest);
                requestQueue.start();
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (Error ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onResponse(String response) {
    }

    private void cancelAllVolleyRequest(RequestQueue requestQueue, final String url) {
        if (requestQueue != null) {
            try {
                requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                    @Override
                    public boolean apply(Request<?> request) {
                        // The URL comparison ignores case and is applied to every request in the
                        // queue.
                        return request.getUrl().equalsIgnoreCase(url);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (Error ex) {
                ex.printStackTrace();
            }
        }
    }
}
