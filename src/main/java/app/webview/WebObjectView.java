/*
 * Builds one WebView from a position, size, URL and two optional flags, all stored through the
 * setters, and places it inside this layout. applyLayout reads those fields once, so every setter
 * must run before it. Each call to applyLayout creates and adds a new WebView. The size and
 * margins are multiplied by scalingFactor. Where the object runs past the screen size from
 * PageLoader, the right or bottom margin becomes negative by the overflow.
 */
package app.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import app.data.AppSettings;
import app.media.xml.PageLoader;

public class WebObjectView extends RelativeLayout {
    private int webObjectX;
    private int webObjectY;
    private int width;
    private int height;
    private String url;
    /**
     * Both flags are nullable Booleans, and null means "not set". An unset clickable leaves touch
     * enabled, unless auto-start is on. An unset transparency keeps the default background.
     */
    private Boolean clickable;
    private Boolean transparency;

    private Context context;
    private WebView webView;


    public WebObjectView(Context context){
        super(context);
        this.context=context;
    }


    @SuppressLint({"ClickableViewAccessibility", "SetJavaScriptEnabled"})
    public void applyLayout(float scalingFactor) {
        //SET SIZE OF WEBVIEW
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int)(width*scalingFactor),
                (int)(height*scalingFactor)
        );

        //SET POSITION OF WEB OBJECT
        float subTractX = 0;
        float subTractY = 0;

        float x = webObjectX;
        float y = webObjectY;

        // Only the overflow past the screen edge is turned into a negative right margin. For
        // example, with a screen width of 1000, x 900 and width 200, subTractX = -(900+200-1000) =
        // -100, and at scalingFactor 1.5 the margin is -150.
        if ((webObjectX+width) > (PageLoader.getScreenSize().getWidth())){
            x = webObjectX;
            subTractX=-(webObjectX+width-(PageLoader.getScreenSize().getWidth()));
        }

        // Same overflow rule on the vertical axis, giving a negative bottom margin when y+height
        // exceeds the screen height.
        if ((webObjectY+height) > (PageLoader.getScreenSize().getHeight())){
            y = webObjectY;
            subTractY=-(webObjectY+height-(PageLoader.getScreenSize().getHeight()));
        }


        // Define margins
        params.setMargins(
                (int)(x*scalingFactor),
                (int)(y*scalingFactor),
                (int)(subTractX*scalingFactor),
                (int)(subTractY*scalingFactor));

        //SET ATTRIBUTES TO WEBVIEW
        webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().supportZoom();
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.setLayoutParams(params);

        addView(webView);
        // With no URL the WebView is still added, but it stays blank.
        if (url != null) { webView.loadUrl(url); }

        // The touch listener returns true, which consumes every event before the WebView sees it.
        // This happens when clickable is explicitly false or auto-start is enabled.
        if ((clickable != null && !clickable) || AppSettings.getInstance().isAutoStart()) {
            webView.setOnTouchListener((v, event) -> true); //Disable interaction
        }

        if (transparency != null && transparency) {
            webView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void setClickable(Boolean clickable) { this.clickable = clickable; }
    public void setHeight(int height) { this.height = height; }
    public void setTransparency(Boolean transparency) { this.transparency = transparency; }
    public void setUrl(String url) { this.url = url; }
    public void setWebObjectX(int x) { this.webObjectX = x; }
    public void setWebObjectY(int y) { this.webObjectY = y;}
    public void setWidth(int width) { this.width = width; }
}
