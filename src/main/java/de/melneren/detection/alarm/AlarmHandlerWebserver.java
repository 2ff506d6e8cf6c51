/*
 * Copies detection images into a configured web directory in two ways. Every accepted alarm is
 * archived at once under Kamera_Alarm/<yyyyMMdd>/<camera name>/<HHmmss>.jpg. The 60000 ms batch in
 * AbstractAlarmHandler overwrites a fixed Kamera_<name>_Last_Detection.jpg with the highest-rate
 * image of each window. Both copies stream the source file through a 1024-byte buffer and log I/O
 * failures instead of throwing.
 */
package de.melneren.detection.alarm;

import de.melneren.detection.alarm.util.AbstractAlarmHandler;
import de.melneren.detection.transport.Alarm;
import de.melneren.detection.transport.Kamera;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

public class AlarmHandlerWebserver extends AbstractAlarmHandler {

	private static final Logger log = Logger.getLogger(AlarmHandlerWebserver.class);
	
	public AlarmHandlerWebserver() {
	}

	@Override
	protected boolean isValidAlarm(Kamera kamera, int detectionRate, File detectionImageAsFile) {
		if(kamera.isAlarmWebserverActivated())
		{
			if(detectionRate > kamera.getAlarmWebserverMinimumRate())
				return true;
		}

		return false;
	}

	@Override
	protected void executeAlarmTimerFinished(Alarm alarm) {
		System.out.println("Kopieren des Bildes auf den Webserver: ");
		// Every alarm of a camera uses the same file name, so each finished window replaces the
		// previous image.
		File copied = new File(alarm.getKamera().getAlarmWebserverDirectory()+"/"+"Kamera_"+alarm.getKamera().getName()+"_Last_Detection.jpg");
		System.out.println("ziel vereichnis ist: "+copied.getAbsolutePath());
		
		try (InputStream in = new BufferedInputStream(
				new FileInputStream(alarm.getDetectionImageAsFile()));
			     OutputStream out = new BufferedOutputStream(
			        new FileOutputStream(copied))) {
			  
			  byte[] buffer = new byte[1024];
			  int lengthRead;
			  // read returns -1 at end of file, which ends the loop; a zero-length read cannot
			  // occur here because the buffer is non-empty.
			  while ((lengthRead = in.read(buffer)) > 0) {
			    out.write(buffer, 0, lengthRead);
			    out.flush();
			  }
			}
			catch(Exception ex)
			{
				log.error("",ex);
			}
		
	}

	@Override
	protected int getTimerIntervallInMs() {
		return 60000;
	}

	@Override
	protected void executeAlarmImmediate(Alarm alarm) {
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		String day = dateFormat.format(alarm.getDate());
		
		DateFormat dateFormat2 = new SimpleDateFormat("HHmmss");
		// The name has seconds resolution, so two alarms of one camera in the same second share a
		// name and the later copy overwrites the earlier; for example, both at 14:05:09 become
		// 140509.jpg.
		String hour = dateFormat2.format(alarm.getDate());
		
		String pathAsString = alarm.getKamera().getAlarmWebserverDirectory()+"/"+"Kamera_Alarm/"+day+"/"+alarm.getKamera().getName();
		File dir = new File(pathAsString);
		// Creates the day and camera folders as needed before the file is opened below.
		dir.mkdirs();
		
		File copied = new File(pathAsString+"/"+hour+".jpg");
		System.out.println("ziel vereichnis ist: "+copied.getAbsolutePath());
		
		try (InputStream in = new BufferedInputStream(
				new FileInputStream(alarm.getDetectionImageAsFile()));
			     OutputStream out = new BufferedOutputStream(
			        new FileOutputStream(copied))) {
			  
			  byte[] buffer = new byte[1024];
			  int lengthRead;
			  while ((lengthRead = in.read(buffer)) > 0) {
			    out.write(buffer, 0, lengthRead);
			    out.flush();
			  }
			}
			catch(Exception ex)
			{
				log.error("",ex);
			}
	}

	@Override
	protected void executeFirstAlarm(Alarm alarm) {
		
	}

}
