/*
 * Scans the directory for busconnectionpoint entries and reports, as WARNING rows in the
 * diagnostics table, socket-style labeleduri values that two entries share. The constructor hooks
 * into the frame's split pane, whose right side must be an EventViewer and left side an
 * InformationPanel. searchConnectionPoints then runs the search and adds Information, WARNING or
 * EXCEPTION rows. It turns the URI Scanner label red while it runs and green when it succeeds.
 */
package com.valmeren.tools.admin.ldap;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchResults;

import java.awt.Color;
import java.util.HashSet;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JTable;

public class ConnectionPointDiagnizer{

  private LDAPConnection ldapConnection;
  /**
   * This holds the keys seen so far, and connectionPointsTable maps each key to the DN that first
   * used it. Neither is ever cleared, so a second scan on the same instance reports every socket
   * URI again as a duplicate of itself.
   */
  private HashSet connectionPointSet;
  private Hashtable connectionPointsTable;
  public TableModelForDiagnostics model;
  public JTable table;
  public JLabel label;
  public String strArray[];
  public DiagnosticsFrame frame;
  public EventViewer panel;
  public InformationPanel lpanel;

  public ConnectionPointDiagnizer(LDAPConnection connection, DiagnosticsFrame frame) {
    ldapConnection = connection;
    connectionPointSet = new HashSet();
    connectionPointsTable = new Hashtable();
    this.panel = (EventViewer)frame.jSplitPane1.getRightComponent();
    this.lpanel=(InformationPanel)frame.jSplitPane1.getLeftComponent();
    table = panel.getTable();
    model = (TableModelForDiagnostics) table.getModel();
    lpanel.fillTextArea("URI Scanner :\n");
    lpanel.fillTextArea("Checks for connection points configured on same machine having same ports.");
  }

  void searchConnectionPoints(){
    try{
      lpanel.setLabelColor("URI Scanner", Color.red);
      strArray = new String[]{"Information","URIScanner","Checking for invalid URIs in "+LDAPNode.getDirectorySearchRoot()};
      model.addRow(strArray);
        String filter = "objectclass=busconnectionpoint";
        LDAPSearchResults results = ldapConnection.search(LDAPNode.getDirectorySearchRoot(),
                LDAPConnection.SCOPE_SUB, filter, null, false);

        while (results.hasMore()) {
          LDAPEntry entry = results.next();

          // An entry that has no labeleduri gives an empty array, so the scan goes on with the
          // next entry.
          String[] labUri = LDAPUtil.getStringValues(entry, "labeleduri");

          for (int i = 0; i < labUri.length; i++) {
            if (labUri[i].toLowerCase().startsWith("zipsocket") || labUri[i].toLowerCase().startsWith("socket")) {
              // socket URIs are compared on the part from the first colon on, ignoring the scheme
              if (!connectionPointSet.add(labUri[i].substring(labUri[i].indexOf(":")))) {
                strArray = new String[]{"WARNING","URIScanner",connectionPointsTable.get(labUri[i].substring(labUri[i].indexOf(":"))) + " and " + entry.getDN() + " have same labeleduri"};
                model.addRow(strArray);
              } else {
                connectionPointsTable.put(labUri[i].substring(labUri[i].indexOf(":")), entry.getDN());
              }

            }
          }
        }
        strArray = new String[]{"Information","URIScanner","Check for invalid URIs completed"};
        model.addRow(strArray);
        lpanel.setLabelColor("URI Scanner", Color.green);
       }

      catch (LDAPException ex) {
        strArray = new String[] {"EXCEPTION","URIScanner",ex.getMessage()};
        model.addRow(strArray);
      }
      catch(Exception ex){
        strArray = new String[] {"EXCEPTION","URIScanner",ex.toString()};
        model.addRow(strArray);
       }
    table.updateUI();
    }
}
