/*
 * Turns camera actions into binary gateway requests. Each method packs a big-endian payload with
 * DataOutputStream, wraps it in a GatewayRequestMessage with a type and id, and hands it to the
 * application singleton for queuing. Most requests start the broker for the camera and are queued
 * by camera id. Sensor-info and firmware-upgrade requests go through enqueueRequestOnFF, keyed by
 * gateway id. The image and round-robin payloads share one 17-byte layout read from the given
 * Camera, while arm/disarm uses a longer 27-byte layout built separately so sendArmDisarm can send
 * it later. Motion-camera settings are read and written through the camera service.
 */
package com.welsanix.controller;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.welsanix.R;
import com.welsanix.application.WelsanixApplication;
import com.welsanix.model.Camera;
import com.welsanix.model.GatewayRequestMessage;
import com.welsanix.model.camera.CameraStreamInfoStatus;
import com.welsanix.model.camera.ImageCaptureFormatType;
import com.welsanix.model.camera.MotionCamSettingType;
import com.welsanix.model.camera.MotionCamSettingsInfo;
import com.welsanix.model.media.ImageQuality;
import com.welsanix.model.media.ImageSize;
import com.welsanix.model.media.VueImage;
import com.welsanix.service.Msg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CameraController
{
	/**
	 * Uppercase digits indexed by nibble value 0 to 15, used by getHex.
	 */
	static final String HEXES = "0123456789ABCDEF";
	/**
	 * Pixel width and height pairs of four 4:3 image formats, from 160x120 up to 640x480; CHVGA at
	 * 480x360 sits between QVGA and VGA.
	 */
	public static final int CHVGAW = 480;
	public static final int CHVGAH = 360;
	public static final int VGAW = 640;
	public static final int VGAH = 480;
	public static final int QVGAW = 320;
	public static final int QVGAH = 240;
	public static final int QQVGAW = 160;
	public static final int QQVGAH = 120;
	
	public CameraController()
	{
	}

	/**
	 * Clears the failure and end-of-round-robin/transmission flags and marks the sensor available
	 * again; other camera fields are left as they are.
	 */
	public void resetCameraValues(Camera _camera)
	{
	    _camera.setSensorFailure(false);
	    _camera.setSensorAvailable(true);
	    _camera.setEndOfRoundRobin(false);
	    _camera.setEndOfTransmission(false);
	}
	
	public void takeSnapshot(Camera _camera)
	{
		// The checks run in order and later ones overwrite earlier ones, so a width up to 280
		// gives QQVGA, 281 to 420 gives QVGA and anything above 420 ends as CHVGA; e.g. 720 px
		// first sets QVGA, then VGA, then CHVGA.
		if (_camera.getSize()<0) // pick a size from the screen width if it was previously unset
		{
			// The width is taken from the default display's metrics in physical pixels.
			Display d=((WindowManager)WelsanixApplication.getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			DisplayMetrics m=new DisplayMetrics();
			d.getMetrics(m);
			_camera.setSize(Msg.IMGSIZEQQVGA);
			if (m.widthPixels>280)
			{
				_camera.setSize(Msg.IMGSIZEQVGA);
			}
			if (m.widthPixels>560)
			{
				_camera.setSize(Msg.IMGSIZEVGA);
			}
			if (m.widthPixels>420)
			{
				_camera.setSize(Msg.IMGSIZECHVGA);
			}
		}
		
	    ByteArrayOutputStream baos=new ByteArrayOutputStream();
		DataOutputStream dos=new DataOutputStream(baos);
		try
		{
			// Payload is 17 big-endian bytes: 4 address bytes (the int cast keeps the low 32
			// bits), quality, size, mode, a 2-byte duration, a zero byte, mirror, brightness,
			// 2-byte pan X and pan Y, and zoom.
			dos.writeInt((int)_camera.getSensorAddress());
			dos.writeByte(_camera.getQuality());
			dos.writeByte(_camera.getSize());
			dos.writeByte(Msg.IMGMODESNAP); // flags
			dos.writeShort(1); // duration
			dos.writeByte(0x00);
			dos.writeByte(_camera.getFlipCamera180() ? Msg.MIRRORHV : Msg.MIRRORNONE);	
			dos.writeByte(_camera.getBrightness());
			dos.writeShort(_camera.getPanX());
			dos.writeShort(_camera.getPanY());
			// Zoom is reduced to 1, 2, 4 or 8: exactly 1, 2 and 4 pass through, and any other
			// value, such as 3 or 0, is sent as 8.
			int zoom=1;
			if (_camera.getZoom()!=1)
			{
				if (_camera.getZoom()==2)
				{
					zoom=2;
				}
				else if (_camera.getZoom()==4)
				{
					zoom=4;
				}
				else
				{
					zoom=8;
				}
			}
			dos.writeByte(zoom);
			
			GatewayRequestMessage grm=new GatewayRequestMessage();
			grm.type=Msg.QUERYIMAGEDATA;
			grm.id=2;
			// toByteArray copies the bytes written so far, so closing the streams in finally does
			// not touch the payload.
			grm.data=baos.toByteArray();

			// These lines run only if the whole payload was written, since an IOException jumps
			// past them to the empty catch.
			WelsanixApplication.getInstance().startBroker(_camera);
			WelsanixApplication.getInstance().enqueueRequest(_camera.getCameraId(), grm);

			// The snapshot flag and the analytics event follow the queuing, so when writing fails
			// neither happens and nothing is reported.
			_camera.setTookSnapshot(true);
			WelsanixApplication.getInstance().trackGenericEvent(R.string.kEventRecordedImage);
		}
		catch (IOException e)
		{
		}
		finally
		{
			try
			{
				dos.close();
				baos.close();
			}
			catch (IOException e)
			{
			}
		}
	}

    
    /**
	 * This stops the video stream (image data) from the mobile camera
	 * @param _camera
	 */
	public void stopImageData(Camera _camera)
	{
		// Cancel carries no payload, only the type and id.
		GatewayRequestMessage grm=new GatewayRequestMessage();
		grm.type=Msg.CANCELIMAGECAPTURE;
		grm.id=2;
		grm.data=null;

		WelsanixApplication.getInstance().startBroker(_camera);
		WelsanixApplication.getInstance().enqueueRequest(_camera.getCameraId(), grm);
		
		return;
	}

	/**
	 * This method gets the image data from the mobile camera (the screenshot stream) from the server
	 * @param _camera
	 */
	public void getImageData(Camera _camera)
	{
		if (_camera.getSize()<0) // pick a size from the screen width if it was previously unset
		{
			Display d=((WindowManager)WelsanixApplication.getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			DisplayMetrics m=new DisplayMetrics();
			d.getMetrics(m);
			_camera.setSize(Msg.IMGSIZEQQVGA);
			if (m.widthPixels>280)
			{
				_camera.setSize(Msg.IMGSIZEQVGA);
			}
			if (m.widthPixels>560)
			{
				_camera.setSize(Msg.IMGSIZEVGA);
			}
			if (m.widthPixels>420)
			{
				_camera.setSize(Msg.IMGSIZECHVGA);
			}
		}
		
	    ByteArrayOutputStream baos=new ByteArrayOutputStream();
		DataOutputStream dos=new DataOutputStream(baos);
		try
		{
			dos.writeInt((int)_camera.getSensorAddress());
			dos.writeByte(_camera.getQuality());
			dos.writeByte(_camera.getSize());
			// Unlike takeSnapshot, the mode follows isStreaming and the duration is 0 instead of
			// 1.
			dos.writeByte(_camera.isStreaming() ? Msg.IMGMODECONT : Msg.IMGMODESNAP);
			dos.writeShort(0); // duration
			dos.writeByte(0x00);
			dos.writeByte(_camera.getFlipCamera180() ? Msg.MIRRORHV : Msg.MIRRORNONE);
			dos.writeByte(_camera.getBrightness());
			dos.writeShort(_camera.getPanX());
			dos.writeShort(_camera.getPanY());
			int zoom=1;
			if (_camera.getZoom()!=1)
			{
				if (_camera.getZoom()==2)
				{
					zoom=2;
				}
				else if (_camera.getZoom()==4)
				{
					zoom=4;
				}
				else
				{
					zoom=8;
				}
			}
			dos.writeByte(zoom);
			// The received-image counter and last-image time are reset before queuing, so counting
			// for this request starts at zero from now.
			_camera.setReceivedImages(0);
			_camera.setLastImageTime(System.currentTimeMillis());
			
			GatewayRequestMessage grm=new GatewayRequestMessage();
			grm.type=Msg.QUERYIMAGEDATA;
			grm.id=77;
			grm.data=baos.toByteArray();

			WelsanixApplication.getInstance().startBroker(_camera);
			WelsanixApplication.getInstance().enqueueRequest(_camera.getCameraId(), grm);
		}
		catch (IOException e)
		{
			Log.v("getImageData","getImageData IOException: " + e.toString());
		}
		finally
		{
			try
			{
				dos.close();
				baos.close();
			}
			catch (IOException e)
			{
			}
		}
	}
	
	public void recording(Camera _camera)
	{
		GatewayRequestMessage grm=new GatewayRequestMessage();
		// The request type follows the camera's on state: start recording when on, stop when off.
		grm.type=_camera.isOn() ? Msg.STARTRECORDING : Msg.STOPRECORDING;

		grm.id=2;
		grm.data=null;
		
		// Only starting a recording is tracked as an event; stopping is not.
		if (_camera.isOn())
		{
			WelsanixApplication.getInstance().trackGenericEvent(R.string.kEventManualRecording);
		}

		WelsanixApplication.getInstance().startBroker(_camera);
		WelsanixApplication.getInstance().enqueueRequest(_camera.getCameraId(), grm);
	}

	  public void addRoundRobinSensor(Camera _camera)
	  {
		    ByteArrayOutputStream baos=new ByteArrayOutputStream();
			DataOutputStream dos=new DataOutputStream(baos);
			try
			{
				dos.writeInt((int)_camera.getSensorAddress());
				// Round-robin entries always use medium quality, QVGA size and duration 0,
				// whatever the camera's own quality and size; the rest of the layout matches
				// getImageData.
				dos.writeByte(Msg.IMGQUALMED);
				dos.writeByte(Msg.IMGSIZEQVGA);
				dos.writeByte(Msg.IMGMODEROUNDROBIN);
				dos.writeShort(0);
				dos.writeByte(0x00);
				dos.writeByte(_camera.getFlipCamera180() ? Msg.MIRRORHV : Msg.MIRRORNONE);	
				dos.writeByte(_camera.getBrightness());
				dos.writeShort(_camera.getPanX());
				dos.writeShort(_camera.getPanY());
				int zoom=1;
				if (_camera.getZoom()!=1)
				{
					if (_camera.getZoom()==2)
					{
						zoom=2;
					}
					else if (_camera.getZoom()==4)
					{
						zoom=4;
					}
					else
					{
						zoom=8;
					}
				}
				dos.writeByte(zoom);
				
				GatewayRequestMessage grm=new GatewayRequestMessage();
				grm.type=Msg.ROUNDROBINADD;
				grm.id=1;
				grm.data=baos.toByteArray();

				WelsanixApplication.getInstance().startBroker(_camera);
				WelsanixApplication.getInstance().enqueueRequest(_camera.getCameraId(), grm);
			}
			catch (IOException e)
			{
			}
			finally
			{
				try
				{
					dos.close();
					baos.close();
				}
				catch (IOException e)
				{
				}
			}
	  }

	  public void delRoundRobinSensor(Camera _camera)
	  {
		    ByteArrayOutputStream baos=new ByteArrayOutputStream();
			DataOutputStream dos=new DataOutputStream(baos);
			try
			{
				// Removal needs only the 4-byte sensor address.
				dos.writeInt((int)_camera.getSensorAddress());

				GatewayRequestMessage grm=new GatewayRequestMessage();
				grm.type=Msg.ROUNDROBINDEL;
				grm.id=1;
				grm.data=baos.toByteArray();

				WelsanixApplication.getInstance().startBroker(_camera);
				WelsanixApplication.getInstance().enqueueRequest(_camera.getCameraId(), grm);
			}
			catch (IOException e)
			{
			}
			finally
			{
				try
				{
					dos.close();
					baos.close();
				}
				catch (IOException e)
				{
				}
			}
	  }

	  public CameraStreamInfoStatus getCameraStreamInfo(Camera _camera)
	  {
		  return WelsanixApplication.getInstance().getCameraService().cameraStreamInfoStatus(_camera.getCameraId());
	  }
	  
	  /**
	   * This gets all the camera info, including model, software version, etc.
	   * @param _camera
	   */
	  public void getCameraInfo(Camera _camera)
	  {		
		  // The payload is just the 4-byte address. It is sent through enqueueRequestOnFF keyed by
		  // the gateway id rather than the camera id, and without starting the broker first.
		  ByteArrayOutputStream baos=new ByteArrayOutputStream(2048);
		  DataOutputStream dos=new DataOutputStream(baos);
		  try
		  {
			  dos.writeInt((int)_camera.getSensorAddress());

			  GatewayRequestMessage grm=new GatewayRequestMessage();
			  grm.type=Msg.GETSENSORINFO;
			  grm.id=1;
			  grm.data=baos.toByteArray();

			  WelsanixApplication.getInstance().enqueueRequestOnFF(_camera.getGatewayId(), grm);
		  }
		  catch (IOException e)
		  {
		  }
		  finally
		  {
			  try
			  {
				  dos.close();
				  baos.close();
			  }
			  catch (IOException e)
			  {
			  }
		  }
	  }
	  public void getSensorSoftwareVersion(Camera _camera)
	  {
		    ByteArrayOutputStream baos=new ByteArrayOutputStream(2048);
			DataOutputStream dos=new DataOutputStream(baos);
			try
			{
				dos.writeInt((int)_camera.getSensorAddress());

			}
			catch (IOException e)
			{
			}
			finally
			{
				try
				{
					dos.close();
					baos.close();
				}
				catch (IOException e)
				{
				}
			}
	  }

	    /**
	     * This builds the BYTE[] message to arm or disarm the motion camera/sensor
	     * @param _camera
	     * @param _arm
	     * @return byte[]
	     */
	  public byte[] buildArmDisarmSensorMessage(Camera _camera,boolean _arm)
	  {
		    // Stays null if writing fails, so callers can receive null.
		    byte[] message=null;
		    ByteArrayOutputStream baos=new ByteArrayOutputStream();
			DataOutputStream dos=new DataOutputStream(baos);
			try
			{
				// The 27-byte layout is: address (4), reserved, quality, resolution index, capture
				// format, and duration (2). Then come zero, mirror, brightness, pan X (2), pan Y
				// (2), zoom, alerts, profile, arm state, PIR sensitivity, a zero short, and three
				// fixed bytes 3, 1, 0.
				dos.writeInt((int)_camera.getSensorAddress());
				dos.writeByte(0x00); // reserved
				dos.writeByte(_camera.getQuality());
				// Resolution, and below it brightness and PIR sensitivity, come from the Vue
				// camera's motion settings rather than the camera's own size and brightness, so
				// getVueCamera() must be non-null here.
				dos.writeByte(_camera.getVueCamera().motionCamSettingsInfo.imageResolutionARS.getIndex());
				ImageCaptureFormatType type = _camera.getMotionSensorCaptureFormat();
				// Only VIDEO writes 3; SNAPSHOT, any other format and null all write 0.
				if(ImageCaptureFormatType.VIDEO.equals(type))
				{
					dos.writeByte(0x03);
				}
				else if(ImageCaptureFormatType.SNAPSHOT.equals(type))
				{
					dos.writeByte(0x00);
				}
				else
				{
					dos.writeByte(0x00);
				}

				if(ImageCaptureFormatType.VIDEO.equals(type))
				{
					// Durations are normalized to 11, 41 and 91, so 40 and 41 both send 41, and
					// any other value, including 0, falls back to 11. Non-video captures always
					// send a duration of 1.
					switch (_camera.getVueCamera().motionCamSettingsInfo.imageDurationMSS) 
					{
					case 10:
					case 11:
					{
						dos.writeShort(11);
					}
					break;
					case 40:
					case 41:
					{
						dos.writeShort(41);
					}
					break;
					case 90:
					case 91:
					{
						dos.writeShort(91);
					}
					break;
					default:
					{
						dos.writeShort(11);
					}
					break;
					}
				}
				else
				{
					dos.writeShort(1);
				}
				dos.writeByte(0x00); //not relevent for motion aware video recording.
				dos.writeByte(_camera.getFlipCamera180() ? Msg.MIRRORHV : Msg.MIRRORNONE);	
				dos.writeByte(_camera.getVueCamera().motionCamSettingsInfo.brightnessARS.getMSG());
				dos.writeShort(_camera.getPanX());
				dos.writeShort(_camera.getPanY());
				int zoom=1;
				if (_camera.getZoom()!=1)
				{
					if (_camera.getZoom()==2)
					{
						zoom=2;
					}
					else if (_camera.getZoom()==4)
					{
						zoom=4;
					}
					else
					{
						zoom=8;
					}
				}
				dos.writeByte(zoom);
				// This is "allow alerts"
				if(_camera.isMotionSensorAlertOn())
				{
					dos.writeByte(0x01); //allow alerts
				}
				else
				{
					dos.writeByte(0x00);
				}
				dos.writeByte(0x01); // recording profile active
				// 3 arms and 1 disarms; the alerts and profile bytes before it are written either
				// way.
				if(_arm)
				{
				    dos.writeByte(0x03); // armed
				}
				else
				{
                    dos.writeByte(0x01); // disarmed
				}
				dos.writeByte(_camera.getVueCamera().motionCamSettingsInfo.pirSensitivityMSS);
				dos.writeShort(0);
				dos.writeByte(0x03);
				dos.writeByte(0x01);
				dos.writeByte(0x00);
				
				message=baos.toByteArray();
			}
			catch (IOException e)
			{
			}
			finally
			{
				try
				{
					dos.close();
					baos.close();
				}
				catch (IOException e)
				{
				}
			}
			
			return message;
		}
	  
	    /**
	     * This sends the request to the server to arm or disarm the motion camera/sensor
	     * @param _message
	     * @param _camera
	     */
	  public void sendArmDisarm(byte[] _message,Camera _camera)
	  {
		  GatewayRequestMessage grm=new GatewayRequestMessage();
			// Uses the same type 54 and id 13 as armDisarmSensor, so a message built earlier with
			// buildArmDisarmSensorMessage goes out as the same request.
			grm.type=54;
			grm.id=13;
			grm.data=_message;
			
			WelsanixApplication.getInstance().startBroker(_camera);
			WelsanixApplication.getInstance().enqueueRequest(_camera.getCameraId(), grm);
	  }

	  /**
	     * This arms or disarms the motion camera/sensor
	     * @param _camera
	     * @param _arm - Arm or disarm
	     */	
		public void armDisarmSensor(Camera _camera,boolean _arm)
		{
			// Any Exception is caught, not just IOException, so a failure while building, e.g. a
			// null Vue camera, quietly queues nothing.
			try
			{
				GatewayRequestMessage grm=new GatewayRequestMessage();
				grm.type=54;
				grm.id=13;
				grm.data=buildArmDisarmSensorMessage(_camera, _arm);
				
				WelsanixApplication.getInstance().startBroker(_camera);
				WelsanixApplication.getInstance().enqueueRequest(_camera.getCameraId(), grm);
			}
			catch (Exception e)
			{
			}
		}
		
		public void updateMotionSensor(Camera _camera, MotionCamSettingType type)
		{
			// Cameras that are not motion cameras are ignored.
			if (_camera.isMotionCamera())
			{
				int sensorId = _camera.getSensorId();
				int gatewayId = _camera.getVueCamera().gatewayId;
				MotionCamSettingsInfo msi = _camera.getVueCamera().motionCamSettingsInfo; 
				// Durations 10, 40 and 90 are bumped in place to 11, 41 and 91 on the camera's own
				// settings object before sending, matching what buildArmDisarmSensorMessage
				// writes; e.g. 40 becomes 41 and stays 41 afterward.
				if (msi.imageDurationMSS == 10 || msi.imageDurationMSS == 40 || msi.imageDurationMSS == 90)
				{
					msi.imageDurationMSS += 1;
				}
				WelsanixApplication.getInstance().getCameraService().updateSettingsForMotionCamera(sensorId, gatewayId, msi, type);
			}
		}
		
		public void getUpdatedMotionSensor(Camera _camera)
		{
			// The null check guards the gatewayId read below.
			if (_camera.isMotionCamera() && _camera.getVueCamera()!=null)
			{
				int sensorId = _camera.getSensorId();
				int gatewayId = _camera.getVueCamera().gatewayId;
				MotionCamSettingsInfo msi = WelsanixApplication.getInstance().getCameraService().getSettingsForMotionCamera(sensorId, gatewayId);
				// A null result from the service leaves the current settings as they were.
				if (msi!=null)
				{
					_camera.getVueCamera().motionCamSettingsInfo = msi;
					// After the new settings are in place, the on state is set again to its
					// current value with the second argument true, and then motionSensorChanged is
					// called.
					_camera.setMotionSensorOn(_camera.isMotionSensorOn(),true);
					_camera.motionSensorChanged();
				}
			}
		}

		 /**
		    * Return the string of hex values, 2 per byte
		    *
		    * @param _raw bytes to convert to string
		    * @return hex string
		    */
		  public static String getHex(byte[] _raw)
		  {
		    // Null input returns null, and an empty array returns an empty string.
		    String hex = null;
		    
		    if (_raw!=null)
		    {
			    final StringBuilder hexStr = new StringBuilder(2 * _raw.length);
			    for (final byte b : _raw)
			    {
				    // The masks strip sign extension from the byte: for 0xA5 (-91), (b & 0xF0) >>
				    // 4 is 10, giving 'A', and b & 0x0F is 5, giving '5', so the result is "A5".
				    hexStr.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
			    }
			    
			    hex = hexStr.toString();
		    }

		    return hex;
		  }
		  
		  /**
		   * This returns the video path for the video to play back
		   * @param id - video id
		   * @return String
		   */
		  public String getVideoPlayBackPath(long id)
		  {
			  // Only the id comes from the caller; quality BETTER and size CHVGA are fixed, and
			  // the media service builds the path from this VueImage.
			  VueImage vueImage = new VueImage();
			  vueImage.id = id;
			  vueImage.imageQuality = ImageQuality.BETTER;
			  vueImage.imageSize = ImageSize.CHVGA;
			  String path = WelsanixApplication.getInstance().getMediaService().getPlayVideoPath(vueImage);
			  
			  return path;
		  }
		  
		  /**
		   * This sends a device upgrade message to the gateway for the sensor
		   * @param _camera
		   */
		  public void sendUpgradeRequest(Camera _camera)
		  {
			  ByteArrayOutputStream baos=new ByteArrayOutputStream(2048);
			  DataOutputStream dos=new DataOutputStream(baos);
			  try
			  {
				  // Payload is 5 bytes: the 4-byte sensor address followed by protocol version 1.
				  // Like getCameraInfo, it is queued by gateway id without starting the broker.
				  dos.writeInt((int)_camera.getSensorAddress());
				  
				  int _protocolVersion = 1;
				  dos.writeByte(_protocolVersion);

				  GatewayRequestMessage grm=new GatewayRequestMessage();
				  grm.type=Msg.UPDATE_CAMERA_FIRMWARE;
				  grm.id=1;
				  grm.data=baos.toByteArray();

				  WelsanixApplication.getInstance().enqueueRequestOnFF(_camera.getGatewayId(), grm);
			  }
			  catch (IOException e)
			  {
			  }
			  finally
			  {
				  try
				  {
					  dos.close();
					  baos.close();
				  }
				  catch (IOException e)
				  {
				  }
			  }
		  }
}
