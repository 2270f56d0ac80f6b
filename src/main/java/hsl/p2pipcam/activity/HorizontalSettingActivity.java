/*
 * Lets the user pick one of two display orientations for a single device and stores the choice in
 * the h_v_setting preferences under the device id plus setting_flag. The stored flag (0 by
 * default, 1 for the other option) decides which row shows the check mark when the screen opens,
 * and each tap writes the new value at once.
 */
package hsl.p2pipcam.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import hsl.lugwayhome.R;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;

/*
 * 横竖屏设置类
 */
public class HorizontalSettingActivity extends BaseActivity {
	
	private FrameLayout h_view,v_view;
	private ImageView h_item,v_item;
	private DeviceManager deviceManager;
	private Device device;
	private String did;
	private int setting_flag = 0;
	private SharedPreferences sPre;
	private SharedPreferences.Editor edit;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_horizontal_screen);
		
		did = getIntent().getStringExtra("did");
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		device = deviceManager.getDevice(did);
		
		device.getParams(10054);
		sPre = this.getSharedPreferences("h_v_setting", MODE_MULTI_PROCESS);
		// The key is prefixed with the device id, so each device keeps its own choice.
		setting_flag = sPre.getInt(did+"setting_flag", 0);
		edit = sPre.edit();
		initView();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void initView(){
		initHeaderView();
		setTitleText(getResources().getString(R.string.landscape_lable));
		setBackText(getResources().getString(R.string.back));
		hideFunction();
		
		h_view = (FrameLayout)findViewById(R.id.h_view);//横屏
		v_view = (FrameLayout)findViewById(R.id.v_view);//竖屏
		
		h_item = (ImageView)findViewById(R.id.h_item);
		v_item = (ImageView)findViewById(R.id.v_item);
		
		// 0 puts the check mark on the h_view row, and any other value puts it on the v_view row.
		if(setting_flag == 0){
			h_item.setImageResource(R.drawable.select_ok);
			v_item.setImageBitmap(null);
		}else{
			h_item.setImageBitmap(null);
			v_item.setImageResource(R.drawable.select_ok);
		}
		
		
		h_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				h_item.setImageResource(R.drawable.select_ok);
				v_item.setImageBitmap(null);
				// commit writes synchronously, so the choice persists even if the screen is left
				// right after the tap.
				edit.putInt(did+"setting_flag", 0);
				edit.commit();
			}
		});
		
		v_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				h_item.setImageBitmap(null);
				v_item.setImageResource(R.drawable.select_ok);
				edit.putInt(did+"setting_flag", 1);
				edit.commit();
			}
		});
		
	}
	

}
