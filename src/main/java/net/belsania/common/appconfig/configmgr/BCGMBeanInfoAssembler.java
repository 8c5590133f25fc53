package net.belsania.common.appconfig.configmgr;

import javax.management.JMException;
import javax.management.modelmbean.ModelMBeanInfo;

/**
 * Creates the MBeanInfo, described by a ModelMBeanInfoSupport instance
 * 
 */
public interface BCGMBeanInfoAssembler {

	/**
	 * Method getMBeanInfo.
	 * 
	 * @param objectToManage
	 *            The Object instance to use to create the MBeanInfo
	 * @param objectName
	 *            the object name that the object instance will register as
	 * @throws JMException
	 *             is a problem occurs while creating the ModelMBeanInfo
	 * @return ModelMBeanInfo the ModelMBeanInfo describing the MBean
	 */
	ModelMBeanInfo getMBeanInfo(Object objectToManage, String objectName) throws JMException;

	/**
	 * Initializes the assembler.
	 * 
	 * @throws Exception
	 */
	void init() throws Exception;

	/**
	 * Sets the descriptorFileName.
	 * @param descriptorFileName The descriptorFileName to set
	 */
	void setDescriptorFileName(String descriptorFileName);

}
