/*
 * A small working replacement of the app's storage server, used for tests and local runs.
 *
 * It speaks the SOAP-over-HTTP protocol the app's client (Common/DigiAccess) uses, on
 * http://127.0.0.1:80 (the app's port is fixed). Each user's folders and files live on disk under
 * <dataDir>/<user>/; ids, dates, shares, albums, visitors, pending uploads and tokens are kept in
 * memory. Users come from a properties file: "user=password" and optional "user.quota=bytes".
 *
 * POST /<any version>/<Service>.asmx   SOAP command, dispatched on the local name of the Body's
 *                                      first child; credentials come from the SOAP header.
 * GET  /<version>/Download.ashx?id=..&token=..   file bytes (token from LogOn)
 * GET  /<version>/Preview.ashx?id=..&token=..    preview of an image (the image itself)
 * GET  /<version>/Public.ashx?s=..[&id=..]       public link of a shared file, folder or album
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.Account.Album;
import stubs.Account.Failure;
import stubs.Account.Node;
import stubs.Account.Visitor;

public final class StorageServer {
	private static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
	private static final String HOST = "http://127.0.0.1";
	private static final int PORT = 80;
	private static final long DEFAULT_QUOTA = 1L << 30;
	private static final long TOKEN_LIFETIME_MS = 24L * 60 * 60 * 1000;
	/** The client drops response bodies shorter than this without parsing them. */
	private static final int MIN_BODY = 253;
	private static final String OK_MESSAGE = "Operation successful.";
	/** The client treats this failure message as success (DigiAccess.sendHTTPRequestWithBody). */
	private static final String VISITOR_EXISTS = "The visitor already exists.";

	private static final class Token {
		final Account account;
		final long expires;

		Token(Account account, long expires) {
			this.account = account;
			this.expires = expires;
		}
	}

	private final HttpServer http;
	private final ExecutorService pool;
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, Token> tokens = new HashMap<>();
	private final SecureRandom random = new SecureRandom();

	private StorageServer(File usersFile, File dataDir) throws IOException {
		Properties users = new Properties();
		try (Reader r = Files.newBufferedReader(usersFile.toPath(), StandardCharsets.UTF_8)) {
			users.load(r);
		}
		// Uploads are assembled in <dataDir>/.tmp and then moved into place; leftovers are dropped.
		File tmp = new File(dataDir, ".tmp");
		Files.createDirectories(tmp.toPath());
		File[] leftovers = tmp.listFiles();
		for (File f : leftovers == null ? new File[0] : leftovers) {
			f.delete();
		}
		AtomicLong ids = new AtomicLong();
		for (String user : new TreeSet<>(users.stringPropertyNames())) {
			if (user.endsWith(".quota")) {
				continue;
			}
			if (user.isEmpty() || user.startsWith(".") || user.contains("/") || user.contains("\\")) {
				throw new IOException("Invalid user name in " + usersFile + ": " + user);
			}
			String q = users.getProperty(user + ".quota");
			long quota;
			try {
				quota = q == null ? DEFAULT_QUOTA : Long.parseLong(q.trim());
			}
			catch (NumberFormatException e) {
				throw new IOException("Invalid quota for " + user + " in " + usersFile + ": " + q);
			}
			accounts.put(user, new Account(user, users.getProperty(user), quota, new File(dataDir, user), tmp, ids));
		}
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "storage-server");
			t.setDaemon(true);
			return t;
		});
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 64);
		http.setExecutor(pool);
		http.createContext("/", ex -> {
			try {
				handle(ex);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				ex.close();
			}
		});
	}

	/** Reads the users file, loads every user's tree from dataDir and listens on 127.0.0.1:80. */
	public static StorageServer start(File usersFile, File dataDir) throws IOException {
		StorageServer s = new StorageServer(usersFile, dataDir);
		s.http.start();
		return s;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** Arguments: [usersFile [dataDir]]. Runs until killed. */
	public static void main(String[] args) throws Exception {
		File users = new File(args.length > 0 ? args[0] : "stubs/users.properties");
		File data = args.length > 1 ? new File(args[1])
				: new File("target").isDirectory() ? new File("target", "storage-data")
						: new File(System.getProperty("java.io.tmpdir"), "storage-data");
		start(users, data);
		System.out.println("Storage server listening on " + HOST + ":" + PORT + "/ (users " + users
				+ ", data in " + data.getAbsolutePath() + ")");
		Thread.currentThread().join();
	}

	// ================================================================ HTTP

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		int slash = path.lastIndexOf('/');
		String last = path.substring(slash + 1).toLowerCase(Locale.ROOT);
		String base = HOST + path.substring(0, Math.max(0, slash));
		String method = ex.getRequestMethod();
		if (method.equals("POST") && last.endsWith(".asmx")) {
			soap(ex, base);
		}
		else if (method.equals("GET") && (last.equals("download.ashx") || last.equals("preview.ashx"))) {
			download(ex, last.equals("preview.ashx"));
		}
		else if (method.equals("GET") && last.equals("public.ashx")) {
			publicLink(ex, base);
		}
		else {
			send(ex, 404, "text/plain; charset=utf-8", "Not found\n".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(body);
		}
	}

	private static void send(HttpExchange ex, String type, String name, FileChannel ch) throws IOException {
		try (ch; InputStream in = Channels.newInputStream(ch)) {
			long length = ch.size();
			ex.getResponseHeaders().set("Content-Type", type);
			ex.getResponseHeaders().set("Content-Disposition",
					"inline; filename*=UTF-8''" + java.net.URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"));
			ex.sendResponseHeaders(200, length == 0 ? -1 : length);
			try (OutputStream o = ex.getResponseBody()) {
				in.transferTo(o);
			}
		}
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				String v = eq < 0 ? "" : pair.substring(eq + 1);
				q.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	private static long parseId(String s) {
		try {
			return s == null ? -1 : Long.parseLong(s.trim());
		}
		catch (NumberFormatException e) {
			return -1;
		}
	}

	private void download(HttpExchange ex, boolean preview) throws IOException {
		Map<String, String> q = query(ex);
		FileChannel ch;
		String mime, name;
		synchronized (this) {
			Token t = tokens.get(q.get("token"));
			if (t == null || t.expires < System.currentTimeMillis()) {
				send(ex, 403, "text/plain; charset=utf-8", "Invalid or expired token\n".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Node n = t.account.byId.get(parseId(q.get("id")));
			mime = n == null ? "" : mimeOf(n.name);
			if (n == null || n.dir || (preview && !Account.isImage(mime))) {
				send(ex, 404, "text/plain; charset=utf-8", "Not found\n".getBytes(StandardCharsets.UTF_8));
				return;
			}
			name = n.name;
			ch = FileChannel.open(t.account.fileOf(n).toPath());
		}
		send(ex, mime, name, ch);
	}

	private void publicLink(HttpExchange ex, String base) throws IOException {
		Map<String, String> q = query(ex);
		String s = q.get("s");
		FileChannel ch = null;
		String mime = null, name = null;
		StringBuilder html = null;
		synchronized (this) {
			Account acc = null;
			Object target = null;
			for (Account a : accounts.values()) {
				if (s != null && a.links.containsKey(s)) {
					acc = a;
					target = a.links.get(s);
				}
			}
			List<Node> files = new ArrayList<>();
			String title = null;
			if (target instanceof Node && acc.byId.get(((Node) target).id) == target) {
				Node n = (Node) target;
				title = n.name;
				collectFiles(n, files);
			}
			else if (target instanceof Album && acc.albums.containsValue(target)) {
				title = ((Album) target).name;
				files.addAll(acc.albumFiles((Album) target));
			}
			if (title == null) {
				send(ex, 404, "text/plain; charset=utf-8", "Not found\n".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Node file = null;
			if (target instanceof Node && !((Node) target).dir) {
				file = (Node) target;
			}
			else if (q.containsKey("id")) {
				long id = parseId(q.get("id"));
				for (Node f : files) {
					if (f.id == id) {
						file = f;
					}
				}
				if (file == null) {
					send(ex, 404, "text/plain; charset=utf-8", "Not found\n".getBytes(StandardCharsets.UTF_8));
					return;
				}
			}
			if (file != null) {
				mime = mimeOf(file.name);
				name = file.name;
				ch = FileChannel.open(acc.fileOf(file).toPath());
			}
			else {
				html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
						.append(Xml.escape(title)).append("</title></head><body><h1>").append(Xml.escape(title))
						.append("</h1><ul>");
				for (Node f : files) {
					html.append("<li><a href=\"").append(base).append("/Public.ashx?s=").append(s).append("&amp;id=")
							.append(f.id).append("\">").append(Xml.escape(f.name)).append("</a></li>");
				}
				html.append("</ul></body></html>\n");
			}
		}
		if (ch != null) {
			send(ex, mime, name, ch);
		}
		else {
			send(ex, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void collectFiles(Node n, List<Node> out) {
		if (!n.dir) {
			out.add(n);
		}
		for (Node c : n.children.values()) {
			collectFiles(c, out);
		}
	}

	// ================================================================ SOAP

	private void soap(HttpExchange ex, String base) throws IOException {
		byte[] request = ex.getRequestBody().readAllBytes();
		Element env;
		try {
			env = Xml.parse(request);
		}
		catch (Exception e) {
			sendSoap(ex, 500, fault(SOAP11, "Client", "The request is not well-formed XML."));
			return;
		}
		String envNs = env.getNamespaceURI() == null ? SOAP11 : env.getNamespaceURI();
		List<Element> commands = Xml.children(Xml.child(env, "Body"), null);
		if (!Xml.localName(env).equals("Envelope") || commands.isEmpty()) {
			sendSoap(ex, 500, fault(envNs, "Client", "No SOAP Envelope/Body command found."));
			return;
		}
		Element command = commands.get(0);
		String name = Xml.localName(command);
		String ns = command.getNamespaceURI() == null ? "urn:storage" : command.getNamespaceURI();
		Element req = Xml.child(command, "Request");
		if (req == null) {
			req = Xml.child(command, "request");
		}
		if (req == null) {
			req = command;
		}
		Element header = Xml.child(env, "Header");
		Element userEl = Xml.find(header, "Username"), passEl = Xml.find(header, "Password");
		String user = userEl == null ? null : userEl.getTextContent().trim();
		String pass = passEl == null ? null : passEl.getTextContent();

		String response;
		int code = 200;
		synchronized (this) {
			Account acc = user == null ? null : accounts.get(user);
			if (acc == null || !acc.password.equals(pass)) {
				// A Fault: for LogOn the client reports "wrong credentials", for others a failure.
				sendSoap(ex, 500, fault(envNs, "Client", "Invalid user name or password."));
				return;
			}
			Xml.Out out = new Xml.Out();
			String message = OK_MESSAGE;
			boolean known = true;
			try {
				known = run(name, req, acc, base, out);
			}
			catch (Failure f) {
				message = f.getMessage();
			}
			catch (IOException | RuntimeException e) {
				message = "Operation failed: " + e;
			}
			if (!known) {
				code = 500;
				response = fault(envNs, "Client", "Unknown command: " + name);
			}
			else {
				boolean ok = message.equals(OK_MESSAGE);
				if (acc.sessionId == null) {
					acc.sessionId = newToken();
				}
				// Exactly one OperationResult, directly in <Command>Result, where the client looks.
				Xml.Out r = new Xml.Out().open("OperationResult")
						.text("OperationStatus", ok ? "Success" : "Failure")
						.text("Message", message)
						.text("SessionId", ok ? acc.sessionId : null)
						.close("OperationResult");
				response = envelope(envNs, "<" + name + "Response xmlns=\"" + Xml.escape(ns) + "\"><" + name
						+ "Result>" + r + (ok ? out : "") + "</" + name + "Result></" + name + "Response>");
			}
		}
		sendSoap(ex, code, response);
	}

	private static String envelope(String envNs, String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + Xml.escape(envNs)
				+ "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	private static String fault(String envNs, String code, String reason) {
		if (envNs.equals(SOAP12)) {
			return envelope(envNs, "<soap:Fault><soap:Code><soap:Value>soap:" + (code.equals("Client") ? "Sender" : "Receiver")
					+ "</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"en\">" + Xml.escape(reason)
					+ "</soap:Text></soap:Reason></soap:Fault>");
		}
		return envelope(envNs, "<soap:Fault><faultcode>soap:" + code + "</faultcode><faultstring>" + Xml.escape(reason)
				+ "</faultstring></soap:Fault>");
	}

	private static void sendSoap(HttpExchange ex, int code, String xml) throws IOException {
		StringBuilder b = new StringBuilder(xml);
		int size = xml.getBytes(StandardCharsets.UTF_8).length;
		if (size < MIN_BODY) {
			// The client ignores shorter bodies; pad with a comment after the root element.
			b.append("\n<!--").append(" ".repeat(Math.max(0, MIN_BODY - size - 8))).append("-->");
		}
		send(ex, code, "text/xml; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
	}

	private String newToken() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}

	// ================================================================ commands

	private static String param(Element req, String name) {
		return Xml.text(req, name);
	}

	private static boolean flag(Element req, String name) {
		String v = param(req, name);
		return v != null && v.trim().equalsIgnoreCase("true");
	}

	private static long number(Element req, String name, long fallback) {
		String v = param(req, name);
		if (v == null || v.trim().isEmpty()) {
			return fallback;
		}
		try {
			return Long.parseLong(v.trim());
		}
		catch (NumberFormatException e) {
			throw new Failure("Operation failed: " + name + " is not a number: " + v);
		}
	}

	/** Runs one command; returns false for an unknown command name. */
	private boolean run(String command, Element req, Account acc, String base, Xml.Out out) throws IOException {
		switch (command) {
			// ------------------------------------------------ Account.asmx
			case "LogOn": {
				long now = System.currentTimeMillis();
				tokens.values().removeIf(t -> t.expires < now);
				acc.sessionId = newToken();
				String token = newToken();
				tokens.put(token, new Token(acc, now + TOKEN_LIFETIME_MS));
				out.text("Token", token);
				return true;
			}
			case "GetVisitors":
				out.open("Visitors");
				for (Visitor v : acc.visitors.values()) {
					out.open("Visitor").text("FirstName", v.firstName).text("LastName", v.lastName)
							.text("Email", v.email).text("Password", v.password).close("Visitor");
				}
				out.close("Visitors");
				return true;
			case "CreateVisitor": {
				Element v = Xml.child(req, "NewVisitor");
				String email = v == null ? null : Xml.text(v, "Email");
				if (email == null || email.trim().isEmpty()) {
					throw new Failure("Operation failed: the visitor needs an e-mail address.");
				}
				email = email.trim();
				String key = email.toLowerCase(Locale.ROOT);
				if (acc.visitors.containsKey(key)) {
					throw new Failure(VISITOR_EXISTS);
				}
				acc.visitors.put(key, new Visitor(Xml.text(v, "FirstName"), Xml.text(v, "LastName"), email,
						Xml.text(v, "Password")));
				return true;
			}
			case "GetAccountActivity":
				// No activity log is kept.
				out.open("FileActivities").close("FileActivities").open("DirectoryActivities").close("DirectoryActivities");
				return true;

			// ------------------------------------------------ FileSystem.asmx
			case "GetAvailableSpace": {
				long used = acc.inUse();
				out.open("SpaceInfo").text("Total", acc.quota).text("InUse", used)
						.text("Available", Math.max(0, acc.quota - used)).close("SpaceInfo");
				return true;
			}
			case "GetDirectoryContents": {
				Node dir = acc.need(param(req, "Path"), true);
				String filter = param(req, "ContentsFilter");
				boolean dirs = filter == null || !filter.trim().equalsIgnoreCase("Files");
				boolean files = filter == null || !filter.trim().equalsIgnoreCase("Directories");
				List<Node> ds = new ArrayList<>(), fs = new ArrayList<>();
				for (Node c : dir.children.values()) {
					(c.dir ? ds : fs).add(c);
				}
				out.open("DirectoryContents");
				if (dirs && !ds.isEmpty()) {
					out.open("Directories");
					for (Node c : ds) {
						entry(out, "Directory", acc, c, base);
					}
					out.close("Directories");
				}
				if (files && !fs.isEmpty()) {
					out.open("Files");
					for (Node c : fs) {
						entry(out, "File", acc, c, base);
					}
					out.close("Files");
				}
				out.close("DirectoryContents");
				return true;
			}
			case "GetFileDetails":
				entry(out, "File", acc, acc.need(param(req, "Path"), false), base);
				return true;
			case "GetDirectoryDetails":
				entry(out, "Directory", acc, acc.need(param(req, "Path"), true), base);
				return true;
			case "CreateDirectory":
				acc.createDirectory(param(req, "Path"), flag(req, "CreateTree"));
				return true;
			case "CreateFile":
				acc.createFile(param(req, "Path"));
				return true;
			case "DeleteDirectory":
			case "DeleteFile":
				// Recycle is accepted; items are deleted.
				acc.delete(param(req, "Path"), command.equals("DeleteDirectory"));
				return true;
			case "MoveFile":
			case "MoveDirectory":
				acc.move(param(req, "SourcePath"), param(req, "DestinationPath"), command.equals("MoveDirectory"));
				return true;
			case "RenameFile":
			case "RenameDirectory":
				acc.rename(param(req, "Path"), param(req, "NewName"), command.equals("RenameDirectory"));
				return true;
			case "Search": {
				String type = param(req, "SearchType");
				boolean dirs = type != null && type.trim().equalsIgnoreCase("Directories");
				String startDir = param(req, "StartDirectory");
				Node start = startDir == null || startDir.trim().isEmpty() ? acc.root : acc.need(startDir, true);
				String asc = param(req, "IsAscending");
				List<Node> hits = acc.search(param(req, "SearchString"), dirs, start,
						asc == null || !asc.trim().equalsIgnoreCase("false"));
				long min = number(req, "MinSize", -1), max = number(req, "MaxSize", -1);
				if (min >= 0 || max >= 0) {
					hits.removeIf(n -> Account.sizeOf(n) < min || (max >= 0 && Account.sizeOf(n) > max));
				}
				long from = Math.max(0, number(req, "StartIndex", 0));
				long count = number(req, "Count", -1);
				long to = count < 0 ? hits.size() : Math.min(hits.size(), from + count);
				out.text("TotalMatches", hits.size());
				out.open(dirs ? "Directories" : "Files");
				for (long i = from; i < to; i++) {
					entry(out, dirs ? "Directory" : "File", acc, hits.get((int) i), base);
				}
				out.close(dirs ? "Directories" : "Files");
				return true;
			}
			case "Share": {
				List<Node> nodes = new ArrayList<>();
				for (String p : Xml.strings(req, "Paths")) {
					nodes.add(acc.need(p, null));
				}
				if (nodes.isEmpty()) {
					throw new Failure("Operation failed: no path to share.");
				}
				List<String> visitors = new ArrayList<>();
				for (Element perms : Xml.children(req, "Permissions")) {
					for (Element perm : Xml.children(perms, "Permission")) {
						String v = Xml.text(perm, "Visitor");
						if (v != null && !v.trim().isEmpty()) {
							visitors.add(v.trim());
						}
					}
				}
				boolean pub = flag(req, "PublicShare");
				if (!pub && visitors.isEmpty()) {
					throw new Failure("Operation failed: nobody to share with.");
				}
				for (Node n : nodes) {
					if (n == acc.root) {
						throw new Failure("Operation failed: this folder cannot be shared: " + acc.pathOf(n));
					}
				}
				for (Node n : nodes) {
					if (pub && n.publicToken == null) {
						n.publicToken = newToken();
						acc.links.put(n.publicToken, n);
					}
					n.visitors.addAll(visitors);
				}
				return true;
			}
			case "RemoveShare": {
				Node n = acc.need(param(req, "Path"), null);
				String visitor = param(req, "Visitor");
				boolean pub = flag(req, "PublicShare");
				if (pub && n.publicToken != null) {
					acc.links.remove(n.publicToken);
					n.publicToken = null;
				}
				if (visitor != null && !visitor.trim().isEmpty()) {
					n.visitors.remove(visitor.trim());
				}
				else if (!pub) {
					n.visitors.clear();
				}
				return true;
			}
			case "CreateFileCollection": {
				String name = Account.checkName(param(req, "FileCollectionName"));
				if (acc.albums.containsKey(name)) {
					throw new Failure("Operation failed: an album with that name exists: " + name);
				}
				String type = param(req, "FileCollectionType");
				acc.albums.put(name, new Album(name, type == null || type.trim().isEmpty() ? "Generic" : type.trim()));
				return true;
			}
			case "RenameFileCollection": {
				Album a = acc.album(param(req, "FileCollectionName"));
				String name = Account.checkName(param(req, "NewName"));
				if (!name.equals(a.name)) {
					if (acc.albums.containsKey(name)) {
						throw new Failure("Operation failed: an album with that name exists: " + name);
					}
					// Rebuild the map so the album keeps its place in the order.
					Map<String, Album> copy = new LinkedHashMap<>(acc.albums);
					acc.albums.clear();
					for (Album x : copy.values()) {
						acc.albums.put(x == a ? name : x.name, x);
					}
					a.name = name;
				}
				return true;
			}
			case "DeleteFileCollection": {
				Album a = acc.album(param(req, "FileCollectionName"));
				acc.albums.remove(a.name);
				if (a.publicToken != null) {
					acc.links.remove(a.publicToken);
				}
				return true;
			}
			case "GetFileCollections":
				out.open("FileCollectionList");
				for (Album a : acc.albums.values()) {
					out.open("FileCollectionInfo").text("Name", a.name).text("Type", a.type)
							.text("NumItems", acc.albumFiles(a).size())
							.text("IsPrivatelyShared", !a.visitors.isEmpty())
							.text("IsPubliclyShared", a.publicToken != null)
							.text("PublicURI", a.publicToken == null ? null : base + "/Public.ashx?s=" + a.publicToken)
							.close("FileCollectionInfo");
				}
				out.close("FileCollectionList");
				return true;
			case "GetFileCollectionContents": {
				Album a = acc.album(param(req, "FileCollectionName"));
				String filter = param(req, "MimeTypeFilter");
				filter = filter == null ? "all" : filter.trim().toLowerCase(Locale.ROOT);
				out.open("FileList");
				for (Node n : acc.albumFiles(a)) {
					if (filter.equals("all") || filter.equals("none") || filter.isEmpty()
							|| mimeOf(n.name).startsWith(filter + "/")) {
						entry(out, "File", acc, n, base);
					}
				}
				out.close("FileList");
				return true;
			}
			case "AddFileToFileCollection": {
				Album a = acc.album(param(req, "FileCollectionName"));
				Node n = acc.need(param(req, "FilePath"), false);
				if (!a.fileIds.contains(n.id)) {
					a.fileIds.add(n.id);
				}
				return true;
			}
			case "RemoveFileFromFileCollection": {
				Album a = acc.album(param(req, "FileCollectionName"));
				Node n = acc.need(param(req, "FilePath"), false);
				if (!a.fileIds.remove(Long.valueOf(n.id))) {
					throw new Failure("Operation failed: the file is not in the album: " + acc.pathOf(n));
				}
				return true;
			}
			case "ShareFileCollection": {
				List<Album> list = new ArrayList<>();
				for (String name : Xml.strings(req, "FileCollectionNames")) {
					list.add(acc.album(name));
				}
				if (list.isEmpty()) {
					throw new Failure("Operation failed: no album to share.");
				}
				List<String> emails = Xml.strings(req, "VisitorEmails");
				for (Album a : list) {
					// The app reads a link for the album afterwards even though it sends
					// PublicShare=false, so every shared album gets one.
					if (a.publicToken == null) {
						a.publicToken = newToken();
						acc.links.put(a.publicToken, a);
					}
					for (String e : emails) {
						a.visitors.add(e.trim());
					}
				}
				return true;
			}
			case "StopSharingFileCollection": {
				List<Album> list = new ArrayList<>();
				for (String name : Xml.strings(req, "FileCollectionNames")) {
					list.add(acc.album(name));
				}
				List<String> emails = Xml.strings(req, "VisitorEmails");
				boolean pub = flag(req, "PublicShare");
				for (Album a : list) {
					if (pub && a.publicToken != null) {
						acc.links.remove(a.publicToken);
						a.publicToken = null;
					}
					for (String e : emails) {
						a.visitors.remove(e.trim());
					}
					if (emails.isEmpty() && !pub) {
						a.visitors.clear();
					}
				}
				return true;
			}

			// ------------------------------------------------ Transfer.asmx
			case "Write": {
				String data = param(req, "Data");
				byte[] bytes;
				try {
					bytes = Base64.getMimeDecoder().decode(data == null ? "" : data.trim());
				}
				catch (IllegalArgumentException e) {
					throw new Failure("Operation failed: Data is not base64.");
				}
				acc.write(param(req, "Path"), number(req, "Offset", 0), bytes);
				return true;
			}
			case "Commit":
				entry(out, "File", acc, acc.commit(param(req, "Path")), base);
				return true;
			default:
				return false;
		}
	}

	/** A directory or file entry as the app's listing, details, search and album code reads it. */
	private static void entry(Xml.Out out, String tag, Account acc, Node n, String base) {
		out.open(tag);
		if (n != acc.root) {
			out.text("Name", n.name).text("ParentPath", acc.pathOf(n.parent));
		}
		out.text("Size", Account.sizeOf(n))
				.text("CreationDate", date(n.created))
				.text("IsPrivatelyShared", !n.visitors.isEmpty())
				.text("IsPubliclyShared", n.publicToken != null)
				.text("PublicURI", n.publicToken == null ? null : base + "/Public.ashx?s=" + n.publicToken);
		if (!n.dir) {
			String mime = mimeOf(n.name);
			out.text("MimeType", mime).text("DownloadUri", base + "/Download.ashx?id=" + n.id);
			out.open("Previews");
			if (Account.isImage(mime)) {
				out.open("Small").text("Uri", base + "/Preview.ashx?id=" + n.id).close("Small");
			}
			out.close("Previews");
		}
		out.close(tag);
	}

	/** Dates as the client parses them (yyyy-MM-dd'T'HH:mm:ss.SSS, read as MST by DigiAccess). */
	private static String date(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ROOT);
		f.setTimeZone(TimeZone.getTimeZone("MST"));
		return f.format(new Date(millis));
	}

	private static final Map<String, String> MIME = new HashMap<>();

	static {
		String[] table = {
			"jpg jpeg jpe", "image/jpeg", "png", "image/png", "gif", "image/gif", "bmp", "image/bmp",
			"webp", "image/webp", "tif tiff", "image/tiff", "heic", "image/heic",
			"mp3", "audio/mpeg", "m4a", "audio/mp4", "m4p", "audio/x-m4p", "aac", "audio/aac", "wav", "audio/x-wav",
			"ogg oga", "audio/ogg", "flac", "audio/flac", "amr", "audio/amr", "wma", "audio/x-ms-wma", "mid midi", "audio/midi",
			"mp4 m4v", "video/mp4", "3gp", "video/3gpp", "3g2", "video/3gpp2", "mov", "video/quicktime",
			"avi", "video/x-msvideo", "mkv", "video/x-matroska", "webm", "video/webm", "wmv", "video/x-ms-wmv",
			"mpg mpeg", "video/mpeg", "flv", "video/x-flv",
			"txt log", "text/plain", "htm html", "text/html", "csv", "text/csv", "xml", "text/xml", "rtf", "application/rtf",
			"pdf", "application/pdf", "doc", "application/msword",
			"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
			"xls", "application/vnd.ms-excel", "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
			"ppt", "application/vnd.ms-powerpoint",
			"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
			"zip", "application/zip", "json", "application/json", "apk", "application/vnd.android.package-archive",
		};
		for (int i = 0; i < table.length; i += 2) {
			for (String ext : table[i].split(" ")) {
				MIME.put(ext, table[i + 1]);
			}
		}
	}

	static String mimeOf(String name) {
		int dot = name.lastIndexOf('.');
		String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
		String m = MIME.get(ext);
		if (m == null) {
			m = URLConnection.getFileNameMap().getContentTypeFor(name);
		}
		return m == null ? "application/octet-stream" : m;
	}
}
