/*
 * Entry screen that hosts DeviceFragment and opens settings, the feature introduction and
 * feedback. onCreate clears the exit flag in the AlarmBellSet preferences and registers one static
 * AppState per Application. AppState counts started activities and tells BridgeService whether the
 * app is in front or behind. On the very first start, FunctionIntroduceActivity is shown instead
 * and this activity finishes. Back either moves the task behind or sets the exit flag and stops
 * the service, depending on background_push.
 */
package hsl.p2pipcam.fragment;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import hsl.lugwayhome.R;
import hsl.p2pipcam.activity.DoorbellNotifytionActivity1;
import hsl.p2pipcam.activity.FunctionIntroduceActivity;
import hsl.p2pipcam.activity.MailFeedbackActivity;
import hsl.p2pipcam.activity.SystemSetActivity;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.service.BridgeService;

/**
 * 主界面：设备列表，以及系统设置、功能介绍、意见反馈入口；启动后台服务
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {

	private SharedPreferences share;
	// 前后台状态，每个 Application 注册一次
	private static AppState appState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// MODE_MULTI_PROCESS lets other processes that read AlarmBellSet see these flags.
		share = getSharedPreferences("AlarmBellSet", Context.MODE_MULTI_PROCESS);
		// 启动程序，清除退出标记，重新接收报警
		share.edit().putBoolean("exit", false).commit();
		// Registers only when no AppState exists or it belongs to another Application object, so a
		// recreated activity does not add a second set of callbacks that would double the count.
		if (appState == null || appState.app != getApplication()) {
			appState = new AppState(getApplication());
			getApplication().registerActivityLifecycleCallbacks(appState);
		}
		// 第一次启动先显示功能介绍，看完后由它启动主界面
		if (share.getBoolean("first_start", true)) {
			share.edit().putBoolean("first_start", false).commit();
			Intent intent = new Intent(this, FunctionIntroduceActivity.class);
			// from is 1 on this first-start path and 0 from the menu button.
			intent.putExtra("from", 1);
			startActivity(intent);
			finish();
			return;
		}
		setContentView(R.layout.main_screen);
		// On recreation the fragment manager restores DeviceFragment itself, so adding it again
		// would create a duplicate.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.main_container, new DeviceFragment()).commit();
		}
		findViewById(R.id.main_system_set).setOnClickListener(this);
		findViewById(R.id.main_introduce).setOnClickListener(this);
		findViewById(R.id.main_feedback).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.main_system_set) {
			startActivity(new Intent(this, SystemSetActivity.class));
		} else if (id == R.id.main_introduce) {
			Intent intent = new Intent(this, FunctionIntroduceActivity.class);
			intent.putExtra("from", 0);
			startActivity(intent);
		} else if (id == R.id.main_feedback) {
			startActivity(new Intent(this, MailFeedbackActivity.class));
		}
	}

	@Override
	public void onBackPressed() {
		if (share.getBoolean("background_push", true)) {
			// 后台推送打开：转入后台继续接收报警
			moveTaskToBack(true);
		} else {
			// 退出程序：不再接收报警，停止后台服务
			share.edit().putBoolean("exit", true).commit();
			stopService(new Intent(this, BridgeService.class));
			finish();
		}
	}

	/**
	 * 有界面显示时在前台，所有界面都停止后进入后台；切换时通知后台服务（tag 0 前台通知，1 进入后台）
	 */
	private static class AppState implements Application.ActivityLifecycleCallbacks {
		/**
		 * Compared in onCreate to decide whether these callbacks belong to the current
		 * Application.
		 */
		private Application app;
		private int started = 0;

		AppState(Application app) {
			this.app = app;
		}

		private void setBackground(boolean background) {
			// The static flags change at once, while the service intent is delivered
			// asynchronously.
			BridgeService.isBackground = background;
			DeviceManager.isBackgroundRunning = background;
			SharedPreferences share = app.getSharedPreferences("AlarmBellSet",
					Context.MODE_MULTI_PROCESS);
			// Once exit is set, no intent is sent, so leaving the app does not start the service
			// again.
			if (!share.getBoolean("exit", false)) {
				Intent intent = new Intent(app, BridgeService.class);
				intent.putExtra("tag", background ? 1 : 0);
				app.startService(intent);
			}
		}

		@Override
		public void onActivityStarted(Activity activity) {
			// 后台来电的门铃界面不算回到前台（挂断后它转回后台），之后打开的界面才算
			if ((started++ == 0 || BridgeService.isBackground)
					&& !(activity instanceof DoorbellNotifytionActivity1)) {
				// started++ tests the old value, so only the first started activity, or any start
				// while marked background, reports foreground; the doorbell activity still
				// increments the count.
				setBackground(false);
			}
		}

		@Override
		public void onActivityStopped(Activity activity) {
			// Counts activities between onStart and onStop. Opening B over A starts B (count 2)
			// before A stops (count 1), so switching screens never reaches 0.
			if (--started == 0) {
				setBackground(true);
			}
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}
}
