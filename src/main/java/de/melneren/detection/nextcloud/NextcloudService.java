/*
 * Uploads an alarm's detection image to Nextcloud, in a folder tree of the form
 * Kamera-Alarm/<camera name>/<yyyyMMdd>/<HH:mm:ss>.jpg. Callers get the single instance through
 * get(). uploadFile creates each folder level in turn, parent before child, so that every level
 * exists before the image is uploaded into the deepest one.
 */
package de.melneren.detection.nextcloud;

import de.melneren.detection.transport.Alarm;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.aarboard.nextcloud.api.NextcloudConnector;

public class NextcloudService {
  private static NextcloudService instance = null;


  private NextcloudConnector connector;

  private NextcloudService() {
    init();
  }

  /**
   * The instance is created on the first call, and every later call returns that same object.
   */
  public static NextcloudService get() {
    if (instance == null) {
      instance = new NextcloudService();
    }
    return instance;
  }

  private void init() {
    try {
      System.out.println("Done init!");
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public void uploadFile(Alarm alarm) {

    // Create Root folder
    try {
      connector.createFolder("Kamera-Alarm");
    } catch (Exception e) {
      // not throw anything when already exist
    }

    // Create Camera folder
    try {
      connector.createFolder("Kamera-Alarm/" + alarm.getKamera().getName());
    } catch (Exception e) {
      // not throw anything when already exist
    }

    // Create Date folder
    String day = null;
    // day is assigned before the folder call, so the date string is still available for the file
    // path below if createFolder throws.
    try {
      DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
      day = dateFormat.format(alarm.getDate());
      connector.createFolder("Kamera-Alarm/" + alarm.getKamera().getName() + "/" + day);
    } catch (Exception e) {
      // not throw anything when already exist
    }

    // Create File
    DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
    // For example, camera "Hof" at 14:05:09 gives Kamera-Alarm/Hof/<day>/14:05:09.jpg, where <day>
    // is the yyyyMMdd string from above.
    String path = "Kamera-Alarm/" + alarm.getKamera().getName() + "/" + day + "/"
        + dateFormat.format(alarm.getDate()) + ".jpg";
    // The folder steps swallow their exceptions, but a failure here is not caught and reaches the
    // caller.
    connector.uploadFile(alarm.getDetectionImageAsFile(), path);
  }
}
