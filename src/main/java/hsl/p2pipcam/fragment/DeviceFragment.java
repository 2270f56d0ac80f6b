/*
 * Shows the device list in a pull-to-refresh list, keeps each Device's status, preview image,
 * arming, battery and credentials current from DeviceManager callbacks, and opens a play, switch,
 * edit or add screen depending on what is tapped. The status, image, arming, battery and
 * credential callbacks only change the shared copy-on-write listData and queue code 2 on
 * RefreshThread, which sends message 0 to frushHandler so the adapter is redrawn on the main
 * thread. A manual refresh, by button or pull, sets isFresh, runs ReOpenDeviceTask in the
 * background and lets either that task or a 5-second message to handler clear the spinner. Tapping
 * a type 8 or 9 device whose status is neither 100 nor 0 starts a wake-up and reopen cycle in
 * resendBoradcastHandler, which stops after three rounds and hands any device still at status 0 to
 * statusHandler.
 */
package hsl.p2pipcam.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.threadpool.ThreadPoolExecutor;

import hsl.lugwayhome.R;
import hsl.p2pipcam.activity.BatDevicePlayActivity;
import hsl.p2pipcam.activity.Device360PlayActivity;
import hsl.p2pipcam.activity.DeviceAddActivity;
import hsl.p2pipcam.activity.DeviceEditActivity;
import hsl.p2pipcam.activity.DevicePlayActivity;
import hsl.p2pipcam.activity.DoorbellPlayActivity2;
import hsl.p2pipcam.activity.SettingUserActivity;
import hsl.p2pipcam.activity.SwitchActivity;
import hsl.p2pipcam.activity.WvrDevicePlayActivity1;
import hsl.p2pipcam.activity.adapter.DeviceAdapter;
import hsl.p2pipcam.component.PullToRefreshListView;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.DeviceStatusListener;
import hsl.p2pipcam.util.DBLog;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registered as the DeviceManager status listener in onCreate; it also receives clicks on three
 * buttons, list item taps and pull-to-refresh events from the same list.
 */
public class DeviceFragment extends Fragment implements View.OnClickListener, DeviceStatusListener,
		AdapterView.OnItemClickListener, PullToRefreshListView.OnRefreshListener {

	/**
	 * 设备列表
	 */
	private PullToRefreshListView deviceView;

	/**
	 * 摄像头设备列表
	 */
	private List<Device> listData = new CopyOnWriteArrayList<Device>();

	/**
	 * 设备列表适配器
	 */
	private DeviceAdapter deviceAdapter;

	/**
	 * 添加设备按钮
	 */
	private RelativeLayout addCameraBtn;

	/**
	 * 刷新按钮
	 */
	private ImageView refreshBtn;

	/**
	 * 编辑按钮
	 */
	private ImageView editBtn;

	/**
	 * 上下文对象
	 */
	private Context context;

	/**
	 * 刷新进度条
	 */
	private ProgressBar refreshProgress;

	/**
	 * 加载数据视图
	 */
	private LinearLayout loadingItem;

	/**
	 * Serves as the request code for both the edit and add screens, whose RESULT_OK triggers a
	 * redraw, and as queue code 1 in RefreshThread, which does nothing.
	 */
	private static final int OPT_CAMERA = 1;

	/** 开始时间 */
	private long curTime = 0;

	/**
	 * 是否第一次刷新
	 */
	private boolean isFristFresh = false;

	/**
	 * 主要防止pull to refresh 的下拉多次刷新connect与oncreate方法被调用多次
	 */
	private boolean isFresh = false;
	/**
	 * Shared manager obtained with the application context in onCreate; every handler and callback
	 * below assumes onCreate has already set it.
	 */
	private DeviceManager deviceManager;
	/**
	 * 状态处理器，关闭仍在连接中的bat设备并设置为超时状态
	 */
	private Handler statusHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			System.out.println("Bat---------statusHandler closeDevice-----------");
			// The message content is ignored: every type 8 or 9 device still at status 0 is
			// closed, moved to status 9 and redrawn, while any other status is left alone.
			for (Device d : listData) {
				if (d.getDeviceModel().getDeviceType() == 8
						|| d.getDeviceModel().getDeviceType() == 9) {
					if (d.getStatus() == 0) {
						isStopBatConnected = false;
						d.closeDevice(d.getUserid());
						d.setStatus(9);
						deviceAdapter.notifyDataSetChanged();
					}
				}

			}

		}

	};

	/**
	 * 表示是否停止去连接bat设备
	 */
	private boolean isStopBatConnected = false;

	/**
	 * Round counter for resendBoradcastHandler: 0 means the next message starts a fresh cycle with
	 * a 3-second wait, and it goes back to 0 on status 100, 1 or 5 or after three rounds.
	 */
	private int times = 0;
	/**
	 * Set just before the first-round wake-up, and curTImeTest1 just after its 3-second sleep;
	 * receiveDeviceStatus prints the time elapsed since each when status 100 arrives.
	 */
	long curTimeTest = 0;
	long curTImeTest1 = 0;
	/**
	 * 重新发广播处理器，参数msg.obj表示是设备对象
	 * 处理逻辑：唤醒bat设备并重新打开，三次后交给statusHandler关闭仍未连上的设备
	 */
	private Handler resendBoradcastHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Trace: a tap sends a message with times 0, so round one runs and times becomes 1;
			// rounds two and three follow, and the fourth message, seeing 3, ends the cycle and
			// calls statusHandler 3 s later.
			if (times == 3) {
				// 当广播达到三次，停止查找设备
				times = 0;
				statusHandler.sendEmptyMessageDelayed(0, 3000);
			} else {
				// 异步任务去发ures广播
				final Device device = (Device) msg.obj;
				// 获取当前状态
				if (device.getStatus() == 100) {
					times = 0;
				} else {
					// 第一次发广播后等待3秒再打开设备
					if (times == 0) {
						System.out.println("------resendBoradcastHandler times == " + times);
						// Wake-up, sleep and polling run on an AsyncTask thread; the device is
						// always handed back through the handler so the next round runs on the
						// main thread.
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... arg0) {
								curTimeTest = System.currentTimeMillis();
								deviceManager.sendWakeUp(device.getDeviceModel().getDevID(), device
										.getDeviceModel().getDevIP());
								try {
									Thread.sleep(3000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								curTImeTest1 = System.currentTimeMillis();
								System.out.println("--------end curTImeTest1 ===" + curTImeTest1);
								device.reOpenDevice();
								boolean isRun = true;
								long cTime = System.currentTimeMillis();
								// Polls getStatus continuously until 9 s pass or the status
								// becomes 9, 10 or 11; a status of 100 reached here keeps the loop
								// going until the 9 s mark, and the next round then resets times.
								while (isRun) {
									long offTime = System.currentTimeMillis() - cTime;
									// 9000 ms after reopenDevice the device is handed back
									// whatever its status is.
									if (offTime > 9000) {
										System.out.println("--------------offTime >10秒");
										Message msg = resendBoradcastHandler.obtainMessage(0,
												device);
										resendBoradcastHandler.sendMessage(msg);
										break;
									} else {
										if (device.getStatus() == 9 || device.getStatus() == 11 
												|| device.getStatus() == 10) {
											System.out.println("--------------device.getStatus() =="
													+ device.getStatus());
											Message msg = resendBoradcastHandler.obtainMessage(0,
													device);
											resendBoradcastHandler.sendMessage(msg);
											break;
										}
									}

								}
								return null;
							}

						}.execute();

					} else {
						System.out.println("------resendBoradcastHandler times == " + times
								+ " and status ==" + device.getStatus());
						// Statuses 1 and 5 end the cycle and reset the counter, as a connect does.
						if (device.getStatus() == 1
								|| device.getStatus() == 5) {
							times = 0;
							return;
						}
						if (device.getStatus() == 100) {
							times = 0;
							return;
						}
						// Later rounds have no wait loop: they wake the device, reopen it and
						// schedule the next round 8 s later, so worst case is roughly 3 + 9 + 8 +
						// 8 + 3 = 31 s before statusHandler runs, plus wake-up and reopen time.
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... arg0) {
								// Status is checked again on the worker thread because it may have
								// changed since the main-thread check above, and once more before
								// reopening.
								if (device.getStatus() != 100) {
									deviceManager.sendWakeUp(device.getDeviceModel().getDevID(),
											device.getDeviceModel().getDevIP());
									if (device.getStatus() != 100) {
										device.reOpenDevice();
										Message msg = resendBoradcastHandler
												.obtainMessage(0, device);
										resendBoradcastHandler.sendMessageDelayed(msg, 8000);
									} else {
										times = 0;
									}

								} else {
									times = 0;
								}

								return null;
							}

						}.execute();
					}
					// Counted as soon as the task is started, not when it finishes, so round one
					// leaves times at 1 while its wait loop is still running.
					times = times + 1;
				}
			}

		}
	};

	/**
	 * Fallback that ends a manual refresh 5 s after it starts, even if ReOpenDeviceTask is still
	 * running; clearing isFresh here lets the button and pull refresh start again.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			isFresh = false;
			refreshProgress.setVisibility(View.GONE);
			refreshBtn.setVisibility(View.VISIBLE);
			deviceView.onRefreshComplete();
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The hosting activity, kept for building intents, the dialog and the adapter.
		context = getActivity();
		curTime = System.currentTimeMillis();
		deviceManager = DeviceManager.getDeviceManager(context.getApplicationContext());
		deviceManager.setDeviceStatusListener(this);
		// The queue thread starts before any view exists; its only job is to post redraw messages
		// to frushHandler.
		refreshThread = new RefreshThread();
		refreshThread.start();
		// After 1 s, message 2 copies getDeviceList into listData only if loadListData has not
		// already filled it.
		frushHandler.sendEmptyMessageDelayed(2, 1000);
		// After 5 s, message 4 starts a status poll that re-arms itself every 2 s until onDestroy
		// removes all frushHandler messages.
		frushHandler.sendEmptyMessageDelayed(4, 5000);
	}

	/**
	 * 刷新线程
	 */
	private RefreshThread refreshThread;

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.device_screen, container, false);
		initView(view);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This stops the worker and the queued redraws and status poll.
		refreshThread.stopTask();
		frushHandler.removeCallbacksAndMessages(null);
		// Clearing also empties the adapter's list, since the adapter holds this same instance.
		listData.clear();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * The adapter wraps listData itself, so changes made anywhere else show up on the next
	 * notifyDataSetChanged.
	 */
	private void initView(View view) {
		refreshBtn = (ImageView) view.findViewById(R.id.refresh_btn);
		editBtn = (ImageView) view.findViewById(R.id.edit_btn);
		refreshProgress = (ProgressBar) view.findViewById(R.id.refresh_progress);
		addCameraBtn = (RelativeLayout) view.findViewById(R.id.add_devices);
		loadingItem = (LinearLayout) view.findViewById(R.id.load_item);
		deviceView = (PullToRefreshListView) view.findViewById(R.id.list_devices);

		deviceAdapter = new DeviceAdapter(context, listData);
		deviceView.setAdapter(deviceAdapter);
		deviceView.setOnItemClickListener(this);
		deviceView.setonRefreshListener(this);
		addCameraBtn.setOnClickListener(this);
		refreshBtn.setOnClickListener(this);
		editBtn.setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// The item is looked up through the AdapterView, so the position is resolved the way the
		// list itself reports it.
		final Device device = (Device) arg0.getItemAtPosition(arg2);
		// Status 100 opens a screen chosen by device type, passing the device ID as "did"; types
		// 0, 3, 5 and any unlisted type go to DevicePlayActivity.
		if (device.getStatus() == 100) {
			if ((device.getDeviceModel().getDeviceType() == 0)
					|| (device.getDeviceModel().getDeviceType() == 3)) {
				Intent intent = new Intent(context, DevicePlayActivity.class);
				intent.putExtra("did", device.getDeviceModel().getDevID());
				context.startActivity(intent);
			} else if (device.getDeviceModel().getDeviceType() == 9) {
				Intent intent = new Intent(context, DoorbellPlayActivity2.class);
				intent.putExtra("did", device.getDeviceModel().getDevID());
				context.startActivity(intent);
			} else if (device.getDeviceModel().getDeviceType() == 2) {
				Intent intent = new Intent(context, SwitchActivity.class);
				intent.putExtra("did", device.getDeviceModel().getDevID());
				context.startActivity(intent);
			} else if (device.getDeviceModel().getDeviceType() == 1) {
				Intent intent = new Intent(context, WvrDevicePlayActivity1.class);
				intent.putExtra("did", device.getDeviceModel().getDevID());
				context.startActivity(intent);
			} else if (device.getDeviceModel().getDeviceType() == 5) {
				Intent intent = new Intent(context, DevicePlayActivity.class);
				intent.putExtra("did", device.getDeviceModel().getDevID());
				context.startActivity(intent);
			} else if (device.getDeviceModel().getDeviceType() == 8) {
				Intent intent = new Intent(context, BatDevicePlayActivity.class);
				intent.putExtra("did", device.getDeviceModel().getDevID());
				context.startActivity(intent);
			} else if (device.getDeviceModel().getDeviceType() == 21) {
				Intent intent = new Intent(context, Device360PlayActivity.class);
				intent.putExtra("did", device.getDeviceModel().getDevID());
				context.startActivity(intent);
			} else {
				Intent intent = new Intent(context, DevicePlayActivity.class);
				intent.putExtra("did", device.getDeviceModel().getDevID());
				context.startActivity(intent);
			}

		} else if (device.getStatus() != 0) {
			DBLog.writeLoseMesage("status ===" + device.getStatus() + " and device type =="
					+ device.getDeviceModel().getDeviceType());
			if (device.getDeviceModel().getDeviceType() == 9
					|| device.getDeviceModel().getDeviceType() == 8) {
				// Status 0 is set first so the list shows the change and so statusHandler, which
				// only closes status 0 devices, can act on it after three rounds.
				device.setStatus(0);
				deviceAdapter.notifyDataSetChanged();
				Message msg = resendBoradcastHandler.obtainMessage(0, device);
				resendBoradcastHandler.sendMessage(msg);
			} else if (device.getDeviceModel().getDeviceType() == 21) {
				DBLog.writeLoseMesage("-------CAMERA_360 click -----------");
				// Type 21 and every other type reopen the device the same way, on the shared
				// thread pool off the main thread.
				ThreadPoolExecutor.getThreadPool().execute(new Runnable() {

					@Override
					public void run() {
						device.reOpenDevice();
					}
				});
			} else {
				ThreadPoolExecutor.getThreadPool().execute(new Runnable() {
					@Override
					public void run() {
						device.reOpenDevice();
					}
				});
			}

		}
	}

	/**
	 * Calls connect every 500 ms; because elapsed/1000 uses integer division, 5999 ms gives 5 and
	 * keeps looping, so the loop stops only after about 6 s.
	 */
	private void connectStatus(final Device device) {
		ThreadPoolExecutor.getThreadPool().execute(new Runnable() {
			private boolean isStop = true;

			@Override
			public void run() {
				long runTime = System.currentTimeMillis();
				while (isStop) {
					int status = device.connect();
					System.out.println("---------connect status == " + status);
					// connect timeout 5s
					if ((System.currentTimeMillis() - runTime) / 1000 > 5) {
						isStop = false;
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}

			}
		});
	}

	/**
	 * Reloads the device list off the main thread, then restores the refresh button on the main
	 * thread; handler's 5-second message does the same, whichever comes first.
	 */
	private class ReOpenDeviceTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			isFresh = false;
			refreshProgress.setVisibility(View.GONE);
			refreshBtn.setVisibility(View.VISIBLE);
			deviceView.onRefreshComplete();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			deviceManager.refreshDeviceList();
			return null;
		}
	}

	@Override
	public void onClick(View arg0) {
		int id = arg0.getId();
		if (id == R.id.refresh_btn) {
			// The first press is always allowed; after that a press counts only 3 s or more after
			// curTime, which onCreate and every refresh set, so a press 2 s after a refresh is
			// ignored.
			if (!isFristFresh || (System.currentTimeMillis() - curTime) >= 3000) {
				isFristFresh = true;
				// isFresh stays true until handler or ReOpenDeviceTask clears it, so a second
				// refresh cannot start while one is running.
				if (!isFresh) {
					isFresh = true;
					curTime = System.currentTimeMillis();
					refreshProgress.setVisibility(View.VISIBLE);
					refreshBtn.setVisibility(View.GONE);
					handler.sendEmptyMessageDelayed(0, 5000);
					new ReOpenDeviceTask().execute();
				}

			}
		} else if (id == R.id.edit_btn) {
			Intent intent = new Intent(context, DeviceEditActivity.class);
			// Edit and add use the same request code, so either returning RESULT_OK leads to the
			// same redraw.
			startActivityForResult(intent, OPT_CAMERA);
		} else if (id == R.id.add_devices) {
			Intent intent = new Intent(context, DeviceAddActivity.class);
			startActivityForResult(intent, OPT_CAMERA);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {

			if (requestCode == OPT_CAMERA) {
				// Only redraws the current listData; it does not reload from deviceManager here.
				frushHandler.sendEmptyMessage(0);
			}

		}

	}

	@Override
	public void receiveDeviceStatus(long userid, int status, int dType) {
		if (status == 100) {// 打印唤醒到连接成功所用的时间
			long offTime = System.currentTimeMillis() - curTimeTest;
			long offTime1 = System.currentTimeMillis() - curTImeTest1;
			System.out.println("--------end offTime ===" + offTime);
			System.out.println("--------end offTime1 ===" + offTime1);
		}
		if (listData.size() > 0) {
			for (Device device : listData) {
				// dType 1 updates only type 1 or 2 devices and any other dType updates only the
				// rest, so the same userid in both groups is kept apart; every match is updated,
				// not just the first.
				if (dType == 1) {
					if (device.getDeviceModel().getDeviceType() == 1
							|| device.getDeviceModel().getDeviceType() == 2) {
						if (device.getUserid() == userid) {
							device.setStatus(status);
						}
					}
				} else {
					if (device.getDeviceModel().getDeviceType() != 1
							&& device.getDeviceModel().getDeviceType() != 2) {
						if (device.getUserid() == userid) {
							device.setStatus(status);
						}
					}
				}

			}
		}

		// Each callback queues its own redraw, so a burst of callbacks gives one redraw per
		// callback.
		refreshThread.notifyRefresh(2);
	}

	@Override
	public void loadListData(final List<Device> data) {

		// Replaces the contents in place on the UI thread, so the adapter's reference to listData
		// stays valid.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				listData.clear();
				deviceAdapter.notifyDataSetChanged();
				listData.addAll(data);
				deviceAdapter.notifyDataSetChanged();
				loadingItem.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Single consumer that turns queued codes into main-thread messages: code 2 posts redraw
	 * message 0 and code 1 is dropped.
	 */
	private class RefreshThread extends Thread {
		private Vector<Integer> queue;
		private boolean isRunning = true;

		public RefreshThread() {
			queue = new Vector<Integer>();
		}

		@Override
		public void run() {
			Integer optType = null;
			while (isRunning) {
				synchronized (queue) {
					// Waits only when the queue is empty; notifyRefresh and stopTask wake it while
					// holding the same lock.
					if (queue.isEmpty()) {
						try {
							queue.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (!queue.isEmpty()) {
						// One code is taken per pass, so several quick notifyRefresh calls each
						// produce their own redraw message.
						optType = queue.remove(0);
					}
				}
				// Reached after stopTask wakes an empty queue; continue then re-tests isRunning
				// and the thread exits.
				if (optType == null) {
					continue;
				}
				switch (optType.intValue()) {
				case OPT_CAMERA:

					break;
				case 2:
					// 刷新界面
					frushHandler.sendEmptyMessage(0);
					break;
				}

				optType = null;
			}
		}

		/**
		 * 开始刷新
		 */
		public void notifyRefresh(int param) {
			synchronized (queue) {
				queue.add(param);
				queue.notify();
			}
		}

		/**
		 * 停止刷新线程
		 */
		public void stopTask() {
			synchronized (queue) {
				isRunning = false;
				queue.notify();
			}
		}
	}

	private Handler frushHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Any what other than 1, 2 or 4, including 0, skips these branches and only redraws
			// and hides the loading view.
			if (msg.what == 1) {
				// edit refresh btn
				refreshProgress.setVisibility(View.GONE);
				refreshBtn.setVisibility(View.VISIBLE);
			} else if (msg.what == 2) {
				// Fills the list only when it is empty, so a list already set by loadListData is
				// not overwritten.
				if (listData.size() == 0) {
					listData.clear();
					listData.addAll(deviceManager.getDeviceList());
				}

			} else if (msg.what == 4) {
				deviceManager.refreshSmartDeviceStatus();
				frushHandler.sendEmptyMessageDelayed(4, 2000);
				// Returning here skips the redraw; the status poll itself triggers redraws through
				// the listener callbacks.
				return;
			}
			// 刷新界面
			deviceAdapter.notifyDataSetChanged();
			loadingItem.setVisibility(View.GONE);
		}
	};

	@Override
	public void receiveDeviceImage(long userid, Bitmap bitmap, int dType) {
		for (Device device : listData) {
			// Images are kept only for dType other than 1 and for types 0, 9 and 3; every device
			// with a matching userid gets the bitmap.
			if (dType != 1) {
				if (device.getDeviceModel().getDeviceType() == 0
						|| device.getDeviceModel().getDeviceType() == 9
						|| device.getDeviceModel().getDeviceType() == 3) {
					if (device.getUserid() == userid) {
						device.setBitmap(bitmap);
					}
				}
			}
		}
		refreshThread.notifyRefresh(2);
	}

	@Override
	public void onRefresh() {
		// Same start as the refresh button but with no 3-second limit; while a refresh is running,
		// a pull only ends its own animation.
		if (!isFresh) {
			isFresh = true;
			curTime = System.currentTimeMillis();
			isFristFresh = true;
			refreshProgress.setVisibility(View.VISIBLE);
			refreshBtn.setVisibility(View.GONE);
			handler.sendEmptyMessageDelayed(0, 5000);
			new ReOpenDeviceTask().execute();
		} else {
			deviceView.onRefreshComplete();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {

	}

	@Override
	public void onListViewTouch() {

	}

	@Override
	public void receiveDeviceZoneArming(long userid, int zone_arming) {
		for (Device device : listData) {
			// Only the first device with this userid is updated.
			if (device.getUserid() == userid) {
				device.setZoneArming(zone_arming);
				break;
			}
		}
		refreshThread.notifyRefresh(2);
	}

	@Override
	public void batStatusChange(long userid, int batcapacity, int batstatus) {
		for (Device device : listData) {
			// Capacity and status are set together on the first matching device only.
			if (device.getUserid() == userid) {
				device.setBatcapacity(batcapacity);
				device.setBatstatus(batstatus);
				break;
			}
		}
		refreshThread.notifyRefresh(2);
	}

	/** 提示修改用户名和密码对话框 */

	public void showUserDialog(final Device device, String msg) {
		// OK opens SettingUserActivity for this device's ID; the cancel button has a null
		// listener, so it only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msg);

		builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				Intent intent = new Intent(context, SettingUserActivity.class);
				intent.putExtra("did", device.getDeviceModel().getDevID());
				context.startActivity(intent);
			}
		});

		builder.setNegativeButton(R.string.str_cancel, null);
		builder.show();
	}

	@Override
	public void updateDeviceUsernameAndPwd(long userid, String username, String passwd) {
		for (Device device : listData) {
			// Changes the first matching model in place, so later screens read the new username
			// and password from the same Device object.
			if (device.getUserid() == userid) {
				device.getDeviceModel().setUsername(username);
				device.getDeviceModel().setPassword(passwd);
				break;
			}
		}
		refreshThread.notifyRefresh(2);
	}
}
