/*
 * Tests filter rules of the default module's log settings. Rules are added as beans to the copied
 * ApplicationConfig.xml before start, or added and removed through the log settings MBean at run
 * time, and each test checks which lines reach the AppMonitor log files. A rule has an index, the
 * parameter it matches, a regular expression and a combine operation; in the expected expressions
 * a rule's operation joins it to the rule of the index before it, so the first rule's operation
 * has no effect.
 */
package net.belsania.common.jmon.monitor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

/**
 * Filter rules of the default module's log settings decide through the BCGFilter on
 * bcgLogAppender which lines reach logs/AppMonitor.txt.
 */
public class FilterRulesTest extends AppMonitorFixture {

	/**
	 * Object name of the Default module's log settings MBean, which holds addFilterRule and
	 * removeFilterRule.
	 */
	private static final String LOG_KEY = "AppMonitor Settings:Settings=Log Settings,Module=Default";
	/**
	 * A rule's key is this prefix plus the rule name.
	 */
	private static final String RULE_KEY = LOG_KEY + ",Filter=Filter Rules,FilterRules=";

	private void addRule(String name, int index, String param, String pattern, String operation) throws Exception {
		addBean(RULE_KEY + name, "<bean class=\"net.belsania.common.jmon.logfilter.FilterRule\">"
				+ "<property name=\"index\" value=\"" + index + "\"/>"
				+ "<property name=\"paramToMatch\" value=\"" + param + "\"/>"
				+ "<property name=\"regularExpression\" value=\"" + pattern + "\"/>"
				+ "<property name=\"combineOperation\" value=\"" + operation + "\"/></bean>");
	}

	/** Calls an operation of the default module's log settings MBean, as the web console does. */
	private static void invoke(String operation, Object[] args, String[] types) throws Exception {
		MBeanServer server = ManagedObjects.getConfigMgr().getMbeanServer();
		server.invoke(new ObjectName(LOG_KEY), operation, args, types);
	}

	private static void addRuleNow(String name, int index, String param, String pattern, String operation)
			throws Exception {
		// The signature must match the operation's parameter types, with the index as a primitive
		// int.
		invoke("addFilterRule", new Object[] {name, Integer.valueOf(index), param, pattern, operation},
				new String[] {"java.lang.String", "int", "java.lang.String", "java.lang.String", "java.lang.String"});
	}

	private String appConfig() throws Exception {
		return read(new File(config, "ApplicationConfig.xml"));
	}

	@Test
	public void rulesFromApplicationConfigJoinByAndAndByOr() throws Exception {
		// (Text ~ order AND CarrierCode ~ ^AA$) OR logger name ~ Audit
		addRule("text", 0, "Text", "order", "OR");
		addRule("carrier", 1, "CarrierCode", "^AA$", "AND");
		addRule("module", 2, "ModuleName", "^Audit$", "OR");
		start();
		BCGLog orders = new BCGLog("Orders");
		// Text and carrier both match, so the line is kept.
		orders.log(BCGLevel.INFO, "order 1 placed", 0, "AA");
		// The text matches but carrier BB does not, and the module is not Audit, so the line is
		// dropped.
		orders.log(BCGLevel.INFO, "order 2 placed", 0, "BB");
		// The AND group fails on the text and the module is not Audit: dropped.
		orders.log(BCGLevel.INFO, "payment 3 taken", 0, "AA");
		// Kept through the ModuleName rule alone, whatever the text and carrier.
		new BCGLog("Audit").log(BCGLevel.INFO, "audit 4 done", 0, "BB");
		String log = logged("AppMonitor");
		// A carrier code shows up in the line as ". CarrierCode AA".
		assertTrue(log, log.contains("Orders: order 1 placed. CarrierCode AA"));
		assertTrue(log, log.contains("Audit: audit 4 done"));
		assertFalse(log, log.contains("order 2"));
		assertFalse(log, log.contains("payment 3"));
	}

	@Test
	public void rulesAddedAndRemovedAtRunTimeApplyAtOnceAndAreSaved() throws Exception {
		start();
		BCGLog orders = new BCGLog("Orders");
		// No rules exist yet, so this BB line is kept.
		orders.log(BCGLevel.INFO, "line 1 before rules", 0, "BB");
		// index 1 first leaves a placeholder at 0, which the rule of index 0 then takes:
		// CarrierCode ~ ^AA$ AND Text ~ keep
		addRuleNow("text", 1, "Text", "keep", "AND");
		addRuleNow("carrier", 0, "CarrierCode", "^AA$", "OR");
		orders.log(BCGLevel.INFO, "line 2 keep", 0, "AA");
		orders.log(BCGLevel.INFO, "line 3 keep", 0, "BB");
		orders.log(BCGLevel.INFO, "line 4 other", 0, "AA");
		String saved = appConfig();
		assertTrue(saved, saved.contains(RULE_KEY + "text\""));
		assertTrue(saved, saved.contains(RULE_KEY + "carrier\""));
		invoke("removeFilterRule", new Object[] {"text"}, new String[] {"java.lang.String"});
		orders.log(BCGLevel.INFO, "line 5 other", 0, "AA");
		orders.log(BCGLevel.INFO, "line 6 keep", 0, "BB");
		saved = appConfig();
		assertFalse(saved, saved.contains(RULE_KEY + "text\""));

		// the saved rule works after a new start from the file
		BCGLog.shutdownBCGLog();
		start();
		orders = new BCGLog("Orders");
		orders.log(BCGLevel.INFO, "line 7 other", 0, "AA");
		orders.log(BCGLevel.INFO, "line 8 keep", 0, "BB");
		String log = logged("AppMonitor");
		for (String line : new String[] {"line 1 before rules. CarrierCode BB", "line 2 keep. CarrierCode AA",
				"line 5 other. CarrierCode AA", "line 7 other. CarrierCode AA"}) {
			assertTrue(log, log.contains("Orders: " + line));
		}
		for (String line : new String[] {"line 3", "line 4", "line 6", "line 8"}) {
			assertFalse(log, log.contains(line));
		}
	}

	@Test
	public void tagRuleMatchesTheTagsValueAndPlainStringsMeetOnlyTextRules() throws Exception {
		// Three rules joined by OR: a line is kept if any of them matches.
		addRule("region", 0, "Region", "^EU$", "OR");
		addRule("text", 1, "Text", "urgent", "OR");
		addRule("carrier", 2, "CarrierCode", "AA", "OR");
		start();
		BCGLog orders = new BCGLog("Orders");
		// The tag named Region has value EU, so the Region rule matches.
		orders.log(BCGLevel.INFO, "tag 1", 0, "BB", new String[] {"Region"}, new String[] {"EU"});
		// US fails the Region rule, and neither the text nor carrier BB match the others.
		orders.log(BCGLevel.INFO, "tag 2", 0, "BB", new String[] {"Region"}, new String[] {"US"});
		// EU is the value of a tag named Shop, which the Region rule does not look at.
		orders.log(BCGLevel.INFO, "tag 3", 0, "BB", new String[] {"Shop"}, new String[] {"EU"});
		// A plain string through BCGLogger passes through the Text rule, since "urgent" matches.
		BCGLogger.getBCGLogger("Orders").info("plain 4 urgent");
		// The string holds AA, yet the line is dropped: the CarrierCode rule does not match plain
		// strings.
		BCGLogger.getBCGLogger("Orders").info("plain 5 AA");
		String log = logged("AppMonitor");
		assertTrue(log, log.contains("Orders: tag 1"));
		assertTrue(log, log.contains("Orders: plain 4 urgent"));
		assertFalse(log, log.contains("tag 2"));
		assertFalse(log, log.contains("tag 3"));
		assertFalse(log, log.contains("plain 5"));
	}

	@Test
	public void ruleForATakenIndexIsRefused() throws Exception {
		addRule("keep", 0, "Text", "keep", "OR");
		start();
		try {
			// Index 0 is taken by the rule from the file, so the MBean call must fail.
			addRuleNow("other", 0, "Text", "other", "OR");
			fail("rule for a taken index added");
		} catch (MBeanException e) {
			// refused
		}
		new BCGLog("Orders").log(BCGLevel.INFO, "other line");
		// The line would pass an OR rule on "other"; its absence shows the refused rule is not in
		// effect.
		assertFalse(logged("AppMonitor").contains("other line"));
		assertFalse(appConfig().contains(RULE_KEY + "other"));
	}
}
