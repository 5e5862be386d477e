/*
 * Runs the sign-in screen. It fills the credentials from the launching URI's query or from
 * persisted values, then logs in on a background task that waits up to 60 seconds on a
 * single-thread pool. On success a second task loads the account's own and shared gateways and
 * cameras, builds a motion-camera media search, counts firmware updates, and then either opens the
 * all-cameras screen or shows update dialogs. Both tasks share responsePool, the loadingCameras
 * flag decides whether Back cancels loading or logs out, and the static dialogHandler writes
 * worker progress into the static _loadingText.
 */
package com.welsanix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welsanix.application.WelsanixApplication;
import com.welsanix.model.Camera;
import com.welsanix.model.LoginResult;
import com.welsanix.model.UserAccountInfo;
import com.welsanix.model.VueGateway;
import com.welsanix.model.camera.FirmwareUpdateSuggestionType;
import com.welsanix.model.gateway.VueGatewayProxy;
import com.welsanix.model.media.VueMediaSearchCriteria;
import com.welsanix.service.LoginService;
import com.welsanix.service.ServiceResponse;
import com.welsanix.ui.AllCamerasActivity;
import com.welsanix.ui.BaseActivity;
import com.welsanix.ui.preferences.LoginPreferenceActivity;
import com.welsanix.ui.preferences.ServerPreferenceActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.SimpleTimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class login extends BaseActivity implements  Observer  {

	/**
	 * Log tag used only by the warnings in onResume and onDestroy.
	 */
	private static final String TAG = "LoginActivity";
	
	/**
	 * Dialog id handed to dismissDialog in onDestroy; it shares the value 0 with
	 * GW_UPDATE_STATUS_OK, but the two are never compared with each other.
	 */
	private static final int LOGGING_IN = 0;
	/**
	 * Result codes of checkFirmwareUpdates, switched on in LoadCameraListTask.onPostExecute and in
	 * both update dialogs; 0 means no update is needed and goes straight to the camera screen.
	 */
	private static final int GW_UPDATE_STATUS_OK = 0;
	private static final int GW_FORCED_UPDATE_LOGOUT_ENFORCED = 1;
	private static final int GW_FORCED_UPDATE_LOGOUT_NONENFORCED = 2;
	private static final int GW_OPTIONAL_UPDATE = 3;
	/**
	 * Days to look back for media when no last login time is known; with 3, the search starts at
	 * the current GMT time minus 3 days.
	 */
	private static final int MEDIA_ITEMS_DAY_OFFSET = 3;

	/**
	 * Static so that the static dialogHandler can reach it; findButtons reassigns it on each
	 * onCreate, so it points at the most recently created screen's label.
	 */
	private static TextView _loadingText;
	private EditText _username;
	private EditText _password;
	private Button _login;
	private CheckBox _persist;
	/**
	 * Set once credentials come from the launching URI; toggleFields then keeps remember-me
	 * disabled even when it re-enables everything else.
	 */
	private boolean _persistLocked = false;
	private ProgressBar _progressBar;
    private TextView _termsOfServiceLink;
	/**
	 * Holds whichever login or logout task was started last.
	 */
	private AsyncTask<String , Void , ServiceResponse<LoginResult>> _asyncTask;
	
	// Login Form View
	private View _currentView;

    /**
     * One worker thread, so the login call and the camera load run strictly one after the other on
     * it.
     */
    protected ThreadPoolExecutor responsePool;
    /**
     * Cleared when a login starts, and set again in onCreate and by the Observer callback update.
     */
    protected AtomicBoolean responseBack;
    /**
     * True from LoadCameraListTask.onPreExecute until its onPostExecute or onCancelled; onKeyDown
     * reads it to choose between cancelling the load and logging out.
     */
    protected AtomicBoolean loadingCameras;


    /**
     * Both orientation branches are empty, so only the superclass handling takes effect.
     */
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		}
		else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Display d = ((WindowManager) WelsanixApplication.getInstance().getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics m = new DisplayMetrics();
		d.getMetrics(m);

		// Picks the layout by raw screen height in pixels, for example a 480-pixel-tall display
		// gets login_small and an 800-pixel one gets login.
		if (m.heightPixels < 490)  setContentView(R.layout.login_small);
		else                       setContentView(R.layout.login);

        responsePool = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        responseBack = new AtomicBoolean();
        responseBack.set(true);

		// findButtons must run before setListeners, setLoginData and any toggleFields call,
		// because they dereference the view fields it assigns.
		setVersionNo();
        findButtons();
        setListeners();
        setLoginData();
        setPrivacyPolicyLink();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean remember_me = preferences.getBoolean(getString(R.string.preferences_login_remember_me), false);

        // SharedPreferences.Editor applies clear() before the puts when it commits, so this commit
        // empties the default preferences and then writes back only the remember-me value read
        // above.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(getString(R.string.preferences_login_remember_me), remember_me);
        editor.clear();
        editor.commit();

         
       // Created last in onCreate, and it must exist before onKeyDown can run.
       loadingCameras = new AtomicBoolean();
       loadingCameras.set(false);


	}
	
	
	@Override
	 protected void onPause(){
		super.onPause();
		WelsanixApplication.getInstance().WelsanixOnPause();
	 }

	/**
	 * Shows the app version. In debug builds it appends the host text before its first dot, so the
	 * host must contain a dot, since substring(0, -1) throws. An empty version string leaves the
	 * label as the layout set it.
	 */
	private void setVersionNo() {
        String app_ver = WelsanixApplication.getInstance().getAppVer();
        if (!app_ver.equals("")) {
            TextView ver = (TextView) findViewById(R.id.buildName);
            if (ver != null) {
                if (WelsanixApplication.debug) {
                    String serverSuffix = WelsanixApplication.host.substring(0,WelsanixApplication.host.indexOf("."));
                    ver.setText(app_ver + serverSuffix);
                } else {
                    ver.setText(app_ver);
                }
            }
        }

    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The debug flag only selects which menu resource is inflated; item handling is shared in
		// onOptionsItemSelected.
		if ( WelsanixApplication.debug ) {
			inflater.inflate(R.menu.login_menu_debug, menu);
		} else {
			inflater.inflate(R.menu.login_menu, menu);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean handled = true;

		// The two preference screens are opened for a result with RESULT_DEFAULT, and their result
		// codes come back through onActivityResult below.
		switch(item.getItemId()) {
			case R.id.menu_server:
				Intent sp = new Intent(this, ServerPreferenceActivity.class);
				startActivityForResult(sp, RESULT_DEFAULT);
				break;
			case R.id.menu_settings:
				Intent lp = new Intent(this, LoginPreferenceActivity.class);
				startActivityForResult(lp, RESULT_DEFAULT);
				break;
			case R.id.menu_exit:
				finish();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Switches on the result code, not the request code, so any child screen returning these
		// codes is handled the same way.
		switch (resultCode) {
			// An exit result from a child activity ends the whole process at once.
			case RESULT_EXIT:
				System.exit(0);
				this.setResult(RESULT_EXIT);
				finish();
				break;
			// Re-syncs the checkbox with the stored remember-me flag; the checkbox value is the
			// default, so a missing key changes nothing, and a changed checkbox fires its
			// listener, which persists the new value through the login service.
			case RESULT_PREFERENCE:
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
				boolean remember_me_checkbox_value = _persist.isChecked();
				boolean preferences_login_remember_me = preferences.getBoolean("preferences_login_remember_me", remember_me_checkbox_value);
				
				if( preferences_login_remember_me != remember_me_checkbox_value) {
					_persist.setChecked(preferences_login_remember_me);
				}
				break;
		}
		
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// HOME and SEARCH are consumed here. BACK during camera loading cancels that load and
		// re-enables the form. Otherwise BACK starts a logout task and stops the tracker.
		boolean handled = false;

		switch(keyCode) {
			case KeyEvent.KEYCODE_HOME:
			case KeyEvent.KEYCODE_SEARCH:
				handled = true;
				break;
			case KeyEvent.KEYCODE_BACK:
				// Set before either branch, so it holds whether the load is cancelled or a logout
				// starts.
				WelsanixApplication.getInstance().islogin = true;
                if( loadingCameras.get() == true ) {
                    toggleFields(true);
                    // cancel(true) interrupts the task's wait on its future;
                    // LoadCameraListTask.onCancelled then clears loadingCameras.
                    task.cancel(true);
                    break;
                }
				else {
                    _asyncTask = new LogoutTask();
                    _asyncTask.execute();
                    WelsanixApplication.getInstance().tracker.dispatch();
                    WelsanixApplication.getInstance().tracker.stop();
                }
			// The logout branch has no break, so it continues here and the superclass also handles
			// BACK.
			default:
				handled = super.onKeyDown(keyCode, event);
				break;
		}

		return handled;
	}

	/**
	 * Resets per-session state each time the screen comes to the front: the motion-camera flag,
	 * the form, the alert-cancel flag, the broker connections and the camera lists.
	 */
	public void onResume(){
		super.onResume();
		setVersionNo();
        WelsanixApplication.getInstance().setAccountHasMotionCameras(false);
        toggleFields(true);
        
        try
		{
        	WelsanixApplication.getInstance().setBasicTypeAlertCancel(false);
		}
		catch(IllegalArgumentException e)
		{
		    Log.w(TAG, e.getMessage());
		}
        //stop all previous broker connections
        new Thread(new Runnable(){
        	public void run(){
        		try{
        			WelsanixApplication.getInstance().stopBrokers();
        		}catch(Exception e){
        			Log.v("Login", "onResume Error:" + e.toString());
        		}
        	}
        }).start();
        // LoadCameraListTask queries the gateways only when getMyCameras() is null or empty, and
        // this reset sets an empty list.
        WelsanixApplication.getInstance().setMyCameras(new ArrayList<Camera>());
        WelsanixApplication.getInstance().clearCameras();
	}    
    /**
     * true hides the progress views and enables the inputs, false does the reverse; remember-me is
     * enabled only when it is also not locked by URI credentials.
     */
    private void toggleFields(boolean enable){
        _loadingText.setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
        _progressBar.setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
        _username.setEnabled(enable);
        _password.setEnabled(enable);
        _login.setEnabled(enable);
        _persist.setEnabled(enable && !_persistLocked);
    }

    /**
     * URI credentials take precedence; the persisted username and password are used only when the
     * URI gives none.
     */
    private void setLoginData() {
        LoginService service = WelsanixApplication.getInstance().getLoginService();
        String persistedUsername, persistedPassword, persistedPersistence;
        boolean noData = false;
        try {
            Uri data = getIntent().getData();
            if (data != null) {
                String query = data.getQuery();
                if (query != null && query.length() > 0) {
                    // Expects a query of two key=value pairs, user first and password second, and
                    // takes the text after the first '=' of each while ignoring the key names, so
                    // "u=a1&p=b2" yields user "a1" and password "b2"; a missing pair or '=' throws
                    // and is caught below.
                    String[] parse = query.split("&");
                    String user = parse[0].split("=")[1];
                    String pass = parse[1].split("=")[1];
                    if (user == null || pass == null || user.length() <= 0 || pass.length() <= 0) {
                        noData = true;
                    }
                    if (!noData) {
                        _username.setText(user);
                        _password.setText(pass);
                        // URI credentials force remember-me off and disabled, and the return skips
                        // the persisted values.
                        _persist.setChecked(false);
                        _persist.setEnabled(false);
                        _persistLocked = true;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // no uri data, continue
        }
        persistedUsername = service.getPersistedUsername();
        persistedPassword = service.getPersistedPassword();
        persistedPersistence = service.getPersistedPersistence();

        // Case-insensitive check against "TRUE", so both "true" and "True" restore the saved
        // credentials.
        if( persistedPersistence != null && persistedPersistence.toUpperCase().equals("TRUE") ) {
            // Each restored value also checks the box and stores remember-me as true; checking the
            // box fires the listener, which writes "true" back to the login service.
            if(persistedUsername != null) {
                _username.setText(persistedUsername);
                _persist.setChecked(true);

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("preferences_login_remember_me",true);
                editor.commit();
            }
            if(persistedPassword != null) {
                _password.setText(persistedPassword);
                _persist.setChecked(true);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("preferences_login_remember_me",true);
                editor.commit();
            }
        }
    }
    /**
     * Builds an HTML anchor from two string resources, and LinkMovementMethod makes it tappable; a
     * layout without this view is skipped.
     */
    private void setPrivacyPolicyLink(){
        _termsOfServiceLink = (TextView) findViewById(R.id.terms_service_link);
        if(_termsOfServiceLink != null) {
            _termsOfServiceLink.setText(Html.fromHtml("<a href=\"" + getString(R.string.privacy_policy_url) + "\"> " + getString(R.string.privacy_policy) + " </a> <br/>"));
            _termsOfServiceLink.setMovementMethod(LinkMovementMethod.getInstance());
        }

    }
    /**
     * Both layouts must contain these ids, because the fields are used elsewhere without null
     * checks; the loading indicators start hidden.
     */
    private void findButtons() {
		_login = (Button) findViewById(R.id.LoginButton);
		_username = (EditText) findViewById(R.id.Username);
		_password = (EditText) findViewById(R.id.Password);
		_persist = (CheckBox) findViewById(R.id.RememberMe);
		_loadingText = (TextView) findViewById(R.id.loginLoadingText);
		_progressBar = (ProgressBar) findViewById(R.id.loginProgressBar);
		_loadingText.setVisibility(View.INVISIBLE);
		_progressBar.setVisibility(View.INVISIBLE);
	}

	private void setListeners() {
		View.OnClickListener v = new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				// A lockout of 0 allows the login; any other value is shown between two message
				// fragments, and showConfirmUpdateDialog is what sets that lockout.
				int lockOutTime = WelsanixApplication.getInstance().checkAppLockoutTime();
                if(lockOutTime == 0){
					_currentView = view;
	                _asyncTask = new LoginTask();
	                // Arguments are username, password and "true" or "false", in the order
	                // LoginTask.doInBackground reads them from params.
	                _asyncTask.execute(_username.getText().toString(), _password.getText().toString(), Boolean.toString(_persist.isChecked()));
                }
                else{
                	AlertDialog dialog = new AlertDialog.Builder(view.getContext()).create();
                    dialog.setTitle(getString(R.string.vueZoneNotification));
                    dialog.setMessage(getString(R.string.firmwareUpdateText_1) + " " +lockOutTime + " " + getString(R.string.firmwareUpdateText_2));
                    dialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            	dialog.dismiss();
                                                      }
                    });
                    dialog.show();
                }

			}

		};
		_login.setOnClickListener(v);
        _persist.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Each toggle is stored immediately as "true" or "false", the form that
                // setLoginData checks on the next start.
                WelsanixApplication.getInstance().getLoginService().setPersistedPersistence(String.valueOf(isChecked));
            }
        });
	}	
		
	/**
	 * Runs the login call on responsePool and waits up to 60 seconds for it. Any failure or
	 * timeout yields null, which onPostExecute reports as a network problem.
	 */
	private class LoginTask extends AsyncTask<String , Void , ServiceResponse<LoginResult>> {
        Future<ServiceResponse<LoginResult>> loginResult;

		String username ;
        String password ;
        String persist ;
        /**
         * The login future is cancelled and the form re-enabled only if doInBackground already
         * submitted it.
         */
        protected void onCancelled(){
            super.onCancelled();
            if( loginResult != null ) {
                loginResult.cancel(true);
                toggleFields(true);
            }
        }
		protected ServiceResponse<LoginResult> doInBackground(String... params) {
            ServiceResponse<LoginResult> result = null;
            responseBack.set(false);
			username = params[0];
            password = params[1];
            persist = params[2];
            loginResult = responsePool.submit(new Callable<ServiceResponse<LoginResult>>() {

                @Override
                public ServiceResponse<LoginResult> call() throws Exception {
                    ServiceResponse<LoginResult> result = null;
                    // Exceptions from the login call are swallowed and give a null result, the
                    // same as a timeout.
                    try {
                        result = WelsanixApplication.getInstance().getLoginService().login(username, password, persist);

                    } catch( Exception e ) {

                    }
                    return result;
                }
            });

            try {

                // A timed-out login is not cancelled, so it keeps the pool's single thread busy
                // and a later camera load queues behind it.
                result = loginResult.get(60, TimeUnit.SECONDS);

            }catch ( InterruptedException e ) {
                Log.e("WelsanixApplication", "Login InterruptedException");
            }catch( ExecutionException e ) {
                Log.e("WelsanixApplication", "Login ExecutionException");
            }catch( TimeoutException e ) {
                Log.e("WelsanixApplication", "Login TimeoutException");
            }

            return result;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
	        _progressBar.setVisibility(View.VISIBLE);
	        _loadingText.setVisibility(View.VISIBLE);
	        _username.setEnabled(false);
	        _password.setEnabled(false);
	        _login.setEnabled(false);
            _persist.setEnabled(false);
	        _loadingText.setText(getResources().getString(R.string.logging_in));
		}
		
		@Override
		protected void onPostExecute(ServiceResponse<LoginResult> result) {
			
			boolean proceedWithLogin = true;
	    	// For a successful login only, it stores a non-empty offer URL, resets
	    	// AllCamerasActivity.bOfferMessageReceived, and starts the post-login messages when a
	    	// user message exists.
	    	if ( (result != null) && (result.response != null) && Boolean.TRUE.equals(result.response.isLogInSuccessful()) ) {
	    		boolean isUserMessageExists = result.response.getUserMessage() != null;
	    		if(result.response.getOfferURL() != null && !result.response.getOfferURL().equals(""))
	    		{
	    			WelsanixApplication.getInstance().setOfferURL(result.response.getOfferURL());
	    			AllCamerasActivity.bOfferMessageReceived = false;
	    		}
	    		if( isUserMessageExists ) {
	    			processPostLoginMessages(result);
	    		}
	        }

	    	// proceedWithLogin is never changed, so the result branches below always run.
	    	if( proceedWithLogin ) {
				// Branches in order: null result shows a network error; a null success flag shows
				// error1; success loads cameras; a fault shows its text; a failure with a user
				// message shows that message; anything else reports invalid credentials.
				if ( (result == null) ) 	  {
					final Dialog d = new Dialog(login.this);
					d.requestWindowFeature(Window.FEATURE_NO_TITLE);
					d.setContentView(R.layout.custom_layout);
					d.setTitle("");
					TextView text = (TextView) d.findViewById(R.id.serviceResponse);
					text.setText(getResources().getString(R.string.invalidNetwork));
					d.setCanceledOnTouchOutside(true);

					try
					{
						d.show();
						toggleFields(true);
					}
					catch ( Exception e )
					{
						Log.e("login", "exception showing dialog");
					}

					text.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							d.dismiss();
						}
					});
					WelsanixApplication.getInstance().trackGenericEvent(R.string.kEventLoggedIn, "Network Issue");
				}
				else if ( (result.fault == null) && (result.response != null) && (result.response.isLogInSuccessful() == null) ) {
					Dialog d = new Dialog(_currentView.getContext());
					d.setCanceledOnTouchOutside(true);
					d.setTitle(getString(R.string.error1));
					d.show();
					toggleFields(true);
					WelsanixApplication.getInstance().trackGenericEvent(R.string.kEventLoggedIn, "Network Issue");
				} else if ((result.fault == null) && (result.response != null) && (result.response.isLogInSuccessful())) {
					loadCameras();
				} else if (result.fault != null) {
					Log.w("WelsanixApplication", "API Error:" + result.fault);
					final Dialog d = new Dialog(_currentView.getContext());
					d.requestWindowFeature(Window.FEATURE_NO_TITLE);
					d.setContentView(R.layout.custom_layout);
					d.setTitle("");
					d.setCanceledOnTouchOutside(true);
					TextView text = (TextView) d.findViewById(R.id.serviceResponse);
					text.setText(result.fault);
					d.show();
					toggleFields(true);
					WelsanixApplication.getInstance().trackGenericEvent(R.string.kEventLoggedIn, "API Error:" + result.fault);
				} else if( (result != null) && (result.response != null) && !result.response.isLogInSuccessful() && (result.response.getUserMessage() != null) ) {

						WelsanixApplication.getInstance().showAlert(result.response.getUserMessage(), _login.getContext(), result.response.isLogInSuccessful());

                        try {

                            toggleFields(true);

                        } catch ( Exception e ) {
                        }
				}
				else {
					Dialog d = new Dialog(_currentView.getContext());
					d.setCanceledOnTouchOutside(true);
					d.setTitle(R.string.invalidPasswordMessage);
					d.show();
					toggleFields(true);
					WelsanixApplication.getInstance().trackGenericEvent(R.string.kEventLoggedIn, "invalid credentials");
				}
			}
		}
			
	}
	
	/**
	 * Runs the application logout off the main thread; the result is always null.
	 */
	private class LogoutTask extends AsyncTask<String , Void , ServiceResponse<LoginResult>> {

		@Override
		protected ServiceResponse<LoginResult> doInBackground(String... arg0) {
			WelsanixApplication.getInstance().logout();
			return null;
		}

	}

    private void loadCameras()
	{
		try
		{
		    // Stored in task so that a Back press during loading can cancel it; the argument 1 is
		    // not read by doInBackground.
		    task = new LoadCameraListTask();
		    task.execute(1);
			WelsanixApplication.getInstance().trackGenericEvent(R.string.kEventLoggedIn);
		} catch (Exception ex) {
			Log.e("WelsanixApplication", "Error starting AllCameraActivity", ex);
		}
	 }

    /**
     * The caller has already checked that the user message is non-null. A non-empty message is
     * shown through process "1" with the result attached; an empty one runs process "0", which
     * only fetches the service-level message.
     */
    private void processPostLoginMessages(ServiceResponse<LoginResult> result) {
        if( !result.response.getUserMessage().equals("") ) {
            PostLoginMessageTask postLoginMessageTask = new PostLoginMessageTask();
            postLoginMessageTask.setResult(result);
            postLoginMessageTask.execute("1");
        }
        else if( result.response.getUserMessage().length() <= 0 ) {
            PostLoginMessageTask postLoginMessageTask = new PostLoginMessageTask();
            postLoginMessageTask.execute("0");
        }
    }

    /**
     * Refreshes the update counts in the application first. Forced updates covering at least the
     * admin gateway count give the enforced logout: with forced 2 and admin 2 the result is 1,
     * with forced 1 and admin 2 it is 2, and with forced 0 and optional 3 it is 3. No gateways or
     * no updates give 0.
     */
    public int checkFirmwareUpdates() {
		int ret = GW_UPDATE_STATUS_OK;
		int myGatewayCount = 0;
		VueGateway[] gw = WelsanixApplication.getInstance().getGateways();
		if( gw != null ) {
			myGatewayCount = gw.length;
		}

		if (myGatewayCount != 0) {
			WelsanixApplication.getInstance().setForcedUpdateGatewayCount();

            WelsanixApplication.getInstance().setOptionalUpdateGatewayCount(false);

	        int forcedGWCount = WelsanixApplication.getInstance().getForcedUpdateGatewayCount();
	        int optionGWCount = WelsanixApplication.getInstance().getOptionalUpdateGatewayCount();
	        int adminGWCount = WelsanixApplication.getInstance().getAdminGatewayCount();

	        if ((forcedGWCount != 0) || (optionGWCount != 0)) {
	        	if( forcedGWCount > 0 || optionGWCount > 0) {

	        		// Camera update lists are marked only when at least one gateway has a forced
	        		// or optional update.
	        		WelsanixApplication.getInstance().setForcedUpdateCams();
	        		WelsanixApplication.getInstance().setOptionalUpdateCams();

	        	}
	            if((forcedGWCount > 0) && (forcedGWCount >= adminGWCount))            	  {
	    			ret = GW_FORCED_UPDATE_LOGOUT_ENFORCED;
	    		}
	            else if (((forcedGWCount > 0) && (optionGWCount > 0)) || ((forcedGWCount > 0) && (forcedGWCount < adminGWCount))) {
	        		ret = GW_FORCED_UPDATE_LOGOUT_NONENFORCED;
	        	} else {
	        		ret = GW_OPTIONAL_UPDATE;
	        	}
	        }
		}
		return ret;
	}

  /**
   * Loads the account's cameras in the background, with progress text sent through dialogHandler.
   * A null or empty result shows an error, and a non-empty one goes to the firmware check.
   */
  private class LoadCameraListTask extends AsyncTask<Integer, Void, List<Camera>> {

	    private Future<List<Camera>> myCamerasFuture;

	    @Override
	    protected void onCancelled() {

	    	// Waits 1 ms on the camera future without cancelling it, ignores every outcome, and
	    	// then clears loadingCameras so that Back logs out again.
	    	if( myCamerasFuture != null ) {

	    		try {
	    			myCamerasFuture.get(1, TimeUnit.MILLISECONDS );
	    		} catch ( InterruptedException e ) {
	    			
	    		} catch ( ExecutionException e ) {
	    			
	    		} catch ( TimeoutException e ) {
	    			
	    		}
	    	}
	    	loadingCameras.set(false);

	    	super.onCancelled();
	    }

        @Override
        protected List<Camera> doInBackground(Integer... params) {
		  try
		  {
              // Submitted to the single-thread pool, so it starts only after any login call still
              // running there.
              myCamerasFuture = responsePool.submit(new Callable<List<Camera>>() {

                  @Override
                  public List<Camera> call() throws Exception {
                      WelsanixApplication instance = WelsanixApplication.getInstance();

                      List<Camera> myCameras = instance.getMyCameras();
                      List<Camera> allCamerasList = new ArrayList<Camera>();
                      List<Camera> friendCamerasList = new ArrayList<Camera>();

                      // isCancelled here is the enclosing AsyncTask's, checked between network
                      // steps so a Back press stops the work early with null.
                      if (isCancelled()) {
                          return null;
                      }

                      // Queries the network only when no cameras are cached; otherwise the cached
                      // list is returned as it is.
                      if (myCameras == null || myCameras.isEmpty()) {
                          // This runs on a pool thread, so progress text goes through
                          // dialogHandler rather than touching the view directly.
                          Message msg = dialogHandler.obtainMessage();
                          msg.obj = getString(R.string.discoverGW);
                          dialogHandler.sendMessage(msg);
                          VueGateway[] gtw = instance.getGatewayService().getUserGateways();

                          if (isCancelled()) {
                              return null;
                          }

                          // the gateway lookup may return null
                          if (gtw == null) {
                              return null;
                          }

                          // An empty gateway array is stored as null.
                          instance.setGateways(gtw.length != 0 ? gtw : null);
                          if (gtw.length != 0) {
                              for (VueGateway gateway : gtw) {

                                  if (isCancelled()) {
                                      return null;
                                  }

                                  // For each gateway it fetches the proxy and camera list,
                                  // attaches the proxy to each camera, and starts a house-cleaning
                                  // connection for that gateway.
                                  int gatewayId = gateway.id;
                                  VueGatewayProxy vueGatewayProxy = instance.getGatewayService().getVueGatewayProxy(gatewayId);

                                  msg = dialogHandler.obtainMessage();
                                  msg.obj = getString(R.string.discoverCam);
                                  dialogHandler.sendMessage(msg);
                                  myCameras = instance.getCameraService().getCameras(gatewayId);
                                  for (int i = 0; i < myCameras.size(); i++) {
                                      Camera c = myCameras.get(i);
                                      allCamerasList.add(c);
                                  }

                                  // update the gatewayproxy
                                  if (myCameras != null) {
                                      for (Camera m : myCameras) {
                                          m.setVueGatewayProxy(vueGatewayProxy);
                                      }
                                  }

                                  instance.startHouseCleaningConnection(gatewayId);

                                  if (isCancelled()) {
                                      return null;
                                  }

                              }

                              // After the loop, myCameras holds the cameras of every gateway
                              // rather than only the last one fetched.
                              myCameras = allCamerasList;
                          }
                          else {
                              myCameras = new ArrayList<Camera>();
                          }

                          if (isCancelled()) {
                              return null;
                          }

                          VueMediaSearchCriteria criteria = new VueMediaSearchCriteria();
                          int numOfMotionCams = 0;
                          // The first pass counts motion cameras and refills the shared
                          // _motionCameras list; the second fills cameraIds in the same order, so
                          // an account with 2 motion cameras gets a 2-element id array.
                          if (WelsanixApplication.getInstance()._motionCameras != null)
                              WelsanixApplication.getInstance()._motionCameras.clear();
                          for (int i = 0; i < myCameras.size(); i++) {
                              if (myCameras.get(i).isMotionCamera()) {
                                  WelsanixApplication.getInstance()._motionCameras.add(myCameras.get(i));
                                  numOfMotionCams++;
                              }
                          }
                          int x = 0;
                          criteria.cameraIds = new int[numOfMotionCams];
                          for (int i = 0; i < myCameras.size(); i++) {
                              if (myCameras.get(i).isMotionCamera()) {
                                  numOfMotionCams++;
                                  criteria.cameraIds[x++] = myCameras.get(i).getCameraId();
                              }
                          }
                          // The count is above zero only when at least one motion camera exists,
                          // which marks the account for the application.
                          if (numOfMotionCams > 0) {
                              instance.setAccountHasMotionCameras(true);
                          }
                          // Both ends of the search are in GMT; the end is the current time.
                          Calendar endTime = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));


                          // Starts from the last login time, or from 3 days before now when none
                          // is stored.
                          Date lastTime = instance.getLastLoginTime();
                          if (lastTime == null) {
                              Calendar startTime = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
                              startTime.add(Calendar.DAY_OF_YEAR, -1 * MEDIA_ITEMS_DAY_OFFSET);
                              lastTime = startTime.getTime();
                          }

                          criteria.startDate = lastTime;
                          criteria.endDate = endTime.getTime();
                          // Requests at most 10 items, starting at index 0.
                          criteria.maxReturnCount = 10;
                          criteria.startWith = 0;


                          if (isCancelled()) {
                              return null;
                          }

                          // Shared gateways add friend cameras to the same list, each bound to its
                          // shared gateway's proxy, with a house-cleaning connection started when
                          // that proxy exists.
                          VueGateway[] sharedGtw = instance.getGatewayService().getSharedGateways();
                          // A null or empty shared array is stored as null.
                          instance.setSharedGateways(sharedGtw != null && sharedGtw.length > 0 ? sharedGtw : null);
                          if (sharedGtw != null && sharedGtw.length > 0) {
                              for (VueGateway sGtw : sharedGtw) {

                                  if (isCancelled()) {
                                      return null;
                                  }

                                  List<Camera> friendCameras = instance.getCameraService().getFriendCameras(sGtw.id);
                                  for (int i = 0; i < friendCameras.size(); i++) {
                                      Camera fc = friendCameras.get(i);
                                      friendCamerasList.add(fc);
                                      myCameras.add(fc);
                                  }

                                  if (friendCameras != null) {
                                      VueGatewayProxy vueGatewayProxyShared = instance.getGatewayService().getVueGatewayProxy(sGtw.id);
                                      if (vueGatewayProxyShared != null) {
                                          instance.startHouseCleaningConnection(vueGatewayProxyShared.gatewayId);
                                          for (Camera fc : friendCameras) {
                                              fc.setVueGatewayProxy(vueGatewayProxyShared);

                                          }
                                      }
                                  }

                                  if (isCancelled()) {
                                      return null;
                                  }

                              }
                          }
                          // The combined own and shared list is stored in the application before
                          // it is returned.
                          instance.setMyCameras(myCameras);
                      }
                      return myCameras;
                  }
              });

               // Waits up to 700 seconds; a timeout, an interruption from cancel(true) or a
               // failure inside the load is logged and turned into null.
               return myCamerasFuture.get(700, TimeUnit.SECONDS);
		  }
		  catch ( Exception ex )
		  {
			  Log.e("AllCameras", "Error loading cameras", ex);
			  return null;
		  }
	    }

	    @Override
	    protected void onPreExecute() {
	      super.onPreExecute();
          // Set on the main thread before the background work begins, so a Back press from now on
          // cancels the load.
          loadingCameras.set(true);
          Message msg = dialogHandler.obtainMessage();
          msg.obj = getString(R.string.startLoad);
          dialogHandler.sendMessage(msg);

	    }

	    @Override
	    protected void onPostExecute(List<Camera> myCameras) {

          loadingCameras.set(false);
          // Only a non-empty list goes on to the firmware check. Otherwise an error3 dialog is
          // shown unless the app is in the background, and the form is re-enabled only when that
          // dialog is cancelled.
          if( myCameras != null && myCameras.size() > 0 ) {
              final int ret = checkFirmwareUpdates();
              switch(ret) {
                  case GW_FORCED_UPDATE_LOGOUT_ENFORCED:
                      showUpdateDialog(GW_FORCED_UPDATE_LOGOUT_ENFORCED);
                      break;
                  case GW_FORCED_UPDATE_LOGOUT_NONENFORCED:
                      showUpdateDialog(GW_FORCED_UPDATE_LOGOUT_NONENFORCED);
                      break;
                  case GW_OPTIONAL_UPDATE:
                      showUpdateDialog(GW_OPTIONAL_UPDATE);
                      break;
                  case GW_UPDATE_STATUS_OK:
                  default:
                      showAllCamerasActivity();
              }
          }
          else {
              Dialog d = new Dialog(_currentView.getContext());
              d.setCanceledOnTouchOutside(true);
              d.setOnCancelListener(new DialogInterface.OnCancelListener(){

                  @Override
                  public void onCancel(DialogInterface arg0) {
                      toggleFields(true);

                  }

              });

              if( ! WelsanixApplication.getInstance().isWelsanixInBackground ) {
                  d.setTitle(getString(R.string.error3));

                  d.show();
              }
          }
	    }
	  }

    /**
     * Copies each message's String obj into the static _loadingText, so senders must put a String
     * in obj.
     */
    static final Handler dialogHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String msgTxt = (String)msg.obj;

			_loadingText.setText(msgTxt);
		}
    };
    /**
     * The most recent camera-load task, cancelled by onKeyDown.
     */
    protected LoadCameraListTask task;

    /**
     * Process "1" shows the login's user message and needs setResult first. Process "0" shows the
     * service-level alert when the fetched message is non-empty. Both fetch account info in
     * doInBackground.
     */
    private class PostLoginMessageTask extends AsyncTask<String , Void , String> {
    	
    	private ServiceResponse<LoginResult> result;
    	private String 							process;
    	
		protected String doInBackground(String... params) {
			process = params[0];
            return getUserAccountMsg();
		}
		
    	@Override
    	protected void onPostExecute(String serviceLevelMsg) {
    		if(process.equals("1"))
    		{
    			WelsanixApplication.getInstance().showAlert(result.response.getUserMessage(), _login.getContext(), result.response.isLogInSuccessful());
    		}
    		else if( serviceLevelMsg != null && serviceLevelMsg.length() > 0 ) {
    			WelsanixApplication.getInstance().showServiceMsgAlert(_login.getContext());
    		}
    	}
    	
    	public void setResult(ServiceResponse<LoginResult> loginResult) {
    		result = loginResult;
    	}

    }

	@Override
	public void update(Observable observable, Object data) {
        responseBack.set(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	
		try
		{
			// dismissDialog throws IllegalArgumentException if that dialog was never shown, so that
			// case is only logged.
			dismissDialog(LOGGING_IN);
		}
		catch(IllegalArgumentException e)
		{
		    Log.w(TAG, e.getMessage());
		}

	}
	
	/**
	 * Clears islogin and opens the camera screen for a result; it needs _currentView from the
	 * login click.
	 */
	public void showAllCamerasActivity() {
		try {
			WelsanixApplication.getInstance().islogin=false;
			Intent myIntent = new Intent(_currentView.getContext(), AllCamerasActivity.class);
			startActivityForResult(myIntent, RESULT_DEFAULT);
		} catch ( Exception ex ) {
			Log.e("WelsanixApplication", "Error starting AllCameraActivity", ex);
		}
	}
	
	/**
	 * Hides the loading views and picks forced or optional update text. The decline button reads
	 * logout only for the enforced case, and declining then logs out; otherwise it opens the
	 * cameras. Accepting leads to the confirmation dialog.
	 */
	private void showUpdateDialog(final int status) {
	  _progressBar.setVisibility(View.INVISIBLE);
	  _loadingText.setVisibility(View.INVISIBLE);
      final Dialog d = new Dialog(this);
      String noButtonText = getString(R.string.update_later);
      d.setTitle(getString(R.string.vueZoneNotification));
      String updateText = getString(R.string.firmwareOtionalUpdate);

      if( status == GW_FORCED_UPDATE_LOGOUT_NONENFORCED || status == GW_FORCED_UPDATE_LOGOUT_ENFORCED) {
          updateText = getString(R.string.firmwareForcedUpdate);
          if( status == GW_FORCED_UPDATE_LOGOUT_ENFORCED ) {
              noButtonText = getString(R.string.logout);
          }
      }

      d.setContentView(R.layout.firmware_update_dialog);
      TextView t = (TextView)d.findViewById(R.id.updateTextView);
      t.setText(updateText);
      d.show();
      Button update = (Button) d.findViewById(R.id.btn_update);
      Button no = (Button) d.findViewById(R.id.btn_no);
      no.setText(noButtonText);
      update.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			d.dismiss();
			showConfirmUpdateDialog(status);
		}
      });
      no.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			d.dismiss();
			if(status==GW_FORCED_UPDATE_LOGOUT_ENFORCED)
			{
			    toggleFields(true);
				WelsanixApplication.getInstance().logout();
			}
			else {
				showAllCamerasActivity();
			}
		  }
     });

  }
	
	private void showConfirmUpdateDialog(final int status) {
      final Dialog d = new Dialog(this);
      StringBuilder sb = new StringBuilder();
      String noButtonText = "";
      if( status == GW_FORCED_UPDATE_LOGOUT_ENFORCED ) {
          noButtonText = getString(R.string.logout);
      }
      else {
          noButtonText = getString(R.string.update_later);
      }

      // Totals forced and optional counts, so gateways 1+1 and cameras 3+0 read as 2 base stations
      // and 3 cameras; the camera part is omitted when its total is 0.
      int gwUpdateCount = WelsanixApplication.getInstance().getForcedUpdateGatewayCount() + WelsanixApplication.getInstance().getOptionalUpdateGatewayCount();
      int camUpdateCount = WelsanixApplication.getInstance().getForcedUpdateCamCount() + WelsanixApplication.getInstance().getOptionalUpdateCamCount();
      // The duration in minutes comes from the application, chosen by whether any gateway needs
      // updating.
      final int time = WelsanixApplication.getInstance().getUpdateTime(gwUpdateCount > 0);

      sb.append(getString(R.string.you_have) + " " + gwUpdateCount + " " + getString(R.string.base_stations));
      if( camUpdateCount > 0 ) {
          sb.append(" " + getString(R.string.and) + " " + camUpdateCount + " " + getString(R.string.cameras));
      }
      sb.append(" " + getString(R.string.that_will_be_update) + " " + time + " " + getString(R.string.minutes_to_complete));


      d.setContentView(R.layout.firmware_update_dialog);
      d.setTitle("Confirm update");
      TextView t = (TextView)d.findViewById(R.id.updateTextView);
      t.setText(sb);
      d.show();
      Button update = (Button) d.findViewById(R.id.btn_update);
      Button no = (Button) d.findViewById(R.id.btn_no);
      no.setText(noButtonText);
      update.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			d.dismiss();
			// Lockout ends time minutes from now in milliseconds, so 10 minutes adds 600000; until
			// then the login button shows the lockout message.
			WelsanixApplication.getInstance().setAppLockoutTime(System.currentTimeMillis() + (time * 60000));
			FirmwareUpgradeTask firmwareUpgradeTask = new FirmwareUpgradeTask();
			firmwareUpgradeTask.execute();
		}
      });
      no.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			d.dismiss();
			if( status == GW_FORCED_UPDATE_LOGOUT_ENFORCED ) {
			    toggleFields(true);
				WelsanixApplication.getInstance().logout();
			}
			else {
				showAllCamerasActivity();
			}
		  }
     });
  }

  /**
   * On returning to this screen, it sets the alert-cancel flag and then dismisses and empties the
   * application's shared alert dialog list.
   */
  @Override
  public void onRestart()
  {
     super.onRestart();
     WelsanixApplication.getInstance().setBasicTypeAlertCancel(true);

    ArrayList<AlertDialog> alertDialogList=WelsanixApplication.getInstance().alertDialogList;
         if(alertDialogList!=null && alertDialogList.size()>0){
         for(int i=0;i<alertDialogList.size();i++){
            alertDialogList.get(i).dismiss();
         }

     }
     if(alertDialogList!=null){
         alertDialogList.clear();
     }
  }


    /**
     * Called from PostLoginMessageTask off the main thread. It stores the service level type and
     * message only when the type is non-empty and otherwise returns "".
     */
    public String getUserAccountMsg() {
        LoginService service = WelsanixApplication.getInstance().getLoginService();
        ServiceResponse<UserAccountInfo> usrInfoResponse =null;
        String serviceLevelMsg = "";
        if(service != null) {
        	usrInfoResponse= service.getUserAccountInformation();
        }
        if( (usrInfoResponse != null) && (usrInfoResponse.response != null) && (usrInfoResponse.response.serviceLevelType !=  null) && (!usrInfoResponse.response.serviceLevelType.equals("")) ) {
        	WelsanixApplication.getInstance().setServiceLevelType(usrInfoResponse.response.serviceLevelType);
         	serviceLevelMsg =usrInfoResponse.response.getUserServiceLevelMessage();
        	WelsanixApplication.getInstance().setServiceLevelMessage(serviceLevelMsg);
        }
		return serviceLevelMsg;
    }
    /**
     * For each active gateway whose firmware is not current, it sends a gateway upgrade request
     * with a flag that depends on whether the current version is at or above a fixed value.
     * Otherwise it sends an upgrade request to each upgradable camera on that gateway. Afterwards
     * it logs out.
     */
    private class FirmwareUpgradeTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Boolean doInBackground(Void... params) {
        	VueGateway[] gtw = WelsanixApplication.getInstance().getGateways();
            if(gtw != null)
            {
            	for(VueGateway g : gtw)
            	{
            		if(g.isActive)
            		{
	        			if( ! g.vueFirmware.type.equals(FirmwareUpdateSuggestionType.CURRENT) ) {
	                        boolean isVueGatewayUpgradeMinimal = g.vueFirmware.currentVersion >= 33751042;
	        				g.sendUpgradeRequest(isVueGatewayUpgradeMinimal);
	        			}
	        			else if(g.isActive){
	        				List<Camera> cams = WelsanixApplication.getInstance().getUpgradableCamerasByGateway(g.id);
	        				if(cams != null)
	        				{
	        					for(Camera c : cams)
	        					{
	        						c.sendUpgradeRequest();
	        					}
	        				}
	        			}
            		}
            	}
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Sleeps 1 second on the main thread; the finally block re-enables the form and logs
            // out even if that sleep is interrupted.
            try 
            {
				Thread.sleep(1000);
			} 
            catch (InterruptedException e) 
            {
			}
            finally
            {
                toggleFields(true);
            	WelsanixApplication.getInstance().logout();
            }
        }
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
	
}
