/*
 * Wraps a SOAP file-storage service for the app. Each operation puts its parameters into a map,
 * and runCommand turns that map into a namespaced SOAP envelope. sendHTTPRequestWithBody posts the
 * envelope over a raw, optionally TLS, socket and parses the reply into nested maps, which the
 * public methods walk down to the part they need. Failure is reported through the mError flag:
 * buildSOAPForCommand clears it for each new request, so the boolean operations return its
 * negation right after their call. Connection settings come from info.plist in the constructor,
 * while the session id and login state live in the Terabox application object. Searches and
 * downloads report through NotificationCenter, and their cancellation uses two per-instance maps
 * keyed by pattern plus type and by path hash.
 */
package com.alnovel.leapdrive.earthlink.Common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.alnovel.leapdrive.earthlink.Common.CommonIdentifiers.CISearchType;
import com.alnovel.leapdrive.earthlink.HTTPMessage;
import com.alnovel.leapdrive.earthlink.R;
import com.alnovel.leapdrive.earthlink.TeleiphoneMobileActivity;
import com.alnovel.leapdrive.earthlink.Terabox;
import com.alnovel.leapdrive.earthlink.utils.Utils;
import com.alnovel.leapdrive.earthlink.utils.XmlParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SimpleTimeZone;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.bouncycastle.util.encoders.Base64;

/**
 * One instance holds one account's credentials; the static default instance is the one other code
 * gets from getDefaultDigiAccess.
 */
public class DigiAccess
{
	public static final String TAG = "DigiAccess";
	protected String mUSED_PROTOCOL;

	/**
	 * Keys of the userinfo maps posted with DAFoundItemsNotification; the search methods below
	 * write the same strings as literals, and put the totals under DATotalMatchesFiles and
	 * DATotalMatchesFolders rather than DATotalMatches.
	 */
	public static final String DAPattern = "DAPattern";
	public static final String DASearchType = "DASearchType";
	public static final String DAItems = "DAItems";
	public static final String DATotalMatches = "DATotalMatches";

	/**
	 * Mime type filter names; searchInAlbumsWithPattern passes the literal "All" as
	 * MimeTypeFilter, the same text as DAMimeTypeFilterAll.
	 */
	public static final String DAMimeTypeFilterAll = "All";
	public static final String DAMimeTypeFilterApplication = "Application";
	public static final String DAMimeTypeFilterAudio = "Audio";
	public static final String DAMimeTypeFilterImage = "Image";
	public static final String DAMimeTypeFilterNone = "None";
	public static final String DAMimeTypeFilterText = "Text";
	public static final String DAMimeTypeFilterVideo = "Video";

	/**
	 * Collection type names; createFileCollection puts whatever type string it is given into
	 * FileCollectionType unchanged.
	 */
	public static final String DAFileCollectionTypeGeneric = "Generic";
	public static final String DAFileCollectionTypeMedia = "Media";

	public static final String DAActivityTypeAccessed = "Accessed";
	public static final String DAActivityTypeCreated = "Created";
	public static final String DAActivityTypeModified = "Modified";
	public static final String DAActivityTypeRecycled = "Recycled";
	public static final String DAActivityTypeRestored = "Restored";
	public static final String DAActivityTypeDeleted = "Deleted";
	public static final String DAActivityTypeMoved = "Moved";
	public static final String DAActivityTypeRenamed = "Renamed";
	public static final String DAActivityTypeShared = "Shared";
	public static final String DAActivityTypeUnshared = "Unshared";

	/**
	 * Notification name for search results; when a server search returns nothing it is posted with
	 * a null userinfo, so observers must accept null.
	 */
	public static final String DAFoundItemsNotification = "DAFoundItemsNotification";

	/**
	 * Ports chosen in the constructor from USE_HTTPS and passed, together with PROTOCOL, into
	 * every request URL.
	 */
	protected static final int PORT_http =
			80;
	protected static final int PORT_https =
			443;

	protected static final String PROTOCOL_http = "http";

	protected static final String PROTOCOL_https = "https";

	private static final String SOAP_ENVELOPE = "Envelope";

	private static final String SOAP_BODY = "Body";

	private static final String SOAP_FAULT = "Fault";

	// SSL support.
	protected static Boolean USE_HTTPS;
	/**
	 * Namespace prefix written before every element of the request body, giving elements such as
	 * <vault:Path>.
	 */
	protected static String mNamespaceFromASMX = "vault";

	/**
	 * mSOAPVersion becomes the first path segment of each request URL, mSOAPNamespaceVersion the
	 * middle of the SOAPAction header, and mSOAPEndpoint both the socket host and the Host header.
	 */
	private String mSOAPVersion;
	private String mSOAPNamespaceVersion;
	private String mSOAPEndpoint;
	/**
	 * Protocol and port of every request URL, chosen once in the constructor from USE_HTTPS.
	 */
	protected String PROTOCOL;
	protected int PORT;

	/**
	 * mSOAPEnvelopeString opens every request; mSOAPHeader is a format string whose four %s slots
	 * retrieveSOAPHeader fills with the user name, password, session id and a client identifier.
	 */
	protected String mSOAPEnvelopeString;
	protected String mSOAPHeader;

	/**
	 * Account credentials from the server dictionary, sent in the header of every request rather
	 * than in its body.
	 */
	private String mUsername;
	private String mPassword;

	/**
	 * Per-download status keyed by the decimal path hash, stored as an Integer where 1 marks a
	 * requested cancel.
	 */
	private HashMap<String, Object> mFile;
	/**
	 * Running searches keyed by the pattern followed by the search type: true while running, false
	 * once cancelled; searchWithPattern removes the key when it finishes.
	 */
	private HashMap<String, Object> mSearchPatterns;

	/**
	 * Application object that stores the current session id and login state, read and updated by
	 * every request.
	 */
	private Terabox mTerabox;

	/**
	 * Default instance handed out by getDefaultDigiAccess; being static, it is shared across the
	 * whole app.
	 */
	public static DigiAccess mDigiAccess;

	/**
	 * Error flag of the most recent request; buildSOAPForCommand clears it, and a failing send, an
	 * unparsable reply, a SOAP Fault or a non-successful operation message sets it.
	 */
	public boolean mError;
	/**
	 * Message of the last operation whose result did not contain "successful"; it is static and
	 * never cleared in this class, so it may belong to an earlier request.
	 */
	public static String operationResultMesage = null;
	/**
	 * Set only when the socket exchange itself fails; unlike mError, later requests do not clear
	 * it, only resetError does.
	 */
	private boolean mGetSOAPResponseFailed = false;

	/**
	 * Writes offsets without a colon, such as +0100; appendObject inserts the colon before
	 * sending.
	 */
	private SimpleDateFormat sISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ");

	/**
	 * Cached LogOn result used by appendLogonTokenToStringURL, whose Token entry is appended to
	 * URLs.
	 */
	public Map<String, Object> gCLogOnInfo;

	/**
	 * Holds the time at which the cached logon expires, ten minutes after it was fetched, not the
	 * time of the logon.
	 */
	public Date gCLastLogonDate;

	/**
	 * Takes the user name and password from the given map, then loads the connection settings from
	 * the private file info.plist; a failed load is only logged, and those settings stay unset.
	 * USE_HTTPS is static, so the most recently constructed instance decides it for all instances
	 * and for getSocketFactory.
	 */
	public DigiAccess(HashMap<String, Object> serverDictionary) {
		mUsername = (String) serverDictionary.get("username");
		mPassword = (String) serverDictionary.get("password");
		Map<String, Object> info = null;
		mTerabox = (Terabox) TeleiphoneMobileActivity.getgAppContext().getApplicationContext();
		InputStream s = null;

		try {
			// The stream is closed in the finally block whatever Plist.load does.
			s = TeleiphoneMobileActivity.getPrivateFileInputStream("info.plist");
			info = (Map) Plist.load(s);
		}
		catch (IOException e) {
			Log.d(TAG, "Can not load info.plist with exception ", e);
		}
		finally {
			Utils.silentClose(s);
		}

		if (info != null && (info instanceof Map)) {
			// Values are cast without checks, so info.plist must hold USE_HTTPS as a boolean and
			// the other settings as strings.
			USE_HTTPS = (Boolean) info.get("USE_HTTPS");
			mSOAPVersion = (String) info.get("SOAPVersion");
			mSOAPNamespaceVersion = (String) info.get("SOAPNamespaceVersion");
			mSOAPEndpoint = (String) info.get("SOAPEndpoint");
			mSOAPEnvelopeString = (String) info.get("SOAPEnvelopeString");
			mSOAPHeader = (String) info.get("SOAPHeader");
		}

		// USE_HTTPS is unboxed here, so it must already be set, from this info.plist or by an
		// earlier instance.
		if (USE_HTTPS) {
			PROTOCOL = PROTOCOL_https;
			PORT = PORT_https;
		}
		else {
			PROTOCOL = PROTOCOL_http;
			PORT = PORT_http;
		}
		// Each instance starts with its own empty download and search registries; neither is
		// shared with the default instance.
		mFile = new HashMap<String, Object>();
		mSearchPatterns = new HashMap<String, Object>();

		mError = false;

		// The first instance becomes the default; a successful log on makes its own instance the
		// default. Others, such as those created by hasInternetConnection, never replace it.
		if (mDigiAccess == null)
			mDigiAccess = this;

		// Let https URL connections use the same socket factory as the SOAP requests.
		SocketFactory sf = getSocketFactory();
		// With USE_HTTPS false, or when the TLS factory could not be built, the factory is not an
		// SSLSocketFactory and the process-wide default stays as it was.
		if (sf instanceof SSLSocketFactory) {
			HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) sf);
		}
	}

	public static DigiAccess getDefaultDigiAccess() {
		return mDigiAccess;
	}

	/**
	 * Returns true whatever USE_HTTPS says; the request path in this class reads USE_HTTPS, not
	 * this method.
	 */
	public static boolean ShouldUseHTTPS() {
		return true;
	}

	/**
	 * Reports connectivity and refreshes the stored space figures. With no active network, or one
	 * that is not connected, it returns false without any request. When logged in, it sends
	 * GetAvailableSpace through a fresh instance built from the stored credentials. When not
	 * logged in, spaceInfo stays an empty map, so all three space figures are reset to 0 and true
	 * is returned.
	 */
	public static boolean hasInternetConnection() {
		ConnectivityManager mCon = (ConnectivityManager) TeleiphoneMobileActivity.getgAppContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = mCon.getActiveNetworkInfo();
		if (ni == null) {
			return false;
		}
		else if (!ni.isConnected()) {
			return false;
		}

		HashMap<String, Object> spaceInfo = new HashMap<String, Object>();
		if (Preferences.defaultPreferences().isLoggedIn()) {
			HashMap<String, Object> serverDictionary = new HashMap<String, Object>();
			serverDictionary.put("username", Preferences.defaultPreferences().username());
			serverDictionary.put("password", Preferences.defaultPreferences().password());
			DigiAccess digiaccess = new DigiAccess(serverDictionary);
			spaceInfo = (HashMap) digiaccess.spaceInformation();
		}
		// Reached only after a logged-in query returned no SpaceInfo; it then reports a connection
		// only if the preferences no longer say logged in.
		if (spaceInfo == null) {
			return !Preferences.defaultPreferences().isLoggedIn();
		}
		else {
			String totalStr = (String) spaceInfo.get("Total");
			String inUseStr = (String) spaceInfo.get("InUse");
			String availableStr = (String) spaceInfo.get("Available");
			long longLongTotal = 0, longLongInUse = 0, longLongAvailable = 0;
			// All three figures must be present, or all three are stored as 0; a figure that is
			// present but not numeric makes Long.valueOf throw NumberFormatException out of this
			// method.
			if (totalStr != null && inUseStr != null && availableStr != null) {
				longLongTotal = Long.valueOf(totalStr);
				longLongInUse = Long.valueOf(inUseStr);
				longLongAvailable = Long.valueOf(availableStr);
			}
			Preferences.defaultPreferences().setAvailableSpace(longLongAvailable);
			Preferences.defaultPreferences().setTotalSpace(longLongTotal);
			Preferences.defaultPreferences().setUsedSpace(longLongInUse);

			return true;
		}
	}

	/**
	 * Prepares an MTOM upload of a byte range: the SOAP Write request points to its binary part
	 * through an xop:Include, and the HTTP preamble and the opening of the multipart body are
	 * assembled around it.
	 */
	private HashMap<String, Object> startMTOMWrite(int fileRange_location, int fileRange_length,
			String path) {
		mError = false;
		HashMap<String, Object> dict = new HashMap<String, Object>();
		// Two random longs are joined into one decimal string N. The boundary is MIMEBNDRY
		// followed by N, the SOAP part's Content-Id is <0.N@...> and the binary part's is
		// <1.N@...>, which matches both the cid:1.N reference in Data and the start parameter of
		// the Content-Type.
		long random = Math.abs(new Random().nextLong());
		random = random << 32;
		random += Math.abs(new Random().nextLong());
		String randomNumber = "" + random;
		String boundaryString = "MIMEBNDRY" + randomNumber;
		dict.put("Path", path);
		dict.put("Data", String.format("<xop:Include href=\"cid:1.%s@parts.example\" />", randomNumber));
		dict.put("Offset", fileRange_location);
		StringBuilder xmlString = new StringBuilder(buildSOAPForCommand("Write", dict, "Request",
				"Transfer.asmx"));

		// The preamble targets Transfer.asmx under mSOAPVersion, the same path
		// sendHTTPRequestWithBody builds for Write.
		StringBuilder httpPreamble = new StringBuilder("POST /" + mSOAPVersion + "/Transfer.asmx"
				+ " HTTP/1.1\r\n");
		httpPreamble.append(String.format("Host: %s\r\n", mSOAPEndpoint));
		httpPreamble.append("User-Agent: Terabox/1.0\r\n");
		httpPreamble.append("SOAPAction: http://developer.vendor.example/schemas/2_4/Write\r\n");
		httpPreamble
				.append("Content-Type: multipart/related; type=\"application/xop+xml\"; boundary="
						+ boundaryString
						+ "; start=\"<0."
						+ randomNumber
						+ "@parts.example>\"; start-info=\"text/xml; charset=utf-8\"\r\n");

		StringBuilder httpBodyBegins = new StringBuilder("--" + boundaryString + "\r\n");
		httpBodyBegins.append("Content-Id: <0." + randomNumber + "@parts.example>\r\n");
		httpBodyBegins
				.append("Content-Type: application/xop+xml; charset=utf-8; type=\"text/xml; charset=utf-8\"\r\n");
		httpBodyBegins.append("Content-Transfer-Encoding: binary\r\n\r\n");
		httpBodyBegins.append(xmlString);
		httpBodyBegins.append(String.format("\r\n--%s\r\n", boundaryString));
		httpBodyBegins.append(String.format(
				"Content-Id: <1.%s@parts.example>\r\nContent-Type: application/octet-stream\r\n",
				randomNumber));
		httpBodyBegins.append("Content-Transfer-Encoding: binary\r\n\r\n");
		// The length covers the text before the raw bytes, the raw bytes, and the closing
		// delimiter written by endMTOMWriteTo: "--" + boundary + "--\r\n\r\n" is the boundary plus
		// 8 characters.
		int bodySize = httpBodyBegins.length() + fileRange_length + boundaryString.length() + 8;
		httpPreamble.append(String.format("Content-Length: %d\r\n", bodySize));
		httpPreamble.append("Connection: close\r\n\r\n");

		return null;
	}

	private void sendMTOMData(byte[] data, HashMap<String, Object> socket) {
		int written = 0;
		if (written != data.length) {
			Log.e(TAG,
					"sendMTOMData did not send all the data.. it is likely the socket is closed");
		}
	}

	/**
	 * Finishes an MTOM upload, taking the closing delimiter's boundary from the BoundaryString
	 * entry of the socket map, and checks the server's reply. Returns 0 on success, and -1 with
	 * mError set when the body is shorter than 253 bytes, has no soap:Envelope, carries an
	 * operation message without "successful", or holds a soap:Fault.
	 */
	private int endMTOMWriteTo(HashMap<String, Object> socket) {
		String boundaryString = (String) socket.get("BoundaryString");
		String endBoundary = String.format("--%s--\r\n\r\n", boundaryString);
		int written = 0;
		if (written != endBoundary.length()) {
			Log.e(TAG,
					"sendMTOMData did not send all the data.. it is likely the socket is closed");
		}

		byte[] htmBody = "".getBytes();
		byte[] htmlBody = null;
		if (htmBody.length >= 253) {
			// Cut out the beginning and the end.
			int j = 0;
			// Copies bytes from index 215 up to, but not including, the last 38; at the 253-byte
			// minimum that range is empty.
			for (int i = 215; i < htmBody.length - 38; i++) {
				htmlBody[j++] = htmBody[i];
			}
		}
		else {
			Log.i(TAG, "HTML body as a string " + htmBody.toString());
			mError = true;
			return -1;
		}

		com.alnovel.leapdrive.earthlink.utils.XmlParser xmlParser = new com.alnovel.leapdrive.earthlink.utils.XmlParser();
		xmlParser.parse(new ByteArrayInputStream(htmlBody));

		Map<String, Object> result = xmlParser.getResult();
		Map<String, Object> operResult = xmlParser.getOperationResult();
		// Keys here carry the soap: prefix, unlike the unprefixed Envelope and Body read in
		// sendHTTPRequestWithBody.
		if (result == null || result.get("soap:Envelope") == null) {
			mError = true;
			return -1;
		}

		if (operResult != null) {
			String op = (String) operResult.get("Message");
			if (op != null) {
				if (op.indexOf("successful") == -1) {
					mError = true;
					return -1;
				}

				// A returned SessionId replaces the stored one only when a session id is already
				// stored.
				if (operResult.get("SessionId") != null) {
					String sessionId = mTerabox.getSessionID();

					if (sessionId != null) {
						mTerabox.setSessionID((String) operResult.get("SessionId"));
					}
				}
			}
		}

		Map<String, Object> body = (Map) result.get("soap:Envelope");
		Map<String, Object> fault = (Map) body.get("soap:Body");
		if (fault.get("soap:Fault") != null)
		{
			mError = true;

			Log.i(TAG, "Failure! Sent " + htmlBody + " and got " + result);
			return -1;
		}

		return 0;
	}

	/**
	 * True only when the Wi-Fi network is connected; any exception, such as a null NetworkInfo on
	 * a device without Wi-Fi, gives false.
	 */
	public static boolean isLocalWiFiAvailable() {
		try {
			ConnectivityManager con = (ConnectivityManager) TeleiphoneMobileActivity
					.getgAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifi.isConnected()) {
				return true;
			}

			return false;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Appends the logon token as an extra query parameter, so url must already contain a query
	 * string. A LogOn result is reused for ten minutes: fetched at minute 0, it serves calls until
	 * minute 10, and a call at minute 11 logs on again. A failed logon returns null and leaves
	 * gCLogOnInfo null, so the next call retries at once.
	 */
	public String appendLogonTokenToStringURL(String url) {
		Date currDate = new Date();
		if (gCLogOnInfo == null || gCLastLogonDate == null
				|| gCLastLogonDate.compareTo(currDate) == -1) {

			gCLogOnInfo = doLogOn();
			// Stores the expiry, now plus 600000 ms, not the logon time.
			gCLastLogonDate = new Date(System.currentTimeMillis() + 10 * 60 * 1000);
		}

		if (gCLogOnInfo == null) {
			return null;
		}

		String token = (String) gCLogOnInfo.get("Token");
		return url.concat("&token=").concat(token);
	}

	/**
	 * Escapes XML special characters so a path can sit inside a request element: A&B's <1> becomes
	 * A&amp;B&apos;s &lt;1&gt;. The typographic right single quote is sent as the ASCII apostrophe
	 * entity. A null path throws NullPointerException.
	 */
	public static String fixUpPath(String path) {
		// The ampersand must be escaped first; otherwise the entities added by the later
		// replacements would be escaped again, e.g. "<" would end up as "&amp;lt;".
		path = path.replaceAll("&", "&amp;");
		path = path.replaceAll("<", "&lt;");
		path = path.replaceAll(">", "&gt;");
		path = path.replaceAll("'", "&apos;");
		path = path.replaceAll("\"", "&quot;");
		path = path.replaceAll("\u2019", "&apos;");
		return path;
	}

	/**
	 * Parses a server timestamp as MST time, first with milliseconds and then without. The parse
	 * reads only the leading part, so trailing text such as an offset is ignored. Null, or a value
	 * ending in 0001-01-01T00:00:00, gives null; a string neither pattern can parse gives the
	 * current time, because date starts as new Date().
	 */
	public Date convertServerDateToClientDate(String serverDateString) {
		Date date = null;
		if ((serverDateString == null) || (serverDateString.endsWith("0001-01-01T00:00:00"))) {
			return date;
		}

		SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		inputFormatter.setTimeZone(SimpleTimeZone.getTimeZone("MST"));

		date = new Date();
		try {
			date = inputFormatter.parse(serverDateString);
		}
		catch (ParseException e1) {
			// applyPattern keeps the MST time zone set above.
			inputFormatter.applyPattern("yyyy-MM-dd'T'HH:mm:ss");
			try {
				date = inputFormatter.parse(serverDateString);
			}
			catch (ParseException e) {
				e.printStackTrace();
				Log.w(TAG, "Cannot parse date from string " + serverDateString);
			}
		}

		return date;
	}

	public Boolean hasError() {
		return mError;
	}

	/**
	 * Clears both flags; mGetSOAPResponseFailed is cleared nowhere else.
	 */
	public void resetError() {
		mError = false;
		mGetSOAPResponseFailed = false;
	}
	
	/**
	 * Builds the SOAP request for the given function and sends it.
	 * 
	 * @param requestFunctionName
	 *            -- name of the request function, also used as the SOAP action
	 * @param dict
	 *            -- the parameters of the request
	 * @param asmxString
	 *            -- URL suffix of the service
	 * @return the parsed response
	 */
	protected Map<String, Object> runCommand(String requestFunctionName, Map<String, Object> dict,
			String asmxString)
	{
		// Collection calls wrap their parameters in a lowercase request element, all others in
		// Request: GetFileCollections yields <vault:GetFileCollections><vault:request>, while
		// LogOn yields <vault:LogOn><vault:Request>.
		StringBuilder xmlString;
		String requestStringPortion;
		if (requestFunctionName.equals("GetFileCollectionContents")
				|| requestFunctionName.equals("DeleteFileCollection")
				|| requestFunctionName.equals("CreateFileCollection")
				|| requestFunctionName.equals("AddFileToFileCollection")
				|| requestFunctionName.equals("RemoveFileFromFileCollection")
				|| requestFunctionName.equals("ShareFileCollection")
				|| requestFunctionName.equals("StopSharingFileCollection")
				|| requestFunctionName.equals("RenameFileCollection")
				|| requestFunctionName.equals("GetFileCollections"))
			requestStringPortion = "request";
		else
			requestStringPortion = "Request";

		xmlString = new StringBuilder(buildSOAPForCommand(requestFunctionName, dict,
				requestStringPortion, asmxString));
		// The function name also becomes the SOAPAction suffix, and the parsed reply, or null on
		// failure, goes straight back to the caller.
		return sendHTTPRequestWithBody(xmlString.toString(), requestFunctionName, asmxString);
	}

	/**
	 * Wraps the parameters in the SOAP envelope for the given request function.
	 * 
	 * @param requestFunctionName
	 * @param dict
	 * @param requestStringPortion
	 * @param asmxString
	 * @return
	 */
	private String buildSOAPForCommand(String requestFunctionName, Map<String, Object> dict,
			String requestStringPortion, String asmxString) {
		// The envelope opening and header come first. The body then nests the parameters inside
		// the function element and the request element, and closes both in reverse order. Clearing
		// mError here gives each request a clean flag.
		StringBuilder xmlString = new StringBuilder(retrieveSOAPHeader());

		String namespaceHolder = mNamespaceFromASMX;
		mError = false;

		// Add in the body of the request.
		xmlString.append("<SOAP-ENV:Body><");
		xmlString.append(namespaceHolder);
		xmlString.append(":");
		xmlString.append(requestFunctionName);
		xmlString.append("><");
		xmlString.append(namespaceHolder);
		xmlString.append(":");
		xmlString.append(requestStringPortion);
		xmlString.append(">");

		// A null order means every key is written in the map's own iteration order.
		recursiveXMLRequestBuilder(xmlString, namespaceHolder, dict, null);

		xmlString.append("</");
		xmlString.append(namespaceHolder);
		xmlString.append(":");
		xmlString.append(requestStringPortion);
		xmlString.append("></");
		xmlString.append(namespaceHolder);
		xmlString.append(":");
		xmlString.append(requestFunctionName);
		xmlString.append("></SOAP-ENV:Body></SOAP-ENV:Envelope>");
		return xmlString.toString();
	}

	/**
	 * With an order list, only the listed keys are written, in list order; without one, every key
	 * is written in map iteration order.
	 */
	private void recursiveXMLRequestBuilder(StringBuilder xmlString, String namespaceHolder,
			Map<String, Object> dict, ArrayList<Object> order) {
		if (order != null) {
			for (int i = 0; i < order.size(); i++) {
				Object key = order.get(i);
				appendObject(dict.get(key), xmlString, namespaceHolder, (String) key);
			}
		}
		else {
			recursiveXMLRequestBuilder(xmlString, namespaceHolder, dict);
		}
	}

	private void recursiveXMLRequestBuilder(StringBuilder xmlString, String namespaceHolder,
			Map<String, Object> dict) {
		// For a HashMap that order is unspecified, so sibling elements need not follow insertion
		// order.
		Set<String> keys = dict.keySet();
		for (int i = 0; i < keys.size(); i++) {

			Object key = keys.toArray()[i];
			appendObject(dict.get(key), xmlString, namespaceHolder, (String) key);
		}
	}

	/**
	 * Writes one value as one or more elements named key. The value's class must match exactly: a
	 * String is written raw, so callers escape it first; a Date gets an ISO 8601 stamp; a HashMap
	 * becomes a wrapper around its own entries; an ArrayList repeats key once per element. Any
	 * other type reaches the last branch, which casts to String, so an Integer or LinkedHashMap
	 * throws ClassCastException and a null value throws NullPointerException.
	 */
	private void appendObject(Object object, StringBuilder xmlString, String namespaceHolder,
			String key) {
		if (object.getClass() == String.class) {
			xmlString.append("<");
			xmlString.append(namespaceHolder);
			xmlString.append(":");
			xmlString.append(key);
			xmlString.append(">");
			xmlString.append((String) object);
			xmlString.append("</");
			xmlString.append(namespaceHolder);
			xmlString.append(":");
			xmlString.append(key);
			xmlString.append(">");
		}
		else if (object.getClass() == Date.class) {
			// SimpleDateFormat writes the offset as +0100; the last two digits are split off and
			// rejoined after a colon, giving +01:00.
			String stringRep = sISO8601.format((Date) object);
			String tmpString = stringRep.substring(0, stringRep.length() - 2);
			stringRep = String.format("%s:%s", tmpString,
					stringRep.substring(stringRep.length() - 2, stringRep.length()));
			xmlString.append(String.format("<%s:%s>%s</%s:%s>", namespaceHolder, key, stringRep,
					namespaceHolder, key));
		}
		else if (object.getClass() == HashMap.class) {
			xmlString.append("<");
			xmlString.append(namespaceHolder);
			xmlString.append(":");
			xmlString.append(key);
			xmlString.append(">");
			recursiveXMLRequestBuilder(xmlString, namespaceHolder, (Map<String, Object>) object);
			xmlString.append("</");
			xmlString.append(namespaceHolder);
			xmlString.append(":");
			xmlString.append(key);
			xmlString.append(">");
		}
		else if (object.getClass() == ArrayList.class) {
			recursiveXMLRequestBuilder(xmlString, namespaceHolder, (ArrayList<Object>) object, key);
		}
		else {
			xmlString.append("<");
			xmlString.append(namespaceHolder);
			xmlString.append(":");
			xmlString.append(key);
			xmlString.append(">");
			xmlString.append((String) object);
			xmlString.append("</");
			xmlString.append(namespaceHolder);
			xmlString.append(":");
			xmlString.append(key);
			xmlString.append(">");
		}
	}

	/**
	 * Each element is written under the same key, so a map {string: [a, b]} inside a parent gives
	 * <vault:string>a</vault:string><vault:string>b</vault:string>.
	 */
	private void recursiveXMLRequestBuilder(StringBuilder xmlString, String namespaceHolder,
			ArrayList<Object> array, String key) {
		for (int i = 0; i < array.size(); i++) {
			Object object = array.get(i);
			appendObject(object, xmlString, namespaceHolder, key);
		}
	}

	/**
	 * The session id is sent only while the app reports being logged in; otherwise an empty string
	 * fills that slot.
	 */
	protected String retrieveSOAPHeader() {
		String sessionID = mTerabox.getSessionID();

		return new StringBuilder().append(mSOAPEnvelopeString).append(
				String.format(
						mSOAPHeader,
						mUsername,
						mPassword,
						((sessionID == null || !mTerabox.getIsLoggedIn()) ? "" : sessionID),
						"DDVS C SDK 0.4.4")).toString();
	}

	/**
	 * soapAction is the name of the request function.
	 */
	public Map<String, Object> sendHTTPRequestWithBody(String bodyData, String soapAction,
			String asmxString) {
		// Returns the parsed reply map, or null with mError set on failure. The exceptions: a
		// LogOn answered with status 500 and no envelope returns an empty map; a LogOn Fault
		// returns the Fault map; a GetDirectoryDetails whose operation message lacks "successful"
		// returns that operation result; a failed Commit returns the full reply with mError set;
		// and "The visitor already exists." returns null with mError cleared.
		Map<String, Object> dict = null;
		try {
			URL url = new URL(PROTOCOL, mSOAPEndpoint, PORT, "/" + mSOAPVersion + "/" + asmxString);
			HTTPMessage message = new HTTPMessage("POST", url, "HTTP/1.1");

			// Content-Length counts the UTF-8 bytes, not the characters of bodyData.
			byte[] bytesUTF8 = bodyData.getBytes("UTF-8");
			message.setBody(bytesUTF8);

			message.setHeader("Host", mSOAPEndpoint);
			message.setHeader("User-Agent", "gSoap/2.7");
			message.setHeader("Content-Type", "application/soap+xml; charset=utf-8");
			message.setHeader("Content-Length", String.valueOf(bytesUTF8.length));
			message.setHeader("Connection", "close");
			message.setHeader("SOAPAction", "\"http://developer.vendor.example/"
					+ mSOAPNamespaceVersion + "/" + soapAction + "\"");

			HTTPMessage retMessage = getSOAPResponseForRequest(message);

			XmlParser xmlParser = new XmlParser();
			if (retMessage != null && retMessage.getBody() != null
					&& retMessage.getBody().size() > 0) {
				// Replies shorter than 253 bytes count as failures without being parsed, and their
				// text is logged.
				if (retMessage.getBody().size() < 253) {
					Log.i(TAG, "result: " + retMessage.getBody().toString());
					mError = true;
					return null;
				}

				try {
					InputStream bis = new ByteArrayInputStream(retMessage.getBody().toByteArray());
					dict = xmlParser.parse(bis);
					bis.close();
				}
				catch (Exception e) {
					Log.e(TAG, "Cann't parse retMessage");
				}
			}

			Map<String, Object> operResult = xmlParser.getOperationResult();

			// When there is no parse result or no Envelope, only a LogOn answered with status 500
			// becomes a non-null empty map, which doLogOn and doLogOnWithResult read as a refused
			// logon rather than a lost request.
			if (dict == null || dict.get("Envelope") == null) {
				if (retMessage != null && retMessage.getResponseStatusCode() == 500
						&& soapAction.equalsIgnoreCase("LogOn")) {
					dict = new HashMap<String, Object>();
				}
				else {
					mError = true;
					dict = null;
				}
			}
			else {
				if (operResult != null) {
					String op = (String) operResult.get("Message");
					Log.i("OPERATION MESSAGE", "operationMEssage: " + op);
					if (op != null) {
						// Any operation message without "successful" counts as a failure and is
						// kept in operationResultMesage.
						if (op.indexOf("successful") == -1) {
							operationResultMesage = op;
							mError = true;

							// This message counts as success for the error flag, so
							// createVisitorWithFirstName returns true for an existing visitor even
							// though the result here is null.
							if (operResult.get("Message").toString()
									.equalsIgnoreCase("The visitor already exists.")) {
								Log.e(TAG, "Visitor already exists. Error handled.");
								mError = false;
								return null;
							}
							// A failed commit still hands back the parsed response.
							if (!soapAction.equalsIgnoreCase("commit")) {
								if (soapAction.equalsIgnoreCase("GetDirectoryDetails")) {
									return operResult;
								}
								dict = null;
							}

							return dict;
						}

						// A successful operation may hand back a new session id, which the headers
						// of later requests carry.
						if (operResult.get("SessionId") != null) {
							mTerabox.setSessionID((String) operResult.get("SessionId"));
						}
					}
				}

				// A SOAP Fault in the body fails every call except LogOn, which gets the Fault map
				// itself.
				Map<String, Object> body = (Map) ((Map) dict.get("Envelope")).get("Body");
				Object fault = body.get("Fault");
				if (fault != null)
				{
					if (soapAction.equalsIgnoreCase("LogOn")) {
						dict = (Map) fault;
					}
					else {
						mError = true;
						dict = null;
					}
				}
			}
		}
		catch (Exception e) {
			// Exceptions from building the URL, encoding the body or walking the reply end here
			// and give null.
			Log.e(TAG, "sendHTTPRequestWithBody() failed", e);
			dict = null;
		}
		return dict;
	}

	/**
	 * Sends the serialized request over a new socket from getSocketFactory and reads one HTTP
	 * response. The host name is checked by Utils.verifyHostName before anything is written, and
	 * reads time out after 60 seconds. Any failure closes the socket, sets mError and
	 * mGetSOAPResponseFailed, and returns null; this includes a null factory when TLS could not be
	 * set up.
	 */
	protected HTTPMessage getSOAPResponseForRequest(HTTPMessage request) {
		Log.i("DiGiAccess", "begin getSOAPResponseForRequest");
		InputStream in = null;
		OutputStream out = null;
		Socket socket = null;
		HTTPMessage m = null;
		try {
			SocketFactory socketFactory = getSocketFactory();
			socket = socketFactory.createSocket(request.getRequestURL().getHost(), request
					.getRequestURL().getPort());
			Utils.verifyHostName(socket, request.getRequestURL().getHost());
			socket.setSoTimeout(60000);
			in = socket.getInputStream();
			out = socket.getOutputStream();

			ByteArrayOutputStream serializedMessage = request.serializedMessage();
			serializedMessage.writeTo(out);

			m = HTTPMessage.createFromInputStreamWithBaseURL(in, null);
			in.close();
			out.close();
			socket.close();
		}
		catch (Exception e) {
			Log.e(TAG, "getSOAPResponseForRequest() failed.", e);
			Utils.silentClose(socket);
			mError = true;
			mGetSOAPResponseFailed = true;
		}
		Log.i("DiGiAccess", "end getSOAPResponseForRequest");
		return m;
	}
	
	public boolean isSOAPResponseFailed(){
		return mGetSOAPResponseFailed;
	}

	/**
	 * Returns the DirectoryContents map of a listing, or null when the request failed. Each level
	 * from Envelope down is assumed present, here and in the similar walks below; a reply missing
	 * one of them throws NullPointerException.
	 */
	public HashMap<String, Object> getDirectoryContents(String path, String filters) {
		HashMap<String, Object> result = null;
		String pathUrl = fixUpPath(path);

		HashMap<String, Object> dict = new HashMap<String, Object>();
		dict.put("Path", pathUrl);
		dict.put("ContentsFilter", filters);

		Map<String, Object> contents = runCommand("GetDirectoryContents", dict, "FileSystem.asmx");
		if (contents != null) {
			contents = (Map<String, Object>) contents.get("Envelope");
			contents = (Map<String, Object>) contents.get("Body");
			contents = (Map<String, Object>) contents.get("GetDirectoryContentsResponse");
			contents = (Map<String, Object>) contents.get("GetDirectoryContentsResult");
			contents = (Map<String, Object>) contents.get("DirectoryContents");
			result = (HashMap<String, Object>) contents;
		}
		return result;
	}

	/**
	 * Returns the File map for one path, or null when the request failed.
	 */
	public Map<String, Object> getFileDetails(String path) {
		path = fixUpPath(path);
		HashMap<String, Object> dict = new HashMap<String, Object>();
		dict.put("Path", path);

		Map<String, Object> contents = runCommand("GetFileDetails", dict, "FileSystem.asmx");
		if (contents != null) {
			contents = (Map<String, Object>) contents.get("Envelope");
			contents = (Map<String, Object>) contents.get("Body");
			contents = (Map<String, Object>) contents.get("GetFileDetailsResponse");
			contents = (Map<String, Object>) contents.get("GetFileDetailsResult");
			contents = (Map<String, Object>) contents.get("File");
			return contents;
		}
		else {
			return null;
		}
	}

	/**
	 * Has three outcomes: null when the request failed, an empty map when the server answered with
	 * a non-successful operation message, and otherwise the Directory map. The second case is
	 * recognised by the Message key of the operation result that sendHTTPRequestWithBody returns
	 * for GetDirectoryDetails.
	 */
	public Map<String, Object> getFolderDetails(String path) {
		path = fixUpPath(path);
		HashMap<String, Object> dict = new HashMap<String, Object>();
		dict.put("Path", path);

		Map<String, Object> contents = (Map<String, Object>) runCommand("GetDirectoryDetails", dict,
				"FileSystem.asmx");
		if (contents != null) {
			if (contents.containsKey("Message")) {
				return new HashMap<String, Object>();
			}
			else {
				contents = (Map<String, Object>) contents.get("Envelope");
				contents = (Map<String, Object>) contents.get("Body");
				contents = (Map<String, Object>) contents.get("GetDirectoryDetailsResponse");
				contents = (Map<String, Object>) contents.get("GetDirectoryDetailsResult");
				contents = (Map<String, Object>) contents.get("Directory");
				return contents;
			}
		}
		else {
			return null;
		}
	}

	/**
	 * Sends LogOn with no parameters, since the credentials travel in the SOAP header. Returns
	 * LogOnResult, or null when the request failed or the reply had no Envelope, as with the empty
	 * map for status 500 or a Fault map.
	 */
	public Map<String, Object> doLogOn() {
		HashMap<String, Object> dict = new HashMap<String, Object>();

		Map<String, Object> contents = (Map<String, Object>) runCommand("LogOn", dict,
				"Account.asmx");
		if (contents != null && contents.containsKey("Envelope")) {
			contents = (Map<String, Object>) contents.get("Envelope");
			contents = (Map<String, Object>) contents.get("Body");
			contents = (Map<String, Object>) contents.get("LogOnResponse");
			contents = (Map<String, Object>) contents.get("LogOnResult");
			return contents;
		}
		return null;
	}

	/**
	 * Three-valued result: true when the reply holds an Envelope, in which case this instance
	 * becomes the default; false when it has none, meaning the status-500 empty map or a Fault
	 * map; null when the request failed.
	 */
	public Boolean doLogOnWithResult() {
		HashMap<String, Object> dict = new HashMap<String, Object>();

		Map<String, Object> contents = (Map<String, Object>) runCommand("LogOn", dict,
				"Account.asmx");
		if (contents != null) {
			if (contents.containsKey("Envelope")) {
				contents = (Map<String, Object>) contents.get("Envelope");
				contents = (Map<String, Object>) contents.get("Body");
				contents = (Map<String, Object>) contents.get("LogOnResponse");
				mDigiAccess = this;
				return true;
			}
			else {
				return false;
			}
		}
		return null;
	}

	/**
	 * Requests activity between two dates. Both Date values go through appendObject's Date branch
	 * and reach the server with a colon in their offset. Returns GetAccountActivityResult, or null
	 * on failure.
	 */
	public HashMap<String, Object> getAccountActivityForPath(String path, Date startDate,
			Date endDate) {
		HashMap<String, Object> dict = new HashMap<String, Object>();

		dict.put("StartDate", startDate);
		dict.put("EndDate", endDate);
		dict.put("DirectoryPath", path);

		HashMap<String, Object> contents = (HashMap<String, Object>) runCommand(
				"GetAccountActivity", dict, "Account.asmx");
		if (contents != null) {
			contents = (HashMap<String, Object>) contents.get("Envelope");
			contents = (HashMap<String, Object>) contents.get("Body");
			contents = (HashMap<String, Object>) contents.get("GetAccountActivityResponse");
			contents = (HashMap<String, Object>) contents.get("GetAccountActivityResult");
			return contents;
		}
		return contents;
	}

	/**
	 * Marks a download as cancelled only if it is already registered; an unknown hash is ignored.
	 */
	public void cancelFileDownload(String pathHash) {
		if (mFile.containsKey(pathHash)) {
			mFile.put(pathHash, 1);
		}
		Log.d(TAG, "canceling for " + pathHash + " finished");
	}

	/**
	 * True only for a registered download whose status is 1.
	 */
	public boolean pendingCancel(String pathHash) {
		Integer i = (Integer) mFile.get(pathHash);
		if (i != null) {
			return i == 1;
		}
		else {
			return false;
		}
	}

	/**
	 * True for any registered download, whether cancelled or not.
	 */
	public boolean isDownloadingFile(String pathHash) {
		return mFile.get(pathHash) != null;
	}

	/**
	 * Signals the observer, hands it the download's status, then unregisters the hash; the status
	 * is read before the removal.
	 */
	public void cleanupThreadedDownload(String pathHash, Observer anObserver) {
		anObserver.signal();
		Log.d(TAG, String.format("Sending observer status on %s, of %s,", pathHash,
				mFile.get(pathHash)));
		anObserver.downloadComplete((Integer) mFile.get(pathHash));
		mFile.remove(pathHash);
	}

	/**
	 * Read buffer size in bytes before any speed scaling.
	 */
	private static final int BUFFER_LENGTH = 100000;

	/**
	 * Copies the response of url to localPath and feeds each chunk to the observer as it arrives.
	 * When postNotification is true it also posts a CIDownloadStatusNotification at the end. The
	 * local file is created in every case, but bytes go into it only when postNotification is
	 * true. A logout part-way deletes the file and returns without any notification.
	 */
	public void threadedStreamingWithURL(URL url, String path, String localPath, long offset,
			Observer anObserver, boolean postNotification) {
		// This hash is used only for logging.
		String pathHash = Long.toString(DBManager.hashForPath(path));

		Log.d(TAG, "Threaded Streaming started on %s" + pathHash);
		try {
			BufferedInputStream bis = null;

			float downloadSpeed;
			int buffersize;
			URLConnection ucon = null;
			FileOutputStream fos;

			ucon = url.openConnection();
			bis = new BufferedInputStream(ucon.getInputStream());

			downloadSpeed = Preferences.defaultPreferences().downloadingSpeed();
			Log.d(TAG, "DOWNLOADING spped " + downloadSpeed);
			// On 3G sync the buffer is scaled by the speed preference: a speed of 0.5 gives 50000
			// bytes, 2.0 gives 200000.
			if (Preferences.defaultPreferences().shouldSyncWith3G()) {
				buffersize = (int) (BUFFER_LENGTH * downloadSpeed);
			}
			else {
				buffersize = BUFFER_LENGTH;
			}
			Log.d(TAG, "DOWNLOADING buffer " + buffersize);
			fos = new FileOutputStream(new File(localPath));
			byte[] readBytes = new byte[buffersize];
			int bytesRead;

			boolean loggedIn;

			// Stops as soon as the user logs out.
			while ((loggedIn = mTerabox.getIsLoggedIn())
					&& ((bytesRead = bis.read(readBytes, 0, buffersize)) != -1)) {
				// readBytes is reused for every read, so the observer receives its own array of
				// exactly bytesRead bytes.
				byte[] actualRead = new byte[bytesRead];
				System.arraycopy(readBytes, 0, actualRead, 0, bytesRead);
				if (anObserver != null) {
					anObserver.pushDataOntoStream(actualRead);
					anObserver.signal();
				}

				if (postNotification) {
					fos.write(readBytes, 0, bytesRead);
				}
			}
			bis.close();
			fos.close();

			// loggedIn is false only when the loop ended on a logout, not at the end of the
			// stream.
			if (!loggedIn) {
				try {
					(new File(localPath)).delete();
					Log.w(TAG, "Download stopped. File deleted :" + localPath);
				}
				catch (Exception e) {
					Log.w(TAG, "Download stopped. File NOT deleted :" + e.getMessage());
				}
				return;
			}
		}
		catch (Exception e) {
			Log.e(TAG, "Exception handled while downloading from url.", e);
			mError = true;
		}
		Log.d(TAG, "DOWNLOADING FINISH !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!.");

		// The outcome follows mError; within this method only a thrown exception sets it.
		if (postNotification) {
			if (!mError) {
				HashMap<String, Object> userinfo = new HashMap<String, Object>();
				String message = Utils.lastPathComponent(path) + " "
						+ TeleiphoneMobileActivity.getgAppContext().getString(R.string.downloadedSuccessfully);
				userinfo.put("message", message);
				userinfo.put("CIPath", localPath);
				userinfo.put("CIDownloadResult",
						CommonIdentifiers.CIDownloadResultType.CIDownloadSuccessful);
				NotificationCenter.postNotification("CIDownloadStatusNotification", userinfo);
			}
			else {
				HashMap<String, Object> userinfo = new HashMap<String, Object>();
				userinfo.put("message",
						TeleiphoneMobileActivity.getgAppContext().getString(R.string.downloadedWithError));
				userinfo.put("CIPath", localPath);
				userinfo.put("CIDownloadResult",
						CommonIdentifiers.CIDownloadResultType.CIDownloadFailed);
				NotificationCenter.postNotification("CIDownloadStatusNotification", userinfo);
			}
		}
	}

	/**
	 * Sends a byte range inline: the whole data array is Base64-encoded into the Data element, and
	 * location becomes Offset as a string, because appendObject writes only strings directly.
	 */
	public void writeData(byte[] data, long location, int length, String path) {
		HashMap<String, Object> dict = new HashMap<String, Object>();
		dict.put("Path", fixUpPath(path));
		byte[] mutData = data;
		mutData = Base64.encode(mutData);
		String tmp = new String(mutData);
		dict.put("Data", tmp);
		Log.d(TAG, "Base64: %s" + dict.get("Data"));
		dict.put("Offset", String.valueOf(location));
		runCommand("Write", dict, "Transfer.asmx");
	}

	/**
	 * CreateTree is sent as "true". The result is the negated error flag of this one request, as
	 * in the similar operations below.
	 */
	public boolean createDirectory(String path) {
		path = fixUpPath(path);
		HashMap<String, Object> dict = new HashMap<String, Object>();
		dict.put("Path", path);
		dict.put("CreateTree", "true");
		runCommand("CreateDirectory", dict, "FileSystem.asmx");
		return !mError;
	}

	public boolean createFile(String path) {
		path = fixUpPath(path);
		HashMap<String, Object> dict = new HashMap<String, Object>();
		dict.put("Path", path);
		runCommand("CreateFile", dict, "FileSystem.asmx");
		return !mError;
	}

	public boolean deleteDirectory(String path) {
		path = fixUpPath(path);
		HashMap<String, Object> dict = new HashMap<String, Object>();
		dict.put("Path", path);
		// Recycle is sent as "true" for directories and files alike.
		dict.put("Recycle", "true");
		runCommand("DeleteDirectory", dict, "FileSystem.asmx");
		return !mError;
	}

	public boolean deleteFile(String path) {
		path = fixUpPath(path);
		HashMap<String, Object> dict = new HashMap<String, Object>();
		dict.put("Path", path);
		dict.put("Recycle", "true");
		runCommand("DeleteFile", dict, "FileSystem.asmx");
		return !mError;
	}

	public boolean moveFileFrom(String aSource, String aDestination) {
		aSource = fixUpPath(aSource);
		aDestination = fixUpPath(aDestination);
		HashMap<String, Object> dict = new HashMap<String, Object>();
		dict.put("SourcePath", aSource);
		dict.put("DestinationPath", aDestination);
		runCommand("MoveFile", dict, "FileSystem.asmx");
		return !mError;
	}

	public boolean moveDirectoryFrom(String aSource, String aDestination) {
		aSource = fixUpPath(aSource);
		aDestination = fixUpPath(aDestination);
		HashMap<String, Object> dict = new HashMap<String, Object>();
		dict.put("SourcePath", aSource);
		dict.put("DestinationPath", aDestination);
		runCommand("MoveDirectory", dict, "FileSystem.asmx");
		return !mError;
	}

	public boolean renameFileAtPath(String path, String newName) {
		path = fixUpPath(path);
		HashMap<String, Object> dict = new HashMap<String, Object>();
		dict.put("Path", path);
		// The new name is escaped as well as the path.
		dict.put("NewName", fixUpPath(newName));
		runCommand("RenameFile", dict, "FileSystem.asmx");
		return !mError;
	}

	public boolean renameDirectoryAtPath(String path, String newName) {
		path = fixUpPath(path);
		HashMap<String, Object> dict = new HashMap<String, Object>();
		dict.put("Path", path);
		dict.put("NewName", fixUpPath(newName));
		runCommand("RenameDirectory", dict, "FileSystem.asmx");
		return !mError;
	}

	/**
	 * Current time in ISO 8601 with a colon in the offset, e.g. +0530 becomes +05:30; this is what
	 * appendObject writes for Date values, but built here as a String.
	 */
	public String timeString() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ");
		String createString;
		createString = dateFormat.format(new Date());
		if (createString == null) {
			createString = "";
		}
		else {
			String tmpString = createString.substring(0, createString.length() - 2);
			createString = tmpString + ":"
					+ createString.substring(createString.length() - 2, createString.length());
		}
		return createString;
	}

	/**
	 * Commits the upload at path, stamped with the client's current time. On failure
	 * sendHTTPRequestWithBody still returns the reply for Commit, so this walks it too and returns
	 * CommitResult when present, else null; mError tells success from failure.
	 */
	public Map<String, Object> commit(String path) {
		HashMap<String, Object> dict = new HashMap<String, Object>();
		String dateString = timeString();
		dict.put("ClientCreateDate", dateString);
		dict.put("Path", fixUpPath(path));

		Map<String, Object> contents = runCommand("Commit", dict, "Transfer.asmx");
		if (contents != null) {
			contents = (Map<String, Object>) contents.get("Envelope");
			contents = (Map<String, Object>) contents.get("Body");
			contents = (Map<String, Object>) contents.get("CommitResponse");
			contents = (Map<String, Object>) contents.get("CommitResult");
			if (contents != null) {
				return contents;
			}
			else {
				return null;
			}
		}
		return null;
	}

	/**
	 * Returns the SpaceInfo map, whose Total, InUse and Available strings hasInternetConnection
	 * reads, or null when the request failed or the reply has no SpaceInfo.
	 */
	public Map<String, Object> spaceInformation() {
		Map<String, Object> spaceInfo = null;
		HashMap<String, Object> info = new HashMap<String, Object>();
		Map<String, Object> contents = runCommand("GetAvailableSpace", info, "FileSystem.asmx");
		if (contents != null) {
			contents = (Map<String, Object>) contents.get("Envelope");
			contents = (Map<String, Object>) contents.get("Body");
			contents = (Map<String, Object>) contents.get("GetAvailableSpaceResponse");
			contents = (Map<String, Object>) contents.get("GetAvailableSpaceResult");
			contents = (Map<String, Object>) contents.get("SpaceInfo");
			if (contents != null) {
				spaceInfo = contents;
			}
			else {
				return null;
			}
		}
		else {
			return null;
		}
		return spaceInfo;
	}

	/**
	 * Builds a Search request: SearchString, Count and IsAscending are always sent, each other
	 * filter only when non-null. Numbers are turned into strings first because appendObject casts
	 * unknown types to String, so a null count is sent as the text null. Returns SearchResult, or
	 * null on failure.
	 */
	public Map<String, Object> search(Integer minSize, Integer maxSize, String searchType,
			String searchString, String dateType, String startDate, String endDate,
			Integer startIndex, Integer count, String orderBy, boolean isAscending,
			String startDirectory) {
		HashMap<String, Object> dict = new HashMap<String, Object>();

		dict.put("SearchString", searchString);
		dict.put("Count", "" + count);
		dict.put("IsAscending", Boolean.toString(isAscending));
		if (minSize != null) {
			dict.put("MinSize", "" + minSize);
		}

		if (maxSize != null) {
			dict.put("MaxSize", "" + maxSize);
		}

		if (searchType != null) {
			dict.put("SearchType", searchType);
		}

		if (dateType != null) {
			dict.put("DateType", dateType);
		}

		if (startDate != null) {
			dict.put("StartDate", startDate);
		}

		if (endDate != null) {
			dict.put("EndDate", endDate);
		}

		if (startIndex != null) {
			dict.put("StartIndex", "" + startIndex);
		}

		if (orderBy != null) {
			dict.put("OrderBy", orderBy);
		}

		if (startDirectory != null) {
			dict.put("StartDirectory", startDirectory);
		}

		Map<String, Object> contents = runCommand("Search", dict, "FileSystem.asmx");
		if (contents != null) {
			contents = (Map<String, Object>) contents.get("Envelope");
			contents = (Map<String, Object>) contents.get("Body");
			contents = (Map<String, Object>) contents.get("SearchResponse");
			contents = (Map<String, Object>) contents.get("SearchResult");
			return contents;
		}
		return contents;
	}

	/**
	 * Runs the file and folder searches for a pattern and posts one DAFoundItemsNotification with
	 * the combined items. It must run inside searchWithPattern, because the cancel checks unbox
	 * the registry entry that only that method creates. If either server search fails, only a
	 * notification with null userinfo is posted.
	 */
	public void searchInFilesWithPattern(String pattern, int searchType,
			Integer startIndexForFiles, Integer startIndexForFolders, Integer count,
			String startDirectory) {
		Log.d(TAG, "INFO: Searching for startIndexForFiles " + startIndexForFiles
				+ " and startIndexForFolders" + startIndexForFolders);
		// Bit 4 of searchType selects files, bit 8 folders.
		boolean filesSearch = (searchType & CISearchType.CISearchTypeDirectoriesFiles.value()) != 0;
		// Folders are searched only when both the directories bit and the all-directories bit are
		// set.
		boolean foldersSearch = (searchType & CISearchType.CISearchTypeDirectories.value()) != 0 && (searchType & CISearchType.CISearchTypeDirectriesAll.value()) != 0;
		String key = "" + searchType;
		String searchTypeString = (filesSearch) ? "Files" : "Directories";

		HashMap<String, Object> info = null;
		HashMap<String, Object> result = null;
		HashMap<String, Object> foldersInfo = null;
		String totalMatchesStringFiles = null;
		String totalMatchesStringFolders = null;
		if (filesSearch) {
			Log.d(TAG, "INFO: Searching for files from index " + startIndexForFiles);
			// The pattern is escaped and wrapped in wildcards, so cat becomes *cat*; the hits are
			// filtered again below by a case-insensitive substring test on the name.
			info = (HashMap<String, Object>) search(null, null, "Files", "*" + fixUpPath(pattern)
					+ "*", null, null, null, startIndexForFiles, count, null, true, null);

			if (info == null) {
				Log.e(TAG, "Server connection problem");
				NotificationCenter.postNotification(DAFoundItemsNotification, null);
				return;
			}
			totalMatchesStringFiles = (String) info.get("TotalMatches");
		}

		if (foldersSearch) {
			Log.d(TAG, "INFO: Searching for folders from index " + startIndexForFolders);
			foldersInfo = (HashMap<String, Object>) search(null, null, "Directories",
					"*" + fixUpPath(pattern) + "*", null, null, null, startIndexForFolders, count,
					null, true, null);

			if (foldersInfo == null) {
				Log.e(TAG, "Server connection problem");
				NotificationCenter.postNotification(DAFoundItemsNotification, null);
				return;
			}
			totalMatchesStringFolders = (String) foldersInfo.get("TotalMatches");
		}

		int totalMatchesFiles = (totalMatchesStringFiles == null) ? 0 : Integer
				.valueOf(totalMatchesStringFiles);
		int totalMatchesFolders = (totalMatchesStringFolders == null) ? 0 : Integer
				.valueOf(totalMatchesStringFolders);
		// Sums the server totals of both searches, which can exceed the number of items returned
		// in this page.
		Long totalMatches = (long) (totalMatchesFiles + totalMatchesFolders);

		Log.i(TAG, "INFO: total matches on server : " + totalMatches + "; files: "
				+ totalMatchesFiles + "; folders: " + totalMatchesFolders + "; for pattern: "
				+ pattern);

		Object searchResultsFiles;
		Object searchResultsFolders;

		if (filesSearch) {
			info = (HashMap<String, Object>) info.get("Files");
			searchResultsFiles = info.get("File");
		}
		else {
			searchResultsFiles = result;
		}

		if (foldersSearch) {
			foldersInfo = (HashMap<String, Object>) foldersInfo.get("Directories");
			searchResultsFolders = foldersInfo.get("Directory");
		}
		else {
			searchResultsFolders = foldersInfo;
		}

		// The parser gives a single map for one hit and a list for several; below, both become a
		// fresh list, and a kind that was not searched becomes an empty list.
		if (searchResultsFiles == null)
			searchResultsFiles = new ArrayList<Object>();

		if (searchResultsFolders == null)
			searchResultsFolders = new ArrayList<Object>();

		if (searchResultsFiles instanceof ArrayList) {
			ArrayList<Object> array = new ArrayList<Object>();
			// Copying leaves the parser's list untouched.
			array.addAll((ArrayList<Object>) searchResultsFiles);
			searchResultsFiles = array;
		}
		else {
			ArrayList<Object> array = new ArrayList<Object>();
			array.add(searchResultsFiles);
			searchResultsFiles = array;
		}

		if (searchResultsFolders instanceof ArrayList) {
			ArrayList<Object> array = new ArrayList<Object>();
			array.addAll((ArrayList<Object>) searchResultsFolders);
			searchResultsFolders = array;
		}
		else {
			ArrayList<Object> array = new ArrayList<Object>();
			array.add(searchResultsFolders);
			searchResultsFolders = array;
		}

		int sizeForFiles = ((ArrayList) searchResultsFiles).size();
		int sizeForFolders = ((ArrayList) searchResultsFolders).size();

		Log.d(TAG, "INFO: Search patterns =" + mSearchPatterns + "current key = " + key);
		ArrayList<Object> searchResult = new ArrayList<Object>(0);
		// Each hit becomes a map with CI keys; the sharing flags become 1 or 0, and Size must be a
		// decimal string or Long.valueOf throws.
		if (sizeForFiles > 0 && filesSearch && !isSearchCanceledForPattern(pattern, searchType)) {
			for (HashMap<String, Object> resultEntry : (ArrayList<HashMap<String, Object>>) searchResultsFiles) {
				String path = (String) resultEntry.get("ParentPath");
				String name = (String) resultEntry.get("Name");
				String fullPath = stringByAppendingPathComponent(path, name);
				// System items are skipped, except those under "My Backup".
				if (!name.toLowerCase().contains(pattern.toLowerCase())
						|| Utils.isSystemItem(fullPath) && !fullPath.startsWith("/*My Backup"))
					continue;
				String sizeString = (String) resultEntry.get("Size");
				Long size = Long.valueOf(sizeString, 10);
				HashMap<String, Object> temp = new HashMap<String, Object>();
				temp.put("CIName", name);
				temp.put("CICreationDate",
						convertServerDateToClientDate((String) resultEntry.get("CreationDate")));
				temp.put("CISize", size);
				temp.put("CIPath", fullPath);
				temp.put("CIFileType", CommonIdentifiers.CIFileTypes.NSFileTypeRegular);
				temp.put("CIIsShared", Boolean.valueOf((String) resultEntry.get("IsPrivatelyShared"))
						.booleanValue() ? 1 : 0);
				temp.put("CIIsPubliclyShared", Boolean.valueOf((String) resultEntry.get("IsPubliclyShared"))
						.booleanValue() ? 1 : 0);
				temp.put("CIMimeType", resultEntry.get("MimeType"));
				temp.put("CIURL", resultEntry.get("DownloadUri"));
				searchResult.add(temp);
			}

		}

		if (sizeForFolders > 0 && foldersSearch
				&& !isSearchCanceledForPattern(pattern, searchType)) {
			for (HashMap<String, Object> resultEntry : (ArrayList<HashMap<String, Object>>) searchResultsFolders) {
				String path = (String) resultEntry.get("ParentPath");
				String name = (String) resultEntry.get("Name");
				String fullPath = stringByAppendingPathComponent(path, name);

				if (!name.toLowerCase().contains(pattern.toLowerCase())
						|| Utils.isSystemItem(fullPath) && !fullPath.startsWith("/*My Backup"))
					continue;
				String sizeString = (String) resultEntry.get("Size");
				Long size = Long.valueOf(sizeString, 10);
				Date date = convertServerDateToClientDate((String) resultEntry.get("CreationDate"));

				HashMap<String, Object> temp = new HashMap<String, Object>();
				temp.put("CIName", name);
				// A null date, from a missing or zero creation date, leaves CICreationDate out
				// instead of storing null.
				if (date != null) {
					temp.put("CICreationDate",
							convertServerDateToClientDate((String) resultEntry.get("CreationDate")));
				}
				temp.put("CISize", size);
				temp.put("CIPath", fullPath);
				temp.put("CIIsShared", Boolean.valueOf((String) resultEntry.get("IsPrivatelyShared"))
						.booleanValue() ? 1 : 0);
				temp.put("CIIsPubliclyShared", Boolean.valueOf((String) resultEntry.get("IsPubliclyShared"))
						.booleanValue() ? 1 : 0);
				temp.put("CIFileType", CommonIdentifiers.CIFileTypes.NSFileTypeDirectory);
				searchResult.add(temp);
				Log.d("myTag", "name: " + name + " ; path: " + fullPath);
			}
		}

		if (isSearchCanceledForPattern(pattern, searchType) == false) {
			Log.d(TAG, "INFO: Posting notification with new items for pattern " + pattern
					+ " and type " + searchTypeString + ". Total matches = " + totalMatches);
			HashMap<String, Object> userinfo = new HashMap<String, Object>();
			// The type is DASearchTypeFiles for folder hits too, and the two server totals are
			// posted separately as longs.
			userinfo.put("DASearchType", DASearchTypes.DASearchTypeFiles);
			userinfo.put("DAPattern", pattern);
			userinfo.put("DAItems", searchResult);
			userinfo.put("DATotalMatchesFiles", (long) totalMatchesFiles);
			userinfo.put("DATotalMatchesFolders", (long) totalMatchesFolders);
			NotificationCenter.postNotification("DAFoundItemsNotification", userinfo);
		}
		Log.d(TAG, "INFO: Found" + searchResult.size() + " items, requested for" + count
				+ "items for pattern " + pattern);
	}

	/**
	 * Searches albums for a pattern. With the album-name bit, every album whose name contains the
	 * pattern matches. With the album-files bit, each album's files are scanned in turn until
	 * startIndex + count matches exist. The first startIndex matches are then dropped, and the
	 * rest are posted with DASearchTypeAlbums unless the search was cancelled. A failed collection
	 * listing gives an empty list, so nothing matches.
	 */
	public void searchInAlbumsWithPattern(String pattern, int searchType, int startIndex, int count) {
		ArrayList<Object> albums = getFileCollections();
		ArrayList<Object> matches = new ArrayList<Object>();

		// Bit 2 of searchType matches album names.
		if ((searchType & CISearchType.CISearchTypeAlbums.value()) != 0) {
			// Album-name matches are not limited by startIndex + count, but they do count toward
			// that limit in the file scan.
			for (int i = 0; i < albums.size(); i++) {
				HashMap<String, Object> album = (HashMap<String, Object>) albums.get(i);
				String albumName = (String) album.get("Name");
				if (!albumName.toLowerCase().contains(pattern.toLowerCase()))
					continue;

				HashMap<String, Object> temp = new HashMap<String, Object>();
				temp.put("CIName", album.get("Name"));
				temp.put("CINumberOfElements", album.get("NumItems"));
				temp.put("CIFileType", CommonIdentifiers.CIFileTypes.NSFileTypeAlbum);
				matches.add(temp);
			}
			Log.d(TAG, "INFO: Start index = " + startIndex + ", count = " + count
					+ ", matched count = " + matches.size());
		}

		// Bit 1 of searchType matches files inside the albums.
		if ((searchType & CISearchType.CISearchTypeAlbumsFiles.value()) != 0) {
			for (int i = 0; i < albums.size(); i++) {
				HashMap<String, Object> album = (HashMap<String, Object>) albums.get(i);
				String albumName = (String) album.get("Name");
				// Cancellation is checked once per album, before its contents are fetched.
				if (isSearchCanceledForPattern(pattern, searchType)) {
					break;
				}

				Log.d(TAG, "INFO: Searching for pattern '" + pattern + "' in album '" + albumName
						+ "'.");

				ArrayList<Object> albumContents = getFileCollectionContents(albumName, "All");
				for (int j = 0; j < albumContents.size(); j++) {
					HashMap<String, Object> fileInfo = (HashMap<String, Object>) albumContents
							.get(j);
					String fileName = (String) fileInfo.get("Name");
					if (!fileName.toLowerCase().contains(pattern.toLowerCase())) {
						// Once startIndex + count matches exist, scanning stops: with startIndex
						// 20 and count 10 it stops at 30 matches, and items 20 to 29 are posted.
						if (startIndex + count <= matches.size()) {
							break;
						}
						continue;
					}

					String sizeString = (String) fileInfo.get("Size");
					Long size = Long.valueOf(sizeString, 10);
					String fullPath = stringByAppendingPathComponent(
							(String) fileInfo.get("ParentPath"), fileName);

					HashMap<String, Object> temp = new HashMap<String, Object>();
					temp.put("CIName", fileName);
					temp.put(
							"CICreationDate",
							convertServerDateToClientDate((String) fileInfo.get("CreationDate")));
					temp.put("CISize", size);
					temp.put("CIPath", fullPath);
					temp.put("CIFileType", CommonIdentifiers.CIFileTypes.NSFileTypeRegular);
					temp.put(
							"CIIsShared",
							Boolean.valueOf((String) fileInfo.get("IsPrivatelyShared"))
									.booleanValue() ? 1 : 0);
					temp.put("CIIsPubliclyShared", Boolean
							.valueOf((String) fileInfo.get("IsPubliclyShared")).booleanValue() ? 1
							: 0);
					temp.put("CIMimeType", fileInfo.get("MimeType"));
					temp.put("CIURL", fileInfo.get("DownloadUri"));
					matches.add(temp);

					if (startIndex + count <= matches.size()) {
						break;
					}
				}

				if (startIndex + count <= matches.size()) {
					break;
				}
			}
		}
		Log.d(TAG, "INFO: Start index = " + startIndex + ", count = " + count
				+ ", matched files count = " + matches.size());

		// The first startIndex matches (all of them when fewer were found) are dropped, leaving at
		// most count items for the page.
		matches.subList(0, Math.min(startIndex, matches.size())).clear();
		matches.trimToSize();

		if (!isSearchCanceledForPattern(pattern, searchType)) {
			HashMap<String, Object> userinfo = new HashMap<String, Object>();
			userinfo.put("DASearchType", DASearchTypes.DASearchTypeAlbums);
			userinfo.put("DAPattern", pattern);
			userinfo.put("DAItems", matches);
			NotificationCenter.postNotification("DAFoundItemsNotification", userinfo);
		}
	}

	/**
	 * Entry point for searches. It registers pattern followed by searchType as running (cat with
	 * type 5 becomes key cat5) and sends any type with a directory or directory-files bit to the
	 * file search. Other types go to the album search, with startIndexFiles as its start index. It
	 * posts CISearchFinishedNotification unless cancelled, and finally removes the key.
	 */
	public void searchWithPattern(String pattern, int searchType, int startIndexFiles,
			int startIndexFolders, int count, String startDirectory) {
		String key = pattern + searchType;
		mSearchPatterns.put(key, true);

		if ((searchType & CISearchType.CISearchTypeDirectories.value()) != 0 || (searchType & CISearchType.CISearchTypeDirectoriesFiles.value()) != 0) {
			searchInFilesWithPattern(pattern, searchType, startIndexFiles, startIndexFolders,
					count, startDirectory);
		}
		else {
			searchInAlbumsWithPattern(pattern, searchType, startIndexFiles, count);
		}

		if (!isSearchCanceledForPattern(pattern, searchType)) {
			Log.d(TAG, "INFO: Posting search finished for pattern " + pattern + " and type "
					+ searchType);
			HashMap<String, Object> userInfo = new HashMap<String, Object>();
			userInfo.put("DAPattern", pattern);
			userInfo.put("DASearchType", searchType);
			NotificationCenter.postNotification("CISearchFinishedNotification", userInfo);
		}

		mSearchPatterns.remove(key);
	}

	/**
	 * Marks a search cancelled by storing false; the key uses the enum's value, so it matches the
	 * int key built by searchWithPattern. For a search that is not running, the entry stays until
	 * searchWithPattern starts with the same key and overwrites it.
	 */
	public void cancelSearchForPattern(String pattern, CommonIdentifiers.CISearchType searchType) {
		mSearchPatterns.put(pattern + searchType.value, false);
	}

	/**
	 * Unboxes the stored flag, so the key must be registered; returns true after
	 * cancelSearchForPattern.
	 */
	public boolean isSearchCanceledForPattern(String pattern, int searchType) {
		return !((Boolean) mSearchPatterns.get(pattern + searchType));
	}

	/**
	 * True while the key is registered, including after a cancel.
	 */
	public boolean isSearchingWithPattern(String pattern, int searchType) {
		return mSearchPatterns.get(pattern + searchType) != null;
	}

	/**
	 * The caller builds the whole Share parameter map, escaping included.
	 */
	public boolean shareItems(HashMap<String, Object> dict) {
		runCommand("Share", dict, "FileSystem.asmx");
		return !mError;
	}

	public void recursiveXMLRequestBuilder(String xmlStr, String namespaceHolder,
			HashMap<String, Object> argDict, ArrayList<Object> order) {
		if (order != null) {
			StringBuilder xmlString = new StringBuilder(xmlStr);

			Iterator<Object> orderiterator = order.iterator();
			while (orderiterator.hasNext()) {
				Object key = orderiterator.next();
				appendObject(argDict.get(key), xmlString, namespaceHolder, (String) key);
			}
		}
		else {
			recursiveXMLRequestBuilder(new StringBuilder(xmlStr), namespaceHolder, argDict);
		}
	}

	/**
	 * Returns the Visitors map, or null on failure.
	 */
	public HashMap<String, Object> getVisitors() {
		HashMap<String, Object> dict = new HashMap<String, Object>();
		HashMap<String, Object> contents = null;

		contents = (HashMap<String, Object>) runCommand("GetVisitors", dict, "Account.asmx");
		if (contents != null) {
			contents = (HashMap<String, Object>) contents.get("Envelope");
			contents = (HashMap<String, Object>) contents.get("Body");
			contents = (HashMap<String, Object>) contents.get("GetVisitorsResponse");
			contents = (HashMap<String, Object>) contents.get("GetVisitorsResult");
			contents = (HashMap<String, Object>) contents.get("Visitors");
			return contents;
		}
		else {
			return null;
		}
	}

	/**
	 * Builds a nested NewVisitor element from the four escaped fields. An existing visitor still
	 * yields true, because sendHTTPRequestWithBody clears mError for that message.
	 */
	public boolean createVisitorWithFirstName(String firstName, String lastName, String email,
			String password) {
		HashMap<String, Object> temp = new HashMap<String, Object>();
		temp.put("FirstName", Utils.replaceXMLReserverdSymbols(firstName));
		temp.put("LastName", Utils.replaceXMLReserverdSymbols(lastName));
		temp.put("Email", Utils.replaceXMLReserverdSymbols(email));
		temp.put("Password", Utils.replaceXMLReserverdSymbols(password));
		HashMap<String, Object> dict = new HashMap<String, Object>();
		dict.put("NewVisitor", temp);
		runCommand("CreateVisitor", dict, "Account.asmx");
		return !mError;
	}

	/**
	 * Collection calls get the lowercase request wrapper chosen in runCommand.
	 */
	public boolean createFileCollection(String fileCollectionName, String fileCollectionType) {
		HashMap<String, Object> dict = new HashMap<String, Object>();
		dict.put("FileCollectionName", fixUpPath(fileCollectionName));
		dict.put("FileCollectionType", fileCollectionType);
		runCommand("CreateFileCollection", dict, "FileSystem.asmx");
		return !mError;
	}

	public boolean renameFileCollection(String oldName, String newName) {
		HashMap<String, Object> dict = new HashMap<String, Object>();
		dict.put("FileCollectionName", fixUpPath(oldName));
		dict.put("NewName", fixUpPath(newName));
		runCommand("RenameFileCollection", dict, "FileSystem.asmx");
		return !mError;
	}

	public boolean deleteFileCollection(String fileCollectionName) {
		HashMap<String, Object> dict = new HashMap<String, Object>();
		dict.put("FileCollectionName", fixUpPath(fileCollectionName));
		runCommand("DeleteFileCollection", dict, "FileSystem.asmx");
		return !mError;
	}

	/**
	 * Returns the files of one collection as a list: empty when the request failed or the
	 * collection holds no files, one element when the parser returned a single map, and the
	 * parser's own list when there are several. The name is escaped with
	 * Utils.replaceXMLReserverdSymbols, not fixUpPath.
	 */
	public ArrayList<Object> getFileCollectionContents(String fileCollectionName, String mimeType) {
		HashMap<String, Object> dict = new HashMap<String, Object>();
		dict.put("MimeTypeFilter", mimeType);
		dict.put("FileCollectionName", Utils.replaceXMLReserverdSymbols(fileCollectionName));
		ArrayList files;

		HashMap<String, Object> contents = null;
		contents = (HashMap<String, Object>) runCommand("GetFileCollectionContents", dict,
				"FileSystem.asmx");
		if (contents == null) {
			files = new ArrayList<Object>();
		}
		else {
			contents = (HashMap<String, Object>) contents.get("Envelope");
			contents = (HashMap<String, Object>) contents.get("Body");
			contents = (HashMap<String, Object>) contents.get("GetFileCollectionContentsResponse");
			contents = (HashMap<String, Object>) contents.get("GetFileCollectionContentsResult");
			contents = (HashMap<String, Object>) contents.get("FileList");

			Object tempFiles = contents.get("File");
			files = new ArrayList<Object>();
			if (tempFiles instanceof ArrayList) {
				// If there are multiple documents.
				files = (ArrayList<Object>) tempFiles;
			}
			else {
				// If it is a single document.
				if (tempFiles != null) {
					files.add((HashMap<String, Object>) tempFiles);
				}
			}
		}
		return files;
	}

	/**
	 * Returns the collection descriptions as a list, empty when the request failed or no
	 * collection exists.
	 */
	public ArrayList<Object> getFileCollections() {
		HashMap<String, Object> dict = new HashMap<String, Object>();
		HashMap<String, Object> requestResult = null;

		requestResult = (HashMap<String, Object>) runCommand("GetFileCollections", dict,
				"FileSystem.asmx");
		ArrayList filesInfos;
		if (requestResult == null) {
			filesInfos = new ArrayList<Object>();
		}
		else {
			requestResult = (HashMap<String, Object>) requestResult.get("Envelope");
			requestResult = (HashMap<String, Object>) requestResult.get("Body");
			requestResult = (HashMap<String, Object>) requestResult
					.get("GetFileCollectionsResponse");
			requestResult = (HashMap<String, Object>) requestResult
					.get("GetFileCollectionsResult");
			requestResult = (HashMap<String, Object>) requestResult.get("FileCollectionList");

			Object filesList = requestResult.get("FileCollectionInfo");
			filesInfos = new ArrayList<Object>();
			if (filesList == null) {
				return filesInfos;
			}
			// if there are multiple files
			try {
				// The cast is checked at run time against ArrayList, so a single map throws
				// ClassCastException, and the catch wraps that map in a one-element list.
				filesInfos = (ArrayList<Object>) filesList;
			}
			catch (Exception e) {
				// if it is a single file
				filesInfos.add(filesList);
			}
		}
		return filesInfos;
	}

	public boolean addFile(String filePath, String fileCollectionName) {
		HashMap<String, Object> dict = new HashMap<String, Object>();
		dict.put("FilePath", fixUpPath(filePath));
		dict.put("FileCollectionName", fixUpPath(fileCollectionName));
		runCommand("AddFileToFileCollection", dict, "FileSystem.asmx");
		return !mError;
	}

	public boolean removeFile(String filePath, String fileCollectionName) {
		HashMap<String, Object> dict = new HashMap<String, Object>();
		dict.put("FilePath", fixUpPath(filePath));
		dict.put("FileCollectionName", fixUpPath(fileCollectionName));
		runCommand("RemoveFileFromFileCollection", dict, "FileSystem.asmx");
		return !mError;
	}

	/**
	 * Wraps each value in its own {string: value} map, so each is written inside a separate repeat
	 * of the parent element.
	 */
	public ArrayList<Object> stringsToDictionaries(ArrayList<Object> strings) {
		ArrayList<Object> stringsInDictionaries = new ArrayList<Object>();

		for (Object string : strings) {
			HashMap<String, Object> temp = new HashMap<String, Object>();
			temp.put("string", string);
			stringsInDictionaries.add(temp);
		}
		return stringsInDictionaries;
	}

	/**
	 * Puts the whole list under one string key, so the parent element is written once and holds
	 * one string element per value.
	 */
	public HashMap<String, Object> stringsToDictionary(ArrayList<Object> strings) {
		HashMap<String, Object> stringsInDictionary = new HashMap<String, Object>();
		stringsInDictionary.put("string", strings);
		return stringsInDictionary;
	}

	public boolean shareFileCollections(HashMap<String, Object> dict) {
		runCommand("ShareFileCollection", dict, "FileSystem.asmx");
		return !mError;
	}

	/**
	 * PublicShare is sent as true or false; the path is escaped with fixUpPath and the visitor
	 * with Utils.replaceXMLReserverdSymbols.
	 */
	public boolean removeShare(String path, String visitor, boolean isPublicShare) {
		HashMap<String, Object> dict = new HashMap<String, Object>();
		dict.put("Path", fixUpPath(path));
		dict.put("Visitor", Utils.replaceXMLReserverdSymbols(visitor));
		dict.put("PublicShare", Boolean.toString(isPublicShare));
		runCommand("RemoveShare", dict, "FileSystem.asmx");
		return !mError;
	}

	/*
	 * Stops sharing the given collections with the given visitors.
	 */
	public Boolean stopSharingFileCollections(ArrayList<Object> fileCollectionNames,
			ArrayList<Object> emails, boolean isPublic) {
		// Each name and address becomes its own {string: value} map, giving one
		// FileCollectionNames element and one VisitorEmails element per entry.
		HashMap<String, Object> dict = new HashMap<String, Object>();
		// Names and addresses arrive as typed; they are escaped here, as in the other collection calls.
		ArrayList<Object> names = new ArrayList<Object>();
		for (Object name : fileCollectionNames) {
			names.add(fixUpPath((String) name));
		}
		ArrayList<Object> visitors = new ArrayList<Object>();
		for (Object email : emails) {
			visitors.add(Utils.replaceXMLReserverdSymbols((String) email));
		}
		dict.put("FileCollectionNames", stringsToDictionaries(names));
		dict.put("VisitorEmails", stringsToDictionaries(visitors));
		dict.put("PublicShare", Boolean.toString(isPublic));
		runCommand("StopSharingFileCollection", dict, "FileSystem.asmx");
		return !mError;
	}

	// SSL support.
	protected SocketFactory getSocketFactory() {
		// Returns a TLS socket factory when USE_HTTPS is set, and the plain default factory
		// otherwise. If the TLS context cannot be built, the failure is only logged and null is
		// returned, which makes the next request fail inside getSOAPResponseForRequest.
		SocketFactory out = null;
		if (USE_HTTPS) {
			try
			{
				SSLContext sc = SSLContext.getInstance("TLS");
				// Default trust managers validate the server certificate chain.
				sc.init(null, null, new SecureRandom());
				out = sc.getSocketFactory();
			}
			catch (Exception e)
			{
				Log.e(TAG, "Unable to create ssl socket factory.", e);
			}
		}
		else {
			out = SocketFactory.getDefault();

		}
		return out;
	}

	/**
	 * Joins a parent path and a name with a single separator: (/a, b) and (/a/, b) both give /a/b,
	 * and an empty parent gives just b. A null parent throws NullPointerException.
	 */
	private String stringByAppendingPathComponent(String path, String name) {
		if (!path.equals("")) {
			if (path.endsWith("/")) {
				name = path + name;
			}
			else {
				name = path + "/" + name;
			}
		}
		return name;
	}

	/**
	 * Logs XML at verbose level, with a line break and indentation at each >< boundary. Each pass
	 * rewrites only the first remaining >< pair, so the loop ends when none is left. Indentation
	 * grows by two spaces when neither this boundary nor the next leads into a closing tag, and
	 * shrinks by two around closing tags, never below zero.
	 */
	public static void xmlStringToLog(String base) {
		String string = base;
		boolean sameLine = false;
		String spaces = "";
		String temp, tmpstr, temp2;

		while (string.contains("><")) {
			if (string.indexOf("><") == string.indexOf("></")) {
				sameLine = true;
			}
			else {
				sameLine = false;
			}

			temp = string.substring(string.indexOf("><") + 2, string.length());
			boolean nextSameLine;
			if (temp.indexOf("<") == temp.indexOf("</")) {
				nextSameLine = true;
			}
			else {
				nextSameLine = false;
			}
			temp2 = string.substring(0, string.indexOf("><"));
			if (sameLine && temp2.lastIndexOf("</") == temp2.lastIndexOf("<")
					&& temp2.lastIndexOf("</") > temp2.lastIndexOf(" </") + 1
					&& spaces.length() >= 2) {
				spaces = spaces.substring(0, spaces.length() - 2);
			}

			tmpstr = ">\n" + spaces + "<";
			string = string.replaceFirst("><", tmpstr);
			if (sameLine && nextSameLine) {
				if (spaces.length() >= 2) {
					spaces = spaces.substring(0, spaces.length() - 2);
				}
			}
			else if (!sameLine && !nextSameLine) {
				spaces += "  ";
			}

		}
		Log.v(TAG, string);
	}

	/**
	 * Fixed pair that matches the gSoap/2.7 User-Agent sent with each request.
	 */
	public int[] getSoapVersion() {
		return new int[] { 2, 7 };
	}

	/**
	 * Values posted as DASearchType: searchInFilesWithPattern sends Files and
	 * searchInAlbumsWithPattern sends Albums, while the finished notification of searchWithPattern
	 * carries the raw int type instead.
	 */
	static class DASearchTypes
	{
		public static final int DASearchTypeAlbums = 1;
		public static final int DASearchTypeFiles = 0;
	}
}
