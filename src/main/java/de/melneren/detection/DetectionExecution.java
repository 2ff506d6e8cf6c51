/*
 * Runs object detection on one camera image with an OpenCV Darknet network and raises alarms for
 * class 0. The single instance is built on the first get(); it loads the YOLOv3 or the tiny model
 * and keeps the network and its output layer names for every start call. start loads the picture,
 * runs the network, keeps candidates above 0.60 and thins them with non-maximum suppression. It
 * then draws boxes and labels and, if a class-0 box remains, adds the camera title and starts a
 * background alarm thread. It returns the image with its load time, or null on failure.
 */
package de.melneren.detection;

import de.melneren.detection.alarm.AlarmHandlerIoBroker;
import de.melneren.detection.alarm.AlarmHandlerMail;
import de.melneren.detection.alarm.AlarmHandlerNextcloud;
import de.melneren.detection.alarm.AlarmHandlerTelegram;
import de.melneren.detection.alarm.AlarmHandlerWebserver;
import de.melneren.detection.transport.Kamera;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfRect2d;
import org.opencv.core.Point;
import org.opencv.core.Rect2d;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.dnn.Dnn;
import org.opencv.dnn.Net;
import org.opencv.imgproc.Imgproc;
import org.opencv.utils.Converters;

public class DetectionExecution {

	private static final Logger log = Logger.getLogger(DetectionExecution.class);

	private static DetectionExecution instance = null;

	/**
	 * Built once in the constructor and reused for every image.
	 */
	private Net net;
	/**
	 * Names of the unconnected output layers; forward fills one result Mat per name.
	 */
	private List<String> outBlobNames;

	public final static int MINIMUM_DETECTION_RATE = 60;

	/**
	 * Number for the next alarm image file; alarm threads share it and change it only while
	 * holding the lock on this instance.
	 */
	private int alarmRunningNumber = 0;
	private AlarmHandlerMail alarmHandlerMail;
	private AlarmHandlerTelegram alarmHandlerTelegram;
	private AlarmHandlerWebserver alarmHandlerWebserver;
	private AlarmHandlerIoBroker alarmHandlerIoBroker;
	private AlarmHandlerNextcloud alarmHandlerNextcloud;

	private DetectionExecution() {
		alarmHandlerMail = new AlarmHandlerMail();
		alarmHandlerTelegram = new AlarmHandlerTelegram();
		alarmHandlerWebserver = new AlarmHandlerWebserver();
		alarmHandlerIoBroker = new AlarmHandlerIoBroker();
		alarmHandlerNextcloud = new AlarmHandlerNextcloud();

		// Modell from settings
		if ("yolov3".equals(DetectionParameter.get().getDetectionModel())) {
			net = Dnn.readNetFromDarknet("res/yolov3.cfg.txt", "res/yolov3.weights");
		}
		else {
			net = Dnn.readNetFromDarknet("res/yolov3-tiny_default.cfg.txt", "res/yolov3-tiny.weights");
		}

		outBlobNames = new ArrayList<>();
		// The out-layer numbers are treated as one-based positions in the layer name list, hence
		// the minus one in the lookup.
		List<Integer> outLayers = net.getUnconnectedOutLayers().toList();
		List<String> layersNames = net.getLayerNames();
		outLayers.forEach((item) -> outBlobNames.add(layersNames.get(item - 1)));// collect the names of the output layers
	}

	public static DetectionExecution get() {
		if (instance == null)
			instance = new DetectionExecution();
		return instance;
	}

	public DetectionResult start(Kamera kamera) {
			try {
			// Picure transmission time for performance
			Date startDatePicture = new Date();

			BufferedImage bufferedImage = DetectionHelper.get().loadKameraImage(kamera);
			if (bufferedImage == null) {
				log.error("!!! Image cannot be loaded from camera '" + kamera.getName() + "'. URL is: " + DetectionHelper.get().maskUrl(kamera.getUrl()) + " !!!");
				return null;
			}

			Mat detectionImage = DetectionHelper.get().convertImage2Mat(bufferedImage);
			// The load time covers fetching and converting the picture; it is returned so the
			// caller can shorten its wait.
			long loadedPictureMs = new Date().getTime() - startDatePicture.getTime();
			log.info("          Loaded picture in   " + loadedPictureMs + " ms.");

			if (detectionImage == null)
				return null;

			Date start = new Date();
			// Pixels are scaled by 0.00392, about 1/255, and resized to 288 by 288 without
			// cropping. No mean is subtracted, and the first and third channels are swapped.
			Mat blob = Dnn.blobFromImage(detectionImage, 0.00392, new Size(288, 288), new Scalar(0.0), true, false);

			net.setInput(blob);

			List<Mat> detections = new ArrayList<>();
			// One output Mat per layer; each row is one candidate box.
			net.forward(detections, outBlobNames);

			log.info("          Detected picture in " + (new Date().getTime() - start.getTime()) + " ms. ");

			float minimumDetectionRate = 0.60f; // nur die größer als diesen Wert werden beachtet
			List<Integer> clsIds = new ArrayList<>();
			List<Float> confs = new ArrayList<>();
			List<Rect2d> rects = new ArrayList<>();
			for (int i = 0; i < detections.size(); ++i)
			{
				Mat level = detections.get(i);
				for (int j = 0; j < level.rows(); ++j)
				{
					Mat row = level.row(j);
					// Columns 0 to 3 hold the box center and size as fractions of the image, and
					// column 4 is not read. From column 5 on there is one score per class; the
					// highest score is the confidence, and its offset in this range is the class
					// id.
					Mat scores = row.colRange(5, level.cols());
					Core.MinMaxLocResult mm = Core.minMaxLoc(scores);
					float confidence = (float)mm.maxVal;
					Point classIdPoint = mm.maxLoc;
					// A score of exactly 0.60 is dropped.
					if (confidence > minimumDetectionRate)
					{
						int centerX = (int)(row.get(0,0)[0] * detectionImage.cols());
						int centerY = (int)(row.get(0,1)[0] * detectionImage.rows());
						int width   = (int)(row.get(0,2)[0] * detectionImage.cols());
						int height  = (int)(row.get(0,3)[0] * detectionImage.rows());
						// On a 640 by 480 image, center 0.5, 0.5 and size 0.2, 0.5 give a box 128
						// wide and 240 high with left 256 and top 120.
						int left    = centerX - width  / 2;
						int top     = centerY - height / 2;

						clsIds.add((int)classIdPoint.x);
						confs.add(confidence);
						rects.add(new Rect2d(left, top, width, height));
					}
				}
			}

			// With no candidate above the threshold, nothing is drawn and no alarm is raised, but
			// the image is still returned.
			if (confs.isEmpty() == false)
			{
				MatOfFloat confidences = new MatOfFloat(Converters.vector_float_to_Mat(confs));
				Rect2d[] boxesArray = rects.toArray(new Rect2d[0]);
				MatOfRect2d boxes = new MatOfRect2d(boxesArray);
				MatOfInt indices = new MatOfInt();
				// The same 0.60 serves as both the score threshold and the overlap threshold;
				// indices receives the list positions of the kept boxes.
				Dnn.NMSBoxes(boxes, confidences, minimumDetectionRate, minimumDetectionRate, indices);
				int imageWidth = bufferedImage.getWidth();
				int imageHeight = bufferedImage.getHeight();
				int[] ind = indices.toArray();
				boolean isPerson = false;
				// Highest percent among the kept class-0 boxes, passed to the alarm; for persons
				// at 87 and 72 it ends as 87.
				int detectionRate = 0;
				for (int i = 0; i < ind.length; ++i)
				{
					int idx = ind[i];
					int classId = clsIds.get(idx);

					Rect2d box = boxesArray[idx];

					// --------------------------
					// Draw bounding box
					// --------------------------
						DetectionColor color = DetectionColorSource.get().getColor(classId);

						double x1 = box.tl().x;
						double y1 = box.tl().y;
						double x2 = box.br().x;
						double y2 = box.br().y;

						// Some off-image corners are pulled back inside: a left edge at -20
						// becomes 3, and a right edge at 700 on a 640-wide image becomes 637.
						if (x1 < 0) x1 = 3;
						if (y1 > imageHeight) y1 = imageHeight - 3;
						if (y1 < 0) y1 = 5;
						if (x2 > imageWidth) x2 = imageWidth - 3;
						if (y2 > imageHeight) y2 = imageHeight - 3;

						double w = x2 - x1;
						double h = y2 - y1;
						// OpenCV takes colors as blue, green, red, so the AWT components are
						// passed in that order.
						Imgproc.rectangle(detectionImage, new Point(x1, y1), new Point(x2, y2), new Scalar(color.getDetectionColor().getBlue(), color.getDetectionColor().getGreen(), color.getDetectionColor().getRed()), 3);

						// --------------------------
						// Background
						String percent = String.valueOf(confs.get(idx));
						// Percent, truncated: 0.8734 becomes "87", 0.9 becomes "90", 1.0 becomes "100".
						percent = String.valueOf(new BigDecimal(percent).movePointRight(2).intValue());

						// Biggest person
						if (classId == 0) { // person
							isPerson = true;
							Integer percentAsInteger = Integer.valueOf(percent);
							if (percentAsInteger.intValue() > detectionRate) {
								detectionRate = percentAsInteger;
							}
						}

						String label = DetectionHelper.get().convertCategoryId2Name(classId) + ": " + percent + " %";
						// First upper part
						label = label.substring(0, 1).toUpperCase() + label.substring(1);

						int[] baseLine = new int[1];

						// Label is placed at the bottom of the box
						Size labelSize = Imgproc.getTextSize(label, Imgproc.FONT_HERSHEY_SIMPLEX, 0.7, 2, baseLine);

						// White label background
						// The label sits inside the bottom of the box, 35 px high; thickness FILLED
						// fills the rectangle.
						Imgproc.rectangle(detectionImage, new Point(x1 + 3, y2 - 32), new Point(labelSize.width + x1 + 17, y2 - 3), new Scalar(Color.WHITE.getRed(), Color.WHITE.getGreen(), Color.WHITE.getBlue()), Imgproc.FILLED);

						// Label frame in detection color
						Imgproc.rectangle(detectionImage, new Point(x1, y2 - 35), new Point(labelSize.width + x1 + 20, y2), new Scalar(color.getDetectionColor().getBlue(), color.getDetectionColor().getGreen(), color.getDetectionColor().getRed()), 3);

						// Label position
						Imgproc.putText(detectionImage, label, new Point(x1 + 12, y2 - 11), Imgproc.FONT_HERSHEY_SIMPLEX, 0.7, new Scalar(Color.BLACK.getBlue(), Color.BLACK.getGreen(), Color.BLACK.getRed()), 2);

					log.info("                 " + label);

				}

				// The title and the alarm happen only when a kept box has class id 0; other
				// classes are drawn and logged but raise nothing.
				if (isPerson) {
					// --------------------------
					// Title
					// --------------------------
					String titel = kamera.getName();
					Size titleSize = Imgproc.getTextSize(titel, Imgproc.FONT_HERSHEY_SIMPLEX, 0.8, 2, new int[1]);
					// The frame and the text share one color, and the white fill sits 3 px inside
					// the frame, which widens with the measured title text.
					Imgproc.rectangle(detectionImage, new Point(10, 10), new Point(titleSize.width + 30, 45), new Scalar(206, 121, 51), 3);
					Imgproc.rectangle(detectionImage, new Point(13, 13), new Point(titleSize.width + 27, 42), new Scalar(255, 255, 255), Imgproc.FILLED);
					Imgproc.putText(detectionImage, titel, new Point(22, 35), Imgproc.FONT_HERSHEY_SIMPLEX, 0.8, new Scalar(206, 121, 51), 2);

					log.info("Image width: " + imageWidth);
					log.info("Image height: " + imageHeight);

					// --------------------
					// Alarm ...
					// --------------------
					Date alarmDate = new Date();
					// doAlarm only starts a thread, so the time logged next covers starting it,
					// not the handlers.
					doAlarm(kamera, detectionRate, detectionImage);
					log.info("          Alarm handling sync in " + (new Date().getTime() - alarmDate.getTime())+ " ms.");

				}
			}

			// The same drawn Mat is returned and also read by any alarm thread started above.
			return new DetectionResult(detectionImage, loadedPictureMs);
		} catch (Exception ex) {
			log.error("hier?????", ex);
			// Any exception during loading, detection or drawing is logged and turned into null,
			// which the caller treats as a failed pass.
			return null;
		}
	}

	private void doAlarm(Kamera kamera, int detectionRate, Mat detectionImage) {
		Thread t = new Thread() {
			@Override
			public void run() {
				// Create file
				// --------------------

				Date alarmDate = new Date();
				BufferedImage alarmImage = DetectionHelper.get().convertMat2Image(detectionImage);
				log.info("          Alarm handling_1 in " + (new Date().getTime() - alarmDate.getTime())+ " ms.");

				alarmDate = new Date();
				// we need a file with the detection image; alarm threads may run at once, so each takes its own number
				File detectionImageAsFile;
				synchronized (DetectionExecution.this) {
					// Checking, using and incrementing the counter under one lock gives each alarm
					// thread its own number. Numbers run from 0 to 100, so at most 101 files exist
					// and older ones are overwritten.
					if (alarmRunningNumber > 100) {
						alarmRunningNumber = 0;
					}

					// The temp directory is joined by plain concatenation, so it must end with a
					// path separator.
					detectionImageAsFile = new File(DetectionParameter.get().getTempDirectory() + "Alarm_" + alarmRunningNumber++ +".jpg");
				}
				System.out.println("File path is: " + detectionImageAsFile.getAbsolutePath());
				try {
					ImageIO.write(alarmImage, "jpg", detectionImageAsFile);
				} catch (IOException e) {
					// A failed write is only logged; the handlers below still receive the file.
					log.error("", e);
				}
				log.info("          Alarm handling_2 in " + (new Date().getTime() - alarmDate.getTime())+ " ms.");

				// The five handlers run one after another in this order, so a slow handler delays
				// the ones after it.
				alarmDate = new Date();

				// Runs in this background thread
				alarmHandlerIoBroker.handleAlarm(kamera, detectionRate, detectionImageAsFile);
				alarmHandlerMail.handleAlarm(kamera, detectionRate, detectionImageAsFile);
				alarmHandlerTelegram.handleAlarm(kamera, detectionRate, detectionImageAsFile);
				alarmHandlerWebserver.handleAlarm(kamera, detectionRate, detectionImageAsFile);
				alarmHandlerNextcloud.handleAlarm(kamera, detectionRate, detectionImageAsFile);

				log.info("          Alarm handling_3 in " + (new Date().getTime() - alarmDate.getTime())+ " ms.");

				// Work is done, stop the thread
				this.interrupt();
				log.info("          Thread killed?!");
			}
		};

    t.start();

	}
}
