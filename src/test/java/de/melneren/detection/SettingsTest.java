package de.melneren.detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.melneren.detection.transport.Kamera;

import org.junit.Test;

public class SettingsTest {

	private final Kamera kamera = new Kamera();

	@Test
	public void minimumRateOutside60To100IsRefused() {
		kamera.setAlarmWebserverMinimumRate("60");
		kamera.setAlarmTelegramMinimumRate("100");
		kamera.setAlarmIoBrokerMinimumRate(" 75 ");
		assertEquals(60, kamera.getAlarmWebserverMinimumRate());
		assertEquals(100, kamera.getAlarmTelegramMinimumRate());
		assertEquals(75, kamera.getAlarmIoBrokerMinimumRate());

		assertThrows(ProjectRuntimeException.class, () -> kamera.setAlarmWebserverMinimumRate("59"));
		assertThrows(ProjectRuntimeException.class, () -> kamera.setAlarmTelegramMinimumRate("101"));
		assertThrows(ProjectRuntimeException.class, () -> kamera.setAlarmIoBrokerMinimumRate("59"));
		assertThrows(ProjectRuntimeException.class, () -> kamera.setAlarmMailMinimumRate("101"));
		assertEquals(60, kamera.getAlarmWebserverMinimumRate());
	}

	@Test
	public void activationFlagsTakeTrueOrYesOnly() {
		kamera.setAlarmWebserverActivated(" Yes ");
		kamera.setAlarmTelegramActivated("TRUE");
		kamera.setAlarmIoBrokerActivated("yes");
		assertTrue(kamera.isAlarmWebserverActivated());
		assertTrue(kamera.isAlarmTelegramActivated());
		assertTrue(kamera.isAlarmIoBrokerActivated());

		kamera.setAlarmWebserverActivated("1");
		kamera.setAlarmTelegramActivated(null);
		kamera.setAlarmIoBrokerActivated("on");
		assertFalse(kamera.isAlarmWebserverActivated());
		assertFalse(kamera.isAlarmTelegramActivated());
		assertFalse(kamera.isAlarmIoBrokerActivated());
	}

	@Test
	public void mailAlarmIsReadFromTheEnvironment() {
		// pom.xml sets camera_2_mail_activated=yes and camera_2_mail_minimum_rate=70, nothing for camera 1
		if (DetectionParameter.get().getMainKamera() == null)
			DetectionParameter.get().readCameraInputVariables();
		Kamera garten = DetectionParameter.get().getAdditionalKameras().get(0);
		assertTrue(garten.isAlarmMailActivated());
		assertEquals(70, garten.getAlarmMailMinimumRate());
		assertFalse(DetectionParameter.get().getMainKamera().isAlarmMailActivated());
	}
}
