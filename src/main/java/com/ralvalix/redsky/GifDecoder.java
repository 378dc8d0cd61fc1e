/*
 * Reads a whole stream into memory and decodes the first image of a GIF from it into an ARGB_8888
 * Bitmap. read buffers the bytes into data. decode then walks them with the cursor pos through u8
 * and u16, skipping extension blocks but keeping the transparent index from a graphic control
 * extension, until it reaches an image descriptor. That image's LZW sub-blocks go through
 * decompress to palette indices. The indices are mapped through the local or global colour table
 * onto a canvas the size of the logical screen. Running off the end of data throws
 * ArrayIndexOutOfBoundsException, which read turns into STATUS_FORMAT_ERROR.
 */
package com.ralvalix.redsky;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Decodes the first image of a GIF87a or GIF89a stream. read returns 0 when the image was decoded;
 * otherwise getData still holds every byte that was read, for another decoder to try.
 */
class GifDecoder {
    /**
     * The values read returns; 0 means getBitmap holds the decoded image.
     */
    static final int STATUS_OK = 0;
    static final int STATUS_FORMAT_ERROR = 1;
    static final int STATUS_OPEN_ERROR = 2;

    /**
     * Replaced only once the stream has been read to its end.
     */
    private byte[] data = new byte[0];
    /**
     * Cursor into data for u8 and u16; decode sets it to 6, just past the header.
     */
    private int pos = 0;
    private Bitmap bitmap = null;

    int read(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies until read returns 0 or less; -1 marks the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            data = out.toByteArray();
        } catch (IOException e) {
            return STATUS_OPEN_ERROR;
        }
        try {
            // decode gives false for a wrong header, for an image with no colour table, or for the
            // trailer or an unknown block before any image.
            return decode() ? STATUS_OK : STATUS_FORMAT_ERROR;
        } catch (ArrayIndexOutOfBoundsException e) {
            // The stream ended inside a block
            return STATUS_FORMAT_ERROR;
        }
    }

    Bitmap getBitmap() {
        return bitmap;
    }

    byte[] getData() {
        return data;
    }

    private int u8() {
        // The mask drops sign extension, so bytes come out as 0..255; reading past the end throws
        // the exception read catches.
        return data[pos++] & 0xff;
    }

    private int u16() {
        // Little-endian: bytes 0x40 0x01 give 0x140 = 320.
        return u8() | (u8() << 8);
    }

    /**
     * Reads a colour table of 2 << (flags & 7) RGB entries; the entries it does not fill stay clear.
     */
    private int[] colorTable(int flags) {
        // Always 256 entries, so any index byte, the transparent one included, stays inside the
        // table; with flags & 7 = 1 only the first 4 entries are read, 12 bytes.
        int[] table = new int[256];
        for (int i = 0; i < (2 << (flags & 7)); i++) {
            table[i] = 0xff000000 | (u8() << 16) | (u8() << 8) | u8();
        }
        return table;
    }

    /**
     * Sub-blocks: a length byte, that many bytes, until a length of 0.
     */
    private byte[] readBlocks() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // pos moves past each sub-block after its bytes are copied; the terminating 0 length byte
        // is consumed by u8 and ends the loop.
        for (int n; (n = u8()) > 0; pos += n) {
            out.write(data, pos, n);
        }
        return out.toByteArray();
    }

    private boolean decode() {
        // Math.min keeps data shorter than six bytes from throwing; such a header just fails the
        // comparison.
        String header = new String(data, 0, Math.min(6, data.length), StandardCharsets.US_ASCII);
        if (!header.equals("GIF87a") && !header.equals("GIF89a")) {
            return false;
        }
        pos = 6;
        // Logical screen size, which sets the Bitmap size; the image may cover only part of it.
        int width = u16();
        int height = u16();
        // Bit 7 flags a global colour table, bits 0..2 give its size.
        int flags = u8();
        // background colour index and pixel aspect ratio
        pos += 2;
        int[] globalTable = (flags & 0x80) != 0 ? colorTable(flags) : null;
        int transparent = -1;
        while (true) {
            int block = u8();
            if (block == 0x21) {
                // Extension; only the graphic control extension (0xF9) matters here
                int label = u8();
                byte[] content = readBlocks();
                // Graphic control extension: bit 0 of the packed byte marks transparency and byte
                // 3 holds the index; a later extension replaces an earlier value.
                if (label == 0xF9 && content.length >= 4) {
                    transparent = (content[0] & 1) != 0 ? content[3] & 0xff : -1;
                }
            } else if (block == 0x2C) {
                int left = u16();
                int top = u16();
                int imageWidth = u16();
                int imageHeight = u16();
                int imageFlags = u8();
                int[] table = (imageFlags & 0x80) != 0 ? colorTable(imageFlags) : globalTable;
                if (table == null) {
                    return false;
                }
                // The transparent entry is cleared in a copy, leaving globalTable as it was read.
                table = table.clone();
                if (transparent >= 0) {
                    table[transparent] = 0;
                }
                int minCodeSize = u8();
                // indices has exactly imageWidth * imageHeight entries, zero where the data runs
                // short.
                byte[] indices = decompress(readBlocks(), minCodeSize, imageWidth * imageHeight);
                // Pixels the image does not cover stay 0, fully transparent.
                int[] pixels = new int[width * height];
                for (int row = 0; row < imageHeight; row++) {
                    // For an interlaced image the stored row number is mapped to the screen row it
                    // belongs to.
                    int y = top + ((imageFlags & 0x40) != 0 ? interlacedLine(row, imageHeight) : row);
                    // Rows and columns beyond the logical screen are dropped rather than written
                    // out of range.
                    for (int column = 0; column < imageWidth && y < height; column++) {
                        int x = left + column;
                        if (x < width) {
                            pixels[y * width + x] = table[indices[row * imageWidth + column] & 0xff];
                        }
                    }
                }
                bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
                return true;
            } else {
                // The trailer (0x3B) before any image, or an unknown block
                return false;
            }
        }
    }

    /**
     * Interlaced images store rows 0, 8, 16.., then 4, 12.., then 2, 6.., then 1, 3..
     */
    private static int interlacedLine(int row, int height) {
        int[] start = {0, 4, 2, 1};
        int[] step = {8, 8, 4, 2};
        for (int pass = 0; pass < 4; pass++) {
            int count = (height - start[pass] + step[pass] - 1) / step[pass];
            if (row < count) {
                return start[pass] + row * step[pass];
            }
            row -= count;
        }
        return row;
    }

    /**
     * Variable-length LZW, codes packed from the low bit up. Indices past the end of the data
     * stay 0.
     */
    private static byte[] decompress(byte[] in, int minCodeSize, int count) {
        byte[] out = new byte[count];
        // With minCodeSize 2, clear is 4, the end code 5, the first new code 6, and codes start 3
        // bits wide.
        int clear = 1 << minCodeSize;
        int[] prefix = new int[4096];
        byte[] suffix = new byte[4096];
        // Holds one decoded string, last byte first, before it is copied out in order.
        byte[] stack = new byte[4097];
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        int codeSize = minCodeSize + 1;
        int next = clear + 2;
        int old = -1;
        int firstByte = 0;
        int bits = 0;
        int bitCount = 0;
        int inPos = 0;
        int outPos = 0;
        while (outPos < count) {
            while (bitCount < codeSize) {
                if (inPos >= in.length) {
                    return out;
                }
                // Bytes enter above the bits still pending, so codes are taken from the low end:
                // with codeSize 3, byte 0x8C yields code 4 and then 1.
                bits |= (in[inPos++] & 0xff) << bitCount;
                bitCount += 8;
            }
            int code = bits & ((1 << codeSize) - 1);
            bits >>>= codeSize;
            bitCount -= codeSize;
            // A clear code restarts the table at its root codes and the width at minCodeSize + 1.
            if (code == clear) {
                codeSize = minCodeSize + 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            if (code == clear + 1) {
                break;
            }
            int top = 0;
            int c = code;
            if (code >= next) {
                // The code being defined: the previous string plus its own first byte
                if (old < 0) {
                    // Without a previous code the string cannot be built, so decoding stops and
                    // the rest of out stays 0.
                    break;
                }
                stack[top++] = (byte) firstByte;
                c = old;
            }
            // Walks the prefix chain back to a root code below clear, pushing each suffix; the
            // root byte becomes firstByte.
            while (c > clear) {
                stack[top++] = suffix[c];
                c = prefix[c];
            }
            firstByte = suffix[c] & 0xff;
            stack[top++] = (byte) firstByte;
            // A new entry is added only after a previous code and while the table has room below
            // 4096; once it is full, codes stay 12 bits wide.
            if (old >= 0 && next < 4096) {
                prefix[next] = old;
                suffix[next] = (byte) firstByte;
                next++;
                // The width grows once next fills the current range: with codeSize 3, reaching
                // next = 8 switches to 4-bit codes.
                if (next == (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            }
            old = code;
            // Pops the string in order, stopping at count so extra data cannot run past the end of
            // out.
            while (top > 0 && outPos < count) {
                out[outPos++] = stack[--top];
            }
        }
        return out;
    }
}
