/*
 * Abstract contract each remote client implements: session control, listings as JSON, transfers
 * and file operations reporting success as boolean, and current directory and last error as
 * strings.
 */
package networkclient;

import org.json.JSONObject;

public abstract class Connection
{
   public abstract boolean connect(String serverName, int port, String user, String password,boolean passiveMode);
   public abstract boolean disconnect();
   public abstract boolean isConnectionActive();
   public abstract JSONObject getFileList();
   public abstract JSONObject getFileList(String path);
   public abstract boolean cd(String remoteDir);
   public abstract boolean uploadFile(String remoteFile, String localFile);
   public abstract boolean downloadFile(String remoteFile, String localFile);
   public abstract boolean mkdir(String name);
   public abstract boolean rename(String id,String name);
   public abstract boolean erase(String name);  
   public abstract String pwd();
   public abstract String getErrorMessage();
}
