/*
 * Lists seven fixed device types, each with an icon and a label. It marks the row given by the
 * "select_pos" extra and returns the tapped row's position to the caller, under the key "postion"
 * with RESULT_OK. Row content is chosen by position inside the adapter, so getCount() and the
 * branches in getView() must stay in step.
 */
package hsl.p2pipcam.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hsl.lugwayhome.R;

public class DeviceTypeSelectActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	private ListView list_device_type;
	/**
	 * Index of the row to mark. It defaults to 0 when the extra is absent, so the first row is
	 * marked unless the caller passes another index.
	 */
	private int select_pos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_select_type_screen);
		initHeaderView();
		setTitleText(getResources().getString(R.string.device_select_str));
		setBackText(getResources().getString(R.string.back));
		hideFunction();

		list_device_type = (ListView) findViewById(R.id.list_device_type);
		list_device_type.setAdapter(new MyAdapter());
		list_device_type.setOnItemClickListener(this);

		if (getIntent() != null) {
			select_pos = getIntent().getIntExtra("select_pos", 0);
		}
	}

	public void onBackClick(View v) {
		finish();
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Must match the position branches in getView(), which cover rows 0 to 6.
			return 7;
		}

		@Override
		public Object getItem(int position) {
			// No item objects are used; each row's content depends only on its position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// Rows are inflated only when no recycled view is supplied. A reused view keeps the
			// icon, label and mark from its previous row until they are set below.
			if (convertView == null)
				convertView = LayoutInflater.from(DeviceTypeSelectActivity.this).inflate(
						R.layout.device_type_item, null);
			ImageView type_icon = (ImageView) convertView.findViewById(R.id.type_icon);
			TextView type_name = (TextView) convertView
					.findViewById(R.id.type_name);
			// Visibility is set in both branches because a recycled view may still show the mark
			// from another row.
			if (select_pos == pos) {
				convertView.findViewById(R.id.image).setVisibility(
						View.VISIBLE);
			} else {
				convertView.findViewById(R.id.image).setVisibility(
						View.GONE);
			}
			if (pos == 0) {
				type_icon.setImageResource(R.drawable.index_icon_ipc);
				type_name.setText(R.string.type_camera_str);
			} else if (pos == 1) {
				type_icon.setImageResource(R.drawable.index_icon_wvr);
				type_name.setText(R.string.type_wvr_str);
			} else if (pos == 2) {
				type_icon.setImageResource(R.drawable.index_icon_switch);
				type_name.setText(R.string.type_switch_str);
			} else if (pos == 3) {
				type_icon.setImageResource(R.drawable.index_smart_icon_ipc);
				type_name.setText(R.string.type_smart_camera_str);
			} else if (pos == 4) {
				type_icon.setImageResource(R.drawable.index_doorbell);
				type_name.setText(R.string.type_doorbell_str);
			}else if(pos == 5){
				type_icon.setImageResource(R.drawable.index_icon_bat);
				type_name.setText(R.string.type_bat_cam_str);
			}else if(pos == 6){
				type_icon.setImageResource(R.drawable.index_icon_qj);
				type_name.setText(R.string.type_qj_cam_str);
			}
			return convertView;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		// The caller must read this exact key. The value is the 0-based row index, e.g. 4 for the
		// doorbell row.
		intent.putExtra("postion", position);
		setResult(Activity.RESULT_OK, intent);

		finish();
	}
}
