/*
 * Holds one HTTP request or response, either built in code and turned into bytes by
 * serializedMessage, or parsed from a stream. createFromInputStreamWithBaseURL reads chunks and
 * passes them to appendBytes, which buffers bytes until the blank line that ends the header, then
 * parses the start line and header fields and sends the remaining bytes to the body. Header names
 * are stored lowercased in one table, with their spelling kept in a second, so lookup ignores case
 * while output keeps the spelling. A response code of -1 marks the message as a request; any set
 * code makes it a response.
 */
package com.alnovel.leapdrive.earthlink;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

public class HTTPMessage {
    // HTTP method constants.
    public static final String HTTP_METHOD_M_SEARCH = "M-SEARCH";
	public static final String HTTP_METHOD_GET = "GET";
	public static final String HTTP_METHOD_POST = "POST";
	public static final String HTTP_METHOD_HEAD = "HEAD";
	public static final String HTTP_METHOD_NOTIFY = "NOTIFY";
	public static final String HTTP_METHOD_PUT = "PUT";
	
	// HTTP protocol version constants.
	public static final String HTTP_VERSION_1_0 = "HTTP/1.0";
    public static final String HTTP_VERSION_1_1 = "HTTP/1.1";

	public static final String TAG = "HTTPMessage";

    /**
     * Set only for requests, by the request constructor or by parsing a request line.
     */
    protected String                     mRequestMethod                   = null;
    protected URL                        mRequestURL                      = null;
    /**
     * Used only when parsing a request whose target starts with / or *, to build an absolute URL;
     * setBaseURL gives it an explicit port.
     */
    protected URL                        mBaseURL                         = null;
    protected String                     mHTTPVersion                     = null;
    /**
     * Stays -1 until a status code is set or parsed; isRequest treats -1 as a request, so this
     * field alone decides the message kind.
     */
    protected int                        mResponseCode                    = -1;
    protected String                     mResponseCodeDescription         = null;
    /**
     * Lowercased header name to value; a repeated name keeps only its last value.
     */
    protected Hashtable<String, String>  mHeaders                         = new Hashtable<String, String>();
    /**
     * Lowercased header name to the spelling last set or parsed, used when writing headers back
     * out.
     */
    protected Hashtable<String, String>  mHeaderKey                       = new Hashtable<String, String>();
    protected ByteArrayOutputStream      mBody                            = new ByteArrayOutputStream();

    /**
     * Collects incoming bytes until the header terminator is seen; created on the first
     * appendBytes call.
     */
    private ByteArrayOutputStream        mRawHeader                       = null;

    /**
     * Turns true once, when the header is parsed; later appendBytes calls go straight to the body.
     */
    private boolean                      mHeaderDone                      = false;

    public HTTPMessage() {
    
    }

    /**
     * Leaves mResponseCode at -1, so the message is a request.
     */
    public HTTPMessage(final String method, final URL url, final String httpVersion) {
        mRequestMethod = method;
        mRequestURL = url;
        mHTTPVersion = httpVersion;
    }

    /**
     * A null description falls back to the standard reason phrase: code 404 gives Not Found, and
     * an unlisted code gives an empty string.
     */
    public HTTPMessage(final int code, final String description, final String httpVersion) {
        mHTTPVersion = httpVersion;
        mResponseCode = code;
        
        if (description != null) {
            mResponseCodeDescription = description;
        } else {
            mResponseCodeDescription = getDefaultDescriptionForStateCode(code);
        }
    }

    public void setBaseURL(final URL baseURL) {
        if (null == baseURL || baseURL.getPort() != -1) {
            mBaseURL = baseURL;
        } else {
            try {
                mBaseURL = new URL(baseURL.getProtocol(), baseURL.getHost(), baseURL.getDefaultPort(), baseURL.getFile());
            } catch (MalformedURLException murle) {
            	Log.e(TAG, "Failed to create base url.", murle);
            }
        }
    }

    /**
     * Feeds raw bytes, in arrival order, into the message; bytes before the header terminator are
     * buffered, and the header is parsed in the same call that completes it. Parse failures come
     * out as exceptions; otherwise it returns true.
     */
    public boolean appendBytes(final byte[] bytes, final int length) throws Exception {
        if (!mHeaderDone) {
            if (null == mRawHeader) {
                mRawHeader = new ByteArrayOutputStream();
            }

            // The terminator is searched in the buffered bytes joined with the new chunk; US-ASCII
            // decoding gives one char per byte, so the char index found is also a byte index.
            String newText = new String(bytes, 0, length, "US-ASCII");
            int index = (mRawHeader.toString("US-ASCII") + newText).indexOf("\r\n\r\n");
            if (-1 == index) {
                mRawHeader.write(bytes, 0, length);
                return true;
            } else {
                mHeaderDone = true;

            	// Turns the combined index into an offset within this chunk. Example: 10 bytes
            	// buffered, a 30-byte chunk, terminator at 25: offset 15, bytes 0 to 18 go to the
            	// header, and the 11 bytes from 19 on start the body.
            	index -= mRawHeader.size();
                mRawHeader.write(bytes, 0, index + 4);
                index += 4;
                if (index < length) {
                	mBody.write(bytes, index, length - index);
                }
            }

            // The header text ends with the blank line, so every field line below ends in CRLF and
            // the loop stops when only the final CRLF is left.
            String header = mRawHeader.toString("UTF-8");
            
            String firstLine = "";
            String finalLine = header;
            
            // Extract the first line from the result string
            int firstIndex = header.indexOf(" ");
            String token = header.substring(0, firstIndex);
            
            firstLine = header.substring(firstIndex+1, header.length());
            
            // A first token with a slash, such as HTTP/1.1, means a status line of version, code
            // and reason; otherwise it is a request line of method, target and version.
            if (token.indexOf("/") != -1) {
                mHTTPVersion = token;
                
                firstIndex = firstLine.indexOf(" ");
                String stateCode = firstLine.substring(0, firstIndex);
                
                firstLine = firstLine.substring(firstIndex+1, firstLine.length());
                // A non-numeric code throws NumberFormatException to the caller.
                mResponseCode = Integer.parseInt(stateCode);
                
                firstIndex = firstLine.indexOf("\r\n");
                mResponseCodeDescription = firstLine.substring(0, firstIndex);
                
                finalLine = firstLine.substring(firstIndex+2, firstLine.length());
            } else {
                mRequestMethod = token;
                
                firstIndex = firstLine.indexOf(" ");
                String url = firstLine.substring(0, firstIndex);
                
                // Relative targets such as /index.html or * are joined to the base URL's protocol,
                // host and port; any other target must be an absolute URL, or the URL constructor
                // throws.
                if (null != mBaseURL && (url.startsWith("/") || url.startsWith("*"))) { 
                    mRequestURL = new URL(mBaseURL.getProtocol(), mBaseURL.getHost(), mBaseURL.getPort(), url);
                } else {
                    mRequestURL = new URL(url);
                }
                
                firstLine = firstLine.substring(firstIndex+1, firstLine.length());
                
                firstIndex = firstLine.indexOf("\r\n");
                mHTTPVersion = firstLine.substring(0, firstIndex);
                
                finalLine = firstLine.substring(firstIndex + 2, firstLine.length());
            }
            
            // Extract remaining values.
            String key;

            // Each pass cuts off one Name: value line; the value is the text after the first
            // colon, trimmed. Example: Content-Length: 42 stores content-length to 42 and keeps
            // Content-Length as the spelling.
            while (finalLine.equalsIgnoreCase("\r\n") == false) {
                int keyIndex = finalLine.indexOf(":");
                key = finalLine.substring(0, keyIndex);
                
                int valueIndex = finalLine.indexOf("\r\n");
                String value = finalLine.substring(keyIndex+1, valueIndex).trim();
                
                finalLine = finalLine.substring(valueIndex + 2, finalLine.length());
                
                mHeaders.put(key.toLowerCase(), value);
                mHeaderKey.put(key.toLowerCase(), key);
            } 
        } else {
            mBody.write(bytes, 0, length);
        }

        return true;
    }

    /**
     * Replaces any existing body; no header is changed, so Content-Length must be set separately.
     */
    public void setBody(final byte[] bytes) {
        mBody.reset();
        mBody.write(bytes, 0, bytes.length);
    }
    
    /**
     * Replaces a previous value for the same name in any case, and the given spelling is what
     * serializedMessage writes.
     */
    public void setHeader(final String key, final String value) {
        mHeaders.put(key.toLowerCase(), value);
        mHeaderKey.put(key.toLowerCase(), key);
    }

    /**
     * Writes the start line, each header as Name: value with CRLF, a blank line, then the body;
     * header order follows the Hashtable's enumeration, not insertion order. No header is added
     * here.
     */
    public ByteArrayOutputStream serializedMessage() throws Exception {
        ByteArrayOutputStream retVal = new ByteArrayOutputStream();

        StringBuilder header;

        if (isRequest()) {
            // Only the path and query of the request URL are written, not the protocol or host.
            header = new StringBuilder(mRequestMethod + " " + mRequestURL.getFile() + " " + mHTTPVersion + "\r\n");
        } else {
        	if (mResponseCodeDescription == null) {
        		mResponseCodeDescription = getDefaultDescriptionForStateCode(mResponseCode);
        	}
        	
            header = new StringBuilder(mHTTPVersion + " " + mResponseCode + " " + mResponseCodeDescription + "\r\n");
        }

        Enumeration<String> e = mHeaders.keys();
        while (e.hasMoreElements()) {
        	String key = e.nextElement();
        	String field = mHeaderKey.get(key);
            String value = mHeaders.get(key);
            header.append(field + ": " + value + "\r\n");
        }
        
        header.append("\r\n");

        // The header text is encoded as UTF-8; the body bytes are copied as stored.
        byte[] headerBytes = header.toString().getBytes("UTF-8");
        retVal.write(headerBytes, 0, headerBytes.length);

        retVal.write(mBody.toByteArray(), 0, mBody.size());

        return retVal;
    }

    /**
     * Compares two messages field by field and prints the first mismatch to standard output; a
     * request never equals a response. Bodies are compared as text in the platform default
     * charset, and headers by lowercased name and value, so different spellings of a name still
     * match.
     */
    public boolean isEqual(final HTTPMessage m) {
        if (this.isRequest() && m.isRequest()) {
            if (this.getRequestMethod().equals(m.getRequestMethod())) {
                if (this.getRequestURL().equals(m.getRequestURL())) {
                    if (this.getVersion().equals(m.getVersion())) {
                        if (this.getAllHeaderFields().equals(m.getAllHeaderFields())) {
                            if (this.getBody().toString().equals(m.getBody().toString())) {
                                return true;
                            } else {
                                System.out.println("body does not match");
                            }
                        } else {
                            System.out.println("Headers do not match");
                        }
                    } else {
                        System.out.println("Version does not match");
                    }
                } else {
                    System.out.println("URL does not match");
                }
            } else {
                System.out.println("Method does not match");
            }
        } else if (!this.isRequest() && !m.isRequest()) {
            if (this.getResponseStatusLine().equals(m.getResponseStatusLine())) {
                if (this.getAllHeaderFields().equals(m.getAllHeaderFields())) {
                    if (this.getBody().toString().equals(m.getBody().toString())) {
                        return true;
                    } else {
                        System.out.println("body does not match");
                    }
                } else {
                    System.out.println("Headers do not match");
                }
            } else {
                System.out.println("Status line does not match");
            }
        }
        System.out.println("Returning False");

        return false;
    }

    /**
     * True exactly when no status code has been set or parsed.
     */
    public boolean isRequest() {
        return mResponseCode == -1 ? true : false;
    }

    public boolean isHeaderComplete() {
        return mHeaderDone;
    }

    public String getRequestMethod() {
        return mRequestMethod;
    }

    public URL getRequestURL() {
        return mRequestURL;
    }

    public String getVersion() {
        return mHTTPVersion;
    }

    public int getResponseStatusCode() {
        return mResponseCode;
    }

    /**
     * Same lazy fallback as serializedMessage, so a missing reason phrase is filled in and kept.
     */
    public String getResponseStatusLine() {
    	if (mResponseCodeDescription == null) {
    		mResponseCodeDescription = getDefaultDescriptionForStateCode(mResponseCode);
    	}
        return mHTTPVersion + " " + mResponseCode + " " + mResponseCodeDescription;
    }

    /**
     * Returns the live table, so changes made through it change this message.
     */
    public Hashtable<String, String> getAllHeaderFields() {
        return mHeaders;
    }

    public ByteArrayOutputStream getBody() {
        return mBody;
    }

    /**
     * The key is lowercased to match how names are stored, so lookup ignores case.
     */
    public String getHeaderFieldValue(final String key) {
    	return mHeaders.get(key.toLowerCase());
    }
    
    /**
     * Same table as getAllHeaderFields, typed as a Map for the listener calls.
     */
    public Map<String, String> getHeader() {
    	return mHeaders;
    }
    
    /**
     * A serialization error is printed, not thrown.
     */
    public void print() {
        try {
        	Log.d(TAG, serializedMessage().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static HTTPMessage createFromInputStreamWithBaseURL(final InputStream inputStream, final URL baseUrl) throws Exception {
    	return createFromInputStreamWithBaseURL(inputStream, baseUrl, null);
    }
    
    /**
     * Reads the stream in 20000-byte chunks until end of stream, until the body reaches
     * Content-Length, or until the listener asks to stop. With no Content-Length the read ends
     * right after the header, keeping only body bytes that came with it. Example: Content-Length
     * 5000 with 1200 body bytes in the header chunk keeps reading; a next read of 3800 bytes
     * brings the body to 5000 and ends the loop.
     */
    public static HTTPMessage createFromInputStreamWithBaseURL(final InputStream inputStream, final URL baseUrl, final IHTTPMessageDataReceivedListener listener) throws Exception {
        final HTTPMessage message = new HTTPMessage();

        message.setBaseURL(baseUrl);
        int readCount     = 0;
        int contentLength = 0;
        byte[] readBuffer = new byte[20000];

        while (readCount != -1) {
            readCount = inputStream.read(readBuffer);

            if (readCount >= 0) {
                if (!message.isHeaderComplete()) {
                    message.appendBytes(readBuffer, readCount);
                    if (message.isHeaderComplete()) {
                        final String stringValue = message.getHeaderFieldValue("Content-Length");

                        // The listener gets the body bytes that arrived with the header, and is
                        // skipped if it already wants to stop.
                        if (listener != null && !listener.shouldTerminate()) {
                            listener.headerComplete(message.getBody().toByteArray(), message.getHeader());
                        }
                        
                        if (stringValue != null) {
                            // A non-numeric value throws here.
                            contentLength = Integer.parseInt(stringValue);
                            // The whole body may have come with the header.
                            if (message.getBody().size() >= contentLength) {
                                readCount = -1;
                            }
                        } else {
                            readCount = -1;
                        }
                    }
                } else {
                    message.appendBytes(readBuffer, readCount);

                    if (listener != null && !listener.shouldTerminate()) {
                        // Copies exactly the bytes read, so the listener gets only this chunk and
                        // not leftover buffer contents.
                        byte[] realBuffer = new byte[readCount];
                        
                        System.arraycopy(readBuffer, 0, realBuffer, 0, readCount);
                        
                        listener.dataReceived(realBuffer, message.getHeader());
                    }

                    if (message.getBody().size() >= contentLength) {
                        // The whole body has been received.
                        readCount = -1;
                    }
                }

                // Checked after every chunk, so a stop request ends reading even mid-body; the
                // partly filled message is still returned.
                if (listener != null && listener.shouldTerminate()) {
                    Log.d(TAG, "INFO Process of creating server response was terminated.");
                    
                    readCount = -1;
                }
            }
        }

        return message;
    }

    /**
     * Returns the standard reason phrase for a status code, or an empty string for any code not
     * listed, such as 418.
     */
    private String getDefaultDescriptionForStateCode(final int state) {
        String description = "";
        
        switch (state) {
            case 100: {
                description = "Continue";
                break;
            }
            case 101: {
                description = "Switching Protocols";
                break;
            }
            case 200: {
                description = "OK";
                break;
            }
            case 201: {
                description = "Created";
                break;
            }
            case 202: {
                description = "Accepted";
                break;
            }
            case 203: {
                description = "Non-Authoritative Information";
                break;
            }
            case 204: {
                description = "No Content";
                break;
            }
            case 205: { 
                description = "Reset Content";
                break;
            }
            case 206: {
                description = "Partial Content";
                break;
            }
            case 300: {
                description = "Multiple Choices";
                break;
            }
            case 301: {
                description = "Moved Permanently";
                break;
            }
            case 302: {
                description = "Found";
                break;
            }
            case 303: {
                description = "See Other";
                break;
            }
            case 304: {
                description = "Not Modified";
                break;
            }
            case 305: {
                description = "Use Proxy";
                break;
            }
            case 306: {
                description = "(Unused)";
                break;
            }
            case 307: {
                description = "Temporary Redirect";
                break;
            }
            case 400: {
                description = "Bad Request";
                break;
            }
            case 401: {
                description = "Unauthorized";
                break;
            }
            case 402: {
                description = "Payment Required";
                break;
            }
            case 403: {
                description = "Forbidden";
                break;
            }
            case 404: {
                description = "Not Found";
                break;
            }
            case 405: {
                description = "Method Not Allowed";
                break;
            }
            case 406: {
                description = "Not Acceptable";
                break;
            }
            case 407: {
                description = "Proxy Authentication Required";
                break;
            }
            case 408: {
                description = "Request Timeout";
                break;
            }
            case 409: {
                description = "Conflict";
                break;
            }
            case 410: {
                description = "Gone";
                break;
            }
            case 411: {
                description = "Length Required";
                break;
            }
            case 412: {
                description = "Precondition Failed";
                break;
            }
            case 413: {
                description = "Request Entity Too Large";
                break;
            }
            case 414: {
                description = "Request-URI Too Long";
                break;
            }
            case 415: {
                description = "Unsupported Media Type";
                break;
            }
            case 416: {
                description = "Requested Range Not Satisfiable";
                break;
            }
            case 417: {
                description = "Expectation Failed";
                break;
            }
            case 500: {
                description = "Internal Server Error";
                break;
            }
            case 501: {
                description = "Not Implemented";
                break;
            }
            case 502: {
                description = "Bad Gateway";
                break;
            }
            case 503: {
                description = "Service Unavailable";
                break;
            }
            case 504: {
                description = "Gateway Timeout";
                break;
            }
            case 505: {
                description = "HTTP Version Not Supported";
                break;
            }
        }
        
        return description;
    }
}
