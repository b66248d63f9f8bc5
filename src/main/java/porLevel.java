/*
 * Holds one level of a proof-of-rotation lineage. parseLevel splits the level bytes into signed
 * data, flags, signature algorithm and signature. parseSignedData then reads the certificate, its
 * RSA modulus and an algorithm ID from that signed data, so it needs parseLevel to have run first.
 * Signer reads sd_cert and modulus to match the lineage against its current certificate.
 */
import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

public class porLevel {
    private int porLevelPtr = 0;
    private byte[] level;

    public byte[] signedData;
    public int flags;
    public int sigAlg;
    public byte[] signature;
    public X509Certificate sd_cert;
    public int sd_sigAlg;
    public String modulus; 
    private byte[] sd_certBytes; 
    porLevel(byte[] v) { level = v; };
    void parseSignedData() {
        int signedDataPtr = 0;
        int certLength;
        // signedData is a u32 certificate length, the DER certificate, then a u32 algorithm ID.
        certLength = Utils.uINT32(Arrays.copyOfRange(signedData, signedDataPtr, signedDataPtr += 4));
        sd_certBytes = Arrays.copyOfRange(signedData, signedDataPtr, signedDataPtr += certLength);
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509"); 
            sd_cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(sd_certBytes));  
        } catch (CertificateException e) {
          System.out.println("IOException writing output file");
          // Returning here leaves sd_cert and modulus null and sd_sigAlg 0.
          return;
        }
        // Only an RSA key has a modulus; for others it stays null.
        if (sd_cert.getPublicKey() instanceof RSAPublicKey pub) {
            modulus = pub.getModulus().toString(16); 
        }
        sd_sigAlg = Utils.uINT32(Arrays.copyOfRange(signedData, signedDataPtr, signedDataPtr += 4));
    }
    void parseLevel() {
        // Layout is u32-prefixed signed data, u32 flags, u32 signature algorithm, then
        // u32-prefixed signature; each read moves porLevelPtr past its field.
        int levelSignedDataLength = Utils.uINT32(Arrays.copyOfRange(level, porLevelPtr, porLevelPtr += 4));
        signedData = Arrays.copyOfRange(level, porLevelPtr, porLevelPtr += levelSignedDataLength);
        flags = Utils.uINT32(Arrays.copyOfRange(level, porLevelPtr, porLevelPtr += 4));
        sigAlg = Utils.uINT32(Arrays.copyOfRange(level, porLevelPtr, porLevelPtr += 4));
        int sigLength;
        sigLength = Utils.uINT32(Arrays.copyOfRange(level, porLevelPtr, porLevelPtr += 4));
        // A zero signature length leaves signature null rather than an empty array.
        if (sigLength > 0) { signature = Arrays.copyOfRange(level, porLevelPtr, porLevelPtr += sigLength); }
    }
}
