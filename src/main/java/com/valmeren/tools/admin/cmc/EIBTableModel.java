/*
 * Table model whose addRow(Object), getElementAt and deleteRowAll do nothing or return an empty
 * string.
 */
package com.valmeren.tools.admin.cmc;

import javax.swing.table.DefaultTableModel;

public class EIBTableModel extends DefaultTableModel {

  public EIBTableModel() {
    super();
  }



  public void addRow(Object object){
  }

  public Object getElementAt(int index)
  {
    return "";
  }

  public void deleteRowAll(){
  }

}
