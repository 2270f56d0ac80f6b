/*
 * Shows the setup hint for the chosen device type, choosing a Chinese or English picture by the
 * default locale. On Next it opens WifiConnectionActivity with the same type. The screen joins
 * voiceConnetActivits so WifiBindActivity can close it after a device is picked.
 */
package hsl.p2pipcam.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import hsl.lugwayhome.R;

import java.util.Locale;

public class WifiToastActivity extends BaseActivity {

	private TextView toast_item;
	private int type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_toast_screen);
		// 0 when the extra is absent; the value is passed on unchanged to the next screen.
		type = getIntent().getIntExtra("type", 0);
		voiceConnetActivits.add(this);
		initHeaderView();
		hideFunction();
		setTitleText(getResources().getString(R.string.wifi_add));
		setBackText(getResources().getString(R.string.back));
		ImageView type_item = (ImageView) findViewById(R.id.type_item);
		toast_item = (TextView) findViewById(R.id.toast_item);
		// Only the language code zh selects the _cn images, and any other language gets _en. Types
		// 2 and 3 also replace the hint text, types 0 and 1 keep the layout's text, and other
		// values change nothing.
		if (!Locale.getDefault().getLanguage().equals("zh")
				&& !Locale.getDefault().getLanguage().equals("zh_CN")) {
			if (type == 0) {
				type_item.setImageResource(R.drawable.type_doorbell_bg_en);
			} else if (type == 1) {
				type_item.setImageResource(R.drawable.type_batcamera_bg_en);
			} else if (type == 2) {
				type_item.setImageResource(R.drawable.type_ipc_bg_en);
				toast_item.setText(getStringText(R.string.con_wifi_toast_lable));
			} else if (type == 3) {
				type_item.setImageResource(R.drawable.type_qj_bg_en);
				toast_item.setText(getStringText(R.string.con_wifi_toast_lable));
			}
		} else {
			if (type == 0) {
				type_item.setImageResource(R.drawable.type_doorbell_bg_cn);
			} else if (type == 1) {
				type_item.setImageResource(R.drawable.type_batcamera_bg_cn);
			} else if (type == 2) {
				type_item.setImageResource(R.drawable.type_ipc_bg_cn);
				toast_item.setText(getStringText(R.string.con_wifi_toast_lable));
			} else if (type == 3) {
				type_item.setImageResource(R.drawable.type_qj_bg_cn);
				toast_item.setText(getStringText(R.string.con_wifi_toast_lable));
			}
		}
		Button next_btn = (Button) findViewById(R.id.next_btn);
		next_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WifiToastActivity.this,
						WifiConnectionActivity.class);
				intent.putExtra("type", type);
				startActivity(intent);
			}
		});
	}

}
