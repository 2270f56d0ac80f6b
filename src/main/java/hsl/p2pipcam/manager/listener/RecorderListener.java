/*
 * Callbacks delivering PCM audio chunks with their byte size, and the playback position of a
 * recording.
 */
package hsl.p2pipcam.manager.listener;

public interface RecorderListener {

	public abstract void callBackAudioData(long userid, byte[] pcm, int size);

	public abstract void callBack_RecordPlayPos(long userid, int pos);
}
