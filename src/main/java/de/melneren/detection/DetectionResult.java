/*
 * Pairs an OpenCV Mat with the milliseconds that loading the picture took; both are set in the
 * constructor and only read back afterwards.
 */
package de.melneren.detection;

import org.opencv.core.Mat;

public class DetectionResult {

	private Mat mat;
	private long loadedPictureDurationMs;
	
	public DetectionResult(Mat mat, long loadedPictureDurationMs) {
		super();
		this.loadedPictureDurationMs = loadedPictureDurationMs;
		this.mat = mat;
	}

	public Mat getMat() {
		return mat;
	}

	public long getLoadedPictureDurationMsTime() {
		return loadedPictureDurationMs;
	}
}
