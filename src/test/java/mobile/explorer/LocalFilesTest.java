package mobile.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;

/** Browse, new file or folder, rename, copy or cut and paste, search, zip and unzip, on folders and files under home. */
public class LocalFilesTest extends ExplorerTestCase {

	private static final String F = "FileExplorerPlugin";

	@Test
	public void browseListsFoldersFirstWithCountsAndDetails() throws Exception {
		write(new File(home, "b.txt"), "bb");
		write(new File(home, "A.txt"), "a");
		write(new File(home, "z/in.txt"), "i");
		new File(home, "C").mkdir();

		JSONObject root = exec(F, "getDirRootContent");
		// Folders come first, then files.
		assertEquals("[C, z, A.txt, b.txt]", names(root, 4).toString());
		// file1 is folder z; for a folder, fileLenght counts what it holds, here one file.
		assertEquals(1, root.getJSONObject("file1").getInt("fileLenght"));
		assertEquals(2, root.getInt("fileLenght"));
		assertEquals(2, root.getInt("directoryLenght"));

		File z = new File(home, "z");
		JSONObject dir = exec(F, "getDirContent", "7", z.getPath());
		assertEquals("7", dir.getString("id"));
		assertEquals(z.getPath(), dir.getString("folder"));
		assertEquals("RW", dir.getString("folderAttribute"));
		assertEquals("[in.txt]", names(dir, 1).toString());

		JSONObject details = exec(F, "getDetailsContent", new File(home, "b.txt").getPath());
		assertEquals("file", details.getString("fileType"));
		assertEquals(2, details.getLong("fileLenght"));
		assertTrue(details.getBoolean("canWrite"));
	}

	@Test
	public void anEmptyFolderCountsNothingAndALinkNamesItsTarget() throws Exception {
		write(new File(home, "f.txt"), "f");
		Files.createSymbolicLink(new File(home, "ln").toPath(), new File(home, "f.txt").toPath());
		JSONObject root = exec(F, "getDirRootContent");
		// A link's entry names the canonical path of its target; a plain file's link is an empty
		// string.
		assertEquals(new File(home, "f.txt").getCanonicalPath(), root.getJSONObject("file1").getString("link"));
		assertEquals("", root.getJSONObject("file0").getString("link"));

		File empty = new File(home, "empty");
		empty.mkdir();
		JSONObject dir = exec(F, "getDirContent", "1", empty.getPath());
		assertEquals(0, dir.getInt("fileLenght"));
		assertEquals(0, dir.getInt("directoryLenght"));
	}

	@Test
	public void newFileAndFolderAndRename() throws Exception {
		String h = home.getPath();
		// retval 0 means done; 2 means the name is already taken, whether by a file or a folder.
		assertEquals("0", exec(F, "newFileFolder", h, "file", "n.txt").getString("retval"));
		assertEquals("0", exec(F, "newFileFolder", h, "folder", "dir").getString("retval"));
		assertTrue(new File(home, "n.txt").isFile());
		assertTrue(new File(home, "dir").isDirectory());
		assertEquals("2", exec(F, "newFileFolder", h, "folder", "n.txt").getString("retval"));

		assertEquals("0", exec(F, "renameFileFolder", h, "n.txt", "m.txt").getString("retval"));
		assertTrue(new File(home, "m.txt").isFile());
		assertFalse(new File(home, "n.txt").exists());
		// Renaming onto an existing name answers 2 as well.
		assertEquals("2", exec(F, "renameFileFolder", h, "m.txt", "dir").getString("retval"));
	}

	@Test
	public void missingFilesAnswerOneOrThree() throws Exception {
		String h = home.getPath();
		// A missing source or parent answers 1 for new, rename and erase, and 3 for copy planning
		// and paste.
		assertEquals("1", exec(F, "newFileFolder", h + "/no", "folder", "x").getString("retval"));
		assertEquals("1", exec(F, "renameFileFolder", h, "no", "x").getString("retval"));
		assertEquals("1", exec(F, "eraseFileFolder", h + "/no").getString("retval"));
		assertEquals("3", exec(F, "listFilesSourceDest", "copy", h, h + "/d", "no").getString("retval"));
		assertEquals("3", exec(F, "pasteFileFolder", "copy", h + "/no", h + "/d/no").getString("retval"));
	}

	@Test
	public void copyAndCutPlanThenPaste() throws Exception {
		write(new File(home, "d/a.txt"), "alpha");
		write(new File(home, "d/sub/b.txt"), "beta");
		write(new File(home, "out/d/a.txt"), "old");
		File out = new File(home, "out");

		// The plan holds one operation per file, not per folder: d/a.txt and d/sub/b.txt, so
		// operationfile2 is absent.
		JSONObject plan = exec(F, "listFilesSourceDest", "copy", home.getPath(), out.getPath(), "d");
		assertEquals("0", plan.getString("retval"));
		assertFalse(plan.has("operationfile2"));
		for (int i = 0; i < 2; i++) {
			JSONObject op = plan.getJSONObject("operationfile" + i);
			// destIsPresent is true only for out/d/a.txt, which exists already; its paste
			// overwrites "old".
			assertEquals(op.getString("destPath").endsWith("a.txt"), op.getBoolean("destIsPresent"));
			paste(op);
		}
		assertEquals("alpha", read(new File(out, "d/a.txt")));
		assertEquals("beta", read(new File(out, "d/sub/b.txt")));

		write(new File(home, "c.txt"), "gamma");
		paste(exec(F, "listFilesSourceDest", "cut", home.getPath(), out.getPath(), "c.txt").getJSONObject("operationfile0"));
		assertEquals("gamma", read(new File(out, "c.txt")));
		// A cut removes the source once pasted.
		assertFalse(new File(home, "c.txt").exists());

		// Copying into the same folder plans a numbered name instead of the source's own.
		JSONObject self = exec(F, "listFilesSourceDest", "copy", out.getPath(), out.getPath(), "c.txt").getJSONObject("operationfile0");
		assertEquals(new File(out, "c(1).txt").getPath(), self.getString("destPath"));
		paste(self);
		assertEquals("gamma", read(new File(out, "c(1).txt")));
	}

	@Test
	public void copyOntoItselfNumbersTheNameAndCutOntoItselfPlansNothing() throws Exception {
		write(new File(home, "c.txt"), "c");
		write(new File(home, "c(1).txt"), "c");
		write(new File(home, ".cfg"), "c");
		write(new File(home, "d/e.txt"), "e");
		String h = home.getPath();
		// c(1).txt exists already, so the next free number, 2, is used.
		assertEquals(h + "/c(2).txt", selfCopy("c.txt").getString("destPath"));
		// A name starting with a dot gets the number at its end.
		assertEquals(h + "/.cfg(1)", selfCopy(".cfg").getString("destPath"));
		// A copied folder is numbered, and its files are planned under the new folder.
		assertEquals(h + "/d(1)/e.txt", selfCopy("d").getString("destPath"));
		JSONObject cut = exec(F, "listFilesSourceDest", "cut", h, h, "d");
		// A cut onto the same folder answers only the retval, with no operations.
		assertEquals("{\"retval\":\"0\"}", cut.toString());
	}

	@Test
	public void searchByNameAndByDate() throws Exception {
		write(new File(home, "report.txt"), "r");
		write(new File(home, "old/report-2019.txt"), "r").setLastModified(at("2019/05/04 10:00"));
		write(new File(home, "old/notes.txt"), "n");

		// Search type 1 with "report" matches both names holding that word.
		JSONObject byName = exec(F, "search", home.getPath(), "1", "report");
		assertEquals("0", byName.getString("retval"));
		assertEquals("[report-2019.txt, report.txt]", sorted(byName, 2));
		// Type 6 matches files modified on that day.
		JSONObject onDay = exec(F, "search", home.getPath(), "6", "2019/05/04");
		assertEquals("[report-2019.txt]", sorted(onDay, 1));
	}

	@Test
	public void dateFiltersCountFromMidnightAndFoldersAreSearchedInto() throws Exception {
		write(new File(home, "x/f.txt"), "f").setLastModified(at("2019/05/04 10:00"));
		new File(home, "x").setLastModified(at("2020/01/01 10:00"));
		String h = home.getPath();
		// Type 4 counts from midnight of the given day, so a file modified at 10:00 that same day
		// is not before it.
		assertEquals("[]", sorted(exec(F, "search", h, "4", "2019/05/04"), 0));
		// Folder x is searched into although its own date, 2020, does not match.
		assertEquals("[f.txt]", sorted(exec(F, "search", h, "4", "2019/05/05"), 1));
		// Type 5 with the same day matches both the 10:00 file and the 2020 folder.
		assertEquals("[f.txt, x]", sorted(exec(F, "search", h, "5", "2019/05/04"), 2));
		// A date in another form matches nothing.
		assertEquals("[]", sorted(exec(F, "search", h, "5", "May 4"), 0));
		assertEquals("[f.txt]", sorted(exec(F, "search", h, "2", ".txt"), 1));
		assertEquals("[f.txt]", sorted(exec(F, "search", h, "3", "f.txt"), 1));
		// Type 7 with "x" matches folder x and f.txt, whose name holds an x in "txt".
		assertEquals("[f.txt, x]", sorted(exec(F, "search", h, "7", "x"), 2));
	}

	@Test
	public void zipTwoFilesThenUnzipIntoAFolderNamedAfterTheArchiveAndFailuresAnswerOne() throws Exception {
		File a = write(new File(home, "a.txt"), "first");
		File b = write(new File(home, "sub/b.bin"), "second");
		// Sources are joined with ";"; the archive name is given without ".zip".
		assertEquals("0", exec(F, "zip", a.getPath() + ";" + b.getPath(), home.getPath(), "pair").getString("retval"));
		File zip = new File(home, "pair.zip");
		assertTrue(zip.isFile());
		a.delete();
		assertEquals("0", exec(F, "unzip", zip.getPath()).getString("retval"));
		assertEquals("first", read(new File(home, "pair/a.txt")));
		// Entries are stored without their folders: sub/b.bin unzips as pair/b.bin.
		assertEquals("second", read(new File(home, "pair/b.bin")));

		// A missing destination folder answers 1, as does a missing archive.
		assertEquals("1", exec(F, "zip", b.getPath(), home.getPath() + "/no", "x").getString("retval"));
		assertEquals("1", exec(F, "unzip", home.getPath() + "/none.zip").getString("retval"));
	}

	@Test
	public void unzipKeepsSubfoldersAndSkipsEntriesThatLeaveTheFolder() throws Exception {
		// The archive is named Evil.ZIP, but it unzips into folder evil, as the assertion below
		// shows.
		File zip = new File(home, "in/Evil.ZIP");
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : new String[] { "../escaped.txt", "deep/", "deep/ok.txt" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.endsWith("/") ? new byte[0] : name.getBytes("UTF-8"));
			}
		}
		// An entry leading out of the folder is skipped, and the answer is still 0.
		assertEquals("0", exec(F, "unzip", zip.getPath()).getString("retval"));
		assertFalse(new File(home, "in/escaped.txt").exists());
		assertEquals("deep/ok.txt", read(new File(home, "in/evil/deep/ok.txt")));
	}

	private void paste(JSONObject op) throws Exception {
		JSONObject r = exec(F, "pasteFileFolder", op.getString("operationType"), op.getString("sourcePath"), op.getString("destPath"));
		assertEquals("0", r.getString("retval"));
	}

	private JSONObject selfCopy(String name) throws Exception {
		return exec(F, "listFilesSourceDest", "copy", home.getPath(), home.getPath(), name).getJSONObject("operationfile0");
	}

	private static long at(String time) throws Exception {
		// Local time, in the same yyyy/MM/dd form the searches use.
		return new SimpleDateFormat("yyyy/MM/dd HH:mm").parse(time).getTime();
	}

	/** The names of entries file0 to file(n-1), checking there are no more. */
	private static List<String> names(JSONObject list, int n) throws Exception {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			names.add(list.getJSONObject("file" + i).getString("fileName"));
		}
		// Fails if there are more than n entries.
		assertFalse(list.has("file" + n));
		return names;
	}

	private static String sorted(JSONObject list, int n) throws Exception {
		List<String> names = names(list, n);
		Collections.sort(names);
		return names.toString();
	}
}
