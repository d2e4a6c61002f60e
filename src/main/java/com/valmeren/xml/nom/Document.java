package com.valmeren.xml.nom;

import com.valmeren.util.system.EIBProperties;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An XML document.
 *
 * <p>This class represents an XML document. It is the main entrypoint for creating other nodes, like elements, texts etc.</p>
 *
 * <p><strong>Notes:</strong></p>
 * <ul>
 * <li>Lock the Xml document (i.e. call <code>lock()</code>) while accessing its document tree and unlock it when done.</li>
 * <li>The native document is deleted when this object is finalized.</li>
 * </ul>
 */
public class Document {
    
    private static volatile boolean initialized = false;
    private static volatile boolean s_trackDocumentCreationStackTraces = false;
    
    private long native_handle;
    
    /**
     * Does nothing once initialized is set. Both flags are read only here, so later property
     * changes are ignored. Any value other than "true", compared without case, disables them.
     */
    private static void loadLibrary() {
        if (!initialized) {
            // Read and set the Exceptions status
            String XMLExceptions = EIBProperties.getProperty("bus.xml.nom.exceptions.enabled", "false");
            // Enable/disable the exceptions.
            setXmlExceptionsEnable(XMLExceptions.equalsIgnoreCase("true") ? true : false);
            
            String enableDocumentCreationStackTraces = EIBProperties.getProperty("bus.xml.nom.docCreationStackTraces.enabled", "false");
            s_trackDocumentCreationStackTraces = enableDocumentCreationStackTraces.equalsIgnoreCase("true");
            
            initialized = true;
        }
    }
    
    /**
     * All the Document objects that have been created and have not been garbage collected yet, keyed by native handle.
     */
    private static Hashtable s_liveDocuments = new Hashtable();
    
    private static final int CALC_INTERVAL = 1000;    
    private static long s_lastCalcTime = 0;
    private static int s_totalNumNodes = 0;
    private static int s_totalNumDocuments = 0;
    private static long s_leakInfoBaselineTime = 0;
    
    final static String XML_END = ">\n";
    final static String XML_START_LT_TAG = "<";
    final static String XML_END_LT_TAG = "</";
    final static String STACK_ELE_START = "\t<StackElement>";
    final static String STACK_ELE_END = "</StackElement>\n";    
    
    Document(long native_handle) {
        // loadLibrary must run before any native call and before the WeakDocumentRef below is
        // made, because it sets the flag that decides whether a creation stack trace is captured.
        if (!initialized) {
            loadLibrary();
        }
    	this.native_handle = native_handle;
        // This constructor wraps an existing native handle and raises its reference count. The
        // no-argument constructor takes a new handle from create() without doing so. finalize
        // calls delete in both cases.
        increaseRefCount(native_handle);
        // Entries are keyed by native handle. Wrapping a handle that is already registered
        // replaces the earlier entry, so only the newest wrapper is tracked.
        s_liveDocuments.put(new Long(native_handle), new WeakDocumentRef(this));
    }



    /**
     * Creates a new native document.
     */
    public Document() {
    	if (!initialized) {
            loadLibrary();
        }
        native_handle = this.create();
        s_liveDocuments.put(new Long(native_handle), new WeakDocumentRef(this));
    }

    /**
     * Returns the native document handle. This handle is used in subsequent native calls.
     * @return <code>long</code> The native document handle.
     */
    public long getHandle() {
        return native_handle;
    }

    protected void finalize() {
		this.delete(native_handle);
    }

    /**
     * Set exceptions mode of the document.
     *
     * @param mode When <code>mode</code>=true exceptions are enabled.
     * <br>When <code>mode</code>=false exceptions are disabled.
     */
    public static void setXMLExceptionsEnable(boolean mode) {
        // Initializes first so the property is read before; the mode set here overrides the
        // one loadLibrary took from bus.xml.nom.exceptions.enabled.
        loadLibrary();
        setXmlExceptionsEnable(mode);
    }

    /**
     * Determine if exceptions are enabled.
     * @return <code>true</code> if exceptions are enabled or <code>false</code> if exceptions are disabled.
     */
    public static boolean isXMLExceptionsEnable() {
        loadLibrary();
        return isXmlExceptionsEnable();
    }

    /**
     * Reads an XML Document from the buffer.
     * @param bytes The buffer to read.
     * @param len The number of bytes of the buffer to read.
     * @return <code>int</code> The first entry (<code>Node</code>) of the loaded XML in the Document.
     */
    public int load(byte[] bytes, int len) throws XMLException {
        return readFromBytes(native_handle, bytes, len);
    }
    
    /**
     * Same as {@link #load(byte[], int)}, but uses <code>bytes.length</code> as length for the second input parameter
     * 
     */
    public int load(byte[] bytes) throws XMLException {
        return load(bytes, bytes.length);
    }

	/**
	 * Reads an XML Document from a file.
	 * @param filename Name of the file to be loaded in the XMLDocument.
	 * @return The first entry (<code>Node</code>) of the loaded XML in the Document.
	 * @throws XMLException If <code>filename</code> is null.
	 *
	 * @see com.valmeren.xml.nom.Document#load(byte[],int)
	 */
    public int load (String filename) throws XMLException {
    	// Only null is rejected here; an empty name is passed on to the native reader.
    	if (filename == null) {
    		throw new XMLException("Invalid input. File name either empty or null");
    	}
    	return (readFromFile(native_handle, filename));
    }
    
	/**
	 * Parses the specified XML String, encoded as UTF-8, and loads it into the Document.
	 * @param xmlString The XML string to be parsed.
	 * @return The first entry (Node) of the Document for loading the buffer.
	 * @throws UnsupportedEncodingException 
	 * @see com.valmeren.xml.nom.Document#load(byte[],int)
	 */
	public int parseString(String xmlString) throws XMLException, UnsupportedEncodingException {
		return parseString(xmlString, "UTF-8");
	}

	/**
	 * Parses the specified XML String and loads it into the Document.
	 * @param xmlString The XML string to be parsed.
	 * @param encoding The encoding used to convert the XML String to bytes (e.g., "UTF-8"). 
	 * @return The first entry (<code>Node</code>) of the Document for loading the buffer.
	 * @throws UnsupportedEncodingException 
	 * @see com.valmeren.xml.nom.Document#load(byte[],int)
	 */
	public int parseString(String xmlString, String encoding) throws XMLException, UnsupportedEncodingException {
		// getBytes throws UnsupportedEncodingException for an encoding name the JVM does not
		// support.
		return load(xmlString.getBytes(encoding));
	}

	/**
	 * Creates a new empty Element node.
	 * @param tag The tag of the Element.
	 * @param parent The new Element node is appended on the parent node.
	 * @return The Element node.
	 */
	public int createElement(String tag, int parent) {
		return createElementNode(native_handle, tag, parent);
	}

	/**
	 * Creates a new element node with the specified tag without a parent.
	 * @param tag The tag of the Element.
	 * @return The new Element node.
	 */
	public int createElement (String tag)
	{
		return createElementNode (native_handle, tag, 0);
	}

	/**
	 * Creates a new data node with the specified data. The data node is appended on the parent node.
	 * @param data The data node content.
	 * @param parent The new data node is appended on the parent node.
	 * @return The new data node.
	 */
	public int createText(String data, int parent) {
		return createDataNode(native_handle, data, parent);
	}

	/**
	 * Creates a new data node with the specified data without a parent.
	 * @param data The data node content.
	 * @return The new data node.
	 */
	public int createText(String data) {
		// Unlike createTextElement, this passes null data through as is.
		return  createDataNode(native_handle, data, 0);
	}

	/**
	 * Creates a new D-Element having the specified data and appends it to the specified parent node.
	 * @param tag The tag of the <code>D-Element</code>.
	 * @param data The data to be stored in <code>D-Element</code>; null is stored as an empty string.
	 * @param parent The new Element node is appended on the parent.
	 * @return The newly created <code>D-Element</code>.
	 */
	public int createTextElement(String tag, String data, int parent) {
		return createDataElement(native_handle, tag, data != null ? data : "",  parent);
	}
	/**
	 * Creates a new D-Element with the specified data without a parent.
	 * @param tag The tag of the <code>D-Element</code>.
	 * @param data The data to be stored in <code>D-Element</code>.
	 * @return The newly created <code>D-Element</code>.
	 */
	public int createTextElement(String tag, String data) {
		return createTextElement(tag, data, 0);
	}

	/**
	 * Locks the Document. 
	 * Make sure to <code>unlock()</code> as soon as possible.
	 * @see com.valmeren.xml.nom.Document#unlock
	 */
	public void lock() {
		lock(native_handle);
	}

	/**
	 * Unlocks a Document. This should be done immediately after a lock is no longer necessary.
	 * @see com.valmeren.xml.nom.Document#lock
	 */
    public void unlock() {
		unlock(native_handle);
	}

	/**
	 * Returns the number of used nodes in the Document.
	 * @param printUsedNodes Passed to the native layer as 1 (<code>true</code>) or 0 (<code>false</code>).
	 * @return The number of used nodes, or -1 if the native call failed.
	 */
    public int getNumUsedNodes(boolean printUsedNodes)
	{
		try
		{
			// Any Throwable, errors included, yields -1 instead of propagating.
			return getNumUsedNodes(native_handle, printUsedNodes ? 1 : 0);
		}
		catch(Throwable e)
		{
			return -1;
		}
	}

	
	/**
	 * Sets whether white spaces are included when Xml is parsed.
	 * @param include
	 * <ul> 
	 * <li/> 0: do not include white spaces
	 * <li/> Any other value: include white space
	 * </ul>
	 * @return The result of the native call.
	 */
    public int includeWhiteSpacesByParsing ( int include )
	{
		return includeWhiteSpacesByParsing ( native_handle, include );
	}

	/**
	 * Sets if comments are returned by the NOM parser.
	 * @param include
	 * <ul> 
	 * <li/> 0: do not include comments
	 * <li/> Any other value: include comments
	 * </ul>
	 * @return The result of the native call.
	 */
	public int includeCommentsByParsing ( int include )
	{
		return includeCommentsByParsing ( native_handle, include );
	}

	/**
	 * Test for equality of Document objects.
	 * @param obj Document to be tested for "sameness".
	 */
	public boolean equals (Object obj)
	{
		// Two wrappers are equal when they hold the same native handle, even if they are distinct
		// objects.
		if (this == obj)
		{
			return true;
		}
		
		if (obj == null)
		{
			return false;
		}
		
		if (!(obj instanceof Document))
		{
			return false;
		}

		Document xd = (Document)obj;

		if (native_handle != xd.native_handle)
		{
			return (false);
		}
		
		return true;
	}
	
	/**
	 * Prints Java address and native address of the object Document.
	 * @return string representation of Document object.
	 */
	public String toString() {
		return "Java address: " + super.toString() + " - native address: " + native_handle;
	}

	/**
	 * Returns a CData data node with the specified data, without a parent.
	 * @param data The data of the Data Node.
	 * @return The CData node.
	 */
	public int createCData(String data) {
		// Unlike createCDataElement, this passes a null tag and does not replace null data.
		return createCDataNode(native_handle, data, null, 0);
	}

	/**
	 * Returns a CData element with the specified tag and data, without a parent.
	 * @param tag The tag of the Element.
	 * @param data The data of the Element.
	 * @return The CData element.
	 */
	public int createCDataElement(String tag, String data) {
		return createCDataElement(tag, data, 0);
	}

	/**
	 * Returns a CData element with the specified tag and data, appended on the parent. <br/>
	 * @param tag The tag of the Element.
	 * @param data The data of the Element; null is stored as an empty string.
	 * @param parent The new Element node is appended on the parent.
	 * @return The CData element.
	 */
	public int createCDataElement(String tag, String data, int parent) { 
		return createCDataNode(native_handle, data != null ? data : "", tag, parent);
	}

	/**
	 * Returns the total number of live Documents.
	 * @return Total number of live Documents.
	 */
	public static int getTotalNumDocuments() {
        if (!initialized) {
            loadLibrary();
        }
        calculateNodeAndDocumentCounts();
	    return s_totalNumDocuments;
	}

	/**
	 * Returns the total number of used nodes in all of the live documents.
	 * @return Total number of XML nodes.
	 */
	public static int getTotalNumNodes() {
        if (!initialized) {
            loadLibrary();
        }
        calculateNodeAndDocumentCounts();
	    return s_totalNumNodes;
	}
	
	/**
	 * Records, for every live Document, the current number of used nodes and the current
	 * list of rooted tree handles, enables tracking of allocation stack traces and
	 * stores the current time as baseline time.
	 * 
	 * @see #getLeakInfo(int)
	 */
	public synchronized static void setLeakInfoBaseline() {
        // Documents created after this call have no recorded baseline and are reported as
        // NewDocument. Node allocation stack traces stay enabled until clearLeakInfoBaseline.
        if (!initialized) {
            loadLibrary();
        }
        List liveDocRefs = getLiveDocumentRefs();
	    Iterator itr = liveDocRefs.iterator();
	    while(itr.hasNext()) {
	        WeakDocumentRef ref = (WeakDocumentRef)itr.next();
	        ref.setLeakInfoBaseline();
	    }
	    Node.setTrackAllocationStackTraces(true);
	    s_leakInfoBaselineTime = System.currentTimeMillis();
	}

	/**
	 * Clears the leak info baseline if one was set.
	 * 
	 * @see #setLeakInfoBaseline()
	 */
	public synchronized static void clearLeakInfoBaseline() {
        if (!initialized) {
            loadLibrary();
        }
        List liveDocRefs = getLiveDocumentRefs();
	    Iterator itr = liveDocRefs.iterator();
	    while(itr.hasNext()) {
	        WeakDocumentRef ref = (WeakDocumentRef)itr.next();
	        ref.clearLeakInfoBaseline();
	    }
	    Node.setTrackAllocationStackTraces(false);
	    s_leakInfoBaselineTime = 0;
	}

	/**
     * Get information about growing documents.
     * 
     * @param newTreesThreshold only information about documents whose new (rooted) trees count
     * is above this threshold will be returned.
     * Set it to 0 to have information for all growing documents.
     */
	public synchronized static String getLeakInfo(int newTreesThreshold) {
        // Without a baseline, s_leakInfoBaselineTime is 0, so baseLineTime shows the date for time
        // 0. The leak-info methods and the count calculation all synchronize on the Document
        // class.
        if (!initialized) {
            loadLibrary();
        }
	    // iterate on all the live documents and ask each for leak info message		
	    List liveDocRefs = getLiveDocumentRefs();
	    Iterator itr = liveDocRefs.iterator();
		// different documents may give the same leak info message, so a set is used to avoid duplicates		
	    Set leakInfoMessages = new HashSet();
	    while(itr.hasNext()) {
	        WeakDocumentRef ref = (WeakDocumentRef)itr.next();
	        String docLeakInfoMessage = ref.getLeakInfoMessage(newTreesThreshold);
	        if (docLeakInfoMessage != null)
	            leakInfoMessages.add(docLeakInfoMessage);
	    }
	    
	    // contruct the complete leak info message		
	    StringBuffer sb = new StringBuffer("<NOMLeakInfo baseLineTime=\"");
	    sb.append(new Date(s_leakInfoBaselineTime).toString());
	    sb.append("\" calculationTime=\"");
	    sb.append(new Date().toString());
	    sb.append("\" newTreesThreshold=\"");
	    sb.append(newTreesThreshold);
	    sb.append("\" numOfGrowingDocuments=\"");
	    sb.append(leakInfoMessages.size());
	    sb.append("\">\n");
	
	    sb.append("\t<GrowingDocuments>\n");
	    // The set has no defined order, so growing documents may appear in any order.
	    itr = leakInfoMessages.iterator();
	    while(itr.hasNext()) {
	        String leakInfoMessage = (String)itr.next();
	        sb.append(leakInfoMessage);
	    }
	    sb.append("\t</GrowingDocuments>\n");
	    
	    sb.append("</NOMLeakInfo>");
	    return sb.toString();
	}

	/**
	 * @return Array with the node handles of all the used nodes of the Document.
	 * Keep in mind that Document should be locked before this method is called.
	 */
	public int[] getUsedNodesList() {
		// The native call returns a temporary node whose children each hold one used-node handle
		// as text. The node is deleted once the handles are copied. A child whose text does not
		// parse as an int is stored as 0.
		int e = getUsedNodesList(native_handle);
		int [] usedNodes = null;

		usedNodes = new int[Node.getNumChildren(e)];

		int child = 0;
		int index = 0;

		for(child = Node.getFirstElement(e); child != 0; child = Node.getNextSibling(child))
		{
			// Each child holds the handle of a used node as its data
			try
			{
				usedNodes[index] = Integer.parseInt(Node.getDataWithDefault(child, "0"));
			}
			catch(Exception ee)
			{
				usedNodes[index] = 0;
			}

			index++;
		}

		Node.delete(e);

		return usedNodes;
	}
    
    private static synchronized void calculateNodeAndDocumentCounts() {
        long now = System.currentTimeMillis();
        // Totals are recomputed at most once per CALC_INTERVAL of 1000 ms and cached otherwise.
        // After a calculation at t=5000, calls up to t=6000 return the cached totals and one at
        // t=6001 recomputes. The initial s_lastCalcTime of 0 forces a computation on the first
        // call.
        if (now > s_lastCalcTime + CALC_INTERVAL) {
            s_lastCalcTime = now;
            s_totalNumDocuments = 0;
            s_totalNumNodes = 0;

    	    List liveDocRefs = getLiveDocumentRefs();
    	    Iterator itr = liveDocRefs.iterator();
    	    while(itr.hasNext()) {
    	        WeakDocumentRef ref = (WeakDocumentRef)itr.next();
    	        Document doc = (Document)ref.get();
    	        if (doc != null) {
    	            ++s_totalNumDocuments;
    	            s_totalNumNodes += doc.getNumUsedNodes(false);
    	        }
    	    }
        }
    }

    private static synchronized List getLiveDocumentRefs() {
		// first, let's clean the 'queue' of garbage collected documents		
	    List liveDocRefs = new ArrayList(s_liveDocuments.size());
		// Enumerates a copy so that entries can be removed from s_liveDocuments inside the loop.
		// Entries whose Document was collected are dropped only here. A returned reference can
		// still be cleared afterwards, so callers check get() again.
		Hashtable clone = (Hashtable)s_liveDocuments.clone();
		Enumeration keysEnum = clone.keys();
		while(keysEnum.hasMoreElements()) {
	        Object key = keysEnum.nextElement();
	        WeakDocumentRef ref = (WeakDocumentRef)clone.get(key);
	        Document doc = (Document)ref.get();
	        if (doc != null) {
	            liveDocRefs.add(ref);
	        } else {
	            s_liveDocuments.remove(key);
	        }
		}
        return liveDocRefs;
    }

    /**
	 * Create an xml-string of the current stack trace.
	 * @param skipCount Number of StackElements to drop from the start of the collection.
	 * @param outerTag The tag of the root element which contains all the StackElement elements of the stack trace. 
	 * 				 It is mandatory; an IllegalArgumentException is thrown if it is null or empty.
	 * @return String with xml representing the stack trace. For example: <outerTag><StackElement>...</StackElement><StackElement>...</StackElement></outerTag>.
	 */
	static String getStackTraceXML(int skipCount, String outerTag)
	{
		if ((outerTag == null) || (outerTag.length() == 0))
			throw new IllegalArgumentException("Outer tag is mandatory");
		
		StringBuffer sb = new StringBuffer(400);
		sb.append(XML_START_LT_TAG);
		sb.append(outerTag);
		sb.append(XML_END);
		
		Throwable stackTraceProvider = new Throwable();
		StackTraceElement[] instantiationStackTrace = stackTraceProvider.getStackTrace();
		for (int i = 0; i < instantiationStackTrace.length; i++)
		{
			// skipCount is decremented before the test, so n drops exactly the first n frames, and
			// zero or less keeps them all. Frame 0 is this method. The 3 passed by WeakDocumentRef
			// therefore also drops its constructor and the Document constructor, leaving the code
			// that created the Document first.
			skipCount--;
			if (skipCount >= 0)
			{
				continue;
			}
			sb.append(STACK_ELE_START);
			// Replace <init> and <clinit> with something more readable
			String stackElement = instantiationStackTrace[i].toString();
			stackElement = replaceString(stackElement, "<init>", "[constructor]");
			stackElement = replaceString(stackElement, "<clinit>", "[static block]");
			sb.append(stackElement);
			sb.append(STACK_ELE_END);
		}
		
		sb.append(XML_END_LT_TAG);
		sb.append(outerTag);
		sb.append(XML_END);
		return sb.toString();
	}
	
	/**
	 * The search string is compiled as a regular expression. "<init>" and "<clinit>" hold no
	 * metacharacters, so they match literally.
	 */
	private static String replaceString(String in, String regex, String replacement)
	{
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(in);
		return matcher.replaceAll(replacement);
	}

    private static class WeakDocumentRef extends WeakReference {
        private String m_instantiationStackTrace;
        /**
         * The MAX_VALUE start value is never subtracted. The count is read only when
         * m_nodesInBaseline is set, and setLeakInfoBaseline assigns both.
         */
        private int m_baselineUsedNodes = Integer.MAX_VALUE;
        private Set m_nodesInBaseline;
        
        WeakDocumentRef(Document trackedDocument) {
            super(trackedDocument);
            // Captured only when bus.xml.nom.docCreationStackTraces.enabled was true at library
            // load.
            if (s_trackDocumentCreationStackTraces) {
                m_instantiationStackTrace = getStackTraceXML(3, "InstantiationStackTrace");            
            }
        }
        
        /**
         * Afterwards m_nodesInBaseline is null, so getLeakInfoMessage treats every tree as new and
         * tags the document NewDocument.
         */
        void clearLeakInfoBaseline() {
            m_baselineUsedNodes = 0;
            m_nodesInBaseline = null;
        }
        
        void setLeakInfoBaseline() {
            Document doc = (Document)get();
            if (doc == null)
                return;
            m_baselineUsedNodes = doc.getNumUsedNodes(false);
            m_nodesInBaseline = new HashSet();
            int rootNodes[] = doc.getUsedNodesList();
            for (int i = 0; i < rootNodes.length; i++)
                m_nodesInBaseline.add(new Integer(rootNodes[i]));            
        }
        
        String getLeakInfoMessage(int newTreesThreshold) {
            StringBuffer leakInfoMessage = null;
            Document doc  = (Document)get();
            if (doc == null)
                return null;
            
            // The document stays locked while its used-node list and tree contents are read.
            // finally releases the lock even if a native call throws.
            doc.lock();
            try {
                // is the document growing ?
                List newTrees = new ArrayList();
                int rootNodes[] = doc.getUsedNodesList();
                for (int i = 0; i < rootNodes.length; i++)
                    if (m_nodesInBaseline == null || !m_nodesInBaseline.contains(new Integer(rootNodes[i]))) {
                        StringBuffer sb = new StringBuffer("<NewTree nativeHandle=\"");
                        sb.append(rootNodes[i]);
                        sb.append("\">");
                        
                        String allocationStackTraceXML = Node.getAllocationStackTraceXML(rootNodes[i]);
                        if (allocationStackTraceXML != null)
                            sb.append(allocationStackTraceXML);

                        sb.append("<TreeContents>");
                        sb.append(Node.writeToString(rootNodes[i], true));
                        sb.append("</TreeContents></NewTree>");
                        
                        newTrees.add(sb.toString());
                    }
            
                // The threshold is strict: with 0, a document is reported as soon as it has one
                // new tree.
                if (newTrees.size() > newTreesThreshold) {
                    // Sorting keeps the tree order stable in the output from one call to the next.
                    Collections.sort(newTrees);
                    String tag = m_nodesInBaseline == null ? "NewDocument" : "GrowingDocument";
                    
                    leakInfoMessage = new StringBuffer("<");
                    leakInfoMessage.append(tag);
                    leakInfoMessage.append(" nativeHandle=\"");
                    leakInfoMessage.append(doc.getHandle());
                    leakInfoMessage.append("\" numOfNewTrees=\"");
                    leakInfoMessage.append(newTrees.size());
                    leakInfoMessage.append("\" numOfNewNodes=\"");
                    // With a baseline this is the growth since it was taken, and it can be
                    // negative: 120 nodes at baseline and 100 now give -20.
                    leakInfoMessage.append(m_nodesInBaseline == null ? doc.getNumUsedNodes(false) : doc.getNumUsedNodes(false)-m_baselineUsedNodes);
                    leakInfoMessage.append("\">");
                    
                    if (m_instantiationStackTrace != null)
                        leakInfoMessage.append(m_instantiationStackTrace);
                    
                    leakInfoMessage.append("<NewTrees>");
                    Iterator itr = newTrees.iterator();
                    while(itr.hasNext()) {
                        String newTree = (String)itr.next();
                        leakInfoMessage.append(newTree);
                    }
                        
                    leakInfoMessage.append("</NewTrees>");
                    leakInfoMessage.append("</");
                    leakInfoMessage.append(tag);
                    leakInfoMessage.append(">");
                }
            }
            finally {
                doc.unlock();
            }                        
            return leakInfoMessage == null ? null : leakInfoMessage.toString();
        }
    }
    
	// ------------------- NATIVE METHODS --------------------
	// They hand on to NomStore, which holds the documents and their nodes.
	private long create() {
		return NomStore.createDocument();
	}

	private int increaseRefCount(long native_handle) {
		return NomStore.increaseRefCount(native_handle);
	}

	private void delete(long native_handle) {
		NomStore.deleteDocument(native_handle);
	}

	/**
	 * @see com.valmeren.xml.nom.Document#load(byte[])
	 */
	private int readFromBytes(long native_handle, byte[] bytes, int len) throws XMLException {
		return NomStore.parseBytes(native_handle, bytes, len);
	}

	private int readFromFile(long native_handle, String filename) throws XMLException {
		return NomStore.parseFile(native_handle, filename);
	}
	
	static int createElementNode(long native_handle, String tag, int parent) {
		return NomStore.createElement(native_handle, tag, parent);
	}

	private int createDataNode(long native_handle, String data, int parent) {
		return NomStore.createData(native_handle, data, parent, false);
	}
	
	static int createCDataNode (long native_handle, String data, String tag, int parent) {
		if (tag == null) {
			return NomStore.createData(native_handle, data, parent, true);
		}
		return NomStore.createDataElement(native_handle, tag, data, parent, true);
	}
	
	static int createDataElement(long native_handle, String tag, String data, int parent) {
		return NomStore.createDataElement(native_handle, tag, data, parent, false);
	}

	private void lock(long native_handle) {
		NomDocument d = NomStore.document(native_handle);
		if (d != null) {
			d.lock.lock();
		}
	}
	
	private void unlock(long native_handle) {
		NomDocument d = NomStore.document(native_handle);
		if (d != null && d.lock.isHeldByCurrentThread()) {
			d.lock.unlock();
		}
	}

	private int getNumUsedNodes(long native_handle, int printUsedNodes) {
		return NomStore.numUsedNodes(native_handle, printUsedNodes != 0);
	}

	private int includeWhiteSpacesByParsing(long native_handle, int include) {
		NomDocument d = NomStore.document(native_handle);
		if (d == null) {
			return -1;
		}
		d.includeWhiteSpace = include != 0;
		return 0;
	}
	static boolean isXmlExceptionsEnable() {
		return NomStore.s_exceptionsEnabled;
	}
	static void setXmlExceptionsEnable(boolean mode) {
		NomStore.s_exceptionsEnabled = mode;
	}
	private int includeCommentsByParsing (long native_handle, int include) {
		NomDocument d = NomStore.document(native_handle);
		if (d == null) {
			return -1;
		}
		d.includeComments = include != 0;
		return 0;
	}
	private int getUsedNodesList(long native_handle) {
		return NomStore.usedNodesList(native_handle);
	}
	// -------------------------------------------------------
}
