/*
 * Collects the configuration of one host: its domain name, config directory and file, data
 * sources, and lists of hidden-visit filters, proxies, user agents, URL aliases, plugin
 * properties, graph events and product referers. The add methods append to these lists, and the
 * getters return the lists themselves rather than copies. Data sources are linked back to this
 * host both when they are added and when the directory is set. The statistics class and builder
 * are read from the first data source, so one must be added before those calls.
 */
package ch.galvovel.logpsychoanalyst;

import ch.galvovel.logpsychoanalyst.report.StatisticsBuilder;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import org.jdom.Element;

/**
 * Class which represents an Host parsed from the config.xml file.  
 * 
 */
public class Host {

  private Vector datasources = new Vector();
  private Vector hidden_visit_filters = new Vector();
  private Vector proxies = new Vector();
  private Vector multiple_proxies = new Vector();
  private Vector host_useragents = new Vector();
  private Vector host_useragents_list = new Vector();
  private Vector events = new Vector();
  private Vector url_aliases = new Vector();  
  private Vector url_aliases_params = new Vector(); 
  private Vector plugins_properties = new Vector();
  /**
   * Also returned by toString.
   */
  String domain_name;

 
  
  private File config_directory = null;
  File config_file = null;

  Element root = null;
  
  Vector product_referer_search_engine_keywords = new Vector(); // vector of String[]
  /**
   * Holds the group IDs of the ProductRefererGroup entries added through addProductReferer.
   */
  Vector product_referer_groups = new Vector();
  private ProcessingOptions processing_options = new ProcessingOptions();
 private Vector product_referers = new Vector();
 
  public Host() {}

  public Host(String domain_name, File config_directory) {
    setDomainName(domain_name);
    setCurrentDirectory(config_directory);
  }


  
  public void setCurrentDirectory(File config_directory) {
  	this.config_directory = config_directory;
  	// The config file is always config.xml inside the given directory; setConfigDirectory changes
  	// only the directory, not the file, and does not relink data sources.
  	this.config_file = new File(config_directory,"config.xml");
    // Points every data source added so far back at this host, so sources added before the
    // directory was set are linked too.
    Enumeration e = datasources.elements();
    while(e.hasMoreElements()) {
    	DataSource ds = (DataSource)e.nextElement();
    	ds.setHost(this);
    }
  }

  public void setDomainName(String domain_name) {   this.domain_name = domain_name;  }
  
  public File getConfigFile() { return config_file; }
  public File getConfigDirectory() { return config_directory; }
  public void setConfigDirectory(File config_directory) { this.config_directory = config_directory; }

  /**
   * Returns the domain name of this host. 
   */
  public String getDomainName() { return domain_name; }

  /**
   * Returns the class which was used for the statistics of this host.
   */
  public Class getStatisticsClass() {
    // Vector.firstElement throws NoSuchElementException when no data source has been added.
    DataSource ds = (DataSource)datasources.firstElement();
    return ds.getStatisticsClass();
  }
  

  /**
   * Returns the builder which was used for the statistics of this host.
   * 
   */
  public StatisticsBuilder getStatisticsBuilder() {
    DataSource ds = (DataSource)datasources.firstElement();
    return ds.getStatisticsBuilder();
  }

  public void addProductReferer(ProductReferer product_referer) {
    product_referers.add(product_referer);
    // Each referer also goes into one of two side lists: a group adds its group ID, and any other
    // referer is cast to ProductRefererKeywords and adds its keyword array.
    if(product_referer instanceof ProductRefererGroup)  product_referer_groups.add(((ProductRefererGroup)product_referer).getGroupID());
    else product_referer_search_engine_keywords.add(((ProductRefererKeywords)product_referer).getSearchEngineKeywordsArray());
  }

  public Vector getProductReferer() {
    return product_referers;
  }

  public void addProcessingOptions(ProcessingOptions processing_options) {
    // Replaces the single options object rather than adding to a list.
    this.processing_options = processing_options;
  }

  /**
   * Similar to getProcessingOptions() but returns the ProcessingOptions object directly 
   */
  public ProcessingOptions getProcessingOptionsAsProcessingOptions() {
	  return processing_options;
  }
  
  public Vector getProcessingOptions() {
    // Wraps the single options object in a new one-element Vector on every call.
    Vector v = new Vector();
    v.add(processing_options);
    return v;
  }
  

  public void addURLAlias(URLAlias url_alias) {
    url_aliases.add(url_alias);
  }

  public Vector getURLAlias() {
    return url_aliases;
  }


  public void addURLAliasParam(URLAliasParam url_alias_param) {
      url_aliases_params.add(url_alias_param);
  }

  public Vector getURLAliasParam() {
    return url_aliases_params;
  }
  
  public void addPluginProperties(PluginProperties plugin_properties) {
    plugins_properties.add(plugin_properties);
  }


  public Vector getPluginProperties() {
      return plugins_properties;
  }
  
  /**
   * Returns the properties for the corresponding plugin class, or null if no properties defined.   
   */  
  public PluginProperties getPluginProperties(String className) {
      // Linear search by exact class name that returns the first match.
      Enumeration e = plugins_properties.elements();
      while(e.hasMoreElements()) {
          PluginProperties p = (PluginProperties)e.nextElement();
          if(p.getClassName().equals(className)) return p;
      }
      return null;
  }

  
  public void addURLGroupParameters(URLGroupParameters url_group_parameters) {
    
  }
  
  /**
   *  Adds a data source to this host.
   */
  public void addDataSource(DataSource ds) {
  	// Rejects null before linking, so the list never holds a null data source.
  	if(ds==null) throw new RuntimeException("null argument");
    ds.setHost(this);
    datasources.add(ds);
  }

  /**
   * Gets the vector of data sources for this host.
   */
  public Vector getDataSource() {
    return datasources;
  }

  public void addHiddenVisitFilter(HiddenVisitFilter hv) {
    hidden_visit_filters.add(hv);
  }

  public Vector getHiddenVisitFilter() {
    return hidden_visit_filters;
  }


    public void addProxy(Proxy proxy) {
      proxies.add(proxy);
    }

    public Vector getProxy() {
      return proxies;
    }

    public void addMultipleProxy(MultipleProxy multiple_proxy) {
      multiple_proxies.add(multiple_proxy);
    }

    public Vector getMultipleProxy() {
      return multiple_proxies;
    }


    public void addHostUserAgent(HostUserAgent host_user_agent) {
      host_useragents.add(host_user_agent);
    }

    public Vector getHostUserAgent() {
      return host_useragents;
    }

    public void addHostUserAgentList(HostUserAgentList host_user_agent_list) {
      host_useragents_list.add(host_user_agent_list);
    }

    public Vector getHostUserAgentList() {
      return host_useragents_list;
    }


    public void addHistoryGraphEvent(HistoryGraphEvent event) {
      events.add(event);
    }

    public Vector getHistoryGraphEvent() {
      return events;
    }


  public Vector getProductRefererSearchEngineKeywords()
  {
    return product_referer_search_engine_keywords;
  }


  public Vector getProductRefererGroups()
  {
    return product_referer_groups;
  }

  public String toString() {
  	return domain_name;
  }

}
