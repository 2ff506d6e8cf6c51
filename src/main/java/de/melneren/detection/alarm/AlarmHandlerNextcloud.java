/*
 * Uploads an alarm through NextcloudService without batching, because the zero interval makes
 * handleAlarm call executeAlarmTimerFinished directly, regardless of camera settings.
 */
package de.melneren.detection.alarm;

import de.melneren.detection.alarm.util.AbstractAlarmHandler;
import de.melneren.detection.nextcloud.NextcloudService;
import de.melneren.detection.transport.Alarm;
import de.melneren.detection.transport.Kamera;

import java.io.File;

import org.apache.log4j.Logger;

public class AlarmHandlerNextcloud extends AbstractAlarmHandler {

	private static final Logger log = Logger.getLogger(AlarmHandlerNextcloud.class);
	
	public AlarmHandlerNextcloud() {
	}

	@Override
	protected boolean isValidAlarm(Kamera kamera, int detectionRate, File detectionImageAsFile) {
		// Rejects every alarm, so handleAlarm returns without creating an Alarm and never reaches
		// the upload.
		return false;
	}

	@Override
	protected void executeAlarmTimerFinished(Alarm alarm) {
		NextcloudService.get().uploadFile(alarm);
	}

	@Override
	protected int getTimerIntervallInMs() {
		return 0;
	}

	@Override
	protected void executeAlarmImmediate(Alarm alarm) {

	}

	@Override
	protected void executeFirstAlarm(Alarm alarm) {

	}

}
