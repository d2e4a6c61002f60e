package com.valmeren.xml.xpath;

import com.valmeren.xml.xpath.exception.IllegalOperationException;
import com.valmeren.xml.xpath.exception.InvalidFormatException;

/**
 * This class encapsulates the XSLT capabilities.
 */
public final class XSLT {

    private long iNativeXSLT = 0;

    //-----------------------------------------------------------------------------------------
    // Constructor
    //-----------------------------------------------------------------------------------------
    private XSLT(long iNativeHandle) {
        // Takes ownership of the native stylesheet handle; finalize frees it when it is positive.
        iNativeXSLT = iNativeHandle;
    }

    /**
     * Parses a file containing XSL and creates an instance.
     * @param stFileName the file name
     * @return an instance of XSLT.
     */
    public static XSLT parseFromFile(String stFileName) {
        // The native parse may throw InvalidFormatException; the returned handle is wrapped
        // without any check.
        return new XSLT(parseFromFileNative(stFileName));
    }

    //-----------------------------------------------------------------------------------------
    // Native Methods
    //-----------------------------------------------------------------------------------------
    private static long parseFromFileNative(String fileName) throws InvalidFormatException {
    if (fileName == null) {
      throw new InvalidFormatException("Invalid stylesheet file: null");
    }
    return XPathSupport.stylesheet(new javax.xml.transform.stream.StreamSource(new java.io.File(fileName)));
  }
    private static long parseFromStringNative(String xsl) throws InvalidFormatException {
    return XPathSupport.stylesheetFromString(xsl);
  }
    private static void deleteXSLTInstanceNative(long xslt) {
    XPathSupport.remove(xslt);
  }
    private static int xslTransformNative(long iNativeXSLT, int iNomNode, XPathMetaInfo oMetaInfo) {
    return XPathSupport.transformToNode(iNativeXSLT, iNomNode, oMetaInfo);
  }
    private static String xslStrTransformNative(long iNativeXSLT, int iNomNode, XPathMetaInfo oMetaInfo)
            throws IllegalOperationException {
    return XPathSupport.transform(iNativeXSLT, iNomNode, oMetaInfo);
  }


    //-----------------------------------------------------------------------------------------
    // protected Methods
    //-----------------------------------------------------------------------------------------
    protected void finalize() {
        // Only a positive handle is released; an instance holding 0 owns no native stylesheet.
        if (iNativeXSLT > 0) {
          // The handle is not reset after deletion, so a second finalize call would release it
          // again.
          deleteXSLTInstanceNative(iNativeXSLT);
        }
    }

    /**
     * Parses a String containing XSL and creates an instance.
     * @param stXSL the xsl as expressed in a string
     * @return an instance of XSLT.
     */
    public static XSLT parseFromString(String stXSL) {
        return new XSLT(parseFromStringNative(stXSL));
    }

    /**
     * Transforms the node according to the stylesheet in iNativeXSLT.
     * @param iNomNode the node to transform
     * @param oMetaInfo XPathMetaInfo meta input parameters
     * @return nom element of the transformed node
     */
    public int xslTransform(int iNomNode, XPathMetaInfo oMetaInfo) {
        // Returns the NOM element produced by the native transform; this wrapper adds no check of
        // its own.
        return xslTransformNative(iNativeXSLT, iNomNode, oMetaInfo);
    }

    /**
     * Applies this XSL stylesheet to the given node.
     * @param iNomNode the node to transform
     * @param oMetaInfo XPathMetaInfo meta input parameters
     * @return the string result of the transformation
     */
    public String xslStrTransform(int iNomNode, XPathMetaInfo oMetaInfo) {
        // The native call may throw IllegalOperationException, which reaches the caller unchecked.
        return xslStrTransformNative(iNativeXSLT, iNomNode, oMetaInfo);
    }

  
}
