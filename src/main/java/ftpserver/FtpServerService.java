/*
 * Keeps one FTP server per process behind a lazily created singleton: startService builds and
 * starts it from the settings in Costanti, and stopService stops it and clears it. Each waits two
 * seconds before reading isRunning as its result.
 */
package ftpserver;

import bean.Costanti;

import garrilio.jftpd.Server;

public class FtpServerService {
	
	private static FtpServerService instance = null;
	private Server ftpServer = null;

	private FtpServerService() {

	}

	public static FtpServerService getInstance() {
		if (instance == null) {
			instance = new FtpServerService();
		}
		return instance;
	}

	public boolean stopService() {
		boolean retval = false;
		try {
			ftpServer.stopService();
			Thread.sleep(2000L);
			if (!ftpServer.isRunning()) {
				retval = true;
				ftpServer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}

	public boolean startService() {
		boolean retval = false;
		try {
			// An empty or "anonymous" user name uses the port-only constructor; any other name
			// also passes the password.
			if ("".equals(Costanti.usr) || "anonymous".equals(Costanti.usr)) {
				ftpServer = new Server(Costanti.port);
			} else {
				ftpServer = new Server(Costanti.port, Costanti.usr, Costanti.pwd);
			}
			ftpServer.start();
			Thread.sleep(2000L);
			retval = ftpServer.isRunning();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}

	public boolean isServiceFTPActive() {
		boolean retval = false;
		if (ftpServer != null && ftpServer.isRunning()) {
			retval = true;
		}
		return retval;
	}
}
