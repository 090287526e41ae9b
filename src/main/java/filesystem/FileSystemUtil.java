/*
 * Lists, inspects, searches, copies, deletes and zips files on the local file system, returning
 * most results as org.json objects whose entries are keyed "file"+n or "operationfile"+n.
 * getDirFileList and search build listings from getDetailsFile-style records, and sort orders
 * entries folders first. The static counters fileLenght and directoryLenght are shared by every
 * instance: getDirFileList resets them, sort sets them and search only adds to them.
 * deleteFileDirectory offers each file or folder to putFileToRecycleBin before deleting it, and
 * that method draws on the limits and running totals held in Costanti.
 */
package filesystem;

import bean.Costanti;
import bean.RecordRecycleBin;

import db.DbDao;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class FileSystemUtil {
	/**
	 * Filter codes that search passes to checkFile; any other value matches nothing.
	 */
	private static final int START_WITH = 1;
	private static final int END_WITH = 2;
	private static final int NAME_EQUALS = 3;
	private static final int BEFORE_DATE = 4;
	private static final int AFTER_DATE = 5;
	private static final int DATE_EQUALS = 6;
	private static final int CONTAINS = 7;
	/**
	 * Day-only pattern that the date filters in checkFile use for parsing and comparison; it is
	 * shared by every call.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
	
	/**
	 * Static, so every instance and every thread sees the same counts. sort overwrites them,
	 * getDirFileList resets them first, and search increments them without resetting, so a caller
	 * must zero them before a fresh search.
	 */
	public static int fileLenght = 0;
	public static int directoryLenght = 0;
	
    /**
     * Describes the direct children of fileFolder as "file0", "file1", … in the order produced by
     * sort, then adds the folder and file counts that sort left in the static fields. An empty or
     * unlistable folder gives only the two counts, both 0.
     */
    public JSONObject getDirFileList(File fileFolder, boolean showLink)throws Exception{
        JSONObject files = new JSONObject();
        fileLenght = 0;
        directoryLenght = 0;
        File[] fileList = fileFolder.listFiles();
        if(fileList!=null && fileList.length>0){
        	Arrays.sort(fileList);
            // sort re-orders the whole array and sets the static counters, so its ordering is the
            // one that appears in the result.
            File[] fileListSorted = sort(fileList);
	        for(int i=0; i<fileList.length ; i++){
	            JSONObject file = new JSONObject();
	            file.put("fileName", fileListSorted[i].getName());
	            file.put("fileNameAbsolute", fileListSorted[i].getAbsolutePath());
	            String link = "";
	            if(showLink){
	                try {
	                    // The canonical path differs from the absolute path when a symbolic link
	                    // or a ".." element is resolved; only then is "link" filled, otherwise it
	                    // stays "".
	                    if(!fileListSorted[i].getCanonicalFile().equals(fileListSorted[i].getAbsoluteFile())) {
	                        link = fileListSorted[i].getCanonicalFile().getAbsolutePath();
	                    }
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	            }
	            file.put("link", link);
	            file.put("fileType", fileListSorted[i].isDirectory()?"folder":"file");
	            long len = fileListSorted[i].length();
	            // For a readable folder the reported size is its number of direct entries rather
	            // than File.length(); a folder holding 3 items reports 3.
	            if(fileListSorted[i].isDirectory() && fileListSorted[i].canRead()){
	            	len = new File(fileListSorted[i].getAbsolutePath()).list().length;
	            }
	            file.put("fileLenght", len);
	            String read = fileListSorted[i].canRead()?"R":"-";
	            String write = fileListSorted[i].canWrite()?"W":"-";
	            file.put("fileAttribute", read+write );     
	            // The index i follows the sorted array, so "file0" is the first folder
	            // alphabetically when any folder exists.
	            files.put("file"+i,file);        
	        }
        }
        // Put after the loop so that the values are the ones sort has just set, and still 0 when
        // the folder was empty.
        files.put("fileLenght", fileLenght);
        files.put("directoryLenght", directoryLenght);
        return files;        
    }

    /**
     * Builds the same fields as one getDirFileList entry, plus canRead, canWrite, isHidden and a
     * formatted modification time; search uses it for every match.
     */
    public JSONObject getDetailsFile(File file)throws Exception{
        JSONObject json = new JSONObject();
        json.put("fileName", file.getName());
        json.put("fileNameAbsolute", file.getAbsolutePath());
        String link = "";
        try {
            // An I/O failure while resolving the canonical path is only printed, and "link" stays
            // "".
            if(!file.getCanonicalFile().equals(file.getAbsoluteFile())) {
                link = file.getCanonicalFile().getAbsolutePath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        json.put("link", link);
        json.put("fileType", file.isDirectory()?"folder":"file");
        long len = file.length();
        if(file.isDirectory() && file.canRead()){
        	len = new File(file.getAbsolutePath()).list().length;
        }
        json.put("fileLenght", len);
        json.put("canRead", file.canRead());
        json.put("canWrite", file.canWrite());
        json.put("isHidden", file.isHidden());
        // A local formatter with a month abbreviation from the default locale, separate from the
        // static day-only sdf.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy HH:mm");
        json.put("lastModified", sdf.format(new Date(file.lastModified())));
        String read = file.canRead()?"R":"-";
        String write = file.canWrite()?"W":"-";
        json.put("fileAttribute", read+write );             
        return json;        
    }

    /**
     * Returns a new array with folders first, then files, each group ordered by name ignoring case
     * in the default locale. For example, folders "c" and "A" with files "b.txt" and "a.txt" come
     * out as A, c, a.txt, b.txt. It also prints one line per entry.
     */
    public File[] sort(File[] fileList) {
        ArrayList<File> listFolders = new ArrayList<File>();
        ArrayList<File> listFiles = new ArrayList<File>();

        for(int i = 0; i<fileList.length;i++){
            if(fileList[i].isDirectory()){
                listFolders.add(fileList[i]);
                System.out.println(fileList[i].getName()+ " directory");
            }else{
                System.out.println(fileList[i].getName()+ " file");
                listFiles.add(fileList[i]);

            }
        }

        // The counters are set here from the two groups, which is how callers of sort learn how
        // many folders and files were seen.
        directoryLenght = listFolders.size();
        fileLenght = listFiles.size();
        File[] retval = new File[listFolders.size()+listFiles.size()];

		// Lower-casing both names makes "Beta" sort after "alpha" instead of before it as plain
		// String order would.
		Collections.sort(listFolders, new Comparator<File>() {
        	public int compare(File o1, File o2) {
	            String s1 = o1.getName().toLowerCase(Locale.getDefault());
	            String s2 = o2.getName().toLowerCase(Locale.getDefault());
	            return s1.compareTo(s2);
        	}
    	});

        for(int i = 0; i<listFolders.size();i++){
            retval[i] = listFolders.get(i);
        }

		Collections.sort(listFiles, new Comparator<File>() {
        	public int compare(File o1, File o2) {
	            String s1 = o1.getName().toLowerCase(Locale.getDefault());
	            String s2 = o2.getName().toLowerCase(Locale.getDefault());
	            return s1.compareTo(s2);
        	}
    	});    

        for(int i = 0; i<listFiles.size();i++){
            // Files start right after the last folder, so with 2 folders the first file lands at
            // index 2.
            retval[listFolders.size()+i] = listFiles.get(i);
        }

        return retval;
    }    

    /**
     * Deletes a file, or a folder depth-first with all its contents, and returns the result of
     * deleting path itself. A path that does not exist counts as success.
     */
    public boolean deleteFileDirectory(File path) {
        boolean delete;
        if( path.exists() ) {
            if(path.isDirectory()){
	            File[] files = path.listFiles();
	            // a folder that can't be listed gives null; its delete below then fails
	            for(int i=0; files!=null && i<files.length; i++) {
	                if(files[i] != null)  {
	                    if(files[i].isDirectory()) {
	                        deleteFileDirectory(files[i]);
	                    } else {
	                    	// The recycle bin is offered the file before the delete, because
	                    	// afterwards the file no longer exists and its length reads as 0.
	                    	putFileToRecycleBin(files[i]);
	                        boolean esito = files[i].delete();
	        	            System.out.println("Cancellazione file da path ("+files[i].getAbsolutePath()+") esito("+esito+")");
	                    }
	                }
	            }
            	// Reached after the children are handled; the folder delete only succeeds if all
            	// of them were removed.
            	putFileToRecycleBin(path);
	            delete = path.delete();
	            System.out.println("Cancellazione directory path ("+path.getAbsolutePath()+") esito("+delete+")");
	            return delete;
            }else{
            	putFileToRecycleBin(path);
	            delete = path.delete();
	            System.out.println("Cancellazione file ("+path+") esito("+delete+")");            	
            }
        }else{
            System.out.println("Cancellazione file o directory ("+path+") non trovato");
            // Reporting true for a missing path lets a repeated delete of the same path read as
            // success.
            delete = true;
        }
        return delete;
    }    
    
    /**
     * Adds to listFileDir one planned operation per file, and per empty or unreadable folder,
     * below path, recursing into folders that have content. Keys are "operationfile"+current key
     * count, so numbering continues after any keys the caller already put in. Unless tipo is
     * "delete", each entry also carries the mapped destination and whether something already
     * exists there.
     */
    public JSONObject getListFileDirectory(JSONObject listFileDir, File path, String parentSourcePath, String parentDestPath, String tipo)throws Exception {
        if(path.isDirectory()){
            File[] files = path.listFiles();
            for(int i=0; i<files.length; i++) {
                if(files[i] != null)  {
                    if(files[i].isDirectory()) {
                        // Only non-empty readable folders are descended into; an empty or
                        // unreadable folder becomes an entry of its own so that it is not lost
                        // from the plan.
                        if(files[i].canRead() && files[i].list().length>0){
                        	getListFileDirectory(listFileDir, files[i], parentSourcePath, parentDestPath, tipo);
                        }else{
	                        JSONObject json = new JSONObject();
	                        json.put("operationType", tipo);
				            json.put("sourceFileFolderType", files[i].isDirectory()?"folder":"file");
	                        json.put("sourcePath", files[i].getAbsolutePath());
	                		json.put("sourceLength", String.valueOf(files[i].length()));	                		
				            // A "delete" operation has no destination, so the dest fields are left
				            // out.
				            if(!tipo.equals("delete")){
			                    String fullFileName = files[i].getAbsolutePath();
			                    // Maps the source under the destination by cutting
			                    // parentSourcePath and the following separator off the front. For
			                    // example, parentSourcePath "/a/src", parentDestPath "/b" and file
			                    // "/a/src/x/y.txt" give "/b/x/y.txt". When parentSourcePath does
			                    // not occur in the path, only the file name is kept under
			                    // parentDestPath.
			                    if(fullFileName.indexOf(parentSourcePath)>=0){
			                    	fullFileName = parentDestPath+"/"+fullFileName.substring(parentSourcePath.length()+1);
			                    }else{
			                    	fullFileName = parentDestPath+"/"+files[i].getName();
			                    }
		                        json.put("destPath", fullFileName);
								File destPath = new File(fullFileName);
								if(destPath.exists()){
					            	json.put("destIsPresent", true);
						            json.put("destFileFolderType", destPath.isDirectory()?"folder":"file");
								    json.put("destLength", String.valueOf(destPath.length()));		                        
								}else{
					            	json.put("destIsPresent", false);
						            json.put("destFileFolderType", files[i].isDirectory()?"folder":"file");
					            	json.put("destLength", "0");								    
								}
				            }
			                // length() counts the keys already present, so it gives the next free
			                // index and keeps the keys unique.
			                int len = listFileDir.length();
			                listFileDir.put("operationfile"+len, json);
                        }
                    }else{
                        // A plain file is always listed, with the same source and destination
                        // fields as an empty folder.
                        JSONObject json = new JSONObject();
                        json.put("operationType", tipo);
			            json.put("sourceFileFolderType", files[i].isDirectory()?"folder":"file");
                        json.put("sourcePath", files[i].getAbsolutePath());
                		json.put("sourceLength", String.valueOf(files[i].length()));
			            if(!tipo.equals("delete")){
		                    String fullFileName = files[i].getAbsolutePath();
		                    if(fullFileName.indexOf(parentSourcePath)>=0){
		                    	fullFileName = parentDestPath+"/"+fullFileName.substring(parentSourcePath.length()+1);
		                    }else{
		                    	fullFileName = parentDestPath+"/"+files[i].getName();
		                    }
	                        json.put("destPath", fullFileName);
							File destPath = new File(fullFileName);
							if(destPath.exists()){
				            	json.put("destIsPresent", true);
					            json.put("destFileFolderType", destPath.isDirectory()?"folder":"file");
							    json.put("destLength", String.valueOf(destPath.length()));		                        
							}else{
				            	json.put("destIsPresent", false);
					            json.put("destFileFolderType", files[i].isDirectory()?"folder":"file");
				            	json.put("destLength", "0");								    
							}
			            }
		                int len = listFileDir.length();
		                listFileDir.put("operationfile"+len, json);
                    }
                }
            }
        }else{
            // path itself is not a folder, so it becomes the single entry, mapped with the same
            // prefix rule.
            JSONObject json = new JSONObject();
            json.put("operationType", tipo);
	        json.put("sourceFileFolderType", path.isDirectory()?"folder":"file");
            json.put("sourcePath", path.getAbsolutePath());
    		json.put("sourceLength", String.valueOf(path.length()));		    
		    if(!tipo.equals("delete")){
                String fullFileName = path.getAbsolutePath();
                if(fullFileName.indexOf(parentSourcePath)>=0){
                	fullFileName = parentDestPath+"/"+fullFileName.substring(parentSourcePath.length()+1);
                }else{
                	fullFileName = parentDestPath+"/"+path.getName();
                }
                json.put("destPath", fullFileName);
				File destPath = new File(fullFileName);
				if(destPath.exists()){
	            	json.put("destIsPresent", true);
		            json.put("destFileFolderType", destPath.isDirectory()?"folder":"file");
				    json.put("destLength", String.valueOf(destPath.length()));		                        
				}else{
	            	json.put("destIsPresent", false);
		            json.put("destFileFolderType", path.isDirectory()?"folder":"file");
	            	json.put("destLength", "0");								    
				}
		    }
            int len = listFileDir.length();
            listFileDir.put("operationfile"+len, json);
        }
        return listFileDir;
    }

    /**
     * Copies source byte for byte into destination, creating or overwriting it, and returns true
     * only when every step succeeds. Failures are printed and give false.
     */
    public boolean copyfile(File source, File destination) {
    	boolean retval = false;
        InputStream in = null;
        OutputStream out = null;
        try {
			in = new FileInputStream(source);   
			out = new FileOutputStream(destination);
            byte[] buf = new byte[1024];
            int len = 0;
            // read returns -1 at end of stream, which ends the loop; each chunk is written with
            // its actual length, so a short last read adds no extra bytes.
            while ((len=in.read(buf))>0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.flush();
            out.close();
    		retval = true;
		}catch(Exception ex){
			System.out.println(ex.getMessage()+" in the specified directory.");				
        } finally {
		    // Also reached after a successful copy; closing a stream that is already closed has no
		    // effect here, and on a failure this close releases the file handles.
		    if(in!=null){
		    	try{
		    		in.close();
		    	}catch(Exception ex){
		    		System.out.println(ex.getMessage());
		    	}		    	
		    }
	        if(out!=null){
    	    	try{
	    	    	out.close();
    	    	}catch(Exception ex){
        			System.out.println(ex.getMessage());
		    	}		    		    	
    	    }
       }
       return retval;					
    }

    /**
     * Writes the whole array to destination, replacing any existing content. A null array or an
     * unwritable destination is printed and gives false.
     */
    public boolean restorefile(byte[] fileContent, File destination) {
        OutputStream out = null;
        boolean retval = false;
        try {
            int len = fileContent.length;   
        	out = new FileOutputStream(destination);
            out.write(fileContent, 0, len);
            out.flush();
            out.close();
            // Clearing the reference after a normal close keeps the finally block from closing it
            // again.
            out = null;
        	retval = true;
		}catch(Exception ex){
			System.out.println(ex.getMessage()+" errore restorefile");
        } finally {
	        if(out!=null){
    	    	try{
	    	    	out.close();
    	    	}catch(Exception ex){
        			System.out.println(ex.getMessage());
		    	}		    		    	
    	    }
       }
       return retval;					
    }

    /**
     * Records file in the recycle bin through DbDao only when the bin is enabled and both the byte
     * total and the file total are still under their limits, then adds to those totals.
     */
    public void putFileToRecycleBin(File file){
    	if(Costanti.enbin){
    		// Both limits are checked before the insert, so the last accepted file may push the
    		// byte total past maxbinbytes. For example, with maxbinfiles 100 and totbinfiles 99
    		// one more file is taken and the next is refused.
    		if(Costanti.maxbinbytes>Costanti.totbinbytes && Costanti.maxbinfiles>Costanti.totbinfiles){
    			DbDao dao = new DbDao();
    			RecordRecycleBin record = new RecordRecycleBin(file);
    			dao.insertFileBin(record);
    			Costanti.totbinfiles++;
    			Costanti.totbinbytes += file.length();  		
    		}
    	}
    }

    /**
     * Returns originPath if nothing exists there, otherwise the first free name with "(n)" put
     * before the extension. For example, with "/tmp/a.txt" taken, it tries "/tmp/a(1).txt", then
     * "/tmp/a(2).txt". originPath must contain "/", or the substring calls throw.
     */
    public String getNewPath(String originPath){
    	File f = new File(originPath);
    	String parentPath = originPath.substring(0, originPath.lastIndexOf("/"));
    	String name = originPath.substring(originPath.lastIndexOf("/")+1);
    	int i = 1;
    	while(f.exists()){
    		String newName = name;
    		// Requiring the dot at an index above 0 treats a leading-dot name such as ".profile"
    		// as having no extension, giving ".profile(1)". Each try is built from the original
    		// name, so suffixes do not pile up.
    		if(newName.lastIndexOf(".")>0){
    			newName = name.substring(0,name.lastIndexOf("."))+"("+ i +")"+name.substring(name.lastIndexOf("."));	
    		}else{
    			newName = name+"("+ i +")";
    		}
    		f = new File(parentPath+"/"+newName);
    		i++;
    	}
    	return f.getAbsolutePath();
    }
    
    /**
     * Walks path recursively and adds a getDetailsFile record, keyed "file"+current key count, for
     * each file or folder that checkFile accepts; it also increments the static counters. The
     * starting folder itself is never tested, only what lies below it.
     */
    public void search(JSONObject listFiles, File path, int filterType, String filterValue) {
        if(path.exists()) {
            if(path.isDirectory()){
	            File[] files = path.listFiles();
	            if(files!=null){
		            for(int i=0; i<files.length; i++) {
		                if(files[i] != null)  {
		                    if(files[i].isDirectory()) {
		                    	// A matching folder is recorded before its contents are searched,
		                    	// so it precedes its own matches in key order.
		                    	if(checkFile(files[i], filterType, filterValue)){
		                    		try{
			                    		if(files[i].isDirectory()){
		                    				directoryLenght++;
			                    		}else{
			                    			fileLenght++;
			                    		}
			                    		JSONObject json = getDetailsFile(files[i]);			                    		
			                    		listFiles.put("file"+listFiles.length(), json);
		                    		}catch(Exception ex){
		                    			System.out.println(ex.getMessage());
		                    		}
		                    	}
		                        // Every folder is searched whether or not it matched, so a match
		                        // nested inside a non-matching folder is still found.
		                        search(listFiles, files[i], filterType, filterValue);
		                    } else {
		                    	if(checkFile(files[i], filterType, filterValue)){
		                    		try{
			                    		if(files[i].isDirectory()){
		                    				directoryLenght++;
			                    		}else{
			                    			fileLenght++;
			                    		}
			                    		JSONObject json = getDetailsFile(files[i]);
			                    		listFiles.put("file"+listFiles.length(), json);
		                    		}catch(Exception ex){
		                    			System.out.println(ex.getMessage());
		                    		}
		                    	}
		                    }
		                }
		            }
	            }
            }else{
            	// When the starting path is a file, it is the only candidate tested.
            	if(checkFile(path, filterType, filterValue)){
            		try{
                		if(path.isDirectory()){
            				directoryLenght++;
                		}else{
                			fileLenght++;
                		}
                		JSONObject json = getDetailsFile(path);
                		listFiles.put("file"+listFiles.length(), json);
            		}catch(Exception ex){
            			System.out.println(ex.getMessage());
            		}
            	}
            }
        }else{
            System.out.println("Search file o directory ("+path+") non trovato");
        }
    }

    /**
     * Tells whether path passes one filter; name filters are case-sensitive, and any failure, such
     * as an unparsable date, is printed and counts as no match.
     */
    private boolean checkFile(File path, int filterType, String filterValue) {
 		boolean retval = false;    	
    	
    	switch (filterType) {
		case START_WITH:
				try{
					retval = path.getName().startsWith(String.valueOf(filterValue));	
		   		}catch(Exception ex){
		   			System.out.println(ex.getMessage());
		   		}				
			break;
		case END_WITH:
			try{
				retval = path.getName().endsWith(String.valueOf(filterValue));
			}catch(Exception ex){
				System.out.println(ex.getMessage());
			}	
			break;
		case NAME_EQUALS:
			try{
				retval = path.getName().equals(String.valueOf(filterValue));
			}catch(Exception ex){
				System.out.println(ex.getMessage());
			}	
			break;
		// The filter date parses to local midnight at the start of that day, so "before" means
		// modified on an earlier day.
		case BEFORE_DATE:
			try{
				long dataModified = path.lastModified();
				long longfiltro = sdf.parse(filterValue).getTime();
				retval = (dataModified<longfiltro)?true:false;					
			}catch(Exception ex){
				System.out.println(ex.getMessage());
			}	
			break;
		// Anything modified after midnight counts as "after", including files changed during the
		// filter day itself.
		case AFTER_DATE:
			try{
				long dataModified = path.lastModified();
				long longfiltro = sdf.parse(filterValue).getTime();
				retval = (dataModified>longfiltro)?true:false;				
			}catch(Exception ex){
				System.out.println(ex.getMessage());
			}	
			break;
		// Compares the modification day, formatted with the same day-only pattern, as text, so
		// filterValue must be written in exactly that form to match.
		case DATE_EQUALS:
			try{
				long dataModified = path.lastModified();
				retval = sdf.format(new Date(dataModified)).equals(filterValue);
			}catch(Exception ex){
				System.out.println(ex.getMessage());
			}	
			break;		
		case CONTAINS:
			try{
				retval = path.getName().indexOf(String.valueOf(filterValue))>=0;				
			}catch(Exception ex){
				System.out.println(ex.getMessage());
			}	
			break;		
		// Unknown filter codes leave retval false, so nothing matches.
		default:
			break;
		}
    	
 	    return retval;        	
    }

    /**
     * Writes a deflated zip at fileZip holding each listed file under its bare name, with
     * Costanti.versionZip as the archive comment. Returns true only if every file was added; any
     * error is printed and gives false.
     */
    public boolean makeZip(String fileZip, String [] files){
  		boolean retval = false;
  	    FileOutputStream fileOut = null;
  	    ZipOutputStream zipOut = null;
  	    FileInputStream fileIn = null;
  	    try {
  	    	fileOut = new FileOutputStream(fileZip);
  	    	zipOut = new ZipOutputStream(fileOut);
  	    	zipOut.setMethod(ZipOutputStream.DEFLATED);
  	    	// The archive comment lets a reader of the zip see which version produced it.
  	    	zipOut.setComment(Costanti.versionZip);
            for(int i=0; i < files.length; i++){
              File file = new File(files[i]);
              // Only the name is kept, so two inputs with the same name in different folders give
              // a duplicate entry; ZipOutputStream rejects that with an exception, and the method
              // returns false.
              ZipEntry ze= new ZipEntry(file.getName());
              zipOut.putNextEntry(ze);
              fileIn = new FileInputStream(file);
              byte[] buffer = new byte[1024];
              int len = 0;
              // The loop ends on -1 at end of file; putNextEntry on the next pass closes the
              // current entry, which is why closeEntry is called once after the loop.
              while ((len = fileIn.read(buffer)) >= 0) {  
            	 zipOut.write(buffer, 0, len);
              } 
              fileIn.close();
            }
  	        // finish writes the central directory; without it the archive cannot be read.
  	        zipOut.closeEntry();
  	        zipOut.flush();
  	        zipOut.finish();
  	        zipOut.close();
  	        fileOut.flush();
  	        fileOut.close();
  	        retval = true;
  	    } catch(FileNotFoundException ex) {
  	    	System.out.println("Errore: file not found "+ex.getMessage());			
  	  	} catch(Exception ex) {
  	  		System.out.println("Errore: "+ex.getMessage());			
  	  	} catch(Throwable ex) {
  	  		System.out.println("Errore: "+ex.getMessage());			
  	    } finally {
  	    	if(fileOut!=null){
  	    		try{
  	    			fileOut.close();
  	    		}catch(Exception ex){
  	    			System.out.println("Errore: "+ex.getMessage());
  	    		}
  	    	}
  	    	if(zipOut!=null){
  	    		try{
  	    			zipOut.close();
  	    		}catch(Exception ex){
  	    			System.out.println("Errore: "+ex.getMessage());
  	    		}
  	    	}
  	    	if(fileIn!=null){
  	    		try{
  	    			fileIn.close();
  	    		}catch(Exception ex){
  	    			System.out.println("Errore: "+ex.getMessage());
  	    		}
  	    	}  	    	
	    }
  	    return retval;
    }

    /**
     * Extracts fileZip into a sibling folder named after the archive and returns true when every
     * entry has been read. The file name must contain ".zip" in any case, otherwise indexOf gives
     * -1 and substring throws an unchecked exception that is not caught here.
     */
    public boolean unZip(String fileZip){
    	boolean retval = false;
        byte[] buffer = new byte[1024]; 
        ZipInputStream zipIn = null;
        FileOutputStream fileOut = null; 
  
        try {
     	   File file = new File(fileZip);
    	   String name = file.getName().toLowerCase();
    	   // The folder name is the lower-cased archive name up to ".zip"; for example
    	   // "/data/Photos.ZIP" extracts into "/data/photos".
    	   String parentPath = file.getParent()+File.separator+name.substring(0,name.indexOf(".zip"));
    	   File folder = new File(parentPath);
    	   if(!folder.exists()){
    		   folder.mkdir();
    	   }
    	   zipIn = new ZipInputStream(new FileInputStream(fileZip));
    	   ZipEntry ze = zipIn.getNextEntry();
     	   while(ze != null){
           	String fileName = ze.getName();
            File newFile = new File(parentPath + File.separator + fileName);
            // skip entries that would be extracted outside the target folder
            if(!newFile.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)){
                ze = zipIn.getNextEntry();
                continue;
            }
            System.out.println("file unzip : " + newFile.getAbsoluteFile());
            // a folder entry is created as a folder, not opened as a file
            if(ze.isDirectory()){
                newFile.mkdirs();
                ze = zipIn.getNextEntry();
                continue;
            }
            // Entries may name files in subfolders whose folder entries came later or not at all,
            // so the parent chain is created first.
            new File(newFile.getParent()).mkdirs();

            fileOut = new FileOutputStream(newFile);             
            int len = 0;
            while ((len = zipIn.read(buffer)) > 0) {
               fileOut.write(buffer, 0, len);
            }
            
            fileOut.close();   
            ze = zipIn.getNextEntry();
     	   }
     	   // Closing the stream also releases the underlying FileInputStream opened on the
     	   // archive.
     	   zipIn.closeEntry();
     	   zipIn.close();
     	   System.out.println("Done");
     	   retval = true;
        } catch(IOException ex){
           ex.printStackTrace(); 
        } finally {
      	    if(fileOut!=null){
                try{
              	  fileOut.close();
                }catch(Exception ex){
          	    	System.out.println("Errore: "+ex.getMessage());
                }
      	    }
      	    if(zipIn!=null){
                try{
              	  zipIn.close();
                }catch(Exception ex){
          	    	System.out.println("Errore: "+ex.getMessage());
                }
            }	 	   
      	}
    	return retval;
    }

}
