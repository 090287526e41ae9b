/*
 * Adapts a Dropbox API session to the Connection operations used by the app, mapping listing,
 * upload, download, folder creation, move and delete onto calls of mDBApi. The session comes in
 * through setmDBApi: connect does nothing, and the connection counts as active only while that
 * session is set. Listings become JSON objects that carry the folder path and one entry per item
 * under keys file0, file1 and so on, with folders before files. Transfers report their percentage
 * to the web page through MainActivity, and the static progress field ensures only changed values
 * are sent.
 */
package networkclient;

import bean.Costanti;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import mobile.explorer.MainActivity;

import org.json.JSONObject;

public class ClientDropBox extends Connection {

	private DropboxAPI<AndroidAuthSession> mDBApi = null;
	private String errorMessage = "";
	private String homePath = "/";
	/**
	 * Shared by all instances and reset at the start of each transfer; holds the last percentage
	 * sent to the page.
	 */
	static int progress = 0;

	@Override
	public boolean connect(String host, int port, String userName, String password, boolean isLogged) {
		// Nothing is opened here; the session must be set through setmDBApi.
		return true;
	}

	@Override
	public boolean disconnect() {
		try {
			// With a session, unlink ends its link; without one, the stored token key and secret
			// are cleared instead.
			if (mDBApi != null) {
				mDBApi.getSession().unlink();
			} else {
				Costanti.tokensKey = null;
				Costanti.tokensSecret = null;
			}
		} catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
		}
		// Whatever happened above, the flag is cleared, the session dropped and true returned.
		Costanti.dropBoxAuthenticated = false;
		mDBApi = null;
		return true;
	}

	@Override
	public boolean isConnectionActive() {
		return (mDBApi != null);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public JSONObject getFileList() {
		JSONObject listFileDir = null;
		try {
			String dirPath = "/";
			// Listing from here resets homePath to the root, which later listings report as
			// folderHome.
			homePath = dirPath;
			listFileDir = this.getFileList(dirPath);
		} catch (Exception e) {
			System.out.println("Error " + e.getMessage());
		}
		return (listFileDir == null) ? new JSONObject() : listFileDir;
	}

	@Override
	public JSONObject getFileList(String dirPath) {
		JSONObject listFileDir = new JSONObject();
		Entry dirent = null;
		try {

			// Fetches at most 1000 children. It runs before any key is put, so on any failure,
			// including a missing session, an empty object is returned.
			dirent = mDBApi.metadata(dirPath, 1000, null, true, null);
			
			listFileDir.put("id", "idmain");
			listFileDir.put("parentid", "idmain");
			listFileDir.put("folder", dirPath);
			listFileDir.put("folderHome", homePath);
			listFileDir.put("folderAttribute", "RW");

			if (dirent != null && dirent.contents != null && dirent.contents.size() > 0) {
				List<Entry> fileList = this.sort(dirent.contents);
				for (int i = 0; i < fileList.size(); i++) {
					Entry file = fileList.get(i);
					JSONObject json = new JSONObject();
					System.out.println("DropBox File/Folder Name - " + file.fileName());
					// For dirPath "/docs" and name "a.txt" the id is "/docs/a.txt"; for "/" it is
					// "/a.txt", with no doubled slash.
					json.put("id", (dirPath.endsWith("/")) ? dirPath + file.fileName() : dirPath + "/" + file.fileName());
					json.put("fileName", file.fileName());
					json.put("fileNameAbsolute", (dirPath.endsWith("/")) ? dirPath + file.fileName() : dirPath + "/" + file.fileName());
					json.put("link", "");
					json.put("fileType", (file.isDir) ? "folder" : "file");
					json.put("fileLenght", String.valueOf(file.bytes));
					json.put("link", "");
					json.put("fileAttribute", "RW");
					// Keys follow the sorted order, so file0 is the first folder, or the first
					// file if there are no folders.
					listFileDir.put("file" + i, json);
				}
			}

		} catch (Exception en) {
			System.out.println("Error " + en.getMessage());
		}
		return listFileDir;
	}

	@Override
	public boolean cd(String dirPath) {
		// Always succeeds without changing any state; listings take their path as an argument
		// instead.
		boolean retval = true;

		return retval;
	}

	@Override
	public boolean uploadFile(String dropBoxName, String fileName) {
		boolean retval = false;
		progress = 0;
		FileInputStream inputStream = null;
		try {
			File file = new File(fileName);
			inputStream = new FileInputStream(file);
			// The upload size is taken from the local file's length.
			Entry newEntry = mDBApi.putFile(dropBoxName, inputStream, file.length(), null, new ProgressListener() {
				@Override
				public void onProgress(final long p, final long t) {
					// Rounds to the nearest percent: 1 of 3 bytes gives 33.8, sent as 33; 2 of 3
					// gives 67.2, sent as 67.
					int value = (int) (100.0 * p / t + 0.5);
					// Only a changed percentage is sent to the page, so many small chunks do not
					// flood it with calls.
					if (progress != value) {
						MainActivity.getInstance().sendJavascript("progressBar('" + value + " %')");
						progress = value;
					}
				}
			});

			System.out.println("The uploaded file's rev is: " + newEntry.rev);

			retval = true;

		} catch (DropboxUnlinkedException e) {
			System.out.println("User has unlinked.");
		} catch (DropboxException e) {
			System.out.println("Something went wrong while uploading.");
		} catch (FileNotFoundException e) {
			System.out.println("File not found.");
		} finally {
			// The stream is closed whether or not the upload worked; a failure to close is
			// ignored.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
		return retval;
	}

	@Override
	public boolean downloadFile(String dropboxName, String fileName) {
		boolean retval = false;
		progress = 0;
		FileOutputStream outputStream = null;
		try {
			File file = new File(fileName);
			// Opening the stream creates or truncates the local file before anything is
			// downloaded.
			outputStream = new FileOutputStream(file);
			mDBApi.getFile(dropboxName, null, outputStream, new ProgressListener() {
				@Override
				public void onProgress(final long p, final long t) {
					int value = (int) (100.0 * p / t + 0.5);
					if (progress != value) {
						MainActivity.getInstance().sendJavascript("progressBar('" + value + " %')");
						progress = value;
					}
				}
			});

			// Metadata is read afterwards only for logging; the result stays true even if that
			// lookup fails.
			Entry entry = this.getMetadata(dropboxName);
			System.out.println("The file's rev is: " + (entry == null ? null : entry.rev));
			retval = true;
		} catch (DropboxException e) {
			System.out.println("Something went wrong while downloading.");
		} catch (FileNotFoundException e) {
			System.out.println("File not found.");
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
				}
			}
		}
		return retval;
	}

	@Override
	public boolean mkdir(String dirName) {
		boolean retval = true;
		try {
			mDBApi.createFolder(dirName);
		} catch (Exception e) {
			System.out.println("Error " + e.getMessage());
			retval = false;
		}
		return retval;
	}

	@Override
	public boolean rename(String fileName, String fileDest) {
		boolean retval = true;
		try {
			mDBApi.move(fileName, fileDest);
			retval = true;
		} catch (Exception e) {
			System.out.println("Error " + e.getMessage());
			retval = false;
		}
		return retval;
	}

	@Override
	public boolean erase(String dirName) {
		boolean retval = true;
		try {
			mDBApi.delete(dirName);
		} catch (Exception e) {
			System.out.println("Error " + e.getMessage());
			retval = false;
		}
		return retval;
	}

	@Override
	public String pwd() {
		String retval = "";
		try {
			retval = "/";
		} catch (Exception e) {
			System.out.println("Error " + e.getMessage());
		}

		return retval;
	}

	@Override
	public String getErrorMessage() {
		return this.errorMessage;
	}

	private Entry getMetadata(String dropboxName) {
		Entry existingEntry = null;
		try {
			// Asks for the item alone, with a child limit of 1 and no listing; returns null if the
			// API call throws DropboxException.
			existingEntry = mDBApi.metadata(dropboxName, 1, null, false, null);
			System.out.println("The file's rev is now: " + existingEntry.rev);
		} catch (DropboxException e) {
			System.out.println("Something went wrong while getting metadata.");
		}
		return existingEntry;
	}

	public DropboxAPI<AndroidAuthSession> getmDBApi() {
		return mDBApi;
	}

	public void setmDBApi(DropboxAPI<AndroidAuthSession> mDBApi) {
		this.mDBApi = mDBApi;
	}

	/**
	 * Splits entries into folders and files, sorts each group by lower-cased name in the default
	 * locale, and returns folders first; e.g. b.txt, folder Docs and A.txt come out as Docs,
	 * A.txt, b.txt.
	 */
	private List<Entry> sort(List<Entry> unSortedList) {
		List<Entry> sortedList = new ArrayList<Entry>();
		List<Entry> folders = new ArrayList<Entry>();
		List<Entry> files = new ArrayList<Entry>();
		Entry file = null;

		for (int i = 0; i < unSortedList.size(); i++) {
			file = unSortedList.get(i);
			if (file.isDir) {
				folders.add(file);
				System.out.println(file.fileName() + " directory");
			} else {
				System.out.println(file.fileName() + " file");
				files.add(file);
			}
		}

		// Collections.sort is stable, so names that differ only in case keep the order the API
		// gave.
		Collections.sort(folders, new Comparator<Entry>() {
			@Override
			public int compare(Entry o1, Entry o2) {
				String s1 = o1.fileName().toLowerCase(Locale.getDefault());
				String s2 = o2.fileName().toLowerCase(Locale.getDefault());
				return s1.compareTo(s2);
			}
		});

		for (int i = 0; i < folders.size(); i++) {
			sortedList.add(folders.get(i));
		}

		Collections.sort(files, new Comparator<Entry>() {
			@Override
			public int compare(Entry o1, Entry o2) {
				String s1 = o1.fileName().toLowerCase(Locale.getDefault());
				String s2 = o2.fileName().toLowerCase(Locale.getDefault());
				return s1.compareTo(s2);
			}
		});

		for (int i = 0; i < files.size(); i++) {
			sortedList.add(files.get(i));
		}

		return sortedList;
	}

}
