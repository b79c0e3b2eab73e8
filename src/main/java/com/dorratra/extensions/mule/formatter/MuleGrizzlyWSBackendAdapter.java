/*
 * Expands placeholder tokens in a metric name with parts of a request's URI, read by reflection.
 * formatMetric takes invocation parameter 0 as the request and derives a URI object once through
 * deriveUri. It then passes the name through one replace method per token, in the order protocol,
 * host, port, path, url. Each replace method acts only when its token is present, reads one field
 * of the URI object, and falls back to the literal default when the URI is null or the read fails.
 * When the webservice filter from MuleUtilityService is enabled, the path can be cut down to three
 * segments.
 */
package com.dorratra.extensions.mule.formatter;

import com.dorratra.extensions.mule.util.MuleUtilityService;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.Module;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * The following runtime variables 
 * 
 * {protocol} - http or https
 * {host} - www.google.com
 * {port} - 443
 * {path} - /
 * {url} - http://www.google.com  
 *
 * are used for this formatter
 */
public class MuleGrizzlyWSBackendAdapter
{

  /**
   * Each token maps to one field of the URI object: scheme, host, port, path and url.
   */
  private static final String PROTOCOL = "{protocol}";
  private static final String HOST = "{host}";
  private static final String PORT = "{port}";
  private static final String PATH = "{path}";
  private static final String URL = "{url}";
  
  /**
   * Substituted for a token when the URI or its field cannot be read.
   */
  private static final String DEFAULT = "default";  
  
  /**
   * Finds the first stretch of three segments enclosed by four slashes; in /a/b/c/d that is
   * /a/b/c/, while /a/b has no match.
   */
  private static Pattern pattern = Pattern.compile( "/([^/]*)/([^/]*)/([^/]*)/" ) ; 
  private Module module = new Module("MuleESB");
  
  /**
   * Agent whose module feedback is passed to every reflective lookup and used for error logging.
   */
  private IAgent agent;
  
  public MuleGrizzlyWSBackendAdapter(IAgent agent)
  {
    this.agent = agent;
  }

  public String formatMetric(String name, InvocationData data)
  {
    Object request = data.getInvocationParameterAsObject(0);

    // The URI is derived even when the name holds none of the tokens.
    Object uri = deriveUri(request);
    
    name = replaceProtocol(name, uri);

    name = replaceHost(name, uri);
    
    name = replacePort(name, uri);
    
    name = replacePath(name, uri);
    
    name = replaceURL(name, uri);
    
    return name;
  }

  /**
   * Tries field reads before getter calls; each later step runs only while uri is still null, so
   * the first non-null value wins.
   */
  private Object deriveUri(Object request)
  {
    // Reads the URI from the request's fields first, then falls back to its getters
    Object uri = null;
    try
    {
      // A getUri method is taken as the sign that a uri field exists, and the field is read
      // directly instead of calling the getter.
      if(ReflectionUtils.checkMethodExists(request, "getUri", true, agent.IAgent_getModuleFeedback()))
      {
        uri = ReflectionUtils.getFieldValueOfObject(request.getClass(), request, "uri");
      }      
      
      if(uri == null) 
      {
        // originalUri is read unconditionally, then uri or rawUri only if the matching getURI or
        // getRawURI method exists.
        uri = ReflectionUtils.getFieldValueOfObject(request.getClass(), request, "originalUri");        
        if (uri == null && ReflectionUtils.checkMethodExists(request, "getURI", true, agent.IAgent_getModuleFeedback())) {
          uri = ReflectionUtils.getFieldValueOfObject(request.getClass(), request, "uri");
        }

        if (uri == null && ReflectionUtils.checkMethodExists(request, "getRawURI", true, agent.IAgent_getModuleFeedback())) {  
          uri = ReflectionUtils.getFieldValueOfObject(request.getClass(), request, "rawUri");   
        }
      }
      
      // If no field gave a value, the getters are invoked in the order getUri, getURI, getRawURI.
      if(uri == null)
      {
        if (ReflectionUtils.checkMethodExists(request, "getUri", true, agent.IAgent_getModuleFeedback())) {
          uri = ReflectionUtils.invokeMethodOnObject(request, "getUri", true, agent.IAgent_getModuleFeedback());
        }         
        if(uri == null) 
        {
          if(ReflectionUtils.checkMethodExists(request, "getURI", true, agent.IAgent_getModuleFeedback()))
          {
            uri = ReflectionUtils.invokeMethodOnObject(request, "getURI", true, agent.IAgent_getModuleFeedback());
          }
        }  
        if (uri == null) {
          if (ReflectionUtils.checkMethodExists(request, "getRawURI", true, agent.IAgent_getModuleFeedback())) {  
            uri = ReflectionUtils.invokeMethodOnObject(request, "getRawURI", true, agent.IAgent_getModuleFeedback());   
          }         
        }
      }
      
    }catch(Exception e)
    {
      // Every lookup runs only while uri is null, so an exception leaves uri null and each replace
      // method then writes default.
      agent.IAgent_getModuleFeedback().error(module, "Error getting URI from request: " + e.getMessage());
      if(agent.IAgent_getModuleFeedback().isDebugEnabled(module))
      {
        agent.IAgent_getModuleFeedback().debug(module, e.getMessage(), e);
      }
    }    
    
    return uri;
  }

  private String replaceURL(String name, Object uri)
  {
    if (name.contains(URL))
    {
      String url = DEFAULT;

      try
      {
        if (uri != null)
        {
          // If the cast fails, url keeps default; if only the resource-safe formatting fails, the
          // raw field value is used.
          url = (String) ReflectionUtils.getFieldValueOfObject(uri.getClass(), uri, "url");
          url = ReflectionUtils.formatToBeResourceSafe(url);
        }
      }
      catch (Exception e)
      {
        agent.IAgent_getModuleFeedback().error(module, "Error formatting url: " + e.getMessage());
        if (agent.IAgent_getModuleFeedback().isDebugEnabled(module))
        {
          agent.IAgent_getModuleFeedback().debug(module, e.getMessage(), e);
        }
      }

      name = StringUtils.replace(name, URL, url);
    }
    return name;
  }

  private String replacePath(String name, Object uri)
  {
    if (name.contains(PATH))
    {
      String path = DEFAULT;

      try
      {
        if (uri != null)
        {
          path = (String) ReflectionUtils.getFieldValueOfObject(uri.getClass(), uri, "path");
          path = ReflectionUtils.formatToBeResourceSafe(path);
        }
      }
      catch (Exception e)
      {
        agent.IAgent_getModuleFeedback().error(module, "Error formatting path: " + e.getMessage());
        if (agent.IAgent_getModuleFeedback().isDebugEnabled(module))
        {
          agent.IAgent_getModuleFeedback().debug(module, e.getMessage(), e);
        }
      }
      // Filtering runs on the already formatted path; when the pattern finds no match the whole
      // path is kept.
      if (MuleUtilityService.isFilterWebservicesEnabled()) {
        try{ 
         // If path is null the matcher throws NullPointerException, which is caught below and
         // logged only at debug level.
         Matcher m = pattern.matcher(path) ;
         if ( m.find( ) )
           path = m.group( );
        }catch (Exception e){
          agent.IAgent_getModuleFeedback().debug(e);
        }
      }

      name = StringUtils.replace(name, PATH, path);
    }
    return name;
  }

  private String replacePort(String name, Object uri)
  {
    if (name.contains(PORT))
    {
      String port = DEFAULT;

      try
      {
        if (uri != null)
        {
          // If the port field is null, unboxing in Integer.toString throws NullPointerException
          // and port stays default.
          Integer portInter = (Integer) ReflectionUtils.getFieldValueOfObject(uri.getClass(), uri, "port");
          port = Integer.toString(portInter);
        }
      }
      catch (Exception e)
      {
        agent.IAgent_getModuleFeedback().error(module, "Error formatting port: " + e.getMessage());
        if (agent.IAgent_getModuleFeedback().isDebugEnabled(module))
        {
          agent.IAgent_getModuleFeedback().debug(module, e.getMessage(), e);
        }
      }

      name = StringUtils.replace(name, PORT, port);
    }
    return name;
  }

  /**
   * Follows the same fallback rules as replaceURL: default on a null URI or a failed cast, raw
   * field value if only formatting fails.
   */
  private String replaceHost(String name, Object uri)
  {
    if (name.contains(HOST))
    {
      String host = DEFAULT;

      try
      {
        if (uri != null)
        {
          host = (String) ReflectionUtils.getFieldValueOfObject(uri.getClass(), uri, "host");
          host = ReflectionUtils.formatToBeResourceSafe(host);
        }
      }
      catch (Exception e)
      {
        agent.IAgent_getModuleFeedback().error(module, "Error formatting host: " + e.getMessage());
        if (agent.IAgent_getModuleFeedback().isDebugEnabled(module))
        {
          agent.IAgent_getModuleFeedback().debug(module, e.getMessage(), e);
        }
      }

      name = StringUtils.replace(name, HOST, host);
    }
    return name;
  }

  private String replaceProtocol(String name, Object uri)
  {
    if (name.contains(PROTOCOL))
    {
      String protocol = DEFAULT;

      try
      {
        if (uri != null)
        {
          // The protocol token is filled from the URI's scheme field, for example http or https.
          protocol = (String) ReflectionUtils.getFieldValueOfObject(uri.getClass(), uri, "scheme");
          protocol = ReflectionUtils.formatToBeResourceSafe(protocol);
        }
      }
      catch (Exception e)
      {
        agent.IAgent_getModuleFeedback().error(module, "Error formatting protocol: " + e.getMessage());
        if (agent.IAgent_getModuleFeedback().isDebugEnabled(module))
        {
          agent.IAgent_getModuleFeedback().debug(module, e.getMessage(), e);
        }
      }

      name = StringUtils.replace(name, PROTOCOL, protocol);
    }
    return name;
  }
}
