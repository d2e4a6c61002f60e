/*
 * Runs a client session that sends SOAP body blocks through a named connector and records pending
 * inserts, changes and deletes of ComplexType elements as tuples in a TupleStore. Each constructor
 * builds a fresh document and store, then opens a connector by name. executeMethod wraps one block
 * in a request, sends it to the backend or to a node found in the directory, and returns the
 * reply's first BodyBlock. synchronize passes this manager to a Synchronization, while getUpdate
 * packs the stored tuples into one Update block numbered by sync_id and mergeUpdate matches reply
 * tuples back by that sync_id.
 */
package com.valmeren.bdf;

import com.valmeren.bdf.valmeren.Tuple;
import com.valmeren.bdf.soap.Body;
import com.valmeren.bdf.soap.BodyBlock;
import com.valmeren.connector.dom.Connector;
import com.valmeren.connector.dom.SOAPMessage;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.exception.CredentialsFailedException;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.exception.SynchronizationException;
import com.valmeren.exception.TimeoutException;
import com.valmeren.util.system.EIBProperties;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BusinessDocumentManager
{
  /**
   * Shared by all managers in this class loader; each new instance takes the current value and
   * then increments it.
   */
  private static int managerCount = 0;

  /**
   * Set before the constructor body runs, so the first manager gets 0, the next 1, and so on; open
   * uses it to name the document.
   */
  private int instanceNumber = managerCount++;
  private Connector connector;
  private String backend;
  private TypesafeDocument document;
  private TupleStore memory;

  public BusinessDocumentManager()
           throws ExceptionGroup, DirectoryException
  {
    document = new TypesafeDocument();
    memory = new TupleStore();
    open(getDefaultConnectorName());
  }

  public BusinessDocumentManager(String connectorName)
           throws ExceptionGroup, DirectoryException
  {
    document = new TypesafeDocument();
    memory = new TupleStore();
    open(connectorName);
  }

  /**
   * Tries bus.component, then user.name, then "anonymous", and appends the local host name, so
   * "svc" on host "node1" gives "svc@node1"; if the host lookup fails the name is returned without
   * the suffix.
   */
  private String getDefaultConnectorName()
  {
    String defaultConnector = EIBProperties.getProperty("bus.component");
    if (defaultConnector == null || defaultConnector.length() == 0)
    {
      defaultConnector = EIBProperties.getProperty("user.name");
    }
    if (defaultConnector == null || defaultConnector.length() == 0)
    {
      defaultConnector = "anonymous";
    }
    try
    {
      defaultConnector = new StringBuffer().append(defaultConnector)
                                           .append("@")
                                           .append(InetAddress.getLocalHost().getHostName())
                                           .toString();
    }
    catch (UnknownHostException ignorable)
    {
    }
    return defaultConnector;
  }

  private void open(String connectorName)
           throws ExceptionGroup, DirectoryException
  {
    
    // getClass gives the runtime class, so a subclass names the document after itself.
    String managerClassName = getClass().getName();
		
    int lastDot = managerClassName.lastIndexOf('.');
    
    // A class with no package has no dot and keeps its bare name with no instance number;
    // otherwise a name like BusinessDocumentManager-3 results.
    if (lastDot >= 0)
    {
       managerClassName=new StringBuffer().append(managerClassName.substring(lastDot+1)).append("-").append(instanceNumber).toString();
      
    }
    document.setName(managerClassName);
    // Exceptions from lookup or open propagate out of the constructor, so no manager is returned
    // without an opened connector.
    connector = Connector.getInstance(connectorName);
    connector.open();
  }

  public Connector getConnector()
  {
    return connector;
  }

  public void setBackend(String backend)
  {
    this.backend = backend;
  }

  public String getBackend()
  {
    return backend;
  }

  public BodyBlock createMethod(String namespace, String tag)
  {
    return new BodyBlock(document, namespace, tag);
  }

  public static void setCredentials(String userName, String password)
                  throws CredentialsFailedException
  {
    Connector.setCredentials(userName, password);
  }

  public BodyBlock executeMethod(BodyBlock method)
           throws ExceptionGroup, TimeoutException, DirectoryException
  {
    // A backend set through setBackend overrides the directory lookup by the method's namespace
    // and local name.
    String soapNode = getBackend();
    if (soapNode == null)
    {
      String methodName = method.getLocalName();
      String methodNamespace = method.getNamespaceURI();
      soapNode = connector.getMiddleware().getDirectory().findSOAPNode(methodNamespace, methodName);
    }
    SOAPMessage request = getConnector().createSOAPMessage(soapNode, null);
    Body soapBody = request.getEnvelope().getBody(true);
    // The method block becomes a child of this request's body before the blocking send.
    soapBody.appendChild(method);
    SOAPMessage reply = connector.sendAndWait(request);
    Body replyBody = reply.getEnvelope().getBody(false);
    BodyBlock response = null;
    // Only the first BodyBlock child of the reply is returned; null means the reply body held
    // none.
    for (Node child = replyBody.getFirstChild(); child != null;
         child = child.getNextSibling())
    {
      if (child instanceof BodyBlock)
      {
        response = (BodyBlock)child;
        break;
      }
    }
    return response;
  }

  public ComplexType createComplexType(String namespace, String tag)
  {
    // The cast relies on the document producing a ComplexType for this namespace and tag; the
    // manager is attached so the element is tied to this manager.
    ComplexType complexType = (ComplexType)document.
                              createTypesafeElement(namespace,
                                                    null,
                                                    tag, null);
    complexType.setManager(this);
    return complexType;
  }



  public void create(Class complexType) 
  {
    
    
    
    
  }


  public void markInserted(ComplexType element)
  {
    // Original null with a current element records a new object; an element without a tuple gets a
    // fresh one bound to this document.
    Tuple tuple = element.getTuple();
    if (tuple == null)
    {
      tuple = new Tuple(document);
    }
    tuple.setOriginal(null);
    tuple.setCurrent(element);
    memory.insert(tuple);
  }

  /*
   * Mark an element as changed.
   */
  public void markChanged(ComplexType element)
  {
    Tuple tuple = element.getTuple();
    if (tuple == null)
    {
      tuple = new Tuple(document);
    }
    // The deep-copy snapshot is taken only while the tuple is not yet stored, so repeated changes
    // keep the state from before the first change.
    if (!memory.contains(tuple))
    {
      tuple.setOriginal((ComplexType)element.cloneNode(true));
    }
    tuple.setCurrent(element);
    memory.insert(tuple);
  }

  public void markDeleted(ComplexType element)
  {
    Tuple tuple = element.getTuple();
    if (tuple == null)
    {
      tuple = new Tuple(document);
    }
    // Current null with the element as original records a deletion.
    tuple.setOriginal(element);
    tuple.setCurrent(null);
    memory.insert(tuple);
  }

  public void includeInNextSynchronize(ComplexType element)
  {
    // Stores the element's existing tuple unchanged, whatever its original and current hold.
    Tuple tuple = element.getTuple();
    memory.insert(tuple);
  }

  public void excludeFromNextSynchronize(ComplexType element)
  {
    // Clearing both sides afterwards leaves the tuple empty even if it was not stored.
    Tuple tuple = element.getTuple();
    if (memory.contains(tuple))
    {
      memory.remove(tuple);
    }
    tuple.setOriginal(null);
    tuple.setCurrent(null);
  }

  public void excludeAllFromNextSynchronize()
  {
    // Replacing the store drops every pending tuple without touching the tuples themselves.
    memory = new TupleStore();
  }

  /**
   * Synchronize with backend.
   */
  public void synchronize()
           throws DirectoryException, SynchronizationException,
                  TimeoutException, ExceptionGroup
  {
    Synchronization synchronization = new Synchronization();
    synchronization.addManager(this);
    synchronization.execute();
  }

  public String getNamespace()
  {
    return "http://schemas.xmlsoap.org/soap/envelope";
  }

  /**
   * Get the contents of the internal memory to send
   * to the back-end for updating.
   */
  BodyBlock getUpdate()
  {
    // Stays null, and null is returned, when the store is empty or no stored tuple has an original
    // or current element.
    BodyBlock update = null;
    int index = 0;
    Enumeration tuples = memory.tuples();
    while (tuples.hasMoreElements())
    {
      Tuple tuple = (Tuple)tuples.nextElement();

      /*
       * Have we added the update block yet?
       */
      if (update == null)
      {
        /*
         * Find object to update.
         */
        ComplexType objectToUpdate = tuple.getOriginal();
        // The Update block takes its namespace from the first tuple with an element, preferring
        // the original; empty tuples seen before that are skipped.
        if (objectToUpdate == null)
        {
          objectToUpdate = tuple.getCurrent();
        }

        if (objectToUpdate != null)
        {
          /*
           * Get update block.
           */
          update = createMethod(objectToUpdate.getNamespaceURI(), "Update");
        }
      }
      if (update == null)
      {
        continue;
      }

      /*
       * Remove old error elements.
       */
      Element oldError = tuple.getElement("error");
      if (oldError != null)
      {
        // Drops the error left by a failed earlier attempt so it is not sent again.
        tuple.removeChild(oldError);
      }
      // Numbers tuples in the order sent, so three tuples get sync_id 0, 1 and 2, which
      // mergeUpdate uses to pair replies.
      tuple.setAttribute("sync_id", index++ + "");
      update.appendChild(tuple);
    }
    return update;
  }

  /*
   * Merges the update that was sent to the backend with the update returned
   * from the backend to update the contents of the elements in memory.
   */
  void mergeUpdate(BodyBlock requestUpdate, BodyBlock responseUpdate,
                   boolean transactionFailed)
  {
    for (Tuple requestTuple = requestUpdate.getFirstTuple();
         requestTuple != null; )
    {
      // Read before the current tuple is detached below, because after that getNextTuple could no
      // longer reach its sibling.
      Tuple nextRequestTuple = requestTuple.getNextTuple();

      //Match tuple in sent with tuple received
      Tuple responseTuple = null;
      if (responseUpdate != null)
      {
        responseTuple = responseUpdate.getFirstTuple();

        // Linear search for the reply tuple with the same sync_id; if none matches, null is passed
        // on and treated as no reply values.
        while (responseTuple != null && !responseTuple.
               getAttribute("sync_id").equals(requestTuple.getAttribute(
            "sync_id")))
        {
          responseTuple = responseTuple.getNextTuple();
        }

        if (responseTuple != null)
        {
          /*
           * Take the matched tuple out of responseTuples
           * and give to mergeTuples.
           */
          responseTuple.getParentNode().removeChild(responseTuple);
        }
      }

      mergeTuples(requestTuple, responseTuple, transactionFailed);
      requestTuple.getParentNode().removeChild(requestTuple);
      // The tuple leaves the Update block and loses its sequence number, so a later getUpdate can
      // renumber it.
      requestTuple.removeAttribute("sync_id");
      requestTuple = nextRequestTuple;
    }
  }

  private void mergeTuples(Tuple requestTuple, Tuple responseTuple,
                           boolean transactionFailed)
  {
    ComplexType requestOriginal = requestTuple.getOriginal();
    ComplexType requestCurrent = requestTuple.getCurrent();
    ComplexType responseOriginal = null;
    ComplexType responseCurrent = null;

    if (responseTuple != null)
    {
      responseOriginal = responseTuple.getOriginal();
      responseCurrent = responseTuple.getCurrent();
    }

    if (transactionFailed)
    {
      /*
       * The transaction failed: copy the error element of the matching
       * response tuple, initialize the original and current elements from
       * the response and keep the tuple in memory for the next attempt.
       */
      Element error = null;
      // With no matching reply tuple there is no error to copy and both elements are initialized
      // from null.
      if (responseTuple != null)
      {
        error = responseTuple.getElement("error");
      }
      if (error != null)
      {
        requestTuple.appendChild(error);
      }
      if (requestOriginal != null)
      {
        requestOriginal.initialize(responseOriginal);
      }
      if (requestCurrent != null)
      {
        requestCurrent.initialize(responseCurrent);
      }
      // Putting the tuple back into the store keeps it, with its error, for the next synchronize.
      memory.insert(requestTuple);
    }
    else
    {
      /*
       * Drop the original element from the tuple.
       */
      requestTuple.setOriginal(null);

      /*
       * Initialize current element with backend values
       */
      if (requestCurrent != null)
      {
        requestCurrent.initialize(responseCurrent);
      }
    }
  }
}
