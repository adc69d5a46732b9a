/*
 * Encrypts and decrypts strings with AES, using a key built from a seed string. Every checked
 * crypto failure is wrapped in DlnaCryptException, so callers see a single service exception type.
 * encrypt and decrypt must get the same seed for a round trip to return the original text.
 */
package jp.co.gartalin.fsdlna.logic.common;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import jp.co.gartalin.fsdlna.logic.DlnaServiceException;

class DlnaCrypt {
	private DlnaCrypt() {
	}

	private static final String ENCRYPTION = "AES";

	// 暗号化
	public static byte[] encrypt(String seed, String plain) throws DlnaCryptException {
		try {
			Cipher cipher = Cipher.getInstance(ENCRYPTION);
			// Both the seed and the text convert with the platform default charset, the same in
			// both directions.
			cipher.init(Cipher.ENCRYPT_MODE, getSecretKeySpec(seed.getBytes()));
			return cipher.doFinal(plain.getBytes());
		} catch (NoSuchAlgorithmException err) {
			throw new DlnaCryptException(err);
		} catch (NoSuchPaddingException err) {
			throw new DlnaCryptException(err);
		} catch (InvalidKeyException err) {
			throw new DlnaCryptException(err);
		} catch (IllegalBlockSizeException err) {
			throw new DlnaCryptException(err);
		} catch (BadPaddingException err) {
			throw new DlnaCryptException(err);
		}
	}

	// 復号化
	public static String decrypt(String seed, byte[] encrypted) throws DlnaCryptException {
		try {
			Cipher cipher = Cipher.getInstance(ENCRYPTION);
			cipher.init(Cipher.DECRYPT_MODE, getSecretKeySpec(seed.getBytes()));
			byte[] decrypted = cipher.doFinal(encrypted);
			return new String(decrypted);
		} catch (NoSuchAlgorithmException err) {
			throw new DlnaCryptException(err);
		} catch (NoSuchPaddingException err) {
			throw new DlnaCryptException(err);
		} catch (InvalidKeyException err) {
			throw new DlnaCryptException(err);
		} catch (IllegalBlockSizeException err) {
			throw new DlnaCryptException(err);
		} catch (BadPaddingException err) {
			throw new DlnaCryptException(err);
		}
	}

	private static SecretKeySpec getSecretKeySpec(byte[] seed) {
		// A 16-byte key selects AES-128; the seed fills as many leading bytes as it has, and the
		// rest keep the fill byte.
		byte[] key = new byte[16];
		Arrays.fill(key, (byte) 0xa5);
		// Example: a 5-byte seed sets bytes 0 to 4 and leaves 5 to 15 filled. A 20-byte seed
		// contributes only its first 16 bytes, so seeds that share those 16 bytes give the same
		// key.
		System.arraycopy(seed, 0, key, 0, Math.min(seed.length, 16));
		return new SecretKeySpec(key, ENCRYPTION);
	}

	public static class DlnaCryptException extends DlnaServiceException {
		private static final long serialVersionUID = 4671796672333040057L;

		public DlnaCryptException() {
		}

		public DlnaCryptException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public DlnaCryptException(String detailMessage) {
			super(detailMessage);
		}

		public DlnaCryptException(Throwable throwable) {
			super(throwable);
		}
	}

}
