/*
 * Callbacks that UdpScoketService fires on its receive thread, one for each reply command, plus
 * failResponse for a send that threw.
 */
package com.telberix.p2p;

public interface ResponseLisenter {
	
	public void heartResponse(String host); 			// 心跳返回
	public void wakeupResponse(String data);			// 唤醒返回

	public void addResponse(String data);				// 注册返回
	public void relayResponse(String data);				// 中继返回
	public void delResponse(String data);				// 注销返回
	
	public void failResponse(int req_type);				// 请求失败
	
	public void alarmMessage(String data);				// 报警信息
	public void hangupResponse(String data);			// 挂断返回

}
