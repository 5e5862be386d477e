/*
 * Builds camera-service requests from field arrays, posts each one through
 * HttpConn.sendDataGetDocument, and turns the XML reply into VueCamera lists, motion-camera
 * settings, sort orders, stream status or a success flag. Most operations go build, then send,
 * then process, and each build and process step is a public method of its own, so either can be
 * used or tested alone. Snapshot, recording and stream commands are queued on the application's
 * brokerThreadPool and their replies are dropped, while the other calls block the caller. A
 * ServiceException never reaches the caller; it becomes a fallback instead, which is an empty
 * list, false, null, or true for isStreamable. The state these methods share is the static
 * templates plus values read from WelsanixApplication on every call: the session id, the service
 * URL and whether each gateway is active.
 */
package com.welsanix.service;

import android.content.Context;
import android.util.Log;

import com.welsanix.R;
import com.welsanix.application.WelsanixApplication;
import com.welsanix.model.Camera;
import com.welsanix.model.camera.AlertSensitivityType;
import com.welsanix.model.camera.AutoRecordModeType;
import com.welsanix.model.camera.BatteryStatus;
import com.welsanix.model.camera.BrightnessLevel;
import com.welsanix.model.camera.CameraStreamInfoStatus;
import com.welsanix.model.camera.FirmwareUpdateSuggestionType;
import com.welsanix.model.camera.FlipSettings;
import com.welsanix.model.camera.ImageCaptureFormatType;
import com.welsanix.model.camera.ImageResolution;
import com.welsanix.model.camera.MotionCamSettingType;
import com.welsanix.model.camera.MotionCamSettingsInfo;
import com.welsanix.model.camera.MotionStatus;
import com.welsanix.model.camera.VueCamera;
import com.welsanix.model.camera.VueCameraSortOrder;
import com.welsanix.model.camera.VueFirmware;
import com.welsanix.model.camera.ZoomLevel;
import com.welsanix.util.Base64Coder;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Client for the camera service. Each request is built by filling a template read from a raw
 * resource, with fields joined on the '`' delimiter, then posting it to
 * WelsanixApplication.cameraserviceUrl and reading the XML reply. The order of each fields array must
 * match the placeholder order in its template, so adding or reordering a field means changing
 * both.
 */
public class CameraServiceWrapper extends BaseServiceWrapper {
	
	/**
	 * These are loaded once when the class is initialised, so every instance shares them. Each
	 * template belongs to exactly one build method below. VUE_CAMERA_BLOB, VUE_CAMERA_BRIGHTNESS,
	 * VUE_FIRMWARE_BLOB and VUE_MOTION_CAMERA_BLOB are fragments that get embedded inside other
	 * requests and are never posted alone.
	 */
	private static String GET_CAMERAS_FORM = readStringRes(R.raw.get_cameras_form),
						  IS_CAMERA_STREAMABLE_FORM = readStringRes(R.raw.is_camera_streamable_form),
						  RECORD_SNAPSHOT_FORM = readStringRes(R.raw.record_snapshot_form),
						  START_RECORDING_FORM = readStringRes(R.raw.start_recording_form),
						  STOP_RECORDING_FORM = readStringRes(R.raw.stop_recording_form),
						  START_STREAM_FORM = readStringRes(R.raw.start_stream_form),
						  STOP_STREAM_FORM = readStringRes(R.raw.stop_stream_form),
						  GET_SHARED_CAMERAS_REQUEST = readStringRes(R.raw.get_shared_cameras_request),
						  UPDATE_CAMERA_REQUEST = readStringRes(R.raw.update_camera_request),
						  VUE_CAMERA_BLOB = readStringRes(R.raw.vuecamera_xml),
						  VUE_CAMERA_BRIGHTNESS = readStringRes(R.raw.vuecamera_brightness_xml),
						  VUE_FIRMWARE_BLOB = readStringRes(R.raw.vuefirmware_xml),
						  VUE_MOTION_CAMERA_BLOB = readStringRes(R.raw.vuemotioncamera_xml),
						  CREATE_USER_CAMERA_SWF_CONNECTION = readStringRes(R.raw.create_user_camera_swf_connection_request_form),
						  GET_CAMERA_SORT_ORDER = readStringRes(R.raw.get_camera_sort_order_request),
						  UPDATE_CAMERA_SORT_ORDER = readStringRes(R.raw.update_camera_sort_order_request),
						  UPDATE_FLIP_SETTINGS = readStringRes(R.raw.update_flip_settings_request),
						  UPDATE_IMAGE_RESOLUTION = readStringRes(R.raw.update_image_resolution_request),
						  CAMERA_STREAM_INFO_STATUS = readStringRes(R.raw.camera_stream_info_status_request),
						  GET_SETTINGS_FOR_MOTION_CAMERA = readStringRes(R.raw.get_settings_for_motion_camera_request),
						  UPDATE_SETTINGS_FOR_MOTION_CAMERA = readStringRes(R.raw.update_settings_for_motion_camera_request),
						  UPDATE_LAST_SAVED = readStringRes(R.raw.update_last_saved_settings),
						  UPDATE_AUTO_RECORD_MODE_TYPE = readStringRes(R.raw.update_auto_record_mode_type);

	
	/**
	 * The constructor only passes the context to the base class. This class has no per-instance
	 * fields, so any two instances behave the same.
	 */
	public CameraServiceWrapper(Context appContext) {
		super(appContext);
	}
	
	/**
	 * This is a blocking call that builds the request, posts it and parses every VueCamera element
	 * in the reply. A ServiceException yields an empty list, so an empty result can mean a failed
	 * call or a gateway with no cameras.
	 */
	public List<VueCamera> getVueCameras(int gatewayId) {
		List<VueCamera> vcv;
		
		String gcReq = buildGetCamerasRequest(gatewayId);
		try {
			Document doc = HttpConn.sendDataGetDocument(WelsanixApplication.cameraserviceUrl, gcReq);
			vcv = processGetCamerasResponse(doc);
		} catch (ServiceException e) {
			vcv = new ArrayList<VueCamera>();
		}		
		
		return vcv;
	}
	
	/**
	 * The four fields go in template order: session id, the current time from getDateTime, the
	 * constant third value, and the gateway id as decimal text. Most single-id requests below use
	 * this same four-field shape.
	 */
	public String buildGetCamerasRequest(int gatewayId) {
		String[] fields = {
							WelsanixApplication._sessionGuid,
							getDateTime(),
							"00000000-0000-0000-0000-000000000000",
							Integer.toString(gatewayId)
						  };
		
		return makeString(GET_CAMERAS_FORM, '`', fields);
	}

	/**
	 * Each VueCamera from getVueCameras is wrapped in a Camera, keeping the service's order. The
	 * result is never null: two cameras in the reply give a two-element list, and a failed call
	 * gives an empty one.
	 */
	public List<Camera> getCameras(int gatewayId) {
		List<Camera> list;
		
		List<VueCamera> vcv = getVueCameras(gatewayId);
		
		if (vcv != null && vcv.size() > 0) {
			list = new ArrayList<Camera>();
			for (VueCamera v : vcv) {
				Camera c = new Camera(v);		

				list.add(c);
			}
		} else
			list = new ArrayList<Camera>();  // prevent nullpointerexception
		
		return list;
	}
	
	/**
	 * This does the same conversion as getCameras but takes its input from getSharedVueCameras.
	 * The only extra step is the friend flag, set on every Camera before it is added.
	 */
	public List<Camera> getFriendCameras(int gatewayId) {
		List<Camera> list;
		
		List<VueCamera> vcv = getSharedVueCameras(gatewayId);
		
		if (vcv != null && vcv.size() > 0) {
			list = new ArrayList<Camera>();
			for (VueCamera v : vcv) {
				Camera c = new Camera(v);
				c.setFriendCamera(true);
				
				list.add(c);
			}
		} else
			list = new ArrayList<Camera>();  // prevent nullpointerexception
		
		return list;
	}
	
	/**
	 * Every VueCamera element is read in document order into a new VueCamera, and
	 * getElementsByTagName searches all descendants, not only direct children. Plain values come
	 * straight from child elements, while enum-like values go through each type's lookup method.
	 * The nested VueFirmware and VueMotionCamera blocks are optional. A reply with no cameras
	 * gives an empty Vector.
	 */
	public List<VueCamera> processGetCamerasResponse(Document doc) {
		// <VueCamera>
		NodeList nl = doc.getDocumentElement().getElementsByTagName("VueCamera");
		
		List<VueCamera> vcv = new Vector<VueCamera>();
		for (int i = 0; i < nl.getLength(); i++) {
			// getElementsByTagName returns only Element nodes, so this cast cannot fail.
			Element ele = (Element) nl.item(i);
			
			VueCamera vc = new VueCamera();
			
			
			vc.id = getEleInt(ele, "Id");
			vc.name = getEleStr(ele, "Name");
			vc.gatewayId = getEleInt(ele, "GatewayId");
			vc.sensorId = getEleInt(ele, "SensorId");
			vc.sensorAddress = getEleLong(ele, "SensorAddress");
			vc.isShared = getEleBool(ele, "IsShared");
			
			
			// A camera counts as active only when its own IsActive flag is true and the
			// application also reports its gateway as active. For example, IsActive true behind an
			// inactive gateway gives false. This line needs GatewayId to have been read already,
			// and it must run before the battery check below.
			boolean isGWActive = WelsanixApplication.getInstance().isGatewayActive(vc.gatewayId);						
			boolean isCamActive = getEleBool(ele, "IsActive");
			vc.isActive = isGWActive && isCamActive;			
			vc.firmwareVersion = getEleLong(ele, "FirmwareVersion");
			// Battery status is parsed for every camera and then dropped below for inactive ones,
			// which is why isActive has to be final before that check.
			vc.batteryStatus = BatteryStatus.getBatteryStatus(getEleStr(ele, "BatteryStatus"));
			vc.lastImage = getEleBytes(ele, "LastImage");
			vc.brightness = BrightnessLevel.getLevel(getEleStr(ele, "Brightness"));
			
			// An inactive camera has no battery status.
			if (!vc.isActive) {
				vc.batteryStatus = null;
			}
			
			vc.flipSettings = FlipSettings.getType(this.getEleStr(ele, "FlipSettings"));
			vc.model = this.getEleInt(ele,"Model");
			vc.imageResolution = ImageResolution.getResolution(this.getEleStr(ele, "ImageResolution"));
			vc.motionStatus = MotionStatus.getMotionStatus(this.getEleStr(ele, "MotionStatus"));
			vc.hardwareVersion = getEleStr(ele, "HardwareVersion");
			vc.genType = getEleStr(ele, "GenType");
			vc.deviceType = getEleStr(ele, "DeviceType");
			// Only this parser reads the camera-level AutoRecordModeType; the shared-camera parser
			// leaves this field unread.
			vc.autoRecordModeType = AutoRecordModeType.getType(this.getEleStr(ele, "AutoRecordModeType"));
			vc.isAuthorized = getEleBool(ele, "IsAuthorized");
			// This tag name starts with a lowercase letter, unlike most tags here. DOM tag
			// matching is case-sensitive, so the reply must use exactly this spelling.
			vc.motionCamType = this.getEleStr(ele, "motionCameraType");
			
			// <VueFirmware>
			NodeList vueFirmwareNL = ele.getElementsByTagName("VueFirmware");
			// An absent block gives a list of length zero and takes the else branch. When the
			// block is present, only the first VueFirmware under this camera is read.
			if (vueFirmwareNL != null && vueFirmwareNL.getLength() > 0) {
				Element vueFirmwareEle = (Element)vueFirmwareNL.item(0);
				
				if (vueFirmwareEle != null) {
					vc.vueFirmware = new VueFirmware();
					vc.vueFirmware.currentVersionReleaseUtcDateTime = this.getEleDate(vueFirmwareEle, "CurrentVersionReleaseUtcDateTime");
					vc.vueFirmware.suggestedVersionReleaseUtcDateTime  = this.getEleDate(vueFirmwareEle, "SuggestedVersionReleaseUtcDateTime");
					vc.vueFirmware.suggestedRevisionNumber  = this.getEleInt(vueFirmwareEle, "SuggestedRevisionNumber");
					vc.vueFirmware.suggestedVersion = this.getEleInt(vueFirmwareEle, "SuggestedVersion");
					vc.vueFirmware.currentVersion = this.getEleInt(vueFirmwareEle, "CurrentVersion");
					// buildSingleVueFirmware sends OPTIONAL's type name when this type is null, so
					// a null read here goes back to the service as OPTIONAL.
					vc.vueFirmware.type = FirmwareUpdateSuggestionType.getType(this.getEleStr(vueFirmwareEle, "Type"));
				} 
			} else
				vc.vueFirmware = null; // VueFirmware is considered optional
			
			// </VueFirmware>
			
			// <VueMotionCamera>
			NodeList vueMotionCameraNL = ele.getElementsByTagName("VueMotionCamera");
			// This follows the same pattern as VueFirmware: only the first VueMotionCamera under
			// this camera is read. The child tag names mix initial capitals (BrightnessARS) with
			// lowercase ones (panXARS), and each must match the reply's exact spelling.
			if (vueMotionCameraNL != null && vueMotionCameraNL.getLength() > 0 ) {
				Element vueMotionCameraEle = (Element)vueMotionCameraNL.item(0);
				
				if (vueMotionCameraEle != null) {
					vc.motionCamSettingsInfo = new MotionCamSettingsInfo();
					
					vc.motionCamSettingsInfo.brightnessARS = BrightnessLevel.getLevel(getEleStr(vueMotionCameraEle, "BrightnessARS"));
					vc.motionCamSettingsInfo.imageResolutionARS = ImageResolution.getResolution(getEleStr(vueMotionCameraEle, "ImageResolutionARS"));
					vc.motionCamSettingsInfo.zoomLevelARS = ZoomLevel.getLevel(getEleStr(vueMotionCameraEle, "ZoomLevelARS"));
					vc.motionCamSettingsInfo.panXARS = getEleInt(vueMotionCameraEle, "panXARS");
					vc.motionCamSettingsInfo.panYARS = getEleInt(vueMotionCameraEle, "panYARS");
					vc.motionCamSettingsInfo.pirSensitivityMSS = getEleInt(vueMotionCameraEle, "pirSensitivityMSS");
					vc.motionCamSettingsInfo.imageCaptureFormatTypeMSS = ImageCaptureFormatType.getFormat(getEleStr(vueMotionCameraEle, "ImageCaptureFormatTypeMSS"));
					vc.motionCamSettingsInfo.imageDurationMSS = getEleInt(vueMotionCameraEle, "imageDurationMSS");
					vc.motionCamSettingsInfo.isMotionSensorStreamingMSS = getEleBool(vueMotionCameraEle, "IsMotionSensorStreamingMSS");
					vc.motionCamSettingsInfo.alertSensitivityTypeAS = AlertSensitivityType.getType(getEleStr(vueMotionCameraEle, "AlertSensitivityTypeAS"));
					vc.motionCamSettingsInfo.messageAS = getEleStr(vueMotionCameraEle, "MessageAS");
					vc.motionCamSettingsInfo.emailToAS = getEleStr(vueMotionCameraEle, "EmailToAS");
					// This block carries its own autoRecordModeType, separate from the
					// camera-level one read earlier. The two are stored independently and neither
					// overwrites the other.
					vc.motionCamSettingsInfo.autoRecordModeType = AutoRecordModeType.getType(getEleStr(vueMotionCameraEle, "AutoRecordModeType"));
				}
			} else
				vc.motionCamSettingsInfo = null; // VueMotionCamera is considered optional
			
			// </VueMotionCamera>
						
			if(vc.name == null) {				
				// The fallback name uses the camera's 1-based position in the reply. So the third
				// camera becomes "Cam 3" when unnamed, even if the first two had names.
				vc.name = "Cam " + Integer.toString(i + 1);
			}
			
			vcv.add(vc);
		}
		// </VueCamera>
		
		return vcv;
	}
	
	/**
	 * This is blocking like getVueCameras and also returns an empty list on ServiceException. The
	 * argument is sent as the gateway id of the shared-camera request.
	 */
	public List<VueCamera> getSharedVueCameras(int sharedGatewayId) {
		List<VueCamera> vcv;
		
		String gscReq = buildGetSharedCamerasRequest(sharedGatewayId);
		try {
			Document doc = HttpConn.sendDataGetDocument(WelsanixApplication.cameraserviceUrl, gscReq);
			vcv = processGetSharedCamerasResponse(doc);
		} catch (ServiceException e) {
			vcv = new ArrayList<VueCamera>();
		}
		
		
		return vcv;
	}
	
	/**
	 * This uses the same four fields as buildGetCamerasRequest; only the template differs.
	 */
	public String buildGetSharedCamerasRequest(int sharedGatewayId) {
		String[] fields = {
							WelsanixApplication._sessionGuid,
							getDateTime(),
							"00000000-0000-0000-0000-000000000000",
							Integer.toString(sharedGatewayId)
						  };
		
		return makeString(GET_SHARED_CAMERAS_REQUEST, '`', fields);
	}

	/**
	 * This is a near copy of processGetCamerasResponse, so a change to the camera XML usually
	 * needs both methods edited. It differs in two ways: it skips the camera-level
	 * AutoRecordModeType, and it reads IsAuthorized right after the activity flags.
	 */
	public List<VueCamera> processGetSharedCamerasResponse(Document doc) {
		// <VueCamera>
		NodeList nl = doc.getDocumentElement().getElementsByTagName("VueCamera");
		
		List<VueCamera> vcv = new Vector<VueCamera>();
		for (int i = 0; i < nl.getLength(); i++) {
			Element ele = (Element) nl.item(i);
			
			VueCamera vc = new VueCamera();
			
			
			vc.id = getEleInt(ele, "Id");
			vc.name = getEleStr(ele, "Name");
			vc.gatewayId = getEleInt(ele, "GatewayId");
			vc.sensorId = getEleInt(ele, "SensorId");
			vc.sensorAddress = getEleLong(ele, "SensorAddress");
			vc.isShared = getEleBool(ele, "IsShared");
			
			// Shared cameras get the same gateway-active check, using the gateway id from the
			// reply, not the id passed to getSharedVueCameras.
			boolean isGWActive = WelsanixApplication.getInstance().isGatewayActive(vc.gatewayId);			
			boolean isCamActive = getEleBool(ele, "IsActive");
			vc.isActive = isGWActive && isCamActive;			
			vc.isAuthorized = getEleBool(ele, "IsAuthorized");
			vc.firmwareVersion = getEleLong(ele, "FirmwareVersion");
			vc.batteryStatus = BatteryStatus.getBatteryStatus(getEleStr(ele, "BatteryStatus"));
			vc.lastImage = getEleBytes(ele, "LastImage");
			vc.brightness = BrightnessLevel.getLevel(getEleStr(ele, "Brightness"));

			// An inactive camera has no battery status.
			if (!vc.isActive) {
				vc.batteryStatus = null;
			}
			vc.flipSettings = FlipSettings.getType(this.getEleStr(ele, "FlipSettings"));
			vc.model = this.getEleInt(ele, "Model");
			vc.imageResolution = ImageResolution.getResolution(this.getEleStr(ele, "ImageResolution"));
			vc.motionStatus = MotionStatus.getMotionStatus(this.getEleStr(ele, "MotionStatus"));	
			vc.hardwareVersion = getEleStr(ele, "HardwareVersion");
			vc.genType = getEleStr(ele, "GenType");
			vc.deviceType = getEleStr(ele, "DeviceType");
			vc.motionCamType = this.getEleStr(ele, "motionCameraType");
			
			// <VueFirmware>
			NodeList vueFirmwareNL = ele.getElementsByTagName("VueFirmware");
			if (vueFirmwareNL != null && vueFirmwareNL.getLength() > 0) {
				Element vueFirmwareEle = (Element)vueFirmwareNL.item(0);
				
				if (vueFirmwareEle != null) {
					vc.vueFirmware = new VueFirmware();
					vc.vueFirmware.currentVersionReleaseUtcDateTime = this.getEleDate(vueFirmwareEle, "CurrentVersionReleaseUtcDateTime");
					vc.vueFirmware.suggestedVersionReleaseUtcDateTime  = this.getEleDate(vueFirmwareEle, "SuggestedVersionReleaseUtcDateTime");
					vc.vueFirmware.suggestedRevisionNumber  = this.getEleInt(vueFirmwareEle, "SuggestedRevisionNumber");
					vc.vueFirmware.suggestedVersion = this.getEleInt(vueFirmwareEle, "SuggestedVersion");
					vc.vueFirmware.currentVersion = this.getEleInt(vueFirmwareEle, "CurrentVersion");
					vc.vueFirmware.type = FirmwareUpdateSuggestionType.getType(this.getEleStr(vueFirmwareEle, "Type"));
				} 
			} else
				vc.vueFirmware = null; // VueFirmware is considered optional
			
			// </VueFirmware>
			
			// <VueMotionCamera>
			NodeList vueMotionCameraNL = ele.getElementsByTagName("VueMotionCamera");
			if (vueMotionCameraNL != null && vueMotionCameraNL.getLength() > 0 ) {
				Element vueMotionCameraEle = (Element)vueMotionCameraNL.item(0);
				
				if (vueMotionCameraEle != null) {
					vc.motionCamSettingsInfo = new MotionCamSettingsInfo();
					
					vc.motionCamSettingsInfo.brightnessARS = BrightnessLevel.getLevel(getEleStr(vueMotionCameraEle, "BrightnessARS"));
					vc.motionCamSettingsInfo.imageResolutionARS = ImageResolution.getResolution(getEleStr(vueMotionCameraEle, "ImageResolutionARS"));
					vc.motionCamSettingsInfo.zoomLevelARS = ZoomLevel.getLevel(getEleStr(vueMotionCameraEle, "ZoomLevelARS"));
					vc.motionCamSettingsInfo.panXARS = getEleInt(vueMotionCameraEle, "panXARS");
					vc.motionCamSettingsInfo.panYARS = getEleInt(vueMotionCameraEle, "panYARS");
					vc.motionCamSettingsInfo.pirSensitivityMSS = getEleInt(vueMotionCameraEle, "pirSensitivityMSS");
					vc.motionCamSettingsInfo.imageCaptureFormatTypeMSS = ImageCaptureFormatType.getFormat(getEleStr(vueMotionCameraEle, "ImageCaptureFormatTypeMSS"));
					vc.motionCamSettingsInfo.imageDurationMSS = getEleInt(vueMotionCameraEle, "imageDurationMSS");
					vc.motionCamSettingsInfo.isMotionSensorStreamingMSS = getEleBool(vueMotionCameraEle, "IsMotionSensorStreamingMSS");
					vc.motionCamSettingsInfo.alertSensitivityTypeAS = AlertSensitivityType.getType(getEleStr(vueMotionCameraEle, "AlertSensitivityTypeAS"));
					vc.motionCamSettingsInfo.messageAS = getEleStr(vueMotionCameraEle, "MessageAS");
					vc.motionCamSettingsInfo.emailToAS = getEleStr(vueMotionCameraEle, "EmailToAS");
					vc.motionCamSettingsInfo.autoRecordModeType = AutoRecordModeType.getType(getEleStr(vueMotionCameraEle, "AutoRecordModeType"));
				}
			} else
				vc.motionCamSettingsInfo = null; // VueMotionCamera is considered optional
			
			// </VueMotionCamera>
						
			if(vc.name == null) {
				
				// The numbering counts only positions within this reply, so names such as "Cam 1"
				// can appear in both the owned and the shared lists.
				vc.name = "Cam " + Integer.toString(i + 1);
			}
			
			vcv.add(vc);
		}
		// </VueCamera>
		
		return vcv;
	}
	
	/**
	 * This is a blocking check. A ServiceException is logged and reported as streamable (true), so
	 * a failed call lets the caller continue as if streaming were possible. False comes only from
	 * a reply whose result getEleBool reads as false.
	 */
	public boolean isStreamable(int camera) {
		boolean isStreamableResponse;
		
		String iscReq = buildIsStreamableRequest(camera);
		try {
			Document doc = HttpConn.sendDataGetDocument(WelsanixApplication.cameraserviceUrl, iscReq);
			isStreamableResponse = getIsStreamableResponse(doc);
		} catch (ServiceException e) {
			Log.d("CameraService", "Exception getting camerastreamable", e);
			isStreamableResponse = true;
		}
		
		return isStreamableResponse;
	}
	

	public String buildIsStreamableRequest(int camera) {
		String[] fields = {
							WelsanixApplication._sessionGuid,
							getDateTime(),
							"00000000-0000-0000-0000-000000000000",
							Integer.toString(camera)
						  };
		// The camera id is the fourth and last field.
		return makeString(IS_CAMERA_STREAMABLE_FORM, '`', fields);
	}
	
	public boolean getIsStreamableResponse(Document doc) {
		return getEleBool(doc.getDocumentElement(), "IsCameraStreamableResult");
	}
	
	/**
	 * buildUpdateCameraRequest carries only the brightness fragment, so settings changed elsewhere
	 * on the VueCamera are not sent by this call. On ServiceException it logs and returns false.
	 */
	public boolean updateCamera(VueCamera camera) {
		boolean response;
		
		String ucReq = buildUpdateCameraRequest(camera);
		try {
			Document doc = HttpConn.sendDataGetDocument(WelsanixApplication.cameraserviceUrl, ucReq);
			response = processUpdateCameraResponse(doc);
		} catch (ServiceException e) {
			Log.d("CameraService", "Exception calling updateCamera", e);
			response = false;
		}
		
		return response;
		
	}
	
	/**
	 * The wrapper element here is a lowercase vueCamera, unlike the capitalised VueCamera used in
	 * buildUpdateCameraSortOrderRequest.
	 */
	public String buildUpdateCameraRequest(VueCamera camera) {
		String[] fields = {
							WelsanixApplication._sessionGuid,
							getDateTime(),
							"00000000-0000-0000-0000-000000000000",
							"<vueCamera>" + buildSingleVueCameraForBrightness(camera, true) + "</vueCamera>"
						  };

		return makeString(UPDATE_CAMERA_REQUEST, '`', fields);
	}
	
	/**
	 * Only six values are serialised into VUE_CAMERA_BRIGHTNESS, in its template order. brightness
	 * must be non-null because getLevelString is called on it directly.
	 */
	public String buildSingleVueCameraForBrightness(VueCamera camera, boolean bInfo) {
		int i = 0;
		String[] fields = new String[21];
		fields[i++] = Integer.toString(camera.id);
		fields[i++] = camera.name;
		fields[i++] = Integer.toString(camera.gatewayId);
		// The image slot below is filled even without an image, using an empty string, so the
		// brightness value stays in its expected position.
		fields[i++] = Long.toString(camera.sensorAddress);
		
		// LastImage
		if (camera.lastImage == null)
			fields[i++] = "";
		else
			fields[i++] = new String(Base64Coder.encode(camera.lastImage));

		fields[i++] = camera.brightness.getLevelString();
			
		return makeString(VUE_CAMERA_BRIGHTNESS, '`', fields);
	}
	
	/**
	 * Serialises every camera field in template order. A null batteryStatus (an inactive camera)
	 * is sent empty; brightness, flipSettings, imageResolution, motionStatus and autoRecordModeType
	 * must all be non-null, because their getters are called directly.
	 */
	public String buildSingleVueCamera(VueCamera camera, boolean bInfo, boolean bMotionCam) {
		// i moves forward once per assignment, so each line's place in the sequence is its
		// template slot. Exactly 22 slots get filled, ending with the firmware and motion-camera
		// fragments.
		int i = 0;
		String[] fields = new String[22];
		fields[i++] = Integer.toString(camera.id);
		fields[i++] = camera.name;
		fields[i++] = Integer.toString(camera.gatewayId);
		fields[i++] = Integer.toString(camera.sensorId);
		fields[i++] = Long.toString(camera.sensorAddress);
		fields[i++] = Boolean.toString(camera.isShared);
		fields[i++] = Boolean.toString(camera.isActive);
		fields[i++] = Long.toString(camera.firmwareVersion);
		fields[i++] = camera.batteryStatus == null ? "" : camera.batteryStatus.getStatus();
		
		// LastImage
		if (camera.lastImage == null)
			fields[i++] = "";
		else
			fields[i++] = new String(Base64Coder.encode(camera.lastImage));

		fields[i++] = camera.brightness.getLevelString();
		fields[i++] = camera.flipSettings.getType();
		fields[i++] = Integer.toString(camera.model);
		fields[i++] = camera.imageResolution.getTypeName();
		fields[i++] = camera.motionStatus.getType();				
		fields[i++] = camera.hardwareVersion;
		fields[i++] = camera.genType;
		fields[i++] = camera.deviceType;
		fields[i++] = camera.autoRecordModeType.getTypeName();
		fields[i++] = Boolean.toString(camera.isAuthorized);
		
		// VueFirmware 
		if (camera.vueFirmware != null && bInfo)
			fields[i++] = buildSingleVueFirmware(camera.vueFirmware);
		else
			fields[i++] = "";
		
		// VueMotionCamera 
		if (camera.motionCamSettingsInfo != null && bMotionCam)
			fields[i++] = buildSingleVueMotionCamera(camera.motionCamSettingsInfo);
		else
			fields[i++] = "";
			
		// Both nested slots are filled by this point, and a false flag or a null block gives an
		// empty field. buildUpdateResolutionSizeRequest passes false for both flags and so never
		// embeds either fragment, while the sort-order and flip-settings requests pass true for
		// both.
		return makeString(VUE_CAMERA_BLOB, '`', fields);
	}
	
	/**
	 * Eight firmware values are written in template order. Dates go through the getDateTime
	 * overload that takes a value; the no-argument form stamps each request. A null type is sent
	 * as OPTIONAL's type name.
	 */
	public String buildSingleVueFirmware(VueFirmware vueFirmware) {
		int i = 0;
		String[] fields = new String[8];
		
		fields[i++] = getDateTime(vueFirmware.currentVersionReleaseUtcDateTime);
		fields[i++] = getDateTime(vueFirmware.suggestedVersionReleaseUtcDateTime);
		fields[i++] = Integer.toString(vueFirmware.suggestedRevisionNumber);
		fields[i++] = Integer.toString(vueFirmware.suggestedVersion);
		fields[i++] = Integer.toString(vueFirmware.currentVersion);
		fields[i++] = vueFirmware.type != null ? vueFirmware.type.getTypeName() : FirmwareUpdateSuggestionType.OPTIONAL.getTypeName();
		// The last two slots come from updateTime and updateMaxTimeout. If either conversion
		// throws, the exception is logged at verbose level and the fragment is still built from
		// the slots filled so far.
		try {
			fields[i++] = Integer.toString(vueFirmware.updateTime);
			fields[i++] = Integer.toString(vueFirmware.updateMaxTimeout);
		} catch (Exception e) {
			Log.v("Welsanix", "updateTime not implemented");
		}
		
		return makeString(VUE_FIRMWARE_BLOB, '`', fields);
	}

	/**
	 * Thirteen values go out in the order of VUE_MOTION_CAMERA_BLOB, and every enum-like setting
	 * must be non-null. messageAS and emailToAS are passed as they are, without the empty-string
	 * fallback that buildUpdateSettingsForMotionCameraRequest applies.
	 */
	public String buildSingleVueMotionCamera(MotionCamSettingsInfo vueMotionCamera) {
		int i = 0;
		String[] fields = new String[13];
		
		fields[i++] = vueMotionCamera.brightnessARS.getLevelString(); 
		fields[i++] = vueMotionCamera.imageResolutionARS.getTypeName();  
		fields[i++] = vueMotionCamera.zoomLevelARS.getName();
		fields[i++] = Integer.toString(vueMotionCamera.panXARS);
		fields[i++] = Integer.toString(vueMotionCamera.panYARS);
		fields[i++] = Integer.toString(vueMotionCamera.pirSensitivityMSS);
		fields[i++] = vueMotionCamera.imageCaptureFormatTypeMSS.getFormat();       
		fields[i++] = Integer.toString(vueMotionCamera.imageDurationMSS); 
		fields[i++] = Boolean.toString(vueMotionCamera.isMotionSensorStreamingMSS);
		fields[i++] = vueMotionCamera.alertSensitivityTypeAS.getTypeName();
		fields[i++] = vueMotionCamera.messageAS;
		fields[i++] = vueMotionCamera.emailToAS;
		fields[i++] = vueMotionCamera.autoRecordModeType.getTypeName();
		
		return makeString(VUE_MOTION_CAMERA_BLOB, '`', fields);
	}
	
	public boolean processUpdateCameraResponse(Document doc) {
		// Returns true only when getEleBool reads UpdateCameraResult under the reply's root
		// element as true.
		return getEleBool(doc.getDocumentElement(), "UpdateCameraResult");
	}
	
	/**
	 * This is fire-and-forget: the task runs on the application's brokerThreadPool, so the method
	 * returns at once, the reply document is discarded and a ServiceException is only logged.
	 * camera is final so the anonymous Runnable can capture it. The request, including its
	 * getDateTime timestamp, is built when the task runs, not when this method is called.
	 */
	public void recordSnapshot(final int camera) {
		WelsanixApplication.getInstance().brokerThreadPool.submit(new Runnable() {

			@Override
			public void run() {
				String recReq = buildRecordSnapshotRequest(camera);
				try {
					HttpConn.sendDataGetDocument(WelsanixApplication.cameraserviceUrl, recReq);					
				} catch (ServiceException e) {
					Log.d("CameraService", "Exception calling recordSnapshot", e);
				}				
			}
		});

	}
	
	public String buildRecordSnapshotRequest(int camera) {
		String[] fields = {
							WelsanixApplication._sessionGuid,
							getDateTime(),
							"00000000-0000-0000-0000-000000000000",
							Integer.toString(camera)
						  };
		
		// This uses the same four-field shape, with the camera id last.
		return makeString(RECORD_SNAPSHOT_FORM, '`', fields);
	}
	
	/**
	 * This uses the same asynchronous pattern as recordSnapshot. Because each call is a separate
	 * task, the order in which a quick startRecording and stopRecording reach the service depends
	 * on how brokerThreadPool schedules its tasks.
	 */
	public void startRecording(final int camera) {
		WelsanixApplication.getInstance().brokerThreadPool.submit(new Runnable() {

			@Override
			public void run() {
				String recReq = buildStartRecordingRequest(camera);
				try {
					HttpConn.sendDataGetDocument(WelsanixApplication.cameraserviceUrl, recReq);
				} catch (ServiceException e) {
					Log.d("CameraService", "Exception calling startRecording", e);
				}				
			}
		});

	}
	
	public String buildStartRecordingRequest(int camera) {
		String[] fields = {
							WelsanixApplication._sessionGuid,
							getDateTime(),
							"00000000-0000-0000-0000-000000000000",
							Integer.toString(camera)
						  };
		
		return makeString(START_RECORDING_FORM, '`', fields);
	}
	
	/**
	 * This is the asynchronous counterpart of startRecording. Errors are logged and go no further,
	 * so the caller gets no signal that the stop failed.
	 */
	public void stopRecording(final int camera) {
		WelsanixApplication.getInstance().brokerThreadPool.submit(new Runnable() {

			@Override
			public void run() {
				String recReq = buildStopRecordingRequest(camera);
				try {
					HttpConn.sendDataGetDocument(WelsanixApplication.cameraserviceUrl, recReq);
				} catch (ServiceException e) {
					Log.d("CameraService", "Exception calling stopRecording", e);
				}
				
			}
		});
	}
	
	public String buildStopRecordingRequest(int camera) {
		String[] fields = {
							WelsanixApplication._sessionGuid,
							getDateTime(),
							"00000000-0000-0000-0000-000000000000",
							Integer.toString(camera)
						  };
		
		return makeString(STOP_RECORDING_FORM, '`', fields);
	}
	
	/**
	 * This is asynchronous like the recording calls, and the same ordering point applies to a
	 * startStream followed quickly by stopStream.
	 */
	public void startStream(final int camera) {
		WelsanixApplication.getInstance().brokerThreadPool.submit(new Runnable() {

			@Override
			public void run() {
				String recReq = buildStartStreamRequest(camera);
				try {
					HttpConn.sendDataGetDocument(WelsanixApplication.cameraserviceUrl, recReq);
				} catch (ServiceException e) {
					Log.d("CameraService", "Exception calling startStream", e);
				}
				
			}
		});
	}
	
	public String buildStartStreamRequest(int camera) {
		String[] fields = {
							WelsanixApplication._sessionGuid,
							getDateTime(),
							"00000000-0000-0000-0000-000000000000",
							Integer.toString(camera) 
						  };
		
		return makeString(START_STREAM_FORM, '`', fields);
	}
	
	/**
	 * No result reaches the caller. cameraStreamInfoStatus is the blocking call in this class that
	 * reads stream state back.
	 */
	public void stopStream(final int camera) {
		WelsanixApplication.getInstance().brokerThreadPool.submit(new Runnable() {

			@Override
			public void run() {
				String recReq = buildStopStreamRequest(camera);
				try {
					HttpConn.sendDataGetDocument(WelsanixApplication.cameraserviceUrl, recReq);
				} catch (ServiceException e) {
					Log.d("CameraService", "Exception calling stopstream", e);
				}
				
			}
		});
	}
	
	public String buildStopStreamRequest(int camera) {
		String[] fields = {
							WelsanixApplication._sessionGuid,
							getDateTime(),
							"00000000-0000-0000-0000-000000000000",
							Integer.toString(camera) 
						  };
		
		return makeString(STOP_STREAM_FORM, '`', fields);
	}	
	
	/**
	 * Unlike the stream and recording commands, this runs on the calling thread and blocks until
	 * the reply arrives. The reply is then dropped, and a ServiceException is only logged.
	 */
	public void CreateUserCameraSwfConnection(int camera) {
		String ucsReq = buildCreateUserCameraSwfConnectionRequest(camera);
		try {
			HttpConn.sendDataGetDocument(WelsanixApplication.cameraserviceUrl, ucsReq);
		} catch (ServiceException e) {
			Log.d("CameraService", "Exception calling CreateUserCameraSwfConnection", e);
		}
		
	}
	
	public String buildCreateUserCameraSwfConnectionRequest(int camera) {
 		String[] fields = {
 							WelsanixApplication._sessionGuid,
 							getDateTime(),
 							"00000000-0000-0000-0000-000000000000",
 							Integer.toString(camera) 
 						  };
 		
 		return makeString(CREATE_USER_CAMERA_SWF_CONNECTION, '`', fields);		
 	}
	
	public void processCreateUserCameraSwfConnectionResponse(Document doc) {
		// Throwaway
	}
	
	/**
	 * A failed call returns null, not an empty list, so callers must null-check. An empty list
	 * means the service replied with no VueCameraSortOrder elements.
	 */
	public List<VueCameraSortOrder> getCameraSortOrder() {
		List<VueCameraSortOrder> gcsv;
			
		String scoReq = buildGetCameraSortOrderRequest();
		try {
			Document doc = HttpConn.sendDataGetDocument(WelsanixApplication.cameraserviceUrl, scoReq);
			gcsv = processGetCameraSortOrderResponse(doc);
			return gcsv;
		} catch (ServiceException e) {
			Log.d("CameraService", "Exception calling getCameraSortOrder", e);
		}
		
		return null;
	}
	
	/**
	 * Only the three common fields go out; unlike the other requests, no id is sent.
	 */
	public String buildGetCameraSortOrderRequest() {
		String[] fields = {
							WelsanixApplication._sessionGuid,
							getDateTime(),
							"00000000-0000-0000-0000-000000000000"
						  };		
		
		return makeString(GET_CAMERA_SORT_ORDER, '`', fields);
	}
	
	/**
	 * Only SensorId is taken from each element, and list position carries the order. For example,
	 * a reply listing sensors 7 then 3 gives entries with sensorId 7 and 3 in that order.
	 */
	public List<VueCameraSortOrder> processGetCameraSortOrderResponse(Document doc) {
		// <VueCameraSortOrder>
		NodeList nl = doc.getDocumentElement().getElementsByTagName("VueCameraSortOrder");
		
		List<VueCameraSortOrder> vcso = new Vector<VueCameraSortOrder>();
		for (int i = 0; i < nl.getLength(); i++) {
			Element ele = (Element) nl.item(i);
			
			VueCameraSortOrder sortOrder = new VueCameraSortOrder();
			sortOrder.sensorId = getEleInt(ele, "SensorId"); 
						
			vcso.add(sortOrder);
		}
		// </VueCameraSortOrder>
		
		return vcso;
	}

	/**
	 * This is blocking and returns false on ServiceException. The request embeds the full
	 * serialised form of every camera, so each camera must meet buildSingleVueCamera's non-null
	 * rules. Otherwise the build, which runs before the try, throws before anything is sent.
	 */
	public boolean updateCameraSortOrder(List<VueCamera> cameras) {
		boolean response;
		
		String ucsReq = buildUpdateCameraSortOrderRequest(cameras);
		try {
			Document doc = HttpConn.sendDataGetDocument(WelsanixApplication.cameraserviceUrl, ucsReq);
			response = processUpdateCameraSortOrderResponse(doc);
			return response;
		} catch (ServiceException e) {
			Log.d("CameraService", "Exception calling updateCameraSortOrder", e);
		}
		
		return false;
	}
	
	/**
	 * A null or empty list gives an empty fourth field, and the request is still built. Each
	 * camera is wrapped in VueCamera tags with both nested blocks, so two cameras give two
	 * VueCamera elements back to back, in list order.
	 */
	public String buildUpdateCameraSortOrderRequest(List<VueCamera> cameras) {
 		String[] fields = new String[4];
 		fields[0] = WelsanixApplication._sessionGuid;
 		fields[1] = getDateTime();
 		fields[2] = "00000000-0000-0000-0000-000000000000";
 		
 		// Yes, this string can be very long
 		StringBuilder cameraList = new StringBuilder();
 		
 		if (cameras != null && cameras.size() > 0) {
			for(VueCamera cam : cameras) {
				cameraList.append("<VueCamera>");
				cameraList.append(buildSingleVueCamera(cam, true, true));
				cameraList.append("</VueCamera>");
			}
		}
		
		fields[3] = cameraList.toString();
 		
 		return makeString(UPDATE_CAMERA_SORT_ORDER, '`', fields);		
 	}
	
	public boolean processUpdateCameraSortOrderResponse(Document doc) {
		NodeList nl = doc.getDocumentElement().getElementsByTagName("UpdateCameraSortOrderResponse");
		return nl != null;
	}
	
	/**
	 * This needs motionCamSettingsInfo and its imageResolutionARS, zoomLevelARS and brightnessARS
	 * to be non-null. The order here is resolution, zoom, brightness, pan X, pan Y, which differs
	 * from the brightness-first order of the motion-camera fragment, so the template placeholders
	 * must follow this order.
	 */
	public String buildLastSavedSettingsRequest(VueCamera camera) {
		String[] fields = {
				WelsanixApplication._sessionGuid,
 				getDateTime(),
 				"00000000-0000-0000-0000-000000000000",
				Integer.toString(camera.gatewayId),
				Integer.toString(camera.sensorId),
				camera.motionCamSettingsInfo.imageResolutionARS.getTypeName(),
				camera.motionCamSettingsInfo.zoomLevelARS.getName(),
				camera.motionCamSettingsInfo.brightnessARS.getLevelString(),
				Integer.toString(camera.motionCamSettingsInfo.panXARS),
				Integer.toString(camera.motionCamSettingsInfo.panYARS)
 		};
		
		return makeString(UPDATE_LAST_SAVED, '`', fields);		
	}
	
	/**
	 * The whole camera is sent with both nested blocks, not only the flip value. The method
	 * returns false on ServiceException, while a null setting throws during the build before the
	 * try.
	 */
	public boolean updateFlipSettings(VueCamera camera) {
		boolean response;
		
		String ufsReq = buildUpdateFlipSettingsRequest(camera);
		try {
			Document doc = HttpConn.sendDataGetDocument(WelsanixApplication.cameraserviceUrl, ufsReq);			
			response = processUpdateFlipSettingsResponse(doc);
			return response;
		} catch (ServiceException e) {
			Log.e("CameraService", "Exception calling updateFlipSettings", e);
		}
		
		return false;
	}
	
	/**
	 * Unlike the update-camera and resolution requests, the camera fragment here is not wrapped in
	 * a vueCamera element.
	 */
	public String buildUpdateFlipSettingsRequest(VueCamera camera) {
		String[] fields = {
							WelsanixApplication._sessionGuid,
 							getDateTime(),
 							"00000000-0000-0000-0000-000000000000",
 							buildSingleVueCamera(camera, true, true) 							
		}; 				    
 				    
		return makeString(UPDATE_FLIP_SETTINGS, '`', fields);	
	}
	
	/**
	 * Success means an UpdateFlipSettingsResponse value is present, not a parsed boolean, so a
	 * null from getEleStr counts as failure.
	 */
	public boolean processUpdateFlipSettingsResponse(Document doc) {
		return getEleStr(doc.getDocumentElement(), "UpdateFlipSettingsResponse") != null;
		
	}
	
	/**
	 * The fragment is built with both nested blocks turned off, so only the top-level camera
	 * fields, imageResolution among them, are sent. The method returns false on ServiceException.
	 */
	public boolean updateResolutionSize(VueCamera camera) {
		boolean response;
		
		String ucReq = buildUpdateResolutionSizeRequest(camera);
		try {
			Document doc = HttpConn.sendDataGetDocument(WelsanixApplication.cameraserviceUrl, ucReq);
			response = processUpdateResolutionSizeResponse(doc);
			return response;
		} catch (ServiceException e) {
			Log.e("CameraService", "Exception calling updateResolutionSize", e);
		}
		
		return false;
	}
	
	public String buildUpdateResolutionSizeRequest(VueCamera camera) {
		String[] fields = {
							WelsanixApplication._sessionGuid,
							getDateTime(),
							"00000000-0000-0000-0000-000000000000",
							"<vueCamera>" + buildSingleVueCamera(camera, false, false) + "</vueCamera>"
						  };
		
		return makeString(UPDATE_IMAGE_RESOLUTION, '`', fields);
	}
	
	public boolean processUpdateResolutionSizeResponse(Document doc) {
		// This uses the same presence test as the flip reply, here on
		// UpdateImageResolutionResponse.
		return getEleStr(doc.getDocumentElement(), "UpdateImageResolutionResponse") != null;
		
	}
	
	/**
	 * Null comes back in two cases: after a ServiceException, which is not logged, and when the
	 * reply has an empty or absent result. Callers cannot tell the two apart.
	 */
	public CameraStreamInfoStatus cameraStreamInfoStatus(int cameraId) {
		
		CameraStreamInfoStatus response = null;
		
		String ucReq = buildCameraStreamInfoStatusRequest(cameraId);
		try {
			Document doc = HttpConn.sendDataGetDocument(WelsanixApplication.cameraserviceUrl, ucReq);
			response = processCameraStreamInfoStatusResponse(doc);
		} catch (ServiceException e) {
		} 
		
		return response;
	}
	
	public String buildCameraStreamInfoStatusRequest(int cameraId) {
		String[] fields = {
							WelsanixApplication._sessionGuid,
							getDateTime(),
							"00000000-0000-0000-0000-000000000000",
							Integer.toString(cameraId)							
						  };
		
		return makeString(CAMERA_STREAM_INFO_STATUS, '`', fields);
	}
	
	/**
	 * An empty or absent CameraStreamInfoStatusResult gives null without calling
	 * CameraStreamInfoStatus.getType. Any other text is passed to getType unchanged.
	 */
	public CameraStreamInfoStatus processCameraStreamInfoStatusResponse(Document doc) {
		Element ele = doc.getDocumentElement();
		
		CameraStreamInfoStatus cameraStreamInfoStatus = null;
		String result = getEleStr(ele, "CameraStreamInfoStatusResult");
		if(result != null && result.length() > 0) {
			cameraStreamInfoStatus = CameraStreamInfoStatus.getType(result);
		}
		
		return cameraStreamInfoStatus; 
		
	}
	
	/**
	 * This is blocking. It returns null on ServiceException, which is logged as an error, and also
	 * when the reply cannot be read into settings.
	 */
	public MotionCamSettingsInfo getSettingsForMotionCamera(int sensorId, int gatewayId) {
		MotionCamSettingsInfo response = null;
		
		String ucReq = buildGetSettingsForMotionCameraRequest(sensorId, gatewayId);
		try {
			Document doc = HttpConn.sendDataGetDocument(WelsanixApplication.cameraserviceUrl, ucReq);
			response = processGetSettingsForMotionCameraResponse(doc);
		} catch (ServiceException e) {
			Log.e("CameraService", "Exception calling getSettingsForMotionCamera", e);
		} 
		
		return response;
	}
	
	/**
	 * sensorId comes before gatewayId here. The trailing comma in the initializer is legal Java
	 * and adds no element, so five fields are sent.
	 */
	public String buildGetSettingsForMotionCameraRequest(int sensorId, int gatewayId) {		
		String[] fields = {
							WelsanixApplication._sessionGuid,
							getDateTime(),
							"00000000-0000-0000-0000-000000000000",
							Integer.toString(sensorId),
							Integer.toString(gatewayId),							
				}; 
		
		return makeString(GET_SETTINGS_FOR_MOTION_CAMERA, '`', fields);		
	}
	
	/**
	 * Settings are read straight from the root element, not from a nested VueMotionCamera element
	 * as in the camera lists. Any exception while reading discards the half-filled object, so the
	 * caller gets either a fully read object or null.
	 */
	public MotionCamSettingsInfo processGetSettingsForMotionCameraResponse(Document doc) {
		Element ele = doc.getDocumentElement();
		
		MotionCamSettingsInfo motionCamSettingsInfo = null;
		if (ele != null) {
			motionCamSettingsInfo = new MotionCamSettingsInfo();
			try {
				motionCamSettingsInfo.brightnessARS = BrightnessLevel.getLevel(getEleStr(ele, "BrightnessARS"));
				motionCamSettingsInfo.imageResolutionARS = ImageResolution.getResolution(getEleStr(ele, "ImageResolutionARS"));
				motionCamSettingsInfo.zoomLevelARS = ZoomLevel.getLevel(getEleStr(ele, "ZoomLevelARS"));
				motionCamSettingsInfo.panXARS = getEleInt(ele, "panXARS");
				motionCamSettingsInfo.panYARS = getEleInt(ele, "panYARS");
				motionCamSettingsInfo.pirSensitivityMSS = getEleInt(ele, "pirSensitivityMSS");
				motionCamSettingsInfo.imageCaptureFormatTypeMSS = ImageCaptureFormatType.getFormat(getEleStr(ele, "ImageCaptureFormatTypeMSS"));
				motionCamSettingsInfo.imageDurationMSS = getEleInt(ele, "imageDurationMSS");
				motionCamSettingsInfo.isMotionSensorStreamingMSS = getEleBool(ele, "IsMotionSensorStreamingMSS");
				motionCamSettingsInfo.alertSensitivityTypeAS = AlertSensitivityType.getType(getEleStr(ele, "AlertSensitivityTypeAS"));
				motionCamSettingsInfo.messageAS = getEleStr(ele, "MessageAS");
				motionCamSettingsInfo.emailToAS = getEleStr(ele, "EmailToAS");
				motionCamSettingsInfo.autoRecordModeType = AutoRecordModeType.getType(getEleStr(ele, "AutoRecordModeType"));	
			} catch (Exception e) {
				motionCamSettingsInfo = null;
			}
			
		}
		
		return motionCamSettingsInfo; 
		
	}
	
	/**
	 * This is blocking and returns false on ServiceException. Building happens before the try, so
	 * a null enum-like setting or a null motionCamSettingType throws instead of returning false.
	 */
	public boolean updateSettingsForMotionCamera(int sensorId, int gatewayId, MotionCamSettingsInfo motionCamSettingsInfo, MotionCamSettingType motionCamSettingType) {
		boolean response = false;
		
		String ucReq = buildUpdateSettingsForMotionCameraRequest(sensorId, gatewayId, motionCamSettingsInfo, motionCamSettingType);
		try {
			Document doc = HttpConn.sendDataGetDocument(WelsanixApplication.cameraserviceUrl, ucReq);
			response = processUpdateSettingsForMotionCameraResponse(doc);
		} catch (ServiceException e) {
			Log.e("CameraService", "Exception calling updateSettingsForMotionCamera", e);
		}
		
		return response;
	}

	/**
	 * The common fields come first, then sensor and gateway ids, then the thirteen settings in
	 * buildSingleVueMotionCamera's order, and the setting type last.
	 */
	public String buildUpdateSettingsForMotionCameraRequest(int sensorId, int gatewayId, MotionCamSettingsInfo motionCamSettingsInfo, MotionCamSettingType motionCamSettingType) {		
		String[] fields = new String[20];
		int i = 0;
		
		fields[i++] = WelsanixApplication._sessionGuid;
		fields[i++] = getDateTime();
		fields[i++] = "00000000-0000-0000-0000-000000000000";
		fields[i++] = Integer.toString(sensorId);
		fields[i++] = Integer.toString(gatewayId);
		fields[i++] = motionCamSettingsInfo.brightnessARS.getLevelString();
		fields[i++] = motionCamSettingsInfo.imageResolutionARS.getTypeName();
		fields[i++] = motionCamSettingsInfo.zoomLevelARS.getName();
		fields[i++] = Integer.toString(motionCamSettingsInfo.panXARS);
		fields[i++] = Integer.toString(motionCamSettingsInfo.panYARS);
		fields[i++] = Integer.toString(motionCamSettingsInfo.pirSensitivityMSS);
		fields[i++] = motionCamSettingsInfo.imageCaptureFormatTypeMSS.getFormat();
		fields[i++] = Integer.toString(motionCamSettingsInfo.imageDurationMSS);
		fields[i++] = Boolean.toString(motionCamSettingsInfo.isMotionSensorStreamingMSS);
		fields[i++] = motionCamSettingsInfo.alertSensitivityTypeAS.getTypeName();
		// null message and e-mail are sent as ""
		fields[i++] = motionCamSettingsInfo.messageAS == null ? "" : motionCamSettingsInfo.messageAS;
		fields[i++] = motionCamSettingsInfo.emailToAS == null ? "" : motionCamSettingsInfo.emailToAS;
		fields[i++] = motionCamSettingsInfo.autoRecordModeType.getTypeName();
		fields[i++] = motionCamSettingType.getType();
		return makeString(UPDATE_SETTINGS_FOR_MOTION_CAMERA, '`', fields);		
	}

	/**
	 * Either result tag is accepted, with NGUpdateSettingsForMotionCameraResult checked before
	 * UpdateSettingsForMotionCameraResult, and true from either one gives true. Any exception
	 * while reading gives false.
	 */
	public boolean processUpdateSettingsForMotionCameraResponse(Document doc) {
		try {
			Element ele = doc.getDocumentElement();
			boolean result = getEleBool(ele, "NGUpdateSettingsForMotionCameraResult");
			if(result || getEleBool(ele, "UpdateSettingsForMotionCameraResult")) {
				return true;
			}
		} catch (Exception e) {}
		
		return false;
	}

	/**
	 * sensorAddress is a boxed Long, and Long.toString(long) unboxes it during the build. So a
	 * null address, or a null autoRecordModeType, throws a NullPointerException before the try is
	 * reached.
	 */
	public boolean updateAutoRecordModeType(Long sensorAddress, int gatewayId, AutoRecordModeType autoRecordModeType) {
		boolean response = false;
		
		String ucReq = buildUpdateAutoRecordModeTypeRequest(sensorAddress, gatewayId, autoRecordModeType);
		try {
			Document doc = HttpConn.sendDataGetDocument(WelsanixApplication.cameraserviceUrl, ucReq);
			response = processUpdateAutoRecordModeTypeResponse(doc);
		} catch (ServiceException e) {
			Log.e("CameraService", "Exception calling updateSettingsForMotionCamera", e);
		}
		
		return response;
	}

	/**
	 * This request identifies the camera by sensorAddress, whereas the motion-camera settings
	 * requests use sensorId.
	 */
	public String buildUpdateAutoRecordModeTypeRequest(Long sensorAddress, int gatewayId, AutoRecordModeType autoRecordModeType) {		
		String[] fields = new String[6];
		int i = 0;
		
		fields[i++] = WelsanixApplication._sessionGuid;
		fields[i++] = getDateTime();
		fields[i++] = "00000000-0000-0000-0000-000000000000";
		fields[i++] = Long.toString(sensorAddress);
		fields[i++] = Integer.toString(gatewayId);
		fields[i++] = autoRecordModeType.getTypeName();
		return makeString(UPDATE_AUTO_RECORD_MODE_TYPE, '`', fields);		
	}

	public boolean processUpdateAutoRecordModeTypeResponse(Document doc) {
		// Returns true only when getEleBool reads UpdateAutoRecordModeTypeResult under the root
		// element as true.
		return getEleBool(doc.getDocumentElement(), "UpdateAutoRecordModeTypeResult");
	}
	
}
