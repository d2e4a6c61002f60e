/*
 * Runs a single reader thread over a NIO selector. Channels handed over through the shared
 * ConnectionList are switched to non-blocking mode and registered for reads. Each ready channel is
 * read in chunks of up to 1024 bytes, which are passed to CatsQueueProtocol together with the
 * request queue. Channels that reach end of stream or fail are cancelled, closed and forgotten.
 * When the last channel goes, the selector itself is closed, and the next loop pass opens a new
 * one and hands it to the ConnectionList through updateSelector.
 */
package com.valmeren.transport.catsclouder;

import com.valmeren.applicationconnector.catsclouder.CatsClouderLogger;
import com.valmeren.applicationconnector.catsclouder.ConnectionList;
import com.valmeren.util.Queue;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * This thread class which is used to get the requests from the sockets forwarded
 * from the accept and hand them to the request queue.
 *
 */
class ReadWriteThread extends Thread{

    private SocketChannel channel = null; //no need to have this instance member!!
    private Selector  readSelector = null;
    private ConnectionList acceptedConnections = null;
    private Hashtable oldChannels = new Hashtable();
    private Queue queue = null;  // the queue in which the requests will be queued up
    private int numOfChannels = 0;
    private int hitNumber = 0;

    /**
     * Constructor
     */
    public ReadWriteThread(Selector readSelector , ConnectionList acceptedConnections , Queue queue)
        throws Exception{

        super("Cats Queue transport:Reader-Writer");
        this.readSelector = readSelector;
        this.acceptedConnections = acceptedConnections;
        this.queue = queue;

    }
    /**
     * Loops forever: opens a new selector when the current one was closed,
     * registers newly accepted channels, and serves the channels that are ready.
     */
    public void run(){
        // The loop never exits; any exception is logged and the next pass starts over, so a
        // failing channel does not stop the thread.
        while(true){
            CatsClouderLogger.logConsole(" In while loop of readwritethread of transport provider");
            try{
                if(!readSelector.isOpen()){
                    CatsClouderLogger.logConsole("getting a new selector");
                    readSelector.close();
                    readSelector = java.nio.channels.Selector.open();
                    acceptedConnections.updateSelector(readSelector);
                }
                registerNewChannels();

                // select blocks until at least one registered channel is readable or the selector
                // is woken or closed. Channels queued after it starts blocking are only registered
                // on the next pass.
                int keysReady = readSelector.select();

                CatsClouderLogger.logConsole("THE NUMBER OF KEYS RETURNED IS" + keysReady);

                if(keysReady>0){

                    acceptPendingRequests();
                }

            }catch(Exception ex){

                CatsClouderLogger.logConsole(ex);

            }

        }
    }
     /**
      * Registers every channel recorded in oldChannels for reads with the given selector; these
      * are the channels that registerNewChannels has tracked.
      */
     protected void reRegisterOldChannels(Selector updatedSelector)throws Exception{
          SocketChannel[] oldChannelArr = new SocketChannel[oldChannels.size()];
          oldChannels.values().toArray(oldChannelArr);
          for(int i=0; i<oldChannelArr.length; i++){
                oldChannelArr[i].register(updatedSelector ,SelectionKey.OP_READ);
          }
          CatsClouderLogger.logConsole(" reregistered the old channels ********");
    }

    protected void registerNewChannels()throws Exception{
        SocketChannel channel;
        // Drains the ConnectionList until removeFirst returns null. A channel must be non-blocking
        // before register is called, or register throws IllegalBlockingModeException.
        while (null!=(channel=acceptedConnections.removeFirst())){
            CatsClouderLogger.logConsole(channel.toString());
            CatsClouderLogger.logConsole("CONFIGURING CHANNEL/while loop of registernewchannels");
            channel.configureBlocking(false);
            channel.register(readSelector,SelectionKey.OP_READ);
            numOfChannels++;
            // Channels are recorded under their toString text, the same key serveRequest uses to
            // drop them.
            oldChannels.put(channel.toString(),channel);
        }
    }


    protected void acceptPendingRequests() throws Exception {
       CatsClouderLogger.logConsole("In accepting pending requests");
       Set readyKeys = readSelector.selectedKeys();
       Iterator  i = readyKeys.iterator();
       while ( i.hasNext() ) {
         SelectionKey  key = (SelectionKey)i.next();
         // The selector never clears its selected-key set by itself, so each key is removed here;
         // left in place, it would be served again after the next select.
         i.remove();
         serveRequest(key);
       }
    }

  /**
   * Private Helper method for accepting/reading the clients request
   */
    private void serveRequest(SelectionKey key)
    throws Exception {

      SocketChannel incomingChannel =  (SocketChannel) key.channel();
      Exception catchedException = null;
      boolean channelClosed = false;
      try{
        ByteBuffer readBuffer = ByteBuffer.allocate(1024);
        // read returns -1 once the peer has closed its side. The buffer is still flipped and
        // passed to the protocol, and it is then empty, with a limit of zero.
        int bytesRead = incomingChannel.read(readBuffer);
        if(bytesRead < 0) channelClosed = true; 
        readBuffer.flip();
        CatsQueueProtocol.read(readBuffer , queue ,key);

      }catch(Exception e){
        catchedException = e;
      }finally{
          if(catchedException != null){
              CatsClouderLogger.logConsole(catchedException);
              CatsClouderLogger.logConsole("CLOSING THE INCOMING CHANNEL");

          }
          // This condition is true when the read threw an exception or reached end of stream.
          if(catchedException == null ? channelClosed : true){
            key.cancel();
            incomingChannel.close();
            CatsClouderLogger.logConsole(" Cancelled the KEY --------------->");
            this.numOfChannels--;
            CatsClouderLogger.logConsole(" *****---->Number of channels open are " + this.numOfChannels);
            this.oldChannels.remove(incomingChannel.toString());
            // run() opens a new selector once this one is closed
            if(this.numOfChannels == 0)this.readSelector.close();                
            // Runs after the channel is closed, with the same key that was passed to
            // CatsQueueProtocol.read.
            CatsQueueProtocol.removeLastRequest(key);
          }
      }
    }

}
