/*
 * Wraps a WebView that browses live pages rather than locally built HTML. openUrl shows the
 * progress bar and loads the address, and the client hides the bar when the page finishes. After
 * every finished page it runs loadMoreReply() in the page's script. YouTube and store links leave
 * for external apps, while all other links load in this same WebView.
 */
package app.board;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.galdarix.lib.App;

public class SimpleWebController {

    private WebView webView;
    private ProgressBar progressBar;

    private ContentListener listener;

    public SimpleWebController(WebView webView, ProgressBar progressBar, ContentListener listener)
    {
        this.webView = webView;
        this.progressBar = progressBar;
        this.listener = listener;

        setupWebView();
    }


    public WebView getWebView() {
        return webView;
    }

    public void hide()
    {
        webView.setVisibility(View.GONE);
    }

    /**
     * INVISIBLE and GONE both count as not shown; only VISIBLE returns true.
     */
    public boolean isShown()
    {
        return webView.getVisibility() == View.VISIBLE;
    }

    public void openUrl(String url)
    {
        progressBar.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }

    void setupWebView()
    {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        // From API 21 on, http resources inside https pages may load, as in older WebViews.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.getSettings().setUserAgentString(WebUtils.getUserAgent(webView.getContext()));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.INVISIBLE);
                try {
                    // Called after each page finishes, whatever page it is. Any exception thrown
                    // by the call is swallowed, so the progress update above still stands.
                    view.loadUrl("javascript:loadMoreReply()");
                }
                catch(Exception e){}
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("https://www.youtube.com") || url.startsWith("https://m.youtube.com")) {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    myIntent.setData(Uri.parse(url));

                    // NEW_TASK lets the YouTube intent start through the App instance rather than
                    // an activity.
                    App.getInstance().startActivity(myIntent);
                    return true;
                }

                if (url.startsWith("market://details"))
                {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW);
                    myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    myIntent.setData(Uri.parse(url));

                    try {
                        App.getInstance().startActivity(myIntent);
                    }
                    catch(ActivityNotFoundException e){}
                    return true;
                }

                // Other links load here instead of in an external app. Returning true means the
                // WebView's default handling is skipped.
                view.loadUrl(url);
                return true;
            }
        });
        // Progress callbacks are ignored; the bar only reacts to page start and finish.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });
    }

    public void show()
    {
        webView.setVisibility(View.VISIBLE);
    }

}
