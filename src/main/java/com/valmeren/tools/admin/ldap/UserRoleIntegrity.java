/*
 * Checks referential integrity of user and role entries in the directory and adds each finding to
 * the diagnostics table as a row of severity, "Referential Integrity" and a message, refreshing
 * the table after each row. diagnoseUserRole runs the steps in order: authentication users must
 * point through defaultcontext to a readable entry, and organizational users must point through
 * authenticationuser to one. Next, role DNs under each groupOfNames directly below the search root
 * are gathered into isvRoles. Last, every organizational user under each organization directly
 * below the root has its role references followed recursively. The gathering must come first,
 * because an entry without roles is accepted only when its DN is in isvRoles.
 */
package com.valmeren.tools.admin.ldap;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchResults;

import java.awt.Color;
import java.awt.Toolkit;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;

/**
 * The class <code>UserRoleIntegrity</code> gives the information about the UserRole Integrity
 */

public class UserRoleIntegrity {

    private LDAPConnection connection;

    private TableModelForDiagnostics model;

    private JTable table;

    private JLabel label;

    /**
     * Scratch row reused for every finding; each report builds a new array before handing it to
     * the model.
     */
    private String[] strArray;

    /**
     * DNs of busorganizationalrole entries found below groupOfNames entries; only getLDAPEntries
     * adds to it, and only for that exact filter string.
     */
    private Vector isvRoles = new Vector();

    private DiagnosticsFrame frame;

    private EventViewer panel;

    /**
     * Replaced by a new CyclicReference for every role reference that is checked.
     */
    CyclicReference cycclereference;

    InformationPanel lpanel;

    /**
     * The constructor method takes LDAPCOnnection and DiagnosticFrame as input parameter and sets to its objects
     */
    UserRoleIntegrity(LDAPConnection connection, DiagnosticsFrame frame) {
        this.connection = connection;
        // The frame's split pane must hold an EventViewer on the right and an InformationPanel on
        // the left, and that table's model must be a TableModelForDiagnostics, or these casts
        // throw ClassCastException.
        this.panel = (EventViewer) frame.jSplitPane1.getRightComponent();
        this.lpanel = (InformationPanel) frame.jSplitPane1.getLeftComponent();
        this.table = panel.getTable();
        model = (TableModelForDiagnostics) table.getModel();

    }

    /**
     *  This method takes major responsibility of checking the Consistency of Roles
     */
    public void diagnoseUserRole() {
        // The label stays red while the checks run and is turned green once the role references
        // have been followed.
        lpanel.setLabelColor("Referential Integrity", Color.red);
        // Checking the Auhtentication user Organization
        checkAuthenticationUserOrganization();
        strArray = new String[] {"Information", "Referential Integrity",
                                 "Check for Cordys authenticated users is completed"
        };
        model.addRow(strArray);
        table.updateUI();

        // Checking the Authenticated user in the Organization
        checkAuthUserinOrganization();
        strArray = new String[] {"Information", "Referential Integrity",
                                 "Check for Cordys organizational users is completed"
        };
        model.addRow(strArray);
        table.updateUI();

        // getting all ISV Roles from the Organization
        setISVrolesinTemplate();

        // The direct check for the organizations
        checkOrganizationalRolesinISV();
        lpanel.setLabelColor("Referential Integrity", Color.green);

        JFrame optionPaneParent = new JFrame();
        optionPaneParent.setIconImage(Toolkit.getDefaultToolkit().createImage(((cmcClass != null)
                ? cmcClass
                : (cmcClass = loadClass("com.valmeren.tools.admin.cmc.CordysManagementConsole"))).getResource("CCMU.gif")));
        strArray = new String[] {"Information", "Referential Integrity",
                                 "Check for references of Organizational roles is completed"
        };
        model.addRow(strArray);
        table.updateUI();

    }

    /**
     *  The method checks whether the reference of the Cordys authentication user exist or not
     */
    private void checkAuthenticationUserOrganization() {
        final String CHK_ORGANIZATION = "objectclass=busauthenticationuser"; //Filter to find the authentication users
        try {
            // Subtree search from the directory root; the null attribute list asks for all
            // attributes.
            LDAPSearchResults results = connection.search(LDAPNode.getDirectorySearchRoot(), LDAPConnection.SCOPE_SUB, CHK_ORGANIZATION, null,
                                                          false);
            while (results.hasMore()) {
                // Per-entry try: a failure fetching one result is reported as an Exception row and
                // the loop moves on to the next.
                try {
                    LDAPEntry Element = results.next();
                    // A missing defaultcontext yields an empty string, which is reported as a
                    // warning.
                    String context = LDAPUtil.getStringValue(Element, "defaultcontext", "");
                    try {
                        if (context.length() == 0) {
                            throw new LDAPException("defaultcontext", LDAPException.NO_SUCH_OBJECT, null);
                        }
                        // The read only proves the entry exists; its result is discarded. Throwing
                        // above sends the empty case into the same catch as a failed read, so both
                        // give one Warning row.
                        connection.read(context);
                    } catch (LDAPException le) {
                        strArray = new String[] {"Warning", "Referential Integrity",
                                                 "Default Context organization is not found in " + Element.getDN()
                        };
                        model.addRow(strArray);
                        table.updateUI();
                    }
                } catch (LDAPException e) {
                    strArray = new String[] {"Exception", "Referential Integrity",
                                             "Checking for UserRole Integrity,..Unable to search the entries"
                    };
                    model.addRow(strArray);
                    table.updateUI();
                }
            }
        } catch (LDAPException e) {
            // If the search itself fails, one Exception row is added and no entries are checked.
            strArray = new String[] {"Exception", "Referential Integrity",
                                     "Checking for UserRole Integrity,..Exception in searching Elements "
            };
            model.addRow(strArray);
            table.updateUI();
        }
    }

    /**
     *  This method used to check for the Valid Authenticated User  in the Organization
     */
    private void checkAuthUserinOrganization() {
        final String CHK_ORGANIZATION = "objectclass=busorganizationaluser"; //Filter to find the organizational users
        try {
            LDAPSearchResults results = connection.search(LDAPNode.getDirectorySearchRoot(), LDAPConnection.SCOPE_SUB, CHK_ORGANIZATION, null,
                                                          false);
            while (results.hasMore()) {
                try {
                    LDAPEntry Element = results.next();
                    String authenticationuser = LDAPUtil.getStringValue(Element, "authenticationuser", "");
                    try {
                        // Same pattern as the defaultcontext check: an empty authenticationuser
                        // and an unreadable one both give a Warning for this user.
                        if (authenticationuser.length() == 0) {
                            throw new LDAPException("authenticationuser", LDAPException.NO_SUCH_OBJECT, null);
                        }
                        connection.read(authenticationuser);
                    } catch (LDAPException le) {
                        strArray = new String[] {"Warning", "Referential Integrity",
                                                 "Cordys authentication user is not  found for " + Element.getDN()
                        };
                        model.addRow(strArray);
                        table.updateUI();
                    }
                } catch (LDAPException e) {
                    strArray = new String[] {"Exception", "Referential Integrity",
                                             "Checking for UserRole Integrity ,..Exception in searching Elements "
                    };
                    model.addRow(strArray);
                    table.updateUI();
                }
            }
        } catch (LDAPException e) {
            strArray = new String[] {"Exception", "Referential Integrity",
                                     "Checking for UserRole Integrity ,..Exception in searching Elements "
            };
            model.addRow(strArray);
            table.updateUI();
        }
    }

    /**
     *  This method used to set the ISV Roles in the Template
     */
    private void setISVrolesinTemplate() {
        // Reset so a repeated run does not keep DNs from an earlier one.
        isvRoles = new Vector();

        LDAPEntry[] isv = getLDAPEntries(LDAPNode.getDirectorySearchRoot(), LDAPConnection.SCOPE_ONE,
                                         "objectclass=groupOfNames", false);
        for (int i = 0; i < isv.length; i++) {
            // The returned array is discarded; the call is made for its side effect of filling
            // isvRoles.
            getLDAPEntries(isv[i].getDN(), LDAPConnection.SCOPE_SUB, "objectclass=busorganizationalrole", false);
        }
    }

    /**
     *  This method returns the array of LDAP Entries
     *
     *  @param root The root of the search
     *
     *  @param scope The scope of the search
     *
     *  @param filter The filter which filters the objects
     *
     *  @param returnValues Whether the search returns attribute types only
     *
     *  @return The LDAPEntry array is returned
     */
    private LDAPEntry[] getLDAPEntries(String root, int scope, String filter, boolean returnValues) {
        Vector temp = new Vector();
        LDAPSearchResults searchResults = null;
        try {
            searchResults = connection.search(root, scope, filter, null, returnValues);
            while (searchResults.hasMore()) {
                LDAPEntry entry = searchResults.next();
                // Exact string match: the parenthesised filters used by
                // checkOrganizationalRolesinISV do not match, so their results never enter
                // isvRoles.
                if (filter.equals("objectclass=busorganizationalrole")) {
                    isvRoles.addElement(entry.getDN());
                }
                temp.addElement(entry);
            }
        } catch (LDAPException e) {
            // Entries read before the failure are still returned below, so the caller gets a
            // partial array along with this Exception row.
            strArray = new String[] {"Exception", "Referential Integrity",
                                     "Checking for UserRole Integrity,..Exception in searching Elements "
            };
            model.addRow(strArray);
            table.updateUI();
        }
        LDAPEntry[] entryArray = new LDAPEntry[temp.size()];
        temp.copyInto(entryArray);
        return entryArray;
    }

    /**
     *  This method checks the reference of organizational roles in the ISV
     */
    private void checkOrganizationalRolesinISV() {
        LDAPEntry[] organizations =
                getLDAPEntries(LDAPNode.getDirectorySearchRoot(), LDAPConnection.SCOPE_ONE, "(objectclass=organization)",
                               false);
        // Only organizations directly under the root are scanned, but users are found anywhere
        // below each one.
        for (int i = 0; i < organizations.length; i++) {
            LDAPEntry[] organizationalusers =
                    getLDAPEntries(organizations[i].getDN(), LDAPConnection.SCOPE_SUB, "(objectclass=busorganizationaluser)",
                                   false);
            for (int j = 0; j < organizationalusers.length; j++) {
                // Per-user try, so an exception from one user does not end the loop over the rest.
                try {
                    isValidReferenceRole(organizationalusers[j], organizations[i].getDN());
                } catch (Exception le) {
                    // Suppresing the exception
                }
            }
        }
    }

    /**
     *  The method reports the roles of the given entry that are not valid, following role references recursively
     *
     *  @param organizationalUser the orgnizational user object to be checked
     *
     */
    private void isValidReferenceRole(LDAPEntry organizationalUser, String organization) {
        String[] roles = LDAPUtil.getStringValues(organizationalUser, "role");
        if (roles.length > 0) {
            for (int i = 0; i < roles.length; i++) {
                try {
                    // A role DN that cannot be read throws here and gives a Warning naming the
                    // entry being examined, which is the user or, deeper in the recursion, the
                    // role that holds the reference.
                    LDAPEntry check = connection.read(roles[i]);
                    // A new detector is built for each role, and findEntry must run before
                    // isCycleReference is asked.
                    cycclereference = new CyclicReference(connection, frame, "");
                    cycclereference.findEntry(check);
                    if (!cycclereference.isCycleReference()) {
                        // Only roles without a cycle that carry busorganizationalrole are
                        // followed, which keeps the recursion from looping. Example: user to roleA
                        // to roleB, where roleB has no role values; roleB is then reported unless
                        // its DN is in isvRoles.
                        if (LDAPUtil.containsStringValue(check, "objectclass", "busorganizationalrole", true)) {
                            isValidReferenceRole(connection.read(roles[i]), organization);
                        }
                    }
                } catch (LDAPException le) {
                    strArray = new String[] {"Warning", "Referential Integrity",
                                             "Not a valid role in Cordys " + organizationalUser.getDN()
                    };
                    model.addRow(strArray);
                    table.updateUI();
                }
            }
        } else {
            // An entry with no role values is accepted only when its DN was gathered into
            // isvRoles; otherwise, for example a user with no roles, it is reported.
            if (!isvRoles.contains(organizationalUser.getDN())) {
                strArray = new String[] {"Warning", "Referential Integrity",
                                         "Not a valid role in Cordys " + organizationalUser.getDN()
                };
                model.addRow(strArray);
                table.updateUI();
            }
        }
    }

    // Used for caching
    static Class cmcClass; // "com.valmeren.tools.admin.cmc.CordysManagementConsole"

    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ctnf) {
            throw new NoClassDefFoundError(ctnf.getMessage());
        }
    }

}
