/*
 * Checks utility classes by round trips and formats. Crypto decrypts what it encrypted with a
 * 24-character key and rejects a 23-character one. DatetimeFormatter prints MM/dd/yyyy
 * HH:mm:ss.SSS, by default and in a given zone. Utilities validates dotted IPv4 addresses,
 * replaces every match and names the local host. It also reads manifest attributes from the jar
 * holding a class; the last test sets this up by copying Utilities.class into a temporary jar.
 */
package net.belsania.common.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.InvalidKeyException;
import java.time.Instant;
import java.util.HashMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import net.belsania.common.exception.FailureException;

import org.junit.Test;

public class UtilitiesTest {

	@Test
	public void cryptoGivesTheTextBackAndRefusesShortKeys() throws Exception {
		Crypto crypto = new Crypto("0123456789abcdefghijklmn");
		// lengths 7, 8 and 13: end marker plus a full block of padding, no padding, end marker and padding;
		// then texts whose encoded bytes outnumber their characters
		for (String text : new String[] {"4111-11", "password", "secret text 1", "café", "mot de passe \u00e9t\u00e9"}) {
			String encrypted = crypto.encryptString(text);
			assertFalse(encrypted.contains(text));
			// A new Crypto with the same key decrypts, so decryption needs nothing kept from
			// encryption.
			assertEquals(text, new Crypto("0123456789abcdefghijklmn").decryptString(encrypted));
		}
		try {
			// A key one character shorter makes the constructor throw InvalidKeyException.
			new Crypto("0123456789abcdefghijklm");
			fail("23-byte key accepted");
		} catch (InvalidKeyException expected) {
		}
	}

	@Test
	public void datetimeFormatterUsesDocumentedPattern() {
		DatetimeFormatter formatter = new DatetimeFormatter();
		long time = Instant.parse("2024-03-05T07:08:09.045Z").toEpochMilli();
		StringBuffer buf = new StringBuffer("at ");
		formatter.formatDatetime(time, buf).append(',');
		formatter.formatDatetime(time + 4, buf).append(',');          // same second: cached text
		// 09.045 plus 60.964 s is 70.009 s past the minute, which prints as 07:09:10.009.
		formatter.formatDatetime(time + 61000 - 36, buf);              // next minute
		assertEquals("at 03/05/2024 07:08:09.045,03/05/2024 07:08:09.049,03/05/2024 07:09:10.009", buf.toString());
		// New York is five hours behind UTC at this instant, giving 02:08; with a null buffer the
		// call returns a new one.
		assertEquals("03/05/2024 02:08:09.045",
				new DatetimeFormatter("America/New_York").formatDatetime(time, null).toString());
	}

	@Test
	public void addressesMachineNameAndReplace() throws Exception {
		assertTrue(Utilities.isIPAddress("127.0.0.1"));
		// Four octets, each up to 255, are required: 256, three octets and a host name all fail.
		assertFalse(Utilities.isIPAddress("256.0.0.1"));
		assertFalse(Utilities.isIPAddress("10.0.0"));
		assertFalse(Utilities.isIPAddress("host.example.com"));
		assertEquals("10_00", Utilities.replaceString("10:00", ":", "_"));
		// Inserted text is not scanned again, so each a becomes aa once.
		assertEquals("aa.aa.aa", Utilities.replaceString("a.a.a", "a", "aa"));
		// true gives the host name, false the address.
		assertEquals(InetAddress.getLocalHost().getHostName(), Utilities.getMachineName(true));
		assertEquals(InetAddress.getLocalHost().getHostAddress(), Utilities.getMachineName(false));
	}

	/** Utilities packaged in a jar with a manifest (as the build packs it) reads that manifest. */
	@Test
	public void readsImplementationVersionFromTheJar() throws Exception {
		String resource = "/net/belsania/common/util/Utilities.class";
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "9.8.7");
		// A jar holding only the Utilities class entry, named without its leading slash, with a
		// manifest giving version 9.8.7.
		File jar = File.createTempFile("utilities", ".jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
				InputStream in = Utilities.class.getResourceAsStream(resource)) {
			out.putNextEntry(new JarEntry(resource.substring(1)));
			in.transferTo(out);
		}
		URL classes = FailureException.class.getProtectionDomain().getCodeSource().getLocation();
		// A null parent keeps the loader from finding Utilities on the application class path; the
		// jar comes first, and FailureException's code location supplies the other classes.
		try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL(), classes}, null)) {
			Class jarred = loader.loadClass(Utilities.class.getName());
			// Confirms the class was loaded from the jar.
			assertTrue(jarred.getResource(resource).toString().startsWith("jar:"));
			Method property = jarred.getMethod("getClassJARProperty", String.class, String.class);
			assertEquals("9.8.7", property.invoke(null, resource, "Implementation-Version"));
			HashMap map = (HashMap) jarred.getMethod("getResourceManifestMap", String.class).invoke(null, resource);
			assertEquals("1.0", map.get("Manifest-Version"));
			// A missing attribute makes getClassJARProperty throw; reflection wraps that in
			// InvocationTargetException, whose cause carries the message.
			try {
				property.invoke(null, resource, "Implementation-Vendor");
				fail("missing attribute returned");
			} catch (InvocationTargetException e) {
				assertTrue(e.getCause().getMessage().startsWith("Implementation-Vendor attribute not found"));
			}
		} finally {
			jar.delete();
		}
	}
}
