/**
 * Stand-in for Darknet's YOLOv3 weights, which can't be had here. Writes the weights of the
 * stand-in model in res/yolov3.cfg.txt and res/yolov3-tiny_default.cfg.txt (one 1x1 convolution
 * with 85 filters behind a 32x32 maxpool, one yolo anchor, 80 classes) in Darknet's file format.
 *
 * Objectness logit of a grid cell = 8 * (R - G - B) - 4, class 0 (person) bias +10, every other
 * class bias -10, all else 0: a strongly red area is found as a person, a grey picture gives
 * nothing.
 *
 * Start: java stubs/StandInWeights.java res/yolov3.weights res/yolov3-tiny.weights
 */
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StandInWeights {

	private static final int FILTERS = 85;
	private static final int CHANNELS = 3;

	public static void main(String[] args) throws IOException {
		// Header: major, minor, revision (int32), images seen (int64 from version 0.2 on)
		ByteBuffer buffer = ByteBuffer.allocate(20 + 4 * (FILTERS + FILTERS * CHANNELS)).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(0).putInt(2).putInt(0).putLong(0);

		// Biases: x, y, w, h, objectness, then one per class
		for (int f = 0; f < FILTERS; f++) {
			float bias = 0;
			if (f == 4)
				bias = -4;
			else if (f == 5)
				bias = 10;
			else if (f > 5)
				bias = -10;
			buffer.putFloat(bias);
		}
		// Weights [filter][channel]; the blob is RGB (swapRB), scaled to 0..1
		for (int f = 0; f < FILTERS; f++) {
			for (int c = 0; c < CHANNELS; c++) {
				float weight = 0;
				if (f == 4)
					weight = (c == 0) ? 8 : -8;
				buffer.putFloat(weight);
			}
		}

		for (String file : args) {
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
				out.write(buffer.array());
			}
			System.out.println("Written: " + file);
		}
	}
}
