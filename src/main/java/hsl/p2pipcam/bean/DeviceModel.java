/*
 * Plain serializable holder for one device's id, name, address, port, MAC, type and credentials;
 * the setters store values as given, with no checks.
 */
package hsl.p2pipcam.bean;

import java.io.Serializable;

/**
 * 设备信息（数据库保存，作为Intent extra传递）
 */
public class DeviceModel implements Serializable {
	/**
	 * Fixed, so that serialized instances stay readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;
	private String devID;
	private String devName;
	private String devIP;
	private int port;
	private String devMac;
	/**
	 * DeviceAdapter reads this to choose the icon, the battery line and the sleep status; it
	 * distinguishes 1, 2, 3, 8, 9 and 21.
	 */
	private int deviceType;
	private String username;
	private String password;

	public String getDevID() {
		return devID;
	}

	public void setDevID(String devID) {
		this.devID = devID;
	}

	public String getDevName() {
		return devName;
	}

	public void setDevName(String devName) {
		this.devName = devName;
	}

	public String getDevIP() {
		return devIP;
	}

	public void setDevIP(String devIP) {
		this.devIP = devIP;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getDevMac() {
		return devMac;
	}

	public void setDevMac(String devMac) {
		this.devMac = devMac;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
