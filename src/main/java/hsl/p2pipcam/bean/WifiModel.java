/*
 * Holder for either a device's Wi-Fi settings or one scan result; WifiAdapter reads ssid and
 * security. Only some fields have getters.
 */
package hsl.p2pipcam.bean;

/**
 * 设备wifi参数 / 扫描结果
 */
public class WifiModel {
	private String ssid;
	private int channel;
	private int mode;
	/**
	 * WifiAdapter turns this code into text, and a code of 0 or one out of range shows as no
	 * security there.
	 */
	private int security;
	private int authtype;
	private int encryp;
	private String wpa_psk;
	private int enable;
	private String dbm0;
	private String dbm1;
	private String mac;

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getSecurity() {
		return security;
	}

	public void setSecurity(int security) {
		this.security = security;
	}

	public int getAuthtype() {
		return authtype;
	}

	public void setAuthtype(int authtype) {
		this.authtype = authtype;
	}

	/**
	 * Because this also overwrites authtype, the order of the setters matters: a later setAuthtype
	 * wins, and an earlier one is lost.
	 */
	public void setEncryp(int encryp) {
		this.encryp = encryp;
		// 设备读回的 encrypt 与扫描的 security 同码，界面按 authtype 显示
		this.authtype = encryp;
	}

	public String getWpa_psk() {
		return wpa_psk;
	}

	public void setWpa_psk(String wpa_psk) {
		this.wpa_psk = wpa_psk;
	}

	public void setEnable(int enable) {
		this.enable = enable;
	}

	public void setDbm0(String dbm0) {
		this.dbm0 = dbm0;
	}

	public void setDbm1(String dbm1) {
		this.dbm1 = dbm1;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}
}
