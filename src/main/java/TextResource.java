/*
 * Reads a whole classpath resource into memory and hands it out line by line. The constructor
 * fills data and wraps it in a byte stream. readLine then pulls decoded characters through
 * readChar until a line feed or the end, and close drops both. If the resource cannot be opened,
 * data stays null and readLine returns null on the first call.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TextResource {
    public byte[] data;
    
    private InputStream stream;
    
    public TextResource(final String s) {
        if ((this.data = this.readAll(s)) != null) {
            this.openStream();
        }
    }
    
    /**
     * Reads 1024-byte pieces, each filled by as many reads as it takes, and stops at the first
     * piece shorter than that. A read error or end of stream counts as 0 bytes. Example: 2500 bytes
     * give pieces of 1024, 1024 and 452. The table starts with 32 pieces and doubles when full.
     */
    public final byte[] readAll(final String s) {
        final InputStream resource;
        if ((resource = this.openResource(s)) == null) {
            return null;
        }
        int total = 0;
        // Each slot is replaced by a 1024-byte array before use, so the initial one-byte arrays
        // are never read.
        byte[][] pieces = new byte[32][1];
        int piece = 0;
        while (true) {
            if (piece == pieces.length) {
                final byte[][] grown = new byte[piece * 2][];
                System.arraycopy(pieces, 0, grown, 0, piece);
                pieces = grown;
            }
            pieces[piece] = new byte[1024];
            int read = 0;
            try {
                // A stream may give fewer bytes than asked before its end, so the piece is filled.
                int n;
                while (read < 1024 && (n = resource.read(pieces[piece], read, 1024 - read)) > 0) {
                    read += n;
                }
            }
            catch (final Exception ex) {
                // A failed read discards the bytes of this piece, but earlier pieces are kept.
                read = 0;
            }
            if (read < 0) {
                read = 0;
            }
            total += read;
            // A full piece may be followed by more data, so the loop goes on. A stream of exactly
            // 1024 bytes ends with an empty second piece and a total of 1024.
            if (read != 1024) {
                try {
                    resource.close();
                }
                catch (final Exception ex2) {}
                final byte[] dest = new byte[total];
                int destPos = 0;
                try {
                    // Every piece before the last is full, so only the last one copies just read
                    // bytes.
                    for (int j = 0; j <= piece; ++j) {
                        int srcLen;
                        if (j == piece) {
                            srcLen = read;
                        }
                        else {
                            srcLen = 1024;
                        }
                        System.arraycopy(pieces[j], 0, dest, destPos, srcLen);
                        destPos += srcLen;
                    }
                }
                catch (final Exception ex3) {
                    System.out.println("TextFile read file error");
                    ex3.printStackTrace();
                }
                return dest;
            }
            ++piece;
        }
    }
    
    /**
     * Null when the resource is not found, since getResourceAsStream returns null then, or when
     * the lookup throws.
     */
    public final InputStream openResource(final String name) {
        try {
            return this.getClass().getResourceAsStream(name);
        }
        catch (final Exception ex) {
            return null;
        }
    }
    
    /**
     * data is cleared first, so readLine returns null after close.
     */
    public final void close() {
        this.data = null;
        try {
            if (this.stream != null) {
                this.stream.close();
            }
            this.stream = null;
        }
        catch (final IOException ex) {
            ex.printStackTrace();
        }
    }
    
    public final void openStream() {
        this.stream = new ByteArrayInputStream(this.data);
    }
    
    /**
     * Carriage returns are dropped and line feeds end the line, so CRLF and LF text read alike. A
     * blank line gives an empty string, while reaching the end with nothing collected gives null.
     * A final line without a line feed is still returned.
     */
    public final String readLine() {
        if (this.data == null) {
            return null;
        }
        final StringBuffer sb = new StringBuffer();
        int c = 10;
        try {
            while ((c = this.readChar()) != -1 && c != 10) {
                if (c != 13) {
                    sb.append((char)c);
                }
            }
        }
        catch (final IOException ex) {
            ex.printStackTrace();
        }
        if (sb.length() == 0) {
            if (c == -1) {
                return null;
            }
            return "";
        }
        else {
            return sb.toString();
        }
    }
    
    public final int readChar() throws IOException {
        return this.readDecodedChar();
    }
    
    // UTF-8 style decoding where every byte is XORed with 0x3E
    private int readDecodedChar() throws IOException {
        int c = 0;
        final int read;
        if ((read = this.stream.read()) == -1) {
            return -1;
        }
        final int n = read ^ 62;
        // Lead bytes are tested after the XOR. A 0 top bit gives 7 bits, a 110 lead takes one
        // continuation byte, a 1110 lead takes two, and any other lead gives 0.
        if ((n & 0x80) == 0x0) {
            return n;
        }
        if ((n & 0xE0) == 0xC0) {
            c = this.stream.read();
            // Example: decoded bytes C3 A9 give (3 << 6) | 0x29 = 0xE9.
            return ((n & 0x1F) << 6 | ((c ^ 62) & 0x3F));
        }
        if ((n & 0xF0) == 0xE0) {
            c = this.stream.read();
            return ((n & 0xF) << 12 | ((c ^ 62) & 0x3F) << 6 | ((this.stream.read() ^ 62) & 0x3F));
        }
        return 0;
    }
}
