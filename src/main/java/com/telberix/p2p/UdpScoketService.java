/*
 * Owns one UDP socket to one server. It sends requests to port 20000 and, on its own pool thread,
 * reads replies from the same socket and dispatches them to a ResponseLisenter. Sending and
 * receiving share the socket, so replies reach the local port the requests left from. init must
 * run before run starts, and stopTask ends the loop.
 */
package com.telberix.p2p;

import hsl.p2pipcam.util.DBLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UdpScoketService implements Runnable{
	
	private static final int PORT = 20000;
	private InetAddress addr;
	/**
	 * One 1024-byte buffer is reused for every reply; a longer datagram is cut off by the receive.
	 */
	private byte[] recvData = new byte[1024];
	private ResponseLisenter responseLisenter;
	private volatile boolean isRunning=true;
	private DatagramPacket recvPacket;
	private DatagramSocket serverSocket;
	private String host;
	
	public UdpScoketService(String host){
		this.host = host;
	}
	
	//初始化，创建套接字
	public void init(ResponseLisenter responseLisenter){
		this.responseLisenter = responseLisenter;
		try {
			addr = InetAddress.getByName(host);
			recvPacket = new DatagramPacket(recvData,1024);
			serverSocket = new DatagramSocket();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}
	
	//设置响应结果监听器
	public void setResponseLisenter(ResponseLisenter responseLisenter) {
		this.responseLisenter = responseLisenter;
	}
	
	//发送数据
	public void sendDataToServer(DataPacket dataPacket){
		try {
			DatagramPacket sendPacket = new DatagramPacket(dataPacket.getData(),
					dataPacket.getData().length, addr, PORT);
			// Recreates the socket when init failed to open one.
			if(serverSocket == null){
				serverSocket = new DatagramSocket();
			}
			serverSocket.send(sendPacket);
		} catch (IOException e) {
			e.printStackTrace();
			// A send error is reported with the packet's request type only, not with the server it
			// was meant for.
			responseLisenter.failResponse(dataPacket.getReq_type());
		}
	}
	
	//接受数据响应
	private void  recvPacket() {
		if (serverSocket != null) {
			try {
				// Blocks until a datagram arrives; the close in stopTask makes this throw, and the
				// catch below lets the loop see isRunning false.
				serverSocket.receive(recvPacket);
				int index = 0;
				byte[] _start = new byte[4];
				System.arraycopy(recvData, index, _start, 0, 4);
				int start = ByteBufferUtils.bytes4ToInt(_start);
				index += 4;

				byte[] _ver = new byte[2];
				System.arraycopy(recvData, index, _ver, 0, 2);
				// Version and session id are read to advance the index but are not used.
				ByteBufferUtils.bytesToShort(_ver);
				index += 2;

				byte[] _len = new byte[2];
				System.arraycopy(recvData, index, _len, 0, 2);
				int len = ByteBufferUtils.bytes2ToInt(_len);
				index += 2;

				byte[] _cmd = new byte[4];
				System.arraycopy(recvData, index, _cmd, 0, 4);
				int cmd = ByteBufferUtils.bytes4ToInt(_cmd);
				index += 4;

				byte[] _sid = new byte[4];
				System.arraycopy(recvData, index, _sid, 0, 4);
				ByteBufferUtils.bytes4ToInt(_sid);
				index += 4;
				// Datagrams without the start code are dropped silently.
				if (start == Protocol.CMD_START_CODE) {
					String data = "";
					if (len > 0) {
						// Example: a 40-byte datagram leaves 24 bytes after the header, so a
						// length field of 30 drops the packet, while 24 yields the whole remainder
						// as text.
						if (len > recvPacket.getLength() - index) {
							return;
						}
						byte[] _data = new byte[len];
						System.arraycopy(recvData, index, _data, 0, len);
						data = new String(_data).trim();
					}
					// Heartbeat, delete and hang-up replies pass the server host instead of the
					// payload, and wake-up replies get the host appended to it; other commands are
					// ignored.
					if (cmd == Protocol.CMD_HEARTBEAT_RESPONSE) {
						responseLisenter.heartResponse(host);
					} else if (cmd == Protocol.CMD_WAKEUP_DEVICE_RESPONSE) {
						responseLisenter.wakeupResponse(data + host);
					} else if (cmd == Protocol.CMD_ADD_PUSH_DEVICE_RESPONSE) {
						responseLisenter.addResponse(data);
					} else if (cmd == Protocol.CMD_DEL_PUSH_DEVICE_RESPONSE) {
						responseLisenter.delResponse(host);
					} else if (cmd == Protocol.CMD_DEVICE_ALARM) {
						responseLisenter.alarmMessage(data);
					} else if (cmd == Protocol.CMD_HANG_UP_ALERT_RESPONSE) {
						responseLisenter.hangupResponse(host);
					} else if (cmd == Protocol.CMD_RELAY_DATA_RESPONSE) {
						responseLisenter.relayResponse(data);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void stopTask(){
		 isRunning = false;
		 if(serverSocket != null){
			 serverSocket.close();
		 }
	}
	
	@Override
	public void run() {
		DBLog.sysout("----------start recv data thread--------------");
		// Runs until stopTask; each pass handles at most one datagram.
		while(isRunning){
			recvPacket();
		}
	}

}
