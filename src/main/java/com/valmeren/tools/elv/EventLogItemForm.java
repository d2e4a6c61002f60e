package com.valmeren.tools.elv;

import com.valmeren.tools.CustomScrollBar;
import com.valmeren.tools.CustomScrollBarUI;
import com.valmeren.xml.nom.Document;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

/**
 * Dialog showing the details of a single event log item.
 */
public class EventLogItemForm extends JDialog
{

    JTable jtblEventLogListView;

    /**
     * the BusEventLogViewer form
     */
    private EventLogViewerForm eventLogViewerForm;

    /**
     *event Log list itemneeds to be displayed
     */
    private EventLogListItem ellItem;

    /**
     *holds the earlier hold status
     */
    private boolean oldHoldStatus ;

    /**
     * Static and shared by every dialog instance.
     */
    private  static Document document = new Document();

    /**
     *index related to listviewer
     */
    private int index;

    /**
     *scroll pane holding the BusDoc text area
     */
    private JScrollPane jspBusDoc;

    /**
     *holds  the date value
     */
    private JLabel jlblDateValue;

    /**
    *holds thread related to event log item
     */
    private JLabel jlblThread;

    /**
    *Computer related to event log item
     */
    private JLabel jlblComputerValue;
    /**
     *Holds  the category label
     */
    private JLabel jlblCategory;

    private JLabel jlblCategoryValue;
    /**
     * holds the component related to the event log item
     */
    private JLabel jlblComponentValue;
    private JLabel jlblThreadValue;
    private JLabel jlblDate;
    private JLabel jlblComponent;

    /**
     *text area that holds The BusDoc message related to the EventLog item
     */
    private JTextArea jtaBusDoc;
    private JButton jbtnPrevious;
    private JLabel jlblComputer;
    private JButton jbtnNext;
    /**
     * holds the tracelevel name
     */
    private JLabel jlblTraceLevel;
    /**
     * holds the tracel level value
     */
    private JLabel jlblTraceLevelValue;
    private JLabel jlblTraceLevelIcon;
    /**
     * icon resources, indexed by trace level
     */
    private String iconArray[]={"unknown-24.gif",
                                         "debug-24.gif",
                                         "audit-24.gif",
                                         "info-24.gif",
                                         "warning-24.gif",
                                         "error-24.gif",
                                         "critical-24.gif"};
    private int iconValue = 0;
    private Icon gif;
    private JLabel jlblTraceLevelICon;

    /**
     * Cached lazily by classForName and used to resolve icons relative to EventLogViewerForm.
     */
    static Class eventLogViewerFormClass;



    /**
     * The no-argument form leaves ellItem null, so initComponents throws NullPointerException at
     * the trace level read.
     */
    public EventLogItemForm(){
        initComponents();
    }

    /**
     * Constructor, to initialize the EventLogDialog
     * @param eventLogListView JTable holding the event log items
     * @param index the index of the event log item
     * @param holdStatus the hold value
     * @param eventLogViewerForm the BusEventLogViewer JPanel reference
     * @param ellItem The eventLogListItem which needs to be displayed
     */
    public EventLogItemForm(JTable eventLogListView, int index, boolean
                                        holdStatus, EventLogViewerForm eventLogViewerForm,
                                        EventLogListItem ellItem)
    {
		// Lets the window listener added in initComponents receive close events.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try
        {
            this.jtblEventLogListView = eventLogListView;
            oldHoldStatus             = holdStatus;
            this.eventLogViewerForm   = eventLogViewerForm;
            this.index                = index;
            this.ellItem              = ellItem;
            initComponents();
            updateUI();
            // The dialog opens as soon as it is constructed; failures are only printed.
            setVisible(true);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }


    /*
     * Method used to initialize various components on the EventLogDialog
     */
    private void initComponents() //GEN-BEGIN:initComponents
    {
        jlblTraceLevel = new javax.swing.JLabel();
        jlblCategory = new javax.swing.JLabel();
        jlblDate = new javax.swing.JLabel();
        jlblThread = new javax.swing.JLabel();
        jlblComponent = new javax.swing.JLabel();
        jlblComputer = new javax.swing.JLabel();
        jlblTraceLevelValue = new javax.swing.JLabel();
        jlblCategoryValue = new javax.swing.JLabel();
        jlblDateValue = new javax.swing.JLabel();
        jlblThreadValue = new javax.swing.JLabel();
        jlblComponentValue = new javax.swing.JLabel();
        jlblComputerValue = new javax.swing.JLabel();
        jbtnPrevious = new javax.swing.JButton();
        jbtnNext = new javax.swing.JButton();
        jspBusDoc = new javax.swing.JScrollPane();
        jtaBusDoc = new javax.swing.JTextArea();
        jlblTraceLevelIcon = new javax.swing.JLabel();

        // Absolute layout, so every component is positioned by its own setBounds call.
        getContentPane().setLayout(null);

        setTitle("Event Item");
        addComponentListener(new java.awt.event.ComponentAdapter()
        {
            public void componentResized(java.awt.event.ComponentEvent evt)
            {
                formComponentResized(evt);
            }
        }
        );

        addWindowListener(new java.awt.event.WindowAdapter()
        {
            public void windowClosing(java.awt.event.WindowEvent evt)
            {
                // Tells the viewer form the dialog is going away before the window is disposed.
                eventLogViewerForm.closeLogItemForm();
                exitForm(evt);
            }
        }
        );

        jlblTraceLevel.setText("Trace Level");
        getContentPane().add(jlblTraceLevel);
        jlblTraceLevel.setBounds(55, 6, 79, 17);

        jlblCategory.setText("Category");
        getContentPane().add(jlblCategory);
        jlblCategory.setBounds(55, 26, 79, 17);

        jlblDate.setText("Time");
        getContentPane().add(jlblDate);
        jlblDate.setBounds(55, 46, 79, 17);

        jlblThread.setText("Thread");
        getContentPane().add(jlblThread);
        jlblThread.setBounds(55, 66, 79, 17);

        jlblComponent.setText("Component");
        getContentPane().add(jlblComponent);
        jlblComponent.setBounds(55, 86, 79, 17);

        jlblComputer.setText("Computer");
        getContentPane().add(jlblComputer);
        jlblComputer.setBounds(55, 108, 79, 17);

        // Needs ellItem set before initComponents runs, which the full constructor does.
        iconValue=ellItem.tracelevel;
        jlblTraceLevelIcon.setIcon(new ImageIcon((
                (eventLogViewerFormClass==null)?
                (eventLogViewerFormClass=classForName("com.valmeren.tools.elv.EventLogViewerForm")):eventLogViewerFormClass)
                .getResource(iconArray[iconValue])));
        getContentPane().add(jlblTraceLevelIcon);
        // The icon's x of 15 leaves room before the labels that start at x 55.
        jlblTraceLevelIcon.setBounds(15, 4, 30, 35);

        jlblTraceLevelValue.setText(""+iconValue+"");
        getContentPane().add(jlblTraceLevelValue);
        jlblTraceLevelValue.setBounds(145, 6, 20, 17);

        jlblCategoryValue.setText(" ");
        getContentPane().add(jlblCategoryValue);
        jlblCategoryValue.setBounds(145, 26, 400, 17);

        jlblDateValue.setText(" ");
        getContentPane().add(jlblDateValue);
        jlblDateValue.setBounds(145, 46, 400, 17);

        jlblThreadValue.setText(" ");
        getContentPane().add(jlblThreadValue);
        jlblThreadValue.setBounds(145, 66, 400, 17);

        jlblComponentValue.setText(" ");
        getContentPane().add(jlblComponentValue);
        jlblComponentValue.setBounds(145, 86, 400, 17);

        jlblComputerValue.setText(" ");
        getContentPane().add(jlblComputerValue);
        jlblComputerValue.setBounds(145, 108, 400, 17);

        jbtnPrevious.setFont(new java.awt.Font("Dialog", 1, 20));
        jbtnPrevious.setText("^");
        jbtnPrevious.setToolTipText("Previous Item");
        jbtnPrevious.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jbtnPreviousActionPerformed(evt);
            }
        }
        );

        getContentPane().add(jbtnPrevious);
        // At x 580 with width 47 the button reaches 627, inside the initial width of 636; the
        // resize handler then keeps it 30 pixels from the right edge.
        jbtnPrevious.setBounds(580, 16, 47, 47);

        jbtnNext.setFont(new java.awt.Font("Dialog", 0, 20));
        jbtnNext.setText("v");
        jbtnNext.setToolTipText("Next Item");
        jbtnNext.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jbtnNextActionPerformed(evt);
            }
        }
        );

        getContentPane().add(jbtnNext);
        jbtnNext.setBounds(580, 68, 44, 49);


		CustomScrollBar hsbForBusDoc = new CustomScrollBar();
		hsbForBusDoc.setScrollBarUI(new CustomScrollBarUI());
		hsbForBusDoc.setUnitIncrement(10);
		hsbForBusDoc.setOrientation(JScrollBar.HORIZONTAL);

		CustomScrollBar vsbForBusDoc=new CustomScrollBar();
		vsbForBusDoc.setScrollBarUI(new CustomScrollBarUI());
		vsbForBusDoc.setUnitIncrement(10);
		vsbForBusDoc.setOrientation(JScrollBar.VERTICAL);

		jspBusDoc.setHorizontalScrollBar(hsbForBusDoc);
		jspBusDoc.setVerticalScrollBar(vsbForBusDoc);

		jtaBusDoc.setLineWrap(true);
        jtaBusDoc.setWrapStyleWord(true);

        jspBusDoc.setViewportView(jtaBusDoc);
        getContentPane().add(jspBusDoc);
        // This size only holds until the first resize, where formComponentResized recomputes it.
        jspBusDoc.setBounds(14, 140, 610, 495);
		// pack sizes the window from its contents; setSize below overrides that with a fixed 636
		// by 633.
		pack();

		Dimension screenSize= Toolkit.getDefaultToolkit().getScreenSize();
		int initFormWidth=636;
		int initFormHeight=633;
		setSize(new Dimension(initFormWidth,initFormHeight));
        // Centres the dialog, for example (1920 - 636) / 2 = 642 on a screen 1920 pixels wide.
        setLocation((screenSize.width - initFormWidth) / 2,
        			(screenSize.height - initFormHeight) / 2);

	} //GEN-END:initComponent


    /*
     * Method invoked when the "Next" button is pressed
     * Finds the selected event log Item from the eventLogListView table and
     * displays the next row.
     */
    private void jbtnNextActionPerformed(ActionEvent evt)
    {
        try{
            ELLItemModel tableModel = (ELLItemModel) jtblEventLogListView.getModel();
            int count = jtblEventLogListView.getRowCount();


            // Wraps to the first row; with 5 rows, index 4 goes to 0. An empty table also gives 0,
            // and getElementAt may then fail.
            if(index>=count-1){              //if the last index is reached,starts from top
                index = 0;
            }
            else{
                index++;
            }

            ellItem = (EventLogListItem)tableModel.getElementAt(index);
            this.eventLogViewerForm.jtblEvents.clearSelection();
            // Keeps the viewer's selection in step with the row shown here.
            this.eventLogViewerForm.jtblEvents.getSelectionModel().addSelectionInterval(index, index);
            updateUI();
        }
        catch(java.lang.ClassCastException ex){
            ex.printStackTrace();
        }
	}


    /*
     * Method invoked when the "Previous" button is pressed
     * Finds the selected event log Item from the eventLogListView table and
     * displays the previous row.
     */
    private void jbtnPreviousActionPerformed(ActionEvent evt)
    {
        try{
            ELLItemModel tableModel = (ELLItemModel) jtblEventLogListView.getModel();
            int count           = jtblEventLogListView.getRowCount();


            // Wraps to the last row; with 5 rows, index 0 goes to 4. An empty table gives -1.
            if(index== 0 ){                    //if the first index is reached, goes for last
                index= count-1;
            }
            else{
                index--;
            }

            ellItem = (EventLogListItem)tableModel.getElementAt(index);
            this.eventLogViewerForm.jtblEvents.clearSelection();
            this.eventLogViewerForm.jtblEvents.getSelectionModel().addSelectionInterval(index, index);
            updateUI();
        }
        catch(java.lang.ClassCastException ex){
            ex.printStackTrace();
        }
	}


    private void formComponentResized(ComponentEvent evt)
    {
        boolean resize = true;
        if(resize)
        {
			// Space left to the right of and below the scroll pane; margins of 30 and 50 are then
			// taken off.
			int i = getWidth() - jspBusDoc.getX();
			int j = getHeight() - jspBusDoc.getY();
			jspBusDoc.setBounds(jspBusDoc.getX(),jspBusDoc.getY(), i - 30, j - 50);

			// Change the size of text area
			jtaBusDoc.setBounds(jtaBusDoc.getX(),jtaBusDoc.getY(), jtaBusDoc.getWidth(), jtaBusDoc.getHeight());
			jspBusDoc.getViewport().add(jtaBusDoc, null);

			// Change the buttons to their new position
			jbtnPrevious.setBounds(getWidth() -jbtnPrevious.getWidth() - 30 ,jbtnPrevious.getY(),
			jbtnPrevious.getWidth(),jbtnPrevious.getHeight());
			// Keeps both buttons pinned 30 pixels from the right edge as the width changes.
			jbtnNext.setBounds(getWidth() -jbtnNext.getWidth() - 30 ,jbtnNext.getY(),
			                    jbtnNext.getWidth(),jbtnNext.getHeight() );
		}

	}

	/**
	 * exit on close
	 */
	private void exitForm(java.awt.event.WindowEvent evt)
	{
	  super.dispose();
	}

    /**
     * main method
     * @param args the command line arguments
     */
    public static void main(String args[])
    {
        // Uses the no-argument constructor, which fails because no item is set.
        new EventLogItemForm().show();
    }

    /**
     *initialises the event Log Item Window
     *@param eventLogListView JTable holding the event log items
     * @param index the index of the event log item
     * @param holdStatus the hold value
     * @param eventLogViewerForm the BusEventLogViewer JPanel reference
     * @param ellItem The eventLogListItem which needs to be displayed
     */
    public void initialize(JTable eventLogListView, int index, boolean holdStatus,
                                    EventLogViewerForm eventLogViewerForm,EventLogListItem ellItem)
    {
        this.jtblEventLogListView = eventLogListView;
        oldHoldStatus             = holdStatus;
        this.eventLogViewerForm   = eventLogViewerForm;
        this.index                = index;
        this.ellItem              = ellItem;
        // Adds to the current selection without clearing it first, unlike the Next and Previous
        // handlers.
        eventLogViewerForm.jtblEvents.getSelectionModel().addSelectionInterval(index, index);
        updateUI();

    }
    /**
    *updates the Event Log item Window
    * @param pindex Index of the items clicked
    *@param pellItem The eventLogListItem which needs to be displayed
    */
    public void validateView(int pindex,EventLogListItem pellItem){
        this.ellItem=pellItem;
        this.index=pindex;
        updateUI();

    }
	/**
	 * Method used to update the EventLogItemForm on changing
	 * selections
	 *
	 */
    public void updateUI(){
        //Shows a wait cursor while the view is updated.

        Cursor oldCursor = getCursor();
        // Any exception during the update is printed, and the cursor is restored afterwards either
        // way.
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        try
        {
                  // The trace level picks both the icon and the number shown.
                  iconValue=ellItem.tracelevel;
                  jlblTraceLevelIcon.setIcon(new ImageIcon((
                                ((eventLogViewerFormClass==null)?
                                    (eventLogViewerFormClass=classForName("com.valmeren.tools.elv.EventLogViewerForm")):
                                        eventLogViewerFormClass).getResource(iconArray[iconValue]))));
                    jlblTraceLevelValue.setText(""+iconValue+"");
                    jlblCategoryValue.setText(ellItem.category);
                    // Fails with NullPointerException if component is null; the catch below then
                    // stops the update.
                    jlblComponentValue.setText(ellItem.component.trim());
                    jlblComputerValue.setText(ellItem.computer);
                    jlblDateValue.setText(ellItem.date);
                    jlblThreadValue.setText(ellItem.thread);
                    jtaBusDoc.setText(EventLogViewerForm.formatXmlMessage(ellItem.message));
                    // Position 1 throws IllegalArgumentException for an empty message, and the
                    // catch then skips only this step.
                    jtaBusDoc.setCaretPosition(1);
            }
            catch(Exception ex){
                    ex.printStackTrace();
            }
            setCursor(oldCursor);

    }

    /**
     * Turns a checked ClassNotFoundException into an error so it can be used inside field
     * initialisers and expressions.
     */
    static Class classForName(String className){
            try{
                return Class.forName(className);
            }
            catch(ClassNotFoundException ex){
                throw new NoClassDefFoundError(ex.getMessage());
            }
    }

}
