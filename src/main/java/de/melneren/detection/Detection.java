/*
 * Runs the detection service as an endless loop. It reads the platform from the first argument,
 * reads the camera settings, sends a start mail and loads the OpenCV native library. It then
 * alternates between the main camera and the additional cameras, one detection per pass. Each pass
 * hands the chosen camera to DetectionExecution, can report the total duration to ioBroker, and
 * sleeps so that only the picture load time counts against the configured interval. The platform
 * flag must be set before the library is loaded, and the library must be loaded before the first
 * detection builds the network.
 */
package de.melneren.detection;

import de.melneren.detection.transport.Kamera;

import java.net.URL;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.opencv.core.Core;
import org.opencv.core.Mat;

public class Detection {
	private static final Logger log = Logger.getLogger(Detection.class);

	private static String version = "0.7";

	public static void main(String[] args) throws InterruptedException
	{
		// Sets German as the JVM default locale for all locale-dependent formatting.
		Locale.setDefault(new Locale("de","DE"));

        // Hauptkamera und zusätzliche Kameras werden abwechselnd ausgewertet
        boolean lastDetectionWasMainKamera = false;
        // The index is advanced before it is used, so with two or more additional cameras the
        // first one picked is index 1.
        int lastAdditionalKameraIndex = 0;

		// log4j-configuration
		PropertyConfigurator.configure("res/log4j.properties");

		// Check environment; is jar as windows or linux started?
		if (args.length > 0 && args[0].equalsIgnoreCase("windows")) {
			// Only a first argument equal to "windows", in any case, selects Windows; no argument
			// or any other value means Linux.
			DetectionParameter.get().setLinux(false);
		} else {
			DetectionParameter.get().setLinux(true);
		}

		// Read default parameters
		boolean initSuccessfully = DetectionParameter.get().readCameraInputVariables();
		// A failed init still tries to send the start mail, then ends the program; mail errors are
		// only logged.
		if (!initSuccessfully) {
			try {
				MailService.get().sendMail("[DETECTION] Software started.",
						"Init: NOT Successful!, Version is: " + version
						+ ", Modell: " + DetectionParameter.get().getDetectionModel()
						+ ", intervall: " + DetectionParameter.get().getDetectionIntervalMs()
						+ ", IP: " + DetectionParameter.get().getMainKamera().getAlarmIoBrokerIP()
						+ ", Name: " + DetectionParameter.get().getMainKamera().getName()
				);
			} catch (Exception e) { log.error("Start mail not sent", e); };
			// After a failed init, main returns here, so no library is loaded and no detection
			// runs.
			return;
		}

		try {
			MailService.get().sendMail("[DETECTION] Software started.",
					"Init: Successful!, Version is: " + version
					+ ", Modell: " + DetectionParameter.get().getDetectionModel()
					+ ", intervall: " + DetectionParameter.get().getDetectionIntervalMs()
					+ ", IP: " + DetectionParameter.get().getMainKamera().getAlarmIoBrokerIP()
					+ ", Name: " + DetectionParameter.get().getMainKamera().getName()
			);
		} catch (Exception e) { log.error("Start mail not sent", e); };

		if (DetectionParameter.get().isLinux() == false) {
			log.info("Started as Windows-Application.");
			// On Windows the library is found by name on java.library.path.
			System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
		}
		else {
			log.info("Started as Linux-Application.");
			// On Linux the library is loaded from a fixed absolute path; a missing file throws
			// UnsatisfiedLinkError and ends main.
			System.load("/usr/lib/jni/lib" + Core.NATIVE_LIBRARY_NAME + ".so");
		}

		// Do not end program!
		while (true) {
			Date startDate = new Date();

            // With three additional cameras the order is main, index 1, main, index 2, main, index
            // 0, main, index 1; with none, the main camera runs every pass.
            Kamera nextKamera = null;

            // Nächste Kamera wählen
            if (lastDetectionWasMainKamera == false) {
                nextKamera = DetectionParameter.get().getMainKamera();
                lastDetectionWasMainKamera = true;
            }  else {
                lastDetectionWasMainKamera = false;

                if (DetectionParameter.get().getAdditionalKameras().isEmpty()) {
                    nextKamera = DetectionParameter.get().getMainKamera();
                } else {
                    lastAdditionalKameraIndex++;
                    if (lastAdditionalKameraIndex >= DetectionParameter.get().getAdditionalKameras().size())
                        lastAdditionalKameraIndex = 0;
                    nextKamera = DetectionParameter.get().getAdditionalKameras().get(lastAdditionalKameraIndex);
                }
            }

			log.info("--------------------------------");
			log.info("New Detection: " + "[" + nextKamera.getName() + "] (Version: " + version + " - Model: " + DetectionParameter.get().getDetectionModel() + " - Minimum waiting time: " + DetectionParameter.get().getDetectionIntervalMs() + " ms.)");

			// The result is null when the picture cannot be loaded or detection throws; the wait
			// below then uses the full interval.
			DetectionResult detectionResult = DetectionExecution.get().start(nextKamera);

			if (detectionResult != null) {
				Mat result = detectionResult.getMat();
				// The duration covers loading, detection and drawing; the alarm handlers run in
				// their own thread and are not counted.
				long durationMs = new Date().getTime() - startDate.getTime();

				if (result != null) {
					log.info("          Total Duration: " + durationMs +  " ms.");

					// IOBroker is used?
					if (nextKamera.isAlarmIoBrokerActivated()) {
						// The duration goes to a per-camera ioBroker data point through its HTTP
						// set call; opening the stream sends the GET, and a failure only prints a
						// stack trace.
						String datenpunkt = "0_userdata.0.jdoe.detection.last_duration." + nextKamera.getName();
						String rest = "http://" + nextKamera.getAlarmIoBrokerIP() + "/set/" + datenpunkt + "?value=" + durationMs;
						try {
							new URL(rest).openStream().close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				log.info("Duration: - ms. [Fehler!]");
			}

			// Wait the rest of the detection interval, if loading the picture was shorter
			long minimumWaitMs = DetectionParameter.get().getDetectionIntervalMs();
			if (detectionResult != null) {
				long loadedPictureTimeMs = detectionResult.getLoadedPictureDurationMsTime();
				// Only the picture load time counts against the interval: with a 2000 ms interval
				// and a 500 ms load the loop sleeps 1500 ms, however long detection took, and a
				// load of 2000 ms or more skips the wait.
				long dif = minimumWaitMs - loadedPictureTimeMs;
				if (dif > 0) {
					log.info("          Waiting until next detection: " + dif + " ms.");
					Thread.sleep(dif);
				} else {
					log.info("          Skip waiting time.");
				}
			} else {
				Thread.sleep(minimumWaitMs);
			}
		}
	}
}
