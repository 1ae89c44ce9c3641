/*
 * Persisted login record with a username and a password kept in encrypted form:
 * setDecryptedPassword encrypts plain text with AES under the class-wide key and stores it
 * Base64-encoded, and getDecryptedPassword reverses that. getPassword and setPassword read and
 * write the stored encoded value unchanged, so the two pairs must not be mixed up.
 */
package sk.meldalia.desktopapp.entities;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Transient;

import java.util.Base64;

/**
 * DB entita uchovavajuca informacie o loginu
 */
@Entity
public class LoginData {
    /**
     * Used in both directions; its UTF-8 bytes are the raw AES key, so their count must be a
     * length AES accepts (16, 24 or 32), and changing it makes already stored passwords
     * unreadable.
     */
    @Transient
    private static final String key = "CHANGE_ME_16BYTE";
    
    /**
     * Fixed at 1, so saving keeps a single login row that later saves overwrite.
     */
    @Id
    private int id = 1;
    
    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
    
    /**
     * Takes the plain password and stores the cipher text as Base64 in password; on any failure,
     * including a null argument, the stack trace is printed and the old value stays.
     */
    public void setDecryptedPassword(String password) {
        try {
            byte[] keyBytes = key.getBytes("UTF-8");
            byte[] passBytes = password.getBytes("UTF-8");
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding", "SunJCE");
            SecretKeySpec k = new SecretKeySpec(keyBytes, "AES");
            c.init(Cipher.ENCRYPT_MODE, k);
            byte[] encPassBytes = c.doFinal(passBytes);
            this.password = Base64.getEncoder().encodeToString(encPassBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Decodes with the MIME decoder, which skips line breaks in the stored text; returns null when
     * decoding or decryption fails, for example on a null stored password or one written under
     * another key.
     */
    public String getDecryptedPassword() {
        try {
            byte[] keyBytes = key.getBytes("UTF-8");
            byte[] encPassBytes = Base64.getMimeDecoder().decode(password);
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding", "SunJCE");
            SecretKeySpec k = new SecretKeySpec(keyBytes, "AES");
            c.init(Cipher.DECRYPT_MODE, k);
            byte[] passBytes = c.doFinal(encPassBytes);
            return new String(passBytes, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
