/*
 * Wraps RSA key-pair generation, key parsing and single-block encryption and decryption, and turns
 * every failure into a KDException. Each cipher method builds a new Cipher for the shared OAEP
 * transformation, bound to the BouncyCastle provider that the static initializer registers. Each
 * failure is first logged, then thrown with the "bos.EncryptException" error code and a localized
 * message. The key parsers accept X.509 (public) or PKCS#8 (private) encodings, as raw bytes or
 * Base64 text; generateBase64PublicKey produces the form that getPublicKeyBase64 reads back. The
 * methods share no mutable state beyond the provider set up at class load.
 */
package kd.bos.session;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.resource.Resources;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The class and every public method are marked deprecated.
 */
@Deprecated
public class RSAUtils {

    /**
     * Every cipher in this class uses this one transformation, so data encrypted here can only be
     * decrypted with the same setting; changing it affects both directions and any ciphertext
     * already stored.
     */
    private static final String RSA_ECB_PADDING = "RSA/ECB/OAEPPadding";

    /**
     * Passed as the last argument to every Resources.getString call below, next to a numbered
     * "RSAUtils_n" key.
     */
    private static final String BOS_LOGIN = "bos-login";

    /**
     * The constant log.
     */
    private static final Logger logger = Logger.getLogger(RSAUtils.class);

    /**
     * ENCRYPT_Exception
     */
	private static final ErrorCode ENCRYPT_Exception = bosException("EncryptException", "%s");

	/**
	 * Prefixes the code with "bos.", so ENCRYPT_Exception carries "bos.EncryptException" with the
	 * template "%s"; the visible text therefore comes from the localized string passed with each
	 * KDException.
	 */
	private static final ErrorCode bosException(final String errorCode, final String message) {
		return new ErrorCode("bos." + errorCode, message);
	}

    /**
     * Add the provider
     */
    private static Provider provider;

    static {
        // Runs once at class load; the instance is kept and passed to each Cipher.getInstance and
        // KeyPairGenerator.getInstance call, so those calls use BouncyCastle whatever the global
        // provider order. Security.addProvider returns -1 and changes nothing if a provider with
        // the same name is already installed, but this field still points to the new instance.
        provider = new BouncyCastleProvider();
        Security.addProvider(provider);
    }

    /**
     * generate the keyPair
     *
     * @return keyPair
     * @throws KDException the KDException
     * @deprecated
     */
    @Deprecated
    public static KeyPair generateKeyPair() {
        try {
            // A fresh SecureRandom for each call supplies the randomness for key generation.
            SecureRandom sr = new SecureRandom();
            KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance("RSA", provider);
            // A 2048-bit modulus is 256 bytes. With OAEP's default SHA-1 digest, one doFinal then
            // accepts at most 256 - 2*20 - 2 = 214 bytes of plaintext.
            keyGenerator.initialize(2048, sr);
            return keyGenerator.generateKeyPair();
        } catch (Exception e) {
            // Failures from the provider lookup or from key generation are logged, then wrapped,
            // so callers only ever receive KDException.
            logger.error(e.getMessage(), e);
            throw new KDException(e, ENCRYPT_Exception,
                    Resources.getString("生成keypair错误_0 ", "RSAUtils_0", BOS_LOGIN));
        }
    }

    /**
     * generate the keyPair
     *
     * @return keyPair
     * @throws KDException the KDException
     * @deprecated
     */
    @Deprecated
    public static KeyPair generateKeyPair2048() {
        // Same steps and the same 2048-bit size as generateKeyPair, so the two methods produce
        // equivalent pairs.
        try {
            SecureRandom sr = new SecureRandom();
            KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance("RSA", provider);
            keyGenerator.initialize(2048, sr);
            return keyGenerator.generateKeyPair();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDException(e, ENCRYPT_Exception,
                    Resources.getString("生成keypair错误_0 ", "RSAUtils_0", BOS_LOGIN));
        }
    }

    /**
     * generate the base64 encode public key
     *
     * @param keyPair Key pair
     * @return BASE64PublicKey
     * @throws KDException KDException
     * @deprecated
     */
    @Deprecated
    public static String generateBase64PublicKey(KeyPair keyPair) throws KDException {
        if (keyPair == null) {
            throw new KDException(ENCRYPT_Exception, Resources.getString(
                    "参数keyPair不能为空_1", "RSAUtils_1", BOS_LOGIN));
        }
        // The cast requires an RSA public key; a pair of another algorithm throws
        // ClassCastException here, which this method does not wrap.
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        byte[] keyBytes = publicKey.getEncoded();
        // getEncoded yields the X.509 SubjectPublicKeyInfo DER bytes, and the single-argument
        // encodeBase64 emits them without line breaks, so the string can be passed straight to
        // getPublicKeyBase64.
        return new String(Base64.encodeBase64(keyBytes));
    }

    /**
     * generate the base64 encode key
     *
     * @param keys keys
     * @return BASE64Key
     * @throws KDException the KDException
     * @deprecated
     */
    @Deprecated
    public static String generateBase64Key(byte[] keys) throws KDException {
        if (keys == null) {
            throw new KDException(ENCRYPT_Exception,
                    Resources.getString("参数keys不能为空_2",
                            "RSAUtils_2", BOS_LOGIN));
        }
        // Plain Base64 of whatever bytes are given, with no check that they are a key.
        return new String(Base64.encodeBase64(keys));
    }

    /**
     * decode the given base64 encode string
     *
     * @param string input
     * @param keyPair keyPair
     * @return decode result
     * @deprecated
     */
    @Deprecated
    public static String decryptBase64(String string, KeyPair keyPair) {
        // Takes the string's bytes in the platform charset, Base64-decodes them, decrypts with the
        // pair's private key and decodes the plaintext in the platform charset. A null string
        // throws NullPointerException here, before any KDException handling.
        return new String(RSAUtils.decryptByPrivateKey(keyPair, Base64.decodeBase64(string.getBytes())));
    }

    /**
     * Decrypt
     *
     * @param keyPair the keyPair
     * @param bs      the bs
     * @return decrypt data
     * @throws KDException the KDException
     * @deprecated
     */
    @Deprecated
    private static byte[] decryptByPrivateKey(KeyPair keyPair, byte[] bs) {
        try {
            // The check sits inside the try so that the first catch logs it and rethrows it
            // unchanged rather than wrapping it a second time.
            if (keyPair == null) {
                throw new KDException(ENCRYPT_Exception,
                        Resources.getString("参数keyPair不能为空_3",
                                "RSAUtils_3", BOS_LOGIN));
            }

            // A new Cipher is created on each call, so no cipher state carries over between calls
            // or threads.
            Cipher cipher = Cipher.getInstance(RSA_ECB_PADDING, provider);

            PrivateKey privateKey = keyPair.getPrivate();

            cipher.init(Cipher.DECRYPT_MODE, privateKey);


            // The whole input goes through one doFinal, so it must be exactly one RSA block, 256
            // bytes for a 2048-bit key; wrong length or a failed OAEP check surfaces as an
            // exception that the generic catch wraps.
            return cipher.doFinal(bs);
        } catch (KDException e) {
            // This catch must come before the generic one; otherwise the KDException from the null
            // check would be wrapped again with a different message.
            logger.error(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDException(e, ENCRYPT_Exception,
                    Resources.getString("decryptByPrivateKey错误_4",
                            "RSAUtils_4", BOS_LOGIN));
        }
    }

    /**
     * Decrypt
     *
     * @param keys key
     * @param bs   data
     * @return decrypt data
     * @throws KDException the KDException
     * @deprecated
     */
    @Deprecated
    public static byte[] decryptByKey(Key keys, byte[] bs) {
        try {
            // Accepts any Key, so the caller chooses whether the public or the private half
            // decrypts; the provider decides whether that key type suits the OAEP cipher.
            if (keys == null) {
                throw new KDException(ENCRYPT_Exception, Resources.getString(
                        "参数keys不能为空_5", "RSAUtils_5", BOS_LOGIN));
            }
            Cipher cipher = Cipher.getInstance(RSA_ECB_PADDING, provider);
            cipher.init(Cipher.DECRYPT_MODE, keys);
            return cipher.doFinal(bs);
        } catch (KDException e) {
            logger.error(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDException(e, ENCRYPT_Exception,
                    Resources.getString("decryptByKey错误_6", "RSAUtils_6", BOS_LOGIN));
        }
    }

    /**
     * Decrypt
     *
     * @param keys the keyPair
     * @param bs   the bs
     * @return decrypt data
     * @throws KDException the KDException
     * @deprecated
     */
    @Deprecated
    private static byte[] decryptByPrivateKey(byte[] keys, byte[] bs) {
        try {
            // keys must be PKCS#8 DER bytes; when getPrivateKey cannot parse them, its KDException
            // passes through the first catch unchanged.
            if (keys == null) {
                throw new KDException(ENCRYPT_Exception,
                        Resources.getString("参数keys不能为空_7",
                                "RSAUtils_7", BOS_LOGIN));
            }

            Cipher cipher = Cipher.getInstance(RSA_ECB_PADDING, provider);

            PrivateKey privateKey = getPrivateKey(keys);

            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return cipher.doFinal(bs);
        } catch (KDException e) {
            logger.error(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDException(e, ENCRYPT_Exception,
                    Resources.getString("decryptByPrivateKey错误_8",
                            "RSAUtils_8", BOS_LOGIN));
        }
    }


    /**
     * Encrypt by publick key.
     *
     * @param keyPair the key pair
     * @param bs      the bs
     * @return the byte [ ]
     * @throws KDException the KDException
     * @deprecated
     */
    @Deprecated
    public static byte[] encryptByPublickKey(KeyPair keyPair, byte[] bs) {
        try {
            // Encrypts with the pair's public key; the result can be reversed with
            // decryptByPrivateKey on the same pair or with decryptByKey given the private key.
            if (keyPair == null) {
                throw new KDException(ENCRYPT_Exception,
                        Resources.getString("参数keyPair不能为空_9",
                                "RSAUtils_9", BOS_LOGIN));
            }

            Cipher cipher = Cipher.getInstance(RSA_ECB_PADDING, provider);

            PublicKey publicKey = keyPair.getPublic();

            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            // Input longer than the OAEP limit for the key size raises an exception here, which
            // comes back wrapped as a KDException.
            return cipher.doFinal(bs);
        } catch (KDException e) {
            logger.error(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDException(e, ENCRYPT_Exception,
                    Resources.getString("encryptByPublickKey错误_10",
                            "RSAUtils_10", BOS_LOGIN));
        }
    }

    /**
     * Encrypt by private key.
     *
     * @param keyPair the key pair
     * @param bs      the bs
     * @return the byte [ ]
     * @throws KDException the KDException
     * @deprecated
     */
    @Deprecated
    public static byte[] encryptByPrivateKey(KeyPair keyPair, byte[] bs) {
        try {
            // Same flow as encryptByPublickKey, but the cipher is initialized with the private
            // half of the pair.
            if (keyPair == null) {
                throw new KDException(ENCRYPT_Exception,
                        Resources.getString("参数keyPair不能为空_11",
                                "RSAUtils_11", BOS_LOGIN));
            }

            Cipher cipher = Cipher.getInstance(RSA_ECB_PADDING, provider);

            PrivateKey privateKey = keyPair.getPrivate();

            cipher.init(Cipher.ENCRYPT_MODE, privateKey);

            return cipher.doFinal(bs);
        } catch (KDException e) {
            logger.error(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDException(e, ENCRYPT_Exception,
                    Resources.getString("encryptByPrivateKey错误_12",
                            "RSAUtils_12", BOS_LOGIN));
        }
    }

    /**
     * Encrypt by key.
     *
     * @param keys the keys
     * @param bs   the bs
     * @return the byte [ ]
     * @throws KDException the KDException
     * @deprecated
     */
    @Deprecated
    public static byte[] encryptByKey(Key keys, byte[] bs) {
        try {
            // Encrypts with whichever key is given, public or private, using the same
            // transformation as the other methods.
            if (keys == null) {
                throw new KDException(ENCRYPT_Exception,
                        Resources.getString("参数keys不能为空_13",
                                "RSAUtils_13", BOS_LOGIN));
            }

            Cipher cipher = Cipher.getInstance(RSA_ECB_PADDING, provider);

            cipher.init(Cipher.ENCRYPT_MODE, keys);

            return cipher.doFinal(bs);
        } catch (KDException e) {
            logger.error(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDException(e, ENCRYPT_Exception,
                    Resources.getString("encryptByKey错误_14",
                            "RSAUtils_14", BOS_LOGIN));
        }
    }

    /**
     * Encrypt by privateKey.
     *
     * @param keys privateKey
     * @param bs   the bs
     * @return the byte [ ]
     * @throws KDException the KDException
     * @deprecated
     */
    @Deprecated
    public static byte[] encryptByprivateKey(byte[] keys, byte[] bs) {
        try {
            // keys must be PKCS#8 DER bytes, parsed by getPrivateKey(byte[]); a parse failure
            // arrives as KDException and is rethrown unchanged.
            if (keys == null) {
                throw new KDException(ENCRYPT_Exception,
                        Resources.getString("参数keys不能为空_15",
                                "RSAUtils_15", BOS_LOGIN));
            }

            Cipher cipher = Cipher.getInstance(RSA_ECB_PADDING, provider);

            cipher.init(Cipher.ENCRYPT_MODE, getPrivateKey(keys));

            return cipher.doFinal(bs);
        } catch (KDException e) {
            logger.error(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDException(e, ENCRYPT_Exception,
                    Resources.getString("encryptByprivateKey错误_16",
                            "RSAUtils_16", BOS_LOGIN));
        }
    }

    /**
     * Gets public key.
     *
     * @param key the key
     * @return PublicKey public key
     * @throws KDException the KDException
     * @deprecated
     */
    @Deprecated
    public static PublicKey getPublicKey(String key) throws KDException {

        try {
            if (key == null) {
                throw new KDException(ENCRYPT_Exception,
                        Resources.getString("参数key不能为空_17",
                                "RSAUtils_17", BOS_LOGIN));
            }

            // The string's bytes, in the platform charset, are used directly as the X.509 DER
            // encoding with no Base64 decoding; Base64 text goes through getPublicKeyBase64
            // instead.
            byte[] keyBytes = key.getBytes();
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            // No provider is named, so the highest-priority provider that supports RSA parses the
            // key, unlike the cipher calls, which are bound to BouncyCastle.
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(keySpec);
        } catch (KDException e) {
            logger.error(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDException(e, ENCRYPT_Exception,
                    Resources.getString("getPublicKey错误_18",
                            "RSAUtils_18", BOS_LOGIN));
        }
    }

    /**
     * getPublicKey
     *
     * @param keyBytes keyBytes
     * @return PublicKey public key
     * @throws KDException the KDException
     * @deprecated
     */
    @Deprecated
    public static PublicKey getPublicKey(byte[] keyBytes) throws KDException {
        try {
            // Parses raw X.509 DER bytes; there is no separate null check, and each failure is
            // wrapped with the RSAUtils_19 message.
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDException(e, ENCRYPT_Exception,
                    Resources.getString("getPublicKey错误_19",
                            "RSAUtils_19", BOS_LOGIN));
        }
    }


    /**
     * Gets PublicKey by  base64
     *
     * @param key the key
     * @return PublicKey publick key
     * @throws KDException the KDException
     * @deprecated
     */
    @Deprecated
    public static PublicKey getPublicKeyBase64(String key) throws KDException {

        try {
            // This method has only the generic catch, so the KDException for a null key is caught
            // and rethrown as a new KDException carrying the RSAUtils_21 message, with the first
            // one as its cause.
            if (key == null) {
                throw new KDException(ENCRYPT_Exception,
                        Resources.getString("参数key不能为空_20",
                                "RSAUtils_20", BOS_LOGIN));
            }

            // Expects Base64 of X.509 DER, the form generateBase64PublicKey returns.
            byte[] keyBytes = Base64.decodeBase64(key);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDException(e, ENCRYPT_Exception,
                    Resources.getString("getPublicKeyBase64错误_21",
                            "RSAUtils_21", BOS_LOGIN));
        }
    }

    /**
     * Gets PrivateKey by  base64
     *
     * @param key the key
     * @return PrivateKey PrivateKey
     * @throws KDException KDException
     * @deprecated
     */
    @Deprecated
    public static PrivateKey getPrivateKey(String key) throws KDException {

        try {
            // Base64-decodes the text as PKCS#8 DER, like getPrivateKeyBase64, but without an
            // explicit null check.
            byte[] keyBytes = Base64.decodeBase64(key);
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePrivate(keySpec);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDException(e, ENCRYPT_Exception,
                    Resources.getString("getPrivateKey错误_22",
                            "RSAUtils_22", BOS_LOGIN));
        }
    }

    /**
     * Gets PrivateKey
     *
     * @param keyBytes keyBytes
     * @return privateKey private key
     * @throws KDException KDException
     * @deprecated
     */
    @Deprecated
    public static PrivateKey getPrivateKey(byte[] keyBytes) throws KDException {
        try {
            // Parses raw PKCS#8 DER bytes; this is the parser behind decryptByPrivateKey(byte[],
            // byte[]) and encryptByprivateKey.
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePrivate(keySpec);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDException(e, ENCRYPT_Exception,
                    Resources.getString("getPrivateKey错误_23",
                            "RSAUtils_23", BOS_LOGIN));
        }
    }

    /**
     * Gets PrivateKey by  base64
     *
     * @param key the key
     * @return privateKey privateKey
     * @throws KDException KDException
     * @deprecated
     */
    @Deprecated
    public static PrivateKey getPrivateKeyBase64(String key) throws KDException {
        try {
            // As in getPublicKeyBase64, the null-key KDException is caught by the generic catch
            // and rethrown wrapped, with the RSAUtils_25 message.
            if (key == null) {
                throw new KDException(ENCRYPT_Exception,
                        Resources.getString("参数key不能为空_24",
                                "RSAUtils_24", BOS_LOGIN));
            }
            // Expects Base64 of PKCS#8 DER; text that decodes to another structure fails in
            // generatePrivate and is wrapped below.
            byte[] keyBytes = Base64.decodeBase64(key);
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePrivate(keySpec);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDException(e, ENCRYPT_Exception,
                    Resources.getString("getPrivateKeyBase64错误_25",
                            "RSAUtils_25", BOS_LOGIN));
        }
    }

    /**
     * main method
     *
     * @param args args
     */
    public static void main(String[] args) {
    }
}
