package de.melneren.detection.alarm.util;

import de.melneren.detection.transport.Kamera;

/**
 * The Alarm Handler handles alarms with different behaviors like e.g. sending
 * them to the Telegram messenger or to an webserver directory, etc.
 */
public interface AlarmHandler {

	/**
	 * Called when the collection interval of a camera's alarm series has ended.
	 */
	void timerFinished(Kamera kamera);
	
}
