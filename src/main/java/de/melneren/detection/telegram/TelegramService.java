/*
 * Sends text messages and photos to the one Telegram chat configured in DetectionParameter.
 * Callers get the single instance through get(). It builds and registers its bot on the first
 * send. While no bot exists, each send calls init() first and returns silently if there is still
 * no bot afterwards. Failures during a send are logged, not thrown.
 */
package de.melneren.detection.telegram;

import de.melneren.detection.DetectionParameter;

import java.io.File;

import org.apache.log4j.Logger;
import org.telegram.telegrambots.ApiContextInitializer;
import org.telegram.telegrambots.TelegramBotsApi;
import org.telegram.telegrambots.api.methods.send.SendMessage;
import org.telegram.telegrambots.api.methods.send.SendPhoto;
import org.telegram.telegrambots.exceptions.TelegramApiException;

public class TelegramService {
  private static final Logger log = Logger.getLogger(TelegramService.class);
  private static TelegramService instance = null;

  private Long chatid;
  private TelegramBot bot;



  private TelegramService() {
    // Nothing at the moment
  }

  public static TelegramService get() {
    if (instance == null) {
      instance = new TelegramService();
    }
    return instance;
  }

  public boolean isActivated() {
    return DetectionParameter.get().isTelegramActivated();
  }

  /**
   * Returns true both on success and when Telegram is deactivated, and false only when setup
   * throws. One cause is a chat id that Long.valueOf cannot parse. The send methods ignore this
   * result and check bot instead. bot is assigned before registerBot runs, so if registration
   * throws, bot stays set and later sends go ahead without calling init again.
   */
  private boolean init() {
    if (DetectionParameter.get().isTelegramActivated()) {
      try {
        // The library context has to be initialised before TelegramBotsApi is constructed.
        ApiContextInitializer.init();
        TelegramBotsApi api = new TelegramBotsApi();
        chatid = Long.valueOf(DetectionParameter.get().getTelegramChatId());
        bot = new TelegramBot(DetectionParameter.get().getTelegramToken(), chatid);

        api.registerBot(bot);
      } catch (Exception ex) {
        log.error("", ex);
        return false;
      }
    }
    return true;
  }

  /**
   * While Telegram is deactivated, every call repeats the configuration check in init and sends
   * nothing.
   */
  public void sendMessage(String text) {
    if (bot == null) {
      init();
    }
    // Nothing is sent while Telegram is deactivated or init failed
    if (bot == null) {
      return;
    }
    SendMessage msg = new SendMessage();
    msg.setChatId(chatid);
    msg.setText(text);
    try {
      bot.sendMessage(msg);
    } catch (TelegramApiException e) {
      log.error("", e);
    }
  }

  public void sendPhoto(File foto, String caption) {
    if (bot == null) {
      init();
    }
    // Nothing is sent while Telegram is deactivated or init failed
    if (bot == null) {
      return;
    }
    SendPhoto p = new SendPhoto();
    p.setChatId(chatid);
    p.setNewPhoto(foto);
    p.setCaption(caption);
    try {
      // Unlike sendMessage, this catches every exception, so a runtime failure while sending the
      // photo is also only logged.
      bot.sendPhoto(p);
    } catch (Exception e) {
      log.error("", e);
    }
  }
}
