package com.valmeren.transport.catsclouder;

import com.valmeren.exception.BusException;

/**
 * This class represents an exception for when a socket is closed unexpectedly.
 *
 */
class SocketClosedException extends BusException
{
}
