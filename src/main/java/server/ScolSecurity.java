/*
 * Holds one RSA key pair and one AES key, both created when ScolSecurity is built, after it
 * registers the BouncyCastle provider that the "BC" lookups below name. RSA with OAEP padding
 * carries short secrets such as the hex AES key: cryptPub encrypts for a peer's hex-encoded public
 * key, and decrypt opens what was sent to this pair. AES in CBC mode then handles messages, each
 * prefixed with its own random IV. Every byte result crosses the API as upper-case hex text, and
 * strings become bytes through ISO-8859-1.
 */
package server;

import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

/**
 * Manage RSA Security and AES encryption between client and server
 * 
 */
public class ScolSecurity {

	/**
	 * The RSA class instance
	 */
	public CryptoRSA RSA;

	/**
	 * The AES instance, for server and client
	 */
	public CryptoAES AES;

	/**
	 * Constructor of the class
	 * 
	 * @param keysize
	 *            the size of the RSA keys
	 */
	public ScolSecurity(int keysize) {
		// Add the BouncyCastle provider
		Security.addProvider(new BouncyCastleProvider());

		// Generate the RSA keys
		RSA = new CryptoRSA(keysize);

		// Generate a 128 bits AES key
		AES = new CryptoAES(128);
	}

	/**
	 * CryptoAES class, use AES to encrypt communication between the server
	 * and the client. this class is useful on client-side and server-side.
	 * 
	 */
	public class CryptoAES {

		/**
		 * The AES key
		 */
		private SecretKeySpec skeySpec;

		/**
		 * Constructor of the class
		 * 
		 * @param keysize
		 *            the size of the AES key
		 */
		public CryptoAES(int keysize) {
			try {
				// AES key
				KeyGenerator kgen = KeyGenerator.getInstance("AES");
				// keysize is in bits; with 128 the raw key is 16 bytes and getKey returns 32 hex
				// characters.
				kgen.init(keysize);
				SecretKey sKey = kgen.generateKey();
				byte raw[] = sKey.getEncoded();
				skeySpec = new SecretKeySpec(raw, "AES");
			} catch (Exception e) {
			}
		}

		/**
		 * Get the AES key
		 * 
		 * @return the AES key
		 */
		public String getKey() {
			try {
				// Hex digits are ASCII, so reading them as ISO-8859-1 gives the same text;
				// upper-casing matches the format of crypt and the RSA getters.
				return new String(Hex.encode(skeySpec.getEncoded()),
						"ISO-8859-1").toUpperCase();
			} catch (UnsupportedEncodingException e) {
				return "";
			}
		}

		/**
		 * Encrypt a string
		 * 
		 * @param message
		 *            the message to encrypt
		 * @throws Exception
		 */
		public String crypt(String message) throws Exception {

			// Create cipher instance
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

			// Generate Initial Vector for this transaction
			byte[] iv = new byte[16];
			// A fresh IV per call means encrypting the same text twice gives different output;
			// decrypt can recover it only because the IV is sent in front.
			new SecureRandom().nextBytes(iv);

			IvParameterSpec dps = new IvParameterSpec(iv);
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, dps);

			// getBytes replaces characters outside ISO-8859-1 with '?'. PKCS7 padding rounds up to
			// whole 16-byte blocks, so a 5-byte message gives 16 bytes of ciphertext, and a
			// message of exactly 16 bytes gives 32. With the 32 hex characters of IV in front, a
			// 5-byte message yields 64 characters in all.
			byte[] cipherText = cipher.doFinal(message
					.getBytes("ISO-8859-1"));

			// Send Initial Vector with the encrypted message
			return ((new String(Hex.encode(iv), "ISO-8859-1"))
					.toUpperCase() + (new String(Hex.encode(cipherText),
					"ISO-8859-1")).toUpperCase());
		}

		/**
		 * Decrypt a string
		 * 
		 * @param message
		 *            the message to decrpyt
		 * @throws Exception
		 */
		public String decrypt(String message) throws Exception {

			// Create cipher instance
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

			// Expects exactly the crypt layout: the hex of a 16-byte IV followed by hex ciphertext
			// made with the same AES key.
			byte[] bmess = Hex.decode(message.getBytes("ISO-8859-1"));

			// Get Initial Vector for this transaction
			// The first 16 bytes of the message
			byte[] iv = new byte[16];
			// Input that decodes to fewer than 16 bytes makes this size negative, and the
			// allocation throws.
			byte[] encrypted = new byte[bmess.length - 16];

			int i = 0;
			for (i = 0; i < 16; i++)
				iv[i] = bmess[i];

			for (i = 0; i < bmess.length - 16; i++)
				encrypted[i] = bmess[i + 16];

			IvParameterSpec dps = new IvParameterSpec(iv);
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, dps);

			// doFinal throws if the ciphertext is not a whole number of blocks or the padding
			// check fails, e.g. under a different key.
			byte[] plainText = cipher.doFinal(encrypted);

			return new String(plainText, "ISO-8859-1");
		}
	}

	/**
	 * CryptoRSA class, use RSA to exchange the AES key.
	 * 
	 */
	public class CryptoRSA {

		/**
		 * The Public key of the RSA
		 */
		private RSAPublicKey pubKey;

		/**
		 * The Private key of the RSA
		 */
		private RSAPrivateKey privKey;

		/**
		 * Constructor of the class
		 * 
		 * @param keysize
		 *            the size of the RSA key
		 */
		public CryptoRSA(int keysize) {
			// genKeyPair's checked exceptions are caught here, so construction itself never throws
			// them.
			try {
				// RSA
				genKeyPair(keysize);
			} catch (Exception e) {
			}
		}

		/**
		 * Generate the RSA key pair
		 * 
		 * @param keysize
		 *            the size of the RSA key
		 */
		public void genKeyPair(int keysize) throws Exception {

			SecureRandom random = new SecureRandom();
			// The "BC" provider must already be registered, which the ScolSecurity constructor
			// does before creating this object.
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA",
					"BC");

			generator.initialize(keysize, random);
			KeyPair pair = generator.genKeyPair();

			// getEncoded on these keys gives X.509 form for the public key and PKCS#8 for the
			// private key, which the getters hex-encode.
			pubKey = (RSAPublicKey) pair.getPublic();
			privKey = (RSAPrivateKey) pair.getPrivate();
		}

		/**
		 * Get the RSA public key
		 * 
		 * @return the RSA public key
		 */
		public String getPublicKey() {

			try {
				// This hex text is the form cryptPub expects from a peer as its skey argument.
				return (new String(Hex.encode(pubKey.getEncoded()),
						"ISO-8859-1")).toUpperCase();
			} catch (UnsupportedEncodingException e) {
				return "";
			}
		}

		/**
		 * Get the RSA private key
		 * 
		 * @return the RSA private key
		 */
		public String getPrivateKey() {
			try {
				return (new String(Hex.encode(privKey.getEncoded()),
						"ISO-8859-1")).toUpperCase();
			} catch (UnsupportedEncodingException e) {
				return "";
			}
		}

		/**
		 * Encrypt a message with RSA
		 * 
		 * @param message
		 *            the message to encrypt
		 * @return a encrypted message
		 */
		public String crypt(String message) throws Exception {

			SecureRandom random = new SecureRandom();
			// OAEP with SHA-1 adds 42 bytes of overhead, so with a 1024-bit key a message can be
			// at most 86 ISO-8859-1 bytes. The hex output is twice the modulus size, 256
			// characters for 1024 bits.
			Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPWithSHA1AndMGF1Padding",
					"BC");
			cipher.init(Cipher.ENCRYPT_MODE, pubKey, random);
			byte[] cipherText = cipher.doFinal(message.getBytes("ISO-8859-1"));
			return (new String(Hex.encode(cipherText), "ISO-8859-1"))
					.toUpperCase();
		}

		/**
		 * Decrypt a message with RSA
		 * 
		 * @param message
		 *            the message to decrypt
		 * @return a decrypted message
		 */
		public String decrypt(String message) throws Exception {

			Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPWithSHA1AndMGF1Padding",
					"BC");
			// Only input produced with this pair's public key, by crypt here or by a peer's
			// cryptPub, decrypts; anything else fails the OAEP check and throws.
			cipher.init(Cipher.DECRYPT_MODE, privKey);

			byte[] plainText = cipher.doFinal(Hex.decode(message
					.getBytes("ISO-8859-1")));

			return new String(plainText, "ISO-8859-1");
		}

		/**
		 * Encrypt a message with RSA, with a new RSA public key
		 * 
		 * @param message
		 *            the message to encrypt
		 * @param skey
		 *            the new RSA public key
		 * @return a encryped message
		 */
		public String cryptPub(String message, String skey) throws Exception {

			SecureRandom random = new SecureRandom();

			KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");

			// skey must be the hex of an X.509-encoded RSA public key, such as another side's
			// getPublicKey output.
			X509EncodedKeySpec pubSpec = new X509EncodedKeySpec(Hex.decode(skey
					.getBytes("ISO-8859-1")));

			RSAPublicKey npubKey = (RSAPublicKey) keyFactory
					.generatePublic(pubSpec);

			Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPWithSHA1AndMGF1Padding",
					"BC");
			// The own pubKey field is left untouched; the parsed key is used only for this call.
			cipher.init(Cipher.ENCRYPT_MODE, npubKey, random);

			byte[] cipherText = cipher.doFinal(message.getBytes("ISO-8859-1"));

			return (new String(Hex.encode(cipherText), "ISO-8859-1"))
					.toUpperCase();
		}
	}
}
