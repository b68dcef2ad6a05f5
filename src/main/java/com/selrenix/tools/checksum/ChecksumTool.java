/*
 * Computes the SHA-256 digest of a file as lowercase hex text by streaming the file through a
 * digesting input stream.
 */
package com.selrenix.tools.checksum;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class ChecksumTool {

    /**
     * @return the SHA-256 digest of the file as hex text
     */
    public static String fileChecksum(String path) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new DigestInputStream(Files.newInputStream(Paths.get(path)), digest)) {
            // Sending the bytes to a null sink feeds every byte to the digest without holding the
            // file in memory; the stream is closed before digest() is read.
            in.transferTo(OutputStream.nullOutputStream());
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
