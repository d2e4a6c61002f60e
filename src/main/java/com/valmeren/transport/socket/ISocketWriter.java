/*
 * Contract for an outbound socket writer: send, close, and report staleness.
 */
package com.valmeren.transport.socket;

import com.valmeren.transport.Message;

import java.io.IOException;

interface ISocketWriter {
  public void send(Message message) throws IOException;
  public void close();
  public boolean shouldBeClosed();
}
