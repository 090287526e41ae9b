/*
 * Implements Connection on top of a LiveConnectClient that is supplied through setClient; connect
 * does no network work, and isConnectionActive only reports whether a client is set. Listings call
 * client.get on a files path and hand the operation to getJSONFileList. That method builds one
 * flat JSON object with folder metadata plus entries "file0", "file1" and so on, ordered by sort.
 * Uploads and downloads start async operations, then block the caller until listener callbacks
 * clear shared static flags, pushing percentages to MainActivity's JavaScript bridge meanwhile.
 * Errors are printed and turned into empty JSON or false.
 */
package networkclient;

import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveDownloadOperation;
import com.microsoft.live.LiveDownloadOperationListener;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveUploadOperationListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import mobile.explorer.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientSkyDrive extends Connection
{
    private LiveConnectClient client;
    /**
     * Nothing in this class assigns it, so getErrorMessage returns its initial value.
     */
    private String errorMessage = "";
    /**
     * Reset by getFileList() and copied into every listing as folderHome.
     */
    private String homePath="/";
    /**
     * Last percentage sent to the page; each transfer resets it to 0, so a first callback
     * reporting 0 % sends nothing.
     */
    static int progress = 0;
    /**
     * True while a transfer runs; the callbacks, on another thread, set it false, and volatile
     * makes that write visible to the polling loop.
     */
    static volatile boolean operationProgress = true;
    /**
     * Set only by a failure callback; a transfer's result is its negation.
     */
    static volatile boolean operationFailed = false;
    public ClientSkyDrive()
    {
    }
    /**
     * Ignores every argument and reports success; a usable client comes only from setClient.
     */
    public boolean connect(String serverName, int port, String user, String password, boolean passiveMode)
    {
	return true;
    }
    public boolean disconnect()
    {
	// Without a client, later calls throw on client and their catch blocks turn that into empty
	// JSON or false.
	client = null;
	return true;
    }
    public boolean isConnectionActive()
    {
	return client != null;
    }
    public JSONObject getFileList()
    {
	JSONObject json = null;
	try
	{
	    // The no-argument listing always restarts at the root, so folderHome in later listings is
	    // "/".
	    homePath ="/";
	    json = getFileList(homePath);
	    
	}
	catch(Exception e)
	{
	    System.out.println("Error "+e.getMessage());
	}
	
	// Falls back to an empty object so callers never receive null.
	return json == null ? new JSONObject() : json;
    }
    /**
     * The request always targets the root collection; path only labels the entries and decides in
     * getJSONFileList whether folder metadata is fetched.
     */
    public JSONObject getFileList(String path)
    {
	JSONObject json = new JSONObject();
	try
	{
	    String currentPath = "me/skydrive/files";
	    LiveOperation operation = client.get(currentPath);
	    json = getJSONFileList(operation, "idmain", path);
	   
	}
	catch(Exception e)
	{
	    System.out.println("Error "+e.getMessage());
	}
	return json;
    }
    public JSONObject getFileList(String id, String path)
    {
	JSONObject json = new JSONObject();
	    try
	    {
		// A folder id X is listed by requesting "X/files".
		LiveOperation operation = client.get(id+"/files");
		json = getJSONFileList(operation, id, path);
	    }
	    catch(Exception e)
	    {
		System.out.println("Error "+e.getMessage());
	    }
	    
	return json;
	
    }
    /**
     * Any exception stops the work and returns what was added so far, so a failing entry leaves a
     * listing holding only the earlier entries.
     */
    public JSONObject getJSONFileList(LiveOperation operation, String id, String path)
    {
	JSONObject json = new JSONObject();
	try
	{
	    // Outside the root an extra blocking get reads the folder's own id and parent_id, so the
	    // caller can list the parent next; at the root no parentid key is written.
	    if (!"/".equals(path))
	    {
		LiveOperation folderOperation = client.get(id);
		JSONObject folder = folderOperation.getResult();
		String parentId = (String)folder.get("parent_id");
		String folderId = (String)folder.get("id");
		json.put("id", folderId);
		json.put("parentid", parentId);
	    }
	    else
	    {
		json.put("id", id);
	    }
	    json.put("folder", path);
	    json.put("folderHome", homePath);
	     json.put("folderAttribute", "RW");
	    if (operation != null)
	    {
		if (operation.getResult() != null)
		{
		    JSONObject jobj = operation.getResult();
		    if (jobj != null)
		    {
			// With org.json, get throws on a missing key instead of returning null, so a response
			// without data ends in the catch with only the header fields.
			if (jobj.get("data") != null)
			{
			    
			    JSONArray jArray = (JSONArray)jobj.get("data");
			    if (jArray != null && jArray.length() > 0)
			    {
				// Keys are numbered after sorting, so "file0" is the first folder by name when any
				// folder exists.
				jArray = sort(jArray);
				for (int i =0; i< jArray.length(); i++)
				{
				    JSONObject innerObj = (JSONObject)jArray.get(i);
				    String tipo = (String)innerObj.get("type");
				   
				    JSONObject file = new JSONObject();
				    System.out.println("SkyDrive File/Folder Name - " +innerObj.get("name")+"  "+innerObj.get("id")+" -- type "+tipo);
				    file.put("id", innerObj.get("id"));
				    file.put("fileName", innerObj.get("name"));
				    // Joins with exactly one slash: "/docs" and "a.txt" give "/docs/a.txt", while
				    // "/" and "a.txt" give "/a.txt".
				    file.put("fileNameAbsolute", path.endsWith("/") ? path+innerObj.get("name") : path+"/"+innerObj.get("name"));
				    file.put("link", "");
				    // Ids starting with "folder" are listed as folders whatever type says, the
				    // same test sort uses.
				    tipo = ((String)innerObj.get("id")).startsWith("folder") ? "folder" : tipo;
				    file.put("fileType", tipo);
				    if (!"folder".equals(tipo))
				    {
					// Files report their size and folders report count, both as strings; a missing
					// key throws and ends the listing.
					file.put("fileLenght", String.valueOf(innerObj.get("size")));
				    }
				    else
				    {
					file.put("fileLenght", String.valueOf(innerObj.get("count")));
				    }
				    file.put("fileAttribute", "RW");									
				    json.put("file"+i, file);
				    
				}
			    }
			}
		    }
		}
	    }
	}
	catch(Exception e)
	{
	    System.out.println("Error "+e.getMessage());
	}
	    
	return json;
    }

    /**
     * Keeps no directory state; navigation works by passing ids to getFileList(id, path).
     */
    public boolean cd(String remoteDir)
    {
	return true;
    }
    
  
    public boolean uploadFile(String remoteFile, String localFile)
    {
	FileInputStream fis = null;
	boolean retval = false;
	// progress, operationProgress and operationFailed are static, so two transfers running at the
	// same time, in any instances, overwrite each other's state.
	progress = 0;
	operationProgress = true;
	operationFailed = false;
	try
	{
	    File f = new File(localFile);
	    // A missing local file throws here before anything starts, so the method returns false.
	    // The stream stays open until the wait below ends and is closed in finally.
	    fis = new FileInputStream(f);
	    // The target is the root folder, and remoteFile becomes the uploaded item's name.
	    client.uploadAsync("me/skydrive", remoteFile, fis, new LiveUploadOperationListener() {
		public void onUploadProgress(int totalBytes, int bytesRemaining, LiveOperation operation) 
		{
		    // Progress is (bytes sent * 100) / total, so 300 of 1200 bytes gives 25. The product
		    // is long, so it does not overflow for large files. A totalBytes of zero throws.
		    int percentage = 	(int) (((long) (totalBytes - bytesRemaining) * 100) / totalBytes);
		    if (progress != percentage)
		    {
		        // Sends a call such as progressBar('25 %') only when the whole percentage changes,
		        // which limits page updates to about one per percent.
		        MainActivity.getInstance().sendJavascript("progressBar('"+percentage+" %')");
		        progress = percentage;
		    }
		    
		}
		public void onUploadFailed(LiveOperationException exception, LiveOperation operation)
		{
		    operationFailed = true;
		    operationProgress = false;
		}
		public void onUploadCompleted(LiveOperation operation) 
		{
		   operationProgress = false;
		}
	    });
	    
	    // The upload runs on another thread, so this polls the shared flag once a second until a
	    // failure or completion callback clears it. There is no timeout.
	    while(operationProgress)
	    {
		Thread.sleep(1000);
	    }
	    // The result is true only when the upload completed; a failure callback or an exception
	    // thrown before or during the wait makes it false.
	    retval = !operationFailed;
        }
        catch(Exception e)
        {
	    System.out.println("Errore upload "+e.getMessage());
	}
        finally
        {
	    if (fis != null)
	    {
	        try
	        {
		    fis.close();
		}
		catch(IOException e)
		{
		}
	    }
	}    
	  
        return retval;
      }
 


    /**
     * Same wait-and-close flow as the root upload, but the target is the folder whose id is given.
     */
    public boolean uploadFile(String id,String remoteFile, String localFile)
    {
	FileInputStream fis = null;
	boolean retval = false;
	progress = 0;
	operationProgress = true;
	operationFailed = false;
	try
	{
	    File f = new File(localFile);
	    fis = new FileInputStream(f);
	    client.uploadAsync(id, remoteFile, fis, new LiveUploadOperationListener() {
		public void onUploadProgress(int totalBytes, int bytesRemaining, LiveOperation operation) 
		{
		    int percentage = 	(int) (((long) (totalBytes - bytesRemaining) * 100) / totalBytes);
		    if (progress != percentage)
		    {
		        MainActivity.getInstance().sendJavascript("progressBar('"+percentage+" %')");
		        progress = percentage;
		    }
		    
		}
		public void onUploadFailed(LiveOperationException exception, LiveOperation operation)
		{
		    operationFailed = true;
		    operationProgress = false;
		}
		public void onUploadCompleted(LiveOperation operation) 
		{
		   operationProgress = false;
		}
	    });
	    while(operationProgress)
	    {
		Thread.sleep(1000);
	    }
	    retval = !operationFailed;
        }
        catch(Exception e)
        {
	    System.out.println("Errore upload "+e.getMessage());
	}
        finally
        {
	    if (fis != null)
	    {
	        try
	        {
		    fis.close();
		}
		catch(IOException e)
		{
		}
	    }
	}    
	  
        return retval;
      }
    public boolean downloadFile(String remoteFile, String localFile)
    {
	boolean retval=false;
	progress = 0;
	operationProgress = true;
	operationFailed = false;
	try
	{
	
	   File f = new File(localFile);
	   // remoteFile is an item id; appending "/content" requests the file's bytes, which are
	   // written to localFile.
	   client.downloadAsync(remoteFile+"/content", f, new LiveDownloadOperationListener() {
		public void onDownloadProgress(int totalBytes, int bytesRemaining, LiveDownloadOperation operation) 
		{
		    int percentage = 	(int) (((long) (totalBytes - bytesRemaining) * 100) / totalBytes);
		    if (progress != percentage)
		    {
		        MainActivity.getInstance().sendJavascript("progressBar('"+percentage+" %')");
		        progress = percentage;
		    }
		}
		public void onDownloadFailed(LiveOperationException exception, LiveDownloadOperation operation) 
		{
		     operationFailed = true;
		     operationProgress = false;
		}
		public void onDownloadCompleted(LiveDownloadOperation operation) 
		{
		      operationProgress = false;
		}
	    });
	    // This waits like the uploads do, and it returns false after onDownloadFailed.
	    while(operationProgress)
	    {
		Thread.sleep(1000);
	    }
	    
	   retval=!operationFailed;
	}
	catch(Exception e)
	{
	    System.out.println("Errore download "+e.getMessage());
	}
	return retval;
    }
    /**
     * Creates the folder in the root with a fixed description; the post's result is not inspected,
     * so only an exception gives false.
     */
    public boolean mkdir(String name)
    {
	boolean retval = true;
	 try 
	 {
        	JSONObject folder = new JSONObject();
        	folder.put("name", name);
        	folder.put("description", "My brand new folder");
        	client.post("me/skydrive", folder);
	 }
        catch(Exception e)
        {
	        System.out.println("Error "+e.getMessage());
	        retval=false;
        }
	return retval;
    }
    /**
     * Same as mkdir(name), but the new folder is created inside the folder whose id is given.
     */
    public boolean mkdir(String id, String name)
    {
	boolean retval = true;
	 try 
	 {
        	JSONObject folder = new JSONObject();
        	folder.put("name", name);
        	folder.put("description", "My brand new folder");
        	client.post(id, folder);
	 }
	 catch(Exception e)
	 {
	        System.out.println("Error "+e.getMessage());
	        retval=false;
	 }
	 return retval;
    }
    public boolean rename(String id, String name)
    {
	boolean retval = true;
	 try 
	 {
	    JSONObject movedFile = new JSONObject();
	    movedFile.put("name", name);
	    // A put carrying only name changes the item's name and leaves it in its folder.
	    LiveOperation operation = client.put(id, movedFile);
	   System.out.println("row result  "+operation.getRawResult());
	 }
	 catch(Exception e)
	 {
	        System.out.println("Error "+e.getMessage());
	        retval=false;
	  }
	  return retval;
    }
    /**
     * The argument is passed to delete as the item's id or path, not as a display name.
     */
    public boolean erase(String name)
    {
	boolean retval = true;
	 try 
	 {
	    System.out.println("deleting skydrive "+name);
	     client.delete(name);  
	 }
        catch(Exception e)
        {
	    System.out.println("Error "+e.getMessage());
	    retval=false;
        }
	return retval;
    }
    /**
     * Always returns "/", since the class tracks no current directory.
     */
    public String pwd()
    {
	String pwd = "";
	try 
	{
	    pwd = "/";
	} 
	catch(Exception e) 
	{
	    System.out.println("Error "+e.getMessage());
	}
	return pwd;
   }
    public String getErrorMessage()
    {    	 
	return errorMessage;
    }
    public LiveConnectClient getClient()
    {
	return client;
    }
    public void setClient(LiveConnectClient client)
    {
	this.client = client;
    }
    /**
     * Splits entries on the same "folder" id prefix, sorts each group by lower-cased name in the
     * default locale and puts folders first. For example, "b.txt", folder "Alpha" and "a.txt"
     * become Alpha, a.txt, b.txt. Returns null if an exception occurs before the new array is
     * created.
     */
    private JSONArray sort(JSONArray jArray)
    {
   	JSONArray sortedJsonArray = null;
	try
	{
	    ArrayList<JSONObject> jsonValuesDir = new ArrayList<JSONObject>();
	    
	    ArrayList<JSONObject> jsonValueFiles = new ArrayList<JSONObject>();             
	    for (int i = 0; i < jArray.length(); i++) 
	    { 
		JSONObject obj = (JSONObject)jArray.get(i);
		String id = (String)obj.get("id");
		if (id.startsWith("folder"))
		{
		    jsonValuesDir.add(obj); 
		    System.out.println(obj.get("name")+" directory");
		}
		else
		{
		    jsonValueFiles.add(obj);
		    System.out.println(obj.get("name")+" file");
		}
	    }  
	    sortedJsonArray = new JSONArray();  
	    Collections.sort( jsonValuesDir, new Comparator<JSONObject>() 
	    {
		// A name that cannot be read compares as equal and keeps its place relative to others.
		public int compare(JSONObject a, JSONObject b) 
		{
		   String valA = "";
		   String valB = "";
		   try 
		   {
			valA = ((String)a.get("name")).toLowerCase(Locale.getDefault());
			valB = ((String)b.get("name")).toLowerCase(Locale.getDefault());
		    }   
		    catch (JSONException e) 
		    {
			e.printStackTrace();
			return 0;
		    }
		    return valA.compareTo(valB);
		}
	    });
	    for(int i=0; i < jsonValuesDir.size(); i++)
	    {
	        sortedJsonArray.put(jsonValuesDir.get(i));
	    }       
	    Collections.sort( jsonValueFiles, new Comparator<JSONObject>() 
	    {
		public int compare(JSONObject a, JSONObject b) 
		{
		   String valA = "";
		   String valB = "";
		   try 
		   {
			valA = ((String)a.get("name")).toLowerCase(Locale.getDefault());
			valB = ((String)b.get("name")).toLowerCase(Locale.getDefault());
		    }   
		    catch (JSONException e) 
		    {
				e.printStackTrace();
				return 0;
		    }
		    return valA.compareTo(valB);
		}
	    });
   		for(int i=0; i < jsonValueFiles.size(); i++)
		{
		    sortedJsonArray.put(jsonValueFiles.get(i));  
		}  
		return sortedJsonArray;
	 }
	 catch(Exception e)
	 {
	 }
	 return sortedJsonArray;
    }
}
