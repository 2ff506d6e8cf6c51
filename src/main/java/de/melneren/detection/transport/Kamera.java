/*
 * Holds one camera's configuration: its name and URL, plus settings for each alarm channel
 * (ioBroker, mail, Telegram and webserver). Each channel has an on/off switch, a minimum detection
 * rate and its own settings. Most setters take strings as read from configuration. The switch
 * setters turn a channel on only for "true" or "yes", in any case, after trimming. The rate
 * setters parse an integer and throw ProjectRuntimeException for values outside 60 to 100. The
 * mail switch is the only one set from a boolean.
 */
package de.melneren.detection.transport;

import de.melneren.detection.ProjectRuntimeException;

import org.apache.log4j.Logger;

public class Kamera {
  private static final Logger log = Logger.getLogger(Kamera.class);

  /**
   * The name appears in alarm captions and becomes a folder name in the Nextcloud upload path.
   */
  private String name;
  private String url;

  // IO BROKER
  private boolean alarmIoBrokerActivated;
  /**
   * Each minimum rate field stays 0 until its setter is called, which is below the range the
   * setters accept.
   */
  private int alarmIoBrokerMinimumRate;
  private String ioBrokerIP;


  // EMAIL ALARM
  private boolean alarmMailActivated;
  private int alarmMailMinimumRate;
  /**
   * The recipient address is stored as given, with no format check.
   */
  private String alarmMailToRecipient;

  // TELEGRAM ALARM
  private boolean alarmTelegramActivated;
  private int alarmTelegramMinimumRate;
  private String telegramToken;
  private String telegramChatid;

  // WEBSERVER ALARM
  private boolean alarmWebserverActivated;
  private String alarmWebserverDirectory;
  private int alarmWebserverMinimumRate;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public boolean isAlarmMailActivated() {
    return alarmMailActivated;
  }

  public void setAlarmMailActivated(boolean alarmMailActivated) {
    this.alarmMailActivated = alarmMailActivated;
  }

  public int getAlarmMailMinimumRate() {
    return alarmMailMinimumRate;
  }

  /**
   * Integer.valueOf throws NumberFormatException for null or non-numeric text. The text is not
   * trimmed first, so " 70" also fails.
   */
  public void setAlarmMailMinimumRate(String alarmMailMinimumRate) {
    Integer i = Integer.valueOf(alarmMailMinimumRate);
    // Both bounds are inclusive: 60 and 100 pass, while 59 and 101 throw. On a throw, the field
    // keeps its previous value.
    if (i < 60) {
      throw new ProjectRuntimeException("Minimum rate of Email Alarm cannot has to be higher than: 60");
    }
    if (i > 100) {
      throw new ProjectRuntimeException("Maximum rate of Email Alarm cannot be higher than 100");
    }
    this.alarmMailMinimumRate = i;
  }

  public String getAlarmMailToRecipient() {
    return alarmMailToRecipient;
  }

  public void setAlarmMailToRecipient(String alarmMailToRecipient) {
    this.alarmMailToRecipient = alarmMailToRecipient;
  }

  public boolean isAlarmTelegramActivated() {
    return alarmTelegramActivated;
  }

  /**
   * Values such as " YES " or "True" switch the alarm on. Anything else, including "1", "on", an
   * empty string or null, switches it off.
   */
  public void setAlarmTelegramActivated(String alarmTelegramActivatedString) {
    if (alarmTelegramActivatedString != null) {
      alarmTelegramActivatedString = alarmTelegramActivatedString.trim();
      if (alarmTelegramActivatedString.equalsIgnoreCase("true") || alarmTelegramActivatedString.equalsIgnoreCase("yes")) {
        this.alarmTelegramActivated = true;
      } else {
        this.alarmTelegramActivated = false;
      }
    } else {
      alarmTelegramActivated = false;
    }
  }

  public int getAlarmTelegramMinimumRate() {
    return alarmTelegramMinimumRate;
  }

  public void setAlarmTelegramMinimumRate(String alarmTelegramMinimumRate) {
    // This follows the same parsing and 60 to 100 rule as the mail rate, again without trimming.
    Integer i = Integer.valueOf(alarmTelegramMinimumRate);
    if (i < 60) {
      throw new ProjectRuntimeException("Minimum rate of Telegram Alarm cannot has to be higher than: 60");
    }
    if (i > 100) {
      throw new ProjectRuntimeException("Maximum rate of Telegram Alarm cannot be higher than 100");
    }
    this.alarmTelegramMinimumRate = i;
  }

  public String getTelegramToken() {
    return telegramToken;
  }

  public void setTelegramToken(String telegramToken) {
    this.telegramToken = telegramToken;
  }

  public String getTelegramChatid() {
    return telegramChatid;
  }

  public void setTelegramChatid(String telegramChatid) {
    this.telegramChatid = telegramChatid;
  }

  public boolean isAlarmWebserverActivated() {
    return alarmWebserverActivated;
  }

  /**
   * Same rule as the Telegram switch: only trimmed "true" or "yes", ignoring case, turn the
   * webserver alarm on.
   */
  public void setAlarmWebserverActivated(String alarmWebserverActivatedString) {
    if (alarmWebserverActivatedString != null) {
      alarmWebserverActivatedString = alarmWebserverActivatedString.trim();
      if (alarmWebserverActivatedString.equalsIgnoreCase("true") || alarmWebserverActivatedString.equalsIgnoreCase("yes")) {
        this.alarmWebserverActivated = true;
      } else {
        this.alarmWebserverActivated = false;
      }
    } else {
      alarmWebserverActivated = false;
    }
  }

  public String getAlarmWebserverDirectory() {
    return alarmWebserverDirectory;
  }

  public void setAlarmWebserverDirectory(String alarmWebserverDirectory) {
    this.alarmWebserverDirectory = alarmWebserverDirectory;
  }

  public int getAlarmWebserverMinimumRate() {
    return alarmWebserverMinimumRate;
  }

  public void setAlarmWebserverMinimumRate(String alarmWebserverMinimumRate) {
    // The webserver threshold also has to lie within 60 to 100 inclusive, or the setter throws and
    // the old value stays.
    Integer i = Integer.valueOf(alarmWebserverMinimumRate);
    if (i < 60) {
      throw new ProjectRuntimeException("Minimum rate of Webserver Alarm cannot has to be higher than: 60");
    }
    if (i > 100) {
      throw new ProjectRuntimeException("Maximum rate of Webserver Alarm cannot be higher than 100");
    }
    this.alarmWebserverMinimumRate = i;
  }


  public boolean isAlarmIoBrokerActivated() {
    return alarmIoBrokerActivated;
  }

  /**
   * Same true/yes rule as the other string switches. A null value turns the ioBroker alarm off.
   */
  public void setAlarmIoBrokerActivated(String alarmIoBrokerActivatedString) {
    if (alarmIoBrokerActivatedString != null) {
      alarmIoBrokerActivatedString = alarmIoBrokerActivatedString.trim();
      if (alarmIoBrokerActivatedString.equalsIgnoreCase("true") || alarmIoBrokerActivatedString.equalsIgnoreCase("yes")) {
        this.alarmIoBrokerActivated = true;
      } else {
        this.alarmIoBrokerActivated = false;
      }
    } else {
      alarmIoBrokerActivated = false;
    }
  }

  public int getAlarmIoBrokerMinimumRate() {
    return alarmIoBrokerMinimumRate;
  }

  public void setAlarmIoBrokerMinimumRate(String alarmIoBrokerMinimumRate) {
    // This is the only rate setter that trims, so " 75 " is accepted as 75. A null value throws
    // NullPointerException here instead of NumberFormatException.
    alarmIoBrokerMinimumRate = alarmIoBrokerMinimumRate.trim();
    Integer i = Integer.valueOf(alarmIoBrokerMinimumRate);
    if (i < 60) {
      throw new ProjectRuntimeException("Minimum rate of IoBroker Alarm cannot has to be higher than: 60");
    }
    if (i > 100) {
      throw new ProjectRuntimeException("Maximum rate of IoBroker Alarm cannot be higher than 100");
    }
    this.alarmIoBrokerMinimumRate = i;
  }


  public String getAlarmIoBrokerIP() {
    return ioBrokerIP;
  }

  /**
   * The address is stored as given, with no format check.
   */
  public void setAlarmIoBrokerIP(String ioBrokerIP) {
    this.ioBrokerIP = ioBrokerIP;
  }
}
