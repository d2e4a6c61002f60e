package com.valmeren.problemregistry;

import com.valmeren.util.system.Native;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Class for any general problem.
 */
public abstract class Problem
{
    final String m_problemText;

    final String m_originatorID;

    final String m_guid;

    final String m_createdAt;

    /**
     * Offset of the local timezone from UTC.
     */
    private final static long LOCAL_UTC_OFFSET = Calendar.getInstance().getTimeZone().getOffset(System.currentTimeMillis());

    /**
     * @param originatorID	originator of the problems (could be any identification)
     * @param problemText 	Exact text to describe the problem
     */
    public Problem(String originatorID, String problemText)
    {
        if ( originatorID == null )
        {
            throw new RuntimeException(" Cannot create the instance with originatorID as null or owner as null.");
        }
        this.m_originatorID = originatorID;
        this.m_problemText = problemText;
        // create a unique id through this native method
        this.m_guid = Native.createGuid();
        // Timestamp.toString formats in the default time zone, so the text carries local wall-clock
        // time.
        this.m_createdAt = new Timestamp(System.currentTimeMillis()).toString();
    }


    /**
     * Generates XML out of this object. Adds a child node under the parent node given
     * @param parentNode	the parent XML node (XML) under which a node will be created that represents the given problem
     */
    public void generateXML ( int parentNode )
    {
        // A zero handle means there is no parent node, so nothing is written.
        if ( parentNode != 0 )
        {
	    // The id attribute set here is what getProblemNodeFromParent searches on to find this
	    // problem again.
	    int problemNode = Node.createTextElement("problem", m_problemText, parentNode);
	    Node.setAttribute ( problemNode, "id", m_guid);
	    Node.setAttribute ( problemNode, "originatorId", m_originatorID);
	    Node.setAttribute( problemNode, "creationTime", m_createdAt);
        }
    }

    /**
     * The XML node under which this problem is found in the given parent node
     * @param problemsParentNode	The root XML node from which we will start searching for the problem node
     * @param problem				The problem for which we want the XML <code>problem</code> node
     * @return The XML node under which this problem is found or 0 if the problem instance was not found
     */
	public static int getProblemNodeFromParent(int problemsParentNode, Problem problem)
	{
        int problemNode = 0; 
        // The problem argument is only used when the parent is non-zero; a null problem then fails
        // in getID.
        if (problemsParentNode != 0)
        	problemNode = Find.firstMatch ( problemsParentNode, "<><problem id=\"" + problem.getID() + "\"" );
        
        return problemNode;
	}
    
    /**
     * Resolves the given problem
     *
     * @return boolean - success/failure of resolving the given problem
     */
    public abstract boolean resolveProblem ();

    /**
     * Print the content of this object
     * @return string text
     */
    public String toString()
    {
        return ("ID='" + m_guid +
    		    "' ,ORIGINATOR= '" + m_originatorID 
    		    	+ "' ,PROBLEM TEXT='" + m_problemText  + 
                "' , CREATED AT='" +m_createdAt +"'.");

    }


    /**
     * @return String - the m_problemText
     */
    public String getProblemText() {
        return m_problemText;
    }

    /**
     * @return String- the m_guid
     */
    public String getID() {
        return m_guid;
    }

    /**
     * @return String - the time of creation
     */
    public String getTimeOfCreation()
    {
        return m_createdAt;
    }

    /**
     * @return String - the object which is the originator of problems.
     */
    public String getOriginatorID()
    {
        return m_originatorID;
    }

}
