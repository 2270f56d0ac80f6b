/*
 * Callbacks for the doorbell language: the fetched parameter text and a set's result code.
 */
package hsl.p2pipcam.manager.listener;

public interface DoorBellLanguageListener {

	public abstract void languageGetParamsResult(long userid, String params);

	public abstract void setLanguageParamsResult(long userid, long nType, int nResult);
}
