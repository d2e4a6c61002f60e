package com.valmeren.tools.wrapjava;

import java.util.StringTokenizer;

/**
 * This class contains methods for translating Java types into C++ java wrapper
 * types.
 */
public class JavaType {
	private static final String EIBSTRING = "EIBString";

	private static final String JSTRING = "J_java_lang_String";

	/**
	 * Type codes are bit sets: the low nibble picks the component type, 0x10 marks a primitive and
	 * 0x20 marks an array, so e.g. JT_INT is 0x16 and an int[] is 0x36.
	 */
	private static final int JT_PRIMITIVE_TYPE = 0x10;

	private static final int JT_ARRAY_TYPE = 0x20;

	public static final int JT_CLASS = 0x1;

	public static final int JT_BOOLEAN = JT_PRIMITIVE_TYPE + 0x2;

	public static final int JT_CHAR = JT_PRIMITIVE_TYPE + 0x3;

	public static final int JT_BYTE = JT_PRIMITIVE_TYPE + 0x4;

	public static final int JT_SHORT = JT_PRIMITIVE_TYPE + 0x5;

	public static final int JT_INT = JT_PRIMITIVE_TYPE + 0x6;

	public static final int JT_FLOAT = JT_PRIMITIVE_TYPE + 0x7;

	public static final int JT_LONG = JT_PRIMITIVE_TYPE + 0x8;

	public static final int JT_DOUBLE = JT_PRIMITIVE_TYPE + 0x9;

	public static final int JT_VOID = JT_PRIMITIVE_TYPE + 0xA;

	private static final int JT_ARRAY_OF_CLASS = JT_ARRAY_TYPE + JT_CLASS;

	private static final int JT_ARRAY_OF_BOOLEAN = JT_ARRAY_TYPE + JT_BOOLEAN;

	private static final int JT_ARRAY_OF_CHAR = JT_ARRAY_TYPE + JT_CHAR;

	private static final int JT_ARRAY_OF_BYTE = JT_ARRAY_TYPE + JT_BYTE;

	private static final int JT_ARRAY_OF_SHORT = JT_ARRAY_TYPE + JT_SHORT;

	private static final int JT_ARRAY_OF_INT = JT_ARRAY_TYPE + JT_INT;

	private static final int JT_ARRAY_OF_FLOAT = JT_ARRAY_TYPE + JT_FLOAT;

	private static final int JT_ARRAY_OF_LONG = JT_ARRAY_TYPE + JT_LONG;

	private static final int JT_ARRAY_OF_DOUBLE = JT_ARRAY_TYPE + JT_DOUBLE;

	static final char SIGNATURE_ANY_CHAR = 'A';

	static final char SIGNATURE_ARRAY_CHAR = '[';

	static final char SIGNATURE_BYTE_CHAR = 'B';

	static final char SIGNATURE_CHAR_CHAR = 'C';

	static final char SIGNATURE_CLASS_CHAR = 'L';

	static final char SIGNATURE_ENDCLASS_CHAR = ';';

	static final char SIGNATURE_ENUM_CHAR = 'E';

	static final char SIGNATURE_FLOAT_CHAR = 'F';

	static final char SIGNATURE_DOUBLE_CHAR = 'D';

	static final char SIGNATURE_FUNC_CHAR = '(';

	static final char SIGNATURE_ENDFUNC_CHAR = ')';

	static final char SIGNATURE_INT_CHAR = 'I';

	static final char SIGNATURE_LONG_CHAR = 'J';

	static final char SIGNATURE_SHORT_CHAR = 'S';

	static final char SIGNATURE_VOID_CHAR = 'V';

	static final char SIGNATURE_BOOLEAN_CHAR = 'Z';

	private String javaName;

	private String cppName;

	private String structField;

	private String signatureString;

	private String JNIMethodName;

	private String JNIStaticMethodName;

	private int numOfStackItems;

	private int numOfIndexes = 0;

	private int javaType;

	/**
	 * Create a JavaType.
	 * 
	 * @param javaComponentType
	 *            the type constant
	 * @param javaName
	 *            the name of the type
	 * @param numOfIndexes
	 *            the number of indices, 0 for normal types
	 */
	public JavaType(int javaComponentType, String javaName, int numOfIndexes) {
		this.javaType = javaComponentType;
		this.javaName = javaName;
		this.numOfIndexes = numOfIndexes;

		if (numOfIndexes > 0) {
			// The array bit is ORed onto the given component code, so passing JT_INT with two
			// indexes yields 0x36 and numOfIndexes records the depth.
			this.javaType |= JT_ARRAY_TYPE;
		}

		determineDerivedValues();
	}

	/**
	 * Create a JavaType.
	 * 
	 * @param type
	 *            the java type
	 */
	public JavaType(Class type) {
		numOfIndexes = 0;

		// Peels off every array level, so int[][] ends with numOfIndexes 2 and type int.
		while (type.isArray()) {
			numOfIndexes += 1;
			type = type.getComponentType();
		}

		// Starts from the array bit alone so that the component bits can be ORed in below.
		javaType = (numOfIndexes > 0) ? JT_ARRAY_TYPE : 0;

		if (type.isPrimitive()) {
			if (type.equals(boolean.class)) {
				javaType |= JT_BOOLEAN;
			} else if (type.equals(char.class)) {
				javaType |= JT_CHAR;
			} else if (type.equals(byte.class)) {
				javaType |= JT_BYTE;
			} else if (type.equals(short.class)) {
				javaType |= JT_SHORT;
			} else if (type.equals(int.class)) {
				javaType |= JT_INT;
			} else if (type.equals(float.class)) {
				javaType |= JT_FLOAT;
			} else if (type.equals(long.class)) {
				javaType |= JT_LONG;
			} else if (type.equals(double.class)) {
				javaType |= JT_DOUBLE;
			} else if (type.equals(void.class)) {
				javaType |= JT_VOID;
			} else {
				throw new InternalError("Unknown Java type: " + type);
			}
		} else {
			javaType |= JT_CLASS;
			// javaName is only set here for classes; for primitives determineDerivedValues fills
			// it in from the type code.
			javaName = type.getName();
		}
		determineDerivedValues();

	}

	/**
	 * Returns the CPP name for the Java name.
	 * 
	 * @param EIBString
	 *            If true, uses EIBString instead of J_java_lang_String.
	 * @return the CPP name for Java name.
	 */
	public String getCPPName(boolean EIBString) {
		// Only an exact J_java_lang_String is swapped; arrays of String keep their JNI array name.
		if (EIBString && cppName.equals(JSTRING))
			return EIBSTRING;
		else
			return cppName;
	}

	/**
	 * Returns the CPP name for the Java name, Decorated with '&' and 'const'
	 * keywords.
	 * 
	 * @param EIBString
	 *            If true, uses EIBString instead of J_java_lang_String.
	 * @return the CPP name for Java name.
	 */
	public String getCPPDecl(boolean EIBString) {
		String typeName;
		if (EIBString && cppName.equals(JSTRING))
			typeName = EIBSTRING;
		else
			typeName = cppName;

		// Only a plain class is passed by reference; primitives and all arrays are passed by const
		// value, since any array bit makes javaType differ from JT_CLASS.
		if (javaType == JT_CLASS)
			return "const " + typeName + "&";
		else
			return "const " + typeName;
	}

	/**
	 * @return Returns the structField.
	 */
	public String getStructField() {
		return structField;
	}

	/**
	 * @return Returns the javaName.
	 */
	public String getJavaName() {
		return javaName;
	}

	/**
	 * @return Returns the numOfStackItems.
	 */
	public int getNumOfStackItems() {
		return numOfStackItems;
	}

	/**
	 * @return Returns the javaType.
	 */
	public int getJavaType() {
		return javaType;
	}

	/**
	 * Returns the type without the array component
	 * 
	 * @return the component type
	 */
	public int getJavaComponentType() {
		// Clears only the array bit, so int[][] (0x36) gives JT_INT (0x16).
		return javaType & (~JT_ARRAY_TYPE);
	}

	/**
	 * @return Returns the signatureString.
	 */
	public String getSignatureString() {
		return signatureString;
	}

	/**
	 * Returns true if this type is a primitive type.
	 * 
	 * @return true if this type is a primitive type.
	 */
	public boolean isPrimitive() {
		// Arrays of primitives also answer true here, because the primitive bit survives the array
		// bit.
		return (javaType & JT_PRIMITIVE_TYPE) != 0;
	}

	/**
	 * Returns true if this type is an array.
	 * 
	 * @return true if this type is an array.
	 */
	public boolean isArray() {
		return (javaType & JT_ARRAY_TYPE) != 0;
	}

	/**
	 * Returns a cpp expression for creating a java object. If this type is not
	 * a java object, it simply returns the expression as is.
	 * 
	 * @param variableName
	 *            the expression to create a Java object
	 * @return the expression as described.
	 */
	public String getToObjectExpression(String variableName) {
		// Arrays are already objects, so they are returned unwrapped before the boxing switch.
		if ((javaType & JT_ARRAY_TYPE) != 0)
			return variableName;
		switch (javaType) {
		case JT_CLASS:
			return variableName;
		case JT_BOOLEAN:
			return "new java.lang.Boolean (" + variableName + ")";
		case JT_CHAR:
			return "new java.lang.Character (" + variableName + ")";
		case JT_BYTE:
			return "new java.lang.Byte (" + variableName + ")";
		case JT_SHORT:
			return "new java.lang.Short (" + variableName + ")";
		case JT_INT:
			return "new java.lang.Integer (" + variableName + ")";
		case JT_FLOAT:
			return "new java.lang.Float (" + variableName + ")";
		case JT_LONG:
			return "new java.lang.Long (" + variableName + ")";
		case JT_DOUBLE:
			return "new java.lang.Double (" + variableName + ")";
		// JT_VOID falls here, so asking to box a void type throws.
		default:
			throw new InternalError("Unknown Java type: " + javaType
					+ " with name: " + variableName);
		}
	}

	/**
	 * @return JNIMethodName
	 */
	public String getJNIMethodName() {
		return JNIMethodName;
	}

	/**
	 * @return JNIStaticMethodName
	 */
	public String getJNIStaticMethodName() {
		return JNIStaticMethodName;
	}

	/**
	 * Must run after javaType, javaName and numOfIndexes are set; it switches on the component
	 * code first, then overrides the fields that differ for arrays.
	 */
	private void determineDerivedValues() {
		// The component switch throws for any code without a case, including a code of 0 that has
		// no component bits.
		switch (javaType & (~JT_ARRAY_TYPE)) {
		case JT_CLASS:
			cppName = convertToCppClassName(javaName);
			numOfStackItems = 1;
			// h is the handle field for object references; primitives below use i or f.
			structField = "h";
			// Class names use slash form in signatures, e.g. java.lang.String becomes
			// Ljava/lang/String;.
			signatureString = String.valueOf(SIGNATURE_CLASS_CHAR)
					+ javaName.replace('.', '/')
					+ String.valueOf(SIGNATURE_ENDCLASS_CHAR);
			JNIMethodName = "CallObjectMethod";
			JNIStaticMethodName = "CallStaticObjectMethod";
			break;
		case JT_BOOLEAN:
			javaName = "boolean";
			cppName = "jboolean";
			numOfStackItems = 1;
			structField = "i";
			signatureString = String.valueOf(SIGNATURE_BOOLEAN_CHAR);
			JNIMethodName = "CallBooleanMethod";
			JNIStaticMethodName = "CallStaticBooleanMethod";
			break;
		case JT_CHAR:
			javaName = "char";
			cppName = "jchar";
			numOfStackItems = 1;
			structField = "i";
			signatureString = String.valueOf(SIGNATURE_CHAR_CHAR);
			JNIMethodName = "CallCharMethod";
			JNIStaticMethodName = "CallStaticCharMethod";
			break;
		case JT_BYTE:
			javaName = "byte";
			cppName = "jbyte";
			numOfStackItems = 1;
			structField = "i";
			signatureString = String.valueOf(SIGNATURE_BYTE_CHAR);
			JNIMethodName = "CallByteMethod";
			JNIStaticMethodName = "CallStaticByteMethod";
			break;
		case JT_SHORT:
			javaName = "short";
			cppName = "jshort";
			numOfStackItems = 1;
			structField = "i";
			signatureString = String.valueOf(SIGNATURE_SHORT_CHAR);
			JNIMethodName = "CallShortMethod";
			JNIStaticMethodName = "CallStaticShortMethod";
			break;
		case JT_INT:
			javaName = "int";
			cppName = "jint";
			structField = "i";
			numOfStackItems = 1;
			signatureString = String.valueOf(SIGNATURE_INT_CHAR);
			JNIMethodName = "CallIntMethod";
			JNIStaticMethodName = "CallStaticIntMethod";
			break;
		case JT_FLOAT:
			javaName = "float";
			cppName = "jfloat";
			structField = "f";
			numOfStackItems = 1;
			signatureString = String.valueOf(SIGNATURE_FLOAT_CHAR);
			JNIMethodName = "CallFloatMethod";
			JNIStaticMethodName = "CallStaticFloatMethod";
			break;
		case JT_LONG:
			javaName = "long";
			cppName = "jlong";
			// long and double take two stack items and have no struct field, so this marker text
			// should never reach output.
			structField = "<should not be generated> Java Long";
			numOfStackItems = 2;
			signatureString = String.valueOf(SIGNATURE_LONG_CHAR);
			JNIMethodName = "CallLongMethod";
			JNIStaticMethodName = "CallStaticLongMethod";
			break;
		case JT_DOUBLE:
			javaName = "double";
			cppName = "jdouble";
			structField = "<should not be generated> Java Double";
			numOfStackItems = 2;
			signatureString = String.valueOf(SIGNATURE_DOUBLE_CHAR);
			JNIMethodName = "CallDoubleMethod";
			JNIStaticMethodName = "CallStaticDoubleMethod";
			break;
		case JT_VOID:
			javaName = "void";
			cppName = "void";
			structField = "<should not be generated> Java void";
			// void pushes nothing on the stack.
			numOfStackItems = 0;
			signatureString = String.valueOf(SIGNATURE_VOID_CHAR);
			JNIMethodName = "CallVoidMethod";
			JNIStaticMethodName = "CallStaticVoidMethod";
			break;
		default:
			throw new InternalError("Unknown Java type: " + javaType
					+ " javaName= " + javaName);
		}

		// Any array is an object reference: one stack item, the h field and the Object call
		// methods, whatever its component type.
		if ((javaType & JT_ARRAY_TYPE) != 0) {
			structField = "h";
			numOfStackItems = 1;

			StringBuffer signatureAddOn = new StringBuffer();
			for (int i = 0; i < numOfIndexes; i++)
				signatureAddOn.append(SIGNATURE_ARRAY_CHAR);
			// One '[' per dimension goes before the component signature, e.g. int[][] becomes [[I.
			signatureString = signatureAddOn + signatureString;

			JNIMethodName = "CallObjectMethod";
			JNIStaticMethodName = "CallStaticObjectMethod";

			// javaName is appended to here, so it gains "[]" per dimension, e.g. int[] for one
			// level.
			for (int i = 0; i < numOfIndexes; i++)
				javaName += "[]";

			// JNI has typed array handles only for one dimension; deeper arrays fall back to
			// jarray.
			if (numOfIndexes > 1) {
				cppName = "jarray";
			} else {
				switch (javaType) {
				case JT_ARRAY_OF_CLASS:
					cppName = "jobjectArray";
					break;
				case JT_ARRAY_OF_BOOLEAN:
					cppName = "jbooleanArray";
					break;
				case JT_ARRAY_OF_CHAR:
					cppName = "jcharArray";
					break;
				case JT_ARRAY_OF_BYTE:
					cppName = "jbyteArray";
					break;
				case JT_ARRAY_OF_SHORT:
					cppName = "jshortArray";
					break;
				case JT_ARRAY_OF_INT:
					cppName = "jintArray";
					break;
				case JT_ARRAY_OF_FLOAT:
					cppName = "jfloatArray";
					break;
				case JT_ARRAY_OF_LONG:
					cppName = "jlongArray";
					break;
				case JT_ARRAY_OF_DOUBLE:
					cppName = "jdoubleArray";
					break;
				// One-dimensional arrays of void or of an unknown code are rejected here.
				default:
					throw new InternalError("Unknown Java type: " + javaType
							+ " javaName= " + javaName);
				}
			}
		}
	}

	/**
	 * Converts the java name into a c++ class name in the format that the
	 * jwrapper middleware uses.
	 * 
	 * @param javaName
	 *            the java name, i.e. the return value from Class.getName()
	 * @return the c++ name of the class
	 */
	private String convertToCppClassName(String javaName) {
		// Dots become underscores, e.g. a.b.C becomes J_a_b_C.
		String cppName = "J_" + javaName.replace('.', '_');

		if (cppName.indexOf("$") == -1)
			return cppName;

		// Inner classes like Outer$Inner become J_..._Outer_inner_class_Inner
		StringBuffer result = new StringBuffer();
		// Splitting on '$' skips empty tokens, so repeated or trailing '$' add no extra
		// _inner_class_ parts.
		StringTokenizer st = new StringTokenizer(cppName, "$");
		if (st.hasMoreTokens())
			result.append(st.nextToken());
		while (st.hasMoreTokens()) {
			result.append("_inner_class_");
			result.append(st.nextToken());
		}

		return result.toString();
	}
}
