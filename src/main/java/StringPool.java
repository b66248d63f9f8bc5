/*
 * Decodes an Android binary string pool chunk into an array of StringPoolElement names, then can
 * attach resource IDs to them by index. processStringPool reads the header and offset table from
 * the stored bytes. processStringPoolResourceIDs reads u32 IDs from whatever bytes
 * setStringPoolChunk last stored, between the set header size and chunk size.
 */
import java.util.Arrays;

public class StringPool {
    private byte[] b;
    private int chunkHeaderSize = 0;
    private int chunkSize = 0;
    private StringPoolElement stringPoolElements[];

    public void setStringPoolChunk(byte[] s) { b = Arrays.copyOf(s,s.length); }
    public void setChunkHeaderSize(int c) { chunkHeaderSize = c; }
    public void setChunkSize(int c) { chunkSize = c; }
    public void processStringPool() {
        int stringsStart;
        int stringCount;
        int flags;
        int stringLength;
        int i = 8; // skip chunk type, header size and chunk size
        stringCount = Utils.uINT32(Arrays.copyOfRange(b,i,i+=4));
        Utils.uINT32(Arrays.copyOfRange(b,i,i+=4)); // style count not needed
        flags = Utils.uINT32(Arrays.copyOfRange(b,i,i+=4));
        stringsStart = Utils.uINT32(Arrays.copyOfRange(b,i,i+=4));
        Utils.uINT32(Arrays.copyOfRange(b,i,i+=4)); // styles start not needed
        // With stringCount 0 the array stays null and getStringPoolElementName throws
        // NullPointerException.
        if (stringCount > 0) {
            stringPoolElements = new StringPoolElement[stringCount];              
            for (int j=0;j< stringCount;j++) {
                // Offsets in the table after the header are relative to stringsStart, itself
                // relative to the chunk start; i moves 4 per string only at the end of the loop.
                int pos = Utils.uINT32(Arrays.copyOfRange(b,i,i+4));
                stringPoolElements[j] = new StringPoolElement();
                // Zero flags means UTF-16 text after a u16 character count; any nonzero flags
                // value takes the one-byte-per-character path.
                if (flags == 0) {
                    stringLength = Utils.uINT16(Arrays.copyOfRange(b, stringsStart + pos, stringsStart + pos + 2));
                    stringPoolElements[j].name = new String(Utils.uINT8x(Arrays.copyOfRange(b, stringsStart + pos + 2, stringsStart + pos + 2 + stringLength * 2)));
                } else { // Character count, then byte count: one byte each if < 0x80, else two bytes
                    // Skips the character count, two bytes when its first byte has the high bit
                    // set. For a byte count of 0x81 0x05, stringLength becomes (1 << 8) + 5 = 261
                    // and the text starts after the 0x05.
                    int p = stringsStart + pos + ((b[stringsStart + pos] & 0x80) != 0 ? 2 : 1);
                    stringLength =  b[p] & 0x7f;
                    if ((b[p] & 0x80) != 0) { stringLength = (stringLength << 8) + (b[++p] & 0xff); }
                    stringPoolElements[j].name = new String(Arrays.copyOfRange(b, p + 1, p + 1 + stringLength));
                }
                i += 4;
            }
        }
    }
    /**
     * Stores the u32 at chunkHeaderSize + 4k as string k's ID: with header 8 and chunk size 20,
     * strings 0 to 2 get IDs. processStringPool must run first so the elements exist.
     */
    public void processStringPoolResourceIDs() {
        int chunk = chunkHeaderSize;
        while (chunk < chunkSize) {
            StringPoolElement stringPoolElement = stringPoolElements[(chunk-chunkHeaderSize)/4];
            stringPoolElement.resourceID = Utils.uINT32(Arrays.copyOfRange(b, chunk, chunk += 4));
        }
    }
    public String getStringPoolElementName(int i) {return stringPoolElements[i].name;}
}
