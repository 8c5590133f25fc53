/*
 * Log4j AsyncAppender that forwards its configuration to a BCGRollingFileAppender attached as a
 * child. Setter calls made before the file appender is attached are held in pending fields;
 * addAppender replays them and resets each one to its "not set" marker. Once the file appender is
 * attached, setters and getters go straight to it. The markers are null for strings and the bean,
 * -1 for size and record count, -2 for the time limits, and 0 for the client count.
 */
package net.belsania.common.jmon.monitor;

import javax.management.AttributeChangeNotificationFilter;
import javax.management.Notification;

import org.apache.log4j.Appender;
import org.apache.log4j.AsyncAppender;

/**
 * <p>Title: BCGRollingFileAsyncAppender</p>
 * <p>Description: Wraps a BCGRollingFileAppender in an AsyncAppender</p>
 */
public class BCGRollingFileAsyncAppender extends AsyncAppender
    implements  BCGLogConfigInterface, BCGAppenderInterface {

    /**
     * Set only by addAppender when a BCGRollingFileAppender is added; nothing here clears it
     * again.
     */
    BCGRollingFileAppender fileAppender = null;
    // settings below are held until the file appender is added
    private String fileName = null;
    /**
     * Only values above -1 are replayed, so a pending size of -1 or lower is never passed on; the
     * same holds for fileRecords.
     */
    private long fileSize = -1;
    private String fileInterval = null;
    /**
     * -2 marks "not set" so that a limit of -1 can still be stored and replayed; the getters
     * report the -2 marker as -1.
     */
    private long ccTransLimit = -2;
    private long transLimit = -2;
    private String alarmLevel = null;
    /**
     * Net number of addClient calls minus removeClient calls made before attachment; it can be
     * negative.
     */
    private int clients = 0;
    private long fileRecords = -1;
    private BCGConfigSettingsBean configBean = null;

    public BCGRollingFileAsyncAppender() {
    }

    /**
     * Settings made before a file appender was attached are replayed onto it here, and their
     * pending values are reset to the "not set" markers. Until a file appender is attached they
     * stay pending.
     */
    public void addAppender(Appender newAppender) {
        // Only a BCGRollingFileAppender replaces the stored file appender. Adding any other
        // appender after one is attached still runs the replay, which does nothing because the
        // pending values were already cleared.
        if (newAppender instanceof BCGRollingFileAppender)
            fileAppender = (BCGRollingFileAppender)newAppender;
        super.addAppender(newAppender);
        if (fileAppender == null)
            return;
        // The bean is applied and activated before the single settings, so pending individual
        // values are set after the bean's values.
        if (configBean != null) {
            // The file appender takes over the bean and is activated again with its settings.
            fileAppender.setConfigBean(configBean);
            fileAppender.activateOptions();
            configBean = null;
        }
        if (fileName != null) {
            fileAppender.setLogFileName(fileName);
            fileName = null;
        }
        if (fileSize > -1) {
            fileAppender.setLogFileMaxSize(fileSize);
            fileSize = -1;
        }
        if (fileRecords > -1) {
            fileAppender.setLogFileMaxRecords(fileRecords);
            fileRecords = -1;
        }
        if (fileInterval != null) {
            // An exception from the interval or alarm setter is swallowed and the pending value is
            // cleared anyway, so a rejected value is dropped.
            try {
                fileAppender.setLogFileInterval(fileInterval);
            }
            catch (Exception ex) {}
            fileInterval = null;
        }
        if (ccTransLimit > -2) {
            fileAppender.setCreditCardTransactionTimeLimit(ccTransLimit);
            ccTransLimit = -2;
        }
        if (transLimit > -2) {
            fileAppender.setTransactionTimeLimit(transLimit);
            transLimit = -2;
        }
        if (alarmLevel != null) {
            try {
                fileAppender.setAlarmLevel(alarmLevel);
            }
            catch (Exception ex) {}
            alarmLevel = null;
        }
        // The pending clients added (or removed, when negative) are replayed onto the attached
        // appender's count and then cleared.
        if (clients != 0) {
            // For example, three addClient calls and one removeClient before attachment leave
            // clients at 2, which is replayed as two addClient calls.
            while(clients > 0) {
                fileAppender.addClient();
                --clients;
            }
            while(clients < 0) {
                fileAppender.removeClient();
                ++clients;
            }
            clients = 0;
        }
    }

    /* BCGAppenderInterface */
    public void setLogFileName(String fileName) {
        // Once attached, the value is forwarded and any pending copy is cleared; the other setters
        // follow the same pattern.
        if (fileAppender != null) {
            fileAppender.setLogFileName(fileName);
            this.fileName = null;
        }
        else {
            this.fileName = fileName;
        }
    }

    public String getLogFileName() {
        if (fileAppender != null)
            return fileAppender.getLogFileName();
        else
            return fileName;
    }

    public void setLogFileMaxSize(long fileSize) {
        if (fileAppender != null) {
            fileAppender.setLogFileMaxSize(fileSize);
            this.fileSize = -1;
        }
        else {
            this.fileSize = fileSize;
        }
    }

    public long getLogFileMaxSize() {
        if (fileAppender != null)
            return fileAppender.getLogFileMaxSize();
        else
            return fileSize;
    }

    public void setLogFileInterval(String interval) throws Exception  {
        if (fileAppender != null) {
            fileAppender.setLogFileInterval(interval);
            fileInterval = null;
        }
        else {
            fileInterval = interval;
        }
    }

    public String getLogFileInterval() {
        if (fileAppender != null)
            return fileAppender.getLogFileInterval();
        else
            return fileInterval;
    }

    public void setCreditCardTransactionTimeLimit(long limit)  {
        if (fileAppender != null) {
            fileAppender.setCreditCardTransactionTimeLimit(limit);
            ccTransLimit = -2;
        }
        else {
            ccTransLimit = limit;
        }
    }

    public long getCreditCardTransactionTimeLimit()  {
        if (fileAppender != null)
            return fileAppender.getCreditCardTransactionTimeLimit();
        else
            return (ccTransLimit == -2 ? -1 : ccTransLimit);
    }

    public void setTransactionTimeLimit(long limit)  {
        if (fileAppender != null) {
            fileAppender.setTransactionTimeLimit(limit);
            transLimit = -2;
        }
        else {
            transLimit = limit;
        }
    }

    public long getTransactionTimeLimit()  {
        if (fileAppender != null)
            return fileAppender.getTransactionTimeLimit();
        else
            return (transLimit == -2 ? -1 : transLimit);
    }

    public void setAlarmLevel(String level) throws Exception {
        if (fileAppender != null) {
            fileAppender.setAlarmLevel(level);
            alarmLevel = null;
        }
        else {
            alarmLevel = level;
        }
    }

    public String getAlarmLevel() {
        if (fileAppender != null)
            return fileAppender.getAlarmLevel();
        else
            return alarmLevel;
    }

    /**
     * Supplies no notification filter, and handleNotification ignores every notification.
     */
    public AttributeChangeNotificationFilter getAttributeChangeNotificationFilter() {
        return null;
    }

    public void handleNotification(Notification notif, Object handback) {
    }

    /* Interface BCGLogConfigInterface */
    public void setConfigBean(BCGConfigSettingsBean obj) {
        // Each call made after attachment reactivates the file appender with the new bean.
        if (fileAppender != null) {
            fileAppender.setConfigBean(obj);
            fileAppender.activateOptions();
            configBean = null;
        }
        else {
            configBean = obj;
        }
    }

    public BCGConfigSettingsBean getConfigBean() {
        if (fileAppender != null)
            return fileAppender.getConfigBean();
        else
            return configBean;
    }

    /* Helper methods specific to BCGRollingFileAsyncAppender */
    public int addClient() {
        // Before attachment, returns the pending net count, for example 2 after two calls. After
        // attachment, returns the count reported by the file appender.
        if (fileAppender != null) {
            clients = 0;
            return fileAppender.addClient();
        }
        else {
            return ++clients;
        }
    }

    public int removeClient() {
        if (fileAppender != null) {
            clients = 0;
            return fileAppender.removeClient();
        }
        else {
            // Starting from zero this returns -1; addAppender replays the negative count as
            // removeClient calls.
            return --clients;
        }
    }

    public int getBufferSize() {
        return super.getBufferSize();
    }

    public void setBufferSize(int size) {
        super.setBufferSize(size);
    }

    public void setLogFileMaxRecords(long records) {
        if (fileAppender != null) {
            fileAppender.setLogFileMaxRecords(records);
            fileRecords = -1;
        }
        else {
            fileRecords = records;
        }
    }

    public long getLogFileMaxRecords() {
        if (fileAppender != null)
            return fileAppender.getLogFileMaxRecords();
        else
            return fileRecords;
    }
}
