/*
 * Holds little-endian integer decoders, a table from signature algorithm IDs to JCA names, a
 * console log gated by the static logging flag, and a per-instance map of reported APK facts.
 */
import java.util.HashMap;

public class Utils {
    public static long uINT64(byte[] b) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
          value += ((long) b[i] & 0xffL) << (8 * i);
        }
        return value;
    }
    public static int uINT32(byte[] b) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
          // The fourth byte shifted by 24 lands in the sign bit, so values of 0x80000000 and above
          // come out negative.
          value += (b[i] & 0xff) << (8 * i);
        }
        return value;
    }    
    public static int uINT16(byte[] b) {
        return ((b[1] & 0xff) << 8) + (b[0] & 0xff);
    }
    /**
     * Keeps every even-index byte, the low byte of each UTF-16LE unit; expects an even length, as
     * StringPool passes stringLength * 2.
     */
    public static byte[] uINT8x(byte[] b) {
        byte[] result = new byte[b.length/2];
        for (int i = 0; i < b.length; i+=2) {result[i/2] = b[i];}
        return result;
    }
    private HashMap<String, String> apkInfo = new HashMap<String, String>();
    public HashMap<String, String> getApkInfo() {return apkInfo;}
    public String setApkInfo(String s1, String s2) { apkInfo.put(s1,s2); return apkInfo.get(s1);}
    /**
     * Returns null for any ID not listed, which Signer reports as not verified.
     */
    public static String SignatureAlgorithm(int AID) {
        switch (AID) {                
            case 0x0101:
                return "SHA256withRSAandMGF1";
            case 0x0102:
                return "SHA512withRSAandMGF1";
            case 0x0103:
                return "SHA256withRSA";
            case 0x0104:
                return "SHA512withRSA";
            case 0x0201:
                return "SHA256withECDSA";
            case 0x0202:
                return "SHA512withECDSA";
            case 0x0301:
                return "SHA256withDSA"; 
            default:
                return null;
        }
    }
    public static boolean logging = false;
    public static void writeLog(String l) {if (logging) System.out.println(l);};
}
