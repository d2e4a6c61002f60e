package com.valmeren.soap;

/** Interface <CODE>ApplicationTransaction</CODE> is used by a SOAP Processor to handle
 * incoming requests directly, without passing them to an
 * external application. An application connector that handles
 * requests this way should implement this interface.
 *
 * By implementing this interface, the application delegates the responsibility
 * for processing the SOAP requests.
 */
public interface ApplicationTransaction
{

  /** If all body blocks processed by this transaction were processed successfully, this method
   * will be called after the last call to the process method.  If the processing semantic is
   * transaction, this committment phase is final to complete an atomic transaction.
   *
   * @see #abort()
   * @see #process(BodyBlock, BodyBlock)
   */
  public void commit();

  /** This method will have been called before, if any of the body blocks processed by this
   * transaction failed to be processed.  If the processing semantic is transaction, the
   * rollback phase will cancel all changes made so far.
   *
   * @see #commit()
   * @see #process(BodyBlock, BodyBlock)
   */
  public void abort();

  /**
   * Identify if this transaction handles particular request
   * based on contents of this request.
   * @see #process(BodyBlock, BodyBlock)
   */
  public boolean canProcess(String lNamespaceURI);

  /** This method is called when a new BodyBlock is required to be processed.  This method
   * is called for each BodyBlock in the request.  The SOAPProcessor will call this
   * method even if the BodyBlock is marked as must understand.  The following
   * possibilities exist:
   * <ul>
   * <li> returns false:  This transaction wasn't able to process this method (or method
   *		is not recognised).</li>
   * <li> returns true (1st argument is VALID BodyBlock):  The BodyBLock was processed and
   *		if there is no error there is no SOAP fault in the response BodyBlock.</li>
   * <li> returns true (1st argument is SOAP Fault BodyBlock):  The BodyBlock could (or was)
   *		processed but there is an application error.  The SOAP Fault has been set.</li>
   * <li> Exception/Error is thrown: The transaction will be marked as failed immediately (equivalent to returning false).
   *                                  Special coding is used if the original exception is wrapped - please see below for details.</li>
   * </ul>
   *
   * <br><b>Important remark on Exception/Error wrapping:</b>
   * <br>The exceptions and errors thrown by this method must be wrapped in an ExceptionGroup as its first (0) element.
   * <ul>
   * <li> Exceptions/Errors that should be logged as configuration errors by SOAP processor to be wrapped as third element of the wrapper, each as
   *      Integer(3)+<vt>+[full stack trace]+<nl></li>
   * <li> Exceptions/Errors that should be logged as transaction errors by SOAP processor to be wrapped as fourth element of the wrapper, each as
   *      Integer(4)+<vt>+[full stack trace]+<nl></li>
   * </ul>
   *
   * @throws	ExceptionGroup wrapping any given exception
   *
   * @see #commit()
   * @see #abort()
   */
  public boolean process(BodyBlock request, BodyBlock response);
}
