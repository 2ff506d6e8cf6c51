/*
 * Reads detection and camera settings from environment variables into one shared holder.
 * readCameraInputVariables() first reads the detection interval and model, then runs the
 * per-camera reader for indices 1 to 5. Each camera_N_url that is present yields a Kamera: camera
 * 1 becomes the main camera, the others become additional ones, and all of them go into
 * allKameraList in index order. Turning on an alarm channel pulls in that channel's settings, and
 * a missing required setting is logged and raises ProjectRuntimeException. After each camera, the
 * Telegram token and chat id are checked to be equal across cameras and copied into shared fields,
 * so callers should run readCameraInputVariables() before reading the camera lists or Telegram
 * values.
 */
package de.melneren.detection;

import de.melneren.detection.transport.Kamera;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DetectionParameter {

	private static final Logger log = Logger.getLogger(DetectionParameter.class);

	/**
	 * Created on the first call to get() and handed back on every later call.
	 */
	private static DetectionParameter instance = null;

	/**
	 * Every configured camera in index order, the main camera included.
	 */
	private List<Kamera> allKameraList = new ArrayList<Kamera>();
	private Kamera mainKamera;
	/**
	 * Only cameras with index 2 to 5 whose URL is set, so this list can be empty.
	 */
	private List<Kamera> additionalKameraList = new ArrayList<Kamera>();
	
	/**
	 * Starts false, becomes true once any camera has Telegram activated, and this code never sets
	 * it back to false.
	 */
	private boolean isTelegramActive = false;

	private String telegramToken;

	private String telegramChatId;
	
	/**
	 * Defaults to true; only setLinux changes it.
	 */
	private boolean linux = true;

	/**
	 * Stays 0 unless detection_interval_ms holds a value that parses as a long.
	 */
	private long detectionIntervalMs = 0;
	
	private String detectionModel = "yolov3";
		
	private DetectionParameter() {
	}

	public static DetectionParameter get() {
		if(instance == null) {
			instance = new DetectionParameter();
		}
		return instance;
	}
	
	public String getDetectionModel() {
		return detectionModel;
	}
	/**
	 * Returns true when every variable has been read; a missing required setting throws
	 * ProjectRuntimeException from the per-camera reader instead. Each call appends the cameras to
	 * the lists again, so it is meant to run once at start-up.
	 */
	public boolean readCameraInputVariables() {
		
		////////////////////////////////////////////////////////////////////
		// Detection interval (default: 0)
		String envVariable = "detection_interval_ms";
		String envValue = System.getenv(envVariable);
		if(envValue != null) {
			try {
				// parseLong rejects values such as "500 " (trailing space) or "1.5"; the error is
				// logged and the earlier value, 0 on the first call, is kept.
				detectionIntervalMs = Long.parseLong(envValue);
			}
			catch(Exception ex) {
				log.error("Value of parameter '" + envVariable + "' is invalid!", ex);
			}
		}
		log.info("Parameter '" + envVariable + "' is set to: " + detectionIntervalMs);

		////////////////////////////////////////////////////////////////////
		// Detection model (default: yolov3)
		envVariable = "detection_model";
		envValue = System.getenv(envVariable);
		if(envValue != null) {
			// Only these two exact lower-case names are accepted; "YOLOv3", for example, logs an
			// error and keeps the current model.
			if(envValue.equals("yolov3-tiny")) {
				detectionModel = "yolov3-tiny";
			}
			else if (envValue.equals("yolov3")) {
				detectionModel = "yolov3";
			}
			else {
				log.error(envValue + " is not supported!!! - Fallback is: " + detectionModel );
			}
		}
		log.info("Parameter '" + envVariable + "' is set to: " + detectionModel );
		
		// Each index is read on its own, so gaps are allowed: if camera_2_url is unset, cameras 3
		// to 5 are still read.
		readCameraInputVariables(1);
		readCameraInputVariables(2);
		readCameraInputVariables(3);
		readCameraInputVariables(4);
		readCameraInputVariables(5);
		
		return true;
	}
	
	public long getDetectionIntervalMs() {
		return detectionIntervalMs;
	}
	
	/**
	 * Builds one Kamera from the camera_<index>_* variables. It returns early only when a camera
	 * other than 1 has no URL, and it throws when a setting required by an activated channel is
	 * missing. It ends by recomputing the shared Telegram token, chat id and active flag over all
	 * cameras read so far.
	 */
	private void readCameraInputVariables(int kameraIndex) {
		
		log.info("");
		log.info("[ Kamera " + kameraIndex + "]");
		log.info("======================================================================");
		
		//////////////////////////////////////////////////////////////////////////////////
		// Kamera object, created once the URL is known
		//
		Kamera kamera = null;  
		
		//////////////////////////////////////////////////////////////////////////////////
		// Reading camera URL
		//
		String envVariable = "camera_" + kameraIndex +"_url";
		String envValue = System.getenv(envVariable);
		if(envValue == null) {
			// Camera 1 is the only camera that must be present; its absence stops start-up.
			if(kameraIndex == 1) {
				log.error("");
				log.error("Environment variable '" + envVariable +"' is not set. Please set like: EXPORT " + envVariable + "=\"http://192.168.178.47/tmpfs/snap.jpg?usr=user1&pwd=myPassword1\"");
				log.error("");
				throw new ProjectRuntimeException();
			}
			else {
				log.info("Environment variable '" + envVariable +"' is not set. Please set like: EXPORT " + envVariable + "=\"http://192.168.178.47/tmpfs/snap.jpg?usr=user1&pwd=myPassword1\"");
				log.info("");
				return;
			}
		}
		else {
			// Double quotes are removed before logging and surrounding spaces are trimmed when
			// stored, so a quoted value with a trailing space is stored bare.
			envValue = envValue.replace("\"", "");
			log.info("[" + envVariable + "]  " + DetectionHelper.get().maskUrl(envValue));
			// The Kamera joins the lists as soon as its URL is known, before any of its other
			// settings are read.
			kamera =  new Kamera();
			allKameraList.add(kamera);
			if(kameraIndex == 1) {
				mainKamera = kamera;
			}
			else {
				additionalKameraList.add(kamera);
			}
			kamera.setUrl(envValue.trim());
		}

		//////////////////////////////////////////////////////////////////////////////////
		// Reading camera name
		//
		envVariable = "camera_" + kameraIndex +"_name";
		envValue = System.getenv(envVariable);
		if(envValue == null) {
			// The default name comes from the index; camera 3 becomes "Kamera 3".
			kamera.setName("Kamera " + kameraIndex);
			log.info("[" + envVariable + "] Not set, using default (" + kamera.getName() + "). Override: EXPORT " + envVariable + " = Garden");
		}
		else {
			log.info("[" + envVariable + "] " + envValue);
			kamera.setName(envValue.trim());
		}

		//////////////////////////////////////////////////////////////////////////////////
		// Activate iobroker-alarm
		//
		envVariable = "camera_" + kameraIndex +"_iobroker_activated";
		envValue = System.getenv(envVariable);
		if(envValue == null) {
			// The flag is stored as text, and the boolean that gates the IP and minimum-rate
			// blocks comes from kamera.isAlarmIoBrokerActivated().
			kamera.setAlarmIoBrokerActivated("false");
			log.info("[" + envVariable + "] Not set, using default (false). Override: EXPORT " + envVariable + " = true");
		}
		else {
			log.info("[" + envVariable + "] " + envValue);
			kamera.setAlarmIoBrokerActivated(envValue.trim());
		}

		//////////////////////////////////////////////////////////////////////////////////
		// Iobroker IP
		//
		if(kamera.isAlarmIoBrokerActivated()) {

			// The IP is required only when the ioBroker alarm is activated for this camera.
			envVariable = "camera_" + kameraIndex +"_iobroker_ip";
			envValue = System.getenv(envVariable);
			if(envValue == null) {
				log.error("");
				log.error("Environment variable '" + envVariable +"' is not set. Please set like: EXPORT " + envVariable + "=192.168.178.109:8081");
				log.error("");
				throw new ProjectRuntimeException();
			}
			else {
				log.info("[" + envVariable + "] " + envValue);
				kamera.setAlarmIoBrokerIP(envValue.trim());
			}
		}

		//////////////////////////////////////////////////////////////////////////////////
		// iobroker minimum rate
		////////////////////////////////////////////////////////////////////////////////////
		// 
		if(kamera.isAlarmIoBrokerActivated()) {
			envVariable = "camera_" + kameraIndex +"_iobroker_minimum_rate";
			envValue = System.getenv(envVariable);
			if(envValue == null) {
				// Minimum rates are kept as text with "80" as the default; they are not parsed or
				// range-checked here.
				kamera.setAlarmIoBrokerMinimumRate("80");
				log.info("[" + envVariable + "] Not set, using default (80). Override: EXPORT " + envVariable + " = 85");
			}
			else {
				log.info("[" + envVariable + "] " + envValue);
				kamera.setAlarmIoBrokerMinimumRate(envValue.trim());
			}
		}
		
		//////////////////////////////////////////////////////////////////////////////////
		// Activate webserver-alarm
		//
		envVariable = "camera_" + kameraIndex +"_webserver_activated";
		envValue = System.getenv(envVariable);
		if(envValue == null) {
			kamera.setAlarmWebserverActivated("false");
			log.info("[" + envVariable + "] Not set, using default (false). Override: EXPORT " + envVariable + " = true");
		}
		else {
			log.info("[" + envVariable + "] " + envValue);
			kamera.setAlarmWebserverActivated(envValue.trim());
		}
		
		//////////////////////////////////////////////////////////////////////////////////
		// Webserver directory
		//
		if(kamera.isAlarmWebserverActivated()) {

			// The directory is required only when the webserver alarm is activated.
			envVariable = "camera_" + kameraIndex +"_webserver_directory";
			envValue = System.getenv(envVariable);
			if(envValue == null) {
				log.error("");
				log.error("Environment variable '" + envVariable +"' is not set. Please set like: EXPORT " + envVariable + "=/var/www/html");
				log.error("");
				throw new ProjectRuntimeException();
			}
			else {
				log.info("[" + envVariable + "] " + envValue);
				kamera.setAlarmWebserverDirectory(envValue.trim());
			}
		}
		
		//////////////////////////////////////////////////////////////////////////////////
		// Webserver minimum rate
		////////////////////////////////////////////////////////////////////////////////////
		// 
		if(kamera.isAlarmWebserverActivated()) {
			envVariable = "camera_" + kameraIndex +"_webserver_minimum_rate";
			envValue = System.getenv(envVariable);
			if(envValue == null) {
				kamera.setAlarmWebserverMinimumRate("80");
				log.info("[" + envVariable + "] Not set, using default (80). Override: EXPORT " + envVariable + " = 85");
			}
			else {
				log.info("[" + envVariable + "] " + envValue);
				kamera.setAlarmWebserverMinimumRate(envValue.trim());
			}
		}
		
		
		//////////////////////////////////////////////////////////////////////////////////
		// Activate mail-alarm
		//
		envVariable = "camera_" + kameraIndex +"_mail_activated";
		envValue = System.getenv(envVariable);
		if(envValue == null) {
			kamera.setAlarmMailActivated(false);
			log.info("[" + envVariable + "] Not set, using default (false). Override: EXPORT " + envVariable + " = true");
		}
		else {
			log.info("[" + envVariable + "] " + envValue);
			envValue = envValue.trim();
			// Unlike the other channels, this flag is parsed here: "true" or "yes" in any letter
			// case turn it on, and any other value, such as "1", turns it off.
			kamera.setAlarmMailActivated(envValue.equalsIgnoreCase("true") || envValue.equalsIgnoreCase("yes"));
		}

		//////////////////////////////////////////////////////////////////////////////////
		// Mail minimum rate
		////////////////////////////////////////////////////////////////////////////////////
		// 
		if(kamera.isAlarmMailActivated()) {
			envVariable = "camera_" + kameraIndex +"_mail_minimum_rate";
			envValue = System.getenv(envVariable);
			if(envValue == null) {
				kamera.setAlarmMailMinimumRate("80");
				log.info("[" + envVariable + "] Not set, using default (80). Override: EXPORT " + envVariable + " = 85");
			}
			else {
				log.info("[" + envVariable + "] " + envValue);
				kamera.setAlarmMailMinimumRate(envValue.trim());
			}
		}
		
		//////////////////////////////////////////////////////////////////////////////////
		// Activate telegram
		//
		log.info("");
		envVariable = "camera_" + kameraIndex +"_telegram_activated";
		envValue = System.getenv(envVariable);
		if(envValue == null) {
			kamera.setAlarmTelegramActivated("false");
			log.info("[" + envVariable + "] Not set, using default (false). Override: EXPORT " + envVariable + " = true");
		}
		else {
			log.info("[" + envVariable + "] " + envValue);
			kamera.setAlarmTelegramActivated(envValue.trim());
		}

		//////////////////////////////////////////////////////////////////////////////////
		// Telegram minimum rate
		////////////////////////////////////////////////////////////////////////////////////
		// 
		if(kamera.isAlarmTelegramActivated()) {
			envVariable = "camera_" + kameraIndex +"_telegram_minimum_rate";
			envValue = System.getenv(envVariable);
			if(envValue == null) {
				kamera.setAlarmTelegramMinimumRate("80");
				log.info("[" + envVariable + "] Not set, using default (80). Override: EXPORT " + envVariable + " = 85");
			}
			else {
				log.info("[" + envVariable + "] " + envValue);
				kamera.setAlarmTelegramMinimumRate(envValue.trim());
			}
		}
		
		//////////////////////////////////////////////////////////////////////////////////
		// Telegram token
		//
		if(kamera.isAlarmTelegramActivated()) {

			// The token and chat id are both required once Telegram is activated for this camera.
			envVariable = "camera_" + kameraIndex +"_telegram_token";
			envValue = System.getenv(envVariable);
			if(envValue == null) {
				log.error("");
				log.error("Environment variable '" + envVariable +"' is not set. Please set like: EXPORT " + envVariable + "=[Der Token welcher vom Botfather vergeben wird]");
				log.error("");
				throw new ProjectRuntimeException();
			}
			else {
				// The token value is masked in the log, as are user and password in the camera URL.
				log.info("[" + envVariable + "] ********");
				kamera.setTelegramToken(envValue.trim());
			}
		}
		
		//////////////////////////////////////////////////////////////////////////////////
		// Telegram chatId
		//
		if(kamera.isAlarmTelegramActivated()) {

			envVariable = "camera_" + kameraIndex +"_telegram_chatid";
			envValue = System.getenv(envVariable);
			if(envValue == null) {
				log.error("");
				log.error("Environment variable '" + envVariable +"' is not set. Please set like: EXPORT " + envVariable + "=[ChatID herausfinden: https://docs.example/homematic/telegram/botfather/Chat-Bot.htm]");
				log.error("");
				throw new ProjectRuntimeException();
			}
			else {
				log.info("[" + envVariable + "] " + envValue);
				kamera.setTelegramChatid(envValue.trim());
			}
		}

		// All cameras have to share the same telegram token
		String tokenId = null;
		// This check runs over all cameras read so far after each camera, and cameras without a
		// token are skipped. If camera 1 has token A, camera 2 has none and camera 3 has B, the
		// exception is thrown while reading camera 3.
		for(Kamera k : allKameraList) {
			if(k.getTelegramToken() != null) {
				if(tokenId != null) {
					if(!k.getTelegramToken().equals(tokenId)) {
						log.error("All telegram tokens has to be the same!");
						throw new ProjectRuntimeException();
					}
				}
				tokenId = k.getTelegramToken();
			}
		}
		// Holds the one common token, or null when no camera has one.
		telegramToken = tokenId;
		
		// All cameras have to share the same telegram chat id
		String chatId = null;
		// The chat id is checked in the same way as the token, skipping cameras that have none.
		for(Kamera k : allKameraList) {
			if(k.getTelegramChatid() != null) {
				if(chatId != null) {
					if(!k.getTelegramChatid().equals(chatId)) {
						log.error("All telegram chatId has to be the same!");
						throw new ProjectRuntimeException();
					}
				}
				chatId = k.getTelegramChatid();
			}
		}
		telegramChatId = chatId;
		
		// Only ever sets the flag to true, so it reflects whether any camera read so far has
		// Telegram on.
		for(Kamera k : allKameraList) {
			if(k.isAlarmTelegramActivated()) {
				isTelegramActive = true;
			}
		}
	
	}

	
	public boolean isTelegramActivated() {
		return isTelegramActive;
	}
	
	public String getTelegramToken() {
		return telegramToken;
	}
	
	public String getTelegramChatId() {
		return telegramChatId;
	}
	
	public List<Kamera> getAdditionalKameras() {
		// Returns the field itself, so changes a caller makes to the list are seen by every other
		// caller.
		return additionalKameraList;
	}
	
	public Kamera getMainKamera() {
		// Null until readCameraInputVariables() has read camera 1.
		return mainKamera;
	}

	public List<Kamera> getAllKameras() {
		return allKameraList;
	}

	public boolean isLinux() {
		return linux;
	}

	public void setLinux(boolean linux) {
		this.linux = linux;
	}

	public String getTempDirectory() {
		// The system temp directory with a slash appended, so "/tmp" becomes "/tmp/".
		return System.getProperty("java.io.tmpdir") + "/";
	}

}
