/*
 * Inherits all slide handling from MySliderRelativeLayout unchanged; only a constructor passing
 * both arguments through is declared.
 */
package hsl.p2pipcam.component;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 带提示箭头的滑动接听（DoorbellNotifytionActivity1），滑动规则同 MySliderRelativeLayout
 */
public class MySliderRelativeLayout1 extends MySliderRelativeLayout {

	public MySliderRelativeLayout1(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
