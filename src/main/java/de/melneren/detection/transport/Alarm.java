/*
 * Holds one detection event: the camera, the detection rate in percent and the image file. It also
 * records the moment the object was built. That moment is kept as a Date, which NextcloudService
 * uses for its paths, and is also formatted once as HH:mm:ss for getCaption.
 */
package de.melneren.detection.transport;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Alarm {

  private Kamera kamera;
  private int detectionRate;
  private File detectionImageAsFile;
  private String alarmOccuredTimeString;
  private Date alarmDate;



  public Alarm(Kamera kamera, int detectionRate, File detectionImageAsFile) {
    super();
    this.kamera = kamera;
    this.detectionRate = detectionRate;
    this.detectionImageAsFile = detectionImageAsFile;
    //initialize time string
    String pattern = "HH:mm:ss";
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
    // The time is taken at construction, not when the alarm is sent, so the caption and the upload
    // file name show the same second.
    alarmDate = new Date();
    this.alarmOccuredTimeString = simpleDateFormat.format(alarmDate);
  }


  public Kamera getKamera() {
    return kamera;
  }

  public void setKamera(Kamera kamera) {
    this.kamera = kamera;
  }

  public int getDetectionRate() {
    return detectionRate;
  }

  public void setDetectionRate(int detectionRate) {
    this.detectionRate = detectionRate;
  }

  public File getDetectionImageAsFile() {
    return detectionImageAsFile;
  }

  public void setDetectionImageAsFile(File detectionImageAsFile) {
    this.detectionImageAsFile = detectionImageAsFile;
  }

  public String getCaption() {
    // For example, camera "Hof", time 14:05:09 and rate 87 give "[Hof] 14:05:09 (87 %).". The name
    // is read live, but the time string was fixed in the constructor.
    return "[" + kamera.getName() + "] " + alarmOccuredTimeString + " (" + detectionRate + " %).";
  }

  public Date getDate() {
    return alarmDate;
  }
}
