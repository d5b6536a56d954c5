/*
 * Shows one post page in a WebView and returns RESULT_OK to its caller when it closes itself.
 * onCreate reads the id, title and type extras and sets up the action bar. Each onResume rebuilds
 * the WebView and loads an encrypted URL made from the id and type, and onPause stops the view and
 * drops it. The static client keeps navigation inside the view, hands URLs outside the service
 * base to an ACTION_VIEW intent, and drives the progress bar of whichever host is set on it. The
 * chrome client swaps the layout for a full-screen container while a custom view is shown.
 */
package com.lanlera.connexionaxa.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanlera.connexionaxa.R;
import com.lanlera.security.EncryptionHelper;
import com.lanlera.util.AppSettings;

public class ConnexionPostView extends SherlockActivity {
	
	private static final String TAG = ConnexionPostView.class.getSimpleName();
	private long userUpToDateId;
	private ProgressBar progressPostLoading;
	private WebView webView;
	private String _ptype;
	private RelativeLayout mContentView;
	private View mCustomView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private FrameLayout mCustomViewContainer;
	private ConnexionWebChromeClient mWebChromeClient= null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		setContentView(R.layout.connexion_post_view);
		
		// A missing extra gives 0, so the page is then requested for id "0".
		userUpToDateId = getIntent().getIntExtra("UserUpToDateID", 0);
		String title = getIntent().getStringExtra("Title");		
		_ptype = getIntent().getStringExtra("pType");
		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.header_back));
		getSupportActionBar().setTitle(title);
		progressPostLoading = (ProgressBar) findViewById(R.id.prog_post_loading);		
	} 
	
	/**
	 * Runs on every resume because onPause nulls webView, so a fresh client pair and settings are
	 * attached each time.
	 */
	private void init_webview(){
		webView = (WebView)findViewById(R.id.wvPostViewWebView);
		ConnexionWebViewClient webviewclient = new ConnexionWebViewClient();		
		// Setting postView lets the client show and hide this activity's progress bar and finish
		// the activity.
		webviewclient.postView = this;
		webView.setWebViewClient(webviewclient);
		mWebChromeClient = new ConnexionWebChromeClient();
		webView.setWebChromeClient(mWebChromeClient);
		
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
	}
	
	@Override
	protected void onResume() {
    	// The WebView must be built before loading, since loadPageContent dereferences webView
    	// without a check.
    	init_webview();
    	loadPageContent();
		super.onResume();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	com.actionbarsherlock.view.MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
    	menu.findItem(R.id.menu_main).setVisible(false);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
		// The caller receives RESULT_OK, the same result the client sends when the page leaves the
		// service base.
		case R.id.menu_toggleposts:
			this.setResult(Activity.RESULT_OK);
			this.finish();
			 break;
			default:
				retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}   
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
	} 	
	
	public static void getCurrentPageContentAsHtml(String url) {

	}
	
	@Override
	protected void onPause() {
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		// Loading an empty URL and clearing the reference means the next onResume starts from a
		// new view.
		if(webView != null){
			webView.stopLoading();
			webView.loadUrl("");
			webView = null;
		}
		super.onPause();
	}	

	private void loadPageContent(){
		webView.loadUrl(EncryptionHelper.GetEncryptedUrl(String.valueOf(userUpToDateId),_ptype));
	}
	
	@Override
	public void onBackPressed() {		
		// While a full-screen custom view is up, Back closes it and restores the page instead of
		// leaving the activity.
		if (mCustomView != null)
			mWebChromeClient.onHideCustomView();
		else
			super.onBackPressed();
	}

	/**
	 * Static, so it reaches its host only through these two fields; each callback checks mainView
	 * before postView.
	 */
	public static class ConnexionWebViewClient extends WebViewClient {
		
		ConnexionMain mainView;
		ConnexionPostView postView;
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{ 
			// Returning true after loading in the same view keeps links inside the app, and
			// onPageStarted then decides what each URL does.
			view.loadUrl(url); // load url locally inside the current view 
			return true; 
		} 	
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The fixed portal page is replaced by an empty load and AppSettings.has_navigated is
			// set, and no progress bar is shown.
			if(url.contains("http://www.sample-portal.example/connexion.html")){
				view.loadUrl("");
				AppSettings.has_navigated = true;
			}
			else{
				// An address outside BASE_WEB_SERVICE_URL is not shown here; it is handed to
				// whatever app handles ACTION_VIEW.
				if(!url.contains(AppSettings.BASE_WEB_SERVICE_URL)){
					view.loadUrl("");
					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
				else{	
					if(mainView != null){
						// The main screen's bar is looked up again on each start and then raised
						// above the web content.
						mainView.ProgressLoading = (ProgressBar) mainView.findViewById(R.id.prog_loading);
				    	mainView.ProgressLoading.setVisibility(View.VISIBLE);	
				    	mainView.ProgressLoading.bringToFront();
					}						
					else if(postView != null){
						postView.progressPostLoading.setVisibility(View.VISIBLE);	
						postView.progressPostLoading.bringToFront();
					}
				}
			}			
		}
		
		@Override 
	    public void onPageFinished(WebView view, String url) {   
			// Finishing on an address outside the service base ends the post view: the main host
			// shows its idle screen and toggles posts, and this activity closes with RESULT_OK.
			if(!url.contains(AppSettings.BASE_WEB_SERVICE_URL)){
				
				if(mainView != null){
					view.loadUrl("");
					mainView.ProgressLoading.setVisibility(View.GONE);
					mainView.idle_webscreen.setVisibility(View.VISIBLE);
					mainView.toggle_posts(true);
				}	
				if(postView != null){
					postView.setResult(Activity.RESULT_OK);
					postView.finish();
				}	
			}
			else{
				// The bar is hidden only if it is currently visible.
				if(mainView != null && mainView.ProgressLoading.isShown()){
		    		mainView.ProgressLoading.setVisibility(View.GONE);
		    	}
				else if(postView != null && postView.progressPostLoading.isShown()){
					postView.progressPostLoading.setVisibility(View.GONE);
				}
			}
	    }
    }	
	
	/**
	 * Non-static so it can read and write the activity's custom-view fields and call
	 * setContentView.
	 */
	private class ConnexionWebChromeClient extends WebChromeClient {
		FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT);


		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// A second request while one view is shown is refused at once through its callback, so
			// at most one custom view exists.
			if (mCustomView != null) { 				
				callback.onCustomViewHidden(); 
				return; 
			} 
			// The page layout is hidden and replaced by a black full-screen container holding the
			// view; the view and its callback are kept for onHideCustomView and onBackPressed.
			mContentView = (RelativeLayout)findViewById(R.id.rellay_postview);
			mContentView.setVisibility(View.GONE);			
			mCustomViewContainer = new FrameLayout(ConnexionPostView.this);
			mCustomViewContainer.setLayoutParams(LayoutParameters);
			mCustomViewContainer.setBackgroundResource(android.R.color.black);			
			view.setLayoutParams(LayoutParameters);
			mCustomViewContainer.addView(view);			
			mCustomView = view;			
			mCustomViewCallback = callback;		
			mCustomViewContainer.setVisibility(View.VISIBLE); 
			setContentView(mCustomViewContainer);						
		}

		@Override
		public void onHideCustomView() {		
			// Undoes onShowCustomView in reverse order, restores the page layout and then reloads
			// the page if a WebView still exists.
			if (mCustomView == null)
				return;
			// Hide the custom view. 				
			mCustomView.setVisibility(View.GONE);
			// Remove the custom view from its container. 
			mCustomViewContainer.removeView(mCustomView); 			
			mCustomView = null; 			
			mCustomViewContainer.setVisibility(View.GONE); 			
			mCustomViewCallback.onCustomViewHidden();
			// Show the content view. 
			mContentView.setVisibility(View.VISIBLE); 
			setContentView(mContentView); 
			if(webView != null)
				loadPageContent();
		}
		
	}
}
