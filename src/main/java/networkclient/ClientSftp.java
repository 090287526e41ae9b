/*
 * Implements the same Connection operations over SFTP with JSch: connect opens an SSH session and
 * an sftp channel, and the remote operations all use that channel until disconnect closes both.
 * Listings become JSON objects with the same keys as the FTP client, folders sorted before files.
 * Transfers stream through progress-aware local file streams whose listener sends each new
 * percentage to the app's JavaScript bridge. Exceptions are printed and turned into false, an
 * empty string or an empty or partial object.
 */
package networkclient;

import bean.OnProgressListener;
import bean.ProgressAwareInputStream;
import bean.ProgressAwareOutputStream;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Vector;

import mobile.explorer.MainActivity;

import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class ClientSftp extends Connection {

	// variables
	static int	progress	= 0;
	/**
	 * Null before connect and after disconnect; every remote method goes through it.
	 */
	private ChannelSftp sftpChannel = null;
	Session session = null;
	/**
	 * Updated only by a connect that throws.
	 */
	private String errorMessage = "";
	private String homePath = "/";

	@Override
	public boolean connect(String host, int port, String userName, String password, boolean active){
		boolean retval = false;
		JSch jsch=new JSch();
		try{
			session=jsch.getSession(userName, host, port);

			jsch.getIdentityNames();
			// Skips the known-hosts lookup, so the connection proceeds for a host whose key is not
			// stored locally.
			session.setConfig("StrictHostKeyChecking", "no");
			session.setPassword(password);
			// 20 s timeout, applied to the session connect and its socket reads.
			session.setTimeout(20000);
			session.connect();
			// After login, a keep-alive message is sent every 60 s.
			session.setServerAliveInterval(60000);
			Channel channel=session.openChannel("sftp");
			channel.connect();
			// The channel is stored only after it connects, so a failed connect leaves sftpChannel
			// null and isConnectionActive false.
			sftpChannel = (ChannelSftp)channel;
			retval = true;
		}
		catch(Exception e){
			errorMessage = e.getMessage();
			System.out.println("Error "+errorMessage);
		}
		return retval;
	}

	@Override
	public boolean disconnect(){
		boolean retval = true;
		try{
			if(sftpChannel!=null){
				sftpChannel.exit();
				sftpChannel = null;
			}
		}catch(Exception e){
			System.out.println("Error "+e.getMessage());
			retval = false;
		}
		try{
			if(session!=null){
				session.disconnect();
				session = null;
			}
		}catch(Exception e){
			System.out.println("Error "+e.getMessage());
			retval = false;
		}
		return retval;
	}

	@Override
	public boolean isConnectionActive(){
		boolean retval = false;
		if(sftpChannel!=null && session!=null && session.isConnected())
			retval = true;
		return retval;
	}

	@Override
	public JSONObject getFileList(){
		JSONObject listFileDir = new JSONObject();
		try {
			String path = sftpChannel.pwd();
			if(path==null)path="/";
			homePath = path;
			listFileDir =  getFileList(path);
		} catch (Exception e) {
			System.out.println("Error "+e.getMessage());
		}
		return listFileDir;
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
			// ls returns a raw Vector of LsEntry items, which sort turns into a typed Vector.
			Vector list = sftpChannel.ls(path);
			if(list!=null)
			{
				if(list.size()>0){
					list = sort(list);
					for(int i=0;i<list.size();i++)
					{
						JSONObject file = new JSONObject();
						LsEntry entry = (LsEntry)list.get(i);
						// Joins path and name with one slash, as in the FTP client: "/home" and
						// "x.log" give "/home/x.log".
						file.put("id", (path.endsWith("/")?path+entry.getFilename():path+"/"+entry.getFilename()));
						file.put("fileName", entry.getFilename());
						file.put("fileNameAbsolute", (path.endsWith("/")?path+entry.getFilename():path+"/"+entry.getFilename()));
						file.put("fileType", entry.getAttrs().isDir()?"folder":"file");
						file.put("fileLenght", String.valueOf(entry.getAttrs().getSize()));
						String link = "";
						// For a link, the long listing line from the server is stored as the link
						// text.
						if(entry.getAttrs().isLink())
							link = entry.getLongname();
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
		boolean retval = true;
		try {
			sftpChannel.cd(remoteDir);
		} catch (Exception e) {
			System.out.println("Error "+e.getMessage());
			retval = false;
		}
		return retval;
	}

	@Override
	public boolean uploadFile(String remoteFile, String localFile)
	{
		boolean retval = true;
		ProgressAwareInputStream input = null;
		try{
			progress = 0;
			input = new ProgressAwareInputStream(new File(localFile));
			input.setOnProgressListener(new OnProgressListener() {
				public void onProgress(int progressValue) {
					if(progress!=progressValue)
					{
						MainActivity.getInstance().sendJavascript("progressBar('"+progressValue+" %')");
						progress = progressValue;
					}
				}
			});   
			// put copies the whole local stream to the remote path, so progress advances as bytes
			// are read locally.
			sftpChannel.put(input,remoteFile);
		}catch(Exception e){
			System.out.println("Error "+e.getMessage());
			retval = false;
		}finally{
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
	public boolean downloadFile(String remoteFile, String localFile)
	{
		boolean retval = true;
		ProgressAwareOutputStream output = null;
		try{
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
			// Listing the file itself gives one entry whose size the output stream needs to
			// compute percentages; an empty result throws on get(0) and the method returns false.
			Vector list = sftpChannel.ls(remoteFile);
			LsEntry entry = (LsEntry)list.get(0);
			output.setSize(entry.getAttrs().getSize());
			sftpChannel.get(remoteFile,output);
			output.flush();
			output.close();
			// Clearing the reference stops the finally block from closing the stream again.
			output = null;
		}catch(Exception e){
			System.out.println("Error "+e.getMessage());
			retval = false;
		}finally{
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
			sftpChannel.mkdir(remoteDir);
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
			sftpChannel.rename(remoteDir, remoteNewDir);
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
			sftpChannel.rm(remoteDir);
			return true;
		}catch(Exception e){
			System.out.println("Error "+e.getMessage());
		}
		try{
			sftpChannel.rmdir(remoteDir);
		}catch(Exception e){
			System.out.println("Error "+e.getMessage());
			retval = false;
		}
		return retval;
	}

	@Override
	public String pwd(){
		// Returns an empty string when the channel throws, including when no connection was
		// opened.
		String retval = "";
		try{
			retval = sftpChannel.pwd();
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
	private Vector<LsEntry> sort(Vector fileList){
		Vector<LsEntry> retval = new Vector<LsEntry>();
		ArrayList<LsEntry> listFolders = new ArrayList<LsEntry>();
		ArrayList<LsEntry> listFiles = new ArrayList<LsEntry>();
		for(int i=0; i < fileList.size() ; i++)
		{
			LsEntry entry = (LsEntry)fileList.get(i);
			// Only isDir decides the group, so links are sorted among the files.
			if(entry.getAttrs().isDir())
			{
				listFolders.add(entry);
				System.out.println(entry.getFilename()+" directory");
			}
			else
			{
				System.out.println(entry.getFilename()+" file");
				listFiles.add(entry);
			}
		}		
		Collections.sort(listFolders, new Comparator<LsEntry>() {

			@Override
			public int compare(LsEntry o1, LsEntry o2) {
				String n1 = o1.getFilename().toLowerCase(Locale.getDefault());
				String n2 = o2.getFilename().toLowerCase(Locale.getDefault());
				return n1.compareTo(n2);
			}
		});
		for(int i = 0;i<listFolders.size();i++)
			retval.add(listFolders.get(i));
		Collections.sort(listFiles, new Comparator<LsEntry>() {

			@Override
			public int compare(LsEntry o1, LsEntry o2) {
				String n1 = o1.getFilename().toLowerCase(Locale.getDefault());
				String n2 = o2.getFilename().toLowerCase(Locale.getDefault());
				return n1.compareTo(n2);
			}
		});
		for(int i = 0;i<listFiles.size();i++)
			retval.add(listFiles.get(i));
		return retval;
	}

}
