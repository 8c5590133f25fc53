package net.belsania.common.appconfig.configmgr;

import java.util.Map;

import javax.management.MalformedObjectNameException;

import net.belsania.common.appconfig.exceptions.DuplicateObjectNameException;

/**
 * Holds ManagedData entries keyed by an object name string. The add methods declare
 * DuplicateObjectNameException for a name already present and MalformedObjectNameException for a
 * name that is not a valid object name.
 */
public interface BCGPersistentBeans  {

	/**
	 * @return Map
	 * @throws Exception
	 */
	public abstract Map init() throws Exception;

	/**
	 * @param managedDataMap
	 * @throws DuplicateObjectNameException
	 * @throws MalformedObjectNameException
	 * @throws Exception
	 */
	public abstract void addManagedData(Map managedDataMap) throws DuplicateObjectNameException, MalformedObjectNameException, Exception;

	/**
	 * @param oname
	 * @param managedData
	 * @throws DuplicateObjectNameException
	 * @throws MalformedObjectNameException
	 * @throws Exception
	 */
	public abstract void addManagedData(String oname, ManagedData managedData) throws DuplicateObjectNameException, MalformedObjectNameException, Exception;

	/**
	 * @param oname
	 * @param object
	 * @throws DuplicateObjectNameException
	 * @throws MalformedObjectNameException
	 * @throws Exception
	 */
	public abstract void addObjectToManagedData(String oname, Object object) throws DuplicateObjectNameException, MalformedObjectNameException, Exception;

	/**
	 * @param oname
	 */
	public abstract void persistEntry(String oname);

	/**
	 * @param oname
	 */
	public abstract void unRegisterManagedObject(String oname);
}
