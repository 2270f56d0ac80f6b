/*
 * Receives short text datagrams on UDP port 50101 and passes each one, with the sender's address,
 * to a RecvListener. startRevcDataThread submits this object to the shared pool. There, run loops
 * on blocking receives with a 500 ms pause between them until ondestroy clears isRunning and
 * closes the socket.
 */
package hsl.p2pipcam.service;

import android.content.Context;

import com.threadpool.ThreadPoolExecutor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class UDPSocketService implements Runnable {

	private DatagramSocket mServerSocket;
	private ThreadPoolExecutor poolExecutor;
	private DatagramPacket mReceivePacket;
	private volatile boolean isRunning = true;
	private RecvListener listener;
	/**
	 * Datagrams longer than 128 bytes are cut to this size; the one buffer is reused, and each
	 * packet is copied into a String before the next receive.
	 */
	private byte[] buffer = new byte[128];

	public UDPSocketService(RecvListener listener, Context context) {
		this.listener = listener;
		mReceivePacket = new DatagramPacket(buffer, buffer.length);
		try {
			// If binding fails, the socket stays null; recvPacket then does nothing while run
			// keeps looping.
			mServerSocket = new DatagramSocket(50101);
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	public void startRevcDataThread() {
		poolExecutor = ThreadPoolExecutor.getThreadPool();
		poolExecutor.execute(this);
	}

	public void ondestroy() {
		isRunning = false;
		// Closing makes a pending receive throw, which recvPacket catches; run then sees isRunning
		// false and exits. recvPacket works on a local copy because this field is nulled from
		// another thread.
		try {
			mServerSocket.close();
			mServerSocket = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void recvPacket() {
		try {
			DatagramSocket socket = mServerSocket;
			if (socket != null) {
				socket.receive(mReceivePacket);
				InetAddress addr = mReceivePacket.getAddress();
				String address = "";
				if (addr != null) {
					address = addr.getHostAddress();
				}
				String data = new String(buffer, 0, mReceivePacket.getLength()).trim();
				if (listener != null) {
					listener.recvData(data,address);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	
	public static interface RecvListener {
		public void recvData(String data,String destHost);
	}

	@Override
	public void run() {
		while (isRunning) {
			try {
				recvPacket();
			
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
