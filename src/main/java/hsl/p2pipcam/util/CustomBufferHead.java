/*
 * Two public integers, startcode and length, with no behavior or validation.
 */
package hsl.p2pipcam.util;

public class CustomBufferHead {
	public int startcode;
	public int length;
}
