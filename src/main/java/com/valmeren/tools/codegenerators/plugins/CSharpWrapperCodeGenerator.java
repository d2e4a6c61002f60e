/*
 * Builds the C# source of a wrapper class around one Java class from reflection on its
 * constructors, methods and public fields, and stores it in a zip archive under the "csharp"
 * prefix. Each part of the output has its own StringBuffer. clearInternalBuffers must run first
 * for each class, since it empties these buffers and seeds the constructor and property parts from
 * m_clsJavaClass and m_strJavaClassName. The generate methods then append, and commit joins the
 * buffers in a fixed order into the file named by getTargetFileName. Generated members reach Java
 * through the IJavaObjectProxy interface and JVMInit class that generateCommonFiles writes once.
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
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Generates C# wrapper code over any Java class.
 */
public class CSharpWrapperCodeGenerator extends AbstractCodeGenerator
{
    /**
     * Holds name of this code generator
     */
    private static final String NAME_OF_CODE_GENERATOR = "CSharpWrapperCodeGenerator";

    /**
      * Holds description of this code generator
      */
    private static final String DESCRIPTION_OF_CODE_GENERATOR = "Generates CSharp Wrapper Code over any Java Class";

    /**
      * Holds version of this code generator
      */
    private static final String VERSION_OF_CODE_GENERATOR = "0.1";

    /**
     * StringBuffer to hold header of CSharp(.cs) file
     */
    private StringBuffer m_sbHeaderComments = new StringBuffer();

    /**
     * Stringbuffer to hold package(namespace)statement
     */
    private StringBuffer m_sbPackageStatement = new StringBuffer();

    /**
     * StringBuffer to hold class statement
     */
    private StringBuffer m_sbClassStatement = new StringBuffer();

    /**
     * Public Fields stringbuffer: contains definitions of fields
     */
    private StringBuffer m_sbPublicFields = new StringBuffer ( "\t\t\t\t\t\t\n\n" );

    /**
     * Public Constructors stringbuffer: contains definitions of constructors + destructor
     */
    private StringBuffer m_sbPublicConstructors = new StringBuffer ( "\t\t\t\t\t\t\n\n" );


    /**
     * Public Methods stringbuffer: contains definitions of methods
     */
    private StringBuffer m_sbPublicMethods = new StringBuffer ( "\t\t\t\t\t\t\n\n" );

    /**
     * Public Properties stringbuffer: contains definitions of properties
     */
    private StringBuffer m_sbPublicProperties = new StringBuffer ( "\t\t\t\t\t\t\n\n" );

    /**
     * Holds name of the file inwhich code is generated
     */
    private String m_strOutputFileName;

    /**
     * Holds date when this file is generated
     */
    private Date m_date =   new Date();

    /**
     * Formatted once, when the generator is created, with the full month name, a 12-hour clock and
     * the time zone. Every file this instance writes, AssemblyInfo.cs and JVMInit.cs included,
     * carries this same stamp rather than the moment that file itself was produced.
     */
    private String m_strDate = new SimpleDateFormat ( "dd MMMMM yyyy - hh:mm:ss z" ).format ( m_date );

    /**
     * Holds version of Generator
     */
    private String m_strVersion = new Version().toString();

    /** Contains the logger */
    static CordysLogger tigerLogger = CordysLogger.getCordysLogger ( "Cordys.Integrator.Tools.TIGER" );

    /**
     * Prints the global code generation options when verbose output is
     * switched on
     */
    public void configureGlobalCodeGenerationOptions()
    {
        // Prints nothing unless the inherited m_bVerbose flag is set. The three lines only echo
        // the target directory, the Java class name and the recurse flag, and change no state.
        if ( m_bVerbose == true )
        {
            System.out.println ( "  configureGlobalCodeGenerationOptions : m_strTargetFileDir is " +
                                 m_strTargetFileDir );
            System.out.println ( "  configureGlobalCodeGenerationOptions : m_strJavaClassName is " +
                                 m_strJavaClassName );
            System.out.println ( "  configureGlobalCodeGenerationOptions : m_bRecurse is " +
                                 ( new Boolean ( m_bRecurse ) ).toString() );
        }
    }


    /**
     * Resets the internal buffers before code for a new class is generated
     * and fills them with the members every wrapper class has
     */
    public void clearInternalBuffers()
    {
        // The header, namespace and class statement buffers are emptied in place. The field,
        // constructor and property buffers get fresh objects seeded with a whitespace line, and
        // the method buffer is replaced at the very end. Without this reset, commit would write
        // the members of every previously processed class into the next file.
        m_sbHeaderComments.setLength ( 0 );
        m_sbPackageStatement.setLength ( 0 );
        m_sbClassStatement.setLength ( 0 );
        m_sbPublicFields = new StringBuffer ( "\t\t\t\t\t\t\t\t\n" );
        m_sbPublicConstructors = new StringBuffer ( "\t\t\t\t\t\t\t\t\n" );
        m_sbPublicProperties = new StringBuffer ( "\t\t\t\t\t\t\t\t\n" );


        // Short C# class name used for the constructors, destructor and TypeCast below. For
        // "a.b.Outer$Inner" the keyword and inner-class pass gives "a.b.Outer_Inner", and only the
        // part after the last dot, "Outer_Inner", is kept.
        String l_strJavaClassWithOutNameSpace = seprateNameSpaceFromClass ( m_strJavaClassName );


        //
        // No Java object can be created for abstract classes and
        // interfaces, so only an empty default constructor is generated
        //
        if ( Modifier.isAbstract ( m_clsJavaClass.getModifiers() ) ||
             m_clsJavaClass.isInterface() )
        {
            m_sbPublicConstructors.append ( "    \t\t\t\t\t\t\t\t\t\t\t  \n\n" );
            m_sbPublicConstructors.append ( "    \t\t\t\t\t\t\t\t\t\t\t  \n\n" );
            // This constructor leaves m_THIS null, so such an instance has no Java object until
            // the THIS property or the special constructor supplies one.
            // generateCodeForPublicConstructor returns at once for abstract classes and
            // interfaces, so this is the only parameterless constructor they get.
            m_sbPublicConstructors.append ( "\t\t public " + l_strJavaClassWithOutNameSpace + "()\n" );
            m_sbPublicConstructors.append ( "\t\t {\t\t\t\t\t\t\t\t\t\t\t\n" );
            m_sbPublicConstructors.append ( "\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            m_sbPublicConstructors.append ( "\t\t }\t\t\t\t\t\t\t\t\t\t\t\n" );
        }


        //add the destructor
        m_sbPublicConstructors.append ( "\t\t// Non-deterministic ( Garbage Collected ) Destructor\n" );
        m_sbPublicConstructors.append ( "\t\t//\t\t\t\t\t\t\t\t\t\t\t\n" );
        // The finalizer and Destroy below do the same work: they release the COM proxy held in
        // m_THIS with Marshal.ReleaseComObject and then set it to null. Because both test m_THIS
        // for null first, calling Destroy and later letting the finalizer run releases the proxy
        // only once.
        m_sbPublicConstructors.append ( "\t\t~" + l_strJavaClassWithOutNameSpace + "()\t\n" );
        m_sbPublicConstructors.append ( "\t\t{\t\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicConstructors.append ( "\t\t\tif (m_THIS != null)\t\t\t\t\t\t\n" );
        m_sbPublicConstructors.append ( "\t\t\t{\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicConstructors.append ( "\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicConstructors.append ( "\t\t\t\tMarshal.ReleaseComObject((object)m_THIS); \n" );
        m_sbPublicConstructors.append ( "\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicConstructors.append ( "\t\t\t}\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicConstructors.append ( "\t\t\tm_THIS  = null;\t\t\t\t\t\t\t\n" );
        m_sbPublicConstructors.append ( "\t\t}\t\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicConstructors.append ( "\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicConstructors.append ( "\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicConstructors.append ( "\t\t// Deletes Java Objects & release memory\t\n" );
        m_sbPublicConstructors.append ( "\t\t//\t\t\t\t\t\t\t\t\t\t\t\n" );
        // Destroy lets the caller release the Java object at a chosen point instead of waiting for
        // garbage collection; afterwards the wrapper holds no proxy.
        m_sbPublicConstructors.append ( "\t\tpublic void Destroy()\t\t\t\t\t\t\n" );
        m_sbPublicConstructors.append ( "\t\t{\t\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicConstructors.append ( "\t\t\tif (m_THIS != null)\t\t\t\t\t\t\n" );
        m_sbPublicConstructors.append ( "\t\t\t{\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicConstructors.append ( "\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicConstructors.append ( "\t\t\t\tMarshal.ReleaseComObject((object)m_THIS); \n" );
        m_sbPublicConstructors.append ( "\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicConstructors.append ( "\t\t\t }\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicConstructors.append ( "\t\t\tm_THIS  = null;\t\t\t\t\t\t\t\n" );
        m_sbPublicConstructors.append ( "\t\t}\t\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicConstructors.append ( "\t\t\t\t\t\t\t\t\t\t\t\t  \n\n" );

        //
        // add a special constructor which gets a com-java object from other
        // java  objects so that newly created objects can be used
        // elsewhere
        //
        m_sbPublicConstructors.append ( "\t\t// Special Constructor which enables other\t\n" );
        m_sbPublicConstructors.append ( "\t\t// objects to return this object\t\t\t\n" );
        m_sbPublicConstructors.append ( "\t\t//\t\t\t\t\t\t\t\t\t\t\t\n" );
        // This constructor takes an existing JVM and proxy. The generated getters, method bodies,
        // array conversions and TypeCast all build their results with it, passing m_JVM or a fresh
        // JVMInit.CreateJvm() together with the raw proxy object. Since m_JVM is declared static
        // in the class statement, each such call also overwrites the JVM reference shared by all
        // instances of the wrapper class.
        m_sbPublicConstructors.append ( "\t\tpublic " + l_strJavaClassWithOutNameSpace + "( ");
        m_sbPublicConstructors.append ( "comJavaJvmClass p_JVM, IJavaObjectProxy p_THIS )\t\n" );
        m_sbPublicConstructors.append ( "\t\t{\t\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicConstructors.append ( "\t\t\tm_JVM  = p_JVM;\t\t\t\t\t\t\t\n" );
        m_sbPublicConstructors.append ( "\t\t\tm_THIS = p_THIS;\t\t\t\t\t\t\n" );
        m_sbPublicConstructors.append ( "\t\t}\t\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicConstructors.append ( "\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );

        //contains properties of the java object
        m_sbPublicProperties.append ( "\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
        // The THIS property exposes the proxy so that other wrappers can pass this object to Java.
        // Every generated argument list sends a non-primitive argument as p_argN.THIS, and field
        // setters send value.THIS.
        m_sbPublicProperties.append ( "\t\tpublic IJavaObjectProxy THIS\t\t\t\t\n" );
        m_sbPublicProperties.append ( "\t\t{\t\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicProperties.append ( "\t\t\tget\t\t\t\t\t\t\t\t \t\t\n" );
        m_sbPublicProperties.append ( "\t\t\t{\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicProperties.append ( "\t\t\t\treturn m_THIS;\t\t\t\t\t\t\n" );
        m_sbPublicProperties.append ( "\t\t\t}\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicProperties.append ( "\t\t\tset\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicProperties.append ( "\t\t\t{\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicProperties.append ( "\t\t\t\tm_THIS =value;\t\t\t\t\t\t\n" );
        m_sbPublicProperties.append ( "\t\t\t}\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicProperties.append ( "\t\t}\t\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicProperties.append ( "\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicProperties.append ( "\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
        // Static TypeCast wraps an object in this wrapper class, such as one returned as plain
        // object by a method whose Java return type is an interface or abstract class. A null
        // argument throws a System.Exception with a message. Any other object is cast to
        // IJavaObjectProxy, so an object of another type fails with the cast exception, which the
        // catch block rethrows unchanged.
        m_sbPublicProperties.append ( "\t\tpublic static " +  l_strJavaClassWithOutNameSpace   + ""  );
        m_sbPublicProperties.append ( "\tTypeCast(object  castObject)\t\t\t\t\t\n" );
        m_sbPublicProperties.append ( "\t\t{\t\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicProperties.append ( "\t\t try\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicProperties.append ( "\t\t \t{\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicProperties.append ( "\t\t \t if(castObject != null)\t\t\t\t\t\n" );
        m_sbPublicProperties.append ( "\t\t\t  {\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicProperties.append ( "\t\t\t\treturn (new\t" + l_strJavaClassWithOutNameSpace  +"(");
        m_sbPublicProperties.append ( "JVMInit.CreateJvm(),(IJavaObjectProxy)castObject))\t;\n" );
        m_sbPublicProperties.append ( "\t\t\t }\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicProperties.append ( "\t\t\t else\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicProperties.append ( "\t\t\t {\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicProperties.append ( "\t\t\t\tthrow (new System.Exception (\"object is null [Trying to TypeCast a null object] \"));\n" );
        m_sbPublicProperties.append ( "\t\t\t }\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicProperties.append ( "\t\t   }\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicProperties.append ( "\t\t catch(System.Exception ex)\t\t\t\t\t\n" );
        m_sbPublicProperties.append ( "\t\t {\t\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicProperties.append ( "\t\t   throw ex;\t\t\t\t\t\t\t\t\n" );
        m_sbPublicProperties.append ( "\t\t }\t\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicProperties.append ( "\t\t}\t\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicProperties.append ( "\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );

        // The method buffer is replaced last. Its content does not depend on the class, so the
        // order among these resets does not matter for it.
        m_sbPublicMethods = new StringBuffer ( "    \t\t\t\t\t\t\t\t\t\n\n" );
    }


    /**
     * Generates any common files required by the plug-in
     */
    public void generateCommonFiles() throws CodeGenerationException
    {
        // Writes the two class-independent files. Each helper catches its own exceptions and only
        // logs a warning, so a failure with AssemblyInfo.cs does not stop JVMInit.cs from being
        // written, and no CodeGenerationException leaves this method.
        generateCSharpAssemblyInfoFile();
        generateCSharpJVMInitFile();

    }


    /**
     * Generates code for header comments
     */
    public void generateCodeForHeaderComments() throws CodeGenerationException
    {
        // The header names the file and the build command after the full Java class name, as in
        // "a.b.C.cs", which matches the name getTargetFileName returns. It ends with the using
        // directives the wrapper code relies on: interop services for Marshal and COMException,
        // and the namespace declared in JVMInit.cs, which holds IJavaObjectProxy and JVMInit.
        m_sbHeaderComments.append ( "// Tiger NET - CSharp Wrapper  ---------------------------------------------\n" );
        m_sbHeaderComments.append ( "//                                                                     \t    \n" );
        m_sbHeaderComments.append ( "// @FileName  : " + m_strJavaClassName + ".cs                          \t    \n" );
        m_sbHeaderComments.append ( "// @Version   : " + m_strVersion + "                                     \n" );
        m_sbHeaderComments.append ( "// @Author    : Tiger CodeGenerator                                         \n" );
        m_sbHeaderComments.append ( "// @BuildInfo : csc " + m_strJavaClassName + ".cs                           \n" );
        m_sbHeaderComments.append ( "//                                                                          \n" );
        m_sbHeaderComments.append ( "// Warning: This is generated code. Do not update it manually!!             \n" );
        m_sbHeaderComments.append ( "//                                                                          \n" );
        m_sbHeaderComments.append ( "// Generated by: Acme Bridge Code Generation Engine at " + m_strDate + "      \n" );
        m_sbHeaderComments.append ( "// \t" + m_strVersion + "                                                   \n" );
        m_sbHeaderComments.append ( "//                                                                          \n" );
        m_sbHeaderComments.append ( "// -------------------------------------------------------------------------\n" );
        m_sbHeaderComments.append ( "                                                                            \n" );
        m_sbHeaderComments.append ( "using System;                                                               \n" );
        m_sbHeaderComments.append ( "using System.Runtime.InteropServices;                                       \n" );
        m_sbHeaderComments.append ( "using System.ComponentModel;                                                \n" );
        m_sbHeaderComments.append ( "using TigerNET;                                                             \n" );
        m_sbHeaderComments.append ( "using COMJAVALib;                                                           \n" );
        m_sbHeaderComments.append ( "\t\t\t \t                                                            \n" );
    }


    /**
     * Generates the C# namespace statement for the package of the Java class.
     * A class without a package gets its own namespace named after the class.
     */
    public void generateCodeForJavaPackage ( Class p_clsJavaClass ) throws CodeGenerationException
    {
        // The namespace is opened here and closed only by the final line commit appends, so every
        // later buffer lands inside it. For package "com.x.in" this gives "namespace com.x.IN",
        // since "in" is a C# keyword. A class "Foo" for which getPackage gives null gets
        // "namespace Foo_Namespace", the same form convertJavaDataTypeToDotNetDataType uses when
        // another wrapper refers to such a class.
        Package l_pkgPackage = m_clsJavaClass.getPackage();

        if ( l_pkgPackage == null )
        {
            m_sbPackageStatement.append ( "namespace " + replaceCSharpKeyWordsAndInnerClass (m_clsJavaClass.getName()) + "_Namespace" + "\n{   " +
                                          "\n" );
        }
        else
        {
            m_sbPackageStatement.append ( "namespace " + replaceCSharpKeyWordsAndInnerClass ( l_pkgPackage.getName() ) +
                                          "\n{   \n" );
        }
    }

    /**
     * method seprates NameSpace from JavaClass and return
     * the JavaClass with out NameSpace
     *
     * @param p_strClassName  java class name with name space
     *
     * @return String	java class name with out namespace
     */

    private String seprateNameSpaceFromClass(String p_strClassName) {

        // Works on the keyword-replaced name, keeps only what follows the last dot, and cuts at
        // the first ';' if one is left. "java.util.Map$Entry" gives "Map_Entry" and "a.b.event"
        // gives "EVENT". For a JVM array descriptor such as "[La.b.Foo;", the dot step gives
        // "Foo;" and the semicolon step gives "Foo".
        String l_strClassName;

        //
        // initializing the inner class(if any)
        //
        String l_strKeyWordRemovedClassName = replaceCSharpKeyWordsAndInnerClass(p_strClassName);

        if (p_strClassName.indexOf ('.') != -1)
           l_strClassName = l_strKeyWordRemovedClassName.substring( (l_strKeyWordRemovedClassName.lastIndexOf(".") + 1));
        else
          l_strClassName = l_strKeyWordRemovedClassName;

        if (l_strClassName.indexOf(';') != -1)
        l_strClassName = l_strClassName.substring(0, l_strClassName.indexOf(';'));


        return l_strClassName;

    }


    /**
     * Generates the C# class statement for the Java class; final classes
     * become sealed classes. Arrays and primitive types are rejected.
     */
    public void generateCodeForJavaClassStatement ( Class p_clsJavaClass ) throws CodeGenerationException
    {
        // Emits the XML summary, the class header and the two fields every wrapper relies on. A
        // final class "a.b.Foo" gives "public sealed class Foo", because a final Java class cannot
        // be extended and sealed says the same in C#. Any other class gives "public class Foo".
        Class l_clsJavaClass = p_clsJavaClass;
        p_clsJavaClass.getSuperclass();
        String l_strJavaClassName = "";

        //
        // initializing the inner class(if any)
        //
        l_strJavaClassName = seprateNameSpaceFromClass (p_clsJavaClass.getName());

        //
        // Code for class definition
        //
        m_sbClassStatement.append ( "   /// <summary>                           \n" );
        m_sbClassStatement.append ( "   /// Summary description for\t" +
                                    replaceCSharpKeyWordsAndInnerClass ( l_clsJavaClass.getName() ) +
                                    " \t\n" );
        m_sbClassStatement.append ( "   /// </summary>                          \n" );
        m_sbClassStatement.append ( "    public " );

        // Arrays and primitives cannot be wrapped as a class. The summary lines and "public " are
        // already in m_sbClassStatement when the exception is thrown, so they stay there until the
        // next clearInternalBuffers.
        if ( l_clsJavaClass.isArray() || l_clsJavaClass.isPrimitive() )
        {
              throw new CodeGenerationException (
                    "Unknown entity : " + l_strJavaClassName );

        }
        else
        {

            if ( Modifier.isFinal ( l_clsJavaClass.getModifiers() ) )
            {
                m_sbClassStatement.append ( "sealed class " + l_strJavaClassName );

            }
            else
            {
                m_sbClassStatement.append ( "class " + l_strJavaClassName );

            }

        }


        // The class body opened here is closed by commit. m_JVM is static, so all instances of one
        // wrapper class share one JVM reference, while m_THIS holds the proxy of each instance's
        // own Java object.
        m_sbClassStatement.append ( "\n    {   \n" );
        m_sbClassStatement.append ( "        private static comJavaJvmClass  m_JVM;  \n" );
        m_sbClassStatement.append ( "        private IJavaObjectProxy m_THIS; \n" );
        m_sbClassStatement.append ( "        \t\t\t\t\t\t\t\t\n" );
        m_sbClassStatement.append ( "        \t\t\t\t\t\t\t\t\n" );
    }



    /**
     * Generates code for public fields, as C# properties
     */
    public void generateCodeForPublicField ( Field p_fldPublicField ) throws CodeGenerationException
    {
        // Turns a Java field into a C# property. For a non-final static int field "count" of
        // "a.B", the setter packs value into l_aobjArgs, obtains the JVM and calls
        // setStaticJavaField("a.B", "count", ref l_aobjArgs). The getter reads getStaticJavaField
        // and returns (int)l_objTemp. Final fields get only the getter, so the property is
        // read-only in C#.
        Field l_fldPublicField = p_fldPublicField;
        Class l_clsFieldReturnType = l_fldPublicField.getType();
        String l_strPublicFieldName = l_fldPublicField.getName();
        String l_strPublicFieldCsharpType =  ConvertDataType(l_clsFieldReturnType);


        boolean isStatic = Modifier.isStatic(l_fldPublicField.getModifiers());
        // isPrimitive also counts "string" and arrays whose element type is in the primitive set,
        // such as "int[]" or "string[,]". Those values cross the bridge as they are, with no THIS
        // proxy and no wrapper object.
        boolean isPrimitive = isPrimitive(l_strPublicFieldCsharpType);
        boolean isFinal = Modifier.isFinal(l_fldPublicField.getModifiers());


        //for fields that are declared as static in the Java class, they
        //are accessed via the JVM object, else all other methods are
        //directly bound to the implementation object itself
        if (isStatic) {
            m_sbPublicFields.append("  \t\t\t\t\t\t\t\t\t\t\t\t\t      \n \n \t");
            m_sbPublicFields.append("\tpublic\tstatic\t" + l_strPublicFieldCsharpType);
        } else {
            m_sbPublicFields.append("  \t\t\t\t\t\t\t\t\t\t\t\t\t      \n \n \t");
            m_sbPublicFields.append("\tpublic\t\t" + l_strPublicFieldCsharpType);
        }

        // A field named like a C# keyword is declared under the keyword's upper-case form, as
        // methods are. The Java side is still reached by the field's own name below.
        m_sbPublicFields.append("\t" + replaceCSharpKeyWordsAndInnerClass(l_strPublicFieldName) + "\t\t\t\t\t\t  \t\t\t   \n\t");
        m_sbPublicFields.append("\t{\t\t\t\t\t\t\t\t\t\t\t\t\t   \t  \t   \n\t");
        m_sbPublicFields.append("\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t   \n\t");


        //
        // set() method
        //
        if (!isFinal) {

            // The set block is opened here but closed further down, in the static or instance
            // branch, after the call that writes the field. Both places test isFinal the same way,
            // and the braces balance only while the two tests stay in step.
            m_sbPublicFields.append("\t\t\tset\t\t\t\t\t\t\t\t\t\t\t\t\t   \n\t");
            m_sbPublicFields.append("\t\t\t{\t\t\t\t\t\t\t\t\t\t\t\t\t   \n\t");

            // Non-primitive arrays given as the value are first copied into an object array of
            // proxies, l_arrObjvalue, which is then passed instead.
            if(!isPrimitive && l_fldPublicField.getType().isArray())
            {

                objectArrayGenerate(m_sbPublicFields,l_fldPublicField.getType(), "value");
            }

            // C# needs l_arrObjvalue to be declared before this initializer uses it, which is why
            // objectArrayGenerate runs first.
            m_sbPublicFields.append("\t\t\t\tobject[] l_aobjArgs = new System.Object[]\t\t   \n\t");
            m_sbPublicFields.append("\t\t\t\t{  \t\t\t\t\t\t\t\t\t    \t\t   \n\t");

            // Primitive values are passed unchanged. Other objects, also those typed as an
            // interface or abstract class, pass their THIS proxy so that the Java side receives
            // the Java object, as method arguments do.
            if (!isPrimitive)
            {
                if(l_fldPublicField.getType().isArray())
                    m_sbPublicFields.append("\t\t\t\t\tl_arrObjvalue\t   \n\t");
                else
                    m_sbPublicFields.append("\t\t\t\t\tvalue.THIS\t\t\t\t\t\t\t   \n\t");

            }
            else
            {
                m_sbPublicFields.append("\t\t\t\t\tvalue\t\t\t\t\t\t\t\t   \n\t");
            }

            m_sbPublicFields.append("\t\t\t\t};\t\t\t\t\t\t\t\t\t\t\t\t   \n\t");


        }



        // Static fields go through the JVM object with the full Java class name, because no
        // instance proxy is needed. m_JVM is refreshed from JVMInit.CreateJvm() in both the setter
        // and the getter, so the property works before any constructor has run.
        if ( isStatic)
        {
            if (!isFinal)
            {
                m_sbPublicFields.append("\t\t\t\t\tm_JVM= JVMInit.CreateJvm();\t\t\t \n \t");
                m_sbPublicFields.append("\t\t\t\t\tm_JVM.setStaticJavaField(\"" + m_strJavaClassName + "\", \""+ l_strPublicFieldName +"\",ref l_aobjArgs\t ); \n ");
                m_sbPublicFields.append("\t\t\t}\t\t\t\t\t\t\t\t\t\t\t\t\t   \n\t");
                m_sbPublicFields.append("\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t   \n\t");

            }

            //for property get()
            m_sbPublicFields.append("\t\t\tget\t\t\t\t\t\t\t\t\t\t\t\t\t   \n\t");
            m_sbPublicFields.append("\t\t\t{\t\t\t\t\t\t\t\t\t\t\t\t\t   \n\t");
            m_sbPublicFields.append("\t\t\t\tm_JVM= JVMInit.CreateJvm(); \n " );
            m_sbPublicFields.append("\t\t\t\tobject l_objTemp=m_JVM.getStaticJavaField(" + "\"" +  m_strJavaClassName + "\", \""+l_strPublicFieldName + "\");\n");

        }
        else
        {

            // Instance fields use this object's proxy m_THIS. The brace appended after
            // setJavaField closes the set block opened earlier.
            if (!isFinal)
            {
                m_sbPublicFields.append("\t\t\t\tm_THIS.setJavaField( \"" + l_strPublicFieldName + "\",ref l_aobjArgs\t ); \n ");
                m_sbPublicFields.append("\t\t\t\t}\t\t\t\t\t\t\t\t\t\t\t\t\t   \n\t");
                m_sbPublicFields.append("\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t   \n\t");

            }


            //for property get()
            m_sbPublicFields.append("\t\t\tget\t\t\t\t\t\t\t\t\t\t\t\t\t   \n\t");
            m_sbPublicFields.append("\t\t\t{\t\t\t\t\t\t\t\t\t\t\t\t\t   \n\t");
            m_sbPublicFields.append("\t\t\t\tobject l_objTemp=m_THIS.getJavaField( \"" + l_strPublicFieldName + "\");\n");

        }

        // The result is rebuilt from l_objTemp the same way the value was passed in: wrapper
        // objects for class types, interfaces and abstract classes included, wrapped arrays for
        // object arrays, and a plain cast otherwise. A field that holds no object reads as null,
        // as a method result does.
        if (!isPrimitive(l_strPublicFieldCsharpType))
        {
            m_sbPublicFields.append("\t\t\t\tif (l_objTemp == null)\t\t\t\t\t\t\t \n");
            m_sbPublicFields.append("\t\t\t\t\treturn  null;\t\t\t\t\t\t\t\t \n");
            m_sbPublicFields.append("\t\t\t\telse\t\t\t\t\t\t\t\t\t\t\t \n");
            // For array fields, the else takes the block that objectArrayReturnType emits, which
            // converts l_objTemp element by element and returns. Otherwise the getter returns one
            // new wrapper built from m_JVM and the proxy.
            if(l_fldPublicField.getType().isArray())
            {
                objectArrayReturnType(m_sbPublicFields,l_fldPublicField.getType());
            }
            else
                m_sbPublicFields.append("\t\t\t\t\treturn (new " + l_strPublicFieldCsharpType + "(m_JVM,(IJavaObjectProxy)l_objTemp));\n ");
        }
        else
        {
             // For char the cast text becomes "char)(byte", giving "return (
             // char)(byte)l_objTemp;". The generated getter therefore unboxes the value as a byte
             // and then converts it to char. All other primitives and string are unboxed with a
             // single cast to their own type.
             if(l_strPublicFieldCsharpType.equals("char"))
                 l_strPublicFieldCsharpType = "char)(byte";
             m_sbPublicFields.append("\t\t\t\t\treturn ( " + l_strPublicFieldCsharpType +")l_objTemp; \n");

        }
        // These close the get block and then the property.
        m_sbPublicFields.append("\t\t\t\t}\t\t\t\t\t\t\t\t\t\t\t\t\t   \n\t");
        m_sbPublicFields.append ("\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t   \n\t");
        m_sbPublicFields.append ("\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\t  \n   \n\t");



    }


    /**
     * Converts the JVM name of an array type (for instance <code>[[I</code>)
     * into the equivalent C# array type (for instance <code>int[,]</code>)
     *
     * @param p_strArrDataType	JVM name of the array type
     *
     * @return String 	C# array type
     */

    private String getValidNameForArrays(String p_strArrDataType)
    {

        // The number of '[' is the index of the last '[' plus one, and the rest of the name is the
        // element code. "[[I" gives dimension 2 and "I", hence "int[,]". "[Ljava.util.Date;" gives
        // "java.util.Date[]", and "[[Ljava.lang.String;" gives "string[,]". Java's nested arrays
        // become one rectangular C# array with a comma per extra dimension. The name must be an
        // array name: with no '[' the whole name is taken as the element and "[]" is still added.
        int l_intDimension = p_strArrDataType.lastIndexOf("[") + 1;
        String l_strTypePrefix = p_strArrDataType.substring(l_intDimension);
        String l_strReturnType ;

        // Java byte is signed, so it maps to sbyte, which has the same range of -128 to 127. "Z"
        // is the code for boolean and becomes bool.
        if ( l_strTypePrefix.equals ( "B" ) )
            l_strReturnType = "sbyte";
        else if ( l_strTypePrefix.equals ( "C" ) )
            l_strReturnType = "char";
        else if ( l_strTypePrefix.equals ( "D" ) )
            l_strReturnType = "double";
        else if ( l_strTypePrefix.equals ( "F" ) )
            l_strReturnType = "float";
        else if ( l_strTypePrefix.equals ( "I" ) )
            l_strReturnType = "int";
        else if ( l_strTypePrefix.equals ( "J" ) )
            l_strReturnType = "long";
        else if ( l_strTypePrefix.equals ( "S" ) )
            l_strReturnType = "short";
        else if ( l_strTypePrefix.equals ( "Z" ) )
            l_strReturnType = "bool";
        else if ( l_strTypePrefix.equals ( "V" ) )
            l_strReturnType = "void";
          else if ( l_strTypePrefix.equals ( "Ljava.lang.String;" ) )
           l_strReturnType = "string";
        else
        {
            // Object element names look like "Ljava.util.Date;", so the leading 'L' and the
            // trailing ';' are cut. For example "[Ljava.util.Date;" gives "java.util.Date".
            // The element name takes its C# form as well, so "[La.Outer$Inner;" gives
            // "a.Outer_Inner".
            if (l_intDimension > 0)
               l_strReturnType = replaceCSharpKeyWordsAndInnerClass(l_strTypePrefix.substring(1,l_strTypePrefix.length()-1));
            else
               l_strReturnType = l_strTypePrefix;


                // classes without a package live in a namespace of their own
                if (l_strReturnType.indexOf('.') == -1)
                    l_strReturnType = l_strReturnType + "_Namespace." + l_strReturnType;


        }

           // Builds the bracket suffix: one '[', then dimension minus one commas, then ']'. Three
           // dimensions give "[,,]".
           l_strReturnType = l_strReturnType  + "[";
           for (int i=1;i<l_intDimension;i++)
                  l_strReturnType = l_strReturnType + ",";

   l_strReturnType+="]";

      return l_strReturnType;

    }

    /**
     * Generates code for public Constructors
     */
    public void generateCodeForPublicConstructor ( Constructor p_ctrPublicConstructor ) throws CodeGenerationException
    {
        // Constructors of abstract classes and interfaces are skipped, because
        // clearInternalBuffers already gave those classes an empty constructor. A parameterless
        // constructor is emitted only when the inherited m_bDefaultConstructorPresent flag is set,
        // and otherwise adds nothing. Any other constructor becomes a C# constructor with the same
        // parameter list that obtains the JVM, converts the arguments and creates the Java object
        // with newJavaObject.
        Constructor l_ctrPublicConstructor = p_ctrPublicConstructor;
        Class[] l_aclsParameterTypes = p_ctrPublicConstructor.getParameterTypes();
        String l_strPublicConstructorName =
            seprateNameSpaceFromClass ( l_ctrPublicConstructor.getName() );


        if ( Modifier.isAbstract ( m_clsJavaClass.getModifiers() ) ||
                    m_clsJavaClass.isInterface() )
          return;


          // The default constructor passes an empty l_aobjArgs, so newJavaObject receives the full
          // Java class name and no arguments. The result is cast to IJavaObjectProxy and kept in
          // m_THIS.
          if ( m_bDefaultConstructorPresent &&
                 l_aclsParameterTypes.length == 0 ) // public default constructor
              {
        m_sbPublicConstructors.append ( "    \t\t\t\t\t\t\t\t\t\t\t  \n\n" );
        m_sbPublicConstructors.append ( "\t\tpublic " +
                                        l_strPublicConstructorName +
                                        "()\n" );
        m_sbPublicConstructors.append ( "\t\t{\t\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicConstructors.append ( "\t\t\tm_JVM = JVMInit.CreateJvm();\t\t\t\n" );
        m_sbPublicConstructors.append ( "\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicConstructors.append ( "\t\t\tobject[] l_aobjArgs = new System.Object[]\n" );
        m_sbPublicConstructors.append ( "\t\t\t{\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicConstructors.append ( "\t\t\t};\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicConstructors.append ( "\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicConstructors.append ( "\t\t\tobject   l_objThis  = m_JVM.newJavaObject( " );
        m_sbPublicConstructors.append ( " \"" +
                                        m_strJavaClassName +
                                        "\", ref l_aobjArgs );\t\n" );
        m_sbPublicConstructors.append ( "\t\t\tm_THIS  = ( IJavaObjectProxy )l_objThis;\n" );
        m_sbPublicConstructors.append ( "\t\t}\t\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicConstructors.append ( "\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
        return;
        }

        // parameterless constructor without a default constructor: nothing to add
        if ( l_aclsParameterTypes.length == 0 )
        {
            return;
        }

        //constructors for Non-Default Constructors in Java
        m_sbPublicConstructors.append ( "\t\t" + Modifier.toString ( l_ctrPublicConstructor.getModifiers() ) );
        m_sbPublicConstructors.append ( " " + l_strPublicConstructorName + "( " );

        for ( int i = 0; i < l_aclsParameterTypes.length; i++ )
        {
            if ( i > 0 )
            {
                m_sbPublicConstructors.append ( ", " );
            }

            m_sbPublicConstructors.append ( ConvertDataType(l_aclsParameterTypes[i]) + " p_arg" +
                                            ( ( new Integer ( i ) ).toString() ) );
        }

        m_sbPublicConstructors.append ( "\t)\t\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicConstructors.append ( "\t\t{                                       \n" );
        m_sbPublicConstructors.append ( "\t\t\tm_JVM =  JVMInit.CreateJvm();\t\t\t\n" );
        m_sbPublicConstructors.append ( "\t\t\t\t\t\t\t\t\t\t\t\t\n" );
        // Object array parameters are copied to l_arrObjp_argN first, as for methods.
        for ( int i = 0; i < l_aclsParameterTypes.length; i++ )
        {
            if ( l_aclsParameterTypes[i].isArray() && !isPrimitive ( ConvertDataType ( l_aclsParameterTypes[i] ) ) )
                objectArrayGenerate ( m_sbPublicConstructors, l_aclsParameterTypes[i], "p_arg" + i );
        }
        m_sbPublicConstructors.append ( "\t\t\tobject[] l_aobjArgs = new System.Object[]\n" );
        m_sbPublicConstructors.append ( "\t\t\t{\t\t\t\t\t\t\t\t\t\n" );

        // The argument list matches the parameter list by position. For Foo(int, java.util.Date,
        // a.Bar[]) it holds p_arg0, p_arg1.THIS and l_arrObjp_arg2, separated by commas and line
        // breaks.
        for ( int i = 0; i < l_aclsParameterTypes.length; i++ )
        {
            if ( i > 0 )
            {
                m_sbPublicConstructors.append ( ", \n" );
            }

            // As for methods: primitives and strings are passed unchanged, object arrays as their
            // copy, and other objects as their THIS proxy.
            if ( isPrimitive ( ConvertDataType ( l_aclsParameterTypes[i] ) ) )
                m_sbPublicConstructors.append ( "\t\t\t\tp_arg" + i );
            else if ( l_aclsParameterTypes[i].isArray() )
                m_sbPublicConstructors.append ( "\t\t\t\tl_arrObjp_arg" + i );
            else
                m_sbPublicConstructors.append ( "\t\t\t\tp_arg" + i + ".THIS" );
        }

        // newJavaObject receives the full Java class name and the packed arguments. The object it
        // returns is cast to IJavaObjectProxy and stored in m_THIS, which every instance method
        // and instance field of the wrapper then uses.
        m_sbPublicConstructors.append ( "\n\t\t\t};\t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicConstructors.append ( "\t\t\tobject l_objThis = m_JVM.newJavaObject( \"" );
        m_sbPublicConstructors.append ( "" + m_strJavaClassName + "\", ref l_aobjArgs );\t\t\n" );
        m_sbPublicConstructors.append ( "\t\t\tm_THIS = ( IJavaObjectProxy ) l_objThis;\n" );
        m_sbPublicConstructors.append ( "\t\t}   \t\t\t\t\t\t\t\t\t\t\n" );
        m_sbPublicConstructors.append ( "\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );

    }

    /**
     * Generates code for public Methods
     */
    public void generateCodeForPublicMethod ( Method p_mtdPublicMethod ) throws CodeGenerationException
    {
        // Emits one C# method that packs its arguments and calls the Java method: through
        // invokeStaticJavaMethod for static methods and through m_THIS.invokeJavaMethod otherwise.
        // The C# name may differ from the Java name, because it can be keyword-replaced or
        // prefixed with '_'. Every call, however, passes l_mtdPublicMethod.getName(), so the Java
        // side is still named correctly.
        Method l_mtdPublicMethod = p_mtdPublicMethod;
        Class l_clsReturnType = l_mtdPublicMethod.getReturnType();
        Class[] l_aclsParameterTypes = p_mtdPublicMethod.getParameterTypes();
        String l_strPublicMethodName =
            replaceCSharpKeyWordsAndInnerClass ( l_mtdPublicMethod.getName() );
        String l_strMethodReturnType = ConvertDataType(l_clsReturnType);

        String l_strMethodModifier = "\t\tpublic";
        boolean isStatic = Modifier.isStatic(l_mtdPublicMethod.getModifiers());
        boolean isAbstract = Modifier.isAbstract( l_clsReturnType.getModifiers());
        boolean isPrimitive = false;
        boolean isInterface = l_clsReturnType.isInterface();
        l_clsReturnType.isArray();
        boolean isReturnPrimitive  = isPrimitive(l_strMethodReturnType);


        //for abstract classes and interfaces return the type as object
        if ( ( isAbstract || isInterface )  && !isReturnPrimitive)
        {
            // Such results are declared as plain object and returned without a wrapper; the caller
            // can wrap them with the TypeCast method of the matching wrapper class.
            l_strMethodReturnType = "object";
        }


        // append a underscore before the method name if the user has defined
        // separate method and equal named class
        if ( l_strPublicMethodName.equals ( seprateNameSpaceFromClass(m_strJavaClassName)  ) )
        {
            // C# does not allow a member to share the name of its enclosing type, so a method
            // "Foo" in class "a.b.Foo" is emitted as "_Foo".
            l_strPublicMethodName = "_" + l_strPublicMethodName;
        }

        // Abstract Java methods become virtual, and a static method then overrides the modifier. A
        // Java method cannot be both abstract and static, so at most one of these cases applies.
        if ( Modifier.isAbstract ( l_mtdPublicMethod.getModifiers() ) )
        {
            l_strMethodModifier = "\t\tpublic virtual";
        }


        if (isStatic)
        {
            l_strMethodModifier = "\t\tpublic static";
        }


        //
        // write method prefix
        //
        m_sbPublicMethods.append ( l_strMethodModifier  );
        // The modifier, return type and name are separated by tabs. For a static method sum(int,
        // long) the header reads "public static int sum(int p_arg0, long p_arg1)", apart from
        // whitespace.
        m_sbPublicMethods.append ( "\t" + l_strMethodReturnType + "\t" );
        m_sbPublicMethods.append( l_strPublicMethodName + "(" );

        //
        // write method attributes
        //
        for ( int i = 0; i < l_aclsParameterTypes.length; i++ )
        {
            if ( i > 0 )
            {
                m_sbPublicMethods.append ( ",\t" );
            }

            m_sbPublicMethods.append ( ConvertDataType(l_aclsParameterTypes[i])+ " p_arg" + ( ( new Integer ( i ) ).toString() ) + " " );
        }

        m_sbPublicMethods.append ( ")\n" );
        m_sbPublicMethods.append ( "\t\t{   \t\t\t\t\t\t\t\t\t\t\t\n" );

        m_sbPublicMethods.append ( "\t\t\t// invoke the corresponding java method\t\t\n" );
        m_sbPublicMethods.append ( "\t\t\ttry\t\t\t\t\t\t\t\t\t    \t\n" );
        m_sbPublicMethods.append ( "\t\t\t{   \t\t\t\t\t\t\t\t\t\t\n" );

        isPrimitive = false;
        // This first pass over the parameters copies every array whose element type is not
        // primitive into l_arrObjp_argN through objectArrayGenerate. It must come before
        // l_aobjArgs, because that initializer names those copies. Primitive and string arrays are
        // skipped and passed as they are.
        for(int i = 0; i < l_aclsParameterTypes.length; i++) {

            if(l_aclsParameterTypes[i].isArray())
            {
              isPrimitive = isPrimitive(getValidNameForArrays(l_aclsParameterTypes[i].getName()));
              if(!isPrimitive)
              {
                  objectArrayGenerate(m_sbPublicMethods,l_aclsParameterTypes[i],"p_arg"+i);
              }
            }
         }

        m_sbPublicMethods.append ( "\t\t\t\tobject[] l_aobjArgs = new System.Object[]\n" );
        m_sbPublicMethods.append ( "\t\t\t\t{  \t\t\t\t\t\t\t\t\t    \n" );

        for ( int i = 0; i < l_aclsParameterTypes.length; i++ )
        {
            if ( i > 0 )
            {
                m_sbPublicMethods.append ( ", \t\t\t\t\t\t\t\t\t\t\n" );
            }

             // This second pass fills the initializer in parameter order. Primitives and strings
             // go as p_argN, object arrays as their copy l_arrObjp_argN, and other objects as
             // p_argN.THIS, so the Java side receives the underlying Java object.
             isPrimitive = isPrimitive(ConvertDataType(l_aclsParameterTypes[i]));
            if (isPrimitive)
                m_sbPublicMethods.append("\t\t\t\t\tp_arg" + (new Integer(i).toString()));

            else if (l_aclsParameterTypes[i].isArray())
            {
                m_sbPublicMethods.append ( "\t\t\t\t \tl_arrObjp_arg" + i);
            }
            else
                m_sbPublicMethods.append ( "\t\t\t\t\tp_arg" + ( ( new Integer ( i ) ).toString () )+ ".THIS" );

        }

        m_sbPublicMethods.append ( "\n\t\t\t\t}; \t\t\t\t\t\t\t\t\t \n" );
        m_sbPublicMethods.append ( "\t\t\t\t\t\t\t\t\t\t\t\t\t\t \n" );

        //
        // for non-void return types
        //
        if ( !l_strMethodReturnType.equals ( "void" ) )
        {
                // Static methods refresh m_JVM from JVMInit.CreateJvm() before the call, so they
                // work even when no instance of the wrapper has been created.
                if (isStatic)
                {
                    m_sbPublicMethods.append("\t\t\t\tm_JVM= JVMInit.CreateJvm(); \n ");
                    m_sbPublicMethods.append("\t\t\t\tobject l_objTemp = m_JVM.invokeStaticJavaMethod(\"" + m_strJavaClassName + "\", \"" + l_mtdPublicMethod.getName() + "\",ref l_aobjArgs\t ); \n ");
                }
                else
                {
                    m_sbPublicMethods.append ( "\t\t\t\tobject l_objTemp = m_THIS.invokeJavaMethod( \""+l_mtdPublicMethod.getName() + "\", ref l_aobjArgs );    \n" );
                }

                m_sbPublicMethods.append ( "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );

                // Interface and abstract return types arrive here as "object" and are returned as
                // the raw proxy, or as null.
                if (l_strMethodReturnType.equals("object"))
                {
                    m_sbPublicMethods.append("\t\t\t\tif (l_objTemp == null)\t\t\t\t\t\t\t \n");
                    m_sbPublicMethods.append("\t\t\t\t\treturn  null;\t\t\t\t\t\t\t\t \n");
                    m_sbPublicMethods.append("\t\t\t\telse\t\t\t\t\t\t\t\t\t\t\t \n");
                    m_sbPublicMethods.append("\t\t\t\treturn  (" + l_strMethodReturnType   + ")  l_objTemp;\n");

                }
                else if (!isReturnPrimitive )
                {
                    // Class return types are wrapped in a new wrapper that shares m_JVM. A null
                    // result stays null rather than becoming a wrapper with no proxy. Object
                    // arrays are converted element by element by objectArrayReturnType.
                    m_sbPublicMethods.append("\t\t\t\tif (l_objTemp == null)\t\t\t\t\t\t\t \n");
                    m_sbPublicMethods.append("\t\t\t\t\treturn  null;\t\t\t\t\t\t\t\t \n");
                    m_sbPublicMethods.append("\t\t\t\telse\t\t\t\t\t\t\t\t\t\t\t \n");
                    if (l_clsReturnType.isArray())
                    {
                        objectArrayReturnType(m_sbPublicMethods,l_clsReturnType);
                    }
                      else
                      {
                        m_sbPublicMethods.append("\t\t\t\t\treturn  ( new " + l_strMethodReturnType + "(m_JVM,(IJavaObjectProxy)l_objTemp));\n");
                      }
                }
                else
                {
                     // As for fields, "char)(byte" yields "(char)(byte) l_objTemp", which unboxes
                     // a byte before converting it to char. string and the other primitives use
                     // one cast.
                     if(l_strMethodReturnType.equals("char"))
                         l_strMethodReturnType = "char)(byte";
                    m_sbPublicMethods.append("\t\t\t\treturn  (" + l_strMethodReturnType + ")  l_objTemp;\n");
                }



        }
        else
        {

            // Void methods still pack their arguments but discard whatever the call returns.
            if ( isStatic)
            {
                m_sbPublicMethods.append("\t\t\t\tm_JVM= JVMInit.CreateJvm(); \n ");
                m_sbPublicMethods.append("\t\t\t\tm_JVM.invokeStaticJavaMethod(\"" + m_strJavaClassName + "\", \"" + l_mtdPublicMethod.getName() + "\",ref l_aobjArgs\t ); \n ");
            }
            else
            {
                m_sbPublicMethods.append ( "\t\t\t\tm_THIS.invokeJavaMethod( \"" + l_mtdPublicMethod.getName() + "\", ref l_aobjArgs );    \n" );
            }

            m_sbPublicMethods.append ( "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );

        }


        // The try block closes here. The catch only rethrows COMException, so errors from the
        // bridge, and any other exception, reach the caller of the generated method.
        m_sbPublicMethods.append ( "\t\t\t}   \n" );
        m_sbPublicMethods.append ( "\t\t\tcatch( COMException ce )\n" );
        m_sbPublicMethods.append ( "\t\t\t{   \n" );
        m_sbPublicMethods.append ( "\t\t\t\tthrow ce;\n" );
        m_sbPublicMethods.append ( "\t\t\t}   \n" );
        m_sbPublicMethods.append ( "\t\t}   \n" );
        m_sbPublicMethods.append ( "\t\t\t\t\n" );
        m_sbPublicMethods.append ( "\n\n" );
    }

    /**
     * Commits the code generated so far. Takes all the various code
     * generated so far and adds it as one file to the zip archive
     */
    public void commit()
    {

        // Joins the buffers in the order the C# file needs. First come the header and using
        // directives, then the namespace, then the class statement with its two fields. Next are
        // the properties for Java fields, then the constructors with the destructor and Destroy,
        // then THIS and TypeCast, then the methods. Last come the braces that close the class and
        // the namespace. m_strOutputFileName must have been set by getTargetFileName before this
        // call.
        try
        {
            StringBuffer l_sbFileContents = new StringBuffer();
            l_sbFileContents.append ( m_sbHeaderComments.toString() );
            l_sbFileContents.append ( m_sbPackageStatement.toString() );
            l_sbFileContents.append ( m_sbClassStatement.toString() );
            l_sbFileContents.append ( m_sbPublicFields.toString() );
            l_sbFileContents.append ( m_sbPublicConstructors.toString() );
            l_sbFileContents.append ( m_sbPublicProperties.toString() );
            l_sbFileContents.append ( m_sbPublicMethods.toString() );
            l_sbFileContents.append ( "\t\t" + "\n" );
            // The closing text names the full Java class. The last brace closes the namespace
            // opened by generateCodeForJavaPackage, and nothing follows it.
            l_sbFileContents.append ( "    }    // end of\t" + m_strJavaClassName +
                                      "\t class" 	 + "\n\n" + "}    // end of namespace" );

            // Written through the static zipUtil of AbstractCodeGenerator under the "csharp"
            // prefix, with the file name kept by getTargetFileName.
            AbstractCodeGenerator.zipUtil.createZipFile(
                "csharp", m_strOutputFileName, l_sbFileContents);

        }
        catch ( Exception ex )
        {
            // Failures are only logged, and only when warnings are enabled. The caller is not
            // told, so the file is simply absent from the archive.
            if(tigerLogger.isWarningEnabled())
                tigerLogger.warn("error, while adding the generated class to zip",ex);
        }

    }


    /**
     * Generates the build file for the code generated by this plugin
     */
    public void generateBuildFile() throws CodeGenerationException
    {
        // Does nothing
    }


    /**
     * Writes no unit test; the body is empty.
     */
    public void generateUnitTest() throws CodeGenerationException
    {}


    /**
     * This method returns the target file generated by the code generator.
     *
     * @param p_strJavaClassName	java class name
     *
     * @return	String	the filename for the outputfile
     */
    public String getTargetFileName(String p_strJavaClassName)
    {
      // Keeps the name for commit as a side effect. "a.b.C" gives "a.b.C.cs", the full dotted name
      // plus the extension.
      m_strOutputFileName = p_strJavaClassName + ".cs";
      return m_strOutputFileName;
    }


    /**
     * Returns name of this code generation plug-in
     *
     * @return String Name of the code-generator plug-in
     */
    public String getName()
    {
        // Returns the fixed name constant; getDescription and getVersion below do the same with
        // their constants.
        return NAME_OF_CODE_GENERATOR;
    }


    /**
     * Returns description of this code generation plug-in
     *
     * @return String Description of the code generator plugin
     */
    public String getDescription()
    {
        return DESCRIPTION_OF_CODE_GENERATOR;
    }


    /**
     * Returns version of this code generation plug-in
     *
     * @return String Version of the Code generator plug-in
     */
    public String getVersion()
    {
        return VERSION_OF_CODE_GENERATOR;
    }

    /**
     * creates AssemblyInfo.cs file
     */
    private void generateCSharpAssemblyInfoFile()
    {

        // The file content is fixed except for the date and version lines. All descriptive
        // assembly attributes are empty strings. The version is "1.0.*", so the C# compiler fills
        // in the build and revision numbers. Signing is off, with no key file or key name.
        try
        {
            StringBuffer l_sbAssemblyInfoFileContents = new StringBuffer();


            l_sbAssemblyInfoFileContents.append ( "//\tTiger\tNET - CSharp General Header InfoTemp------------------------------------\n" );
            l_sbAssemblyInfoFileContents.append ( "// \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\tWarning: This is generated code. Do not update it manually!!\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\tGenerated by: Acme Bridge Code Generation Engine at " + m_strDate + "\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\t\t" + m_strVersion + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            //
            //using statements
            //
            l_sbAssemblyInfoFileContents.append ( "using System.Reflection;\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "using System.Runtime.CompilerServices;\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\tGeneral Information about an assembly is controlled through the following\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\tset of attributes. Change these attribute values to modify the information\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\tassociated with an assembly.\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            //
            //Assembly Information Attributes
            //
            l_sbAssemblyInfoFileContents.append ( "[assembly: AssemblyTitle(\"\")]\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "[assembly: AssemblyDescription(\"\")]\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "[assembly: AssemblyConfiguration(\"\")]\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "[assembly: AssemblyCompany(\"\")]\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "[assembly: AssemblyProduct(\"\")]\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "[assembly: AssemblyCopyright(\"\")]\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "[assembly: AssemblyTrademark(\"\")]\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "[assembly: AssemblyCulture(\"\")]\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\tVersion information for an assembly consists of the following four values:\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\tMajor Version\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\tMinor Version\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\tBuild Number\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\tRevision\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\tYou can specify all the value or you can default the Revision and Build Numbers\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\tby using the '*' as shown below:\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "[assembly: AssemblyVersion(\"1.0.*\")]\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\tIn order to sign your assembly you must specify a key to use. Refer to the\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\tMicrosoft .NET Framework documentation for more information on assembly signing.\n" );
            l_sbAssemblyInfoFileContents.append ( "//\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\tUse the attributes below to control which key is used for signing.\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\tNotes:\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\t  (*) If no key is specified, the assembly is not signed.\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\t  (*) KeyName refers to a key that has been installed in the Crypto Service \t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\t\t\tProvider (CSP) on your machine. KeyFile refers to a file which contains\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\t\t\ta key.\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\t  (*)\tIf\tthe\tKeyFile and the KeyName values are both specified, the\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\t\tfollowing processing occurs:\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\t\t\t(1) If the KeyName can be found in the CSP, that key is used.\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\t\t\t(2) If the KeyName does not exist and the KeyFile does exist, the key\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\t\t\t\tin the KeyFile is installed into the CSP and used.\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\t  (*) In order to create a KeyFile, you can use the sn.exe(Strong Name) utility.\n" );
            l_sbAssemblyInfoFileContents.append ( "//\t\t\tWhen specifying the KeyFile, the location of the KeyFile should be\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\t\t\trelative to the project directory which is\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\t\t\t%Project Directory%\\obj\\<configuration>. For example, if your\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\t\t\tKeyFile is  located in the project directory, you would specify the\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\t\t\tAssemblyKeyFile attribute as \t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\t\t\t[assembly: AssemblyKeyFile(\"..\\\\..\\\\mykey.snk\")]\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\t  (*) Delay Signing is an advanced option - see the Microsoft .NET Framework\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\t\t\tdocumentation for more information on this.\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "//\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "[assembly: AssemblyDelaySign(false)]\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "[assembly: AssemblyKeyFile(\"\")]\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            l_sbAssemblyInfoFileContents.append ( "[assembly: AssemblyKeyName(\"\")]\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" );
            //write to file
             AbstractCodeGenerator.zipUtil.createZipFile(
                       "csharp",
                       "AssemblyInfo.cs", l_sbAssemblyInfoFileContents );

         }
         catch ( Exception ex )
         {
             // As in commit, failures are only logged, and only at warning level.
             if(tigerLogger.isWarningEnabled())
                tigerLogger.warn("error while adding AssemblyInfo.cs to zip",ex);
        }

    }

    /**
     * Creates JVMInit class.
     */
    private void generateCSharpJVMInitFile()
    {
        // JVMInit.cs declares the COM interface IJavaObjectProxy, whose members invokeJavaMethod,
        // getClassName, setClassName, setJavaField and getJavaField are what the generated
        // wrappers call. It also declares the JVMInit class with its CreateJvm factory. Argument
        // arrays are marshalled as SafeArray of VARIANT passed by ref, which is why every
        // generated call passes "ref l_aobjArgs".
        try
        {
            StringBuffer l_sbJVMInitFileContents = new StringBuffer();

            l_sbJVMInitFileContents.append ( "// Tiger NET - CSharp JVM Initialization  ------------------------------------------\n" );
            l_sbJVMInitFileContents.append ( "//                                                                                  \n" );
            l_sbJVMInitFileContents.append ( "// Warning: This is generated code. Do not update it manually!!                     \n" );
            l_sbJVMInitFileContents.append ( "//                                                                                  \n" );
            l_sbJVMInitFileContents.append ( "// Generated by: Acme Bridge Code Generation Engine at " + m_strDate + "              \n" );
            l_sbJVMInitFileContents.append ( "// \t"   + m_strVersion + "                                                           \n" );
            l_sbJVMInitFileContents.append ( "//                                                                                  \n" );
            l_sbJVMInitFileContents.append ( "//                                                                                  \n" );
            l_sbJVMInitFileContents.append ( "                                                                                    \n" );
            l_sbJVMInitFileContents.append ( "using System;                                                                       \n" );
            l_sbJVMInitFileContents.append ( "using System.Runtime.InteropServices;                                               \n" );
            l_sbJVMInitFileContents.append ( "using System.Configuration;                                                         \n" );
            l_sbJVMInitFileContents.append ( "using System.Text.RegularExpressions;                                               \n" );
            l_sbJVMInitFileContents.append ( "using System.IO;                                                         \t  \t     \n" );
            l_sbJVMInitFileContents.append ( "using COMJAVALib;                                                          \t     \n" );
            l_sbJVMInitFileContents.append ( "                                                                                  \t \n" );


            // The namespace declared here is the one each wrapper's header imports, so wrappers
            // can name IJavaObjectProxy and JVMInit without qualification.
            l_sbJVMInitFileContents.append ( "namespace TigerNET                                                                  \n" );
            l_sbJVMInitFileContents.append ( "{                                                                                   \n" );
            // ComImport together with the Guid attribute declares IJavaObjectProxy as an existing
            // COM interface rather than a new one. The DispId values give the dispatch id of each
            // member.
            l_sbJVMInitFileContents.append ( "    [ComImport]                                                                     \n" );
            l_sbJVMInitFileContents.append ( "    [Guid(\"30D623E0-2D83-11D4-8602-00500495FB44\")]                                \n" );
            l_sbJVMInitFileContents.append ( "    public interface IJavaObjectProxy                                               \n" );
            l_sbJVMInitFileContents.append ( "    {                                                                               \n" );
            l_sbJVMInitFileContents.append ( "        [DispId(2)]                                                                 \n" );
            l_sbJVMInitFileContents.append ( "        object invokeJavaMethod(                                                    \n" );
            l_sbJVMInitFileContents.append ( "            [In, MarshalAs( UnmanagedType.BStr )] string p_strJavaMethodName,       \n" );
            l_sbJVMInitFileContents.append ( "            [In, MarshalAs( UnmanagedType.SafeArray,                                \n" );
            l_sbJVMInitFileContents.append ( "              SafeArraySubType =VarEnum.VT_VARIANT)] ref System.Object[] p_raobjArgs\n" );
            l_sbJVMInitFileContents.append ( "        );                                                                          \n" );
            l_sbJVMInitFileContents.append ( "                                                                                    \n" );
            l_sbJVMInitFileContents.append ( "        [DispId(3)]                                                                 \n" );
            l_sbJVMInitFileContents.append ( "        [return : MarshalAs( UnmanagedType.BStr )]                                  \n" );
            l_sbJVMInitFileContents.append ( "        string getClassName();                                                      \n" );
            l_sbJVMInitFileContents.append ( "                                                                                    \n" );
            l_sbJVMInitFileContents.append ( "        [DispId(4)]                                                                 \n" );
            l_sbJVMInitFileContents.append ( "        void setClassName(                                                          \n" );
            l_sbJVMInitFileContents.append ( "            [In, MarshalAs( UnmanagedType.BStr )] string p_strClassName             \n" );
            l_sbJVMInitFileContents.append ( "        );                                                                          \n" );
            l_sbJVMInitFileContents.append ( "                                                                                    \n" );
            l_sbJVMInitFileContents.append ( "\t\t[DispId(5)]                                                                  \n" );
            l_sbJVMInitFileContents.append ( "       void  setJavaField(                                                          \n" );
            l_sbJVMInitFileContents.append ( "       \t[In, MarshalAs(UnmanagedType.BStr )] string p_strJavaMethodName,         \n" );
            l_sbJVMInitFileContents.append ( "           [In, MarshalAs( UnmanagedType.SafeArray,                                 \n" );
            l_sbJVMInitFileContents.append ( "           \t SafeArraySubType =VarEnum.VT_VARIANT)] ref System.Object[] p_raobjArgs \n" );
            l_sbJVMInitFileContents.append ( " \t\t );                                                                    \t\t \n" );
            l_sbJVMInitFileContents.append ( " \t\t[DispId(6)]\t\t                                                             \n" );
            l_sbJVMInitFileContents.append ( "       object getJavaField(                                                         \n" );
            l_sbJVMInitFileContents.append ( "       \t[In,MarshalAs(UnmanagedType.BStr )] string p_strJavaFieldName            \n" );
            l_sbJVMInitFileContents.append ( "     \t ); \t                                                                     \n" );
            l_sbJVMInitFileContents.append ( "                                                                                    \n" );
            l_sbJVMInitFileContents.append ( "    }   // End of interface IJavaObjectProxy                                        \n" );
            l_sbJVMInitFileContents.append ( "                                                                                    \n" );


            l_sbJVMInitFileContents.append ( "    /// <summary>                                                                   \n" );
            l_sbJVMInitFileContents.append ( "    /// Initializes the JVM.                                                        \n" );
            l_sbJVMInitFileContents.append ( "    /// </summary>                                                                  \n" );
            l_sbJVMInitFileContents.append ( "    public class JVMInit                                                            \n" );
            l_sbJVMInitFileContents.append ( "    {                                                                               \n" );
            l_sbJVMInitFileContents.append ( "        private static comJavaJvmClass m_jvm;                                       \n" );
            l_sbJVMInitFileContents.append ( "                                                                                    \n" );
            l_sbJVMInitFileContents.append ( "        // This method creates the JVM.                                             \n" );
            l_sbJVMInitFileContents.append ( "        public static comJavaJvmClass CreateJvm()                                   \n" );
            l_sbJVMInitFileContents.append ( "        {                                                                           \n" );
            l_sbJVMInitFileContents.append ( "            try                                                                     \n" );
            l_sbJVMInitFileContents.append ( "            {                                                                       \n" );
            // CreateJvm creates the JVM object only on its first call, with debug logging off, and
            // starts the VM with CreateJavaVM. Later calls return the same static m_jvm, so all
            // calls to CreateJvm share one JVM object. Exceptions are rethrown to the caller.
            l_sbJVMInitFileContents.append ( "                if ( m_jvm == null)          \t\t\t\t\t\t\t\t\t\t \n" );
            l_sbJVMInitFileContents.append ( "                {          \t\t\t\t\t\t\t\t\t\t\t\t\t\t \n" );
            l_sbJVMInitFileContents.append ( "                \t                                                                 \n" );
            l_sbJVMInitFileContents.append ( "                \t//                                                               \n" );
            l_sbJVMInitFileContents.append ( "                \t// Create the JVM COM object.                                    \n" );
            l_sbJVMInitFileContents.append ( "                \t//                                                               \n" );
            l_sbJVMInitFileContents.append ( "                \t// IMPORTANT:  the JVM is created 'globally' in the library.     \n" );
            l_sbJVMInitFileContents.append ( "                \t// Once created below, a handle to it is acquired by             \n" );
            l_sbJVMInitFileContents.append ( "                \t// simply creating a new TigerCOM.comJavaJvmClass as is done below\n" );
            l_sbJVMInitFileContents.append ( "                \t// Once the actual JVM is created, the comJavaJvmClass is        \n" );
            l_sbJVMInitFileContents.append ( "                \t// subsequently used for creating new comJavaObject's            \n" );
            l_sbJVMInitFileContents.append ( "                \t//                                                               \n" );
            l_sbJVMInitFileContents.append ( "                \tm_jvm = new comJavaJvmClass();                                   \n" );
            l_sbJVMInitFileContents.append ( "                \t                                                                 \n" );
            l_sbJVMInitFileContents.append ( "                \t//                                                             \t \n" );
            l_sbJVMInitFileContents.append ( "                \t// Create the JVM.                                             \t \n" );
            l_sbJVMInitFileContents.append ( "                \t//                                                             \t \n" );
            l_sbJVMInitFileContents.append ( "                \t// This actually loads the JVM library into memory and         \t \n" );
            l_sbJVMInitFileContents.append ( "                \t// initializes it                                              \t \n" );
            l_sbJVMInitFileContents.append ( "                \tm_jvm.debugLog=0;\t\t                                         \n" );
            l_sbJVMInitFileContents.append ( "                \tm_jvm.CreateJavaVM();                                            \n" );
            l_sbJVMInitFileContents.append ( "\t\t\t\t }                                              \t\t\t\t\t \n" );
            l_sbJVMInitFileContents.append ( "            \t return   m_jvm;                                                     \n" );
            l_sbJVMInitFileContents.append ( "            }                                                                       \n" );
            l_sbJVMInitFileContents.append ( "            catch( Exception e )                                                    \n" );
            l_sbJVMInitFileContents.append ( "            {                                                                       \n" );
            l_sbJVMInitFileContents.append ( "           \t throw    e;                                                         \n" );
            l_sbJVMInitFileContents.append ( "            }                                                                       \n" );
            l_sbJVMInitFileContents.append ( "        }   // end of static method CreateJvm                                       \n" );
            l_sbJVMInitFileContents.append ( "    }   // end of class JVMInit                                                     \n" );
            l_sbJVMInitFileContents.append ( "}   // end of namespace TigerNET                                                 \n \n" );

            //write to file
            AbstractCodeGenerator.zipUtil.createZipFile(
                      "csharp",
                      "JVMInit.cs", l_sbJVMInitFileContents );

        }
        catch ( Exception ex )
        {
            if(tigerLogger.isWarningEnabled())
              tigerLogger.warn("error while adding JVMInit.cs to zip",ex);
        }

    }

    /**
     * C# type names whose values cross the bridge as they are, rather than as a wrapper with a
     * THIS proxy. "string" is included and "byte" is not, because Java byte maps to sbyte. "void"
     * is included so that void results count as primitive.
     */
    private static final HashSet m_hsPrimitive = new HashSet();


    static
    {
     // adding Primitive Types
     m_hsPrimitive.add("void");
     m_hsPrimitive.add("bool");
     m_hsPrimitive.add("char");
     m_hsPrimitive.add("float");
     m_hsPrimitive.add("double");
     m_hsPrimitive.add("sbyte");
     m_hsPrimitive.add("short");
     m_hsPrimitive.add("int");
     m_hsPrimitive.add("long");
     m_hsPrimitive.add("string");
    }

    // C# keywords that cannot be used as identifiers
    private static final String m_strSharpKeyWords  [] =
        {
            "abstract",
            "delegate",
            "internal",
            "operator",
            "static",
            "virtual",
            "as",
            "decimal",
            "int",
            "private",
            "sizeof",
            "while",
            "byte",
            "do",
            "if",
            "params",
            "throw",
            "base",
            "extern",
            "is",
            "protected",
            "typeof",
            "bool",
	        "explicit",
            "implicit",
	        "public",
	        "this",
	        "break",
	        "else",
	        "interface",
	        "return",
	        "true",
	        "class",
	        "enum",
	        "in",
	        "readonly",
	        "try",
	        "char",
	        "event",
	        "lock",
            "ref",
            "uint",
	        "continue",
	        "foreach",
	        "long",
	        "string",
	        "using",
	        "const",
	        "fixed",
	        "namespace",
	        "sealed",
	        "ushort",
            "case",
	        "false",
	        "null",
	        "struct",
	        "unchecked",
            "checked",
            "float",
            "new",
            "sbyte",
            "ulong",
	        "catch",
	        "for",
            "override",
            "stackalloc",
            "unsafe",
            "double",
            "finally",
            "object",
            "short",
            "volatile",
            "default",
            "goto",
            "out",
            "switch",
            "void"
        };


    /**
     * Maps each keyword to its upper-case form, for example "event" to "EVENT". C# names are
     * case-sensitive, so the upper-case form is a valid identifier. The table is filled by the
     * static block below, which runs after the keyword array because Java runs static initializers
     * in textual order.
     */
    private static Hashtable m_htCSharpKeyWords = new Hashtable();

    static
    {
        // Runs once, when the class is initialized. A keyword listed twice would only overwrite
        // itself with the same value.
        for ( int i = 0; i < m_strSharpKeyWords.length; i++ )
        {
            m_htCSharpKeyWords.put ( m_strSharpKeyWords[i], ( m_strSharpKeyWords[i] ).toUpperCase() );
        }
    }

    /**
     * This method verifies whether the given C# data type is primitive.
     * Array types are judged by their element type.
     *
     * @param p_strDataType    String containing C# Data Type
     *
     * @return booean	true if the data type is primitive else false
     */
    private boolean isPrimitive ( String p_strDataType )
    {
        // Lower-cases the name and, when a '[' appears after the first character, keeps only the
        // element type. "int[,]" becomes "int" and counts as primitive. "java.util.Date[]" becomes
        // "java.util.date" and does not. A name that starts with '[' is looked up whole and so is
        // not primitive.
        p_strDataType = p_strDataType.toLowerCase();
        int l_intDimension = p_strDataType.indexOf("[");

        if (l_intDimension > 0)
            p_strDataType = p_strDataType.substring(0,l_intDimension);

        return   ( m_hsPrimitive.contains ( p_strDataType ) ) ;
    }



    /**
     * method  converts JavaDataType that is specified as parameter
     * to equivalant CSharp data Type
     *
     * @param p_strJavaDataType     String name of the Java type
     *
     * @return String the converted DataType
     */

    public String convertJavaDataTypeToDotNetDataType ( String p_strJavaDataType )
    {

        // The names are checked one by one, and the first match wins. Wrapper classes such as
        // "java.lang.Integer" match none of these and go through the class-name path below.
        if (p_strJavaDataType.equals("void"))
            return "void";


      // for primitive datatypes
        if(p_strJavaDataType.equals("boolean"))
            return "bool";

        if(p_strJavaDataType.equals("char"))
          return "char";

        if(p_strJavaDataType.equals("java.lang.String"))
          return "string";

        if (p_strJavaDataType.equals("float"))
          return "float" ;

        if ( p_strJavaDataType.equals ( "double" ) )
          return "double" ;

        // Java byte is signed, which matches C# sbyte rather than the unsigned byte.
        if ( p_strJavaDataType.equals ( "byte" ) )
          return "sbyte" ;

        if ( p_strJavaDataType.equals ( "short" ) )
          return "short" ;

        if ( p_strJavaDataType.equals ( "int" ) )
          return  "int";

        if ( p_strJavaDataType.equals ( "long" )  )
          return "long";



      // classes without a package live in a namespace of their own
      if ( p_strJavaDataType.indexOf ( '.' ) == -1 )
    {
      // A name without a dot belongs to a class without a package, and generateCodeForJavaPackage
      // put its wrapper into a namespace of its own, so "Foo" becomes "Foo_Namespace.Foo".
      return p_strJavaDataType + "_Namespace." + p_strJavaDataType;

    }

       // Packaged names keep their dots, with keyword parts upper-cased and '$' turned into '_'.
       // "java.util.Map$Entry" gives "java.util.Map_Entry". "java.lang.Object" stays as it is,
       // because the keyword check is case-sensitive and "Object" is not "object".
       return replaceCSharpKeyWordsAndInnerClass(p_strJavaDataType);

    }


    /**
     *   Replaces every dot separated part of a Java class name that is a C#
     *   keyword by its upper case form, because C# does not allow keywords
     *   as part of class names (for instance java.lang.object becomes
     *   java.lang.OBJECT).
     *
     *   The '$' of inner classes is replaced by '_':
     *   Java representation is       = java.util.Map$Entry
     *   C# version will be 			= java.util.Map_Entry
     *
     * @param p_strKeyWord	String representing java class/datatype
     *
     * @return String	converted java class/datatype string.
     */
    private static String replaceCSharpKeyWordsAndInnerClass(String p_strKeyWord)
    {
        // StringTokenizer skips empty tokens, so repeated dots collapse and "a..b" gives "a.b".
        // Each part is appended with a trailing dot, which is cut off afterwards. An empty name,
        // or one made only of dots, yields no tokens, so cutting one character from the empty
        // result throws StringIndexOutOfBoundsException.
        StringTokenizer l_sTokCsharpKeyWord = new StringTokenizer ( p_strKeyWord, "." );

        String l_strReturnClassName = "";

        while ( l_sTokCsharpKeyWord.hasMoreTokens()  )
        {
            p_strKeyWord = l_sTokCsharpKeyWord.nextToken ();

            // The lookup is exact and case-sensitive, and it runs before '$' is replaced, so only
            // whole parts such as "in" or "event" are changed.
            if ( m_htCSharpKeyWords.containsKey ( p_strKeyWord ) )
            {
                l_strReturnClassName =  l_strReturnClassName +
                                       ( String ) m_htCSharpKeyWords.get ( p_strKeyWord ) + ".";

            }
            else
            {
                l_strReturnClassName = l_strReturnClassName + p_strKeyWord + ".";

            }
        }

        l_strReturnClassName =
                l_strReturnClassName.substring ( 0, l_strReturnClassName.length() -
                        1 );

        // replacing all the $ with _ for the inner classes
        if (l_strReturnClassName.indexOf('$') != -1)
          return l_strReturnClassName.replace('$','_');
        else
          return l_strReturnClassName;
    }
    
    /**
     * Use this method to convert Java types to CSharp types.
     * @param type The java type to convert.
     * @return Equivalent CSharp type.
     */
    private String ConvertDataType(Class type){
        // Arrays are recognised by Class.isArray and named from their JVM descriptor, as in "[I".
        // All other types, primitives included, go by getName, which gives names such as "int" or
        // "java.lang.String".
        String returnType;
        
        if (type.isArray())
        {      	 
            returnType = getValidNameForArrays(type.getName());	        
        }
        else
        {
            returnType = convertJavaDataTypeToDotNetDataType(type.getName());
        }
        return returnType;
    }
    
   /**
     * Appends C# code that copies the wrapped Java objects of an array
     * argument into an object array named l_arrObj followed by the argument
     * name.
     *
     * @param p_Buffer	buffer the code is appended to
     * @param p_Class	array type of the argument
     * @param p_strArgument	name of the argument
     *
     * @return	StringBuffer    the given buffer
     */
       private StringBuffer objectArrayGenerate(StringBuffer p_Buffer,Class p_Class,  String p_strArgument)
    {
        // Emits C# code that copies an array of wrapper objects into an object array of their
        // proxies. The dimension count is the number of leading '['. The copy is named l_arrObj
        // plus the argument name, for example l_arrObjp_arg2, which is the name the argument lists
        // refer to.
        String p_strArrDataType = p_Class.getName();
        int l_intDimension = p_strArrDataType.lastIndexOf("[") + 1;
        // Arrays of two or more dimensions take the nested-loop form; a single dimension takes the
        // Length form below.
        if(l_intDimension !=1)
        {
            String l_strDimension = "";
            // Declares a rectangular object array with dimension minus one commas, as "object[,]"
            // for two dimensions.
            p_Buffer.append("\t\t\t\tobject[");
            for (int i=0;i<l_intDimension;i++)
            {
                if (i>0)
                {
                    p_Buffer.append(",");
                }
            }
            p_Buffer.append("]\tl_arrObj"+p_strArgument+"=\tnew object[");

            for (int i=0;i<l_intDimension;i++)
            {
                if (i>0)
                {
                    p_Buffer.append(",");
                }
                // The new object array is sized from the argument's upper bounds plus one, the
                // length of each dimension, in dimension order.
                p_Buffer.append(p_strArgument+".GetUpperBound("+i+")+1");
            }
            p_Buffer.append("];"+ "\n");


            // One nested for loop is emitted per dimension, with loop variables named from 'i'
            // upward (i, j, k and so on). Each loop runs up to GetUpperBound of its dimension,
            // inclusive. l_strDimension collects the index list, such as "i ,j", used on both
            // sides of the assignment. For a Foo[][] value, the inner statement reads
            // l_arrObjvalue[i ,j]= value[i ,j].THIS;.
            char ch = 'i';
            for(int i=0;i<l_intDimension;i++)
            {
                p_Buffer.append("\t\t\t\tfor (int "+ch+"=0;"+ch+"<="+p_strArgument+".GetUpperBound("+i+");"+ch+"++)\t\n");
                p_Buffer.append("\t\t\t\t{"+ "\n");
                l_strDimension = l_strDimension + ch	;
                if (i<l_intDimension-1)
                {l_strDimension=l_strDimension+" ,";}
                ch++;
            }


            p_Buffer.append("\t\t\t\t\tl_arrObj"+p_strArgument);
            p_Buffer.append("["+ l_strDimension+  "]= "   +  p_strArgument+"[");
            p_Buffer.append(  l_strDimension            );
            p_Buffer.append("].THIS;"+"\n");

            // Closes the loops opened above, one brace per dimension.
            for(int i=0;i<l_intDimension;i++)
            {
                p_Buffer.append("\t\t\t\t}"+"\n");
            }
        }
        else
        {
            // For one dimension the copy is sized by Length, and every element's THIS proxy is
            // copied in order. The length is named after the argument as well, so that several
            // array arguments of one method each declare their own.
            p_Buffer.append("\t\t\t\tint l_arrDimension"+p_strArgument+"=\t"+ p_strArgument+".Length ;"+"\n");
            // For a parameter p_arg0, l_arrDimensionp_arg0 holds p_arg0.Length, and l_arrObjp_arg0
            // is an object array of that size. The loop fills it with each p_arg0[i].THIS.
            p_Buffer.append("\t\t\t\tobject[] l_arrObj"+p_strArgument+"=\tnew object[l_arrDimension"+p_strArgument+"]; "+"\n");
            p_Buffer.append("\t\t\t\tfor (int i=0;i <l_arrDimension"+p_strArgument+" ;i++)\t"+"\n");
            p_Buffer.append("\t\t\t\t{\t"+"\n");
            p_Buffer.append("\t\t\t\t\tl_arrObj"+p_strArgument+"[i]="+ p_strArgument+"[i].THIS;"+"\n");
            p_Buffer.append("\t\t\t\t}\t"+"\n\n");
        }
        return p_Buffer;


    }
    

    
    
    /**
     * Appends C# code that wraps the object array returned by the Java side
     * (l_objTemp) into an array of wrapper objects and returns it.
     *
     * @param p_Buffer	buffer the code is appended to
     * @param p_Class	array type that is returned
     *
     * @return	StringBuffer    the given buffer
     */
       private StringBuffer objectArrayReturnType(StringBuffer p_Buffer,Class p_Class)
    {
        // Emits C# that turns the object array held in l_objTemp into an array of wrappers and
        // returns it. Here l_intDimension is the number of '[' plus one, which is also where the
        // element class name starts after the 'L'. The trailing ';' is cut: "[La.Foo;" yields
        // substring(2, 7), "a.Foo", and "[[La.Foo;" also yields "a.Foo", with l_intDimension 3.
        String p_strArrDataType = p_Class.getName();
        int l_intDimension = p_strArrDataType.lastIndexOf("[") + 2;
        int length = p_strArrDataType.length ();
        length = length > 3? length -1 : length;
        // The element name takes its C# form, as field types do: "a.Outer$Inner" becomes
        // "a.Outer_Inner".
        p_strArrDataType = convertJavaDataTypeToDotNetDataType(p_strArrDataType.substring(l_intDimension,(length) ));
        // For a one-dimensional result l_intDimension is 2, so this branch runs with an empty
        // separator and a single loop. Two dimensions give "object[ ,]" for l_objResult and a
        // result array sized by GetUpperBound(0)+1 and GetUpperBound(1)+1.
        if(l_intDimension !=1)
        {
            String l_strSeperator = "";
            String l_strDimension = "";
            for (int i=1;i<l_intDimension -1;i++)
                l_strSeperator += " ,";
            // This brace opens the block that follows the else the caller has just emitted after
            // its null check. The brace appended after the return closes it.
            p_Buffer.append("\t\t\t\t{\t"+"\n");
            p_Buffer.append("\t\t\t\t\tobject[" + l_strSeperator + "]  l_objResult" );
            p_Buffer.append("\t= (object["+l_strSeperator+"])l_objTemp ;\t\t \n");
            p_Buffer.append("\t\t\t\t\t" + ConvertDataType(p_Class) + "\tobjArrReturn=" );

            p_Buffer.append("new\t"+ p_strArrDataType + "[");

            for (int i=1;i<l_intDimension;i++)
            {
                if(i>1)
                    p_Buffer.append(",");
                p_Buffer.append("l_objResult.GetUpperBound("+(i-1) +") +1");

            }
            p_Buffer.append("];"+"\n");
            char ch = 'i';


            // These loops mirror the ones objectArrayGenerate emits, again starting at 'i'. The
            // dimension passed to GetUpperBound is i-1, because i counts from 1 here.
            for(int i=1;i<l_intDimension;i++)
            {
                p_Buffer.append("\t\t\t\t\tfor (int " + ch + "=0;" + ch + "<= l_objResult");
                p_Buffer.append(".GetUpperBound(" + (i-1) + ");" + ch + "++)\n");
                p_Buffer.append("\t\t\t\t\t{"+"\n");
                l_strDimension = l_strDimension + ch	;
                if (i<l_intDimension-1)
                {l_strDimension=l_strDimension+" ,";}
                ch++;
            }



            // Each element proxy is wrapped with the wrapper constructor that takes the JVM and a
            // proxy, and the whole array is returned after the loops close.
            p_Buffer.append("\t\t\t\t\t\t\tobjArrReturn[" + l_strDimension);
            p_Buffer.append("]= new " + p_strArrDataType + "(m_JVM,(IJavaObjectProxy)l_objResult[");
            p_Buffer.append(l_strDimension + "]); "+"\n");

            for(int i=1;i<l_intDimension;i++)
            {
                p_Buffer.append("\t\t\t\t\t}"+"\n");
            }




        }
        else
        {
            p_Buffer.append("\t\t\t\tint arrLength=l_objResult.Length\t\t "+"\n");
            p_Buffer.append("\t\t\t\t" + ConvertDataType(p_Class) + "  objArrReturn =  new"   );
            p_Buffer.append("\t\t"   +  p_strArrDataType +  "[ arrLength ] ;\t\t "+"\n");
            p_Buffer.append("\t\t\t\tobject[] l_objResult=(object[])l_objTemp;"+"\n");
            p_Buffer.append("\t\t\t\tfor (int i=0;i < arrLength ;i++)\t\t "+"\n");
            p_Buffer.append("\t\t\t\t{\t"+"\n");
            p_Buffer.append("\t\t\t\t\tobjArrReturn[i]=new " + p_strArrDataType );
            p_Buffer.append("(m_JVM,(IJavaObjectProxy)l_objTemp[i])\t\t\t     "+"\n");
            p_Buffer.append("\t\t\t\t}\t"+"\n\n");
        }
        p_Buffer.append("\t\t\t\t\treturn\tobjArrReturn; "+"\n\n");
        p_Buffer.append ("\t\t \t\t} "+ "\n\n");
        return p_Buffer;
    }
    



}
