/*
 * Turns collected results into console text, files and clipboard contents. One writeOutput
 * overload prints a map as sorted key=value lines; the other picks a certificate format by name
 * and hands the byte arrays to the matching writer. The Base64, DER and hex writers store one file
 * per certificate, naming each through formatFileNameWithNumber, and the Java, Base64 and hex
 * writers also place text on the system clipboard.
 */
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.TreeMap;

public class Output {

    /**
     * Returns false only for a null or empty map. The TreeMap copy orders lines by String
     * comparison of the keys, so "APK Signing : Scheme" prints before "package" because upper-case
     * letters sort before lower-case ones.
     */
    public boolean writeOutput(HashMap<String, String> info) {
        boolean bResult = false;

        if ((info == null) || (info.isEmpty()))
            return bResult;

        bResult = true;
        TreeMap<String, String> alphabetical = new TreeMap<String, String>(info);
        for(String s : alphabetical.keySet()) {
            System.out.println(s + "=" + alphabetical.get(s));
        }
        return bResult;
    }
    /**
     * outForm must match one of the four upper-case names exactly; anything else returns false
     * without writing. A true result only means the format was recognised, since the writers print
     * IO errors instead of returning them.
     */
    public boolean writeOutput(byte[][] certificates, String outForm, String outFile, Boolean logging) {
        boolean result = true;

        switch (outForm) {
            case "JAVA":
                writeJAVA(certificates, outFile, logging);
                break;
            case "BASE64":
                writeBase64(certificates, outFile, logging);
                break;
            case "DER":
                writeDER(certificates, outFile);
                break;
            case "HEX":
                writeHEX(certificates, outFile, logging);
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Builds Java source declaring one byte array per non-null certificate, numbered from 0 in
     * array order with null slots not counted. The text is always copied to the clipboard and is
     * written to outFile only when a name is given.
     */
    private void writeJAVA(byte[][] certificates, String outFile, Boolean logging) {
        String TAB1 = "    ";
        String TAB2 = "        ";
        String TAB3 = "            ";

        int certificateNumber = 0;
        String finalstring = "package <your package name here>\n\n" +
                "public class AllowedSigningCertificates {\n" + TAB1 +
                "public byte [][] AllowedCertByteArrays = new byte[][] {\n" + TAB2 +
                "{\n";
        for (byte[] c : certificates) {
            if (c != null) {
                if (certificateNumber > 0)
                    finalstring += ",\n" + TAB2 + "{\n";

                finalstring += TAB3 + "// Certificate #" + certificateNumber++ + "\n" + TAB3;

                // j counts the bytes on the current line, and a line break follows every tenth
                // byte, so a 25-byte certificate is laid out in lines of 10, 10 and 5. The loop
                // stops one short so the last byte is written without a trailing comma.
                int j = 0;
                for (int i = 0; i < c.length - 1; i++) {
                    finalstring += "(byte) " + String.format("0x%02X", c[i]) + ", ";
                    if (j == 9) {
                        finalstring += "\n" + TAB3;
                        j = 0;
                    } else {
                        j++;
                    }
                }
                finalstring += "(byte) " + String.format("0x%02X", c[c.length - 1]) + "\n" + TAB2 + "}";
            }
        }
        finalstring += "\n" + TAB1 + "};\n}";

// Copy java output to clipboard if possible
        Clipboard clipBoard = Toolkit.getDefaultToolkit().getSystemClipboard();
        clipBoard.setContents(new StringSelection(finalstring), null);

        if (logging)
            System.out.println(finalstring);

        // The file gets the same text as the clipboard, encoded with the platform default charset
        // by getBytes.
        if ((outFile!= null) && !outFile.isEmpty()) {
            try {
                File certFile = new File(outFile);
                FileOutputStream FO = new FileOutputStream(certFile);
                FO.write(finalstring.getBytes());
                FO.close();
            } catch (IOException e) {
                System.out.println("IOException writing output file");
            }
        }
    }

    private void writeBase64(byte[][] certificates, String outFile, Boolean logging) {
        String finalstring = "";

        // Nothing is written, logged or copied when no output file is given; that is reported.
        if ((outFile != null && !outFile.isEmpty())) {
            for (int counter = 0; counter < certificates.length; counter++) {
                try {
                    if (certificates[counter] != null) {
                        finalstring = Base64.getEncoder().encodeToString(certificates[counter]);
                        if (logging)
                            System.out.println("Base64 of Certificate #" + counter + ": " + finalstring);
                        // Names come from the array index, not from a count of written files: with
                        // a null at index 1, "cert.b64" is followed directly by "cert_2.b64".
                        File certFile = new File(formatFileNameWithNumber(outFile, counter));
                        FileOutputStream FO = new FileOutputStream(certFile);
                        FO.write(finalstring.getBytes());
                        FO.close();
                    }
                } catch (IOException e) {
                    System.out.println("IOException writing output file");
                }
                // Only index 0 reaches the clipboard; if that slot is null, finalstring is still
                // the empty string and that is what gets copied.
                if (counter == 0) {
// Copy base64 output to clipboard if possible
                    Clipboard clipBoard = Toolkit.getDefaultToolkit().getSystemClipboard();
                    clipBoard.setContents(new StringSelection(finalstring), null);
                }
            }

        } else
            System.out.println("No Output File Specified");
    }

    /**
     * Writes each non-null certificate's bytes unchanged, one file each, with no clipboard copy or
     * logging.
     */
    private void writeDER(byte[][] certificates, String outFile) {
        if ((outFile != null) && !outFile.isEmpty()) {
        for (int counter = 0; counter < certificates.length; counter++) {
            try {
                if (certificates[counter] != null) {
                    File certFile = new File(formatFileNameWithNumber(outFile, counter));
                    FileOutputStream FO = new FileOutputStream(certFile);
                    FO.write(certificates[counter]);
                    FO.close();
                }
            } catch (IOException e) {
                System.out.println("IOException writing output file");
            }
        }
        } else
            System.out.println("No Output File Specified");
    }

    private void writeHEX(byte[][] certificates, String outFile, Boolean logging) {
        String finalstring = "";

        if ((outFile != null) && !outFile.isEmpty()) {
            for (int counter = 0; counter < certificates.length; counter++) {
                try {
                    if (certificates[counter] != null) {
                        // Reset for each certificate so every file holds only its own hex text.
                        finalstring="";
                        // %02X on a byte gives two upper-case digits with negative values shown
                        // unsigned, so byte -1 becomes FF and the text is twice the byte length.
                        for (int i = 0; i < certificates[counter].length; i++ )
                            finalstring += String.format("%02X",certificates[counter][i]);
                        if (logging)
                            System.out.println("Hex of Certificate #" + counter + ": " + finalstring);

                        File certFile = new File(formatFileNameWithNumber(outFile, counter));
                        FileOutputStream FO = new FileOutputStream(certFile);
                        FO.write(finalstring.getBytes());
                        FO.close();
                    }
                } catch (IOException e) {
                    System.out.println("IOException writing output file");
                }
                // As in the Base64 writer, only index 0 is copied to the clipboard, as an empty
                // string when that slot is null.
                if (counter == 0) {
// Copy hex output to clipboard if possible
                    Clipboard clipBoard = Toolkit.getDefaultToolkit().getSystemClipboard();
                    clipBoard.setContents(new StringSelection(finalstring), null);
                }
            }
        } else
            System.out.println("No Output File Specified");
    }

    /**
     * Index 0 keeps the given name; other indexes insert "_n" before the last dot, or append it
     * when there is no dot: ("cert.der", 2) gives "cert_2.der" and ("cert", 2) gives "cert_2".
     */
    private String formatFileNameWithNumber(String fileName, int number) {
        if (number == 0)
            return fileName;

        if (fileName.lastIndexOf(".") < 0)
            return fileName + "_" + number;

        String prefix = fileName.substring(0, fileName.lastIndexOf("."));
        String suffix = fileName.substring(fileName.lastIndexOf("."));

        return prefix + "_" + number + suffix;
    }
}
