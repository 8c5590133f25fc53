/*
 * Static helpers for host lookup, IPv4 text checks, elapsed time, substring replacement and jar
 * manifests. getResourceManifestMap finds a resource through this class and derives its jar's
 * manifest URL from the resource URL. It returns that manifest's main attributes as a map, which
 * getClassJARProperty reads by the attribute names in the constants.
 */
package net.belsania.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import net.belsania.common.exception.FailureException;

public class Utilities {

	public static final String MANIFEST_ATTRIBUTE_JAR_VERSION = "Implementation-Version";
	public static final String MANIFEST_ATTRIBUTE_MANIFEST_VERSION = "Manifest-Version";
	public static final String MANIFEST_ATTRIBUTE_NAME = "Name";
	public static final String MANIFEST_ATTRIBUTE_IMPLEMENTATION_TITLE = "Implementation-Title";
	public static final String MANIFEST_ATTRIBUTE_IMPLEMENTATION_VENDOR = "Implementation-Vendor";
	public static final String MANIFEST_ATTRIBUTE_SEALED = "Sealed";

	static Class cachedClass;
	
	public static String getMachineName(boolean bName) throws UnknownHostException {
		String machine = "";
		InetAddress addr = InetAddress.getLocalHost();
		if (bName) {
			machine = addr.getHostName();
		} else {
			machine = addr.getHostAddress();
		}
		return machine;
	}

	public static boolean isIPAddress(String ip) {
		String ipAddress    =   "\\b(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\." +
		"(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\." +
		"(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\." +
		"(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\b";

		return ip.matches(ipAddress);
	}

	/**
	 * Zero returns the current epoch milliseconds as a start time, which can later be passed back
	 * to get elapsed milliseconds.
	 */
	public static long getTransactionTime(long lastTime) {
		if (lastTime == 0) {
			return System.currentTimeMillis();
		} else {
			return System.currentTimeMillis() - lastTime;
		}
	}

	public static String replaceString(String source, String target, String replacement) {

		int targetLength = target.length();
		int replaceLength = replacement.length();

		int startPos = source.indexOf(target);
		StringBuffer result = new StringBuffer(source);

		while (startPos != -1) {

			result.replace(startPos, startPos + targetLength, replacement);
			// Searching resumes after the inserted text, so a replacement that contains the target
			// is not rescanned: replacing "a" with "aa" in "aaa" gives six a's.
			startPos = result.indexOf(target, startPos + replaceLength);

		}

		return result.toString();

	}

	public static HashMap getResourceManifestMap(String resourceName) throws FailureException  {
		HashMap hMap = null;

		String resourcePath = null;
		URL url = null;

		// This method assumes that the resource is packaged in a jar
		// (not a file on disk).
		Class clazz = cachedClass;
		// Concurrent first calls each store the same Class, so the unsynchronized cache stays
		// consistent.
		if (clazz == null) {
			try {
				clazz = Class.forName("net.belsania.common.util.Utilities");
			} catch (ClassNotFoundException ex) {
				throw new NoClassDefFoundError(ex.getMessage());
			}
			cachedClass = clazz;
		}

		url = clazz.getResource(resourceName);
		if (url != null) {
			resourcePath = url.toString();
		}

		if (resourcePath == null) {
			throw new FailureException(
					new StringBuffer("Unable to locate jar for resource: ").append(resourceName).toString());
		}

		// Everything up to the last "!" is kept, so jar:file:/app/lib.jar!/a/B.class becomes
		// jar:file:/app/lib.jar!/META-INF/MANIFEST.MF. With no "!" the prefix is empty, and the
		// URL constructor's MalformedURLException becomes a FailureException.
		String manifestPath =
			(resourcePath.substring(0,resourcePath.lastIndexOf("!") + 1)) + "/META-INF/MANIFEST.MF";

		try (InputStream manifestStream = new URL(manifestPath).openStream()) {
			Manifest manifest =
				new Manifest(manifestStream);

			// Retrieve the map of manifest attributes for this jar

			Attributes attrs = manifest.getMainAttributes();
			hMap = new HashMap();
			// Only the main section is copied, keyed by each attribute name as text.
			for (Iterator it = attrs.keySet().iterator(); it.hasNext();) {
				Attributes.Name attrName = (Attributes.Name) it.next();				
				hMap.put(attrName.toString(), attrs.getValue(attrName));
			}
		} catch (MalformedURLException mEx) {
			throw new FailureException(
					new StringBuffer("Error locating Manifest for resource: ").append(resourceName)
					.append(". Cause: ").append(mEx.toString())
					.toString());
		} catch (IOException ioe) {
			throw new FailureException(
					new StringBuffer("Error locating Manifest for resource: ").append(resourceName)
					.append(". Cause: ").append(ioe.toString())
					.toString());
		}

		return hMap;
	}

	public static String getClassJARProperty(String resourceName, String attributeName) throws FailureException {

		HashMap mMap = null;

		mMap = getResourceManifestMap(resourceName);

		if (mMap == null)
			throw new FailureException("Manifest data not found in jar.");

		// This is a plain HashMap lookup, so attributeName must match the key text exactly; a
		// missing attribute throws rather than returning null.
		String attributeValue = (String)mMap.get(attributeName);
		if (attributeValue != null)
			return attributeValue;

		throw new FailureException(attributeName + " attribute not found in jar manifest.");

	}

}
