/*
 * Callbacks for a device's status and for each entry of a recording file list.
 */
package hsl.p2pipcam.manager.listener;

public interface MessageListener {

	public abstract void deviceStatus(long userid, int status);

	public abstract void recordFileList(long userid, int filecount, String fname, String strDate, int size);
}
