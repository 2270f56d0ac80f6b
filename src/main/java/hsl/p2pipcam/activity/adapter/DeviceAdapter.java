/*
 * Binds the device list rows. Each row shows the model's name, a status text from statusText, the
 * device's bitmap or else a type icon from typeIcon, and a battery line only for types 8 and 9.
 * The row's setting button opens DeviceSettingActivity with the device id as "did". Rows are
 * recycled, so every view in a row is set on each bind.
 */
package hsl.p2pipcam.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hsl.lugwayhome.R;
import hsl.p2pipcam.activity.DeviceSettingActivity;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.manager.Device;

import java.util.List;

/**
 * 设备列表：名称、状态、截图（没有时显示类型图标）、电池设备的电量，行上的设置按钮进入设备设置
 */
public class DeviceAdapter extends BaseAdapter {

	private Context context;
	private List<Device> list;

	public DeviceAdapter(Context context, List<Device> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its old contents, so every field below, including the battery
		// visibility and the click listener, is reset for the new position.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.device_list_item, parent, false);
		}
		final Device device = list.get(position);
		final DeviceModel model = device.getDeviceModel();
		int type = model.getDeviceType();
		((TextView) convertView.findViewById(R.id.device_name_item)).setText(model.getDevName());
		((TextView) convertView.findViewById(R.id.device_status_item)).setText(statusText(device.getStatus(), type));
		ImageView snap = (ImageView) convertView.findViewById(R.id.device_snap_item);
		// A bitmap, when present, takes precedence over the type icon.
		if (device.getBitmap() != null) {
			snap.setImageBitmap(device.getBitmap());
		} else {
			snap.setImageResource(typeIcon(type));
		}
		TextView bat = (TextView) convertView.findViewById(R.id.device_bat_item);
		if (type == 8 || type == 9) {
			int cap = device.getBatcapacity();
			// A capacity that is not positive shows "--": 75 gives the label plus "75%", and 0
			// gives the label plus "--".
			bat.setText(context.getString(R.string.list_battery_lable) + (cap > 0 ? cap + "%" : "--"));
			bat.setVisibility(View.VISIBLE);
		} else {
			bat.setVisibility(View.GONE);
		}
		// A new listener on each bind captures this row's model, so a recycled row opens the right
		// device.
		convertView.findViewById(R.id.device_setting_item).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, DeviceSettingActivity.class);
				intent.putExtra("did", model.getDevID());
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	/** 状态码转文字：0 连接中，100 在线，9 电池设备休眠，其余离线 */
	private String statusText(int status, int type) {
		int res;
		// Checked in this order: 100, then 0, then 9 for the battery types; for example, status 9
		// on type 1 reads as offline.
		if (status == 100) {
			res = R.string.list_status_online;
		} else if (status == 0) {
			res = R.string.list_status_connecting;
		} else if (status == 9 && (type == 8 || type == 9)) {
			res = R.string.list_status_sleep;
		} else {
			res = R.string.list_status_offline;
		}
		return context.getString(res);
	}

	private int typeIcon(int type) {
		switch (type) {
		case 1:
			return R.drawable.index_icon_wvr;
		case 2:
			return R.drawable.index_icon_switch;
		case 3:
			return R.drawable.index_smart_icon_ipc;
		case 8:
			return R.drawable.index_icon_bat;
		case 9:
			return R.drawable.index_doorbell;
		case 21:
			return R.drawable.index_icon_qj;
		// Any type not listed, including 0, gets index_icon_ipc.
		default:
			return R.drawable.index_icon_ipc;
		}
	}
}
