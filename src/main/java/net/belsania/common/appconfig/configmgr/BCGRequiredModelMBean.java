/*
 * Extends the JMX RequiredModelMBean so that attribute reads and writes the standard
 * implementation rejects get a second try through reflection on the managed resource. getAttribute
 * and setAttribute first delegate to the superclass and keep any of three checked exceptions; only
 * then do they read the attribute descriptor's getMethod or setMethod name, find a public method
 * of that name on the resource, invoke it and cache the Method by name. The resource is captured
 * in setManagedResource, so until that call the fallback is skipped and the saved exception is
 * rethrown. invoke also sends a notification after operations listed in the descriptor's
 * invoke-operation notification info.
 */
package net.belsania.common.appconfig.configmgr;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.Descriptor;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanRegistration;
import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;
import javax.management.modelmbean.InvalidTargetObjectTypeException;
import javax.management.modelmbean.ModelMBean;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.RequiredModelMBean;

import net.belsania.common.exception.ErrorException;

/**
 * Required Model MBean that, when the standard attribute access fails, falls
 * back to invoking the get/set methods named in the attribute descriptors on
 * the managed resource, and sends notifications for configured operations.
 * 
 */
public class BCGRequiredModelMBean extends RequiredModelMBean implements ModelMBean, MBeanRegistration, NotificationEmitter {

	/**
	 * Set only by setManagedResource; while null, both attribute fallbacks are skipped.
	 */
	Object managedObject = null;

	/**
	 * Getter Method objects keyed by method name only, so of several overloads the cache holds
	 * whichever public method of that name getMethods listed first.
	 */
	HashMap getMethods = new HashMap();

	HashMap setMethods = new HashMap();

	/**
	 * Sequence number for invoke notifications; it is pre-incremented, so the first notification
	 * carries 1.
	 */
	long notificationCounter = 0;

	public BCGRequiredModelMBean() throws MBeanException, RuntimeOperationsException {
		super();
	}

	public BCGRequiredModelMBean(ModelMBeanInfo mbeanInfo) throws MBeanException, RuntimeOperationsException {
		super(mbeanInfo);
	}

	public Object getAttribute(String attributeName) throws AttributeNotFoundException, MBeanException, ReflectionException {
		Object value = null;

		MBeanException exMBean = null;
		ReflectionException exReflection = null;
		AttributeNotFoundException exNotFound = null;
		try {
			value = super.getAttribute(attributeName);
		} catch (javax.management.MBeanException e) {
			exMBean = e;
		} catch (ReflectionException e) {
			exReflection = e;
		} catch (AttributeNotFoundException e) {
			exNotFound = e;
		}

		// Only one of the three can be set, since they come from a single try; with none set the
		// superclass value is returned unchanged.
		if (exMBean != null || exReflection != null || exNotFound != null) {
			if (managedObject != null) {
				boolean res = false;
				Object attrValue = null;

				ModelMBeanInfoSupport mbinfo = (ModelMBeanInfoSupport) getMBeanInfo();
				if (mbinfo != null) {
					ModelMBeanAttributeInfo attrInfo = mbinfo.getAttribute(attributeName);
					if (attrInfo != null) {
						Descriptor attrDescr = attrInfo.getDescriptor();
						if (attrDescr != null) {
							// A value already stored in the descriptor is returned without calling
							// the getter; for example, after one fallback read stores 5, later
							// failing reads return 5 from the descriptor.
							attrValue = attrDescr.getFieldValue("value");
							// No cached value: call the descriptor's getMethod on the managed object
							if (attrValue == null && attrInfo.isReadable()) {
								String attrGetMethod = (String) attrDescr.getFieldValue("getMethod");
								if (attrGetMethod != null && attrGetMethod.length() > 0) {
									Method method = (Method) getMethods.get(attrGetMethod);
									if (method == null) {
										Method[] methods = managedObject.getClass().getMethods();
										for (int k = 0; k < methods.length; k++) {
											if (methods[k].getName().equals(attrGetMethod)) {
												method = methods[k];
												getMethods.put(attrGetMethod, method);
												break;
											}
										}
									}
									if (method != null) {
										try {
											// Called with no arguments, so a getter that needs
											// parameters ends in an MBeanException wrapping the
											// IllegalArgumentException.
											attrValue = method.invoke(managedObject);
											res = true;
										} catch (IllegalArgumentException e1) {
											throw new MBeanException(e1, new StringBuffer("Unable to invoke method ").append(attrGetMethod).toString());
										} catch (IllegalAccessException e1) {
											throw new MBeanException(e1, new StringBuffer("Unable to invoke method ").append(attrGetMethod).toString());
										} catch (InvocationTargetException e1) {
											throw new MBeanException(e1, new StringBuffer("Unable to invoke method ").append(attrGetMethod).toString());
										} catch (Throwable t) {
											// Any other Throwable, Errors included, is reduced to
											// its message inside an ErrorException.
											throw new MBeanException(new ErrorException(t.getMessage()), new StringBuffer("Unable to invoke method ").append(attrGetMethod).toString());
										}
									}
								}
							}

							// res covers a getter that returned null: that null is stored and
							// returned instead of the original exception being rethrown.
							if (res || attrValue != null) {
								attrDescr.setField("value", attrValue);
								return attrValue;
							}
						}
					}
				}
			}

			// Reached when no fallback value was produced, so the caller sees the superclass
			// failure.
			if (exMBean != null) {
				throw exMBean;
			}
			if (exReflection != null) {
				throw exReflection;
			}
			if (exNotFound != null) {
				throw exNotFound;
			}
		}
		return value;
	}

	public void setAttribute(Attribute newAttr) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
		MBeanException exMBean = null;
		ReflectionException exReflection = null;
		AttributeNotFoundException exNotFound = null;
		try {
			super.setAttribute(newAttr);
		} catch (MBeanException e) {
			exMBean = e;
		} catch (ReflectionException e) {
			exReflection = e;
		} catch (javax.management.AttributeNotFoundException e) {
			exNotFound = e;
		}

		if (exMBean != null || exReflection != null || exNotFound != null) {
			if (managedObject != null) {
				boolean res = false;
				Object currValue = null;

				try {
					// The old value is read before the setter runs, for the change notification;
					// this may itself run the getter fallback, and any failure just leaves it
					// null.
					currValue = getAttribute(newAttr.getName());
				} catch (Throwable t) {
					;
				}

				ModelMBeanInfoSupport mbinfo = (ModelMBeanInfoSupport) getMBeanInfo();
				Descriptor attrDescr = null;
				if (mbinfo != null) {
					ModelMBeanAttributeInfo attrInfo = mbinfo.getAttribute(newAttr.getName());
					if (attrInfo != null) {
						attrDescr = attrInfo.getDescriptor();
						if (attrDescr != null && attrInfo.isWritable()) {
							// Call the descriptor's setMethod on the managed object
							String attrSetMethod = (String) attrDescr.getFieldValue("setMethod");
							if (attrSetMethod != null && attrSetMethod.length() > 0) {
								Method method = (Method) setMethods.get(attrSetMethod);
								if (method == null) {
									Method[] methods = managedObject.getClass().getMethods();
									for (int k = 0; k < methods.length; k++) {
										if (methods[k].getName().equals(attrSetMethod)) {
											method = methods[k];
											setMethods.put(attrSetMethod, method);
											break;
										}
									}
								}
								if (method != null) {
									try {
										// The new value is passed as the single argument, so the
										// chosen method must take exactly one parameter of a
										// compatible type.
										method.invoke(managedObject, new Object[] {newAttr.getValue()});
										res = true;
									} catch (IllegalArgumentException e1) {
										throw new MBeanException(new Exception(e1.getCause()), new StringBuffer("Unable to invoke method ").append(attrSetMethod).toString());
									} catch (IllegalAccessException e1) {
										throw new MBeanException(new Exception(e1.getCause()), new StringBuffer("Unable to invoke method ").append(attrSetMethod).toString());
									} catch (InvocationTargetException e1) {
										throw new MBeanException(new Exception(e1.getTargetException()), new StringBuffer("Unable to invoke method ").append(attrSetMethod)
												.toString());
									}
								}
							}
						}
					}
				}

				// res is only set inside the writable-descriptor branch, so attrDescr is non-null
				// here; failures while caching are ignored so the notification is still sent.
				if (res) {
					try {
						// The value is cached both in the attribute descriptor, which later
						// fallback reads return, and in the MBean descriptor under the attribute
						// name.
						attrDescr.setField("value", newAttr.getValue());
						if (mbinfo != null) {
							mbinfo.getMBeanDescriptor().setField(newAttr.getName(), newAttr.getValue());
						}
					} catch (Throwable e) {
						;
					}
					// When the old value was unreadable, the notification reports "Unknown"; for
					// example, a failed read before setting 7 yields old "Unknown", new 7.
					if (currValue == null)
						currValue = "Unknown";
					Attribute attrOld = new Attribute(newAttr.getName(), currValue);
					sendAttributeChangeNotification(attrOld, newAttr);
					return;
				}
			}

			if (exMBean != null) {
				throw exMBean;
			}
			if (exReflection != null) {
				throw exReflection;
			}
			if (exNotFound != null) {
				throw exNotFound;
			}
		}
	}

    public void setManagedResource(Object managedResource, String managedResourceType) throws MBeanException, RuntimeOperationsException, InstanceNotFoundException,
            InvalidTargetObjectTypeException {
        // Assigned before the superclass call, so the field stays set even if that call throws.
        managedObject = managedResource;
        super.setManagedResource(managedResource, managedResourceType);
    }

	public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
		// The operation runs first; if it throws, the exception propagates and no notification is
		// sent.
		Object obj = super.invoke(actionName, params, signature);
		if (isNotifyOperation(actionName)) {
			// The notification type is the invoke-operation constant and its message is the
			// operation name.
			Notification notifObj = new Notification(AppConfigMgr.NOTIFICATION_INVOKE_OPERATION, this, ++notificationCounter, actionName);
			sendNotification(notifObj);
		}
		return obj;
	}

	/**
	 * Uses only the first notification info whose name is the invoke-operation constant, treating
	 * its notification types as operation names; once that info is found, later entries are not
	 * checked.
	 */
	protected boolean isNotifyOperation(String operationName) {
		MBeanNotificationInfo[] ntfs = getNotificationInfo();
		for (int i = 0; i < ntfs.length; i++) {
			if (ntfs[i].getName().equals(AppConfigMgr.NOTIFICATION_INVOKE_OPERATION)) {
				for (int j = 0; j < ntfs[i].getNotifTypes().length; j++) {
					if (ntfs[i].getNotifTypes()[j].equals(operationName))
						return true;
				}
				return false;
			}
		}
		return false;
	}
}
