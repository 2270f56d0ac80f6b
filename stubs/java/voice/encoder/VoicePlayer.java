/*
 * Stand-in for the sound-wave Wi-Fi provisioning library's tone player (voice.encoder): it plays
 * nothing, waits as long as the pauses asked for and reports start and end to its listener.
 */
package voice.encoder;

public class VoicePlayer {

	private VoicePlayerListener listener;
	private volatile boolean stopped;

	public void setFreqs(int[] freqs) {
	}

	public void setListener(VoicePlayerListener listener) {
		this.listener = listener;
	}

	/** 阻塞到“播放”结束 */
	public void play(String text, int playCount, int muteInterval) {
		stopped = false;
		if (listener != null) {
			listener.onPlayStart(this);
		}
		for (int i = 0; i < playCount && !stopped; i++) {
			try {
				Thread.sleep(muteInterval);
			} catch (InterruptedException e) {
				break;
			}
		}
		if (listener != null) {
			listener.onPlayEnd(this);
		}
	}

	public void stop() {
		stopped = true;
	}
}
