package app.main;

import android.content.Context;

import com.galdarix.lib.App;

import d.n_2;
import d.o_2;

import e.k_2;
import e.m_2;

public class ApiClient {

    private static ApiClient instance;
    private static Context appContext;
    private o_2 requestQueue;

    final String configBaseUrl = "http://203.0.113.10:6201/config/";
    final String contentsBaseUrl = "http://203.0.113.10:6201/contents/";

    private ApiClient(Context context) {
        appContext = context;
        requestQueue = getRequestQueue();
    }

    public static synchronized ApiClient getInstance() {
        if(instance == null) {
            instance = new ApiClient(App.getInstance().getApplicationContext());
        }
        return instance;
    }

    /**
     * api를 요청하는 큐에 request를 추가한다.
     */
    public <T> void addToQueue(n_2<T> req) {
        getRequestQueue().a(req);
    }

    public void fetchApi(d.p_2.b_2<String> listener, d.p_2.a_2 errorListener) {
        String apiUrl = contentsBaseUrl + "api/2";
        addToQueue(new k_2(0, apiUrl, listener, errorListener));
    }

    public void search(String api, String query,
                             d.p_2.b_2<String> listener, d.p_2.a_2 errorListener) {

        String searchUrl = contentsBaseUrl + "search/" + api + "/" + query;
        addToQueue(new k_2(0, searchUrl, listener, errorListener));
    }

    public void fetchContent(String tableId, String contentId,
                                   d.p_2.b_2<String> listener, d.p_2.a_2 errorListener) {

        String contentsUrl = contentsBaseUrl + "saselex2" + "/" + tableId + "/" + contentId;
        addToQueue(new k_2(0, contentsUrl, listener, errorListener));
    }

    public void fetchSaselContent(String tableId, long contentId,
                             d.p_2.b_2<String> listener, d.p_2.a_2 errorListener) {

        String contentsUrl = contentsBaseUrl + "sasel" + "/" + tableId + "/" + contentId;
        addToQueue(new k_2(0, contentsUrl, listener, errorListener));
    }

    public void fetchInfo(d.p_2.b_2<String> listener, d.p_2.a_2 errorListener) {
        String infoUrl = configBaseUrl + "info/sasel" + "/" + 35;
        addToQueue(new k_2(0, infoUrl, listener, errorListener));
    }

    public o_2 getRequestQueue() {
        if(requestQueue == null) {
            requestQueue = m_2.a(appContext.getApplicationContext());
        }
        return requestQueue;
    }
}
