/*
 * Erases files and folders through FileExplorerPlugin's eraseFileFolder, which keeps them in a
 * recycle bin within the limits the settings give, and checks the bin's listing, restore, remove
 * and empty actions. The settings live both in the database and in Costanti, and saveSettings
 * updates both. bin reads recycleBinList into a TreeMap keyed by path relative to home, so key
 * order is alphabetical. The base setup starts each test with the bin on, 100 MiB and 100 files
 * allowed and both counters at zero.
 */
package mobile.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bean.Costanti;

import db.DbDao;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;

/** Delete into the recycle bin, the bin itself, and the settings that rule it. */
public class RecycleBinSettingsTest extends ExplorerTestCase {

	private static final String F = "FileExplorerPlugin";

	@Test
	public void eraseAFolderTreeKeepsEachFileInTheBin() throws Exception {
		File d = new File(home, "d");
		write(new File(d, "a.txt"), "alpha");
		write(new File(d, "sub/b.txt"), "beta");
		assertEquals("0", exec(F, "eraseFileFolder", d.getPath()).getString("retval"));
		assertFalse(d.exists());
		Map<String, JSONObject> bin = bin();
		// A folder tree gives one item per folder and per file: d, d/sub and the two files make
		// four.
		assertEquals("[d, d/a.txt, d/sub, d/sub/b.txt]", bin.keySet().toString());
		assertEquals("file", bin.get("d/a.txt").getString("fileFolderType"));
		// 5 is the length of "alpha".
		assertEquals("5", bin.get("d/a.txt").getString("fileFolderLength"));
		assertEquals(4, exec(F, "countFileRecycleBin").getInt("countFile"));
	}

	@Test
	public void recordingStopsAtMaxFilesOrOnceMaxBytesIsReached() throws Exception {
		// With at most 2 files, c.txt is not kept even though its one byte fits within 1000.
		exec(F, "saveSettings", home.getPath(), "true", "1000", "2");
		erase("a.txt", "aaa", "b.txt", "bbb", "c.txt", "c");
		assertEquals("[a.txt, b.txt]", bin().keySet().toString());

		// Emptying first means the counters start again from zero under the new limits.
		exec(F, "emptyRecycleBin");
		// With 5 bytes allowed, d.txt brings the total to 3 and is kept, e.txt is kept too since 3
		// was still below 5, raising it to 6, and f.txt is refused because 6 has reached the
		// limit.
		exec(F, "saveSettings", home.getPath(), "true", "5", "100");
		erase("d.txt", "ddd", "e.txt", "eee", "f.txt", "f");
		assertEquals("[d.txt, e.txt]", bin().keySet().toString());
		assertEquals(6, Costanti.totbinbytes);
	}

	@Test
	public void binListsRestoresRemovesAndEmpties() throws Exception {
		erase("x.txt", "hello", "y.txt", "why");
		Map<String, JSONObject> bin = bin();
		// Restoring puts the file back and answers the count left in the bin, here 1.
		JSONObject restored = exec(F, "restoreFileRecycleBin", bin.get("x.txt").getString("id"));
		assertEquals("0", restored.getString("retval"));
		assertEquals(1, restored.getInt("countFile"));
		assertEquals("hello", read(new File(home, "x.txt")));

		// Removing drops the item from the bin without bringing the file back.
		JSONObject removed = exec(F, "removeElementRecycleBin", bin.get("y.txt").getString("id"));
		assertEquals("0", removed.getString("retval"));
		assertEquals(0, removed.getInt("countFile"));
		assertFalse(new File(home, "y.txt").exists());

		erase("z.txt", "z");
		assertEquals(1, exec(F, "countFileRecycleBin").getInt("countFile"));
		JSONObject emptied = exec(F, "emptyRecycleBin");
		assertEquals("0", emptied.getString("retval"));
		assertEquals(0, emptied.getInt("countFile"));
		assertEquals(0, Costanti.totbinfiles);
	}

	@Test
	public void restoreRecreatesEmptyFilesAndFoldersAndOverwritesAndUnknownIdsAnswerOne() throws Exception {
		// e.txt is erased empty; w.txt is erased, then a newer w.txt of 5 bytes is written, which
		// the bin item reports through isPresent and isPresentLen.
		erase("e.txt", "", "w.txt", "kept");
		write(new File(home, "w.txt"), "newer");
		Map<String, JSONObject> bin = bin();
		assertTrue(bin.get("w.txt").getBoolean("isPresent"));
		assertEquals(5, bin.get("w.txt").getInt("isPresentLen"));
		assertFalse(bin.get("e.txt").getBoolean("isPresent"));
		assertEquals("0", exec(F, "restoreFileRecycleBin", bin.get("e.txt").getString("id")).getString("retval"));
		assertEquals(0, new File(home, "e.txt").length());
		// Restoring over an existing file replaces it with the kept content.
		assertEquals("0", exec(F, "restoreFileRecycleBin", bin.get("w.txt").getString("id")).getString("retval"));
		assertEquals("kept", read(new File(home, "w.txt")));

		File d = write(new File(home, "d/a.txt"), "alpha").getParentFile();
		exec(F, "eraseFileFolder", d.getPath());
		// Restoring folder d recreates only the folder; d/a.txt stays in the bin as its own item.
		assertEquals("0", exec(F, "restoreFileRecycleBin", bin().get("d").getString("id")).getString("retval"));
		assertTrue(d.isDirectory());
		assertEquals("[d/a.txt]", bin().keySet().toString());
		// An id not in the bin answers retval "1" for both restore and remove.
		assertEquals("1", exec(F, "restoreFileRecycleBin", "999").getString("retval"));
		assertEquals("1", exec(F, "removeElementRecycleBin", "999").getString("retval"));
	}

	@Test
	public void settingsAreCheckedKeptInTheDatabaseAndInCostanti() throws Exception {
		File file = write(new File(home, "f.txt"), "f");
		assertEquals("0", exec(F, "checkdir", home.getPath()).getString("retval"));
		// checkdir answers "0" for a folder and "1" for a file.
		assertEquals("1", exec(F, "checkdir", file.getPath()).getString("retval"));

		File other = temp.newFolder("other");
		assertEquals("0", exec(F, "saveSettings", other.getPath(), "true", "1000", "7").getString("retval"));
		// A file as home is refused with "1", so the values saved just before stay in the database
		// and in Costanti.
		assertEquals("1", exec(F, "saveSettings", file.getPath(), "true", "9", "9").getString("retval"));
		DbDao dao = new DbDao();
		assertEquals(other.getPath(), dao.getSettingValue("homedir"));
		assertEquals("true", dao.getSettingValue("enbin"));
		assertEquals("1000", dao.getSettingValue("maxbinbytes"));
		assertEquals("7", dao.getSettingValue("maxbinfiles"));
		assertEquals(other, Costanti.currentDirectory);
		assertEquals(1000, Costanti.maxbinbytes);
		assertEquals(7, Costanti.maxbinfiles);
	}

	@Test
	public void turningTheBinOffEmptiesItAndKeepsNothingMore() throws Exception {
		erase("a.txt", "a");
		// Saving with the bin off empties it at once, and later erases are not kept.
		assertEquals("0", exec(F, "saveSettings", home.getPath(), "false", "1000", "7").getString("retval"));
		assertEquals("false", new DbDao().getSettingValue("enbin"));
		assertEquals(0, exec(F, "countFileRecycleBin").getInt("countFile"));
		erase("b.txt", "b");
		assertEquals(0, exec(F, "countFileRecycleBin").getInt("countFile"));
	}

	/** Writes each name with its text under home, then deletes it through eraseFileFolder. */
	private void erase(String... namesAndTexts) throws Exception {
		// Arguments come in name and text pairs; an odd count fails on the missing text at i + 1.
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			File f = write(new File(home, namesAndTexts[i]), namesAndTexts[i + 1]);
			assertEquals("0", exec(F, "eraseFileFolder", f.getPath()).getString("retval"));
		}
	}

	/** The bin's items as recycleBinList gives them, by path relative to home. */
	private Map<String, JSONObject> bin() throws Exception {
		JSONObject list = exec(F, "recycleBinList");
		Map<String, JSONObject> bin = new TreeMap<String, JSONObject>();
		for (int i = 0; i < list.getInt("countFile"); i++) {
			JSONObject item = list.getJSONObject("operationfile" + i);
			// Cutting home's path and the separator turns home/d/a.txt into d/a.txt; each item
			// path must lie under home.
			bin.put(item.getString("path").substring(home.getPath().length() + 1), item);
		}
		return bin;
	}
}
