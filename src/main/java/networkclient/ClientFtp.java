/*
 * Implements the Connection operations over FTP with Apache Commons Net. connect opens and logs in
 * an FTPClient kept in one field, and the remote operations all issue commands on that session, so
 * connect must succeed before them and disconnect ends it. Listings come back as JSON objects
 * whose entries are ordered by the private sort, folders before files. Uploads and downloads wrap
 * the local file in progress-aware streams whose listener pushes each new percentage to the app's
 * JavaScript bridge. Failures are printed and returned as false, an empty string or a partly
 * filled object instead of being thrown.
 */
package networkclient;

import bean.OnProgressListener;
import bean.ProgressAwareInputStream;
import bean.ProgressAwareOutputStream;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import mobile.explorer.MainActivity;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.json.JSONObject;

public class ClientFtp extends Connection {

	// variables
	static int	progress	= 0;
	/**
	 * Null until connect and again after disconnect; the remote methods call it directly, so
	 * before connect they throw NullPointerException, which their catch turns into a failure
	 * result.
	 */
	private FTPClient con = null;
	/**
	 * Set only when connect throws; a refused greeting or login prints a message but leaves this
	 * value unchanged.
	 */
	private String errorMessage = "";
	/**
	 * Starts at "/" and is replaced by the working directory each time the no-argument getFileList
	 * runs; every listing reports it as folderHome.
	 */
	private String homePath = "/";


	@Override
	public boolean connect(String host, int port, String userName, String password, boolean active){
		boolean retval = false;
		try
		{
			con = new FTPClient();
			// Tells the client to parse directory listings in UNIX style, which listFiles relies
			// on to build FTPFile entries.
			FTPClientConfig conf = new FTPClientConfig("UNIX");
			con.configure(conf);
			con.connect(host,port);
			// A 2xx greeting is needed before login is attempted; any other reply falls through to
			// the failure path.
			if (FTPReply.isPositiveCompletion(con.getReplyCode())) {
				con.setDefaultTimeout(60000);
				// Gives the open control socket a 60 s read timeout, so a silent server makes a
				// command fail instead of blocking.
				con.setSoTimeout(60000);
				if(con.login(userName, password))
				{
					// In active mode the server connects back to the client for data; in passive
					// mode the client opens the data connection.
					if(active)
						con.enterLocalActiveMode();
					else
						con.enterLocalPassiveMode();
					// Binary type sends file bytes unchanged, with no line-ending conversion.
					con.setFileType(FTP.BINARY_FILE_TYPE);
					retval = true;
				}
				else
				{
					System.out.println("FTP Connection Error IP("+host+") not logged user("+userName+")");
				}

			}
			else
			{
				System.out.println("FTP Connection Error IP("+host+") PORT("+port+")");
			}

		}
		catch (Exception e)
		{
			errorMessage = e.getMessage();
			System.out.println("Error "+errorMessage);
		}
		// a refused greeting or login leaves no session open
		if(!retval)
			disconnect();
		return retval;
	}

	@Override
	public boolean disconnect(){
		boolean retval = true;
		try{
			if(con!=null)
				con.logout();
		}catch(Exception e){
			System.out.println("Error "+e.getMessage());
			retval = false;
		}
		try{
			if(con!=null)
				con.disconnect();
		}catch(Exception e){
			System.out.println("Error "+e.getMessage());
			retval = false;
		}
		con = null;
		return retval;
	}

	@Override
	public boolean isConnectionActive(){
		boolean retval = false;
		if(con!=null && con.isConnected())
			retval = true;
		return retval;
	}

	@Override
	public JSONObject getFileList(){
		JSONObject object = null;
		try {
			String path = con.printWorkingDirectory();
			if(path==null)path="/";
			homePath = path;
			object =  getFileList(path);
		} catch (Exception e) {
			System.out.println("Error "+e.getMessage());
		}
		if(object==null)
		{
			object = new JSONObject();
		}
		return object;
	}

	@Override
	public JSONObject getFileList(String path){
		JSONObject listFileDir = new JSONObject();
		try {
			listFileDir.put("id", "idmain");
			listFileDir.put("parentid", "idmain");
			listFileDir.put("folder", path);
			listFileDir.put("folderHome", homePath);
			listFileDir.put("folderAttribute", "RW");
			FTPFile [] list = con.listFiles(path);
			System.out.println("FTP path("+path+")");
			if(list!=null)
			{
				if(list.length>0){
					list = sort(list);
					for(int i=0 ; i<list.length ; i++)
					{
						JSONObject file = new JSONObject();
						FTPFile entry = list[i];
						System.out.println("File/Folder Name - "+entry.getName());
						// Joins path and name with exactly one slash: "/pub" and "a.txt" give
						// "/pub/a.txt", and "/" gives "/a.txt".
						file.put("id", (path.endsWith("/")?path+entry.getName():path+"/"+entry.getName()));
						file.put("fileName", entry.getName());
						file.put("fileNameAbsolute", (path.endsWith("/")?path+entry.getName():path+"/"+entry.getName()));
						file.put("link", "");
						file.put("fileType", entry.isDirectory()?"folder":"file");
						file.put("fileLenght", String.valueOf(entry.getSize()));
						String link = "";
						// For a symbolic link, the whole raw listing line is stored as the link
						// text; other entries keep an empty string.
						if(entry.isSymbolicLink())
							link = entry.getRawListing();
						file.put("link", link);
						file.put("fileAttribute", "RW");
						listFileDir.put("file"+i, file);
					}
				}
			}
		} catch (Exception e) {
			System.out.println("Error "+e.getMessage());
		}
		return listFileDir;
	}

	@Override
	public boolean cd(String remoteDir){
		boolean retval = false;
		try {
			retval = con.changeWorkingDirectory(remoteDir);
		} catch (Exception e) {
			System.out.println("Error "+e.getMessage());
			retval = false;
		}
		return retval;
	}

	@Override
	public boolean uploadFile(String remoteFile, String localFile){
		boolean retval = false;
		ProgressAwareInputStream input = null;
		try {
			progress = 0;
			input = new ProgressAwareInputStream(new File(localFile));
			// The listener sends a call such as progressBar('42 %') only when the percentage
			// differs from the last one sent.
			input.setOnProgressListener(new OnProgressListener() {
				public void onProgress(int progressValue) {
					if(progress!=progressValue)
					{
						MainActivity.getInstance().sendJavascript("progressBar('"+progressValue+" %')");
						progress = progressValue;
					}
				}           
			});
			// storeFile reads the whole stream and returns true only when the server confirms the
			// transfer.
			retval = con.storeFile(remoteFile,input);
			input.close();
		} catch (Exception e) {
			System.out.println("Error "+e.getMessage());
			retval = false;
		} finally{
			if(input!=null)
			{
				try{
					input.close();
				}catch(Exception ex){
					System.out.println("Error "+ex.getMessage());
				}
			}
		}

		return retval;
	}

	@Override
	public boolean downloadFile(String remoteFile, String localFile){
		boolean retval = false;
		ProgressAwareOutputStream output = null;
		try {
			progress = 0;
			output  = new ProgressAwareOutputStream(new File(localFile));
			output.setOnProgressListener(new OnProgressListener() {

				public void onProgress(int progressValue) {
					if(progress!=progressValue)
					{
						MainActivity.getInstance().sendJavascript("progressBar('"+progressValue+" %')");
						progress = progressValue;
					}
				}           
			});
			// The size of the first listed entry lets the output stream compute percentages; an
			// empty listing throws here and the method returns false.
			FTPFile ftpFile = con.listFiles(remoteFile)[0];
			output.setSize(ftpFile.getSize());
			retval = con.retrieveFile(remoteFile,output);
			output.flush();
			output.close();
			// Clearing the reference after closing keeps the finally block from closing the stream
			// a second time.
			output = null;
		} catch (Exception e) {
			System.out.println("Error "+e.getMessage());
			retval = false;
		} finally{
			if(output!=null)
			{
				try{
					output.close();
				}catch(Exception ex){
					System.out.println("Error "+ex.getMessage());
				}
			}
		}
		return retval;
	}

	@Override
	public boolean mkdir(String remoteDir){
		boolean retval = true;
		try{
			retval = con.makeDirectory(remoteDir);
		}catch(Exception e){
			System.out.println("Error "+e.getMessage());
			retval = false;
		}
		return retval;
	}

	@Override
	public boolean rename(String remoteDir, String remoteNewDir){
		boolean retval = true;
		try{
			retval = con.rename(remoteDir, remoteNewDir);
		}catch(Exception e){
			System.out.println("Error "+e.getMessage());
			retval = false;
		}
		return retval;
	}

	@Override
	public boolean erase(String remoteDir){
		boolean retval = true;
		try{
			retval = con.deleteFile(remoteDir);
		}catch(Exception e){
			System.out.println("Error "+e.getMessage());
			retval = false;
		}
		// If RMD throws, the result is false even when DELETE succeeded.
		try{
			// a folder is removed by RMD; the entry is gone when either command succeeded
			retval = FTPReply.isPositiveCompletion(con.rmd(remoteDir)) || retval;
		}catch(Exception e){
			System.out.println("Error "+e.getMessage());
			retval = false;
		}
		return retval;
	}

	@Override
	public String pwd(){
		String retval = "";
		try{
			retval = con.printWorkingDirectory();
		}catch(Exception e){
			System.out.println("Error "+e.getMessage());
		}
		return retval;
	}

	@Override
	public String getErrorMessage(){
		return errorMessage;
	}

	// folders first, then files, each group ordered by name ignoring case
	private FTPFile[] sort(FTPFile [] fileList){
		ArrayList<FTPFile> listFolders = new ArrayList<FTPFile>();
		ArrayList<FTPFile> listFiles = new ArrayList<FTPFile>();
		for(int i=0; i < fileList.length ; i++)
		{
			if(fileList[i].isDirectory())
			{
				listFolders.add(fileList[i]);
				System.out.println(fileList[i].getName()+" directory");
			}
			else
			{
				System.out.println(fileList[i].getName()+" file");
				listFiles.add(fileList[i]);
			}
		}		
		// Folders fill the first listFolders.size() slots and files fill the rest, so the array is
		// exactly full.
		FTPFile [] retval = new FTPFile[listFolders.size()+listFiles.size()];
		Collections.sort(listFolders, new Comparator<FTPFile>() {

			@Override
			public int compare(FTPFile o1, FTPFile o2) {
				String n1 = o1.getName().toLowerCase(Locale.getDefault());
				String n2 = o2.getName().toLowerCase(Locale.getDefault());
				return n1.compareTo(n2);
			}
		});
		for(int i = 0;i<listFolders.size();i++)
			retval[i] = listFolders.get(i);
		Collections.sort(listFiles, new Comparator<FTPFile>() {

			@Override
			public int compare(FTPFile o1, FTPFile o2) {
				String n1 = o1.getName().toLowerCase(Locale.getDefault());
				String n2 = o2.getName().toLowerCase(Locale.getDefault());
				return n1.compareTo(n2);
			}
		});
		for(int i = 0;i<listFiles.size();i++)
			retval[listFolders.size()+i] = listFiles.get(i);
		return retval;
	}

}
