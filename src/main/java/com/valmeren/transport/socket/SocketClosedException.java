/*
 * Marks a read that found the input stream already closed.
 */
package com.valmeren.transport.socket;

import com.valmeren.exception.BusException;

class SocketClosedException
    extends BusException
{
}
