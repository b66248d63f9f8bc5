/*
 * Finds an APK Signing Block in raw file bytes by scanning for its 16-byte magic, copies the block
 * out, and splits it into ID-value pairs. The block is read as an 8-byte size, then
 * length-prefixed pairs, then a second 8-byte size equal to the first, then the magic. The
 * constructor only extracts the block. isAPKSigningBlockValid checks the two sizes and the magic
 * and fills the pair list, so it must run before getFirstIDValuePair returns anything. The two
 * getters share one cursor.
 */
import java.util.ArrayList;
import java.util.Arrays;

public class APKSigningBlock {

    public byte[]   apkSigningBlock                 = null;
    /**
     * Set from the size field, which counts everything after the leading size field, so it is 8
     * less than apkSigningBlock.length.
     */
    public long     apkSigningBlockLength           = 0;

    private static final int    sizeOfLengthBlock       = 8;
    private static final int    sizeOfMagicBlock        = 16;
    private static final String magic                   = "APK Sig Block 42";
    private ArrayList<IDValuePair> IDValuePairs         = new ArrayList<>();
    private int IDValuePairArrayListPtr                 = 0;

    APKSigningBlock(byte[] data){
        apkSigningBlock = extractAPKSigningBlock(data);
    }

    public IDValuePair getFirstIDValuePair(){
        IDValuePairArrayListPtr = 0;
        if(IDValuePairs.isEmpty()){
            return null;
        }
        return IDValuePairs.get(IDValuePairArrayListPtr);
    }
    /**
     * Advances the shared cursor before reading, so getFirstIDValuePair must be called first;
     * otherwise the cursor starts at 0 and this returns the second pair. Past the end it keeps
     * returning null.
     */
    public IDValuePair getNextIDValuePair(){
        IDValuePairArrayListPtr++;
        if( !IDValuePairs.isEmpty() && IDValuePairArrayListPtr < IDValuePairs.size() ){
            return IDValuePairs.get(IDValuePairArrayListPtr);
        }
        return null;
    }
    public boolean isAPKSigningBlockValid(){

        if(verifyAPKSigningBlock()){
            if(Utils.logging) {
                System.out.println("APK Signing Block Length = " + apkSigningBlockLength);
            }
            return true;
        }

        return false;
    }
    private boolean verifyAPKSigningBlock(){

        boolean bResult = false;

        if (apkSigningBlock != null && apkSigningBlock.length >= sizeOfLengthBlock + sizeOfLengthBlock + sizeOfMagicBlock){

            int lengthOnePosition   = 0;
            // For a 100-byte block, the second size field sits at 76 and the magic at 84.
            int lengthTwoPosition   = apkSigningBlock.length - sizeOfLengthBlock - sizeOfMagicBlock;
            int magicPosition       = apkSigningBlock.length - sizeOfMagicBlock;

            // Both length fields must match and the block must end with the magic string
            if( (Utils.uINT64(Arrays.copyOfRange(apkSigningBlock,lengthOnePosition,lengthOnePosition+sizeOfLengthBlock)) ==
                 Utils.uINT64(Arrays.copyOfRange(apkSigningBlock,lengthTwoPosition,lengthTwoPosition+sizeOfLengthBlock)) )
                &&
                (new String(Arrays.copyOfRange(apkSigningBlock,magicPosition,magicPosition+sizeOfMagicBlock)).
                        equalsIgnoreCase( magic ))
              )
            {
                apkSigningBlockLength = Utils.uINT64(Arrays.copyOfRange(apkSigningBlock,lengthOnePosition,lengthOnePosition+sizeOfLengthBlock));
                getIDValuePairs();
                bResult = true;
            }else {
                if (Utils.logging) {
                    System.out.println("Incorrectly Formed APK Signing Block");
                }
                // Clearing the block makes later calls return false without checking again.
                apkSigningBlock = null;
            }
        }

        return bResult;
    }
    private byte[] extractAPKSigningBlock(byte[] data){

        int index;

        // Returns at the first magic match, whether or not its size passes the check below.
        for(index = 0;(index + sizeOfMagicBlock + sizeOfLengthBlock) < data.length;index++){
            byte[]  magicBytes = Arrays.copyOfRange(data, index + sizeOfLengthBlock, index + sizeOfLengthBlock + sizeOfMagicBlock);
            String  ans = new String(magicBytes);
            if (ans.equalsIgnoreCase(magic)) {
                if(Utils.logging) {
                    System.out.println("APK Signing Block Magic String Found at offset: " + index);
                }
                long   length = Utils.uINT64(Arrays.copyOfRange(data, index, index + sizeOfLengthBlock));
                // The size must cover at least the trailing size field and the magic (24 bytes),
                // and be at most index + 16, so the start computed below is not negative.
                if (length < sizeOfLengthBlock + sizeOfMagicBlock || length > (long) index + sizeOfMagicBlock) {
                    if(Utils.logging) {
                        System.out.println("Incorrectly Formed APK Signing Block");
                    }
                    return null;
                }
                // The copy ends after the magic and starts 8 bytes before the first pair; for
                // example, index 1000 with size 200 gives bytes 816 to 1024, which is 208 bytes.
                return Arrays.copyOfRange(data, index + (sizeOfLengthBlock + sizeOfMagicBlock) - (int) length - sizeOfLengthBlock, index + (sizeOfLengthBlock + sizeOfMagicBlock));
            }
        }
        return null;
    }
    private void getIDValuePairs(){
        // The first 8 bytes is the length of the APK Signing Block
        // Skip these initially. Subsequent iterations will use the
        // length to move to the next APKPair.

        int IDValuePairPtr = sizeOfLengthBlock;
        long IDValuePairLength = 0;
        // Pairs end where the second size field begins.
        int IDValuePairsEnd = apkSigningBlock.length - sizeOfLengthBlock - sizeOfMagicBlock;

        do{
            if( IDValuePairPtr + sizeOfLengthBlock > IDValuePairsEnd ){
                break;
            }
            // Java evaluates the arguments left to right, so the copy starts at the old pointer
            // and the pointer moves past the 8-byte length in the same call.
            IDValuePairLength = Utils.uINT64(Arrays.copyOfRange(apkSigningBlock,IDValuePairPtr,IDValuePairPtr += sizeOfLengthBlock));
            // A length that would run into the second size field ends parsing and keeps the pairs
            // read so far.
            if( IDValuePairLength < 0 || IDValuePairLength > IDValuePairsEnd - IDValuePairPtr ){
                break;
            }
            // A zero length adds nothing, and the loop moves on to the next length field.
            if( IDValuePairLength > 0 ){
                IDValuePairs.add( new IDValuePair( Arrays.copyOfRange(apkSigningBlock,IDValuePairPtr,IDValuePairPtr += (int) IDValuePairLength)));
                // IDValuePair leaves value null for IDs it does not recognise, so such pairs are
                // dropped here.
                if( IDValuePairs.get(IDValuePairs.size()-1).value == null){
                    IDValuePairs.remove(IDValuePairs.size()-1);
                }
            }
        }while( IDValuePairPtr < IDValuePairsEnd );
    }

}
