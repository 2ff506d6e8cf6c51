/*
 * Mails the best detection image per camera once per minute. The first accepted alarm starts a
 * 60000 ms timer in AbstractAlarmHandler, and later alarms join that camera's list. When the timer
 * fires, only the highest-rate alarm reaches executeAlarmTimerFinished.
 */
package de.melneren.detection.alarm;

import de.melneren.detection.MailService;
import de.melneren.detection.alarm.util.AbstractAlarmHandler;
import de.melneren.detection.transport.Alarm;
import de.melneren.detection.transport.Kamera;

import java.io.File;

import org.apache.log4j.Logger;

public class AlarmHandlerMail extends AbstractAlarmHandler {

	private static final Logger log = Logger.getLogger(AlarmHandlerMail.class);
	
	public AlarmHandlerMail() {
	}

	@Override
	protected boolean isValidAlarm(Kamera kamera, int detectionRate, File detectionImageAsFile) {
		if(kamera.isAlarmMailActivated())
		{
			if(detectionRate > kamera.getAlarmMailMinimumRate())
				return true;
		}

		return false;
	}

	@Override
	protected void executeAlarmTimerFinished(Alarm alarm) {
		System.out.println("Versende folgendes File: "+alarm.getDetectionImageAsFile());
		// The subject is "[Kamera] " followed by the camera name; the body is empty and the image
		// is embedded inline.
		MailService.get().sendMailWithInlineImage("["+"Kamera] "+alarm.getKamera().getName(), "", alarm.getDetectionImageAsFile());
	}

	@Override
	protected int getTimerIntervallInMs() {
		return 60000;
	}

	@Override
	protected void executeAlarmImmediate(Alarm alarm) {

	}

	@Override
	protected void executeFirstAlarm(Alarm alarm) {

	}

}
