/*
 * Single callback handing over a snapshot image as a Bitmap.
 */
package hsl.p2pipcam.manager.listener;

import android.graphics.Bitmap;

public interface AlarmNotityListener {

	public abstract void callBack_SnapShot(Bitmap bmp);
}
