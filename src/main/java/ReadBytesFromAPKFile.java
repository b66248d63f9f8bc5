/*
 * Pulls signing certificates and package details out of an APK. The public entry point runs the V1
 * pass once only to parse AndroidManifest.xml, then tries the APK Signing Block path and falls
 * back to a full V1 pass over .RSA entries. Both paths add X.509 certificates to the shared
 * certificates list and write summary strings through the shared Utils instance. getApkInfo and
 * getCertificates expose these results once the entry point has run.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ReadBytesFromAPKFile {
    private static final int RES_NULL_TYPE            = 0x0000;
    private static final int RES_STRING_POOL_TYPE     = 0x0001;
    private static final int RES_TABLE_TYPE           = 0x0002;
    private static final int RES_XML_TYPE             = 0x0003;

// IDs of the signature scheme blocks in the APK Signing Block
    private static final int V2_ID                    = 0x7109871a;
    private static final int V3_ID                    = 0xf05368c0;
    private static final int V3_1_ID                  = 0x1b93ad61;

    /**
     * Copy buffer for a .RSA entry; entries of any length fit because the copy loops until the end
     * of the stream.
     */
    private static int BUFFER_SIZE = 10000;
    private static String TAB2 = "        ";
    private static String TAB3 = "            ";

    /**
     * Handed to every Signer through setUtils and read back by getApkInfo; every setApkInfo call
     * in this class goes through it.
     */
    Utils UT = new Utils();
    private ArrayList<Certificate> certificates = new ArrayList<Certificate>();

    public HashMap<String, String> getApkInfo() { return UT.getApkInfo(); }

    /**
     * Returns each collected certificate in its encoded form, which is DER for X.509, in the order
     * added. Certificates from every pass the entry point runs accumulate here, and an encoding
     * failure is rethrown unchecked.
     */
    public byte[][] getCertificates() {
        byte[][] temp = new byte[certificates.size()][];

        int index = 0;
        while (index < certificates.size()) {
            try {
                temp[index] = certificates.get(index).getEncoded();
                index++;
            } catch (CertificateEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        return temp;
    }

    /**
     * Reads the file with one read call into an array sized from file.length(); on IOException it
     * prints the stack trace and returns null.
     */
    private byte[] readAPKFile(String fileName) {
        byte[] fileContent;

        File file = new File(fileName);
        try {
            FileInputStream F = new FileInputStream(file);
            int fileLength = (int) file.length();
            fileContent = new byte[fileLength];
            F.read(fileContent);
            F.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return fileContent;
    }

    /**
     * The first V1 pass, with packageNameOnly true, skips certificates and only records the
     * package name. The full V1 pass runs only when the signing block path returns false, and "APK
     * Unsigned" is printed only when both return false.
     */
    public void ReadBytesFromAPKFile(String[] args, Boolean logging) {
        SignatureSchemeV1(args, true, logging);           // Extract package name
        if (!SignatureSchemeV2V3(args, logging))
            if (!SignatureSchemeV1(args, false, logging))
                System.out.println("APK Unsigned");
    }

    /**
     * Walks every zip entry once. Entries whose names end in ".RSA" (case-sensitive) are parsed as
     * X.509 data unless packageNameOnly is set, while the manifest, matched without regard to
     * case, is parsed in both modes. Returns true only if a certificate entry was seen; IO and
     * certificate errors are printed and end the walk with the result so far.
     */
    private boolean SignatureSchemeV1(String[] args, boolean packageNameOnly, Boolean logging) {

        boolean result = false;
        String APKFilename = args[0];
        try (ZipFile file = new ZipFile(APKFilename)) {
            final Enumeration<? extends ZipEntry> entries = file.entries();
            int certificateNumber = 0;
            int certIndex = 1;
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();

                if (entry.isDirectory()) {
                    continue;
                }

                if (((entry.getName().endsWith(".RSA") && !packageNameOnly))) {
                    Utils.writeLog("Signature Scheme V1 - Certificate File Found");
                    UT.setApkInfo("APK Signing : Scheme", "\"V1\"");
                    result = true;

                    byte[] tempBuffer = new byte[BUFFER_SIZE];

                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    InputStream is = file.getInputStream(entry);

                    int bytes;
                    while ((bytes = is.read(tempBuffer)) != -1) {
                        out.write(tempBuffer, 0, bytes);
                    }
                    out.flush();
                    is.close();

                    byte[] byteArray = out.toByteArray();
                    CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                    Collection<? extends Certificate> c = certificateFactory.generateCertificates(new ByteArrayInputStream(byteArray));
                    Iterator<? extends Certificate> i = c.iterator();
                    // certIndex counts from 1 across all .RSA entries, so a second entry continues
                    // the numbering; each value is the first six hex digits of the RSA modulus, in
                    // quotes.
                    while (i.hasNext()) {
                        Certificate cert = i.next();
                        certificates.add(cert);
                        RSAPublicKey pub = (RSAPublicKey) cert.getPublicKey();
                        String modulus = pub.getModulus().toString(16);
                        UT.setApkInfo("APK Signing : First 6 bytes of modulus of certificate #" + certIndex++,
                                        "\"" + modulus.substring(0, 6) + "\"");
                    }

                    certificateNumber++;
                }

                if (entry.getName().equalsIgnoreCase("AndroidManifest.xml")) {
                    ManifestAttributes manifestAttributes = new ManifestAttributes(logging);

                    int chunkType = 0;
                    int chunkHeaderSize = -1;
                    int chunkSize = 0;
                    int chunkIndex = -1;

                    long fileSize = entry.getSize();
                    byte[] AndroidManifest = new byte[(int) fileSize];
                    InputStream is = file.getInputStream(entry);
                    // The whole entry is read. A short read is reported and the manifest is not
                    // parsed.
                    int bytes = is.readNBytes(AndroidManifest, 0, AndroidManifest.length);
                    is.close();

                    if (bytes != fileSize) {
                        System.out.println("ERROR - Unable to read AndroidManifest.xml from APK" + "\n\n");
                    } else {
                        // Scans byte by byte for the first 16-bit little-endian value equal to
                        // RES_XML_TYPE; a manifest whose first two bytes are 03 00 stops at index
                        // 0. If the scan ends without a match, the check below reports it.
                        for (chunkIndex = -1; ((chunkIndex < fileSize - 2) && (chunkType != RES_XML_TYPE)); ) {
                            chunkIndex++;
                            chunkType = ((AndroidManifest[chunkIndex + 1] & 0xff) << 8) + (AndroidManifest[chunkIndex] & 0xff);
                        }

                        if (chunkType != RES_XML_TYPE) {
                            System.out.println("ERROR - AndroidManifest.xml does not contain XML type chunk" + "\n\n");
                        } else {
                            // Header size and total size follow the type at +2 and +4;
                            // processXMLChunk gets the bytes from the type field onward and starts
                            // its walk at chunkHeaderSize.
                            chunkHeaderSize = ((AndroidManifest[chunkIndex + 3] & 0xff) << 8) + (AndroidManifest[chunkIndex + 2] & 0xff);
                            chunkSize = Utils.uINT32(Arrays.copyOfRange(AndroidManifest, chunkIndex + 4, chunkHeaderSize - chunkIndex));
                            manifestAttributes.processXMLChunk(Arrays.copyOfRange(AndroidManifest, chunkIndex, chunkSize), chunkHeaderSize);
                        }

// APK package information is stored in AndroidManifest.xml, in the manifest header
                        UT.setApkInfo("package", manifestAttributes.getPackageName());
                    }
                }

                file.getInputStream(entry);
            }

        } catch (IOException | CertificateException e) {
            e.printStackTrace();
        }
        return result;
    }

    private boolean SignatureSchemeV2V3(String[] args, Boolean logging) {
        // The whole file goes to APKSigningBlock; false is returned, with a log line when logging
        // is on, if the block is invalid or has no first ID-value pair.
        byte[] APKContents = readAPKFile(args[0]);
        APKSigningBlock ASB = new APKSigningBlock(APKContents);
        IDValuePair IDVP;

        if (!ASB.isAPKSigningBlockValid()) {
            if (logging)
                System.out.println("Invalid APK Signing Block");
            return false;
        } else {
            if ((IDVP = ASB.getFirstIDValuePair()) == null) {
                if (logging)
                    System.out.println("Invalid APK Signing Block");
                return false;
            }
        }

        int IDValuePairNumber = 0;
        // Visits each ID-value pair in order; a pair with a null value is skipped but still
        // numbered, so the keys below keep each pair's position.
        do {
            int ID = IDVP.ID;
            Utils.writeLog("ID Value Pair #" + IDValuePairNumber + " ID = 0x" + String.format("%08x", ID));

            byte[] value = IDVP.value;
            if (value != null) {
                SignerSequence SS = new SignerSequence(value);

                int signerNumber = 0;
                byte[] signer;
                // getSigner yields one signer block per call until it returns null. Each block
                // gets its own Signer that shares UT and is given its number and the pair ID. A
                // parse failure is printed, but that signer's certificates and moduli are still
                // collected.
                while ((signer = SS.getSigner()) != null) {
                    Signer SB = new Signer();
                    SB.setUtils(UT);

                    Utils.writeLog("Signer #" + signerNumber + " Length = " + signer.length);
                    SB.setSignerBlock(signer, signerNumber, ID);
                    if (!SB.parseSignerBlock()) {
                        System.out.println("Signer #" + signerNumber + " ERROR parsing block - null algorithm");
                    }

                    ArrayList<Certificate> temp = SB.getCertificates();
                    for (int i = 0; i < temp.size(); i++) {
                        certificates.add(temp.get(i));
                    }

                    // Moduli are stored under 1-based certificate numbers, null ones are skipped,
                    // and only the first six characters are kept.
                    for (int i = 1; i <= SB.getModulusSize(); i++) {
                        if (SB.getModulus(i - 1) == null) continue;
                        UT.setApkInfo("ID Value Pair #" + (IDValuePairNumber) +
                                        " APK Signing : First 6 bytes of modulus of signer #" + signerNumber +
                                        " certificate #" + i, "\"" +
                                        SB.getModulus(i - 1).substring(0, 6) + "\"");
                    }
                    signerNumber++;
                }
            String tempString;
            // The label follows the pair ID, any other ID is labelled "Invalid", and it is
            // recorded only for pairs whose value is non-null.
            switch (ID) {
                case V2_ID:
                    tempString = "\"V2\"";
                    break;
                case V3_ID:
                    tempString = "\"V3\"";
                    break;
                case V3_1_ID:
                    tempString = "\"V3.1\"";
                    break;
                default:
                    tempString = "\"Invalid\"";
                    break;
            }
            UT.setApkInfo("ID Value Pair #" + (IDValuePairNumber) + " APK Signing : Scheme", tempString);
            }
            IDValuePairNumber++;
        } while ((IDVP = ASB.getNextIDValuePair()) != null);

        // true means a valid block with at least one pair was found, whatever the pairs held.
        return true;
    }
}
