package com.adventnet.wms.nioclient.websocket;

/**
 * One WebSocket frame: its opcode and payload.
 */
public class WSData {

	private int opcode;
	private byte[] data;

	public WSData(int opcode, byte[] data) {
		this.opcode = opcode;
		this.data = data;
	}

	public int getOpcode() {
		return opcode;
	}

	public byte[] getData() {
		return data;
	}
}
