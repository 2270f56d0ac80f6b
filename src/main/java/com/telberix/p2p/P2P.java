/*
 * Keeps one UDP channel per configured server and sends every request to all of them at once. The
 * constructor starts a receive loop for each server on a shared thread pool and schedules a
 * heartbeat, which then keeps rescheduling itself through a Handler. Each public send method
 * builds a JSON body with this phone's terminal number, encodes it with Protocol, wraps it in a
 * DataPacket and passes it to sendData, which sends on a pool thread. Server replies come back
 * through responseLisenter. Only alarm messages go on to the caller's recvListener, so
 * setRecvListener must be called to receive them.
 */
package com.telberix.p2p;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.threadpool.ThreadPoolExecutor;

import hsl.p2pipcam.service.UDPSocketService;
import hsl.p2pipcam.util.DBLog;
import hsl.p2pipcam.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class P2P {

	/**
	 * Request-type tags carried in DataPacket; they are not the wire command codes, which Protocol
	 * sets.
	 */
	public static final int REQ_HEART = 1;		//心跳
	public static final int REQ_WAKEUP = 2;		//唤醒
	public static final int REQ_ADD = 3;		//注册
	public static final int REQ_DEL = 4;		//注销
	public static final int REQ_RELAY = 5;		//中继 

	private ThreadPoolExecutor poolExecutor;
	private Context context;						
	
	/**
	 * Shared instance returned by getP2pInstance; the constructor is also public, and every new
	 * object opens its own sockets and heartbeat.
	 */
	public static P2P p2pInstance = null;
	private boolean isSendHeart = true;
	private String phone_id = "";				
	/**
	 * Built once in the constructor and reused by every heartbeat, so every heartbeat carries the
	 * same body.
	 */
	private JSONObject heartObj = new JSONObject();
	
	private UDPSocketService.RecvListener recvListener;				//相应监听器

	private List<UdpScoketService> scoketServices = new ArrayList<UdpScoketService>();
	/**
	 * Comma-separated server list, read per instance from the p2p.hosts system property when it is
	 * set; each entry becomes one UdpScoketService.
	 */
	private String[] hosts = System.getProperty("p2p.hosts", "203.0.113.1,203.0.113.2,203.0.113.3").split(",");  //服务器ip地址列表，p2p.hosts 可覆盖

	public static P2P getP2pInstance(Context context) {
		if (p2pInstance == null) {
			p2pInstance = new P2P(context);
		}
		return p2pInstance;
	}
	
	public P2P(Context context) {
		this.context = context;
		poolExecutor = ThreadPoolExecutor.getThreadPool(9);
		phone_id = this.getPhoneId(context);
		try {
			heartObj.put("terminalNo", phone_id);
			heartObj.put("phone_type", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		isSendHeart = true;
		
		// init must run before execute so that the socket and listener exist when the receive loop
		// starts.
		for(String host :hosts){
			UdpScoketService scoketService = new UdpScoketService(host);
			scoketService.init(responseLisenter);
			poolExecutor.execute(scoketService);
			scoketServices.add(scoketService);
		}
		
		// The first heartbeat fires one second after construction; sendHeartCmd then schedules
		// each following one.
		sendHeartHandler.sendEmptyMessageDelayed(0, 1000);
	}
	public void setRecvListener(UDPSocketService.RecvListener recvListener) {
		this.recvListener = recvListener;
	}

	/**
	 * Created on the constructing thread and bound to that thread's Looper; each message sends one
	 * heartbeat only while isSendHeart is true, which breaks the chain after onDestory.
	 */
	private Handler sendHeartHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(isSendHeart){
				sendHeartCmd();
			}
		};
	};
	
	//销毁
	public void onDestory() {
		// Clearing the flag and removing queued messages together stop the heartbeat chain;
		// closing each socket ends its receive loop.
		isSendHeart = false;
		sendHeartHandler.removeMessages(0);
		for (UdpScoketService scoketService : scoketServices) {
			scoketService.stopTask();
		}
	}

	//发送数据
	private void sendData(final DataPacket dataPacket) {
		poolExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// When the network is down the packet is dropped without calling failResponse;
				// otherwise the same packet goes to each server in turn.
				if (NetworkUtils.isConnected(context)) {
					for (UdpScoketService scoketService : scoketServices) {
						scoketService.sendDataToServer(dataPacket);
					}
				}
			}
		});
	}

	//发送心跳包
	public void sendHeartCmd() {
		byte[] data = Protocol.sendHeart(heartObj.toString());
		DataPacket dataPacket = new DataPacket(REQ_HEART, data);
		sendData(dataPacket);
		// Schedules the next heartbeat 10*3000 = 30000 ms from now, so heartbeats repeat every 30
		// seconds.
		sendHeartHandler.sendEmptyMessageDelayed(0, 10*3000);
	}

	//发送中继数据
	public void sendRelayData(JSONArray didArr, String data) {

		// didArr lists the target device ids and data travels as a string; a JSON error returns
		// without sending anything.
		JSONObject obj = new JSONObject();
		try {
			obj.put("terminalNo", phone_id);
			obj.put("dst", didArr);
			obj.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		byte[] rdata = Protocol.sendRelayData(obj.toString());
		DataPacket dataPacket = new DataPacket(REQ_RELAY, rdata);
		sendData(dataPacket);
	}

	//发送唤醒中继数据
	public void sendWakeUp_new(String did) {
		// Sends two relay packets 200 ms apart, each with the device id as both the only target
		// and the payload; the calling thread blocks for about 400 ms.
		for (int i = 0; i < 2; i++) {
			try {
				JSONArray didArr = new JSONArray();
				didArr.put(did);

				sendRelayData(didArr, did);

				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	//发送唤醒消息
	public void sendWakeUp(String did) {
		JSONObject obj = new JSONObject();
		JSONObject dataObj = new JSONObject();
		try {
			obj.put("terminalNo", phone_id);
			obj.put("device_id", did.trim());
			
			dataObj.put("device_id", did.trim());
			obj.put("data", dataObj);
			
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		byte[] data = Protocol.sendWakeUp(obj.toString());
		DataPacket dataPacket = new DataPacket(REQ_WAKEUP, data);
		// Queues the same packet six times with 200 ms pauses, so the caller blocks for about 1.2
		// s; an interrupt only cuts that pause short and the loop goes on.
		for (int i = 0; i < 6; i++) {
			try {
				sendData(dataPacket);
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		DBLog.sysout("|--------> sendWakeUp --------obj==" + obj +"-----|");
	}

	//发送注册消息
	public void sendAddDevice(String did) {
		
		JSONObject obj = new JSONObject();
		try {
			obj.put("terminalNo", phone_id);
			obj.put("device_id", did.trim());
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		byte[] data = Protocol.addPushDevice(obj.toString());
		DataPacket dataPacket = new DataPacket(REQ_ADD, data);
		
		sendData(dataPacket);
		DBLog.sysout("|--------> sendAddDevice --------obj==" + obj +"-----|");
	}
	
	//发送通话挂断消息
	public void sendHandUpDevice(String did) {
		
		JSONObject obj = new JSONObject();
		try {
			obj.put("terminalNo", phone_id);
			obj.put("device_id", did.trim());
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		byte[] data = Protocol.hangUpDevice(obj.toString());
		DataPacket dataPacket = new DataPacket(REQ_ADD, data);
		
		sendData(dataPacket);
		DBLog.sysout("|--------> sendHandUpDevice --------obj==" + obj +"-----|");
	}

	//发送注销消息
	public void sendDelDevice(String did) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("terminalNo", phone_id);
			obj.put("device_id", did.trim());
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		byte[] data = Protocol.delPushDevice(obj.toString());
		DataPacket dataPacket = new DataPacket(REQ_DEL, data);
		sendData(dataPacket);
		DBLog.sysout("|--------> sendDelDevice --------obj==" + obj +"-----|");
	}

	//响应接口
	private ResponseLisenter responseLisenter = new ResponseLisenter() {

		@Override
		public void wakeupResponse(String data) {
			DBLog.sysout("|--------> wakeupResponse Suc ----------data==" + data + "---|");
		}

		@Override
		public void heartResponse(String obj) {

		}

		@Override
		public void relayResponse(String data) {
			DBLog.sysout("|--------> relayResponse Suc ------" + data + "------|");
		}

		@Override
		public void failResponse(int req_type) {
			// Failures are only logged; nothing is retried and the caller is not told.
			if (req_type == REQ_HEART) {
				System.out.println("------> Heart fail---------");
				DBLog.sysout("|--------> Heart fail ------------|");
			} else if (req_type == REQ_WAKEUP) {
				System.out.println("----------->WakeUP fail--------------");
				DBLog.sysout("|--------> Heart fail ------------|");
			} else if (req_type == REQ_ADD) {
				System.out.println("----------->add fail--------------");
				DBLog.sysout("|--------> add fail ------------|");
			} else if (req_type == REQ_DEL) {
				System.out.println("----------->del fail--------------");
			}
		}

		@Override
		public void alarmMessage(String data) {
			// Alarms are the only replies passed outward; with no listener set they are dropped,
			// and the second argument is always null.
			if (recvListener != null) {
				System.out.println("----------->alarmMessage data="+data); 
				DBLog.sysout("----------->alarmMessage data="+data);
				recvListener.recvData(data, null);
			}
		}

		
		@Override
		public void addResponse(String obj) {
			DBLog.sysout("|--------> addResponse Suc ------" + obj + "------|");
		}

		@Override
		public void delResponse(String obj) {
			DBLog.sysout("|--------> delResponse Suc ----" + obj + "--------|");
		}

		@Override
		public void hangupResponse(String data) {
			System.out.println("----------->hangupResponse Suc-------" + data + "-------");
			DBLog.sysout("|--------> hangupResponse Suc ------" + data + "------|");
		}
	};

	public String getPhoneId(Context context) {
		System.out.println();
		// The telephony device id becomes the terminal number sent with every request.
		TelephonyManager TelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return TelephonyMgr.getDeviceId();
	}

}
