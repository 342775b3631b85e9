/*
 * Settings for downloading live streams, handed out by M3u8Decryptor.getConfig.
 */
package app.download.manager;

public final class LiveConfig {
    public boolean liveAutoEnd;
    public int threadCount;
    public boolean keepSegments;
    public long timeoutMillis;
    public boolean pro;
}
