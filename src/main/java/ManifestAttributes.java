/*
 * Walks the chunks of a binary Android XML document and pulls attribute values out of its
 * start-element chunks. processXMLChunk is the entry point: it steps from one chunk header to the
 * next, hands string pool and resource map chunks to the shared StringPool, and sends element
 * chunks to per-type handlers. The start-element handler resolves element names, attribute names
 * and string values through that StringPool, so a string pool chunk has to come before any element
 * chunk in the data. Results are left in packageName and the apkInfo map for the caller to read
 * after processing.
 */
import java.util.Arrays;
import java.util.HashMap;

public class ManifestAttributes {
    /**
     * Chunk type codes as read from the 16-bit type field; of these, only the null, string pool,
     * namespace, element and resource map values are tested below.
     */
    private static final int RES_NULL_TYPE                  = 0x0000;
    private static final int RES_STRING_POOL_TYPE           = 0x0001;
    private static final int RES_TABLE_TYPE                 = 0x0002;
    private static final int RES_XML_TYPE                   = 0x0003;

// Chunk types in RES_XML_TYPE
    private static final int RES_XML_FIRST_CHUNK_TYPE       = 0x0100;
    private static final int RES_XML_START_NAMESPACE_TYPE   = 0x0100;
    private static final int RES_XML_END_NAMESPACE_TYPE     = 0x0101;
    private static final int RES_XML_START_ELEMENT_TYPE     = 0x0102;
    private static final int RES_XML_END_ELEMENT_TYPE       = 0x0103;
    private static final int RES_XML_CDATA_TYPE             = 0x0104;
    private static final int RES_XML_LAST_CHUNK_TYPE        = 0x017f;
// This contains a uint32_t array mapping strings in the string
// pool back to resource identifiers.  It is optional.
    private static final int RES_XML_RESOURCE_MAP_TYPE      = 0x0180;

// Chunk types in RES_TABLE_TYPE
    private static final int RES_TABLE_PACKAGE_TYPE      =    0x0200;
    private static final int RES_TABLE_TYPE_TYPE         =    0x0201;
    private static final int RES_TABLE_TYPE_SPEC_TYPE    =    0x0202;
    private static final int RES_TABLE_LIBRARY_TYPE      =    0x0203;
    private static final int RES_TABLE_OVERLAYABLE_TYPE  =    0x0204;
    private static final int RES_TABLE_OVERLAYABLE_POLICY_TYPE = 0x0205;
    private static final int RES_TABLE_STAGED_ALIAS_TYPE = 0x0206;

    private Boolean logging;
    /**
     * Shared by every handler; filled when a string pool chunk is processed and queried for every
     * name and string value after that.
     */
    private StringPool stringPool = new StringPool();

    /**
     * Holds only the manifest element's package attribute, under the key "package", with the value
     * in its quoted form.
     */
    public HashMap<String, String> apkInfo = new HashMap<String, String>();

    /**
     * Quoted value of the last attribute whose name starts with "package", quotes included; null
     * until one is seen.
     */
    private String packageName;
    public String getPackageName() { return packageName; }




    ManifestAttributes(boolean loggingEnabled) {
        logging = loggingEnabled;
    }

    /**
     * Does nothing; namespace chunks add no data to the results.
     */
    private void processRES_XML_START_NAMESPACE_TYPE(int chunkHeaderSize, int chunkSize, byte[] resStartNamespace) {

    }

    /**
     * Reads the fixed fields after the chunk header, then each attribute record. Offsets are
     * relative to chunkHeaderSize: the element name index sits at +4, the attribute size and count
     * at +10 and +12, and records start at +20, each attributeSize bytes apart. For example, with
     * a 16-byte header and attributeSize 20, attribute 2 starts at byte 16 + 20 + 40 = 76.
     */
    private void processRES_XML_START_ELEMENT_TYPE(int chunkHeaderSize, int chunkSize, byte[] resStartElement) {
        int chunkIndex = chunkHeaderSize;
// Namespace reference, not needed
        Utils.uINT32(Arrays.copyOfRange(resStartElement, chunkIndex, chunkIndex + 4));

        int name = Utils.uINT32(Arrays.copyOfRange(resStartElement, chunkIndex + 4, chunkIndex + 8));

// Attribute start, not needed
        Utils.uINT16(Arrays.copyOfRange(resStartElement, chunkIndex + 8, chunkIndex + 10));

        int attributeSize = Utils.uINT16(Arrays.copyOfRange(resStartElement, chunkIndex + 10, chunkIndex + 12));
        int attributeCount = Utils.uINT16(Arrays.copyOfRange(resStartElement, chunkIndex + 12, chunkIndex + 14));
// ID, class and style attribute indices, not needed
        Utils.uINT16(Arrays.copyOfRange(resStartElement, chunkIndex + 14, chunkIndex + 16));
        Utils.uINT16(Arrays.copyOfRange(resStartElement, chunkIndex + 16, chunkIndex + 18));
        Utils.uINT16(Arrays.copyOfRange(resStartElement, chunkIndex + 18, chunkIndex + 20));

        // Inside a record only the name index at +4, the data type byte at +15 and the 32-bit data
        // at +16 decide the output.
        for (int attributeIndex = 0; attributeIndex < attributeCount; attributeIndex++) {
// Attribute namespace reference, not needed
            Utils.uINT32(Arrays.copyOfRange(resStartElement, chunkIndex + 20 + (attributeIndex * attributeSize),
                    chunkIndex + 24 + (attributeIndex * attributeSize)));

            int attributeName = Utils.uINT32(Arrays.copyOfRange(resStartElement, chunkIndex + 24 + (attributeIndex * attributeSize),
                    chunkIndex + 28 + (attributeIndex * attributeSize)));
            // line is built only to test the attribute name prefix and to log it below.
            String line = "android:" + stringPool.getStringPoolElementName(attributeName) + "=";

// Raw value reference and typed value size, not needed
            Utils.uINT32(Arrays.copyOfRange(resStartElement, chunkIndex + 28 + (attributeIndex * attributeSize),
                    chunkIndex + 32 + (attributeIndex * attributeSize)));

            Utils.uINT16(Arrays.copyOfRange(resStartElement, chunkIndex + 32 + (attributeIndex * attributeSize),
                    chunkIndex + 34 + (attributeIndex * attributeSize)));
            int zero = resStartElement[chunkIndex + 34 + (attributeIndex * attributeSize)];
            int AttributeDataType = resStartElement[chunkIndex + 35 + (attributeIndex * attributeSize)];

            int attributeData = Utils.uINT32(Arrays.copyOfRange(resStartElement, chunkIndex + 36 + (attributeIndex * attributeSize),
                    chunkIndex + 40 + (attributeIndex * attributeSize)));

            // Formats the value by its type byte, with data 42 as the example: 1 gives
            // "@ref/0x0000002a", 3 the pool string at index 42, 16 signed decimal "42", 17
            // lowercase hex "0x2a", and 18 looks only at the low bit, so 42 gives "false". Each of
            // these carries its own quotes, while other types give an unquoted marker text.
            String sLine;
            switch (AttributeDataType) {
                case 1: sLine = "\"@ref/0x" + String.format("%08x", attributeData) + "\"";
                            break;
                case 3: sLine = "\"" + stringPool.getStringPoolElementName(attributeData) + "\"";
                            break;
                case 16: sLine = "\"" + attributeData + "\"";
                            break;
                case 17: sLine = "\"0x" + String.format("%x", attributeData) + "\"";
                            break;
                case 18: switch(attributeData & 1) {
                                case 0: sLine = "\"false\"";
                                            break;
                                case 1: sLine = "\"true\"";
                                            break;
                                default: sLine = "Invalid Data";
                                            break;
                            }
                            break;
                default: sLine = "Unknown Data Type";
                            break;
            }

            // Every attribute is offered to captureData, which filters by element and attribute
            // name.
            captureData(stringPool.getStringPoolElementName(name), stringPool.getStringPoolElementName(attributeName),
                    sLine);

            line += sLine;
            // The test is a prefix match, so any attribute whose name begins with "package", on
            // any element, overwrites packageName, and the last one wins.
            if (line.startsWith("android:package")) {
                packageName = sLine;
                if (logging) { System.out.println(line); }
            }


        }
    }

    /**
     * Reads the namespace and name references but keeps neither; the end of an element changes no
     * state here.
     */
    private void processRES_XML_END_ELEMENT_TYPE(int chunkHeaderSize, int chunkSize, byte[] resEndElement) {
        int chunkIndex = chunkHeaderSize;

// Namespace and name references, not needed
        Utils.uINT32(Arrays.copyOfRange(resEndElement, chunkIndex, chunkIndex + 4));
        Utils.uINT32(Arrays.copyOfRange(resEndElement, chunkIndex + 4, chunkIndex + 8));
    }

    private void processRES_XML_END_NAMESPACE_TYPE(int chunkHeaderSize, int chunkSize, byte[] resEndNamespace) {

    }

    /**
     * The walk starts at XMLChunkHeaderSize, not at 0, so the caller passes the outer chunk with
     * its header still in front. Each pass reads the 16-bit little-endian type at +0, the header
     * size at +2 and the 32-bit total size at +4, then jumps by that size: a string pool chunk at
     * offset 8 with size 1200 puts the next chunk at 1208.
     */
    public void processXMLChunk(byte [] XMLChunk, int XMLChunkHeaderSize) {

        int chunkIndex = 0;
        int nextChunkType = 0;
        int nextChunkHeaderSize = 0;
        int nextChunkSize = 0;
        // Nesting depth counters: raised by each start chunk and lowered by each end chunk.
        int nameSpaceCounter = 0;
        int elementCounter = 0;

        for (int chunkPointer = XMLChunkHeaderSize; (chunkPointer < XMLChunk.length);
                                                                chunkPointer += nextChunkSize) {
            chunkIndex = chunkPointer;
            nextChunkType = ((XMLChunk[chunkIndex + 1] & 0xff) << 8) + (XMLChunk[chunkIndex] & 0xff);
            chunkIndex += 2;
            nextChunkHeaderSize = ((XMLChunk[chunkIndex + 1] & 0xff) << 8) + (XMLChunk[chunkIndex] & 0xff);
            chunkIndex += 2;

            nextChunkSize = Utils.uINT32(Arrays.copyOfRange(XMLChunk, chunkIndex, chunkIndex + 4));
            switch (nextChunkType) {
                case RES_NULL_TYPE:
                    break;

                case RES_STRING_POOL_TYPE:
                case RES_XML_RESOURCE_MAP_TYPE:
                    stringPool.setChunkHeaderSize(nextChunkHeaderSize);
                    stringPool.setChunkSize(nextChunkSize);
                    // The copy starts at chunkPointer, so StringPool receives the chunk with its
                    // own header, and the header size tells it where the body begins. The resource
                    // map goes to the same StringPool through processStringPoolResourceIDs instead
                    // of processStringPool.
                    stringPool.setStringPoolChunk(Arrays.copyOfRange(XMLChunk, chunkPointer, nextChunkSize + chunkPointer));
                    if (nextChunkType == RES_STRING_POOL_TYPE) {
                        stringPool.processStringPool();
                    } else {
                        stringPool.processStringPoolResourceIDs();
                    }
                    break;

                case RES_XML_START_NAMESPACE_TYPE:
                    nameSpaceCounter++;
                    processRES_XML_START_NAMESPACE_TYPE(nextChunkHeaderSize, nextChunkSize,
                            Arrays.copyOfRange(XMLChunk, chunkPointer, nextChunkSize + chunkPointer));
                    break;

                case RES_XML_END_NAMESPACE_TYPE:
                    nameSpaceCounter--;
                    processRES_XML_END_NAMESPACE_TYPE(nextChunkHeaderSize, nextChunkSize,
                            Arrays.copyOfRange(XMLChunk, chunkPointer, nextChunkSize + chunkPointer));
                    break;

                case RES_XML_START_ELEMENT_TYPE:
                    elementCounter++;
                    processRES_XML_START_ELEMENT_TYPE(nextChunkHeaderSize, nextChunkSize,
                            Arrays.copyOfRange(XMLChunk, chunkPointer, nextChunkSize + chunkPointer));
                    break;

                case RES_XML_END_ELEMENT_TYPE:
                    elementCounter--;
                    processRES_XML_END_ELEMENT_TYPE(nextChunkHeaderSize, nextChunkSize,
                            Arrays.copyOfRange(XMLChunk, chunkPointer, nextChunkSize + chunkPointer));
                    break;

                // Unlisted types, such as CDATA chunks, are stepped over by their size without
                // being read.
                default:
                    break;

            }
        }
    }

    /**
     * Stores a value only when the element is "manifest" and the attribute is "package"; every
     * other pair leaves apkInfo unchanged.
     */
    private void captureData(String elementName, String attributeName, String attributeValue) {
        switch(elementName) {
            case "manifest":
                switch (attributeName) {
                    case "package":
                        apkInfo.put(attributeName, attributeValue);
                        break;
                    default:
                        break;
                }
            default:
                break;
        }

    }
}
