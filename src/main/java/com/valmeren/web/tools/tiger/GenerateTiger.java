package com.valmeren.web.tools.tiger;

import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.soap.SOAPFault;
import com.valmeren.tools.tiger.Tiger;
import com.valmeren.tools.tiger.backend.java.Datatype;
import com.valmeren.tools.tiger.backend.java.JavaBackend;
import com.valmeren.tools.tiger.backend.java.JavaClass;
import com.valmeren.tools.tiger.backend.java.Keywords;
import com.valmeren.tools.tiger.frontend.wsdl.WSDLFrontend;
import com.valmeren.tools.tiger.frontend.xsd.XSDFrontend;
import com.valmeren.tools.tiger.util.CPPWrapperThread;
import com.valmeren.tools.tiger.util.CSharpVBAWrapperThread;
import com.valmeren.tools.tiger.util.CodeCompiler;
import com.valmeren.tools.tiger.util.CompilerException;
import com.valmeren.tools.tiger.util.CustomClassLoader;
import com.valmeren.tools.tiger.util.ZipFileUtil;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.dom.SAXDocument;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;
import com.novell.ldap.LDAPEntry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipException;

import org.xml.sax.InputSource;

/**
 * This class contains methods to generate the source code for java, C#,VBA
 * and C++ wrapper classes.
 *
 */
public class GenerateTiger {
	/**
	 * Starts empty so the first class is not preceded by a "-".
	 */
	private String javaClassName = "";

	private String packageName;

	private String virtualDirectory;

	private String methodSet;

	private String methodsetManager;

	private boolean isRecursive;

	private String DLLExport;

	private boolean inheritance;

	private boolean publicOnly;

	private boolean EIBString;
    
    private boolean generateCSharpWrapper;

	private boolean generateVBAWrapper;

    private boolean generateJavaSouce;

	private boolean generateCPPWrapper;

	/**
	 * Assumed to be one character where it is used with charAt(0).
	 */
	private final String FILE_SEPERATOR =  File.separator;

	static CordysLogger tigerLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Tools.TIGER");
     
	/**
	 * This method processes the request receives from the TIGER UI, It invokes the 
	 * generateCode method for generating the source code.
	 * @param optionSoapDocument XML node, that contains information exchanged between 
	 * the TIGER UI and TIGER.
	 * @return                   The location of the ZIP file that contains the generated wrappers.
	 * @throws SOAPFault
	 */
	public static String generateSourceCode(int optionSoapDocument) throws SOAPFault{
		String response = "";
		try{
			// A fresh instance per request, since the options live in instance fields.
			GenerateTiger tiger = new GenerateTiger();
			response = tiger.generateCode(optionSoapDocument);
		}catch(SOAPFault sFault){
			// Only code and text are carried over; any other failure is reduced to a generic fault
			// and its detail is lost to the caller.
			throw new SOAPFault(sFault.getFaultCode(), sFault.getFaultString());
		}catch(Exception ex){
			throw new SOAPFault("Server.UnKnown","An Unknown Error has occured,Please tyr again");	
		}
		return response;
	}
    
	/**
	 * This method performs the code generation operations like generating java sources, calling
	 * the code generator for the C++, C# and VBA wrapper generation, creating the zip file of generated code.
	 * @param optionSoapDocument    Node that contains information exchanged between TIGER and the TIGER UI.
     *
	 * @return the      URL of the ZIP file containing the generated sources and executables.
	 * @throws SOAPFault  This execption is thrown if there is any error in the generation of the wrappers.
	 */
	public String generateCode(int optionSoapDocument) throws SOAPFault{
       
		String[] methods = null;
		Document document = new Document();
		int mainOptionNode = Node.duplicate(optionSoapDocument);
		String machineName = "";
		String zipUrl = "";
		boolean sourceandWrap = false;
		CPPWrapperThread cppgen = null;
		CSharpVBAWrapperThread dotgen = null;
		ZipFileUtil ziputil = null;
		CustomClassLoader classLoader = null;
		String[] javaClasses = null;
		String zipFileName = "";
		String javaPackageName = "", javaFolder = "";
		String userDirectory = "", javaSourceDir = "";
		
		
		try{
			if (tigerLogger.isDebugEnabled()){
				tigerLogger.debug("Request received is : "+Node.writeToString(mainOptionNode, true));
			}
			// Only the exact text "true" enables an option; a missing element reads as "" and
			// disables it.
			generateJavaSouce = ((Find.firstData(mainOptionNode, "?<isJava>", "")).equals("true")?true: false);
            generateCPPWrapper = ((Find.firstData(mainOptionNode, "?<isCpp>", "")).equals("true")?true: false);
            generateCSharpWrapper = ((Find.firstData(mainOptionNode, "?<isCsharp>", "")).equals("true")?true: false);
            generateVBAWrapper = ((Find.firstData(mainOptionNode, "?<isVba>", "")).equals("true")?true: false);            
            
			int folderInfoNode = Find.firstMatch(mainOptionNode,"?<folderInfo>");
			// The folder list arrives as an XML string inside the request and is parsed into a
			// separate tree, freed once read.
			int userInfo = document.parseString(Node.getData(folderInfoNode));
			int folderCount = Node.getNumChildren(userInfo);
			int userFolderChild = Node.getFirstChild(userInfo);
			//Building the user directory path from the folder hierarchy sent by the client
            for(int i=0; i< folderCount;i++){
                String folderName = Node.getData(userFolderChild,"");
                checkPathSegment(folderName);
                // Each level is prefixed with a separator, so folders "a" and "b" give "/a/b", and
                // no folders give an empty string.
                userDirectory = userDirectory+FILE_SEPERATOR+folderName;
                userFolderChild = Node.getNextSibling(userFolderChild);
            }
            Node.delete(userInfo);
            
			// Always ends with a separator, so language folders such as "java" or "cpp" are
			// appended directly, giving "<web.root>/wcpdev/java/a/b".
			virtualDirectory = new StringBuffer().append(EIBProperties.getProperty("web.root",null)).append(FILE_SEPERATOR).append("wcpdev").append(FILE_SEPERATOR).toString();
            
			zipFileName = Find.firstData(mainOptionNode,"?<zipFileName>","");
			checkPathSegment(zipFileName);
			//Checking Clients option to generate both Java wrapper and other language Wrappers, to pass 
			//the generated Java classes compiled class files to other wrapper generators for faster execution
			if((generateCPPWrapper || generateCSharpWrapper) || generateVBAWrapper){
				if(generateJavaSouce){
					sourceandWrap = true;
				}
			}
			if(generateJavaSouce){
				packageName = Find.firstData(mainOptionNode,"?<packageName>", "");
				packageName = Keywords.removeKeyWords(packageName);
				methodSet = Find.firstData(mainOptionNode, "?<methodset>", "");
				methodsetManager = Find.firstData(mainOptionNode, "?<managerName>", "");
				methodsetManager = Keywords.removeKeyWords(methodsetManager);
				//Get the Business methods for code generation
				int methodNode = Find.firstMatch(mainOptionNode,"?<listofmethods>");
				int methodInfo = document.parseString(Node.getData(methodNode));
				int methodCount = Node.getNumChildren(methodInfo);
				int methodChild =  Node.getFirstChild(methodInfo);
				methods = new String[methodCount];
				javaClasses = new String[methodCount];
				//Generating Java Wrapper classes based on the user provided  package name and to skip the default package field in the class name
				javaPackageName = (packageName.length()>0)?packageName+".":packageName; //Package Name
				// Uses only the first character of the separator, so "com.acme." becomes
				// "com/acme/" on Unix.
				javaFolder = javaPackageName.replace('.',FILE_SEPERATOR.charAt(0)); //Folder Name to create the java souce file
				int classCounter = 0;
				//Get the xsd file name, removing the invalid ascii characters from the xsd filename to generate the java class name				
				for(int i=0; i< methodCount;i++){
					int index = 0;
					methods[i] = Node.getData(methodChild);
					// Only names containing ".xsd" after the first character become classes; the
					// class name is the text between the first "=" and ".xsd", so "x=Order.xsd"
					// gives "Order", and with no "=" it starts at the first character.
					if((index =(methods[i]).indexOf(".xsd"))>0){
						String className = (methods[i]).substring(methods[i].indexOf("=")+1,index); 
						className = Datatype.removeInvalid(className);
						if(javaPackageName.length() >0){
						    // java files to be added to zip file
							javaClasses[classCounter] = javaFolder+className+".java";
						}else{
							javaClasses[classCounter] = className+".java";
						}
						//pass the class name and it's package structure (for C++,C# & VB wrapper code generation)
						javaClassName = (javaClassName ==""?(javaPackageName+className):(javaClassName+"-"+className));
						classCounter++;
					}
					methodChild = Node.getNextSibling(methodChild);
				}
				Node.delete(methodInfo);
				//If not every selected method is an XSD, the methodset manager class is used
				if(classCounter != methodCount){
				    javaClassName = javaPackageName+methodsetManager;
					javaClasses[classCounter]=javaFolder+methodsetManager+".java";
				}
				//delete files existing in the user's folder
				javaSourceDir = userDirectory +FILE_SEPERATOR+javaFolder;
				// Creates the folder if missing, otherwise empties it, so sources from an earlier
				// request are not zipped again.
				deleteFiles("java",javaSourceDir);
				//generate java source files based on the selected business methods				
				generateJavaSource("java",javaSourceDir, methods);
				if(tigerLogger.isDebugEnabled()){
					tigerLogger.debug("TIGER Java source files are generated");	
				}
				//Creating and initializing the Zip file utility class
				if(ziputil == null){
					// The first language to create the zip decides its folder and the returned
					// URL, in the order Java, C++, then C# or VBA; later languages write into the
					// same zip.
					zipUrl ="java"+javaSourceDir;
					ziputil = new ZipFileUtil(virtualDirectory+zipUrl,zipFileName);
				}                
				//If the request for C++ or C# wrapper generation is received
				if(sourceandWrap){
					//To access the .class file generated by the code compiler for compiling
					String urlPath = virtualDirectory+"java"+FILE_SEPERATOR+ userDirectory;
					CodeCompiler compiler = new CodeCompiler();
					compiler.compile(javaClasses,urlPath);
					if(tigerLogger.isDebugEnabled()){
						tigerLogger.debug("TIGER generated java source files are compiled");
					}
				}
				//Create the generated Java sources into the zip file
				ziputil.createZipFile("java"+FILE_SEPERATOR+javaFolder, virtualDirectory+"java"+FILE_SEPERATOR+javaSourceDir);
				if(tigerLogger.isDebugEnabled()){
					tigerLogger.debug("TIGER generated java souce files and compiled classes are added to the zip file");
				}
			}
			//If any one of C++, C# or VBA wrapper generation is requested then execute the following statements
			if(generateCPPWrapper || generateCSharpWrapper || generateVBAWrapper){	
				inheritance = ((Find.firstData(mainOptionNode, "?<isInherit>", "")).equals("true")?true: false);
				isRecursive = ((Find.firstData(mainOptionNode, "?<isRecursive>", "")).equals("true")?true: false);
				EIBString = ((Find.firstData(mainOptionNode, "?<isEib>","")).equals("true")?true: false);
				publicOnly = ((Find.firstData(mainOptionNode, "?<isOnlyPublic>", "")).equals("true")?true: false);
				DLLExport = Find.firstData(mainOptionNode, "?<dllexport>", "");   
                            
                String urlSource[] ={virtualDirectory+"java"+FILE_SEPERATOR+userDirectory};   
				// Without generated Java, the classes come from the client's uploaded list
				// instead, and the joined class list is rebuilt from it.
				if(!sourceandWrap){
					int javaClassNode = Find.firstMatch(mainOptionNode, "?<listOfjavaClasses>");
				    int javaInfo = document.parseString(Node.getData(javaClassNode));
				    int classCount = Node.getNumChildren(javaInfo);
				    int classChild = Node.getFirstChild(javaInfo);
					int jarCount = 0;
					javaClasses = new String[classCount];
                    javaClassName="";
					for(int i=0; i< classCount; i++){
                        javaClasses[i] = Node.getData(classChild,"");
						// Archives are checked, made absolute and added to the class path; class
						// files contribute their name without the extension; any other entry
						// rejects the whole request.
						if(javaClasses[i].endsWith(".jar") || javaClasses[i].endsWith(".zip")){
                            checkPathSegment(javaClasses[i]);
                            jarCount++;
                            javaClasses[i] = virtualDirectory+"java"+FILE_SEPERATOR+userDirectory+FILE_SEPERATOR+javaClasses[i];                              
                            javaClassName = javaClassName + javaClasses[i] +"-";                          //separate the classes with "-"
                        }else if(javaClasses[i].endsWith(".class") ){
                            javaClassName = javaClassName + javaClasses[i].substring(0,(javaClasses[i]).lastIndexOf('.'))+"-";//separate the classes with "-"
                        }else{
                            throw new Exception("Invalid Java Class .. Select and Upload  valid java class ");
                        }
						classChild =  Node.getNextSibling(classChild);
					}					
					Node.delete(javaInfo);
                    
                    // Slot 0 holds the user's upload folder; the archives follow in list order, so
                    // two jars give three entries.
                    urlSource = new String[jarCount+1];                    
                    urlSource[0] = virtualDirectory+"java"+FILE_SEPERATOR+userDirectory; //Added URL directory of the uploaded class files
                    int jars=1;
                    for(int i = 0; i<javaClasses.length; i++){                           
                        if(javaClasses[i].endsWith(".jar") || javaClasses[i].endsWith(".zip")){
                            urlSource[jars]= javaClasses[i];   
                            jars++;
                        }                        
                    }                    
				}				
                // One loader is shared by the C++ and the C#/VBA threads.
                classLoader = new CustomClassLoader(urlSource);
                /**
                 * C++ Code Generation, This block invokes a new Thread for the C++ wrapper generation
                 */
                if(generateCPPWrapper){
                    deleteFiles("cpp",userDirectory);
                    String[] args = buildCPPString("cpp",userDirectory);
                    if(ziputil == null){
                        zipUrl = "cpp" +userDirectory;                                            
                        ziputil = new ZipFileUtil(virtualDirectory+zipUrl,zipFileName);
                    }
                    cppgen = new CPPWrapperThread();
                    cppgen.start(args,classLoader,ziputil);
                    if(tigerLogger.isDebugEnabled()){
                           tigerLogger.debug("TIGER -Generating CPP wrappers");
                    }
                }
                /**
                 * C#, VBA Code generation
                 * This block invokes a new  Thread for the  C#, VBA wrapper generation
                 */
                if(generateCSharpWrapper || generateVBAWrapper){			
					// The output folder is cleared and the zip placed under it only when no
					// earlier step created the zip; C# takes precedence over VBA for the folder
					// name.
					if(ziputil == null){
                        if(generateCSharpWrapper){                            
                            deleteFiles("csharp",userDirectory);
                            zipUrl ="csharp" + userDirectory;
                        }else{
                            deleteFiles("vba",userDirectory);
                            zipUrl ="vba" +userDirectory;
                        }
						ziputil = new ZipFileUtil(virtualDirectory+zipUrl,zipFileName);                        
					}
					String[] args = buildCSandVBAString();
					dotgen = new CSharpVBAWrapperThread();
					dotgen.start(args,classLoader,ziputil);
                    if(tigerLogger.isDebugEnabled()){
                        tigerLogger.debug("TIGER - Generating  C#, VBA  wrappers");
                    }
				}
			}
			// A status reported by a wrapper thread does not fail the request; it is logged and
			// added to the zip as an error log named by language.
			String codegenStatus = "";
			//If the source code generation is in process and any error occurrs in code generation that exception is added to error log file 
			if( cppgen != null && (codegenStatus = cppgen.getStatus()) != ""){
                if(tigerLogger.isWarningEnabled()){
                    tigerLogger.warn("TIGER Exception\t\t"+codegenStatus);
                }
                ziputil.createErrorLog(codegenStatus,"cpp");
			}			
            if(dotgen != null ) {
                codegenStatus = dotgen.getStatus();
                if( (codegenStatus = dotgen.getStatus()) !=""){
                    if(tigerLogger.isWarningEnabled()){
                        tigerLogger.warn("TIGER Exception\t\t"+codegenStatus);
                    }
                    ziputil.createErrorLog(codegenStatus,"dotnet");					
                }
            }
			//closing the zip file
			ziputil.close();			
			//Creating the URL for accessing the ZIP file
            zipUrl = FILE_SEPERATOR+"wcpdev"+FILE_SEPERATOR+zipUrl +FILE_SEPERATOR+ zipFileName + ".zip";
			if(tigerLogger.isInfoEnabled()){
				tigerLogger.info("TIGER , URL of the generatad zip file\t"+zipUrl);
			}
            return zipUrl;
		}catch(XMLException xmlex){
			// Discards the partly written zip before the fault is returned.
			if(ziputil != null){
				ziputil.destroy();
			}
			if(tigerLogger.isWarningEnabled()){
				tigerLogger.warn("XMLException", xmlex);
			}
			throw new SOAPFault("Invalid XML", xmlex.getMessage());
		}
		catch(ZipException zex){
			if(tigerLogger.isWarningEnabled()){
				tigerLogger.warn("Tiger exception", zex);
			}
			throw new SOAPFault("ZIP File Create Error", zex.getMessage());
		} 
        catch(CompilerException cmex){
        /**
         * This exception thrown by the class CodeCompiler incase of error in compilation
         * This block catches the exception and creates an error file for the Java repects
         */
            try{
                if(ziputil == null){
                    return zipUrl;
                }
                ziputil.createZipFile("java"+FILE_SEPERATOR+javaFolder, virtualDirectory+"java"+FILE_SEPERATOR+javaSourceDir);
                ziputil.createErrorLog(cmex.toString(),"java");
                ziputil.close();			
                //Creating the URL for accessing the ZIP file
                zipUrl = FILE_SEPERATOR+"wcpdev"+FILE_SEPERATOR+zipUrl + FILE_SEPERATOR+ zipFileName + ".zip";
                if(tigerLogger.isInfoEnabled()){
                    tigerLogger.info("TIGER , URL of the generatad zip file\t"+zipUrl);
                }
            }catch(Exception ex){
                throw new SOAPFault("ZIP File Create Error", ex.getMessage());
            }
        }
        catch(ClassNotFoundException cnfex){
            if(ziputil != null){
				ziputil.destroy();
			}
			if(tigerLogger.isWarningEnabled()){
				tigerLogger.warn("ClassNotFoundException", cnfex);
			}
			throw new SOAPFault("Class Not Found", cnfex.getMessage());
        }
        catch(Exception ex){
			if(ziputil != null){
				ziputil.destroy();
			}
			if(tigerLogger.isWarningEnabled()){
				tigerLogger.warn("Code Generation Error", ex);
			}
			throw new SOAPFault("Code Generation Error", ex.getMessage());
		}finally{
			javaClasses = null;
			// The request was copied on entry, so only the copy is freed and the caller's node
			// stays intact.
			Node.delete(mainOptionNode);
			document = null;
		}
		return zipUrl;

	}
	/**
	 * Verifies that a name received from the client denotes a single entry
	 * within its parent folder.
	 * @param name  Folder or file name.
	 * @throws Exception  If the name refers to a parent folder or contains a separator.
	 */
	private static void checkPathSegment(String name) throws Exception{
		// Rejects exactly ".." and any name holding a forward or back slash, so each
		// client-supplied name adds one level below its parent folder.
		if(name.equals("..") || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0){
			throw new Exception("Invalid folder or file name: "+name);
		}
	}
	/**
	 * To build C++ command line argument string configured by the users of TIGER
	 * @param languageType  Language folder under the virtual directory where the
	 * wrappers are generated.
	 * @param orgUserDirectory User's directory structure. 
	 * @return                 Array of strings containing the parameters which are used for
	 * generating C++ , Eib String wrappers.
	 */
	private String[] buildCPPString(String languageType,String orgUserDirectory){		
		String userDirectory = virtualDirectory + languageType + FILE_SEPERATOR +orgUserDirectory;
		Vector args = new Vector();
		// The class list must come first; the options follow.
		args.addElement(javaClassName);
		// The export option is passed only when a value was given.
		if(DLLExport.length() > 0){
			args.addElement("-dllexport");
			args.addElement(DLLExport);
		}
		if((userDirectory.length()) > 0){
			args.addElement("-cppdir");
			args.addElement(userDirectory);
			args.addElement("-stdinclude");
			args.addElement(userDirectory);
			args.addElement("-search");
			args.addElement(userDirectory);
		}
		// Inheritance is on unless "-noinheritance" is passed.
		if(!inheritance){
			args.addElement("-noinheritance");
		}
		if(publicOnly){
			args.addElement("-publicOnly");
		}		
		if(isRecursive){
			args.addElement("-recursive");
		}
		if(EIBString){
			args.addElement("-EIBString");
		}
		int argsCount = args.size();
		String[] argsArray = new String[argsCount];
		for(int index = 0; index < argsCount;index++){
			argsArray[index] = (String) args.elementAt(index);
		}
		return argsArray;
	}
	/**
	 * To build the  command line argument string for generating the C# and VBA wrappers.
	 * @return Array of strings containing the parameters which are used for
	 * generating C# and VBA wrappers.
	 */
	private String[] buildCSandVBAString(){		
		// Booleans are written as "true" or "false"; build and unit test files are never
		// generated.
		String[] args = {
		   "-generateCSharpWrapper="+generateCSharpWrapper,
		   "-generateVBAWrapper="+generateVBAWrapper,		   
		   "-GenerateBuildFile=false",
		   "-GenerateUnitTestFile=false",
		   "-Recurse="+isRecursive,
	       "-javaclassname="+javaClassName
		};
		return args;
	}
	/**
	 * Generates the source code for java language.
	 * @param languageType   Specifies the type of the language for which sources are generated.
	 * @param orgUserDirectory   User's directory structure where the sources are generated. 
	 * @param methods            Names of the busmethod(XSD) for which Java classes are generated.
	 * @throws IOException       Error thrown if there is a problem in writing java sources.
	 * @throws Exception         Error thrown if there is a problem in retrieving the busmethods.
	 */
	private void generateJavaSource(String languageType, String orgUserDirectory,String[] methods) throws IOException, Exception{
		try{
			// orgUserDirectory already starts with a separator and ends with the package folder,
			// giving for example ".../wcpdev/java/a/b/com/acme/".
			String outputDir = virtualDirectory + languageType + orgUserDirectory;
			JavaBackend javaBackend = new JavaBackend();
			Tiger tiger = new Tiger(javaBackend);
			tiger.addFrontend(new WSDLFrontend());
			tiger.addFrontend(new XSDFrontend());
			LDAPDirectory directory = new LDAPDirectory();
			javaBackend.setManagerName(methodsetManager);
			directory.setDirectorySearchRoot(methodSet);
			javaBackend.setPackageName(packageName);
			javaBackend.setOutputDirectory(outputDir);
			// Add the XSD or WSDL document of each selected method
			for (int i = 0; i < methods.length; i++) {
			  String methodName = methods[i];
			  // Empty names are skipped; an entry adds nothing when its document attribute is
			  // empty.
			  if (methodName.length() > 0){
			    LDAPEntry entry = directory.getEntry (methodName);
			    if (LDAPUtil.containsStringValue(entry, "objectclass", "busmethodtype", false))
			    {
			      byte xsd[] = LDAPUtil.getBytesValue(entry, "busmethodtypexsd");
			      if (xsd.length > 0)
			      {
			        SAXDocument document = new SAXDocument();
			        document.load(new InputSource(new ByteArrayInputStream(xsd)));
			        tiger.addDocument(document);
			      }
			    }
			    else if (LDAPUtil.containsStringValue(entry, "objectclass", "busmethod", false))
			    {
			      byte wsdl[] = LDAPUtil.getBytesValue(entry, "busmethodwsdl");
			      byte busmethodinterface[] = LDAPUtil.getBytesValue(entry, "busmethodinterface");
			      if (wsdl.length > 0)
			      {
			        SAXDocument document = new SAXDocument();
			        document.load(new InputSource(new ByteArrayInputStream(wsdl)));
			        tiger.addDocument(document);
			      }
			      else if (busmethodinterface.length > 0)
			      {
			        SAXDocument document = new SAXDocument();
			        document.load(new InputSource(new ByteArrayInputStream(busmethodinterface)));
			        tiger.addDocument(document);
			      }
			    }        
			  }
			}

			// With no methodset nothing is generated or written, and no error is raised.
			if(methodSet.length() > 0){
				tiger.generate();
				//iterate through the java classes and store them
				Enumeration javaClasses = javaBackend.getJavaClasses().elements();
				while (javaClasses.hasMoreElements())
				{
				  JavaClass jc = (JavaClass) javaClasses.nextElement();
				  FileWriter fw = new FileWriter(jc.getFileName());
				  fw.write(jc.getSource());
				  fw.close();
				}
			}
		}catch(Exception ex){
			if(tigerLogger.isErrorEnabled()){
				tigerLogger.error("Error generating java source code", ex);
			}
			// The cause is only logged; callers receive a generic message.
			throw new Exception("Error generating java source code");
		}
	}
	/**
	 * Deletes all the files and sub folder from the user specified folder.
	 * If the specified folder doenot exists then the new folder is being created on the prevailing directory.
	 * @param languageType  Specifies the language type for which source is generated..
	 * @param usrDirectory  User folder name.
	 * @throws IOException  Error thrown if there is a problem in deleting the files and folders.
	 * @throws Exception    Error thrown if there is a problem in creating and deleting files and folders.
	 */
	private void deleteFiles(String languageType,String usrDirectory)throws IOException, Exception{
		//Delete the Source files which are generated earlier and available on this FOLDER
		usrDirectory = virtualDirectory+languageType+usrDirectory;
		// A missing folder is created one level at a time; on Linux the path is started with "/"
		// because the tokenizer drops the leading separator.
		String osName = System.getProperty("os.name");
		osName = osName.toLowerCase();
		File fileUserDirectory = null;
		try{
			fileUserDirectory = new File(usrDirectory);
			if(!(fileUserDirectory.exists())){
				String strDirectory = "";
				if((osName.indexOf("linux")) >= 0){
					strDirectory ="/";
				}
				StringTokenizer stDirectoryToken = new StringTokenizer(usrDirectory,FILE_SEPERATOR);
				while(stDirectoryToken.hasMoreTokens()){
					strDirectory = strDirectory + stDirectoryToken.nextToken()+FILE_SEPERATOR;
					fileUserDirectory = new File(strDirectory);
					if(!(fileUserDirectory.exists())){
						fileUserDirectory.mkdir();
					}
				}
				// A newly created folder is empty, so there is nothing to delete.
				return;
			}
			//Delete all the files, folders on the previous users folder hierarchy			
			deleleFileAndFolder(usrDirectory);
			fileUserDirectory = null;
		}catch(IOException ioex){
			throw ioex;
		}catch(Exception ex){
			fileUserDirectory = null;
			throw ex;
		}finally{
			fileUserDirectory = null;
		}
	}
	/**
	 * Delete all subfolders and files in the specified folder.
	 * @param folderName Folder name to be deleted.
	 * @throws IOException Error thrown if there is a problem in deleting the folders(sub folders) and files, contained in it.
	 */
	private void deleleFileAndFolder(String folderName) throws IOException{
		File targetDirectory =  null;
		File fileToDelete = null;
		try{
			targetDirectory = new File(folderName);
			String[]  filesToDelete = targetDirectory.list();
			for(int i=0; i<filesToDelete.length;i++){
				fileToDelete = new File(targetDirectory+FILE_SEPERATOR+filesToDelete[i]);
				if(fileToDelete.isDirectory()){
					// Subfolders are emptied first, because a directory must be empty before
					// File.delete can remove it.
					deleleFileAndFolder(fileToDelete.getAbsolutePath());
				}
				fileToDelete.delete();
			}
		}catch(IOException ex){
			targetDirectory = null;
			fileToDelete = null;
			throw new IOException("Error in deleting files in the users directory");
		}finally{
			targetDirectory = null;
			fileToDelete = null;
		}		
	}
	
	public static void main(String args[]){
		try{
          Document doc = new Document();
          // args[0] is the path of a request document; the exit code is 0 even after a failure.
          int node = doc.load(args[0]);
          String result = generateSourceCode(node);
          System.out.println("URL :"+result);
          System.exit(0);
		}catch(Exception ex){
			System.out.println(ex.toString());
			System.exit(0);
		}
	}
    
}
