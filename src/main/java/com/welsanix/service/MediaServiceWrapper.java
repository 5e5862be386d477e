/*
 * Builds XML request bodies for a media web service from model objects, posts them through
 * HttpConn and turns the returned DOM documents back into model objects. Each public operation
 * runs the same sequence: a build method fills a template with the session GUID and the
 * operation's values, the post returns a Document, and a process method reads it. Free text goes
 * through xmlText and byte arrays through Base64 before insertion. A ServiceException becomes a
 * fault-carrying ServiceResponse, false or null, depending on the operation.
 */
package com.welsanix.service;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.welsanix.R;
import com.welsanix.application.WelsanixApplication;
import com.welsanix.model.media.ImageQuality;
import com.welsanix.model.media.ImageSize;
import com.welsanix.model.media.MediaType;
import com.welsanix.model.media.SharedImagesAndClipsResponse;
import com.welsanix.model.media.VueImage;
import com.welsanix.model.media.VueMediaItem;
import com.welsanix.model.media.VueMediaSearchCriteria;
import com.welsanix.model.media.VueMediaSearchResult;
import com.welsanix.model.media.VueVideo;
import com.welsanix.util.Base64Coder;

import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MediaServiceWrapper extends BaseServiceWrapper {
	private static final String TAG = null;
	/**
	 * Templates are read from raw resources once, when the class initializes. Each backtick in a
	 * template is a slot that the matching build method fills through makeString.
	 */
	private static String GET_VUEMEDIA = readStringRes( R.raw.get_vue_media_request );
	private static String SET_NAME_FOR_RECORDING = readStringRes( R.raw.set_name_for_recording_request );
	private static String GET_PLAY_VIDEO_PATH = readStringRes( R.raw.get_play_video_path_request );
	private static String DELETE_VIDEO = readStringRes( R.raw.delete_video_request );
	private static String SAVE_SHARED_IMAGES_AND_CLIPS = readStringRes( R.raw.save_shared_images_and_clips_request );
	private static String SEND_EMAIL_FOR_SHARED_IMAGES_AND_CLIPS = readStringRes( R.raw.send_email_for_shared_images_and_clips_request );
	private static String GET_VUEMEDIA_FOR_MOTION_SENSOR_CAMERA = readStringRes( R.raw.get_vue_media_for_motion_sensor_camera_request );
		
	public MediaServiceWrapper( Context context ) {
		super( context );		
	}	
	
	/**
	 * On success the result comes from processGetVueMediaResponse. On a ServiceException the
	 * caller gets a ServiceResponse whose fault is set and whose response stays unset, so callers
	 * must check fault before reading response.
	 */
	public ServiceResponse<VueMediaSearchResult> getVueMedia( VueMediaSearchCriteria searchCriteria ) {
		String requestBody = buildGetVueMediaRequest( searchCriteria );
		ServiceResponse<VueMediaSearchResult> retVal;
		try {
			// Only this operation names itself in a query string; the other calls post to the bare
			// mediaserviceUrl.
			String url = WelsanixApplication.mediaserviceUrl.concat( "?op=GetVueMedia" );
			Document doc = HttpConn.sendDataGetDocument( url, requestBody );
			retVal = processGetVueMediaResponse( doc );
		} 
		catch( ServiceException e ) {
			Log.d( "WelsanixApplication", e.faultResponse, e );
			retVal = new ServiceResponse<VueMediaSearchResult>();
			retVal.fault = e.faultResponse;
		}
		
		return retVal;
	}
	
	public String buildGetVueMediaRequest( VueMediaSearchCriteria searchCriteria ) {
		// Eight slots: session GUID, timestamp, a fixed all-zero GUID, camera id list, start and
		// end dates, paging offset and page size.
		String[] params = new String[ 8 ];
		params[0] = WelsanixApplication._sessionGuid;
		params[1] = getDateTime();
		params[2] = "00000000-0000-0000-0000-000000000000";
		// Camera ids become a flat run of int elements, e.g. ids {3, 7} give
		// "<int>3</int><int>7</int>". A null or empty array gives an empty string, so the list
		// element is sent empty.
		String cameraIds = "";
		if ( searchCriteria.cameraIds != null ) {
			for ( int id : searchCriteria.cameraIds) {
				cameraIds += "<int>" + id + "</int>";
			}
		}
		params[3] = cameraIds;
		params[4] = getDateTime(searchCriteria.startDate);
		params[5] = getDateTime(searchCriteria.endDate);
		params[6] = String.valueOf(searchCriteria.startWith);
		params[7] = String.valueOf(searchCriteria.maxReturnCount);
		return makeString( GET_VUEMEDIA, '`', params );
	}
	
	public ServiceResponse<VueMediaSearchResult> processGetVueMediaResponse( Document doc ) {
		// getElementsByTagName matches VueMediaItem elements at any depth below the root, in
		// document order, so the list keeps the server's ordering.
		NodeList mediaNodes = doc.getDocumentElement().getElementsByTagName("VueMediaItem");
		List<VueMediaItem> vueMediaItems = new Vector<VueMediaItem>();
		
		for( int i = 0 ; i < mediaNodes.getLength() ; i++ ) {
			Element ele = ( Element ) mediaNodes.item( i );
			
			VueMediaItem mediaItem = new VueMediaItem();
			
			mediaItem.id = getEleLong(ele, "Id"); 
			mediaItem.cameraId = getEleInt(ele, "CameraId");
			mediaItem.recordedDateTime = getEleDate(ele, "RecordedDateTime");
			mediaItem.mediaType = MediaType.getType(getEleStr(ele, "MediaType"));
			mediaItem.imageDisplayDate = getEleStr(ele, "ImageDisplayDate");
			
			// Only IMAGE and VIDEO fill a payload. Any other type leaves both image and video
			// unset on the item. When the expected child element is absent, item(0) is null and
			// the builders return null.
			switch ( mediaItem.mediaType ) {
			case IMAGE:
				Element elementImage = (Element)ele.getElementsByTagName("Image").item(0);
				mediaItem.image = buildSingleVueImageResponse(elementImage);
				break;
			case VIDEO:
				Element elementVideo = (Element)ele.getElementsByTagName("Video").item(0);
				mediaItem.video = buildSingleVueVideoResponse(elementVideo);
				break;
			}
			
			vueMediaItems.add(mediaItem);
		}
		
		// The total is read separately from the item count because it can exceed the number of
		// items returned in one page, e.g. 25 items returned out of 140 matches.
		int totalMediaItemCount = getEleInt(doc.getDocumentElement(), "TotalMediaItemCount");
		//Build VueMediaSearchResult and return
		VueMediaSearchResult results = new VueMediaSearchResult();
		results.vueMediaItems = vueMediaItems;
		results.totalMediaItemCount = totalMediaItemCount;
		
		ServiceResponse<VueMediaSearchResult> response = new ServiceResponse<VueMediaSearchResult>();
		response.response = results;
		
		return response;		
	}
	
	/**
	 * Returns null, not an empty VueImage, when the element is missing. Callers such as
	 * buildSingleVueVideoResponse therefore may store a null firstImage.
	 */
	public VueImage buildSingleVueImageResponse(Element ele) {
		VueImage vueImage = new VueImage();	
		if ( ele != null ) {
			vueImage.id = getEleLong( ele, "Id" );
			vueImage.imageBytes = getEleBytes( ele, "ImageBytes" );
			vueImage.description = getEleStr( ele, "Description" );
			vueImage.imageQuality = ImageQuality.getValue( getEleStr( ele, "ImageQuality" ) );
			vueImage.imageSize = ImageSize.getImageSize( getEleStr( ele, "ImageSize" ) );		
			vueImage.locked = getEleBool( ele, "Locked" );
			vueImage.imageName = getEleStr( ele, "ImageName" );
		}
		else {
			vueImage = null;
		}		
		return vueImage;		
	}
	
	/**
	 * Returns null for a missing element. Otherwise the id, job number and length come from child
	 * elements, and the first image from the FirstImage child.
	 */
	public VueVideo buildSingleVueVideoResponse(Element ele) {
		VueVideo vueVideo = null;		
		if ( ele != null ) {
			vueVideo = new VueVideo();
			vueVideo.id = getEleLong( ele, "Id" );
			vueVideo.jobNumber = getEleStr( ele, "JobNumber" );
			
			// Any exception during parsing, e.g. a missing Length element or text such as "abc",
			// leaves length at its default value instead of failing the whole item.
			try {
				vueVideo.length = Double.parseDouble( getEleStr( ele, "Length" ) );
			}
			catch( Exception e) {
				
			}
			
			// The tag is FirstImage, not Image, so this lookup does not pick up other Image
			// elements in the video.
			Element elementImage = ( Element ) ele.getElementsByTagName("FirstImage").item( 0 );
			vueVideo.firstImage = buildSingleVueImageResponse( elementImage );
		}				
		return vueVideo;
	}		
		
	/** Returns false when the request fails with a service error. */
	public boolean setNameForRecording( VueImage vueImage, String newImageName ) {
		// Returns true whenever the post completes without a ServiceException; the response
		// document is handed on but no value is taken from it.
		String requestBody = buildSetNameForRecordingRequest( vueImage, newImageName );
		try {
			Document doc = HttpConn.sendDataGetDocument( WelsanixApplication.mediaserviceUrl, requestBody );
			processSetNameForRecordingResponse( doc );
		} 
		catch( ServiceException e ) {
			Log.d( "WelsanixApplication", e.faultResponse, e );
			return false;
		}		
		return true;
	} 

	public String buildSetNameForRecordingRequest ( VueImage vueImage, String newImageName ) {
		// Eleven slots: the three header values, the image's current fields, and the new name
		// last. The current fields are dereferenced directly, so imageBytes, imageQuality,
		// imageSize and locked must be non-null here.
		String[] params = new String[ 11 ];
		params[0] = WelsanixApplication._sessionGuid;
		params[1] = getDateTime();
		params[2] = "00000000-0000-0000-0000-000000000000";
		params[3] = Long.toString( vueImage.id );
		params[4] = new String( Base64Coder.encode( vueImage.imageBytes ) );
		params[5] = xmlText( vueImage.description );
		params[6] = vueImage.imageQuality.toString();
		params[7] = vueImage.imageSize.toString();
		params[8] = Boolean.toString( vueImage.locked );
		params[9] = xmlText( vueImage.imageName );
		params[10] = xmlText( newImageName );
		
		return makeString( SET_NAME_FOR_RECORDING, '`', params );
	}
		
	private void processSetNameForRecordingResponse( Document doc ) {
		
	}	
	
	/**
	 * Escapes markup characters before text goes into the XML template. For example, "a<b&c"
	 * becomes "a&lt;b&amp;c". Null stays null.
	 */
	private static String xmlText( String value ) {
		return value == null ? null : TextUtils.htmlEncode( value );
	}
	
	/**
	 * Returns null in three cases: a null image, a ServiceException, or a response without a
	 * GetPlayVideoPathResponse element.
	 */
	public String getPlayVideoPath( VueImage vueImage ) {
		String path = null;
		
		if ( vueImage == null ) {
			Log.d( "MediaService", "GetPlayVideoPath, vueImage null" );
		}
		else {
			String requestBody = buildGetPlayVideoPathRequest( vueImage );
			
			try {
				Document doc = HttpConn.sendDataGetDocument( WelsanixApplication.mediaserviceUrl, requestBody );
				path = processGetPlayVideoPathResponse( doc );
			} 
			catch( ServiceException e ) {
				
			}
		}
		return path;		
	}
	
	public String buildGetPlayVideoPathRequest( VueImage vueImage ) {
		String[] params = new String[ 10 ];
		params[0] = WelsanixApplication._sessionGuid;
		params[1] = getDateTime();
		params[2] = "00000000-0000-0000-0000-000000000000";
		params[3] = Long.toString( vueImage.id );
		// Each null field becomes an empty string and a null locked becomes "false", so any partly
		// filled VueImage can be sent.
		params[4] = vueImage.imageBytes == null ? "" : new String( Base64Coder.encode( vueImage.imageBytes ) );
		params[5] = vueImage.description == null ? "" : xmlText( vueImage.description );
		params[6] = vueImage.imageQuality == null ? "" : vueImage.imageQuality.getType();
		params[7] = vueImage.imageSize == null ? "" : vueImage.imageSize.toString();
		params[8] = vueImage.locked != null ? Boolean.toString( vueImage.locked ) : "false";
		params[9] = vueImage.imageName == null ? "" : xmlText( vueImage.imageName );
		
		return makeString( GET_PLAY_VIDEO_PATH, '`', params );
	}
	
	public String processGetPlayVideoPathResponse( Document doc ) {
		String path = null;
		
		// The result is the text of GetPlayVideoPathResult inside the first
		// GetPlayVideoPathResponse element; later matches are ignored.
		NodeList nl = doc.getDocumentElement().getElementsByTagName( "GetPlayVideoPathResponse" );
		if ( nl.getLength() > 0 ) {
			path = getEleStr( ( Element ) nl.item (0), "GetPlayVideoPathResult" );
		}
		
		return path;
	}
	
	/**
	 * Reports true whenever the post completes without a ServiceException, because
	 * processDeleteVideoResponse returns true for any document. A null image gives false and no
	 * request is sent.
	 */
	public boolean deleteVideo( VueImage vueImage ) {
		boolean deleted = false;
		
		if ( vueImage != null ) {
			String requestBody = buildDeleteVideoRequest( vueImage );
			try {
				Document doc = HttpConn.sendDataGetDocument( WelsanixApplication.mediaserviceUrl, requestBody );
				deleted = processDeleteVideoResponse( doc );
			} 
			catch( ServiceException e ) {
				Log.d( TAG, e.getMessage() );
			}	
		}		
		
		return deleted;
	}
	
	public String buildDeleteVideoRequest( VueImage vueImage ) {
		String[] params = new String[ 10 ];
		params[0] = WelsanixApplication._sessionGuid;
		params[1] = getDateTime();
		params[2] = "00000000-0000-0000-0000-000000000000";
		params[3] = String.valueOf( vueImage.id );
		params[4] = vueImage.imageBytes == null ? "" : new String( Base64Coder.encode( vueImage.imageBytes ) );
		params[5] = xmlText( vueImage.description );
		// Missing quality and size fall back to AVERAGE and CHVGA. Unlike buildSingleVueImageXML,
		// which falls back to NORMAL, this method uses AVERAGE as the default quality.
		params[6] = vueImage.imageQuality != null ? vueImage.imageQuality.getType() : ImageQuality.AVERAGE.getType();
		params[7] = vueImage.imageSize != null ? vueImage.imageSize.getTypeName() : ImageSize.CHVGA.getTypeName();
		params[8] = vueImage.locked != null ? Boolean.toString( vueImage.locked ) : "false";
		params[9] = xmlText( vueImage.imageName );
		
		return makeString( DELETE_VIDEO, '`', params );
	}
	
	private boolean processDeleteVideoResponse( Document doc ) {
		return true;
	}

	/**
	 * Returns null when the service raises a ServiceException; otherwise it returns whatever
	 * processSaveSharedImagesAndClips builds.
	 */
	public SharedImagesAndClipsResponse saveSharedImagesAndClips( List<VueImage> vueImages, List<VueVideo> vueVideos ) {
		SharedImagesAndClipsResponse response = null;
		
		String requestBody = buildSaveSharedImagesAndClips( vueImages, vueVideos );
		try {
			Document doc = HttpConn.sendDataGetDocument( WelsanixApplication.mediaserviceUrl, requestBody );
			response = processSaveSharedImagesAndClips( doc );
		} 
		catch( ServiceException e ) {
			
		}
		
		return response;		
	}
	
	public String buildSaveSharedImagesAndClips ( List<VueImage> vueImages, List<VueVideo> vueVideos ) {
		String[] params = new String[ 4 ];
		params[0] = WelsanixApplication._sessionGuid;
		params[1] = getDateTime();
		params[2] = "00000000-0000-0000-0000-000000000000";
		
		StringBuilder request = new StringBuilder();
		
		// Each wrapper element is emitted only for a non-empty list. For example, one image and no
		// videos give "<vueImage><VueImage>…</VueImage></vueImage>" with no vueVideo element. Null
		// entries inside a list add nothing, because the single-item builders return "".
		if ( vueImages != null && vueImages.size() > 0 ) {
			request.append( "<vueImage>" );
			
			for ( VueImage vueImage : vueImages ) {
				request.append( buildSingleVueImageXML( vueImage ) );
			}
			
			request.append( "</vueImage>" );
		}
		
		if ( vueVideos != null && vueVideos.size() > 0 ) {
			request.append( "<vueVideo>" );
			
			for ( VueVideo vueVideo : vueVideos ) {
				request.append( buildSingleVueVideoXML( vueVideo ) );
			}
			
			request.append( "</vueVideo>" );
		}
		
		params[3] = request.toString();		
		
		return makeString( SAVE_SHARED_IMAGES_AND_CLIPS, '`', params );
	}
	
	/**
	 * The order number read here is what sendEmailForSharedImagesAndClips later takes as its order
	 * argument. A null result only happens when the document has no root element.
	 */
	public SharedImagesAndClipsResponse processSaveSharedImagesAndClips( Document doc ) {
		SharedImagesAndClipsResponse response = null;
		Element ele = doc.getDocumentElement();
		
		if ( ele != null ) {
			response = new SharedImagesAndClipsResponse();
			
			response.order = getEleLong( ele, "order" );
			response.userMessage = getEleStr( ele, "userMessage" );			
		}
		
		return response;		
	}
	
	/** Returns false when the request fails with a service error. */
	public boolean sendEmailForSharedImagesAndClips( String toAddress, String adminName, boolean isBodyInHtml, String body, long order ) {
		String requestBody = buildSendEmailForSharedImagesAndClips( toAddress, adminName, isBodyInHtml, body, order );
		
		try {
			Document doc = HttpConn.sendDataGetDocument( WelsanixApplication.mediaserviceUrl, requestBody );
			processSendEmailForSharedImagesAndClipsResponse( doc );
		} 
		catch( ServiceException e ) {
			Log.d( "WelsanixApplication", e.faultResponse, e );
			return false;
		}
		return true;
	}
	
	public String buildSendEmailForSharedImagesAndClips ( String toAddress, String adminName, boolean isBodyInHtml, String body, long order ) {
		String[] params = new String[ 9 ];
		params[0] = WelsanixApplication._sessionGuid;
		params[1] = getDateTime();
		params[2] = "00000000-0000-0000-0000-000000000000";
		params[3] = xmlText( toAddress );
		params[4] = xmlText( adminName );
		params[5] = Boolean.toString( isBodyInHtml );
		params[6] = xmlText( body );
		// The order number is sent as its decimal text, e.g. 42 gives "42".
		params[7] = order + "";
		
		return makeString( SEND_EMAIL_FOR_SHARED_IMAGES_AND_CLIPS, '`', params );
	}
	
	public void processSendEmailForSharedImagesAndClipsResponse( Document doc ) {
		
	}
	
	/**
	 * Same search criteria and result shape as getVueMedia, but with the motion-sensor template
	 * and the bare service URL. A ServiceException likewise becomes a ServiceResponse carrying
	 * only the fault.
	 */
	public ServiceResponse<VueMediaSearchResult> getVueMediaForMotionSensorCamera(VueMediaSearchCriteria vueMediaSearchCriteria) {
		ServiceResponse<VueMediaSearchResult> response = null;
		String requestBody = buildGetVueMediaForMotionSensorCameraRequest(vueMediaSearchCriteria);
		try {
			Document doc = HttpConn.sendDataGetDocument(WelsanixApplication.mediaserviceUrl, requestBody);
			response = processGetVueMediaForMotionSensorCameraResponse(doc);
		} 
		catch( ServiceException e ) {
			Log.d( "WelsanixApplication", e.faultResponse, e );
			response = new ServiceResponse<VueMediaSearchResult>();
			response.fault = e.faultResponse;
		}
	    return response;
	}
	
	/**
	 * Fills the same eight slots in the same order as buildGetVueMediaRequest, so the two
	 * templates must keep matching slot layouts.
	 */
	public String buildGetVueMediaForMotionSensorCameraRequest(VueMediaSearchCriteria vueMediaSearchCriteria){
		String[] params = new String[8];
		params[0] = WelsanixApplication._sessionGuid;
		params[1] = getDateTime();
		params[2] = "00000000-0000-0000-0000-000000000000";
		String cameraIds = "";
		if ( vueMediaSearchCriteria.cameraIds != null ) {
			for ( int id : vueMediaSearchCriteria.cameraIds) {
				cameraIds += "<int>" + id + "</int>";
			}
		}
		params[3] = cameraIds;
		params[4] = getDateTime(vueMediaSearchCriteria.startDate);
		params[5] = getDateTime(vueMediaSearchCriteria.endDate);
		params[6] = String.valueOf(vueMediaSearchCriteria.startWith);
		params[7] = String.valueOf(vueMediaSearchCriteria.maxReturnCount);
		return makeString( GET_VUEMEDIA_FOR_MOTION_SENSOR_CAMERA, '`', params );
	}
	
	/**
	 * Parses exactly as processGetVueMediaResponse does. Any change to the item layout must be
	 * made in both methods.
	 */
	public ServiceResponse<VueMediaSearchResult> processGetVueMediaForMotionSensorCameraResponse(Document doc){
		NodeList mediaNodes = doc.getDocumentElement().getElementsByTagName("VueMediaItem");
		List<VueMediaItem> vueMediaItems = new Vector<VueMediaItem>();
		for( int i = 0 ; i < mediaNodes.getLength() ; i++ ) {
			Element ele = ( Element ) mediaNodes.item( i );
			VueMediaItem mediaItem = new VueMediaItem();
			mediaItem.id = getEleLong(ele, "Id"); 
			mediaItem.cameraId = getEleInt(ele, "CameraId");
			mediaItem.recordedDateTime = getEleDate(ele, "RecordedDateTime");
			mediaItem.mediaType = MediaType.getType(getEleStr(ele, "MediaType"));
			mediaItem.imageDisplayDate = getEleStr(ele, "ImageDisplayDate");
			switch ( mediaItem.mediaType ) {
			case IMAGE:
				Element elementImage = (Element)ele.getElementsByTagName("Image").item(0);
				mediaItem.image = buildSingleVueImageResponse(elementImage);
				break;
			case VIDEO:
				Element elementVideo = (Element)ele.getElementsByTagName("Video").item(0);
				mediaItem.video = buildSingleVueVideoResponse(elementVideo);
				break;
			}
			vueMediaItems.add(mediaItem);
		}
		int totalMediaItemCount = getEleInt(doc.getDocumentElement(), "TotalMediaItemCount");
		//Build VueMediaSearchResult and return
		VueMediaSearchResult results = new VueMediaSearchResult();
		results.vueMediaItems = vueMediaItems;
		results.totalMediaItemCount = totalMediaItemCount;
		ServiceResponse<VueMediaSearchResult> response = new ServiceResponse<VueMediaSearchResult>();
		response.response = results;
		return response;
	}
	
	/**
	 * Seven backticks in the template pair with the seven params by position. A null image yields
	 * "", so it disappears from the shared-items list.
	 */
	public String buildSingleVueImageXML( VueImage vueImage ) {
		String xml;
		
		if ( vueImage == null ) {
			xml = "";
		}
		else {
			String image = "<VueImage><Id>`</Id><ImageBytes>`</ImageBytes><Description>`</Description>" +
			"<ImageQuality>`</ImageQuality><ImageSize>`</ImageSize><Locked>`</Locked><ImageName>`</ImageName></VueImage>";
			String[] params = new String[ 7 ];
			
			params[0] = String.valueOf( vueImage.id );
			params[1] = vueImage.imageBytes != null ? new String( Base64Coder.encode( vueImage.imageBytes ) ) : "";
			params[2] = vueImage.description != null ? xmlText( vueImage.description ) : "";
			// Defaults keep the element well-formed when fields are unset: NORMAL quality, CHVGA
			// size, "false" for locked and empty text otherwise.
			params[3] = vueImage.imageQuality != null ? vueImage.imageQuality.getType() : ImageQuality.NORMAL.getType();
			params[4] = vueImage.imageSize != null ? vueImage.imageSize.getTypeName() : ImageSize.CHVGA.getTypeName();
			params[5] = vueImage.locked != null ? Boolean.toString( vueImage.locked ) : "false";
			params[6] = vueImage.imageName != null ? xmlText( vueImage.imageName ) : "";
			
			xml = makeString( image, '`', params );
		}

		return xml;
	}
	
	/**
	 * The ten backticks pair with the params by position: the video id, then the seven first-image
	 * fields, then the job number and length.
	 */
	public String buildSingleVueVideoXML( VueVideo vueVideo ) {
		String xml;
		
		if ( vueVideo == null ) {
			xml = "";
		}
		else {
			String video = "<VueVideo><Id>`</Id><FirstImage>" +
					"<Id>`</Id><ImageBytes>`</ImageBytes><Description>`</Description>" +
					"<ImageQuality>`</ImageQuality><ImageSize>`</ImageSize><Locked>`</Locked>" +
					"<ImageName>`</ImageName></FirstImage>" +
					"<JobNumber>`</JobNumber><Length>`</Length></VueVideo>";
			String[] params = new String[ 10 ];
			
			params[0] = String.valueOf( vueVideo.id );
			// firstImage is dereferenced without a check, and its imageBytes and locked are used
			// directly. A video passed here therefore needs a non-null first image with bytes and
			// a locked value; only quality, size and jobNumber get defaults.
			params[1] = String.valueOf( vueVideo.firstImage.id );
			params[2] = new String( Base64Coder.encode( vueVideo.firstImage.imageBytes ) );
			params[3] = xmlText( vueVideo.firstImage.description );
			params[4] = vueVideo.firstImage.imageQuality != null ? vueVideo.firstImage.imageQuality.getType() : ImageQuality.NORMAL.getType();
			params[5] = vueVideo.firstImage.imageSize != null ? vueVideo.firstImage.imageSize.getTypeName() : ImageSize.CHVGA.getTypeName();
			params[6] = Boolean.toString( vueVideo.firstImage.locked );
			params[7] = xmlText( vueVideo.firstImage.imageName );
			params[8] = vueVideo.jobNumber != null ? xmlText( vueVideo.jobNumber ) : "";
			// Length is written with Java's double formatting, e.g. 12.5 gives "12.5" and an
			// unparsed default of 0 gives "0.0".
			params[9] = String.valueOf( vueVideo.length );
			
			xml = makeString( video, '`', params );
		}

		return xml;
	}
}
