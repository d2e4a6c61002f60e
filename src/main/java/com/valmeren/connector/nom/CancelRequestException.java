/*
 * Runtime exception thrown when a request that is waiting for its reply is cancelled.
 */
package com.valmeren.connector.nom;

import com.valmeren.exception.BusRuntimeException;

public class CancelRequestException extends BusRuntimeException {
	public CancelRequestException(String msg) {
		super(msg);
	}
}
