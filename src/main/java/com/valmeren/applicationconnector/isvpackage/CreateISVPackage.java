/*
 * Turns a create-package request into a .isvp archive in two steps that must run in order.
 * prepare() finds the package definition in the request and checks that the package name stays
 * inside the packages directory. It then copies every file the definition references into a
 * staging folder under the user's home and adds a default role to each content element that has
 * none. commit() writes the rewritten definition as isv.xml into that staging folder and zips the
 * folder into the packages directory. The package name, definition node, package CN and staging
 * folder are fields, set by prepare() and read by commit(). Any failure becomes a SOAP fault on
 * the response, and the staging folder is deleted.
 */
package com.valmeren.applicationconnector.isvpackage;

import com.valmeren.util.ZipUtil;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.zip.ZipException;

/**
 * <p>
 * Title: CreateISVPackage
 * </p>
 * <p>
 * Description: This class is called from the ISVPackageMethod Dispatcher when a createisvPackage
 * directive comes from the XML Bus. The createisvPackage method takes a SOAP envelope
 * which contains the definition and package the defined components to a .isvp archive.
 * </p>
 *createISVPackage request: 
 *<CreateISVPackage><ISVPackage> 
 *<filename/></CreateISVPackage>
 * 
 *Response:
 *<Reply><status></status></Reply> 
 * 
 */
public class CreateISVPackage extends ISVPackageMethod {
	
	/**
	 * The ISV Package name defined in the request to be enclosed in the ISVP archive.
	 */
	private String strISVPackageName = null;
	
	/**
	 * Staging folder built from ISV_TEMP_FOLDER in prepare(); every failure path deletes it, and
	 * createISVP() deletes it in its finally block once the archive is written or fails.
	 */
	private File tmpFolder = null;
	
	private boolean overWrite = false;
	
	/**
	 * The ISVPackage definition. 
	 */
	int pkgDefinition=0;
	
	/**
	 * Computed once per instance when it is constructed, as
	 * "<user.home><separator>_isvtemp_<millis>", so instances created in different milliseconds
	 * stage into different folders.
	 */
	private final String ISV_TEMP_FOLDER = System.getProperty("user.home")
			+ FILE_SEPARATOR + "_isvtemp_" + System.currentTimeMillis();
	
	/**
	 * Set by moveFileSystemObjects() from the description's cn and read by addRoleToContent() to
	 * name the default role; prepare() calls the first before addEveryoneRole(), so the value is
	 * filled in before use.
	 */
	private String isvpackageCN="";
	
	/**
	 * Used to get the ISV Package definition from the request and validate them.
	 * It also stores each component/file defined into a separate folder for packaging.
	 */
	boolean prepare() {
		// The folder is created before any validation, which is why each early return below
		// deletes it again.
		tmpFolder = new File(ISV_TEMP_FOLDER);
		tmpFolder.mkdir();
		int packageDetails = request.getXMLNode();
		// A result of zero or less means no package definition matched; the fault is then written
		// into the response and prepare() returns false so commit() is not run.
		pkgDefinition = Find.firstMatch(packageDetails,
				"<CreateISVPackage><ISVPackage>");
		if (pkgDefinition <= 0) {
			if (isvpLogger.isWarningEnabled()) {
				isvpLogger
						.warn("ISV Package definition not found"
								+ Node.writeToString(packageDetails, true));
			}
			int detail = response.createSOAPFault("ISV.Exception",
					"ISV Package definition not found");
			Node.getDocument(detail).createTextElement("errorcode",
					"WCP-5-0002", detail);
			Node.getDocument(detail).createTextElement("errordescription",
					"Incorrect request protocol", detail);
			deleteFolder(tmpFolder);
			return false;
		}
		
		// With a null default, a missing filename element yields null; both null and
		// whitespace-only names are rejected below.
		strISVPackageName = Find.firstData(packageDetails,"?<CreateISVPackage><filename>",null);
		if (strISVPackageName == null || (strISVPackageName.trim().length() == 0))
		{
		  if (isvpLogger.isWarningEnabled())
		  {
			  isvpLogger.warn("ISV package name not specified"
			      + Node.writeToString(packageDetails, true));
		  }
		  
		  int detail = response.createSOAPFault("ISV.Exception",
			      "No name specified for ISV Package");
		 
		  Node.getDocument(detail).createTextElement("errorcode",
			      "WCP-5-0002", detail);
		  Node.getDocument(detail).createTextElement("errordescription",
			      "Incorrect request protocol", detail);
		  deleteFolder(tmpFolder);
		  return false;
		}

		boolean validPackageName;
		try {
			// The candidate archive path is canonicalised and must stay under the packages
			// directory, so a name such as "../../other" that resolves elsewhere is refused; an
			// IOException during canonicalisation is treated the same as an invalid name.
			validPackageName = isInsideFolder(getISVPDir(), new StringBuffer(getISVPDir())
					.append(FILE_SEPARATOR).append(strISVPackageName).append(".isvp")
					.toString());
		} catch (IOException ioException) {
			validPackageName = false;
		}
		if (!validPackageName)
		{
		  if (isvpLogger.isWarningEnabled())
		  {
			  isvpLogger.warn("Invalid ISV package name specified"
			      + Node.writeToString(packageDetails, true));
		  }
		  
		  int detail = response.createSOAPFault("ISV.Exception",
			      "Invalid name specified for ISV Package");
		 
		  Node.getDocument(detail).createTextElement("errorcode",
			      "WCP-5-0002", detail);
		  Node.getDocument(detail).createTextElement("errordescription",
			      "Incorrect request protocol", detail);
		  deleteFolder(tmpFolder);
		  return false;
		}

		// Move all the physical file system objects to the tmp folder "_isvtemp_"
   		try {
			// Order matters: moveFileSystemObjects() sets isvpackageCN and rewrites source
			// attributes in the definition to staged paths, and addEveryoneRole() then uses that
			// CN in the roles it adds.
			moveFileSystemObjects( pkgDefinition );
			
			addEveryoneRole();
			
		} catch (FileNotFoundException fnfException) {
			if (isvpLogger.isErrorEnabled()) {
				isvpLogger
						.error(new StringBuffer(
										"Unable to copy files. Please verify the source path(s) \n")
								.append(fnfException.getMessage()).toString(),
								fnfException);
			}
			int detail = response
					.createSOAPFault( "Server.Exception",
                            new StringBuffer("Unable to copy files. Please verify the source path(s) \n")
                                    .append(fnfException.getMessage()).toString() );

            Node.getDocument(detail).createTextElement("errorcode",
					"WCP-5-0050", detail);

            Node.getDocument(detail)
                    .createTextElement("errordescription",
                            "Unable to copy the file system objects to specified location",
                            detail);
			deleteFolder(tmpFolder);
			return false;
		} catch (ZipException zipException) {
			if (isvpLogger.isErrorEnabled()) {
				isvpLogger
						.error(new StringBuffer(
										"Unable to copy files. Please verify the source path(s) \n")
								.append(zipException.getMessage()).toString(),
								zipException);
			}
			int detail = response
					.createSOAPFault( "Server.Exception",
                            new StringBuffer("Unable to copy files. Please verify the source path(s) \n")
                                    .append(zipException.getMessage()).toString() );

            Node.getDocument(detail).createTextElement("errorcode",
					"WCP-5-0050", detail);

            Node.getDocument(detail)
                    .createTextElement("errordescription",
                            "Unable to copy the file system objects to specified location",
                            detail);
			deleteFolder(tmpFolder);
			return false;
		} catch (IOException ioException) {
			if (isvpLogger.isErrorEnabled()) {
				isvpLogger
						.error(new StringBuffer(
										"Unable to copy files. Please verify the source path(s) \n")
								.append(ioException.getMessage()).toString(),
								ioException);
			}
			int detail = response
					.createSOAPFault( "Server.Exception",
                            new StringBuffer("Unable to copy files. Please verify the source path(s) \n")
                                    .append(ioException.getMessage()).toString() );

            Node.getDocument(detail).createTextElement("errorcode",
					"WCP-5-0050", detail);

            Node.getDocument(detail)
                    .createTextElement("errordescription",
                            "Unable to copy the file system objects to specified location",
                            detail);
			deleteFolder(tmpFolder);
			return false;

		} catch (NullPointerException npException) {
			if (isvpLogger.isErrorEnabled()) {
				isvpLogger.error(
								"Unable to copy files. Please verify the source path(s) \n",
								npException);
			}
			int detail = response
					.createSOAPFault( "Server.Exception",
							"Unable to copy files. Please verify the source path(s) \n" );

            Node.getDocument(detail).createTextElement("errorcode",
					"WCP-5-0050", detail);

            Node.getDocument(detail)
                    .createTextElement("errordescription",
                            "Unable to copy the file system objects to specified location",
                            detail);
			deleteFolder(tmpFolder);
			return false;

		} catch (Exception exception) {
			if (isvpLogger.isErrorEnabled()) {
				isvpLogger
						.error(new StringBuffer(
										"Unable to copy files. Please verify the source path(s) \n")
								.append(exception.toString()).toString(),
								exception);
			}
			int detail = response
					.createSOAPFault( "Server.Exception",
                            new StringBuffer("Unable to copy files. Please verify the source path(s) \n")
                                    .append(exception.toString()).toString() );

			Node.getDocument(detail).createTextElement("errorcode",
					"WCP-5-0050", detail);

			Node.getDocument(detail)
					.createTextElement("errordescription",
							"Unable to copy the file system objects to specified location",
							detail);
			deleteFolder(tmpFolder);
			return false;
		}

		return true;
	}

	/**
	 * Used to package all the defined components, add the metadata file to the archive and 
	 * create an isvp.
	 */
	void commit() {
		try {
			// Writes the definition node, already rewritten by prepare(), as isv.xml at the
			// staging root; in the component-id case the isv.xml files extracted from .isvc
			// archives were deleted first, so this one is the only copy.
			Node.writeToFile(pkgDefinition, pkgDefinition,
					ISV_TEMP_FOLDER + FILE_SEPARATOR + "isv.xml", 0);
		} catch (XMLException xmlException) {
			if (isvpLogger.isErrorEnabled()) {
				isvpLogger.error(new StringBuffer(
						"Could not create isv.xml ")
				        .append(xmlException.getMessage()).toString(),
						xmlException);
			}
			int detail = response.createSOAPFault("Server.Exception",
                    new StringBuffer("Could not create isv.xml ")
                            .append(xmlException.getMessage()).toString());
            Node.getDocument(detail).createTextElement(
					"errorcode", "WCP-5-0051", detail);
			Node.getDocument(detail).createTextElement("errordescription",
					"Specified content is not a valid XML", detail);
			deleteFolder(tmpFolder);
			return;
		} catch (Exception exception) {
			if (isvpLogger.isErrorEnabled()) {
				isvpLogger.error(new StringBuffer(
						"Could not create isv.xml ").append(
						exception.toString()).toString(), exception);
			}
            int detail = response.createSOAPFault("Server.Exception",
                    new StringBuffer("Could not create isv.xml ").append(
							exception.toString()).toString() );
            Node.getDocument(detail).createTextElement(
					"errorcode", "WCP-5-0051", detail);
			Node.getDocument(detail).createTextElement("errordescription",
					"Specified content is not a valid XML", detail);
			deleteFolder(tmpFolder);
			return;
		}
		// Create .isvp archive
		if (createISVP(tmpFolder, strISVPackageName)) {
			Node.setDataElement(response.getXMLNode(), "status",
					strISVPackageName + ".isvp successfully created.");
		}
	}

	/**
	 * Used to move all physical file system objects specified in the ISV Package definition, to
	 * a temporary folder for packaging. 
	 * @param pkgDefinition
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws ZipException
	 * @throws Exception
	 */
	private void moveFileSystemObjects( int pkgDefinition ) throws FileNotFoundException,
			IOException, ZipException, Exception {

		// A missing cn yields the "" default, which is turned into a plain Exception and reported
		// by prepare()'s generic catch.
		isvpackageCN = Find.firstData(pkgDefinition,
				"<ISVPackage><description><cn>", "");
		if (isvpackageCN.equals("")) {
			if (isvpLogger.isErrorEnabled()) {
				isvpLogger
						.error("ISV Package CN not found in the description element of the request "
								+ Node.writeToString(pkgDefinition, true));
			}
			throw new Exception("ISV Package CN not found");
		}
		
		// eula
		int eula = Find.firstMatch(pkgDefinition,
				"<ISVPackage><description><eula>");
		// With "/" as separator, a source "/docs/eula.txt" is rewritten to "eula.txt", naming the
		// copy that copyFileInISVTemp() places at the staging root.
		String eulaSource = Node.getAttribute(eula, "source", "").trim();
		if (eulaSource.length() != 0) {
			// The attribute is rewritten before the existence checks; if a check fails, prepare()
			// fails as a whole, so the rewritten node is never written out.
			Node.setAttribute(eula, "source", eulaSource.substring(eulaSource
					.lastIndexOf(FILE_SEPARATOR) + 1));

			// Copy the eula to the tmp folder

			if (!(new File(eulaSource)).exists()) {
    			throw new FileNotFoundException(new StringBuffer( eulaSource ).append(" not found").toString() );
			}
			if ((new File(eulaSource)).isDirectory()) {
    			throw new Exception(new StringBuffer( eulaSource ).append(" is a Directory").toString());
			}
			copyFileInISVTemp(eulaSource);
		}

		// sidebar
		int sidebar = Find.firstMatch(pkgDefinition,
				"<ISVPackage><description><sidebar>");
		String sidebarSource = Node.getAttribute(sidebar, "source", "").trim();
		if (sidebarSource.length() != 0) {
			Node.setAttribute(sidebar, "source", sidebarSource
					.substring(sidebarSource.lastIndexOf(FILE_SEPARATOR) + 1));
			// Copy the sidebar to the tmp folder

			if (!(new File(sidebarSource)).exists()) {
    			throw new FileNotFoundException(new StringBuffer( sidebarSource ).append(" not found").toString() );
			}
			if ((new File(sidebarSource)).isDirectory()) {
				throw new Exception(new StringBuffer( sidebarSource ).append(" is a Directory").toString() );
			}
			copyFileInISVTemp(sidebarSource);
		}

		// If the contents reference packaged components by id, extract those
		// .isvc archives into the tmp folder instead of handling simple directives
		int[] components = Find
				.match(pkgDefinition, "?<content>");
		// The first content element decides the mode: a non-empty id there means every content
		// element must carry an id, and a missing one raises an exception.
		String componentID = Node.getAttribute(components[0], "id", "");
		if (componentID.trim().length() != 0) {
			// The content id contains a valid id
			int noOfComponents = components.length;
			for (int counter = 0; counter < noOfComponents; counter++) {
				String componentName = Node.getAttribute(
						components[counter], "id", null);
				if( componentName == null ) {
					throw new Exception( "Could not identify the component to package the contents" );
				}
				
				String isvcDir = (getISVCDir() + FILE_SEPARATOR );
				String componentAbsPath = (new StringBuffer(isvcDir)
				         .append(componentName).append(".isvc").toString() );
				// The .isvc path is canonicalised and must lie under the organisation's components
				// directory, so an id that climbs out with ".." is refused.
				if (!isInsideFolder(getISVCDir(), componentAbsPath)) {
					throw new Exception( "Could not identify the component to package the contents" );
				}
				// Call unzip
				ZipUtil zipUtil = new ZipUtil();
				// Each component archive is unpacked into the same staging folder, so a file that
				// appears in two archives is left as the later archive's copy.
				zipUtil.uncompress(componentAbsPath, ISV_TEMP_FOLDER);
			}
			// Now we need to delete isv.xml inside the folder
			(new File(ISV_TEMP_FOLDER+ FILE_SEPARATOR + "isv.xml")).delete();
			return;
		}
		
		// We now support simple directives
		
		//todo alarms, cots, policy
		
		// handle db scripts
		int[] scriptFiles = Find.match(pkgDefinition,
				"?<dbschema><schema>");
		for (int j = 0; j < scriptFiles.length; j++) {
			// Example of the rewrite below: "C:/scripts/load.sql" becomes "/scripts/load.sql",
			// everything after the first ':'; a path with no ':' gives indexOf -1 and stays
			// unchanged.
			String loader = Node.getAttribute(scriptFiles[j], "loader")
					.trim();
			if (!(new File(loader)).exists()) {
				throw new FileNotFoundException(new StringBuffer( loader ).append(" not found").toString() );
			}
			if ((new File(loader)).isDirectory()) {
				throw new Exception(new StringBuffer( loader ).append(" is a Directory").toString() );
			}

			// modify the attribute nodes to have just names
			Node.setAttribute(scriptFiles[j], "loader", loader
					.substring(loader.indexOf(":") + 1));

			// Copy the loaders to the temp location
			copyFile(loader);

			String unloader = Node.getAttribute(scriptFiles[j],
					"unloader").trim();
			if (!(new File(unloader)).exists()) {
				throw new FileNotFoundException(new StringBuffer( unloader ).append(" not found").toString() );
			}
			if ((new File(unloader)).isDirectory()) {
				throw new Exception(new StringBuffer( unloader ).append(" is a Directory").toString());
			}

			// modify the attribute nodes to have just names
			Node.setAttribute(scriptFiles[j], "unloader", unloader
					.substring(unloader.indexOf(":") + 1));

			// Copy the UnLoaders to the temp location
			copyFile(unloader);
		}

		// handle the files
		int[] files = Find.match(pkgDefinition,
				"?<filesystem>< file>");
		for (int j = 0; j < files.length; j++) {
			// There is no existence check here; a missing plain file surfaces as
			// FileNotFoundException from the FileInputStream in copyFile(), while a directory
			// source is copied recursively.
			String source = Node.getAttribute(files[j], "source").trim();

			// modify the attribute node to have just name
			Node.setAttribute(files[j], "source", source
					.substring(source.indexOf(":") + 1));

			copyFile(source);
		}

		// Handle DLLs
		int[] dlls = Find.match(pkgDefinition,
				"?<comdlls><dll>");
		for (int j = 0; j < dlls.length; j++) {
			String source = Node.getAttribute(dlls[j], "source").trim();

			// modify the attribute node to have just name
			Node.setAttribute(dlls[j], "source", source.substring(source
					.indexOf(":") + 1));

			// Unlike filesystem entries, a DLL source must be a single file, so a directory is
			// refused.
			if( (new File(source)).isDirectory() ) {
				throw new Exception( "Each DLL should be entered separately." );
			}
			copyFile(source);
		}
	}

	/**
	 * Copies one file flat into the staging root, keeping only its name; a directory source is
	 * skipped silently, since both callers reject directories first.
	 */
	private void copyFileInISVTemp(String source) throws FileNotFoundException, IOException, ZipException, Exception {
		File fSource = new File(source);
		if(!fSource.isDirectory()) {
			int lastSlash = source.lastIndexOf(FILE_SEPARATOR);
			String fileName = source.substring(lastSlash);
			String outputFile = ISV_TEMP_FOLDER + FILE_SEPARATOR + fileName;

			FileInputStream fileInputStream = null;
			FileOutputStream fileOutputStream = null;

			try {
				fileInputStream = new FileInputStream(source);

				fileOutputStream = new FileOutputStream(outputFile);

				// read() returns -1 at end of stream, which ends the loop; each chunk is written
				// with its actual length, so a short final read does not copy stale buffer bytes.
				byte[] buffer = new byte[1024];

				int read;
				while ((read = fileInputStream.read(buffer)) >= 0) {
					fileOutputStream.write(buffer, 0, read);
				}
			} finally {
				fileInputStream.close();
				fileOutputStream.close();
			}
		}
	}

	/**
	 * Copies a file or directory into the staging folder at its source path with the part up to
	 * the first ':' dropped, so the paths written into isv.xml match where the copies sit under
	 * the staging root.
	 */
	private void copyFile(String source) throws FileNotFoundException,
			IOException, ZipException, Exception {
		File fSource = new File(source);
		if (fSource.isDirectory()) {
			File directoryStructure = new File(ISV_TEMP_FOLDER
					+ FILE_SEPARATOR + source);
			// The staged target path is canonicalised and must remain inside the staging folder,
			// so a source whose path escapes via ".." is refused.
			if (!isInsideFolder(ISV_TEMP_FOLDER, ISV_TEMP_FOLDER + source.substring(source.indexOf(":") + 1))) {
				throw new Exception(new StringBuffer( source ).append(" is not a valid source path").toString() );
			}
			directoryStructure.mkdirs();
			source = source.substring(source.indexOf(":") + 1);
			ZipUtil zipUtil = new ZipUtil();
			// The directory is copied by zipping it into temp.zip inside the staging folder and
			// unpacking it at the mirrored path; temp.zip is deleted afterwards so it does not end
			// up in the final archive.
			zipUtil.compress(fSource, ISV_TEMP_FOLDER
					+ FILE_SEPARATOR + "temp.zip");
			zipUtil.uncompress(ISV_TEMP_FOLDER
					+ FILE_SEPARATOR + "temp.zip", ISV_TEMP_FOLDER
					+ source);
			File delFile = new File(ISV_TEMP_FOLDER
					+ FILE_SEPARATOR + "temp.zip");

			delFile.delete();
		} else {
			// Example with "/" as separator: "/opt/app/lib/a.so" gives firstSlash 0 and lastSlash
			// 12, so "<staging>/opt/app/lib" is created and the target is
			// "<staging>/opt/app/lib/a.so"; with a single separator, as in "C:/a.so", the file
			// goes straight to "<staging>/a.so".
			int firstSlash = source.indexOf(FILE_SEPARATOR);
			int lastSlash = source.lastIndexOf(FILE_SEPARATOR);
			if (!isInsideFolder(ISV_TEMP_FOLDER, ISV_TEMP_FOLDER + source.substring(firstSlash))) {
				throw new Exception(new StringBuffer( source ).append(" is not a valid source path").toString() );
			}
			String directory = "";

			if (firstSlash != lastSlash) {
				directory = ISV_TEMP_FOLDER
						+ source.substring(firstSlash, lastSlash);
				File subDirs = new File(directory);

				if (!subDirs.exists()) {
					subDirs.mkdirs();
				}

				directory += source.substring(lastSlash);
			} else {
				directory = ISV_TEMP_FOLDER
				        + source.substring(firstSlash);
			}

			FileInputStream fileInputStream = null;
			FileOutputStream fileOutputStream = null;

			try {
				fileInputStream = new FileInputStream(source);

				fileOutputStream = new FileOutputStream(directory);

				byte[] buffer = new byte[1024];

				int read;
				while ((read = fileInputStream.read(buffer)) >= 0) {
					fileOutputStream.write(buffer, 0, read);
				}
			} finally {
				fileInputStream.close();
				fileOutputStream.close();
			}
		}
	}

	//todo check fodler deletion
	private void deleteFolder(File folderName) {
		// Deletes depth first, because File.delete() fails on a non-empty directory; the second
		// delete call on a subdirectory that was already removed just returns false.
		if (folderName.exists()) {
			if (folderName.isDirectory()) {
    			File[] filesToBeDeleted = folderName.listFiles();

				for (int i = 0; i < filesToBeDeleted.length; i++) {
					if (filesToBeDeleted[i].isDirectory()) {
						deleteFolder(filesToBeDeleted[i]);
					}

					filesToBeDeleted[i].delete();
				}
			}

			folderName.delete();
		}

		return;
	}

	/**
	 * Zips the whole staging folder into "<packages dir>/<fileName>.isvp"; the finally block
	 * removes the staging folder on success and on failure, so tmpFolder must not be reused after
	 * this call.
	 */
	private boolean createISVP(File folderName, String fileName) {
		try {
			ZipUtil zipUtil = new ZipUtil();
			zipUtil.compress(folderName, new StringBuffer(getISVPDir())
					.append(FILE_SEPARATOR).append(fileName).append(".isvp")
					.toString());
		} catch (IOException ioException) {
            int detail = response
					.createSOAPFault( "Server.Exception",
                            new StringBuffer("Unable to create ISV Package ")
                                    .append(ioException.getMessage()).toString() );

			Node.getDocument(detail).createTextElement("errorcode",
					"WCP-5-0053", detail);
			Node.getDocument(detail).createTextElement("errordescription",
					"Unable to create ISV Package", detail);
			return false;
		} catch (Exception exception) {
            int detail = response
					.createSOAPFault( "Server.Exception", new StringBuffer( "Unable to create ISV Package " )
                            .append(exception.getMessage()).toString() );

            Node.getDocument(detail).createTextElement("errorcode",
					"WCP-5-0053", detail);

            Node.getDocument(detail).createTextElement("errordescription",
					"Unable to create ISV Package", detail);
			return false;
		} finally {
			deleteFolder(tmpFolder);
		}

		return true;
	}
	
	/**
	 * Packages are stored under "<ISV_CONTENT_DIR><separator>packages", the folder used both for
	 * name validation and as the archive destination.
	 */
	protected String getISVPDir() {
		return new StringBuffer( ISV_CONTENT_DIR ).append(FILE_SEPARATOR).append("packages").toString();
	}

	private boolean isInsideFolder(String folder, String path) throws IOException {
		// getCanonicalPath resolves ".." and symbolic links; adding a trailing separator keeps a
		// sibling such as "/x/packages2/a" from passing as inside base "/x/packages".
		String base = new File(folder).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return new File(path).getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Component archives are looked up under "<ISV_CONTENT_DIR>/components" followed by the path
	 * derived from the organisational context.
	 */
	private String getISVCDir() {
		String dirs = getDirectoryStructure( organizationalContext );
		return new StringBuffer (ISV_CONTENT_DIR).append(FILE_SEPARATOR).append("components").append( FILE_SEPARATOR ).append( dirs ).toString() ;
	}

	/**
	 * Each comma-separated "name=value" token becomes separator+name+value, with later tokens put
	 * in front: "o=org1,ou=unit1" gives "/ouunit1/oorg1". Spaces after commas are kept, and a
	 * token without '=' makes substring(0, -1) throw StringIndexOutOfBoundsException.
	 */
	private String getDirectoryStructure(String context) {
		StringBuffer dir = new StringBuffer();

		StringTokenizer orgs = new StringTokenizer(context,
				",");
		while (orgs.hasMoreTokens()) {
			String orgCN = orgs.nextToken();
			String before = orgCN.substring(0, orgCN.indexOf("="));
			String after = orgCN.substring(orgCN.indexOf("=") + 1);
            dir.insert(0, new StringBuffer().append(FILE_SEPARATOR).append(before).append(after).toString());
		}

		return dir.toString();
	}
	 
	/**
	 * Verifies if there is a role added to the component xml, if not it will add a default role
	 * to the component.
	 */
	private void addEveryoneRole() {
		
		// Each content element of the definition is checked separately, so a role is added only to
		// those that do not already have one.
		int[] contentNodes = Find.match(pkgDefinition, "<ISVPackage><content>");
		
		for (int i=0;i<contentNodes.length;i++) {
			if (!isRoleExists(contentNodes[i])) {
				addRoleToContent(contentNodes[i]);
			}
			if (isvpLogger.isDebugEnabled()) {
				isvpLogger.debug("Added default role to ISV Package.");
			}
		}
	}
	
	/**
	 * Checks whether the content node already contains an organizational role.
	 */
	private boolean isRoleExists(int contentNode) {
		// Any busorganizationalrole element found under the content node counts, however deeply
		// nested.
		int[] roles = Find.match(contentNode, "?<busorganizationalrole>");
		if (roles.length > 0 ) {
			return true;
		}
		
		return false;
	}

	/**
	 * Appends a default "everyone" organizational role to the content node.
	 */
	private void addRoleToContent(int contentNode) {
		// The subtree is roles, role, entry with objectclass, cn, description and an empty role
		// element; for a CN "pkg1" the cn is "everyoneInpkg1" and the description "Everyone
		// Inpkg1".
		int rolesNode = document.createElement("busorganizationalroles");
		Node.setAttribute(rolesNode, "loader", "com.valmeren.contentmanagement.ISVRoleManager");
		Node.setAttribute(rolesNode, "description", "Roles");
		int roleNode = document.createElement("busorganizationalrole",rolesNode);
		int entryNode = document.createElement("entry",roleNode);
		int objectClass = document.createElement("objectclass",entryNode);
		document.createTextElement("string", "top", objectClass);
		document.createTextElement("string","busorganizationalrole",objectClass);
		document.createTextElement("string","busorganizationalobject",objectClass);
		int cnNode = document.createElement("cn",entryNode);
		document.createTextElement("string","everyoneIn"+isvpackageCN,cnNode);
		int desc = document.createElement("description",entryNode);
		document.createTextElement("string","Everyone In"+isvpackageCN,desc);
		document.createElement("role",entryNode);
		// The subtree is attached to the content node only after it is fully built, so it becomes
		// part of the definition that commit() writes to isv.xml.
		Node.appendToChildren(rolesNode, contentNode);
	}
}
