package lib.downloader.coolerfall;

/**
 * Order in which queued downloads are picked up by the pool: higher first.
 */
public enum Priority {
    /**
     * Declaration order is the ranking: HIGH compares above NORMAL, and NORMAL above LOW.
     */
    LOW, NORMAL, HIGH
}
