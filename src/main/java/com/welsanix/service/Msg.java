package com.welsanix.service;

/**
 * Message codes are plain ints, not an enum, and several sections reuse the same values, so a code
 * is only meaningful together with the message class it was read from.
 */
public interface Msg {

	/************************************** Sensor Messages ****************************************/

	/************* Start of Sensor Status Messages **********************/
	//Status_Event Messages
	public static final int STATUS_EVENT_NEW_SENSOR = 0x00;
	/**
	 * Falls outside the sensor event run below and sits between the battery change (0x14) codes'
	 * neighbours; check both groups before adding a new status event value.
	 */
	public static final int STATUS_EVENT_QOC = 0x11;

	//Status_Event  Sensor Messages
	public static final int STATUS_EVENT_SENSOR_REMOVED = 0x01;
	public static final int STATUS_EVENT_SENSOR_RECONNECTED = 0x02;
	public static final int STATUS_EVENT_SENSOR_BATTERY_LOW = 0x03;
	public static final int STATUS_EVENT_SENSOR_CONTACT_OPENED = 0x04;
	public static final int STATUS_EVENT_SENSOR_CONTACT_CLOSED = 0x05;
	public static final int STATUS_EVENT_SENSOR_MOTION_DETECTED = 0x06;
	public static final int STATUS_EVENT_SENSOR_MOTION_NOT_DETECTED_STOPPED = 0x07;
	/**
	 * The value 0x0c is also used by PROCESS_STOPPED, so a decoder must know which message family
	 * it is handling.
	 */
	public static final int STATUS_EVENT_SENSOR_IMAGER_NOT_AVAILABLE= 0x0c;


	/**
	 * Between the contact and motion codes there is a gap at 0x08 to 0x0a, and 0x0b is also used
	 * by PURGE_COMPLETE.
	 */
	public static final int STATUS_EVENT_SENSOR_NORMAL_BATTERY = 0x0b;

	public static final int STATUS_EVENT_SENSOR_VERSION_CHANGE = 0x12;
	public static final int STATUS_EVENT_SENSOR_BAD_LICENSE_KEY = 0x13;
	public static final int STATUS_EVENT_SENSOR_BATTERY_LEVEL_CHANGE = 0x14;
	public static final int STATUS_EVENT_SENSOR_RSSI_CHANGE = 0x15;

	public static final int STATUS_EVENT_GEN2_SENSOR = 0x16;
	public static final int STATUS_EVENT_GEN2_GATEWAY = 0x17;
	/**
	 * 0x18 is also GET_SENSOR_STATUS in the gateway commands, so telling an acknowledgement from a
	 * status request depends on where the value came from.
	 */
	public static final int STATUS_COMMAND_ACK = 0x18;

	// Alert message when armed and ready to start video in triggered mode
	public static final int STATUS_EVENT_SENSOR_ALERT_START_VIDEO = 0x30;

	// Alert message when V1 camera stop video if the start video alert has been reached
	public static final int STATUS_EVENT_SENSOR_ALERT_STOP_VIDEO = 0x31;

	// Alert message when camera has been triggered to abort video
	public static final int STATUS_EVENT_SENSOR_ALERT_ABORTED = 0x32;

	//  Alert message when camera has been triggered to notify only. 
	//  No video or images will be recorded.  Only the notification message will be shown.
	public static final int STATUS_EVENT_SENSOR_ALERT_NOTIFY_ONLY = 0x33;

	//  Alert message when camera has been triggered to perform your config settings of video, notification and/or images.
	public static final int STATUS_EVENT_SENSOR_ALERT_NOTIFY_PLUS_IMAGES = 0x34;

	// Alert message when camera is armed and ready for detection
	public static final int STATUS_EVENT_SENSOR_ALERT_ARMED_AND_READY = 0x35;

	// Alert message warming up. Not ready for detection
	public static final int STATUS_EVENT_SENSOR_ALERT_WARMING_UP = 0x36;

	/************* End of Sensor Status Messages **********************/

	/************* Start of Commands **********************/
	public static final int GETSENSORINFO = 0x14;
	/**
	 * The values in this command group repeat the status event values 0x12 to 0x15 with different
	 * meanings.
	 */
	public static final int GETSENSORTYPE = 0x13;
	public static final int GETSENSORSOFTWAREVERSION = 0x12;
	public static final int GET_ALL_SENSORS_INFO = 0x15;



	/************* Start of Camera Command Messages **********************/
	public static final int START_VIDEO = 0x04;
	public static final int STOP_VIDEO = 0x05;
	public static final int QUERYIMAGEDATA = 0x21;
	public static final int IMAGE_PROMPTED = 0x22;
	public static final int SET_IMAGER_DATA_RECEIVE_MODE = 0x23;
	public static final int CANCELIMAGECAPTURE = 0x24;
	public static final int PING = 0x26;
	public static final int UPDATE_VUE_FIRMWARE = 0x28;
	/**
	 * The secure firmware update uses a value far from 0x28, so it cannot be found by adding an
	 * offset to UPDATE_VUE_FIRMWARE.
	 */
	public static final int UPDATE_VUE_FIRMWARE_SECURE = 0x4b;
	public static final int UPDATE_CAMERA_FIRMWARE = 0x2f;
	public static final int LIGHTINGCHANGE = 0x86;

	public static final int STARTRECORDING = 0x46;
	public static final int STOPRECORDING = 0x47;
	/**
	 * 0xff is the largest value one unsigned byte can hold.
	 */
	public static final int ERROR_PROCESSING_REQUEST = 0xff;
	/************* END of Camera Command Messages **********************/

	/************* Start of Gateway Command Messages **********************/
	public static final int GET_GATEWAY_DATE_AND_TIME = 0x3b;
	public static final int RESET_GATEWAY = 0x50;
	/************* END of Gateway Command Messages **********************/


	/************* Start of Gateway Messages **********************/
	public static final int COMPLETE_SCH_EVENT = 0x08;
	/**
	 * START_SCH_EVENT (0x07) is numbered lower than COMPLETE_SCH_EVENT (0x08), so these constants
	 * are listed out of numeric order.
	 */
	public static final int START_SCH_EVENT = 0x07;
	public static final int TASK_ABORTED = 0x06;
	public static final int TASK_END = 0x09;
	public static final int TASK_TABLE_EMPTY = 0x0d;
	public static final int TASK_NUMBER_INVALID = 0x01;


	public static final int GETBATTERYLEVEL = 0x1a;
	public static final int GET_SENSOR_RSSI_LEVEL = 0x1b;
	public static final int GET_SENSOR_STATUS = 0x18;
	public static final int RESET_SENSOR = 0x1d;


	/**
	 * 0x34 to 0x36 are also codes for alert status events, so the message type must be checked
	 * before switching on these values.
	 */
	public static final int GET_HOST_SOFTWARE_VERSION = 0x34;
	public static final int GET_HOST_UID = 0x35;
	public static final int SET_NOTIFICATION_LIST = 0x36;
	public static final int GET_NOTIFICATION_LIST = 0x37;
	public static final int GET_EVENT_LOG = 0x38;
	public static final int CLEAR_EVENT_LOG = 0x39;
	public static final int SET_GATEWAY_DATE_AND_TIME = 0x3a;
	public static final int SAVE_GATEWAY_CONFIGURATION = 0x3f;

	public static final int PROCESS_STOPPED = 0x0c;
	public static final int PURGE_COMPLETE = 0x0b;
	public static final int UNABLE_TO_DO = 0x0a;
	public static final int TASK_NUMBER_VALUE = 0x00;

	/**
	 * BASICLEN, MESSAGE_SCHEDULE_INTERRUPTED and ENDOFTRANSMISSION all share the value 0x0e.
	 */
	public static final int BASICLEN = 0x0e;
	public static final int ROUNDROBINADD = 0x2c;
	public static final int ROUNDROBINDEL = 0x2d;
	public static final int ENDOFROUNDROBIN = 0x10;
	public static final int ADD_SCHEDULE_TASK = 0x29;
	public static final int DELETE_SCHEDULE_TASK = 0x2a;
	public static final int LIST_SCHEDULE_TASK = 0x2b;
	public static final int SCHEDULER_STATUS = 0xc0;
	public static final int GENERALREPORT = 0x84;
	public static final int PING2 = 0x85;
	public static final int SENSORFAILURE = 0x0f;
	public static final int SENSOR_BUSY = 0x02;
	public static final int SENSOR_NOT_ACTIVE_OR_FOUND = 0x03;
	public static final int SENSORSTATUSCHANGED = 0x1c;
	public static final int MESSAGE_SCHEDULE_INTERRUPTED = 0x0e;
	/**
	 * Together with the two constants that follow, this repeats the values 0x00 to 0x02, which the
	 * status event codes also use.
	 */
	public static final int SENSORAVAILABLE = 0x00;
	public static final int SENSORREMOVED = 0x01;
	public static final int SENSORRECONNECTED = 0x02;

	/************* End of Gateway Messages **********************/


	/************* Start Camera Variable Bytes **********************/
	public static final int IMGQUALLOW = 0;
	public static final int IMGQUALMED= 1;
	public static final int IMGQUALHIGH = 2;

	public static final int IMGSIZEQQVGA = 0;
	public static final int IMGSIZEQVGA = 1;
	public static final int IMGSIZEVGA = 2;
	/**
	 * The size codes are not continuous: after 2 the next one is 7.
	 */
	public static final int IMGSIZECHVGA = 7;

	/**
	 * The zoom values are the factors 1, 2, 4 and 8 themselves, not indexes into a table.
	 */
	public static final int IMGZOOM1 = 1;
	public static final int IMGZOOM2 = 2;
	public static final int IMGZOOM4 = 4;
	public static final int IMGZOOM8 = 8;


	public static final int IMGMODESNAP = 0;
	public static final int IMGMODECOUNT = 1;
	public static final int IMGMODETIME = 2;
	public static final int IMGMODECONT = 3;
	public static final int IMGMODEROUNDROBIN = 4;
	public static final int IMGMODESCHEDCONT = 5;



	public static final int MIRRORNONE = 0;
	public static final int MIRRORV = 1;
	public static final int MIRRORH = 2;
	/**
	 * MIRRORHV equals MIRRORV | MIRRORH, so the two lower bits can be tested separately.
	 */
	public static final int MIRRORHV = 3;
	public static final int LOWBATTERY = 0x3;
	/************* Start Camera Variable Bytes **********************/
	public static final int IMGBRTM = 0x0;
	public static final int IMGBRTH = 0x1;
	public static final int IMGBRTL = 0x2;

	/************* Data Offset **********************/
	public static final int OFFTYPE = 1;
	public static final int OFFID = 2;
	public static final int OFFDATA = 13;
	public static final int OFFDATASIZE = 9;


	/************* End of Sensor Messages **********************/
	public static final int ENDOFTRANSMISSION = 0x0e;



	/************************************** Vue to Host Messages ****************************************/

	public static final int REGISTRATION = 0x48;
}
