/*
 * Keeps the app's state for one camera, built from a VueCamera record, and reports changes to
 * java.util.Observable observers as CameraEvent objects. Raw sensor status messages come in
 * through setSensorStatus, which updates status, activity, battery, signal and motion flags and
 * then fires the matching notify method. Commands such as play, stop, record and takeSnapShot are
 * forwarded to the application's camera service and controller. The display bitmaps for thumbnail,
 * battery, signal and motion sensor are derived from the stored levels each time those levels
 * change. Motion-camera settings are read and written straight on the wrapped record's
 * motionCamSettingsInfo; when that is null, getters fall back to null, 0 or false and setters
 * store nothing.
 */
package com.welsanix.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;

import com.welsanix.R;
import com.welsanix.application.WelsanixApplication;
import com.welsanix.model.camera.AlertSensitivityType;
import com.welsanix.model.camera.AutoRecordModeType;
import com.welsanix.model.camera.BrightnessLevel;
import com.welsanix.model.camera.FirmwareUpdateSuggestionType;
import com.welsanix.model.camera.FlipSettings;
import com.welsanix.model.camera.GenType;
import com.welsanix.model.camera.ImageCaptureFormatType;
import com.welsanix.model.camera.ImageResolution;
import com.welsanix.model.camera.VueCamera;
import com.welsanix.model.camera.VueFirmware;
import com.welsanix.model.camera.ZoomLevel;
import com.welsanix.model.gateway.VueGatewayProxy;
import com.welsanix.model.media.SharedImagesAndClipsResponse;
import com.welsanix.model.media.VueImage;
import com.welsanix.model.media.VueMediaItem;
import com.welsanix.model.media.VueVideo;
import com.welsanix.service.MediaServiceWrapper;
import com.welsanix.service.Msg;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class Camera extends Observable {


	public static final int MAX_ZOOM_LEVEL = 4;

	private String _name;
	protected String _status;
	private boolean _isActive;
	private boolean _isAuthorized;
	/**
	 * Held softly so the garbage collector can drop the frame bytes under memory pressure;
	 * getLastImageData may then return null even after a successful set.
	 */
	private SoftReference<byte[]> _lastImageDataSR;
	private int _panX, _panY, _zoom, _brightness, _quality, _size;
	private boolean _lightingChange;
	private boolean _streaming;
	private boolean _motionCamera;
	private long _lastImageTime;
	private Bitmap _thumbnail;
	private Bitmap _batteryImage;
	private Bitmap _rssiImage;
	private Bitmap _motionSensorImage;
	private boolean _on;
	private boolean _recording;
	private int _batteryLevel;
	protected BatteryStatus _batteryStatus;
	protected BrightnessLevel _brightnessLevel;

	private long _sensorAddress;
	private String _motionCamType;
	private int _rssiLevel;
	private boolean streamFromRecording;

	private boolean _inRoundRobinMode;
	private boolean _endOfRoundRobin;
	private boolean _endOfTransmission;
	private boolean _sensorFailure;
	private boolean _sensorAvailable;
	private boolean _lowBattery;
	private int _version;
	private GenType _genType;
	private boolean _tookSnapshot;
	/**
	 * Backing record. The firmware, flip and motion-setting getters read it live on each call,
	 * while name, ids, sensor address and the active and authorized flags are copied once by init
	 * and later edits to the record do not reach them.
	 */
	private VueCamera _vueCamera;
	/**
	 * Separate from the record's own gatewayId: setSensorStatus reads _vueCamera.gatewayId for
	 * friend recordings, while getGatewayId and motionVideoStart use this copy.
	 */
	private int _gatewayId;
	private List<VueMediaItem> _vueMediaItems;
	private int _receivedImages;
	private boolean _friendCamera;
	/**
	 * Not range-checked against the media item list; callers keep it within bounds.
	 */
	private int currentVueMediaItemPosition=0;
	public int getCurrentVueMediaItemPosition() {
		return currentVueMediaItemPosition;
	}

	public void setCurrentVueMediaItemPosition(int currentVueMediaItemPosition) {
		this.currentVueMediaItemPosition = currentVueMediaItemPosition;
	}

	/**
	 * Set by motionVideoStart and cleared by motionVideoStop, connectionLost and connectionFailed;
	 * socketConnected leaves it as it is.
	 */
	private boolean _bIsInMotionEvent = false;
	/** GatewayProxy */
	private VueGatewayProxy vueGatewayProxy;
	/** icons */
	public Bitmap motionSensorDisarmed = WelsanixApplication.getInstance().getBitmap(R.drawable.motion_sensor_disarmed);
	/**
	 * Field initializers run before the constructor body, so these icons are already loaded when
	 * init and setMotionSensorImage pick from them.
	 */
	private Bitmap motionSensorArmed = WelsanixApplication.getInstance().getBitmap(R.drawable.motion_sensor_armed);
	private Bitmap motionSensorActive = WelsanixApplication.getInstance().getBitmap(R.drawable.motion_sensor_active);
	private Bitmap batteryStatusUnknown = WelsanixApplication.getInstance().BATTERY_STATUS_UNKNOWN;

	private int _cameraId;
	private int _sensorId;

	/**
	 * setVueCamera must run before init, because init and every settings getter read the record
	 * through getVueCamera.
	 */
	public Camera(VueCamera vueCamera){
		setVueCamera(vueCamera);
		_panX = 0;
		_panY = 0;
		_zoom = 1;
		_brightness = 0;
		_quality = 1;
		_size = -1;
		_lightingChange = false;
		_on = false;
		_streaming = false;
		_recording = false;
		// Overwritten by init, which sets the flag from whether the record has motion settings.
		_motionCamera = true;
		_inRoundRobinMode = false;
		streamFromRecording = false;
		_lastImageTime = 0;
		_receivedImages = 0;
		_genType = GenType.GEN_1;
		_thumbnail = WelsanixApplication.getInstance().GENERIC_CAMERA_IMG;

		_batteryImage = batteryStatusUnknown;
		_rssiImage = WelsanixApplication.getInstance().getBitmap(R.drawable.rssi_level_0);
		_friendCamera=false;


		// init values 
		init();
		// With no motion settings, _motionCamera is false and this is skipped, as is the armed
		// branch in init, so getMotionSensorImage returns null for such a camera.
		if (isMotionCamera() && !isMotionSensorOn()) {
			setMotionSensorImage(R.drawable.motion_sensor_disarmed);
		}
	}

	public Camera(String name) {
		// The name set afterwards replaces whatever init copied from the freshly created record.
		this(new VueCamera());
		this._name = name;
	}

	private void init(){
		_cameraId = getVueCamera().id;
		_name = getVueCamera().name;
		_sensorAddress = getVueCamera().sensorAddress;
		_sensorId = getVueCamera().sensorId;
		setIsActive(getVueCamera().isActive);
		setIsAuthorized(getVueCamera().isAuthorized);
		// Runs after the active and authorized flags are copied, since the status text depends on
		// both.
		setStatus();
		setLastImageData(getVueCamera().lastImage);
		//init motion camera flag from camera vue data
		if(getVueCamera().motionCamSettingsInfo != null){			
			_motionCamera = true; 
		}else{
			_motionCamera = false;
		}
		setBrightnessLevel(getVueCamera().brightness);
		_vueMediaItems = new ArrayList<VueMediaItem>();
		// Any mode other than disarmed counts as on here, and setMotionSensorOn then rewrites that
		// mode to armed. The notification it sends reaches no one, since an object still under
		// construction has no observers yet.
		if (isMotionSensorOn()) {
			setMotionSensorImage(R.drawable.motion_sensor_armed);	
			setMotionSensorOn(true, true);
		}
		setGatewayId(_vueCamera.gatewayId);
		// Only the strings "0", "4" and "42" change the generation; anything else keeps the GEN_1
		// default set by the constructor.
		setGenType(getVueCamera().genType);
		setMotionCameraType(getVueCamera().motionCamType);		         
	}

	/**
	 * The service is told about the snapshot before the controller is asked to take it.
	 */
	public void takeSnapShot() {
		final WelsanixApplication app = WelsanixApplication.getInstance();
		app.getCameraService().recordSnapshot(_cameraId);
		app.getCameraController().takeSnapshot(this);
	}

	public void sendUpgradeRequest(){
		final WelsanixApplication app = WelsanixApplication.getInstance();
		app.getCameraController().sendUpgradeRequest(this);
	}

	/**
	 * Returns false and changes no state when the service reports the camera as not streamable.
	 * Otherwise the streaming flag is set first, then image data is requested and the stream
	 * started.
	 */
	public boolean play() {
		boolean retval = true;
		final WelsanixApplication app = WelsanixApplication.getInstance();

		if(app.getCameraService().isStreamable(_cameraId))
		{
			_streaming = true;
			app.getCameraController().getImageData(this);
			Log.d("WelsanixApplication", "Camera is Streamble");
			app.getCameraService().startStream(_cameraId);
		}
		else{
			Log.d("WelsanixApplication", "Camera is NOT Streamble");
			retval=false;
		}
		return retval;
	}

	/**
	 * Does nothing unless streaming; it also clears the recording and on flags, so a later record
	 * call starts from off.
	 */
	public void stop() {
		final WelsanixApplication app = WelsanixApplication.getInstance();
		if (_streaming) {
			_streaming = false;
			_recording = false;
			_on = false;
			app.getCameraService().stopStream(_cameraId);
			app.getCameraController().stopImageData(this);
		}
	}

	/**
	 * Recording toggles only while streaming. The same controller call serves both directions;
	 * only the _on value set just before it differs.
	 */
	public void record() {
		final WelsanixApplication app = WelsanixApplication.getInstance();
		if (_streaming && !_on) {
			_on = true;			
			app.getCameraController().recording(this);
		}
	}

	public void stopRecording() {
		final WelsanixApplication app = WelsanixApplication.getInstance();
		if (_streaming && _on) {
			_on = false;			
			app.getCameraController().recording(this);
		}
	}

	public void pan() {
	}

	/**
	 * Leaves _zoom as it is; it only asks the controller for image data for this camera.
	 */
	public void zoom() {
		final WelsanixApplication app = WelsanixApplication.getInstance();
		app.getCameraController().getImageData(this);
	}

	public void changeBrightness(BrightnessLevel brightnessLevel) {
		setBrightnessLevel(brightnessLevel);		
	}

	public Bitmap getThumbnail() {
		return _thumbnail;
	}

	
	 
	public Bitmap getBatteryImage(){
		return _batteryImage;
	}

	public Bitmap getRSSIImage() {
		return _rssiImage;
	}

	public Bitmap getMotionSensorImage() {
		return _motionSensorImage;
	}

	/**
	 * Accepts only the three motion sensor drawable ids and throws an Error for any other value.
	 */
	public void setMotionSensorImage(int imageNumber) {
		switch (imageNumber) {
		case R.drawable.motion_sensor_disarmed:
			_motionSensorImage = motionSensorDisarmed;
			break;
		case R.drawable.motion_sensor_active:
			_motionSensorImage = motionSensorActive;
			break;
		case R.drawable.motion_sensor_armed:
			_motionSensorImage = motionSensorArmed;
			break;
		default:
			throw (new Error("Unknown image passed"));
		}
	}

	/**
	 * Precedence: not authorized gives notAuthorized, inactive gives notConnected, and an active
	 * camera shows update required, then incompatible, then connected.
	 */
	private void setStatus() {
		if(isAuthorized())
		{
			if(isActive())
			{
				if(isFirmwareUpdateRequired()){
					setStatus(WelsanixApplication.getInstance().getString(R.string.updateReqired));
				}
				else if(isIncompatible()){
					setStatus(WelsanixApplication.getInstance().getString(R.string.incompatible));
				}else if(isActive()){
					setStatus(WelsanixApplication.getInstance().getString(R.string.connected));
				}
				else
				{
					setStatus(WelsanixApplication.getInstance().getString(R.string.notConnected));
					WelsanixApplication.getInstance().startTimer();
				}
			}
			else{
				setStatus(WelsanixApplication.getInstance().getString(R.string.notConnected));
			}
		}
		else
		{
			setStatus(WelsanixApplication.getInstance().getString(R.string.notAuthorized));
		}


	}
	public void setStatus (String  status)
	{
		_status = status;
	}
	public String getStatus() {
		return _status;
	}

	public int getCameraId() {
		return _cameraId;
	}

	public void setCameraId(int id) {
		_cameraId = id;
	}
	public void setSensorId(int sensorId) {
		_sensorId = sensorId;
	}
	public int getSensorId() {
		return _sensorId;
	}

	public String getName() {
		return _name;
	}

	public void setName(String _name) {
		this._name = _name;
	}

	public long getSensorAddress() {
		return _sensorAddress;
	}

	public void setSensorAddress(long address) {
		this._sensorAddress = address;
	}

	public boolean isNightCam() {
		// Null-safe: a camera with no motion camera type is never a night camera.
		return _motionCamType==null?false:_motionCamType.equals("NightVisionAndWideAngle");
	}

	public void setMotionCameraType(String motionType){
		this._motionCamType = motionType;
	}

	public boolean isActive() {
		return _isActive;
	}

	public void setIsActive(boolean _isActive) {
		this._isActive = _isActive;
	}

	public boolean isMotionCamera() {
		return _motionCamera;
	}

	public boolean isAuthorized() {
		return _isAuthorized;
	}

	public void setIsAuthorized(boolean _isAuthorized) {
		this._isAuthorized = _isAuthorized;
	}


	/** True for a motion camera that holds at least one media item. */
	public boolean hasMotionData(){
		return _motionCamera && _vueMediaItems != null && _vueMediaItems.size() >= 1;
	}
	public byte[] getLastImageData() {
		return _lastImageDataSR == null ? null
				: _lastImageDataSR.get();
	}

	/**
	 * A null array leaves both the stored bytes and the thumbnail unchanged.
	 */
	public void setLastImageData(byte [] lastImageData) {
		if (lastImageData != null) {  
			_lastImageDataSR = new SoftReference<byte[]>(lastImageData);
		}
		if (lastImageData != null) 
		{
			try {
				Bitmap resizedBitmap = null;
				Bitmap bitMap = BitmapFactory.decodeByteArray( lastImageData, 0, lastImageData.length );
				// Bytes that do not decode keep the old thumbnail.
				if (bitMap == null) return;
				// Scaled to 100x75 with filtering. createScaledBitmap can hand back the source
				// itself when the size already matches, so the source is recycled only when it is
				// a different object.
				resizedBitmap = Bitmap.createScaledBitmap( bitMap, 100, 75, true );
				this._thumbnail = resizedBitmap;
				if(bitMap != resizedBitmap)
				{
					bitMap.recycle();
				}
			} catch (OutOfMemoryError e) {
				Log.e("WelsanixApplication", "Cant set image", e);
				System.gc();
			}
		}
	}

	/**
	 * Decodes only the offset/length slice and uses it unscaled as the thumbnail. The whole array
	 * is kept as the last image even when decoding fails.
	 */
	public void setFastLastImageData( byte[] lastImageData, int offset, int length )
	{
		if( lastImageData != null )
		{
			Bitmap resizedBitmap = BitmapFactory.decodeByteArray( lastImageData, offset, length );

			if( resizedBitmap != null )
				this._thumbnail = resizedBitmap;

			this._lastImageDataSR = new SoftReference<byte[]>(lastImageData);
		}
	}

	public int getPanX() {
		return _panX;
	}

	public void setPanX(int _panx) {
		this._panX = _panx;
	}

	public int getPanY() {
		return _panY;
	}

	public void setPanY(int _pany) {
		this._panY = _pany;
	}

	public int getZoom() {
		return _zoom;
	}

	public void setZoom(int _zoom) {
		this._zoom = _zoom;
	}

	public int getBrightness() {
		return _brightness;
	}

	public void setBrightness(int _brightness) {
		this._brightness = _brightness;
	}

	public int getQuality() {
		return _quality;
	}

	public void setQuality(int _quality) {
		this._quality = _quality;
	}

	public int getSize() {
		return _size;
	}

	public void setSize(int _size) {
		this._size = _size;
	}

	public boolean isLightingChange() {
		return _lightingChange;
	}

	public void setLightingChange(boolean _lightingChange) {
		this._lightingChange = _lightingChange;
	}

	public boolean isStreaming() {
		return _streaming;
	}

	public void setStreaming(boolean _streaming) {

		this._streaming = _streaming;
	}

	public long getLastImageTime() {
		return _lastImageTime;
	}

	public void setLastImageTime(long _lastImageTime) {
		this._lastImageTime = _lastImageTime;
	}

	public int getReceivedImages() {
		return _receivedImages;
	}

	public void setReceivedImages(int _receivedImages) {
		this._receivedImages = _receivedImages;
	}

	public void setTookSnapshot(boolean tookSnapshot){
		this._tookSnapshot = tookSnapshot;
	}
	
	public boolean tookSnapshot(){
		return _tookSnapshot;
	}


	/** Battery strength: 1 = low, 2 = medium, 3 = high */
	public int get_batteryLevel() {
		return _batteryLevel;
	}

	/**
	 * Also refreshes the battery bitmap, so the level and its image stay in step.
	 */
	public void set_batteryLevel(int batteryLevel) {
		this._batteryLevel = batteryLevel;
		this.setBatteryImageByLevel();
	}

	public void setRSSILevel(int rssiLevel){
		this._rssiLevel = rssiLevel;
		this.setRSSIImageByLevel();
	}

	/**
	 * An inactive camera always shows level 0. Otherwise 74 gives level 0, 80 gives level 1, 90
	 * gives level 2, and 95 or more gives level 3.
	 */
	private void setRSSIImageByLevel(){
		if(!isActive() || !(_rssiLevel >= 75)){
			// default to level 0
			this._rssiImage = WelsanixApplication.getInstance().getBitmap(R.drawable.rssi_level_0);
		}else{
			if(_rssiLevel < 85){
				this._rssiImage = WelsanixApplication.getInstance().getBitmap(R.drawable.rssi_level_1);
			}
			else if(_rssiLevel < 95){
				this._rssiImage = WelsanixApplication.getInstance().getBitmap(R.drawable.rssi_level_2);
			}
			else if(_rssiLevel >= 95){
				this._rssiImage = WelsanixApplication.getInstance().getBitmap(R.drawable.rssi_level_3);
			}
		}
	}

	/**
	 * Levels below 1 use the app's shared battery-unknown image; 1 and 2 map to one and two bars,
	 * and 3 or more to three bars.
	 */
	private void setBatteryImageByLevel() {
		if (_batteryLevel < 1) {
			this._batteryImage = batteryStatusUnknown;
		} else if (_batteryLevel < 2) {
			this._batteryImage = WelsanixApplication.getInstance().getBitmap(R.drawable.battery1bar);
		} else if (_batteryLevel < 3) {
			this._batteryImage = WelsanixApplication.getInstance().getBitmap(R.drawable.battery2bars);
		} else {
			this._batteryImage = WelsanixApplication.getInstance().getBitmap(R.drawable.battery3bars);
		}

	}

	/**
	 * An inactive camera shows unknown without reading _batteryStatus. Low shows one bar, and
	 * Normal or any other status shows three.
	 */
	private void setBatteryImageByStatus() {
		if(!isActive()) {
			this._batteryImage = WelsanixApplication.getInstance().BATTERY_STATUS_UNKNOWN;
		}else {
			switch (_batteryStatus) {
			case Low:
				this._batteryImage = WelsanixApplication.getInstance().getBitmap(R.drawable.battery1bar);
				break;
			case Normal:
				this._batteryImage = WelsanixApplication.getInstance().getBitmap(R.drawable.battery3bars);
				break;
			default:
				this._batteryImage = WelsanixApplication.getInstance().getBitmap(R.drawable.battery3bars);
				break;
			}
		}
	}

	public void setOn(boolean on) {
		this._on = on;
	}

	public boolean isOn() {
		return _on;
	}

	public void setRecording(boolean recording) {
		this._recording = recording;
	}

	public boolean isRecording() {
		return _recording;
	}

	public void setBatteryStatus(BatteryStatus batteryStatus) {
		this._batteryStatus = batteryStatus;
		this.setBatteryImageByStatus();
	}

	public BatteryStatus getBatteryStatus() {
		return _batteryStatus;
	}

	public void setBrightnessLevel(BrightnessLevel brightnessLevel){
		if (brightnessLevel != null) {  
			this._brightnessLevel =  brightnessLevel;
			// _brightness mirrors the level's message value, so the two fields change together; a
			// null level leaves both as they are.
			this._brightness = _brightnessLevel.getMSG();
		}
	}

	public BrightnessLevel getBrightnessLevel() {
		return _brightnessLevel;
	}


	public boolean isStreamFromRecording() {
		return streamFromRecording;
	}

	public boolean isEventInProgress(){
		// Compares the localized status text, so it is true only when setStatus was given exactly
		// that resource string.
		return _status.equals(WelsanixApplication.getInstance().getString(R.string.event_in_progress));
	}

	public void setStreamFromRecording(boolean streamFromRecording) {
		this.streamFromRecording = streamFromRecording;
	}

	public void setInRoundRobinMode(boolean inRoundRobinMode)
	{
		_inRoundRobinMode = inRoundRobinMode;
	}

	public boolean isInRoundRobinMode()
	{
		return _inRoundRobinMode;
	}
	public void setEndOfRoundRobin(boolean endOfRoundRobin)
	{
		_endOfRoundRobin = endOfRoundRobin;
	}
	public boolean isEndOfRoundRobin()
	{
		return _endOfRoundRobin;
	}
	public void setEndOfTransmission(boolean endOfTransmission)
	{
		_endOfTransmission = endOfTransmission;
	}
	public boolean isEndOfTransmission()
	{
		return _endOfTransmission;
	}

	public void setSensorFailure(boolean sensorFailure)
	{
		_sensorFailure = sensorFailure;
	}
	public boolean isSensorFailure()
	{
		return _sensorFailure;
	}

	public void setLowBattery(boolean lowBattery)
	{
		_lowBattery = lowBattery;
	}
	public boolean isLowBattery()
	{
		return _lowBattery;
	}

	public void setSensorAvailable(boolean sensorAvailable)
	{
		_sensorAvailable = sensorAvailable;
	}
	public boolean isSensorAvailable()
	{
		return _sensorAvailable;
	}

	public void setVersion( int version )
	{
		_version = version;
	}
	public int getVersion()
	{
		return _version;
	}

	public void setGenType( String genType )
	{
		if (genType != null) {  
		// Trims first, so " 4 " is read the same as "4".
		genType = genType.trim();
		if( "0".equals( genType ) )
			_genType = GenType.GEN_1;
		else if( "42".equals( genType ) )
			_genType = GenType.GEN_2;
		else if( "4".equals( genType ) )
			_genType = GenType.GEN_2;
		}
	}
	public GenType getGenType()
	{
		return _genType;
	}

	public void handleScheduleMessage( int msgType, byte[] message )
	{
	}

	/**
	 * Masking the type to its low byte gives 0..255, so a type byte that is negative in Java still
	 * matches its case. Payload fields used below sit at fixed offsets: index 18 for battery,
	 * signal and acknowledgement data, and 13..16 for the sensor address.
	 */
	public void setSensorStatus( int type, byte[] message )
	{
		int gatewayId = _vueCamera.gatewayId;
		switch( type & 0xFF )
		{
		case Msg.STATUS_EVENT_NEW_SENSOR:
			{
				// Here incompatible firmware is checked before a required update, the reverse of
				// the order in the private setStatus.
				if(isAuthorized()){
					if(isIncompatible()){
						setStatus(WelsanixApplication.getInstance().getString(R.string.incompatible));
					}else if(isFirmwareUpdateRequired())
					{
						setStatus(WelsanixApplication.getInstance().getString(R.string.updateReqired));
					}else{
						setSensorAvailable(true);
						setStatus(WelsanixApplication.getInstance().getString(R.string.connected));
						setIsActive(true);
						sensorAvailable();
					}
				}else{
					setStatus(WelsanixApplication.getInstance().getString(R.string.notAuthorized));
				}
				break;
			}			
		case Msg.STATUS_EVENT_SENSOR_REMOVED:
			if(isAuthorized()){
				// The camera is marked inactive before the battery and signal images are rebuilt,
				// so both fall to the unknown and level-0 images. This happens after observers get
				// SENSORREMOVED.
				setSensorAvailable(false);
				_streaming = false;

				setStatus(WelsanixApplication.getInstance().getString(R.string.notConnected));
				setIsActive(false);
				sensorRemoved();
				this.setBatteryImageByStatus();
				setRSSIImageByLevel();
				WelsanixApplication.getInstance().startTimer();
			}else{
				setStatus(WelsanixApplication.getInstance().getString(R.string.notAuthorized));
			}
			break;
		case Msg.STATUS_EVENT_SENSOR_RECONNECTED:
			if(isAuthorized()){
				if(isIncompatible()){
					setStatus(WelsanixApplication.getInstance().getString(R.string.incompatible));
				}else if(isFirmwareUpdateRequired())
				{
					setStatus(WelsanixApplication.getInstance().getString(R.string.updateReqired));
				}else{
					setSensorAvailable(true);
					setStatus(WelsanixApplication.getInstance().getString(R.string.connected));
					setIsActive(true);
					sensorAvailable();
				}
			}else{
				setStatus(WelsanixApplication.getInstance().getString(R.string.notAuthorized));
			}
			break;
		case Msg.STATUS_EVENT_SENSOR_BATTERY_LOW:
			setLowBattery(true);
			break;
		case Msg.STATUS_EVENT_SENSOR_BATTERY_LEVEL_CHANGE:
			// getBatteryBars masks this byte to 0..255 before scaling it.
			byte battery = message[18];
			set_batteryLevel(getBatteryBars(battery));
			break;			
		case Msg.STATUS_EVENT_SENSOR_RSSI_CHANGE:
			// Passed on as a signed byte, so raw values above 127 arrive negative and give signal
			// level 0.
			byte rssiLevel = message[18];
			setRSSILevel(rssiLevel);
			motionSensorChanged();
			break;			
		case Msg.ENDOFTRANSMISSION:
			setEndOfTransmission(true);
			endTransmission();
			break;
		case Msg.SENSORFAILURE:
			setSensorFailure(true);
			sensorFailure();
			break;
		case Msg.ENDOFROUNDROBIN:
			setEndOfRoundRobin(true);
			break;
		case Msg.STATUS_COMMAND_ACK: //updatedMotionSetting Mask
			// Any other acknowledgement is ignored.
			if(message[18] == 54){
				WelsanixApplication.getInstance().getCameraController().getUpdatedMotionSensor(this);
			}			
			break;
		case Msg.STATUS_EVENT_SENSOR_ALERT_START_VIDEO:
			{
				// sensor address is the big-endian 4 bytes at offset 13
				byte[] sensorAddress = new byte[4];
				System.arraycopy( message, 13, sensorAddress, 0, 4 );
				
				long address = 0;
				// Masking each byte with 0xFF stops sign extension. For example, bytes 01 02 03 04
				// give 0x01020304.
				for( int i=0; i<sensorAddress.length; i++ )
				{
					address <<= 8;
					address += sensorAddress[i] & 0xFF;
				}
				// A friend camera only raises the application's friend-recording flag for its
				// gateway; no MOTION_VIDEO_START event is sent.
				if( _friendCamera )
					WelsanixApplication.getInstance().setFriendRecordingInProgress( true, gatewayId );
				else
					motionVideoStart(address);
			}
			break;
		case Msg.STATUS_EVENT_SENSOR_ALERT_STOP_VIDEO:
			{
				byte[] sensorAddress = new byte[4];
				// Decodes the address the same way as the start case.
				System.arraycopy( message, 13, sensorAddress, 0, 4 );
				
				long address = 0;
				for( int i=0; i<sensorAddress.length; i++ )
				{
					address <<= 8;
					address += sensorAddress[i] & 0xFF;
				}
				
				// Unlike start, the stop event is sent for friend cameras too, and only then is
				// the friend-recording flag cleared.
				motionVideoStop(address);
				if( _friendCamera )
					WelsanixApplication.getInstance().setFriendRecordingInProgress( false, gatewayId );

			}
			break;
		case Msg.STATUS_EVENT_SENSOR_ALERT_WARMING_UP:
			setMotionSensorOn(true,true);
			motionSensorChanged();
			break;

		default:
			break;
		}
	}

	/**
	 * Each notify method calls setChanged first, because java.util.Observable delivers nothing
	 * without it. Observers run synchronously on the calling thread before the method returns.
	 */
	public void sensorAvailable( )
	{
		this.setChanged();

		CameraEvent cameraEvent = new CameraEvent();
		cameraEvent.socketEvent = SocketEvents.SENSORAVAILABLE;
		cameraEvent.camera = this;
		this.notifyObservers(cameraEvent);
	}
	public void sensorRemoved( )
	{
		this.setChanged();

		CameraEvent cameraEvent = new CameraEvent();
		cameraEvent.socketEvent = SocketEvents.SENSORREMOVED;
		cameraEvent.camera = this;
		this.notifyObservers(cameraEvent);
	}
	public void motionVideoStart(  long sensorAddress)
	{

		// The triggering gateway comes from whichever camera owns the reported sensor address,
		// which need not be this one.
		Camera cam = WelsanixApplication.getInstance().getCameraBySensorAddress(sensorAddress);
		_bIsInMotionEvent = true;
		this.setChanged();

		CameraEvent cameraEvent = new CameraEvent();
		cameraEvent.socketEvent = SocketEvents.MOTION_VIDEO_START;
		cameraEvent.camera = this;
		cameraEvent.sensorAddress = sensorAddress;
		cameraEvent.triggeringGw = cam.getGatewayId();
		this.notifyObservers(cameraEvent);
	}
	public void motionVideoStop(  long sensorAddress)
	{
		_bIsInMotionEvent = false;
		this.setChanged();

		CameraEvent cameraEvent = new CameraEvent();
		cameraEvent.socketEvent = SocketEvents.MOTION_VIDEO_STOP;
		cameraEvent.camera = this;
		// No triggering gateway is set on stop events.
		cameraEvent.sensorAddress = sensorAddress;
		this.notifyObservers(cameraEvent);
	}
	public void motionVideoStartForAnother( int triggeringGW )
	{
		this.setChanged();

		CameraEvent cameraEvent = new CameraEvent();
		cameraEvent.socketEvent = SocketEvents.MOTION_VIDEO_START_FOR_ANOTHER;
		cameraEvent.camera = this;
		cameraEvent.triggeringGw = triggeringGW;
		this.notifyObservers(cameraEvent);
	}
	public void motionVideoStopForAnother( )
	{
		this.setChanged();

		CameraEvent cameraEvent = new CameraEvent();
		cameraEvent.socketEvent = SocketEvents.MOTION_VIDEO_STOP_FOR_ANOTHER;
		cameraEvent.camera = this;
		this.notifyObservers(cameraEvent);
	}
	
	public void scheduleRecordingInProgress( int triggeringGW )
	{
		this.setChanged();

		CameraEvent cameraEvent = new CameraEvent();
		cameraEvent.socketEvent = SocketEvents.SCHEDULE_VIDEO_START;
		cameraEvent.camera = this;
		cameraEvent.triggeringGw = triggeringGW;
		this.notifyObservers(cameraEvent);
	}
	public void scheduleRecordingDone( )
	{
		this.setChanged();

		CameraEvent cameraEvent = new CameraEvent();
		cameraEvent.socketEvent = SocketEvents.SCHEDULE_VIDEO_STOP;
		cameraEvent.camera = this;
		this.notifyObservers(cameraEvent);
	}
	public void motionSensorChanged( )
	{
		this.setChanged();

		CameraEvent cameraEvent = new CameraEvent();
		cameraEvent.socketEvent = SocketEvents.SENSORCHANGED;
		cameraEvent.camera = this;
		this.notifyObservers( cameraEvent );
	}
	public void sensorFailure()
	{
		this.setChanged();

		CameraEvent cameraEvent = new CameraEvent();
		cameraEvent.socketEvent = SocketEvents.SENSORFAILURE;
		cameraEvent.camera = this;
		this.notifyObservers(cameraEvent);
	}
	public void endTransmission( )
	{
		this.setChanged();

		CameraEvent cameraEvent = new CameraEvent();
		cameraEvent.socketEvent = SocketEvents.ENDOFTRANSMISSION;
		cameraEvent.camera = this;
		this.notifyObservers(cameraEvent);
	}
	public void lightingChanged( )
	{
		this.setChanged();

		CameraEvent cameraEvent = new CameraEvent();
		cameraEvent.socketEvent = SocketEvents.LIGHTINGCHANGE;
		cameraEvent.camera = this;
		this.notifyObservers(cameraEvent);
	}
	/**
	 * Sends the same QUERYIMAGE event as upDateCameraImage, so observers cannot tell the two
	 * apart.
	 */
	public void snapShotResponse( )
	{
		this.setChanged();

		CameraEvent cameraEvent = new CameraEvent();
		cameraEvent.socketEvent = SocketEvents.QUERYIMAGE;
		cameraEvent.camera = this;
		this.notifyObservers(cameraEvent);
	}
	public void connectionLost(  )
	{
		_bIsInMotionEvent = false;
		this.setChanged();
		CameraEvent cameraEvent = new CameraEvent();
		cameraEvent.socketEvent = SocketEvents.SOCKETDISCONNECT;
		cameraEvent.camera = this;
		this.notifyObservers(cameraEvent);
	}
	public void socketConnected(  )
	{
		this.setChanged();
		CameraEvent cameraEvent = new CameraEvent();
		cameraEvent.socketEvent = SocketEvents.SOCKETCONNECT;
		cameraEvent.camera = this;
		this.notifyObservers(cameraEvent);
	}
	public void connectionFailed(  )
	{
		_bIsInMotionEvent = false;
		this.setChanged();
		CameraEvent cameraEvent = new CameraEvent();
		cameraEvent.socketEvent = SocketEvents.WEBSERVICE_DOWN;
		cameraEvent.camera = this;
		this.notifyObservers(cameraEvent);
	}

	public void notStreamable(  )
	{
		this.setChanged();
		CameraEvent cameraEvent = new CameraEvent();
		cameraEvent.socketEvent = SocketEvents.NOT_STREAMABLE;
		cameraEvent.camera = this;
		this.notifyObservers(cameraEvent);
	}

	public void setVueMediaItems(List<VueMediaItem> _vueMediaItems) {
		this._vueMediaItems = _vueMediaItems;
	}

	public List<VueMediaItem> getVueMediaItems() {
		return _vueMediaItems;
	}

	/**
	 * Saves the videos with an empty image list, then emails each recipient. A null recipient list
	 * sends nothing, and the result then depends only on the save.
	 */
	public boolean shareMediaVideo(List<VueVideo> mediaItems,List<String> recipients) {
		MediaServiceWrapper mediaService = WelsanixApplication.getInstance().getMediaService();
		String fromEmail = WelsanixApplication.getInstance().getLoginService().getPersistedUsername();
		// A missing or empty persisted username is replaced by a fixed sender address.
		if(fromEmail == null || fromEmail.length()<1)
		{
			fromEmail ="no-reply@mailer.example";
		}
		List<VueImage> vImages=new ArrayList<VueImage>();
		boolean sent = true;
		SharedImagesAndClipsResponse imageResponse=mediaService.saveSharedImagesAndClips(vImages, mediaItems); 
		if(imageResponse!=null)
		{
			if(imageResponse.userMessage==null) {
				imageResponse.userMessage = WelsanixApplication.getInstance().getString(R.string.share_video);
			}
			if(recipients!=null)
			{
				for(String toEmail:recipients) {
					// The &= form always calls the right side, so one failed email makes the
					// result false while the rest are still sent.
					sent &= mediaService.sendEmailForSharedImagesAndClips(toEmail, fromEmail, true,
							imageResponse.userMessage ,imageResponse.order);
				}
			}
		}
		// False when the save or an email failed.
		return imageResponse != null && sent;
	}

	public boolean shareMediaImages(List<VueImage> images, List<String> recipients) {
		MediaServiceWrapper mediaService = WelsanixApplication.getInstance().getMediaService();
		// Unlike the video path, the persisted username is passed on as it is, with no fallback
		// sender.
		String fromEmail = WelsanixApplication.getInstance().getLoginService().getPersistedUsername();
		List<VueVideo> vVideos=new ArrayList<VueVideo>();
		boolean sent = true;
		SharedImagesAndClipsResponse imageResponse=mediaService.saveSharedImagesAndClips(images, vVideos);
		if(imageResponse!=null)
		{
			if(imageResponse.userMessage==null) {
				imageResponse.userMessage = WelsanixApplication.getInstance().getString(R.string.share_image);
			}
			if(recipients!=null)
			{
				for(String toEmail: recipients)
				{
					sent &= mediaService.sendEmailForSharedImagesAndClips(toEmail, fromEmail, true,
							imageResponse.userMessage ,imageResponse.order);

				}
			}
		}
		return imageResponse != null && sent;
	}


	/** Removes the media item with the given id from the local list; returns whether it was found. */
	public boolean deleteMedia(long mediaItemId)
	{
		boolean result = false;
		// Removes only the first item with a matching id. The break right after remove keeps the
		// loop from iterating past the change, which would throw ConcurrentModificationException.
		for(VueMediaItem vmi:_vueMediaItems){
			if(vmi.id == mediaItemId)
			{
				_vueMediaItems.remove(vmi);result=true;break;
			}
		}
		return result;
	}
	
	public long getFirmwareVersion(){
		return getVueCamera().firmwareVersion;
	}

	public String getFirmwareVersionInHex(){
		String retVal;
		// The cast keeps only the low 32 bits of the stored version.
		int fwVal = (int) getFirmwareVersion();
		retVal  = WelsanixApplication.convertFirmwareVersionFormat(fwVal);
		return retVal;
	}
	public VueFirmware getFirmware(){
		return getVueCamera().vueFirmware;
	}
	/**
	 * All four firmware checks return false when the record has no firmware info; maintenance and
	 * optional both count as optional.
	 */
	public boolean isIncompatible(){
		return getFirmware() != null && FirmwareUpdateSuggestionType.INCOMPATIBLE.equals(getFirmware().type);
	}
	public boolean isFirmwareCurrent() {
		return getFirmware() != null && FirmwareUpdateSuggestionType.CURRENT.equals(getFirmware().type);
	}
	public boolean isFirmwareUpdateRequired() {
		return getFirmware() != null && FirmwareUpdateSuggestionType.FORCED.equals(getFirmware().type);
	}
	public boolean isFirmwareUpdateOptional() {
		return getFirmware() != null && (FirmwareUpdateSuggestionType.OPTIONAL.equals(getFirmware().type) || FirmwareUpdateSuggestionType.MAINTENANCE.equals(getFirmware().type));
	}
	
	public boolean isShared(){
		return getVueCamera().isShared;
	}

	public boolean isFriendCamera(){
		return _friendCamera;
	}

	public void setFriendCamera(boolean isIt){
		_friendCamera = isIt;
	}
	
	
	public ImageResolution getAutoRecordResolution(){
    			
		return getVueCamera().motionCamSettingsInfo != null ? getVueCamera().motionCamSettingsInfo.imageResolutionARS:null;
	}
	
	public ZoomLevel getAutoRecordZoomLevel(){
		return getVueCamera().motionCamSettingsInfo != null ? getVueCamera().motionCamSettingsInfo.zoomLevelARS:null;
	}
	
	public BrightnessLevel getAutoRecordLighting(){
		return getVueCamera().motionCamSettingsInfo != null ? getVueCamera().motionCamSettingsInfo.brightnessARS:null;
	}
	
	/**
	 * A null mode is not equal to disarmed, so it also counts as on.
	 */
	public boolean isMotionSensorOn(){
		return  _vueCamera.motionCamSettingsInfo != null && !AutoRecordModeType.MOTION_SENSOR_DISARMED.equals(_vueCamera.motionCamSettingsInfo.autoRecordModeType);
	}
	
	public ImageCaptureFormatType getMotionSensorCaptureFormat(){
		return getVueCamera().motionCamSettingsInfo != null ? getVueCamera().motionCamSettingsInfo.imageCaptureFormatTypeMSS: null;
	}
	
	public int getMotionSensorCaptureDuration(){
		return getVueCamera().motionCamSettingsInfo != null ? getVueCamera().motionCamSettingsInfo.imageDurationMSS:0;
	}
	
	public boolean isMotionSensorAlertOn(){
		// Any sensitivity other than NO_ALERTS, including null, counts as alerts on.
		return getVueCamera().motionCamSettingsInfo != null ? !AlertSensitivityType.NO_ALERTS.equals(getVueCamera().motionCamSettingsInfo.alertSensitivityTypeAS):false;
	}
	
	public String getMotionSensorAlertMessage(){
		return getVueCamera().motionCamSettingsInfo != null ?getVueCamera().motionCamSettingsInfo.messageAS:null;
	}	
	public String getMotionSensorAlertEmailList()
	{
		return getVueCamera().motionCamSettingsInfo != null ? getVueCamera().motionCamSettingsInfo.emailToAS:null; 
	}
	private FlipSettings getFlipSettings(){
		return getVueCamera().flipSettings;
	}
	public boolean getFlipCamera180(){
		// True only for ROTATE_180; a null setting reads as not flipped.
		return  FlipSettings.ROTATE_180.equals(getFlipSettings());
	}
	
	public void setAutoRecordResolution(String newValue) {
        // The value is parsed before the settings check, so a bad string is still parsed even when
        // nothing will be stored. The same holds for the other string setters below.
        ImageResolution resolution =  ImageResolution.getResolutionBySize( newValue ); 
        if (getVueCamera().motionCamSettingsInfo != null ) {  
	        getVueCamera().motionCamSettingsInfo.imageResolutionARS = resolution;
        }
	}
	public void setAutoRecordZoomLevel(String newValue) {
        ZoomLevel zoomLevel =  ZoomLevel.getLevel( newValue ); 
        if (getVueCamera().motionCamSettingsInfo != null ) {  
	        getVueCamera().motionCamSettingsInfo.zoomLevelARS = zoomLevel;
        }
	}
	public void setAutoRecordPanLocation(int x, int y) {
        if (getVueCamera().motionCamSettingsInfo != null ) {  
        	getVueCamera().motionCamSettingsInfo.panXARS = x;
        	getVueCamera().motionCamSettingsInfo.panYARS = y;
        }
	}
	public Point getAutoRecordPanLocation() {
        Point point =  new Point();
        // With no motion settings the result is (0, 0).
        if (getVueCamera().motionCamSettingsInfo != null ) {  
	        point.x = getVueCamera().motionCamSettingsInfo.panXARS;
	        point.y = getVueCamera().motionCamSettingsInfo.panYARS;
        }
        return point;
	}
	public void setAutoRecordLighting(String newValue) {
        BrightnessLevel brightnessLevel  = BrightnessLevel.getLevel( newValue ); 
        if (getVueCamera().motionCamSettingsInfo != null ) {  
        	getVueCamera().motionCamSettingsInfo.brightnessARS = brightnessLevel;
        }
	}
	/**
	 * Switches both the icon and the stored mode. Observers hear of it only when refresh is true.
	 */
	public void setMotionSensorOn(boolean sensorOnOff, boolean refresh) {
		if (sensorOnOff) { 
			setMotionSensorImage(R.drawable.motion_sensor_armed);
			if (_vueCamera != null && _vueCamera.motionCamSettingsInfo != null){
				_vueCamera.motionCamSettingsInfo.autoRecordModeType = AutoRecordModeType.MOTION_SENSOR_ARMED;
			} 
		} else {
			setMotionSensorImage(R.drawable.motion_sensor_disarmed);
			if (_vueCamera != null && _vueCamera.motionCamSettingsInfo != null){
				_vueCamera.motionCamSettingsInfo.autoRecordModeType = AutoRecordModeType.MOTION_SENSOR_DISARMED;
			} 
		}
		if (refresh) {
			motionSensorChanged();
		}
	}

	public void setMotionSensorActive(){
			setMotionSensorImage(R.drawable.motion_sensor_active);		
	}

	public void setMotionSensorCaptureFormat(String newValue) {
		ImageCaptureFormatType format =  ImageCaptureFormatType.getFormat( newValue ); 
		if (_vueCamera != null && _vueCamera.motionCamSettingsInfo != null ){
			_vueCamera.motionCamSettingsInfo.imageCaptureFormatTypeMSS = format;
		} 		
	}
	public void setMotionSensorCaptureDuration(String newValue) {
		// Integer.decode accepts hex and octal forms: "0x1E" gives 30, "010" gives 8, and a
		// non-numeric string throws NumberFormatException.
		int duration = Integer.decode(newValue);
		if (_vueCamera != null && _vueCamera.motionCamSettingsInfo != null ){
			_vueCamera.motionCamSettingsInfo.imageDurationMSS = duration;
		} 		
	}
	public void setMotionSensorAlertOn(boolean isOn) {
		if (_vueCamera != null && _vueCamera.motionCamSettingsInfo != null ){
			if (isOn) {
				// Turning alerts on always selects ANY_ACTIVITY and drops any other sensitivity
				// held before.
				_vueCamera.motionCamSettingsInfo.alertSensitivityTypeAS = AlertSensitivityType.ANY_ACTIVITY;  
			} else {
				_vueCamera.motionCamSettingsInfo.alertSensitivityTypeAS = AlertSensitivityType.NO_ALERTS;				
			}
		} 		

	}
	
	public void setMotionSensorAlertMessage(String message) {
		if (_vueCamera != null && _vueCamera.motionCamSettingsInfo != null ){
			_vueCamera.motionCamSettingsInfo.messageAS = message;
		} 		
	}
	public void setMotionSensorAlertEmailList(String message)
	{
		if (_vueCamera != null && _vueCamera.motionCamSettingsInfo != null ){
			_vueCamera.motionCamSettingsInfo.emailToAS = message;
		} 	
	}
       
	private void setFlipSettings(FlipSettings flipSettings) {
		getVueCamera().flipSettings = flipSettings;
	}
	
	public void setFlipCamera180(Boolean isOn) {
		if (isOn) {  
			setFlipSettings(FlipSettings.ROTATE_180);
	   } else  {
		   setFlipSettings(FlipSettings.NONE);
	   }
	}

	public void setVueCamera(VueCamera _vueCamera) {
		this._vueCamera = _vueCamera;
	}
	public VueCamera getVueCamera() {
		return _vueCamera;
	}

	/**
	 * After this call every image getter returns null until it is set again. The application's
	 * shared generic and battery-unknown images are not recycled, since other cameras draw them.
	 */
	public void clearImages(){
		if(_thumbnail != null){
			if (_thumbnail != WelsanixApplication.getInstance().GENERIC_CAMERA_IMG) _thumbnail.recycle(); 
			_thumbnail = null;
		}	
		if(_batteryImage != null){
			if (_batteryImage != WelsanixApplication.getInstance().BATTERY_STATUS_UNKNOWN) _batteryImage.recycle(); 
			_batteryImage = null;
		}			
		if(_motionSensorImage != null){
			_motionSensorImage.recycle(); 
			_motionSensorImage = null;
		}
		
		if(_rssiImage != null){
			_rssiImage.recycle(); 
			_rssiImage = null;
		}
	}

	public void setVueGatewayProxy(VueGatewayProxy vueGatewayProxy)
	{
		this.vueGatewayProxy = vueGatewayProxy;
	}
	public VueGatewayProxy getVueGatewayProxy()
	{
		return vueGatewayProxy;
	}

	public void setGatewayId( int gatewayId )
	{
		_gatewayId = gatewayId;
	}
	public int getGatewayId()
	{
		return _gatewayId;
	}

	
	// Maps the raw power byte to a bar count (0..3) depending on the camera generation
	private int getBatteryBars( byte powerLevel )
	{
		// GEN_1 subtracts a scaled reading from this start value, so a lower raw byte gives more
		// bars. Reading 60 gives 347 - 25 = 322, which is 3 bars. Reading 150 gives 347 - 64 =
		// 283, 2 bars. Reading 200 gives 347 - 85 = 262, 1 bar.
		int battery = 347;

		switch (getGenType()) {
		
		case GEN_1:
			
			battery -= (int) (((powerLevel & 0xFF) / 234.0) * 100);
			
			break;
		case GEN_2:
			// GEN_2 scales the reading directly. 160 gives 249, returning 0; 170 gives 265, 1 bar;
			// 180 gives 280, 2 bars; 190 gives 296, 3 bars.
			battery = (int) ((double)( powerLevel & 0xFF ) *.0156d * 100.0);
			
			if( battery <= 260 ){
				return 0;
			}
			
			break;
		}
		
		// These thresholds are shared by both generations. GEN_1 can never return 0: even a
		// reading of 255 yields 347 - 108 = 239.
		if( battery <= 278 )
		{
			return 1;
		}
		else if( battery <= 287 )
			return 2;
		else
			return 3;

		}


	public void upDateCameraImage( )
	{
		this.setChanged();

		CameraEvent cameraEvent = new CameraEvent();
		cameraEvent.socketEvent = SocketEvents.QUERYIMAGE;
		cameraEvent.camera = this;
		this.notifyObservers(cameraEvent);
	}


	public boolean isCameraInMotionEvent() {
		return _bIsInMotionEvent;
	}
	}
