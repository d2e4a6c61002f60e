/*
 * Turns a Java class, read through reflection, into the text of a VBA class module whose
 * procedures forward field access, construction and method calls to a Java object held by a COM
 * JVM proxy with the ProgID TigerCOM.JVM. Each public generateCodeFor method appends VBA text to
 * one of several section buffers kept in fields. commit then runs postCodeGeneration, joins the
 * buffers in a fixed order and writes the result under the name that getTargetFileName stored.
 * clearInternalBuffers resets the per-class state between classes, and generateCommonFiles writes
 * the shared JVMInit.bas module. Java type names are mapped to VBA names by ConvertDataType,
 * convertJavaDataTypeToVBADataType, getValidNameForArrays and isPrimitive, while
 * replaceVBAKeyWordsAndInnerClass rewrites names that clash with VBA keywords or contain '$'.
 */
package com.valmeren.tools.codegenerators.plugins;

import com.valmeren.tools.codegenerators.AbstractCodeGenerator;
import com.valmeren.tools.codegenerators.CodeGenerationException;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.version.Version;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Holds per-class generation state in instance fields, so an instance works on one Java class at a
 * time. clearInternalBuffers has to run before the instance is reused for another class, and
 * getTargetFileName has to run before commit because only it sets the target name.
 */
public class VBAWrapperCodeGenerator extends AbstractCodeGenerator {

	/**
	 * Identity strings that getName, getDescription and getVersion return unchanged.
	 */
	private static final String NAME_OF_CODE_GENERATOR = "VBAWrapperCodeGenerator";

	private static final String DESCRIPTION_OF_CODE_GENERATOR = "Generates VBA Wrapper Code over any Java Class";

	private static final String VERSION_OF_CODE_GENERATOR = "0.1";

	/**
	 * Counts the fields handled by generateCodeForPublicField; clearInternalBuffers resets it to
	 * zero.
	 */
	private int m_iCurrentField = 0;

	/**
	 * Counts the constructors turned into Init subs; the sub number is this counter minus one, so
	 * the first constructor yields Init0.
	 */
	private int m_iCurrentConstructor = 0;

	/**
	 * Numbers the method banners, giving lines such as ' METHOD 3 / 12, where 12 is the count of
	 * public methods of m_clsJavaClass.
	 */
	private int m_iCurrentMethod = 0;

	/**
	 * commit joins the section buffers in this order: header, package, return-type variables,
	 * module variables, class statement, fields, constructors, constructor methods, methods.
	 */
	private StringBuffer m_sbHeaderComments = new StringBuffer();

	private StringBuffer m_sbPackageStatement = new StringBuffer();

	private StringBuffer m_sbClassStatement = new StringBuffer();

	private StringBuffer m_sbModuleVariables = new StringBuffer();

	/**
	 * clearInternalBuffers replaces the field, constructor, constructor-method and method buffers
	 * with new ones carrying upper-case headings, and it empties the return-type buffer, so these
	 * initial headings appear only when no reset happens before generation.
	 */
	private StringBuffer m_sbPublicFields = new StringBuffer("' Public Fields\t\t\t\n\n");

	private StringBuffer m_sbPublicConstructors = new StringBuffer("' Public Constructor(s)\t\n\n");

	private StringBuffer m_sbPublicMethods = new StringBuffer("' Public Methods\t\t\t\n\n");

	private StringBuffer m_sbPublicCtorMethods = new StringBuffer("' Public Methods for Constructor(s)\n\n");

	private StringBuffer m_sbReturnTypeVariables = new StringBuffer(" 'Private Varaibles of Custom Type  \n\n");

	private Date m_date = new Date();

	/**
	 * Formatted once when the instance is built (day, full month name, year, 12-hour time, zone),
	 * so every module this instance writes carries the same timestamp.
	 */
	private String m_strDate = new SimpleDateFormat("dd MMMMM yyyy - hh:mm:ss z").format(m_date);

	private String m_strVersion = new Version().toString();

	/**
	 * Names already given to generated VBA methods; a repeated name gets a numeric suffix taken
	 * from m_iUniqueMethodNameCounter.
	 */
	private HashSet m_setUniqueMethodNames = new HashSet();

	/**
	 * Names already given to generated field accessors; a repeated name gets a suffix taken from
	 * m_iUniqueFieldNameCounter.
	 */
	private HashSet m_setUniqueFieldNames = new HashSet();

	/**
	 * One counter shared by all repeated method names, not kept per name: if run appears twice and
	 * then stop appears twice, the copies become run1 and stop2.
	 */
	private int m_iUniqueMethodNameCounter = 0;

	private int m_iUniqueFieldNameCounter = 0;

	/**
	 * Maps each module-level variable that holds a wrapped return value to a Boolean.
	 * generateCodeForModuleVariables writes one Private declaration per key and puts a VBA comment
	 * mark before it when the value is true. postCodeGeneration clears the map after each class.
	 */
	private Hashtable m_setCustomReturnType = new Hashtable();

	/**
	 * Scratch map from a parameter index, held as a decimal string, to the VBA element type of an
	 * array parameter. It is cleared at the start of each constructor and method, so only the
	 * current signature's arrays get typed copies.
	 */
	private Hashtable l_htArguments = new Hashtable();

	/**
	 * Receives the warnings logged when writing a generated module into the zip fails.
	 */
	static CordysLogger tigerLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Tools.TIGER");

	/**
     * This method sets the global options for code generation that are needed by the Code
     * Generation engine
     * 
     */
	public void configureGlobalCodeGenerationOptions() {
		// Prints diagnostics only when verbose output is on; the method changes no state.
		if (m_bVerbose) {
			System.out.println("  configureGlobalCodeGenerationOptions : " + "m_strJavaClassName is "
					+ m_strJavaClassName);
			System.out.println("  configureGlobalCodeGenerationOptions : " + "m_strTargetFileDir is "
					+ m_strTargetFileDir);
		}
	}

	/**
     * This method zeroes out all internal buffers
     * 
     */
	public void clearInternalBuffers() {

		// Resets every counter and buffer that carries per-class output, so the next class starts
		// with empty sections and fresh duplicate-name tracking. m_setCustomReturnType is not
		// touched here, because postCodeGeneration already clears it.
		m_iCurrentField = 0;

		m_iCurrentConstructor = 0;

		m_iCurrentMethod = 0;

		m_iUniqueMethodNameCounter = 0;

		m_iUniqueFieldNameCounter = 0;

		m_sbHeaderComments.setLength(0);

		m_sbPackageStatement.setLength(0);

		m_sbClassStatement.setLength(0);

		m_setUniqueMethodNames.clear();

		m_setUniqueFieldNames.clear();

		m_sbModuleVariables.setLength(0);

		m_sbPublicCtorMethods.setLength(0);

		// The return-type section starts again with no heading, unlike the four sections rebuilt
		// below.
		m_sbReturnTypeVariables.setLength(0);

		// These four sections get new buffers rather than setLength(0), so each one starts with
		// blank lines and an upper-case heading.
		m_sbPublicFields = new StringBuffer("\n");
		m_sbPublicFields.append("' PUBLIC FIELD(S)----------------------------------------------\n\n");

		m_sbPublicConstructors = new StringBuffer("\n");
		m_sbPublicConstructors.append("' PUBLIC CONSTRUCTOR(S)----------------------------------\n\n");

		m_sbPublicCtorMethods = new StringBuffer("\n");
		m_sbPublicCtorMethods
				.append("' PUBLIC EQUIVALENT METHOD(S) FOR CONSTRUCTOR(S)----------\n\n");

		m_sbPublicMethods = new StringBuffer("\n\n");
		m_sbPublicMethods.append("' PUBLIC METHOD(S)--------------------------------------------\n\n");
	}

	/**
	 * Generate the common files, i.e. the JVM initialization module.
	 * 
	 * @throws CodeGenerationException
	 */
	public void generateCommonFiles() throws CodeGenerationException {

		// The JVM initialization module does not depend on the current class, so it is written
		// apart from the per-class module that commit produces.
		generateVBAJVMInitFile();
	}

	/**
	 * Generate Header Comments
	 * 
	 * @throws CodeGenerationException
	 */
	public void generateCodeForHeaderComments() throws CodeGenerationException {

		// Banner of VBA comment lines, each starting with an apostrophe, that names the fully
		// qualified Java class and the timestamp and version fixed when the instance was built.
		m_sbHeaderComments
				.append("'----------------------------------------------------------------------------------\n");
		m_sbHeaderComments
				.append("'                                                                                  \n");
		m_sbHeaderComments.append("' Cordys Integrator Tiger VBA Class Proxy for Java class "
				+ m_clsJavaClass.getName() + "\n");
		m_sbHeaderComments
				.append("'                                                                                  \n");
		m_sbHeaderComments
				.append("' Warning: This is auto-generated code. Do not update it manually!!                \n");
		m_sbHeaderComments
				.append("'                                                                                  \n");
		m_sbHeaderComments
				.append("' Generated by : Cordys Integrator Code Generation Engine                                 \n");
		m_sbHeaderComments
				.append("' AT           : " + m_strDate + "                                                 \n");
		m_sbHeaderComments
				.append("' VERSION      : " + m_strVersion + "                                              \n");
		m_sbHeaderComments
				.append("'                                                                                  \n");
		m_sbHeaderComments
				.append("'----------------------------------------------------------------------------------\n");
	}

	/**
	 * Writes the standard header of an exported VBA class module and then sets VB_Name. The name
	 * is taken from m_clsJavaClass rather than the parameter, and it matches the file name that
	 * getTargetFileName builds: com.acme.Outer$Inner gives com_acme_Outer_Inner.
	 */
	public void generateCodeForJavaPackage(Class p_clsJavaClass) throws CodeGenerationException {
		m_sbPackageStatement
				.append("                                                         \n");
		m_sbPackageStatement
				.append("VERSION 1.0 CLASS                                        \n");
		m_sbPackageStatement
				.append("BEGIN                                                    \n");
		m_sbPackageStatement
				.append("  MultiUse = -1  'True                                   \n");
		m_sbPackageStatement
				.append("END                                                      \n");
		m_sbPackageStatement
				.append("                                                         \n");

		Package l_pkgPackage = m_clsJavaClass.getPackage();
		// A class in the default package has no dots to replace, so only keyword and '$' rewriting
		// applies to its name.
		if (l_pkgPackage == null) {
			m_sbPackageStatement.append("Attribute VB_Name = \""
					+ replaceVBAKeyWordsAndInnerClass(m_clsJavaClass.getName())
					+ "\"       \n");
		} else {
			m_sbPackageStatement
					.append("Attribute VB_Name = \""
							+ replaceVBAKeyWordsAndInnerClass(m_clsJavaClass.getName()).replace('.', '_') + "\"\n");
		}
		m_sbPackageStatement
				.append("Attribute VB_GlobalNameSpace = False                     \n");
		m_sbPackageStatement
				.append("Attribute VB_Creatable = False                           \n");
		m_sbPackageStatement
				.append("Attribute VB_PredeclaredId = False                       \n");
		m_sbPackageStatement
				.append("Attribute VB_Exposed = False                             \n");
		m_sbPackageStatement
				.append("                                                         \n");
	}

	/**
	 * Builds two sections. The first holds the module variables for the JVM proxy and the Java
	 * object handle, together with their Property accessors; the second holds checkForObject and,
	 * when a superclass exists, TypeCast. Generated wrappers set the JVM and THIS properties on
	 * one another when they wrap returned objects, so these accessors are how handles pass between
	 * modules.
	 */
	public void generateCodeForJavaClassStatement(Class p_clsJavaClass) throws CodeGenerationException {

		// Error number and text that Class_Initialize reports when the Java class has no default
		// constructor; CustomErrorNumber lets callers compare against the number.
		m_sbModuleVariables
				.append("Private Const DEFAULT_CONSTRUCTOR_ERR_NUMBER = vbObjectError + 1000 \n");
		m_sbModuleVariables
				.append("Private Const DEFAULT_CONSTRUCTOR_ERR_DESCRIPTION = \t\t   ");
		m_sbModuleVariables
				.append("\"Default Constructor is not Available .So call Appropriate   ");
		m_sbModuleVariables
				.append("Init Method on the Object \"\t\t\t\t\t\t\t    \n");
		m_sbModuleVariables
				.append("Private m_JVM                   \t \t\t\t\t\t\t\n");

		m_sbModuleVariables
				.append("Private m_THIS                  \t \t\t\t\t\t\t\n");
		m_sbModuleVariables
				.append("                                    \t\t\t\t\t\t\n");
		m_sbModuleVariables
				.append("'WORK-AROUND FOR VBA SUPPORT FOR CONSTRUCTOR ARGUEMENTS\t\n");
		m_sbModuleVariables
				.append("                                    \t\t\t\t\t\t\n");
		m_sbModuleVariables
				.append("' NOTE : Caller should check for Nothing return value\t    \n");
		m_sbModuleVariables
				.append("'        as the handles are not initialized by the c'tor\t\n");
		
		m_sbModuleVariables
				.append("Public Property Get THIS()       \t\t\t\t\t\t    \n");
		m_sbModuleVariables
				.append("    Set THIS = m_THIS            \t \t\t\t\t\t\t\n");
		m_sbModuleVariables
				.append("End Property                        \t\t\t\t\t\t\n");
		m_sbModuleVariables
				.append("                                    \t\t\t\t\t\t\n");
		m_sbModuleVariables
				.append("Public Property Set THIS(p_objTHIS) \t\t\t\t\t\t\n");
		m_sbModuleVariables
				.append("    Set m_THIS = p_objTHIS       \t \t\t\t\t\t\t\n");
		m_sbModuleVariables
				.append("End Property                        \t\t\t\t\t\t\n");
		m_sbModuleVariables
				.append("                                    \t\t\t\t\t\t\n");
		m_sbModuleVariables
				.append("' NOTE : Should be called after     \t\t\t\t\t\t\n");
		m_sbModuleVariables
				.append("'        c'tor immediately          \t\t\t\t\t\t\n");
		m_sbModuleVariables
				.append("Public Property Get JVM()           \t\t\t\t\t\t\n");
		m_sbModuleVariables
				.append("    Set JVM = m_JVM              \t\t\t\t\t\t\t\n");
		m_sbModuleVariables
				.append("End Property                        \t\t\t\t\t\t\n");
		m_sbModuleVariables
				.append("                                    \t\t\t\t\t\t\n");

		m_sbModuleVariables
				.append("Public Property Set JVM(p_objJVM)   \t\t\t\t\t\t\n");
		m_sbModuleVariables
				.append("    Set m_JVM = p_objJVM         \t\t\t\t\t\t\t\n");
		m_sbModuleVariables
				.append("End Property                     \t\t\t\t\t\t    \n");
		m_sbModuleVariables
				.append("                                    \t\t\t\t\t\t\n");
		m_sbModuleVariables
				.append("' This Property is for getting the ErrorNumber when" +
						"  Default");
		m_sbModuleVariables
				.append("Constructor is not available \t\t\t\t\t\t\t\t\n");

		m_sbModuleVariables
				.append("Public Property Get CustomErrorNumber()    \t\t\t\t\n");
		m_sbModuleVariables
				.append("     CustomErrorNumber = DEFAULT_CONSTRUCTOR_ERR_NUMBER    \n");
		m_sbModuleVariables
				.append("End Property                        \t\t\t\t\t\t\n");
		m_sbModuleVariables
				.append("                                    \t\t\t\t\t\t\n");

		// The emitted checkForObject returns True only for an object reference that is not
		// Nothing; generated code calls it after each object creation and each wrapped return.
		m_sbClassStatement
				.append("                                     \t                    \n");
		m_sbClassStatement
				.append("' UTILITY METHOD(S)-----------------------------------------\n");
		m_sbClassStatement
				.append("                                                            \n");
		m_sbClassStatement
				.append("' this method simply checks to see if the parameter is a    \n");
		m_sbClassStatement
				.append("' valid VBA object reference                              \t\n");
		m_sbClassStatement
				.append("Private Function checkForObject(p_obj) As Boolean         \t\n");
		m_sbClassStatement
				.append("    If IsObject(p_obj) = False Then                       \t\n");
		m_sbClassStatement
				.append("        checkForObject = False                            \t\n");
		m_sbClassStatement
				.append("    ElseIf (p_obj Is Nothing) Then                        \t\n");
		m_sbClassStatement
				.append("        checkForObject = False                            \t\n");
		m_sbClassStatement
				.append("    ElseIf (p_obj Is Nothing = False) Then                \t\n");
		m_sbClassStatement
				.append("        checkForObject = True                             \t\n");
		m_sbClassStatement
				.append("    End If                                                \t\n");
		m_sbClassStatement
				.append("End Function                                              \t\n");
		m_sbClassStatement
				.append("                                                          \t\n");

		// getSuperclass returns null for java.lang.Object, for interfaces and for primitive types,
		// so no TypeCast is emitted for those.
		Class l_clsBaseClass = p_clsJavaClass.getSuperclass();
		if (l_clsBaseClass != null) {
			// The base wrapper name follows the same mapping as VB_Name, so java.lang.Object
			// becomes java_lang_Object.
			String l_strBaseName = replaceVBAKeyWordsAndInnerClass(l_clsBaseClass.getName()).replace('.', '_');
			m_sbClassStatement
					.append("                                              \t\t\t \n");
			m_sbClassStatement
					.append("'Method To TypeCaste\t\t\tom Superclass to this Class\t \n");
			m_sbClassStatement
					.append("Public Sub TypeCast( p_baseClass As " + l_strBaseName + " )\n");
			m_sbClassStatement
					.append("    If Not (checkForObject(p_baseClass)) Then \n");
			m_sbClassStatement
					.append("     MsgBox \" Invalid Object of " + l_strBaseName
							+ " Type is passed\" \n");
			m_sbClassStatement
					.append("    Else                                     \t\t\t \n");
			// TypeCast makes this wrapper share the JVM proxy and the Java object handle of the
			// base-class wrapper instead of creating a new Java object.
			m_sbClassStatement
					.append("     Set m_JVM = p_baseClass.JVM                  \t\t \n");
			m_sbClassStatement
					.append("     Set m_This = p_baseClass.THIS               \t\t \n");
			m_sbClassStatement
					.append("    End If                                    \t\t\t \n");
			m_sbClassStatement
					.append("End Sub                                      \t\t\t \n");
			m_sbClassStatement
					.append("                                            \t\t\t \n");
		}

	}

	/**
	 * Emits one Private declaration for each module variable that generateCodeForPublicMethod
	 * recorded. The order follows Hashtable key enumeration, not the order in which the methods
	 * were processed.
	 */
	private void generateCodeForModuleVariables() {

		Enumeration l_itModuleVariables = m_setCustomReturnType.keys();
		String l_strKeyVale;
		while (l_itModuleVariables.hasMoreElements()) {
			l_strKeyVale = (String) l_itModuleVariables.nextElement();
			// Entries stored by generateCodeForPublicMethod hold false, so those declarations are
			// written as active lines.
			if (((m_setCustomReturnType.get(l_strKeyVale)).equals(new Boolean(true)))) {
				m_sbReturnTypeVariables.append("'");
			}
			m_sbReturnTypeVariables.append("Private " + l_strKeyVale + " \n");
		}
		// The blank line separates these declarations from the module variables that commit
		// appends next.
		m_sbReturnTypeVariables.append("\n");
	}

	/**
	 * Chooses one of two Class_Initialize bodies based on m_bDefaultConstructorPresent. With a
	 * default constructor, creating the VBA object also creates the JVM proxy and a Java object.
	 * Without one, Class_Initialize only sets Err and prints the message, and the caller must then
	 * call one of the Init subs emitted by generateCodeForPublicConstructor. Both variants release
	 * the handles in Class_Terminate.
	 */
	private void generateCodeForClassIntialise() {

		if (m_bDefaultConstructorPresent) {
			m_sbPublicConstructors.append("\n' VBA's equivalent of a Java Constructor                            ");
			m_sbPublicConstructors.append("\n'                                                                   ");
			m_sbPublicConstructors.append("\n'                                                                   ");
			m_sbPublicConstructors.append("\nPrivate Sub Class_Initialize()                                      ");
			m_sbPublicConstructors.append("\n        ' Get a reference to a JVM Proxy                            ");
			m_sbPublicConstructors.append("\n    Set m_JVM = CreateObject(\"TigerCOM.JVM\")        \t\t\t  ");
			m_sbPublicConstructors.append("\n                                                                    ");
			m_sbPublicConstructors.append("\n    If (m_JVM Is Nothing = False) Then                           \t  ");
			m_sbPublicConstructors.append("\n        ' Create a new Java Object Proxy through the JVM Proxy. \t  ");
			// Passes the Java binary name, so the proxy receives com.acme.Outer$Inner rather than
			// the VBA-safe module name.
			m_sbPublicConstructors.append("\n        Set m_THIS = m_JVM.newJavaObject(\"" + m_clsJavaClass.getName() + "\")");
			m_sbPublicConstructors.append("\n        If Not (checkForObject(m_THIS)) Then                     ");
			m_sbPublicConstructors.append("\n            MsgBox \"Object creation of "
					+ m_clsJavaClass.getName() + " failed\" ");
			m_sbPublicConstructors.append("\n        End If                                                      ");
			m_sbPublicConstructors.append("\n    End If                                                          ");
			m_sbPublicConstructors.append("\nEnd Sub                                                             ");
			m_sbPublicConstructors.append("\n                                                                    ");
			m_sbPublicConstructors.append("\n' VBA Destructor is equivalent to a Java Finalizer                  ");
			m_sbPublicConstructors.append("\n'                                                                   ");
			m_sbPublicConstructors.append("\n' NOTE : Java does not have a concept of a deterministic destructor ");
			m_sbPublicConstructors.append("\n'        The closest is a non-deterministic GC'ed finalizer         ");
			m_sbPublicConstructors.append("\n'                                                                   ");
			m_sbPublicConstructors.append("\nPrivate Sub Class_Terminate()                                       ");
			m_sbPublicConstructors.append("\n    Set m_JVM  = Nothing                                         \t  ");
			m_sbPublicConstructors.append("\n    Set m_THIS = Nothing                                         \t  ");
			m_sbPublicConstructors.append("\nEnd Sub                                                             ");
			m_sbPublicConstructors.append("\n                                                                    ");

		} else {
			m_sbPublicConstructors.append("\n' VBA's equivalent of a Java Constructor                            ");
			m_sbPublicConstructors.append("\n'                                                                   ");
			m_sbPublicConstructors.append("\n' As Java Class doesn't have default constructor                    ");
			m_sbPublicConstructors.append("\n' Error Object will be set with Error number and Description        ");
			m_sbPublicConstructors.append("\n'                                                                   ");
			m_sbPublicConstructors.append("\nPrivate Sub Class_Initialize() \t\t\t\t\t\t\t\t\t  ");
			m_sbPublicConstructors.append("\n    Err.Number = DEFAULT_CONSTRUCTOR_ERR_NUMBER  \t\t\t\t\t  ");
			m_sbPublicConstructors.append("\n    Err.Description = DEFAULT_CONSTRUCTOR_ERR_DESCRIPTION  \t\t  ");
			m_sbPublicConstructors.append("\n    Debug.Print DEFAULT_CONSTRUCTOR_ERR_DESCRIPTION  \t\t\t\t  ");
			m_sbPublicConstructors.append("\nEnd Sub                                                             ");
			m_sbPublicConstructors.append("\n                                                                    ");
			m_sbPublicConstructors.append("\n' VBA Destructor is equivalent to a Java Finalizer                  ");
			m_sbPublicConstructors.append("\n'                                                                   ");
			m_sbPublicConstructors.append("\n' NOTE : Java does not have a concept of a deterministic destructor ");
			m_sbPublicConstructors.append("\n'        The closest is a non-deterministic GC'ed finalizer         ");
			m_sbPublicConstructors.append("\n'                                                                   ");
			m_sbPublicConstructors.append("\nPrivate Sub Class_Terminate()                                    \t  ");
			m_sbPublicConstructors.append("\n    Set m_JVM  = Nothing                                         \t  ");
			m_sbPublicConstructors.append("\n    Set m_THIS = Nothing                                         \t  ");
			m_sbPublicConstructors.append("\nEnd Sub                                                             ");
			m_sbPublicConstructors.append("\n                                                                    ");
		}
	}

	/**
	 * Emits a set_ and get_ function pair for each public field. The VBA function names use the
	 * de-duplicated name, but every JVM call passes the original Java field name, so a second
	 * field named count yields set_count1 and get_count1, which still address count. Instance
	 * fields go through m_This.
	 */
	public void generateCodeForPublicField(Field p_fldPublicField) throws CodeGenerationException {

		Class l_clsType = p_fldPublicField.getType();
		String l_strFieldName = p_fldPublicField.getName();
		boolean isStatic = Modifier.isStatic(p_fldPublicField.getModifiers());

		// Only the original name is checked against the set; the suffixed form is also recorded,
		// so a later field that already has that exact name counts as taken too.
		if (m_setUniqueFieldNames.contains(l_strFieldName)) {
			m_iUniqueFieldNameCounter++;
			l_strFieldName = l_strFieldName + new Integer(m_iUniqueFieldNameCounter).toString();
			m_setUniqueFieldNames.add(l_strFieldName);
		} else {
			m_setUniqueFieldNames.add(l_strFieldName);
		}

		String l_strPublicFieldVBAType = "";

		// To Check whether field is an array or not
		boolean l_bIsArray = l_clsType.isArray();
		// Arrays map to Variant and other types go through ConvertDataType, so int gives Long and
		// com.acme.Foo gives com_acme_Foo.
		l_strPublicFieldVBAType = ConvertDataType(l_clsType);

		m_iCurrentField++;

		if (isStatic) {
			m_sbPublicFields.append("\n Public Static Function set_"
					+ l_strFieldName + "(");

			m_sbPublicFields.append("args As " + l_strPublicFieldVBAType
					+ ") \t\t  \n");

			// Static accessors obtain a JVM proxy on every call and address the field by
			// m_strJavaClassName, so they do not depend on m_THIS.
			m_sbPublicFields
					.append("  Set m_JVM = CreateObject(\"TigerCOM.JVM\") \n");

			// The array value is first copied into a dynamic array typed with the element's VBA
			// type (int[] gives Dim l_args() as Long), and that typed copy is what the JVM call
			// receives.
			if (l_bIsArray) {
				m_sbPublicFields.append("  Dim l_args() as "
						+ getValidNameForArrays(l_clsType.getName()).replace('.', '_') + "\n");
				m_sbPublicFields.append("  l_args  =  args \n");
					m_sbPublicFields
							.append("  m_JVM.setStaticJavaField \"" + m_strJavaClassName
									+ "\",\"" + p_fldPublicField.getName()
									+ "\", l_args \n");
			} else {
				m_sbPublicFields
						.append("   m_JVM.setStaticJavaField \"" + m_strJavaClassName
								+ "\",\"" + p_fldPublicField.getName()
								+ "\", args \n");
			}
			m_sbPublicFields
					.append(" End Function\t\t\t\t\t\t\t\t\t\n");

			m_sbPublicFields.append("\n Public Static Function get_"
					+ l_strFieldName + "() As " + l_strPublicFieldVBAType
					+ "\n");
			m_sbPublicFields
					.append("   Set m_JVM = CreateObject(\"TigerCOM.JVM\")  \n");

			m_sbPublicFields.append("   dim result As " + l_strPublicFieldVBAType
					+ "\n");
			// Values whose type is an object other than String are wrapped: a new instance of the
			// generated wrapper for the field type receives this module's JVM and the returned
			// Java handle. Primitives, Strings and arrays are assigned directly.
			if (!l_bIsArray && !isPrimitive(l_clsType.getName())) {
				m_sbPublicFields.append("   Set result = New " + l_strPublicFieldVBAType + "\n");
				m_sbPublicFields.append("   Set result.JVM = m_JVM\n");
				m_sbPublicFields.append("   Set result.THIS = m_JVM.getStaticJavaField( " + "\""
						+ m_strJavaClassName + "\",\"" + p_fldPublicField.getName()
						+ "\") \n");
				m_sbPublicFields.append("   Set get_" + l_strFieldName + "\t= result"
						+ "\t\t\t\n");
			} else {
				m_sbPublicFields.append("   result= m_JVM.getStaticJavaField( " + "\""
						+ m_strJavaClassName + "\",\"" + p_fldPublicField.getName()
						+ "\") \n");
				m_sbPublicFields.append("   get_" + l_strFieldName + "\t= result"
						+ "\t\t\t\n");
			}
			m_sbPublicFields
					.append(" End Function\t\t\t\t\t\t\t\t  \n\n");
		} else {
			m_sbPublicFields.append("\n Public Function set_"
					+ l_strFieldName + "(");

			m_sbPublicFields
					.append("args As " + l_strPublicFieldVBAType + ") \n");

			if (l_bIsArray) {

				m_sbPublicFields.append("  Dim l_args() as "
						+ getValidNameForArrays(l_clsType.getName()).replace('.', '_') + "\n");
				m_sbPublicFields.append("  l_args  =  args \n");
				m_sbPublicFields.append("  m_This.setJavaField \""
						+ p_fldPublicField.getName() + "\", l_args  \n");
			} else {
				m_sbPublicFields.append("   m_This.setJavaField \"" + p_fldPublicField.getName()
						+ "\",    args" + "\n");
			}
			m_sbPublicFields.append(" End Function" + "\n\n");

			m_sbPublicFields.append("\n Public Function get_" + l_strFieldName
					+ "() As " + l_strPublicFieldVBAType + "\n");
			m_sbPublicFields
					.append("   dim result As " + l_strPublicFieldVBAType + 
							"\n");
			if (!l_bIsArray && !isPrimitive(l_clsType.getName())) {
				m_sbPublicFields.append("   Set result = New " + l_strPublicFieldVBAType + "\n");
				m_sbPublicFields.append("   Set result.JVM = m_JVM\n");
				m_sbPublicFields.append("   Set result.THIS = m_This.getJavaField( " + "\""
						+ p_fldPublicField.getName() + "\") \n");
				m_sbPublicFields.append("   Set get_" + l_strFieldName + "\t= result" + "\n");
			} else {
				m_sbPublicFields.append("   result= m_This.getJavaField( " + "\""
						+ p_fldPublicField.getName() + "\") \n");
				m_sbPublicFields.append("   get_" + l_strFieldName + "\t= result" + "\n");
			}
			m_sbPublicFields.append(" End Function" + "\n\n");
		}
	}

	/**
	 * Turns one public constructor into a Public Sub InitN, but only when the class has no default
	 * constructor; otherwise nothing is emitted, because Class_Initialize already creates the
	 * object. For example, a first constructor taking (int, String[], com.acme.Foo) yields Init0
	 * with parameters p_arg0 As Long, p_arg1 As Variant and p_arg2 As com_acme_Foo, a typed copy
	 * Dim l_arg1() As String, and a newJavaObject call that passes the class name, p_arg0, l_arg1
	 * and p_arg2.THIS.
	 */
	public void generateCodeForPublicConstructor(Constructor p_ctrPublicCtor)
			throws CodeGenerationException {

		Class[] l_aclsParameterTypes = p_ctrPublicCtor.getParameterTypes();

		if (!m_bDefaultConstructorPresent) {
			String l_strConstructorName = p_ctrPublicCtor.getName();

			// The Java-declaration comment counts from 1, while the sub name counts from 0.
			m_iCurrentConstructor++;

			m_sbPublicCtorMethods
					.append("\n\n' Java Declaration of the Constructor.\t ");
			m_sbPublicCtorMethods.append("\n' "
					+ new Integer(m_iCurrentConstructor).toString() + " "
					+ Modifier.toString(p_ctrPublicCtor.getModifiers()) + " "
					+ l_strConstructorName + "\n");

			// The shared scratch map still holds entries from the previous signature, so it is
			// emptied before this constructor's arrays are recorded.
			l_htArguments.clear();
			m_sbPublicCtorMethods.append("Public Sub Init"
					+ new Integer(m_iCurrentConstructor - 1).toString());
			m_sbPublicCtorMethods.append("( ");

			for (int j = 0; j < l_aclsParameterTypes.length; j++) {
				if (j > 0) {
					m_sbPublicCtorMethods.append(", ");
				}

				// Array parameters are declared as Variant, and their element type is recorded for
				// the typed copy emitted after the parameter list.
				if (l_aclsParameterTypes[j].isArray()) {
					String argument = getValidNameForArrays(l_aclsParameterTypes[j].getName());
					
					// Primitive and String element names contain no dots; object element names
					// such as com.acme.Foo become com_acme_Foo to match the wrapper module name.
					if(isPrimitive(l_aclsParameterTypes[j].getName()))
					{
						l_htArguments.put(new Integer(j).toString(), argument);
					}
					else
					{
						l_htArguments.put(new Integer(j).toString(), 
								argument.replace('.', '_') );
					}						
					m_sbPublicCtorMethods
							.append(" p_arg"
									+ new Integer(j).toString() + " As  Variant");

				} else {
					m_sbPublicCtorMethods.append(" p_arg"
							+ (new Integer(j).toString() + " As "
									+ ConvertDataType(l_aclsParameterTypes[j])));
				}
			}
			m_sbPublicCtorMethods.append(" )\n");

			// Second pass over the same indexes: each recorded array gets a typed local l_argN
			// that receives the Variant before the Java call.
			for (int i = 0; i < l_aclsParameterTypes.length; i++) {
				if (l_htArguments.containsKey(new Integer(i).toString())) {
					m_sbPublicCtorMethods.append("  dim l_arg"
							+ new Integer(i).toString() + "() As "
							+ l_htArguments.get(new Integer(i).toString()) + "\n");
					m_sbPublicCtorMethods.append("  l_arg"
							+ new Integer(i).toString() + "= p_arg"
							+ new Integer(i).toString() + " \n");
				}
			}			
	
			// Each Init sub creates its own JVM proxy and Java object, replacing any handles the
			// module already held.
			m_sbPublicCtorMethods
			.append("    ' Get a reference to a JVM Proxy                  \n");
			m_sbPublicCtorMethods
			.append("    Set m_JVM = CreateObject(\"TigerCOM.JVM\")        \n");
			m_sbPublicCtorMethods
			.append("                                                      \n");
			m_sbPublicCtorMethods
			.append("    If (m_JVM Is Nothing = False) Then                \n ");

			m_sbPublicCtorMethods
			.append("        ' Create a new Java Object Proxy through the JVM Proxy by passing appropriate arguments. \n");
			
			m_sbPublicCtorMethods
			.append("        Set m_THIS = m_JVM.newJavaObject(\"" + 
					m_clsJavaClass.getName() + "\"");					
			

			// The length check is true on every pass, so every argument, including the first, gets
			// a leading comma that separates it from the class-name argument.
			for(int j=0;j<l_aclsParameterTypes.length;j++)
			{

				if (l_aclsParameterTypes.length > 0) {
					m_sbPublicCtorMethods.append(", ");
				}

				if (l_aclsParameterTypes[j].isArray()) {
					m_sbPublicCtorMethods
					.append(" l_arg" + new Integer(j).toString());
					
				} else {
					m_sbPublicCtorMethods
					.append(" p_arg" + new Integer(j).toString());
					
				}

				// Arguments of wrapper type are unwrapped to their Java handle through .THIS;
				// primitives, Strings and arrays are passed as they are.
				if ((!isPrimitive(l_aclsParameterTypes[j].getName())) &&
						(! l_aclsParameterTypes[j].isArray()) )				
				{	
					// For the Non-Primitive or Non-Arry data types it appends .THIS
					m_sbPublicCtorMethods
					.append(".THIS");
				}								

			}			
			
			m_sbPublicCtorMethods
			.append(" )\n");

			m_sbPublicCtorMethods
			.append("        If Not (checkForObject(m_THIS)) Then                       \n");
			m_sbPublicCtorMethods
			.append("            MsgBox \"Object creation of " + m_clsJavaClass.getName() + 
			" failed\" \n");
			m_sbPublicCtorMethods
			.append("        End If                                                      \n");

			m_sbPublicCtorMethods
			.append("    End If                                                          \n");
			
			m_sbPublicCtorMethods
			.append("End Sub                                                             \n");
		}
	}

	/**
	 * Emits one VBA Function for a non-void method, or a Sub for a void one, which forwards to
	 * m_THIS.invokeJavaMethod. Results whose type is neither primitive nor String are stored in a
	 * module variable, wrapped in a new instance of the generated wrapper and guarded by an error
	 * handler; other results pass through l_RetVal. For example, com.acme.Foo getFoo() becomes
	 * Function getFoo() As com_acme_Foo, whose result is stored in m_com_acme_Foo_getFoo.
	 */
	public void generateCodeForPublicMethod(Method p_mtdPublicMethod)
			throws CodeGenerationException {

		Class l_clsReturnType = p_mtdPublicMethod.getReturnType();

		String l_strReturnTypeName = replaceVBAKeyWordsAndInnerClass(l_clsReturnType.getName());
		String l_strModifiedReturnTypeName = "";
		StringBuffer l_sbReturnTypeName = new StringBuffer();

		boolean l_bIsStatic = Modifier.isStatic(p_mtdPublicMethod.getModifiers());

		// The return name has keywords and '$' rewritten and dots turned into underscores for the
		// New expression; an object array keeps its descriptor form, such as [Lcom_acme_Foo;,
		// until getValidNameForArrays strips it.
		l_strReturnTypeName = l_strReturnTypeName.replace('.', '_');

		Class[] l_aclsParameterTypes = p_mtdPublicMethod.getParameterTypes();

		String l_strName = replaceVBAKeyWordsAndInnerClass(p_mtdPublicMethod.getName());

		// Overloads get distinct VBA names: the second run becomes run1, while invokeJavaMethod
		// still receives run.
		if (m_setUniqueMethodNames.contains(l_strName)) {
			m_iUniqueMethodNameCounter++;
			l_strName = l_strName
					+ new Integer(m_iUniqueMethodNameCounter).toString();
			m_setUniqueMethodNames.add(l_strName);
		} else {
			m_setUniqueMethodNames.add(l_strName);
		}

		boolean l_bIsFunction = false;
		boolean l_bIsRetTypeCustom = false;

		m_iCurrentMethod++;

		// getMethods counts every public method of the class, inherited ones included, so the
		// total can exceed the number of methods passed to this generator.
		m_sbPublicMethods.append("\n' METHOD " + m_iCurrentMethod + " / " +
				m_clsJavaClass.getMethods().length);
		// void and String count as primitive, so only object and object-array returns take the
		// wrapper path. An object-array return gets a Variant-based variable such as
		// m_Variant_getItems, because ConvertDataType maps every array to Variant.
		if (! isPrimitive(l_clsReturnType.getName()))
		{ 			
			l_bIsRetTypeCustom = true;

			l_sbReturnTypeName.append ("m_" + 
					ConvertDataType(l_clsReturnType));			
			l_sbReturnTypeName.append("_" + l_strName);
			l_strModifiedReturnTypeName = l_sbReturnTypeName.toString();
			if (!m_setCustomReturnType.contains(l_strModifiedReturnTypeName))
			{
				m_setCustomReturnType.put(l_strModifiedReturnTypeName, new Boolean(false));
			}					
		}

		m_sbPublicMethods.append(" : " + 
				Modifier.toString(p_mtdPublicMethod.getModifiers()) + " " +
				ConvertDataType(l_clsReturnType) + " " + l_strName + "\n\n");
		
		m_sbPublicMethods.append("Public ");
		
		// Compares the reflected return type name, so only a void return produces a Sub.
		if (! l_clsReturnType.getName().equals("void") )
		{
			l_bIsFunction = true;
			m_sbPublicMethods.append("Function ");
		}
		else
			m_sbPublicMethods.append("Sub ");
		
		// Method Name
		m_sbPublicMethods.append(l_strName + "(");

		// Emptied so that no array index from an earlier method produces a stray typed copy.
		l_htArguments.clear();
		// Arguments
		for (int j = 0; j < l_aclsParameterTypes.length; j++) {
			if (j > 0)
				m_sbPublicMethods.append(", ");
			if (l_aclsParameterTypes[j].isArray()) {
				String argument = getValidNameForArrays(l_aclsParameterTypes[j].getName());
				// argument is already a VBA element name here (Long, String, com.acme.Foo). The
				// check only decides whether dots are replaced, and that changes only object
				// element names.
				if(isPrimitive(argument))
				{
					l_htArguments.put(new Integer(j).toString(), argument);
				}
				else
				{
					l_htArguments.put(new Integer(j).toString(), 
							argument.replace('.', '_') );									
				}					
				
				m_sbPublicMethods.append(" p_arg"	+ new Integer(j).toString() + " As  Variant");
				
			} else {
				
				m_sbPublicMethods.append(" p_arg"
						+ (new Integer(j).toString() + " As " 
								+ ConvertDataType(l_aclsParameterTypes[j])));
			}
		}
		m_sbPublicMethods.append("\t)");
		
		if(l_bIsFunction)
			m_sbPublicMethods.append(" As " + ConvertDataType(l_clsReturnType)
										+ "\n");
		else
			m_sbPublicMethods.append("\n");

		// Returns that need no wrapper only declare the local l_RetVal, which is a Variant for
		// arrays and untyped otherwise.
		if (!l_bIsRetTypeCustom) {
			if (l_clsReturnType.isArray())
				m_sbPublicMethods
						.append("    Dim l_RetVal As Variant\n");
			else 
				m_sbPublicMethods.append("    Dim l_RetVal\n");
		} else {
			// The handler is installed before the wrapper is created, so a runtime error in any
			// later line jumps to ErrorHandler.
			m_sbPublicMethods
					.append("    'Error Handling For Excpetion Raised \n");
			m_sbPublicMethods.append("    On Error GoTo ErrorHandler \n");
			// Array returns create a wrapper of the element type, so [Lcom_acme_Foo; yields New
			// com_acme_Foo.
			if (l_clsReturnType.isArray())
			{
				String retType = getValidNameForArrays(l_strReturnTypeName);
				m_sbPublicMethods
							.append("      Set " + l_strModifiedReturnTypeName
									+ " = New " + retType + "\n");
			}
			else
			{
					m_sbPublicMethods.append("      Set " + l_strModifiedReturnTypeName
										+ " = New " + l_strReturnTypeName
										+ "  \n");
			}
		}

		// The wrapper receives this module's JVM proxy before its THIS is assigned from the call
		// result.
		if (l_bIsFunction && l_bIsRetTypeCustom) {
			m_sbPublicMethods.append("      Set "
					+ l_strModifiedReturnTypeName + ".JVM = m_JVM" + "  \n");
		}
		
		// Typed array copies are made after the wrapper is set up and before the call that uses
		// them.
		for(int i=0;i<l_aclsParameterTypes.length;i++)
		{
			if (l_htArguments.containsKey(new Integer(i).toString())) {
				m_sbPublicMethods.append("  dim l_arg"
						+ new Integer(i).toString() + "() As "
						+ l_htArguments.get(new Integer(i).toString()) + "\n");
				m_sbPublicMethods.append("  l_arg"
						+ new Integer(i).toString() + "= p_arg"
						+ new Integer(i).toString() + " \n");
			}			
		}
		
		// body
		if (l_bIsFunction) {

			if (!l_bIsRetTypeCustom) {
				m_sbPublicMethods.append("      l_RetVal = ");
			} else {
				m_sbPublicMethods.append("      Set "
						+ l_strModifiedReturnTypeName + ".THIS" + " = ");
			}

		} else {
			if (isPrimitive(l_clsReturnType)) {
				m_sbPublicMethods.append("        l_RetVal = ");
			}
		}

		// Passes p_mtdPublicMethod.getName() rather than the de-duplicated or keyword-rewritten
		// name, so the VBA names k_print and run1 still call print and run.
		m_sbPublicMethods.append("m_THIS.invokeJavaMethod( \"" + p_mtdPublicMethod.getName() + "\"");
		
		for(int j=0;j<l_aclsParameterTypes.length;j++)
		{

			// Always true inside the loop, so each argument is preceded by a comma after the
			// method-name argument.
			if (l_aclsParameterTypes.length > 0) {
				m_sbPublicMethods.append(", ");
			}

			if (l_aclsParameterTypes[j].isArray()) {
				m_sbPublicMethods
				.append("\tl_arg" + new Integer(j).toString());
				
			} else {
				m_sbPublicMethods
				.append("\tp_arg" + new Integer(j).toString());
			}

			
			// Wrapper-typed arguments pass their Java handle through .THIS; primitives, Strings
			// and arrays pass unchanged.
			if ((!isPrimitive(l_aclsParameterTypes[j].getName())) &&
					(! l_aclsParameterTypes[j].isArray()) )
			{
				// For the Non-Primitive or Non-Arry data types it appends .THIS
			m_sbPublicMethods
			.append(".THIS");
			}
		}
		
		m_sbPublicMethods
		.append(" )\n");

		
		// When the handle stored in .THIS is not an object or is Nothing, the module variable is
		// set to Nothing, so the function returns Nothing rather than a wrapper without a handle.
		if (l_bIsFunction && l_bIsRetTypeCustom) 
		{
			m_sbPublicMethods
					.append("      If Not (checkForObject("
							+ l_strModifiedReturnTypeName + ".THIS" + ")) Then " + "\n");
			m_sbPublicMethods
					.append("           Set " + l_strModifiedReturnTypeName
							+ " = Nothing         \n");
			m_sbPublicMethods
					.append("      End If                                                       \n");
		}

		// Object results need Set for the function's return assignment, while plain values are
		// assigned directly from l_RetVal.
		if (l_bIsFunction) {
			if (l_bIsRetTypeCustom)
				m_sbPublicMethods.append("      Set ");
			else
				m_sbPublicMethods.append("      ");

			m_sbPublicMethods.append(l_strName + " = ");

			if (l_bIsRetTypeCustom) {
				m_sbPublicMethods.append(l_strModifiedReturnTypeName + "\n");
			} else
				m_sbPublicMethods.append("l_RetVal\n");
		}

		// Only wrapped results reach this block, and they always belong to Functions because void
		// counts as primitive, so Exit Function matches. Runtime error 91 (object variable not
		// set) is absorbed by storing vbNullChar in l_RetVal, any other error shows its
		// description, and Resume Next continues after the failing statement.
		if (l_bIsRetTypeCustom) {			
				m_sbPublicMethods.append("    Exit Function \n"); 
				m_sbPublicMethods.append("    ErrorHandler:\n"); 
				m_sbPublicMethods.append("    ' Check if the Error is raised due to assigning of Nothing \n");
				m_sbPublicMethods.append("    If (Err.Number = 91) Then \n" );
				m_sbPublicMethods.append("    \t  l_RetVal = vbNullChar \n");
				m_sbPublicMethods.append("    Else \n");
				m_sbPublicMethods.append("    \t  MsgBox \"Error : \" & Err.Description \n");
				m_sbPublicMethods.append("    End If \n");
				m_sbPublicMethods.append("    Resume Next \n");
			}

		m_sbPublicMethods.append("End ");
		
		if(l_bIsFunction)
			m_sbPublicMethods.append("Function\n\n");
		else
			m_sbPublicMethods.append("Sub\n\n");
	}
	
	/**
	 * Has to run after every field, constructor and method has been added, because both the
	 * Class_Initialize choice and the return-variable declarations depend on state gathered by
	 * those calls. Clearing m_setCustomReturnType keeps one class's variables out of the next
	 * module.
	 */
	private void postCodeGeneration() {

		generateCodeForClassIntialise();
		generateCodeForModuleVariables();
		m_setCustomReturnType.clear();
	}

	/**
	 * Commit the contents to the target.
	 */
	public void commit() {

		// The last sections are generated here, so commit must follow all of the generateCodeFor
		// calls for the class.
		postCodeGeneration();

		StringBuffer l_sbFileContents = new StringBuffer();
		l_sbFileContents.append(m_sbHeaderComments.toString());
		l_sbFileContents.append(m_sbPackageStatement.toString());
		// Return-variable declarations come before the module variables, so all Private
		// declarations precede the first procedure, as the VBA declarations section requires.
		l_sbFileContents.append(m_sbReturnTypeVariables.toString());
		l_sbFileContents.append(m_sbModuleVariables.toString());
		l_sbFileContents.append(m_sbClassStatement.toString());
		l_sbFileContents.append(m_sbPublicFields.toString());
		l_sbFileContents.append(m_sbPublicConstructors.toString());
		l_sbFileContents.append(m_sbPublicCtorMethods.toString());
		l_sbFileContents.append(m_sbPublicMethods.toString());
		l_sbFileContents.append("\n' End of class");

		// Write failures are only logged as warnings, and the caller receives no exception.
		try {
			// Uses m_strTargetFileName, which in this class only getTargetFileName sets.
			zipUtil.createZipFile("vba", m_strTargetFileName, l_sbFileContents);
		} catch (Exception ex) {

			if (tigerLogger.isWarningEnabled()) {
				tigerLogger.warn("error , while addig the generated class to zip", ex);
			}
		}
	}

	/**
	 * Generate the build file
	 * 
	 * @throws CodeGenerationException
	 */
	public void generateBuildFile() throws CodeGenerationException {
		// VBA Wrapper Code doesnt require any build file generated
	}

	/**
	 * Generate the Unit Test Code
	 * 
	 * @throws CodeGenerationException
	 */
	public void generateUnitTest() throws CodeGenerationException {
		// VBA Wrapper Code doesnt require any Unit Test Code generated
	}

	/**
	 * Builds the module file name from m_clsJavaClass, without reading the argument, and stores it
	 * in m_strTargetFileName for commit: com.acme.Foo gives com_acme_Foo.cls, and Outer$Inner
	 * gives Outer_Inner.cls.
	 */
	public String getTargetFileName(String p_strJavaClassName) {

		Package l_pkgPackage = m_clsJavaClass.getPackage();

		String l_strRetVal = "";
		if (l_pkgPackage == null) {
			l_strRetVal = replaceVBAKeyWordsAndInnerClass(m_clsJavaClass.getName()) + ".cls";
			m_strTargetFileName = l_strRetVal;
		} else {
			l_strRetVal = replaceVBAKeyWordsAndInnerClass(m_clsJavaClass.getName()).replace('.', '_') + ".cls";
			m_strTargetFileName = l_strRetVal;
		}

		return l_strRetVal;
	}

	public String getName() {
		return NAME_OF_CODE_GENERATOR;
	}

	public String getDescription() {
		return DESCRIPTION_OF_CODE_GENERATOR;
	}

	public String getVersion() {
		return VERSION_OF_CODE_GENERATOR;
	}

	/**
	 * This method generates the JVM initialization file for VBA. This file
	 * creates the JVM that all the Java objects will live in.
	 */
	private void generateVBAJVMInitFile() {

		// The emitted createJvm function creates the TigerCOM.JVM proxy, calls CreateJavaVM on it,
		// sets debugLog to 0 to turn proxy logging off, and returns True. Generated wrappers later
		// get their own proxy through CreateObject with the same ProgID. Errors while building or
		// zipping the text are logged, not thrown.
		try {
			StringBuffer l_sbJVMInitFileContents = new StringBuffer();

			String l_strProgID = "TigerCOM.JVM";

			l_sbJVMInitFileContents
					.append("' VBA JVM Initialization  ----------------------------------------------------------\n");
			l_sbJVMInitFileContents
					.append("'                                                                                   \n");
			l_sbJVMInitFileContents
					.append("' Warning: This is generated code. Do not update it manually!!                      \n");
			l_sbJVMInitFileContents
					.append("' ( Except for the classpath and the jvm path settings )                            \n");
			l_sbJVMInitFileContents
					.append("'                                                                                   \n");
			l_sbJVMInitFileContents
					.append("' Generated by: Cordys Integrator Code Generation Engine at "
							+ m_strDate + "        \n");
			l_sbJVMInitFileContents
					.append("' \t" + m_strVersion + "                                                            \n");
			l_sbJVMInitFileContents
					.append("'                                                                                   \n");

			l_sbJVMInitFileContents
					.append("Attribute VB_Name = \"JVMInit\"                                                     \n");
			l_sbJVMInitFileContents
					.append("                                                                                    \n");
			l_sbJVMInitFileContents
					.append("Function createJvm()                                                                \n");
			l_sbJVMInitFileContents
					.append("    ' This method creates the JVM.                                                  \n");
			l_sbJVMInitFileContents
					.append("    Dim jvm                                                                         \n");
			l_sbJVMInitFileContents
					.append("                                                                                    \n");

			l_sbJVMInitFileContents
					.append("    ' Create the JVM object                                                         \n");
			l_sbJVMInitFileContents
					.append("    '                                                                               \n");
			l_sbJVMInitFileContents
					.append("    ' IMPORTANT:  the jvm is created 'globally' in the library.                     \n");
			l_sbJVMInitFileContents
					.append("    ' Once created below, you can get a handle to it by                             \n");
			l_sbJVMInitFileContents
					.append("    ' simply creating a new TigerCOM.comJavaJvm                                     \n");
			l_sbJVMInitFileContents
					.append("                                                                                    \n");
			l_sbJVMInitFileContents
					.append("    ' Once the actual JVM is created via the CreateJavaVM method,                   \n");
			l_sbJVMInitFileContents
					.append("    ' the comJavaJvm is subsequently used for creating new comJavaObject's.         \n");
			l_sbJVMInitFileContents
					.append("    '                                                                               \n");

			l_sbJVMInitFileContents
					.append("    Set jvm = CreateObject(\"" + l_strProgID
							+ "\")                                 \n");
			l_sbJVMInitFileContents
					.append("                                                                                    \n");
			l_sbJVMInitFileContents
					.append("    ' create the JVM.                                                               \n");
			l_sbJVMInitFileContents
					.append("    ' This actually loads the JVM libraries into memory and                         \n");
			l_sbJVMInitFileContents
					.append("    ' initializes it                                                                \n");
			l_sbJVMInitFileContents
					.append("    jvm.CreateJavaVM                                                                \n");
			l_sbJVMInitFileContents
					.append("                                                                                    \n");
			l_sbJVMInitFileContents
					.append("    ' This will Disable Logging,to Enable Logging set JVM.debugLog = 1              \n");
			l_sbJVMInitFileContents
					.append("     JVM.debugLog = 0                                                               \n");
			l_sbJVMInitFileContents
					.append("                                                                                    \n");
			l_sbJVMInitFileContents
					.append("    createJvm = True                                                                \n");
			l_sbJVMInitFileContents
					.append("End Function                                                                        \n");
			l_sbJVMInitFileContents
					.append("                                                                                    \n");
			zipUtil.createZipFile("vba", "JVMInit.bas", l_sbJVMInitFileContents);
		} catch (Exception ex) {

			if (tigerLogger.isWarningEnabled()) {
				tigerLogger.warn("error , while adding JVMInit.bas to zip", ex);
			}
		}
	}
	
	/**
     * This method takes in a Java Data Type and converts it to a VBA Type
     * 
     */
    public String convertJavaDataTypeToVBADataType(String p_strJavaDataType)
    {
        // Expects names in the form ConvertDataType passes them, with dots already replaced, which
        // is why java_lang_String has its own branch; the java.lang.String branch matches a name
        // given without that replacement. int and long both map to Long, char maps to Variant, and
        // void maps to an empty string. Any other name, such as com_acme_Foo, goes through
        // replaceVBAKeyWordsAndInnerClass, so com_acme_Outer$Inner becomes com_acme_Outer_Inner.
        if (p_strJavaDataType.equals("void") )
		{
			return "";
		}
		else if(p_strJavaDataType.equals("boolean"))
		{
			return "Boolean";
		}
		else if(p_strJavaDataType.equals("char"))
		{
			return "Variant";
		}
		else if(p_strJavaDataType.equals("java.lang.String"))
		{
			return "String";
		}
		else if(p_strJavaDataType.equals("float"))
		{
			return "Single";
		}
		else if(p_strJavaDataType.equals("double"))
		{
			return "Double";
		}
		else if(p_strJavaDataType.equals("byte"))
		{
			return "Byte";
		}
		else if(p_strJavaDataType.equals("short"))
		{
			return "Integer";
		}
		else if(p_strJavaDataType.equals("int"))
		{
			return "Long";
		}
		else if(p_strJavaDataType.equals("long"))
		{
			return "Long";
		}
        else if (p_strJavaDataType.equals("java_lang_String") ) 
        {
            return "String";
        } 
		else
		{
			return (replaceVBAKeyWordsAndInnerClass(p_strJavaDataType));
		}
    }

	/**
	 * Maps a JVM array type name to the VBA element type name.
	 * 
	 * @param p_strArrDataType
	 * @return the VBA type of the array element
	 */
	private String getValidNameForArrays(String p_strArrDataType)
	{
		// Index just past the last '[', which equals the array depth: 1 for [I, 2 for [[I, and 0
		// for a name without brackets, which leaves the whole name as the prefix.
		int l_intDimension =p_strArrDataType.lastIndexOf("[")+1;
		
		String l_strTypePrefix;
		String l_strReturnType;
		l_strTypePrefix = p_strArrDataType.substring(l_intDimension);
		
		// Element codes follow the JVM array descriptor letters; J (long) shares Long with I
		// (int), and C (char) maps to Variant.
		if (l_strTypePrefix.equals("B")) {
			l_strReturnType = "Byte";
		} 
		else if (l_strTypePrefix.equals("C")) {
			l_strReturnType = "Variant";
		} 
		else if (l_strTypePrefix.equals("D")) {
			l_strReturnType = "Double";
		} 
		else if (l_strTypePrefix.equals("F")) {
			l_strReturnType = "Single";
		} 
		else if (l_strTypePrefix.equals("I")) {
			l_strReturnType = "Long";
		} 
		else if (l_strTypePrefix.equals("J")) {
			l_strReturnType = "Long";
		} 
		else if (l_strTypePrefix.equals("S")) {
			l_strReturnType = "Integer";
		} 
		else if	 (l_strTypePrefix.equals("Z")) {
			l_strReturnType = "Boolean";
		} 
		else if (l_strTypePrefix.equals("V")) {
			l_strReturnType = "void";
		} 
		else if (l_strTypePrefix.equals("Ljava.lang.String;")) {
			l_strReturnType = "String";
		} 
		else if (l_intDimension > 0)	{
			l_strReturnType = l_strTypePrefix.substring(1,(l_strTypePrefix.length()-1) );
		}
		else {
			// Names without brackets come back unchanged, which lets isPrimitive send plain type
			// names through this method.
			l_strReturnType = p_strArrDataType;
		}
		return l_strReturnType;
	}	
	
	/**
	 * Matched case-sensitively against the whole name, which is why Get and get are listed
	 * separately, while GET or getValue are left unchanged.
	 */
	private static final HashSet m_hsVBAKeyWords = new HashSet();

	/**
	 * Holds lowercase names because isPrimitive lowercases before the lookup. string and
	 * java.lang.string make String and String arrays count as primitive, and void is included so
	 * void returns never take the wrapper path.
	 */
	private static final HashSet m_hsPrimitive;
	static {
		m_hsVBAKeyWords.add("As");
		m_hsVBAKeyWords.add("array");
		m_hsVBAKeyWords.add("Binary");
		m_hsVBAKeyWords.add("ByRef");
		m_hsVBAKeyWords.add("ByVal");
		m_hsVBAKeyWords.add("Date");
		m_hsVBAKeyWords.add("Else");
		m_hsVBAKeyWords.add("Empty");
		m_hsVBAKeyWords.add("Error");
		m_hsVBAKeyWords.add("False");
		m_hsVBAKeyWords.add("For");
		m_hsVBAKeyWords.add("Friend");
		m_hsVBAKeyWords.add("Function");
		m_hsVBAKeyWords.add("Get");
		m_hsVBAKeyWords.add("Input");
		m_hsVBAKeyWords.add("Is");
		m_hsVBAKeyWords.add("Len");
		m_hsVBAKeyWords.add("Lock");
		m_hsVBAKeyWords.add("Me");
		m_hsVBAKeyWords.add("Mid");
		m_hsVBAKeyWords.add("New");
		m_hsVBAKeyWords.add("Next");
		m_hsVBAKeyWords.add("Nothing");
		m_hsVBAKeyWords.add("Null");
		m_hsVBAKeyWords.add("On");
		m_hsVBAKeyWords.add("Option");
		m_hsVBAKeyWords.add("ParamArray");
		m_hsVBAKeyWords.add("Print");
		m_hsVBAKeyWords.add("Private");
		m_hsVBAKeyWords.add("Property");
		m_hsVBAKeyWords.add("Public");
		m_hsVBAKeyWords.add("Resume");
		m_hsVBAKeyWords.add("Seek");
		m_hsVBAKeyWords.add("Set");
		m_hsVBAKeyWords.add("Static");
		m_hsVBAKeyWords.add("Step");
		m_hsVBAKeyWords.add("String");
		m_hsVBAKeyWords.add("Sub");
		m_hsVBAKeyWords.add("Then");
		m_hsVBAKeyWords.add("Time");
		m_hsVBAKeyWords.add("To");
		m_hsVBAKeyWords.add("True");
		m_hsVBAKeyWords.add("get");
		m_hsVBAKeyWords.add("set");
		m_hsVBAKeyWords.add("put");
		m_hsVBAKeyWords.add("open");
		m_hsVBAKeyWords.add("next");
		m_hsVBAKeyWords.add("close");
		m_hsVBAKeyWords.add("write");
		m_hsVBAKeyWords.add("resume");
		m_hsVBAKeyWords.add("print");
		m_hsVBAKeyWords.add("select");
		m_hsVBAKeyWords.add("stop");
				
		m_hsPrimitive = new HashSet();
		m_hsPrimitive.add("void");
		m_hsPrimitive.add("boolean");
		m_hsPrimitive.add("char");
		m_hsPrimitive.add("float");
		m_hsPrimitive.add("double");
		m_hsPrimitive.add("byte");
		m_hsPrimitive.add("short");
		m_hsPrimitive.add("int");
		m_hsPrimitive.add("long");
		m_hsPrimitive.add("string");
		m_hsPrimitive.add("java.lang.string");		
	}
	
	
	/**
	 * Replace the keywords of vba with k_keyword and '$' of inner class names with '_'.
	 * 
	 * @param p_strKeyWord
	 * @return Modified string with vba keyword.
	 */	
	private static String replaceVBAKeyWordsAndInnerClass(String p_strKeyWord) {
		// An exact keyword match gets a k_ prefix, so print becomes k_print; keyword entries
		// contain no '$', so returning before the replacement below loses nothing. Full class
		// names such as java.lang.String never equal a keyword, so only the '$' replacement
		// applies to them.
		if (m_hsVBAKeyWords.contains(p_strKeyWord)) 
		{
			StringBuffer l_sbKeyword = new StringBuffer();
			l_sbKeyword.append("k_");
			l_sbKeyword.append(p_strKeyWord);

			return l_sbKeyword.toString();
		}	
		
		if (p_strKeyWord.indexOf('$')!=-1)
		{
			return (p_strKeyWord.replace('$','_'));			
		}
		return p_strKeyWord;
	}

	/**
	 * This method takes in a type and converts it to a VBA Type
	 * 
	 * @param type java.lang.Class
	 */
	private String ConvertDataType(Class type) {

		String returnType;
		// Every array maps to Variant whatever its element type, and element typing is handled
		// separately through getValidNameForArrays. Dots become underscores before the lookup, so
		// java.lang.String becomes java_lang_String and maps to String.
		if (type.isArray()) {

			returnType = "Variant";
		}

		else {
			returnType = convertJavaDataTypeToVBADataType(type.getName().replace('.', '_'));
		}

		return returnType;
	}				
	
	/**
	 * Checks whether the given Java type name (or the element type of an array
	 * type name) is a primitive or a String.
	 * 
	 * @param p_strDataType java.lang.String
	 */	
	private boolean isPrimitive (String p_strDataType)
	{
		p_strDataType = getValidNameForArrays(p_strDataType);
		
		p_strDataType = p_strDataType.toLowerCase();
		
		return m_hsPrimitive.contains(p_strDataType);		
	}
}
