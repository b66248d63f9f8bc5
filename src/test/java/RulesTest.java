/*
 * Hand-builds little-endian signing-block bytes and feeds them to APKSigningBlock, checking that
 * it rejects unequal size fields or wrong magic and walks from one ID-value pair to the next using
 * each pair's own length. A last test checks that CommandLineParser joins several values with
 * commas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/**
 * Rules the jobs rest on, where a fault would not show in MainClassTest.
 */
public class RulesTest {

    /** A signing block holding one V2 pair, followed by 8 bytes of what would be the central directory. */
    private static byte[] signingBlock(long firstLength, String magic) {
        // 56 bytes: size 8, pair length 8, ID 4, value 4, repeated size 8, magic 16; firstLength
        // 40 counts everything after the first size field.
        ByteBuffer b = ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN);
        b.putLong(firstLength).putLong(8).putInt(IDValuePair.V2APKSigningBlockID).putInt(0x12345678);
        b.putLong(40).put(magic.getBytes());
        return b.array();
    }

    @Test
    public void signingBlockNeedsEqualLengthsAndTheMagic() {
        APKSigningBlock valid = new APKSigningBlock(signingBlock(40, "APK Sig Block 42"));
        assertTrue(valid.isAPKSigningBlockValid());
        assertEquals(IDValuePair.V2APKSigningBlockID, valid.getFirstIDValuePair().ID);
        // A first size of 41 against a repeated 40 must make the block invalid.
        assertFalse(new APKSigningBlock(signingBlock(41, "APK Sig Block 42")).isAPKSigningBlockValid());
        assertFalse(new APKSigningBlock(signingBlock(40, "APK Sig Block 43")).isAPKSigningBlockValid());
    }

    @Test
    public void signingBlockKeepsAPairAfterALongerOne() {
        // The first pair's length is 40, so the second pair starts 56 bytes in; a reader stepping
        // a fixed 8 bytes would miss the V3 ID.
        ByteBuffer b = ByteBuffer.allocate(104).order(ByteOrder.LITTLE_ENDIAN);
        b.putLong(88).putLong(40).putInt(IDValuePair.V2APKSigningBlockID).put(new byte[36]);
        b.putLong(8).putInt(IDValuePair.V3APKSigningBlockID).putInt(0x12345678);
        b.putLong(88).put("APK Sig Block 42".getBytes());
        APKSigningBlock block = new APKSigningBlock(b.array());
        assertTrue(block.isAPKSigningBlockValid());
        assertEquals(IDValuePair.V2APKSigningBlockID, block.getFirstIDValuePair().ID);
        assertEquals(IDValuePair.V3APKSigningBlockID, block.getNextIDValuePair().ID);
    }

    @Test
    public void parserJoinsValuesWithCommasAndKeepsTheirCase() {
        CommandLineParser parser = new CommandLineParser();
        parser.addOption("IN", "", true, "Input file(s)", false);
        // Lowercase command and option name are accepted, and both values after -in are kept in
        // their original case.
        assertEquals(CommandLineParser.ERROR_SUCCESS, parser.parse(new String[] {"getcert", "-in", "A.der", "b.DER"}));
        assertEquals("A.der,b.DER", parser.getOptionValue("IN"));
    }
}
