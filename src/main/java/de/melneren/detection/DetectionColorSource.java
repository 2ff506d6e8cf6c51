/*
 * Picks the drawing color for a class id from a lazily created single instance. Labels "Person" or
 * class id 0 get a fixed red, "Auto" gets blue, and the two plant labels get green. Every other
 * class takes the next of five pale colors in turn, so the same class can get different colors and
 * the rotation carries on across images.
 */
package de.melneren.detection;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class DetectionColorSource {

	private static DetectionColorSource instance = null;
	private List<DetectionColor> list = new ArrayList<DetectionColor>();
	private static final DetectionColor RED   = new DetectionColor(new Color(220,  74,  35), Color.BLACK);
	private static final DetectionColor BLUE  = new DetectionColor(new Color( 50, 121, 209), Color.BLACK);
	private static final DetectionColor GREEN = new DetectionColor(new Color( 69, 142,  65), Color.BLACK);

	private DetectionColorSource() {
		list.add(new DetectionColor(new Color(210, 211, 252), Color.BLACK));
		list.add(new DetectionColor(new Color(247, 233, 225), Color.BLACK));
		list.add(new DetectionColor(new Color(128, 255, 128), Color.BLACK));
		list.add(new DetectionColor(new Color(228, 210, 224), Color.BLACK));
		list.add(new DetectionColor(new Color(246, 246, 246), Color.BLACK));
	}

	/**
	 * Static position in the rotation, shared by all calls; it wraps to 0 at the list size, so the
	 * sixth rotated color is the first again.
	 */
	private static int runningNumber = 0;
	public static DetectionColorSource get() {
		if (instance == null)
			instance = new DetectionColorSource();
		return instance;
	}

	public DetectionColor getColor(int classId) {
		String label = DetectionHelper.get().convertCategoryId2Name(classId);
		if (label.equals("Person") || classId == 0) { // RED
			return RED;
		}
		if (label.equals("Auto"))
			return BLUE;

		if (label.equals("Pflanze, inkl. Topf") || label.equals("Pflanztopf"))
			return GREEN;

		// Dann Durchrotieren
		if (runningNumber >= list.size()) {
			runningNumber = 0;
		}
		DetectionColor detectionColor = list.get(runningNumber++);

		return detectionColor;
	}
}
