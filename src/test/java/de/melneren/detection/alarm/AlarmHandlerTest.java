package de.melneren.detection.alarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.melneren.detection.Await;
import de.melneren.detection.DetectionParameter;
import de.melneren.detection.MailService;
import de.melneren.detection.telegram.TelegramService;
import de.melneren.detection.transport.Alarm;
import de.melneren.detection.transport.Kamera;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.Message;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each handler as doAlarm calls it; timerFinished stands for the end of its 60 s window.
 */
public class AlarmHandlerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final File red = new File("src/test/resources/red.jpg");
	private final File grey = new File("src/test/resources/grey.jpg");
	private final Kamera kamera = new Kamera();

	private final List<Process> stubs = new ArrayList<>();
	private GreenMail greenMail;

	public AlarmHandlerTest() {
		kamera.setName("Hof");
	}

	@After
	public void stopServers() {
		stubs.forEach(Process::destroyForcibly);
		if (greenMail != null)
			greenMail.stop();
	}

	/** Starts a stand-in of stubs/ and waits for its start line; returns its output file. */
	private File startStub(String... arguments) throws Exception {
		File output = folder.newFile();
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
		command.addAll(List.of(arguments));
		stubs.add(new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start());
		Await.until(arguments[0] + " started", () -> Await.read(output).contains("stand-in on"));
		return output;
	}

	private File webserverKamera() throws Exception {
		kamera.setAlarmWebserverActivated("yes");
		kamera.setAlarmWebserverMinimumRate("80");
		kamera.setAlarmWebserverDirectory(folder.newFolder("www").getPath());
		return new File(kamera.getAlarmWebserverDirectory());
	}

	@Test
	public void webserverGetsEachPictureAndTheBestAsLastDetection() throws Exception {
		File www = webserverKamera();
		AlarmHandlerWebserver handler = new AlarmHandlerWebserver();

		handler.handleAlarm(kamera, 94, red);
		File[] archived = new File(www, "Kamera_Alarm/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/Hof").listFiles();
		assertEquals(1, archived.length);
		assertTrue(archived[0].getName().matches("\\d{6}\\.jpg"));
		assertArrayEquals(Files.readAllBytes(red.toPath()), Files.readAllBytes(archived[0].toPath()));

		handler.timerFinished(kamera);
		assertArrayEquals(Files.readAllBytes(red.toPath()), Files.readAllBytes(new File(www, "Kamera_Hof_Last_Detection.jpg").toPath()));
	}

	@Test
	public void ioBrokerGetsTheAlarmTime() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		startStub("stubs/IoBrokerStub.java", String.valueOf(port));
		kamera.setAlarmIoBrokerActivated("true");
		kamera.setAlarmIoBrokerMinimumRate("80");
		kamera.setAlarmIoBrokerIP("127.0.0.1:" + port);

		long before = System.currentTimeMillis();
		new AlarmHandlerIoBroker().handleAlarm(kamera, 94, red);
		long after = System.currentTimeMillis();

		String answer = new String(new URL("http://127.0.0.1:" + port + "/get/0_userdata.0.mustermann.detection.last_alarm.Hof").openStream().readAllBytes());
		long alarmTime = Long.parseLong(answer.replaceAll(".*\"val\":\"(\\d+)\".*", "$1"));
		assertTrue(answer, before <= alarmTime && alarmTime <= after);
	}

	@Test
	public void telegramGetsPreviewThenBestPhoto() throws Exception {
		// Token and chat id come from the environment that surefire sets (pom.xml)
		if (DetectionParameter.get().getMainKamera() == null)
			DetectionParameter.get().readCameraInputVariables();
		File photos = folder.newFolder("photos");
		File output = startStub("stubs/TelegramBotApiStub.java", photos.getPath());
		kamera.setAlarmTelegramActivated("true");
		kamera.setAlarmTelegramMinimumRate("80");
		AlarmHandlerTelegram handler = new AlarmHandlerTelegram();

		handler.handleAlarm(kamera, 85, red);
		handler.handleAlarm(kamera, 94, grey);
		handler.timerFinished(kamera);
		TelegramService.get().sendMessage("Detection gestartet");

		Await.until("message", () -> Await.read(output).contains("sendMessage chat_id=4711 text=Detection gestartet"));
		assertTrue(Await.read(output), Await.read(output).matches("(?s).*sendPhoto chat_id=4711 caption=\\[Hof\\] [0-9:]{8} \\(85 %\\)\\. \\[Preview\\] file=.*"
				+ "sendPhoto chat_id=4711 caption=\\[Hof\\] [0-9:]{8} \\(94 %\\)\\. file=.*"));
		assertArrayEquals(Files.readAllBytes(red.toPath()), Files.readAllBytes(new File(photos, "photo_1.jpg").toPath()));
		assertArrayEquals(Files.readAllBytes(grey.toPath()), Files.readAllBytes(new File(photos, "photo_2.jpg").toPath()));
	}

	@Test
	public void mailsGoOutOverSmtp() throws Exception {
		greenMail = new GreenMail(new ServerSetup(587, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		greenMail.start();
		kamera.setAlarmMailActivated(true);
		kamera.setAlarmMailMinimumRate("80");
		AlarmHandlerMail handler = new AlarmHandlerMail();

		handler.handleAlarm(kamera, 94, red);
		handler.timerFinished(kamera);
		MailService.get().sendMail("[DETECTION] Software started.", "Init: Successful! Gr\u00fc\u00dfe");
		MailService.get().sendMail("to@mail.example", "Bild", "Anbei das Bild", grey, "cc@mail.example");
		// one copy for each recipient: the last mail goes to "to" and "cc"
		assertTrue(greenMail.waitForIncomingEmail(10000, 4));
		assertThrows(RuntimeException.class, () -> MailService.get().sendMail((String) null, "Bild", "ohne Empf\u00e4nger"));
		// every connection to port 587 (hex 024B) is closed again, none is still open (state 01)
		for (String table : List.of("/proc/net/tcp", "/proc/net/tcp6"))
			assertFalse(Files.readAllLines(Path.of(table)).stream().anyMatch(line -> line.matches("\\s*\\d+: \\S+ \\S+:024B 01 .*")));

		MimeMessage[] mails = greenMail.getReceivedMessages();
		MimeMessage alarm = mails[0];
		assertEquals("[Kamera] Hof", alarm.getSubject());
		MimeBodyPart image = (MimeBodyPart) ((MimeMultipart) alarm.getContent()).getBodyPart(1);
		assertEquals("<image>", image.getContentID());
		assertArrayEquals(Files.readAllBytes(red.toPath()), image.getInputStream().readAllBytes());

		assertEquals("[DETECTION] Software started.", mails[1].getSubject());
		assertEquals("recipient@mail.example", mails[1].getRecipients(Message.RecipientType.TO)[0].toString());
		assertTrue(((MimeMultipart) mails[1].getContent()).getBodyPart(0).getContent().toString().contains("Gr&uuml;&szlig;e"));

		MimeMessage withAttachment = mails[mails.length - 1];
		assertEquals("cc@mail.example", withAttachment.getRecipients(Message.RecipientType.CC)[0].toString());
		MimeBodyPart attachment = (MimeBodyPart) ((MimeMultipart) withAttachment.getContent()).getBodyPart(1);
		assertEquals("grey.jpg", attachment.getFileName());
		assertArrayEquals(Files.readAllBytes(grey.toPath()), attachment.getInputStream().readAllBytes());
	}

	/** The real webserver handler, its series actions recorded. */
	private static class RecordingHandler extends AlarmHandlerWebserver {
		private final List<Alarm> first = new ArrayList<>();
		private final List<Alarm> finished = new ArrayList<>();

		@Override
		protected void executeFirstAlarm(Alarm alarm) {
			first.add(alarm);
		}

		@Override
		protected void executeAlarmTimerFinished(Alarm alarm) {
			finished.add(alarm);
		}
	}

	@Test
	public void seriesStartsWithFirstAlarmAndEndsWithTheBest() throws Exception {
		webserverKamera();
		RecordingHandler handler = new RecordingHandler();

		handler.handleAlarm(kamera, 80, red);
		assertTrue(handler.first.isEmpty());

		handler.handleAlarm(kamera, 85, red);
		handler.handleAlarm(kamera, 93, red);
		handler.handleAlarm(kamera, 93, grey);
		handler.handleAlarm(kamera, 90, grey);
		assertEquals(1, handler.first.size());
		assertEquals(85, handler.first.get(0).getDetectionRate());

		handler.timerFinished(kamera);
		assertEquals(1, handler.finished.size());
		assertEquals(93, handler.finished.get(0).getDetectionRate());
		assertSame(red, handler.finished.get(0).getDetectionImageAsFile());

		handler.timerFinished(kamera);
		assertEquals(1, handler.finished.size());
		handler.handleAlarm(kamera, 88, red);
		assertEquals(2, handler.first.size());
	}
}
