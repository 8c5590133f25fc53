package net.belsania.common.jmon.monitor;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;

/**
 * Base of the tests that start AppMonitor: a copy of the shipped properties/ folder in a new
 * temporary folder, its log files written below that folder, and a shutdown after each test.
 */
public abstract class AppMonitorFixture {

	protected File dir;
	protected File config;
	/** Free port of the web console, in place of the shipped one. */
	protected int httpPort;

	@Before
	public void copyConfiguration() throws IOException {
		dir = Files.createTempDirectory("appmonitor").toFile();
		config = new File(dir, "properties");
		config.mkdirs();
		try (ServerSocket socket = new ServerSocket(0)) {
			httpPort = socket.getLocalPort();
		}
		for (File file : new File("properties").listFiles()) {
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			write(new File(config, file.getName()), text.replace("\"logs/", "\"" + dir.getPath() + "/logs/").replace("\"8082\"", "\"" + httpPort + "\""));
		}
	}

	@After
	public void shutdown() throws IOException {
		BCGLog.shutdownBCGLog();
		try (Stream<Path> files = Files.walk(dir.toPath())) {
			files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
	}

	protected void start() throws Exception {
		BCGLog.initializeBCGLog(config.getPath() + File.separator);
	}

	/** Replaces text in a configuration file of the copy. */
	protected void edit(String file, String from, String to) throws IOException {
		File f = new File(config, file);
		String text = read(f);
		if (!text.contains(from)) {
			throw new IllegalArgumentException(from);
		}
		write(f, text.replace(from, to));
	}

	/** Adds an entry before the end of the bean map of ApplicationConfig.xml. */
	protected void addBean(String key, String beanXml) throws IOException {
		edit("ApplicationConfig.xml", "\t\t\t</map>", "<entry key=\"" + key + "\">" + beanXml + "</entry>\n\t\t\t</map>");
	}

	/** All lines of the files in logs/ whose name starts with the prefix. */
	protected String logged(String prefix) throws IOException {
		StringBuilder text = new StringBuilder();
		File[] files = new File(dir, "logs").listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				if (f.getName().startsWith(prefix)) {
					text.append(read(f));
				}
			}
		}
		return text.toString();
	}

	protected static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	protected static void write(File f, String text) throws IOException {
		Path path = f.toPath();
		Files.write(path, text.getBytes(StandardCharsets.UTF_8));
	}
}
