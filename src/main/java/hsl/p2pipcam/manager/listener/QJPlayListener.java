package hsl.p2pipcam.manager.listener;

public interface QJPlayListener {

	public abstract void play(long sessionId, byte[] arg, int width, int height);

}
