/*
 * Edits the alarm settings kept in the "AlarmBellSet" shared preferences: on/off switches for
 * bell, vibration, dialog and background push, plus the bell play time. onCreate loads the stored
 * values once. Each switch writes its new state as soon as it is clicked, and the play time is
 * written on every edit that parses as an integer.
 */
package hsl.p2pipcam.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import hsl.lugwayhome.R;

public class SystemSetActivity extends BaseActivity implements View.OnClickListener{
	private CheckBox setSoundItem;
	private CheckBox setVibrationItem;
	private CheckBox setDilogItem;
	private CheckBox set_push_sound;
	private EditText setPlayTime;
	private SharedPreferences share;
	private SharedPreferences.Editor editor;
	/**
	 * 30 is the fallback used when no value has been stored yet; onCreate overwrites it with the
	 * stored one.
	 */
	private int alarm_bell_len = 30;//报警铃声播放时长
	private View view;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_setting_screen);
		// MODE_MULTI_PROCESS asks the platform to reload this file when another process has
		// changed it.
		share = getSharedPreferences("AlarmBellSet", Context.MODE_MULTI_PROCESS);
		// This one editor serves every write below, and each change is committed immediately.
		editor = share.edit();
		alarm_bell_len = share.getInt("alarm_bell_len", 30); 
		initView();
	}
	//初始化
	private void initView(){
		initHeaderView();
		setTitleText(getResources().getString(R.string.system_set_str));
		hideFunction();
		setBackText(getResources().getString(R.string.back));
		
		view = findViewById(R.id.system_set_layout);
		set_push_sound = (CheckBox)findViewById(R.id.set_push_sound);
		setSoundItem = (CheckBox)findViewById(R.id.set_onoff_sound);
		setVibrationItem = (CheckBox)findViewById(R.id.set_onoff_vibration);
		setDilogItem = (CheckBox)findViewById(R.id.set_onoff_dialog);
		setPlayTime = (EditText)findViewById(R.id.set_play_time_et);
		setPlayTime.setText(""+alarm_bell_len);
			
		// Each switch defaults to on when nothing has been stored for it.
		boolean sound_on_off = share.getBoolean("alarm_bell_on_off", true);
		boolean vibration_on_off = share.getBoolean("alarm_vibration_on_off", true);
		boolean dialog_on_off = share.getBoolean("alarm_dialog_on_off", true);
		boolean background_push = share.getBoolean("background_push", true);
		setSoundItem.setChecked(sound_on_off);
		setVibrationItem.setChecked(vibration_on_off);
		setDilogItem.setChecked(dialog_on_off);
		set_push_sound.setChecked(background_push);
		
		view.setOnClickListener(this);
		set_push_sound.setOnClickListener(this);
		setSoundItem.setOnClickListener(this);
		setVibrationItem.setOnClickListener(this);
		setDilogItem.setOnClickListener(this);
		setPlayTime.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				// An empty field saves nothing, so the last stored length stays. Typing 45 stores
				// 4 and then 45. Text such as "4a" fails to parse and also leaves the last value,
				// while -5 parses and is stored as is.
				if(setPlayTime.getText().length()>0){
					String str = setPlayTime.getText().toString().trim();
					try {
						int num = Integer.parseInt(str);
						editor.putInt("alarm_bell_len", num);
						editor.commit();
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
			
		});
		
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// A click anywhere on the settings layout opens BellSettingActivity.
		if (id == R.id.system_set_layout){
			Intent intent = new Intent(this,BellSettingActivity.class);
			startActivity(intent);
		}else if (id == R.id.set_onoff_sound){
			// The checkbox has already toggled when onClick runs, so its new checked state is what
			// gets stored.
			if(setSoundItem.isChecked()){
				editor.putBoolean("alarm_bell_on_off", true);
			}else{
				editor.putBoolean("alarm_bell_on_off", false);
			}
			editor.commit();
		}else if (id == R.id.set_onoff_vibration){
			if(setVibrationItem.isChecked()){
				editor.putBoolean("alarm_vibration_on_off", true);
			}else{
				editor.putBoolean("alarm_vibration_on_off", false);
			}
			editor.commit();
		}else if (id == R.id.set_onoff_dialog){
			if(setDilogItem.isChecked()){
				editor.putBoolean("alarm_dialog_on_off", true);
			}else{
				editor.putBoolean("alarm_dialog_on_off", false);
			}
			editor.commit();
		}else if (id == R.id.set_push_sound) {
			if(set_push_sound.isChecked()){
				editor.putBoolean("background_push", true);
			}else{
				editor.putBoolean("background_push", false);
			}
			editor.commit();
		}
	}
}
