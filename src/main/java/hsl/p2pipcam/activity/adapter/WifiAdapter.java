/*
 * Adapts scanned Wi-Fi networks to rows of SSID and security text. The security code picks an
 * entry from the SECURITY table, and a code outside it is shown as the no-security string.
 */
package hsl.p2pipcam.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hsl.lugwayhome.R;
import hsl.p2pipcam.bean.WifiModel;

import java.util.List;

/**
 * 设备扫描到的 Wi-Fi：名称、加密方式
 */
public class WifiAdapter extends BaseAdapter {

	/** 扫描结果的 security 1-5 */
	private static final String[] SECURITY = { "WEP", "WPA-PSK AES", "WPA-PSK TKIP", "WPA2-PSK AES", "WPA2-PSK TKIP" };

	private Context context;
	private List<WifiModel> list;

	public WifiAdapter(Context context, List<WifiModel> list) {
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
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.wifi_list_item, parent, false);
		}
		WifiModel model = list.get(position);
		// Codes 1 to 5 map to SECURITY[code - 1], so 4 gives "WPA2-PSK AES"; 0, negative codes and
		// codes above 5 show wifi_no_safe.
		int security = model.getSecurity();
		((TextView) convertView.findViewById(R.id.wifi_ssid_item)).setText(model.getSsid());
		((TextView) convertView.findViewById(R.id.wifi_security_item)).setText(security > 0
				&& security <= SECURITY.length ? SECURITY[security - 1] : context.getString(R.string.wifi_no_safe));
		return convertView;
	}
}
