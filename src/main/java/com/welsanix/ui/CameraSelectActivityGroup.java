/*
 * Hosts one CameraSelectActivity inside this ActivityGroup and replaces it with a new instance
 * each time the user moves to the next or previous camera. showView clears the local activity
 * manager, starts the child under a fixed id with a direction extra, and makes the child's decor
 * view this group's content. Horizontal flings, caught by the inner gesture listener, reach
 * showNextCamera or showPreviousCamera. These unload the current camera, move the application's
 * camera selection and then call showView. Touch and menu handling both check the child's
 * isButtonsEnabled, and all-cameras or exit results from launched activities are passed to this
 * group's caller before the group finishes.
 */
package com.welsanix.ui;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.welsanix.R;
import com.welsanix.application.WelsanixApplication;
import com.welsanix.ui.preferences.VueMediaItemPreferenceActivity;

public class CameraSelectActivityGroup extends ActivityGroup {
    /**
     * Set to the most recently created instance in onCreate so other code can reach the group;
     * nothing here clears it.
     */
    public static CameraSelectActivityGroup group;
    /**
     * Static, so it is shared by every instance; set by the back key in onKeyDown and cleared in
     * onCreate and onResume.
     */
    protected static boolean isBackKeyPressed;
    private View currentView;
    public static final int DIRECTION_PREV = 1;
    public static final int DIRECTION_NEXT = 2;
    /**
     * Fixed child id; because showView removes all activities before starting one, at most one
     * child is hosted at a time.
     */
    private static final String ACTIVITY_ID = "1";
    /**
     * True only after re-creation from a saved state whose "isMenuDisabled" string parses as true;
     * onPrepareOptionsMenu then enables the back and exit groups even while the child's buttons
     * are disabled.
     */
    private boolean orientationChangeInstance = false;

    @Override
    public android.app.Activity getCurrentActivity()
    {
        return super.getCurrentActivity();
    }

    /**
     * @see Activity.onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null){
            // A missing key makes getString return null, and Boolean.parseBoolean(null) is false,
            // so the flag stays false.
            orientationChangeInstance = Boolean.parseBoolean(savedInstanceState.getString("isMenuDisabled"));
        }
        isBackKeyPressed = false;
        group = this;
        // The detector must exist before any touch reaches onTouchEvent.
        myGestureDetector = new GestureDetector(new MyGestureDetector());
        // Direction 0 matches neither DIRECTION_PREV nor DIRECTION_NEXT, which marks the first
        // display.
        showView(0);
    }

    public void showView(int direction) {
        // Removing every activity first destroys the previous child, so startActivity under the
        // same id creates a new instance instead of reusing the old one.
        getLocalActivityManager().removeAllActivities();

        currentView = getLocalActivityManager().startActivity(ACTIVITY_ID,
            new Intent(this, CameraSelectActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                .putExtra("direction", direction)).getDecorView();
        setContentView(currentView);
    }

    /**
     * @see Activity.onDestroy
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tears down the hosted child along with the group.
        getLocalActivityManager().removeAllActivities();
    }


    /**
     * @see Activity.onPause
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * @see Activity.onResume
     */
    @Override
    protected void onResume() {
        super.onResume();
        isBackKeyPressed = false;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(KeyEvent.KEYCODE_BACK == keyCode) {
            // Only records the press; the key still goes to super, so default back handling runs.
            isBackKeyPressed = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean moveTaskToBack(boolean nonRoot) {
        return super.moveTaskToBack(nonRoot);
    }

    /**
     * Method runs when return from another activity;
     * the all-cameras and exit result codes are passed on and finish this group
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code, including results from the settings screen, is ignored and the
        // group stays open.
        super.onActivityResult(requestCode, resultCode, data);
        // The all-cameras result is passed to this group's caller and the group closes.
        if (resultCode == BaseActivity.RESULT_ALL_CAMERAS) {
            setResult(BaseActivity.RESULT_ALL_CAMERAS);
            finish();
        } else if(resultCode == BaseActivity.RESULT_EXIT) {
            setResult(BaseActivity.RESULT_EXIT);
            finish();
        }
    }

    /**
     * Method that invokes showing the next camera
     */
    public void showNextCamera() {
        ((CameraSelectActivity) getCurrentActivity()).unloadCamera(true);
        new ToastMessageShortTask()
                .execute(new String[]{getString(R.string.showNextCam)});
        // The current child is unloaded before this point, because after showView
        // getCurrentActivity returns the new child.
        WelsanixApplication.getInstance().showNextCamera();
        // The application's selection changes before the new child starts.
        showView(DIRECTION_NEXT);
    }

    public void showPreviousCamera() {
        ((CameraSelectActivity) getCurrentActivity()).unloadCamera(true);
        new ToastMessageShortTask()
           .execute(new String[]{getString(R.string.showPrevCam)});
        WelsanixApplication.getInstance().showPreviousCamera();
        showView(DIRECTION_PREV);
    }

    // Gesture detection
    private GestureDetector myGestureDetector;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches go to the gesture detector only while the child reports its buttons enabled;
        // otherwise they are not consumed.
        if(((CameraSelectActivity) getCurrentActivity()).isButtonsEnabled()) {
            if (myGestureDetector.onTouchEvent(event))
                return true;
            else
                return false;
        }else
            return false;
    }

    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        /**
         * Minimum horizontal travel in pixels between the down and up events of a fling.
         */
        private static final int SWIPE_MIN_DISTANCE = 120;
        /**
         * Minimum horizontal fling speed in pixels per second, checked as an absolute value.
         */
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean hasSwipped = false;
            // Right-to-left swipe, for example x from 400 to 250: 150 > 120 and a velocity of -600
            // gives |600| > 200, so the next camera is shown.
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                showNextCamera();
                hasSwipped = true;
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                showPreviousCamera();
                hasSwipped = true;
            }
            return hasSwipped;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(((CameraSelectActivity) getCurrentActivity()).isButtonsEnabled()) {
            // Stores "true" when the child's buttons are enabled and "false" otherwise; onCreate
            // reads it back into orientationChangeInstance.
            outState.putString("isMenuDisabled", "true");
        }else
            outState.putString("isMenuDisabled", "false");
    }

    // Create options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.camera_select_menu, menu);
        return true;
    }

    /**
     * Handle activity on prepare options menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The settings group is visible only for a motion camera that is not a friend camera; the
        // friend check comes first, so it wins if both hold.
        if(((CameraSelectActivity) getCurrentActivity()).getCamera().isFriendCamera())
            menu.setGroupVisible(R.id.menu_group_settings, false);
        else if(((CameraSelectActivity) getCurrentActivity()).getCamera().isMotionCamera())
            menu.setGroupVisible(R.id.menu_group_settings, true);
        else
            menu.setGroupVisible(R.id.menu_group_settings, false);

            /* if buttons are not enabled, disable options menu */
        if(!((CameraSelectActivity) getCurrentActivity()).isButtonsEnabled() && orientationChangeInstance == false){
            // All three groups are greyed out when buttons are disabled, unless this is a restored
            // instance.
            menu.setGroupEnabled(R.id.menu_group_back, false);
            menu.setGroupEnabled(R.id.menu_group_exit, false);
            menu.setGroupEnabled(R.id.menu_group_settings, false);
        }else{
            menu.setGroupEnabled(R.id.menu_group_back, true);
            menu.setGroupEnabled(R.id.menu_group_exit, true);
            // For friend cameras and other non-motion cameras, the settings group's enabled state
            // is left unchanged here.
            if(((CameraSelectActivity) getCurrentActivity()).getCamera().isFriendCamera())
                ;
            else if(((CameraSelectActivity) getCurrentActivity()).getCamera().isMotionCamera())
                menu.setGroupEnabled(R.id.menu_group_settings, true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the Option Item Selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // While the child's buttons are disabled, every item returns false and nothing happens.
        if(((CameraSelectActivity) getCurrentActivity()).isButtonsEnabled()){
            switch (item.getItemId()) {
                case R.id.menu_back:
                    // Finishes without setting a result, unlike exit.
                    finish();
                    result = true;
                    break;
                case R.id.menu_exit:
                    // The exit result tells the caller to close too, matching the pass-through in
                    // onActivityResult.
                    setResult(BaseActivity.RESULT_EXIT);
                    finish();
                    result = true;
                    break;
                case R.id.menu_settings:
                    // call preferences activity
                    Intent i = new Intent(CameraSelectActivityGroup.this, VueMediaItemPreferenceActivity.class);
                    // RESULT_DEFAULT is passed as the request code; onActivityResult looks only at
                    // result codes.
                    startActivityForResult(i, BaseActivity.RESULT_DEFAULT);
                    result = true;
                    break;
                case R.id.menu_share:
                    // Consumed with no action.
                    result = true;
                    break;
                default:
                    result = super.onOptionsItemSelected(item);
            }
        }else{
            result = false;
        }
        return result;
    }
}
