/*
 * Stand-in for libvoiceRecog.so, the native part of the sound-wave Wi-Fi provisioning library.
 * WifiBindActivity only loads it (System.loadLibrary("voiceRecog")); the Java stand-ins in
 * stubs/java/voice/encoder do the rest, so it holds no JNI methods.
 */
int voiceRecog_standin(void)
{
	return 0;
}
