package com.welsanix.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welsanix.R;

import java.nio.charset.StandardCharsets;


/**
 * Wrapper around a WebView. Intended to load and host a web page inside of a
 * frame of the application. This allows a second screen to pop up on top of
 * the application.
 *
 */
public class WebFrameActivity extends Activity {
	// instance vars
	WebView webView;
	String sURL = null; // this is the URL of the hosted webpage.
	boolean loadingFinished = false;
	boolean redirect = false;
	String sContent = null; // text to display, if no URL is specified.

	private View progressBar; // the spinning wheel icon.

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// create the new activity (new screen that is)
	  	super.onCreate(savedInstanceState);
	  	setContentView(R.layout.web_frame_activity);

	  	progressBar = findViewById(R.id.progressBar);

	  	// extract the URL and content from the intent.
	  	Intent myIntent = getIntent(); // gets the previously created intent
	  	sURL = myIntent.getStringExtra("URL");
	  	sContent = myIntent.getStringExtra("Content");

		webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient() {
			/* handle user's actions. */
			public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
		    	// Links containing a fragment are handled in place, never loaded in this frame;
		    	// "#dismiss" only closes it.
		    	if (urlNewString.contains("#")) // a hyperlink; take that action.
		    	{ 
		    		Uri uri = Uri.parse(urlNewString);
		    		String sFrag = uri.getFragment();
		    		// getFragment() returns null for a URL that ends in "#" with nothing after it;
		    		// such a link does nothing.
		    		if("dismiss".equals(sFrag)) finish(); // close window
		    		else if("now".equals(sFrag)) {
		    			// For "#now" the frame closes and the full URL, fragment included, is
		    			// handed to an outside viewer.
		    			finish(); // close window

		    			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlNewString));
		    			startActivity(browserIntent);
		    		}
		    	}
		    	else { // display in the browser
		    		// The link opens in another app and nothing loads in this frame, so the
		    		// loading state of the page shown here stays as it is.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlNewString));
					startActivity(browserIntent);
			    }

			    // Returning true keeps the WebView from loading any link itself, so every
			    // navigation ends here or in another app.
			    return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				setLoading(true);
				loadingFinished = false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// While a redirect is pending, the finished event only clears the flag; the
				// spinner stays up and refresh stays hidden.
				if(!redirect){
					loadingFinished = true;
					setLoading(false);
				}

				if(loadingFinished && !redirect){
					// called when the page has been done loading.
				} else{
					redirect = false;
				}
			}
		});
	    // Caching is turned off so each visit fetches the page again.
	    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setJavaScriptEnabled(true);

        // The URL wins when both extras are present; with neither, the WebView stays blank.
        if (sURL != null)
        	webView.loadUrl(sURL); // load the URL's page.
        else if(sContent != null)
        	webView.loadData(Base64.encodeToString(sContent.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html ; charset=utf-8", "base64"); // show the text instead; base64, so that # and % stay text.
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.webview_back));
        menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.webview_refresh));
        menu.add(Menu.NONE, 3, Menu.NONE, getString(R.string.webview_forward));

        return true;
	}

	/**
	 * Runs each time the menu opens, so Back, Refresh and Forward only appear while they can act;
	 * the IDs match onOptionsItemSelected.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// clears and resets current options panel.
        menu.clear();
		if(webView.canGoBack())
	        menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.webview_back));
		// Refresh is offered only after a page load has finished without a redirect pending.
		if(loadingFinished)
	        menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.webview_refresh));
		if(webView.canGoForward())
	        menu.add(Menu.NONE, 3, Menu.NONE, getString(R.string.webview_forward));

    	return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
        case 1:
			webView.goBack();
			// user wants to go back in the webview.
        	break;
        case 2:
			webView.reload();
			// user wants to refresh in the webview.
        	break;
        case 3:
			webView.goForward();
			// user wants to go forward in the webview.
        	break;
        default:
        	result = false;
        }

        return result;
    }

	public boolean onKeyDown(int keyCode, KeyEvent event){
	    // Back steps through the WebView history first and closes the activity only when no
	    // history is left.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	    	webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	private void setLoading(boolean loading) {
		if (loading) {
			// The page is hidden while it loads and the spinner takes its place; the false branch
			// reverses this.
			webView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
		}
	}
}
