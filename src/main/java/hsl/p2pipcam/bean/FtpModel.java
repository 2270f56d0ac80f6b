/*
 * Plain holder for FTP upload settings. Every field has a getter and a setter; numbers default to
 * 0 and strings to null until set, and nothing is validated.
 */
package hsl.p2pipcam.bean;

/**
 * FTP参数
 */
public class FtpModel {
	private String server;
	private int port;
	private String user;
	private String passwd;
	private String dir;
	/**
	 * This class gives no meaning to mode or upload_interval; values are stored as given.
	 */
	private int mode;
	private int upload_interval;

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getUpload_interval() {
		return upload_interval;
	}

	public void setUpload_interval(int upload_interval) {
		this.upload_interval = upload_interval;
	}
}
