package com.valmeren.license.report;

import com.valmeren.connector.nom.Connector;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.exception.TimeoutException;
import com.valmeren.license.LicHelper;
import com.valmeren.license.LicInfo;
import com.valmeren.license.LicStore;
import com.valmeren.license.exception.InvalidUsageReportException;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** <b>PRIVATE/INTERNAL</b> Use to create a license usage report.
  *
  */
public class CreateReport {
    /**
     * Nodes are int handles into this shared document, and the Find calls below return 0 when
     * nothing matches.
     */
    private Document m_document = LicHelper.getSharedDocument();
    private Hashtable m_content = new Hashtable();
    private int m_reportResult, m_headerResult, m_instancesResult;
    private boolean m_withUserNames;
    private Connector connector;

    static CordysLogger licenseLogger = CordysLogger.getCordysLogger("Cordys.Integrator.License");

    /** Construct the report generator.
      * @param withUserNames true if the report should contain
      * the usernames, and false otherwise.
      */
    public CreateReport(boolean withUserNames){
        m_withUserNames = withUserNames;

        // The report element holds the header and instances nodes, so deleting it in finalize
        // frees the whole tree.
        m_reportResult     = m_document.createElement("report");
        m_headerResult     = m_document.createElement("reportheader", m_reportResult);
        m_instancesResult  = m_document.createElement("instances", m_reportResult);
    }

    /** Delete all internal data from this report generator.
      */
    public void finalize() {
        // Frees the tree under the report element, including every instance merged in by add.
        Node.delete(m_reportResult);
    }

    /** Create a usage report using the stored license info.
      * @return the usage report.
      * @throws RuntimeException in case of exception.
      * Note: this is the report for the instance itself.
      */
    public String create(){
        // Any failure, from loading the license to querying monitors, is logged and rethrown as a
        // RuntimeException that carries only the message text.
        try {
            LicInfo li = LicStore.load();
            int keybase = LicHelper.toXML(li.getLicenseBase());

            addDates(m_headerResult);

            int instanceroot = m_document.createElement("instanceroot", m_instancesResult);
            int instanceheader = m_document.createElement("instanceheader", instanceroot);

                m_document.createTextElement("customer", Node.getData(Find.firstMatch(keybase, "?<customer>")), instanceheader);
                m_document.createTextElement("instance", Node.getData(Find.firstMatch(keybase, "?<instance>")), instanceheader);

                GetUsers.getSubscribedUsers(instanceroot, m_withUserNames);
                int contributors = m_document.createElement("contributors", instanceroot);
                    int contributor = m_document.createElement("contributor", contributors);

                        m_document.createTextElement("machine", Node.getData(Find.firstMatch(keybase, "?<machine>")), contributor);
                        // Copies the date written by addDates above, so addDates must run first.
                        Node.appendToChildren(Node.clone(Find.firstMatch(m_headerResult, "?<dateofgeneration>"), true), contributor);
                        // Sets and opens the connector field, which the finally block closes
                        // whatever the outcome.
                        addHardwareConfiguration( m_document , contributor );
                        Node.appendToChildren(keybase, contributor);

            // Done before the checksum so the checksum covers the anonymized ids.
            if (!m_withUserNames) {
                anonimizeUserNames(instanceroot);
            }

            addCheckSum(m_reportResult);
            return Node.writeToString(m_reportResult, true);
        } catch (Throwable t) {
            if (licenseLogger.isErrorEnabled()) {
                licenseLogger.error("Generation of usage report failed ", t);
            }
            t.printStackTrace();
            String msg = "Generation of usage report failed (" + t.toString() + ")";
            throw new java.lang.RuntimeException(msg);
        }
        finally
        		{
        			// connector stays null when no monitor connector could be obtained.
        			if( connector != null && connector.isOpen() )
        			{
        				connector.close();
        			}
        		}
    }

    /** Add a usage report, originating from another instance.
      * This node will be merged into the existing result for components,
      * organizations and users.
      * @param report. Report to add.
      */
    public void add(int report)
    {
        // Reports with the same customer and instance merge into one instanceroot, and any other
        // pair gets its own.
        int instancerootResult = getInstanceRoot(report);

        // Every call adds one more contributor, so adding a report twice lists it twice. Users,
        // organizations and components are deduplicated.
        addContributorData(instancerootResult, report);
        mergeOrganizations(instancerootResult, report);
        mergeUsers(instancerootResult, report);
        mergeComponents(instancerootResult, report);
    }

    /** Generate a usage report that includes all addd usage reports.
      * @return a String containing the usage report.
      */
    public String finish(){
        // Counts are written once from m_content, so every add call must come before this.
        addDates(m_headerResult);

        processNrUsers(m_content, m_withUserNames);

        if (!m_withUserNames) {
            // Each instanceroot is numbered from user00000 on its own, so equal references in two
            // instances do not mean the same user.
            int[] instanceRoots = Find.match(m_reportResult, "?<instanceroot>");
            for (int i = 0; i < instanceRoots.length; i++) {
                anonimizeUserNames(instanceRoots[i]);
            }
        }

        // Last change to the tree. Any later edit makes validateCheckSum fail.
        addCheckSum(m_reportResult);

        return Node.writeToString(m_reportResult, true);
    }

    /** Get or create the result instanceroot node. This node is used to
      * merge the input report.
      */
    private int getInstanceRoot(int report){
        int instanceheader = Find.firstMatch(report, "?<instanceheader>");
        String customer = Node.getData(Find.firstMatch(instanceheader, "<instanceheader><customer>"));
        String instance = Node.getData(Find.firstMatch(instanceheader, "<instanceheader><instance>"));

        // Climbs from the matched instance text back to the instanceroot whose header has both
        // this customer and this instance.
        int instancerootResult = Find.firstMatch(m_instancesResult, "<instances><instanceroot><instanceheader>" +
                                                                "<customer>\"" + customer + "\".parent.parent." +
                                                                "<instanceheader><instance>\"" + instance + "\".parent.parent.parent");
        if (instancerootResult == 0) {
            /* new instance: add structure */
            instancerootResult = m_document.createElement("instanceroot", m_instancesResult);

            // Builds the empty containers that the merge methods look up with firstMatch. Without
            // them those lookups return 0.
            Node.appendToChildren(Node.clone(instanceheader, true), instancerootResult);
            m_document.createElement("contributors", instancerootResult);
            m_document.createElement("components", instancerootResult);
            m_document.createElement("organizations", instancerootResult);
            m_document.createElement("users", instancerootResult);
        }

        return instancerootResult;
    }

    /** add contributor data from input report.
      */
    private void addContributorData(int instanceRoot, int report){
        int contributors = Find.firstMatch(instanceRoot, "<instanceroot><contributors>");
        int contributor = Find.firstMatch(report, "?<contributor>");

        // The contributor is copied whole, with no merging by machine.
        Node.appendToChildren(Node.clone(contributor, true), contributors);
    }

 // This method populates the hardware configuration details to the contributor node of the report
    private void addHardwareConfiguration(Document document , int contributorNode) throws DirectoryException
    {
    	int ecxNode = 0;
    	int getSystemInfoMethod = 0;
    	int getSystemInfoResponse = 0;
    	try
		{
			// On failure only a log entry is written, and connector keeps its earlier value.
			connector = Connector.getInstance( "monitorCon" );
		}catch(ExceptionGroup eg)
		{
			if( licenseLogger.isErrorEnabled() )
	        {
	            licenseLogger.error( "Getting the instance of Monitor connector failed " );
	        }
		}
		catch( DirectoryException de )
		{
			if( licenseLogger.isErrorEnabled() )
	        {
	            licenseLogger.error( "LDAP Exception", de );
	        }
		}
    	LDAPDirectory directory = null;
		directory = new LDAPDirectory();
    	LDAPEntry[] monitorSOAPNodes = null;
		// Query to fetch Monitor soap nodes
		monitorSOAPNodes = directory.search("cn=soap nodes,o=system," + directory.getDirectorySearchRoot(),
                                                LDAPConnection.SCOPE_SUB,
                                                "&(objectclass=bussoapnode)(labeleduri=http://schemas.cordys.com/1.0/monitor)",null, false);

		for ( int i=0 ; i < monitorSOAPNodes.length ;i++ )
		{
            ecxNode = document.createElement("hardwareprofile", contributorNode);
            // Opened on first use and reused for the remaining nodes.
            if ( !connector.isOpen() )
            {
                connector.open();
            }
			// Construct the SOAP message
			getSystemInfoMethod = connector.createSOAPMessage(monitorSOAPNodes[i].getDN(), null);
			// Construct the ECX body of the SOAP message
            int methodBody = document.createElement("GetSystemInfo");
            Node.setAttribute(methodBody,"xmlns","http://schemas.cordys.com/1.0/monitor");
            Node.appendToChildren(methodBody,getSystemInfoMethod);

			try
			{
				// Send the SOAP message
				getSystemInfoResponse = connector.sendAndWait(Node.getRoot(getSystemInfoMethod));
                // A monitor that replies is named from its reply-to address. One that fails is
                // named from its directory DN instead.
                String machineName = Node.getData( Find.firstMatch(Node.getRoot(getSystemInfoResponse), "?<sender><reply-to>"), "reply-to");
                addMonitorStatus( document, machineName , "Running" , ecxNode );
                Node.appendToChildren( Find.firstMatch(getSystemInfoResponse, "?<GetSystemInfoResponse><ProcessorInfo>"), ecxNode);
				Node.appendToChildren( Find.firstMatch(getSystemInfoResponse, "?<GetSystemInfoResponse><MemoryInfo>"), ecxNode);
			}
			catch(ExceptionGroup eg)
			{
				addMonitorStatus( document, monitorSOAPNodes[i].getDN(), "Not Running" , ecxNode );
                if( licenseLogger.isWarningEnabled() )
                {
                    licenseLogger.warn("Exception while sending GetSystemInfo method request ",eg);
                }
			}
			catch (TimeoutException toe)
			{
				addMonitorStatus( document, monitorSOAPNodes[i].getDN(), "Not Running" , ecxNode );
                 if( licenseLogger.isWarningEnabled() )
                {
                    licenseLogger.warn("Exception while sending GetSystemInfo method request ",toe);
                }
			}
		}
    }
    private void addMonitorStatus(Document document , String machineName , String status , int ecxNode)
    {
    	// Keeps the text between the first "@" and the first ",", so "cn=mon@hostA,o=x" gives
    	// "hostA". Without "@" it starts at index 0, and without "," substring throws
    	// StringIndexOutOfBoundsException.
    	machineName = machineName.substring( machineName.indexOf("@")+1,machineName.indexOf(",") );
    	document.createTextElement( "machine" , machineName , ecxNode );
        document.createTextElement( "status" , status , ecxNode );
    }


    /** Merge organization data from input report.
      */
    private void mergeOrganizations(int instancerootResult, int report){
        int organizationsResult = Find.firstMatch(instancerootResult, "?<instanceroot><organizations>");
        int[] organizations = Find.match(report, "?<organizations><organization>");

        for (int i = 0; i < organizations.length; i++) {
            int organization = organizations[i];
            String organizationId = Node.getAttribute(organization, "id");

            // Organizations are keyed by their id attribute, and one already present is left
            // unchanged.
            int organizationResult = Find.firstMatch(organizationsResult, "<organizations><organization id=\"" + organizationId + "\">");
            if (organizationResult == 0) {
                /* new organization: add node */
                organizationResult = Node.clone(organization, false);

                Node.appendToChildren(organizationResult, organizationsResult);
            }
        }
    }

    /** Merge user data from input report.
      */
    private void mergeUsers(int instancerootResult, int report){
        int usersResult = Find.firstMatch(instancerootResult, "?<instanceroot><users>");
        int[] users = Find.match(report, "?<users><user>");

        for (int i = 0; i < users.length; i++) {
            int user = users[i];
            String userId = Node.getAttribute(user, "id");

            // Users are keyed by id, and the first report that supplies an id decides its node.
            int userResult = Find.firstMatch(usersResult, "<users><user id=\"" + userId + "\">");
            if (userResult == 0) {
                /* new user: add node */
                userResult = Node.clone(user, false);

                Node.appendToChildren(userResult, usersResult);
            }
        }
    }

    /** Merge component data from input report.
      */
    private void mergeComponents(int instancerootResult, int report){
        int componentsResult = Find.firstMatch(instancerootResult, "<instanceroot><components>");
        int[] softwarepackages = Find.match(report, "?<components><softwarepackage>");

        for (int i = 0; i < softwarepackages.length; i++) {
            int softwarepackage = softwarepackages[i];
            processSoftwarePackage(componentsResult, softwarepackage);
        }
    }

    /** Process a single software package of a usage report.
      */
    private void processSoftwarePackage(int componentsResult, int softwarepackage){
        String dn = Node.getAttribute(softwarepackage, "dn");

        // Packages are keyed by dn. A new one is attached before its roles are merged, so
        // processRole has a parent to search.
        int softwarepackageResult = Find.firstMatch(componentsResult, "<components><softwarepackage dn=\"" + dn + "\">");
        if (softwarepackageResult == 0) {
            /* new softwarepackage: add node */
            softwarepackageResult = Node.clone(softwarepackage, false);

            Node.appendToChildren(softwarepackageResult, componentsResult);
        }

        int[] roles = Find.match(softwarepackage, "<softwarepackage><role>");
        for (int i = 0; i < roles.length; i++) {
            int role = roles[i];
            processRole(softwarepackageResult, role);
        }
    }

    /** Process a single role of a usage report.
      */
    private void processRole(int softwarepackageResult, int role){
        String dn = Node.getAttribute(role, "dn");

        // Roles are keyed by dn within their package, in the same way.
        int roleResult = Find.firstMatch(softwarepackageResult, "<softwarepackage><role dn=\"" + dn + "\">");
        if (roleResult == 0) {
            /* new role: add node */
            roleResult = Node.clone(role, false);

            Node.appendToChildren(roleResult, softwarepackageResult);
        }

        int[] organizations = Find.match(role, "<role><organization>");
        for (int i = 0; i < organizations.length; i++) {
            int organization = organizations[i];
            processOrganization(roleResult, organization);
        }
    }

    /** Process a single organization of a usage report.
      */
    private void processOrganization(int roleResult, int organization){
        String organizationId = Node.getAttribute(organization, "id");

        int organizationResult = Find.firstMatch(roleResult, "<role><organization id=\"" + organizationId + "\">");
        if (organizationResult == 0) {
            /* new organization: add node */
            organizationResult = Node.clone(organization, false);

            Node.appendToChildren(organizationResult, roleResult);
        }

        processUsers(organizationResult, organization);
    }

    /** Process all uniqueusers of a single organization.
      */
    private void processUsers(int organizationResult, int organization){
        int[] users = Find.match(organization, "<organization><uniqueusers><user>");
        for (int i = 0; i < users.length; i++) {
            int user = users[i];

            registerUser(organizationResult, user);

            // The same user is registered at the organization, its role, its package and its
            // instanceroot. countUser drops repeats at each level, so a user in two roles of one
            // package counts once for that package.
            int roleNode = Node.getParent(organizationResult);
            registerUser(roleNode, user);

            int softwarepackageNode = Find.firstMatch(roleNode, "<role>^<softwarepackage>");
            registerUser(softwarepackageNode, user);

            int instancerootNode = Find.firstMatch(softwarepackageNode, "<softwarepackage>^<instanceroot>");
            registerUser(instancerootNode, user);
        }
    }

    /** Register a user at a certain node in the report structure.
      * This registration is used to count users at the right place.
      */
    private void registerUser(int context, int userNode){
        // Whatever the context, the user node is stored only once, in the users list of the
        // enclosing instanceroot.
        int usersResult = Find.firstMatch(context, "<" + Node.getName(context) + ">^<instanceroot><users>");
        String userId = Node.getAttribute(userNode, "id");

        int userResult = Find.firstMatch(usersResult, "<users><user id=\"" + userId + "\"");
        if (userResult == 0) {
            /* add user if this user does not exist already */
            Node.appendToChildren(Node.clone(userNode, true), usersResult);
        }

        countUser(m_content, userId, context);
    }

    /** Count a user at a certain context.
      * This routine uses a hashtable (content) which is modified by this routine.
      * @param content the content to modify.
      * @param userId the user to register.
      * @param context the context where the user is registered.
      */
    protected static void countUser(Hashtable content, String userId, int context){
        // The key is the node handle, so counts are kept per node and not per element name.
        Object key = new Integer(context);
        Object object = userId;
        Vector names = (Vector)content.get(key);

        if (names == null) {
            names = new Vector();
            content.put(key, names);
        } else if (names.contains(object)) {
            /* only count unique users */
            return;
        }

        // Each context holds a user id at most once, so the vector size is the unique count.
        names.addElement(object);
    }

    /** Create a nrofuniqueusers node with the number of counted users at each context.
      * Also generates names of the uniqueusers for the organizations.
      * @param content the users that were counted.
      * @param withUserNames true if the report should contain
      * the usernames, and false otherwise.
      */
    protected static void processNrUsers(Hashtable content, boolean withUserNames){
        Enumeration keys = content.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer)keys.nextElement();
            Vector users = (Vector)content.get(key);

            int node = key.intValue();

            Document doc = Node.getDocument(node);
            // Written at every context seen by countUser. Three distinct ids registered at a role
            // give nrofuniqueusers "3".
            String nrUsers = "" + users.size();

            doc.createTextElement("nrofuniqueusers", "" + nrUsers, node);

            // Only organizations directly under a role get the list of ids. Every other context
            // gets the count only.
            if (users.size() != 0 && "organization".equals(Node.getName(node)) && "role".equals(Node.getName(Node.getParent(node)))) {
                int uniqueusers = doc.createElement("uniqueusers", node);

                Enumeration userElements = users.elements();
                while (userElements.hasMoreElements()) {
                    String userId = (String)userElements.nextElement();
                    int userNode = doc.createElement("user", uniqueusers);
                    Node.setAttribute(userNode, "id", userId);
                }
            }
        }
    }

    /** Replace all usernames with unique references.
      * All duplicate usernames are replaced with the same
      * reference, but no usernames are used.
      */
    private void anonimizeUserNames(int instanceRootReport){
        DecimalFormat formatter = new DecimalFormat("00000");
        int[] users = Find.match(instanceRootReport, "?<users><user>");

        for (int i = 0; i < users.length; i++) {
            int user = users[i];
            String userId = Node.getAttribute(user, "id");

            // With i = 7 this gives "user00007". Indexes above 99999 simply grow to six digits.
            String newUserRef = "user" + formatter.format(i);

            Node.setAttribute(user, "id", newUserRef);
            // The name attribute is dropped so only the reference remains.
            Node.removeAttribute(user, "name");

            // Every uniqueusers reference to the old id gets the same new reference, keeping the
            // lists consistent with the users section.
            int[] userRefs = Find.match(instanceRootReport, "?<uniqueusers><user id=\"" + userId + "\">");
            for (int j = 0; j < userRefs.length; j++) {
                int userRef = userRefs[j];
                Node.setAttribute(userRef, "id", newUserRef);
            }
        }
    }

    /** add the date of generation. The date is
      * added in dd/MM/yyyy - HH:mm:ss format,
      * and also the current month is created as
      * [month]
      */
    private void addDates(int parent){
        Document doc = Node.getDocument(parent);

        // Both texts come from one Date, so month and timestamp agree. Both use the default locale
        // and time zone.
        SimpleDateFormat sd = new SimpleDateFormat("MMMM yyyy");
        Date dat = new Date();
        doc.createTextElement("month", sd.format(dat), parent);

        // validateDateOfGeneration parses this same pattern.
        sd = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss");

        doc.createTextElement("dateofgeneration", sd.format(dat), parent);
    }

    /** add a [checksum] node to the given report.
      * The checksum is computed over the report while the
      * [checksum] node holds a fixed placeholder value.
      * @param report the node where the checksum should be added.
      */
    private void addCheckSum(int report) {
        // The node is created with the placeholder first, so the digest sees the tree that
        // validateCheckSum rebuilds.
        final int checksumNode = Node.getDocument(report)
            .createTextElement("checksum", placeholderChecksum(), report);
        // Only the text child changes, so the node stays where validation will find it.
        Node.setData(Node.getFirstChild(checksumNode), computeChecksum(report));
    }

    private static String placeholderChecksum() {
        int i = 0;
        // The pre-increments are joined as strings, so this always returns "1234".
        return "" + ++i + ++i + ++i + ++i;
    }

    private static String computeChecksum(final int input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            try {
                // Serializes with the same flag on both creation and validation. If UTF-8 encoding
                // fails, the digest covers no data and only a warning is logged.
                digest.update(Node.writeToString(input, false).getBytes("UTF-8"));
            } catch (UnsupportedEncodingException uee) {
                if (licenseLogger.isWarningEnabled()) {
                    licenseLogger.warn("Failed to encode checksum", uee);
                }
            }
            byte[] ret = digest.digest();
            String checksum = "";
            for (int i = 0; i < ret.length; i++) {
                // Each of the 16 MD5 bytes becomes an unpadded decimal from 0 to 98. For example,
                // -128 gives 29 and 5 gives "5", so the result has 16 to 32 digits.
                checksum += (Math.abs(ret[i]) % 99);
            }
            return checksum;
        } catch (NoSuchAlgorithmException e) {
            throw new java.lang.RuntimeException(e.toString());
        }
    }

    public static void validateCheckSum(final int report) {
        // The stored value is read before the node is overwritten.
        final int checksumNode = Find.firstMatch(report, "?<checksum>");
        final String checksum = Node.getData(checksumNode);
        if (checksumNode == 0) {
            throw new InvalidUsageReportException("Missing node <checksum>");
        }
        // Restores the placeholder so the recomputed digest sees the tree as it was when the
        // checksum was added. The report keeps the placeholder afterwards.
        Node.setData(Node.getFirstChild(checksumNode), placeholderChecksum());
        String matchChecksum = computeChecksum(report);
        if (!checksum.equals(matchChecksum)) {
            throw new InvalidUsageReportException("Checksum is not correct");
        }
    }

    public static void validateDateOfGeneration(final int report) {
            try{
                final int dateofgenerationNode = Find.firstMatch(report,"?<reportheader><dateofgeneration>");
                final String dateofgeneration = Node.getData(dateofgenerationNode);
                Date today = new Date();
                SimpleDateFormat sd = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss");
                Date reportDate = new Date();
                reportDate = sd.parse( dateofgeneration );
                // Milliseconds in 24 hours.
                final int DAY = 86400000;
                long millis = today.getTime() - reportDate.getTime();
                // Age is counted in whole days, truncated. A report 30 days old is rejected, one
                // 29 days and 23 hours old is accepted, and a future date gives a negative age and
                // passes.
                if ( millis/DAY > 29 )
                    {
                     throw new InvalidUsageReportException("Reports available are very old. Require latest reports for consolidation.");
                     }
            }catch(Throwable t)
                    {
                     // This also catches the age exception above, so every failure, including a
                     // missing or unparsable date, ends with this message.
                     throw new InvalidUsageReportException("Unable to validate the date or Reports available are very old. Require latest reports for consolidation." );
                    }
    }

}
