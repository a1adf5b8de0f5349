package com.pelvilio.drm.enc;

import com.pelvilio.drm.util.AppStatus;
import com.pelvilio.drm.util.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the offline content, the status file and the log with AES-128 in CTR mode. Key and IV
 * are fixed here, so content the platform encrypts with them can be read. The cipher text is as
 * long as the plain text, and encrypting and decrypting are the same operation.
 */
public final class EncManager {

	private static final byte[] KEY = "pelvilio-drm-k01".getBytes();
	private static final byte[] IV = "pelvilio-drm-iv1".getBytes();
	private static final String TRANSFORMATION = "AES/CTR/NoPadding";

	private static EncManager instance = null;

	private EncManager() {
	}

	public static synchronized EncManager getInstance() {
		if (instance == null) {
			instance = new EncManager();
		}
		return instance;
	}

	/**
	 * Checks that the status file decrypts; the result is AppStatus.loadStatus's category.
	 */
	public int checkStatus() throws FileNotFoundException {
		int result = AppStatus.loadStatus(this);
		Logger.logDebug("Status file check: " + result);
		return result;
	}

	/**
	 * Returns a stream that encrypts into out.
	 */
	public CipherOutputStream openEncryptingStream(OutputStream out) throws IOException {
		return new CipherOutputStream(out, newCipher(Cipher.ENCRYPT_MODE));
	}

	/**
	 * Encrypts all of in into out and closes both.
	 */
	public void encrypt(InputStream in, OutputStream out) throws IOException {
		transform(newCipher(Cipher.ENCRYPT_MODE), in, out);
	}

	/**
	 * Decrypts all of in into out and closes both.
	 */
	public void decrypt(InputStream in, OutputStream out) throws IOException {
		transform(newCipher(Cipher.DECRYPT_MODE), in, out);
	}

	/**
	 * Status file encryption; same scheme as encrypt.
	 */
	public void encryptFallback(InputStream in, OutputStream out) throws IOException {
		encrypt(in, out);
	}

	/**
	 * Status file decryption; same scheme as decrypt.
	 */
	public void decryptFallback(InputStream in, OutputStream out) throws IOException {
		decrypt(in, out);
	}

	private static Cipher newCipher(int mode) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private static void transform(Cipher cipher, InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		try {
			while ((n = in.read(buffer)) >= 0) {
				byte[] chunk = cipher.update(buffer, 0, n);
				if (chunk != null) {
					out.write(chunk);
				}
			}
			out.write(cipher.doFinal());
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		} finally {
			in.close();
			out.close();
		}
	}
}
