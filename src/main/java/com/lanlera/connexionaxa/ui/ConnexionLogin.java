/*
 * Login screen that checks a username and password against the web service off the main thread.
 * The login button, or the keyboard's done or enter action, validates both fields; init then
 * copies them into fields and shows dialog 1. onPrepareDialog starts a ProgressThread for every
 * showing, and that thread calls CheckUserStatus and posts the logged-in flag and a result code to
 * handler. handler runs on the main thread, closes the progress dialog and either returns the
 * username to the caller with RESULT_OK or shows an alert chosen by the code.
 * AppSettings.is_loggedin is written by CheckUserStatus and read afterwards by the thread to build
 * the message.
 */
package com.lanlera.connexionaxa.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanlera.connexionaxa.R;
import com.lanlera.logging.ConnLogger;
import com.lanlera.net.WebServiceHelper;
import com.lanlera.net.WebServiceResponse;
import com.lanlera.operations.SyncOperations;
import com.lanlera.util.AppSettings;
import com.lanlera.util.ConnexionHelper;
import com.lanlera.util.Validations;

public class ConnexionLogin extends Activity {

    private static final String TAG = ConnexionLogin.class.getSimpleName();
	
	private TextView txtUsername;
	private TextView txtPass;
	private Button btnLogin;
	private Button btnInfoPopup;
	private Button btnRecoverPopup;
	/**
	 * Filled by init on the main thread and read by ProgressThread, so they hold the values from
	 * the latest login attempt.
	 */
	private String username = "";
	private String password = "";
	/**
	 * Created in onCreateDialog for id 1; onPrepareDialog uses it, which works because
	 * onCreateDialog runs before the first onPrepareDialog.
	 */
	private ProgressDialog progress_dialog;
	private ProgressThread progress_thread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.connexion_login);
		
		txtUsername = (TextView)findViewById(R.id.txtUsername);
		txtPass = (TextView)findViewById(R.id.txtPassword);
	
        btnLogin = (Button)findViewById(R.id.btnLogin);
        btnInfoPopup = (Button)findViewById(R.id.btn_info_popup);
        btnRecoverPopup = (Button)findViewById(R.id.btn_recover_password);
        
        txtPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

              // The event is null-checked because IME actions can arrive without a KeyEvent;
              // either an enter key or the done action triggers login.
              if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
            	  
                    if (checkvalidation(v.getContext()) == false) {
                        ConnexionHelper.show_alert(getResources().getString(R.string.alert_title), 
                                getResources().getString(R.string.validation_error), ConnexionLogin.this);
                        // Returning true consumes the action after a failed validation; the
                        // successful path falls through to false, leaving the action unconsumed.
                        return true;
                    } else {
                        init();
                    }
              }
              return false;
            }
          });
        
        btnLogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkvalidation(v.getContext()) == false) {
                    ConnexionHelper.show_alert(getResources().getString(R.string.alert_title), 
                            getResources().getString(R.string.validation_error), ConnexionLogin.this);
                } else {
                    init();
                }
            }
        });  
        
        btnRecoverPopup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                show_recoverpassword_dialog();
            }
        });  
                
        btnInfoPopup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnexionHelper.show_information_dialog(ConnexionLogin.this);
            }
        });  

        // The information dialog opens on its own while AppSettings.isAlreadyInstalled is false,
        // on top of the login form.
        if(AppSettings.isAlreadyInstalled == false) {
        	ConnexionHelper.show_information_dialog(ConnexionLogin.this);	
        }
        
        // Update the widget
        ConnexionHelper.update_widget(getApplicationContext());
	}
	
    private void show_recoverpassword_dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.recover_title);
        
		View v = LayoutInflater.from(this).inflate(R.layout.recoverpassword_dialog, null);
		// Looked up in the inflated dialog view, not the activity, because the field lives in the
		// dialog layout; final so the button listener can read it.
		final EditText txtMail = (EditText)v.findViewById(R.id.txtRecoverEmail);
	
        builder.setView(v);
        builder.setPositiveButton(R.string.recover_send, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
            
            	// Hide the keyboard before handling the input
        		InputMethodManager imm = (InputMethodManager)ConnexionLogin.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        		// Done first so the keyboard closes whether or not the address passes validation.
        		imm.hideSoftInputFromWindow(txtMail.getWindowToken(), 0);
            	
                // Both checks run on the raw text, while the value stored below is trimmed.
                if(Validations.checkValidation(txtMail.getText().toString(), true) &&
                        Validations.isValidEmail(txtMail.getText().toString())) {
                	
                	// The address is put in AppSettings.USERNAME before SyncOperations is
                	// constructed with the recovery operation code.
                	AppSettings.USERNAME = txtMail.getText().toString().trim();
                    new SyncOperations(SyncOperations.OP_RECOVER_PASSWORD, ConnexionLogin.this);
                    
                } else {
                    ConnexionHelper.show_alert(getResources().getString(R.string.alert_title), 
                            getResources().getString(R.string.validation_error), ConnexionLogin.this);
                }
            }
        });
        
        AlertDialog dialog = builder.create();
        dialog.show();
    }	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	protected void onPause() {
		overridePendingTransition(R.anim.fadein,  R.anim.fadeout);
		super.onPause();
	}
	
	/**
	 * Called from ProgressThread.run because it makes the web service call. Returns 0 on success
	 * or a negative code, and sets AppSettings.is_loggedin to match.
	 */
	private int CheckUserStatus(String u_name, String pass) {
		
        // Perform the authentication
		WebServiceHelper wsHelper = new WebServiceHelper();
    	WebServiceResponse wsr = wsHelper.checkUserStatus(u_name, pass);
    	
    	// Check if we have errors
    	int response_type = ConnexionHelper.CheckResponseErrors(wsr.getResponseType());
    	// A nonzero value from CheckResponseErrors is returned unchanged for the handler to map to
    	// an alert.
    	if (response_type != 0) {
    		AppSettings.is_loggedin = false;
    	}
    	else {
			// Parse the response in search of the user id
    		String response = wsr.getData();
    		// Example: a reply of "##USER_IS_PASSIVE##" fails this test, sets is_loggedin false
    		// and returns -197; ProgressThread sends arg1 0 and arg2 -197, and handler shows the
    		// passive-user alert.
    		if (response.equals("##USER_NOT_FOUND##")) {
    			ConnLogger.W(TAG + ".CheckUserStatus : Response : " + response, ConnLogger.ERROR);
    			AppSettings.is_loggedin = false;
    			response_type = -196;
    		}
    		else if (response.equals("##USER_IS_PASSIVE##")) {
    			ConnLogger.W(TAG + ".CheckUserStatus : Response : " + response, ConnLogger.ERROR);
    			AppSettings.is_loggedin = false;
    			response_type = -197;
    		}
    		else if (ConnexionHelper.GetUIDFromResponse(response)) {
    			ConnLogger.W(TAG + ".CheckUserStatus : Response : " + response, ConnLogger.INFO);
    			AppSettings.is_loggedin = true;
    			response_type = 0;
    		}
    		else {
    			ConnLogger.W(TAG + ".CheckUserStatus : Response : " + response, ConnLogger.ERROR);
    			AppSettings.is_loggedin = false;
    			response_type = -198;
    		}
    	}
    	
    	return response_type;
	}

    /**
     * Created along with the activity, so it is bound to the main thread's looper, and its alerts
     * and finish call run there even though the messages come from ProgressThread.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            
	    int state = msg.arg1;
	    int response = msg.arg2;
	    
	    // The progress dialog is closed first for every result, including codes that no branch
	    // below matches.
	    dismissDialog(1);
	    
	    if(response == 0) {
	        // state mirrors AppSettings.is_loggedin as read by the thread after CheckUserStatus
	        // returned.
	        if(state == 1) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("username", username);

                // Set the username for registration with the server
                AppSettings.USERNAME = username;
                
                // The caller receives the username in the "username" extra, and the activity then
                // closes.
                ConnexionLogin.this.setResult(RESULT_OK, returnIntent);
                ConnexionLogin.this.finish();				
	        }
	        else if(state == 0) {
	        	AppSettings.is_loggedin = false;
	        	ConnexionHelper.show_alert(getResources().getString(R.string.alert_title), 
	        			getResources().getString(R.string.wrong_username_password), 
	        			ConnexionLogin.this);
	        }
	    }
	    else if (response == -99) {
	    	ConnexionHelper.show_alert(getResources().getString(R.string.alert_title), 
	                getResources().getString(R.string.connexion_connection_error), 
	                ConnexionLogin.this);
	    }
	    else if (response == -1) {
	    	ConnexionHelper.show_alert(getResources().getString(R.string.alert_title), 
	                getResources().getString(R.string.connexion_error), 
	                ConnexionLogin.this);
	    }
	    else if (response == -100) {
	    	ConnexionHelper.show_alert(getResources().getString(R.string.alert_title), 
	                getResources().getString(R.string.connexion_unknown_error), 
	                ConnexionLogin.this);
	    }
	    else if (response == -197) {
	    	ConnexionHelper.show_alert(getResources().getString(R.string.alert_title), 
	                getResources().getString(R.string.login_response_user_passive), 
	                ConnexionLogin.this);
	    }
	    else if (response == -196) {
	    	ConnexionHelper.show_alert(getResources().getString(R.string.alert_title), 
	                getResources().getString(R.string.wrong_username_password), 
	                ConnexionLogin.this);
	    }
	    else if (response == -198) {
	    	ConnexionHelper.show_alert(getResources().getString(R.string.alert_title), 
	                getResources().getString(R.string.login_response_login_error), 
	                ConnexionLogin.this);
	    }

        }
    };	
	
    /**
     * The fields are copied before dialog 1 is shown, because showing it starts the thread that
     * reads them.
     */
    private void init() {
        username = String.valueOf(txtUsername.getText());
        password = String.valueOf(txtPass.getText());
        showDialog(1);
    }

    private boolean checkvalidation(Context context) {
        
        String user = String.valueOf(txtUsername.getText());
        String pass = String.valueOf(txtPass.getText());
        
        boolean ret = true;
        
        // Both fields must pass Validations.checkValidation with the flag true; the password is
        // checked only if the username passes.
        if (!Validations.checkValidation(user, true)) {
            ret = false;
        }
        else if (!Validations.checkValidation(pass, true)) {
            ret = false;
        }

        return ret;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;

	    AlertDialog.Builder bFail, bCnnError;
	    
	    // Id 1 is the login progress; ids 2 and 99 are message dialogs whose OK button has a null
	    // listener, so tapping it just dismisses them.
	    switch (id) {
       
	    case 1:	// Progress while checking the user
	    	
	    	progress_dialog = new ProgressDialog(this);		    			    	
	    	// Neither back nor an outside touch can close it, so it stays up until handler
	    	// dismisses it.
	    	progress_dialog.setCancelable(false);
	    	progress_dialog.setCanceledOnTouchOutside(false);
	    	progress_dialog.setIndeterminate(true);	    			    	
	    	progress_dialog.setMessage(getResources().getText(R.string.msgLoading));
	    	
	    	dialog = progress_dialog; 
	    	break;
	    	
	    case 2:
	    	
		    bFail = new AlertDialog.Builder(this);
		    
		    bFail.setMessage(R.string.msgOperationFailed);
		    bFail.setPositiveButton(R.string.DialogOKButton, null);
		    dialog = bFail.create();
		    
		    break;
		    
	    case 99:
	    	
	    	bCnnError = new AlertDialog.Builder(this);
	    	
	    	bCnnError.setMessage(R.string.msgConnectionError);
	    	bCnnError.setPositiveButton(R.string.DialogOKButton, null);
	    	dialog = bCnnError.create();
	    	
	    	break;
	    }
	
	    return dialog;
    }

	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
	    switch (id) {
       
	    case 1:	// Progress while checking the user
	    	
	    	// onPrepareDialog runs on every showDialog(1), unlike onCreateDialog, so each login
	    	// attempt starts a fresh thread.
	    	progress_dialog.setProgress(0);	
	    	progress_thread = new ProgressThread(handler);
	    	progress_thread.start();
	        	
	    	break;
        }
    }
		
    /** Nested class that checks the user status in the background */
    private class ProgressThread extends Thread {
        Handler mHandler;

        // Class constructor
        ProgressThread(Handler h) {
            mHandler = h;
        }

        @Override
        public void run() {
        	
        	// Reads the activity's username and password fields; is_loggedin is checked only after
        	// this call, because CheckUserStatus sets it.
        	int res = CheckUserStatus(username, password);
            Message msg = mHandler.obtainMessage();
            // arg2 carries the result code and arg1 the login state, which handler reads back as
            // response and state.
            msg.arg2 = res;
            if(AppSettings.is_loggedin) { 
                msg.arg1 = 1;	// is_loggedin
            }
            else {
            	msg.arg1 = 0;	// not_loggedin
            }
            
            mHandler.sendMessage(msg);
        }
    }
}
