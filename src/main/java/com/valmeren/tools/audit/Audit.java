package com.valmeren.tools.audit;

/**
 * Declares the native routines that work on NOM node handles (ints) held in the XML documents of
 * the calling process.
 * <p>
 * The routines read a keys element as the job definitions hold it: one child per audited object,
 * named like the object's records, holding a {@code <key>} child for each field that identifies a
 * record (no key field: the whole record is its identity) and the {@code <auditTable>} of the
 * object. The bodies live in AuditNodes.
 */
public class Audit
{

	/**
	 * Copies every record of the objects in keys (the first tempId of them) found in the method
	 * response responseNode into the snapshot xsdNode. Returns the number of records copied.
	 * Called as mergeResponse(snapshot, methodResponse, keys, numberOfObjects, 1).
	 */
	public static int mergeResponse(int responseNode, int xsdNode, int targetNode, int tempId, int temptime)
	{
		return AuditNodes.merge(responseNode, xsdNode, targetNode, tempId);
	}
	
	/**
	 * Compares two snapshots, xsdNode (old) and responseNode (new), record by record, records being
	 * matched by the key fields given in diffElements (the keys). Returns a new element whose
	 * children are update tuples: {@code <tuple><new>record</new></tuple>} for an added record,
	 * {@code <tuple><old>record</old></tuple>} for a removed one and both for a changed one.
	 */
	public static int xmlDifference(int xsdNode,int responseNode,int diffElements)
	{
		return AuditNodes.difference(xsdNode, responseNode, diffElements);
	}
	
	/**
	 * Turns the rows of an audit table query response (tuple/old/row) into records of the object
	 * xsdNode: each row becomes an element named like the object holding the row's fields. Returns
	 * a new element whose children are those records.
	 */
	public static int convertResponse(int responseNode, int xsdNode)
	{
		return AuditNodes.convert(responseNode, xsdNode);
	}
}
