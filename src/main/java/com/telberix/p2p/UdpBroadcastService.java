/*
 * Sends a wake-up request for one device straight to a given address on port 9100, without going
 * through the P2P server list.
 */
package com.telberix.p2p;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class UdpBroadcastService  {
	
	private static final int PORT = 9100;
	
	
	
	//发送UDP通知
	public void sendBraodcast(String ip,String did){
		
		System.out.println("---UdpBroadcastService -->send Braodcast ip =="+ip + " did=="+did);
		
		// Each call has its own address and socket: calls overlap while one is still sending.
		InetAddress addr = null;
		DatagramSocket serverSocket = null;

		try {
			addr = InetAddress.getByName(ip);
			serverSocket = new DatagramSocket();
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
		
		// The body carries only device_id, without the terminal number that the server requests
		// include.
		JSONObject obj = new JSONObject();
		try {
			obj.put("device_id", did.trim());
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		byte[] data = Protocol.sendWakeUp(obj.toString());
		
		try {
			 DatagramPacket sendPacket = new DatagramPacket(data,
			 data.length, addr, PORT);
			 // Twenty sends with a 300 ms pause after each even index; the ten pauses make the
			 // burst take about three seconds on the calling thread.
			 for(int i=0;i<20;i++){
				    serverSocket.send(sendPacket);
				    if (i%2==0) {
				    	try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
		} catch (IOException e) {
			e.printStackTrace();
		}
		serverSocket.close();
		
		
	}

}
