/*
 * Runs once on a java.util.Timer thread after the handler's interval and reports the stored camera
 * back through timerFinished.
 */
package de.melneren.detection.alarm.util;

import de.melneren.detection.transport.Kamera;

import java.util.TimerTask;

public class DetectionTimerTask extends TimerTask {

	private AlarmHandler alarmHandler;
	private Kamera kamera;

	public DetectionTimerTask(AlarmHandler alarmHandler, Kamera kamera) {
		this.alarmHandler = alarmHandler;
		this.kamera = kamera;
	}

	@Override
	public void run() {
		alarmHandler.timerFinished(this.kamera);
	}

}
