package de.melneren.detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Detection started as its own process, with the settings in its environment.
 */
public class ProgramTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Process process;
	private File log;

	private void start(Map<String, String> settings) throws Exception {
		log = folder.newFile("detection.log");
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djdk.net.hosts.file=stubs/hosts", "-cp", System.getProperty("java.class.path"), Detection.class.getName());
		builder.environment().keySet().removeIf(k -> k.startsWith("camera_") || k.startsWith("detection_"));
		builder.environment().putAll(settings);
		process = builder.redirectErrorStream(true).redirectOutput(log).start();
	}

	private String log() {
		return Await.read(log);
	}

	@After
	public void stop() {
		process.destroyForcibly();
	}

	@Test
	public void detectsBothCamerasInTurn() throws Exception {
		start(Map.of("camera_1_url", "file:src/test/resources/red.jpg?usr=user1&pwd=geheim1", "camera_1_name", "Hof",
				"camera_2_url", "file:src/test/resources/grey.jpg", "camera_2_name", "Garten",
				"detection_interval_ms", "200"));
		Await.until("five detections", () -> log().split("New Detection: ").length > 6);

		List<String> kameras = new ArrayList<>();
		List<String> persons = new ArrayList<>();
		for (String line : log().split("\n")) {
			if (line.contains("New Detection: ["))
				kameras.add(line.replaceAll(".*New Detection: \\[([^\\]]*)\\].*", "$1"));
			if (line.contains("Person: 9"))
				persons.add(kameras.get(kameras.size() - 1));
		}
		assertEquals(List.of("Hof", "Garten", "Hof", "Garten", "Hof"), kameras.subList(0, 5));
		assertTrue(persons.size() >= 3);
		assertTrue(persons.stream().allMatch("Hof"::equals));
		assertFalse(log(), log().contains("geheim1"));
	}

	@Test
	public void stopsWithoutMainCamera() throws Exception {
		start(Map.of());
		assertTrue(process.waitFor(30, TimeUnit.SECONDS));
		assertNotEquals(0, process.exitValue());
		assertTrue(log(), log().contains("ERROR [DetectionParameter] Environment variable 'camera_1_url' is not set."));
	}
}
