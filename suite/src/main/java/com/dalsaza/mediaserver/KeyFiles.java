package com.dalsaza.mediaserver;

import java.io.File;
import java.io.FileOutputStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class KeyFiles {

    static KeyPair logKeyPair;

    /**
     * Encrypts data with the public half of key using RSA with PKCS#1 v1.5 padding, so data must
     * fit one block: modulus size in bytes minus 11, e.g. 245 bytes for a 2048-bit key. Encryption
     * errors propagate to the caller, but any failure while writing the file is swallowed.
     */
    public static void saveEncryptedKey(
            byte[] data, KeyPair key)
            throws InvalidKeyException, NoSuchAlgorithmException,
                    BadPaddingException, IllegalBlockSizeException,
                    NoSuchPaddingException {

        // Get an instance of the Cipher for RSA encryption
        final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

        Log.reset();
        // Initiate the Cipher, telling it that it is going to Encrypt,
        // giving it the public key
        cipher.init(Cipher.ENCRYPT_MODE, key.getPublic());

        // Encrypt the raw Data
        byte[] encryptedData = cipher.doFinal(data);

        Log.reset();



        Log.reset();

        String publicKeyFilePath = getAirStreamPath();

        try {
            FileOutputStream fos = new FileOutputStream(publicKeyFilePath);
            fos.write(encryptedData);
            fos.close();
        } catch (Exception e) {
        }
    }

    public static String getAirStreamPath() {
        // Built from the user.home property, e.g. "/home/u" gives "/home/u/.airStream//".
        return System.getProperty("user.home")+File.separator+".airStream"+File.separator+File.separator;
    }

    public static String getPriPath() {
        return System.getProperty("user.home")+File.separator+".pri"+File.separator+File.separator;
    }

}
