package stand_in;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothDevice;

import prilatec.postal.uspsbasic.FunctionActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Stand-in for the Bluetooth postal scale (a device), on Robolectric's Bluetooth shadows. It is a
 * paired device; once the app has connected FunctionActivity.btSocket it reads the app's commands
 * from the socket's output and answers through its input:
 *   07 00 01 starts the weight frames, sent ten times a second:
 *            [03, 00, 52 grams | 5B ounces, scaling code, 4-byte big-endian count]
 *   07 00 72 tare, 07 00 71 zero: the present load becomes the zero point
 *   07 00 7D battery query: [03, 00, FF, 00, 00, 00, 00, percent]
 *   "u0" / "u1" reports in grams / ounces; the calibration commands ("m...", "cn.", "z", "c.",
 *   "w", "g") are taken. Every command received is kept in commands.
 */
public class ScaleStandIn extends Thread {

	public static final String ADDRESS = "00:11:22:33:44:55";
	public static final String NAME = "Postal Scale";

	public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
	public int battery = 80;
	float load, zero;
	boolean ounces, streaming;
	int tick;
	BluetoothSocket socket;

	/** Makes the scale a paired device of the default adapter and starts listening. */
	public static ScaleStandIn PowerOn() {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
		shadowOf(device).setName(NAME);
		HashSet<BluetoothDevice> paired = new HashSet<BluetoothDevice>();
		paired.add(device);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired);
		ScaleStandIn scale = new ScaleStandIn();
		scale.setDaemon(true);
		scale.start();
		return scale;
	}

	/** Puts a load (in grams) on the platform. */
	public synchronized void Put(float grams) {
		load = grams;
	}

	public void PowerOff() {
		interrupt();
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			try {
				if (FunctionActivity.btSocket != null && FunctionActivity.btSocket != socket) {
					socket = FunctionActivity.btSocket;
				}
				if (socket != null) {
					Serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
				}
			} catch (IOException e) {
				// A failed write does not stop the scale. "Read end dead": the calculator whose
				// thread read the link has closed. A real link keeps the data for the next reader; a
				// pipe refuses it, so frames stop until the next 07 00 01 and a holder takes the read
				// end (and the first byte sent) until the next calculator's reader reads.
				if ("Read end dead".equals(e.getMessage())) HoldReadEnd(socket);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return; // powered off
			}
		}
	}

	void HoldReadEnd(BluetoothSocket link) {
		synchronized (this) {
			streaming = false;
		}
		Thread holder = new Thread(() -> {
			try {
				link.getInputStream().read();
				join();
			} catch (Exception e) {
				// link closed or scale powered off
			}
		});
		holder.setDaemon(true);
		holder.start();
	}

	void Serve(InputStream fromApp, OutputStream toApp) throws IOException {
		int len = fromApp.available();
		byte[] buf = new byte[len];
		int read = len > 0 ? fromApp.read(buf) : 0;
		for (int i = 0; i < read; i++) {
			if (buf[i] == 0x07 && i + 2 < read) {
				int cmd = buf[i + 2] & 0xFF;
				commands.add(String.format("07 00 %02X", cmd));
				i += 2;
				synchronized (this) {
					if (cmd == 0x01) {
						streaming = true;
					} else if (cmd == 0x72 || cmd == 0x71) {
						zero = load;
					} else if (cmd == 0x7D) {
						toApp.write(new byte[] { 0x03, 0, (byte) 0xFF, 0, 0, 0, 0, (byte) battery });
					}
				}
			} else {
				String text = new String(buf, i, read - i, "US-ASCII");
				commands.add(text);
				if (text.startsWith("u")) {
					synchronized (this) {
						ounces = text.equals("u1");
					}
				}
				break;
			}
		}
		synchronized (this) {
			if (streaming && tick++ % 5 == 0) {
				toApp.write(Frame(load - zero));
			}
		}
		toApp.flush();
	}

	/** Grams are sent whole (scaling 0), ounces in tenths (scaling FF); negatives in two's complement. */
	byte[] Frame(float grams) {
		int count = ounces ? Math.round(grams / 28.349523f * 10) : Math.round(grams);
		return new byte[] { 0x03, 0, (byte) (ounces ? 0x5B : 0x52), (byte) (ounces ? 0xFF : 0x00),
				(byte) (count >> 24), (byte) (count >> 16), (byte) (count >> 8), (byte) count };
	}
}
