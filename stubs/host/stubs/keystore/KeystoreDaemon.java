package stubs.keystore;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for a device's keystore daemon, which Robolectric lacks: a shadow of LocalSocket that
 * answers on the reserved local socket "keystore" (any other address fails as with no daemon).
 * A request is an op byte, then each value as a 2-byte length and its bytes; the answer is a code
 * (1 for done), then for GET the value in the same form. SET keeps a value under its key, GET gives
 * it back. Values live in memory. Registered as shadows= in src/test/resources/robolectric.properties.
 */
@Implements(LocalSocket.class)
public class KeystoreDaemon {
    private static final int GET = 103;
    private static final int SET = 105;
    private static final int NO_ERROR = 1;
    private static final int PROTOCOL_ERROR = 5;
    private static final int KEY_NOT_FOUND = 7;

    private static final Map<String, byte[]> values = new ConcurrentHashMap<>();

    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private byte[] answer = new byte[0];

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        if (!"keystore".equals(endpoint.getName()) || endpoint.getNamespace() != LocalSocketAddress.Namespace.RESERVED) {
            throw new IOException("No such daemon: " + endpoint.getName());
        }
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return request;
    }

    @Implementation
    protected void shutdownOutput() {
        answer = answer(request.toByteArray());
    }

    @Implementation
    protected InputStream getInputStream() {
        return new ByteArrayInputStream(answer);
    }

    @Implementation
    protected void close() {
        // nothing to release: the request and the answer are in memory
    }

    private static byte[] answer(byte[] request) {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();

        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
            int op = in.read();
            List<byte[]> args = new ArrayList<>();

            while (in.available() > 0) {
                byte[] arg = new byte[in.readUnsignedShort()];
                in.readFully(arg);
                args.add(arg);
            }

            if (op == SET && args.size() == 2) {
                values.put(new String(args.get(0), StandardCharsets.UTF_8), args.get(1));
                answer.write(NO_ERROR);
            } else if (op == GET && args.size() == 1) {
                byte[] value = values.get(new String(args.get(0), StandardCharsets.UTF_8));

                if (value == null) {
                    answer.write(KEY_NOT_FOUND);
                } else {
                    answer.write(NO_ERROR);
                    DataOutputStream out = new DataOutputStream(answer);
                    out.writeShort(value.length);
                    out.write(value);
                }
            } else {
                answer.write(PROTOCOL_ERROR);
            }
        } catch (IOException e) {
            return new byte[]{PROTOCOL_ERROR};
        }

        return answer.toByteArray();
    }
}
