/*
 * A checked exception for invalid monitor configuration whose message is the fixed prefix, ": "
 * and the detail.
 */
package net.belsania.common.jmon.monitor;

public class BCGInvalidConfigurationException extends Exception
{

	private static final long serialVersionUID = 370762232805293790L;
    private static final String descr = "Invalid AppMonitor configuration";

    public BCGInvalidConfigurationException()
    {
        super("Invalid AppMonitor configuration");
    }

    public BCGInvalidConfigurationException(String message)
    {
        // For example, "missing event" gives "Invalid AppMonitor configuration: missing event",
        // and a null detail appends "null".
        super(formatString("Invalid AppMonitor configuration", message));
    }

    public BCGInvalidConfigurationException(String message, Throwable cause)
    {
        super(formatString("Invalid AppMonitor configuration", message), cause);
    }

    public BCGInvalidConfigurationException(Throwable cause)
    {
        // No prefix is added here, and the message comes from the cause as Exception does by
        // default.
        super(cause);
    }

    private static String formatString(String prefix, String detail)
    {
        StringBuffer buf = new StringBuffer();
        buf.append(prefix);
        buf.append(": ");
        buf.append(detail);
        return buf.toString();
    }
}
