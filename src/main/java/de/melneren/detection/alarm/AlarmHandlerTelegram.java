/*
 * Sends Telegram photos in two steps per camera series. The first accepted alarm goes out at once
 * as a preview. After the 60000 ms window, the highest-rate alarm of that series is sent with its
 * plain caption.
 */
package de.melneren.detection.alarm;

import de.melneren.detection.alarm.util.AbstractAlarmHandler;
import de.melneren.detection.telegram.TelegramService;
import de.melneren.detection.transport.Alarm;
import de.melneren.detection.transport.Kamera;

import java.io.File;

import org.apache.log4j.Logger;

public class AlarmHandlerTelegram extends AbstractAlarmHandler {

	private static final Logger log = Logger.getLogger(AlarmHandlerTelegram.class);
	
	public AlarmHandlerTelegram() {
	}

	@Override
	protected boolean isValidAlarm(Kamera kamera, int detectionRate, File detectionImageAsFile) {
		if(kamera.isAlarmTelegramActivated())
		{
			if(detectionRate > kamera.getAlarmTelegramMinimumRate())
				return true;
		}

		return false;
	}

	@Override
	protected void executeAlarmTimerFinished(Alarm alarm) {
		System.out.println("Versende folgendes File: "+alarm.getDetectionImageAsFile());
		TelegramService.get().sendPhoto(alarm.getDetectionImageAsFile(), alarm.getCaption());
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
		// Called only when no series is open for the camera, before the timer starts, so the
		// preview carries the series' first image, which is not necessarily its best.
		TelegramService.get().sendPhoto(alarm.getDetectionImageAsFile(), alarm.getCaption()+" [Preview]");
	}

}
