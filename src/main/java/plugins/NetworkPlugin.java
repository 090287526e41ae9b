/*
 * Serves as the Cordova bridge between the JavaScript front end and the app's network features. It
 * starts and stops the local FTP server, signs in to Dropbox and SkyDrive, opens FTP and SFTP
 * sessions, and runs directory, rename, mkdir, erase, upload and download commands on whichever
 * connection ConnectionFactoryImpl currently holds. Every request enters through execute, which
 * picks a branch by the action string, reads positional arguments from the JSONArray and answers
 * with a PluginResult whose JSON usually carries clientConnected plus retval or a file listing.
 * Login state and Dropbox tokens live in the static Costanti fields, shared across calls. The
 * Dropbox sign-in needs two calls in order: connectDropBox, then finishAuthDropBox, on the same
 * plugin instance.
 */
package plugins;

import android.os.Looper;
import android.util.Log;

import bean.Costanti;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

import filesystem.FileSystemUtil;

import ftpserver.FtpServerService;

import java.io.File;
import java.util.Arrays;

import mobile.explorer.MainActivity;

import networkclient.ClientDropBox;
import networkclient.ClientSkyDrive;
import networkclient.Connection;
import networkclient.ConnectionFactoryImpl;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova calls execute for each JavaScript request to this plugin; the two instance fields carry
 * SDK clients from one call to the next.
 */
public class NetworkPlugin extends Plugin {

    public static final String TAG = "NetworkPlugin";

    /**
     * Action names are matched with equals against the action argument, so they must match the
     * strings sent by the JavaScript side exactly, case included.
     */
    public static final String NEW_FILEFOLDER = "newFileFolder";
    public static final String RENAME_FILE = "rename";
    public static final String ERASE_FILEFOLDER = "eraseFileFolder";
    public static final String UPLOAD_FILE = "upload";
    public static final String DOWNLOAD_FILE = "download";

    public static final String GET_DIR_CONTENT = "getDirContent";

    /**
     * The connect actions select a remote client; the later file commands act on whichever
     * connection the factory reports as current.
     */
    public static final String CONNECT_DROPBOX = "connectDropBox";
    public static final String CONNECT_GOOGLEDRIVE = "connectGoogleDrive";
    public static final String CONNECT_SUGARSYNC = "connectSugarSync";
    public static final String CONNECT_SKYDRIVE = "connectSkyDrive";
    /**
     * Second half of a sign-in: finishAuthDropBox only works after connectDropBox has created
     * mDBApi in this instance.
     */
    public static final String FINISH_AUTH_DROPBOX = "finishAuthDropBox";
    public static final String FINISH_AUTH_SKYDRIVE = "finishAuthSkyDrive";
    public static final String CONNECT_FTP = "connectFtp";
    public static final String CONNECT_SFTP = "connectSFtp";

    public static final String DISCONNECT = "disconnect";

    // Start/Stop FTP Server
    public static final String OPEN_SERVER_FTP = "openServerFtp";
    public static final String CLOSE_SERVER_FTP = "closeServerFtp";

    /**
     * Values placed under "retval" in the reply JSON, separate from the Cordova Status: "0" means
     * the remote operation returned true, "1" means it returned false or was never tried.
     */
    private static final String RESULT_OK = "0";
    private static final String RESULT_GENERIC_ERROR = "1";

    // Dropbox config
    private static final String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";
    private static final String DROPBOX_SECRET = "YOUR_DROPBOX_SECRET";
    /**
     * APP_FOLDER access limits the Dropbox session to the app's own folder rather than the whole
     * account.
     */
    private static final Session.AccessType ACCESS_TYPE = Session.AccessType.APP_FOLDER;
    /**
     * Created by connectDropBox and read by finishAuthDropBox; it stays null until connectDropBox
     * has run, so the finish step depends on that order.
     */
    private DropboxAPI<AndroidAuthSession> mDBApi = null;

    // Skydrive config
    private static final String SKYDRIVE_KEY = "YOUR_SKYDRIVE_CLIENT_ID";
    private static final String SKYDRIVE_SECRET = "YOUR_SKYDRIVE_SECRET";

    /**
     * auth drives the Live login; client is set only by a successful login callback and reset to
     * null on failure.
     */
    private LiveAuthClient auth;
    private LiveConnectClient client;


    @Override
    public PluginResult execute(String action, JSONArray data, String callbackId) {
        PluginResult result;

        Log.d(TAG, "execute() called. Action: " + action);

        // Only the FTP and SFTP connect branches use this helper, to list the local folder beside
        // the remote one.
        FileSystemUtil fileSystem = new FileSystemUtil();


        // Expects data as [port, user, password]; each is a string, and the port is parsed to an
        // int.
        if (OPEN_SERVER_FTP.equals(action)) {

            try {
                String port = data.getString(0);
                String usr = data.getString(1);
                String pwd = data.getString(2);

                // save server settings
                Costanti.port = Integer.parseInt(port);
                Costanti.usr = usr;
                Costanti.pwd = pwd;

                FtpServerService ftpServer = FtpServerService.getInstance();

                // Check if service is enalbeb
                if (ftpServer.isServiceFTPActive()) {
                    ftpServer.stopService();
                }

                ftpServer.startService();

                JSONObject userStatus = new JSONObject();
                // Reports the state read back after startService, so the front end sees whether
                // the server actually came up.
                userStatus.put("serverFtpActive", ftpServer.isServiceFTPActive());

                return new PluginResult(Status.OK, userStatus);

            } catch (JSONException jsonEx) {
                Log.e(TAG, "Got JSON Exception " + jsonEx.getMessage());
                jsonEx.printStackTrace();
                return new PluginResult(Status.JSON_EXCEPTION);
            } catch (Exception Ex) {
                Log.e(TAG, "Exception " + Ex.getMessage());
                Ex.printStackTrace();
                return new PluginResult(Status.ERROR);
            }

        } else if (CLOSE_SERVER_FTP.equals(action)) {

            try {

                FtpServerService ftpServer = FtpServerService.getInstance();

                // Check if service is enalbeb
                if (ftpServer.isServiceFTPActive()) {
                    ftpServer.stopService();
                }

                JSONObject userStatus = new JSONObject();
                userStatus.put("serverFtpActive", ftpServer.isServiceFTPActive());

                return new PluginResult(Status.OK, userStatus);

            } catch (JSONException jsonEx) {
                Log.e(TAG, "Got JSON Exception " + jsonEx.getMessage());
                jsonEx.printStackTrace();
                return new PluginResult(Status.JSON_EXCEPTION);
            }

        }
        // The open and close branches both return inside their try or catch, so a new if chain
        // starting here handles every other action.
        if (CONNECT_DROPBOX.equals(action)) {

            JSONObject userStatus = new JSONObject();

            try {
                AppKeyPair appKeys = new AppKeyPair(DROPBOX_APP_KEY,
                        DROPBOX_SECRET);

                // Reuse is attempted only when both the token key and the secret are non-null in
                // Costanti.
                String[] tokens = null;
                if (Costanti.tokensKey != null && Costanti.tokensSecret != null) {
                    tokens = new String[2];
                    tokens[0] = Costanti.tokensKey;
                    tokens[1] = Costanti.tokensSecret;
                }

                // With stored tokens the session is built straight from them, with no browser
                // round trip, and handed to the shared Dropbox connection so later file commands
                // use it.
                if (tokens != null) {
                    AccessTokenPair access = new AccessTokenPair(
                            tokens[0], tokens[1]);
                    AndroidAuthSession session = new AndroidAuthSession(
                            appKeys, ACCESS_TYPE, access);
                    mDBApi = new DropboxAPI<AndroidAuthSession>(session);
                    Costanti.dropBoxAuthenticated = true;
                    // setto il dropbox client per scrivere sull'application folder
                    Connection con = ConnectionFactoryImpl.getInstance().getConnection(
                            "dropbox");
                    ((ClientDropBox) con).setmDBApi(mDBApi);
                } else {
                    // Without tokens, startAuthentication opens the Dropbox login flow using the
                    // application context; the JavaScript side must then send finishAuthDropBox to
                    // complete it.
                    AndroidAuthSession session = new AndroidAuthSession(
                            appKeys, ACCESS_TYPE);
                    mDBApi = new DropboxAPI<AndroidAuthSession>(session);
                    mDBApi.getSession().startAuthentication(MainActivity.getInstance().getApplicationContext());
                }

                // clientConnected echoes the shared flag, so on the first-login path it reports
                // whatever earlier calls left there, not the outcome of the login just started.
                userStatus.put("clientConnected", Costanti.dropBoxAuthenticated);

                result = new PluginResult(Status.OK, userStatus);

            } catch (Exception ex) {
                System.out.println("Error connecting to dropbox " + ex.getMessage());
                ex.printStackTrace();
                // Clearing the flag keeps later replies from claiming a Dropbox session, and the
                // front end is told through its authDropboxFail() callback.
                Costanti.dropBoxAuthenticated = false;

                result = new PluginResult(Status.ERROR);

                //inviamo la funzione da eseguire in caso d'errore
                this.sendJavascript("authDropboxFail();");
                result = new PluginResult(Status.OK);
            }

        } else if (FINISH_AUTH_DROPBOX.equals(action)) {

            // authenticationSuccessful is true only after the user has completed the login started
            // by connectDropBox; if that never ran, mDBApi is null here.
            if (mDBApi.getSession().authenticationSuccessful()) {
                try {
                    // Mandatory call to complete the auth
                    mDBApi.getSession().finishAuthentication();
                    // Store it locally in our app for later use
                    AccessTokenPair tokens = mDBApi.getSession()
                            .getAccessTokenPair();
                    // Saving the key and secret in Costanti lets the next connectDropBox take the
                    // stored-token path and skip the login.
                    Costanti.tokensKey = tokens.key;
                    Costanti.tokensSecret = tokens.secret;
                    Costanti.dropBoxAuthenticated = true;
                    // setto il dropbox client per scrivere sull'application folder
                    Connection con = ConnectionFactoryImpl.getInstance().getConnection(
                            "dropbox");
                    ((ClientDropBox) con).setmDBApi(mDBApi);

                } catch (IllegalStateException ex) {
                    System.out.println("Error authenticating");
                    Costanti.dropBoxAuthenticated = false;
                    ex.printStackTrace();
                    result = new PluginResult(Status.ERROR);
                    // The stored tokens are blanked when finishing the login throws
                    // IllegalStateException.
                    Costanti.tokensKey = "";
                    Costanti.tokensSecret = "";
                }

                result = new PluginResult(Status.OK);

            } else {
                // The login was not completed, so the session is left unfinished and an error
                // status is returned.
                result = new PluginResult(Status.ERROR);
            }

        } else if (CONNECT_SKYDRIVE.equals(action)) {
            // SkyDrive sign-in is asynchronous: the result reaches the front end through
            // sendJavascript calls from the listener, not through the returned PluginResult.
            try {
                // the Live SDK callbacks need a looper on this thread
                Looper.prepare();

                // Instantiate the Windows Live SDK auth client.
                auth = new LiveAuthClient(MainActivity.getInstance().getContext(), SKYDRIVE_KEY);
                // Requests the read and update SkyDrive scopes; the listener below receives the
                // outcome.
                auth.login(MainActivity.getInstance().getActivity(), Arrays.asList("wl.skydrive", "wl.skydrive_update"), new LiveAuthListener() {

                    @Override
                    public void onAuthError(LiveAuthException exception, Object userState) {
                        // On an auth error the client is dropped and skydriveNetKO() tells the
                        // front end.
                        client = null;
                        //RIMANDARE I RISULTATI ALL' INTERFACCIA
                        //inviamo la funzione da eseguire dopo la connessione
                        NetworkPlugin.this.sendJavascript("skydriveNetKO()");

                    }


                    @Override
                    public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                        // Only a CONNECTED status builds a client and attaches it to the shared
                        // SkyDrive connection; any other status is handled like an error.
                        if (status == LiveStatus.CONNECTED) {
                            client = new LiveConnectClient(session);

                            //CONNETTERE IL CLIENT SKYDRIVE
                            Connection con = ConnectionFactoryImpl.getInstance().getConnection("skydrive");
                            ((ClientSkyDrive) con).setClient(client);

                            //inviamo la funzione da eseguire dopo la connessione
                            NetworkPlugin.this.sendJavascript("skydriveNetOK()");
                        } else {
                            client = null;
                            //RIMANDARE I RISULTATI ALL' INTERFACCIA
                            //inviamo la funzione da eseguire dopo la connessione
                            NetworkPlugin.this.sendJavascript("skydriveNetKO()");
                        }
                    }
                });
                // loop() blocks this thread while it dispatches the auth callbacks, so the OK
                // result below is set only once the looper returns.
                Looper.loop();
                result = new PluginResult(Status.OK);
            } catch (Exception ex) {
                System.out.println("SKYDRIVE Error authenticating " + ex.getMessage());
                ex.printStackTrace();

                result = new PluginResult(Status.ERROR);
            }

        } else if (CONNECT_SUGARSYNC.equals(action)) {

            result = new PluginResult(Status.OK);

        } else if (CONNECT_FTP.equals(action)) {

            // Expects data as [ip, port, activeMode, user, password].
            JSONObject userStatus = new JSONObject();

            try {
                String ip = data.getString(0);
                String port = data.getString(1);
                String isActive = data.getString(2);
                String usr = data.getString(3);
                String pwd = data.getString(4);

                // An empty or null user switches to anonymous login and overrides the supplied
                // password as well.
                if (usr == null || "".equals(usr)) {
                    // set anonymous or anonymous
                    usr = "anonymous";
                    pwd = "anonymous";
                }

                Connection con = ConnectionFactoryImpl.getInstance().getConnection("ftp");

                // Only the exact string "true" selects active mode; "TRUE" or "1" gives passive. A
                // non-numeric port throws and ends as Status.ERROR.
                boolean connectionOk = con.connect(ip, Integer.parseInt(port), usr, pwd, (isActive != null && "true".equals(isActive)));

                // A true result from connect is checked again with isConnectionActive, and
                // listings are added only if both pass.
                if (connectionOk) {
                    connectionOk = con.isConnectionActive();
                    if (connectionOk) {

                        // get sdcard files
                        JSONObject fileSysPayload = fileSystem.getDirFileList(Costanti.currentDirectory.getAbsoluteFile(), false);

                        //SDCARD Permessions
                        String id = "sdcard";
                        String folder = Costanti.currentDirectory.getAbsoluteFile().getAbsolutePath();

                        File f = new File(folder);
                        fileSysPayload.put("id", id);
                        fileSysPayload.put("folder", folder);
                        // Two-character access mark: a readable but not writable folder gives
                        // "R-", and one with both gives "RW".
                        fileSysPayload.put("folderAttribute", (f.canRead() ? "R" : "-") + (f.canWrite() ? "W" : "-"));
                        userStatus.put("fileSystemFiles", fileSysPayload);

                        // get ftp files
                        JSONObject payload = con.getFileList();
                        userStatus.put("ftpFiles", payload);

                    }
                }
                // clientConnected is false if either check failed, and the connection's error
                // message is then added for display.
                userStatus.put("clientConnected", connectionOk);

                if (!connectionOk) {
                    userStatus.put("errorMessage", con.getErrorMessage());
                }

                result = new PluginResult(Status.OK, userStatus);

            } catch (JSONException jsonEx) {
                Log.e(TAG, "Got JSON Exception " + jsonEx.getMessage());
                jsonEx.printStackTrace();
                result = new PluginResult(Status.JSON_EXCEPTION);
            } catch (Exception Ex) {
                Log.e(TAG, "Exception " + Ex.getMessage());
                Ex.printStackTrace();
                result = new PluginResult(Status.ERROR);
            }

        } else if (CONNECT_SFTP.equals(action)) {


            // Expects data as [ip, port, user, password]; there is no mode argument, and the last
            // connect argument is fixed at true.
            JSONObject userStatus = new JSONObject();
            try {
                String ip = data.getString(0);
                String port = data.getString(1);
                String usr = data.getString(2);
                String pwd = data.getString(3);

                if (usr == null || "".equals(usr)) {
                    // set anonymous or anonymous
                    usr = "anonymous";
                    pwd = "anonymous";
                }

                Connection con = ConnectionFactoryImpl.getInstance().getConnection("sftp");
                boolean connectionOk = con.connect(ip, Integer.parseInt(port), usr, pwd, true);

                if (connectionOk) {
                    connectionOk = con.isConnectionActive();
                    if (connectionOk) {

                        // get sdcard files
                        JSONObject fileSysPayload = fileSystem.getDirFileList(Costanti.currentDirectory.getAbsoluteFile(), false);

                        //SDCARD Permessions
                        String id = "sdcard";
                        String folder = Costanti.currentDirectory.getAbsoluteFile().getAbsolutePath();

                        File f = new File(folder);

                        fileSysPayload.put("id", id);
                        fileSysPayload.put("folder", folder);
                        fileSysPayload.put("folderAttribute", (f.canRead() ? "R" : "-") + (f.canWrite() ? "W" : "-"));

                        userStatus.put("fileSystemFiles", fileSysPayload);

                        // get ssh files
                        JSONObject payload = con.getFileList();
                        // The remote listing uses the same "ftpFiles" key as FTP, so the front end
                        // reads both protocols the same way.
                        userStatus.put("ftpFiles", payload);

                    }
                }
                userStatus.put("clientConnected", connectionOk);

                if (!connectionOk) {
                    userStatus.put("errorMessage", con.getErrorMessage());
                }

                result = new PluginResult(Status.OK, userStatus);

            } catch (JSONException jsonEx) {
                Log.e(TAG, "Got JSON Exception " + jsonEx.getMessage());
                jsonEx.printStackTrace();
                result = new PluginResult(Status.JSON_EXCEPTION);
            } catch (Exception Ex) {
                Log.e(TAG, "Exception " + Ex.getMessage());
                Ex.printStackTrace();
                result = new PluginResult(Status.ERROR);
            }


        } else if (DISCONNECT.equals(action)) {

            // Stays false when the factory has no current connection, so the reply then simply
            // reports disconnected.
            boolean connectionOk = false;

            JSONObject userStatus = new JSONObject();

            try {

                Connection con = ConnectionFactoryImpl.getInstance().getCurrentConnection();
                if (con != null) {
                    con.disconnect();
                    // Waits two seconds, blocking this thread, before reading the connection state
                    // back for the reply.
                    Thread.sleep(2000);
                    connectionOk = con.isConnectionActive();
                }
                userStatus.put("clientConnected", connectionOk);
                result = new PluginResult(Status.OK, userStatus);

            } catch (JSONException jsonEx) {
                Log.e(TAG, "Got JSON Exception " + jsonEx.getMessage());
                jsonEx.printStackTrace();
                result = new PluginResult(Status.JSON_EXCEPTION);
            } catch (Exception Ex) {
                Log.e(TAG, "Exception " + Ex.getMessage());
                Ex.printStackTrace();
                result = new PluginResult(Status.ERROR);
            }

        } else if (GET_DIR_CONTENT.equals(action)) {

            // Expects data as [id, currentPath, phisicalPath]; id is echoed back so the front end
            // can match the reply to a pane.
            JSONObject userStatus = new JSONObject();

            try {

                String id = data.getString(0);
                String currentPath = data.getString(1);
                String phisicalPath = data.getString(2);

                // If no connection is current, con is null and the next call throws, which the
                // generic catch turns into Status.ERROR.
                Connection con = ConnectionFactoryImpl.getInstance().getCurrentConnection();
                boolean connectionOk = con.isConnectionActive();
                if (connectionOk) {
                    JSONObject payload = null;
                    String conType = ConnectionFactoryImpl.getInstance().getType();
                    // SkyDrive is listed by its physical path except at the root. For example, FTP
                    // at "/docs" lists "/docs", SkyDrive at "/" lists "/", and SkyDrive at "/docs"
                    // lists by phisicalPath; by the third test the type is always skydrive.
                    if (!"skydrive".equals(conType)) {
                        payload = con.getFileList(currentPath);
                    } else if ("/".equals(currentPath)) {
                        payload = con.getFileList("/");
                    } else if ("skydrive".equals(conType)) {
                        payload = ((ClientSkyDrive) con).getFileList(phisicalPath, currentPath);
                    }
                    userStatus.put("ftpFiles", payload);
                } else {
                    // the stored Dropbox tokens are no longer valid
                    String conType = ConnectionFactoryImpl.getInstance().getType();
                    if ("dropbox".equals(conType)) {
                        Costanti.tokensKey = null;
                        Costanti.tokensSecret = null;
                        Costanti.dropBoxAuthenticated = false;
                    }
                }  // fine connectionOk

                userStatus.put("clientConnected", connectionOk);
                userStatus.put("id", id);
                userStatus.put("folder", currentPath);
                // Remote folders are always reported as "RW"; no permission check is made for
                // them.
                userStatus.put("folderAttribute", "RW");
                result = new PluginResult(Status.OK, userStatus);

            } catch (JSONException jsonEx) {
                Log.e(TAG, "Got JSON Exception " + jsonEx.getMessage());
                jsonEx.printStackTrace();
                result = new PluginResult(Status.JSON_EXCEPTION);
                // Both catches clear the Dropbox flag, whatever the current connection type is.
                Costanti.dropBoxAuthenticated = false;
            } catch (Exception Ex) {
                Log.e(TAG, "Exception " + Ex.getMessage());
                Ex.printStackTrace();
                result = new PluginResult(Status.ERROR);
                Costanti.dropBoxAuthenticated = false;
            }


        } else if (RENAME_FILE.equals(action)) {

            // Expects data as [currentPath, currentName, newName, phisicalPath].
            JSONObject userStatus = new JSONObject();

            String retval = RESULT_GENERIC_ERROR;


            try {
                String currentPath = data.getString(0);
                String currentName = data.getString(1);
                String newName = data.getString(2);
                String phisicalPath = data.getString(3);

                String idfrom;
                String idto;

                // Joins folder and name with exactly one slash: "/docs" and "a.txt" give
                // "/docs/a.txt", while "/" and "a.txt" give "/a.txt".
                if (currentPath.endsWith("/")) {
                    idfrom = currentPath + currentName;
                } else {
                    idfrom = currentPath + "/" + currentName;
                }

                if (currentPath.endsWith("/")) {
                    idto = currentPath + newName;
                } else {
                    idto = currentPath + "/" + newName;
                }


                Connection con = ConnectionFactoryImpl.getInstance().getCurrentConnection();
                boolean connectionOk = con.isConnectionActive();

                if (connectionOk) {
                    String conType = ConnectionFactoryImpl.getInstance().getType();
                    //SkyDrive
                    if ("skydrive".equals(conType)) {
                        // SkyDrive renames by the item's physical path and the bare new name; the
                        // other types rename from full path to full path.
                        if (con.rename(phisicalPath, newName)) {
                            retval = RESULT_OK;
                        } else {
                            retval = RESULT_GENERIC_ERROR;
                        }
                    } else {
                        if (con.rename(idfrom, idto)) {
                            retval = RESULT_OK;
                        } else {
                            retval = RESULT_GENERIC_ERROR;
                        }
                    }

                }
                // clientConnected false means no rename was tried, and retval then stays "1".
                userStatus.put("clientConnected", connectionOk);
                userStatus.put("retval", retval);
                result = new PluginResult(Status.OK, userStatus);

            } catch (JSONException jsonEx) {
                Log.e(TAG, "Got JSON Exception " + jsonEx.getMessage());
                jsonEx.printStackTrace();
                result = new PluginResult(Status.JSON_EXCEPTION);
            } catch (Exception Ex) {
                Log.e(TAG, "Exception " + Ex.getMessage());
                Ex.printStackTrace();
                result = new PluginResult(Status.ERROR);
            }

        } else if (NEW_FILEFOLDER.equals(action)) {

            // The work runs only when exactly three arguments arrive: [currentPath, newName,
            // phisicalPath]; otherwise retval stays "1".
            JSONObject userStatus = new JSONObject();

            String retval = RESULT_GENERIC_ERROR;


            try {
                if (data != null && data.length() == 3) {
                    String currentPath = data.getString(0);
                    String newFileFolder = data.getString(1);
                    String phisicalPath = data.getString(2);

                    String fileFolder;

                    // Same single-slash join as rename: "/docs" and "new" give "/docs/new".
                    if (currentPath.endsWith("/")) {
                        fileFolder = currentPath + newFileFolder;
                    } else {
                        fileFolder = currentPath + "/" + newFileFolder;
                    }

                    Connection con = ConnectionFactoryImpl.getInstance().getCurrentConnection();
                    String conType = ConnectionFactoryImpl.getInstance().getType();
                    boolean connectionOk = con.isConnectionActive();

                    if (connectionOk) {
                        // The same three-way routing as the listing: full path for non-SkyDrive,
                        // bare name at the SkyDrive root, and the parent's physical path elsewhere
                        // on SkyDrive.
                        if (!"skydrive".equals(conType)) {
                            if (con.mkdir(fileFolder)) {
                                retval = RESULT_OK;
                            } else {
                                retval = RESULT_GENERIC_ERROR;
                            }
                        } else if ("/".equals(currentPath)) {
                            if (con.mkdir(newFileFolder)) {
                                retval = RESULT_OK;
                            } else {
                                retval = RESULT_GENERIC_ERROR;
                            }
                        } else if ("skydrive".equals(conType)) {
                            if (((ClientSkyDrive) con).mkdir(phisicalPath, newFileFolder)) {
                                retval = RESULT_OK;
                            } else {
                                retval = RESULT_GENERIC_ERROR;
                            }
                        }

                    }
                    userStatus.put("clientConnected", connectionOk);
                    userStatus.put("retval", retval);
                    result = new PluginResult(Status.OK, userStatus);
                }

            } catch (Exception Ex) {
                // Every failure in this branch, JSON or not, is reported as JSON_EXCEPTION.
                Log.e(TAG, "Got JSON Exception " + Ex.getMessage());
                Ex.printStackTrace();
                return new PluginResult(Status.JSON_EXCEPTION);
            }

            // The reply actually returned is this new object with only retval in it, so
            // clientConnected is not included; with a wrong argument count it is Status.OK with
            // retval "1".
            try {
                userStatus = new JSONObject();
                userStatus.put("retval", retval);
                return new PluginResult(Status.OK, userStatus);

            } catch (Exception ex) {
                Log.e(TAG, "Got JSON Exception " + ex.getMessage());
                ex.printStackTrace();
                result = new PluginResult(Status.JSON_EXCEPTION);
            }


        } else if (ERASE_FILEFOLDER.equals(action)) {

            // Expects data as [phisicalPath]; every connection type erases by the physical path as
            // given.
            JSONObject userStatus = new JSONObject();

            String retval = RESULT_GENERIC_ERROR;


            try {
                String phisicalPath = data.getString(0);
                Connection con = ConnectionFactoryImpl.getInstance().getCurrentConnection();
                boolean connectionOk = con.isConnectionActive();

                if (connectionOk) {
                    if (con.erase(phisicalPath)) {
                        retval = RESULT_OK;
                    } else {
                        retval = RESULT_GENERIC_ERROR;
                    }
                }
                userStatus.put("clientConnected", connectionOk);
                userStatus.put("retval", retval);
                result = new PluginResult(Status.OK, userStatus);

            } catch (JSONException jsonEx) {
                Log.e(TAG, "Got JSON Exception " + jsonEx.getMessage());
                jsonEx.printStackTrace();
                result = new PluginResult(Status.JSON_EXCEPTION);
            } catch (Exception Ex) {
                Log.e(TAG, "Exception " + Ex.getMessage());
                Ex.printStackTrace();
                result = new PluginResult(Status.ERROR);
            }

        } else if (UPLOAD_FILE.equals(action)) {

            // Expects data as [localFile, currentPath, phisicalPath], where localFile is the full
            // local path to send.
            JSONObject userStatus = new JSONObject();

            String retval = RESULT_GENERIC_ERROR;


            try {
                String localFile = data.getString(0);
                String currentPath = data.getString(1);
                String phisicalPath = data.getString(2);

                String currentPathRemoteFile;
                String nameLocalFile;
                Connection con = ConnectionFactoryImpl.getInstance().getCurrentConnection();
                boolean connectionOk = con.isConnectionActive();

                if (connectionOk) {
                    // The remote name is the last part of the local path: "/sdcard/pics/a.jpg"
                    // uploaded into "/up" targets "/up/a.jpg".
                    nameLocalFile = new File(localFile).getName();
                    if (currentPath.endsWith("/")) {
                        currentPathRemoteFile = currentPath + nameLocalFile;
                    } else {
                        currentPathRemoteFile = currentPath + "/" + nameLocalFile;
                    }
                    String conType = ConnectionFactoryImpl.getInstance().getType();

                    if (!"skydrive".equals(conType)) {
                        if (con.uploadFile(currentPathRemoteFile, localFile)) {
                            retval = RESULT_OK;
                        } else {
                            retval = RESULT_GENERIC_ERROR;
                        }
                    } else if ("/".equals(currentPath)) {

                        // At the SkyDrive root only the bare file name is passed; deeper SkyDrive
                        // folders go through the parent's physical path below.
                        if (con.uploadFile(nameLocalFile, localFile)) {
                            retval = RESULT_OK;
                        } else {
                            retval = RESULT_GENERIC_ERROR;
                        }

                    } else if ("skydrive".equals(conType)) {

                        if (((ClientSkyDrive) con).uploadFile(phisicalPath,
                                nameLocalFile, localFile)) {
                            retval = RESULT_OK;
                        } else {
                            retval = RESULT_GENERIC_ERROR;
                        }
                    }

                }
                userStatus.put("clientConnected", connectionOk);
                userStatus.put("retval", retval);
                result = new PluginResult(Status.OK, userStatus);

            } catch (JSONException jsonEx) {
                Log.e(TAG, "Got JSON Exception " + jsonEx.getMessage());
                jsonEx.printStackTrace();
                result = new PluginResult(Status.JSON_EXCEPTION);
            } catch (Exception Ex) {
                Log.e(TAG, "Exception " + Ex.getMessage());
                Ex.printStackTrace();
                result = new PluginResult(Status.ERROR);
            }


        } else if (DOWNLOAD_FILE.equals(action)) {

            // Expects data as [localFolder, remotePath, phisicalPath]; here localFile names the
            // local destination folder, not a file.
            JSONObject userStatus = new JSONObject();

            String retval = RESULT_GENERIC_ERROR;


            try {
                String localFile = data.getString(0);
                String currentPath = data.getString(1);
                String phisicalPath = data.getString(2);

                String currentPathRemoteFile;
                String nameLocalFile;
                String fileToDownload;
                Connection con = ConnectionFactoryImpl.getInstance().getCurrentConnection();
                boolean connectionOk = con.isConnectionActive();

                if (connectionOk) {
                    // The local target is the folder plus the last part of the remote path:
                    // "/docs/r.pdf" into "/sdcard/dl" gives "/sdcard/dl/r.pdf". With no slash,
                    // lastIndexOf gives -1, so the whole string is used.
                    fileToDownload = currentPath.substring(currentPath.lastIndexOf("/") + 1);
                    if (localFile.endsWith("/")) {
                        currentPathRemoteFile = localFile + fileToDownload;
                    } else {
                        currentPathRemoteFile = localFile + "/" + fileToDownload;
                    }

                    // The source is always the physical path, for every connection type, unlike
                    // upload and mkdir.
                    if (con.downloadFile(phisicalPath, currentPathRemoteFile)) {
                        retval = RESULT_OK;
                    } else {
                        retval = RESULT_GENERIC_ERROR;
                    }

                }
                userStatus.put("clientConnected", connectionOk);
                userStatus.put("retval", retval);
                result = new PluginResult(Status.OK, userStatus);

            } catch (JSONException jsonEx) {
                Log.e(TAG, "Got JSON Exception " + jsonEx.getMessage());
                jsonEx.printStackTrace();
                result = new PluginResult(Status.JSON_EXCEPTION);
            } catch (Exception Ex) {
                Log.e(TAG, "Exception " + Ex.getMessage());
                Ex.printStackTrace();
                result = new PluginResult(Status.ERROR);
            }


        } else {
            // Any action string not matched above lands here and is answered with INVALID_ACTION.
            result = new PluginResult(Status.INVALID_ACTION);
            Log.e(TAG, "Invalid action: " + action);
        }

        // Every branch of the second chain assigns result before reaching this return.
        return result;

    }

}
