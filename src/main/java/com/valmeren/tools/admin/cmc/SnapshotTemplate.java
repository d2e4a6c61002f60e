/*
 * Builds an XSLT 1.0 stylesheet, wrapped in an xml element with id BCPProfileXSL, that turns a
 * BCPProfile document into an HTML report. The report has one LDAP Details table per LDAPInfo
 * element. Each Computer element gets a bordered box, titled with its name attribute, that holds
 * hardware, OS and CordysProfile sections. The class keeps no state and returns identical text on
 * every call.
 */
package com.valmeren.tools.admin.cmc;

public class SnapshotTemplate
{
    /**
     * Concatenates fixed fragments only, so every call yields the same string and a caller may
     * build it once and reuse it.
     */
    public static String getTemplate()
    {
        // The fragments form well-formed XML only once they are joined in this order. An element
        // opened in one append is often closed in a later one, so moving or dropping a single
        // fragment breaks the stylesheet.
        StringBuffer result = new StringBuffer();
        // Each xsl:value-of path names a child of the current LDAPInfo, HardwareProfile, OSProfile
        // or CordysProfile node, so the input XML must use these element names exactly.
        // InstalledDate, orchestratorversion, portalversion and studioversion rows sit inside
        // xsl:if and appear only when that element exists. The Patches Installed heading and list
        // need patchInfoNode/patches. The SOAP Processors and ISV Packages headings always appear,
        // even with no entries. Many output elements carry xmlns="" so they land in no namespace.
        result.append("<xml id=\"BCPProfileXSL\">").append(
                "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">").append(
                "<xsl:template match=\"/\">").append(
                "<html xmlns=\"\"><head><title>Cordys BCP Snapshot Tool</title><style>").append(
                "th{font-family:verdana;color:black;font-size:14;background:#9bb6dc}").append(
                ".subheading{font-family:verdana;font-size:11;font-weight:bold;color:black;").append(
                "background:#e5e5dc}").append(
                "label{font-family:verdana;color:blue;font-weight:bold;font-size:21}").append(
                "td{font-family:verdana;font-size:11}").append("</style></head><body><center>").append(
                "<xsl:for-each select=\"BCPProfile/LDAPInfo\">").append(
                "<div xmlns=\"\" style=\"border:1px solid gray;height:80%;width:50%;\">").append(
                "<table cellpadding=\"3\" cellspacing=\"2\" width=\"100%\">").append(
                "<tr><td colspan=\"2\"><h3><center>LDAP Details</center></h3></td></tr>").append(
                "<center><tr><td><div style=\"text-align:left\">Type</div></td><td>").append(
                "<xsl:value-of select=\"type\"/></td></tr></center>").append(
                "<tr><td><div style=\"text-align:left\">Host</div></td><td>").append(
                "<xsl:value-of select=\"host\"/></td></tr>").append(
                "<tr><td><div style=\"text-align:left\">Port</div></td><td>").append(
                "<xsl:value-of select=\"port\"/></td></tr>").append(
                "<xsl:if test=\"InstalledDate\"><tr>").append("  <td>").append(
                "  <div style=\"text-align:left\">Installed Date</div>").append("  </td>").append(
                "  <td><xsl:value-of select=\"InstalledDate\"/>").append("  </td>").append(
                "</tr></xsl:if>").append("</table></div></xsl:for-each><br/>").append(
                "<xsl:for-each select=\"BCPProfile/Computer\">").append(
                "<div xmlns=\"\" style=\"border:1px solid gray;height:80%;width:50%;\">").append(
                "<div style=\"text-align:left\"><label><xsl:value-of select=\"@name\"/>").append(
                "</label></div>").append("<table cellpadding=\"2\" cellspacing=\"0\" width=\"100%\">").append(
                "<xsl:for-each select=\"HardwareProfile\">").append(
                "<tr xmlns=\"\"><th colspan=\"2\">  Hardware Profile</th></tr>").append(
                "<tr xmlns=\"\" class=\"subheading\"><td colspan=\"2\">  Processor Info</td></tr>").append(
                "<tr xmlns=\"\"><td width=\"50%\">Count</td><td width=\"50%\">").append(
                "<xsl:value-of select=\"ProcessorInfo/count\"/></td></tr>").append(
                "<tr xmlns=\"\"><td>Speed</td><td><xsl:value-of select=\"ProcessorInfo/speed\"/>").append(
                "</td></tr>").append(
                "<tr xmlns=\"\"><td>Type</td><td><xsl:value-of select=\"ProcessorInfo/type\"/>").append(
                "</td></tr>").append(
                "<tr xmlns=\"\"><td>Architecture</td><td>").append(
                "<xsl:value-of select=\"ProcessorInfo/architecture\"/>").append("</td></tr>").append(
                "<tr xmlns=\"\" class=\"subheading\"><td>  Memory Info</td>").append(
                "<td>   KB</td></tr>").append("<tr xmlns=\"\"><td>RAM</td><td>").append(
                "<xsl:value-of select=\"MemoryInfo/totalPhysicalMemory\"/></td></tr>").append(
                "<tr xmlns=\"\"><td>Total Available Memory</td><td>").append(
                "<xsl:value-of select=\"MemoryInfo/availablePhysicalMemory\"/></td></tr>").append(
                "<tr xmlns=\"\"><td>Total Virtual Memory</td><td>").append(
                "<xsl:value-of select=\"MemoryInfo/totalVirtualMemory\"/></td></tr>").append(
                "<tr xmlns=\"\"><td>Available Virtual Memory</td><td>").append(
                "<xsl:value-of select=\"MemoryInfo/availableVirtualMemory\"/></td></tr>").append(
                "<tr xmlns=\"\"><td>Total Page File Space</td><td>").append(
                "<xsl:value-of select=\"MemoryInfo/totalPageFileSpace\"/></td></tr>").append(
                "<tr xmlns=\"\"><td>Available Page File Space</td><td>").append(
                "<xsl:value-of select=\"MemoryInfo/availablePageFileSpace\"/></td></tr>").append(
                "<tr xmlns=\"\"></tr></xsl:for-each>").append(
                "<xsl:for-each select=\"OSProfile\"><tr xmlns=\"\"><th colspan=\"2\">  OS Profile</th></tr>").append(
                "<tr xmlns=\"\"><td>Version</td><td><xsl:value-of select=\"version\"/></td></tr>").append(
                "<tr xmlns=\"\"><td>Build</td><td><xsl:value-of select=\"build\"/></td></tr>").append(
                "<tr xmlns=\"\"><td>Service Pack</td><td><xsl:value-of select=\"servicepack\"/></td></tr>").append(
                "</xsl:for-each>").append("<xsl:for-each select=\"CordysProfile\">").append(
                "<tr xmlns=\"\"><th colspan=\"2\">  Cordys Profile</th></tr>").append(
                "<tr xmlns=\"\"><td>JVM Name</td><td><xsl:value-of select=\"jvmname\"/></td></tr>").append(
                "<tr xmlns=\"\"><td>JVM Version</td><td><xsl:value-of select=\"jvmversion\"/></td></tr>").append(
                "<tr xmlns=\"\"><td>Integrator Version</td><td><xsl:value-of select=\"integratorversion\"/></td></tr>").append(
                "<xsl:if test=\"orchestratorversion\"><tr>").append(
                "  <td>Orchestrator Version</td>").append(
                "  <td><xsl:value-of select=\"orchestratorversion\"/>").append("  </td>").append(
                "</tr></xsl:if><xsl:if test=\"portalversion\"><tr>").append("  <td>Portal Version</td>").append(
                "  <td><xsl:value-of select=\"portalversion\"/>").append("  </td>").append(
                "</tr></xsl:if>").append("<xsl:if test=\"studioversion\"><tr>").append("  <td>Studio Version</td>").append(
                "  <td><xsl:value-of select=\"studioversion\"/>").append("  </td>").append(
                "</tr></xsl:if>").append("<xsl:if test=\"patchInfoNode/patches\"><tr xmlns=\"\" class=\"subheading\" ><td>  Patches Installed</td><td></td></tr>").append(
                "<xsl:for-each select=\"patchInfoNode/patches\">  <tr xmlns=\"\"><td></td>").append(
                "    <td><xsl:value-of select=\".\"/>    </td></tr>    </xsl:for-each></xsl:if>").append(
                "<tr xmlns=\"\" class=\"subheading\"><td>  SOAP Processors</td><td><b>Type</b></td></tr>").append(
                "<xsl:for-each select=\"SOAPProcessors/soapprocessor\">").append(
                "<tr xmlns=\"\"><td><xsl:value-of select=\".\"/></td><td><xsl:value-of select=\"@type\"/>").append("</td></tr></xsl:for-each>").append(
                "<tr xmlns=\"\" class=\"subheading\"><td colspan=\"2\">ISV Packages</td></tr>").append(
                "<xsl:for-each select=\"ISVPackages/isvpackage\">").append(
                "<tr xmlns=\"\"><td><xsl:value-of select=\".\"/></td></tr></xsl:for-each>").append(
                "</xsl:for-each></table></div><br xmlns=\"\"/></xsl:for-each>").append(
                "   <br/></center></body></html></xsl:template></xsl:stylesheet></xml>");
        // Returns the text as built; the memory rows are labelled KB, but no value is converted
        // here.
        return result.toString();
    }
}
