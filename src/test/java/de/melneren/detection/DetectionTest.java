package de.melneren.detection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.melneren.detection.transport.Kamera;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opencv.core.Core;
import org.opencv.core.Mat;

public class DetectionTest {

	@Rule
	public TemporaryFolder webserver = new TemporaryFolder();

	@BeforeClass
	public static void loadOpenCv() {
		System.load("/usr/lib/jni/lib" + Core.NATIVE_LIBRARY_NAME + ".so");
	}

	private Kamera kamera(String picture) {
		Kamera kamera = new Kamera();
		kamera.setName("Hof");
		kamera.setUrl(new File("src/test/resources/" + picture).toURI().toString());
		kamera.setAlarmWebserverActivated("true");
		kamera.setAlarmWebserverMinimumRate("80");
		kamera.setAlarmWebserverDirectory(webserver.getRoot().getPath());
		return kamera;
	}

	@Test
	public void redAreaIsFramedAsPersonAndRaisesAlarm() throws Exception {
		Mat mat = DetectionExecution.get().start(kamera("red.jpg")).getMat();

		// red.jpg: grey, red square (192,192)-(256,256); frame in the person color as BGR
		double[] red = { 35, 74, 220 };
		assertArrayEquals(red, mat.get(205, 192), 0);
		assertArrayEquals(red, mat.get(205, 256), 0);
		assertArrayEquals(red, mat.get(192, 224), 0);

		File archive = new File(webserver.getRoot(), "Kamera_Alarm");
		Await.until("alarm picture in " + archive, () -> archive.exists());
	}

	@Test
	public void greyPictureDrawsNothingAndRaisesNoAlarm() throws Exception {
		Kamera kamera = kamera("grey.jpg");
		Mat mat = DetectionExecution.get().start(kamera).getMat();

		Mat loaded = DetectionHelper.get().convertImage2Mat(DetectionHelper.get().loadKameraImage(kamera));
		assertEquals(0, Core.norm(loaded, mat), 0);
		Thread.sleep(1000);
		assertEquals(0, webserver.getRoot().list().length);
	}

	@Test
	public void unreadablePictureGivesNull() {
		assertNull(DetectionExecution.get().start(kamera("missing.jpg")));
	}
}
