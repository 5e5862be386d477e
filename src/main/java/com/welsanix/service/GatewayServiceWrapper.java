/*
 * Builds XML requests for the gateway service from template strings, sends them through HttpConn,
 * and turns the returned DOM documents into VueGateway arrays or a VueGatewayProxy. Each request
 * fills a template's backtick markers left to right with the session GUID, the current GMT time, a
 * token string and, for per-gateway calls, the gateway id. Parsing relies on the
 * BaseServiceWrapper getters, which turn absent or malformed fields into null, 0 or false instead
 * of throwing. Three of the four calls log a ServiceException and return null;
 * createUserGatewaySwfConnection lets it propagate.
 */
package com.welsanix.service;

import android.content.Context;
import android.util.Log;

import com.welsanix.R;
import com.welsanix.application.WelsanixApplication;
import com.welsanix.model.VueGateway;
import com.welsanix.model.camera.FirmwareUpdateSuggestionType;
import com.welsanix.model.camera.VueFirmware;
import com.welsanix.model.gateway.VueGatewayProxy;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GatewayServiceWrapper extends BaseServiceWrapper
{
    /**
     * The templates are read once, when the class is first loaded, through
     * WelsanixApplication.getInstance(), so the application instance must exist by then; a failed
     * read leaves the field null.
     */
    private static String GET_USER_GATEWAYS_FORM = readStringRes( R.raw.get_user_gateways_form );

    private static String GET_SHARED_GATEWAYS_FORM = readStringRes( R.raw.get_shared_gateways_request );

    private static String GET_VUE_GATEWAY_PROXY_FORM = readStringRes( R.raw.get_vue_gateway_proxy_form );

    private static String CREATE_USER_GATEWAY_SWF_CONNECTION_FORM = readStringRes( R.raw.create_user_gateway_swf_connection_form );

    public GatewayServiceWrapper( Context context )
    {
        super( context );
    }

    public VueGateway[] getUserGateways()
    {
        // The order must match the backtick markers in the template, because makeString fills them
        // strictly left to right; if the template has fewer markers than values, the extra values
        // are never used.
        String[] sa = new String[] { WelsanixApplication._sessionGuid, getDateTime(), "YOUR_DEVELOPER_TOKEN" };

        String s = BaseServiceWrapper.makeString( GET_USER_GATEWAYS_FORM, '`', sa );

        VueGateway[] gateways = null;
        try
        {
            Document doc = HttpConn.sendDataGetDocument( WelsanixApplication.gatewayserviceUrl, s );
            // A ServiceException is only logged, so a null result means the request failed, while
            // an empty array means no gateways.
            gateways = getUserGatewaysResponse( doc );
        }
        catch( ServiceException exc )
        {
            Log.v( "getUserGateways", "ServiceException: " + exc.toString() );
        }

        return gateways;
    }

    /**
     * Walks every VueGateway element below the root, at any depth, and maps each to one array slot
     * in document order; a response with no such elements gives an empty array.
     */
    public VueGateway[] getUserGatewaysResponse( Document doc )
    {
        Element ele = doc.getDocumentElement();

        NodeList nl = ele.getElementsByTagName( "VueGateway" );

        VueGateway[] vg = new VueGateway[nl.getLength()];
        for( int i = 0; i < nl.getLength(); i++ )
        {
            // A missing or non-numeric Id or MacAddress becomes 0 instead of an error.
            vg[i] = new VueGateway( getEleInt( (Element) nl.item( i ), "Id" ), getEleLong( (Element) nl.item( i ), "MacAddress" ) );
            vg[i].name = getEleStr( (Element) nl.item( i ), "Name" );
            vg[i].ownerUserId = getEleInt( (Element) nl.item( i ), "OwnerUserId" );
            vg[i].isShared = getEleBool( (Element) nl.item( i ), "IsShared" );
            vg[i].isActive = getEleBool( (Element) nl.item( i ), "IsActive" );
            vg[i].firmwareVersion = getEleLong( (Element) nl.item( i ), "FirmwareVersion" );
            vg[i].model = getEleInt( (Element) nl.item( i ), "Model" );
            // Derived from the parsed firmware version, so a gateway without FirmwareVersion,
            // which is read as 0, is never marked SSL.
            vg[i].isSSL = isSocketTypeSSL( vg[i].firmwareVersion );

            // The search runs inside the current gateway, so each VueGateway gets its own
            // VueFirmware, if it has one.
            NodeList vueFirmwareNL = ( (Element) nl.item( i ) ).getElementsByTagName( "VueFirmware" );

            // A gateway with no VueFirmware element gets its vueFirmware set to null in the else
            // branch.
            if( vueFirmwareNL != null && vueFirmwareNL.getLength() > 0 )
            {
                Element vueFirmwareEle = (Element)vueFirmwareNL.item( 0 );
                
                if( vueFirmwareEle != null )
                {
                    vg[i].vueFirmware = new VueFirmware();

                    vg[i].vueFirmware.currentVersionReleaseUtcDateTime = getEleDate( vueFirmwareEle, "CurrentVersionReleaseUtcDateTime" );
                    vg[i].vueFirmware.suggestedVersionReleaseUtcDateTime = getEleDate( vueFirmwareEle, "SuggestedVersionReleaseUtcDateTime" );
                    vg[i].vueFirmware.suggestedRevisionNumber = getEleInt( vueFirmwareEle, "SuggestedRevisionNumber" );
                    vg[i].vueFirmware.suggestedVersion = getEleInt( vueFirmwareEle, "SuggestedVersion" );
                    vg[i].vueFirmware.currentVersion = getEleInt( vueFirmwareEle, "CurrentVersion" );
                    // The Type text, possibly null, is passed on as is, and its mapping is left to
                    // FirmwareUpdateSuggestionType.getType.
                    vg[i].vueFirmware.type = FirmwareUpdateSuggestionType.getType( getEleStr( vueFirmwareEle, "Type" ) );
                    
                    try
                    {
                        vg[i].vueFirmware.updateTime = getEleInt( vueFirmwareEle, "UpdateTime" );
                        int maxTimeout = getEleInt( vueFirmwareEle, "UpdateTimeMax" );
                        vg[i].vueFirmware.updateMaxTimeout = maxTimeout;
    
                        // Writes application-wide state: each gateway with a VueFirmware element
                        // overwrites max_timeout, so after the loop it holds the value of the last
                        // such gateway, or 0 if that one had no UpdateTimeMax.
                        WelsanixApplication.getInstance().max_timeout = maxTimeout;
                    }
                    catch( Exception e )
                    {
                        Log.v( "Welsanix", "updateTime not implemented" );
                    }
                }
            }
            else
            {
                vg[i].vueFirmware = null;
            }
        }

        return vg;
    }

    private boolean isSocketTypeSSL( long firmwareVersion )
    {
        // The comparison below is inclusive, so exactly 33751297 returns true and 33751296 returns
        // false.
        final long MIN_FW_SOCKET_TYPE_SSL = 33751297;

        if( firmwareVersion >= MIN_FW_SOCKET_TYPE_SSL )
        {
            return true;
        }
        else
        {
            return false;
        }

    }

    public VueGateway[] getSharedGateways()
    {
        // Same error handling as getUserGateways: a ServiceException is logged and null is
        // returned.
        String s = buildGetSharedGatewaysRequest();

        VueGateway[] gateways = null;
        try
        {
            Document doc = HttpConn.sendDataGetDocument( WelsanixApplication.gatewayserviceUrl, s );
            gateways = processGetSharedGatewaysResponse( doc );
        }
        catch( ServiceException exc )
        {
            Log.v( "getSharedGateways", "ServiceException: " + exc.toString() );
        }

        return gateways;
    }

    /**
     * Builds the shared gateways request XML without sending it.
     */
    public String buildGetSharedGatewaysRequest()
    {
        String[] sa = new String[] { WelsanixApplication._sessionGuid, getDateTime(), "YOUR_DEVELOPER_TOKEN" };

        String s = BaseServiceWrapper.makeString( GET_SHARED_GATEWAYS_FORM, '`', sa );

        return s;
    }

    /**
     * Processes the shared gateways XML response and builds an array which can then be used by the caller.
     */
    public VueGateway[] processGetSharedGatewaysResponse( Document doc )
    {
        // Reads the same gateway fields as getUserGatewaysResponse except Model and VueFirmware,
        // and changes no application state.
        NodeList nl = doc.getDocumentElement().getElementsByTagName( "VueGateway" );

        VueGateway[] vg = new VueGateway[nl.getLength()];
        for( int i = 0; i < nl.getLength(); i++ )
        {
            vg[i] = new VueGateway( getEleInt( (Element) nl.item( i ), "Id" ), getEleLong( (Element) nl.item( i ), "MacAddress" ) );
            vg[i].name = getEleStr( (Element) nl.item( i ), "Name" );
            vg[i].ownerUserId = getEleInt( (Element) nl.item( i ), "OwnerUserId" );
            vg[i].isShared = getEleBool( (Element) nl.item( i ), "IsShared" );
            vg[i].isActive = getEleBool( (Element) nl.item( i ), "IsActive" );
            vg[i].firmwareVersion = getEleLong( (Element) nl.item( i ), "FirmwareVersion" );
            vg[i].isSSL = isSocketTypeSSL( vg[i].firmwareVersion );
        }

        return vg;
    }

    public VueGatewayProxy getVueGatewayProxy( int gateway )
    {
        // The gateway id fills the fourth backtick marker of the template.
        String[] sa = new String[] { WelsanixApplication._sessionGuid, getDateTime(), "YOUR_DEVELOPER_TOKEN", Integer.toString( gateway ) };

        String s = BaseServiceWrapper.makeString( GET_VUE_GATEWAY_PROXY_FORM, '`', sa );

        VueGatewayProxy vueGatewayProxyResponse = null;
        try
        {
            Document doc = HttpConn.sendDataGetDocument( WelsanixApplication.gatewayserviceUrl, s );
            vueGatewayProxyResponse = getVueGatewayProxyResponse( doc );
        }
        catch( ServiceException exc )
        {
            Log.v( "getVueGatewayProxy", "ServiceException: " + exc.toString() );
        }

        return vueGatewayProxyResponse;
    }

    private VueGatewayProxy getVueGatewayProxyResponse( Document doc )
    {
        Element ele = doc.getDocumentElement();

        Integer gateway = getEleInt( ele, "GatewayId" );
        String ip = getEleStr( ele, "BrokerIPAddress" );
        Integer pt = getEleInt( ele, "BrokerPort" );

        VueGatewayProxy vgp = null;

        // The result is null only when BrokerIPAddress is absent or not a text node; a missing
        // port or gateway id still gives an object with 0 in that field.
        if( ip != null && pt != null )
            vgp = new VueGatewayProxy( gateway, ip, pt );

        return vgp;
    }

    /**
     * Sends the request and discards the returned document; unlike the other calls it declares
     * ServiceException, so the caller must handle the failure.
     */
    public void createUserGatewaySwfConnection( int gateway ) throws ServiceException
    {
        String[] sa = new String[] { WelsanixApplication._sessionGuid, getDateTime(), "YOUR_DEVELOPER_TOKEN", Integer.toString( gateway ) };

        String s = BaseServiceWrapper.makeString( CREATE_USER_GATEWAY_SWF_CONNECTION_FORM, '`', sa );

        HttpConn.sendDataGetDocument( WelsanixApplication.gatewayserviceUrl, s );
    }
}
