/*
 * Hands out the length-prefixed signer records of a signer sequence, one per getSigner call, and
 * returns null once none are left.
 */
import java.util.Arrays;

public class SignerSequence {
    byte[] signerSequence;
    /**
     * Starts at 4 to skip the sequence's own u32 length prefix.
     */
    int signerSequencePtr = 4;
    int sizeOfLengthBlock = 4;
    SignerSequence(byte[] data) {
        signerSequence = data;
        Utils.writeLog("Signer Sequence Length = "+signerSequence.length);
    }
    public byte[] getSigner() {
        byte[] signer = null;
        if (signerSequencePtr < signerSequence.length) {
            int signerLength = Utils.uINT32(Arrays.copyOfRange(signerSequence, signerSequencePtr, signerSequencePtr += sizeOfLengthBlock));
            signer = Arrays.copyOfRange(signerSequence, signerSequencePtr, signerSequencePtr += signerLength);
        }
        return signer;
    }
}
