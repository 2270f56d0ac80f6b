/*
 * Drives the bell's language, PIR, voice-message and orientation screens, each opened from the
 * bell's settings menu. Each test checks what the screen first shows, then what the device holds
 * after a save. The PIR and voice-message screens are opened through badFirstReply, so they must
 * get past a status answer that is not JSON before the one that is. marked reads the selection
 * marks these screens draw as images.
 */
package hsl.p2pipcam.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;

import hsl.lugwayhome.R;
import hsl.p2pipcam.activity.*;
import hsl.p2pipcam.manager.DeviceSDK;

import org.junit.Test;

/** The doorbell's screens show what it holds and save a change to it. */
public class DoorbellSettingTest extends SettingTestBase {

	/**
	 * True only when the image view has a drawable of positive intrinsic width, so a view with no
	 * drawable at all also counts as unmarked.
	 */
	private static boolean marked(Activity a, int id) {
		// a cleared mark is an empty bitmap drawable
		android.graphics.drawable.Drawable d = ((ImageView) a.findViewById(id)).getDrawable();
		return d != null && d.getIntrinsicWidth() > 0;
	}

	/** A bell screen whose first status reply is not JSON; the bell's own reply follows. */
	private <T extends Activity> T badFirstReply(int entry, Class<T> type) throws Exception {
		DeviceSettingActivity menu = menu(BELL, 9);
		DeviceSDK.setCallback(new Object());// the screen's own request goes unanswered
		T s = open(menu, entry, type);
		// The callback is put back only after the screen is open, so its own request stays
		// unanswered. The two replies fed below are then the only status it gets, the non-JSON one
		// first.
		DeviceSDK.setCallback(deviceManager);
		deviceManager.CallBack_GetParam(device(BELL).getUserid(), 10057, "busy");
		deviceManager.CallBack_GetParam(device(BELL).getUserid(), 10057, held(BELL, 10057).toString());
		return s;
	}

	@Test
	public void language() throws Exception {
		DoorbellLanguageSettingActivity s = open(menu(BELL, 9), R.id.setting_language,
				DoorbellLanguageSettingActivity.class);
		// The language screen's request is answered normally here, so the English mark comes from
		// the value the bell holds.
		waitFor("english", () -> marked(s, R.id.en_item));
		click(s, R.id.ch_view);
		// The English mark clears on the click itself, before any save.
		assertFalse(marked(s, R.id.en_item));
		save(s, R.string.alias_setting_success);
		// Choosing the Chinese row is saved as language 1 under 10012.
		assertEquals(1, held(BELL, 10012).getInt("language"));
	}

	@Test
	public void pir() throws Exception {
		SettingDoorBellPIRActivity s = badFirstReply(R.id.setting_alerm, SettingDoorBellPIRActivity.class);
		// The alert level 1, the PIR switch on and the second time row marked all come from the
		// 10057 reply that followed the non-JSON one.
		shows(s, R.id.bat_num_val_item, "1");
		assertTrue(checked(s, R.id.onoff_item) && marked(s, R.id.time2_item));
		click(s, R.id.time1_view);
		type(s, R.id.bat_num_val_item, "99999999999");// too long for an int: the alert level stays
		save(s, R.string.alias_setting_success);
		// Clicking the first time row saves pir_alarm_count 2, while the refused alert text leaves
		// bat_low_alert at its earlier 1.
		assertEquals(2, held(BELL, 10057).getInt("pir_alarm_count"));
		assertEquals(1, held(BELL, 10057).getInt("bat_low_alert"));
	}

	@Test
	public void voiceMessage() throws Exception {
		SettingLMessageActivity s = badFirstReply(R.id.setting_l_msg, SettingLMessageActivity.class);
		// Waiting here shows the screen got past the non-JSON reply and took its values from the
		// one after it.
		waitFor("message on", () -> checked(s, R.id.onoff_item));
		assertTrue(marked(s, R.id.time2_item) && !marked(s, R.id.time1_item));
		click(s, R.id.onoff_item);
		save(s, R.string.alias_setting_success);
		// Unticking the switch is saved as messagerecord 0.
		assertEquals(0, held(BELL, 10057).getInt("messagerecord"));
	}

	@Test
	public void orientation() {
		HorizontalSettingActivity s = open(menu(BELL, 9), R.id.setting_landscape, HorizontalSettingActivity.class);
		// Horizontal is the mark on first open.
		assertTrue(marked(s, R.id.h_item) && !marked(s, R.id.v_item));
		click(s, R.id.v_view);
		// The choice lives in the app's shared preferences "h_v_setting", keyed by device id plus
		// "setting_flag". The click on the vertical row stores 1, and 0 is the default when
		// nothing was stored.
		assertEquals(1, app.getSharedPreferences("h_v_setting", 0).getInt(BELL + "setting_flag", 0));
	}
}
