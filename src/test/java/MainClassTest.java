/*
 * Runs the tool's main entry point with argument arrays and checks both what it prints, captured
 * by swapping System.out, and the files it writes into a per-test temporary folder. Helpers build
 * resource paths, read files, and turn a certificate resource into the quoted six-hex-digit
 * modulus prefix that printed lines are compared against. getcertAPK prefixes a fixed GETCERT call
 * that reads an APK and writes DER to cert.der, so APK tests find the first certificate in
 * cert.der and the second in cert_1.der. The JAVA output check also reads the system clipboard, so
 * it needs a non-headless display.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test a job of the tool, each through MainClass.main as a user runs it.
 */
public class MainClassTest {

    /**
     * Gives each test a fresh directory that is deleted afterwards, so output files from one test
     * never satisfy another's assertions.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Relative to the working directory, so the tests must run from the project root.
     */
    private static String res(String name) { return "src/test/resources/" + name; }

    private static byte[] bytes(String path) throws Exception { return Files.readAllBytes(new File(path).toPath()); }

    /**
     * Captures only what main writes through System.out. The finally block restores the real
     * stream even when main throws, otherwise every later test would print into this discarded
     * buffer.
     */
    private static String run(String... args) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            MainClass.main(args);
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    /**
     * Parses the DER resource as an X.509 certificate and takes the first six hex digits of its
     * RSA modulus, wrapped in quotes to match the tool's printed form; a non-RSA key would fail
     * the cast.
     */
    private static String prefix(String der) throws Exception {
        RSAPublicKey key = (RSAPublicKey) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(bytes(res(der)))).getPublicKey();
        return "\"" + key.getModulus().toString(16).substring(0, 6) + "\"";
    }

    private String out(String name) { return new File(folder.getRoot(), name).getPath(); }

    /**
     * The base array has nine elements, so extra arguments land at index 9 onward, after the input
     * file; for example "-LOG", "true" become the tenth and eleventh arguments.
     */
    private String getcertAPK(String apk, String... more) {
        String[] args = {"GETCERT", "-INFORM", "apk", "-OUTFORM", "der", "-OUTFILE", out("cert.der"), "-IN", res(apk)};
        String[] all = Arrays.copyOf(args, args.length + more.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        return run(all);
    }

    @Test
    public void versionPrintsTheVersion() {
        // trim drops the trailing line break that the tool prints.
        assertEquals("SigTools : version 1.5", run("VERSION").trim());
    }

    @Test
    public void derInputIsWrittenInEachOutputForm() throws Exception {
        byte[] alpha = bytes(res("alpha.der")), beta = bytes(res("beta.der"));
        HexFormat hex = HexFormat.of().withUpperCase();
        for (String form : new String[] {"DER", "HEX", "BASE64"}) {
            // Two inputs share one -OUTFILE: the first keeps the name and the second gets "_1"
            // before the extension, so c.HEX and c_1.HEX.
            run("GETCERT", "-INFORM", "DER", "-OUTFORM", form, "-OUTFILE", out("c." + form), "-IN", res("alpha.der"), res("beta.der"));
            byte[] first = bytes(out("c." + form)), second = bytes(out("c_1." + form));
            if (form.equals("DER")) {
                assertArrayEquals(alpha, first);
                assertArrayEquals(beta, second);
            } else if (form.equals("HEX")) {
                // HEX output is expected as uppercase digits with no separators.
                assertEquals(hex.formatHex(alpha), new String(first));
                assertEquals(hex.formatHex(beta), new String(second));
            } else {
                assertEquals(Base64.getEncoder().encodeToString(alpha), new String(first));
                assertEquals(Base64.getEncoder().encodeToString(beta), new String(second));
            }
        }

        // Lowercase "der" and "java" are accepted as forms.
        run("GETCERT", "-INFORM", "der", "-OUTFORM", "java", "-OUTFILE", out("Certs.java"), "-IN", res("alpha.der"), res("beta.der"));
        String java = new String(bytes(out("Certs.java")));
        // The text before the first marker plus one piece per certificate gives 3 pieces for two
        // certificates.
        String[] parts = java.split("// Certificate #");
        assertEquals(3, parts.length);
        // Each match either skips lazily to the next "0x" and keeps its two digits, or eats the
        // tail after the last byte, where the unmatched group becomes empty; "{0x30, 0x82};"
        // yields "3082", which must be uppercase to equal the expected hex.
        assertEquals(hex.formatHex(alpha), parts[1].replaceAll("(?s).*?0x(\\p{XDigit}{2})|.+$", "$1"));
        assertEquals(hex.formatHex(beta), parts[2].replaceAll("(?s).*?0x(\\p{XDigit}{2})|.+$", "$1"));
        // The generated source is also placed on the clipboard, identical to the file.
        assertEquals(java, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }

    @Test
    public void apkSigningBlockGivesSchemesModuliPackageAndCertificates() throws Exception {
        String text = getcertAPK("rotated.apk");
        // rotated.apk carries a V2 pair signed with alpha and a V3 pair signed with beta, and the
        // certificates are written in that order.
        assertTrue(text.contains("ID Value Pair #0 APK Signing : Scheme=\"V2\""));
        assertTrue(text.contains("ID Value Pair #1 APK Signing : Scheme=\"V3\""));
        assertTrue(text.contains("ID Value Pair #0 APK Signing : First 6 bytes of modulus of signer #0 certificate #1=" + prefix("alpha.der")));
        assertTrue(text.contains("ID Value Pair #1 APK Signing : First 6 bytes of modulus of signer #0 certificate #1=" + prefix("beta.der")));
        assertTrue(text.contains("package=\"com.example.sigdemo\""));
        assertArrayEquals(bytes(res("alpha.der")), bytes(out("cert.der")));
        assertArrayEquals(bytes(res("beta.der")), bytes(out("cert_1.der")));
    }

    @Test
    public void proofOfRotationListsOldThenNewKey() throws Exception {
        String text = getcertAPK("rotated.apk");
        // The proof-of-rotation lineage lists the old key as #0 and the new key as #1.
        assertTrue(text.contains("Signer #0 First 6 bytes of modulus of POR certificate #0=" + prefix("alpha.der")));
        assertTrue(text.contains("Signer #0 First 6 bytes of modulus of POR certificate #1=" + prefix("beta.der")));

        // An EC key, signing V2 and rotated to an RSA key in V3, has no modulus line but its certificate is kept.
        text = getcertAPK("ec-rotated.apk");
        assertTrue(text.contains("Signer #0 First 6 bytes of modulus of POR certificate #1="));
        // The EC certificate at #0 has no modulus, so no line names it, yet it is still written as
        // cert.der.
        assertFalse(text.contains("POR certificate #0"));
        assertArrayEquals(bytes(res("ec.der")), bytes(out("cert.der")));
    }

    @Test
    public void v31PairIsNamed() {
        assertTrue(getcertAPK("v31.apk").contains("ID Value Pair #1 APK Signing : Scheme=\"V3.1\""));
    }

    @Test
    public void v1SignersAreNumberedAcrossRsaEntries() throws Exception {
        String text = getcertAPK("v1-two-signers.apk");
        // V1 certificate numbering starts at 1 and continues across the RSA entries of both
        // signers.
        assertTrue(text.contains("APK Signing : Scheme=\"V1\""));
        assertTrue(text.contains("APK Signing : First 6 bytes of modulus of certificate #1=" + prefix("alpha.der")));
        assertTrue(text.contains("APK Signing : First 6 bytes of modulus of certificate #2=" + prefix("beta.der")));
        assertArrayEquals(bytes(res("alpha.der")), bytes(out("cert.der")));
        assertArrayEquals(bytes(res("beta.der")), bytes(out("cert_1.der")));
    }

    @Test
    public void unsignedApkWithLargeManifestStillGivesPackage() {
        // Exact output: an unsigned APK prints no signing lines but still yields the package name.
        assertEquals("APK Unsigned\npackage=\"com.example.sigdemo\"\n", getcertAPK("big-unsigned.apk"));
    }

    @Test
    public void usageErrorsAreReported() {
        // Each usage error prints its message first and the synopsis after it.
        String usage = "SYNOPSIS";
        String text = run();
        assertTrue(text.startsWith("ERROR - No arguments found") && text.contains(usage));
        // No -IN is given.
        text = run("GETCERT", "-INFORM", "DER", "-OUTFORM", "HEX");
        assertTrue(text.startsWith("ERROR - Required argument missing") && text.contains(usage));
        // The first argument is an option instead of a command.
        text = run("-INFORM", "DER", "-OUTFORM", "HEX", "-IN", res("alpha.der"));
        assertTrue(text.startsWith("ERROR - No command found") && text.contains(usage));
        text = run("PUTCERT", "-INFORM", "DER", "-OUTFORM", "HEX", "-IN", res("alpha.der"));
        assertTrue(text.startsWith("ERROR - Invalid command found") && text.contains(usage));
        text = run("GETCERT", "-INFORM", "PEM", "-OUTFORM", "HEX", "-IN", res("alpha.der"));
        assertTrue(text.startsWith("ERROR - Invalid INFORM argument found") && text.contains(usage));
        // A missing -OUTFILE prints only this message, without the synopsis.
        assertEquals("No Output File Specified", run("GETCERT", "-INFORM", "DER", "-OUTFORM", "BASE64", "-IN", res("alpha.der")).trim());
    }

    @Test
    public void logOptionPrintsTheTrace() {
        String text = getcertAPK("rotated.apk", "-LOG", "true");
        assertTrue(text.contains("APK Signing Block Magic String Found") && text.contains("Signer #0 Signed Data Verified"));
        // Without -LOG none of the trace lines appear.
        assertFalse(getcertAPK("rotated.apk").contains("APK Signing Block Magic String Found"));
    }
}
