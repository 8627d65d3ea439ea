// Stand-in for the bank's OTP server (otp.bank.example, otp.server.example), run with
// `java stubs/BankServer.java` by stubs/start. HTTPS on port 443 with stubs/bank.p12, whose
// certificate is the app's res/raw/ghbi. State lives in memory; each activation code it issues
// is written to its log (stubs/bank.log), as the SMS it stands for. Cards come from stubs/cards.tsv.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BankServer {
    static final String APP_KEY = "CHANGEME";
    static final String AUTH = "Basic " + Base64.getEncoder().encodeToString("USERNAME:PASSWORD".getBytes());
    static final Map<String, String> codes = new ConcurrentHashMap<>();
    static final Map<String, PublicKey> publicKeys = new ConcurrentHashMap<>();
    static final Set<String> active = ConcurrentHashMap.newKeySet();
    static final SecureRandom random = new SecureRandom();
    static List<String[]> cards;

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args.length > 0 ? args[0] : "stubs");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        cards = Files.readAllLines(dir.resolve("cards.tsv")).stream()
                .filter(l -> !l.isBlank() && !l.startsWith("#")).map(l -> l.trim().split("\\s+")).toList();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(dir.resolve("bank.p12").toFile()), "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/", BankServer::handle);
        server.start();
        System.out.println("bank stand-in listening on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            Map<String, String> body = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!AUTH.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer = reply(11, "Unauthorized");
            } else {
                String path = exchange.getRequestURI().getPath();
                answer = path.endsWith("/Authentication") ? authentication(body)
                        : path.endsWith("/Activation") ? activation(body)
                        : path.endsWith("/OtpGenerate") ? otpGenerate(body) : reply(11, "Unknown service");
            }
        } catch (Exception e) {
            answer = reply(11, "Internal error: " + e);
        }
        System.out.println(exchange.getRequestURI().getPath() + " -> " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String authentication(Map<String, String> body) throws Exception {
        String number = mobileNo(body);
        if ("1".equals(body.get("AuthenticationTypeIs"))) {
            publicKeys.put(number, publicKey(body.get("PublicKey")));
            active.remove(number);
        } else if (!publicKeys.containsKey(number)) {
            return reply(8, "Mobile number not registered");
        }
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(number, code);
        System.out.println("SMS to " + number + ": activation code " + code);
        return reply(0, "Activation code sent");
    }

    static String activation(Map<String, String> body) throws Exception {
        String number = mobileNo(body);
        String code = codes.get(number);
        if (code == null || !code.equals(body.get("ActivationCode"))) {
            return reply(13, "Wrong activation code");
        }
        codes.remove(number);
        active.add(number);
        return reply(0, "Activated");
    }

    static String otpGenerate(Map<String, String> body) throws Exception {
        String number = mobileNo(body);
        if (!active.contains(number)) {
            return reply(17, "Mobile number is not active");
        }
        String[] card = null;
        for (String[] c : cards) {
            if (c[1].equals(body.get("ActivitionCodePrint")) && c[2].equals(body.get("ActivitionCodeSm"))) {
                card = c;
            }
        }
        if (card == null) {
            return reply(8, "No card for this serial and SMS code");
        }
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initVerify(publicKeys.get(number));
        signature.update(body.get("Data").getBytes(StandardCharsets.UTF_8));
        if (!signature.verify(Base64.getMimeDecoder().decode(body.get("Sign")))) {
            return reply(17, "Signature does not verify");
        }
        byte[] key = new byte[20];
        random.nextBytes(key);
        String otpKey = des(Cipher.ENCRYPT_MODE, HexFormat.of().withUpperCase().formatHex(key).getBytes(StandardCharsets.US_ASCII));
        return "{\"ResponseCode\":0,\"ResponseDesc\":\"OK\",\"OtpPassType\":" + card[3] + ",\"OtpKey\":\"" + otpKey
                + "\",\"CardNo\":\"" + card[0] + "\",\"OtpDuration\":" + card[4] + "}";
    }

    // MobileNo is DES hex of "00000" + number under the app's key
    static String mobileNo(Map<String, String> body) throws Exception {
        Cipher cipher = cipher(Cipher.DECRYPT_MODE);
        return new String(cipher.doFinal(HexFormat.of().parseHex(body.get("MobileNo"))), StandardCharsets.US_ASCII).substring(5);
    }

    static String des(int mode, byte[] data) throws Exception {
        return HexFormat.of().withUpperCase().formatHex(cipher(mode).doFinal(data));
    }

    static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(APP_KEY.getBytes(), "DES"), new IvParameterSpec(new byte[8]));
        return cipher;
    }

    // <RSAKeyValue><Modulus>base64</Modulus><Exponent>base64</Exponent></RSAKeyValue>
    static PublicKey publicKey(String xml) throws Exception {
        Matcher m = Pattern.compile("<Modulus>([^<]*)</Modulus>\\s*<Exponent>([^<]*)</Exponent>").matcher(xml);
        if (!m.find()) {
            throw new IllegalArgumentException("no RSA public key");
        }
        Base64.Decoder decoder = Base64.getMimeDecoder();
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, decoder.decode(m.group(1))), new BigInteger(1, decoder.decode(m.group(2)))));
    }

    static String reply(int code, String description) {
        return "{\"ResponseCode\":" + code + ",\"ResponseDesc\":\"" + description + "\"}";
    }

    // a flat JSON object of strings and numbers
    static Map<String, String> parse(String json) {
        Map<String, String> map = new HashMap<>();
        Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-\\d.]+))").matcher(json);
        while (m.find()) {
            String value = m.group(2) != null ? m.group(2) : m.group(3);
            map.put(m.group(1), value.replace("\\n", "\n").replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\"));
        }
        return map;
    }
}
