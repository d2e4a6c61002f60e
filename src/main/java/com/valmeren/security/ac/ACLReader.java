package com.valmeren.security.ac;

/**
 * Reader used by the access control library to fetch access control information, mapped users,
 * menus and sub roles from a directory back-end.
 */
public interface ACLReader
{
    /**
     * Reads the access control information for the specified organizational user.
     * @param organizationalUser The organizational user name of for whose access rights are to be returned.
     * @param cellName The name of the cell to search for.
     * @param parentElement The element to which child elements of the cell must be attached.
     * @param errorElement Optionally store error information (if any) in this node.
     * @return Return 0 if the function could successfully retreive the cell, or a negative number to indicate failure.
     */
    public int readAccessControlInformation(String organizationalUser,String cellName,int parentElement,int errorElement);

    /**
     * Reads the mapped user information for the specified organizational user.
     * @param organizationalUsername The organizational user name for whom this function must fetch the information from.
     * @param cellName If the directory back-end allows for multiple mapped users for one organizational user then this method should examine
     * the cell name.
     * @param parentElement The parent element to which parts of the mapped user information must ne appended to.
     * @param errorElement Optionally return error information in this element.
     * @return Return 0 if the mapped user could be retreived or an negative number to indicate failure.
     */
    public int readMappedUserInformation(String organizationalUsername,String cellName,int parentElement,int errorElement);

    /**
     * Implement this function if the directory back-end support the retrieval of a group of menus for the specified role dn.
     * @param roleDN The role of which the menu's must be fetched.
     * @param resultElement The result of the fectching the menu's must be attached to this element.
     * @param levels The number of 'level deep' the menu structure must be searched for.
     */
    public void readMenus(String roleDN,int resultElement,int levels);
    
    /**
     * Implement this function if the directory back-end support the retrieval of a group sub roles for the specified role dn. 
     * @param roleDN The role of which the sub roles must be fetched.
     * @param resultElement The result of the fectching the sub roles must be attached to this element.
     * @param levels  The number of 'level deep' the role structure must be searched for.
     */
    public void readSubRoles(String roleDN,int resultElement,int levels);
}
