package com.alnovel.leapdrive.earthlink.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.StatFs;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;

import com.alnovel.leapdrive.earthlink.Common.DBManager;
import com.alnovel.leapdrive.earthlink.Common.DetailedController;
import com.alnovel.leapdrive.earthlink.Common.DigiAccess;
import com.alnovel.leapdrive.earthlink.Common.Invocation;
import com.alnovel.leapdrive.earthlink.Common.NotificationCenter;
import com.alnovel.leapdrive.earthlink.Common.RequestManager;
import com.alnovel.leapdrive.earthlink.R;
import com.alnovel.leapdrive.earthlink.TeleiphoneMobileActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

/**
 * 
 * This class groups various utilities used in the application
 *
 *
 */
public class Utils
{
    private static String DEBUG_TAG = Utils.class.getSimpleName();
    
    /**
     * Appends a path component to the parent path component
     * @param parentPath parent path component
     * @param component path component
     * @return full path
     */
    public static String stringByAppendingPathComponent( String parentPath, String component )
    {
        // parentPath must not be null. An empty parent returns the component as it is; the
        // component is never trimmed, so "a/" with "/b" gives "a//b".
        String fullPath = component;

        if( !parentPath.equals( "" ) )
        {
            if( parentPath.endsWith( "/" ) )
            {
                fullPath = parentPath + component;
            }
            else
            {
                fullPath = parentPath + "/" + component;
            }
        }
        
        return fullPath;
    }
    
    /**
     * Tries to close a stream without throwing any exception. If the operation was failed 
     * it only writes an error record into log. 
     * @param stream stream to close
     */
    public static void silentClose( Closeable stream )
    {
        // A null stream is ignored.
        if( stream != null )
        {
            try
            {
                stream.close();
            }
            catch( Throwable t )
            {
                // Any Throwable from close, errors included, is logged and never rethrown.
                Log.e( DEBUG_TAG, "Unable to close '" + stream.toString() + "'.", t );
            }
        }
    }
    
    /**
     * Returns byte value of char. Assumes there is only 16dec representation chars.
     * @param a char value
     * @return the byte equivalent
     */
    public static byte byteForChar( char a )
    {
        // Any character outside 0-9, a-f and A-F yields 0 instead of failing. 'c' and 'C' both
        // give 12.
        byte value = 0;
        if( a >= '0' && a <= '9' )
        {
            value = (byte)(a - '0');
        }
        else if( a >= 'a' && a <= 'f' )
        {
            value = (byte)(a - 'a' + 10);
        }
        else if( a >= 'A' && a <= 'F' )
        {
            value = (byte)(a - 'A' + 10);
        }

        return value;
    }

    /**
     * Returns array of byte values created from string in hex representation.
     * @param hex string in hex representation
     * @return byte array
     */
    public static ByteArrayOutputStream hexStringToBytes( String hex )
    {
        ByteArrayOutputStream data = new ByteArrayOutputStream( hex.length() / 2 );

        // The string must have even length; with an odd length charAt(i + 1) throws on the last
        // pair.
        for( int i = 0; i < hex.length(); i += 2 )
        {
            byte high = byteForChar( hex.charAt( i ) );
            byte low = byteForChar( hex.charAt( i+1 ) );
            // Adding low equals OR-ing it in, since low is below 16 and never carries into the
            // high nibble. Example: "1f" gives (1 << 4) + 15 = 31; "ff" gives 255, stored as the
            // byte -1.
            byte currentByte = (byte)((high << 4) + low);
            data.write( currentByte );
        }

        return data;
    }

    /**
     * Converts byte data to hex string.
     * @param rawData byte data
     * @return hex string
     */
    public static String bytesToHexString( byte [] rawData )
    {
        String hexString = null;

        // null input returns null; an empty array returns "".
        if( rawData != null && rawData.length >= 0 )
        {
            String[] digits = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8",
                "9", "A", "B", "C", "D", "E", "F" };

            StringBuffer digest = new StringBuffer( rawData.length * 2 );

            for( int i = 0; i < rawData.length; i++ )
            {
                // The byte is widened to a sign-extended int before the shift, so bytes of 0x80
                // and above keep high bits set after it; the final & 0x0F brings the value back
                // into 0..15, a valid digits index. Example: 0xAB gives 0x0A, then 0x0B, appended
                // as "AB".
                byte singleChar = (byte)( (byte) ((byte) (rawData[ i ] & 0xF0) >>> 4) & 0x0F );
                digest.append( digits[singleChar] );

                singleChar = (byte)( rawData[ i ] & 0x0F );
                digest.append( digits[singleChar] );
            }

            hexString = digest.toString();
        }

        return hexString;
    }
    
    /**
     * Converts byte array into integer value.
     * @param bytes byte array to convert
     * @return integer value
     */
    public static int byteArrayToInt( byte [] bytes )
    {
        // Exactly four bytes are required; a null array throws NullPointerException on the length
        // check.
        if( bytes.length != 4 )
        {
            throw new IllegalArgumentException( "Array length should be 4." );
        }
        // Big-endian: bytes[0] is the most significant. The & 0xff on each byte stops sign
        // extension from filling the upper bits; without it 0x80 would become 0xFFFFFF80. Example:
        // {0x00, 0x00, 0x01, 0x02} gives 258.
        return( ( ( (int)bytes[0] & 0xff ) << 24 ) | ( ( (int)bytes[1] & 0xff ) << 16 ) |
                ( ( (int)bytes[2] & 0xff ) << 8 ) | ( (int)bytes[3] & 0xff ) );
    }

    /**
     * Converts date into HTTP format.
     * @return Date encoded in HTTP format
     */
    public static String convertDateToHTTPFormat( Date date )
    {
        String httpDate = null;
        // Locale.US keeps day and month names in English whatever the device locale. The trailing
        // space in the pattern separates the "GMT" appended below. A new formatter per call means
        // no SimpleDateFormat instance is shared across threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss ", Locale.US );
        // The calendar zone is UTC, so the printed time does not depend on the device time zone.
        Calendar cal = Calendar.getInstance( new SimpleTimeZone( 0, "GMT" ) );
        dateFormat.setCalendar( cal );
        httpDate = dateFormat.format( date ) + "GMT";
        return httpDate;
    }

    /**
     * Returns current date in HTTP format.
     * @return date in HTTP format
     */
    public static String currentDateToHTTPFormat()
    {
        return convertDateToHTTPFormat( new Date() );
    }

    /**
     * Writes data to file atomically.
     * @param fileName name of file to write to
     * @param data data to write 
     * @return true if file was written - if any problem occurs during write operation
     * method returns false
     */
    public static boolean writeToFileAtomically( String fileName, byte[] data )
    {
        return writeToFileAtomically( new File( fileName ), data );
    }

    /**
     * Writes data to file atomically.
     * @param file file to write to
     * @param data data to write 
     * @return true if file was written - if any problem occurs during write operation
     * method returns false
     */
    public static boolean writeToFileAtomically( File file, byte[] data )
    {
        // data must not be null; its length is read before anything is written.
        return writeToFileAtomically( file, data, 0, data.length );
    }

    /**
     * Writes data chunk to file atomically.
     * @param fileName name of file to write to
     * @param data data to write 
     * @param offset data offset
     * @param count number of bytes to write
     * @return true if file was written - if any problem occurs during write operation
     * method returns false
     */
    public static boolean writeToFileAtomically( String fileName, byte[] data, int offset, int count )
    {
        return writeToFileAtomically( new File( fileName ), data, offset, count );
    }

    /**
     * Writes data chunk to file atomically.
     * @param file file to write to
     * @param data data to write
     * @param offset data offset
     * @param count number of bytes to write
     * @return true if file was written - if any problem occurs during write operation
     * method returns false
     */
    public static boolean writeToFileAtomically( File file, byte[] data, int offset, int count )
    {
        boolean success = false;
        try
        {
            // An existing file is truncated and replaced. Only IOException is caught; an offset or
            // count outside data throws IndexOutOfBoundsException to the caller.
            FileOutputStream fostream = new FileOutputStream( file );
            fostream.write( data, offset, count );
            fostream.flush();
            fostream.close();
            success = true;
        }
        catch( IOException ioe )
        {
            Log.e( DEBUG_TAG, "Unable to write file '" + file.getAbsolutePath() +
                    "' atomically.", ioe );
        }
        
        return success;
    }

    /**
     * Reads file and puts content of the file to the buffer.
     * @param fileName name of file to read
     * @param buffer buffer where to write file content
     */
    public static void readFile( String fileName, ChangableByteArrayOutputStream buffer )
    {
        readFile( new File( fileName ), buffer );
    }

    /**
     * Reads file and puts content of the file to the buffer.
     * @param file file to read
     * @param buffer buffer where to write file content
     */
    public static void readFile( File file, ChangableByteArrayOutputStream buffer )
    {
        // A read error is only logged; the buffer keeps whatever was written before it, and the
        // caller gets no signal.
        try
        {
            BufferedInputStream stream = new BufferedInputStream( new FileInputStream( file ), 4096 );
            byte [] chunk = new byte[ 4096 ];

            int rcount = 0;
            while( ( rcount = stream.read( chunk ) ) != -1 )
            {
                // Only rcount bytes are copied because the last read usually fills the chunk only
                // partly.
                buffer.write( chunk, 0, rcount );
            }
            stream.close();
        }
        catch( IOException ioe )
        {
            Log.e( DEBUG_TAG, "uanble to read file " + file.getAbsolutePath(), ioe );
        }
    }

    /**
     * Reads stream to the end and puts content to a {@link ByteArrayOutputStream}
     * @param inputStream stream to read
     * @return {@link ByteArrayOutputStream}
     * @throws IOException
     */
    public static ByteArrayOutputStream readStreamToTheEnd( InputStream inputStream ) throws IOException
    {
        // The stream is not closed here; the caller owns it.
        ByteArrayOutputStream rawBytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[ 4096 ];
        
        int rcount;
        while( ( rcount = inputStream.read( chunk ) ) != -1 )
        {
            rawBytes.write( chunk, 0, rcount );
        }
        
        return rawBytes;
    }

    /**
     * Reads resource content into the buffer
     * @param resourceID resource ID
     * @return {@link ByteArrayOutputStream}
     * @throws IOException
     */
    public static ByteArrayOutputStream readResource( int resourceID ) throws IOException
    {
        // This method opens the resource stream, so it closes it in the finally block whether
        // reading succeeds or fails.
        InputStream inputStream = TeleiphoneMobileActivity.getResourceInputStream( resourceID );
        ByteArrayOutputStream rawBytes = null;
        try
        {
            rawBytes = readStreamToTheEnd( inputStream );
        }
        catch( IOException ioe )
        {
            // Rethrown after the finally block has closed the stream; a close failure is only
            // logged and does not replace this exception.
            throw ioe;
        }
        finally
        {
            try
            {
                inputStream.close();
            }
            catch( Throwable t )
            {
                Log.e( DEBUG_TAG, "Unable to close resource stream.", t );
            }
        }
        
        return rawBytes;
    }
    
    /**
     * A TLS socket made by a socket factory checks the certificate chain but not the host name, so
     * the name is checked here, before anything is sent. Other sockets are left as they are.
     * @param socket socket just connected to host
     * @param host name the socket was asked to reach
     * @throws SSLPeerUnverifiedException when the certificate is not for host
     */
    public static void verifyHostName( Socket socket, String host ) throws SSLPeerUnverifiedException
    {
        if( socket instanceof SSLSocket
                && !HttpsURLConnection.getDefaultHostnameVerifier().verify( host, ( (SSLSocket) socket ).getSession() ) )
        {
            throw new SSLPeerUnverifiedException( "Host name not verified: " + host );
        }
    }

    /**
     * The play list of a player made for one address: the address as its only item, named by its
     * last path component. Its size is unknown (-1), so it is not taken for an empty file.
     * @param url address to play
     * @return play list holding that one item
     */
    public static ArrayList<Object> playListForURL( String url )
    {
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put( "CIName", lastPathComponent( url ) );
        item.put( "CIURL", url );
        item.put( "CISize", -1 );
        ArrayList<Object> playList = new ArrayList<Object>();
        playList.add( item );
        return playList;
    }

    /**
     * Getting last path component form local locations using "/" symbol.
     * @param path path
     * @return string containing last path component
     */
    public static String lastPathComponent( String path )
    {
        // File.separator is used as a regex; on Android it is "/", which has no special meaning.
        // split drops trailing empty strings, so "a/b/" gives "b", "/" gives an empty array and
        // returns "/", and "" gives one empty item and returns "".
        String[] items = path.split( File.separator );
        String result = null;

        if( items.length == 0 )
        {
            result = File.separator;
        }
        else
        {
            if( items[ items.length - 1 ].length() != 0 )
            {
                result = items[ items.length - 1 ];
            }
            else
            {
                result = "";
            }
        }
        
        return result;
    }

    /**
     * Retrieves path extension without "."
     * @param path path
     * @return path extension
     */
    public static String pathExtension( String path )
    {
        return pathExtension( path, false );
    }

    /**
     * Retrieves path extension with or without "."
     * @param path path
     * @param withDot flag defining whether dot should be added to the extension
     * @return path extension
     */
    public static String pathExtension( String path, boolean withDot )
    {
        String result = null;
        if( path == null )
        {
            result = null;
        }
        else
        {
            // The dot must come after the last separator, so a dot in a directory name is not an
            // extension: "dir.v1/file" gives "". Example: "a/b.tar.gz" gives "gz", or ".gz" with
            // withDot; a trailing dot gives "", or ".".
            final int lastDotIndex = path.lastIndexOf( '.' );
            final int lastPathSeparator = path.lastIndexOf( File.separatorChar );

            if( lastDotIndex != -1 && lastDotIndex > lastPathSeparator )
            {
                // Extension is found
                result = path.substring( ( withDot ? 0 : 1 ) + lastDotIndex );
            }
            else
            {
                // No extension found
                result = "";
            }
        }

        return result;
    }
    
    /**
     * Deletes extension from path.
     * @param path path
     * @return path without extension
     */
    public static String deletePathExtension( String path )
    {
        int lastDotIndex = path.lastIndexOf( '.' );
        int lastSlashIndex = path.lastIndexOf( File.separatorChar );
        String txtResult = path;

        // The dot must be past index 0, so a bare name starting with a dot, such as ".profile", is
        // returned whole.
        if( lastDotIndex > 0 )
        {
            // Extension is found
            txtResult = path.substring( 0, lastDotIndex );
        }
        else
        {
            if( lastSlashIndex > 0 )
            {
                // With no extension, a single trailing separator is removed: "a/b/" gives "a/b". A
                // lone "/" is kept because its index is 0.
                if( lastSlashIndex == path.length() - 1 )
                {
                    txtResult = path.substring( 0, lastSlashIndex );
                }
            }
        }

        return txtResult;
    }

    /**
     * Appends path component to the path.
     * @param path path
     * @param pathComponent path component
     * @return path with appended path component
     */
    public static String appendPathComponent( String path, String pathComponent )
    {
        String result = null;
        // An empty path returns the component unchanged, leading separator included. Otherwise at
        // most one leading separator is dropped from the component and exactly one joins the
        // parts: "a" with "/b" and "a/" with "b" both give "a/b".
        if( path.length() == 0 )
        {
            result = pathComponent;
        }
        else
        {
            // Remove "/" if component starts with it
            if( pathComponent.startsWith( File.separator ) )
            {
                pathComponent = pathComponent.substring( 1 );
            }
            
            if( path.endsWith( File.separator ) )
            {
                result = String.format( "%s%s", path, pathComponent );
            }
            else
            {
                result = String.format( "%s%c%s", path, File.separatorChar, pathComponent );
            }
        }

        return result;
    }

    /**
     * Replaces all xml reserved symbols with amp sequence.
     * @param text string to handle
     * @return text with no xml reserved symbols
     */
    public static String replaceXMLReserverdSymbols( String text )
    {
        // The ampersand must be escaped first; escaped later, it would re-escape the entities
        // produced by the other steps, turning "<" into "&amp;lt;". No pattern or replacement here
        // holds regex or group-reference characters, so replaceAll acts as a plain replacement.
        String escaped = text.replaceAll( "&", "&amp;" );
        escaped = escaped.replaceAll( "<", "&lt;" );
        escaped = escaped.replaceAll( ">", "&gt;" );
        escaped = escaped.replaceAll( "'", "&apos;" );
        escaped = escaped.replaceAll( "\"", "&quot;" );

        return escaped;
    }

    /**
     * Converts amp sequence into appropriate reserved xml symbols.
     * @param text string to handle
     * @return text with xml reserved symbols - converted from amp sequence
     */
    public static String putBackXMLReserverdSymbols( String text )
    {
        String unescaped = text.replaceAll( "&quot;", "\"" );
        unescaped = unescaped.replaceAll( "&apos;", "'" );
        unescaped = unescaped.replaceAll( "&gt;", ">" );
        unescaped = unescaped.replaceAll( "&lt;", "<" );
        // Entities are decoded in the reverse order of escaping, with "&amp;" last, so "&amp;lt;"
        // comes back as "&lt;" and a round trip through both methods returns the original text.
        unescaped = unescaped.replaceAll( "&amp;", "&" );

        return unescaped;
    }
    
    /**
     * Invokes method by name.
     * @param object object that contains method
     * @param methodName method name to invoke
     * @param params parameters specified for the method
     * @return result of the invocation
     * @throws NoSuchMethodException if method cannot be found
     * @throws IllegalArgumentException if parameters mismatch
     * @throws IllegalAccessException if any error occurs during method invocation
     * @throws InvocationTargetException if any exception during method invocation occurs
     */
    public static Object invokeMethod( Object object, String methodName, Object [] params )
        throws Exception
    {
        // Matches by name only among public methods, inherited ones included; parameter types are
        // not compared, so an overloaded name resolves to whichever method getMethods lists first,
        // and that array has no specified order.
        Method method = getMethodByName( object, methodName );
        if( method == null )
        {
            throw new NoSuchMethodException( methodName );
        }

        // Exceptions thrown by the target arrive wrapped in InvocationTargetException.
        return method.invoke( object, params );
    }
    
    /**
     * Ignoring exceptions invokes method by name.
     * @param object object that contains method
     * @param methodName method name to invoke
     * @param params parameters specified for the method
     * @return result of the invocation 
     */
    public static Object invokeMethodNoThrow( Object object, String methodName, Object [] params )
    {
        // null is returned both on failure and when the method returns null or is void, so callers
        // cannot tell these apart.
        Object result = null;
        try
        {
            result = Utils.invokeMethod( object, methodName, params );
        }
        catch( Exception e )
        {
            Log.e( DEBUG_TAG, "Unable to invoke method '" + methodName + "'.", e );
        }
        
        return result;
    }
    
    /**
     * Finds method by name in the object.
     * @param object object where to search method
     * @param methodName method name
     * @return {@link Method} with the specified name, <code>null</code> otherwise
     */
    public static Method getMethodByName( Object object, String methodName )
    {
        Method result = null;
        Method[] methods = object.getClass().getMethods();
        for( Method m : methods )
        {
            if( m.getName().equals( methodName ))
            {
                result = m;
                break;
            }
        }
        
        return result;
    }
    
    /**
     * Checks whether method with specified name exists in the object.
     * @param object object to check
     * @param methodName method name to look for
     * @return <code>true</code> when method with the specified name does exist, <code>false</code> otherwise
     */
    public static boolean hasMethod( Object object, String methodName )
    {
        return getMethodByName( object, methodName ) != null;
    }

    /**
     *  Put path with last component removed
     * @param path where to get last path component
     * @return path with last component removed
     */
    public static String deleteLastPathComponent(String path)
    {
        // Get slash index
        int slashIndex = path.lastIndexOf("/");
        
        // Cut without last slash
        String result = path.substring(0, (slashIndex + 1));
        
        // Keeps the trailing slash: "a/b/c" gives "a/b/". A path without a slash gives "".
        return result;
    }

    /**
     *  Parses a decimal byte count string and returns it as a string.
     * @param bytes decimal byte count
     * @return byte count as string
     */
    public static String convertStringBytesToString(String bytes)
    {
        // Convert string to long
        long bytesSize = Long.parseLong(bytes,10);
        
        // Long.parseLong throws NumberFormatException on null, empty or non-numeric text. The
        // round trip normalises the digits: "007" gives "7".
        String result = String.valueOf(bytesSize);
        
        return result;
    }

    /**
     * Converts size (in bytes) to human readable format.
     * @param bytes      Size to convert.
     * @return String with the value and its magnitude, for example "1.23 KB".
     */
    public static String convertUnsignedLongLongBytesToString(long bytes)
    {
        long KB = 1024;
        long MB = 1024 * KB;
        long GB = 1024 * MB;
        long TB = 1024 * GB;
        long PB = 1024 * TB;
        long EB = 1024 * PB;
        long ZB = 1024 * EB;
        long YB = 1024 * ZB;

        float printableUse = bytes;
        // "B " carries a trailing space so every unit label is two characters wide.
        String magnitudeUse = "B ";
      
        if (bytes < KB)
        {
            magnitudeUse = "B ";
            printableUse = bytes;
        } 
        else if (bytes < MB)
        {
            magnitudeUse = "KB";
            printableUse = (float)bytes / KB;
        } 
        else if (bytes < GB) 
        {
            magnitudeUse = "MB";
            printableUse = (float)bytes / MB;
        } 
        else if (bytes < TB) 
        {
            magnitudeUse = "GB";
            printableUse = (float)bytes / GB;
        } 
        else if (bytes < PB) 
        {
            magnitudeUse = "TB";
            printableUse = (float)bytes / TB;
        } 
        else if (bytes < EB) 
        {
            magnitudeUse = "PB";
            printableUse = (float)bytes / PB;
        }
        else if (bytes < ZB)
        {
            magnitudeUse = "EB";
            printableUse = bytes / EB;
        }
        else if (bytes < YB)
        {
            magnitudeUse = "ZB";
            printableUse = bytes / ZB;
        }
        else 
        {
            magnitudeUse = "YB";
            printableUse = bytes / YB;
        }

        
        String temp = String.valueOf(printableUse);
        int dotPos = temp.indexOf(".");
        // DecimalFormat uses the default locale, so decimal and grouping separators follow the
        // device settings.
        DecimalFormat df = new DecimalFormat();
        if(dotPos <= 0)
        {
            dotPos = 0;
        }
        // Keeps about three significant digits by subtracting the count of integer digits from 3.
        // Example: 1263 bytes is 1.2333984 KB, dotPos is 1, two fraction digits give "1.23 KB";
        // 512 bytes is "512.0", dotPos 3, no fraction digits, "512 B ". DecimalFormat treats a
        // negative maximum as zero, so four-digit values such as 1020 KB print with no fraction.
        df.setMaximumFractionDigits(3 - dotPos);
        
        return String.format("%s %s", df.format(printableUse), magnitudeUse);
    }
    
    /**
     * Converts Java {@link Date} to {@link String}
     */
    public static String convertDateToString( Date date )
    {
        // Format date as String
        return date.toString();
    }

    /**
     * Fetch string with mime type from given file extension
     * @param ext File extension without "."
     * @return String with fetched mime type
     */
    public static String mimeTypeForExtension( String ext )
    {
        // The result is never null: a null extension, or one known neither to the overrides nor to
        // the platform, yields "". The overrides are checked before MimeTypeMap, so they take
        // precedence over whatever the platform maps these extensions to.
        String MimeType = "";
        
        if( ext != null )
        {
            // Make additional search by selected mime map
            if( ext.equalsIgnoreCase( "m4v" ) ) // Additional video formats
            {
                MimeType = "video/mp4";
            }
            else if( ext.equalsIgnoreCase( "m4p" ) ) // Additional audio formats
            {
                MimeType = "audio/x-m4p";
            }
            else if( ext.equalsIgnoreCase( "m4a" ) ) // Additional audio formats
            {
                MimeType = "audio/mp4";
            }
            else if( ext.equalsIgnoreCase( "mod" ) ) // Additional audio formats
            {
                MimeType = "audio/MOD";
            }
            else if( ext.equalsIgnoreCase( "ogg" ) ) // Additional audio formats
            {
                MimeType = "audio/ogg";
            }
            
            // Reference comparison with "" holds because MimeType still refers to the same
            // interned literal when none of the overrides above matched.
            if( MimeType == "" )
            {
                // Get mime type map
                final MimeTypeMap map = MimeTypeMap.getSingleton();
                
                // MimeTypeMap is queried with a lowercased extension, so "JPG" and "jpg" give the
                // same type.
                MimeType = map.getMimeTypeFromExtension( ext.toLowerCase() );
                
                if( MimeType == null )
                {
                    // bmp and mp3 are only a fallback, used when the platform map has no entry for
                    // them.
                    if( ext.equalsIgnoreCase( "bmp" ) ) // Additional image formats
                    {
                        MimeType = "image/bmp";
                    }
                    else if( ext.equalsIgnoreCase( "mp3" ) ) // Additional MP3 audio formats
                    {
                        MimeType = "audio/x-mpeg";
                    }
                    else
                    {
                        // There is no mime type in scheme for given extension.
                        // Mime type cannot be selected.
                        // Return empty string
                        MimeType = "";
                    }
                }
            }
        }
    
        return MimeType;
    }

   /**
    * Returns true if {@link String} specified defines audio mime type
    */
   public static boolean isMimeTypeAudio( String mimeType )
   {
       // Audio mime type starts with 'audio'
       return mimeType != null && ( mimeType.startsWith( "audio" ) || mimeType.equalsIgnoreCase( "application/ogg" ) );
   }
   
   /**
    * Returns true if {@link String} specified defines video mime type
    */
   public static boolean isMimeTypeVideo( String mimeType )
   {
       return mimeType == null ? false : mimeType.startsWith( "video" );
   }

   /**
    * Returns true if {@link String} specified defines image mime type
    */
   public static boolean isMimeTypeImage( String mimeType )
   {
       return mimeType == null ? false : mimeType.startsWith( "image" );
   }
   
   /**
    * Returns true if {@link String} specified defines text mime type
    */
   public static boolean isMimeTypeText( String mimeType )
   {
       return mimeType == null ? false : mimeType.startsWith( "text" );
   }

   /**
    * Returns true if {@link String} specified defines pdf mime type
    */
   public static boolean isMimeTypePDF( String mimeType )
   {
       // Substring match, so any type containing "pdf" counts, not only application/pdf.
       return mimeType == null ? false : mimeType.contains( "pdf" );
   }

   /**
    * Returns true if {@link String} specified defines PPT mime type
    */
   public static boolean isMimeTypePPT( String mimeType )
   {
       boolean isPPT = false;
       if( mimeType != null )
       {
           // Check for powerpoint mime types. There might be different 
           // powerpoint mime types for different platforms
           isPPT = ( mimeType.contains( "powerpoint" ) ||
                    mimeType.contains( "vnd.openxmlformats-officedocument.presentationml.presentation" ));
       }
       
       return isPPT;
   }

   /**
    * Returns true if {@link String} specified defines MS Word mime type
    */
   public static boolean isMimeTypeMSWord( String mimeType )
   {
       boolean isMSWord = false;
       if( mimeType != null )
       {
           // Check for MS word mime types. There might be different 
           // MS word mime types for different platforms
           isMSWord = ( mimeType.contains( "msword" ) ||
                    mimeType.contains( "vnd.openxmlformats-officedocument.wordprocessingml.document" ));
       }
       
       return isMSWord;
   }

   /**
    * Returns true if {@link String} specified defines MS Excel mime type
    */
   public static boolean isMimeTypeExcel( String mimeType )
   {
       boolean isExcel = false;
       if( mimeType != null )
       {
           // Check for excel mime types. There might be different 
           // excel mime types for different platforms
           isExcel = ( mimeType.contains( "excel" ) ||
                    mimeType.contains( "vnd.openxmlformats-officedocument.spreadsheetml.sheet" ));
       }
       
       return isExcel;
   }

   /**
    * Returns true if {@link String} specified defines application mime type
    */
   public static boolean isMimeTypeApplication( String mimeType )
   {
       boolean result = false;
       if( mimeType != null )
       {
           String mimeList[] = {"application/octet-stream", "application/x-msdownload",
                   "application/exe", "application/x-exe", "application/dos-exe",
                   "vms/exe", "application/x-winexe", "application/msdos-windows",
                   "application/x-msdos-program"};
           
           for( String item : mimeList )
           {
               // Substring match, so parameters after the type, as in "application/octet-stream;
               // name=x", still match.
               if( mimeType.contains( item ) )
               {
                   result = true;
                   break;
               }
           }
       }
       
       return result;
   }
   
   public static int defaultIconForFileAtPath( String path )
   {
       // A path with no dot passes its whole name to mimeTypeForExtension, which then usually
       // yields "" and so the generic file icon.
       return defaultIconForMimeType( mimeTypeForExtension(getExtension(path)), false );
   }
   
   public static int defaultIconForFileAtPath( String path, boolean useBigIcon )
   {
       return defaultIconForMimeType( mimeTypeForExtension(getExtension(path)), useBigIcon );
   }
   
   public static int defaultIconForMimeType( String mimeType )
   {
       return defaultIconForMimeType( mimeType, false );
   }
   
   /**
    * The checks overlap on substring tests and the first match wins, so order decides the icon: a
    * type starting with "text" that contains "pdf" gets the PDF icon. An empty string matches none
    * of them and gets the generic icon, as null does.
    */
   public static int defaultIconForMimeType( String mimeType, boolean useBigIcon )
   {
       int resID;
       
       // Let set default preview for unsupported file formats
       if( mimeType == null )
       {
           resID = useBigIcon ? R.drawable.file_preview_lrg : R.drawable.file_preview;
       }
       else 
       {
           // Check for mime types and set appropriate preview
           if( Utils.isMimeTypeAudio( mimeType ) == true )
           {
               resID = useBigIcon ? R.drawable.music_preview_lrg : R.drawable.music_preview;
           }
           else if( Utils.isMimeTypeVideo( mimeType ) == true )
           {
               resID = useBigIcon ? R.drawable.video_preview_lrg : R.drawable.video_preview;
           }
           else if( Utils.isMimeTypeImage( mimeType ) == true )
           {
               resID = useBigIcon ? R.drawable.image_preview_lrg : R.drawable.image_preview;
           }
           else if( Utils.isMimeTypeMSWord( mimeType ) == true )
           {
               resID = useBigIcon ? R.drawable.doc_preview_lrg : R.drawable.doc_preview;
           }
           else if( Utils.isMimeTypeExcel( mimeType ) == true )
           {
               resID = useBigIcon ? R.drawable.xls_preview_lrg : R.drawable.xls_preview;
           }
           else if( Utils.isMimeTypePPT( mimeType ) == true )
           {
               resID = useBigIcon ? R.drawable.ppt_preview_lrg : R.drawable.ppt_preview;
           }
           else if( Utils.isMimeTypePDF( mimeType ) == true )
           {
               resID = useBigIcon ? R.drawable.pdf_preview_lrg : R.drawable.pdf_preview;
           }
           else if( Utils.isMimeTypeText( mimeType ) == true )
           {
               resID = useBigIcon ? R.drawable.txt_preview_lrg : R.drawable.txt_preview;
           }
           else if( Utils.isMimeTypeApplication( mimeType ) == true )
           {
               resID = useBigIcon ? R.drawable.exe_preview_lrg : R.drawable.exe_preview;
           }
           // Set default preview for unsupported file formats
           else
           {
               resID = useBigIcon ? R.drawable.file_preview_lrg : R.drawable.file_preview;
           }
       }
       
       return resID;
   }
   
   /**
    * Checks if application can perform more than one task simultaneous.
    * @return <code>true</code> if application can perform more than one task simultaneous and 
    * <code>false</code> otherwise
    */
   public static boolean isMultitaskingSupported()
   {
       return true;
   }

   /**
    * Performs given invocation operation in this thread.
    * @param anInvocation operation to perform
    * @throws Throwable if any exception occurs during invocation operation performance.
    */
   public static void performInvocation( Invocation anInvocation ) throws Throwable
   {
       anInvocation.invoke();
   }
   
   /**
    * Performs given invocation. Currently runs it in the calling thread.
    * @param anInvocation invocation to perform
    * @throws Throwable if any exception occurs during invocation operation performance.
    */
   public static void performInvocationInBackground( Invocation anInvocation ) throws Throwable
   {
       // Exceptions from invoke propagate straight to the caller, since nothing is queued.
       anInvocation.invoke();
   }
   
   /**
    * Performs given invocation. Currently runs it in the calling thread.
    * @param anInvocation invocation to perform
    * @throws Throwable if any exception occurs during invocation operation performance.
    */
   public static void performInvocationUsingOperationQueue( Invocation anInvocation ) throws Throwable
   {
       anInvocation.invoke();
   }
   
   /**
    * Checks if file type with given extension is supported by Android player.
    * @param extension the extension of the file type to check
    * @return <code>true</code> if given file type is supported by Android player and <code>false</code> otherwise  
    */
   public static boolean isAudioSupported( String extension )
   {
       return true;
   }

   /**
    * Checks if video type with given extension is supported by Android player.
    * @param extension the extension of the file type to check
    * @return <code>true</code> if given file type is supported by Android player and <code>false</code> otherwise  
    */
   public static boolean isVideoSupported( String extension )
   {
       return true;
   }
   
   /**
    * Checks whether given path represents a system directory. 
    * @param path the path to check
    * @return <code>true</code> if the path does point to the system directory, <code>false</code> otherwise 
    */
   public static boolean isSystemItem( String path )
   {
       // Case-sensitive prefix match, so any path below these directories, or any name merely
       // beginning with one of them, counts. Both rooted and bare forms are listed. A null path
       // throws.
       HashSet<String> systemDirectoryNames = new HashSet<String>( 6 );
       systemDirectoryNames.add( "/*Incoming" );
       systemDirectoryNames.add( "/*Old Vesions" );
       systemDirectoryNames.add( "/*My Backup" );
       systemDirectoryNames.add( "*Incoming" );
       systemDirectoryNames.add( "*Old Versions" );
       systemDirectoryNames.add( "*My Backup" );
       
       boolean find = false;
       
       Iterator<String> iter = systemDirectoryNames.iterator();
       
       while( iter.hasNext() )
       {
           String systemDirectoryName = iter.next();
           if( path.startsWith( systemDirectoryName ) )
           {
               find = true;
               break;
           }
       }

       return find;
   }
   
   /**
    * Creates UUID string.
    * @return UUID string
    */
   public static String createUUIDString()
   {
       return UUID.randomUUID().toString();
   }
   
   /**
    * Looks whether the specified string is valid name string it means it contains 
    * no illegal chars
    * @param nameString string to validate
    * @return <code>true</code> if the string is not blank and does not contain any illegal characters;
    * unless the SOAP major version is 2 or the minor version is 7 it also must not contain
    * "$", "&" or "\u00A6" and must not start with a space. <code>false</code> otherwise
    */
   public static boolean isValidNameString( String nameString )
   {
       // getSoapVersion must return at least two elements; both the major and minor version are
       // read.
       final int[] version = DigiAccess.getDefaultDigiAccess().getSoapVersion();
       
       return !nameString.contains( "/" ) && !nameString.contains( "\\" ) &&
              !nameString.contains( ":" ) && !nameString.contains( "*" ) &&
              !nameString.contains( "?" ) && !nameString.contains( "\"" ) &&
              !nameString.contains( "<" ) && !nameString.contains( ">" ) &&
              !nameString.contains( "|" ) && (version[ 0 ] == 2 || version[ 1 ] == 7 || (
              !nameString.contains( "$" ) && !nameString.contains( "&" ) && 
              !nameString.contains( "\u00A6" )) && !nameString.startsWith( " " )) && 
              nameString.trim().length() != 0;
   }

   /**
    * Generates random password string with given length.
    * @param length length of the password string
    * @return password string contains alphanumeric characters of the specified length
    */
   public static String createPasswordStringWithLength( long length )
   {
       // A random UUID without dashes has 32 lowercase hex characters, so the result uses only 0-9
       // and a-f, and any length above 32 returns all 32. A negative length makes substring throw.
       String password = UUID.randomUUID().toString().replace( "-", "" );
       
       if( length <= password.length() )
       {
           password = password.substring( 0, (int)length );
       }
       
       return password;
   }
   
   /**
    * Escapes backslashes in the string.
    * @param str the string to process
    * @return string with escaped backslashes
    */
   public static String escapePredicateWildcardChars( String str )
   {
       // String.replace is literal, not regex: each backslash becomes two, so "a\b" gives "a\\b".
       String escapedString = str.replace( "\\", "\\\\" );
       
       return escapedString;
   }
   
   /**
    * Looks for extension in str.
    * @param str path or file name
    * @return part of str after the last "." (the whole str if there is no ".")
    */
   public static String getExtension( String str )
   {
       // With no dot the whole string is returned, so "README" yields "README"; a dot in a
       // directory also counts: "a.b/c" gives "b/c".
       return str.substring( str.lastIndexOf( '.' ) + 1 );
   }

   /**
    * Deletes a last path component (i.e. the portion of the receiver’s path after and including 
    * the final path separator) from str.
    * @param str path string.
    * @return new path string.
    */
   public static String stringByDeletingLastPathComponent( String str )
   {
       // A name without "/" leaves "", and a component under the root leaves "/".
       int index = str.lastIndexOf( "/" );
       return ( index == -1 ) ? "" : ( index == 0 ) ? "/" : str.substring( 0, index );
   }

   /**
    * Retrieves parent path for str.
    * @param str path string.
    * @return path string.
    */
   public static String getParentPath( String str )
   {
       // A path with no slash, or whose only slash is the leading one, has parent "/": "/a" and
       // "a" give "/", "/a/b" gives "/a", "/a/" gives "/a".
       int index = str.lastIndexOf( "/" );
       return ( index == -1 || index == 0 ) ? "/" : str.substring( 0, str.lastIndexOf( "/" ) );
   }

   
   public static File getDownloadPathForMimeType( String mimeType )
   {
       final String state = Environment.getExternalStorageState();
       File path = null;
       
       // When external storage is unmounted or read-only, the app's cache directory is used
       // instead of a media folder. No directory is created here; callers must create it before
       // writing.
       if( state.equals( Environment.MEDIA_UNMOUNTED ) || state.equals( Environment.MEDIA_MOUNTED_READ_ONLY ) )
       {
           path = TeleiphoneMobileActivity.getgAppContext().getCacheDir();
       }
       else
       {
           File fparent = android.os.Environment.getExternalStorageDirectory () ;

           final String parent = fparent.getPath();
           
           Log.d( "Utils", "DOWNLOADING parent path = " + parent );
           
           // Checked in image, video, audio order; audio also covers application/ogg.
           if( isMimeTypeImage( mimeType ) )
           {
               //For photos
               path = new File( parent, "Pictures" );
           }
           else if( isMimeTypeVideo( mimeType ) )
           {
               //For video
               path = new File( parent, "Movies" );
           }
           else if( isMimeTypeAudio( mimeType ) )
           {
               //For audio
               path = new File( parent, "Music" );
           }
           else
           {
               //For other files
               path = new File( parent, "Download" );
           }
       }
       return path;
   }

   // Copies the input stream to the output stream, ignoring any errors
   public static void CopyStream( InputStream is, OutputStream os ) 
   { 
       // Neither stream is closed or flushed; the caller owns both. A failure ends the copy
       // silently, so a partial copy cannot be told from a complete one.
       try
       {
           final int buffer_size = 1024;
           byte[] bytes=new byte[buffer_size];
           for(;;)
           { 
               int count = is.read( bytes, 0, buffer_size );
               
               if( count == -1 )
               {
                   break;
               }
               os.write( bytes, 0, count );
           } 
       }
       catch( Exception ex ){}
   } 
   
   public static String getStringFromArray( ArrayList<String> arr )
   {
       // Elements are joined with no separator: ["a", "b"] gives "ab"; an empty list gives "".
       StringBuilder result = new StringBuilder("");
       Iterator<String> iter = arr.iterator();

       while( iter.hasNext() )
       {
           String element = iter.next();
           result.append( element );
       }

       return result.toString();
   }
   
   // Return bytes
   public static long getFreeMemorySize()
   {
       StatFs stats = new StatFs( TeleiphoneMobileActivity.getCacheLocation().getPath() );
       // The cast to long comes before the multiplication so the product cannot overflow int:
       // 4096-byte blocks times 1,000,000 available blocks is 4,096,000,000, above
       // Integer.MAX_VALUE. Available blocks can be fewer than free blocks.
       long freeSpace = (long) stats.getBlockSize() * stats.getAvailableBlocks();
       return freeSpace;
   }
   
   
   public static void showRenameDialog( final Context context, final View parent, final HashMap<String, Object> item )
   {
      // item must hold String values under "CIName" and "CIPath"; a missing name makes
      // deletePathExtension fail on null.
      String name = (String)item.get( "CIName" );
      
      AlertDialog.Builder alert = new AlertDialog.Builder( context );
      
      alert.setTitle( R.string.RenameElement );
      alert.setMessage( R.string.RenameElementText );
      
      // Set an EditText view to get user input 
      final EditText input = new EditText( context );
      // The extension is stripped from the editable text; renameItemWithNewName appends the
      // original extension from CIPath again, so only the base name can be changed.
      final String text = Utils.deletePathExtension( name );
      input.setSingleLine( true );
      input.setImeOptions( EditorInfo.IME_ACTION_DONE );
      input.setText( text );
      input.setSelection( text.length() );
      alert.setView( input );
      
      // Filter text
      int maxLength = 250;
      InputFilter[] FilterArray = new InputFilter[ 1 ];
      // The 250-character limit covers the typed base name; the extension added later is not
      // counted.
      FilterArray[ 0 ] = new InputFilter.LengthFilter( maxLength );
      input.setFilters( FilterArray );
      
      alert.setPositiveButton( R.string.Ok, new DialogInterface.OnClickListener(){
         public void onClick( DialogInterface dialog, int whichButton )
         {
             String newName = input.getText().toString();
             Utils.renameItemWithNewName(context, parent, item, newName );
         }
      });
      
      alert.setNegativeButton( R.string.Cancel, new DialogInterface.OnClickListener(){
         public void onClick( DialogInterface dialog, int whichButton )
         {
            dialog.cancel();
         }
      });
      
      // Create dialog
      final AlertDialog dialog = alert.create();
      
      // Disable OK button while the name is empty
      input.addTextChangedListener( new TextWatcher()
      {
          public void onTextChanged( CharSequence s, int start, int before, int count )
          {
          }

          public void beforeTextChanged( CharSequence s, int start, int count, int after )
          {
          }

          public void afterTextChanged( Editable s )
          {
              // The positive button exists only after dialog.show(). The watcher is added after
              // setText, so the initial text never reaches it; it runs only on edits made in the
              // open dialog.
              dialog.getButton( AlertDialog.BUTTON_POSITIVE ).setEnabled( s.length() > 0 );
          }
      });
      
      // If the user presses Done button on keyboard, let close dialog and send request
      input.setOnEditorActionListener( new TextView.OnEditorActionListener()
      {
          public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
          {
              boolean handled = false;
              // IME actions arrive with a null event and a hardware Enter with a KeyEvent; Done,
              // Next and Enter all submit the name as the OK button does.
              if( ( event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ) ||  actionId == EditorInfo.IME_ACTION_DONE 
                      || actionId == EditorInfo.IME_ACTION_NEXT)
              {
                      String newName = input.getText().toString();
                      Utils.renameItemWithNewName(context, parent, item, newName );
                      // The input dialog closes whether or not the rename succeeded; the failure
                      // paths in renameItemWithNewName open a fresh dialog themselves.
                      dialog.cancel();
              }
              
              return handled;

          }
      });
      
      dialog.show();
   }
   
   private static boolean renameItemWithNewName( final Context context, final View parent, final HashMap<String, Object> item, String newName )
   {
     boolean result = false;
     
     // Empty input is rejected before any validation; pressing OK opens the rename dialog again.
     if( newName.length() == 0 )
     {
        // Create alert
        AlertDialog.Builder alert = new AlertDialog.Builder( context );
        // Generate alert header
        alert.setTitle( R.string.EmptyNameTitle );
        // Generate alert text
        alert.setMessage( R.string.EmptyNameText );
        alert.setPositiveButton( R.string.Ok, new DialogInterface.OnClickListener(){
           public void onClick( DialogInterface dialog, int whichButton )
           {
               // Reopens the rename dialog from the item's stored name; the text the user typed is
               // not carried over.
               Utils.showRenameDialog( context, parent, item );
           }
        });
        // Generate alert
        alert.create().show();
     }
     else if( isValidNameString( newName ) == false )
     {
         AlertDialog.Builder alert = new AlertDialog.Builder( context );
         
         final int[] version = DigiAccess.getDefaultDigiAccess().getSoapVersion();
         
         if( version[0] == 2 && version[1] == 7 )
         {
             alert.setMessage( R.string.invalidCharsInFiles2_7 );
         }
         else
         {
             alert.setMessage( R.string.invalidCharsInFiles );
         }
         
         alert.setPositiveButton( R.string.Ok, new DialogInterface.OnClickListener(){
             public void onClick( DialogInterface dialog, int whichButton )
             {
                 Utils.showRenameDialog( context, parent, item );
             }
          });
          // Generate alert
          alert.create().show();
     }
     else
     {
        // Get path
        String fullTarget = (String)item.get( "CIPath" );
       
        // Get destination path
        String destination = Utils.getParentPath( fullTarget );
       
        // Get old name
        String old = (String)item.get( "CIName" );

       // ------------------------------------------------------
       // Save extension string
       String extensionString = pathExtension(fullTarget);
       
       // Trim new name
       String txtResult = newName.trim();
          
       // The extension comes from the current full path, so the renamed item keeps its original
       // extension; the space collapse below then applies to the whole assembled name.
       if(extensionString!=null && extensionString.length()!=0)
           txtResult = txtResult + "." + Utils.pathExtension( fullTarget );
       
       // Collapse multiple spaces into one
       txtResult = txtResult.replaceAll (" {2,}"," ");
       
        // Check whether the name has changed
        if( txtResult.equals(old) )
        {
            // Item not changed
            result = true;
        }
        else if( isValidNameString( txtResult ) )
        {
         // ------------------------------------------------------          
         // Get path
         String fullPath = Utils.stringByAppendingPathComponent( destination, txtResult );
         String itemNameHash = "" + fullPath.hashCode();

         // Check whether an item with the new path already exists
         final ArrayList<Object> itemsList = RequestManager.defaultManager().contentsOfDirectory( destination );
         for( Object currentObject : itemsList )
         {
             HashMap<String, Object> itemInfo = (HashMap<String, Object>)currentObject;
             
             String itemPath = (String)itemInfo.get( "CIPath" );
             
             if( itemPath == null )
             {
                 // Listing entries without a CIPath get one built from their other fields, so
                 // every entry is compared by full path.
                 itemPath = DBManager.getDefaultDBManager().createPathStringFor( itemInfo );
             }
             
             String curHash = "" + itemPath.hashCode();
             if( curHash.compareToIgnoreCase( itemNameHash ) == 0 )
             {
                 AlertDialog.Builder alert = new AlertDialog.Builder( context );
                 alert.setTitle( R.string.RenameFaildTitle );
                 alert.setMessage( R.string.NameAlreadyExistFile );
                 alert.setPositiveButton( R.string.Ok, new DialogInterface.OnClickListener()
                 {
                     public void onClick( DialogInterface dialog, int whichButton )
                     {
                         Utils.showRenameDialog( context, parent, item );
                     }
                 });
                 // Generate alert
                 alert.create().show();
                 
                 // An existing item at the new path stops the rename here, before any move request
                 // is sent.
                 return false;
             }
         }
           
        try
        {
         // Get full path
         fullPath = Utils.stringByAppendingPathComponent( destination, txtResult );
         
         // A negative result means the move failed; zero or positive is taken as success.
         int resultError = RequestManager.defaultManager().moveListing( fullTarget, fullPath );
         
         if( resultError < 0 )
         {
             // Show the rename error dialog
             TeleiphoneMobileActivity activity = (TeleiphoneMobileActivity)context;
             // context must be a TeleiphoneMobileActivity; a failing cast is caught below and
             // reported as false.
             activity.showDialog( TeleiphoneMobileActivity.RENAME_ERROR_DIALOG );
             result = false;
         }
         else
         {
             HashMap<String, String> notificationData = new HashMap<String, String>();
             notificationData.put( "oldPath", fullTarget );
             notificationData.put( "newPath", fullPath );
             // Listeners receive both old and new path so entries still holding the old path can
             // be updated.
             NotificationCenter.postNotification( "ItemRenamedInContextMenu", notificationData );
             
             HashMap<String, String> notificationDataNew = new HashMap<String, String>();
             notificationDataNew.put( "CIPath", destination );
             NotificationCenter.postNotification( "CIDirectoryContentsUpdateFinishedNotification", notificationDataNew );
             NotificationCenter.postNotification( "CIAlbumsContentsUpdateFinishedNotification", (Object) null );
             
             // Change title of new item in browser view
             ((DetailedController)parent).finishRenamingCurrentItem( fullPath );
             
             result = true;
         }
       }
       catch ( Exception e )
       {
         e.printStackTrace();
         result = false;
       }
      }
        else
        {
            // Reached when the assembled name, which now includes the extension and has trimmed,
            // collapsed spaces, fails validation although the typed name passed.
            AlertDialog.Builder alert = new AlertDialog.Builder( context );
            
            final int[] version = DigiAccess.getDefaultDigiAccess().getSoapVersion();
            
            if( version[0] == 2 && version[1] == 7 )
            {
                alert.setMessage( R.string.invalidCharsInFiles2_7 );
            }
            else
            {
                alert.setMessage( R.string.invalidCharsInFiles );
            }
            
            alert.setPositiveButton( R.string.Ok, new DialogInterface.OnClickListener(){
                public void onClick( DialogInterface dialog, int whichButton )
                {
                    Utils.showRenameDialog( context, parent, item );
                }
             });
             // Generate alert
             alert.create().show();
        }
     }
     
     return result;
   }
}
