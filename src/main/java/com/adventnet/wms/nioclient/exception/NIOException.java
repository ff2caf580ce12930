/*
 * Declares a checked exception that carries only a message.
 */
package com.adventnet.wms.nioclient.exception;

public class NIOException extends Exception {

	public NIOException(String message) {
		super(message);
	}
}
