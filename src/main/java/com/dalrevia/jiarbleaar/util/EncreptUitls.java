package com.dalrevia.jiarbleaar.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密工具类
 */
public class EncreptUitls {

    /**
     * AES/CBC/PKCS5Padding over the bytes of hexStr.
     *
     * @param hexStr 明文 as hex
     * @param miYao  密钥, 16 characters: its bytes are the key
     * @param qian   the door's random, 16 hex characters: its bytes are the IV
     */
    public static byte[] encrypt(String hexStr, String miYao, String qian) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(miYao.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(qian.getBytes(StandardCharsets.UTF_8)));
        return cipher.doFinal(StringUtils.hexStringToByte(hexStr));
    }
}
