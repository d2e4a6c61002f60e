/*
 * Handles SOAP requests whose body element is "Monitor" and dispatches on the local name of the
 * request element. The requests control processors on this machine, report version, system and
 * installation details, read and edit properties, and page through log files. The framework calls
 * open first, which builds the LocalAdministration that the processor-control and statistics
 * branches rely on; close tells it to quit. createTransaction hands back this same object, so
 * every transaction shares the processor, administration and sysInfo fields. Processor control
 * goes either through an OSProcessWatcher obtained from administration or through
 * requestProcessor, which sends a SOAP request to the processor's DN.
 */
package com.valmeren.applicationconnector.monitor;

import com.valmeren.connector.nom.Connector;
import com.valmeren.connector.nom.SOAPMessage;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.license.Admin;
import com.valmeren.soap.ApplicationConnector;
import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.BodyBlock;
import com.valmeren.soap.Processor;
import com.valmeren.soap.SOAPTransaction;
import com.valmeren.util.logger.tools.LogMessageReader;
import com.valmeren.util.syncup.SyncUp;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.util.system.SystemInformation;
import com.valmeren.version.Version;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This class is an implementation of the Monitor application connector.
 *
 */
public class Monitor
    extends ApplicationConnector
    implements ApplicationTransaction
{
    /** The processor where this application resides of. */
    private Processor processor;
    /**
     * Built in open and told to quit in close; the Stop, Start, Restart, List and SetInformation
     * branches dereference it, so open must have run before those requests arrive.
     */
    private LocalAdministration administration = null;

    /** System information of the local machine. */
    private SystemInformation sysInfo = new SystemInformation();

    /** Logs folder where the logger files are stored. */
    private static final String LOGSFOLDER = new StringBuffer().append(EIBProperties.getInstallDir()).append( File.separator).append( "Logs").append(  File.separator).append( "Logger").append(  File.separator).toString();

    /** Local host name where this processor runs. */
    private static final String HOSTNAME = getLocalHostName();

    /**
     * @see com.valmeren.soap.ApplicationConnector#createTransaction(com.valmeren.soap.SOAPTransaction)
     */
    public ApplicationTransaction createTransaction(SOAPTransaction st)
    {
        // The connector itself serves as the transaction instead of a new object per request, so
        // state is shared across transactions; abort and commit do nothing because process applies
        // its changes directly.
        return this;
    }

    /**
     * @see com.valmeren.soap.ApplicationConnector#canProcess(java.lang.String)
     */
    public boolean canProcess(String tagName)
    {
        // Only an element whose tag is exactly "Monitor" is routed here; the comparison is
        // case-sensitive and a null tag gives false.
        return "Monitor".equals(tagName);
    }

    /**
     * @see com.valmeren.soap.ApplicationTransaction#abort()
     */
    public void abort()
    {
    }

    /**
     * @see com.valmeren.soap.ApplicationTransaction#commit()
     */
    public void commit()
    {
    }

    /**
     * @see com.valmeren.soap.ApplicationTransaction#process(com.valmeren.soap.BodyBlock, com.valmeren.soap.BodyBlock)
     */
    public boolean process(BodyBlock request, BodyBlock response)
    {
        // Dispatch uses the local name of the request element, so a namespace prefix does not
        // matter; a name that matches no branch falls through to the final return true with
        // nothing added to the response.
        int requestedNode = request.getXMLNode();
        String method = Node.getLocalName(requestedNode);

        //Handle the Stop method request. After which the processor is stopped.
        if ("Stop".equals(method))
        {
            // The element's text is the target processor DN; a missing or blank value makes the
            // request a no-op that still returns true.
            String processorDN = Node.getDataWithDefault(requestedNode, "");
            if (processorDN.trim().length() > 0)
            {
                // When no watcher is returned for the DN, the processor itself is asked to stop
                // through a StopProcessor SOAP request.
                OSProcessWatcher watcher = administration.getWatcher(processorDN);
                if (watcher == null)
                {
                    requestProcessor(processorDN, "StopProcessor");
                }
                else
                {
                    // With SyncUp enabled the watcher stops all its processors; otherwise the
                    // processor is first asked to stop over SOAP and only then is its OS process
                    // stopped.
                    if (SyncUp.isEnabled())
                    {
                        watcher.stopAllProcessors();
                    }
                    else
                    {
                        requestProcessor(processorDN, "StopProcessor");
                        watcher.stopProcess();
                    }
                }
            }

            //Handle the Start method request. After which the process(the processor) is started.
        }
        else if ("Start".equals(method))
        {
            String processorDN = Node.getDataWithDefault(requestedNode, "");
            if (processorDN.trim().length() > 0)
            {
                // Unlike Stop, this passes true as a second argument to getWatcher; if it still
                // returns null, Start does nothing.
                OSProcessWatcher watcher = administration.getWatcher(processorDN, true);
                if (watcher != null)
                {
                    watcher.startProcess();
                }
            }

            //Handle the Restart method request. After which the process(the processor) is
            //restarted.
        }
        else if ("Restart".equals(method))
        {
            String processorDN = Node.getDataWithDefault(requestedNode, "");
            if (processorDN.trim().length() > 0)
            {
                OSProcessWatcher watcher = administration.getWatcher(processorDN, true);
                if (watcher == null)
                {
                    // The request name is built from the method name, so "Restart" becomes
                    // "RestartProcessor".
                    requestProcessor(processorDN, new StringBuffer().append(method).append("Processor").toString());
                }
                else
                {
                    // Under SyncUp all processors of the watcher are stopped before restartProcess
                    // is called on it.
                    if (SyncUp.isEnabled())
                    {
                        watcher.stopAllProcessors();
                    }
                    watcher.restartProcess();
                }
            }

            //Handle the lists method request to retrive the details of the
            //currently running processors on the machine.
        }
        else if ("List".equals(method))
        {
            // The list is written straight into the response element by administration.
            administration.getList(response.getXMLNode());

            //Handle the SetInformation method request, which updates the
            //statistics of the processors on the machine. No reply is sent.
        }
        else if ("SetInformation".equals(method))
        {
            // Each child of the request carries one processor's statistics; the loop ends when no
            // further child or sibling handle is positive.
            for (int processorNode = Node.getFirstChild(requestedNode); processorNode > 0; processorNode = Node.getNextSibling(processorNode))
            {
                administration.updateProcessorStatistics(processorNode);
            }
            // The reply is cancelled for this one-way call, and returning here skips the shared
            // return at the end of the method.
            request.getSOAPTransaction().cancelReply(true);
            return true;

            //Handle the GetVersion method request.
        }
        else if ("GetVersion".equals(method))
        {
            // Four text children are added to the response: version, build, source-control label
            // and the combined string from the static Version.getString.
            int resp = response.getXMLNode();
            Version v = new Version();
            Node.getDocument(resp).createTextElement("version", v.getVersion(), resp);
            Node.getDocument(resp).createTextElement("build", v.getBuild(), resp);
            Node.getDocument(resp).createTextElement("sourcecontrollabel", v.getSourceControlLabel(), resp);
            Node.getDocument(resp).createTextElement("string", Version.getString(), resp);

            //Handle the GetSystemInfo method request. This method is used to return
            //the configurtion of the system. The following values are returned:
            //1. the operating system version, build number, service pack version
            //2. the processors count, speed, type and architecture
            //3. the total physical memory, the available physical memory, the total
            //   virtual memory, the available virtual memory, the total page file space,
            //   the available page file space
        }
        else if ("GetSystemInfo".equals(method))
        {
            int resp = response.getXMLNode();
            Document doc = Node.getDocument(resp);
            int osInfoNode = doc.createElement("OSInfo", resp);
            doc.createTextElement("version", sysInfo.getOSVersion(), osInfoNode);
            // Non-string values are turned into text by appending them and an empty string to a
            // StringBuffer.
            doc.createTextElement("build", new StringBuffer().append(sysInfo.getBuildNumber()).append("").toString(), osInfoNode);
            doc.createTextElement("servicepack", sysInfo.getServicePack(), osInfoNode);

            // Processor details go in their own ProcessorInfo element, a sibling of OSInfo under
            // the response.
            int procInfoNode = doc.createElement("ProcessorInfo", resp);
            doc.createTextElement("count", new StringBuffer().append(sysInfo.getProcessorsCount()).append("").toString(), procInfoNode);
            doc.createTextElement("speed", new StringBuffer().append(sysInfo.getCPUSpeed()).append("").toString(), procInfoNode);
            doc.createTextElement("type", new StringBuffer().append(sysInfo.getProcessorType()).append("").toString(), procInfoNode);
            doc.createTextElement("architecture", sysInfo.getProcessorArchitecture(), procInfoNode);

            // Each memory figure gets one element, in whatever units SystemInformation reports.
            int memInfoNode = doc.createElement("MemoryInfo", resp);
            doc.createTextElement("totalPhysicalMemory", new StringBuffer().append(sysInfo.getTotalPhysicalMemory()).append("").toString(), memInfoNode);
            doc.createTextElement("availablePhysicalMemory", new StringBuffer().append(sysInfo.getAvailablePhysicalMemory()).append("").toString(), memInfoNode);
            doc.createTextElement("totalVirtualMemory", new StringBuffer().append(sysInfo.getTotalVirtualMemory()).append("").toString(), memInfoNode);
            doc.createTextElement("availableVirtualMemory", new StringBuffer().append(sysInfo.getAvailableVirtualMemory()).append("").toString(), memInfoNode);
            doc.createTextElement("totalPageFileSpace", new StringBuffer().append(sysInfo.getTotalPageFileSpace()).append("").toString(), memInfoNode);
            doc.createTextElement("availablePageFileSpace", new StringBuffer().append(sysInfo.getAvailablePageFileSpace()).append("").toString(), memInfoNode);
        }
        else if ("Reset".equals(method))
        {
            //Resets this processor itself when the monitor is addressed,
            //otherwise forwards the reset request to the named processor.
            String processorDN = Node.getDataWithDefault(requestedNode, "");
            if (processorDN.trim().length() > 0)
            {
                // The DN counts as this monitor only when "monitor@" appears after its first
                // character; for "cn=monitor@HOSTA" indexOf returns 3, so this processor resets
                // itself, while a DN without that text gets a ResetProcessor request sent to it.
                if (processorDN.indexOf("monitor@") > 0)
                {
                    processor.reset();
                }
                else
                {
                    requestProcessor(processorDN, new StringBuffer().append(method).append("Processor").toString());
                }
            }
        }
        else if ("GetProperty".equals(method))
        {
            // Every property element found under the request is answered by its own tuple/old pair
            // that holds a copy of that element with a value attribute added.
            int[] props = Find.match(requestedNode, "?<property>");
            int resp = response.getXMLNode();
            for (int i = 0; i < props.length; i++)
            {
                String key = Node.getAttribute(props[i], "name", "");
                // An unknown key yields "" instead of null, so the value attribute is set on every
                // copied element.
                String value = EIBProperties.getProperty(key, "");
                int rt = Node.getDocument(resp).createElement("tuple", resp);
                int ro = Node.getDocument(resp).createElement("old", rt);
                // The same node is given as both ends of the range, so only that property element
                // is duplicated under old; the value attribute goes on the returned node rn.
                int rn = Node.duplicateAndAppendToChildren(props[i], props[i], ro);
                Node.setAttribute(rn, "value", value);
            }

            //Handle UpdateProperty method for updating properties
        }
        else if ("UpdateProperty".equals(method))
        {
            // Tuples are handled one at a time in order; a fault on any tuple returns false at
            // once, so saves already made for earlier tuples stay and later tuples are not
            // attempted.
            int[] tuples = Find.match(requestedNode, "?<tuple>");
            int resp = response.getXMLNode();
            for (int i = 0; i < tuples.length; i++)
            {
                // Set from the tuple's unconditional attribute; only "true", in any letter case,
                // makes it true.
                boolean unconditional;

                // A tuple missing either old or new is an add (new only) or a removal (old only);
                // a tuple with both falls through to the modify code below.
                if (Find.first(tuples[i], "old") <= 0 || Find.first(tuples[i], "new") <= 0)
                {
                    // Support for adding a new property or removing an old property.
                    if (Find.first(tuples[i], "new") > 0)
                    {
                        // New entry found, so add
                        String key = Node.getAttribute(Find.firstMatch(tuples[i], "?<new><property>"), "name", "");
                        String value = Node.getAttribute(Find.firstMatch(tuples[i], "?<new><property>"), "value", "");
                        // With unconditional="true" an existing key is overwritten instead of
                        // producing a fault.
                        String additionalProperties = Node.getAttribute(tuples[i], "unconditional", "false");
                        unconditional = additionalProperties.equalsIgnoreCase("true");
                        // An empty name or value gives a client fault whose text quotes the key
                        // when it is not blank, e.g. key "a" gives "...for the 'a' property." and
                        // an empty key gives "...for the  property."
                        if (key.equals("") || value.equals(""))
                        {
                            response.createSOAPFault("Client.InvalidInformation", new StringBuffer().append("Please specify the name and value for the ").append((key.trim().length() != 0) ? new StringBuffer().append("'").append(key).append("' property.").toString() : " property.").toString());
                            return false;
                        }
                        // Because the default is "", a stored property with an empty value counts
                        // as absent and can be added again.
                        String currentValue = EIBProperties.getProperty(key, "");
                        if (!currentValue.equals("") && !unconditional)
                        {
                            response.createSOAPFault("Client.InvalidInformation", new StringBuffer().append("The '").append(key).append("' property already exists.").toString());
                            return false;
                        }
                        try
                        {
                            EIBProperties.saveProperty(key, value);
                        }
                        catch (IOException ioException)
                        {
                            response.createSOAPFault("Server.Exception", ioException.toString());
                            return false;
                        }
                        // The response echoes the new property element inside tuple/old, the same
                        // shape that GetProperty returns.
                        int rt = Node.getDocument(resp).createElement("tuple", resp);
                        int ro = Node.getDocument(resp).createElement("old", rt);
                        Node.duplicateAndAppendToChildren(Find.firstMatch(tuples[i], "?<new><property>"), Find.firstMatch(tuples[i], "?<new><property>"), ro);
                        // Skips the removal check and the modify code for this tuple.
                        continue;
                    }
                    if (Find.first(tuples[i], "old") > 0)
                    {
                        // Removal: the supplied old value must equal the stored value unless the
                        // tuple is unconditional.
                        String key = Node.getAttribute(Find.firstMatch(tuples[i], "?<old><property>"), "name", "");

                        String value = Node.getAttribute(Find.firstMatch(tuples[i], "?<old><property>"), "value", "");
                        String additionalProperties = Node.getAttribute(tuples[i], "unconditional", "false");
                        unconditional = additionalProperties.equalsIgnoreCase("true");
                        
                        if (key.equals("") || value.equals(""))
                        {
                            response.createSOAPFault("Client.InvalidInformation", new StringBuffer().append("Please specify the name and value for the ").append((key.trim().length() != 0) ? new StringBuffer().append("'").append(key).append("' property.").toString() : " property.").toString());
                            return false;
                        }
                        // Read without a default and compared with value.equals, so a null result
                        // counts as a mismatch and faults unless unconditional is set.
                        String currentValue = EIBProperties.getProperty(key);
                        if (!value.equals(currentValue) && !unconditional)
                        {
                            response.createSOAPFault("Client.InvalidInformation", "Incorrect value specified for property");
                            return false;
                        }
                        try
                        {
                            // The key is saved with a null value; unlike add and modify, no tuple
                            // is echoed into the response for a removal.
                            EIBProperties.saveProperty(key, null);
                        }
                        catch (IOException ioException)
                        {
                            response.createSOAPFault("Server.Exception", ioException.toString());
                            return false;
                        }
                    }
                    // Reached after a removal, and also when a tuple has neither old nor new,
                    // which is passed over without a fault.
                    continue;
                }

                // Support for modifying property value and key.
                String oldKey = Node.getAttribute(Find.firstMatch(tuples[i], "?<old><property>"), "name", "");

                String oldValue = Node.getAttribute(Find.firstMatch(tuples[i], "?<old><property>"), "value", "");

                // In modify mode, unconditional skips every check on old: the new name and value
                // are saved and the old key is left untouched even if its name differs.
                unconditional = Node.getAttribute(tuples[i], "unconditional", "false").equalsIgnoreCase("true");
                if (unconditional)
                {
                    // Only new name and value attributed are looked for
                    String newKey = Node.getAttribute(Find.firstMatch(tuples[i], "?<new><property>"), "name", "");

                    String newValue = Node.getAttribute(Find.firstMatch(tuples[i], "?<new><property>"), "value", "");
                    // The new name and value must both be non-empty, with the same message format
                    // as the add path.
                    if (newKey.equals("") || newValue.equals(""))
                    {
                        response.createSOAPFault("Client.InvalidInformation", new StringBuffer().append("Please specify the name and value for the ").append((newKey.trim().length() != 0) ? new StringBuffer().append("'").append(newKey).append("' property.").toString() : " property.").toString());
                        return false;
                    }
                    try
                    {
                        // The save and the response echo share one try, so an IOException from the
                        // save leaves no tuple for this entry.
                        EIBProperties.saveProperty(newKey, newValue);
                        int rt = Node.getDocument(resp).createElement("tuple", resp);
                        int ro = Node.getDocument(resp).createElement("old", rt);
                        Node.duplicateAndAppendToChildren(Find.firstMatch(tuples[i], "?<new><property>"), Find.firstMatch(tuples[i], "?<new><property>"), ro);
                        continue;
                    }
                    catch (IOException ioException)
                    {
                        response.createSOAPFault("Server.Exception", ioException.toString());
                        return false;
                    }
                }
                // A conditional modify needs both the old name and value, and the value must equal
                // the stored one exactly, e.g. "10" against a stored "10 " is rejected.
                if (oldKey.equals("") || oldValue.equals(""))
                {
                    response.createSOAPFault("Client.InvalidInformation", new StringBuffer().append("Please specify the name and value for the ").append((oldKey.trim().length() != 0) ? new StringBuffer().append("'").append(oldKey).append("' property.").toString() : " property.").toString());
                    return false;
                }
                String currentValue = EIBProperties.getProperty(oldKey);
                if (!oldValue.equals(currentValue))
                {
                    response.createSOAPFault("Client.InvalidInformation", new StringBuffer().append("The value specified for the '").append(oldKey).append("' property is incorrect.").toString());
                    return false;
                }
                // Only after old has been checked against the stored value are the new name and
                // value read and checked.
                String newKey = Node.getAttribute(Find.firstMatch(tuples[i], "?<new><property>"), "name", "");

                String newValue = Node.getAttribute(Find.firstMatch(tuples[i], "?<new><property>"), "value", "");
                if (newKey.equals("") || newValue.equals(""))
                {
                    response.createSOAPFault("Client.InvalidInformation", new StringBuffer().append("Please specify the name and value for the ").append((newKey.trim().length() != 0) ? new StringBuffer().append("'").append(newKey).append("' property.").toString() : " property.").toString());
                    return false;
                }
                // The same key means an overwrite in place; a different key means a rename, done
                // by saving the new key first and then clearing the old one, so a failure while
                // clearing leaves both keys and returns a server fault.
                if (oldKey.equals(newKey))
                {
                    try
                    {
                        EIBProperties.saveProperty(newKey, newValue);
                        int rt = Node.getDocument(resp).createElement("tuple", resp);
                        int ro = Node.getDocument(resp).createElement("old", rt);
                        Node.duplicateAndAppendToChildren(Find.firstMatch(tuples[i], "?<new><property>"), Find.firstMatch(tuples[i], "?<new><property>"), ro);
                        continue;
                    }
                    catch (IOException ioException)
                    {
                        response.createSOAPFault("Server.Exception", ioException.toString());
                        return false;
                    }
                }
                else
                {
                    try
                    {
                        EIBProperties.saveProperty(newKey, newValue);
                        EIBProperties.saveProperty(oldKey, null);
                        int rt = Node.getDocument(resp).createElement("tuple", resp);
                        int ro = Node.getDocument(resp).createElement("old", rt);
                        Node.duplicateAndAppendToChildren(Find.firstMatch(tuples[i], "?<new><property>"), Find.firstMatch(tuples[i], "?<new><property>"), ro);
                    }
                    catch (IOException ioException)
                    {
                        response.createSOAPFault("Server.Exception", ioException.toString());
                        return false;
                    }
                }
            }

        }
        else if ("GetInstallationInfo".equals(method))
        {
            // Everything is wrapped in tuple/old, and sections are built in a fixed order: osinfo,
            // jvminfo, buildinfo, patchinfo, softwarepackageinfo, soapprocessorsinfo, licenseinfo,
            // ldapinfo.
            int resp = response.getXMLNode();
            Document doc = Node.getDocument(resp);
            int t = doc.createElement("tuple", resp);
            int o = doc.createElement("old", t);
            Version v = new Version();
            int osInfo = doc.createElement("osinfo", o);
            doc.createTextElement("version", sysInfo.getOSVersion(), osInfo);
            doc.createTextElement("build", new StringBuffer().append(sysInfo.getBuildNumber()).append("").toString(), osInfo);
            doc.createTextElement("servicepack", sysInfo.getServicePack(), osInfo);
            int jvmInfo = doc.createElement("jvminfo", o);
            // JVM name and version are read through EIBProperties with "" as the default.
            doc.createTextElement("name", EIBProperties.getProperty(
                "java.vm.name", ""), jvmInfo);
            doc.createTextElement("version", EIBProperties.getProperty(
                "java.vm.version", ""), jvmInfo);
            int cordysInfo = doc.createElement("buildinfo", o);
            doc.createTextElement("version", new StringBuffer().append(v.getVersion()).append("").toString(), cordysInfo);
            doc.createTextElement("build", new StringBuffer().append(v.getBuild()).append("").toString(), cordysInfo);
            doc.createTextElement("revision", new StringBuffer().append(Version.getRevision()).append("").toString(), cordysInfo);
            int patchInfo = doc.createElement("patchinfo", o);
            // Each helper fills an element already created for it; addPatches and
            // addSOAPProcessors catch any exception, so a failed lookup there leaves its element
            // empty instead of faulting the request.
            addPatches(doc, patchInfo);
            int spInfo = doc.createElement("softwarepackageinfo", o);
            addISVPPackages(doc, spInfo);
            int spInfo1 = doc.createElement("soapprocessorsinfo", o);
            addSOAPProcessors(doc, spInfo1);
            int licinfo = doc.createElement("licenseinfo", o);
            doc.createTextElement("string", Admin.getCurrentLicense(), licinfo);
            int ldapInfo = doc.createElement("ldapinfo", o);
            addLDAPInfo(doc, ldapInfo);
        }
        else
        {
            // Any method name not matched so far and not GetLogMessages ends with true and an
            // untouched response.
            if ("GetLogMessages".equals(method))
            {
                // A logFile element is required; without it the request gets a client fault.
                String logFileName = Find.firstDataWithDefault(requestedNode, "?<logFile>", null);
                if (logFileName == null)
                {
                    response.createSOAPFault("Client.InvalidInformation", "Processor is not enabled to log a file.");
                    return false;
                }
                // A name with no separator is taken as relative to LOGSFOLDER, e.g. "proc.log"
                // becomes the install dir followed by Logs/Logger/proc.log.
                if (logFileName.indexOf(File.separatorChar) < 0)
                {
                    logFileName = LOGSFOLDER.concat(logFileName);
                }
                File fileLog = new File(logFileName);
                try
                {
                    // Canonical paths resolve "." and ".." before the prefix test, and the folder
                    // path gets a trailing separator, so only files strictly inside the Logger
                    // folder pass; "Logs/Logger/../x.log" is rejected.
                    if (!fileLog.getCanonicalPath().startsWith(new File(LOGSFOLDER).getCanonicalPath() + File.separator))
                    {
                        response.createSOAPFault("Client.InvalidInformation", new StringBuffer().append(logFileName).append(" is not in the logs folder.").toString());
                        return false;
                    }
                }
                catch (IOException ioException)
                {
                    response.createSOAPFault("Server.Exception", ioException.toString());
                    return false;
                }
                // Existence is checked only after the folder check, so a path outside the folder
                // gets the folder fault whether or not it exists.
                if (!fileLog.exists())
                {
                    response.createSOAPFault("Client.InvalidInformation", new StringBuffer().append(logFileName).append(" file does not exist.").toString());
                    return false;
                }
                // Paging defaults are fromPointer 0, endPointer 0, count 10 and opMode 0;
                // non-numeric text throws NumberFormatException from these lines, before the try
                // below.
                long fromPointer = Long.parseLong(Find.firstDataWithDefault(requestedNode, "?<fromPointer>", "0"));
                int endPointer = Integer.parseInt(Find.firstDataWithDefault(requestedNode, "?<endPointer>", "0"));
                int count = Integer.parseInt(Find.firstDataWithDefault(requestedNode, "?<count>", "10"));
                int opMode = Integer.parseInt(Find.firstDataWithDefault(requestedNode, "?<opMode>", "0"));

                LogMessageReader lmReader = null;
                StringBuffer xmlMessages = null;

                try
                {
                    lmReader = new LogMessageReader(fileLog);
                    // opMode -1 reads count messages before fromPointer, 0 reads count messages
                    // after endPointer and 1 reads the last count; any other value leaves
                    // xmlMessages null, so only the pointers are returned.
                    switch (opMode)
                    {
                        case -1:
                            xmlMessages = lmReader.readPreviousMessages(fromPointer, count);
                            break;
                        case 0:
                            xmlMessages = lmReader.readNextMessages(endPointer, count);
                            break;
                        case 1:
                            xmlMessages = lmReader.readLastMessages(count);
                            break;
                    }

                    int resp = response.getXMLNode();
                    Document doc = Node.getDocument(resp);
                    // The reply is a parsed tuple/old holding a logger element whose fromPointer
                    // and endPointer come from the reader's file positions, for the caller to pass
                    // back to get the next or previous page.
                    int nomMsgs = doc.parseString("<tuple><old></old></tuple>");
                    int oldNode = Node.getFirstElement(nomMsgs);
                    int loggerNode = doc.createElement("logger", oldNode);
                    Node.setAttribute(loggerNode, "fromPointer", Long.toString(lmReader.getPreviousFilePosition()));
                    Node.setAttribute(loggerNode, "endPointer", Long.toString(lmReader.getCurrentFilePosition()));
                    // The message buffer is parsed and attached only when it is longer than 17
                    // characters; shorter or null results leave the logger element empty.
                    if (xmlMessages != null && xmlMessages.length() > 17) {
                        int xmlMessagesNode = doc.parseString(xmlMessages.toString());
                        Node.appendToChildren(xmlMessagesNode, loggerNode);
                    }
                    Node.appendToChildren(nomMsgs, resp);
                }
                catch (Exception e)
                {
                    // Any failure while reading or parsing becomes a Server.Exception fault
                    // carrying the exception message.
                    response.createSOAPFault("Server.Exception", e.getMessage());
                    return false;
                }
            }

        }

        return true;
    }

    /**
     * Lists the patch folder of the XML store recursively and, for each non-folder entry whose key
     * ends with this host's name, fetches that object and copies the name, version and build of
     * its description into a patch element under parent.
     */
    private void addPatches(Document doc, int parent)
    {
        try
        {
            Connector con = processor.getConnector();
            int xmlstoreMethod = con.createSOAPMethod("http://schemas.cordys.com/1.0/xmlstore", "GetCollection");

            int folderNode = Node.createTextElement("folder", "/cordys/WCP/ISV Package Registry/patches/", xmlstoreMethod);
            Node.setAttribute(folderNode, "recursive", "true");

            // The request is sent as the method node's parent, and the reply is used only when it
            // is positive and contains no SOAP:Fault.
            int response = con.sendAndWait(Node.getParent(xmlstoreMethod));
            int atHostLocation = 0;
            if (response > 0 && Find.firstMatch(response, "?<SOAP:Fault") == 0)
            {
                int[] folders = Find.match(response, "?<tuple");
                for (int i = 0; i < folders.length; i++)
                {
                    String isFolder = Node.getAttribute(folders[i], "isFolder", "false");
                    String key = Node.getAttribute(folders[i], "key");
                    // atHostLocation is the last position of HOSTNAME in the key, or 0 when it is
                    // absent, and the rest of the key from there must equal HOSTNAME, so
                    // ".../P1/HOSTA" matches HOSTA while ".../HOSTA/x" does not.
                    atHostLocation = key.lastIndexOf(HOSTNAME);
                    if (atHostLocation < 0)
                    {
                        atHostLocation = 0;
                    }

                    if (isFolder.equals("false") && HOSTNAME.equals(key.substring(atHostLocation)))
                    {
                        // The method and response variables are reused for the per-entry
                        // GetXMLObject call; the loop keeps using the folders array taken from the
                        // first response.
                        xmlstoreMethod = con.createSOAPMethod("http://schemas.cordys.com/1.0/xmlstore", "GetXMLObject");
                        Node.createTextElement("key", key, xmlstoreMethod);
                        response = con.sendAndWait(Node.getParent(xmlstoreMethod));
                        if (response > 0 && Find.firstMatch(response, "?<SOAP:Fault") == 0)
                        {
                            int description = Find.firstMatch(response, "?<description");
                            int pnode = doc.createElement("patch", parent);
                            doc.createTextElement("name", Node.getDataElement(description, "name", ""), pnode);
                            doc.createTextElement("version", Node.getDataElement(description, "version", ""), pnode);
                            doc.createTextElement("build", Node.getDataElement(description, "build", ""), pnode);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            //Failed to get patch details for this processor
        }
    }

    /**
     * Asks the package service, through the connector named ISVPINFO, which packages are on this
     * computer, addressing the request to this processor's SOAP node, and appends each matched cn
     * element under parent.
     */
    private void addISVPPackages(Document doc, int parent)
    {
        Connector con = null;
        try
        {
            con = Connector.getInstance("ISVPINFO");
            // The connector is opened here if needed, and the finally block closes it whenever it
            // is open afterwards, including one that was already open before this call.
            if (!con.isOpen())
            {
                con.open();
            }
            int root = con.createSOAPMethod("http://schemas.cordys.com/1.0/isvpackage", "GetISVPsByComputer");
            int envelope = SOAPMessage.getEnvelopeNode(root);
            SOAPMessage.setReceiver(envelope, processor.getSOAPNode(), null);

            Node.createTextElement("computer", HOSTNAME, root);
            int response = con.sendAndWait(envelope);
            if (response > 0 && Find.firstMatch(response, "?<SOAP:Fault") == 0)
            {
                int[] matches = Find.match(response, "?<isvpackage><cn>");
                for (int i = 0; i < matches.length; i++)
                {
                    // The same node is passed as both ends, so the matched cn elements are
                    // appended one at a time.
                    Node.appendToChildren(matches[i], matches[i], parent);
                }
            }
        }
        catch (DirectoryException de)
        {
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (con.isOpen())
            {
                con.close();
            }
        }
    }

    /**
     * Searches the directory subtree under the search root with a filter such as
     * "(&(objectclass=bussoapprocessor)(computer=HOSTA))" and adds one processor element with cn
     * and dn for each entry found.
     */
    private void addSOAPProcessors(Document doc, int parent)
    {
        try
        {
            String searchroot = processor.getDirectory().getDirectorySearchRoot();
            LDAPEntry[] entries = processor.getDirectory().search(searchroot, LDAPConnection.SCOPE_SUB, new StringBuffer().append("(&(objectclass=bussoapprocessor)(computer=").append(HOSTNAME).append("))").toString(), null, true);
            for (int i = 0; i < entries.length; i++)
            {
                int pnode = doc.createElement("processor", parent);
                doc.createTextElement("cn", entries[i].getAttribute("cn").getStringValue(), pnode);
                doc.createTextElement("dn", entries[i].getDN(), pnode);

            }
        }
        catch (DirectoryException de)
        {
        }
        catch (Exception e)
        {
        	// Do nothing
        }
    }

    private void addLDAPInfo(Document doc, int parent)
    {
        // A server value with a port, such as "ldaphost:389", is split into server "ldaphost" and
        // port "389"; otherwise the whole value is the server and the port comes from ldap.port.
        String sLDAPServer = EIBProperties.getProperty("ldap.server", "");
        // This starting value is overwritten on both branches below.
        String sPort = "3899";
        int iIndex = -1;

        if (!sLDAPServer.equals(""))
        {
            iIndex = sLDAPServer.indexOf(":");
        }

        // The colon must come after the first character, so a value with no colon or starting with
        // ":" takes its port from ldap.port, whose default is "3899".
        if (iIndex > 0)
        {
            sPort = sLDAPServer.substring(iIndex + 1);
            sLDAPServer = sLDAPServer.substring( 0, iIndex );
        }
        else
        {
            sPort = EIBProperties.getProperty( "ldap.port", "3899" );
        }
        doc.createTextElement("server", sLDAPServer,
                                  parent);
        doc.createTextElement("port", sPort,
                                  parent);
    }

    /**
     * This static method is used to return the current host name of the local system.
     *
     * @return the name of the local host in uppercase
     */
    private static final String getLocalHostName()
    {
        // On UnknownHostException this starting value is what gets returned.
        String sHostName = "";
        try
        {
            InetAddress ia = InetAddress.getLocalHost();
            // The name is upper-cased and cut at its first dot, e.g. "node1.lan" becomes "NODE1",
            // so the later key and filter comparisons use the short upper-case form.
            sHostName = ia.getHostName().toUpperCase();
            int firstDot = sHostName.indexOf('.');
            // The test is firstDot > 0, so a name that starts with a dot is kept whole.
            if (firstDot > 0)
            {
                sHostName = sHostName.substring( 0, firstDot );
            }
        }
        catch (UnknownHostException uhe)
        {
        	// Do nothing
        }
        return sHostName;
    }

    /**
     * Sends a single element named by request, such as StopProcessor, in the system namespace to
     * dn, with the DN repeated in a dn child, and waits with a limit of 8000; the reply and any
     * exception are ignored, so callers never learn the outcome.
     */
    private void requestProcessor(String dn, String request)
    {
        try
        {
            Connector connector = processor.getConnector();
            int messageNode = connector.createSOAPMessage(dn, null);
            int bodyNode = SOAPMessage.createBodyNode(messageNode);
            int startNode = Node.createElement(request, bodyNode);
            // The namespace is given as a plain xmlns attribute on the request element.
            Node.setAttribute(startNode, "xmlns", "http://schemas.cordys.com/1.0/system");
            Node.setDataElement(startNode, "dn", dn);
            connector.sendAndWait(Node.getParent(messageNode), 8000L);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * @see com.valmeren.soap.ApplicationConnector#open(com.valmeren.soap.Processor)
     */
    public void open(Processor p)
    {
        // The processor is stored first because the install-info helpers and requestProcessor read
        // its connector, directory and SOAP node later.
        processor = p;
        int configuration = getConfiguration();

        // The refresh interval comes from refresh-interval in the configuration; a value below 100
        // or one that does not parse keeps 1800000, so "50" gives 1800000 and "60000" gives 60000.
        long interval = 1800000L;
        String intervalValue = Node.getDataElement(configuration, "refresh-interval", "1800000");
        try
        {
            long _interval = Long.parseLong(intervalValue);
            if (_interval >= 100)
            {
                interval = _interval;
            }
        }
        catch (Exception e)
        {
        	// Do nothing
        }

        LDAPEntry processorEntry = p.getSOAPProcessorEntry();
        // LocalAdministration gets the configuration, this processor's directory entry, connector,
        // directory and the chosen interval.
        administration = new LocalAdministration(configuration, processorEntry, processor.getConnector(), processor.getDirectory(), interval);
    }

    /**
     * @see com.valmeren.soap.ApplicationConnector#close(com.valmeren.soap.Processor)
     */
    public void close(Processor p)
    {
        // The null check covers close being called when open never finished creating
        // administration.
        if (administration != null)
        {
            administration.quit();
        }
    }
}
