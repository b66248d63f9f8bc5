/*
 * Reads a proof-of-rotation blob: the constructor splits off a leading four-byte version code, and
 * parseLevels splits the remaining bytes into length-prefixed porLevel records. Every record after
 * the first must carry a signature over its signedData that verifies with the previous record's
 * certificate key and algorithm. Only the first record and those that pass get parseSignedData;
 * failures are printed and the loop continues.
 */
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Arrays;

public class porStructure
{
    byte[] proof_Of_Rotation;
    /**
     * Read offset into proof_Of_Rotation; it is never reset, so a second parseLevels call adds no
     * levels.
     */
    int porStructurePtr=0;
    int versionCode=0;
    ArrayList<porLevel> porLevels= new ArrayList<>();

    porStructure(byte[] proof_Of_Rotation)
    {
        this.versionCode=Utils.uINT32(Arrays.copyOfRange(proof_Of_Rotation,0,4));
        this.proof_Of_Rotation= Arrays.copyOfRange(proof_Of_Rotation,4,proof_Of_Rotation.length);
    }

    public void parseLevels()
    {
        int levelSequenceLength= this.proof_Of_Rotation.length-4;
        while(porStructurePtr<levelSequenceLength)
        {
            // Each level is a four-byte length from Utils.uINT32 followed by that many bytes; a
            // length of 20 at offset 0 copies bytes 4 to 24 and leaves the pointer at 24.
            int levelLength = Utils.uINT32(Arrays.copyOfRange(this.proof_Of_Rotation,porStructurePtr, porStructurePtr+=4));
            porLevels.add(new porLevel(Arrays.copyOfRange(this.proof_Of_Rotation,porStructurePtr, porStructurePtr+=levelLength)));
            porLevels.get(porLevels.size()-1).parseLevel();
        }
        int porLevelPtr=-1;
        //Verifying the data of each por record
        while(++porLevelPtr<porLevels.size())
        {
            PublicKey PK;
            Signature sv;
            // The first level has no predecessor, so it skips verification and parses its signed
            // data directly.
            int previousPORLevelPtr=porLevelPtr-1;
            try
            {
                if(previousPORLevelPtr >=0) {
                    // A level whose certificate was not read leaves a null key, which initVerify rejects.
                    PK = porLevels.get(previousPORLevelPtr).sd_cert == null ? null : porLevels.get(previousPORLevelPtr).sd_cert.getPublicKey();
                    sv = Signature.getInstance(Utils.SignatureAlgorithm(porLevels.get(previousPORLevelPtr).sigAlg));
                    sv.initVerify(PK);
                    sv.update(porLevels.get(porLevelPtr).signedData);
                    if (!sv.verify(porLevels.get(porLevelPtr).signature))
                    {
                        System.out.println("Unable to verify signature of certificate #" + porLevelPtr +" using "+ Utils.SignatureAlgorithm(porLevels.get(previousPORLevelPtr).sigAlg)+" when verifying Proof-of-rotation record");
                        // Only this level's parseSignedData is skipped; later levels are still
                        // checked.
                        continue;
                    }
                }
                porLevels.get(porLevelPtr).parseSignedData();
            }
            catch(NoSuchAlgorithmException e)
            {
                // Any caught exception also skips parseSignedData for the current level.
                System.out.println("Signer # Invalid Signature Algorithm");
            }
            catch(SignatureException e)
            {
                System.out.println("Signer # Signature Exception");
            }
            catch (InvalidKeyException e)
            {
                System.out.println("Signer # Invalid Public Key");
            }

        }
    }
}
