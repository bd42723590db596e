/*
 * Encrypts and decrypts files, in-memory images and byte arrays with AES. encryptFile, decryptFile
 * and decryptToBitmap share createCipher, which turns a string key into a 16-byte AES key, and
 * stream data through it in 1024-byte chunks. They report failure with a false or null result
 * rather than an exception. aesCrypt works on its own: it derives its key with PBKDF2, stores the
 * salt and IV in front of its output, and throws on failure.
 */
package com.lorsalix.uslink.crypto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class FileCrypto {

	/**
	 * Returns null if setup fails. The key text is encoded with the platform default charset and
	 * bytes past 16 are ignored, so keys that share their first 16 bytes give the same cipher.
	 * Example: "abc" becomes 0x61 0x62 0x63 followed by thirteen bytes of 9.
	 */
	private static Cipher createCipher(String strKey, int cryptFlag) {
		Cipher cipher = null;
		try {
			// The key is cut or padded with the value 9 to 16 bytes
			byte[] raw = new byte[16];
			byte[] array = strKey.getBytes();
			for(int i = 0; i < 16; i++) {
				if(i >= array.length) {
					raw[i] = 9;
				} else {
					raw[i] = array[i];
				}
			}
			SecretKeySpec skey = new SecretKeySpec(raw, "AES");
			cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(cryptFlag, skey);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return cipher;
	}

	/**
	 * Encrypts while reading: CipherInputStream pulls plain bytes from srcFile and yields cipher
	 * text, which replaces any existing dstFile. Returns true only when all data was copied and
	 * the output closed without error.
	 */
	public static boolean encryptFile(File srcFile, String dstFile, String strKey) {
		File outFile = new File(dstFile);
		OutputStream out = null;
		InputStream is = null;
		boolean result = false;
		try {
			is = new FileInputStream(srcFile);
			out = new FileOutputStream(outFile);
			Cipher cipher = FileCrypto.createCipher(strKey, Cipher.ENCRYPT_MODE);
			CipherInputStream cis = new CipherInputStream(is, cipher);
			byte[] buffer = new byte[1024];
			int r;
			while ((r = cis.read(buffer)) != -1) {
				out.write(buffer, 0, r);
				out.flush();
			}
			cis.close();
			result = true;
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
			if(out != null) {
				try {
					out.close();
				} catch(Exception ex) {
					ex.printStackTrace();
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * Decrypts while writing: plain reads from srcFile are fed to a CipherOutputStream over
	 * dstFile. Only IOException is caught, so other exceptions reach the caller after the finally
	 * block closes the streams.
	 */
	public static boolean decryptFile(File srcFile, String dstFile, String strKey) {
		File outFile = null;
		OutputStream out = null;
		InputStream is = null;
		boolean result = false;
		try {
			outFile = new File(dstFile);
			Cipher cipher = FileCrypto.createCipher(strKey, Cipher.DECRYPT_MODE);
			is = new FileInputStream(srcFile);
			out = new FileOutputStream(outFile);
			CipherOutputStream cos = new CipherOutputStream(out, cipher);
			byte[] buffer = new byte[1024];
			int r;
			while ((r = is.read(buffer)) >= 0) {
				cos.write(buffer, 0, r);
			}
			// Closing the cipher stream writes the final block and closes out, so result is set
			// only after that.
			cos.close();
			result = true;
		} catch(IOException ex) {
			ex.printStackTrace();
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
			if(out != null) {
				try {
					out.close();
				} catch(Exception ex) {
					ex.printStackTrace();
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * Decrypts the whole backing array of buffer, ignoring its position and limit, so buffer must
	 * be array-backed. Returns null when the decrypted bytes are not a decodable image.
	 */
	public static Bitmap decryptToBitmap(ByteBuffer buffer, String strKey) {
		Bitmap bitmap = null;
		InputStream is = null;
		ByteArrayOutputStream byteOutPut = null;
		try {
			Cipher cipher = FileCrypto.createCipher(strKey, Cipher.DECRYPT_MODE);
			is = new ByteArrayInputStream(buffer.array());
			byteOutPut = new ByteArrayOutputStream();
			CipherOutputStream cos = new CipherOutputStream(byteOutPut, cipher);
			byte[] data = new byte[1024];
			int r;
			while ((r = is.read(data)) >= 0) {
				cos.write(data, 0, r);
			}
			cos.close();
		} catch(IOException ex) {
			ex.printStackTrace();
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
			if(byteOutPut != null) {
				// Whatever was decrypted so far is decoded, also after a read error
				try {
					byte[] bytes = byteOutPut.toByteArray();
					Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					byteOutPut.close();
					bitmap = decoded;
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	// Encrypting gives a random salt (16 bytes), a random IV (16 bytes), then the cipher text;
	// decrypting reads salt and IV back from the front of src.
	public static byte[] aesCrypt(final byte[] src, int cryptFlag, String strKey) throws NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidKeyException, InvalidKeySpecException, InvalidAlgorithmParameterException {
		// Bytes 0-15 of head are the PBKDF2 salt and bytes 16-31 are the CBC IV. Example: a
		// 10-byte input pads to one 16-byte block, giving 32 + 16 = 48 output bytes.
		byte[] head = new byte[32];
		if(cryptFlag == Cipher.ENCRYPT_MODE) {
			new SecureRandom().nextBytes(head);
		} else {
			// Decryption needs a src of at least 32 bytes; a shorter array makes arraycopy throw.
			System.arraycopy(src, 0, head, 0, head.length);
		}
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		// 10 000 iterations yield a 128-bit key; the same password and salt always give the same
		// key, which lets decryption re-create it from the stored salt.
		byte[] raw = factory.generateSecret(new PBEKeySpec(strKey.toCharArray(), Arrays.copyOf(head, 16), 10000, 128)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(cryptFlag, new SecretKeySpec(raw, "AES"), new IvParameterSpec(head, 16, 16));
		// Every mode other than ENCRYPT_MODE takes this path, which decrypts only the bytes after
		// the 32-byte head.
		if(cryptFlag != Cipher.ENCRYPT_MODE) {
			return cipher.doFinal(src, head.length, src.length - head.length);
		}
		byte[] body = cipher.doFinal(src);
		byte[] out = Arrays.copyOf(head, head.length + body.length);
		System.arraycopy(body, 0, out, head.length, body.length);
		return out;
	}

}
