/*
 * Wraps the platform AES cipher in static helpers that turn UTF-8 text into encoded ciphertext
 * strings and back. The CBC pair takes either a caller's key or a default key decoded from Base64
 * on each call. It runs the raw-byte routines aesCbcEncrypt and aesCbcDecrypt with one shared IV
 * constant and passes the bytes through ByteCodec for the string form. The ECB pair uses Base64
 * without line wrapping for its string form instead. Failures inside the cipher routines are
 * caught and come back as null, and a separate group of helpers builds random strings from
 * SecureRandom.
 */
package cool.pang.running_router.crypto;

import android.util.Base64;

import cool.pang.running_router.util.ByteCodec;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * @ClassName: AesCipher
 * @Description: AES加密解密
 */
public class AesCipher {
    // 编码后的默认密钥
    private static final String ENCODED_KEY = "MzYwbHV5b3VAaW5zdGFsbA==";
    /**
     * CBC_MODE
     */
    private static final String CBC_MODE = "AES/CBC/PKCS7Padding";

    /**
     * Used only by the ECB pair, which takes no IV; their output is Base64 text, not ByteCodec
     * text, so it cannot be passed to the CBC decrypt methods.
     */
    private static final String ECB_MODE = "AES/ECB/PKCS7Padding";

    /* fixed 16 bytes IV for CBC */
    private static final byte[] IV_BYTES = {51, 54, 48, 108, 117, 121, 111, 117, 64, 105, 110, 115, 116, 97,
            108, 108};

    /**
     * 功能描述:CBC模式下，用给定密钥对明文进行AES加密，输出编码后的密文；密钥为空时原样返回
     **/
    public static String encryptWithKey(String payload, byte[] secretKey) {
        // A null key skips encryption entirely and hands the payload back unchanged.
        String cipherText = payload;
        byte[] data = null;
        if (secretKey != null) {
            data = aesCbcEncrypt(secretKey, payload);
            cipherText = ByteCodec.encode(data);
        }

        return cipherText;
    }

    /**
     * 功能描述: 默认密钥加密
     **/
    public static String encryptWithDefaultKey(String payload) {
        // The key is decoded from the constant on every call rather than cached; its decoded
        // length picks the AES variant, and output from here must be read back with
        // decryptWithDefaultKey.
        byte[] secretKey = Base64.decode(ENCODED_KEY, Base64.DEFAULT);
        byte[] data = aesCbcEncrypt(secretKey, payload);
        String cipherText = ByteCodec.encode(data);
        return cipherText;
    }

    /**
     * 功能描述: AES CBC模式加密
     **/
    public static byte[] aesCbcEncrypt(byte[] keyBytes, String content) {
        // Stays null if any step throws, such as a bad key length or an unknown transformation, so
        // callers get null instead of an exception.
        byte[] cipherBytes = null;
        try {
            // 待加密内容
            byte[] contentBytes = content.getBytes("utf-8");
            // 构建密钥
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            // 构建IvParameterSpec对象 并且作为参数传入Cipher这个对象的初始化方法里面去
            IvParameterSpec iv = new IvParameterSpec(IV_BYTES);
            // "算法/模式/补码方式"
            Cipher cipher = Cipher.getInstance(CBC_MODE);
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            // PKCS7 padding rounds the output up to the next whole 16-byte block: 5 bytes of text
            // give 16 bytes, and exactly 16 bytes give 32.
            cipherBytes = cipher.doFinal(contentBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cipherBytes;
    }

    // ----------------------------------------------------------------------------------------------------------------

    /**
     * 功能描述:CBC模式下，用给定密钥对编码后的密文解密，输出明文；密钥为空时原样返回
     **/
    public static String decryptWithKey(String cipherText, byte[] secretKey) {
        // A null key returns the input untouched, mirroring encryptWithKey.
        String payload = cipherText;
        if (secretKey != null) {
            // The text must be in ByteCodec's form, as produced by encryptWithKey; a wrong key or
            // corrupt text makes aesCbcDecrypt return null.
            payload = aesCbcDecrypt(secretKey, ByteCodec.decode(cipherText));
        }
        return payload;
    }

    /**
     * 功能描述: 默认密钥解密
     **/
    public static String decryptWithDefaultKey(String cipherText) {
        byte[] secretKey = Base64.decode(ENCODED_KEY, Base64.DEFAULT);
        String payload = aesCbcDecrypt(secretKey, ByteCodec.decode(cipherText));
        return payload;
    }

    /**
     * 功能描述: 给定的密文是原始字节序列
     **/
    public static String aesCbcDecrypt(byte[] keyBytes, byte[] cipherBytes) {

        String content = null;
        try {
            // "算法/模式/补码方式"
            // CBC
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec iv = new IvParameterSpec(IV_BYTES);
            Cipher cipher = Cipher.getInstance(CBC_MODE);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            // doFinal checks and strips the PKCS7 padding; a mismatched key usually fails here and
            // leaves content null.
            byte[] decryptBytes = cipher.doFinal(cipherBytes);
            content = new String(decryptBytes, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * 功能描述: 取随机串的前16位
     **/
    public static String randomKey16() {
        // Relies on randomSecureHex returning at least 16 characters, which the digit fallback
        // always does.
        return randomSecureHex().substring(0, 16);
    }

    /**
     * 功能描述: 生成16字节随机数并编码为字符串
     **/
    public static String randomSecureHex() {
        String key;
        try {
            // If the provider lacks this PRNG, the catch below falls back to 16 decimal digits
            // from the default SecureRandom.
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");

            byte[] seeds = new byte[16];
            secureRandom.nextBytes(seeds);

            key = ByteCodec.encode(seeds);

        } catch (NoSuchAlgorithmException e) {
            key = randomDigits(16);
        }
        return key;
    }

    /**
     * 功能描述: 生成n位数字
     **/
    public static String randomDigits(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // nextInt(10) gives 0 to 9, so each character is one decimal digit; a length of 0
            // yields an empty string.
            sb.append(String.valueOf(random.nextInt(10)));
        }
        return sb.toString();
    }

    /**
     * 功能描述: AES ECB模式加密
     **/
    public static String aesEcbEncrypt(byte[] keyBytes, String content) {

        String result = null;
        try {
            byte[] contentBytes = content.getBytes("utf-8");
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance(ECB_MODE);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] cipherBytes = cipher.doFinal(contentBytes);
            // NO_WRAP keeps the Base64 on one line; aesEcbDecrypt decodes with DEFAULT, which
            // accepts this form.
            result = Base64.encodeToString(cipherBytes, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 功能描述: AES ECB模式解密
     **/
    public static String aesEcbDecrypt(byte[] keyBytes, String cipherText) {
        String result = null;

        // Unlike the other cipher routines, failures here are not printed at all; the only sign is
        // a null return.
        try {
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance(ECB_MODE);
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] cipherBytes = Base64.decode(cipherText, Base64.DEFAULT);
            byte[] plainBytes = cipher.doFinal(cipherBytes);
            result = new String(plainBytes, "utf-8");
        } catch (Exception ignored) {

        }
        return result;
    }
}
