package com.valmeren.transport;

/**
 * This class represents a URI object.
 */

public class URI
{
  /** The url in string representation. */
  char[] uri;

  /**
   * The URL basics are:
   * The base string always has the following format:
   *   - protocol://host[:port]/path
   * or
   *   - protocol://path
   * The actual (variable) part of the URL may follow after a predefined separator:
   *   - '#' number sign (e.g. a Java HTML-component)
   *   - '?' question mark (e.g. a WAP-component)
   *   - '!' exclamation mark (e.g. a Dumpreader)
   * The path itself may have any characters not being delimited by '/' to separate parts of a path, ':' introduce of a port number and any of the three
   *   separators listed above
   * The same applies for Protocol and Host but with the restriction that also the path separator '/' is not allowed within the protocol or host.
   * Valid examples for this specification are:
   * - dee://mychannel
   * - socket://localhost:2002/en/h/test.admin
   *
   * Non-valid URLs according to this specification are:
   * - socket://localhost:/studioh/test.admin
   * - socket://127.0.0.1::9000/mychannel
   * - /helloworld
   * - ds?guicontroller
   */

  /** The scheme/protocol. */
  String protocol;
  
  /**
   * Creates an URI object.
   * @param  uri           The URI.
   * @return               The URI object.
   * @throws MalformedURIException  uri is not a valid URI
   */
  public static URI createURI(String uri)
                       throws MalformedURIException
  {
    return new URI(uri);
  }  
  
  /**
   * Creates a (host based) URI object.
   *
   * @param  protocol      The protocol.
   * @param  host          Hostname or IP address.
   * @param  port          Port number.
   * @return               The URI object.
   */
  public static URI createURI(String protocol, String host, int port)
  {
    return new URI(protocol, host, port, null, null);
  }

  /**
   * Creates a (host based) URI object.
   *
   * @param  protocol      The protocol.
   * @param  host          Hostname or IP address.
   * @param  port          Port number.
   * @param  path          The path.
   * @param  remainder     Any additional information that is not related to the host. This part identifies the filename or (at least) the
   * visible part of the URL. May be null.
   * @return               The URI object.
   */
  public static URI createURI(String protocol, String host, int port, String path, String remainder)
  {
    return new URI(protocol, host, port, path, remainder);
  }

  /** Host part of the URL. */
  String host;

  /** Path within the host. */
  String path;

  /** Any additional information. */
  String remainder;

  /** The port number in integer format. */
  int port = -1;

  private static final char COLON             = ':';
  private static final char PATH_SEPARATOR    = '/';
  private static final char NUMBER_SIGN       = '#';
  private static final char QUESTION_MARK     = '?';
  private static final char EXCLAMATION_MARK  = '!';

  /**
   * Constructs a URL object.
   * @param protocol     The protocol.
   * @param host         Hostname or IP address. May be null.
   * @param port         Port number. A negative number means no port.
   * @param path         The path.
   * @param remainder    Any additional information that is not related to the host. This part identifies the filename or (at least) the
   * visible part of the URL. May be null.
   */
  private URI(String protocol, String host, int port, String path, String remainder)
  {
    this.protocol   = protocol;
    this.host       = host;
    this.port       = port;
    this.path       = path;
    this.remainder  = remainder;

    // Checked after the fields are set, but the exception stops construction, so no half-built URI
    // escapes.
    if (protocol == null)
        throw new NullPointerException("Cannot create a URI without protocol");

    StringBuffer newURI = new StringBuffer();
    // Append protocol if any.
    if (protocol != null)
    {
        newURI.append(protocol + "://");
    }

    // Append Host and port if any.
    if (host != null)
    {
      newURI.append(host);

      if (port >= 0)
      {
        newURI.append(":" + port);
      }

      // With a host present a '/' is always appended, so the path must not start with '/' or the
      // text gets "//".
      newURI.append('/');
    }

    // Append path if any.
    if (path != null)
    {
      newURI.append(path);
    }

    // Append remainder if any.
    if (remainder != null)
    {
      newURI.append(remainder);
    }

    // Store URI as char arr.
    uri = newURI.toString().toCharArray();
  }

  /**
   * Creates an URI object.
   * @param uri The URI in String form.
   * @throws MalformedURIException If the URI uses an invalid syntax (the URI does not comply with the specification
   * as described above)
   */
  private URI(String uri) throws MalformedURIException
  {
    if (uri == null)
        throw new NullPointerException("");
    // Only the raw characters are stored; parseURI records part boundaries as indexes, and the
    // getters build the strings from them on first use.
    this.uri = uri.toCharArray();
    parseURI(); // Parse String to find protocol, host, path, port and remainder.
  }

  /**
   * String representation.
   * @return The String representation.
   */
  public String toString()
  {
    return new String(uri);
  }

  /**
   * Retrieves the protocol part of the URI object.
   * @return Protocol
   */
  public String getProtocol()
  {
    // Lazily filled from the parsed indexes; a URI built from parts has the field set already and
    // skips this.
    if (protocol == null)
        protocol = new String(uri, protocolStart, protocolEnd - protocolStart);

    return protocol;
  }

  /**
   * Retrieves the host part of the URI object.
   * @return Host or an empty string if no host is specified.
   */
  public String getHost()
  {
    if (host == null)
        host = new String(uri, hostStart, hostEnd - hostStart);

    return host;
  }

  /**
   * Retrieves the path part of the URI object.
   * @return Path
   */
  public String getPath()
  {
    if (path == null)
        path = new String(uri, pathStart, pathEnd - pathStart);

    return path;
  }

  /**
   * Retrieves the port part of the URI object.
   * @return The port as an integer or -1 if no port is present.
   */
  public int getPort()
  {
    return port;
  }

  /**
   * Retrieves the remainder of the URI.
   * @return The remainder
   */
  public String getRemainder()
  {
    if (remainder == null)
        remainder = new String(uri, remainderStart, remainderEnd - remainderStart);

    return remainder;
  }
    
  /**
   * Sets the URI remainder
   * @param remainder new remainder for the URI
   */
  public void setRemainder(String remainder)
  {
      // Only the cached field changes; toString, equals and hashCode still use the original
      // characters.
      this.remainder = remainder;
  }
    
  /** Position at which the protocol part starts. */
  int protocolStart = 0;

  /** Position at which the protocol part ends. */
  int protocolEnd = 0;

  /** Position at which the host part starts. */
  int hostStart = 0;

  /** Position at which the host part ends. */
  int hostEnd = 0;

  /** Position at which the path part starts. */
  int pathStart = 0;

  /** Position at which the path part ends. */
  int pathEnd = 0;

  /** Position at which the port part starts. */
  int portStart = 0;

  /** Position at which the port part ends. */
  int portEnd = 0;

  /** Position at which the remainder part starts. */
  int remainderStart = 0;

  /** Position at which the remainder part ends. */
  int remainderEnd = 0;

  /**
   * Parses the array of characters.
   * @exception MalformedURIException  Thrown if the URL is malformed.
   */
  private void parseURI() throws MalformedURIException
  {
    // Parse protocol.
    int cur = 0;
    // Protocol goes until first ':' occurrence.
    protocolStart = cur;
    // Go to next COLON.
    while (cur < uri.length && uri[cur] != COLON)
    {
        cur++;
    }
    protocolEnd = cur;

    if (cur == uri.length)
    {
      throw new MalformedURIException("Missing protocol delimiter '://' in " +
                                      new String(uri));
    }

    // Continue only if the complete delimiter (://) is present.
    if ( !(cur + 2 < uri.length && uri[cur++] == COLON && uri[cur++] == PATH_SEPARATOR && uri[cur++] == PATH_SEPARATOR))
    {
      throw new MalformedURIException("Invalid or missing protocol");
    }

    // Parse hostname.
    hostStart = cur;
    while (cur < uri.length && uri[cur] != PATH_SEPARATOR && uri[cur] != COLON)
    {
        cur++;
    }
    hostEnd = cur;

    if (cur >= uri.length)
    {
        return;
    }

    if (uri[cur] == COLON)
    {
      // Parse port number.
      // First move to the next digit.
      cur++;

      portStart = cur;
      // Port number goes as long as there are digits.
      while (cur < uri.length && Character.isDigit(uri[cur]))
      {
          cur++;
      }
      portEnd = cur;

      if (portEnd == portStart)
      {
        throw new MalformedURIException("Expected port after colon (position=" + cur + ")");
      }

      // Parse port as integer.
      port = Integer.parseInt(new String(uri, portStart, portEnd - portStart));
    }

    if (cur >= uri.length)
    {
        return;
    }

    // Next element should be a path separator.
    if (uri[cur++] != PATH_SEPARATOR)
    {
        // Any character other than '/' after the host or port ends parsing silently, with the rest
        // of the string left in no part.
        return;
    }

    // Next element should be an URI part (path)
    if (cur >= uri.length)
    {
        return;
    }

    // Parse path.
    pathStart = cur;
    while (cur < uri.length && ! isOtherSeparator(uri[cur]))
    {
        cur++;
    }
    pathEnd = cur;

    if (cur >= uri.length)
    {
        return;
    }
    else if (isOtherSeparator(uri[cur]))
    {
         // The remainder keeps its leading separator and runs to the end of the text.
         remainderStart = cur;
         remainderEnd = uri.length;
         return;
    }
    else
    {
         throw new MalformedURIException("Illegal character after host and/or port (position=" + cur + ")");
    }
  }
  
  
  public boolean equals(Object obj)
  {
    if (this == obj)
        return true;
    if (obj == null)
        return false;
    if (!(obj instanceof URI))
        return false;
    
    URI that = (URI)obj;
    // Equality and the hash code use the full text only, so two URIs with the same text are equal
    // however they were built.
    if (!new String(this.uri).equals(new String(that.uri)))
        return false;
    
    return true;
  }
  
  
  public int hashCode()
  {
    return new String(uri).hashCode();
  }

  private boolean isOtherSeparator(char ch)
  {
    return ch == NUMBER_SIGN ? true
                             : (ch == QUESTION_MARK ? true
                                                    : (ch == EXCLAMATION_MARK ? true : false));
  }
}
