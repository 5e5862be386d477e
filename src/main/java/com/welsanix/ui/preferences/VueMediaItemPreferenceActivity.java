/*
 * Shows and edits one motion camera's auto-record, motion sensor and alert settings as a
 * preference screen, working on the camera selected in the application object. onCreate loads the
 * layout and looks up the preferences, onPostCreate attaches change listeners, and each onResume
 * fills the widgets from the camera, disables items the account's service level forbids, and
 * snapshots the arm/disarm message and the sensor state. Most listeners write the new value into
 * the camera model and then push it through the camera controller on a new background thread.
 * Turning the sensor on or off is not sent by its listener; it is sent on pause by ArmCameraTask,
 * which compares the snapshot with a freshly built message.
 */
package com.welsanix.ui.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.welsanix.R;
import com.welsanix.application.WelsanixApplication;
import com.welsanix.model.Camera;
import com.welsanix.model.UserAccountInfo;
import com.welsanix.model.camera.AutoRecordModeType;
import com.welsanix.model.camera.BrightnessLevel;
import com.welsanix.model.camera.ImageCaptureFormatType;
import com.welsanix.model.camera.ImageResolution;
import com.welsanix.model.camera.MotionCamSettingType;
import com.welsanix.model.camera.ZoomLevel;
import com.welsanix.ui.BaseActivity;
import com.welsanix.util.SeekBarPreference;

import java.util.Arrays;

/**
 * Holds the selected camera and the preference widgets as fields shared between the lifecycle
 * callbacks and the listeners; findViews sets the widget fields once, and later code uses them
 * without null checks except for the zoom preference.
 */
public class VueMediaItemPreferenceActivity extends PreferenceActivity
{
    private static final String TAG = "IndividualCameraPreferenceActivity";

    /**
     * Platform line separator, used as a regular expression in the e-mail list listener to turn
     * each line of the entered text into a comma-separated entry; on Android it is a newline.
     */
    public static String NEW_LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Only used in onPause, where a new task is created on every pause.
     */
    private ArmCameraTask armCameraTask = null;
    /**
     * Read from the application once in onCreate; every listener and background thread works on
     * this same object, so values written here are the ones the controller calls read.
     */
    private Camera currentlySelectedCamera;

    private CheckBoxPreference motion_sensor_on;
    private ListPreference motion_sensor_capture_format;
    private ListPreference motion_sensor_capture_duration;
    private ListPreference auto_record_resolution;
    private Preference auto_record_zoom_level;
    private ListPreference auto_record_lighting;

    private CheckBoxPreference motion_sensor_alert_on;
    private EditTextPreference motion_sensor_alert_message;
    private MyEditTextPref  motion_sensor_alert_email_list;
    private SeekBarPreference sensitivity_level;

    /**
     * Arm/disarm message built in onResume from the camera state at that moment; ArmCameraTask
     * compares it with a message built at pause to decide whether anything must be sent.
     */
    private byte[] currentMessageData;

    /**
     * Sensor state at the last resume, so the task can detect a toggle even when the two messages
     * compare equal.
     */
    private boolean wasMotionOn;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When no camera is selected, setPreferenceValues skips filling and buildMessage returns
        // null.
        currentlySelectedCamera = WelsanixApplication.getInstance().getCurrentlySelectedCamera();
        this.addPreferencesFromResource(R.xml.preferences_vue_media_item);
        findViews();

        // Closes the screen when the selected camera reports an event in progress.
        if (currentlySelectedCamera!=null && currentlySelectedCamera.isEventInProgress())
            finish();

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The task's field initialisers run here on the UI thread, so the camera state is captured
        // at pause time; execute then moves only the sending to a background thread.
        armCameraTask = new ArmCameraTask();

        armCameraTask.execute();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // When the login flag is set, the exit result is returned and the screen closes; the code
        // below still runs in this call because finish does not return early.
        if (WelsanixApplication.getInstance().islogin)
        {
            setResult(BaseActivity.RESULT_EXIT);
            finish();
        }

        // The order matters: setPreferenceValues enables the capture duration for the video
        // format, and the service-level check that follows can still disable it.
        setPreferenceValues();
        disablePreferencesByServiceLevel();

        //Keep a record of the current motion sensor status
        currentMessageData = buildMessage();
        wasMotionOn = currentlySelectedCamera.isMotionSensorOn();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The hardware back key finishes without a result code, then still passes the event to the
		// superclass.
		if (KeyEvent.KEYCODE_BACK == keyCode) {

			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

    /**
     * Only turns preferences off and never back on, so once a flag is false the item stays
     * disabled for the life of the screen. It reads the account info from the application on each
     * call and dereferences it without a check.
     */
    private void disablePreferencesByServiceLevel() {

        UserAccountInfo info   = WelsanixApplication.getInstance().getUserAccountInfo();

        // Disable the settings that the user's service level does not allow

        if (info.enableCaptureVideo== false) {
            motion_sensor_capture_format.setEnabled(false);
            motion_sensor_capture_duration.setEnabled(false);
            auto_record_resolution.setEnabled(false);
        }

        if (info.enableChangeSensitivity==false)  {
            sensitivity_level.setEnabled(false);
        }


        if (info.enablePanzoom==false)  {
            auto_record_zoom_level.setEnabled(false);
        }

        if (info.enableChangeLighting==false)  {
            auto_record_lighting.setEnabled(false);
        }

        if (info.enableChangeEmailText==false)  {
            motion_sensor_alert_message.setEnabled(false);
        }

    }

    /**
     * Encodes the camera's current arm state through the controller; returns null when no camera
     * is selected, and ArmCameraTask then sends nothing.
     */
    private byte[] buildMessage() {

        return currentlySelectedCamera==null?null: WelsanixApplication.getInstance().getCameraController().buildArmDisarmSensorMessage(currentlySelectedCamera, currentlySelectedCamera.isMotionSensorOn());
    }

    /**
     * Looks up each preference by its key in the screen loaded from the XML resource; the casts
     * require each key to map to the matching preference type, and the sensitivity slider is found
     * under the key seekBarPreference.
     */
    private void findViews()
    {
        auto_record_resolution = (ListPreference) this.getPreferenceScreen().findPreference("auto_record_resolution");
        auto_record_zoom_level = this.getPreferenceScreen().findPreference("auto_record_zoom_level");
        auto_record_lighting = (ListPreference) this.getPreferenceScreen().findPreference("auto_record_lighting");

        motion_sensor_on = (CheckBoxPreference) this.getPreferenceScreen().findPreference("motion_sensor_on");
        motion_sensor_capture_format = (ListPreference) this.getPreferenceScreen().findPreference("motion_sensor_capture_format");
        motion_sensor_capture_duration = (ListPreference) this.getPreferenceScreen().findPreference("motion_sensor_capture_duration");
        // Starts enabled; setPreferenceValues and the format listener later enable or disable it
        // according to the capture format.
        motion_sensor_capture_duration.setEnabled(true);
        motion_sensor_alert_on = (CheckBoxPreference) this.getPreferenceScreen().findPreference("motion_sensor_alert_on");
        motion_sensor_alert_message = (EditTextPreference) this.getPreferenceScreen().findPreference("motion_sensor_alert_message");
        motion_sensor_alert_email_list = (MyEditTextPref) this.getPreferenceScreen().findPreference("motion_sensor_alert_email_list");
        sensitivity_level= (SeekBarPreference) this.getPreferenceScreen().findPreference("seekBarPreference");
    }


    /**
     * Runs on every preference tap; only the sensitivity slider gets extra handling, reloading the
     * level from the camera model so it shows the last stored value.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen caller, Preference pref)
    {
        if (pref == sensitivity_level )
        {
            // Refresh the slider with the camera's current sensitivity
            int iLevel  = currentlySelectedCamera.getVueCamera().motionCamSettingsInfo.pirSensitivityMSS;
            sensitivity_level.setCurrentValue(iLevel);


        }

        return super.onPreferenceTreeClick(caller, pref);
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        // Listeners are attached here, after onCreate has looked up the preferences and before
        // onResume fills the values; programmatic setValue and setChecked calls do not go through
        // these listeners, so filling the screen sends nothing to the camera.
        super.onPostCreate(savedInstanceState);
        setListeners();
    }

    private void setPreferenceValues()
    {
        // Without a camera nothing is filled and the preferences keep their current values.
        if ((currentlySelectedCamera != null))
        {
            // Non-motion cameras get both settings categories disabled instead of having values
            // filled in.
            if (currentlySelectedCamera.isMotionCamera())
            {
                // auto record
                ImageResolution resolution = currentlySelectedCamera.getAutoRecordResolution();

                if (resolution != null)
                {
                    // The size text serves as both the stored value and the summary, so it must
                    // match one of the list's entry values for the list to mark it as selected.
                    auto_record_resolution.setValue(resolution.getSizeText());
                    auto_record_resolution.setSummary(resolution.getSizeText());
                }
                else
                    Log.d(TAG, "resolution is null");

                BrightnessLevel brightness = currentlySelectedCamera.getAutoRecordLighting();

                if (brightness != null)
                {
                    // The raw level string selects the list entry, while the localized string is
                    // shown as the summary.
                    auto_record_lighting.setValue(brightness.getLevelString());
                    auto_record_lighting.setSummary(brightness.getLevelStringLocalized());
                }

                		//motion_sensor

                motion_sensor_on.setChecked(currentlySelectedCamera.isMotionSensorOn());

                // The summary follows the checkbox state that was just copied from the camera.
                if (motion_sensor_on.isChecked())
                    motion_sensor_on.setSummary(R.string.motion_sensor_on);
                else
                    motion_sensor_on.setSummary(R.string.motion_sensor_off);

               // motion_sensor_capture_duration
               int iDuration  =  currentlySelectedCamera.getMotionSensorCaptureDuration();

               // Durations of 11, 41 and 91 are stored as 10, 40 and 90
               if (iDuration==10 || iDuration==40 || iDuration==90 || iDuration== 11 || iDuration== 41 || iDuration== 91 )
               {
                   if (iDuration== 11 || iDuration== 41 || iDuration== 91 )
                   { iDuration--;}

                   // A stored 41 is decremented to 40 above, written back to the camera as "40"
                   // and selected in the list; a value outside the six, such as 20, skips this
                   // block, so the list keeps its previous value and summary.
                   currentlySelectedCamera.setMotionSensorCaptureDuration(""+iDuration);
                   motion_sensor_capture_duration.setValue(""+iDuration);
                   motion_sensor_capture_duration.setSummary(""+iDuration);
               }

                // The format is dereferenced without a check; its value picks the list entry and
                // its localized form becomes the summary.
                ImageCaptureFormatType currentFormat = currentlySelectedCamera.getMotionSensorCaptureFormat();
                motion_sensor_capture_format.setValue(currentFormat.getFormat());
                motion_sensor_capture_format.setSummary(currentFormat.getFormatLocalized());

                // The duration is enabled only for the video format.
                if (ImageCaptureFormatType.VIDEO.equals(currentFormat))
          	  		motion_sensor_capture_duration.setEnabled(true);
                else
            		motion_sensor_capture_duration.setEnabled(false);

                // The alert checkbox and its summary are set from the camera in the same way as
                // the sensor checkbox above.
                motion_sensor_alert_on.setChecked(currentlySelectedCamera.isMotionSensorAlertOn());

                if (motion_sensor_alert_on.isChecked())
                    motion_sensor_alert_on.setSummary(R.string.motion_sensor_alert_on);
                else
                    motion_sensor_alert_on.setSummary(R.string.motion_sensor_alert_off);

                // The message and the e-mail list are copied into the edit fields so their dialogs
                // open with the camera's current text.
                motion_sensor_alert_message.setText(currentlySelectedCamera.getMotionSensorAlertMessage());
                motion_sensor_alert_email_list.setText(currentlySelectedCamera.getMotionSensorAlertEmailList());


                // The slider's default value, current value and summary all come from the same
                // camera field, pirSensitivityMSS.
                int iLevel  = currentlySelectedCamera.getVueCamera().motionCamSettingsInfo.pirSensitivityMSS;
                sensitivity_level.setDefaultValue(iLevel);
                sensitivity_level.setCurrentValue(iLevel);
                sensitivity_level.setSummary(""+currentlySelectedCamera.getVueCamera().motionCamSettingsInfo.pirSensitivityMSS);
            }
            else
            {
                ((PreferenceCategory) this.findPreference("auto_record_settings")).setEnabled(false);
                ((PreferenceCategory) this.findPreference("motion_sensor_settings")).setEnabled(false);
            }
        }
    }

    @Override
    public void onContentChanged()
    {
        super.onContentChanged();
    }

    /**
     * Reads the camera's zoom level and changes nothing; it logs a warning when no camera is
     * selected and a debug note when the level or the zoom preference is null.
     */
    public void updateAutoRecordZoomLevel()
    {
        if (currentlySelectedCamera == null)
            Log.w(TAG, "current camera is null");
        else
        {
            ZoomLevel zoom_level = currentlySelectedCamera.getAutoRecordZoomLevel();

            if (zoom_level != null && auto_record_zoom_level !=  null)
            {
            }
            else
                Log.d(TAG, "zoom is null");
        }
    }


    /**
     * Each value listener updates the camera model first and the summary second, then starts a new
     * thread so the controller update runs off the UI thread; returning true lets the preference
     * store and show the new value.
     */
    private void setListeners() {

        Intent intent = new Intent(this, CameraAutoRecordSettingsPanZoomActivity.class);
        intent.putExtra("BackMenuOnly", "true");

        // The zoom preference opens the pan-zoom screen through its intent rather than through a
        // listener, and it is the only preference checked for null in this method; the
        // BackMenuOnly extra is passed as the string "true", not as a boolean.
        if( auto_record_zoom_level !=  null)
        {
            auto_record_zoom_level.setIntent(intent);
        }

        auto_record_resolution.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference,  Object newValue)
                {
                    // newValue is the chosen entry value as a string; the camera receives that
                    // string, and the summary shows the same raw text.
                    currentlySelectedCamera.setAutoRecordResolution((String)newValue);

                    auto_record_resolution.setSummary((String)newValue);

                    // Each change starts its own thread, so two quick changes can reach the
                    // controller in either order; each thread reads the shared camera object at
                    // the moment it runs.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            WelsanixApplication.getInstance().getCameraController().updateMotionSensor( currentlySelectedCamera, MotionCamSettingType.AUTO_RECORD_SETTINGS);
                        }
                    }).start();

                    // The analytics event is recorded on the UI thread without waiting for the
                    // update thread.
                    WelsanixApplication.getInstance().trackGenericEvent(R.string.kEventChangedResolution_m);

                    return true;
                }
            });

        auto_record_lighting.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    currentlySelectedCamera.setAutoRecordLighting((String) newValue);

                    // The raw value set as the summary is replaced at once by the localized level
                    // read back from the camera, so the camera must turn that string into a
                    // non-null level.
                    auto_record_lighting.setSummary((String)newValue);

                    // Show the localized brightness level as summary
                    BrightnessLevel brightness = currentlySelectedCamera.getAutoRecordLighting();

                    auto_record_lighting.setSummary(brightness.getLevelStringLocalized());

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            WelsanixApplication.getInstance().getCameraController().updateMotionSensor( currentlySelectedCamera, MotionCamSettingType.AUTO_RECORD_SETTINGS);
                        }
                    }).start();

                    WelsanixApplication.getInstance().trackGenericEvent(R.string.kEventChangedBrightness_m);

                    return true;
                }
            });

        motion_sensor_on.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    // The second argument is passed as true, and no controller update is started
                    // here; the change reaches the camera through ArmCameraTask on pause, which
                    // compares the new state with wasMotionOn.
                    currentlySelectedCamera.setMotionSensorOn((Boolean) newValue, true);
                    boolean isOn = ((Boolean) newValue).booleanValue();

                    if (isOn)
                        motion_sensor_on.setSummary(R.string.motion_sensor_on);
                    else
                        motion_sensor_on.setSummary(R.string.motion_sensor_off);

                    WelsanixApplication.getInstance().trackGenericEvent(R.string.kEventChangedArmed_m);

                    return true;
                }
            });

        motion_sensor_capture_format.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    currentlySelectedCamera.setMotionSensorCaptureFormat((String)newValue);
                    motion_sensor_capture_format.setSummary((String)newValue);
                    // getFormat maps the entry value back to the enum so the localized summary can
                    // replace the raw one; a format other than SNAPSHOT or VIDEO matches neither
                    // case and leaves the duration as it is.
                    ImageCaptureFormatType format = ImageCaptureFormatType.getFormat((String)newValue);
                    motion_sensor_capture_format.setSummary(format.getFormatLocalized());

                    switch (format)
                    {
                        case SNAPSHOT:
                            motion_sensor_capture_duration.setEnabled(false);

                            break;
                        case VIDEO:
                            motion_sensor_capture_duration.setEnabled(true);

                            // Use the video duration entries and values
                            motion_sensor_capture_duration.setEntries(R.array.entries_motion_sensor_settings_duration);
                            motion_sensor_capture_duration.setEntryValues(R.array.entryValues_motion_sensor_settings_duration);

                            // 10 sec is the default duration for video
                            currentlySelectedCamera.setMotionSensorCaptureDuration("10"); //Set 10 sec
                            motion_sensor_capture_duration.setValue("10");  //Set 10 sec
                            motion_sensor_capture_duration.setSummary("10"); //Set 10 sec

                            break;
                    }

                    // The format change, together with the duration reset for video, goes out in a
                    // single MOTION_SENSOR_SETTINGS update.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            WelsanixApplication.getInstance().getCameraController().updateMotionSensor( currentlySelectedCamera, MotionCamSettingType.MOTION_SENSOR_SETTINGS);
                        }
                    }).start();


                    WelsanixApplication.getInstance().trackGenericEvent(R.string.kEventChangedRecordType_m);

                    return true;
                }
            });

        motion_sensor_capture_duration.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    // Stores the entry value as given; the rewrite of 11, 41 and 91 in
                    // setPreferenceValues happens only when values are loaded.
                    currentlySelectedCamera.setMotionSensorCaptureDuration((String)newValue);
                    motion_sensor_capture_duration.setSummary((String)newValue);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            WelsanixApplication.getInstance().getCameraController().updateMotionSensor( currentlySelectedCamera, MotionCamSettingType.MOTION_SENSOR_SETTINGS);
                        }
                    }).start();

                    WelsanixApplication.getInstance().trackGenericEvent(R.string.kEventChangedRecordDuration_m);

                    return true;
                }
            });

        motion_sensor_alert_on.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                	// alert_on is the listener's return value, not the alert state: true lets the
                	// checkbox take the new value, and false keeps the checkbox as it was set
                	// here.
                	boolean alert_on = false;

                	boolean isOn = ((Boolean) newValue).booleanValue();
                	// Turning alerts on returns false, so the checkbox stays unchecked until the
                	// e-mail list listener accepts a list.
                	if (isOn)
                	{
                		// Turning alerts on first asks for the e-mail list
                		motion_sensor_alert_on.setChecked(false);
                		MyEditTextPref pRef = (MyEditTextPref) getPreferenceScreen().findPreference("motion_sensor_alert_email_list");
						// The flag tells the e-mail list listener that its dialog was opened from
						// the checkbox, so that a valid list also switches alerts on; the listener
						// clears the flag.
						pRef.m_bWasSentFromAnotherControl = true;
						pRef.show();
                	}
                	else
                	{
                		// Turning alerts off takes effect at once and sends the alert settings.
                		SetMotionSensorAlertOnOff(isOn);
                		alert_on = true;
                	}

                    return alert_on;
                }
            });

        motion_sensor_alert_message.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    currentlySelectedCamera.setMotionSensorAlertMessage((String)newValue);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            WelsanixApplication.getInstance().getCameraController().updateMotionSensor( currentlySelectedCamera, MotionCamSettingType.ALERT_SETTINGS);
                        }
                    }).start();

                    WelsanixApplication.getInstance().trackGenericEvent(R.string.kEventAccessedAlertMessage_m);

                    return true;
                }
            });

        motion_sensor_alert_email_list.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                	// The preference passed in is the e-mail list preference itself, read here for
                	// its flag.
                	MyEditTextPref pRef = (MyEditTextPref)preference;

                    String newEmailList = (String)newValue;
                	newEmailList = newEmailList.replaceAll(NEW_LINE_SEPARATOR, ",");
                	// Spaces around the commas, as in "a@x.com, b@y.com", are not part of the addresses.
                	newEmailList = newEmailList.replaceAll("\\s*,\\s*", ",");
            		String[] validatedList = newEmailList.split(",");

            		boolean isValid = true;
            		for (String addr : validatedList)
            		{
                		// Empty entries are rejected here before isValidEmail is reached, since
                		// isValidEmail itself accepts an empty string; one bad address rejects the
                		// whole list.
                		if (addr == null || addr.equals("") || isValidEmail(addr) == false)
                		{
                			isValid = false;
                			break;
                		}
            		}

                	if (isValid)
                	{
                		if (pRef.m_bWasSentFromAnotherControl)
                		{
                			pRef.m_bWasSentFromAnotherControl = false;
                			motion_sensor_alert_on.setChecked(true);
                			SetMotionSensorAlertOnOff(true);
                		}

                		// Only a valid list is stored in the camera and sent; the normalized comma
                		// form is also written back into the edit field.
                		currentlySelectedCamera.setMotionSensorAlertEmailList(newEmailList);
                		new Thread(new Runnable() {
                		@Override
                            public void run() {
                                WelsanixApplication.getInstance().getCameraController().updateMotionSensor( currentlySelectedCamera, MotionCamSettingType.ALERT_SETTINGS);
                            }
                    	}).start();
                		motion_sensor_alert_email_list.setText(newEmailList);
                    	WelsanixApplication.getInstance().trackGenericEvent(R.string.kEventAccessedAlertEmailList_m);
                	}
                	else
                	{
                		// An invalid list turns alerts off, sends that change and shows a dialog,
                		// while the camera keeps its previous e-mail list.
                		SetMotionSensorAlertOnOff(false);
                		motion_sensor_alert_on.setChecked(false);
                		AlertDialog.Builder builder = new AlertDialog.Builder(VueMediaItemPreferenceActivity.this);
            			builder.setMessage(getString(R.string.invalid_email))
            				   .setCancelable(false)
            				   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            				   {
            					public void onClick(DialogInterface dialog, int id) {
             					dialog.cancel();
            					}
            				   });
            			builder.show();
                	}

                    return true;
                }
            });

        sensitivity_level.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
         public boolean onPreferenceChange(Preference preference, Object newValue)
         {
         	// The new value is expected as an Integer and is written straight into the camera's
         	// sensitivity field, which the slider reads back on each tap.
         	Integer newLevel  = (Integer)(newValue);
         	sensitivity_level.setSummary(""+newLevel);

            currentlySelectedCamera.getVueCamera().motionCamSettingsInfo.pirSensitivityMSS = newLevel;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    WelsanixApplication.getInstance().getCameraController().updateMotionSensor( currentlySelectedCamera, MotionCamSettingType.MOTION_SENSOR_SETTINGS);
                }
            }).start();

            WelsanixApplication.getInstance().trackGenericEvent(R.string.kEventChangedSensitivity_m);

              return true;
         }

            });


    }

    /**
     * Shared by the alert checkbox and the e-mail list listener: it stores the alert flag, updates
     * the summary, sends the alert settings on a new thread and records the analytics event. It
     * does not change the checkbox itself, so its callers set the checkbox or let the listener's
     * return value do it.
     */
    public void SetMotionSensorAlertOnOff(boolean isOn)
    {
    	currentlySelectedCamera.setMotionSensorAlertOn(isOn);
    	if (isOn)
    		motion_sensor_alert_on.setSummary(R.string.motion_sensor_alert_on);
        else
        	motion_sensor_alert_on.setSummary(R.string.motion_sensor_alert_off);

        new Thread(new Runnable() {
    		@Override
            public void run() {
            	WelsanixApplication.getInstance().getCameraController().updateMotionSensor( currentlySelectedCamera, MotionCamSettingType.ALERT_SETTINGS);
            }
        }).start();

		WelsanixApplication.getInstance().trackGenericEvent(R.string.kEventChangedAlert_m);
    }

    /**
     * Null and the empty string count as valid; anything else must fully match the platform's
     * e-mail address pattern.
     */
    public final static boolean isValidEmail(CharSequence target)
    {
    	if (target == null || target.equals(""))
    		return true;
    	else
    		return (Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the back menu; returning true makes the menu show.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.back_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean bReturnCode = true;

		switch (item.getItemId())
		{
		// Handle item selection
		case R.id.menu_back:
			// The media item result marks leaving through the back menu item, unlike the hardware back
			// key, which finishes without setting a result.
			setResult(BaseActivity.RESULT_MEDIA_ITEM);
			finish();
			bReturnCode = true;
			break;
		default:
			bReturnCode = super.onOptionsItemSelected(item);
		}

		return bReturnCode;
	}
    /**
     * Sends the arm/disarm change after the screen pauses; its field initialisers read the
     * activity's snapshot fields and the camera when the task is constructed, so only
     * doInBackground runs off the UI thread.
     */
    class ArmCameraTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * compare is true when nothing in the arm message has changed since resume, and
         * flippedOnOrOff catches a toggle of the sensor state itself.
         */
        byte[] latestMessage = buildMessage();
        boolean compare = Arrays.equals(currentMessageData, latestMessage);
        boolean flippedOnOrOff = wasMotionOn != currentlySelectedCamera.isMotionSensorOn();

        /**
         * The mode reflects the camera state at construction: sensor on gives MOTION_SENSOR_ARMED
         * and sensor off gives MOTION_SENSOR_DISARMED.
         */
        AutoRecordModeType mode = currentlySelectedCamera.isMotionSensorOn() ? AutoRecordModeType.MOTION_SENSOR_ARMED :
                AutoRecordModeType.MOTION_SENSOR_DISARMED;

        /**
         * The camera captured at construction, used by the background calls.
         */
        private Camera currentCamera = currentlySelectedCamera;

        public ArmCameraTask() {}

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void...params) {

            // Send the arm/disarm message only if the settings changed
            if ((currentMessageData != null) && (latestMessage != null)  && (!compare || flippedOnOrOff )) {
                // Example: resumed with the sensor off and then toggled on, flippedOnOrOff is true
                // and mode is MOTION_SENSOR_ARMED, so both the service update and the message are
                // sent; toggled on and back off before pausing, flippedOnOrOff is false and
                // sending depends only on whether the messages differ. If either message is null,
                // nothing is sent.
                WelsanixApplication.getInstance().getCameraService().updateAutoRecordModeType(currentCamera.getSensorAddress(), currentCamera.getVueCamera().gatewayId, mode);
                WelsanixApplication.getInstance().getCameraController().sendArmDisarm(latestMessage, currentCamera);
            }

            // The result is always true, and onPostExecute only passes it to the superclass.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }
}
