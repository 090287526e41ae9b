/*
 * Stand-in for the Microsoft Live SDK (not served by any registry): the drive is a folder on this
 * machine, named by the system property "skydrive.stub.root" (default
 * ${java.io.tmpdir}/skydrive-stub, created when missing). The root's id is "me/skydrive"; any
 * other item's id is "folder." or "file." followed by its path relative to the root ("a/b.txt"),
 * UTF-8, in URL-safe Base64 without padding, so ids hold no "/". Paths passed in are an id,
 * optionally followed by "/files" (a folder's listing) or "/content" (a file's bytes, for
 * downloadAsync). Unknown ids throw LiveOperationException, or reach the failed listener for the
 * async calls, which run on a thread of their own.
 */
package com.microsoft.live;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveConnectClient {

	private static final String ROOT_ID = "me/skydrive";
	private static final int CHUNK = 8192;

	public LiveConnectClient(LiveConnectSession session) {
		if (session == null) {
			throw new IllegalArgumentException("session is required");
		}
	}

	/** An item's object, or with "/files" a folder's children as {"data":[...]}. */
	public LiveOperation get(String path) throws LiveOperationException {
		Path root = root();
		String[] parts = split(path);
		Path p = item(root, parts[0]);
		if (parts[1].length() == 0) {
			return new LiveOperation(object(root, p));
		}
		if (!"/files".equals(parts[1]) || !Files.isDirectory(p)) {
			throw new LiveOperationException("unknown path: " + path);
		}
		JSONArray data = new JSONArray();
		for (Path child : children(p)) {
			data.put(object(root, child));
		}
		JSONObject result = new JSONObject();
		try {
			result.put("data", data);
		} catch (JSONException e) {
			throw new LiveOperationException("bad JSON", e);
		}
		return new LiveOperation(result);
	}

	/** Creates the folder body.name inside the folder path. */
	public LiveOperation post(String path, JSONObject body) throws LiveOperationException {
		Path root = root();
		Path target = folder(root, path).resolve(name(body.optString("name", null)));
		if (Files.exists(target)) {
			throw new LiveOperationException("already exists: " + target.getFileName());
		}
		try {
			Files.createDirectory(target);
		} catch (IOException e) {
			throw new LiveOperationException("cannot create " + target.getFileName(), e);
		}
		return new LiveOperation(object(root, target));
	}

	/** Renames the item to body.name. The answer holds its new id, as the id follows the path. */
	public LiveOperation put(String path, JSONObject body) throws LiveOperationException {
		Path root = root();
		Path p = item(root, split(path)[0]);
		if (p.equals(root) || split(path)[1].length() > 0) {
			throw new LiveOperationException("cannot rename " + path);
		}
		Path target = p.resolveSibling(name(body.optString("name", null)));
		if (!target.equals(p)) {
			if (Files.exists(target)) {
				throw new LiveOperationException("already exists: " + target.getFileName());
			}
			try {
				Files.move(p, target);
			} catch (IOException e) {
				throw new LiveOperationException("cannot rename " + path, e);
			}
		}
		return new LiveOperation(object(root, target));
	}

	/** Deletes a file, or a folder with everything in it. */
	public LiveOperation delete(String path) throws LiveOperationException {
		Path root = root();
		Path p = item(root, split(path)[0]);
		if (p.equals(root) || split(path)[1].length() > 0) {
			throw new LiveOperationException("cannot delete " + path);
		}
		List<Path> all = new ArrayList<Path>();
		try (Stream<Path> s = Files.walk(p)) {
			s.forEach(all::add);
			Collections.sort(all, Comparator.reverseOrder());
			for (Path q : all) {
				Files.delete(q);
			}
		} catch (IOException e) {
			throw new LiveOperationException("cannot delete " + path, e);
		}
		return new LiveOperation(new JSONObject());
	}

	/**
	 * Stores the stream as filename in the folder path, replacing a file of that name. The stream
	 * is first read to a temporary file, so the total is known for the progress calls.
	 */
	public LiveOperation uploadAsync(final String path, final String filename, final InputStream input,
			final LiveUploadOperationListener listener) {
		final LiveOperation operation = new LiveOperation(null);
		// Both listener calls come on this worker thread, as do those of downloadAsync; the Live
		// SDK delivers them on the main thread instead.
		new Thread(new Runnable() {
			public void run() {
				Path spool = null;
				Path target = null;
				boolean writing = false;
				try {
					Path root = root();
					target = folder(root, path).resolve(name(filename));
					if (Files.isDirectory(target)) {
						throw new LiveOperationException("a folder is named " + filename);
					}
					spool = Files.createTempFile("skydrive-upload", null);
					Files.copy(input, spool, StandardCopyOption.REPLACE_EXISTING);
					writing = true;
					try (InputStream is = Files.newInputStream(spool); OutputStream os = Files.newOutputStream(target)) {
						copy(is, os, Files.size(spool), listener, operation, null, null);
					}
					operation.setResult(object(root, target));
				} catch (Exception e) {
					if (writing && operation.getResult() == null) {
						try {
							Files.deleteIfExists(target);
						} catch (IOException ignored) {
						}
					}
					listener.onUploadFailed(failure(e), operation);
					return;
				} finally {
					if (spool != null) {
						try {
							Files.deleteIfExists(spool);
						} catch (IOException ignored) {
						}
					}
				}
				listener.onUploadCompleted(operation);
			}
		}, "skydrive-stub-upload").start();
		return operation;
	}

	/** Copies the file whose id is given, as "<id>/content", to the local file. */
	public LiveDownloadOperation downloadAsync(final String path, final File file, final LiveDownloadOperationListener listener) {
		final LiveDownloadOperation operation = new LiveDownloadOperation();
		new Thread(new Runnable() {
			public void run() {
				boolean opened = false;
				try {
					Path root = root();
					String[] parts = split(path);
					Path p = item(root, parts[0]);
					if (!"/content".equals(parts[1]) || Files.isDirectory(p)) {
						throw new LiveOperationException("not a file's content: " + path);
					}
					try (InputStream is = Files.newInputStream(p); OutputStream os = Files.newOutputStream(file.toPath())) {
						opened = true;
						copy(is, os, Files.size(p), null, null, listener, operation);
					}
				} catch (Exception e) {
					if (opened) {
						file.delete();
					}
					listener.onDownloadFailed(failure(e), operation);
					return;
				}
				listener.onDownloadCompleted(operation);
			}
		}, "skydrive-stub-download").start();
		return operation;
	}

	/** Copies total bytes, telling whichever listener is given after each chunk. */
	private static void copy(InputStream is, OutputStream os, long total, LiveUploadOperationListener up, LiveOperation upOp,
			LiveDownloadOperationListener down, LiveDownloadOperation downOp) throws IOException {
		byte[] buf = new byte[CHUNK];
		long done = 0;
		int n;
		while ((n = is.read(buf)) > 0) {
			os.write(buf, 0, n);
			done += n;
			int t = (int) Math.min(total, Integer.MAX_VALUE);
			int remaining = (int) Math.min(Math.max(total - done, 0), Integer.MAX_VALUE);
			if (up != null) {
				up.onUploadProgress(t, remaining, upOp);
			} else {
				down.onDownloadProgress(t, remaining, downOp);
			}
		}
	}

	private static LiveOperationException failure(Exception e) {
		return e instanceof LiveOperationException ? (LiveOperationException) e : new LiveOperationException(String.valueOf(e.getMessage()), e);
	}

	private static Path root() throws LiveOperationException {
		String dir = System.getProperty("skydrive.stub.root",
				Paths.get(System.getProperty("java.io.tmpdir"), "skydrive-stub").toString());
		Path root = Paths.get(dir).toAbsolutePath().normalize();
		try {
			Files.createDirectories(root);
		} catch (IOException e) {
			throw new LiveOperationException("cannot create " + root, e);
		}
		return root;
	}

	/** Splits "me/skydrive/files" or "folder.xyz/files" into the id and the rest ("" or "/..."). */
	private static String[] split(String path) throws LiveOperationException {
		if (path == null) {
			throw new LiveOperationException("no path");
		}
		if (path.equals(ROOT_ID) || path.startsWith(ROOT_ID + "/")) {
			return new String[] { ROOT_ID, path.substring(ROOT_ID.length()) };
		}
		int i = path.indexOf('/');
		return i < 0 ? new String[] { path, "" } : new String[] { path.substring(0, i), path.substring(i) };
	}

	/** The item an id names; only the id the item really has (kind and path) is accepted. */
	private static Path item(Path root, String id) throws LiveOperationException {
		if (ROOT_ID.equals(id)) {
			return root;
		}
		int dot = id.indexOf('.');
		if (dot > 0) {
			try {
				String rel = new String(Base64.getUrlDecoder().decode(id.substring(dot + 1)), StandardCharsets.UTF_8);
				Path p = root.resolve(rel).normalize();
				if (rel.length() > 0 && p.startsWith(root) && !p.equals(root) && Files.exists(p) && id.equals(id(root, p))) {
					return p;
				}
			} catch (RuntimeException ignored) {
			}
		}
		throw new LiveOperationException("unknown id: " + id);
	}

	private static Path folder(Path root, String path) throws LiveOperationException {
		String[] parts = split(path);
		Path p = item(root, parts[0]);
		if (parts[1].length() > 0 || !Files.isDirectory(p)) {
			throw new LiveOperationException("not a folder: " + path);
		}
		return p;
	}

	private static String id(Path root, Path p) {
		if (p.equals(root)) {
			return ROOT_ID;
		}
		StringBuilder rel = new StringBuilder();
		for (Path part : root.relativize(p)) {
			rel.append(rel.length() == 0 ? "" : "/").append(part);
		}
		return (Files.isDirectory(p) ? "folder." : "file.")
				+ Base64.getUrlEncoder().withoutPadding().encodeToString(rel.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String name(String name) throws LiveOperationException {
		if (name == null || name.length() == 0 || name.equals(".") || name.equals("..") || name.indexOf('/') >= 0 || name.indexOf('\0') >= 0) {
			throw new LiveOperationException("bad name: " + name);
		}
		return name;
	}

	private static List<Path> children(Path dir) throws LiveOperationException {
		List<Path> list = new ArrayList<Path>();
		try (Stream<Path> s = Files.list(dir)) {
			s.sorted().forEach(list::add);
		} catch (IOException e) {
			throw new LiveOperationException("cannot list " + dir.getFileName(), e);
		}
		return list;
	}

	/** {"id","name","type","size","count","parent_id"}; a folder's size is all its files' bytes. */
	private static JSONObject object(Path root, Path p) throws LiveOperationException {
		JSONObject o = new JSONObject();
		try {
			boolean dir = Files.isDirectory(p);
			long size = 0;
			if (dir) {
				try (Stream<Path> s = Files.walk(p)) {
					for (Path q : (Iterable<Path>) s::iterator) {
						size += Files.isRegularFile(q) ? Files.size(q) : 0;
					}
				}
			} else {
				size = Files.size(p);
			}
			o.put("id", id(root, p));
			o.put("name", p.equals(root) ? "SkyDrive" : p.getFileName().toString());
			o.put("type", dir ? "folder" : "file");
			o.put("size", size);
			o.put("count", dir ? children(p).size() : 0);
			o.put("parent_id", p.equals(root) ? ROOT_ID : id(root, p.getParent()));
		} catch (IOException | JSONException e) {
			throw new LiveOperationException("cannot read " + p.getFileName(), e);
		}
		return o;
	}
}
