package com.evrovio.akula;

import android.util.Base64;

import com.evrovio.akula.exceptions.AKException;
import com.evrovio.akula.util.InternalLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Derives a key from a password and a random salt and then does symmetric
 * encryption and decryption; also does one way hashing.
 */	
class SimpleCryptography {
    /**
     * Key size in bits, so the derived AES key is 16 bytes.
     */
    private static final int KEY_LENGTH = 128;
    /**
     * PBKDF2 rounds; a larger count makes each key derivation slower.
     */
    private static final int ITERATION_COUNT = 65536;
    
    private static final String SECRET_KEY_FACTORY = "PBKDF2WithHmacSHA1";
    private static final String CRYPTO_ALGOS = "AES/CBC/PKCS5Padding";
    private static final String ENCRYPT_ALGO = "AES";
    private static final String ONE_WAY_HASH_ALGO = "SHA-512";

    /**
     * Both fields come from the last encrypt or decrypt on this instance.
     */
    private byte[] ivParams;
    private SecretKey secret;

    /**
     * Derives the AES key from the password and the salt.
     *
     * @param androidId is the password the key is derived from.
     * @param salt is as long as the password: a 16-character androidId takes a 16-byte salt.
     * @throws InvalidKeySpecException may occur when using PBEKeySpec.
     * @throws NoSuchAlgorithmException may occur when using generateSecret.
     */
    private void setupEncryption(String androidId, byte[] salt) throws InvalidKeySpecException, NoSuchAlgorithmException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance(SECRET_KEY_FACTORY);
        KeySpec spec = new PBEKeySpec(androidId.toCharArray(), salt, ITERATION_COUNT, KEY_LENGTH);
        secret = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), ENCRYPT_ALGO);
    }

    /**
     * Encrypts the token with a key derived from the password and a fresh random salt.
     *
     * @param token is the plain text.
     * @param androidId is the password the key is derived from.
     * @return the Base64 encoded salt, IV and cipher text.
     */
    public String encrypt(String token, String androidId) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, InvalidKeySpecException, InvalidParameterSpecException, UnsupportedEncodingException {
        InternalLogger.d("Started encrypting.");
        byte[] salt = getSalt(androidId.length());
        setupEncryption(androidId, salt);

        Cipher cipher = Cipher.getInstance(CRYPTO_ALGOS);
        // No IV is passed, so the provider picks a random one, read back right after init.
        cipher.init(Cipher.ENCRYPT_MODE, secret);

        AlgorithmParameters params = cipher.getParameters();
        ivParams = params.getParameterSpec(IvParameterSpec.class).getIV();
        // getBytes and decrypt's new String both use the default charset; they must stay alike for
        // text to round-trip.
        byte[] tokenBytes = cipher.doFinal(token.getBytes());
        // The salt and IV go in front of the cipher text, so that any instance can decrypt it with
        // the password. Base64.DEFAULT adds line breaks and a trailing newline; decrypt decodes
        // with the same flag.
        byte[] saltIvToken = ByteBuffer.allocate(salt.length + ivParams.length + tokenBytes.length)
                .put(salt).put(ivParams).put(tokenBytes).array();
        String encrypted = Base64.encodeToString(saltIvToken, Base64.DEFAULT);
        InternalLogger.d("Finished encrypting.");
        return encrypted;
    }

    /**
     * Decrypts a token made by encrypt, deriving the key again from the password and its salt.
     *
     * @param encryptedToken is the Base64 encoded salt, IV and cipher text.
     * @param androidId is the password the key is derived from.
     * @return the decrypted token.
     * @throws IllegalBlockSizeException may occur during final.
     * @throws BadPaddingException may occur during final.
     * @throws NoSuchAlgorithmException may occur when getting an instance.
     * @throws NoSuchProviderException may occur when getting an instance.
     * @throws NoSuchPaddingException may occur when getting an instance.
     * @throws InvalidKeyException may occur during init.
     * @throws InvalidAlgorithmParameterException may occur during init.
     * @throws InvalidKeySpecException may occur when using PBEKeySpec.
     */
    public String decrypt(String encryptedToken, String androidId) throws IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IOException, InvalidKeySpecException {
        InternalLogger.d("Started decrypting.");
        byte[] saltIvToken = Base64.decode(encryptedToken, Base64.DEFAULT);
        int saltLength = androidId.length();
        setupEncryption(androidId, Arrays.copyOfRange(saltIvToken, 0, saltLength));
        Cipher cipher = Cipher.getInstance(CRYPTO_ALGOS);
        int tokenStart = saltLength + cipher.getBlockSize();
        ivParams = Arrays.copyOfRange(saltIvToken, saltLength, tokenStart);
        cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(ivParams));
        String decrypted = new String(cipher.doFinal(saltIvToken, tokenStart, saltIvToken.length - tokenStart));
        InternalLogger.d("Finished decrypting.");
        return decrypted;
    }
    
    /**
     * Creates a byte array filled by SecureRandom.
     *
     * @param saltLength is the number of bytes for the resulting byte 
     * array.
     * @return the resulting byte array.
     */
    public byte[] getSalt(int saltLength) {
    	SecureRandom random = new SecureRandom();
    	byte[] salt = new byte[saltLength];
    	random.nextBytes(salt);
        return salt;
    }
    
    /**
     * Turns the byte array into a Base64 string.
     *
     * @param salt is the array of bytes.
     * @return is the resulting string from the byte array.
     */
    public String byteArrayToString(byte[] salt) {
    	// Base64.DEFAULT appends a newline: 8 salt bytes give 12 characters plus "\n", and that
    	// full text goes into the stored salt and the hash input.
    	return Base64.encodeToString(salt, Base64.DEFAULT);
    }
    
    /**
     * Takes in a string and does a one way hash.
     *
     * @param plainText is the original string.
     * @return the hashed original string.
     * @throws AKException is thrown when SHA-512 is not available.
     */
	public String oneWayHash(String plainText) throws AKException {
        InternalLogger.d("Started hashing.");
		String encryptedHash = "";
		
		try {
	        MessageDigest digester = MessageDigest.getInstance(ONE_WAY_HASH_ALGO);
			byte[] pw = plainText.getBytes();
			digester.reset();
			digester.update(pw);
	        byte[] byteHash = digester.digest();
	        // SHA-512 gives 64 bytes, which become 88 Base64 characters, wrapped by
	        // Base64.DEFAULT.
	        encryptedHash = Base64.encodeToString(byteHash, Base64.DEFAULT);
		}
		catch (NoSuchAlgorithmException e) {
            InternalLogger.wtf("Could not find the SHA-512 algorithm.", e);
			throw new AKException(e.getMessage());
		}
        InternalLogger.d("Finished hashing.");
		return encryptedHash;
	}
    
}
