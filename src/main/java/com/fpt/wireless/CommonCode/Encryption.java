package com.fpt.wireless.CommonCode;

import android.util.Base64;

import com.fpt.wireless.DBModels.FPTLog;
import com.fpt.wireless.DBModels.Settings;
import com.fpt.wireless.FPTApplication;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// AES-128 (key = MD5 of the key text, ECB, PKCS5 padding) with Base64 text, as the portal expects
public class Encryption {
    // Key text of SimpleEncryptString, which needs no key from the portal
    public static final String SIMPLE_KEY = "GoWireless Status History";

    // Encrypts with the portal's key; returns "" when there is no key or encryption fails
    public static String EncryptString(String text) {
        // An empty key triggers one fetch from the portal before encrypting.
        if (Settings.getAESKey().isEmpty()) {
            ObtainAESKey();
        }
        String key = Settings.getAESKey();
        // If the key is still empty after the fetch, "" is returned rather than the plain text.
        return key.isEmpty() ? "" : encrypt(text, key);
    }

    // Gets a new key from the portal and encrypts the IDs sent with each call again
    public static void ObtainAESKey() {
        String key = WirelessAPI.ObtainSecurityToken();
        Settings.setAESKey(key);
        // The IDs are encrypted again only with a non-empty key; EncryptString then finds the key
        // and does not fetch again.
        if (!key.isEmpty()) {
            FPTApplication.eApplicationID = EncryptString(FPTApplication.applicationID);
            // A mobile ID of zero or less leaves eMobileID unchanged.
            if (FPTApplication.mobileID > 0) {
                FPTApplication.eMobileID = EncryptString(String.valueOf(FPTApplication.mobileID));
            }
        }
    }

    /**
     * Uses the fixed SIMPLE_KEY text, so it never calls the portal.
     */
    public static String SimpleEncryptString(String text) {
        return encrypt(text, SIMPLE_KEY);
    }

    /**
     * Hex MD5 of the file's contents, 32 lowercase digits. Returns "" and logs when the file
     * cannot be read.
     */
    public static String getFileMD5(String fileName) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(fileName);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                md5.update(buffer, 0, count);
            }
            in.close();
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) {
                // %02x keeps leading zeros, e.g. byte 0x0a gives "0a", not "a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            FPTLog.error("Encryption.getFileMD5: " + e.getMessage());
            return "";
        }
    }

    // Decrypts the downloaded photo with the key text moduleID + dateTaken, then deletes the encrypted file;
    // a failure is logged and thrown on, and leaves no photo file
    public static void DecryptPhoto(String encFile, String photoFile, String moduleID, String dateTaken) throws Exception {
        try {
            File file = new File(encFile);
            byte[] data = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            in.readFully(data);
            in.close();
            byte[] photo = getCipher(Cipher.DECRYPT_MODE, moduleID + dateTaken).doFinal(data);
            FileOutputStream out = new FileOutputStream(photoFile);
            out.write(photo);
            out.close();
            // The encrypted file is deleted only after the photo is written, so a failed decrypt
            // keeps it.
            file.delete();
        } catch (Exception e) {
            FPTLog.error("Encryption.DecryptPhoto: " + e.getMessage());
            throw e;
        }
    }

    private static String encrypt(String text, String keyText) {
        try {
            byte[] data = getCipher(Cipher.ENCRYPT_MODE, keyText).doFinal(text.getBytes("UTF-8"));
            // NO_WRAP keeps the Base64 on one line, with no line breaks.
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            FPTLog.error("Encryption.EncryptString: " + e.getMessage());
            return "";
        }
    }

    private static Cipher getCipher(int mode, String keyText) throws Exception {
        // The 16-byte MD5 digest of the key text is the AES-128 key.
        byte[] key = MessageDigest.getInstance("MD5").digest(keyText.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }
}
