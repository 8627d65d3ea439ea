/*
 * Computes an HMAC-SHA1 one-time code from a counter, a digit count and a hex key string. The
 * counter is packed into eight bytes and the key is turned into raw bytes. The HMAC is then cut
 * down to a 31-bit value and reduced modulo ten to the power of digits.
 */
package app.otp.crypto;

import java.math.BigInteger;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HotpGenerator {

    public long elapsedSeconds = 0L;

    public HotpGenerator() {
    }

    public int generate(long counter, int digits, String key)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, SignatureException, InvalidKeyException {
        // Counter bytes, least significant byte first
        byte[] message = new byte[8];
        long l = counter;
        for (int i = 0; i < 8; i++) {
            message[i] = (byte) (0xFFL & l);
            l >>>= 8;
        }

        try {
// 0x10 is added to key to prevent leading zeros.
            byte[] keyBytes = new BigInteger("10" + key, 16).toByteArray();
            // toByteArray puts the 0x10 prefix byte first, so copying starts at index 1; e.g. key
            // "00ab" gives bytes 10 00 ab and raw key 00 ab, so the leading zero byte is kept.
            byte[] rawKey = new byte[keyBytes.length - 1];
            for (int i = 0; i < rawKey.length; i++) {
                rawKey[i] = keyBytes[i + 1];
            }
            SecretKeySpec keySpec = new SecretKeySpec(rawKey, "RAW");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(keySpec);
            byte[] hash = mac.doFinal(message);

            // The low nibble of the last of the 20 SHA-1 bytes gives an offset from 0 to 15, so
            // offset+3 never passes index 18.
            int offset = 0xF & hash[19];

            // Masking the top byte with 0x7F clears the sign bit, so the value is never negative.
            int bin_code = ((0x7F & hash[offset]) << 24 | (0xFF & hash[(1 + offset)]) << 16
                    | (0xFF & hash[(2 + offset)]) << 8 | 0xFF & hash[(offset + 3)]);

            // E.g. digits 6 turns 1284755224 into 755224; as an int, leading zeros are dropped.
            return bin_code % (int) Math.pow(10.0D, digits);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }
}
