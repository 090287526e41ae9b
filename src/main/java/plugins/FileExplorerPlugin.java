/*
 * Exposes file-manager operations to a Cordova web layer: execute matches the action string
 * against the constants below, reads its arguments from the JSON array and returns one
 * PluginResult. Disk work goes through FileSystemUtil and recycle-bin records go through DbDao.
 * The bin and settings branches also write the static Costanti fields (currentDirectory, enbin,
 * bin limits and the cached totals totbinfiles and totbinbytes). Most branches report their
 * outcome as a "retval" code inside an OK result, and a caught exception becomes JSON_EXCEPTION.
 * openFile and emailFile start Android activities through the context held by MainActivity.
 */
package plugins;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import bean.Costanti;
import bean.RecordRecycleBin;

import db.DbDao;

import filesystem.FileSystemUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import mobile.explorer.MainActivity;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONObject;

public class FileExplorerPlugin extends Plugin {
	/**
	 * Outcome codes are sent as strings in the "retval" field while the PluginResult status stays
	 * OK, so the caller must read retval to tell success ("0") from a generic error ("1"), an
	 * existing target ("2") or a missing source ("3").
	 */
	private static final String RESULT_FILE_EXIST = "2";
	private static final String RESULT_FILE_NOTEXIST = "3";
	private static final String RESULT_GENERIC_ERROR = "1";
	private static final String RESULT_OK = "0";

	/**
	 * Each constant is compared with equals against the action argument of execute, so it must
	 * match exactly the name the JavaScript side sends.
	 */
	public static final String GET_DIRROOT_CONTENT = "getDirRootContent";
	public static final String GET_DIR_CONTENT = "getDirContent";
	public static final String GET_DETAILS_CONTENT = "getDetailsContent";
	public static final String NEW_FILEFOLDER = "newFileFolder";
	public static final String ERASE_FILEFOLDER = "eraseFileFolder";
	public static final String RENAME_FILEFOLDER = "renameFileFolder";
	public static final String PASTE_FILEFOLDER = "pasteFileFolder";
	public static final String LIST_FILEFOLDER_SOURCEDEST = "listFilesSourceDest";
	public static final String LIST_RECYCLEBIN = "recycleBinList";
	public static final String EMPTY_RECYCLEBIN = "emptyRecycleBin";
	public static final String REMOVEELEMENT_RECYCLEBIN = "removeElementRecycleBin";
	public static final String RESTORE_FILERECYCLEBIN = "restoreFileRecycleBin";
	public static final String COUNT_FILERECYCLEBIN = "countFileRecycleBin";
	public static final String SAVE_SETTINGS = "saveSettings";
	public static final String OPEN_FILE = "openFile";
	public static final String CHECKDIR = "checkdir";
	public static final String SEARCH = "search";
	public static final String EMAIL = "email";
	public static final String ZIP = "zip";
	public static final String UNZIP = "unzip";

	
	
	public static final String TAG = "FileExplorerPlugin";

	@Override
	public PluginResult execute(String action, JSONArray data, String callbackId) {
		Log.d(TAG, "execute() called. Action: " + action);
		PluginResult result = null;
		FileSystemUtil fileSystem = new FileSystemUtil();

		// Lists the current home directory held in Costanti.currentDirectory, which saveSettings
		// replaces; the flag passed is true here and false for ordinary folder listings.
		if (GET_DIRROOT_CONTENT.equals(action)) {
			try {
				JSONObject files = fileSystem.getDirFileList(
						Costanti.currentDirectory, true);
				result = new PluginResult(Status.OK, files);
			} catch (Exception Ex) {
				Log.e(TAG, "Got JSON Exception " + Ex.getMessage());
				Ex.printStackTrace();
				result = new PluginResult(Status.JSON_EXCEPTION);
			}
		} else if (GET_DIR_CONTENT.equals(action)) {
			try {
				// Expects at least [id, folder]; the id and folder are written back into the reply
				// so the caller can tell which request this answer belongs to.
				if (data != null && data.length() > 1) {
					String id = data.getString(0);
					String folder = data.getString(1);
					File fileFolder = new File(folder);
					JSONObject files = fileSystem.getDirFileList(fileFolder,
							false);
					files.put("id", id);
					files.put("folder", folder);

					// The two-character attribute is one of "RW", "R-", "-W" or "--", taken from
					// read then write permission of the folder itself.
					String read = (fileFolder.canRead()) ? "R" : "-";
					String write = (fileFolder.canWrite()) ? "W" : "-";
					files.put("folderAttribute", read + write);

					result = new PluginResult(Status.OK, files);
				}
			} catch (Exception Ex) {
				Log.e(TAG, "Got JSON Exception " + Ex.getMessage());
				Ex.printStackTrace();
				result = new PluginResult(Status.JSON_EXCEPTION);
			}
		} else if (GET_DETAILS_CONTENT.equals(action)) {
			try {
				if (data != null && data.length() > 0) {
					String file = data.getString(0);
					File fileFolder = new File(file);
					JSONObject details = fileSystem
							.getDetailsFile(fileFolder);

					result = new PluginResult(Status.OK, details);
				}
			} catch (Exception Ex) {
				Log.e(TAG, "Got JSON Exception " + Ex.getMessage());
				Ex.printStackTrace();
				result = new PluginResult(Status.JSON_EXCEPTION);
			}
		} else if (OPEN_FILE.equals(action)) {
			try {
				if (data != null && data.length() > 0) {
					String file = data.getString(0);
					openFile(file);
					result = new PluginResult(Status.OK, "");
				}
			} catch (Exception Ex) {
				Log.e(TAG, "Got JSON Exception " + Ex.getMessage());
				Ex.printStackTrace();
				result = new PluginResult(Status.JSON_EXCEPTION);
			}
		} else if (NEW_FILEFOLDER.equals(action)) {
			try {
				String retval = RESULT_GENERIC_ERROR;
				// Expects exactly [parentPath, type, name]; any type other than "file" creates a
				// directory. The path is joined with "/", for example "/sdcard" and "docs" give
				// "/sdcard/docs". mkdir creates only the last segment, so a missing parent yields
				// "1".
				if (data != null && data.length() == 3) {
					String parentPath = data.getString(0);
					String tipo = data.getString(1);
					String name = data.getString(2);
					String fullName = parentPath + "/" + name;
					File f = new File(fullName);
					// An existing entry of either kind is reported as "2" and left untouched.
					if (f.exists()) {
						retval = RESULT_FILE_EXIST;
					} else {
						if (tipo.equals("file")) {
							if (f.createNewFile()) {
								retval = RESULT_OK;
							} else {
								retval = RESULT_GENERIC_ERROR;
							}
						} else {
							if (f.mkdir()) {
								retval = RESULT_OK;
							} else {
								retval = RESULT_GENERIC_ERROR;
							}
						}
					}
				}
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("retval", retval);
				result = new PluginResult(Status.OK, jsonObj);
			} catch (Exception Ex) {
				Log.e(TAG, "Got JSON Exception " + Ex.getMessage());
				Ex.printStackTrace();
				result = new PluginResult(Status.JSON_EXCEPTION);
			}
		} else if (ERASE_FILEFOLDER.equals(action)) {
			try {
				String retval = RESULT_GENERIC_ERROR;
				// Expects exactly one full path; a path that does not exist reports "1", not "3".
				if (data != null && data.length() == 1) {
					String fileFolder = data.getString(0);
					File f = new File(fileFolder);
					if (f.exists()) {
						if (fileSystem.deleteFileDirectory(f)) {
							retval = RESULT_OK;
						} else {
							retval = RESULT_GENERIC_ERROR;
						}
					} else {
						retval = RESULT_GENERIC_ERROR;
					}
				}
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("retval", retval);
				result = new PluginResult(Status.OK, jsonObj);
			} catch (Exception Ex) {
				Log.e(TAG, "Got JSON Exception " + Ex.getMessage());
				Ex.printStackTrace();
				result = new PluginResult(Status.JSON_EXCEPTION);
			}
		} else if (RENAME_FILEFOLDER.equals(action)) {
			try {
				String retval = RESULT_GENERIC_ERROR;
				// Expects [parentPath, oldName, newName], so a rename never changes the parent
				// folder. The destination is checked first so a clash reports "2" instead of a
				// bare renameTo failure.
				if (data != null && data.length() == 3) {
					String parentPath = data.getString(0);
					String name = data.getString(1);
					String newName = data.getString(2);

					String fullName = parentPath + "/" + name;
					String fullNewName = parentPath + "/" + newName;
					File f = new File(fullName);
					File fnew = new File(fullNewName);
					if (fnew.exists()) {
						retval = RESULT_FILE_EXIST;
					} else {
						if (f.renameTo(fnew)) {
							retval = RESULT_OK;
						} else {
							retval = RESULT_GENERIC_ERROR;
						}
					}
				}
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("retval", retval);
				result = new PluginResult(Status.OK, jsonObj);
			} catch (Exception Ex) {
				Log.e(TAG, "Got JSON Exception " + Ex.getMessage());
				Ex.printStackTrace();
				result = new PluginResult(Status.JSON_EXCEPTION);
			}
		} else if (PASTE_FILEFOLDER.equals(action)) {
			try {
				String retval = RESULT_GENERIC_ERROR;
				// Expects [type, sourcePath, destPath] as full paths. destPath must contain "/":
				// "/sdcard/a/b.txt" gives parent "/sdcard/a", but without a slash lastIndexOf
				// returns -1, substring throws and the reply is JSON_EXCEPTION.
				if (data != null && data.length() == 3) {

					String tipo = data.getString(0);
					String sourcePath = data.getString(1);
					String destPath = data.getString(2);
					String parentDestPath = destPath.substring(0,
							destPath.lastIndexOf("/"));
					File fsource = new File(sourcePath);
					File fdest = new File(destPath);

					if (fsource.exists()) {

						// An existing destination is deleted before the move or copy; File.delete
						// does not remove a non-empty directory, and in that case the later step
						// can fail and report "1".
						if (fdest.exists()) {
							fdest.delete();
						}

						// The parent chain is created first because renameTo, mkdir and the file
						// copy all need the destination folder to exist.
						if (!new File(parentDestPath).exists()) {
							new File(parentDestPath).mkdirs();
						}

						// "cut" is a move via renameTo; any other type is a copy. Copying a
						// directory only creates the destination folder itself, its contents are
						// not copied in this call.
						if (tipo.equals("cut")) {
							if (fsource.renameTo(fdest)) {
								retval = RESULT_OK;
							} else {
								retval = RESULT_GENERIC_ERROR;
							}
						} else {
							if (fsource.isDirectory()) {
								if (fdest.mkdir()) {
									retval = RESULT_OK;
								} else {
									retval = RESULT_GENERIC_ERROR;
								}
							} else {
								if (fileSystem.copyfile(fsource, fdest)) {
									retval = RESULT_OK;
								} else {
									retval = RESULT_GENERIC_ERROR;
								}
							}
						}
					} else {
						retval = RESULT_FILE_NOTEXIST;
					}
				}
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("retval", retval);
				result = new PluginResult(Status.OK, jsonObj);
			} catch (Exception Ex) {
				Log.e(TAG, "Got JSON Exception " + Ex.getMessage());
				Ex.printStackTrace();
				result = new PluginResult(Status.JSON_EXCEPTION);
			}
		} else if (LIST_FILEFOLDER_SOURCEDEST.equals(action)) {
			try {
				String retval = RESULT_GENERIC_ERROR;
				JSONObject jsonObj = new JSONObject();
				// Expects [type, parentSource, parentDest, name] and replies with a plan of
				// operations rather than doing any work. Entries are added to jsonObj by
				// getListFileDirectory or by hand below under keys such as "operationfile0"; a cut
				// onto the same path leaves the plan empty but still reports "0".
				if (data != null && data.length() == 4) {

					String tipo = data.getString(0);
					String parentSourcePath = data.getString(1);
					String parentDestPath = data.getString(2);
					String name = data.getString(3);
					String sourcefullName = parentSourcePath + "/" + name;
					String destfullName = parentDestPath + "/" + name;

					File fsource = new File(sourcefullName);

					System.out.println("tipo: " + tipo
							+ " - parentSourcePath: " + parentSourcePath
							+ " - parentDestPath: " + parentDestPath
							+ " - name: " + name + " - sourcefullName: "
							+ sourcefullName);

					if (fsource.exists()) {
						if ("cut".equals(tipo)) {
							if (!sourcefullName.equals(destfullName)) {
								jsonObj = fileSystem.getListFileDirectory(
										jsonObj, fsource, parentSourcePath,
										parentDestPath, tipo);
							}
						} else if ("copy".equals(tipo)) {
							// Copying an entry onto itself: getNewPath supplies a different
							// destination name. For a directory the plan is built from the full
							// source and new paths; for a single file one entry is written by
							// hand, with destIsPresent false and destLength "0".
							if (sourcefullName.equals(destfullName)) {
								destfullName = fileSystem
										.getNewPath(sourcefullName);

								if (fsource.isDirectory()) {
									jsonObj = fileSystem.getListFileDirectory(
											jsonObj, fsource, sourcefullName,
											destfullName, tipo);
								} else {
									JSONObject json = new JSONObject();
									json.put("operationType", tipo);
									json.put("sourceFileFolderType", "file");
									json.put("sourcePath",
											fsource.getAbsolutePath());
									json.put("sourceLength",
											String.valueOf(fsource.length()));
									json.put("destPath", destfullName);
									json.put("destIsPresent", false);
									json.put("destFileFolderType", "file");
									json.put("destLength", "0");
									jsonObj.put("operationfile0", json);
								}

							} else {
								jsonObj = fileSystem.getListFileDirectory(
										jsonObj, fsource, parentSourcePath,
										parentDestPath, tipo);
							}
						} else {
							// Types other than "cut" and "copy" go to getListFileDirectory
							// unchanged with the parent paths.
							jsonObj = fileSystem.getListFileDirectory(jsonObj,
									fsource, parentSourcePath, parentDestPath,
									tipo);
						}
						retval = RESULT_OK;
					} else {
						retval = RESULT_FILE_NOTEXIST;
					}
				}
				jsonObj.put("retval", retval);
				result = new PluginResult(Status.OK, jsonObj);
			} catch (Exception Ex) {
				System.err.println("Got Exception " + Ex.getMessage());
				Ex.printStackTrace();
				result = new PluginResult(Status.JSON_EXCEPTION);
			}
		} else if (LIST_RECYCLEBIN.equals(action)) {
			// Each bin record becomes "operationfile" plus its index, starting at 0. dateDeleted
			// is the stored epoch milliseconds formatted with Costanti.sdf. isPresent tells
			// whether something now occupies the original path, and isPresentLen gives its length,
			// or 0 when nothing is there.
			JSONObject jsonObj = new JSONObject();
			try {
				DbDao dao = new DbDao();
				ArrayList<RecordRecycleBin> listFilesDeleted = dao
						.getAllBinFiles();
				if (listFilesDeleted.size() > 0) {
					for (int i = 0; i < listFilesDeleted.size(); i++) {
						JSONObject jsonItem = new JSONObject();

						RecordRecycleBin record = listFilesDeleted.get(i);
						int id = record.getId();
						String path = record.getPath();
						String type = record.getType();
						long contentlength = record.getContentlength();
						long datedeleted = record.getDatedeleted();

						jsonItem.put("id", id);
						jsonItem.put("path", path);
						jsonItem.put("fileFolderType", type);
						jsonItem.put("fileFolderLength",
								String.valueOf(contentlength));
						jsonItem.put("dateDeleted",
								Costanti.sdf.format(new Date(datedeleted)));
						jsonItem.put("isPresent", new File(path).exists());
						jsonItem.put("isPresentLen", (new File(path).exists()) ? new File(
								path).length() : 0);
						jsonObj.put("operationfile" + i, jsonItem);
					}
				}
				String retval = RESULT_OK;
				jsonObj.put("retval", retval);
				// The cached totals in Costanti are refreshed from the database on every listing
				// so they match what was just sent; an empty bin gives countFile 0 and retval "0".
				long count = listFilesDeleted.size();
				long totBytes=dao.totBytesFilesBin();
				Costanti.totbinfiles=(int)count;
				Costanti.totbinbytes=totBytes;
				jsonObj.put("countFile", count);
				result = new PluginResult(Status.OK, jsonObj);
			} catch (Exception Ex) {
				System.err.println("Got Exception " + Ex.getMessage());
				Ex.printStackTrace();
				result = new PluginResult(Status.JSON_EXCEPTION);
			}
		} else if (EMPTY_RECYCLEBIN.equals(action)) {
			String retval = RESULT_GENERIC_ERROR;
			JSONObject jsonObj = new JSONObject();
			try {
				DbDao dao = new DbDao();
				dao.deleteAllBinFiles();
				// Success is confirmed only by a recount of zero; otherwise the reply is "1" with
				// the remaining count and the cached totals are left as they were.
				long count = dao.countFileBin();
				if (count == 0) {
					Costanti.totbinfiles=0;
					Costanti.totbinbytes=0;
					retval = RESULT_OK;
				}
				jsonObj.put("countFile", count);
				jsonObj.put("retval", retval);
				result = new PluginResult(Status.OK, jsonObj);
			} catch (Exception Ex) {
				System.err.println("Got Exception " + Ex.getMessage());
				Ex.printStackTrace();
				result = new PluginResult(Status.JSON_EXCEPTION);
			}
		} else if (REMOVEELEMENT_RECYCLEBIN.equals(action)) {
			String retval = RESULT_GENERIC_ERROR;
			JSONObject jsonObj = new JSONObject();
			try {
				// No length check here: a missing argument or a non-numeric id throws and gives
				// JSON_EXCEPTION. Success is judged by the count falling, for example 5 before and
				// 4 after gives "0", while an unknown id leaves 5 and gives "1".
				String id = data.getString(0);
				DbDao dao = new DbDao();
				long count = dao.countFileBin();
				dao.deleteFileBinById(Long.parseLong(id));
				long countAfter = dao.countFileBin();
				long totBytes = dao.totBytesFilesBin();

				if (count > countAfter) {
					Costanti.totbinfiles=(int)countAfter;
					Costanti.totbinbytes=totBytes;
					retval = RESULT_OK;
				}
				jsonObj.put("retval", retval);
				jsonObj.put("countFile", countAfter);
				result = new PluginResult(Status.OK, jsonObj);
			} catch (Exception Ex) {
				System.err.println("Got Exception " + Ex.getMessage());
				Ex.printStackTrace();
				result = new PluginResult(Status.JSON_EXCEPTION);
			}
		} else if (RESTORE_FILERECYCLEBIN.equals(action)) {
			String retval = RESULT_GENERIC_ERROR;
			JSONObject jsonObj = new JSONObject();
			try {
				String id = data.getString(0);
				DbDao dao = new DbDao();
				// A null record, meaning an unknown id, skips the restore, so retval stays "1" but
				// the counts are still refreshed below.
				RecordRecycleBin record = dao.getFileBinById(Long
						.parseLong(id));
				if (record != null) {
						File file = new File(record.getPath());
						// getParentFile is null for a path with no parent, which throws here and
						// ends in JSON_EXCEPTION.
						if (!file.getParentFile().exists()) {
							file.getParentFile().mkdirs();
						}
						// Whatever now sits at the original path is deleted so the restored entry
						// can take its place.
						file.delete();
						boolean fileRestored=false;
						// Three cases are handled in order: stored bytes are written back by
						// restorefile; a "folder" record is recreated, and an existing directory
						// counts as restored; anything else, including a record with a length but
						// no bytes, becomes an empty file.
						if(record.getContentlength()>0 && record.getContent()!=null && record.getContent().length>0){
							fileRestored = fileSystem.restorefile(
								record.getContent(), file);
						}else if("folder".equals(record.getType())){
							fileRestored = file.isDirectory() || file.mkdirs();
						}else{
							fileRestored = file.createNewFile();
						}
						// The bin entry is removed only after the restore succeeded, so a failed
						// restore keeps the record for another attempt.
						if (fileRestored) {
							dao.deleteFileBinById(Long.parseLong(id));
							retval = RESULT_OK;
						}
				}
				jsonObj.put("retval", retval);
				// Counts and cached totals are refreshed whatever the outcome, so the reply
				// reflects the bin after this call.
				long count = dao.countFileBin();
				long totBytes=dao.totBytesFilesBin();
				Costanti.totbinfiles=(int)count;
				Costanti.totbinbytes=totBytes;
				jsonObj.put("countFile", count);
				result = new PluginResult(Status.OK, jsonObj);
			} catch (Exception Ex) {
				System.err.println("Got Exception " + Ex.getMessage());
				Ex.printStackTrace();
				result = new PluginResult(Status.JSON_EXCEPTION);
			}
		} else if (COUNT_FILERECYCLEBIN.equals(action)) {
			JSONObject jsonObj = new JSONObject();
			try {
				DbDao dao = new DbDao();
				// Read-only apart from syncing the cached totals in Costanti with the database.
				long count = dao.countFileBin();
				long totBytes = dao.totBytesFilesBin();
				Costanti.totbinfiles=(int)count;
				Costanti.totbinbytes=totBytes;
				String retval = RESULT_OK;
				jsonObj.put("retval", retval);
				jsonObj.put("countFile", count);
				result = new PluginResult(Status.OK, jsonObj);
			} catch (Exception Ex) {
				System.err.println("Got Exception " + Ex.getMessage());
				Ex.printStackTrace();
				result = new PluginResult(Status.JSON_EXCEPTION);
			}
		} else if (EMAIL.equals(action)) {
			JSONObject jsonObj = new JSONObject();
			try {
				// Recipients are left empty for the mail app to fill in; "/sdcard/a.pdf" gives
				// subject "file a.pdf" and text "attached file a.pdf".
				String filePath = data.getString(0);
				String[] destinations=new String[]{};
				String subject="file "+new File(filePath).getName();
				String text="attached file "+new File(filePath).getName();
				emailFile(filePath,destinations,subject,text);
				result = new PluginResult(Status.OK, jsonObj);
			} catch (Exception Ex) {
				System.err.println("Got Exception " + Ex.getMessage());
				Ex.printStackTrace();
				result = new PluginResult(Status.JSON_EXCEPTION);
			}
			// This assignment runs after the try and catch, so the email action reports OK with an
			// empty object even when an exception was caught above.
			result = new PluginResult(Status.OK, jsonObj);
		} else if (ZIP.equals(action)) {
			JSONObject jsonObj = new JSONObject();
			try {
				// Expects [list of paths separated by ";", target folder, archive name without
				// extension]; for example folder "/sdcard" and name "arch" give
				// "/sdcard/arch.zip", with the slash added when the folder lacks it.
				String fileList = data.getString(0);
				String path = data.getString(1);
				String name = data.getString(2);
				
				String[] files=fileList.split(";");
				
				if(!path.endsWith("/")){path=path + "/";}
				
				if(files!=null){
					String fileZipName=path + name + ".zip";
					jsonObj.put("retval", fileSystem.makeZip(fileZipName, files) ? RESULT_OK : RESULT_GENERIC_ERROR);
				}
				result = new PluginResult(Status.OK, jsonObj);
			} catch (Exception Ex) {
				System.err.println("Got Exception " + Ex.getMessage());
				Ex.printStackTrace();
				result = new PluginResult(Status.JSON_EXCEPTION);
			}
		}else if (UNZIP.equals(action)) {
			JSONObject jsonObj = new JSONObject();
			try {
				// The single argument is the archive path; the extraction target is chosen inside
				// FileSystemUtil.unZip.
				String fileZip = data.getString(0);

				jsonObj.put("retval", fileSystem.unZip(fileZip) ? RESULT_OK : RESULT_GENERIC_ERROR);
				result = new PluginResult(Status.OK, jsonObj);
			} catch (Exception Ex) {
				System.err.println("Got Exception " + Ex.getMessage());
				Ex.printStackTrace();
				result = new PluginResult(Status.JSON_EXCEPTION);
			}
		}else if (SEARCH.equals(action)){
      	JSONObject jsonObj = new JSONObject();
         try{
         String path = data.getString(0);
         String filter = data.getString(1);
         String filtervalue = data.getString(2);
         // search accumulates into these static counters in FileSystemUtil, so they are reset
         // before each search or totals from an earlier search would carry over. The filter
         // argument must parse as an int, or the reply is JSON_EXCEPTION.
         FileSystemUtil.fileLenght = 0;
         FileSystemUtil.directoryLenght = 0;
         fileSystem.search(jsonObj, new File(path), Integer.parseInt(filter), filtervalue);
         String retval = RESULT_OK;                           
         jsonObj.put("retval", retval);     
         return new PluginResult(Status.OK,jsonObj);
         }
         catch (Exception Ex)
         {
            System.err.println("Got Exception " + Ex.getMessage());
            Ex.printStackTrace();
            return new PluginResult(Status.JSON_EXCEPTION);
         }   
      }else if (CHECKDIR.equals(action)){
         // Only an existing directory that is both readable and writable gives "0"; anything else,
         // including a plain file, gives "1".
         String retval = RESULT_GENERIC_ERROR;
      	JSONObject jsonObj = new JSONObject();
         try{
         String path = data.getString(0);
         File file=new File(path);
         if(file.exists() && file.isDirectory() && file.canRead() && file.canWrite()){
          retval = RESULT_OK;  	
         }
         jsonObj.put("retval", retval);     
         return new PluginResult(Status.OK,jsonObj);
         }
         catch (Exception Ex)
         {
            System.err.println("Got Exception " + Ex.getMessage());
            Ex.printStackTrace();
            return new PluginResult(Status.JSON_EXCEPTION);
         }   
      }else if (SAVE_SETTINGS.equals(action)){
         // Expects [homeDir, enbin, maxBinBytes, maxBinFiles]. Nothing is saved unless the home
         // path is an existing directory that is readable and writable; in that case the reply is
         // "1".
         String retval = RESULT_GENERIC_ERROR;
      	JSONObject jsonObj = new JSONObject();
         try{
         String path = data.getString(0);
         String enbin = data.getString(1);
         String maxbinbytes = data.getString(2);
         String maxbinfiles = data.getString(3);
         File file=new File(path);
         
         
         
         if(file.exists() && file.isDirectory() && file.canRead() && file.canWrite()){
        	 DbDao dao=new DbDao();
        	 dao.updateSettingValue("homedir", path);
        	 Costanti.currentDirectory = file;
        	 
        	 dao.updateSettingValue("enbin", enbin);
        	 // Boolean.valueOf yields true only for "true" in any letter case, so any other text
        	 // disables the bin; that deletes all bin records and zeroes the totals, and the size
        	 // and count limits are not stored.
        	 Costanti.enbin=Boolean.valueOf(enbin);
        	 if(!Costanti.enbin){
        		 dao.deleteAllBinFiles();
        		 Costanti.totbinfiles=0;
        		 Costanti.totbinbytes=0;
        	 }else{
        	 
        	 dao.updateSettingValue("maxbinbytes", maxbinbytes);
        	 // Each limit is stored in the database before it is parsed, so a non-numeric value is
        	 // saved yet leaves Costanti unchanged and the reply becomes JSON_EXCEPTION.
        	 Costanti.maxbinbytes=Long.parseLong(maxbinbytes);
        	 
        	 dao.updateSettingValue("maxbinfiles", maxbinfiles);
        	 Costanti.maxbinfiles=Integer.parseInt(maxbinfiles);
        	 

     		long count = dao.countFileBin();
     		long totBytes = dao.totBytesFilesBin();
     		Costanti.totbinfiles=(int)count;
     		Costanti.totbinbytes=totBytes;
     		
        	 }
        	 retval = RESULT_OK;  	
         }
         jsonObj.put("retval", retval);     
         return new PluginResult(Status.OK,jsonObj);
         }
         catch (Exception Ex)
         {
            System.err.println("Got Exception " + Ex.getMessage());
            Ex.printStackTrace();
            return new PluginResult(Status.JSON_EXCEPTION);
         }   
      }else {
			// Any action name not matched above is answered with INVALID_ACTION.
			result = new PluginResult(Status.INVALID_ACTION);
			Log.e(TAG, "Invalid action: " + action);
		}
		return result;
	}

	private void openFile(String filePath) {
		Context ctx = MainActivity.getInstance().getContext();
		final File file = new File(filePath);
		Intent intent = null;
		
	    try{
	    	System.out.println("file to open: "+filePath);
	    	if(filePath.lastIndexOf(".")>=0){
				intent = new Intent();    
	      		intent.setAction(Intent.ACTION_VIEW);
	      		MimeTypeMap mime = MimeTypeMap.getSingleton();
	      		String ext=filePath.substring(filePath.lastIndexOf(".")+1);            
	      		String type = mime.getMimeTypeFromExtension(ext.toLowerCase());     
	      		intent.setDataAndType(Uri.fromFile(file), type);
	      		ctx.startActivity(intent);
	    	}else{
	    		intent = new Intent();    
	      		intent.setAction(Intent.ACTION_EDIT);
	      		intent.setDataAndType(Uri.fromFile(file), "*/*");
	      		ctx.startActivity(intent);
	    	}
	    	
	    }
	    catch(Exception e){System.out.println("Error: "+e.getMessage());
	    	intent = new Intent();    
      		intent.setAction(Intent.ACTION_EDIT);
      		intent.setDataAndType(Uri.fromFile(file), "*/*");
      		ctx.startActivity(intent);
	    }
	    
		
	}

	/**
	 * Builds an ACTION_SEND intent of type message/rfc822 with the file attached as EXTRA_STREAM
	 * and the text followed by a line carrying Costanti.versionMail, then lets the user pick an
	 * app through a chooser. Exceptions are printed and swallowed, so the caller cannot tell
	 * whether the chooser opened.
	 */
	private void emailFile(String filePath, String[] destinations, String subject, String text) {
		try{
			Context ctx = MainActivity.getInstance().getContext();
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,destinations);
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text + "\n\n E-mail SENT BY ANDROID " + Costanti.versionMail);
			Uri uri = Uri.fromFile(new File (filePath));
			emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
			emailIntent.setType("message/rfc822");
			ctx.startActivity(Intent.createChooser(emailIntent, "Send..."));
		
		}
		catch(Exception e){System.out.println("Error: "+e.getMessage());}
	}




}
