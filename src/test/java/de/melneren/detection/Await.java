package de.melneren.detection;

import static org.junit.Assert.fail;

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
}
