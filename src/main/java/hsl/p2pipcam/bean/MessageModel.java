/*
 * Plain holder for one alarm message: device id and name, text, time, path and two type codes.
 * Setters store values unchanged, with ints defaulting to 0 and strings to null.
 */
package hsl.p2pipcam.bean;

/**
 * 报警消息
 */
public class MessageModel {
	private int alarmType;
	private String did;
	private String message;
	/**
	 * Stored as given; this class fixes no unit.
	 */
	private long time;
	private String path;
	private String deviceName;
	private int msgType;

	public int getAlarmType() {
		return alarmType;
	}

	public void setAlarmType(int alarmType) {
		this.alarmType = alarmType;
	}

	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}
}
