/*
 * Callback that hands over one decoded RGB frame, with its width and height, per session.
 */
package hsl.p2pipcam.manager.listener;

public interface QJPlayListener {

	public abstract void play(long sessionId, byte[] rgb, int width, int height);

}
