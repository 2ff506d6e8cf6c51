/*
 * Long-polling Telegram bot that gives the library its token, returns no username and ignores
 * every incoming update.
 */
package de.melneren.detection.telegram;

import org.apache.log4j.Logger;
import org.telegram.telegrambots.api.objects.Update;
import org.telegram.telegrambots.bots.TelegramLongPollingBot;

public class TelegramBot extends TelegramLongPollingBot {
  private static final Logger log = Logger.getLogger(TelegramBot.class);
  // Token
  private String token;
  private Long chatId;


  public TelegramBot(String token, Long chatid) {
    this.token = token;
    this.chatId = chatid;
  }

  @Override
  public String getBotUsername() {
    return null;
  }

  /**
   * Incoming updates are dropped; TelegramService uses this bot only to send.
   */
  @Override
  public void onUpdateReceived(Update update) {

  }

  @Override
  public String getBotToken() {
    return token;
  }

}
