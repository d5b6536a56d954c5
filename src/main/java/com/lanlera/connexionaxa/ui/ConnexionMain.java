/*
 * Runs the main post-list screen. On start it sets the language and settings. A user who fails the
 * login check is sent to the login screen; otherwise the account status is checked in the
 * background before posts load. A pull-to-refresh background task fetches posts into the shared
 * Data singleton's main lists, and a list adapter displays them. Typing a filter copies matching
 * entries into parallel search lists and swaps in a new adapter. Picking a post opens it in an
 * embedded WebView next to a sliding post panel on larger screens, or in a separate post activity
 * otherwise. Activity-level flags carry this state across lifecycle callbacks.
 */
package com.lanlera.connexionaxa.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gcm.GCMRegistrar;
import com.lanlera.connexionaxa.R;
import com.lanlera.connexionaxa.data.ConnDataAdapter;
import com.lanlera.connexionaxa.data.Data;
import com.lanlera.connexionaxa.data.UpToDate;
import com.lanlera.connexionaxa.gcm.ServerUtilities;
import com.lanlera.logging.ConnLogger;
import com.lanlera.security.EncryptionHelper;
import com.lanlera.util.ActivityStarter;
import com.lanlera.util.AppSettings;
import com.lanlera.util.ConnexionHelper;
import com.lanlera.util.Constants;
import com.lanlera.util.PullToRefreshListView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

public class ConnexionMain extends SherlockListActivity implements AdapterView.OnItemClickListener {
	
	private static final String TAG = ConnexionMain.class.getSimpleName();
	/**
	 * Static flag shared by every instance. It is set when a fetch starts or a post is being
	 * opened. onListItemClick ignores taps while it is true. It is cleared by
	 * GetDataTask.onPostExecute, openPostInEmbeddedView and the post-view activity result.
	 */
	public static boolean is_loading = false;

    /**
     * Replaced each time the list switches between the main and search lists, and set to null when
     * the login screen opens.
     */
    public ConnDataAdapter MainAdapter;
    public RelativeLayout idle_webscreen;
    private ProgressDialog progressDialog;
    public ProgressBar ProgressLoading;
    private EditText txtMainSearch;
    private LinearLayout linlayPosts;
    private WebView ConnexionwebView;
    /**
     * Kept so the client can be handed a back reference to this activity before it is attached to
     * the WebView.
     */
    private ConnexionPostView.ConnexionWebViewClient webViewClient;

    /**
     * True while the text filter is active. Post lookups then read the search lists instead of the
     * main lists.
     */
    private boolean is_searchmode = false;
    /**
     * When true, the next GetDataTask shows the loading dialog. A successful fetch clears it
     * again.
     */
    private boolean is_reload = false;

    /**
     * Set by onPause when the activity really leaves the screen. onResume then reopens the panel
     * and refetches, because onPause cleared all data.
     */
    private boolean is_paused = false;
    /**
     * Tracks whether the post panel is slid in, so toggle_posts can skip repeating an animation
     * for the state already shown.
     */
    private boolean is_slided_in = false;
    /**
     * True while a post is shown in the embedded WebView. Back, the post toggle and rotation
     * handling all check it.
     */
    private boolean is_opened_embedded = false;
    /**
     * Set before the login activity starts so that onPause does not mark the screen as paused;
     * onActivityResult loads the data instead.
     */
    private boolean is_opening_login = false;
    /**
     * Set just before the post activity starts so that the following onPause keeps the loaded data
     * and the WebView.
     */
    private boolean is_postview_opened = false;



    /**
     * Holds the first menu passed to onCreateOptionsMenu so setMenuLoginStatus can retitle the
     * login item later.
     */
    private Menu ConnexionMenu;
    /**
     * Only the server-registration task is tracked here. It clears itself on completion, and
     * onDestroy cancels it if it is still running.
     */
    private AsyncTask<Void, Void, Void> mRegisterTask;
	private ConnexionWebChromeClient mWebChromeClient = null;
    /**
     * URL of the last post opened through openSelectedPost. It is reloaded after a full-screen
     * custom view is hidden.
     */
    private String latest_url = "";
	
    /**
     * State for the full-screen custom view. mContentView is the normal layout, hidden while the
     * custom view container is the content view.
     */
    private View mCustomView;
    private FrameLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private RelativeLayout mContentView;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        this.setContentView(R.layout.main);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.header_back));         
        // PrepInit decides between the login screen and the account status check; the list is only
        // loaded later, through init.
        PrepInit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if(KeyEvent.KEYCODE_BACK == keyCode) {
            // Back first closes any full-screen web custom view. Then, if a post is embedded, the
            // panel slides back and the key is consumed (result stays true) instead of leaving the
            // activity.
            if (mCustomViewContainer != null)
                mWebChromeClient.onHideCustomView();
            if(is_opened_embedded == true)
            { 
                toggle_posts(true);
            } else {
                result = super.onKeyDown(keyCode, event);
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	// Rebuilds the menu and, unless a post is embedded, the main layout before the superclass
    	// handles the change.
    	orientation_changed_init();
    	super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onResume() {
    	ConnLogger.W("onResume", ConnLogger.INFO);

        // After a real pause, onPause has emptied every list, so the panel is reopened and
        // update_ui starts a fresh fetch.
        if(is_paused == true)
        {
            toggle_posts(true);
            is_paused = false;
            update_ui();
        }

    	super.onResume();
    }
    
    @Override
    protected void onPause() {        
        // A pause caused by opening the post activity consumes the flag and clears nothing, so the
        // list is intact on return.
        if (is_postview_opened == true) {
            is_postview_opened = false;
        } else {
            this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            ConnLogger.W("onPause", ConnLogger.INFO);

            // Empties all four shared lists, resets the search status, and destroys and drops the
            // WebView.
            Data.getInstance().getMainData().clear();
            Data.getInstance().getMainList().clear();
            Data.getInstance().getSearchData().clear();
            Data.getInstance().getSearchList().clear();
            Data.getInstance().SetSearchStatus(false);
            if (ConnexionwebView != null) {
                ConnexionwebView.stopLoading();
                ConnexionwebView.clearView();
                ConnexionwebView.clearCache(true);
                ConnexionwebView.clearHistory();
                ConnexionwebView.destroy();
                ConnexionwebView = null;
            }

            // While the login screen is opening, is_paused stays false so onResume does not start
            // a second load alongside the one onActivityResult triggers.
            if (is_opening_login == false)
                is_paused = true;
        }
    	  super.onPause();
    }

    @Override
    protected void onDestroy() {
    	if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
        }
    	super.onDestroy();
    }
      
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	ConnLogger.W("ConnexionMain.OnActivityResult : result received", ConnLogger.INFO);
        // Two request codes are handled: the login screen and the post view.
        if(requestCode == Constants.REQUESTCODE_LOGIN)
        {
        	is_opening_login = false;
        	// Login request code
        	if(resultCode == RESULT_OK)
        	{
        		ConnLogger.W("ConnexionMain.OnActivityResult.RequestCodeLogin : RESULT OK", ConnLogger.INFO);

                // On RESULT_OK the login activity is expected to return a "username" extra; it
                // becomes the current user and is persisted with the login flags.
                String u_name = data.getExtras().getString("username");
                AppSettings.USERNAME = u_name;
        		
        		AppSettings.isAlreadyInstalled = true;
        		AppSettings.is_loggedin = true;
        		
        		ConnexionHelper.saveSettings(getApplicationContext());
        		
        		setMenuLoginStatus();
        		
        		// init loads the list now that the user is logged in.
        		init();
        	}
        	// A cancelled login clears the user and finishes this activity, so the app cannot be
        	// used without logging in.
        	if(resultCode == RESULT_CANCELED)
        	{
        		ConnLogger.W("ConnexionMain.OnActivityResult : Result Cancelled", ConnLogger.INFO);
        		AppSettings.is_loggedin = false;
        		setMenuLoginStatus();
        		AppSettings.USERNAME = "";
        		ConnexionHelper.saveSettings(getApplicationContext());
                finish();
        	}
        }
        else if(requestCode == Constants.REQUESTCODE_POSTVIEW)
        {
            // Returning from a post marks it read through the adapter and restores the app title.
            // If the post was embedded, the normal layout is rebuilt.
            ConnexionHelper.MarkAsRead(MainAdapter);
            getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
            if(is_opened_embedded)
            {
                is_opened_embedded = false;
                orientation_changed_init();
            }

            // Allows list taps again; onListItemClick set this flag when the post was opened.
            is_loading = false;

            if(resultCode == RESULT_OK)
            {
                toggle_posts(true);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Id 1 is the loading dialog used by GetDataTask. Because it is dismissed with
            // removeDialog, it is rebuilt on each showDialog(1).
            case 1:
            {
	            progressDialog = new ProgressDialog(this, 0);
	            progressDialog.setCancelable(false);
	            progressDialog.setTitle(getResources().getText(R.string.msgLoading));
	            progressDialog.setMessage(getResources().getText(R.string.msgLoading));
	            dialog = progressDialog;
	        }
            break;
        }
        return dialog;
    }
    
    /**
     * Order matters here. The filter field is wired first and settings are reloaded. is_reload
     * makes the first fetch show the dialog. The refresh listener must be attached before
     * onRefresh triggers GetDataTask. The task's onPostExecute runs on the UI thread only after
     * this method returns, so the adapter set below exists by the time titles are appended.
     */
    private void init()
    {
    	init_search();

    	idle_webscreen = (RelativeLayout)findViewById(R.id.idle_webscreen);
    	
        if (idle_webscreen != null) {
        	idle_webscreen.setVisibility(View.VISIBLE);
        	idle_webscreen.bringToFront();
        }

        ConnLogger.W("Loading Settings", ConnLogger.INFO);
        ConnexionHelper.loadSettings(getApplicationContext());

        is_reload = true;
        // Push registration is only attempted for a logged-in user.
        if(AppSettings.is_loggedin)
            GCM_init();
        
        ((PullToRefreshListView)getListView()).setOnRefreshListener(refreshlistener);
        ((PullToRefreshListView)getListView()).prepareForRefresh();
        ((PullToRefreshListView)getListView()).onRefresh();
        
        // The adapter is built over the same main list that GetDataTask.onPostExecute appends
        // titles to.
        MainAdapter = new ConnDataAdapter(this, android.R.layout.simple_list_item_1, Data.getInstance().getMainList());
        
        setListAdapter(MainAdapter);

        // Starts with the post panel slid in.
        toggle_posts(true);
    }
    
    private void PrepInit()
    { 	
    	// Only Turkish and English are kept; any other language falls back to English, for example
    	// "de" becomes "en".
    	String lang = Locale.getDefault().getLanguage();
    	if( !(lang.equals("tr")) && !(lang.equals("en")) )
            lang = "en";
    
    	AppSettings.APP_VERSION = ConnexionHelper.getAppVersion(getApplicationContext());
    	AppSettings.LANGUAGE = lang;
    	AppSettings.DEVICENAME = ConnexionHelper.getDeviceName();
    	// Stored settings are loaded before the login check reads them.
    	ConnexionHelper.loadSettings(getApplicationContext());
    	
    	// Without a valid login, preferences are wiped and the login screen opens. Otherwise
    	// CheckUserExpiredTask decides between init and logging off.
    	if(!ConnexionHelper.checkUserLoggedIn(getApplicationContext()))
        {
            AppSettings.is_loggedin = false;
    		ConnexionHelper.clearPreferences(getApplicationContext());
            ConnexionHelper.saveSettings(getApplicationContext());            
            init_connexion_login();
        }
        else
        {
    		//Check user data up to date
    		CheckUserExpiredTask checktask = new CheckUserExpiredTask();
            checktask.execute();
        }
    }
    
    /**
     * Clears the logged-in user, persists that, and reopens the login screen; used for every
     * failed account status check.
     */
    public void init_user_logoff()
    {
    	AppSettings.is_loggedin = false;
        AppSettings.USERNAME = "";
        
    	ConnexionHelper.saveSettings(getApplicationContext());  
        
        init_connexion_login();
    }

    @SuppressLint("NewApi")
    private void orientation_changed_init()
    {
        // Redraws the options menu so the visibility of the post-toggle item is recomputed for the
        // new configuration.
        invalidateOptionsMenu();

        // While a post is embedded the layout is left alone, so the WebView survives. Otherwise
        // setContentView creates new views, so the idle screen, search field, refresh listener and
        // existing adapter must all be bound again; no refetch happens.
        if(!is_opened_embedded)
        {
            this.setContentView(R.layout.main);
            idle_webscreen = (RelativeLayout)findViewById(R.id.idle_webscreen);
            if (idle_webscreen != null) {
                idle_webscreen.setVisibility(View.VISIBLE);
                idle_webscreen.bringToFront();
            }
            init_search();
            ((PullToRefreshListView)getListView()).setOnRefreshListener(refreshlistener);
            setListAdapter(MainAdapter);
            toggle_posts(true);
        }
    }
    
    private void GCM_init()
    {
    	// An empty registration id means the device is not yet registered with GCM.
    	final String regId = GCMRegistrar.getRegistrationId(this);

    	ConnLogger.W(TAG + ".GCM_init() registration id : " + regId, ConnLogger.INFO);

    	if(!regId.equals(""))
    	{
    		// For any non-empty id, this one-off task sends the id to the server regardless of the
    		// isRegisteredOnServer check below.
    		AsyncTask<Void, Void, Void> register_on_server = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                	ServerUtilities.register(ConnexionMain.this, regId);
                    return null;
                }
            }; 
            register_on_server.execute();
    	}
    	
    	if (regId.equals("")) {
            // Requests a new registration with the app's sender id.
            GCMRegistrar.register(this, AppSettings.SENDER_ID);
        } else {
            if (GCMRegistrar.isRegisteredOnServer(this)) {
                
            } else {
                final Context main = this;
                // Retried only when GCM does not record the device as registered on the server; a
                // failed server registration also unregisters the device from GCM.
                mRegisterTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        boolean registered = ServerUtilities.register(main, regId);

                        if (!registered) {
                            GCMRegistrar.unregister(main);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        mRegisterTask = null;
                    }

                };
                mRegisterTask.execute();
            }
        }
    }

    /**
     * Binds the WebView from the current layout, so it must be called after the layout containing
     * MainPostView is set. Wide viewport with overview mode fits the page to the view width;
     * JavaScript and plugins are enabled, and the chrome client handles full-screen custom views.
     */
    private void init_webview() {

    	ConnexionwebView = (WebView) findViewById(R.id.MainPostView);		
        webViewClient = new ConnexionPostView.ConnexionWebViewClient();
        // Gives the shared WebView client a back reference to this activity.
        webViewClient.mainView = this;
        ConnexionwebView.setWebViewClient(webViewClient);

		mWebChromeClient = new ConnexionWebChromeClient();
		ConnexionwebView.setWebChromeClient(mWebChromeClient);

        ConnexionwebView.getSettings().setLoadWithOverviewMode(true);
        ConnexionwebView.getSettings().setUseWideViewPort(true);
        ConnexionwebView.getSettings().setBuiltInZoomControls(true);
        ConnexionwebView.getSettings().setJavaScriptEnabled(true);
        ConnexionwebView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    
    private void init_connexion_login()
    {
        try {
        	// Set first, so the onPause caused by starting the login activity neither marks the
        	// screen paused nor is undone.
        	is_opening_login = true;
        	// The adapter is emptied and dropped together with the main data, so no stale posts
        	// remain behind the login screen.
        	if(MainAdapter != null)
            {
        		MainAdapter.clear();
            	MainAdapter.notifyDataSetChanged();
        		MainAdapter = null;
            }
        	Data.getInstance().getMainData().clear();

        	ActivityStarter.StartLoginActivity(this, true);
        }catch(Exception ex) {
        	ConnLogger.W("Error occured while trying to open login screen", ConnLogger.ERROR);
        }
    }
    
    /**
     * Every pull gesture or programmatic onRefresh starts a new GetDataTask on the list.
     */
    private PullToRefreshListView.OnRefreshListener refreshlistener = new PullToRefreshListView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            new GetDataTask().execute((PullToRefreshListView) getListView());          
        }
    };
    
    /**
     * Result contract: null means the fetch returned nothing or was interrupted, and onPostExecute
     * treats that as bad credentials. A single element may be an error marker. Otherwise the array
     * holds post titles in the same order as the post data stored in Data.
     */
    private class GetDataTask extends AsyncTask<PullToRefreshListView, Void, String[]> { 
    	
    	String[] dataArr;
    	
		@Override
		protected void onPreExecute() {
			
			// The blocking dialog appears only for reloads from init or update_ui, not for a plain
			// pull gesture.
			if(is_reload)
        		showDialog(1);
				
		}
		
    	@Override
        protected String[] doInBackground(PullToRefreshListView... params) {
			
            try {            	
            	is_loading = true;
            	ArrayList<UpToDate> tempdata = ConnexionHelper.getPosts(ConnexionMain.this);

                        if(tempdata == null)
                            return null;

                        dataArr = new String[tempdata.size()];

                        // One entry carrying the error flag is reduced to its error text as the
                        // sole array element.
                        if (tempdata.size() == 1 && tempdata.get(0).is_there_any_errors == true) {
                            dataArr[0] = tempdata.get(0).error_text;
                            return dataArr;
                        } else {
                            // The titles are copied and the main list is cleared before
                            // onPostExecute appends the new titles, so a fetch replaces rather
                            // than extends the shown list.
                            if(!is_reload)
                            {
                                for (int i = 0; i < tempdata.size(); i++)
                                {
                                    dataArr[i] = tempdata.get(i).title;
                                    Data.getInstance().getMainList().clear();
                                }
                            }
                            else
                            {
                                for(int i = 0; i < tempdata.size(); i++)
                                {
                                    dataArr[i] = tempdata.get(i).title;
                                }

                                Data.getInstance().getMainList().clear();
                                is_reload = false;
                            }
                            // Stores the fetched posts. Title i in the array matches post i here,
                            // which search filtering and openSelectedPost rely on.
                            Data.getInstance().setMainData(tempdata);
                            // Outside the filter, the search status is reset so lookups use the
                            // main data.
                            if(!is_searchmode)
                                Data.getInstance().SetSearchStatus(false);
                            // Waits half a second before handing the result back.
                            Thread.sleep(500);
                        }

			} catch (InterruptedException e) {
				e.printStackTrace();
				 ConnLogger.W("interruptedexception error  : "  + e.getMessage(), ConnLogger.ERROR);
				 return null;
			}
			
            return dataArr;
        }

        @Override
        protected void onPostExecute(String[] result) {
		
            if(result != null)
            {
            	// A single element is checked against three error markers, each shown as a toast
            	// that ends the refresh early. A single real post whose title matches no marker
            	// falls through and is listed normally; for example, one post titled "Welcome" is
            	// added as usual.
            	if(result.length == 1)
            	{
            		if(result[0] != null)
            		{
                            removeDialog(1);

                            if(result[0].equals("CONNEXION_CONNECTION_ERROR"))
                            {
                                Toast.makeText(ConnexionMain.this, R.string.connexion_connection_error, Toast.LENGTH_LONG).show();
                                ((PullToRefreshListView) getListView()).onRefreshComplete();
                                return;
                            }
                            else if(result[0].equals("CONNEXION_ERROR"))
                            {
                                Toast.makeText(ConnexionMain.this, R.string.connexion_error, Toast.LENGTH_LONG).show();
                                ((PullToRefreshListView) getListView()).onRefreshComplete();
                                return;
                            }
                            else if(result[0].equals("CONNEXION_UNKNOWN_ERROR"))
                            {
                                Toast.makeText(ConnexionMain.this, R.string.connexion_unknown_error, Toast.LENGTH_LONG).show();
                                ((PullToRefreshListView) getListView()).onRefreshComplete();
                                return;
                            }
            		}
            	}
            	
                        // Refreshes the widget, then appends each non-null title to the shared
                        // main list shown by the adapter.
                        ConnexionHelper.update_widget(getApplicationContext());

                        for (int i=0; i<result.length; i++)
                        {
                            if(result[i] != null)                       	
                                Data.getInstance().getMainList().addLast(result[i]);
                        }

                        // Ends loading and re-enables the list, which update_ui had disabled.
                        removeDialog(1);
                        ((PullToRefreshListView) getListView()).onRefreshComplete();
                        is_loading = false;

                        ((PullToRefreshListView)getListView()).setEnabled(true);

            	// An empty array is a successful fetch with no posts; the list is already empty,
            	// and an alert says there are no new posts.
            	if(result.length == 0)
            	{
            		AlertDialog.Builder alert = new AlertDialog.Builder(ConnexionMain.this);
                    alert.setMessage(R.string.nonewposts);
                    alert.setPositiveButton(R.string.DialogOKButton, null);
                    alert.show();
            	}
            }
            else
            {
            	((PullToRefreshListView) getListView()).onRefreshComplete();
            	// A null result is handled as a failed login: preferences are cleared and the
            	// login screen reopens.
            	Toast.makeText(ConnexionMain.this, R.string.wrong_username_password, Toast.LENGTH_LONG).show();
            	removeDialog(1);                
                AppSettings.is_loggedin = false;
                ConnexionHelper.clearPreferences(getApplicationContext());
            	ConnexionHelper.saveSettings(getApplicationContext());
            	init_connexion_login();
            }
        }
    }
    
    /**
     * Asks the server for the stored user's status off the UI thread and acts on the response
     * marker.
     */
    private class CheckUserExpiredTask extends AsyncTask<Void, Void, String> { 
    
    	@Override
		protected void onPreExecute() { }
    	
    	@Override
        protected String doInBackground(Void... params) {
    		
            return ConnexionHelper.CheckUserStatusExpired();
    	}
        
        @Override
        protected void onPostExecute(String result) {
        	
        	// Each known marker shows its own message and logs the user off.
        	if(result.equals("##USER_NOT_FOUND##"))
        	{
        		Toast.makeText(ConnexionMain.this, R.string.response_recover_usernotfound, Toast.LENGTH_LONG).show();
        		init_user_logoff();
        	}
        	else if(result.equals("##USER_IS_PASSIVE##"))
        	{
        		Toast.makeText(ConnexionMain.this, R.string.login_response_user_passive, Toast.LENGTH_LONG).show();
        		init_user_logoff();
        	}          	
        	else if(result.equals("##USER_RESET_PASSWORD_OK##"))
        	{
        		Toast.makeText(ConnexionMain.this, R.string.sifre_kullanim_suresi_bitmistir, Toast.LENGTH_LONG).show();
        		init_user_logoff();
        	} 
        	else if(result.equals("##USER_RESET_PASSWORD_FAILED##"))
        	{
        		Toast.makeText(ConnexionMain.this, R.string.yeni_sifre_olustururken_hata, Toast.LENGTH_LONG).show();
        		init_user_logoff();
        	}
        	else if(ConnexionHelper.GetUIDFromResponse(result))
        	{
        		AppSettings.is_loggedin = true;
        		init();
        	}
        	else
        	{
        		// A response that is neither a known marker nor contains a user id shows a generic
        		// error and logs the user off.
        		Toast.makeText(ConnexionMain.this, R.string.bir_hata_olustu_sistem, Toast.LENGTH_LONG).show();
        		init_user_logoff();
        	}
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view,
            int position, long id) {
    	  	
	  	// Opens the post in the separate post activity with the row id as the only extra.
	  	Intent intent = new Intent(ConnexionMain.this, ConnexionPostView.class);
	  	intent.putExtra("UserUpToDateID", id);
	  	ActivityStarter.StartPostViewActivity( ConnexionMain.this, false, intent );
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// Taps are ignored while a fetch or post opening is in progress.
    	if(is_loading != true)
        {
            // Slides the panel away, hides the idle screen, and destroys any previous WebView
            // before a new post loads.
            toggle_posts(false);                      
            is_loading = true;        
            if (idle_webscreen != null)
            	idle_webscreen.setVisibility(View.GONE);     
            
            if (ConnexionwebView != null)
            {
                ConnexionwebView.stopLoading();
                ConnexionwebView.clearView();
                ConnexionwebView.clearCache(true);
                ConnexionwebView.clearHistory();
                ConnexionwebView.destroy();
            }	
            
            // The adapter's row id, not the position, is used as the index into the main or search
            // data.
            openSelectedPost((int) id, v);          
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
    	getSupportMenuInflater().inflate(R.menu.main_menu, menu);
    	
        // The post-toggle item is visible for landscape large and xlarge and for portrait xlarge.
        // These are the same configurations in which openSelectedPost embeds posts. A size outside
        // the four cases leaves the menu resource's default.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { 
        	
        	//we use bitwise to get layout information
            switch(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) { 
                case Configuration.SCREENLAYOUT_SIZE_LARGE:                    // landscape, large
                    menu.findItem(R.id.menu_toggleposts).setVisible(true);
                    break;          
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:                    // landscape, xlarge
                    menu.findItem(R.id.menu_toggleposts).setVisible(true);
                   break;
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:                    // landscape, normal
                    menu.findItem(R.id.menu_toggleposts).setVisible(false);
                    break;
                case Configuration.SCREENLAYOUT_SIZE_SMALL:                    // landscape, small
                    menu.findItem(R.id.menu_toggleposts).setVisible(false);
                    break;
            } 
        } 
        else 
        { 
            switch(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) { 
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:                // portrait, normal              
                    menu.findItem(R.id.menu_toggleposts).setVisible(false);
                    break;
                case Configuration.SCREENLAYOUT_SIZE_SMALL:                // portrait, small
                    menu.findItem(R.id.menu_toggleposts).setVisible(false);
                    break;
                case Configuration.SCREENLAYOUT_SIZE_LARGE:                // portrait, large              
                    menu.findItem(R.id.menu_toggleposts).setVisible(false);
                    break;
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:                // portrait, xlarge  
                    menu.findItem(R.id.menu_toggleposts).setVisible(true);
                   break;
            } 
        } 
        
        // Only the first menu instance is kept; later inflations still update it through
        // setMenuLoginStatus.
        if(ConnexionMenu == null)
        {
        	ConnexionMenu = menu;
        }
        setMenuLoginStatus();
    	return true;
    }
    
    @Override
    public void onOptionsMenuClosed(android.view.Menu menu) {
    	super.onOptionsMenuClosed(menu);
    	
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	switch(item.getItemId())
    	{
    		case R.id.menu_toggleposts:
    		{
                // The embedded post is discarded before the panel slides, so toggling always
                // returns to a blank post area.
                if (ConnexionwebView != null)
                {
                    ConnexionwebView.stopLoading();
                    ConnexionwebView.clearView();
                    ConnexionwebView.clearCache(true);
                    ConnexionwebView.clearHistory();
                    ConnexionwebView.destroy();
                    ConnexionwebView = null;
                }

    			if(is_slided_in)
    				toggle_posts(false);
    			else
    				toggle_posts(true);    			
    		}
    		break;
    		// This item always logs out here, whatever its title reads. It leaves search mode,
    		// remembers the current name as last_username, unregisters from GCM, clears
    		// preferences, and opens the login screen.
    		case R.id.menu_login:
    		{
                end_search();

                AppSettings.last_username = AppSettings.USERNAME;

                GCMRegistrar.unregister(this);
            	ConnexionHelper.clearPreferences(this);
            	ConnexionHelper.saveSettings(this);

                if (ConnexionwebView != null)
                {
                    ConnexionwebView.stopLoading();
                    ConnexionwebView.clearView();
                    ConnexionwebView.clearCache(true);
                    ConnexionwebView.clearHistory();
                    ConnexionwebView.destroy();
                }

    			init_connexion_login();
	        }
    		break;
    		case R.id.menu_info:
              ConnexionHelper.show_information_dialog(this);
            break;
            // Leaves search mode first, so the refetch after the dialog lands in the main list.
            case R.id.menu_filter:
                end_search();

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.menu_filter);

                LayoutInflater inflater = LayoutInflater.from(this);
                View v = inflater.inflate(R.layout.filter_layout_dialog, null);

                builder.setView(v);

                final CheckBox chkRead = (CheckBox)v.findViewById(R.id.filter_chkShowRead);
                final CheckBox chkExpired = (CheckBox)v.findViewById(R.id.filter_chkShowExpired);

                // Checkboxes start from the saved filter settings.
                chkRead.setChecked(AppSettings.SHOW_READ_POSTS);
                chkExpired.setChecked(AppSettings.SHOW_EXPIRED_POSTS);

              builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                  @Override public void onClick(DialogInterface dialog, int arg1) {
                      // OK stores both choices, persists them, and refetches everything through
                      // update_ui. Cancel only closes the dialog.
                      AppSettings.SHOW_READ_POSTS = chkRead.isChecked();
                      AppSettings.SHOW_EXPIRED_POSTS = chkExpired.isChecked();
                      ConnexionHelper.saveSettings(ConnexionMain.this);
                      update_ui();
                  }
              });

              builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                  @Override public void onClick(DialogInterface dialog, int which) {
                      dialog.dismiss();
                  }
              });

                AlertDialog dialog = builder.create();
                dialog.show();
                break;
    		default:
    			return super.onOptionsItemSelected(item);
    	}
    	return true;
    }
        
    /**
     * Does nothing until the menu exists; onCreateOptionsMenu calls it again once it does.
     */
    private void setMenuLoginStatus()
    {
    	if(ConnexionMenu != null)
    	{
    		if(AppSettings.is_loggedin)
    		{
    			ConnexionMenu.findItem(R.id.menu_login).setTitle(R.string.menu_logout);
    		}else
    		{
    			ConnexionMenu.findItem(R.id.menu_login).setTitle(R.string.menu_login);
    		}
    	}
    }
    
    /**
     * Must run after each setContentView, since the search field view is recreated, and a new
     * watcher is attached to it.
     */
    private void init_search()
    {
    	txtMainSearch = (EditText)findViewById(R.id.txtMainSearch);
    	
    	txtMainSearch.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
            	
            	// Matching is case-insensitive substring search. For example, typing "Sal" becomes
            	// "sal", and the title "Summer Sale" lowercased to "summer sale" contains it, so
            	// it is kept.
            	String txt = s.toString().toLowerCase();
            	LinkedList<Integer> lstContains = new LinkedList<Integer>();
                        Data.getInstance().getSearchList().clear();
            	
            	// Clearing the field leaves search mode and restores the main list.
            	if(txt.equals("") || txt == null)
            	{
            		end_search();
            	}
            	else
            	{
            		int i = 0;
                            for(i = 0; i<Data.getInstance().getMainList().size(); i++)
            		{
                                    if(Data.getInstance().getMainList().get(i).toLowerCase().contains(txt))
            		{
                                            Data.getInstance().getSearchList().add(Data.getInstance().getMainList().get(i));
            			// Matching indices are recorded so the matching post data is copied in the
            			// same order, keeping search title i aligned with search post i.
            			lstContains.add(i);
            		}
            	}
                        Data.getInstance().getSearchData().clear();
            	for(i = 0; i < lstContains.size(); i++)
            	{
                            Data.getInstance().getSearchData().add(Data.getInstance().getMainData().get(lstContains.get(i)));
            	}

                        Data.getInstance().SetSearchStatus(true);
                        // A new adapter over the filtered titles is bound on every edit.
                        MainAdapter = new ConnDataAdapter(ConnexionMain.this, android.R.layout.simple_list_item_1, Data.getInstance().getSearchList());

            	ConnexionMain.this.setListAdapter(MainAdapter);
            	}
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            	// The first edit in normal mode enters search mode before the text changes.
            	if(is_searchmode==false)
            	{
            		prep_search();
            	}
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
   		});
    }
    
    /**
     * Entering search mode fills the search lists with full copies; if already in search mode, it
     * ends search instead.
     */
    private void prep_search()
    {
    	if(is_searchmode==false)
    	{
    		is_searchmode = true;
    		Data.getInstance().SetSearchStatus(true);
    		prepare_search_data();
    	}else
    	{
    		end_search();
    	}
    }
    
    /**
     * Only acts while in search mode. It rebinds an adapter over the main list so the full list
     * shows again.
     */
    private void end_search()
    {
    	if(is_searchmode == true)
    	{
    		is_searchmode = false;
    		Data.getInstance().SetSearchStatus(false);
                MainAdapter = new ConnDataAdapter(ConnexionMain.this, android.R.layout.simple_list_item_1, Data.getInstance().getMainList());
    		setListAdapter(MainAdapter);
    	}
    }
    
    /**
     * Copies every title and post into the search lists, so the list stays complete until the
     * filter narrows it.
     */
    private void prepare_search_data()
    {
            Data.getInstance().getSearchList().clear();

            for(int i = 0; i<Data.getInstance().getMainList().size(); i++)
		{          
                    Data.getInstance().getSearchList().add(Data.getInstance().getMainList().get(i));
		}
		
                Data.getInstance().getSearchData().clear();

            for(int i = 0; i<Data.getInstance().getMainData().size(); i++)
		{          
                Data.getInstance().getSearchData().add(Data.getInstance().getMainData().get(i));
		}
		
            MainAdapter = new ConnDataAdapter(ConnexionMain.this, android.R.layout.simple_list_item_1, Data.getInstance().getSearchList());

            setListAdapter(MainAdapter);    	
    }

    /**
     * Empties all four lists and marks a reload, so the dialog appears. The list is disabled until
     * GetDataTask's onPostExecute re-enables it.
     */
    private void update_ui()
    {
        Data.getInstance().getMainList().clear();
        Data.getInstance().getSearchList().clear();
        Data.getInstance().getMainData().clear();
        Data.getInstance().getSearchData().clear();
        is_reload = true;
        ((PullToRefreshListView)getListView()).setEnabled(false);
        ((PullToRefreshListView)getListView()).prepareForRefresh();
        ((PullToRefreshListView)getListView()).onRefresh();
    }

    /**
     * Stores the given posts, then triggers a refresh; the resulting GetDataTask sets the main
     * data again from the posts it fetches.
     */
    public void update_ui_with_data(ArrayList<UpToDate> datas)
    {
        Data.getInstance().setMainData(datas);
        ((PullToRefreshListView)getListView()).prepareForRefresh();
        ((PullToRefreshListView)getListView()).onRefresh();
    }
    
    public void toggle_posts(boolean open)
    {
    	// Any full-screen custom view is closed and the embedded WebView is destroyed before the
    	// panel moves.
    	if (mCustomViewContainer != null)
			mWebChromeClient.onHideCustomView();
    	if (ConnexionwebView != null)
        {
            ConnexionwebView.stopLoading();
            ConnexionwebView.clearView();
            ConnexionwebView.clearCache(true);
            ConnexionwebView.clearHistory();
            ConnexionwebView.destroy();
            ConnexionwebView = null;
        }
    	
    	// Leaving embedded mode rebuilds the normal layout, except while filtering, when the
    	// embedded flag is kept.
    	if(is_opened_embedded) {
            if(!is_searchmode)
    		{
                is_opened_embedded = false;
                orientation_changed_init();
    		}
    	}

    	// The panel may be absent from the current layout, in which case nothing is animated and
    	// the title is left as it is.
    	linlayPosts = (LinearLayout)this.findViewById(R.id.linlayLeft);
        
    	Animation anim;
    	if (linlayPosts != null)
    	{   
    		getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
    	    
	    	if(open == true)
	    	{
	    		// A request for the state already shown returns without animating.
	    		if(is_slided_in) return;
	    		anim = AnimationUtils.loadAnimation(this, R.anim.left2right);
	    		is_slided_in = true;
	    	}
	    	else
	    	{
	    		if(!is_slided_in) return;
	    		anim = AnimationUtils.loadAnimation(this, R.anim.right2left);
	    		is_slided_in = false;
	    	}
	    	
	    	anim.setAnimationListener(new Animation.AnimationListener() {
	           
	        	public void onAnimationStart(Animation animation){
	        		// The panel is made visible at the start so a slide-in is seen; after a
	        		// slide-out it is hidden at the end.
	        		linlayPosts.setVisibility(View.VISIBLE);
	        	}
	           
	            public void onAnimationRepeat(Animation animation){            	
	            }
	         
	            public void onAnimationEnd(Animation animation){        	
	              if(is_slided_in)
	            	  linlayPosts.setVisibility(View.VISIBLE);
	              else
	            	  linlayPosts.setVisibility(View.GONE);
	            }
	         });          
	    	
	    	linlayPosts.startAnimation(anim);
    	}
    }
    
    private void openPostInEmbeddedView(String URL, int position, View v)
    {
    	// Marks embedded mode, highlights the tapped row, and creates the WebView from the current
    	// layout before loading the URL.
    	is_opened_embedded = true;
    	v.setBackgroundDrawable(getResources().getDrawable(R.drawable.header_back));
    	init_webview();
    	
        ConnexionwebView.loadUrl(URL);
        // Loading no longer blocks list taps, since no activity result is awaited in this mode.
        is_loading = false;
    	
		// The action bar shows the post's title, taken from the search or main data by index.
		if(is_searchmode)
		{
                    getSupportActionBar().setTitle(Data.getInstance().getSearchUpToDate(position).title);
		}
		else
		{
                    getSupportActionBar().setTitle(Data.getInstance().getMainUpToDate(position).title);
		}
    }
    
    private void openPostInPostView(int id)
    {
        // Set before starting the activity so the coming onPause keeps the data.
        is_postview_opened = true;

    	if(is_searchmode)
    	{
	    	// The title, post id and type are passed from whichever list is active.
	    	Intent intent = new Intent(ConnexionMain.this, ConnexionPostView.class);
	    	
                intent.putExtra("Title", Data.getInstance().getSearchUpToDate(id).title);
                intent.putExtra("UserUpToDateID", Data.getInstance().getSearchUpToDate(id).userUptoDateId);
                intent.putExtra("pType", Data.getInstance().getSearchUpToDate(id).pType);
	    	ActivityStarter.StartPostViewActivity( ConnexionMain.this, true, intent );
    	}
    	else
    	{
	    	Intent intent = new Intent(ConnexionMain.this, ConnexionPostView.class);
	    	intent.putExtra("Title", Data.getInstance().getMainUpToDate(id).title);
                intent.putExtra("UserUpToDateID", Data.getInstance().getMainUpToDate(id).userUptoDateId);
                intent.putExtra("pType", Data.getInstance().getMainUpToDate(id).pType);
	    	ActivityStarter.StartPostViewActivity(ConnexionMain.this, true, intent );
    	}
    }
    
    private void openSelectedPost(int id, View v)
    {
    	String url;
    	
    	if(is_searchmode)
    	{    			
            // The post URL is built from the post's id and type, from the search data while
            // filtering.
            url = EncryptionHelper.GetEncryptedUrl( String.valueOf(Data.getInstance().getSearchUpToDate(id).userUptoDateId), Data.getInstance().getSearchUpToDate(id).pType);
        }
    	else
        {
            url = EncryptionHelper.GetEncryptedUrl(String.valueOf(Data.getInstance().getMainUpToDate(id).userUptoDateId), Data.getInstance().getMainUpToDate(id).pType);
        }

        // Remembered for reloading after a full-screen custom view, and the index is stored in
        // AppSettings.latest_id.
        latest_url = url;
        AppSettings.latest_id = id;

        // Large and xlarge landscape and xlarge portrait embed the post beside the panel; every
        // other listed size opens the post activity. A size outside these four cases opens
        // nothing.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { 
            //we use bitwise to get layout information   	
            switch(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) { 
                case Configuration.SCREENLAYOUT_SIZE_LARGE:                    // landscape, large
                {
                    openPostInEmbeddedView(url, id, v);
                }
                break;          
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:                    // landscape, xlarge
                {
                    openPostInEmbeddedView(url, id, v);
                }
               break;
               case Configuration.SCREENLAYOUT_SIZE_NORMAL:                    // landscape, normal
               {
                   openPostInPostView(id);
               }
                break;
               case Configuration.SCREENLAYOUT_SIZE_SMALL:                    // landscape, small
               {
                   openPostInPostView(id);
               }
                break;
            } 
        } 
        else 
        { 
            switch(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) { 
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:                // portrait, normal
                {
                    openPostInPostView(id);
                }
                break;
                case Configuration.SCREENLAYOUT_SIZE_SMALL:                // portrait, small
                {
                    openPostInPostView(id);
                }
                break;
                case Configuration.SCREENLAYOUT_SIZE_LARGE:                // portrait, large
                {
                    openPostInPostView(id);
                }
                break;
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:                // portrait, xlarge
                {
                    openPostInEmbeddedView(url, id, v);
                }
               break;
            } 
        }
    }
    
	/**
	 * Handles page requests for a full-screen custom view by swapping the whole content view, and
	 * restores the normal layout afterward.
	 */
	private class ConnexionWebChromeClient extends WebChromeClient 
	{		
		/**
		 * Shared fill-parent parameters for both the container and the custom view.
		 */
		FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
		
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback)
		{
			// A second request while one custom view is shown is refused by notifying its callback
			// right away.
			if (mCustomView != null) 
			{
				callback.onCustomViewHidden();
				return;
			}
			
			// Hide the main content
			mContentView = (RelativeLayout) findViewById(R.id.connexionmain_rellay);
			// The normal layout is hidden and kept in mContentView so onHideCustomView can restore
			// it.
			mContentView.setVisibility(View.GONE);
			
			// Full-screen container for the custom view
			mCustomViewContainer = new FrameLayout(ConnexionMain.this);
			mCustomViewContainer.setLayoutParams(LayoutParameters);
			mCustomViewContainer.setBackgroundResource(android.R.color.black);
			
				// Hidden placeholder list, the list activity expects a view with android.R.id.list
				ListView tmp_lst = new ListView(ConnexionMain.this);
		
				// Kept tiny and GONE so the placeholder list is never seen.
				FrameLayout.LayoutParams lstlayparams = new FrameLayout.LayoutParams(100, 100);
				tmp_lst.setLayoutParams(lstlayparams);
				tmp_lst.setId(android.R.id.list);
				tmp_lst.setVisibility(View.GONE);
			
			view.setLayoutParams(LayoutParameters);
			
			mCustomViewContainer.addView(view);
			mCustomViewContainer.addView(tmp_lst);
			mCustomView = view;
			mCustomViewCallback = callback;
			
			mCustomViewContainer.setVisibility(View.VISIBLE);
			// The black container replaces the normal layout as the activity's content view.
			setContentView(mCustomViewContainer);
		}
		
		@SuppressLint("NewApi")
		@Override
		public void onHideCustomView() { 
		    // Does nothing when no custom view is shown, so back and toggle_posts can call it
		    // freely.
		    if (mCustomView == null) return;

		    mCustomView.setVisibility(View.GONE);

		    mCustomViewContainer.removeView(mCustomView);

		    mCustomView = null;
		    mCustomViewContainer.setVisibility(View.GONE);
		    // Notifies the WebView that the custom view is gone, then makes the saved layout the
		    // content view again.
		    mCustomViewCallback.onCustomViewHidden();
		    mContentView.setVisibility(View.VISIBLE);
		    setContentView(mContentView);
		    
		    // If the WebView still exists, it reloads the last opened post URL.
		    if(ConnexionwebView != null)
		    	ConnexionwebView.loadUrl(latest_url);
	    }
	}
}
