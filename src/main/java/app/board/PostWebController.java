/*
 * Renders one post as locally built HTML inside a WebView and sends every link the page tries to
 * open to an external app. loadPost first looks in Realm for a cached JSON copy by post id;
 * otherwise it asks ApiClient to fetch the post, passing this object as both success and error
 * listener. Either path ends in renderPost, which turns the ApiResponse blocks into HTML and loads
 * it. Failures reach the ContentListener through onLoadFailed. The Realm instance opened in the
 * constructor stays open until close() is called.
 */
package app.board;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.ColorInt;

import com.galdarix.lib.App;
import com.galdarix.lib.model.Article;
import com.galdarix.lib.model.Board;
import com.galdarix.lib.model.ApiResponse;
import com.galdarix.lib.model.DataItem;
import com.galdarix.lib.model.JsonCache;
import com.galdarix.sasel.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.realm.Realm;

import app.main.ApiClient;

import util.DrawableUtils;

import css.CssUtils;

import java.nio.charset.StandardCharsets;

public class PostWebController implements Response.Listener<String>, Response.ErrorListener {

    private WebView webView;
    private ProgressBar progressBar;

    private Realm realm;
    private ContentListener callback;
    private Board board;
    private Article article;
    private Handler handler;

    public PostWebController(WebView webView, ProgressBar progressBar, ContentListener callback, Board board, Article article, Handler handler)
    {
        this.webView = webView;
        this.progressBar = progressBar;
        this.callback = callback;
        this.board = board;
        this.article = article;
        this.handler = handler;

        // Opened per controller and held for its lifetime; close() must be called to release it.
        realm = Realm.getDefaultInstance();

        setupWebView();
    }


    public WebView getWebView() {
        return webView;
    }


    void renderPost(ApiResponse content) {
        // A missing response or block list is reported through onLoadFailed rather than rendered
        // as an empty page.
        if (content == null || content.datas == null) {
            callback.onLoadFailed();
            return;
        }

        StringBuffer buffer = new StringBuffer(1024 * 4);

        buffer.append("<?xml version='1.0' encoding='UTF-8' ?>");
        buffer.append("<html><head>");
        // Images start fully transparent under contentimg. Each image's onload swaps its class to
        // animate, which fades it to opacity 1 over 0.2 seconds.
        buffer.append("<style>.animate{\n" +
                "        opacity: 1;\n" +
                "        -webkit-transition: opacity 0.2s linear;\n" +
                "    }\n" +
        ".contentimg {opacity: 0}" +
        "</style>");
        buffer.append(String.format("<style>%s</style>", CssUtils.getCss(webView.getContext())));
        buffer.append("<meta http-equiv='content-type' content='text/html; charset=utf-8' />");
        // The viewport width follows the device, so the post is not laid out at desktop width.
        buffer.append("<meta name='viewport' content='width=device-width, initial-scale=1' />");
        buffer.append("</head><body>");
        buffer.append("<div class=\"content_view\">");
        buffer.append("<div class=\"post_view\">");
        buffer.append("<div class=\"post_content\">");
        buffer.append("<div class=\"post_article\">");

        for (DataItem block : content.datas) {
            // text
            if (block.type == 0) {
                String text = block.content;
                text = text.replaceAll("#", "");
                buffer.append(String.format("<p>%s</p>", htmlEncode(text)));
            }

            // 2: link, 1: image, 3: video, 4: iframe, 5: embed
            String encoded = htmlEncode(block.content);
            if (block.type == 2) {
                buffer.append("<span class=\"outlink\">");
                buffer.append(String.format("<a class=\"url\" href=\"%s\">%s</a>", encoded, encoded));
                buffer.append("</span>");
            } else if (block.type == 1) {
                buffer.append("<img class=\"contentimg\" onload=\"this.className='animate'\" style=\"max-width: 100%;\"");
                buffer.append(String.format(" src=\"%s\"/>", encoded));
            } else if (block.type == 3) {
                buffer.append("<video style='width:100%;padding-top:25px;' loop muted playsinline webkit-playsinline poster=\"null\" controls>");
                buffer.append(String.format("<source src='%s'></video>", encoded));
            } else if (block.type == 4) {
                // A percentage padding-bottom is measured against the width, so the box is about
                // 0.562 times as tall as it is wide. That gives a 16:9 frame, which the absolutely
                // positioned iframe fills.
                buffer.append("<div style=\"height:0px;padding-top:25px;padding-bottom:56.2%;position:relative;margin-bottom:35px;\">");
                buffer.append("<iframe style=\"width:100%;height:100%;position:absolute;\"");
                buffer.append(String.format(" src=\"%s\" frameborder=\"0\" allowfullscreen></iframe>", encoded));
                buffer.append("</div>");
            } else if (block.type == 5) {
                buffer.append("<embed style='max-width:100%;padding-top:25px;' src='" + encoded + "'>");
            }

        }
        buffer.append("</div></div></div>");
        // Empty placeholder for comments. appendComment in the script below replaces its innerHTML
        // with whatever HTML string it is given.
        buffer.append("<div id='comment'/>");
        buffer.append("</div>");
        buffer.append("<script type='text/javascript'>");
        buffer.append("var comments;");
        buffer.append("function appendComment(comments){");
        buffer.append("document.getElementById('comment').innerHTML = comments;");
        buffer.append("}");
        buffer.append("</script>");
        buffer.append("</body></html>");

        // The UTF-8 bytes are Base64-encoded and loaded with the "base64" encoding, so the markup
        // is passed as encoded bytes rather than URL-escaped text, and non-ASCII text keeps its
        // charset.
        webView.loadData(Base64.encodeToString(buffer.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
    }

    private static String htmlEncode(String s) {
        // Passes null through instead of encoding it, so a null URL block is formatted as the text
        // "null".
        return s == null ? null : TextUtils.htmlEncode(s);
    }

    public void hide()
    {
        webView.setVisibility(View.GONE);
    }

    public void loadPost(String boardId, String postId)
    {
        progressBar.setVisibility(View.VISIBLE);
        // A cached post is rendered on this thread without a network request; only a cache miss
        // reaches ApiClient.
        JsonCache cached = realm.where(JsonCache.class).equalTo("id", postId).findFirst();
        if (cached != null) {
            onResponse(cached.json);
        }
        else
            ApiClient.getInstance().fetchContent(boardId, postId, this, this);
    }

    public void close(){
        realm.close();
    }

    @Override
    public void onResponse(String response) {
        // Cached JSON from loadPost and fetched responses both go through this same
        // parse-and-render path.
        renderPost(ApiResponse.FromJsonString(response));
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        callback.onLoadFailed();
    }

    void setupWebView()
    {
        @ColorInt
        int backgroundColor = DrawableUtils.getAttrColor(webView.getContext(),R.attr.detailBackground);
        webView.setBackgroundColor(backgroundColor);
        // JavaScript is needed for the image fade-in onload handlers and for appendComment.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        //Always zoomed out
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        // Applies only from API 17 upward, since the check is strictly greater than JELLY_BEAN.
        // Pages loaded from file URLs may then read other file URLs and URLs from any origin.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN)
        {
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // From API 17 on, media may start playing without a user gesture.
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 on, an https page may load some http resources, as older WebViews did.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.getSettings().setUserAgentString(WebUtils.getUserAgent(webView.getContext()));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.INVISIBLE);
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
                // YouTube links leave the WebView and open through an ACTION_VIEW intent. NEW_TASK
                // is set because the start goes through the App instance rather than an activity.
                if (url.startsWith("https://www.youtube.com") || url.startsWith("https://m.youtube.com")) {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    myIntent.setData(Uri.parse(url));

                    App.getInstance().startActivity(myIntent);
                    return true;
                }

                // Store links add CATEGORY_DEFAULT. If no app can handle them, the exception is
                // ignored and nothing opens.
                if (url.startsWith("market://details"))
                {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    myIntent.setData(Uri.parse(url));

                    try {
                        App.getInstance().startActivity(myIntent);
                    }
                    catch(ActivityNotFoundException e){}
                    return true;
                }

                // Every other URL also goes to an external app. Returning true keeps the WebView
                // on the rendered post in every case.
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.setData(Uri.parse(url));

                try {
                    App.getInstance().startActivity(myIntent);
                }
                catch(ActivityNotFoundException e){}
                return true;

            }
        });
        // Installs a chrome client whose progress callback does nothing; progress is shown only
        // through onPageStarted and onPageFinished.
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
