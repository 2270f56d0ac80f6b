package hsl.p2pipcam.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;

import hsl.lugwayhome.R;
import hsl.p2pipcam.activity.*;

import org.junit.Test;

/** Job 2: the doorbell's screens show what it holds and save a change to it. */
public class DoorbellSettingTest extends SettingTestBase {

	private static boolean marked(Activity a, int id) {
		// a cleared mark is an empty bitmap drawable
		android.graphics.drawable.Drawable d = ((ImageView) a.findViewById(id)).getDrawable();
		return d != null && d.getIntrinsicWidth() > 0;
	}

	@Test
	public void language() throws Exception {
		DoorbellLanguageSettingActivity s = open(menu(BELL, 9), R.id.setting_language,
				DoorbellLanguageSettingActivity.class);
		waitFor("english", () -> marked(s, R.id.en_item));
		click(s, R.id.ch_view);
		assertFalse(marked(s, R.id.en_item));
		save(s, R.string.alias_setting_success);
		assertEquals(1, held(BELL, 10012).getInt("language"));
	}

	@Test
	public void pir() throws Exception {
		SettingDoorBellPIRActivity s = open(menu(BELL, 9), R.id.setting_alerm, SettingDoorBellPIRActivity.class);
		shows(s, R.id.bat_num_val_item, "1");
		assertTrue(checked(s, R.id.onoff_item) && marked(s, R.id.time2_item));
		click(s, R.id.time1_view);
		save(s, R.string.alias_setting_success);
		assertEquals(2, held(BELL, 10057).getInt("pir_alarm_count"));
	}

	@Test
	public void voiceMessage() throws Exception {
		SettingLMessageActivity s = open(menu(BELL, 9), R.id.setting_l_msg, SettingLMessageActivity.class);
		waitFor("message on", () -> checked(s, R.id.onoff_item));
		assertTrue(marked(s, R.id.time2_item) && !marked(s, R.id.time1_item));
		click(s, R.id.onoff_item);
		save(s, R.string.alias_setting_success);
		assertEquals(0, held(BELL, 10057).getInt("messagerecord"));
	}

	@Test
	public void orientation() {
		HorizontalSettingActivity s = open(menu(BELL, 9), R.id.setting_landscape, HorizontalSettingActivity.class);
		assertTrue(marked(s, R.id.h_item) && !marked(s, R.id.v_item));
		click(s, R.id.v_view);
		assertEquals(1, app.getSharedPreferences("h_v_setting", 0).getInt(BELL + "setting_flag", 0));
	}
}
