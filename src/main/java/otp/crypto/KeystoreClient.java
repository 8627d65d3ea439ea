package otp.crypto;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class KeystoreClient {
	/** This address is used for the server side of the keystore. */
	public static final LocalSocketAddress keystoreAddress = new LocalSocketAddress("keystore",
			LocalSocketAddress.Namespace.RESERVED);

	private static final int GET = 103;

	private static final int SET = 105;

	public int resultCode = 1;

	public byte[] get(String key) {
		byte[] value;

		try {
			value = key.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Cannot happen since UTF-8 is guaranteed in Java.
			throw new RuntimeException(e);
		}

		ArrayList<byte[]> values = transact(GET, value);
		return (values == null || values.isEmpty()) ? null : values.get(0);
	}

	public boolean put(String key, byte[] value) {
		byte[] keyBytes;

		try {
			keyBytes = key.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Cannot happen since UTF-8 is guaranteed in Java.
			throw new RuntimeException(e);
		}

		transact(SET, keyBytes, value);
		return (resultCode == 1);
	}

	public final ArrayList<byte[]> transact(int opCode, byte[]... values) {
		resultCode = 5;

		for (byte[] value : values) {
			if (value == null || value.length > 0xFFFF) {
				return null;
			}
		}

		LocalSocket socket = new LocalSocket();

		try {
			// Connect to the server, write tokens, and shutdown output.
			socket.connect(keystoreAddress);
			OutputStream out = socket.getOutputStream();
			out.write(opCode);

			for (byte[] value : values) {
				out.write(value.length >> 8);
				out.write(value.length);
				out.write(value);
			}

			out.flush();
			socket.shutdownOutput();
			InputStream in = socket.getInputStream();

			// Read the status code and return value from the server.
			int code = in.read();

			if (code != 1) {
				if (code != -1) {
					resultCode = code;
				}

				return null;
			}

			ArrayList<byte[]> values2 = new ArrayList<byte[]>();

			for (int c; (c = in.read()) != -1;) {
				int low = in.read();

				if (low == -1) {
					return null;
				}

				byte[] value = new byte[((c << 8) | low)];
				for (int i = 0; i < value.length; ) {
					int bytesRead = in.read(value, i, value.length - i);

					if (bytesRead == -1) {
						return null;
					}

					i += bytesRead;
				}

				values2.add(value);
			}

			resultCode = 1;
			return values2;
		} catch (Exception ex) {
			return null;
		} finally {
			try {
				socket.close();
			} catch (IOException e1) {
				// ignore failure to close
			}
		}
	}
}
