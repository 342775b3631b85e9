/*
 * Pluggable component, registered through DownloadController.setService, that decrypts a
 * downloaded HLS segment file into an output file using the given EXT-X-KEY and also supplies the
 * live-download LiveConfig.
 */
package app.download.manager;

import com.jalriro.download.m3u8.ExtXKey;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public interface M3u8Decryptor {
    /**
     * Crypto and I/O failures are thrown to the caller, not handled here.
     */
    void decrypt(File input, File output, ExtXKey key) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

    LiveConfig getConfig();
}
