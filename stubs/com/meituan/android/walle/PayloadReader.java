/*
 * Stand-in for com.meituan.android.walle's PayloadReader, which no registry serves here. It reads
 * an id-value pair from the APK Signing Block of a file, with only the member the app calls.
 */
package com.meituan.android.walle;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class PayloadReader {
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int EOCD_SIZE = 22;
    private static final byte[] MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);

    private PayloadReader() {
    }

    /**
     * Returns the UTF-8 value stored under id in the APK Signing Block, or null when the file has
     * no signing block or no pair with that id. Throws IOException when the file is no ZIP.
     */
    public static String getString(File apkFile, int id) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(apkFile, "r")) {
            long centralDirectory = findCentralDirectoryOffset(file);
            if (centralDirectory < 24) {
                return null;
            }
            ByteBuffer footer = read(file, centralDirectory - 24, 24);
            long blockSize = footer.getLong();
            byte[] magic = new byte[MAGIC.length];
            footer.get(magic);
            long blockStart = centralDirectory - blockSize - 8;
            if (!Arrays.equals(magic, MAGIC) || blockSize < 24 || blockStart < 0) {
                return null;
            }
            ByteBuffer pairs = read(file, blockStart + 8, (int) (blockSize - 24));
            while (pairs.remaining() >= 12) {
                long length = pairs.getLong();
                if (length < 4 || length > pairs.remaining()) {
                    throw new IOException("bad id-value pair length " + length);
                }
                int pairId = pairs.getInt();
                byte[] value = new byte[(int) length - 4];
                pairs.get(value);
                if (pairId == id) {
                    return new String(value, StandardCharsets.UTF_8);
                }
            }
            return null;
        }
    }

    /** Finds the end of central directory record, which may be followed by a comment. */
    private static long findCentralDirectoryOffset(RandomAccessFile file) throws IOException {
        long length = file.length();
        int tail = (int) Math.min(length, EOCD_SIZE + 0xFFFF);
        ByteBuffer buffer = read(file, length - tail, tail);
        for (int i = tail - EOCD_SIZE; i >= 0; i--) {
            if (buffer.getInt(i) == EOCD_SIGNATURE) {
                return buffer.getInt(i + 16) & 0xFFFFFFFFL;
            }
        }
        throw new IOException("no ZIP end of central directory");
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int size) throws IOException {
        byte[] bytes = new byte[size];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
