/*
 * Callbacks for the alias: the fetched parameter text and a set's result code.
 */
package hsl.p2pipcam.manager.listener;

public interface AliasListener {

	public abstract void aliasGetParamsResult(long userid, String params);

	public abstract void setAliasParamsResult(long userid, long nType, int nResult);
}
