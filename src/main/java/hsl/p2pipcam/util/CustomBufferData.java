/*
 * Holds a header and its payload bytes in public fields, with no checks.
 */
package hsl.p2pipcam.util;

public class CustomBufferData {
	public CustomBufferHead head;
	public byte[] data;
}
