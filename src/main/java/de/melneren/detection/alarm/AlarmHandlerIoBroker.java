/*
 * Sends each accepted alarm straight to an ioBroker HTTP endpoint. Its interval is zero, so
 * AbstractAlarmHandler.handleAlarm calls executeAlarmTimerFinished synchronously for every valid
 * alarm, and no batching, timer or first-alarm step applies.
 */
package de.melneren.detection.alarm;

import de.melneren.detection.alarm.util.AbstractAlarmHandler;
import de.melneren.detection.transport.Alarm;
import de.melneren.detection.transport.Kamera;

import java.io.File;
import java.net.URL;

import org.apache.log4j.Logger;

public class AlarmHandlerIoBroker extends AbstractAlarmHandler {

	private static final Logger log = Logger.getLogger(AlarmHandlerIoBroker.class);
	
	public AlarmHandlerIoBroker() {
	}

	@Override
	protected boolean isValidAlarm(Kamera kamera, int detectionRate, File detectionImageAsFile) {
		if(kamera.isAlarmIoBrokerActivated())
		{
			// The rate must be strictly greater than the minimum: with a minimum of 70, a rate of
			// 70 is rejected and 71 is accepted.
			if(detectionRate > kamera.getAlarmIoBrokerMinimumRate())
				return true;
		}

		return false;
	}

	@Override
	protected void executeAlarmTimerFinished(Alarm alarm) {
		try
		{
			String datenpunkt = "0_userdata.0.mustermann.detection.last_alarm."+alarm.getKamera().getName();
			String urlString = "http://"+alarm.getKamera().getAlarmIoBrokerIP()+"/set/"+datenpunkt+"?value="+String.valueOf(alarm.getDate().getTime());
			// Issues a GET request and closes the stream at once, discarding the response;
			// failures are only logged, never thrown.
			new URL(urlString).openStream().close();
		} catch (Exception e1) {
			e1.printStackTrace();
			log.error("",e1);
		}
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
