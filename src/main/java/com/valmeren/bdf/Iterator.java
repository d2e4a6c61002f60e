package com.valmeren.bdf;

import com.valmeren.bdf.valmeren.Cursor;
import com.valmeren.bdf.valmeren.Tuple;
import com.valmeren.bdf.soap.Body;
import com.valmeren.bdf.soap.BodyBlock;
import com.valmeren.bdf.soap.Envelope;
import com.valmeren.connector.dom.SOAPMessage;
import com.valmeren.connector.dom.SOAPMessageListener;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.exception.SynchronizationException;
import com.valmeren.exception.TimeoutException;

import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * A structure to provide seemless iteration over sets of business documents.
 * <br>
 * Instead of a Vector containing all possible objects, an iterator is provided which 
 * supports streaming of the documents in chuncks in a transparent way, so that larger 
 * sets of objects can be retrieved efficiently.<br>
 * Caveats: do not retrieve a business document from the iterator and copy it to a Vector, or other
 * structure. This will of course defeat the purpose. Instead, the iterator can be used per 
 * page, by specifying a batch size using {@link #hintNextBufferSize(int)}.
 * @see BusinessDocumentManager
 */
public class Iterator
{
    /**
     * next is the batch requested from the backend, or null when none is outstanding; current is
     * the batch being handed out. At most one request is outstanding at a time.
     */
    private Set next;
    private Set current;
    private BodyBlock method;
    private BusinessDocumentManager manager;
    private Cursor cursor;
    private String soapNode;
    private String soapProcessor;
    private Class complexTypeClass;
    
    /**
     * Constructs an empty Iterator
     */
    public Iterator()
    {
        
    }
    /**
     * Construct an iterator.
     * @param method The method call to use
     * @param manager The manager responsible for this
     * @param complexTypeClass The class of tuples returned
     */
    public Iterator(BodyBlock method, BusinessDocumentManager manager, Class complexTypeClass)
    {
        // All three arguments must be non-null; initialize throws NullPointerException otherwise.
        initialize(method, manager, complexTypeClass);
    }    
    /**
     * Initialize an iterator that was created using the default constructor.
     * @param method The method call to use
     * @param manager The manager responsible for this
     * @param complexTypeClass The class of tuples returned
     */
    public void initialize(BodyBlock method, BusinessDocumentManager manager, Class complexTypeClass)
    {
        if(method==null) throw new java.lang.NullPointerException("Query cannot be null in an Iterator");
        if(manager==null) throw new java.lang.NullPointerException("Manager cannot be null in an Iterator");
        if(complexTypeClass==null) throw new java.lang.NullPointerException("Class of ComplexType cannot be null in an Iterator");
        this.method = method;
        this.manager = manager;
        // May be null. fetch then looks up the SOAP node from the method's namespace and local
        // name.
        this.soapNode = manager.getBackend();
        this.complexTypeClass = complexTypeClass;
        // An empty Set has no tuple and is not the last set, so the first nextElement or
        // hasMoreElements triggers a fetch.
        current = new Set();
    }    
    /**
     * Gets the next element from the set. If an element is not locally available, it is 
     * fetched synchronously when this method is invoked. To reduce the number of fetches 
     * made, you can hint at a batch of elements using {@link #hintNextBufferSize(int)}. To
     * prevent communication being made to the backend, you can use {@link #hasMoreLocalElements()}
     * to find if a next element is locally available.
     * @return The next <code>ComplexType</code> element in the set
     * @throws SynchronizationException The communication to the backend failed, or the backend
     * returned an invalid response according to Tigers protocol.
     * @throws TimeoutException The communication timed out before a response was received.
     */
    public synchronized ComplexType nextElement() throws SynchronizationException, TimeoutException, ExceptionGroup
    {
        // Returns normally only with a tuple ready in current; otherwise it throws, including the
        // unchecked NoSuchElementException when the set is exhausted.
        waitForElements();
        return current.get();
    }
    /**
     * Searches for a next element in the set. If no next element is locally available, a fetch 
     * is performed to try to find a next element. To prevent communication being made to the
     * backend, you can use {@link #hasMoreLocalElements()} to find if a next element is locally available.
     * @return True if a next element exists, otherwise false. A SynchronizationException is thrown
     * if communication to the backend fails, or the backend returned an invalid response according 
     * to the Tiger protocol.
     */
    public synchronized boolean hasMoreElements() throws SynchronizationException, TimeoutException, ExceptionGroup
    {
        // A locally available element answers without any backend call. Only
        // NoSuchElementException turns into false; backend errors still propagate.
        if(hasMoreLocalElements()) return true;
        try
        {
            waitForElements();
            return true;
        } catch(NoSuchElementException nse)
        {
            return false;
        }
    }
    private void waitForElements() throws SynchronizationException, TimeoutException, ExceptionGroup
    {
        // Nothing happens while the current batch still has a tuple.
        if(current.tuple == null)
        {
            // The backend already marked the consumed batch as final, so no further request is
            // made.
            if(current.isLastSet) throw new NoSuchElementException("Backend has indicated that the last set has arrived");
            // When next is still pending, fetch sends nothing new. The loop below then waits for
            // that asynchronous reply.
            if(next == null || !next.available) fetch(true);
            try
            {
                while(!next.available)
                {
                    // A positive connector timeout allows one wait of that many milliseconds. Zero
                    // or less waits without a limit.
                    if(manager.getConnector().getTimeout() > 0)
                    {
                        synchronized(next)
                        {
                            if(!next.available) next.wait(manager.getConnector().getTimeout());
                        }
                        if(!next.available) throw new TimeoutException("Timer expired before next dataset arrived");
                    }
                    else
                    {
                        synchronized(next)
                        {
                            if(!next.available) next.wait();
                        }
                    }
                }
            }
            catch(InterruptedException ie)
            {
                // Interruption is reported to the caller as a timeout.
                throw new TimeoutException("Call to nextElement() or hasMoreElements() was interrupted");
            }
            
            // Clearing next lets the following fetch send a new request.
            current = next;
            next = null;
            if(current.exception != null) throw current.exception;
            // A batch with no tuple of the requested class ends the iteration, even when the
            // backend did not mark it as the last set.
            if(current.tuple == null) throw new NoSuchElementException();
            
        }
    }
    /**
     * Check if a next element is available locally. If you call this method and it returns false,
     * then a call to {@link #hasMoreElements()} or {@link #nextElement()} could result in a 
     * synchronous communication to the backend. However, if this method returns true, it is 
     * guaranteed that the next element is available without communication. Note that there is
     * no guarantee that after this method returns true, an element will still be available.
     * @return True if it is certain that an element is locally available, false if it is uncertain
     * that an element exists.
     */
    public boolean hasMoreLocalElements()
    {
        if(current.tuple != null) return true;
        if(next==null) return false;
        return next.available;
    }
    /**
     * Hint to retrieve at least a certain number of elements while fetching next elements from the 
     * backend. If a fetch is active at the time of the call, this fetch will complete normally, 
     * and the effect of this hint will be on the next fetch. This method should be called before
     * fetching elements, or before {@link #fetch(boolean)} is called. If this method is not called,
     * the number of elements is determined by the backend.
     * @param bufSize The number of elements fetched per call.
     */
    public synchronized void hintNextBufferSize(int bufSize)
    {
        // Zero or negative sizes are ignored, which keeps the earlier hint or the backend default.
        if(bufSize <= 0) return;
        // For example, a hint of 50 sets numRows="50" on the method's cursor. It is sent with
        // every later request because the same method block is reused.
        method.getCursor(true).setAttribute("numRows", ""+bufSize);
    }
    /**
     * Performs a manual fetch. This method can be used if the system is about to block / wait
     * elsewhere, so that the wait-time on the fetch returned by {@link #nextElement()} 
     * or by {@link #hasMoreElements()} is reduced. The fetch must be completed before 
     * <code>nextElement</code> is called, else nextElement will wait accordingly.
     * @param synchronous Wait for the fetch to complete or to time out before returning.
     * @throws TimeoutException This happens only when <b>synchronous</b> is <code>true</code>
     * @throws SynchronizationException Backend error or communication failure.
     */
    public synchronized void fetch(boolean synchronous) throws SynchronizationException, TimeoutException, ExceptionGroup
    {
        // Lookup failure is wrapped in an ExceptionGroup carrying the DirectoryException.
        if(soapNode == null) //perhaps the query was constructed manually and the node is not known
        {
            try
            {
                soapNode = manager.getConnector().getMiddleware().getDirectory().findSOAPNode(
                    method.getNamespaceURI(), method.getLocalName());
            }
            catch(DirectoryException le)
            {
                String errorMsg = "Could not find a soap node implementing "+method.getTagName()+" with namespace "+method.getNamespaceURI();
                throw new ExceptionGroup(errorMsg, new Throwable[] {le});
            }
        }
        
        // Only one request at a time; an existing next, pending or arrived, suppresses a new one.
        if(next==null)
        {
            if(current.isLastSet) return;
            next = new Set();
            SOAPMessage requestMessage = manager.getConnector().createSOAPMessage(soapNode, soapProcessor);
            // The same method block is sent every time, carrying the cursor that onReceive copied
            // from the last reply.
            requestMessage.getEnvelope().getBody(true).appendChild(method);
            if(synchronous)
            {
                SOAPMessage responseMessage = manager.getConnector().sendAndWait(requestMessage);
                // The reply is processed in this thread, so next is available when this returns.
                next.onReceive(responseMessage);
                // A backend fault is thrown here, and next keeps the failed set.
                if(next.exception!=null) throw next.exception;
            }
            else
            {
                // next is the listener, so its onReceive fills it when the reply arrives.
                manager.getConnector().sendAndCallback(requestMessage, next);
            }
        }
    }

    /**
     * One reply batch. tuple is the next unconsumed tuple of the requested class, or null when the
     * batch is used up.
     */
    private class Set implements SOAPMessageListener
    {
        private boolean isLastSet = false;
        private boolean available = false;
        private SynchronizationException exception;
        private BodyBlock data;
        private Tuple tuple;
        
        synchronized ComplexType get() throws SynchronizationException
        {
            // A stored backend fault is thrown on every read, before any tuple is touched.
            if(exception!=null) throw exception;
            ComplexType complexType = tuple.getOriginal();
            // A tuple whose original object is null is treated as a backend error.
            if(complexType == null) throw new SynchronizationException("Backend sent empty tuple");
            setNextTuple();
            return complexType;
        }
        
        /**
         * Advances tuple to the next tuple whose original is an instance of complexTypeClass.
         * Every passed tuple is removed from data. With tuple null, the scan starts at the first
         * tuple.
         */
        private void setNextTuple()
        {
            Tuple next = null;
            if(tuple==null) next = data.getFirstTuple();
                else 
                { 
                    // The successor is taken before removeChild, so the walk does not lose its
                    // position.
                    next = tuple.getNextTuple(); 
                    data.removeChild(tuple); 
                }
            while(next!=null)
            {
                ComplexType candidate = next.getOriginal();
                if(candidate!=null && complexTypeClass.isAssignableFrom(candidate.getClass()))
                {
                    // Each object gets this manager before it is handed out.
                    candidate.setManager(manager);
                    break;
                } else { tuple=next; next = next.getNextTuple(); data.removeChild(tuple); }
                
            }
            tuple=next;
        }
        
        /**
         * Faults are stored, not thrown; get rethrows them to the consumer.
         */
        public synchronized void onReceive(SOAPMessage message)
        {
            Envelope envelope = message.getEnvelope();
            Body body = envelope.getBody(true);
            if(body.hasFault())
            {
                //construct a synchronization exception
                exception = new SynchronizationException("An error happened in the backend");
                Vector v = new Vector();
                v.addElement(body.getFault());
                exception.setErrors(v);
            }
            // Follow-up requests go to the processor and component that sent this reply.
            soapProcessor = envelope.getHeader(true).getEIBHeader(true).getSender(true).getReplyTo();
            soapNode = envelope.getHeader(true).getEIBHeader(true).getSender(true).getComponent();
            data = body.getFirstBodyBlock();
            if(data != null)
            {                
                Cursor cursor = data.getCursor(false);
                // The reply's cursor, possibly null, replaces the method's cursor so the next
                // request continues from this point.
                method.setCursor(cursor);
                // A missing cursor or an empty cursor id marks this batch as the last one.
                isLastSet = cursor == null || cursor.getAttribute("id").length()==0;
                setNextTuple();
            }
            // Set even after a fault or an empty body, so a waiting consumer gets a result instead
            // of a timeout.
            available = true;
            notifyAll();
        }
    }
    

}
