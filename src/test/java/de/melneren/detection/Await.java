package de.melneren.detection;

import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Waits for what a background thread or another process leaves behind.
 */
public class Await {

	public static void until(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("Timed out waiting for: " + what);
			Thread.sleep(100);
		}
	}

	/** What another process wrote so far; empty while nothing is there. */
	public static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()));
		} catch (Exception e) {
			return "";
		}
	}
}
