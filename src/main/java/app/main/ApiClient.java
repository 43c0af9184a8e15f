/*
 * Builds GET requests for the app's content and config server and queues them on one Volley
 * request queue held by a lazily created singleton. Each fetch method joins a base URL with path
 * segments into a StringRequest, and the caller's listener or error listener receives the response
 * body or the failure. getInstance must first run after the App instance exists, because the
 * client takes its application context to create the queue.
 */
package app.main;

import android.content.Context;
import android.net.Uri;

import com.galdarix.lib.App;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class ApiClient {

    private static ApiClient instance;
    /**
     * Static and set by the constructor, so getRequestQueue can build the queue from the
     * application context.
     */
    private static Context appContext;
    private RequestQueue requestQueue;

    // The "sasel.server" system property points the app at another server.
    final String serverUrl = System.getProperty("sasel.server", "http://203.0.113.10:6201/");
    /**
     * Both base URLs are derived from serverUrl when the client is built, so serverUrl must end
     * with "/"; otherwise "config/" would be glued onto the last path segment.
     */
    final String configBaseUrl = serverUrl + "config/";
    final String contentsBaseUrl = serverUrl + "contents/";

    private ApiClient(Context context) {
        appContext = context;
        requestQueue = getRequestQueue();
    }

    /**
     * Synchronized so two threads cannot each build a client and a separate request queue.
     */
    public static synchronized ApiClient getInstance() {
        if(instance == null) {
            instance = new ApiClient(App.getInstance().getApplicationContext());
        }
        return instance;
    }

    /**
     * api를 요청하는 큐에 request를 추가한다.
     */
    public <T> void addToQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public void fetchApi(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String apiUrl = contentsBaseUrl + "api/2";
        addToQueue(new StringRequest(Request.Method.GET, apiUrl, listener, errorListener));
    }

    public void search(String api, String query,
                             Response.Listener<String> listener, Response.ErrorListener errorListener) {

        // Only the query is percent-encoded, so "a b" becomes "a%20b", while api is inserted raw
        // and must already be a single path-safe segment.
        String searchUrl = contentsBaseUrl + "search/" + api + "/" + Uri.encode(query);
        addToQueue(new StringRequest(Request.Method.GET, searchUrl, listener, errorListener));
    }

    public void fetchContent(String tableId, String contentId,
                                   Response.Listener<String> listener, Response.ErrorListener errorListener) {

        // This route uses the "saselex2" segment and a String id, while fetchSaselContent uses
        // "sasel" and a numeric id.
        String contentsUrl = contentsBaseUrl + "saselex2" + "/" + tableId + "/" + contentId;
        addToQueue(new StringRequest(Request.Method.GET, contentsUrl, listener, errorListener));
    }

    public void fetchSaselContent(String tableId, long contentId,
                             Response.Listener<String> listener, Response.ErrorListener errorListener) {

        String contentsUrl = contentsBaseUrl + "sasel" + "/" + tableId + "/" + contentId;
        addToQueue(new StringRequest(Request.Method.GET, contentsUrl, listener, errorListener));
    }

    public void fetchInfo(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String infoUrl = configBaseUrl + "info/sasel" + "/" + 35;
        addToQueue(new StringRequest(Request.Method.GET, infoUrl, listener, errorListener));
    }

    /**
     * The constructor calls this, so the queue already exists after construction and later calls
     * return the same queue.
     */
    public RequestQueue getRequestQueue() {
        if(requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return requestQueue;
    }
}
