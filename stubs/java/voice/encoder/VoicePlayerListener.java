/*
 * Stand-in for the sound-wave Wi-Fi provisioning library's player listener (voice.encoder).
 */
package voice.encoder;

public interface VoicePlayerListener {

	void onPlayStart(VoicePlayer player);

	void onPlayEnd(VoicePlayer player);
}
