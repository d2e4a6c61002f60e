/*
 * Runs an endless loop that takes each ClientRequest from the shared Queue, copies its message
 * bytes into a new Message for the MessageListener, then returns the request to ClientRequestPool.
 * Exceptions from the listener are logged to the console, and the loop moves on to the next
 * request.
 */
package com.valmeren.transport.catsclouder;

import com.valmeren.applicationconnector.catsclouder.CatsClouderLogger;
import com.valmeren.applicationconnector.catsclouder.ClientRequestPool;
import com.valmeren.applicationconnector.catsclouder.cordysprovider.ClientRequest;
import com.valmeren.transport.Message;
import com.valmeren.transport.MessageListener;
import com.valmeren.util.Queue;

class RequestProcessor extends Thread
{
    private MessageListener  listener = null;
    private Queue            queue    = null;

    public RequestProcessor(MessageListener listener, Queue queue)
    {
        this.setName("Cats transport: Request Processor thread");
        this.listener = listener;
        this.queue = queue;
    }

    public void run()
    {
        long before = System.currentTimeMillis();
        int numRequests = 0;
        while (true)
        {
            before = System.currentTimeMillis();
            ClientRequest request = (ClientRequest)queue.get();
            long timeWaited = System.currentTimeMillis()-before;
            if (request != null)
            {
                Message m = new Message(request.getMessage().getBytes());
                try
                {
                	listener.onReceive(m);
                	// Reached only when onReceive returns normally, so a request whose handling
                	// throws is never put back into the pool.
                	ClientRequestPool.putBackClientRequest(request);
                }
                catch (Exception e)
                {
                    CatsClouderLogger.logConsole(e);
                }
            }
            else
            {
                // A null entry is only logged, and the loop goes on to the next get.
                CatsClouderLogger.logConsole("Received a null request");
            }
        }
    }
}
