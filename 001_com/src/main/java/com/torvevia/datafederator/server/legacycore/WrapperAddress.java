package com.torvevia.datafederator.server.legacycore;

import com.torvevia.datafederator.server.communication.ebus.module.EBUSModuleInstallParameters;
import com.sap.tracelog.TraceLog;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An immutable object that represents an address inside the
 * LeSelect domain.
 * This class unambiguously represent locations within LeSelect.
 */
public class WrapperAddress implements Reference
{
  // A regex to parse an URL.
  private static final String URL_REGEX = "^(([^:/]+):)?(//([^/:]*)?(:([^/]*))?)?(/.*)?$";
  /**
   * Groups used by parse: 2 is the protocol, 4 the host, 6 the port text and 7 the file part
   * starting with "/". Every part is optional, so "" and "/x" both match.
   */
  private static final Pattern URL_PATTERN = Pattern.compile(URL_REGEX);
  
  private static final String COMM_CORBA_PORT_PARAMETER = "comm.jdbc.port";
  
  /**
   * Name of the local host.
   */
  private static final String LOCALHOSTNAME;
  private static final InetAddress LOOPBACKADDRESS;
  
  static
  {
    try
    {
      // Resolved once at class load; a failure here makes the class unusable, as the error is
      // raised from the static initializer.
      LOCALHOSTNAME = InetAddress.getLocalHost().getHostName();
      LOOPBACKADDRESS = InetAddress.getByName("localhost");
    }
    catch(UnknownHostException e)
    {
      throw new LeSelectFatalError("Unexpected exception: "+e);
    }
  }

  /***
   * TODO Find a better way to make sure local port is not misused.
   ***/
  private static int localPort = -1;

  /**
   * An optional address of the LeSelect host.
   */
  private String host;
  
  /**
   * An optional IOR port number.
   */
  private int port;
  
  /**
   * An optional file in the LeSelect domain.
   * startsWith("/")
   * @see #getFile
   */
  private String file;
  
  /**
   * The internet address of the host.
   */
  private InetAddress hostAddress;
  
  /**
   * The local address.
   */
  private static WrapperAddress localAddress;
  
  /**
   * Constructor.
   * Builds a wrapper address from the given string.
   * @param url the string from which to parse the address.
   */
  public WrapperAddress(String url) throws LeSelectBadURLException
  {
    TraceLog.S("New address for "+url);
    parse(url);

    // Get the IOR port if not defined
    if(port==-1)
      {
        if(host==null)
          {
            // With no host the address is on this server, so it takes the local port instead of
            // the default 3055.
            port = getLocalPort();
          }
        else
          {
            port = 3055;
          }
      }
    
    // Get the internet address of the host
    // Beware that host might be 'localhost'.
    try
      {
        if(host==null)
          {
            // Local addresses always keep the canonical local host name with the loopback address,
            // so equals and isLocal treat every spelling of the local host the same.
            host = LOCALHOSTNAME;
            hostAddress = LOOPBACKADDRESS;
          }
        else
          {
            if(isLocalHost(host))
              {
                host = LOCALHOSTNAME;
                hostAddress = LOOPBACKADDRESS;
              }
            else
              {
                hostAddress = InetAddress.getByName(host);
              }
          }
      }
    catch(UnknownHostException e)
      {
        throw LeSelectExceptionHelper.hostNotFound(host, e);
      }
    
    if (TraceLog.S.wouldTrace())
      {
        if (isLocal())
          TraceLog.S("Wrapper "+this.toString()+" is local ("+hostAddress+")");
        else
          TraceLog.S("Wrapper "+this.toString()+" is remote ("+hostAddress+")");
      }
  }
  
  /**
   * Constructor.
   * Builds a wrapper address from the given string.
   * @param url the string from which to parse the address.
   * @param siteAddress the site of the wrapper.
   */
  public WrapperAddress(String url, WrapperAddress siteAddress)
    throws LeSelectException
  {
    // Only an address without a file may serve as a site, because its host and port are inherited
    // below.
    if( ! siteAddress.isSiteAddress())
      throw new LeSelectInternalException("Invalid site address: "+siteAddress);

    parse(url);
    
    if(file!=null && !file.startsWith("/"))
      throw new LeSelectInternalException("Temporary local view not expected here: "+url);
    
    if(port==-1)
      {
        if(host==null)
          {
            port = siteAddress.port;
          }
        else
          {
            port = 3055;
          }
      }
    
    try
      {
        if(host==null)
          {
            host = siteAddress.host;
            hostAddress = siteAddress.hostAddress;
          }
        else
          {
            // Loopback names point to the site's host, not this machine, so "//localhost/x"
            // resolves against the site.
            if(host.equalsIgnoreCase("localhost") ||
               host.equalsIgnoreCase("localhost.localdomain") ||
               host.equals("127.0.0.1"))
              {
                host = siteAddress.host;
              }
            if(isLocalHost(host))
              {
                host = LOCALHOSTNAME;
                hostAddress = LOOPBACKADDRESS;
              }
            else
              hostAddress = InetAddress.getByName(host);
          }
      }
    catch(UnknownHostException e)
      {
        throw LeSelectExceptionHelper.hostNotFound(host, e);
      }
  }
  
  /**
   * Constructor.
   * Builds an address from an other address and the name of a subpart of the initial.
   * @param w the wrapper for the first part of the address.
   * @param element the name of the element being valued.
   */
  public WrapperAddress(WrapperAddress w, String element)
  {
    TraceLog.S("New address with existing "+w+", adding "+element);

    host = w.host;
    port = w.port;
    // Joins with exactly one slash: ("/a", "b") gives "/a/b", and (null or "/", "b") gives "/b".
    if(w.file==null || w.file.equals("/"))
      if(element.startsWith("/"))
        file = element;
      else
        file = "/"+element;
    else if(element.startsWith("/"))
      file = w.file+element;
    else
      file = w.file+"/"+element;
    hostAddress = w.hostAddress;
  }
  
  /**
   * Constructor.
   * @param w an existing address.
   * Creates a new address that contains the same as existing one.
   */
  public WrapperAddress(WrapperAddress w)
  {
    host = w.host;
    port = w.port;
    file = w.file;
    hostAddress = w.hostAddress;
  }

  /**
   * Returns the local address according to
   * the comm.jdbc.port parameter.
   */
  public static WrapperAddress getLocalAddress()
  {
    // Double-checked lazy creation. localAddress is not volatile, so another thread may read it
    // without the lock.
    if(localAddress==null)
      {
        synchronized(WrapperAddress.class)
          {
            if(localAddress==null)
                try
                  {
                    localAddress = new WrapperAddress("//localhost:"+getLocalPort());
                  }
                catch(LeSelectException e)
                  {
                    throw new LeSelectFatalError("Error in building a wrapperAddress: "+e);
                  }
          }
      }
    
    return localAddress;
  }
  
  /**
   * Returns the name of the host.
   */
  public String getHost()
  {
    return host;
  }
  
  /**
   * Returns the local file.
   * Uses only the slash as path separator.
   */
  public String getFile()
  {
    return file;
  }

  /**
   * Returns the port.
   */
  public int getPort()
  {
    return port;
  }

  /**
   * Get the table part of this address: the last component of the
   * <code>file</code> attribute.
   * Returns <code>null</code> if <code>file</code> contains no slash or if
   * <code>file</code> is <code>null</code>.
   */
  public String getTable()
  {
    if (this.file == null)
      return null;
    int pos = this.file.lastIndexOf("/");
    if (pos == -1)
      return null;
    else
      return this.file.substring(pos + 1);
  }

  /**
   * Get the schema part of this address: the penultimate component of the
   * <code>file</code> attribute.
   * Returns <code>null</code> if <code>file</code> has one component only or if
   * <code>file</code> is <code>null</code>.
   */
  public String getSchema()
  {
    String table = this.getTable();
    if (table == null)
      return null;
    // Drops the table and its slash: for "/cat/sch/tab" this leaves "/cat/sch", and the schema is
    // "sch".
    String str = this.file.substring(0, this.file.length() - table.length() - 1);
    int pos = str.lastIndexOf("/");
    if (pos == -1)
      return null;
    else
      return str.substring(pos + 1);
  }

  /**
   * Get the catalog part of this address: the part of the
   * <code>file</code> attribute before the schema component.
   * Note that a leading <code>/</code> is removed.
   * Returns <code>null</code> if <code>file</code> has one component only or if
   * <code>file</code> is <code>null</code>.
   */
  public String getCatalog()
  {
    String table = this.getTable();
    if (table == null)
      return null;
    String str = this.file.substring(0, this.file.length() - table.length() - 1);
    int pos = str.lastIndexOf("/");
    if (pos == -1)
      return null;
    // For "/cat/sch/tab" this leaves "/cat". For "/a/b/sch/tab" it gives "a/b" once the leading
    // slash is stripped.
    str = str.substring(0, pos);
    if (str.startsWith("/"))
      return str.substring(1, str.length());
    else
      return str;
  }

  /**
   * Returns a wrapper address computed without the table part from <code>file</code>.
   * The port and the host are the same.
   * Se {@link #getTable()}.
   */
  public WrapperAddress getWrapper()
  {
    if (this.file == null)
      return null;
    int pos = this.file.lastIndexOf("/");
    if (pos == -1)
      return this;
    WrapperAddress w = new WrapperAddress(this);
    w.file = this.file.substring(0, pos);
    // "/tab" would otherwise become "", which isSiteAddress would take for a site address.
    if (w.file.length() == 0)
      w.file = "/";
    TraceLog.S("Creating for wrapper part of "+this+" giving "+w);
    return w;
  }

  //
  // Deal with the internet address
  //
  public InetAddress getHostAddress()
  {
    return hostAddress;
  }
  
  /**
   * Return true if the internet address is local.
   */
  public boolean isLocal()
  {
    // A loopback address on another port is not local. This reads the port parameter on first use.
    return hostAddress.isLoopbackAddress() && port==getLocalPort();
  }

  /**
   * Return true if the internet address is only a site address.
   */
  public boolean isSiteAddress()
  {
    return file==null || file.length()==0;
  }

  /**
   * Returns a site address computed from this wrapper address.
   * The host and the port are the same.
   */
  public WrapperAddress getSiteAddress()
  {
    WrapperAddress wa = new WrapperAddress(this);
    wa.file = null;
    return wa;
  }

  //
  // Comparison
  //
  @Override
  public boolean equals(Object o)
  {
    if (this==o) return true;
    if (o!=null && o instanceof WrapperAddress)
      {
        WrapperAddress alter = (WrapperAddress) o;
        // Both files are null or both are set, so the file.equals below never runs on a null file.
        // hostAddress is assumed non-null.
        if ((file==null)==(alter.file==null) &&
            (hostAddress==alter.hostAddress ||
             hostAddress.equals(alter.hostAddress)) &&
            (file==alter.file ||
             file.equals(alter.file)) &&
            port==alter.port)
          return true;
        else
          return false;
      }
    return false;
  }
  
  @Override
  public int hashCode()
  {
    int h1 = file!=null? file.hashCode(): 0;
    int h2 = hostAddress.hashCode();
    // Shifting the port keeps it from cancelling low bits of the other hashes in the XOR.
    int h3 = port<<16;
    return h1 ^ h2 ^ h3;
  }
  
  //
  // Output
  //
  /**
   * Buils a string representing the wrapper address.
   * The host and the port are omitted when the address is local;
   * otherwise they are included with a leading double slash.
   */
  public String toSimplifiedString()
  {
    StringBuffer sb = new StringBuffer();

    // The host and port are printed only when the address is not local, so local addresses print
    // as their file part alone.
    if(!isLocal())
      {
        sb.append("//");
        sb.append(host);
        sb.append(":");
        sb.append(port);
      }
    if(file!=null)
      {
        sb.append(file);
      }
    return sb.toString();
  }

  /**
   * {@inheritDoc}
   * <p>
   * This string always includes the host and the port.
   */
  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    
    sb.append("//");
    sb.append(host);
    sb.append(":");
    sb.append(port);
    if(file!=null)
      {
        sb.append(file);
      }
    return sb.toString();
  }
  
  @Override
  public String getHumanReadable()
  {
    return toSimplifiedString();
  }
  
  /***
   * Parses the given url string.
   */
  private void parse(String url) throws LeSelectBadURLException
  {
    Matcher matcher = URL_PATTERN.matcher(url);
    if(! matcher.matches())
      throw LeSelectExceptionHelper.invalidUrl(url, null);
    String protocol = matcher.group(2);
    host = matcher.group(4);
    String portString = matcher.group(6);
    file = matcher.group(7);

    // Check the result
    if (protocol!=null &&
        protocol.length()>0 &&
        ! protocol.equalsIgnoreCase("datafederator") &&
        ! protocol.equalsIgnoreCase("leselect"))
      throw LeSelectExceptionHelper.invalidProtocol(protocol, null);
    
    // An empty host ("///x") or an empty file counts as absent, so the constructors fill in
    // defaults.
    if(host!=null && host.length()==0)
      host=null;
    if(file!=null && file.length()==0)
      file=null;

    if (portString!=null)
      try
        {
          port = Integer.parseInt(portString);
        }
      catch (NumberFormatException e)
        {
          throw LeSelectExceptionHelper.invalidPort(portString, e);
        }
    else
      port=-1;
  }

  /**
   * Get local port.
   * The port is get from the comm.jdbc.port parameter, and stored in {@code #localPort}.
   * The method takes care not to ask for the parameter each time it is needed.
   ***/
  private static int getLocalPort()
  {
    // Cached after the first read. This is unsynchronized, so two threads may both read the
    // parameter.
    if (localPort == -1)
      {
        localPort = EBUSModuleInstallParameters.getInstance().getInt(COMM_CORBA_PORT_PARAMETER);
        TraceLog.S("Getting local IORPort for the first time: "+localPort);
      }
    return localPort;
  }

  /**
   * Check if given host name refers to a local host.
   ***/
  private static boolean isLocalHost(String host) throws UnknownHostException
  {
    // Resolves the name, so an unknown host raises UnknownHostException and the constructors
    // report host-not-found.
    InetAddress hostAddress = InetAddress.getByName(host);
    if (hostAddress.isLoopbackAddress())
      return true;

    // Matches any address of this machine, not only loopback, so its own external name counts as
    // local.
    InetAddress[] ips = InetAddress.getAllByName(LOCALHOSTNAME);
    for(int i=0; i<ips.length; i++)
      {
        TraceLog.S("Comparing to: "+ips[i]);
        if(hostAddress.equals(ips[i]))
          {
            TraceLog.S("ok.");
            return true;
          }
      }
    return false;
  }

  /**
   * Tests the parser for wrapper addresses.
   * Reads a list of address as parameters on the command line.
   * Each address is parsed and displayed.
   * In case of error, an error message is displayed.
   * The definition of a site address can be changed by the property
   * "test.wrapperAddress.siteAddress".
   */
  public static void main(String[] argv)
  {
    Properties prop = System.getProperties();
    String siteAddressStr = prop.getProperty("test.wrapperAddress.siteAddress");
    WrapperAddress siteAddress = null;
    try
      {
        if (siteAddressStr!=null)
          siteAddress = new WrapperAddress(siteAddressStr);
      }
    catch (LeSelectException e)
      {
        System.out.println("Fatal Error: "+e.getMessage());
        System.exit(1);
      }
    
    
    for (int i=0;i<argv.length;i++)
      {
        WrapperAddress adr;
        System.out.print(argv[i]+" ---> ");
        try
          {
            if( siteAddress==null)
              adr = new WrapperAddress(argv[i]);
            else
              adr = new WrapperAddress(argv[i],siteAddress);
            System.out.println(adr.toString());
          }
        catch (LeSelectException e)
          {
            System.out.println("Error: "+e.getMessage());
          }
      }
  }
}
