/*
 * Encrypts and decrypts strings with Triple DES in CBC mode without cipher padding, keyed from the
 * bytes of a string. encryptString pads the text to a multiple of 8 bytes and encrypts it under an
 * IV chosen by the cipher. It then prepends the 8-byte IV and Base64-encodes the result.
 * decryptString reverses those steps and cuts the text at the last terminator character.
 */
package net.belsania.common.util;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.codec.binary.Base64;

public class Crypto {

	private String transformation = "DESede/CBC/NoPadding";
	private String algorithm = "DESede"; 
	private char termChar = 0x00;
	private SecretKey secretKey = null;
	
	/**
	 * The key text must encode to at least 24 bytes in the platform charset; DESedeKeySpec takes
	 * the first 24 of them.
	 */
	public Crypto(String strKey) throws java.lang.Exception {

		try {
			byte[] key;

			if (strKey == null || strKey.length() == 0) {
				throw new InvalidKeyException("Wrong key size (empty)");
			}
			
			key = strKey.getBytes();

			if (key.length < 24) {
				throw new InvalidKeyException("Wrong key size (must be at least 24 bytes)");
			}

			DESedeKeySpec desedeKeySpec = new DESedeKeySpec(key);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);

			secretKey = keyFactory.generateSecret(desedeKeySpec);

		} catch (java.lang.Exception e) {
			throw e;
		}

	}

	public String encryptString(String data) throws java.lang.Exception {

		String cipherDataBase64 = null;

		try {
			
		StringBuffer buf = new StringBuffer(data);
		// the cipher blocks count bytes, not characters
		int byteLen = data.getBytes().length;
		// Input that is already a multiple of 8 bytes gets no terminator. Otherwise a NUL
		// terminator and spaces fill the last block. For example, 5 bytes gives pad 6 and adds two
		// spaces, for 8 bytes in total; 7 bytes gives pad 0 and adds eight spaces, for 16.
		if (byteLen % 8 > 0) {
			
			buf.append(termChar);
			int pad = (byteLen + 1) % 8;
			
			for (int i = 0; i < 8 - pad; i++) {
				buf.append(' ');
			}
		}

		Cipher cipherObj = Cipher.getInstance(transformation);

		cipherObj.init(Cipher.ENCRYPT_MODE, secretKey);
		byte[] iv = cipherObj.getIV();
		byte[] cipherTemp = cipherObj.doFinal(buf.toString().getBytes());

		int ivlen = iv.length;
		int cTlen = cipherTemp.length;
		int cDlen = ivlen + cTlen;

		byte[] cipherData = new byte[cDlen];
		

		for (int i = 0; i < ivlen; i++)
			cipherData[i] = iv[i];

		// The ciphertext is copied after the IV; the i-8 offset matches the 8-byte DESede IV.
		for (int i = ivlen; i < cDlen; i++) {
			cipherData[i] = cipherTemp[i-8];
		}

		Base64 encoder = new Base64();
		byte [] res = encoder.encode(cipherData);
		cipherDataBase64 = new String(res);
	} catch (java.lang.Exception e) {
		throw e;
	}

	return cipherDataBase64;
	}

	public String decryptString(String data) throws java.lang.Exception {

		String decryptedString = null;

		try {

			Base64 dec = new Base64();
			byte[] decoded = dec.decode(data.getBytes());
			int decodedLen = decoded.length;
			byte[] iv = new byte[8];

			for (int i = 0; i < 8; i++)
				iv[i] = decoded[i];

			byte[] Enc = new byte[decodedLen - 8];

			for (int i = 8; i < decodedLen; i++)
				Enc[i-8] = decoded[i];

			IvParameterSpec ivps = new IvParameterSpec(iv);
			AlgorithmParameters aparam = AlgorithmParameters.getInstance(algorithm);
			aparam.init(ivps);

			Cipher cipherObj = Cipher.getInstance(transformation);
			cipherObj.init(Cipher.DECRYPT_MODE, this.secretKey, aparam);

			String temp = new String(cipherObj.update(Enc));
			// The last terminator marks where padding begins. When there is none, as for
			// block-aligned input, the whole decrypted text is returned.
			int termIndex = temp.lastIndexOf(termChar);
			if (termIndex == -1) 
				decryptedString = temp;
			else
				decryptedString = temp.substring(0, termIndex);

		} catch (java.lang.Exception e) {
			throw e;

		}

		return decryptedString;
	}
}
