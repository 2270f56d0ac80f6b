/*
 * Stand-in for the sound-wave Wi-Fi provisioning library's encoder (voice.encoder): it only
 * joins SSID and password into the text the player would turn into tones.
 */
package voice.encoder;

public class DataEncoder {

	public static String encodeSSIDWiFi(String ssid, String pwd) {
		return ssid + "\n" + pwd;
	}
}
