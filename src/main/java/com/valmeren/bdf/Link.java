package com.valmeren.bdf;

/**
 * Link serves as a runtime pointer from one business document to another business document. Each 
 * link has an identifier, which is used to match referrals to each other. A Link can only be active 
 * in one business document, but can be referenced multiple times by multiple other business 
 * documents in the same document. Each Link can be used to retrieve the referred business document.
 * @see BusinessDocumentManager
 * @see ComplexType
 */
public class Link
{
    /**
     * Used as the only key for equals and as the key in the document's link table.
     */
    private String identifier;
    private ComplexType referredElement;
    private com.valmeren.bdf.valmeren.Tuple tuple;
    /**
     * May hold the same element several times; removeReferringElement removes every occurrence.
     */
    private java.util.Vector hrefs = new java.util.Vector();
    
    /**
     * Creates a new Link with specified identifier. This identifier must be identical
     * to the tag-identifier used for all referrals to this Tuple (business document) from other tuples.
     * @param identifier The identifier of this link.
     */
    public Link(String identifier)
    {
    	this.identifier = identifier;
    }
    /**
     * Retrieves the String identifier of this link.
     * @return The String identifier of this link.
     */
    public String getIdentifier()
    {
    	return identifier;
    }    
    /**
     * Sets the native tuple identifier of this link to a certain tuple. This
     * structure should only be used by developers of technal support classes. Applications
     * which use this structure yield bad code quality.
     * @param tuple The new native tuple identifier of this structure
     */
    public void setTuple(com.valmeren.bdf.valmeren.Tuple tuple)
    {
    	this.tuple = tuple;
    }
    /**
     * Retrieves a native tuple identifier for this link. This structure
     * should only be used by developers of technal support classes. Applications
     * which use this structure yield bad code quality.
     * @return The native tuple identier of  the structure
     */    
    public com.valmeren.bdf.valmeren.Tuple getTuple()
    {
    	return tuple;
    }
    /**
     * Adds an element to the set of objects which refer to this object.
     */
    public void addReferringElement(ComplexType complexType)
    {
    	// No duplicate check is made here.
    	hrefs.addElement(complexType);
    }
    /**
     * Removes an element, including all its occurrences, from the set of objects which refer to this object.
     */
    public void removeReferringElement(ComplexType complexType)
    {
    	while(hrefs.removeElement(complexType)) ;
    }
    /**
     * Retrieves an enumeration over the complex automation types that refer to this one.
     * @return A set of complex types that refer to the linked complex type
     */
    public java.util.Enumeration getReferringElements()
    {
    	return hrefs.elements();
    }
    /**
     * Retrieve the business document referred to by this link. The link must have a tuple,
     * or this method will return null. The current version of the tuple is used if it exists,
     * otherwise the original. The result is kept for subsequent calls.
     * @return The business document referred to by this link
     */
    public ComplexType getReferredElement()
    {
        // The first non-null result is cached, so later changes to the tuple's versions are not
        // picked up. A null result is retried on the next call.
        if(referredElement==null && tuple != null)
        {
            referredElement = tuple.getCurrent();
            // Falls back to the original when the tuple has no current version.
            if(referredElement==null) referredElement = tuple.getOriginal();
        }
        
        return referredElement;
    }
    /**
     * Checks for equality by link identifier.
     * @param obj The link to compare this one with
     * @return True if the to link make reference to the same link
     */
    public boolean equals(Object obj)
    {
    	if(this==obj) return true;
		if(obj==null) return false;
		if((obj instanceof Link)==false) return false;
		Link that= (Link)obj;
		
		// Only the identifier is compared; the tuple, the referred element and the referrers are
		// ignored.
		if(!this.identifier.equals(that.identifier)) return false;
		
		return true;
    }
    /**
     * Retrieves the identier for debug log etc.
     */
    public String toString()
    {
        return identifier;
    }    
}
