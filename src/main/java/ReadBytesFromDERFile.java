/*
 * Loads each file named in args as raw bytes into the caller's certificates array, reading at most
 * maxCertificates paths.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ReadBytesFromDERFile {

    public byte[][] ReadBytesFromDERFile(String[] args, byte[][] certificates, int maxCertificates) {
        int certificateNumber = 0;

        for (int numberOfCerts = 0; (numberOfCerts <= args.length - 1) &&
                (numberOfCerts < maxCertificates); numberOfCerts++) {
            Path path = Paths.get(args[numberOfCerts]);
            try {
                byte[] data = Files.readAllBytes(path);
                // The slot index advances only after a successful read, so a failed file leaves no
                // gap and the next file fills that slot.
                certificates[certificateNumber++] = data;
            } catch (IOException e) {
                System.out.println("ERROR reading from DER file");
            }
        }
        return certificates;
    }
}
