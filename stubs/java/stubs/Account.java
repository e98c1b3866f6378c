/*
 * Part of a small working replacement of the app's storage server, used for tests and local runs.
 * One user's storage: a tree of folders and files kept on disk under <dataDir>/<user>/, plus the
 * in-memory data the disk cannot hold (ids, dates, shares, albums, visitors, pending uploads).
 * Not thread-safe: StorageServer serialises all calls.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.stream.Stream;

final class Account {
	/** The backups root the app shows under "Backups"; it exists for every user. */
	static final String BACKUPS = "*My Backup";

	/** A refused operation; the message goes to the client as OperationResult/Message. */
	static final class Failure extends RuntimeException {
		private static final long serialVersionUID = 1L;

		Failure(String message) {
			super(message);
		}
	}

	static final class Node {
		String name;
		Node parent;
		final boolean dir;
		final long id;
		long created;
		long size;
		final TreeMap<String, Node> children = new TreeMap<>();
		String publicToken;
		final Set<String> visitors = new LinkedHashSet<>();

		Node(String name, Node parent, boolean dir, long id, long created) {
			this.name = name;
			this.parent = parent;
			this.dir = dir;
			this.id = id;
			this.created = created;
		}
	}

	static final class Album {
		String name;
		final String type;
		final List<Long> fileIds = new ArrayList<>();
		String publicToken;
		final Set<String> visitors = new LinkedHashSet<>();

		Album(String name, String type) {
			this.name = name;
			this.type = type;
		}
	}

	static final class Visitor {
		final String firstName, lastName, email, password;

		Visitor(String firstName, String lastName, String email, String password) {
			this.firstName = firstName;
			this.lastName = lastName;
			this.email = email;
			this.password = password;
		}
	}

	private static final class Pending {
		byte[] data = new byte[0];
		int length;
	}

	final String user;
	final String password;
	final long quota;
	final File home;
	private final File tmpDir;
	private final AtomicLong ids;
	final Node root;
	final Map<Long, Node> byId = new LinkedHashMap<>();
	final Map<String, Album> albums = new LinkedHashMap<>();
	/** Visitors by lower-cased e-mail. */
	final Map<String, Visitor> visitors = new LinkedHashMap<>();
	/** Public share token to the shared Node or Album. */
	final Map<String, Object> links = new LinkedHashMap<>();
	private final Map<String, Pending> pending = new LinkedHashMap<>();
	String sessionId;

	Account(String user, String password, long quota, File home, File tmpDir, AtomicLong ids)
			throws IOException {
		this.user = user;
		this.password = password;
		this.quota = quota;
		this.home = home;
		this.tmpDir = tmpDir;
		this.ids = ids;
		Files.createDirectories(new File(home, BACKUPS).toPath());
		root = new Node("", null, true, ids.incrementAndGet(), home.lastModified());
		byId.put(root.id, root);
		scan(root, home);
	}

	private void scan(Node dir, File f) {
		File[] list = f.listFiles();
		if (list == null) {
			return;
		}
		Arrays.sort(list);
		for (File c : list) {
			if (!c.isDirectory() && !c.isFile()) {
				continue;
			}
			Node n = new Node(c.getName(), dir, c.isDirectory(), ids.incrementAndGet(), c.lastModified());
			n.size = n.dir ? 0 : c.length();
			dir.children.put(n.name, n);
			byId.put(n.id, n);
			if (n.dir) {
				scan(n, c);
			}
		}
	}

	// ---------------------------------------------------------------- paths

	/** Path segments of an absolute path; ’ is read as ' because the client sends it that way. */
	static List<String> split(String path) {
		if (path == null) {
			throw new Failure("Operation failed: a path is required.");
		}
		path = path.replace('\u2019', '\'');
		if (!path.startsWith("/")) {
			throw new Failure("Operation failed: the path must be absolute: " + path);
		}
		List<String> parts = new ArrayList<>();
		for (String p : path.split("/")) {
			if (p.isEmpty()) {
				continue;
			}
			if (p.equals(".") || p.equals("..")) {
				throw new Failure("Operation failed: invalid path: " + path);
			}
			parts.add(p);
		}
		return parts;
	}

	static String checkName(String name) {
		if (name == null) {
			throw new Failure("Operation failed: a name is required.");
		}
		name = name.replace('\u2019', '\'');
		if (name.isEmpty() || !name.equals(name.trim()) || name.equals(".") || name.equals("..")
				|| name.indexOf('/') >= 0 || name.indexOf('\0') >= 0
				|| name.getBytes(StandardCharsets.UTF_8).length > 255) {
			throw new Failure("Operation failed: invalid name: " + name);
		}
		return name;
	}

	Node find(String path) {
		Node n = root;
		for (String p : split(path)) {
			n = n.dir ? n.children.get(p) : null;
			if (n == null) {
				return null;
			}
		}
		return n;
	}

	Node need(String path, Boolean dir) {
		Node n = find(path);
		if (n == null || (dir != null && n.dir != dir)) {
			String what = dir == null ? "Item" : dir ? "Directory" : "File";
			throw new Failure("Operation failed: " + what + " not found: " + path);
		}
		return n;
	}

	String pathOf(Node n) {
		if (n == root) {
			return "/";
		}
		String parent = pathOf(n.parent);
		return parent.endsWith("/") ? parent + n.name : parent + "/" + n.name;
	}

	File fileOf(Node n) {
		return n == root ? home : new File(fileOf(n.parent), n.name);
	}

	boolean isProtected(Node n) {
		return n == root || (n.parent == root && n.name.equals(BACKUPS));
	}

	static boolean isImage(String mime) {
		return mime.startsWith("image/");
	}

	// ---------------------------------------------------------------- space

	long inUse() {
		long sum = 0;
		for (Node n : byId.values()) {
			if (!n.dir) {
				sum += n.size;
			}
		}
		return sum;
	}

	static long sizeOf(Node n) {
		if (!n.dir) {
			return n.size;
		}
		long sum = 0;
		for (Node c : n.children.values()) {
			sum += sizeOf(c);
		}
		return sum;
	}

	// ---------------------------------------------------------------- folders and files

	Node createDirectory(String path, boolean tree) throws IOException {
		List<String> parts = split(path);
		Node n = root;
		for (int i = 0; i < parts.size(); i++) {
			Node c = n.children.get(parts.get(i));
			if (c == null) {
				if (i < parts.size() - 1 && !tree) {
					throw new Failure("Operation failed: Directory not found: " + path);
				}
				String name = checkName(parts.get(i));
				Files.createDirectory(new File(fileOf(n), name).toPath());
				c = new Node(name, n, true, ids.incrementAndGet(), System.currentTimeMillis());
				n.children.put(name, c);
				byId.put(c.id, c);
			}
			else if (!c.dir) {
				throw new Failure("Operation failed: a file has that name: " + pathOf(c));
			}
			n = c;
		}
		return n;
	}

	Node createFile(String path) throws IOException {
		List<String> parts = split(path);
		if (parts.isEmpty()) {
			throw new Failure("Operation failed: invalid path: " + path);
		}
		Node parent = need(parentOf(path), true);
		String name = checkName(parts.get(parts.size() - 1));
		if (parent.children.containsKey(name)) {
			throw new Failure("Operation failed: the item already exists: " + path);
		}
		Files.createFile(new File(fileOf(parent), name).toPath());
		Node n = new Node(name, parent, false, ids.incrementAndGet(), System.currentTimeMillis());
		parent.children.put(name, n);
		byId.put(n.id, n);
		return n;
	}

	static String parentOf(String path) {
		List<String> parts = split(path);
		return "/" + String.join("/", parts.subList(0, Math.max(0, parts.size() - 1)));
	}

	void delete(String path, boolean dir) throws IOException {
		Node n = need(path, dir);
		if (isProtected(n)) {
			throw new Failure("Operation failed: this folder cannot be deleted: " + path);
		}
		Path p = fileOf(n).toPath();
		if (n.dir) {
			try (Stream<Path> walk = Files.walk(p)) {
				for (Iterator<Path> it = walk.sorted(Comparator.reverseOrder()).iterator(); it.hasNext();) {
					Files.delete(it.next());
				}
			}
		}
		else {
			Files.delete(p);
		}
		n.parent.children.remove(n.name);
		forget(n);
	}

	private void forget(Node n) {
		byId.remove(n.id);
		if (n.publicToken != null) {
			links.remove(n.publicToken);
		}
		for (Album a : albums.values()) {
			a.fileIds.remove(Long.valueOf(n.id));
		}
		for (Node c : n.children.values()) {
			forget(c);
		}
	}

	void move(String source, String destination, boolean dir) throws IOException {
		Node n = need(source, dir);
		List<String> parts = split(destination);
		if (parts.isEmpty()) {
			throw new Failure("Operation failed: invalid destination: " + destination);
		}
		Node target = need(parentOf(destination), true);
		String name = checkName(parts.get(parts.size() - 1));
		if (target == n.parent && name.equals(n.name)) {
			return;
		}
		if (isProtected(n)) {
			throw new Failure("Operation failed: this folder cannot be moved: " + source);
		}
		if (target.children.containsKey(name)) {
			throw new Failure("Operation failed: the destination already exists: " + destination);
		}
		for (Node t = target; t != null; t = t.parent) {
			if (t == n) {
				throw new Failure("Operation failed: a folder cannot move into itself: " + destination);
			}
		}
		Files.move(fileOf(n).toPath(), new File(fileOf(target), name).toPath());
		n.parent.children.remove(n.name);
		n.name = name;
		n.parent = target;
		target.children.put(name, n);
	}

	void rename(String path, String newName, boolean dir) throws IOException {
		Node n = need(path, dir);
		String name = checkName(newName);
		String parent = pathOf(n.parent);
		move(path, (parent.endsWith("/") ? parent : parent + "/") + name, dir);
	}

	// ---------------------------------------------------------------- uploads

	/** Writes a chunk at offset: 0 starts (or restarts) the upload, a resend rewrites in place. */
	void write(String path, long offset, byte[] data) {
		Node existing = find(path);
		if (existing != null && existing.dir) {
			throw new Failure("Operation failed: a folder has that name: " + path);
		}
		String key = "/" + String.join("/", split(path));
		Pending p = pending.get(key);
		if (offset == 0 || p == null) {
			if (offset != 0) {
				throw new Failure("Operation failed: no upload in progress at offset " + offset + ": " + path);
			}
			p = new Pending();
			pending.put(key, p);
		}
		if (offset < 0 || offset > p.length) {
			throw new Failure("Operation failed: offset " + offset + " is past the " + p.length
					+ " bytes received: " + path);
		}
		long end = offset + data.length;
		long replaced = existing == null ? 0 : existing.size;
		if (end > Integer.MAX_VALUE - 16) {
			throw new Failure("Operation failed: the file is too large.");
		}
		if (inUse() - replaced + end > quota) {
			throw new Failure("Operation failed: not enough space.");
		}
		if (end > p.data.length) {
			p.data = Arrays.copyOf(p.data, (int) Math.min(Integer.MAX_VALUE - 16, Math.max(end, 2L * p.data.length)));
		}
		System.arraycopy(data, 0, p.data, (int) offset, data.length);
		p.length = Math.max(p.length, (int) end);
	}

	/** Makes the uploaded bytes (none if nothing was written) the file at path, replacing any. */
	Node commit(String path) throws IOException {
		List<String> parts = split(path);
		if (parts.isEmpty()) {
			throw new Failure("Operation failed: invalid path: " + path);
		}
		String key = "/" + String.join("/", parts);
		Pending p = pending.get(key);
		int length = p == null ? 0 : p.length;
		Node existing = find(path);
		if (existing != null && existing.dir) {
			throw new Failure("Operation failed: a folder has that name: " + path);
		}
		if (inUse() - (existing == null ? 0 : existing.size) + length > quota) {
			pending.remove(key);
			throw new Failure("Operation failed: not enough space.");
		}
		String name = checkName(parts.get(parts.size() - 1));
		Node parent = createDirectory(parentOf(path), true);
		File tmp = File.createTempFile("upload", ".part", tmpDir);
		try {
			Files.write(tmp.toPath(), p == null ? new byte[0] : Arrays.copyOf(p.data, length));
			Path target = new File(fileOf(parent), name).toPath();
			try {
				Files.move(tmp.toPath(), target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			}
			catch (AtomicMoveNotSupportedException e) {
				Files.move(tmp.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		finally {
			tmp.delete();
		}
		pending.remove(key);
		long now = System.currentTimeMillis();
		Node n = existing;
		if (n == null) {
			n = new Node(name, parent, false, ids.incrementAndGet(), now);
			parent.children.put(name, n);
			byId.put(n.id, n);
		}
		// A new date tells the client that the content changed.
		n.created = Math.max(now, n.created + 1);
		n.size = length;
		return n;
	}

	// ---------------------------------------------------------------- search

	/** Case-insensitive wildcard (* and ?) match on names under start, sorted by name. */
	List<Node> search(String pattern, boolean dirs, Node start, boolean ascending) {
		StringBuilder re = new StringBuilder();
		for (char c : (pattern == null ? "*" : pattern).toCharArray()) {
			if (c == '*') {
				re.append(".*");
			}
			else if (c == '?') {
				re.append('.');
			}
			else {
				re.append(Pattern.quote(String.valueOf(c)));
			}
		}
		Pattern p = Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
		List<Node> hits = new ArrayList<>();
		collect(start, p, dirs, hits);
		Comparator<Node> byName = Comparator.comparing((Node n) -> n.name.toLowerCase(Locale.ROOT))
				.thenComparing(n -> n.name).thenComparing(this::pathOf);
		hits.sort(ascending ? byName : byName.reversed());
		return hits;
	}

	private void collect(Node n, Pattern p, boolean dirs, List<Node> hits) {
		for (Node c : n.children.values()) {
			if (c.dir == dirs && p.matcher(c.name).matches()) {
				hits.add(c);
			}
			if (c.dir) {
				collect(c, p, dirs, hits);
			}
		}
	}

	// ---------------------------------------------------------------- albums

	Album album(String name) {
		Album a = name == null ? null : albums.get(name.replace('\u2019', '\''));
		if (a == null) {
			throw new Failure("Operation failed: Album not found: " + name);
		}
		return a;
	}

	/** Files of an album that still exist, in album order. */
	List<Node> albumFiles(Album a) {
		List<Node> out = new ArrayList<>();
		for (Long id : a.fileIds) {
			Node n = byId.get(id);
			if (n != null && !n.dir) {
				out.add(n);
			}
		}
		return out;
	}
}
