/*
 * Locates the parts of a SOAP request directly in its raw bytes, without building a tree, and then
 * rebuilds the request with a generated header. The constructor runs four scans in a fixed order:
 * envelope, body, the first element inside the body, and that element's namespace declaration.
 * Each scan resumes from the shared offset that the previous one left. The chain stops at the
 * first failure, with isValid false and errorMessage set. The getters cut strings out of the byte
 * array at the recorded positions, createHeader writes the rewritten request, and getMessage wraps
 * it; static helpers strip sender and receiver elements and drive the analyzer from the command
 * line.
 */
package com.valmeren.web.gateway;

import com.valmeren.transport.Message;
import com.valmeren.transport.Middleware;
import com.valmeren.util.system.Native;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class EnvelopeAnalyzer
{
    /**
     * The request bytes as given; every position field below indexes into this array, and
     * createHeader copies slices of it.
     */
    private byte[] xml;
    private ByteArrayOutputStream message;
    private String messageId;

    private boolean isValid  = true; /* Set to false if the document does not make sense.     */
    private String  errorMessage;    /* If NOT isValid, then this tells you what the problem. */

    private int length;
    /**
     * Shared scan cursor: each match step starts where the previous one stopped, so the steps only
     * work in the constructor's order.
     */
    private int offset = 0;

    /**
     * Starts at -1 so matchEnvelope can tell that no '<' was seen; the other position fields start
     * at 0, which the later checks read as not found.
     */
    private int envelopeTagOpener = -1;
    private int envelopeTagCloser;
    /**
     * Prefix positions include the colon: for <soap:Envelope the length is 5, and it is 0 when the
     * envelope has no prefix.
     */
    private int envelopePrefixStart;
    private int envelopePrefixLength;
    private int envelopeTagNameStart;
    private int envelopeTagNameEnd;

    private int headerTagOpener;
    private int headerTagCloser;
    private int headerStart;

    private int bodyTagOpener;
    private int bodyTagCloser;
    private int bodyTagNameStart;
    private int bodyTagNameEnd;

    /**
     * Positions within the first element inside the body. Its local name is the method, and its
     * prefix selects which xmlns declaration is looked for.
     */
    private int bodyBlockTagOpener;
    private int bodyBlockTagCloser;
    private int bodyBlockTagNameStart;
    private int bodyBlockTagNameEnd;
    private int bodyBlockPrefixStart;
    private int bodyBlockPrefixEnd;
    private int bodyBlockPrefixLength;
    private int bodyBlockNamespaceStart;
    private int bodyBlockNamespaceEnd;

    public EnvelopeAnalyzer(byte[] xml)
    {
        this.xml = xml;
        this.length = xml.length;
        this.offset = 0;

        // Each step needs the positions and offset left by the one before, so a failure ends the
        // chain and leaves the later fields at their defaults.
        matchEnvelope(); if (!isValid) return;
        matchBody();     if (!isValid) return;
        matchBodyBlock();if (!isValid) return;
        findNamespaceOfBodyBlock(); if (!isValid) return;
    }

    protected boolean isValidEnvelope()
    {
        return isValid;
    }

    protected String getErrorMessage()
    {
        return errorMessage;
    }

    protected String getSOAPNamespace()
    {
        return "http://schemas.xmlsoap.org/soap/envelope/";
    }

    protected String getSOAPPrefix()
    {
        try
        {
            // Returns the envelope prefix with its trailing colon, e.g. "soap:", or an empty
            // string when unprefixed; the fallback decodes with the platform default charset.
            return new String(xml, envelopePrefixStart, envelopePrefixLength, "UTF8");
        }
        catch (UnsupportedEncodingException ex)
        {
            return new String(xml, envelopePrefixStart, envelopePrefixLength);
        }
    }

    protected String getNamespace()
    {
        try
        {
            // Text between the quotes of the declaration matched by findNamespaceDeclaration.
            return new String(xml, bodyBlockNamespaceStart, bodyBlockNamespaceEnd - bodyBlockNamespaceStart, "UTF8");
        }
        catch (UnsupportedEncodingException ex)
        {
            return new String(xml, bodyBlockNamespaceStart, bodyBlockNamespaceEnd - bodyBlockNamespaceStart);
        }
    }

    protected String getMethod()
    {
        try
        {
            // The body block's local name, from just after its colon (or its '<' when unprefixed)
            // up to the first whitespace or '>'.
            return new String(xml, bodyBlockTagNameStart, bodyBlockTagNameEnd - bodyBlockTagNameStart, "UTF8");
        }
        catch (UnsupportedEncodingException ex)
        {
            return new String(xml, bodyBlockTagNameStart, bodyBlockTagNameEnd - bodyBlockTagNameStart);
        }
    }

    protected String getBodyBlockPrefix()
    {
        try
        {
            // Includes the trailing colon, like the envelope prefix.
            return new String(xml, bodyBlockPrefixStart, bodyBlockPrefixLength, "UTF8");
        }
        catch (UnsupportedEncodingException ex)
        {
            return new String(xml, bodyBlockPrefixStart, bodyBlockPrefixLength);
        }
    }

    protected String getMessageId()
    {
        return messageId;
    }

    protected Message getMessage(String[] targets)
    {
        // message is assigned only in createHeader, so that must have run first.
        return new Message(message.toByteArray(), targets);
    }

    private void closeComment()
    {
        // Entered with offset on the second '-' of "<!--"; leaves offset on the '>' of "-->", so
        // the caller's ++offset resumes just past it. For "<!--x-->" at 0, offset stops at 5,
        // becomes 7, and the caller moves to 8. Without a terminator, offset ends at length - 2.
        while (offset < length - 2)
        {
            if (xml[offset] == '-' && xml[offset + 1] == '-' && xml[offset + 2] == '>')
            {
                offset += 2;
                break;
            }

            ++offset;
        }

        return;
    }

    private void matchEnvelope()
    {
        /* Find the envelope opening tag.
         */
       loop:
        while (offset < length)
        {
            // Skips comments and stops at the first other '<', which may be an XML declaration
            // rather than the envelope; the next loop corrects that.
            switch(xml[offset])
            {
                case '<':
                    if (offset < length - 3 && xml[offset + 1] == '!' && xml[offset + 2] == '-' && xml[offset + 3] == '-')
                    {
                        offset += 3;
                        closeComment();
                        break;
                    }

                    envelopeTagOpener = offset;
                    break loop;

                default:
                    break;
            }

            ++offset;
        }

        /* Find the envelope tag name.
         */
        while (offset < length - 8)
        {
            // Matches the eight bytes of "Envelope" anywhere and leaves offset on its 'E' for the
            // prefix check below.
            if (xml[offset] == 'E' && xml[offset + 1] == 'n' && xml[offset + 2] == 'v' && xml[offset + 3] == 'e'
             && xml[offset + 4] == 'l' && xml[offset + 5] == 'o' && xml[offset + 6] == 'p' && xml[offset + 7] == 'e')
            {
                envelopeTagNameStart = offset;
                envelopeTagNameEnd   = envelopeTagNameStart+8;
                break;
            }

            switch(xml[offset])
            {
                case '<':
                    if (offset < length - 3 && xml[offset + 1] == '!' && xml[offset + 2] == '-' && xml[offset + 3] == '-')
                    {
                        offset += 3;
                        closeComment();
                        break;
                    }

                    // Unlike the first loop, this break only leaves the switch. Each later
                    // non-comment '<' therefore replaces the opener until "Envelope" is reached,
                    // e.g. "<?xml" gives way to "<soap:Envelope".
                    envelopeTagOpener = offset;
                    break;

                default:
                    break;
            }

            ++offset;
        }

        if (envelopeTagOpener < 0)
        {
            isValid = false;
            errorMessage = "The envelope tag cannot be found. Please check whether the tag is correct.";
            return;
        }

        // Name start 0 means "Envelope" never matched, since the field defaults to 0.
        if (envelopeTagNameStart == 0)
        {
            isValid = false;
            errorMessage = "The envelope tag cannot be found. Please check whether the tag is correct.";
            return;
        }

        // Without a colon before the name, prefix start and length stay 0, and later steps treat
        // the document as unprefixed.
        if (xml[offset-1] == ':' && envelopeTagOpener >= 0)
        {
            /* E.g. for <soap:Envelope the prefix is "soap:";
             * the colon is included in the length.
             */
            envelopePrefixStart  = envelopeTagOpener + 1;
            envelopePrefixLength = offset - envelopePrefixStart;
        }

        while (offset < length)
        {
            // This '>' marks where createHeader inserts the new header.
            if (xml[offset] == '>')
            {
                envelopeTagCloser = offset;
                break;
            }
	    
            ++offset;
        }

        return;
    }

    private void matchBody()
    {
        // Width of "<", the envelope prefix and "Body"; with "soap:" it is 10.
        final int bodyLength = 1 + envelopePrefixLength + 4; /* <soap:Body> */

        while (offset < length - bodyLength)
        {
            if (xml[offset] == '<')
            {
                // Records each '<' seen, so after a match it holds the Body tag's '<', from which
                // createHeader copies the rest of the request.
                bodyTagOpener = offset;

                // Skips the prefix width and compares only "Body", so <soap:Header> is passed
                // over. For "<soap:Body>" at p, the name spans p+6 to p+10, and offset moves
                // there.
                if (xml[offset + 1 + envelopePrefixLength] == 'B'
                 && xml[offset + 1 + envelopePrefixLength + 1] == 'o'
                 && xml[offset + 1 + envelopePrefixLength + 2] == 'd'
                 && xml[offset + 1 + envelopePrefixLength + 3] == 'y')
                {
                    bodyTagNameStart = offset + 1 + envelopePrefixLength;
                    bodyTagNameEnd   = bodyTagNameStart + 4;
                    offset = bodyTagNameEnd;
                    break;
                }
            }

            ++offset;
        }

        // The not-found test relies on the zero default.
        if (bodyTagNameStart == 0)
        {
            isValid = false;
            errorMessage = "The body tag was not found. Please check whether it has been specified.";
            return;
        }

        while (offset < length)
        {
            if (xml[offset] == '>')
            {
                bodyTagCloser = offset;
                return;
            }
	    
            ++offset;
        }
    }

    private void matchBodyBlock()
    {
        // Starts at the Body tag's '>' and takes the next '<' as the body block, reading its whole
        // tag in one inner pass.
        for (; offset < length; ++offset)
        {
            if (xml[offset] == '<')
            {
                bodyBlockTagOpener = offset;
                bodyBlockPrefixStart = offset + 1;

                bodyBlockTagNameStart = offset + 1;

               colon:
                for (int i = offset + 1; i < length; ++i)
                {
                    // The colon is counted in the prefix: for <m:GetPrice the prefix is "m:" with
                    // length 2, and the name starts at 'G'. With no colon the prefix length stays
                    // 0.
                    if (xml[i] == ':')
                    {
                        bodyBlockPrefixEnd    = i;
                        bodyBlockPrefixLength = bodyBlockPrefixEnd - bodyBlockPrefixStart + 1;
                        bodyBlockTagNameStart = i + 1;
                    }

                    // Whitespace ends the name; the closer is the next '>' after it.
                    if (xml[i] == ' ' || xml[i] == '\t' || xml[i] == '\n' || xml[i] == '\r')
                    {
                        bodyBlockTagNameEnd   = i;

                        for (int j = i; j < length; ++j)
                        {
                          if (xml[j] == '>')
                          {
                              bodyBlockTagCloser = j;
                              break;
                          }
                        }

                        break colon;
                    }

                    if (xml[i] == '>')
                    {
                        bodyBlockTagNameEnd   = i;
                        bodyBlockTagCloser = i;
                        break colon;
                    }
                }

                // Only the first '<' after the body tag is examined, whatever the inner loop
                // found.
                break;
            }
        }

        // The zero default again stands for not found.
        if (bodyBlockTagOpener == 0)
        {
            isValid = false;
            errorMessage = "The body block was not found. Please check whether the body block in the request is correct and "
                         + " whether the method name has been specified in it.";
            return;
        }

        return;
    }

    private void findNamespaceOfBodyBlock()
    {
       /* First look in the body block tag itself.
        */
       findNamespaceDeclaration(bodyBlockTagNameEnd, bodyBlockTagCloser);
       // The nearest scope is searched first, so a declaration on the body block wins over one on
       // the body or envelope.
       if (bodyBlockNamespaceStart > 0) return;

       /* Next look in the body tag.
        */
       findNamespaceDeclaration(bodyTagNameEnd, bodyTagCloser);
       // The last range runs from the envelope name through any header up to the Body tag's '>'.
       if (bodyBlockNamespaceStart > 0) return;

       /* Next look from the envelope tag up to the end of the body tag.
        */
       findNamespaceDeclaration(envelopeTagNameEnd, bodyTagCloser);
       if (bodyBlockNamespaceStart > 0) return;

       // All three ranges failed, so the constructor ends with the request marked invalid.
       isValid = false;
       errorMessage = "Please specify the namespace in the request.";

       return;
    }

    private void findNamespaceDeclaration(int startOffset, int endOffset)
    {
        // Looks for whitespace followed by "xmlns", then for the body block's prefix written as
        // ":m" where the stored prefix is "m:".
        for (int i = startOffset; i < endOffset; ++i)
        {
            if ((xml[i] == ' ' || xml[i] == '\t' || xml[i] == '\n' || xml[i] == '\r')
             && xml[i+1] == 'x'
             && xml[i+2] == 'm'
             && xml[i+3] == 'l'
             && xml[i+4] == 'n'
             && xml[i+5] == 's')
            {
                /* The xmlns prefix has been found, now check the colon prefix.
                 */
                int j;
                for (j = 0; j < bodyBlockPrefixLength; ++j)
                {
                  // The modulo rotates the stored prefix so its trailing colon is compared at i+6
                  // and each letter one place later. For "m:", j=0 checks i+7 against 'm' and j=1
                  // checks i+6 against ':'. With an empty prefix the loop never runs, so a plain
                  // xmlns= declaration matches.
                  if (xml[i + 6 + (j + 1)% bodyBlockPrefixLength] != xml[j + bodyBlockPrefixStart])
                  {
                      break;
                  }
                }

                if (j >= bodyBlockPrefixLength)
                {
                   // After the prefix there must be '=' and then a single or double quote.
                   if (xml[i + 6 + bodyBlockPrefixLength] == '=')
                   {
                       if (xml[i + 6 + bodyBlockPrefixLength + 1] == '"' || xml[i + 6 + bodyBlockPrefixLength + 1] == '\'')
                       {
                          bodyBlockNamespaceStart = i + 6 + bodyBlockPrefixLength + 2;

                          for (int k=bodyBlockNamespaceStart; k<endOffset; ++k)
                          {
                              // The value ends at the next byte equal to the opening quote, so
                              // each quote style closes itself.
                              if (xml[k] == xml[i + 6 + (bodyBlockPrefixLength) + 1])
                              {
                                  bodyBlockNamespaceEnd = k;
                                  return;
                              }
                          }
                       }
                   }
                }
            }
        }

        return;
    }

    public static byte[] removeSenderAndReceiver(byte[] xml)
    {
    	// Decodes and re-encodes with the platform default charset, and finds the header only by
    	// the exact text <SOAP:Header>.
    	StringBuffer soapMessage = new StringBuffer(new String(xml));
    	
    	int headerStartIndex = soapMessage.indexOf("<SOAP:Header>");
    	int headerEndIndex = soapMessage.indexOf("</SOAP:Header>") + "</SOAP:Header>".length();    	
    	
    	// Remove sender
    	int senderStartIndex  = soapMessage.indexOf("<sender>");
    	int senderEndIndex = soapMessage.indexOf("</sender>");
    	// Only the first sender element is removed, and only when both tags have positive indexes
    	// and lie inside the header span.
    	if (senderStartIndex>0&&senderEndIndex>0&&senderStartIndex>headerStartIndex&&senderEndIndex<headerEndIndex)
    		soapMessage = soapMessage.delete(senderStartIndex, senderEndIndex + "</sender>".length());
    	
    	// Remove receiver
    	int receiverStartIndex  = soapMessage.indexOf("<receiver>");
    	int receiverEndIndex = soapMessage.indexOf("</receiver>");
    	// The same rule applies to the first receiver element.
    	if (receiverStartIndex>0&&receiverEndIndex>0&&receiverStartIndex>headerStartIndex&&receiverEndIndex<headerEndIndex)
    		soapMessage = soapMessage.delete(receiverStartIndex, receiverEndIndex + "</receiver>".length());    	
		
    	return soapMessage.toString().getBytes();
    }
    
    /**
     * Fixed pieces of the generated header; createHeader writes the envelope prefix before the
     * first and last pieces, so the Header tags carry the envelope's prefix.
     */
    private static final byte[] headerPart1 = "Header><header><msg-id>".getBytes();
    private static final byte[] headerPart2 = "</msg-id><sender><component>".getBytes();
    private static final byte[] headerPart3 = "</component>".getBytes();
    private static final byte[] headerPart4 = "<user>".getBytes();
    private static final byte[] headerPart5 = "</user></sender><receiver><component>".getBytes();
    private static final byte[] headerPart6 = "</component></receiver></header></".getBytes();
    private static final byte[] headerPart7 = "Header>".getBytes();

    protected void createHeader(String user, String msgId, Middleware middleware, String receiverComponent) throws Exception
    {
        createHeader(user, msgId, middleware.getName(), middleware.getAddress(), receiverComponent);
    }

    protected void createHeader(String user, String msgId, String mwName, String mwAddress, String receiverComponent) throws Exception
    {
      // A missing id is replaced by a new GUID, which getMessageId then returns.
      messageId  = msgId != null ? msgId : Native.createGuid();

      try
      {
          // Sized at the original length plus 1000 bytes of room for the header.
          message    = new ByteArrayOutputStream(length + 1000);

          // The output is the original through the envelope's '>', then the new header, then the
          // original from the Body tag's '<' to the end, so any header already between them is
          // dropped. With "soap:" the new block is wrapped in <soap:Header>.
          message.write(xml, 0, envelopeTagCloser + 1);
          message.write('<');
          message.write(xml, envelopePrefixStart, envelopePrefixLength);
          message.write(headerPart1);
          // Values are escaped for &, < and >; only the user name is encoded as UTF-8, and the
          // others use the platform default.
          message.write(escapeXmlText(messageId).getBytes());
          message.write(headerPart2);
          message.write(escapeXmlText(mwName).getBytes());
          message.write(headerPart3);
          message.write(("<reply-to>" + escapeXmlText(mwAddress) + "</reply-to>").getBytes());
          message.write(headerPart4);
          message.write(escapeXmlText(user).getBytes("UTF8"));
          message.write(headerPart5);
          message.write(escapeXmlText(receiverComponent).getBytes());
          message.write(headerPart6);
          message.write(xml, envelopePrefixStart, envelopePrefixLength);
          message.write(headerPart7);
          message.write(xml, bodyTagOpener, (length - bodyTagOpener));
      }

      catch (IOException willnothappen)
      {
          throw willnothappen;
      }

      return;
    }

    /**
     * Replaces &, < and > and leaves every other character, quotes included, unchanged; a null
     * text throws at text.length().
     */
    private static String escapeXmlText(String text)
    {
        StringBuffer sb = new StringBuffer(text.length() + 16);
        for (int i = 0; i < text.length(); ++i)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                default:  sb.append(c); break;
            }
        }
        return sb.toString();
    }

    public static void oldMain(String[] args)
    {
        try
        {
            byte[] xml = null;
            // Reads the argument as a file path when such a file exists, otherwise takes its own
            // bytes as the document.
            if ((new File(args[0])).exists())
            {
                xml = readFile(args[0]);
            }
            else
            {
                xml = args[0].getBytes();
            }

            System.out.println("============== Document ==============\n"
                             + new String(xml)
                             + "\n======================================\n");

            EnvelopeAnalyzer ea = new EnvelopeAnalyzer(xml);
            
            if (!ea.isValid)
            {
                System.out.println("Error: " + ea.errorMessage);
            }
            else
            {
                System.out.println("Method: " + ea.getMethod());
                System.out.println("Namespace: \"" + ea.getNamespace() + "\"");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return;
    }
    
    
    public static void main(String[] args)
    {
        try
        {
            byte[] xml = null;
           
            if ((new File(args[0])).exists())
            {
                xml = readFile(args[0]);
            }
            else
            {
                xml = args[0].getBytes();
            }
           
            // An optional second argument sets the repetition count, 1 by default; a non-number
            // throws and is printed by the catch.
            String stringNumTimes = args.length > 1 ? args[1] : "1";
            int numTimes = Integer.parseInt(stringNumTimes);
            System.out.println("============== Document ==============\n"
                             + new String(xml)
                             + "\n======================================\n");
            // Waits for one byte on standard input before the timer starts.
            System.in.read();
           
            long now = System.currentTimeMillis();
            for(int i = 0 ; i < numTimes ; i++) {
	            EnvelopeAnalyzer analyzer = new EnvelopeAnalyzer(xml);
	            
	            if(!analyzer.isValid)
	            	System.out.println("Not valid");
	            
	            analyzer.getNamespace();
	            analyzer.getMethod();
	            // Each pass builds a header with placeholder values and prints the result, so the
	            // reported time includes the printing.
	            analyzer.createHeader("test", "test", "test", "test", "test");
	            
	            Message m = analyzer.getMessage(new String[0]);
	            System.out.println(new String(m.getText()));
            }
            long then = System.currentTimeMillis();
            System.out.println("Testing " + numTimes + " took " + (then-now) + " millis");
        }
       
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads one byte at a time until read returns -1.
     */
    private static byte[] readFile(String name) throws Exception
    {
        FileInputStream fis = new FileInputStream(name);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        for (;;)
        {
            int b = fis.read();
            if (b < 0) break;
            baos.write((byte) b);
        }

        return baos.toByteArray();
    }
}
