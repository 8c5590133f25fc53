package net.belsania.common.appconfig.configmgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Iterator;

import javax.management.Descriptor;
import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

import net.belsania.common.jmon.monitor.BCGLevel;
import net.belsania.common.jmon.monitor.BCGLogger;

import org.apache.commons.modeler.AttributeInfo;
import org.apache.commons.modeler.ConstructorInfo;
import org.apache.commons.modeler.FieldInfo;
import org.apache.commons.modeler.ManagedBean;
import org.apache.commons.modeler.NotificationInfo;
import org.apache.commons.modeler.OperationInfo;
import org.apache.commons.modeler.Registry;

/**
 * Creates the MBeanInfo, described by a ModelMBeanInfoSupport instance
 * 
 */
public class BCGXmlMBeanInfoAssembler implements BCGMBeanInfoAssembler {

	/**
	 * A relative path, resolved by File against the process working directory.
	 */
	public final String DEFAULT_PATH_TO_DESCRIPTOR="properties/mbeans-descriptor.xml";

	private Registry registry;

	private String descriptorFileName = DEFAULT_PATH_TO_DESCRIPTOR;

	/**
	 * When set, this file takes precedence over descriptorFileName in init().
	 */
	protected File descriptorFile = null;
	
	//Load logging		
	private  BCGLogger myBCGLogger = null;

	/**
	 * Method getMBeanInfo.
	 * 
	 * @param objectToManage
	 *            The Object instance to use to create the MBeanInfo
	 * @return ModelMBeanInfo the ModelMBeanInfo describing the MBean
	 * @exception JMException
	 *                is a problem occurs while creating the ModelMBeanInfo
	 */
	public ModelMBeanInfo getMBeanInfo(Object objectToManage, String objectName) throws JMException {
		if (objectToManage == null)
			throw new JMException("Can not create MBeanInfo for null");
		ManagedBean managedBean;
		try
		{
			// The lookup is by the runtime class name of the object. A null result is reported
			// after the try block as missing meta-data.
			managedBean = registry.findManagedBean(objectToManage.getClass().getName());

			//Does this expensive processing only if logging level is FINEST which is more detail than DEBUG
			if(managedBean != null && BCGLevel.FINEST.isGreaterOrEqual(AppConfigMgr.getDefaultLogLevel()))
			{
				AttributeInfo[] mbAttrInfo=managedBean.getAttributes();
				// An empty attribute list is only logged, since a bean may expose just
				// constructors, operations or notifications.
				if(1>mbAttrInfo.length)
				{					
					//This is also valid as a bean may have only ctor, operations, and/or notifications
					cfgMgrLogger(BCGLevel.FINEST,new StringBuffer("\t Assembler MBeanAttributeInfo for ").append(objectName).append(". No entries found").toString());
				}
				for (int i = 0; i < mbAttrInfo.length; i++) {
					cfgMgrLogger(BCGLevel.FINEST,new StringBuffer("\t Assembler MBeanAttributeInfo for ").append(objectName).append(" is: ").append(mbAttrInfo[i].toString()).toString());
				}
			}
		}
		catch(Exception e)
		{
			cfgMgrLogger(BCGLevel.ERROR,new StringBuffer("Error occurred creating MBeanInfo for Object of Class ").append(objectToManage.getClass().getName()).append(" and ").append(objectName).toString());
			// Only the message is kept; the original exception is not chained as the cause.
			throw new JMException(e.getMessage());
		}

		if (managedBean == null)
			throw new JMException(new StringBuffer("Missing Meta-data for for Object of Class ").append(objectToManage.getClass().getName()).append(" and ").append(objectName).toString());
		return createMBeanInfo(managedBean);
	}

	/**
	 * Creates the modeler registry and loads the descriptor file into it.
	 * 
	 * @exception RuntimeException, FileNotFoundException
	 */
	public synchronized void init()throws RuntimeException, FileNotFoundException, Exception{

		// The default is restored only when both the name and the file are unset.
		if (descriptorFileName == null && descriptorFile == null) //Param not found
		{
			cfgMgrLogger(BCGLevel.INFO,new StringBuffer("Path to Descriptor is not set. Using default: ").append(DEFAULT_PATH_TO_DESCRIPTOR).toString());
			descriptorFileName=DEFAULT_PATH_TO_DESCRIPTOR;
		}
		if(descriptorFile == null)
		{
			cfgMgrLogger(BCGLevel.INFO,new StringBuffer("Descriptor file: ").append(descriptorFileName).toString());
			descriptorFile = new File(descriptorFileName);

		}
			
		//Inject Modeler with loading stream of mbeans description xml file
		cfgMgrLogger(BCGLevel.INFO,"Creating Registry");			
		registry = Registry.getRegistry(null, null);
		cfgMgrLogger(BCGLevel.INFO,"Loading Descriptor");			
		// FileNotFoundException propagates to the caller when the descriptor path does not exist.
		FileInputStream in = new FileInputStream(descriptorFile);
		try {
			registry.loadDescriptors(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Sets the descriptorFileName.
	 * @param descriptorFileName The descriptorFileName to set
	 */
	public void setDescriptorFileName(String descriptorFileName) {
		this.descriptorFileName = descriptorFileName;
	}

    /**
     * Method to allow apps to load additional descriptors from a file
     * path/name. The registry must already have been created by init().
     * @param descriptorFile
     * @throws Exception
     */
	public void loadXMLDescriptors(String descriptorFile) throws FileNotFoundException, Exception {
		cfgMgrLogger(BCGLevel.INFO,"Loading Descriptor");			
		// Calling this before init() fails, because registry is still null.
		FileInputStream in = new FileInputStream(descriptorFile);
		try {
			registry.loadDescriptors(in);
		} finally {
			in.close();
		}
	}
	
	
	/** 
	 * Used for the loggin capability
	 * @param level
	 * @param msg
	 */
	protected void cfgMgrLogger(BCGLevel level, String msg)
	{
		// The logger is dropped whenever the app monitor is not initialized and recreated once it
		// is. Until then, messages go to standard output through localLog.
		if(AppConfigMgr.isAppMonitorInitialized())
		{
			if(myBCGLogger==null)
				initializeBCGLogger(AppConfigMgr.getDefaultLogLevel());
		}
		else if(myBCGLogger!=null)
			myBCGLogger=null;
		if(myBCGLogger==null)
			localLog(level,msg);
		else
			myBCGLogger.log(level,msg);
	}

	/** 
	 * Loggin service initialization
	 * @param level
	 */
	protected void initializeBCGLogger(BCGLevel level)
	{
		try
		{
			if(myBCGLogger==null)
				myBCGLogger=BCGLogger.getBCGLogger("AppConfig");
		}
		catch(Exception e)
		{
			// The logging error is reported only if the requested level passes the default log
			// level.
			if(level.isGreaterOrEqual(AppConfigMgr.getDefaultLogLevel()))
			{
				localLog(BCGLevel.ERROR,new StringBuffer("Internal Logging error. Unable to log to BCGLogger. Cause: ").append(e.toString()).toString());
			}
		}
	}

	/**
	 * Replacement method when Logger is not present
	 * @param level
	 * @param msg
	 */
	protected void localLog(BCGLevel level, String msg)
	{
		if(level.isGreaterOrEqual(AppConfigMgr.getDefaultLogLevel()))
		{
			System.out.println(new StringBuffer(level.toString()).append(":").append("BCGXmlMBeanInfoAssembler: ").append(msg).toString());
		}
	}

	/** 
	 * @param level
	 * @return whether logging is enabled for the given level
	 */
	protected boolean isLoggingEnabledFor(BCGLevel level)
	{
		if(AppConfigMgr.isAppMonitorInitialized())
		{
			if(myBCGLogger==null)
				initializeBCGLogger(level);
		}
		else if(myBCGLogger!=null)
			myBCGLogger=null;
		if(myBCGLogger!=null)
			return myBCGLogger.isEnabledFor(level);
		else
			return level.isGreaterOrEqual(AppConfigMgr.getDefaultLogLevel());
	}
	
	/**
	 * Method createMBeanInfo.
	 * @param managedBean The ManagedBean instance to create the ModelMBeanInfo from
	 * @return ModelMBeanInfo The ModelMBeanInfo instance created
	 */
	protected ModelMBeanInfo createMBeanInfo(ManagedBean managedBean) {
		AttributeInfo[] attrs = managedBean.getAttributes();
		String modelerTypeGetter=null;
		String modelerTypeSetter=null;
		// Attributes named "modelerType" are left out of the result. Each occurrence shrinks the
		// array, so 5 attributes with one modelerType give 4 slots. The first occurrence's getter
		// and setter names are remembered so that the matching operations are dropped too.
		int attrLength = attrs.length;
		for (int i = 0; i < attrs.length; i++) {
			if(attrs[i].getName().equals("modelerType"))
			{
				attrLength--;
				if(modelerTypeGetter==null)
					modelerTypeGetter = attrs[i].getGetMethod();
				if(modelerTypeSetter==null)
					modelerTypeSetter = attrs[i].getSetMethod();
			}
		}
		ModelMBeanAttributeInfo[] attributes = new ModelMBeanAttributeInfo[attrLength];
		try {
			// i walks the source attributes; j fills the compacted array.
			for (int i = 0, j = 0; i < attrs.length && j < attrLength; i++) {
				if(attrs[i].getName().equals("modelerType"))
				{
					// ignore do not add this to the attributes list
				}else
				{				
					attributes[j] = attrs[i].createAttributeInfo();
					Descriptor descriptor = attributes[j].getDescriptor();
					String attrNameCapitalized=null;
					if (attrs[i].isReadable()) {
						if (attrs[i].getGetMethod() == null) {
							// Conventional accessor name from the attribute name. For example,
							// "port" gives getPort, or isPort when isIs() is true, and setPort for
							// writing.
							attrNameCapitalized = new StringBuffer(attrs[i].getName().substring(0, 1).toUpperCase()).append(attrs[i].getName().substring(1)).toString();
							if (attrs[i].isIs()) {
								attrs[i].setGetMethod(new StringBuffer("is").append(attrNameCapitalized).toString());
							} else {
								attrs[i].setGetMethod(new StringBuffer("get").append(attrNameCapitalized).toString());
							}
						} else {
							// Only explicitly configured method names are written into the
							// descriptor's getMethod and setMethod fields.
							descriptor.setField("getMethod", attrs[i].getGetMethod());
						}
					}
					if (attrs[i].isWriteable()) {
						if (attrs[i].getSetMethod() == null) {
							if(attrNameCapitalized==null)
								attrNameCapitalized = new StringBuffer(attrs[i].getName().substring(0, 1).toUpperCase())
										.append(attrs[i].getName().substring(1)).toString();
							attrs[i].setSetMethod(new StringBuffer("set").append(attrNameCapitalized).toString());
						} else {
							descriptor.setField("setMethod", attrs[i].getSetMethod());
						}
					}
					attributes[j++].setDescriptor(descriptor);
				}
			}
		} catch (IllegalArgumentException e) {
			// IllegalArgumentException propagates, and so does any other throwable, so no
			// attribute slot is left null.
			throw e;
		} catch (Throwable t) {
			throw t;
		}

		ConstructorInfo[] consts = managedBean.getConstructors();
		ModelMBeanConstructorInfo[] constructors = new ModelMBeanConstructorInfo[consts.length];
		for (int i = 0; i < consts.length; i++) {
			constructors[i] = consts[i].createConstructorInfo();
		}

		NotificationInfo[] notifs = managedBean.getNotifications();
		ModelMBeanNotificationInfo[] notifications = new ModelMBeanNotificationInfo[notifs.length];
		for (int i = 0; i < notifs.length; i++) {
			notifications[i] = notifs[i].createNotificationInfo();
		}

		OperationInfo[] opers = managedBean.getOperations();
		int opLength=opers.length;
		// Operations named like the modelerType getter or setter are counted first so the
		// operations array can be sized exactly, then skipped while filling it.
		if ((modelerTypeGetter!=null) || (modelerTypeSetter!=null))
		{
			for(int i=0;i<opers.length;i++)
			{
				if(opers[i].getName().equals(modelerTypeGetter) || opers[i].getName().equals(modelerTypeSetter))
				{
					opLength--;
				}
			}
		}
		ModelMBeanOperationInfo[] operations = new ModelMBeanOperationInfo[opLength];
		for (int i = 0, j = 0; i < opers.length && j < opLength; i++) {
			if(opers[i].getName().equals(modelerTypeGetter) || opers[i].getName().equals(modelerTypeSetter))
			{
			}else
			{
				operations[j++] = opers[i].createOperationInfo();
			}
		}

		ModelMBeanInfoSupport info;

		// The class name comes from the descriptor metadata, not from the managed object's runtime
		// class.
		info = new ModelMBeanInfoSupport(managedBean.getClassName(), managedBean.getDescription(), attributes, constructors, operations, notifications);

		try {
			Descriptor descriptor = info.getMBeanDescriptor();
			// Bean-level fields are copied into the MBean descriptor. On MBeanException the info
			// is returned without them.
			Iterator fields = managedBean.getFields().iterator();
			while (fields.hasNext()) {
				FieldInfo field = (FieldInfo) fields.next();

				descriptor.setField(field.getName(), field.getValue());
			}
			info.setMBeanDescriptor(descriptor);

		} catch (MBeanException e) {
			; // ignore
		}

		return info;
	}
}
