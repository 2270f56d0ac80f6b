/*
 * Adapts a list of DeviceModel to rows showing name, device id and IP. The list is held by
 * reference, so changes to it appear after the caller notifies the adapter. Item ids are the
 * positions.
 */
package hsl.p2pipcam.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hsl.lugwayhome.R;
import hsl.p2pipcam.bean.DeviceModel;

import java.util.List;

/**
 * 局域网搜索到的设备：名称、ID、IP
 */
public class SearchCameraAdapter extends BaseAdapter {

	private Context context;
	private List<DeviceModel> list;

	public SearchCameraAdapter(Context context, List<DeviceModel> list) {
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
		// Rows are recycled, and all three texts are overwritten on every bind, so no old values
		// remain.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.search_camera_item, parent, false);
		}
		DeviceModel model = list.get(position);
		((TextView) convertView.findViewById(R.id.search_name_item)).setText(model.getDevName());
		((TextView) convertView.findViewById(R.id.search_did_item)).setText(model.getDevID());
		((TextView) convertView.findViewById(R.id.search_ip_item)).setText(model.getDevIP());
		return convertView;
	}
}
