/*
 * Callbacks for FTP settings: the fetched parameter text and a set's result code.
 */
package hsl.p2pipcam.manager.listener;

public interface FtpListener {

	public abstract void FtpGetParamsResult(long userid, String params);

	public abstract void setFtpParamsResult(long userid, long nType, int nResult);
}
