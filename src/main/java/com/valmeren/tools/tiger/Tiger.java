/*
 * Drives the generator: each frontend added is bound to the single backend, every loaded document
 * is offered to every frontend, and generate parses all frontends before the backend runs. A
 * frontend must be added before addDocument is called, or it will not receive those documents.
 * main reads the command-line options and builds a Java backend with WSDL and XSD frontends. It
 * then loads each source file, generates, writes each Java class to its file, and exits with 0 on
 * success or -1 on failure.
 */
package com.valmeren.tools.tiger;

import com.valmeren.tools.tiger.backend.java.JavaBackend;
import com.valmeren.tools.tiger.backend.java.JavaClass;
import com.valmeren.tools.tiger.frontend.wsdl.WSDLFrontend;
import com.valmeren.tools.tiger.frontend.xsd.XSDFrontend;
import com.valmeren.util.CommandLine;
import com.valmeren.xml.dom.SAXDocument;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Tiger is a set of tools to 'compile' XSD's and WSDL's to other output.
 * <p>
 * Tiger passes the source documents to its frontends, which feed a
 * backend that generates the output.
 */
public class Tiger {
  // Private data
    private Backend    backend;
    private Vector     frontends = new Vector();

  // Constructor
    public Tiger(Backend backend) {
        super();
        this.backend = backend;
    }

  // Methods
    public void addFrontend(Frontend frontend) {
        frontends.addElement(frontend);
        // Binds the frontend to this Tiger's backend, so all frontends share the one backend.
        frontend.setBackend(backend);
    }

    public void addDocument(Document config) throws GeneratorException {
        // Each document goes to every frontend in the order they were added; no frontend is picked
        // by file type here.
        for (int i=0; i<frontends.size(); i++) {
            Frontend frontend = (Frontend)frontends.elementAt(i);
            frontend.addDocument(config);
        }
    }

    public void generate() throws GeneratorException {
        int totalParsed = 0;

        for (int i=0; i<frontends.size(); i++) {
            Frontend frontend = (Frontend)frontends.elementAt(i);
            frontend.parse();
            // Sums the sizes reported after each parse; for example, sizes 0 and 3 total 3, so
            // generation proceeds.
            totalParsed += frontend.getSize();
        }

        // A total of zero across all frontends stops here, before the backend runs.
        if (totalParsed == 0)
            throw new GeneratorException("Nothing to parse");

        backend.generate();
    }

// T I G E R  -  M A I N
    public static void main(String[] args) {


        CommandLine commandline = null;
    String backendName  ="";
    String sources  ="";
    String destination  ="";
    String packageName  ="";
    String managerName  ="";
    String source   = null;
    String[] flag=new String[] {};
       		String[] flarg=new  String[] {};
		// No flag options are defined; these five names are options that carry a value, and they
		// are referred to by position below.
		String[] arg=new  String[] {"backend","sources","dest","name","manager"};

    	try{
       	 commandline = new CommandLine(args, flag, flarg, arg);
    	}catch (com.valmeren.util.CommandLine.ParseException ex){
      		Usage("invalid argument(s): " + ex);
      		System.exit(-1);
    	}

   // backend, sources and dest are required; each missing one prints usage and exits with -1.
   if(commandline.parseResult().hasOption(arg[0])){
       backendName = commandline.parseResult().getOptionArgument(arg[0]);
    }	else{
      		Usage("arguments -backend is missing");
      		System.exit(-1);
   }
   if(commandline.parseResult().hasOption(arg[1])){
       sources = commandline.parseResult().getOptionArgument(arg[1]);
   }else{
      		Usage("arguments -sources is missing");
      		System.exit(-1);
   }
   if(commandline.parseResult().hasOption(arg[2])){
       destination = commandline.parseResult().getOptionArgument(arg[2]);
   }else{
      		Usage("arguments -destination is missing");
      		System.exit(-1);
   }
   if(commandline.parseResult().hasOption(arg[3])){
       packageName = commandline.parseResult().getOptionArgument(arg[3]);
   }else{
       // An absent -name gives an empty package name.
       packageName = "";
   }
   if(commandline.parseResult().hasOption(arg[4])){
       managerName = commandline.parseResult().getOptionArgument(arg[4]);
   }else{
       // An absent -manager passes null to setManagerName.
       managerName = null;
   }


        try {
            // Setup backend
            Backend backend = null;
            // Only the name java, in any letter case, selects a backend.
            if (backendName.equalsIgnoreCase("java")) {
                JavaBackend jbackend = new JavaBackend();
                jbackend.setOutputDirectory(destination);
                jbackend.setPackageName(packageName);
                jbackend.setManagerName(managerName);
                backend = jbackend;
            }
            if (backend == null) {
                System.err.println("Backend '"+backendName+"' not supported; Can only generate Java right now");
            }

            Tiger tiger = new Tiger(backend);

            tiger.addFrontend(new WSDLFrontend());
            tiger.addFrontend(new XSDFrontend());

            // Parser each source
            StringTokenizer st = new StringTokenizer(sources, ",;");
    
            // Sources split on commas or semicolons; for example, "a.wsdl;b.xsd" loads a.wsdl and
            // then b.xsd.
            while (st.hasMoreTokens()) {
                // source is declared outside the try, so the SAXParseException handler can name
                // the file that failed.
                source = st.nextToken();
                InputStream file = new BufferedInputStream(new FileInputStream(source));
        	SAXDocument document = new SAXDocument();
                InputSource is = new InputSource(file);
         	document.load(is);
                tiger.addDocument(document);
            }
    
            // Parse and generate output
            tiger.generate();
    
            // Write classes to file
            if (backendName.equalsIgnoreCase("java")) {
                // Classes are written only for the java backend, each to the file name the class
                // reports, replacing any existing file.
                Enumeration javaClasses =
                    ((JavaBackend)backend).getJavaClasses().elements();
                while (javaClasses.hasMoreElements()) {
                    JavaClass jc = (JavaClass)javaClasses.nextElement();
                    FileWriter fw = new FileWriter(jc.getFileName());
                    fw.write(jc.getSource());
                    fw.close();
                }
            }
        }catch(SAXParseException pe){
            // Parse errors report the file plus the line and column given by the parser.
            System.err.println(source+": "+pe.getMessage()+" at line: "+pe.getLineNumber()+" col: "+pe.getColumnNumber());
            System.exit(-1);
        }catch (Exception e) {
            // Any other failure prints its stack trace and message, then exits with -1.
            e.printStackTrace();
            System.err.println(e.toString());

            System.exit(-1);
        }

        System.exit(0);
    }

    /**
     * Prints the reason and a usage summary to standard error; callers decide whether to exit.
     */
    private static void Usage(String message) {
        System.err.println("Tiger: "+message );
        System.err.println("Usage: tiger" +
                           " -backend <java or ...>" +
                           " -sources <file[,file ...]>" +
                           " -dest <output directory>" +
                           " [-name <package or module name>]" +
                           " [-manager <manager name>]");
    }
}
