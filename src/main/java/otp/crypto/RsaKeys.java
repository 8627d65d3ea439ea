/*
 * Manages an RSA key pair used to sign random UUIDs, and publishes its public key as an XML
 * RSAKeyValue document. createKeyStoreKey generates a pair under the alias OTPGHV_ in the Android
 * keystore. generateKeyPair instead makes a 2048-bit pair in software and saves both encodings
 * through KeystoreClient as IacPrivate and IacPublic. generateSignedUuid signs with the Android
 * keystore key when that provider can be obtained and otherwise with the socket-stored pair, so
 * the matching generation method must have run first.
 */
package otp.crypto;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RsaKeys {

	static {
		"<keystore-password>".toCharArray();
	}

	/**
	 * Returns the UUID and the Base64 SHA1withRSA signature of its UTF-8 bytes; both slots are
	 * filled only after signing succeeds, so any failure leaves both null.
	 */
	public static String[] generateSignedUuid() {
		String[] results = new String[2];
		String uuid = UUID.randomUUID().toString();
		String signature = "";

		try {
			Signature instance = Signature.getInstance("SHA1withRSA");
			KeyStore keyStore = null;

			try {
				keyStore = KeyStore.getInstance("AndroidKeyStore");
			} catch (Exception e) {}

			// If the provider exists but OTPGHV_ cannot be read, the Signature stays
			// uninitialized, sign() throws, and the socket-stored pair is not tried.
			if (keyStore != null) {
				try {
					keyStore.load(null);
					KeyStore.PrivateKeyEntry privateKey = (KeyStore.PrivateKeyEntry)keyStore.getEntry("OTPGHV_", null);
					instance.initSign(privateKey.getPrivateKey());
				} catch (Exception e) {}
			}

			if (keyStore == null) {
				// Fall back to the key pair stored through the keystore socket
				KeystoreClient keystore = new KeystoreClient();
				// get returns null when no entry exists, which makes the PKCS8EncodedKeySpec
				// constructor throw and leaves the results null.
				byte[] publicBytes = keystore.get("IacPublic");
				byte[] privateBytes = keystore.get("IacPrivate");

				KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				PKCS8EncodedKeySpec encodedPrivateKeySpec = new PKCS8EncodedKeySpec(privateBytes);
				PrivateKey privateKey = keyFactory.generatePrivate(encodedPrivateKeySpec);

				X509EncodedKeySpec encodedPublicKeySpec = new X509EncodedKeySpec(publicBytes);
				keyFactory.generatePublic(encodedPublicKeySpec);
				instance.initSign(privateKey);
			}

			instance.update(uuid.getBytes("UTF-8"));
			byte[] tempSig = instance.sign();
			// Base64.DEFAULT appends a trailing newline to the signature text.
			signature = Base64.encodeToString(tempSig, Base64.DEFAULT);
			results[0] = uuid;
			results[1] = signature;
		} catch (Exception e) {}

		return results;
	}

	/**
	 * Returns the XML public key, or "" when generation, storage or serialization fails.
	 */
	public static String generateKeyPair() {
		String xmlKey = "";

		try {
			KeystoreClient keystore = new KeystoreClient();

			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");

			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			gen.initialize(2048, random);

			KeyPair keyPair = gen.generateKeyPair();
			PrivateKey privateKey = keyPair.getPrivate();
			PublicKey publicKey = keyPair.getPublic();

			// no public key is given for a private key that the keystore did not store
			if (!keystore.put("IacPrivate", privateKey.getEncoded()) || !keystore.put("IacPublic", publicKey.getEncoded())) {
				// put succeeds only when transact leaves resultCode at 1; the private key is
				// written first, so a failed public write still returns "" after the private entry
				// was stored.
				return xmlKey;
			}

			// Re-parsing the X.509 encoding yields an RSAPublicKey whose modulus and exponent
			// toXmlString can read.
			KeyFactory factory = KeyFactory.getInstance("RSA");
			X509EncodedKeySpec spec = new X509EncodedKeySpec(publicKey.getEncoded());

			RSAPublicKey pubKey = (RSAPublicKey) factory.generatePublic(spec);
			xmlKey = toXmlString(pubKey);
		} catch (Exception e) {}

		return xmlKey;
	}

	/**
	 * Builds RSAKeyValue with Modulus and Exponent children holding Base64 big-endian unsigned
	 * values, and serializes it with a default Transformer.
	 */
	public static String toXmlString(RSAPublicKey publicKey) throws ParserConfigurationException, TransformerException {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element rsaKeyValElement = document.createElement("RSAKeyValue");
		document.appendChild(rsaKeyValElement);
		Element modulusElement = document.createElement("Modulus");
		rsaKeyValElement.appendChild(modulusElement);

		// Strip the leading zero bytes (sign byte) from the modulus
		byte[] ba = publicKey.getModulus().toByteArray();
		// The counter starts at -1, so adding one afterwards gives the number of leading zero
		// bytes. For a 2048-bit modulus with its top bit set, toByteArray gives 257 bytes starting
		// with 0x00, the counter ends at 0, and 256 bytes remain.
		int byteArrayFirstElement = -1;

		for (int i = 0; i < ba.length; i++) {
			if (ba[i] != 0x00) {
				break;
			}

			byteArrayFirstElement++;
		}

		int byteArrayFirstElementPlus1 = byteArrayFirstElement + 1;

		byte[] baNew = new byte[ba.length - byteArrayFirstElementPlus1];
		System.arraycopy(ba, byteArrayFirstElementPlus1, baNew, 0, baNew.length);

		modulusElement.appendChild(document.createTextNode(new String(Base64.encode(baNew, Base64.DEFAULT))));
		Element exponentElement = document.createElement("Exponent");
		rsaKeyValElement.appendChild(exponentElement);
		// The exponent keeps its bytes as they are; for 65537 they are 01 00 01, encoded as "AQAB"
		// followed by a newline.
		byte[] be = publicKey.getPublicExponent().toByteArray();
		exponentElement.appendChild(document.createTextNode(new String(Base64.encode(be, Base64.DEFAULT))));

		TransformerFactory transFac = TransformerFactory.newInstance();
		Transformer trans = transFac.newTransformer();
		StringWriter sw = new StringWriter();
		StreamResult result = new StreamResult(sw);
		DOMSource source = new DOMSource(document);
		trans.transform(source, result);

		return sw.getBuffer().toString();
	}

	/**
	 * Replaces any OTPGHV_ pair in the Android keystore and returns the new public key as XML, or
	 * "" on any failure.
	 */
	public static String createKeyStoreKey(Context context) {
		String xmlKeySS = "";

		try {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);

			// Clear existing private key
			if (keyStore.containsAlias("OTPGHV_")) {
				// Removing the old entry means the alias afterwards refers only to the newly
				// generated pair.
				keyStore.deleteEntry("OTPGHV_");
			}

			// Generate a key pair in the Android keystore
			Locale.setDefault(new Locale("en", "US"));
			// The instant one year from now is used as both the start date and the end date of the
			// certificate.
			Calendar end = new GregorianCalendar();
			end.add(Calendar.YEAR, 1);
			KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
					.setAlias("OTPGHV_")
					.setSubject(new X500Principal("CN=OTPGHV_"))
					.setSerialNumber(BigInteger.ONE)
					.setStartDate(end.getTime())
					.setEndDate(end.getTime())
					.build();

			// Generating through the AndroidKeyStore provider stores the pair under the spec's
			// alias, the entry generateSignedUuid reads.
			KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
			keyPairGen.initialize(spec);

			// this will be stored in AndroidKeyStore
			KeyPair key = keyPairGen.generateKeyPair();

			RSAPublicKey publicKey = (RSAPublicKey)key.getPublic();

			byte[] baNew = publicKey.getEncoded();
			// Round-trips the encoding through a software KeyFactory to get an RSAPublicKey for
			// toXmlString.
			X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(baNew);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			RSAPublicKey pubKey = (RSAPublicKey) keyFactory.generatePublic(publicKeySpec);
			xmlKeySS = toXmlString(pubKey);
		} catch (Exception e) {}

		return xmlKeySS;
	}
}
