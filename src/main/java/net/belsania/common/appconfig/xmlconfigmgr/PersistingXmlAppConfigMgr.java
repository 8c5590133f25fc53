package net.belsania.common.appconfig.xmlconfigmgr;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import mx4j.tools.adaptor.http.HttpAdaptor;
import mx4j.tools.adaptor.http.XSLTProcessor;

import net.belsania.common.appconfig.configmgr.ActivitySettings;
import net.belsania.common.appconfig.configmgr.AppConfigMgr;
import net.belsania.common.appconfig.configmgr.BCGMBeanInfoAssembler;
import net.belsania.common.appconfig.configmgr.BCGPersistentBeans;
import net.belsania.common.appconfig.configmgr.BCGXmlMBeanInfoAssembler;
import net.belsania.common.appconfig.configmgr.ManagedData;
import net.belsania.common.appconfig.exceptions.DuplicateObjectNameException;
import net.belsania.common.jmon.monitor.BCGLevel;
import net.belsania.common.jreutil.JreUtilities;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.FileSystemResource;

/**
 * 
 * PersistingXmlAppConfigMgr is a modified derivative of AppConfigMgr.<br>
 * AppConfigMgr prepares an application for JMX management. PersistingXmlAppConfigMgr adds the
 * persistence facilities of writing out Map entries to a file and reading them back in.<br>
 * If no MBeanServer has been set, init() creates one. Calling init() then brings up the
 * requested Map entries from the configuration file and sets up the HttpAdaptor.
 * By default, this class starts a HttpAdaptor to interface with HTTP (Web) requests.
 * Alternatively, a handled Map entry may hold httpConnectionSettings for the HttpAdaptor.
 * To use this the entry Map key and the adaptor use mode should be given to the
 * <code>PersistingXmlAppConfigMgr</code> constructor. With ADAPTOR_FROM_CONFIG, if this Map entry
 * is not available then the default HttpAdaptor settings are used unless
 * {@link #setUseDefaultHttpAdaptor(boolean)} has been set to false.<br>
 * <br>
 * Most settings can only be altered before init() has been called.
 * <br>
 * <u>Important Note: JMX Managed interface parameters use only the Primitive data types.</u><br>
 * 
 */
public class PersistingXmlAppConfigMgr
		extends AppConfigMgr
		implements BCGPersistentBeans
	{
	
	/**
	 * httpAdaptorUse value to configure default initAdaptor(). Default available values are:<br>
	 * ADAPTOR_DEFAULT<br>
	 * ADAPTOR_NONE<br>
	 * ADAPTOR_FROM_CONFIG<br>
	 * ADAPTOR_ONLY_FROM_CONFIG<br>
	 * 
	 * @see #setAdaptorUse(int)
	 * @see #ADAPTOR_NONE
	 * @see #ADAPTOR_FROM_CONFIG
	 * @see #ADAPTOR_ONLY_FROM_CONFIG
	 */
	public static final int ADAPTOR_DEFAULT				= 0;
	
	/**
	 * httpAdaptorUse value to configure no initAdaptor(). Default available values are:<br>
	 * ADAPTOR_DEFAULT, ADAPTOR_NONE, ADAPTOR_FROM_CONFIG, ADAPTOR_ONLY_FROM_CONFIG<br>.
	 * ADAPTOR_NONE prevents the automatic creation of a httpAdaptor in initAdaptor().<br>
	 * 
	 * @see #setAdaptorUse(int)
	 * @see #ADAPTOR_DEFAULT
	 * @see #ADAPTOR_FROM_CONFIG
	 * @see #ADAPTOR_ONLY_FROM_CONFIG
	 */
	public static final int ADAPTOR_NONE				= 1;
	
	/**
	 * httpAdaptorUse value to configure initAdaptor() to attempt to configure from
	 * httpConnectionSettings in the managed data. Default available values are:<br>
	 * ADAPTOR_DEFAULT, ADAPTOR_NONE, ADAPTOR_FROM_CONFIG, ADAPTOR_ONLY_FROM_CONFIG<br>.
	 * If the settings can't be found then the default HttpAdaptor startup is tried.
	 * 
	 * @see #setAdaptorUse(int)
	 * @see #ADAPTOR_DEFAULT
	 * @see #ADAPTOR_NONE
	 * @see #ADAPTOR_ONLY_FROM_CONFIG
	 */
	public static final int ADAPTOR_FROM_CONFIG			= 2;
	
	/**
	 * httpAdaptorUse value to configure initAdaptor() to require that a httpConnectionSettings
	 * instance is available in the managed data. Default available values are:<br>
	 * ADAPTOR_DEFAULT, ADAPTOR_NONE, ADAPTOR_FROM_CONFIG, ADAPTOR_ONLY_FROM_CONFIG<br>.
	 * If the settings can't be found then the HttpAdaptor is not created.
	 * 
	 * @see #setAdaptorUse(int)
	 * @see #ADAPTOR_DEFAULT
	 * @see #ADAPTOR_NONE
	 * @see #ADAPTOR_FROM_CONFIG
	 */
	public static final int ADAPTOR_ONLY_FROM_CONFIG	= 3;
	
	/**
	 * Variable to control what HttpAdaptor is started along with the management framework.<br>
	 * 
	 * @see #setAdaptorUse(int)
	 * @see #getAdaptorUse()
	 */
	private int adaptorUse						= ADAPTOR_DEFAULT;
	
	/**
	 * Option only used if adaptorUse is ADAPTOR_FROM_CONFIG or ADAPTOR_ONLY_FROM_CONFIG.
	 * This entry must refer to an entry in managed data to find a valid HttpAdaptor
	 * configuration.
	 * 
	 * @see #setAdaptorUse(int)
	 */
	private String httpAdaptorkey				= null;
	
	/**
	 * File Extension for the default bean configuration file.
	 */
	private final String XML_FILE_EXT 			= ".xml";
	
	/**
	 * Default Port value if no adaptor is configured.<br>
	 * Default value is 9090.<br>
	 * 
	 * @see #setHttpAdaptorPort(int)
	 * @see #getHttpAdaptorPort()
	 */
	private final int DEFAULT_HTTPADAPTOR_PORT	= 9090;
	
	/**
	 * Default Host value if no adaptor is configured.<br>
	 * Default is "localhost"<br>
	 * 
	 * @see #setHttpAdaptorHost(String)
	 * @see #getHttpAdaptorHost()
	 */
	private final String DEFAULT_HTTPADAPTOR_HOST 	= "localhost";
	
	/**
	 * Default Authentication value if no adaptor is configured.<br>
	 * Default is "none"<br>
	 * 
	 * @see #setHttpAdaptorAuthenticationMethod(String)
	 * @see #getHttpAdaptorAuthenticationMethod()
	 */
	private final String DEFAULT_HTTPADAPTOR_AUTHENTICATION_METHOD
												= "none";
	
	/**
	 * Used to store the MBServerName. Default if no MBServerName provided is "BCGI_MBeanServer"<br>
	 */
	private String mbeanServerName				= null;
	
	/**
	 * Default name for the MBeanServer<br>.<br>
	 */
	private final String DEFAULT_MBEAN_SERVER_NAME
												= "BCGI_MBeanServer";
	
	/**
	 * Format used for generating timestamp portion of file names when archiving previous export
	 * files. File names are derived from the original name with <code>"-"+timestamp</code>
	 * appended before the <code>*.xml</code> extension.
	 * The default pattern is "yyMMdd-HHmmss-SSS".
	 * @see #replaceOldFile(String,String)
	 * @see #getNextXMLArchiveNameByTime(String)
	 */
	protected final String ARCHIVE_SIMPLE_DATE_FORMAT		= "yyMMdd-HHmmss-SSS";
	
	/**
	 * Default name of the default configuration file. This is set in the properties folder at
	 * "properties/mbean-configuration.xml".
	 * @see #setDefaultManagedObjectsFile(String)
	 */
	protected final String DEFAULT_MANAGED_OBJECT_FILE
											= "properties/mbean-configuration.xml";
	/**
	 * Container for the default configuration file name and path.
	 * @see #DEFAULT_MANAGED_OBJECT_FILE
	 */
	protected String defaultManagedObjectsFile 	= DEFAULT_MANAGED_OBJECT_FILE;
	
	//JMX-Managed-Attribute - Export writes overwrite old file if true
	/**
	 * If set to true then the export function will write over previous file else it will archive.
	 * @see #exportToXML(String)
	 * @see #setOverwrite(boolean)
	 */
	private boolean	overwrite							= false;
	
	/**
	 * True if PersistingXmlAppConfigMgr should use the default HttpAdaptor.<br>
	 * 
	 * @see #setUseDefaultHttpAdaptor(boolean)
	 */
	private boolean useDefaultHttpAdaptor				= true;

	/**
	 * Port used in creating a default HttpAdaptor.<br>
	 * Default is DEFAULT_HTTPADAPTOR_PORT (9090).
	 * 
	 * @see httpConnectionSettings#getHttpPort()
	 * @see #setHttpAdaptorPort(int)
	 * @see #getHttpAdaptorPort()
	 */
	private int httpAdaptorPort							= DEFAULT_HTTPADAPTOR_PORT;

	/**
	 * Host address used in creating a default HttpAdaptor.<br>
	 * Default is DEFAULT_HTTPADAPTOR_HOST ("localhost").
	 * 
	 * @see httpConnectionSettings#getHttpHost()
	 * @see #setHttpAdaptorHost(String)
	 * @see #getHttpAdaptorHost()
	 */
	private String httpAdaptorHost						= DEFAULT_HTTPADAPTOR_HOST;

	/**
	 * Authentication method key used in creating a default HttpAdaptor.<br>
	 * Default is DEFAULT_HTTPADAPTOR_AUTHENTICATION_METHOD ("none").
	 * 
	 * @see #setHttpAdaptorAuthenticationMethod(String)
	 * @see #getHttpAdaptorAuthenticationMethod()
	 */
	private String httpAdaptorAuthenticationMethod		= DEFAULT_HTTPADAPTOR_AUTHENTICATION_METHOD;

	/**
	 * Holds the HttpAdaptor Instance. Only one running instance per MBServer is assumed.
	 * @see #setHttpAdaptor(HttpAdaptor)
	 * @see #getHttpAdaptor()
	 * @see #clearHttpAdaptor()
	 */
	private static HttpAdaptor httpAdaptor				= null;
	
	private int  rmiRegistryPort         = 0; // passed to JreUtilities.createMBeanServer()
	
	/**
	 * Default Constructor.
	 * 
	 * @see #setUseDefaultHttpAdaptor(boolean)
	 * @see #setAdaptorUse(int)
	 */
	public PersistingXmlAppConfigMgr() {
		super();
	}
	
	/**
	 * An alternate constructor that accepts a httpAdaptor instance for the MBeanServer. An optional
	 * defaultConfigFile can be provided to the standard configuration file path and name.
	 * <br>
	 * <code>httpAdaptor</code> can be set to <code>null</code> as not every application will use the 
	 * HTTP accessibility.
	 * 
	 * @param mbeanInfoAssembler Not used by this constructor.
	 * @param mbeanServer An external MBeanServer Instance. If this is <code>null</code>, a new 
	 * MBeanServer instance will be created by <code>init()</code>.
	 * @param httpAdaptor An HttpAdaptor to the MBeanServer. This can be <code>null</code> if one is
	 * not required.
	 * @param defaultConfigFile Optional configuration file which is imported by <code>init()</code>.<br>
	 * If <code>null</code> the current default file name is kept.
	 * 
	 * @see #setDefaultManagedObjectsFile(String)
	 * @see #setHttpAdaptor(HttpAdaptor)
	 */
	public PersistingXmlAppConfigMgr(BCGMBeanInfoAssembler mbeanInfoAssembler, MBeanServer mbeanServer, HttpAdaptor httpAdaptor, String defaultConfigFile) {
		super();
		try {
			if (mbeanServer != null) {
				setMbeanServer( mbeanServer );
			}
		} catch (Exception e) {
			cfgMgrLogger(BCGLevel.ERROR,e.toString());
		}
		if (httpAdaptor != null) {
			PersistingXmlAppConfigMgr.httpAdaptor = httpAdaptor;
		}
		if (defaultConfigFile != null) {
			defaultManagedObjectsFile = defaultConfigFile;
		}
	}
	
	/**
	 * This constructor differs from the default in that it accepts the configuration entries.
	 * 
	 * @param mbeanServer An external MBeanServer Instance. If this is <code>null</code>, a new 
	 * MBeanServer instance will be created by <code>init()</code>.
	 * @param configFile Optional configuration file which is imported by <code>init()</code>.<br>
	 * If <code>null</code> the current default file name is kept.
	 * @param descriptorFile Optional descriptor file for a BCGXmlMBeanInfoAssembler.
	 * @param httpAdaptorUse One of the ADAPTOR_* values.
	 * @param httpAdaptorkey Key of the managed data entry holding the httpConnectionSettings.
	 * @see #setDefaultManagedObjectsFile(String)
	 */
	public PersistingXmlAppConfigMgr(MBeanServer mbeanServer, String configFile, String descriptorFile, int httpAdaptorUse, String httpAdaptorkey) {
		super();
		try {
			if (mbeanServer != null) {
				setMbeanServer( mbeanServer );
			}
		} catch (Exception e) {
			cfgMgrLogger(BCGLevel.ERROR,e.toString());
		}

		// use the assembler only if the file name is defined
		if (descriptorFile != null) {
			BCGXmlMBeanInfoAssembler xmlAssembler = new BCGXmlMBeanInfoAssembler();
			xmlAssembler.setDescriptorFileName(descriptorFile);
			setMbeanInfoAssembler(xmlAssembler);
		}

		if (configFile != null) {
			defaultManagedObjectsFile = configFile;
		}
		
		setAdaptorUse(httpAdaptorUse);
		
		this.httpAdaptorkey = httpAdaptorkey;
	}
	
	public synchronized void terminateManagement(boolean autoPersistOnShutdown) {
		if(autoPersistOnShutdown) {
			persistAll(null);
		} 
		if (httpAdaptor != null) {
			// Unregistering stops the adaptor, so its thread ends and a later init can register a new one
			try {
				ObjectName objName = new ObjectName(new StringBuffer("mx4j:class=").append(httpAdaptor.getClass().getName()).append(",id=").append(httpAdaptor.getPort()).toString());
				if (getMbeanServer().isRegistered(objName)) {
					getMbeanServer().unregisterMBean(objName);
				}
			}
			catch (Exception e) {
				cfgMgrLogger(BCGLevel.ERROR,new StringBuffer("Unable to stop httpAdaptor: ").append(e.toString()).toString());
			}
		}
		httpAdaptor = null;
		super.terminateManagement();
	}
	
	/**
	 * Overridden entry method to configure and start the <code>MBeanServer</code>. This creates
	 * the MBeanServer if needed, imports the default configuration file, starts the HttpAdaptor
	 * and then calls the base class <code>init()</code>.
	 * @return Map of ManagedObjects for this.
	 * @throws Exception if the import or the base class initialization fails.
	 */
	public synchronized Map init()
			throws Exception	{
		if (getMbeanServer()==null) {
			try {
				setMbeanServer( JreUtilities.createMBeanServer(getMbeanServerName(), DEFAULT_MBEAN_SERVER_NAME, getRmiRegistryPort()) );
			}
			catch (Exception e) {
				cfgMgrLogger(BCGLevel.ERROR,new StringBuffer("PersistingXmlAppConfigMgr init() error: ").append(e.toString()).toString());
			}
		}
		try {
			if (getDefaultManagedObjectsFile().length()!=0) {
				importFromXML(getDefaultManagedObjectsFile());
			}
			initAdaptor();
			return super.init();
		}
		catch (Exception e) {
			cfgMgrLogger(BCGLevel.ERROR,new StringBuffer("PersistingXmlAppConfigMgr initialization failed.  ").append(e.toString()).toString());
			throw (e);
		}
	}
	// Creates, registers and starts the HttpAdaptor as configured by adaptorUse.
	protected synchronized void initAdaptor()
			throws Exception	{
		try {
		
			//Initialize the Communicator Connections
			if (getHttpAdaptor()==null) {
				httpConnectionSettings customSettings = null;
	
				switch(getAdaptorUse()) {
					case(ADAPTOR_NONE): {
						return;
					}
					case(ADAPTOR_FROM_CONFIG):
					case(ADAPTOR_ONLY_FROM_CONFIG): {
						Object obj = getObjectFromMap_NoDomain(httpAdaptorkey, getManagedDataMap());
						if(obj instanceof httpConnectionSettings) {
							customSettings = (httpConnectionSettings)obj;
						}
					}
				}
				
				// Don't start if no config and this is set to ONLY_FROM_CONFIG
				if ((getAdaptorUse()==ADAPTOR_ONLY_FROM_CONFIG) && (customSettings==null)) {
					return;
				}
				
				switch(getAdaptorUse()) {
						case(ADAPTOR_FROM_CONFIG):
						case(ADAPTOR_ONLY_FROM_CONFIG): {
							if (customSettings!=null) {
								httpAdaptorPort = customSettings.getHttpPort();
								httpAdaptorHost = customSettings.getHttpHost();
							}
						}
					}
				if ((getHttpAdaptor()==null) && (isUseDefaultHttpAdaptor())) {
					// Start the default httpAdaptor
					HttpAdaptor httpAdaptor = new HttpAdaptor();
					httpAdaptor.setPort(httpAdaptorPort);
					httpAdaptor.setHost(httpAdaptorHost);
					httpAdaptor.setAuthenticationMethod(httpAdaptorAuthenticationMethod);
					//create XSLTProcessor for default html presentation
					XSLTProcessor xsltProcessor = new XSLTProcessor();
					httpAdaptor.setProcessor( xsltProcessor );
					setHttpAdaptor(httpAdaptor);
				}
			}
		
			if (getHttpAdaptor()!=null) {
				ObjectName objName = new ObjectName(new StringBuffer("mx4j:class=").append(getHttpAdaptor().getClass().getName()).append(",id=").append(getHttpAdaptor().getPort()).toString());
				if ( getMbeanServer().isRegistered(objName) ) {
					cfgMgrLogger(BCGLevel.INFO,"Skipping additional httpAdaptor startup. One already registered for this server.");
				}
				else {
				try {
					if (getMbeanServer().registerMBean(getHttpAdaptor(), objName)==null) {
						cfgMgrLogger(BCGLevel.INFO,"Skipping httpAdaptor startup. Unable to register.");
						clearHttpAdaptor();
					}
					else {
						cfgMgrLogger(BCGLevel.NOTIFICATION,new StringBuffer("httpAdaptor registered with Port: ").append(getHttpAdaptor().getPort()).append(", Host: ").append(getHttpAdaptor().getHost()).append(", Authentication method: ").append(getHttpAdaptor().getAuthenticationMethod()).toString());
					}
				}
				catch (Exception e) {
					cfgMgrLogger(BCGLevel.WARN,new StringBuffer("Skipping httpAdaptor startup. PersistingXmlAppConfigMgr unable to register httpAdaptor: ").append(e.toString()).toString());
					clearHttpAdaptor();
				}
				}
			}
			if (getHttpAdaptor()!=null) {
				if (getHttpAdaptor().isActive()==false) {
					try {
						cfgMgrLogger(BCGLevel.INFO,"httpAdaptor starting");
						getHttpAdaptor().start();
					}
					catch (IOException e){
						cfgMgrLogger(BCGLevel.ERROR,"httpAdaptor startup failed");
						e.printStackTrace();
					}
				}
			}
			if (getHttpAdaptor()==null) {
				cfgMgrLogger(BCGLevel.INFO,"Skipping httpAdaptor startup");
			}
		}
		catch (Exception e) {
			cfgMgrLogger(BCGLevel.ERROR,new StringBuffer("PersistingXmlAppConfigMgr init() error: ").append(e.toString()).toString());
		}
	}
	
	/**
	 * Sets the path and name for the configuration file loaded when this managed resources are
	 * created. The default file name is in the constant <code>DEFAULT_MANAGED_OBJECT_FILE</code>.
	 * @see #DEFAULT_MANAGED_OBJECT_FILE
	 * @ManagedAttribute(description="Default XML file for management configuration.")
	 */
	public synchronized void setDefaultManagedObjectsFile(String defaultManagedObjectsFile) {
		this.defaultManagedObjectsFile = defaultManagedObjectsFile; 
	}
	
	/**
	 * Reports in the displayable <code>String</code> path and name for the configuration file loaded
	 * when this managed resources are created. The provided setter will override the default file
	 * name stored in the constant <code>DEFAULT_MANAGED_OBJECT_FILE</code>.
	 * @ManagedAttribute(description="Default XML file for management configuration.")
	 * @see #setDefaultManagedObjectsFile(String)
	 */
	public synchronized String getDefaultManagedObjectsFile() {
		return defaultManagedObjectsFile; 
	}

	/**
	 * Get the flag that indicates if an existing file should be overwritten or archived on export.
	 * @return True if export will overwrite the old file else an archive of the old name
	 * is created.
	 * 
	 * @ManagedAttribute(description="Does export overwrite or archive old file.")
	 * @see #setOverwrite(boolean)
	 * @see #exportToXML(String)
	 */
	public synchronized boolean isOverwrite() {
		return overwrite;
	}

	/**
	 * Sets the flag that indicates if an existing file should be overwritten or archived on export.
	 * If overwrite is set to true then export will write over previous file else it will archive the
	 * old file using the datformat <em>yyMMdd-HHmmss-SSS</em> appended before the extension (.xml).
	 * @param overwrite True if the export method should overwrite the old file of the same name.
	 * The default is false. 
	 * @ManagedAttribute(description="Does export overwrite or archive old file.")
	 * @see #isOverwrite()
	 * @see #exportToXML(String)
	 */
	public synchronized void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	/**
	 * Export configured beans to their persist destinations in XML format. If
	 * <code>managedData</code> is <code>null</code> every destination found in the managed data is
	 * written, otherwise only the destination of the passed entry. This is used by
	 * <code>terminateManagement(boolean)</code> to save existing beans. The existing files are
	 * replaced or archived depending on the <code>overwrite</code> setting.
	 * @see #exportToXML(String)
	 * @see #persistEntry(String)
	 */
	protected synchronized void persistAll(ManagedData managedData)
	{
		HashSet destinations = new HashSet();
		Iterator iter = null;
		if (managedData==null) {
			Map map = getManagedDataMap();
			Set set = map.keySet();
			iter = set.iterator();
			while (iter.hasNext()) {
				ManagedData md = (ManagedData)map.get(iter.next());
				if ((md.getPersistDestination()!=null) && (!destinations.contains(md.getPersistDestination()))) {
					destinations.add((String)md.getPersistDestination());
				}
			}
		} else {
			destinations.add((String)managedData.getPersistDestination());
		}
		iter = destinations.iterator();

		while (iter.hasNext()) {
			exportToXML((String)iter.next());
		}
		
	}
	
	/**
	 * Write out the persist destination of the entry associated with this key.
	 * If the key is not found directly, the keys are compared as ObjectNames.
	 * If no entry is found then nothing is written and an error is logged.
	 * @param key Key for the entry to save.
	 * @see #exportToXML(String)
	 */
	public synchronized void persistEntry(String key)
	{
		Map map = getManagedDataMap();
		ManagedData md = (ManagedData)map.get(key);
		String strError = null;
		if (md==null) {
			// See if normalized domain-less ObjectName works
			try {
				ObjectName keyObjName = new ObjectName(key);
				Iterator iter = map.keySet().iterator();
				while (iter.hasNext()) {
					String sKey = new String((String)iter.next());
					ObjectName mappedObjName = new ObjectName(sKey);
					
					if (keyObjName.equals(mappedObjName)) {
						md = (ManagedData)map.get(sKey);
						break;
					}
				}
			} catch (MalformedObjectNameException e) {
				strError = e.getMessage();
			} catch (NullPointerException e) {
				strError = e.getMessage();
			}
				
		}
		if (md==null) {
			if (strError==null) {
				strError = new String("No entry for key found");
			}
			cfgMgrLogger(BCGLevel.ERROR,new StringBuffer("Failed to persist entry for key :").append(key).append(". ").append(strError).toString());
			return;
		}
		exportToXML((String)md.getPersistDestination());
	}
	
	/**
	 * Library method to write out all entries whose persist destination is the passed file in a
	 * restorable XML format.<br>
	 * <u>Important Note: JMX Managed Attribute parameters can use only the Primitive data types.</u>
	 * 
	 * <h3>The basic XML output:</h3>
	 * 
	 * <pre>
	 * &lt;?xml version=&quot;1.0&quot; ?&gt;
	 * &lt;!DOCTYPE beans PUBLIC &quot;-//SPRING//DTD BEAN//EN&quot; &quot;http://www.springframework.org/dtd/spring-beans.dtd&quot;&gt;
	 * &lt;beans&gt;
	 * 	&lt;bean id=&quot;VersionFormat&quot; class=&quot;java.lang.String&quot; &gt;
	 * 	&lt;!-- Version 0000 means undefined --&gt;
	 * 		&lt;constructor-arg type=&quot;java.lang.String&quot;&gt;&lt;value&gt;0000&lt;/value&gt;&lt;/constructor-arg&gt;
	 * 	&lt;/bean&gt;
	 * 	&lt;bean id=&quot;PersistingBeanMap&quot; class=&quot;java.util.HashMap&quot; &gt;
	 * 		&lt;constructor-arg&gt;
	 * 			&lt;map&gt;
	 * 				&lt;entry key=&quot;com.whatever.Object:key=value,name=tag&quot;&gt;
	 * 					&lt;bean class=&quot;com.whatever.Object&quot;&gt;
	 * 						&lt;property name=&quot;AClass&quot; value=&quot;net.belsania.common.Object&quot;/&gt;
	 * 						&lt;property name=&quot;variable1&quot; value=&quot;1&quot;/&gt;
	 * 						&lt;property name=&quot;variable2&quot; value=&quot;0.25&quot;/&gt;
	 * 					&lt;/bean&gt;
	 * 				&lt;/entry&gt;
	 * 			&lt;/map&gt;
	 * 		&lt;/constructor-arg&gt;
	 * 	&lt;/bean&gt;
	 * &lt;/beans&gt;
	 * </pre>
	 * 
	 * <p>
	 * java.util.ArrayList and java.util.HashMap fields are written as list and map properties,
	 * all other fields with their <code>toString()</code> value.
	 * </p>
	 * 
	 * @param sPathAndName The path and name of the file to export to. Nothing is written if this
	 * is <code>null</code> or empty.
	 * 
	 * @see #importFromXML(String)
	 */
	public synchronized void exportToXML(String sPathAndName)
	{
		if ((sPathAndName == null) || (sPathAndName.length() == 0)) {
			return;
		}
		String filePath = getPathPart(sPathAndName);
		String fileName = getFileNamePart(sPathAndName);
		if (BCGLevel.FINEST.isGreaterOrEqual(AppConfigMgr.getDefaultLogLevel())) {
			cfgMgrLogger(BCGLevel.FINEST,new StringBuffer("Export - file path[").append(filePath).append("] file name[").append(fileName).append( "]").toString());
		}
		String tempFileName = new StringBuffer(filePath).append("temp_").append(fileName).toString();
		File tempFile = new File(tempFileName);
		// Make clean file to write to
		tempFile.delete();
		
		// Get map for saved objects
		Map map = getManagedDataMap();
		BufferedWriter out = null;
		try { 
			out = new BufferedWriter(new FileWriter(tempFileName));
			exportXmlHeader(out);
			Set set = map.keySet();
			Iterator iter = set.iterator();
			while (iter.hasNext())
			{
				String sKey = (String) iter.next();
				ManagedData md = (ManagedData)map.get(sKey);
				if (md.getPersistDestination() instanceof String && sPathAndName.equals(md.getPersistDestination())) {
					exportObjectToXml(out, md, sKey);
				}
			}
			exportXmlTail(out);
			out.close();
			replaceOldFile(tempFileName,new StringBuffer(filePath).append(fileName).toString());
		}
		catch (IOException e) {
			cfgMgrLogger(BCGLevel.ERROR,new StringBuffer("Failed writing to temp file:").append(tempFileName).append(" . Changes not saved. IOException: ").append(e).toString());
		}
		catch (Exception e) {
			cfgMgrLogger(BCGLevel.ERROR,new StringBuffer("Failed writing to temp file:").append(tempFileName).append(" . Changes not saved. Exception: ").append(e).toString());
		}
		finally {
			if (out != null) {
				try {
					out.close();
				}
				catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Method to write out an object to subpart of standard XML format file.<br>
	 * 
	 * <h3>The basic XML output for a bean is:</h3>
	 * <pre>
	 * 				&lt;entry key=&quot;com.whatever.Object:key=value,name=tag&quot;&gt;
	 * 					&lt;bean class=&quot;com.whatever.Object&quot;&gt;
	 * 						&lt;property name=&quot;AClass&quot; value=&quot;net.belsania.common.Object&quot;/&gt;
	 * 						&lt;property name=&quot;variable1&quot; value=&quot;1&quot;/&gt;
	 * 						&lt;property name=&quot;variable2&quot; value=&quot;0.25&quot;/&gt;
	 * 					&lt;/bean&gt;
	 * 				&lt;/entry&gt;
	 * </pre>
	 * 
	 * <p>
	 * java.util.ArrayList and java.util.HashMap fields are written as list and map properties
	 * using <code>Object.toString()</code> for the elements; all other fields are written with
	 * their <code>toString()</code> value.
	 * </p>
	 * 
	 * @param out Open BufferredWriter with current file to modify.
	 * @param md An instantiated bean object with ManagedData elements to save as XML.
	 * @param sKey Key used to store this Object in the Map. This is written as the entry key.
	 * @throws IOException on file problems
	 * @throws Exception on mapping problems
	 * @see #exportToXML(String)
	 * @see #persistAll(ManagedData)
	 * @see #persistEntry(String)
	 * @see #importFromXML(String)
	 */
	protected void exportObjectToXml(BufferedWriter out,ManagedData md,String sKey) throws IOException,Exception
	{
		Object obj = md.getManagedObject();
		Class c = obj.getClass();
		writeln(out,new StringBuffer("\t\t\t\t<entry key=\"").append(escapeXml(sKey)).append("\">").toString());
		writeln(out,new StringBuffer("\t\t\t\t\t<bean class=\"").append(c.getName()).append("\">").toString());

		Map persistMap = getPersistingFields(md.getModelMBean());
		Set fSet = persistMap.keySet();
		Iterator fIter = fSet.iterator();
		while (fIter.hasNext())
		{
			String sName = (String) fIter.next();
			Object propObj = persistMap.get(sName);
			if (propObj == null) {
				// an unset attribute keeps the bean's default on the next load
				continue;
			}
			if (propObj instanceof ArrayList) {
				ArrayList array = (ArrayList)propObj;
				writeln(out,new StringBuffer("\t\t\t\t\t\t<property name=\"").append(sName).append("\">").toString());
				writeln(out,"\t\t\t\t\t\t\t<list>");
				for (int i = 0; i < array.size(); i++) {
					String sValue = array.get(i).toString();
					writeln(out,new StringBuffer("\t\t\t\t\t\t\t\t<value>").append(escapeXml(sValue)).append("</value>").toString());
				}
				writeln(out,"\t\t\t\t\t\t\t</list>");
				writeln(out,"\t\t\t\t\t\t</property>");
			} else if (propObj instanceof HashMap) {
				HashMap map = (HashMap)propObj;
				writeln(out,new StringBuffer("\t\t\t\t\t\t<property name=\"").append(sName).append("\">").toString());
				writeln(out,"\t\t\t\t\t\t\t<map>");
				Iterator it = map.keySet().iterator();
				while (it.hasNext()) {
					String skey = (String) it.next();
					String sValue = map.get(skey).toString();
					writeln(out,new StringBuffer("\t\t\t\t\t\t\t\t<entry key=\"").append(escapeXml(skey)).append("\" value=\"").append(escapeXml(sValue)).append("\"/>").toString());
				}
				writeln(out,"\t\t\t\t\t\t\t</map>");
				writeln(out,"\t\t\t\t\t\t</property>");
			} else {
				String sValue = propObj.toString();
				writeln(out,new StringBuffer("\t\t\t\t\t\t<property name=\"").append(sName).append("\" value=\"").append(escapeXml(sValue)).append("\"/>").toString());
			}
		}
		writeln(out,"\t\t\t\t\t</bean>");
		writeln(out,"\t\t\t\t</entry>");
	}
	
	/**
	 * Escapes the characters that would break an XML attribute or element value.
	 */
	private String escapeXml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	/**
	 * Method to write out a header subpart of this type of XML format file.<br>
	 * <h3>The basic XML output is:</h3>
	 * <pre>
	 * &lt;?xml version=&quot;1.0&quot; ?&gt;
	 * &lt;!DOCTYPE beans PUBLIC &quot;-//SPRING//DTD BEAN//EN&quot; &quot;http://www.springframework.org/dtd/spring-beans.dtd&quot;&gt;
	 * &lt;beans&gt;
	 * 	&lt;bean id=&quot;VersionFormat&quot; class=&quot;java.lang.String&quot; &gt;
	 * 	&lt;!-- Version 0000 means undefined --&gt;
	 * 		&lt;constructor-arg type=&quot;java.lang.String&quot;&gt;&lt;value&gt;0000&lt;/value&gt;&lt;/constructor-arg&gt;
	 * 	&lt;/bean&gt;
	 * 	&lt;bean id=&quot;PersistingBeanMap&quot; class=&quot;java.util.HashMap&quot; &gt;
	 * 		&lt;constructor-arg&gt;
	 * 			&lt;map&gt;
	 * </pre>
	 * 
	 * @param out Open BufferredWriter with current file to modify.
	 * @throws IOException
	 * @see #exportXmlTail(BufferedWriter)
	 * @see #exportObjectToXml(BufferedWriter, ManagedData, String)
	 */
	protected void exportXmlHeader(BufferedWriter out)
		throws IOException
	{
		writeln(out,"<?xml version=\"1.0\" ?>");
		writeln(out,"<!DOCTYPE beans PUBLIC \"-//SPRING//DTD BEAN//EN\" \"http://www.springframework.org/dtd/spring-beans.dtd\">");
		writeln(out,"<beans>");
		writeln(out,"\t<bean id=\"VersionFormat\" class=\"java.lang.String\" >");
		writeln(out,"\t<!-- Version 0000 means undefined -->");
		writeln(out,"\t\t<constructor-arg type=\"java.lang.String\"><value>0000</value></constructor-arg>");
		writeln(out,"\t</bean>");
		writeln(out,"\t<bean id=\"PersistingBeanMap\" class=\"java.util.HashMap\" >");
		writeln(out,"\t\t<constructor-arg>");
		writeln(out,"\t\t\t<map>");
	}
	
	/**
	 * Method to write out a tail subpart of this type of XML format file.<br>
	 * <h3>The basic XML output is:</h3>
	 * <pre>
	 * 			&lt;/map&gt;
	 * 		&lt;/constructor-arg&gt;
	 * 	&lt;/bean&gt;
	 * &lt;/beans&gt;
	 * </pre>
	 * 
	 * @param out Open BufferredWriter with current file to modify.
	 * @throws IOException
	 * @see #exportXmlHeader(BufferedWriter)
	 * @see #exportObjectToXml(BufferedWriter, ManagedData, String)
	 */
	protected void exportXmlTail(BufferedWriter out)
		throws IOException
	{
		writeln(out,"\t\t\t</map>");
		writeln(out,"\t\t</constructor-arg>");
		writeln(out,"\t</bean>");
		writeln(out,"</beans>");
	}

	/**
	 * Primitive routine to write out the line with a line separator to the existing file stream.
	 * @param outWriter An open BufferedWriter.
	 * @param sLine String to write out to the passed stream.
	 * @throws IOException If the write to the stream fails.
	 */
	private void writeln(BufferedWriter outWriter, String sLine)
		throws IOException
	{
	    outWriter.write(sLine);
	    outWriter.newLine();
	}
	
	/**
	 * Method to import an XML file to configure managed objects.<br>
	 * <code>init()</code> imports from the file named in defaultManagedObjectsFile.
	 * 
	 * @param sPathAndName The name of the XML file to import.
	 * @return Map of the imported managed objects by MBean key.
	 * <p>
	 * Important Note: JMX Managed interface parameters use only the Primitive data types.<br>
	 * 
	 * @see #exportToXML(String)
	 * @ManagedOperation(description="Import and add persistent beans from XML")
	 * @ManagedOperationParameters({@ManagedOperationParameter(description="File name", name="fileName")})
	 */
	public synchronized Map importFromXML(String sPathAndName)
			throws DuplicateObjectNameException, MalformedObjectNameException, Exception	{
		HashMap mgObjMap = null; 
		cfgMgrLogger(BCGLevel.INFO,new StringBuffer("Importing persistent objects from: ").append(sPathAndName).toString());
		BeanFactory beanFactory = null;
		try {
			beanFactory = new XmlBeanFactory(new FileSystemResource(sPathAndName));
		}
		catch (Exception e) {
			String sMsg = new StringBuffer("importFromXML failure. File name: ").append(sPathAndName).append(". ").append(e).toString();
			cfgMgrLogger(BCGLevel.ERROR, sMsg);
			throw new Exception(new StringBuffer(sMsg).append(" ").append(e.toString()).toString());
		}
		String sVer = (String)beanFactory.getBean("VersionFormat");
		if ((sVer==null) || (sVer.length()<(1))) {
			String sMsg = "Missing VersionFormat information.";
			cfgMgrLogger(BCGLevel.ERROR, sMsg);
			throw new Exception(sMsg);
		}
		cfgMgrLogger(BCGLevel.INFO,new StringBuffer(sPathAndName).append(" XML VersionFormat: ").append(sVer).toString());
		mgObjMap = (HashMap)beanFactory.getBean("PersistingBeanMap");
		if (sVer.compareTo("0000")==0){
			addManagedData(mgObjMap,sPathAndName);
			HashMap tempMap = new HashMap(mgObjMap.size());
			Set set=mgObjMap.keySet();
			Iterator iter=set.iterator();
			while(iter.hasNext()){
				String sKey=(String)iter.next();
				
				String mbeanKey = getMBeanKey(sKey);
				Object obj = mgObjMap.get(sKey);
				if(obj instanceof ManagedData ){
					tempMap.put(mbeanKey,((ManagedData)obj).getManagedObject());
				}else{
					tempMap.put(mbeanKey, obj);
				}
			}
			return tempMap;
		}
		else {
			String sMsg = new StringBuffer("Invalid VersionFormat of ").append(sVer).append(" in file ").append(sPathAndName).toString();
			cfgMgrLogger(BCGLevel.ERROR, sMsg);
			throw new Exception(sMsg);
		}
	}
	
	
	
	/**
	 * Method to add ManagedData entries with their persistence destination.
	 * Entries that are not ManagedData are wrapped in a new ManagedData with the passed
	 * sPathAndName as destination. ManagedData entries with an empty destination get sPathAndName.
	 * If the persist destination of a ManagedData entry is set and not a <code>String</code>, an exception
	 * is thrown.
	 * 
	 * @param map New entries, ManagedData or plain objects, by key.
	 * @param sPathAndName The import file source for these entries. An existing persistence
	 * destination value in an entry is kept.
	 * 
	 * @throws DuplicateObjectNameException if two keys map to the same MBean key
	 * @throws Exception if a ManagedData entry has a persist destination that is set and not a String
	 * @throws MalformedObjectNameException if ObjectNames in configFile not well formatted
	 * @see #addObjectToManagedData(String, Object, String)
	 * @see #importFromXML(String)
	 * @see #exportToXML(String)
	 */
	public synchronized void addManagedData(Map /*<String,ManagedData or Object>*/ map, String sPathAndName)
			throws DuplicateObjectNameException, MalformedObjectNameException, Exception {
		if ((map==null) || map.isEmpty()) {
			return;
		}
		HashMap tempMap = new HashMap(map.size());
		Set set = map.keySet();
		Iterator iter = set.iterator();
		while (iter.hasNext()) {
			String sKey = (String) iter.next();
			ManagedData md;
			Object obj = map.get(sKey);
			if (obj instanceof ManagedData) {
				md = (ManagedData)obj;
				if ((md.getPersistDestination()==null) || (md.getPersistDestination() instanceof String)) {
					if ( (md.getPersistDestination()==null) || 
						 (((String)md.getPersistDestination()).length()==0) ) {
						// This inits a new entry
						md.setPersistDestination(new String(sPathAndName));
					}
					// else do nothing. Keep the entry at the current file name
				} else {
					// If the persisting destination is not
					// a String then this is a serious mistake.
					// Only String is acceptable for this bean.
					String sMsg = new String(new StringBuffer("Bad persistent data format in ManagedData instance from ").append(sPathAndName).append(" for key: ").append(sKey).toString());
					cfgMgrLogger(BCGLevel.ERROR, sMsg);
					throw new Exception(sMsg);
				}
			} else {
				md = new ManagedData(ActivitySettings.PERSIST_ON_UPDATE | ActivitySettings.PERSIST_ON_MANAGEMENT_ENDED, sPathAndName, obj);
			}

			// Change to NotRegistered when added to management
			md.changeStateToNotRegistered();
			String mbeanKey = getMBeanKey(sKey);
			if ( tempMap.containsKey(mbeanKey) ) {
				if (mbeanKey.equals(sKey)) {
					throw new DuplicateObjectNameException(new StringBuffer("Key :").append(mbeanKey).append(" already in use.").toString());
				} else {
					throw new DuplicateObjectNameException(new StringBuffer("Key :").append(mbeanKey).append("(").append(sKey).append(") already in use.").toString());
				}
			}
			tempMap.put(mbeanKey, md);
		}

		addManagedData(tempMap);
	}
	
	public synchronized void addObjectToManagedData(String sKey,Object obj,String sPathAndName)
			throws DuplicateObjectNameException, MalformedObjectNameException, Exception {
		ManagedData md;

		if (obj instanceof ManagedData) {
			((ManagedData)obj).setPersistDestination(sPathAndName);
			md = (ManagedData)obj;
		} else {
			md = new ManagedData(ActivitySettings.PERSIST_ON_UPDATE | ActivitySettings.PERSIST_ON_MANAGEMENT_ENDED, sPathAndName, obj);
		}
		
		addObjectToManagedData(sKey ,md);
	}

	/**
	 * Get file path Returns a String that represents the portion of this abstract pathname that
	 * precedes the last occurrence of the name separator character.  If this abstract
	 * pathname contains no name separator then <code>""</code> is returned.  
	 * 
	 * @return String file path including the final file name separator character.
	 * @see java.io.File#getParent() for another option.
	 */
	protected String getPathPart(String sPathAndName) {
		int i = sPathAndName.lastIndexOf('/');
		if (i<0) i=sPathAndName.lastIndexOf('\\');
		if (1>i) return "";
		return sPathAndName.substring(0,i+1);
	}
	
	/**
	 * Get file filename. Returns a String that represents the portion of this abstract
	 * pathname that follows the last occurrence of the name separator character.  If this abstract
	 * pathname contains no name separator then the entire pathname is returned.
	 * 
	 * @return String file name with no preceding file path.
	 * @see java.io.File#getName() for another option.
	 */
	protected String getFileNamePart(String sPathAndName) {
		int i = sPathAndName.lastIndexOf('/');
		if (i<0) i=sPathAndName.lastIndexOf('\\');
		if (sPathAndName.length()<=(i+1)) return "";
		return sPathAndName.substring(i+1);
	}
	
	/**
	 * Replaces the old destination file with the newly written source file. By default the old file
	 * is archived with the date-time appended between the file name and file extension.
	 * If field <code>overwrite</code> is set to true then the old file is deleted.
	 * If archiving fails the old file is deleted.
	 * 
	 * @param srcFileName An existing file name
	 * @param destFileName The old file to be replaced.
	 * @see #overwrite
	 * @see #isOverwrite()
	 * @see #setOverwrite(boolean)
	 * @see #getNextXMLArchiveNameByTime(String)
	 */
	private synchronized void replaceOldFile(String srcFileName, String destFileName) {
		File destFile = new File(destFileName);
		File srcFile = new File(srcFileName);
		if (destFile.exists()) {
			if (overwrite==false) {
				// move old file to alternate name
				try {
					cfgMgrLogger(BCGLevel.FINEST,new StringBuffer("Renaming previous file:").append(destFileName).append(" to ").append(destFileName).append("<date-time-stamp>").toString());
					destFile.renameTo( new File(getNextXMLArchiveNameByTime(destFileName)) );
				}
				catch (IOException e) {
					cfgMgrLogger(BCGLevel.ERROR,new StringBuffer("Unable to rename temp file before changing contents:").append(destFileName).append(". ").append(e.toString()).toString());
					destFile.delete();
				}
			} else {
				// delete old file
				destFile.delete();
			}
		}
		// move new file to old file name
		cfgMgrLogger(BCGLevel.FINEST,new StringBuffer("Renaming src file:").append(srcFileName).append(" to ").append(destFileName).toString());
		if (!srcFile.renameTo( new File(destFileName) )) {
			cfgMgrLogger(BCGLevel.ERROR,new StringBuffer("Unable to rename file:").append(srcFileName).append(" to ").append(destFileName).toString());
		}
	}
	
	/**
	 * Returns a unique XML file archive name based on the current system time. The name
	 * replaces .xml at the back of the old name with the current date-time and an ".xml" extension;
	 * a name without ".xml" gets the date-time and ".xml" appended.
	 * The archive date-time stamp is of the format <em>yyMMdd-HHmmss-SSS</em>. For example,
	 * an original file name of <var>mbean-configuration.xml</var> would turn into
	 * <var>mbean-configuration-050802-164948-555.xml</var>.<br>
	 * If that name is taken, "-1" up to "-24" is appended before the extension.
	 * 
	 * @param fileName The original name of the file to be replaced.
	 * @return Newly constructed unique old file name storing the passed fileName.
	 * @throws IOException If a unique file name can't be found.
	 * @see #replaceOldFile(String, String)
	 */
	private synchronized String getNextXMLArchiveNameByTime(String fileName)
		throws IOException
	{
		Date now = new Date(System.currentTimeMillis());
		int n = fileName.lastIndexOf(XML_FILE_EXT);
		SimpleDateFormat fileSdf = new SimpleDateFormat(ARCHIVE_SIMPLE_DATE_FORMAT);
		String newFileName;
		if (n!=-1) {
			newFileName = new StringBuffer(fileName.substring(0, n)).append("-").append(fileSdf.format(now)).append(".xml").toString();
		}
		else {
			newFileName = new StringBuffer(fileName).append("-").append(fileSdf.format(now)).append(".xml").toString();
		}
		if (!new File(newFileName).exists()) {
			return newFileName;
		}
		// See if can make name with "-<another number>" that is not taken.
		n = newFileName.lastIndexOf(XML_FILE_EXT);
		for (int i=1; i<25; i++) {
			String s = new StringBuffer(newFileName.substring(0,n)).append("-").append(i).append(XML_FILE_EXT).toString();
			if (!new File(s).exists()) { 
				return s;
			}
		}
		String sError = new String(new StringBuffer("Unable to archive previous file (").append(fileName).append(") to unique name").toString());
		cfgMgrLogger(BCGLevel.ERROR,sError);
		// If unique name not found, throw IOException
		throw new IOException(sError);
	}
	
	/**
	 * Directly return the HTTP adapter if one is set. The default port is DEFAULT_HTTPADAPTOR_PORT and
	 * the default address is DEFAULT_HTTPADAPTOR_HOST. The authentication method is configured
	 * to the default DEFAULT_HTTPADAPTOR_AUTHENTICATION_METHOD.<br>
	 * @return current HttpAdaptor instance or <code>null</code>.
	 * 
	 * @see #setHttpAdaptor(HttpAdaptor)
	 * @see #clearHttpAdaptor()
	 */
	public static synchronized HttpAdaptor getHttpAdaptor() {
		return httpAdaptor;
	}
	/**
	 * Optionally added HttpAdaptor if external JMX management is desired. The default port is DEFAULT_HTTPADAPTOR_PORT 
	 * and the default address is DEFAULT_HTTPADAPTOR_HOST. The authentication method is configured
	 * to the default DEFAULT_HTTPADAPTOR_AUTHENTICATION_METHOD.<br>
	 * The adaptor can only be set before PersistingXmlAppConfigMgr is initialized; afterwards the
	 * call is ignored.<br>
	 * Throws Exception if there was already an existing Http Adaptor.<br>
	 * Only one adaptor is kept at a time.
	 * 
	 * @throws Exception If an adaptor in in use when a new one is desired.
	 * @see #getHttpAdaptor()
	 * @see #clearHttpAdaptor()
	 * @see #setUseDefaultHttpAdaptor(boolean)
	 */
	public synchronized void setHttpAdaptor(HttpAdaptor httpAdaptor)
		throws Exception
	{
		if (isInitialized()) {
			return;
		}
		if (getHttpAdaptor()!=null) {
			throw new Exception("httpAdaptor already set. Only one HttpAdaptor per AppConfigMgr.");
		}
		this.httpAdaptor = httpAdaptor;
	}
	
	/**
	 * Clears the HttpAdaptor instance.
	 * 
	 * @see #setHttpAdaptor(HttpAdaptor)
	 * @see #getHttpAdaptor()
	 */
	public synchronized void clearHttpAdaptor() {
		this.httpAdaptor = null;
	}
	/**
	 * Boolean flag for whether the PersisitingXmlAppConfigMgr should start the DEFAULT httpAdaptor when the
	 * MBeanServer starts. This is not considered if a preexisting httpAdaptor can be found.
	 * 
	 * @return True if PersistingXmlAppConfigMgr creates the default HttpAdaptor when running.
	 */
	public boolean isUseDefaultHttpAdaptor() {
		return useDefaultHttpAdaptor;
	}
	
	/**
	 * Boolean flag for whether the PersisitingXmlAppConfigMgr should start the DEFAULT httpAdaptor when the
	 * MBeanServer starts. This is not considered if a preexisting httpAdaptor can be found. The setting
	 * must be set before PersistingXmlAppConfigMgr is initialized.
	 * 
	 * @param useDefaultHttpAdaptor If true, PersisitingXmlAppConfigMgr should start the DEFAULT
	 * httpAdaptor when the MBeanServer starts. The default is true.
	 * @see #getHttpAdaptorPort()
	 * @see #getHttpAdaptorHost()
	 * @see #getHttpAdaptorAuthenticationMethod()
	 * @see #setHttpAdaptor(HttpAdaptor)
	 */
	public synchronized void setUseDefaultHttpAdaptor(boolean useDefaultHttpAdaptor) {
		if (!isInitialized()) {
			this.useDefaultHttpAdaptor = useDefaultHttpAdaptor;
		}
	}
	
	/**
	 * The httpAdaptor's DEFAULT host address.
	 * The default is DEFAULT_HTTPADAPTOR_HOST ("localhost").
	 *
	 * @return current host address set for the DEFAULT httpAdaptor.
	 * 
	 * @see #setHttpAdaptorHost(String)
	 * @see #getHttpAdaptorPort()
	 * @see #getHttpAdaptorAuthenticationMethod()
	 * @see httpConnectionSettings#getHttpHost()
	 */
	public String getHttpAdaptorHost() {
		return httpAdaptorHost;
	}
	
	/**
	 * Set the httpAdaptor's DEFAULT host address.
	 * The default is DEFAULT_HTTPADAPTOR_HOST ("localhost"). This cannot be altered if the management
	 * environment has already been configured.
	 * 
	 * @param hostname DEFAULT host address for httpAdaptor for default configurations.
	 * @see #getHttpAdaptorHost()
	 * @see #getHttpAdaptorPort()
	 * @see #getHttpAdaptorAuthenticationMethod()
	 */
	public void setHttpAdaptorHost(String hostname) {
		if (!isInitialized()) {
			this.httpAdaptorHost = hostname;
		}
	}
	
	/**
	 * The httpAdaptor's DEFAULT port. The default is DEFAULT_HTTPADAPTOR_PORT (9090).
	 * 
	 * @return Port used for DEFAULT HttpAdaptor.
	 * 
	 * @see #setHttpAdaptorPort(int)
	 * @see #getHttpAdaptorHost()
	 * @see #getHttpAdaptorAuthenticationMethod()
	 * @see httpConnectionSettings#getHttpPort()
	 */
	public int getHttpAdaptorPort() {
		return httpAdaptorPort;
	}
	
	/**
	 * Set the httpAdaptor's DEFAULT port. The default is DEFAULT_HTTPADAPTOR_PORT (9090). This cannot
	 * be altered if the management environment has already been configured.
	 * 
	 * @see #getHttpAdaptorPort()
	 * @see #getHttpAdaptorHost()
	 * @see #getHttpAdaptorAuthenticationMethod()
	 */
	public void setHttpAdaptorPort(int port) {
		if (!isInitialized()) {
			this.httpAdaptorPort = port;
		}
	}
	
	/**
	 * The httpAdaptor's DEFAULT authentication method key.
	 * The default is DEFAULT_HTTPADAPTOR_AUTHENTICATION_METHOD ("none"). This value will altered
	 * if recognized values of "none", "basic" or "digest" are used. Other values are ignored.
	 * 
	 * @return Authentication setting used by httpAdaptor management.
	 * 
	 * @see #setHttpAdaptorAuthenticationMethod(String)
	 * @see #getHttpAdaptorPort()
	 * @see #getHttpAdaptorHost()
	 */
	public String getHttpAdaptorAuthenticationMethod() {
		return httpAdaptorAuthenticationMethod;
	}
	
	/**
	 * Set the httpAdaptor's DEFAULT authentication method key.
	 * The default is DEFAULT_HTTPADAPTOR_AUTHENTICATION_METHOD ("none"). This value will altered
	 * if recognized values of "none", "basic" or "digest" are used. Other values are ignored. This setting
	 * only applies if a default HttpAdaptor startup is being used. The setting cannot be altered if
	 * the management environment has already been configured.
	 * 
	 * @param method Authentication setting used by httpAdaptor management.
	 * @see #getHttpAdaptorAuthenticationMethod()
	 * @see #getHttpAdaptorPort()
	 * @see #getHttpAdaptorHost()
	 */
	public void setHttpAdaptorAuthenticationMethod(String method) {
		if (!isInitialized()) {
			if (method.compareTo("none")==0) {
				this.httpAdaptorAuthenticationMethod = method;
			}
			if (method.compareTo("basic")==0) {
				this.httpAdaptorAuthenticationMethod = method;
			}
			if (method.compareTo("digest")==0) {
				this.httpAdaptorAuthenticationMethod = method;
			}
		}
	}
	
	public int getAdaptorUse() {
		return adaptorUse;
	}
	
	public void setAdaptorUse(int adaptorUse) {
		this.adaptorUse = adaptorUse;
	}

	/**
	 * Get the currently used name for the <code>MBeanServer</code>.
	 * @return this 
	 * 
	 * @see #setMbeanServerName(String)
	 * @see #DEFAULT_MBEAN_SERVER_NAME
	 */
	public String getMbeanServerName() {
		return mbeanServerName;
	}

	/**
	 * Set the currently used name for the MBeanServer. Default is <code>null</code>. The name is
	 * used by <code>this.init()</code> only if no MBeanServer has been set before. A new
	 * entry can be entered only before PersistingXmlAppConfigMgr is initialized.
	 * 
	 * @param mbeanServerName String name of the MBeanServer. The default is <code>null</code> and
	 * used only if the MBServer has not yet been created.
	 * 
	 * @see #DEFAULT_MBEAN_SERVER_NAME
	 * @see #getMbeanServerName()
	 */
	public void setMbeanServerName(String mbeanServerName) {
		if (!isInitialized()) this.mbeanServerName = mbeanServerName;
	}
	
	/**
	 * Get the currently used port number which is passed to
	 * <code>JreUtilities.createMBeanServer()</code> for the RMI registry.
	 * @return this 
	 * @see #setRmiRegistryPort(int)
	 * @see JreUtilities#createMBeanServer(String, String, int)
	 */
	public int getRmiRegistryPort() {
		return rmiRegistryPort;
	}
	/**
	 * Set the port number which is passed to <code>JreUtilities.createMBeanServer()</code>
	 * for the RMI registry.
	 * @param port the rmi registry port
	 * 
	 * @see JreUtilities#createMBeanServer(String, String, int)
	 * @see #getRmiRegistryPort()
	 */
	public void setRmiRegistryPort(int port) {
		rmiRegistryPort = port;
	}
	
}
