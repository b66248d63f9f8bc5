/*
 * Parses one signer record of an APK signing block, checks its signatures over the signed-data
 * bytes, and then parses those bytes into digests, certificates, RSA moduli and additional
 * attributes. The caller sets the bytes with setSignerBlock and a Utils with setUtils, then calls
 * parseSignerBlock. parseSignerBlock cuts out the signed data, the optional SDK range, the
 * signatures and the public key. It hands these to the inner signedData object, which verifies
 * them and parses the signed data. The inner class reads the outer signatures, publicKey, scheme,
 * minSDK, maxSDK and utils directly, so it only works through its Signer.
 */
import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;

public class Signer {
    /**
     * Raw bytes of one signer record; signerPtr is the read position into them, moved past each
     * field by parseSignerBlock.
     */
    byte[] signerBlock;
    int signerPtr = 0;
    /**
     * Index of this signer in its sequence, used only to label log and console messages.
     */
    int signerNumber = 0;
    /**
     * Signing-block ID of the enclosing scheme; the V3 and V3.1 IDs switch on the extra
     * minSDK/maxSDK fields in both the signer record and the signed data.
     */
    int scheme;
    /**
     * Read from the signer record for V3/V3.1 only and compared later against the copies inside
     * the signed data.
     */
    int minSDK;
    int maxSDK;
    /**
     * Holds the signed-data bytes and everything parsed from them; setSignedData replaces only its
     * bytes and pointer, so its lists are not cleared between blocks.
     */
    signedData SD = new signedData();
    /**
     * Algorithm IDs and signature bytes share indexes; only the first ID picks the verification
     * algorithm.
     */
    ArrayList<Integer> signerAlgorithmID = new ArrayList<Integer>();
    ArrayList<byte[]> signatures = new ArrayList<byte[]>();
    /**
     * DER public-key bytes, decoded in verifySignedData through X509EncodedKeySpec.
     */
    byte[] publicKey;
    /**
     * Must be set through setUtils before parsing a block with a matching proof-of-rotation
     * attribute, because that path calls utils.setApkInfo.
     */
    Utils utils;
    public int getModulusSize() {return SD.modulus.size();}
    /**
     * An entry is null when that certificate's key is not RSA; indexes follow getCertificates.
     */
    public String getModulus(int index) { return SD.modulus.get(index);}
    /**
     * Must be called before parseSignerBlock; it rewinds signerPtr to 0 but leaves the parsed
     * lists and SD as they are.
     */
    public void setSignerBlock(byte[] data, int s, int id) { signerBlock = data; signerNumber = s; signerPtr = 0; scheme = id;}
    public ArrayList<Certificate> getCertificates() {return SD.certificates;}
    public ArrayList<Certificate> getPorCertificates() {return SD.porCertificates;}

    /**
     * Splits the sequence into records of a four-byte record length, a four-byte algorithm ID, a
     * four-byte signature length and the signature bytes. Each four-byte field goes through
     * uINT16, which decodes only its first two bytes, little-endian. A record uses 12 plus the
     * signature length bytes: for a 256-byte signature the record length reads 264 and the pointer
     * moves 268 bytes.
     */
    private void getSignatures(int signatureSequenceLength,byte[] SignatureSequence) {
        int signatureSequencePtr = 0;
        int signatureLength;
        int signatureNumber = 0;
        while (signatureSequenceLength > signatureSequencePtr) {
            // Reads the record length without moving the pointer; Java evaluates arguments left to
            // right, so in the next copy the start argument's += 4 is already applied when the end
            // argument is computed.
            signatureLength = Utils.uINT16(Arrays.copyOfRange(SignatureSequence, signatureSequencePtr, signatureSequencePtr + 4));
            signerAlgorithmID.add(Utils.uINT16(Arrays.copyOfRange(SignatureSequence, signatureSequencePtr += 4, signatureSequencePtr + 4)));
            Utils.writeLog("Signer #"+signerNumber+ ", Signature #"+ signatureNumber + " Algorithm ID = "+ String.format("0x%08X", signerAlgorithmID.get(signatureNumber)));
            int signLength = Utils.uINT16(Arrays.copyOfRange(SignatureSequence, signatureSequencePtr += 4, signatureSequencePtr + 4));
            // The record length covers the ID and signature-length fields plus the signature,
            // hence the 8; a mismatch is printed whatever Utils.logging is, and parsing carries on
            // using signLength.
            if (signatureLength != signLength + 8) {
                System.out.println("Signer #"+signerNumber+ ", Signature #"+ signatureNumber + " length mismatch");
            }
            // Both bounds move the pointer: the start skips the length field and the end lands
            // just past the signature, where the next record starts; an end past the array makes
            // copyOfRange pad with zeros.
            signatures.add(Arrays.copyOfRange(SignatureSequence,signatureSequencePtr += 4,signatureSequencePtr += signLength));
            Utils.writeLog("Signer #"+signerNumber+ ", Signature #"+ signatureNumber + " Signature Length = "+signLength);
            signatureNumber++;
        }
    }
    /**
     * Walks the signer record in wire order, all integers little-endian: u32 signed-data length
     * and bytes, for V3/V3.1 u32 minSDK and maxSDK, u32 signature-sequence length and bytes, then
     * u32 public-key length and bytes. Returns true only when a signature verifies with the first
     * signature's algorithm, and the signed data is then parsed. With an unknown algorithm the
     * signed data is still parsed but false is returned. On failed verification it is not parsed,
     * so certificates and digests stay empty.
     */
    public boolean parseSignerBlock() {
        // copyOfRange(b, ptr, ptr += 4) takes the old ptr as start and leaves ptr after the field;
        // every read below uses this idiom, so statement order must match wire order.
        int signedDataLength = Utils.uINT32(Arrays.copyOfRange(signerBlock, signerPtr, signerPtr += 4));
        Utils.writeLog("Signer #" + signerNumber + " Signed Data Length = " + signedDataLength);
        SD.setSignedData(Arrays.copyOfRange(signerBlock,signerPtr,signerPtr += signedDataLength));
        // These two fields sit between the signed data and the signatures only in V3/V3.1 records;
        // reading them for other schemes would shift every later field by eight bytes.
        if (scheme == IDValuePair.V3APKSigningBlockID || scheme == IDValuePair.V31APKSigningBlockID) {  // V3 Signing Information
            minSDK = Utils.uINT32(Arrays.copyOfRange(signerBlock, signerPtr, signerPtr += 4));
            Utils.writeLog("Signer #"+signerNumber+" minSDK = "+minSDK);
            maxSDK = Utils.uINT32(Arrays.copyOfRange(signerBlock, signerPtr, signerPtr += 4));
            Utils.writeLog("Signer #"+signerNumber+" maxSDK = "+maxSDK);
        }
        int signatureSequenceLength = Utils.uINT32(Arrays.copyOfRange(signerBlock, signerPtr, signerPtr += 4));
        Utils.writeLog("Signer #" + signerNumber + " Signature Sequence Length = " + signatureSequenceLength);
        // Copied out so getSignatures can index from zero, while signerPtr is already past it for
        // the public-key read.
        byte[] SignatureSequence = Arrays.copyOfRange(signerBlock,signerPtr,signerPtr += signatureSequenceLength);
        getSignatures(signatureSequenceLength,SignatureSequence);
        int publicKeyLength = Utils.uINT32(Arrays.copyOfRange(signerBlock, signerPtr, signerPtr += 4));
        Utils.writeLog("Signer #" + signerNumber + " Public Key Length = " + publicKeyLength);
        publicKey = Arrays.copyOfRange(signerBlock,signerPtr,signerPtr += publicKeyLength);
        // An empty signature sequence makes get(0) throw IndexOutOfBoundsException.
        String alg =  Utils.SignatureAlgorithm(signerAlgorithmID.get(0));
        if (alg != null) {
            // Every stored signature is tried with this one algorithm, and any single success
            // counts.
            boolean verified = SD.verifySignedData(alg);
            if (verified) {
                Utils.writeLog("Signer #" + signerNumber + " Signed Data Verified using Signature and Public Key");
                SD.parseSignedData();
                return true;
            } else {
                Utils.writeLog("Signer #" + signerNumber + " Signed Data FAILED VERIFICATION using Signature and Public Key");   
                return false;     
            }
        } else {
            Utils.writeLog("Signer #" + signerNumber + " Signed Data NOT VERIFIED: unsupported Signature Algorithm ID " + String.format("0x%08X", signerAlgorithmID.get(0)));
            // Parsed anyway so certificates and moduli are filled in, but the false return marks
            // the signer as not verified.
            SD.parseSignedData();
            return false;
        }        
    }
    public void setUtils(Utils u) {utils = u;}
    /**
     * Non-static inner class sharing the outer signer's fields; setSignedData must be called
     * before verifySignedData or parseSignedData.
     */
    class signedData {
        byte[] signedData;
        int signedDataPtr = 0;
        /**
         * Digest algorithm IDs and digests share indexes.
         */
        ArrayList<Integer> digestAlgorithmID =  new ArrayList<Integer>();
        ArrayList<byte[]> digests = new ArrayList<byte[]>();
        ArrayList<Certificate> certificates = new ArrayList<Certificate>();
        /**
         * One lowercase hex string per certificate, from BigInteger.toString(16), or null for a
         * non-RSA key.
         */
        public ArrayList<String> modulus = new ArrayList<String>();
        /**
         * Attribute IDs and values share indexes; a stored value excludes its ID.
         */
        ArrayList<Integer> additionalAttributesID = new ArrayList<Integer>();
        ArrayList<byte[]> additionalAttributes = new ArrayList<byte[]>();
        ArrayList<Certificate> porCertificates = new ArrayList<Certificate>();
        public void setSignedData(byte[] data) { signedData = data; signedDataPtr = 0; }
        /**
         * Rebuilds the public key for each signature and verifies the whole signed-data array
         * against it. Results are ORed, so one valid signature is enough and an empty list gives
         * false. A provider, key or signature error is printed, counts as a failure for that
         * signature, and the loop moves on.
         */
        public boolean verifySignedData(String sAlgorithm) {
            boolean bResult = false;
            int signaturePtr = 0;
            while (signaturePtr < signatures.size()) {
                byte[] s = signatures.get(signaturePtr++);
                X509EncodedKeySpec x509PublicKey = new X509EncodedKeySpec(publicKey);
                try {
                    // ECDSA must be tested before DSA because SHA256withECDSA also ends in DSA; in
                    // the other order EC keys would go to the DSA key factory. Any other name,
                    // such as SHA256withRSAandMGF1, uses RSA.
                    KeyFactory kf = KeyFactory.getInstance(sAlgorithm.endsWith("ECDSA") ? "EC" : sAlgorithm.endsWith("DSA") ? "DSA" : "RSA");
                    PublicKey PK = kf.generatePublic(x509PublicKey);
                    Signature sv = Signature.getInstance(sAlgorithm);
                    sv.initVerify(PK);
                    sv.update(signedData);
                    bResult |=  sv.verify(s);
                } catch (NoSuchAlgorithmException e) {
                    System.out.println("Signer #" + signerNumber + " Invalid Signature Algorithm");
                } catch (InvalidKeySpecException e) {
                    System.out.println("Signer #" + signerNumber + " Invalid Key Spec");
                } catch (SignatureException e) {
                    System.out.println("Signer #" + signerNumber + " Signature Exception");
                } catch (InvalidKeyException e) {
                    System.out.println("Signer #" + signerNumber + " Invalid Public Key");
                }
            }
            return bResult;
        }
        /**
         * Each record is a u32 record length (logged only, not used to move), a u32 algorithm ID
         * and a u32 digest length followed by the digest. A record therefore uses 12 plus the
         * digest length bytes; a 32-byte digest moves the pointer 44 bytes.
         */
        private void parseDigestSequence(int digestSequenceLength,byte[] digestSequence) {
            int digestNumber= 0;
            int digestLength;
            int digestSequencePtr = 0;
            while (digestSequenceLength > digestSequencePtr) {
                Utils.writeLog("Signer #"+signerNumber+" Digest #"+ digestNumber + " Length = "+Utils.uINT32(Arrays.copyOfRange(digestSequence,digestSequencePtr,digestSequencePtr += 4)));
                digestAlgorithmID.add(Utils.uINT32(Arrays.copyOfRange(digestSequence,digestSequencePtr,digestSequencePtr += 4)));
                Utils.writeLog("Signer #"+signerNumber+" Digest #"+ digestNumber + " Algorithm ID = "+digestAlgorithmID.get(digestNumber));
                digestLength = Utils.uINT32(Arrays.copyOfRange(digestSequence,digestSequencePtr,digestSequencePtr += 4));
                Utils.writeLog("Signer #"+signerNumber+" Digest #"+ digestNumber + " Digest Length = " + digestLength);
                digests.add(Arrays.copyOfRange(digestSequence,digestSequencePtr,digestSequencePtr += digestLength));
                digestNumber++;
            }
        }
        /**
         * Each entry is a four-byte length, decoded by uINT16 from its first two bytes, followed
         * by a DER X.509 certificate. A certificate that fails to parse throws RuntimeException
         * and stops the whole signed-data parse. Every certificate also adds one modulus entry, so
         * the two lists stay the same length.
         */
        private void parseCertificateSequence(int CertificateSequenceLength,byte[] CertificateSequence) {
            int certificateSequencePtr = 0;
            int length;
            int certificateNumber = 0;
            while (CertificateSequenceLength > certificateSequencePtr) {
                length = Utils.uINT16(Arrays.copyOfRange(CertificateSequence, certificateSequencePtr, certificateSequencePtr += 4));
                Utils.writeLog("Signer #"+signerNumber+ " Certificate #" + certificateNumber + " Length = " + length);
                byte[] cert = Arrays.copyOfRange(CertificateSequence, certificateSequencePtr, certificateSequencePtr += length);
                try {
                    CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                    certificates.add(certificateFactory.generateCertificate(new ByteArrayInputStream(cert)));
                } catch (CertificateException e) {
                    throw new RuntimeException(e);
                }
                // Only an RSA key has a modulus; null is kept for others so indexes match the certificates.
                modulus.add(certificates.get(certificates.size()-1).getPublicKey() instanceof RSAPublicKey pub ? pub.getModulus().toString(16) : null);
                Utils.writeLog("Signer #"+signerNumber+ " Certificate #" + certificateNumber + " modulus = " + modulus.get(certificateNumber));
                certificateNumber++;
            }
        }        
        /**
         * Each attribute is a u32 length covering ID and value, a u32 ID, and length minus 4 value
         * bytes. The proof-of-rotation attribute is also split into levels. When its last level's
         * certificate has the same DER encoding as this signer's first certificate, the first six
         * hex digits of each RSA level modulus go into utils. This needs parseCertificateSequence
         * to have run first and utils to be set.
         */
        private void parseAdditionalAttributesSequence(int additionalAttributesSequenceLength,byte[] additionalAttributesSequence) {
            int additionalAttributesSequencePtr = 0;
            int additionalAttributeNumber = 0;
            int length;
            while (additionalAttributesSequenceLength > additionalAttributesSequencePtr) {
                length = Utils.uINT32(Arrays.copyOfRange(additionalAttributesSequence, additionalAttributesSequencePtr, additionalAttributesSequencePtr += 4));
                Utils.writeLog("Signer #"+signerNumber+ " Additional Attribute #" + additionalAttributeNumber + " Length = " + length);
                additionalAttributesID.add(Utils.uINT32(Arrays.copyOfRange(additionalAttributesSequence, additionalAttributesSequencePtr, additionalAttributesSequencePtr += 4)));
                Utils.writeLog("Signer #"+signerNumber+ " Additional Attribute #" + additionalAttributeNumber + " ID = " + additionalAttributesID.get(additionalAttributeNumber));
                // Proof-of-rotation attribute
                if (additionalAttributesID.get(additionalAttributesID.size()-1)==0x3BA06F8C) {
                    // length already counts the four ID bytes read above, so length - 4 value
                    // bytes remain; a length of 4 stores an empty value.
                    additionalAttributes.add(Arrays.copyOfRange(additionalAttributesSequence, additionalAttributesSequencePtr, additionalAttributesSequencePtr += length - 4));
                    porStructure PORS = new porStructure(additionalAttributes.get(additionalAttributes.size() - 1));
                    PORS.parseLevels();
                    int n = PORS.porLevels.size();
                    try {
                        // Comparing getEncoded arrays matches the certificates byte for byte;
                        // certificates.get(0) throws if the signed data held no certificates, and
                        // get(n - 1) throws when there are no levels.
                        if (PORS.porLevels.get(n - 1).sd_cert != null && Arrays.equals(certificates.get(0).getEncoded(), PORS.porLevels.get(n - 1).sd_cert.getEncoded())) {
                            for (int i = 0; i < n; i++) {
                                // A level whose key is not RSA, or whose certificate failed to
                                // parse, has a null modulus and is skipped.
                                if (PORS.porLevels.get(i).modulus == null) continue;
                                // The key includes signer and level index, so levels do not
                                // overwrite each other; substring(0, 6) throws if the hex string
                                // is shorter than six digits.
                                utils.setApkInfo("Signer #" + signerNumber + " First 6 bytes of modulus of POR certificate #" + i, "\"" + PORS.porLevels.get(i).modulus.substring(0, 6) + "\"");
                                Utils.writeLog("Signer #" + signerNumber + " First 6 bytes of modulus of POR certificate #" + i + "  = " + PORS.porLevels.get(i).modulus.substring(0, 6));
                            }
                        } else {
                            // Printed whatever Utils.logging is; no rotation entries are recorded
                            // in this case.
                            System.out.println("Current signing certificate does not equal last signing certificate in Proof-Of-Rotation structure");
                        }
                    } catch (CertificateEncodingException e) {                
                        throw new RuntimeException(e);
                    }
                } else {
                    additionalAttributes.add(Arrays.copyOfRange(additionalAttributesSequence, additionalAttributesSequencePtr, additionalAttributesSequencePtr += length - 4));
                }
                additionalAttributeNumber++;
            }
        }
        /**
         * Reads from signedDataPtr in wire order: u32-prefixed digests, u32-prefixed certificates,
         * for V3/V3.1 two u32 SDK values, then u32-prefixed additional attributes. Certificates
         * must be parsed before the attributes, since the rotation check compares against the
         * first certificate.
         */
        private void parseSignedData() {
            int digestSequenceLength;
            byte[] digestSequence;
            int certificateSequenceLength;
            byte[] certificateSequence;
            int additionalAttributesSequenceLength;
            byte[] additionalAttributesSequence;
            digestSequenceLength = Utils.uINT32(Arrays.copyOfRange(signedData, signedDataPtr, signedDataPtr += 4));
            Utils.writeLog("Signer #"+signerNumber+" Digest Sequence Length = "+digestSequenceLength);
            digestSequence = Arrays.copyOfRange(signedData, signedDataPtr, signedDataPtr += digestSequenceLength);
            parseDigestSequence(digestSequenceLength,digestSequence);
            certificateSequenceLength = Utils.uINT32(Arrays.copyOfRange(signedData, signedDataPtr, signedDataPtr += 4));
            Utils.writeLog("Signer #"+signerNumber+" Certificate Sequence Length = "+certificateSequenceLength);
            certificateSequence = Arrays.copyOfRange(signedData, signedDataPtr, signedDataPtr += certificateSequenceLength);
            parseCertificateSequence(certificateSequenceLength,certificateSequence);
            if (scheme == IDValuePair.V3APKSigningBlockID || scheme == IDValuePair.V31APKSigningBlockID) {  // V3 Signing Information
                // The copies inside the signed data are compared with the values parseSignerBlock
                // read outside it; a mismatch is only logged and parsing continues.
                if (minSDK != Utils.uINT32(Arrays.copyOfRange(signedData, signedDataPtr, signedDataPtr += 4))) {
                    Utils.writeLog("V3 Signing Scheme Format Error: minSDK in Signed Data Block != minSDK in Signer Block ");                 
                }
                if (maxSDK != Utils.uINT32(Arrays.copyOfRange(signedData, signedDataPtr, signedDataPtr += 4))) {
                    Utils.writeLog("V3 Signing Scheme Format Error: maxSDK in Signed Data Block != maxSDK in Signer Block ");                 
                }  
            }
            additionalAttributesSequenceLength = Utils.uINT32(Arrays.copyOfRange(signedData, signedDataPtr, signedDataPtr += 4));
            Utils.writeLog("Signer #"+signerNumber+" Additional Attributes Sequence Length = "+additionalAttributesSequenceLength);
            additionalAttributesSequence = Arrays.copyOfRange(signedData, signedDataPtr, signedDataPtr += additionalAttributesSequenceLength);
            parseAdditionalAttributesSequence(additionalAttributesSequenceLength,additionalAttributesSequence);
        }        
    }    
}
