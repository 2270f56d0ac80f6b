/*
 * Base class for the app's screens. It wires a shared header bar (back, title and function
 * buttons) to overridable back() and function() hooks, and adds helpers for a reusable progress
 * dialog, toasts, string lookup and a short vibration. Subclasses must call setContentView before
 * initHeaderView, and must call initHeaderView before the header setters.
 */
package hsl.p2pipcam.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import hsl.lugwayhome.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有界面的基类：标题栏、进度框、提示、震动
 */
public class BaseActivity extends Activity {

	/** Wi-Fi 添加流程中打开的界面，找到设备后统一关闭 */
	public static List<Activity> voiceConnetActivits = new ArrayList<Activity>();

	protected TextView backItem;
	protected TextView titleItem;
	protected TextView functionItem;
	private ProgressDialog progressDialog;

	/**
	 * The layout must contain back_item, title_item and fun_item. Until this runs, the header
	 * fields are null and setTitleText, setBackText and hideFunction throw NullPointerException.
	 */
	protected void initHeaderView() {
		backItem = (TextView) findViewById(R.id.back_item);
		titleItem = (TextView) findViewById(R.id.title_item);
		functionItem = (TextView) findViewById(R.id.fun_item);
		backItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		functionItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				function();
			}
		});
	}

	protected void setTitleText(String text) {
		titleItem.setText(text);
	}

	protected void setBackText(String text) {
		backItem.setText(text);
	}

	protected void hideFunction() {
		functionItem.setVisibility(View.GONE);
	}

	/** 标题栏右侧按钮（保存） */
	protected void function() {
	}

	protected void back() {
		finish();
	}

	/**
	 * The dialog is created once per activity and reused; each call only swaps its message, so
	 * repeated calls do not stack dialogs.
	 */
	protected void showProgressDialog(String msg) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(true);
		}
		progressDialog.setMessage(msg);
		progressDialog.show();
	}

	protected void hideProgressDialog() {
		// Skips dismissing while the activity is finishing, and does nothing if the dialog was
		// never shown.
		if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
			progressDialog.dismiss();
		}
	}

	protected void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/** 设置界面的保存结果：1 成功则提示并关闭，否则提示失败 */
	protected void showSetResult(int nResult) {
		hideProgressDialog();
		// Only a result of exactly 1 counts as success and closes the screen; any other value
		// leaves the screen open for another try.
		if (nResult == 1) {
			showToast(getStringText(R.string.alias_setting_success));
			finish();
		} else {
			showToast(getStringText(R.string.alias_setting_failes));
		}
	}

	protected String getStringText(int resId) {
		return getResources().getString(resId);
	}

	/** 点击震动反馈 */
	protected void virbate() {
		// Vibrates for 50 ms.
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(50);
	}
}
