package de.melneren.detection.alarm.util;

import de.melneren.detection.transport.Alarm;
import de.melneren.detection.transport.Kamera;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.apache.log4j.Logger;

/**
 * In diesem Alarm Handler werden über das Timer-Intervall des Handlers vorgekommene Erkennungen von Bewegungen
 * pro Kamera gesammelt. Nach Ablauf des Intervalls wird dann die Erkennung mit der höchsten Rate ausgelesen.
 * Dieser Alarm wird dann genutzt (z.B. für einen Telegram Alarm, siehe de.melneren.detection.alarm.AlarmHandlerTelegram).
 * Ist das Intervall 0, wird jeder Alarm sofort ausgeführt.
 */
public abstract class AbstractAlarmHandler implements AlarmHandler {

	private static final Logger log = Logger.getLogger(AbstractAlarmHandler.class);

	/**
	 * Holds only cameras with an open series. An entry exists from the first alarm until its timer
	 * fires.
	 */
	private Map<Kamera, List<Alarm>> kamera2AlarmListMap = new HashMap<>();

	public AbstractAlarmHandler() {}

	/**
	 * Synchronized together with timerFinished, which runs on a Timer thread, so the map is never
	 * touched concurrently.
	 */
	public synchronized void handleAlarm(Kamera kamera, int detectionRate, File detectionImageAsFile) {
		if (this.isValidAlarm(kamera, detectionRate, detectionImageAsFile)) {
			// Immediate Aktionen ausführen:
			Alarm alarm = new Alarm(kamera, detectionRate, detectionImageAsFile);

			// Runs for every valid alarm, before any batching and regardless of the interval.
			executeAlarmImmediate(alarm);
			
			System.out.println("Neuer Alarm erstellt für Kamera: " + kamera.getName());
			
			// Interval 0 bypasses the map and timer entirely: each alarm is finished immediately.
			if(this.getTimerIntervallInMs() == 0)
				executeAlarmTimerFinished(alarm);
			else
			{
			 // Try to find the List of Alarms for this Kamera
				List<Alarm> alarmList = this.kamera2AlarmListMap.get(kamera);
	
				// The list was not found, initiate a new one
				if (alarmList == null) {
					System.out.println("Map hatte bis jetzt noch keine Einträge für diese Kamera: "+kamera.getName());
					alarmList = new ArrayList<>();
					// Called only for the alarm that opens a series, before it is added to the
					// list.
					this.executeFirstAlarm(alarm);
					// Each series gets its own Timer and thread with a single one-shot task.
					Timer timer = new Timer();
					System.out.println("Deshalb starten wir nun eine neue Serie. Timer gestellt: "+kamera.getName());
					timer.schedule(new DetectionTimerTask(this, kamera), getTimerIntervallInMs());
				}
				
				System.out.println("Alarm der Liste hinzugefügt: "+kamera.getName());
				// Add the alarm as last entry to the end of the list (to the back)
				alarmList.add(alarm);
				
				// For a new series this stores the list. For later alarms it stores the same list
				// again.
				this.kamera2AlarmListMap.remove(kamera);
				this.kamera2AlarmListMap.put(kamera, alarmList);
	
				System.out.println("Liste hat nun "+alarmList.size()+" Einträge. "+kamera.getName());
			}
			
		}
	}

	protected abstract int getTimerIntervallInMs();

	protected abstract boolean isValidAlarm(Kamera kamera, int detectionRate, File detectionImageAsFile);

	@Override
	public synchronized void timerFinished(Kamera kamera) {
		System.out.println("Timer finished callback aufgerufen: "+kamera.getName());
		List<Alarm> alarmList = this.kamera2AlarmListMap.get(kamera);

		if (alarmList != null) {
			System.out.println("Timer Liste hat "+alarmList.size()+" Einträge: "+kamera.getName());
			// Strictly greater comparison: on equal rates the earliest alarm in the list wins.
			int highestDetectionRate = 0;
			Alarm bestAlarm = null;
			// Finde den Alarm mit der höchsten Detection Rate
			for (Alarm alarm : alarmList) {
				System.out.println("Check alarm, rate "+alarm.getDetectionRate());
				if (alarm.getDetectionRate() > highestDetectionRate) {
					bestAlarm = alarm;
					highestDetectionRate = alarm.getDetectionRate();
				}
			}
			System.out.println("Bester alarm war "+highestDetectionRate);
			
			// Entferne aus der Map diese Kamera
			this.kamera2AlarmListMap.remove(kamera);
			System.out.println("Map wurde diese Kamera wieder entfernt. "+kamera.getName());
			
			// Führe Aktion mit dem besten Alarm aus
			executeAlarmTimerFinished(bestAlarm);
		}

	}

	protected abstract void executeAlarmImmediate(Alarm alarm);

	protected abstract void executeFirstAlarm(Alarm alarm);

	protected abstract void executeAlarmTimerFinished(Alarm alarm);
}
