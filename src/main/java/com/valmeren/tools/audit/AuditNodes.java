package com.valmeren.tools.audit;

import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The bodies of Audit's routines, on NOM nodes.
 */
class AuditNodes
{
	private static final int ELEMENT = 8;

	static int merge(int snapshot, int methodResponse, int keys, int numberOfObjects)
	{
		int copied = 0;
		int count = 0;
		for (int object = Node.getFirstElement(keys); object != 0 && count < numberOfObjects; object = nextElement(object), count++)
		{
			List records = new ArrayList();
			collect(methodResponse, Node.getLocalName(object), records);
			for (int i = 0; i < records.size(); i++)
			{
				Node.duplicateAndAppendToChildren(((Integer) records.get(i)).intValue(), ((Integer) records.get(i)).intValue(), snapshot);
				copied++;
			}
		}
		return copied;
	}

	static int difference(int oldSnapshot, int newSnapshot, int keys)
	{
		Document doc = Node.getDocument(oldSnapshot);
		int diff = doc.createElement("diff");
		for (int object = Node.getFirstElement(keys); object != 0; object = nextElement(object))
		{
			String name = Node.getLocalName(object);
			List keyFields = new ArrayList();
			for (int key = Node.getFirstElement(object); key != 0; key = nextElement(key))
			{
				if ("key".equals(Node.getLocalName(key)))
				{
					keyFields.add(Node.getData(key).trim());
				}
			}
			Map oldRecords = index(oldSnapshot, name, keyFields);
			Map newRecords = index(newSnapshot, name, keyFields);
			for (java.util.Iterator it = newRecords.keySet().iterator(); it.hasNext();)
			{
				Object identity = it.next();
				int newRecord = ((Integer) newRecords.get(identity)).intValue();
				Integer oldRecord = (Integer) oldRecords.get(identity);
				if (oldRecord == null)
				{
					tuple(doc, diff, 0, newRecord);
				}
				else if (!Node.writeToString(oldRecord.intValue(), false).equals(Node.writeToString(newRecord, false)))
				{
					tuple(doc, diff, oldRecord.intValue(), newRecord);
				}
			}
			for (java.util.Iterator it = oldRecords.keySet().iterator(); it.hasNext();)
			{
				Object identity = it.next();
				if (!newRecords.containsKey(identity))
				{
					tuple(doc, diff, ((Integer) oldRecords.get(identity)).intValue(), 0);
				}
			}
		}
		return diff;
	}

	static int convert(int response, int object)
	{
		Document doc = Node.getDocument(response);
		String name = Node.getLocalName(object);
		int result = doc.createElement(name + "Records");
		List rows = new ArrayList();
		collect(response, "old", rows);
		for (int i = 0; i < rows.size(); i++)
		{
			addRecord(doc, result, name, Node.getFirstElement(((Integer) rows.get(i)).intValue()));
		}
		return result;
	}

	private static void addRecord(Document doc, int result, String name, int row)
	{
		if (row == 0)
		{
			return;
		}
		int record = doc.createElement(name, result);
		for (int field = Node.getFirstElement(row); field != 0; field = nextElement(field))
		{
			Node.duplicateAndAppendToChildren(field, field, record);
		}
	}

	/** Records of the object in a snapshot by their identity, in document order. */
	private static Map index(int snapshot, String name, List keyFields)
	{
		List records = new ArrayList();
		collect(snapshot, name, records);
		Map index = new LinkedHashMap();
		for (int i = 0; i < records.size(); i++)
		{
			int record = ((Integer) records.get(i)).intValue();
			String identity;
			if (keyFields.isEmpty())
			{
				identity = Node.writeToString(record, false);
			}
			else
			{
				StringBuffer b = new StringBuffer();
				for (int k = 0; k < keyFields.size(); k++)
				{
					b.append(Node.getDataElement(record, (String) keyFields.get(k), "")).append('\u0000');
				}
				identity = b.toString();
			}
			index.put(identity, new Integer(record));
		}
		return index;
	}

	private static void tuple(Document doc, int diff, int oldRecord, int newRecord)
	{
		int tuple = doc.createElement("tuple", diff);
		if (oldRecord != 0)
		{
			Node.duplicateAndAppendToChildren(oldRecord, oldRecord, doc.createElement("old", tuple));
		}
		if (newRecord != 0)
		{
			Node.duplicateAndAppendToChildren(newRecord, newRecord, doc.createElement("new", tuple));
		}
	}

	/** The elements named name below node (not below a match), in document order. */
	private static void collect(int node, String name, List found)
	{
		for (int child = Node.getFirstElement(node); child != 0; child = nextElement(child))
		{
			if (name.equals(Node.getLocalName(child)))
			{
				found.add(new Integer(child));
			}
			else
			{
				collect(child, name, found);
			}
		}
	}

	private static int nextElement(int node)
	{
		int sibling = Node.getNextSibling(node);
		while (sibling != 0 && Node.getType(sibling) != ELEMENT)
		{
			sibling = Node.getNextSibling(sibling);
		}
		return sibling;
	}
}
