package com.valmeren.tools.admin.ldap;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * This <code>ToolChecker</code> class shows the status of tool processing
 */
public class ToolChecker extends Thread {

    private Normalization normalization;

    private ACLIntegrityChecker checker;

    private ProcessorIntegrityChecker processorIntegrityChecker;

    private SoapNodeIntegrity soapNodeIntegrity;

    private UserRoleIntegrity userRoleIntegrity;

    private CyclicReference cycleReference;

    private InValidEntries inValidEntries;

    private RoleMenuIntegrityChecker roleMenuIntegrityChecker;

    /**
     * No branch of setObject assigns this field, so the schema step in run is skipped unless it is
     * set some other way.
     */
    private SchemaRepair repair;

    private ConnectionPointDiagnizer cpDiagnizer;

    private JLabel gifLabel;

    /**
     *  The constructor method of the class which takes the label as input parameter
     */
    ToolChecker(JLabel gifLabel) {
        this.gifLabel = gifLabel;
    }

    /**
     * This method takes the Object as parameter and tries to assign to its  objects
     *  @param object
     */
    public void setObject(Object object) {
        // Each call assigns at most one checker, chosen by its type; objects of any other type are
        // ignored.
        if (object instanceof Normalization) {
            this.normalization = (Normalization) object;
        } else if (object instanceof ACLIntegrityChecker) {
            this.checker = (ACLIntegrityChecker) object;
        } else if (object instanceof ProcessorIntegrityChecker) {
            this.processorIntegrityChecker = (ProcessorIntegrityChecker) object;
        } else if (object instanceof SoapNodeIntegrity) {
            this.soapNodeIntegrity = (SoapNodeIntegrity) object;
        } else if (object instanceof UserRoleIntegrity) {
            this.userRoleIntegrity = (UserRoleIntegrity) object;
        } else if (object instanceof CyclicReference) {
            this.cycleReference = (CyclicReference) object;
        } else if (object instanceof InValidEntries) {
            this.inValidEntries = (InValidEntries) object;
        } else if (object instanceof RoleMenuIntegrityChecker) {
            this.roleMenuIntegrityChecker = (RoleMenuIntegrityChecker) object;
        } else if (object instanceof ConnectionPointDiagnizer) {
            this.cpDiagnizer = (ConnectionPointDiagnizer) object;
        }
    }

    /**
     *  This method used to perform the diagnostic actions whenever the thread is started
     */
    public void run() {
        // Diagnosing the Normalization
        if (this.normalization != null) {
            normalization.diagnoseNormalization();
        }

        // Diagnosing the ACL Integrity
        if (this.checker != null) {
            this.checker.diagnoseACLIntegrity();
        }

        // Diagnosing the Processor Integrity
        if (this.processorIntegrityChecker != null) {
            this.processorIntegrityChecker.diagnoseProcessChecker();
        }

        // Diagnosing the Soap Node Integrity
        if (this.soapNodeIntegrity != null) {
            this.soapNodeIntegrity.diagnoseSoapNodeIntigrity();
        }

        // Diagnosing the Menu Role Integrity
        if (roleMenuIntegrityChecker != null) {
            roleMenuIntegrityChecker.diagnoseMenus();
        }

        // Diagnosing the User Role Integrity
        if (this.userRoleIntegrity != null) {
            this.userRoleIntegrity.diagnoseUserRole();
        }

        // Diagnosing the Cyclic Reference of Roles
        if (this.cycleReference != null) {
            cycleReference.diagnoseCyclicRefernce();
        }

        // Diagnosing the Invalid Entries
        if (this.inValidEntries != null) {
            this.inValidEntries.diagnoseInValidEntries();
        }

        //Diagnosing the Schema Repair
        if (repair != null) {
            repair.diagnoseSchema();
        }

        // Diagnosing the Connection Point
        if (cpDiagnizer != null) {
            cpDiagnizer.searchConnectionPoints();
        }

        // The completion icon is set from this worker thread rather than the Swing event thread.
        gifLabel.setIcon(new ImageIcon(((toolCheckerClass != null)
                                       ? toolCheckerClass
                                       : (toolCheckerClass = loadClass("com.valmeren.tools.admin.ldap.ToolChecker"))).
                                       getResource("CCMU completed.gif")));

    }

    // Used for caching
    static Class toolCheckerClass; // "com.valmeren.tools.admin.ldap.ToolChecker"

    /**
     * Class lookup for the icon resource; a missing class becomes a NoClassDefFoundError.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ctnf) {
            throw new NoClassDefFoundError(ctnf.getMessage());
        }
    }

}
