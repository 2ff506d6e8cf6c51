/*
 * Mutable pair of AWT colors used to draw one detection: the box color and a font color, both set
 * in the constructor and replaceable through setters.
 */
package de.melneren.detection;

import java.awt.Color;

public class DetectionColor {

	private Color detectionColor;
	private Color fontColor;

	public DetectionColor(Color detectionColor, Color fontColor) {
		this.detectionColor = detectionColor;
		this.fontColor = fontColor;
	}

	public Color getDetectionColor() {
		return detectionColor;
	}

	public void setDetectionColor(Color detectionColor) {
		this.detectionColor = detectionColor;
	}

	public Color getFontColor() {
		return fontColor;
	}

	public void setFontColor(Color fontColor) {
		this.fontColor = fontColor;
	}
}
