package com.welsanix.service;

import android.content.Context;
import android.content.res.Resources;

import com.welsanix.application.WelsanixApplication;
import com.welsanix.util.Base64Coder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class BaseServiceWrapper
{
    protected Context _context;

    public BaseServiceWrapper()
    {

    }

    public BaseServiceWrapper( Context context )
    {
        _context = context;
    }

    /***************************************************************************
     * Replaces each occurrence of subChar in mainString, in order, with the next entry of sArray.
     **************************************************************************/
    public static String makeString( String mainString, char subChar, String[] sArray )
    {
        // Precondition: mainString must be non-empty, since charAt(0) runs before any length
        // check.
        StringBuffer sb = new StringBuffer( mainString );
        int arrayIx = 0;
        int ix = 0;
        while( true )
        {
            // Once sArray is used up the loop stops, so any later subChar occurrences stay
            // unchanged; if sArray is empty and subChar occurs, indexing throws.
            if( sb.charAt( ix ) == subChar )
            {
                sb.deleteCharAt( ix );
                // The scan goes on after the inserted text, so a subChar inside a replacement
                // stays. Example: "a`b`" with {"x","y"} gives "axby".
                sb.insert( ix, sArray[ arrayIx ] );
                ix += String.valueOf( sArray[ arrayIx++ ] ).length() - 1;
                if( arrayIx >= sArray.length )
                    break;
            }
            if( ++ix >= sb.length() )
                break;
        }
        return sb.toString();
    }

    /***************************************************************************
     * Reads the contents of a file in res/raw as bytes. Returns null if an I/O error occurs.
     **************************************************************************/
    public static byte[] readRes( int rawInt )
    {
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try
        {
            Resources res = WelsanixApplication.getInstance().getResources();
            int b;
            is = res.openRawResource( rawInt );
            baos = new ByteArrayOutputStream();
            // Reads one byte per call; a negative return marks the end of the stream.
            while( ( b = is.read() ) >= 0 )
            {
                baos.write( b );
            }
            return baos.toByteArray();
        }
        catch( IOException e )
        {
            return null;
        }
        finally
        {
            try
            {
                if( is != null )
                    is.close();
            }
            catch( IOException e )
            {
            }
            try
            {
                if( baos != null )
                    baos.close();
            }
            catch( IOException e )
            {
            }
        }
    }

    /***************************************************************************
     * Reads the contents of a file in res/raw as a String. Returns null if an error occurs.
     **************************************************************************/
    public static String readStringRes( int rawInt )
    {
        byte[] ba = readRes( rawInt );
        // Decodes with the platform default charset.
        return ba == null ? null : new String( ba );
    }

    /***************************************************************************
     * Parses a GMT dateTime string. Returns null for a null string.
     **************************************************************************/
    public static Date getDateTime( String dateStr ) throws ParseException
    {
        if( dateStr == null )
        {
            return null;
        }
        // The pattern has no zone and no fraction, so an input such as "2010-01-02T03:04:05.123Z"
        // keeps only the leading seconds; text past the match is ignored by parse.
        SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
        df.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
        return df.parse( dateStr );
    }

    /***************************************************************************
     * Returns a GMT dateTime string.
     **************************************************************************/
    public static String getDateTime()
    {
        SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
        df.setTimeZone( TimeZone.getTimeZone( "GMT" ) );

        // The calendar is pinned to GMT, but format uses df's own zone; both are GMT here.
        Calendar cl = Calendar.getInstance( new SimpleTimeZone( 0, "GMT" ) );

        return df.format( cl.getTime() );
    }

    /***************************************************************************
     * Returns a GMT dateTime string.
     **/
    public static String getDateTime( Date date )
    {
        Calendar cal = Calendar.getInstance( new SimpleTimeZone( 0, "GMT" ) );
        cal.setTime( date );

        // A Date is an absolute instant, so setting the calendar zone does not change the
        // formatted result.
        cal.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
        SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
        df.setTimeZone( TimeZone.getTimeZone( "GMT" ) );

        return df.format( cal.getTime() );
    }

    /***************************************************************************
     * Returns the value of the specified field in the specified element as a string. If not found or null returns null.
     **************************************************************************/
    public static String getEleStr( Element ele, String field )
    {
        NodeList nl = ele.getElementsByTagName( field );
        String ret = null;
        // Only the first matching descendant at any depth is used, so a nested element with the
        // same tag can be picked.
        if( nl.getLength() > 0 )
        {
            nl = nl.item( 0 ).getChildNodes();
            if( nl.getLength() > 0 )
            {
                Node n = nl.item( 0 );
                // Returns null when the first child is not text, for example an element or a
                // comment.
                if( n.getNodeType() == Node.TEXT_NODE )
                    ret = n.getNodeValue();
            }
        }
        return ret;
    }

    /***************************************************************************
     * Returns the value of the specified field in the specified element as a boolean. If not found or null returns false.
     **************************************************************************/
    public static boolean getEleBool( Element ele, String field )
    {
        // A missing field gives null, which compares as false.
        return "true".equalsIgnoreCase( getEleStr( ele, field ) );
    }

    /***************************************************************************
     * Returns the value of the specified field in the specified element as an int. If not found or not valid returns 0.
     **************************************************************************/
    public static int getEleInt( Element ele, String field )
    {
        String s = getEleStr( ele, field );
        int i = 0;
        try
        {
            // A null string also throws NumberFormatException, so a missing field yields 0.
            i = Integer.parseInt( s );
        }
        catch( NumberFormatException e )
        {
        }
        return i;
    }

    /***************************************************************************
     * Returns the value of the specified field in the specified element as a long. If not found or not valid returns 0.
     **************************************************************************/
    public static long getEleLong( Element ele, String field )
    {
        String s = getEleStr( ele, field );
        long l = 0;
        try
        {
            // A null string also throws NumberFormatException, so a missing field yields 0.
            l = Long.parseLong( s );
        }
        catch( NumberFormatException e )
        {
        }
        return l;
    }

    /***************************************************************************
     * Returns the value of the specified field in the specified element as a byte array. If not found or null returns null.
     **************************************************************************/
    public static byte[] getEleBytes( Element ele, String field )
    {
        byte[] bs = null;
        String s = getEleStr( ele, field );
        if( s != null )
            try
            {
                // Malformed Base64 is swallowed and null is returned.
                bs = Base64Coder.decode( s );
            }
            catch( IllegalArgumentException e )
            {
            }
        return bs;
    }

    /***************************************************************************
     * Returns the value of the specified field in the specified element as a Date. If not found or null returns null.
     **************************************************************************/
    public static Date getEleDate( Element ele, String field )
    {
        String eleStr = getEleStr( ele, field );

        Date value = null;

        try
        {
            // A null string returns null without parsing; a parse failure also leaves null.
            value = getDateTime( eleStr );
        }
        catch( ParseException e )
        {
        }

        return value;
    }
}
