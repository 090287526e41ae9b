/*
 * Stand-in for the Dropbox SDK v1 (not served by any registry): the account's files are a folder
 * on this machine, named by the system property "dropbox.stub.root" (default
 * ${java.io.tmpdir}/dropbox-stub, created when missing). Dropbox paths such as "/" or "/a/b.txt"
 * map under it and may not leave it. Missing paths and failures throw DropboxException; any call
 * on an unlinked session throws DropboxUnlinkedException. Hashes and revs passed in are ignored.
 */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

public class DropboxAPI<SESS_T extends Session> {

	private static final int CHUNK = 8192;

	/** One file or folder. contents is filled only for a folder listed by metadata(..., true, ...). */
	public static class Entry {
		public List<Entry> contents;
		public boolean isDir;
		public long bytes;
		public String rev;
		public String path;

		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	private final SESS_T session;

	public DropboxAPI(SESS_T session) {
		if (session == null) {
			throw new IllegalArgumentException("session is required");
		}
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		Path root = root();
		Path p = existing(root, path);
		Entry entry = entry(root, p);
		if (list && entry.isDir) {
			List<Path> children = new ArrayList<Path>();
			try (Stream<Path> s = Files.list(p)) {
				s.sorted().forEach(children::add);
			} catch (IOException e) {
				throw new DropboxException("cannot list " + path, e);
			}
			entry.contents = new ArrayList<Entry>();
			for (Path child : children) {
				// A folder with more children than fileLimit is cut to that many entries here,
				// while the Dropbox v1 API refuses such a listing with an error; a limit of zero
				// or less lists all.
				if (fileLimit > 0 && entry.contents.size() >= fileLimit) {
					break;
				}
				entry.contents.add(entry(root, child));
			}
		}
		return entry;
	}

	/** Writes length bytes of the stream to path, replacing a file already there. */
	public Entry putFile(String path, InputStream is, long length, String parentRev, ProgressListener listener) throws DropboxException {
		Path root = root();
		Path p = resolve(root, path);
		// The SDK's putFile keeps an existing file unless parentRev matches its latest rev and
		// stores the upload under a new name, whereas this stub always overwrites.
		if (p.equals(root) || Files.isDirectory(p)) {
			throw new DropboxException("a folder is at " + path);
		}
		try {
			Files.createDirectories(p.getParent());
			try (OutputStream os = Files.newOutputStream(p)) {
				byte[] buf = new byte[CHUNK];
				long done = 0;
				while (done < length) {
					int n = is.read(buf, 0, (int) Math.min(buf.length, length - done));
					if (n < 0) {
						throw new IOException("stream ended after " + done + " of " + length + " bytes");
					}
					os.write(buf, 0, n);
					done += n;
					if (listener != null) {
						listener.onProgress(done, length);
					}
				}
			}
		} catch (IOException e) {
			try {
				Files.deleteIfExists(p);
			} catch (IOException ignored) {
			}
			throw new DropboxException("upload to " + path + " failed: " + e.getMessage(), e);
		}
		return entry(root, p);
	}

	public void getFile(String path, String rev, OutputStream os, ProgressListener listener) throws DropboxException {
		Path root = root();
		Path p = existing(root, path);
		if (Files.isDirectory(p)) {
			throw new DropboxException("a folder is at " + path);
		}
		try (InputStream is = Files.newInputStream(p)) {
			long total = Files.size(p);
			byte[] buf = new byte[CHUNK];
			long done = 0;
			int n;
			while ((n = is.read(buf)) > 0) {
				os.write(buf, 0, n);
				done += n;
				if (listener != null) {
					listener.onProgress(done, total);
				}
			}
		} catch (IOException e) {
			throw new DropboxException("download of " + path + " failed: " + e.getMessage(), e);
		}
	}

	public Entry createFolder(String path) throws DropboxException {
		Path root = root();
		Path p = resolve(root, path);
		if (Files.exists(p)) {
			throw new DropboxException("already exists: " + path);
		}
		try {
			Files.createDirectories(p);
		} catch (IOException e) {
			throw new DropboxException("cannot create " + path, e);
		}
		return entry(root, p);
	}

	public Entry move(String fromPath, String toPath) throws DropboxException {
		Path root = root();
		Path from = existing(root, fromPath);
		Path to = resolve(root, toPath);
		if (from.equals(root) || to.startsWith(from)) {
			throw new DropboxException("cannot move " + fromPath + " to " + toPath);
		}
		if (Files.exists(to)) {
			throw new DropboxException("already exists: " + toPath);
		}
		try {
			Files.createDirectories(to.getParent());
			Files.move(from, to);
		} catch (IOException e) {
			throw new DropboxException("cannot move " + fromPath + " to " + toPath, e);
		}
		return entry(root, to);
	}

	/** Deletes a file, or a folder with everything in it. */
	public void delete(String path) throws DropboxException {
		Path root = root();
		Path p = existing(root, path);
		if (p.equals(root)) {
			throw new DropboxException("cannot delete the root");
		}
		List<Path> all = new ArrayList<Path>();
		try (Stream<Path> s = Files.walk(p)) {
			s.forEach(all::add);
		} catch (IOException e) {
			throw new DropboxException("cannot delete " + path, e);
		}
		Collections.sort(all, Comparator.reverseOrder());
		try {
			for (Path q : all) {
				Files.delete(q);
			}
		} catch (IOException e) {
			throw new DropboxException("cannot delete " + path, e);
		}
	}

	/** Checks the link, then returns the account folder, creating it when missing. */
	private Path root() throws DropboxException {
		if (!session.isLinked()) {
			throw new DropboxUnlinkedException("the session is not linked");
		}
		String dir = System.getProperty("dropbox.stub.root",
				Paths.get(System.getProperty("java.io.tmpdir"), "dropbox-stub").toString());
		Path root = Paths.get(dir).toAbsolutePath().normalize();
		try {
			Files.createDirectories(root);
		} catch (IOException e) {
			throw new DropboxException("cannot create " + root, e);
		}
		return root;
	}

	private static Path resolve(Path root, String path) throws DropboxException {
		if (path == null) {
			throw new DropboxException("no path");
		}
		String rel = path;
		while (rel.startsWith("/")) {
			rel = rel.substring(1);
		}
		Path p;
		try {
			p = root.resolve(rel).normalize();
		} catch (RuntimeException e) {
			throw new DropboxException("bad path: " + path, e);
		}
		if (!p.startsWith(root)) {
			throw new DropboxException("path leaves the account: " + path);
		}
		return p;
	}

	private static Path existing(Path root, String path) throws DropboxException {
		Path p = resolve(root, path);
		if (!Files.exists(p)) {
			throw new DropboxException("not found: " + path);
		}
		return p;
	}

	private static Entry entry(Path root, Path p) throws DropboxException {
		Entry e = new Entry();
		StringBuilder sb = new StringBuilder();
		for (Path part : root.relativize(p)) {
			if (part.toString().length() > 0) {
				sb.append('/').append(part);
			}
		}
		e.path = sb.length() == 0 ? "/" : sb.toString();
		try {
			e.isDir = Files.isDirectory(p);
			e.bytes = e.isDir ? 0 : Files.size(p);
			// The rev here is the last-modified time in hex, so two writes in the same millisecond
			// share it, unlike Dropbox, whose rev names each stored revision.
			e.rev = Long.toHexString(Files.getLastModifiedTime(p).toMillis());
		} catch (IOException ex) {
			throw new DropboxException("cannot read " + e.path, ex);
		}
		return e;
	}
}
