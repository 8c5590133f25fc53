package net.belsania.common.jmon.monitor;

/**
 * The BCGValueObject class is responsible for acting as the value object for a value fetched in 
 * a method call for the purpose of validation.
 * 
 * <br style="page-break-before: always"/>
 * <hr/>
 */
class BCGValueObject
{
	/** The Configured Value. */
	private String valueConfig;

	/** The value set by the method call. */
	private String valueSet;

	/**
	 * Constructor.
	 *
	 * <br style="page-break-before: always"/>
	 * @param value String
	 */
	protected BCGValueObject(String value)
	{
		// Set the configured value . . . 
		if (value != null)
		{
			valueConfig = new String(value);
		}
		else
		{
			// A null configured value is stored as "", so isValueDiff() can always call equals()
			// on valueConfig.
			valueConfig = "";
		}

		valueSet = null;
	}

	/**
	 * Return the configured value.
	 *
	 * <br style="page-break-before: always"/>
	 * @return String
	 */
	protected String getValueConfig()
	{
		return (valueConfig);
	}

	/**
	 * Return the set value.
	 *
	 * <br style="page-break-before: always"/>
	 * @return String
	 */
	protected String getValueSet()
	{
		return (this.valueSet);
	}

	/**
	 * Set the method's value.
	 *
	 * <br style="page-break-before: always"/>
	 * @param value String
	 */
	protected void setValueSet(String value)
	{
		// A null argument throws NullPointerException, so once set, the value cannot be cleared
		// back to "not set".
		valueSet = new String(value);
	}

	/**
	 * Return whether the value was set or not.
	 *
	 * <br style="page-break-before: always"/>
	 * @return boolean
	 */
	protected boolean isValueSet()
	{
		return (valueSet != null);
	}

	/**
	 * Return whether the value set is different to that of the configured value.
	 *
	 * <br style="page-break-before: always"/>
	 * @return boolean
	 */
	protected boolean isValueDiff()
	{
		if (isValueSet())
		{
			// Comparison is exact and case-sensitive. A null configuration with a set value of ""
			// is not a difference, but "a" against "A" is.
			if (!valueConfig.equals(valueSet))
			{
				return (true);
			}
		}

		return (false);
	}
}
