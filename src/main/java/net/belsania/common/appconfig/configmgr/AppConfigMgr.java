package net.belsania.common.appconfig.configmgr;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.management.Attribute;
import javax.management.AttributeChangeNotification;
import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;
import javax.management.modelmbean.ModelMBean;

import net.belsania.common.appconfig.exceptions.DuplicateObjectNameException;
import net.belsania.common.exception.FailureException;
import net.belsania.common.jmon.monitor.BCGLevel;
import net.belsania.common.jmon.monitor.BCGLogger;
import net.belsania.common.util.Utilities;

/**
 * This class keeps the managed objects of the application,
 * registers them with an MBeanServer and listens for their
 * notifications.
 *
 * It also contains utility methods for logging through BCGLogger
 * and for accessing the MBeanServer used by this instance.
 *
 * AppConfigMgr handles its own internal logging using the
 * BCGLogger option with name "AppConfig".
 *
 * This is the super class of all config object persistence logic for the framework.
 * Sub-classes should be created for different persistence
 * mechanisms; for example, XML file storage, Database persistence,
 * LDAP, etc.
 *
 */
public class AppConfigMgr implements NotificationListener
{



	/**
	 * Used only when an add method creates the map; getManagedDataMapSize creates it at the
	 * default size.
	 */
	private static final int	INITIAL_MANAGED_DATA_MAP_SIZE	= 50;

	private Map managedDataMap = null;
	private MBeanServer mbeanServer = null;
	/**
	 * Volatile because its getter and setter are not synchronized.
	 */
	private volatile BCGMBeanInfoAssembler mbeanInfoAssembler = null;


	private boolean initialized = false;



	/**
	 * Static and shared by all instances; it is not volatile or synchronized.
	 */
	private static boolean bPropertiesLogged = false; // set once the properties were logged through an initialized AppMonitor
    /**
     * Shared by all instances. It sets the console threshold and the fallback for
     * isLoggingEnabledFor when no logger exists.
     */
    private static BCGLevel defaultLogLevel = BCGLevel.INFO;
    /**
     * Volatile so instances see AppMonitor start and stop without locking.
     */
    private static volatile boolean appMonitorInitialized = false;
    private BCGLogger myBCGLogger = null;

    public final static String LOGGER_NAME = "AppConfig";

			private String domainName = null;

public static String NOTIFICATION_INVOKE_OPERATION = "INVOKE_OPERATION";

    /**
     * A TreeMap, so logSystemProperties writes the properties in key order.
     */
    private static final TreeMap sysProps = new TreeMap();
    static {
    /**
     * Static initializer for static sysProps map.
     * Specifies a key, val -> key is system property name, val is descriptive english text
     */
        sysProps.put("java.version", "Java Runtime Environment version");
        sysProps.put("java.vendor", "Java Runtime Environment vendor");
        sysProps.put("java.vendor.url", "Java vendor URL");
        sysProps.put("java.home", "Java installation directory");
        sysProps.put("java.vm.specification.version", "Java Virtual Machine specification version");
        sysProps.put("java.vm.specification.vendor", "Java Virtual Machine specification vendor");
        sysProps.put("java.vm.specification.name", "Java Virtual Machine specification name");
        sysProps.put("java.vm.version", "Java Virtual Machine implementation version");
        sysProps.put("java.vm.vendor", "Java Virtual Machine implementation vendor");
        sysProps.put("java.vm.name", "Java Virtual Machine implementation name");
        sysProps.put("java.specification.version", "Java Runtime Environment specification version");
        sysProps.put("java.specification.vendor", "Java Runtime Environment specification vendor");
        sysProps.put("java.specification.name", "Java Runtime Environment specification name");
        sysProps.put("java.class.version", "Java class format version number");
        sysProps.put("java.class.path", "Java class path");
        sysProps.put("java.library.path", "List of paths to search when loading libraries");
        sysProps.put("java.io.tmpdir", "Default temp file path");
        sysProps.put("java.compiler", "Name of JIT compiler to use");
        sysProps.put("java.ext.dirs", "Path of extension directory or directories");
        sysProps.put("os.name", "Operating system name");
        sysProps.put("os.arch", "Operating system architecture");
        sysProps.put("os.version", "Operating system version");
        sysProps.put("user.name", "User's account name");
        sysProps.put("user.home", "User's home directory");
        sysProps.put("user.dir", "User's current working directory");
    }


/**
 * Zero-argument constructor for AppConfigMgr.
 * Logs the system properties and the manifest data
 * unless they were already logged.
 */
				public AppConfigMgr ()
				{
				// Runs in every constructor, so the first instances may log the properties to the
				// console before the AppMonitor exists.
				LogPropertiesOnce();
				}



	/**
	 * Method will terminateManagement of this AppConfigMgr
	 * instance for all managed data and mbeans.
	 *
	 */
				public synchronized void terminateManagement()
				{
					try {
							unRegisterAll();
						}
					catch (Exception e)
					{
						cfgMgrLogger(BCGLevel.ERROR, "terminateManagement() failed.");
					}
					// mbeanServer and the initialized flag are kept. setMbeanServer still refuses
					// a new server, and a later init registers nothing until data is added again.
					mbeanInfoAssembler = null;
					managedDataMap = null;
					cfgMgrLogger(BCGLevel.DEBUG, "Management terminated.");
				} // end method terminateManagement



/**
 * logSystemProperties method gets system defined Java properties
 * using a static stored map of properties.
 *
 * ----- see sysProps static initialized TreeMap -----
 *
 * The Level defines the severity level for the logged entries.
 * For example.  properties such as os.version, os.name, os.arch
 * and others should probably be logged as level INFO.
 * Other properties may be logged with lower levels if desired.
 *
 * @see net.belsania.common.jmon.monitor.BCGLevel
 */
                public void logSystemProperties (final BCGLevel level)
			    {
                    if (!isLoggingEnabledFor(level)) return;
                    final Set set = sysProps.keySet();
					final Iterator iter = set.iterator();
					while (iter.hasNext())
						{
                            final String propName = (String) iter.next();
							// Properties with no value are skipped rather than logged as null.
							final String propValue = System.getProperty(propName);
							if (propValue != null)
								{
									cfgMgrLogger(level, sysProps.get(propName) + " (" + propName + "): " + propValue);
								}
						}
			    } // end logSystemProperties method.


    private void LogPropertiesOnce ()
        {
            if (!bPropertiesLogged)
                {
                    logSystemProperties(BCGLevel.INFO);
                    logManifestData(BCGLevel.INFO);
                    // The flag is set only when the AppMonitor is up and INFO is enabled. Until
                    // then, every new instance logs the properties and manifest again through
                    // whichever path cfgMgrLogger picks. The flag is static, so once set it covers
                    // all instances.
                    if (isAppMonitorInitialized() && isLoggingEnabledFor(BCGLevel.INFO)) bPropertiesLogged = true;
                }
        } // end LogPropertiesOnce method.



/**
 * logManifestData method gets the manifest data of the JAR
 * containing the AppConfigMgr class.  Manifest data includes data about the JAR file
 * itself such as implementation and version information.
 *
 * The Level defines the severity level for the logged entries.
 *
 * @see net.belsania.common.jmon.monitor.BCGLevel
 */
                public void logManifestData (final BCGLevel level)
			    {
                    if (!isLoggingEnabledFor(level)) return;
					try
                        {
                            // The resource path must name this class, so the manifest read is the
                            // one of the JAR that holds it.
                            final HashMap mMap = Utilities.getResourceManifestMap("/net/belsania/common/appconfig/configmgr/AppConfigMgr.class");
                            if (mMap != null)
                                {
                                    final Set set = mMap.keySet();
                                    final Iterator iter = set.iterator();
                                    while (iter.hasNext())
                                        {
                                            final String sKey = new String((String) iter.next());
                                            if (sKey != null)
                                                {
                                                    cfgMgrLogger(level, "Manifest - " + sKey + ": " + mMap.get(sKey));
                                                }
                                        }
                                    return;
                                }
                            // Reached only when no manifest map was returned; a found manifest
                            // returns above.
                            cfgMgrLogger(BCGLevel.WARN, "Manifest data for appconfig.jar not found.");

                        }
                    catch (FailureException e)
						{
							cfgMgrLogger(BCGLevel.WARN, "Unable to retrieve Manifest data from jar file.");
						} // end catch

			    } // end logManifestData method.



/**
 * logVersionNumber method gets the Implementation-Version entry from
 * the manifest of the JAR containing the AppConfigMgr class.
 *
 * The Level defines the severity level for the logged entry.
 *
 * @see net.belsania.common.jmon.monitor.BCGLevel
 */
                public void logVersionNumber (BCGLevel level)
						{
                            if (!isLoggingEnabledFor(level)) return;
							try
                                {
								final String sVersion = Utilities.getClassJARProperty("Implementation-Version", "/net/belsania/common/appconfig/configmgr/AppConfigMgr.class");
                                    cfgMgrLogger(level, "Manifest - Implementation-Version: " + sVersion);
                                }
                            catch (FailureException e)
								{
									cfgMgrLogger(BCGLevel.WARN, "Unable to retrieve Manifest data from jar file.");
								} // end catch
                        } // end logVersionNumber method.




/**
 * Initializes the MBeanInfo assembler, checks that an MBeanServer
 * is set, registers all managed objects and returns a new
 * unsynchronized Map of the managed objects by key.
 *
 */
				public synchronized Map init () throws Exception
				{

                        boolean ok = true;
                        // The instance is marked initialized before any check below. From then on
                        // setMbeanServer rejects every call, even if this init goes on to throw.
                        this.setInitialized ();
					String sMsg = new String("AppConfigMgr.init() incomplete settings: ");
					// A caller-supplied assembler is kept; the XML assembler is only the default.
					if (getMbeanInfoAssembler () == null) {
					    setMbeanInfoAssembler (new BCGXmlMBeanInfoAssembler ());
					}
					try {
							getMbeanInfoAssembler().init();
					    }
					catch (Exception e)
							{
								ok = false;
								sMsg = sMsg + e.toString();
							}
					if (getMbeanServer() == null) {
					    ok = false;
					    sMsg = sMsg + " missing mbeanServer";
					}
					if (! ok) {
						cfgMgrLogger(BCGLevel.ERROR, sMsg);
					    throw new Exception(sMsg);
					}
					// registerAll swallows per-entry failures, so init returns normally even when
					// some objects failed to register. Those failures appear only in the log.
					this.registerAll();
					// Returns a fresh copy holding the managed objects themselves, not the
					// ManagedData wrappers.
					return getManagedObjectsMap();
				}	// end init()





/**
 * Method registerManagedObject registers one managed object
 * to the mbeanServer using the key String value for keyString
 * and the stored instance of the managed data object.
 *
 * Objects implementing MBeanRegistration are registered directly,
 * all others are wrapped in a BCGRequiredModelMBean.
 *
 */
			protected synchronized  void registerManagedObject (ManagedData md, String keyString) throws Exception
				{
				  // skip this one if it's registered or any activity is enabled
					if (!md.isStateRegistered() &&
					// and no actions are enabled or currently in progress
					 !md.isAnyActivityEnabled(ActivitySettings.DO_NOT_REGISTER) &&
                    // Management interface is not unregistered
                     !md.isStateUnRegistered())
						{
                            final Object obj = md.getManagedObject ();
                            // getClass runs outside the try, so a null managed object escapes as a
                            // NullPointerException without the logged "Registering" message.
                            final Class c = obj.getClass();

							try 	{
										final ObjectName oName = new ObjectName (keyString);

                                        // fail registration if one with a same name is already registered
                                        if (getMbeanServer ().isRegistered (oName))
                                            throw new Exception ("Object with same name already registered.");

							// The class is looked up once and cached in the static field. It
							// belongs to the JMX API itself. The NoClassDefFoundError is an Error,
							// so the catch (Exception) below does not wrap it.
							if (mbeanRegistrationClass == null) {
									try {
										mbeanRegistrationClass = Class.forName("javax.management.MBeanRegistration");
									}
									catch (ClassNotFoundException e) {
											throw new NoClassDefFoundError(e.getMessage());
									}
								}
							// Objects that implement MBeanRegistration are registered as they are
							// and must be valid MBeans in their own right. No ModelMBean is stored
							// in their ManagedData.
							if (mbeanRegistrationClass.isInstance(obj)) {
									getMbeanServer().registerMBean(obj, oName);
								} else {
									// obtain a ModelMBean for this object
									BCGRequiredModelMBean modelmbean = new BCGRequiredModelMBean (getMbeanInfoAssembler().getMBeanInfo(obj, keyString));
									// "objectReference" is the ModelMBean resource type for a
									// plain Java object reference.
									modelmbean.setManagedResource(obj, "objectReference");


									// store the ModelMBean in the ManagedData object
									md.setModelMBean(modelmbean);

									getMbeanServer().registerMBean(modelmbean, oName);
								}
                                md.changeStateToRegistered();
                                // The listener is added through the server by name, so
                                // notifications from this MBean reach handleNotification. That
                                // method uses the notification source's string form as the
                                // persistence key.
                                if (getMbeanServer().isInstanceOf(oName, "javax.management.NotificationBroadcaster"))
                                    getMbeanServer().addNotificationListener(new ObjectName(keyString), this, null, null);
							} // end try
							catch (Exception e)
								{
									// Every failure in the try, including a malformed key or a
									// name already in use, is logged here and rethrown as a plain
									// Exception that carries the same message.
									final String sMsg = new String ("Registering: key: " + keyString + " for class instance of " + c.getName() + " failed: " + e.toString());
									cfgMgrLogger(BCGLevel.ERROR, sMsg);
                                    throw new Exception(sMsg);
							} // end catch
                            if(isLoggingEnabledFor(BCGLevel.INFO)) {
								cfgMgrLogger(BCGLevel.INFO, "Registered: key and default listener: " + keyString + " for class instance of " + c.getName());
							}
						} // end if state isn't registered, any activities aren't enabled

				} // end registerManagedObject method


// cached javax.management.MBeanRegistration class, loaded on first use
static Class mbeanRegistrationClass;

public synchronized void unRegisterManagedObject (final String keyString)
	{
		final ManagedData md = (ManagedData) managedDataMap.get(keyString);
		if ((md != null) && (md.isStateRegistered()))
			{
				try	{
						// The entry stays in managedDataMap; only removeManagedObject drops it.
						// Failures are logged and not thrown.
						getMbeanServer().unregisterMBean(new ObjectName(keyString));
						if(isLoggingEnabledFor(BCGLevel.INFO)) {
							cfgMgrLogger(BCGLevel.INFO, "Unregistered managed object for key: " + keyString);
						}
					}
                catch (Exception e)
					{
						cfgMgrLogger(BCGLevel.ERROR, "Failed to unregister managed object for key: " + keyString + " . Excpetion: " + e.toString());
					} // end
			}
	} // end unRegisterManagedObject method






public synchronized Object removeManagedObject (final String keyString)
	{
		// nothing to do if the key isn't in the AppConfigMgr
		ManagedData md = (ManagedData) managedDataMap.get(keyString);
		if(md == null)
            return null;

	// Find MBean and Managed Object related to this key
		unRegisterManagedObject(keyString);
		final Object obj = managedDataMap.remove(keyString);
		// Returns the managed object, not its ManagedData wrapper. A null ManagedData stored
		// through addManagedData comes back as null.
		if (obj instanceof ManagedData)
			return ((ManagedData) obj).getManagedObject();
        return obj;
	} // end removeManagedObject method





/**
 * Method registerAll steps through each managed object
 * within the AppConfigMgr and calls the registerManagedObject method
 * using the key String value for keyString
 * and the stored instance of the managed data object
 * to be managed for each object. Failing to register any
 * specific object will not stop registration of other
 * objects specified in the managedDataMap.
 *
 */
			public synchronized void registerAll ()
				{
					if (managedDataMap == null)
						return;
					final Set set = managedDataMap.keySet();
					final Iterator iter = set.iterator();
					while (iter.hasNext())
						{
							final String sKey = (String) iter.next();
							final ManagedData md = (ManagedData) managedDataMap.get(sKey);
							try {
							// registerManagedObject logs its own failures before throwing, so the
							// exception is dropped here to let the remaining entries register.
							registerManagedObject(md, sKey);
							}
							catch (NullPointerException e) {
								// a null ManagedData or managed object fails before that logging
								cfgMgrLogger(BCGLevel.ERROR, "Registering: key: " + sKey + " failed: " + e.toString());
							}
							catch (Exception e) {
							}
						} // end while
				} // end registerAll method





/**
 * Method unRegisterAll steps through each managed object
 * within the AppConfigMgr and calls the unRegisterManagedObject
 * method on each managed object. Failing to unRegister any
 * specific object will not stop unRegistering of other
 * objects specified in the internal managedDataMap.
 *
 */
			public synchronized void unRegisterAll () throws Exception
				{
					if (managedDataMap == null)
						return;
					final Set set = managedDataMap.keySet();
					final Iterator iter = set.iterator();
					while (iter.hasNext())
						{
					// Find MBean and Managed Object related to this key
							final String sKey = (String) iter.next();
							// The live key set is being iterated, so unRegisterManagedObject must
							// not remove map entries, or iteration would fail.
							unRegisterManagedObject(sKey);
						} // end while
				} // end unRegisterAll method




// ------------------------------------------------------------------
//	 Utility Methods
// ------------------------------------------------------------------


/**
  * Method to get all persistence objects and values from a supplied
  * ModelMBean and builds a Map of attributes to values, then
  * returns that to the calling method.
  *
  * Used as a sub-function by sub-classes of AppConfigMgr that
  *	implement persistence.
  */
                protected Map getPersistingFields (ModelMBean modelmbean)  throws Exception
                {
                    final HashMap hMap = new HashMap();
                    hMap.clear(); // make sure it's empty
                    final MBeanInfo  mbI      = modelmbean.getMBeanInfo();
                    final MBeanAttributeInfo[] mbAI = mbI.getAttributes();
                    if (1 > mbAI.length)
                        return hMap;
                    for (int i = 0; i < mbAI.length; i++)
                        {
                            if (mbAI[i] != null) {
                                try {
                                        // "modelerType" is excluded, and so are write-only
                                        // attributes. A single failing getAttribute aborts the
                                        // whole map with an Exception naming that attribute.
                                        if ((!mbAI[i].getName().equals("modelerType"))
                                        && mbAI[i].isReadable()) {
                                                hMap.put (mbAI[i].getName(), modelmbean.getAttribute (mbAI[i].getName()));
                                            }
                                    }
                                catch (AttributeNotFoundException e) {
                                        final String sMsg = new String("\t Persistence failure for: " + mbAI[i].getName() + ". Cause: " + e.toString());
                                        throw new Exception(sMsg);
                                    }
                                catch (MBeanException e) {
                                        final String sMsg = new String("\t Persistence failure for: " + mbAI[i].getName() + ". Cause: " + e.toString());
                                        throw new Exception(sMsg);
                                    }
                                catch (ReflectionException e) {
                                        final String sMsg = new String("\t Persistence failure for: " + mbAI[i].getName() + ". Cause: " + e.toString());
                                        throw new Exception(sMsg);
                                    }
                            }
                        } // end for
                    return hMap;
                 } // end getPersistingFields method


/**
  * Method to take two maps entered as parameters and merge the contents
  * of both into a new unsorted Map object, which is returned.
  * For keys present in both maps the entry of map1 is kept.
  *
  * Used as a sub-function by sub-classes of AppConfigMgr that
  *	implement persistence, but may be useful for others.
  *
  * Returns a new Map if both entered as null.
  *
  */
                protected Map mergeMap (final Map map1, final Map map2, final BCGLevel level)
                {
                    if (map1 == null && map2 == null)
                        return new HashMap();
                    if (map1 == null)
                        {
                            final Map mergedMap = new HashMap(map2.size());
                            mergedMap.putAll(map2);
                            return mergedMap;
                        }
                    if (map2 == null)
                        {
                            final Map mergedMap = new HashMap(map1.size());
                            mergedMap.putAll(map1);
                            return mergedMap;
                        }
                    // map1 wins on shared keys. For example, map1 {a=1} and map2 {a=2, b=3} give
                    // {a=1, b=3}, with one log line for "a". Keys are compared with String
                    // equality, not ObjectName equality as in isKeyInMap, and keys must be
                    // Strings.
                    final Map mergedMap = new HashMap((map1.size() + map2.size()));
                    mergedMap.putAll(map1);
                    final Set set = map2.keySet();
                    final Iterator iter = set.iterator();
                    while (iter.hasNext())
                        {
                      // keys already entered from map1 keep their first entry
                            final String sKey = new String ((String)iter.next());
                            if (!map1.containsKey(sKey))
                                mergedMap.put(sKey, map2.get(sKey));
                            else
                                cfgMgrLogger(level, "Duplicate key encountered for configuration object. Maintained first entry only for key: " + sKey);
                        } // end while
                    return mergedMap;
                 } // end mergeMap method



    protected synchronized Map getManagedDataMap ()
        {
            if (managedDataMap == null)
                return new HashMap();
            // This is a shallow copy that still holds the live ManagedData objects. Adding or
            // removing keys in it does not touch the internal map.
            final HashMap map = new HashMap(managedDataMap.size());
            final Set set = managedDataMap.keySet();
            final Iterator iter = set.iterator();
            while (iter.hasNext())
                {
                    final String sKey = new String ((String)iter.next());
                    map.put(sKey, managedDataMap.get(sKey));
                }
            return map;
        } // end getManagedDataMap method



/**
 * Method returns the managed Objects map.
 */
			public synchronized Map getManagedObjectsMap ()
				{
					if (managedDataMap == null)
						return new HashMap();
					final HashMap tempMap = new HashMap(managedDataMap.size());

					final Set set = managedDataMap.keySet();
					final Iterator iter = set.iterator();
					while (iter.hasNext())
						{
							final String sKey = new String ((String)iter.next());
                            final Object obj = managedDataMap.get(sKey);
                            if (obj instanceof ManagedData) {
								tempMap.put(sKey, ((ManagedData)obj).getManagedObject());
							} else {
								tempMap.put(sKey, obj);
							}
						} // end while

					return tempMap;

				} // end getManagedObjectsMap method




/**
 * Method returns the size of the managedDataMap,
 * creating an empty map if none exists yet.
 *
 */
			protected synchronized int getManagedDataMapSize ()
				{
					// Side effect: creates the internal map, so later add calls skip their
					// presized creation.
					if (managedDataMap == null) {
							managedDataMap = new HashMap();
					    }
					return (managedDataMap.size());
				} // end getManagedDataMapSize method



/**
 * Method adds a new object directly to the managedDataMap.
 *
 * @exception DuplicateObjectNameException
 */
			public synchronized void addObjectToManagedData (final String sKey, final Object obj) throws DuplicateObjectNameException, MalformedObjectNameException, Exception
				{

					if (managedDataMap == null) {
							managedDataMap = new HashMap(INITIAL_MANAGED_DATA_MAP_SIZE);
				    	}
						final String mbeanKey = getMBeanKey(sKey);
					// Duplicates are found by ObjectName equality, not string equality, so
					// property order does not matter: "app:type=X,name=Y" collides with
					// "app:name=Y,type=X". The check is made on the domain-adjusted key, which is
					// also the key that gets stored.
					if (isKeyInMap(mbeanKey, managedDataMap))
                        {
							if (mbeanKey.equals(sKey))
								throw new DuplicateObjectNameException("Key :" + mbeanKey + " already in use by this AppConfigMgr");
							else
								throw new DuplicateObjectNameException("Key :" + mbeanKey + "(" + sKey + ") already in use by this AppConfigMgr");
                        }
                    // Any object that is not already a ManagedData is wrapped, so every stored
                    // value is a ManagedData.
                    final ManagedData md = (obj instanceof ManagedData) ? (ManagedData)obj : new ManagedData(ActivitySettings.NO_ACTIVITY_SETTINGS, null, obj);
					managedDataMap.put(new String(mbeanKey), md);

				} // end addObjectToManagedData method








/**
 * Method adds a new object directly to the managedDataMap.
 *
 * @exception DuplicateObjectNameException
 */
			public synchronized void addManagedData (final String sKey, final ManagedData md) throws DuplicateObjectNameException, MalformedObjectNameException, Exception
				{

					if (managedDataMap == null) {
							managedDataMap = new HashMap(INITIAL_MANAGED_DATA_MAP_SIZE);
				    	}
					if (isKeyInMap(sKey, managedDataMap))
						throw new DuplicateObjectNameException("Key :" + sKey + " already in use by this AppConfigMgr.");
					// Unlike addObjectToManagedData, the domain is not applied here. The
					// ManagedData is stored as given, including null.
					managedDataMap.put(new String(sKey), md);

				} // end addManagedData method - adds one ManagedData object to internal map



/**
 * Method adds a map to the managedDataMap of managed objects.
 *
 * @exception DuplicateObjectNameException and Exception for all other errors
 */
			public synchronized void addManagedData (final Map map) throws DuplicateObjectNameException, MalformedObjectNameException, Exception
				{
					if (map == null) {
							return;
				    	}
					if (managedDataMap == null) {
							// Presized to the incoming batch when no map exists yet.
							managedDataMap = new HashMap(map.size());
				    	}
					final String[] addedKeys = new String[map.size()];
					try {
							final Set set = map.keySet();
							final Iterator iter = set.iterator();
							int i = -1;
							while (iter.hasNext ())
								{
									final String sKey = (String) iter.next();
									final Object obj = map.get(sKey);
									if (obj instanceof ManagedData)
										addManagedData(sKey, (ManagedData)obj);
									else
										addObjectToManagedData(sKey, obj);
									// A key is recorded only after its add succeeded. So the entry
									// that caused a duplicate failure is already present from
									// earlier and is not removed by the rollback below.
									addedKeys[++i] = (obj instanceof ManagedData) ? sKey : getMBeanKey(sKey);
								}  // end while
							}
					catch (MalformedObjectNameException e1)
						{
							// On any failure the keys added so far are removed again, so the batch
							// is meant to be all or nothing.
							this.unAddManagedData(addedKeys);
							throw e1;
						}
					catch (DuplicateObjectNameException e2)
						{
							this.unAddManagedData(addedKeys);
							throw e2;
						}
					catch (Exception e3)
						{
							this.unAddManagedData(addedKeys);
							throw e3;
						}

				} // end addManagedData method - adds multiple managedData objects from entered map



/**
 * Method removes the entries in the managedDataMap of managed objects
 * for the specified keys.
 *
 */
		private synchronized boolean unAddManagedData (final String[] entries)
            {
				// Returns false if any key was not found or failed to remove. The loop still
				// carries on with the remaining keys.
				boolean status = true;
                if (entries == null || entries.length == 0)
                    return true;
                // There are keys to remove but nothing stored, so this reports failure.
                if (managedDataMap == null || managedDataMap.isEmpty())
                    return false;
                for (int i = 0; i < entries.length; i++)
					{
						try	{
								if (managedDataMap.remove(entries[i]) == null)
									{
										status = false;
										cfgMgrLogger(BCGLevel.ERROR, "Unable to remove entry for key: " + entries[i]);
									} // end if
							}
						catch (Exception e2)
							{
								status = false;
								cfgMgrLogger(BCGLevel.ERROR, "Unable to remove entry for key: " + entries[i]);
							}
					}  // end for
                return status;
            } // end unAddManagedData method




/**
  * Method to handle AppConfigMgr/common set of ways of
  * handling events. To alter the behavior of this
  * AppConfigMgr when an event occurs,
  * change the method persistEntry().
  */
		public void handleNotification(final Notification notification, final Object handback)
						{

							// This method is not synchronized; it runs on whatever thread the
							// MBeanServer delivers notifications on.
							if (isLoggingEnabledFor(BCGLevel.INFO)) {
								cfgMgrLogger(BCGLevel.INFO, "Notification received --> " + notification + "Source is: " + notification.getSource().toString());
							}
							// dump the notification info to the log.
							dumpNotificationData (notification, handback, BCGLevel.INFO);
							// Update the entry. persistEntry can be altered in subclass to use
							// persistence mechanism of choice.
							persistEntry(notification.getSource().toString());
						} // end handleNotification method


	/**
	  * Method persistEntry is meant to be over-ridden in the
	  * sub-class implementation.
	  */
			public void persistEntry (final String key)
			{

				if (isLoggingEnabledFor(BCGLevel.INFO)) {
					cfgMgrLogger(BCGLevel.INFO, "Not persisting " + key + ". not supported in base class" );
				}
			}



	/**
	  * Method persistAll is meant to be over-ridden in the
	  * sub-class implementation.
	  */
			protected synchronized void persistAll (final ManagedData m)
			{
                cfgMgrLogger(BCGLevel.INFO, "Persistence not supported in base class");
			} // end persistAll method







// ------------------------------------------------------------------
//   Getters and setters
// ------------------------------------------------------------------


/**
 * Returns the assembler used to build the MBeanInfo of managed objects.
 *
 */
    public BCGMBeanInfoAssembler getMbeanInfoAssembler ()
        { return mbeanInfoAssembler; }



    public void setMbeanInfoAssembler (final BCGMBeanInfoAssembler mbeanInfoAssembler)
        { this.mbeanInfoAssembler = mbeanInfoAssembler; }


/**
 * Returns the MBeanServer that the AppConfigMgr Manager will use.
 *
 */
    public synchronized MBeanServer getMbeanServer ()
        {
           return mbeanServer;
        }

/**
 * Tells the AppConfigMgr Manager which MBeanServer to use.
 *
 * @exception Exception if this AppConfigMgr is already initialized
 */
    public synchronized void  setMbeanServer (final MBeanServer mbeanServer) throws Exception
        {
           // The server can be replaced only before init; init marks the instance initialized even
           // when it fails.
           if (isInitialized()) {
               throw new Exception ("MBeanServer already set. Only one MBeanServer per AppConfigMgr.");
           }

           this.mbeanServer = mbeanServer;
        }




	/**
	 * Get the status of this AppConfigMgr.
	 */
			public synchronized boolean isInitialized ()
			{
			return initialized;
       		}


	/**
	 * Mark this AppConfigMgr as initialized.
	 */
			protected synchronized void setInitialized ()
			{
			initialized = true;
       		}

    /**
    * Get the status of the running AppMonitor for use by AppConfigMgr classes.
    */
             public static boolean isAppMonitorInitialized ()
                {
                    return (appMonitorInitialized);
                }

    /**
    * Set the status of the running AppMonitor
    * to true.  Used by AppMonitor instances.
    */
             public static void appMonitorInitialized ()
                {
                    appMonitorInitialized = true;
                    BCGLogger.getBCGLogger(LOGGER_NAME);
                }

    /**
    * Set the status of the running AppMonitor
    * to false.  Used by AppMonitor instances.
    */
             public static void appMonitorTerminated ()
                {
                    appMonitorInitialized = false;
                }

    /**
    * Get the default log level for all AppConfigMgr
    * instances. Initialized to BCGLevel.INFO
    *
    * @see net.belsania.common.jmon.monitor.BCGLevel
    */
             public static BCGLevel getDefaultLogLevel ()
                {
                    return (defaultLogLevel);
                }

    /**
    * Set the default log level for all AppConfigMgr
    * instances. The default is BCGLevel.INFO
    *
    * @see net.belsania.common.jmon.monitor.BCGLevel
    */
             public static void setDefaultLogLevel (final BCGLevel level)
                {
                    defaultLogLevel = level;
                }


    /**
    * Logs an entry to the AppConfigMgr instance's associated log option.
    */
    public void cfgMgrLogger (final BCGLevel level, final String msg)
        {
            // The logger is fetched lazily once the AppMonitor is up and dropped when it goes
            // away. Without it, messages go to System.out, filtered by the static default level.
            if (isAppMonitorInitialized())
                {  // there's a possibility that this was not active for a beginning call, so check for null
                    if (myBCGLogger == null)
                        initializeBCGLogger(getDefaultLogLevel());
                }
                else if (myBCGLogger != null)
                    myBCGLogger = null; // AppMonitor is gone, drop the logger
            if (myBCGLogger == null)
                // If BCGLogger wasn't initialized, then log to local system console.
                localLog (level, msg);
            else
                myBCGLogger.log(level, msg);
         }

 			private void initializeBCGLogger (final BCGLevel level)
 				{
                    try {
                        if (myBCGLogger == null)
                            myBCGLogger = BCGLogger.getBCGLogger(LOGGER_NAME);
                        }
                    catch (Exception e)
                        {
                            // The console error is written only when the requested level meets the
                            // default level.
                            if (level.isGreaterOrEqual(getDefaultLogLevel()))
                                localLog (BCGLevel.ERROR, "Internal Logging error. Unable to log to BCGLogger. Cause: " + e.toString());
                        }
 				}

			private void localLog (final BCGLevel level, final String msg)
				{
                    if (level.isGreaterOrEqual(getDefaultLogLevel()))
                        System.out.println (level.toString() + ":" + LOGGER_NAME + ": " + msg);
                    }


    /**
    * Check to see if the BCGLogger associated with this instance
    * of AppConfigMgr is enabled for the current logging level.
    *
    * This is 'live' - the isEnabledFor call occurs each time to be sure that
    * any changes to the logging status of the appliance are obeyed by this logger.
    */
    public boolean isLoggingEnabledFor (final BCGLevel level)
        {
            if (isAppMonitorInitialized())
            {  // there's a possibility that this was not active for a beginning call, so check for null
                if (myBCGLogger == null)
                    initializeBCGLogger(level);
            }
            else if (myBCGLogger != null)
                myBCGLogger = null; // AppMonitor is gone, drop the logger
            // The check is live while the logger exists. Otherwise it compares against the shared
            // default: with default INFO, DEBUG gives false and ERROR gives true.
            return ((myBCGLogger != null) ? myBCGLogger.isEnabledFor(level) : level.isGreaterOrEqual(defaultLogLevel));
        }



            public static boolean isKeyInMap (final String sKey, final Map map) throws MalformedObjectNameException
            {
                if (sKey == null)
                    throw new MalformedObjectNameException("Null key");
				if (sKey.length() == 0)
					throw new MalformedObjectNameException("Empty key");
				// Parsing here rejects an invalid key with MalformedObjectNameException before the
				// map is searched, even when the map is empty.
				final ObjectName keyObjName = new ObjectName (sKey); // trap invalid names.
                if (map == null || map.isEmpty())
                    return false;
                final Set set = map.keySet();
                final Iterator iter = set.iterator();
                while (iter.hasNext())
                    {
                        final String mappedKey = (String)iter.next();
                        // Every stored key is parsed again on each call, so a stored key that is
                        // not a valid ObjectName makes this throw. The cost is one parse per
                        // entry.
                        if (keyObjName.equals(new ObjectName(mappedKey)))
                            return true;
                    }
                return false; // key was not found
            } // end isKeyInMap()

            /**
             * Method to return an object based on key value.
             *
             * Input Key can be fully qualified, or the partial key
             * in the form of a name + value.
             *
             * If 2 or more objects are in the list for this key IAW the
             * object name equal semantics, then the 1st one in the list for
             * which this is true will be returned.
             *
             */
            public static Object getObjectFromMap_NoDomain (final String sKey, final Map map)
                {
                    if (sKey == null || sKey.length() == 0)
                        return null;
                    if (map == null || map.isEmpty())
                        return null;
                    String sKeyCanonical = null;
                    try {
                        sKeyCanonical = new ObjectName (sKey).getCanonicalName();
                        }
                    catch (MalformedObjectNameException e1)
                        { }
                    catch (NullPointerException e2)
                        { }
                    final Set set = map.keySet();
                    final Iterator iter = set.iterator();
                    while (iter.hasNext())
                        {
                            final String mappedKey = (String) iter.next();
                            // The first test is a string suffix starting at a domain or property
                            // boundary, so "type=Cfg" matches a stored "app:type=Cfg" but not
                            // "app:subtype=Cfg". The canonical test then allows a
                            // different property order, e.g. ":type=B,name=A" matches
                            // "app:name=A,type=B". With a HashMap, "first" means first in that
                            // map's iteration order.
                            boolean res = endsWithKey(mappedKey, sKey);
                            if (!res)
                                {
                                    try  {
                                         // If sKey did not parse, sKeyCanonical is null. endsWithKey
                                         // then throws NullPointerException, which is caught, and
                                         // the entry counts as not matching.
                                         res = endsWithKey(new ObjectName(mappedKey).getCanonicalName(), sKeyCanonical);
                                         }
                                    catch (MalformedObjectNameException e1)
                                         { }
                                    catch (NullPointerException e2)
                                        { }
                                }
                            if (res)
                                {
                                    final Object obj = map.get(mappedKey);
                                    if (obj instanceof ManagedData)
                                        return (((ManagedData)obj).getManagedObject());
                                    return obj;
                                } // end if
                        } // end while
                    return null; // key was not found
                }

            // True if the key ends with the partial key and the partial key starts at a domain or
            // property boundary of it, so "type=Cfg" does not match "app:subtype=Cfg".
            private static boolean endsWithKey (final String mappedKey, final String sKey)
                {
                    final int n = mappedKey.length() - sKey.length();
                    return mappedKey.endsWith(sKey) && (n == 0 || sKey.charAt(0) == ':' || sKey.charAt(0) == ',' || mappedKey.charAt(n - 1) == ':' || mappedKey.charAt(n - 1) == ',');
                }




	protected void dumpMbeanInfo (final Object obj, final String keyString, final BCGLevel level)
		{
            MBeanNotificationInfo[]	mbNotifInfo			= null;
			MBeanAttributeInfo[]	mbAttrInfo 			= null;
			final MBeanServer				mbs					= this.getMbeanServer();
			final String 			sMsg 				= new String ("ModelMBeanInfo for " + keyString + " is: ");
			cfgMgrLogger(level, sMsg);


			try	{
					// Requires an MBean already registered under keyString. Any lookup failure is
					// logged at the given level and ends the dump.
					mbAttrInfo = mbs.getMBeanInfo(new ObjectName (keyString)).getAttributes();
					mbNotifInfo = mbs.getMBeanInfo(new ObjectName (keyString)).getNotifications();
				}
			catch (Exception e) {
					cfgMgrLogger(level, "\t Failed to get attribute info for " + keyString + ". Exception: " + e.toString());
					return;
				} // end catch

			if (1 > mbAttrInfo.length)
				cfgMgrLogger(level, "\t MBeanAttributeInfo for " + keyString + ". No entries found");
			for (int i = 0; i < mbAttrInfo.length; i++)
					cfgMgrLogger(level, "\t MBeanAttributeInfo for " + keyString + " is: " + mbAttrInfo[i].toString());


			if (1 > mbNotifInfo.length) {
			    cfgMgrLogger(level, "\t MBeanNotificationInfo for " + keyString + ". No entries found");
			}
			for (int i = 0; i < mbNotifInfo.length; i++)
					cfgMgrLogger(level, "\t MBeanNotificationInfo for " + keyString + " is: " + mbNotifInfo[i].toString());


         } // end dumpMbeanInfo method



public void dumpNotificationData (final Notification notification, final Object handback, final BCGLevel level)
{
	if ((notification.getType() == AttributeChangeNotification.ATTRIBUTE_CHANGE) && (notification instanceof AttributeChangeNotification))
		{
			// Each field starts on a new line indented by two tabs.
			final String separator = System.getProperty("line.separator") + "\t\t";
			final AttributeChangeNotification notif = (AttributeChangeNotification)notification;
			cfgMgrLogger(level, "\t dumpNotificationData for jmx.attribute.chnge: " + notif.toString());

			final String sMsg = separator + "Attribute : " + notif.getAttributeName()
								+ separator + "Notif.Type: " + notif.getType()
								+ separator + "Attr. Type: " + notif.getAttributeType()
								+ separator + "Seq. no.  : " + notif.getSequenceNumber()
	                            + separator + "TimeStamp : " + notif.getTimeStamp()
		                        + separator + "New value : " + notif.getNewValue()
								+ separator + "Old value : " + notif.getOldValue();
			cfgMgrLogger(level, sMsg);
		}
	else
		cfgMgrLogger(level, "\t dumpNotificationData - un-handled Notification type for: " + notification.toString());
 } // end method



    public String getDomainName()
	    {
				return domainName;
		}


    public void setDomainName(final String domainName)
		    {
		        // An empty domain counts as none, so getMBeanKey leaves keys unchanged.
		        if (domainName == null || domainName.length() == 0)
		            this.domainName = null;
		        else
		            this.domainName = domainName;
			}


 	protected String getMBeanKey(final String strKey)
 	    {
		final StringBuffer buf;
		if (getDomainName() != null)
			{
				buf = new StringBuffer(getDomainName());
				buf.append(":");
				// Whatever domain the key carries is replaced by this instance's domain. With
				// domain "app": "old:type=X" becomes "app:type=X", "type=X" becomes "app:type=X",
				// and "old:" becomes "app:". With no domain the key is returned unchanged.
				final int n = strKey.indexOf(':');
				if (n == -1)
					buf.append(strKey);
				else if (n < (strKey.length() - 1))
					buf.append(strKey.substring(n + 1));
				return buf.toString();
			}
				return new String(strKey);


 	    }

/**
 * Send an AttributeChangeNotification to all registered listeners
 * of the BCGRequiredModelMBean that is the source of the notification.
 *
 * @param attrName The name of the attribute for which
 * the change occurred.
 *
 * @exception javax.management.AttributeNotFoundException If
 * the given attribute is not accessible in the managed resource.
 *
 * @exception javax.management.MBeanException Wraps an
 * exception thrown when trying to obtain the attribute value.
 *
 * @exception javax.management.RuntimeOperationsException Wraps a
 * <code>java.lang.IllegalArgumentException</code> for an invalid
 * attribute name.
 *
 * @exception javax.management.ReflectionException Wraps an
 * exception raised when accessing the managed resource.
 *
 */
public static void sendAttributeChangeNotification(final Notification ntf, final String attrName)
    throws MBeanException, AttributeNotFoundException, ReflectionException
{
    try
        {
        Object obj = ntf.getSource();
        // Only a BCGRequiredModelMBean source produces a notification; any other source is ignored
        // without error.
        if (obj instanceof BCGRequiredModelMBean)
            {
                final BCGRequiredModelMBean mbean = (BCGRequiredModelMBean)obj;
                // The old value is always null. The new value is read live from the MBean at send
                // time.
                final Attribute attrOld = new Attribute(attrName, null);
                final Attribute attrNew = new Attribute(attrName, mbean.getAttribute(attrName));
                mbean.sendAttributeChangeNotification(attrOld, attrNew);
            }
            } // end try
        catch (RuntimeOperationsException e)
            { throw e;}
		catch (MBeanException e)
			{ throw e; }
        catch (AttributeNotFoundException e)
            { throw e; }
        catch (ReflectionException e)
            { throw e; }
}

} // end class AppConfigMgr
