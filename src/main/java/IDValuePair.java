/*
 * Splits one ID-value pair into a 4-byte ID, read with Utils.uINT32, and the remaining bytes. It
 * keeps the value only when the ID is one of the three constants below; otherwise value stays
 * null, which APKSigningBlock uses to drop the pair.
 */
import java.util.ArrayList;
import java.util.Arrays;

public class IDValuePair {

    public static final int V2APKSigningBlockID =  0x71_09_87_1a;
    public static final int V3APKSigningBlockID =  0xf0_53_68_c0;
    public static final int V31APKSigningBlockID =  0x1B_93_AD_61;

    public static final ArrayList<Integer> validIDs = new ArrayList<>();

    public  byte[] value;
    public  int     ID;

    private byte[]  IDValuePair;

    IDValuePair(byte[] bytes){
        validIDs.add(V2APKSigningBlockID);
        validIDs.add(V3APKSigningBlockID);
        validIDs.add(V31APKSigningBlockID);

        IDValuePair = bytes;
        extractComponentsOfIDValuePair();
    }

    private void extractComponentsOfIDValuePair() {
        ID = Utils.uINT32(Arrays.copyOfRange(IDValuePair,0,4));
        if(validIDs.contains(ID)){
            value = Arrays.copyOfRange(IDValuePair,4,IDValuePair.length);
        }else{
            value = null;
        }
    }
}
