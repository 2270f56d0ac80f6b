/*
 * Empty interface with no callbacks; WvrDeviceManager only stores one.
 */
package hsl.p2pipcam.manager.listener;

public interface WvrMessageListener {

}
