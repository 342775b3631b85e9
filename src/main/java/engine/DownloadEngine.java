package engine;

import app.download.manager.LiveConfig;
import app.download.manager.M3u8Decryptor;

import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.download.m3u8.ExtXKey;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import util.StringHelper;

/**
 * Shared part of the download engines: AES-128 segment decryption and the live settings that
 * DownloadController stores.
 */
public abstract class DownloadEngine implements M3u8Decryptor {
    private final boolean pro;

    protected DownloadEngine(boolean pro) {
        this.pro = pro;
    }

    /**
     * The key is the file M3u8DownloadTask fetched beside the segment, named by the hash of the
     * key URI. The IV is the key's IV attribute, or else the segment's sequence number, as a
     * 16-byte big-endian number.
     */
    @Override
    public void decrypt(File input, File output, ExtXKey key) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] keyBytes = FileUtils.readFileToByteArray(new File(input.getParentFile(), StringHelper.hash(key.URI) + ".key"));
        BigInteger value = StringUtils.isNotEmpty(key.IV) ? new BigInteger(key.IV.replaceFirst("^0[xX]", ""), 16) : BigInteger.valueOf(key.sequence);
        byte[] bytes = value.toByteArray();
        byte[] iv = new byte[16];
        int n = Math.min(16, bytes.length);
        System.arraycopy(bytes, bytes.length - n, iv, 16 - n, n);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
        FileUtils.writeByteArrayToFile(output, cipher.doFinal(FileUtils.readFileToByteArray(input)));
    }

    /**
     * Read from the stored settings on each call, so a change shows at once.
     */
    @Override
    public LiveConfig getConfig() {
        LiveConfig config = new LiveConfig();
        config.liveAutoEnd = KeyValueUtil.getBoolean("M3U8_Live_AutoEnd", false);
        config.timeoutMillis = KeyValueUtil.getLong("Live_Timeout_Millis", 60000);
        config.threadCount = 3;
        config.pro = pro;
        return config;
    }
}
