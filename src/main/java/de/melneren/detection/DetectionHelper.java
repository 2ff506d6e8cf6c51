package de.melneren.detection;

import de.melneren.detection.transport.Kamera;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.net.URL;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Loads camera pictures and converts them between BufferedImage and OpenCV's BGR Mat.
 */
public class DetectionHelper {

	private static final Logger log = Logger.getLogger(DetectionHelper.class);

	private static DetectionHelper instance = null;

	// COCO-Klassen in der Reihenfolge von Darknet (coco.names)
	private static final String[] CATEGORY_NAMES = {
			"Person", "Fahrrad", "Auto", "Motorrad", "Flugzeug", "Bus", "Zug", "Lastwagen", "Boot", "Ampel",
			"Hydrant", "Stoppschild", "Parkuhr", "Bank", "Vogel", "Katze", "Hund", "Pferd", "Schaf", "Kuh",
			"Elefant", "Baer", "Zebra", "Giraffe", "Rucksack", "Regenschirm", "Handtasche", "Krawatte", "Koffer", "Frisbee",
			"Ski", "Snowboard", "Ball", "Drachen", "Baseballschlaeger", "Baseballhandschuh", "Skateboard", "Surfbrett", "Tennisschlaeger", "Flasche",
			"Weinglas", "Tasse", "Gabel", "Messer", "Loeffel", "Schuessel", "Banane", "Apfel", "Sandwich", "Orange",
			"Brokkoli", "Karotte", "Hotdog", "Pizza", "Donut", "Kuchen", "Stuhl", "Sofa", "Pflanze, inkl. Topf", "Bett",
			"Esstisch", "Toilette", "Fernseher", "Laptop", "Maus", "Fernbedienung", "Tastatur", "Handy", "Mikrowelle", "Ofen",
			"Toaster", "Waschbecken", "Kuehlschrank", "Buch", "Uhr", "Vase", "Schere", "Teddybaer", "Foehn", "Zahnbuerste" };

	private DetectionHelper() {
	}

	public static DetectionHelper get() {
		if (instance == null)
			instance = new DetectionHelper();
		return instance;
	}

	/**
	 * Reads the picture at the camera URL (http: or file:). Returns null if it cannot be read.
	 */
	public BufferedImage loadKameraImage(Kamera kamera) {
		try {
			return ImageIO.read(new URL(kamera.getUrl()));
		} catch (Exception ex) {
			// The cause names the URL, so it is logged masked
			Throwable cause = (ex.getCause() != null) ? ex.getCause() : ex;
			log.error("Cannot read picture of camera '" + kamera.getName() + "': " + maskUrl(cause.toString()));
			return null;
		}
	}

	/**
	 * Masks user and password of each URL in the text, as user:password@ and as query (?usr=...&pwd=...).
	 */
	public String maskUrl(String text) {
		return text.replaceAll("//[^/@\\s]*@", "//********@").replaceAll("\\?\\S*", "?********");
	}

	/**
	 * Any picture type becomes a BGR Mat (CV_8UC3). Returns null if it cannot be converted.
	 */
	public Mat convertImage2Mat(BufferedImage image) {
		try {
			BufferedImage bgrImage = image;
			if (image.getType() != BufferedImage.TYPE_3BYTE_BGR) {
				bgrImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
				Graphics2D g = bgrImage.createGraphics();
				g.drawImage(image, 0, 0, null);
				g.dispose();
			}
			// TYPE_3BYTE_BGR keeps the bytes in OpenCV's order: blue, green, red
			byte[] data = ((DataBufferByte) bgrImage.getRaster().getDataBuffer()).getData();
			Mat mat = new Mat(bgrImage.getHeight(), bgrImage.getWidth(), CvType.CV_8UC3);
			mat.put(0, 0, data);
			return mat;
		} catch (Exception ex) {
			log.error("Cannot convert picture", ex);
			return null;
		}
	}

	/**
	 * The BGR Mat back to a picture, e.g. for the alarm jpg.
	 */
	public BufferedImage convertMat2Image(Mat mat) {
		BufferedImage image = new BufferedImage(mat.cols(), mat.rows(), BufferedImage.TYPE_3BYTE_BGR);
		byte[] data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
		mat.get(0, 0, data);
		return image;
	}

	public String convertCategoryId2Name(int categoryId) {
		return CATEGORY_NAMES[categoryId];
	}
}
