/*
 * Holds one outgoing request: a request-type tag and the encoded bytes that are sent as the
 * datagram payload.
 */
package com.telberix.p2p;

import java.nio.ByteBuffer;

public class DataPacket {
	
	/**
	 * One of the P2P REQ_ constants; UdpScoketService passes it back through failResponse when a
	 * send throws.
	 */
	private int req_type;
	private byte[] data;
	
	public DataPacket() {
	}
	
	public DataPacket(int req_type,byte[] data) {
		this.req_type=req_type;
		this.data=data;
	}

	public int getReq_type() {
		return req_type;
	}

	public void setReq_type(int req_type) {
		this.req_type = req_type;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
	
	public ByteBuffer getDataBuf(){
		ByteBuffer buffer=ByteBuffer.allocate(data.length);
		buffer.put(data);
		return buffer;
	}

}
