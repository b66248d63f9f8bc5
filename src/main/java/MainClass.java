/**
 * Runs a command-line tool that reads certificates from APK or DER input files and hands them to
 * Output. main registers the options, parses the arguments into a CommandLineParser, and then
 * dispatches on the command word in any case. The parse result only matters for GETCERT: success
 * runs processGETCERT, and each error code prints a message followed by USAGE. VERSION prints the
 * version whatever the options are, and any other word prints USAGE. processGETCERT reads its
 * settings back from the parser by option name, sets the shared Utils.logging flag, and chooses
 * the reader by INFORM.
 */
public class MainClass {

    private static final String APPNAME            = "SigTools";
    private static final String GETCERT_COMMAND    = "GETCERT";
    private static final String GETVERSION_COMMAND = "VERSION";

    private static final String versionNumber      = "1.5";
    /**
     * Size of the fixed certificate array used for DER input; the APK path gets its array from the
     * reader instead.
     */
    private static final int    MAX_CERTIFICATES   = 10;

    private static final String   TAB1                  = "    ";
    private static final String   TAB2                  = TAB1+TAB1;
    private static final String   TAB3                  = TAB1+TAB1+TAB1;
    private static final String   TAB4                  = TAB1+TAB1+TAB1+TAB1;

    private static final String   USAGE        = "NAME\n"+
                                                 TAB2+"SigTools - Converts a certificate (either a direct DER formatted file or from an APK) into\n"+
                                                 TAB2+"a byte array.  The output is formatted as a java class, string of bytes or a DER file\n"+
                                                 TAB2+"and is copied to the clipboard.  The output can also be written to a file (for JAVA or DER OUTFORM)\n\n"+
                                                 "SYNOPSIS\n"+
                                                 TAB2+"java -jar SigTools COMMAND -INFORM [DER|APK] -OUTFORM [BASE64|HEX|JAVA|DER] [-OUTFILE filename] -IN FILENAME [FILENAME]...[ARGUMENTS]\n\n"+
                                                 "DESCRIPTION\n"+
                                                 TAB2+"Commands:\n"+
                                                 TAB3+GETCERT_COMMAND+"    Read the certificate\n"+
                                                 TAB3+GETVERSION_COMMAND+"    Get the version of this JAR\n"+
                                                 TAB2+"Arguments:\n"+
                                                 TAB3+"INFORM    (REQUIRED) Format of the input file.  Either APK or DER\n"+
                                                 TAB3+"OUTFORM    (REQUIRED) Format of the output.\n"+
                                                 TAB4+"BASE64 - a Base64 string representing the bytes in the certificate\n"+
                                                 TAB4+"JAVA - a Java class with public byte array member(s) initialized with the certificate bytes\n"+
                                                 TAB4+"HEX - a HEX string representing the bytes in the certificate\n"+
                                                 TAB4+"DER - the certificate itself.  Most important if extracting from APK file\n"+
                                                 TAB3+"IN    (REQUIRED) A space separated list of file names (NOTE be sure to surround with quote if there is a space in the name\n"+
                                                 TAB3+"OUTFILE    (Optional) If JAVA is used as the OUTFORM the output file name";

    public static void main(String[] args) {
        CommandLineParser commandLineParser = new CommandLineParser();
        initializeCommandLineParser(commandLineParser);
        int parserResult = commandLineParser.parse(args);
        processCommand(commandLineParser,parserResult);
    }
    private static void initializeCommandLineParser(CommandLineParser clp) {
        // The first three options are required, so parse reports ERROR_REQUIRED_MISSING if any has
        // no value once a command was read. For example, "GETCERT -INFORM DER -IN a.der" without
        // OUTFORM fails this way.
        clp.addOption("INFORM", "", true, "Form of the input file", false);
        clp.addOption("OUTFORM", "", true, "Format of the output", false);
        clp.addOption("IN", "", true, "Input file(s)", false);
        clp.addOption("OUTFILE", "", false, "Output file name", false);
        // parse matches flags by name only, so this hidden option must be given as -LOG. Its value
        // turns logging on only when it equals TRUE in any case, so "-LOG true yes" collects
        // "true,yes" and leaves logging off.
        clp.addOption("LOG", "L", false, "Turn Logging On", true);
    }
    /**
     * The result code is ignored for VERSION and for unknown commands; "version" alone still
     * prints the version even though the required options are missing.
     */
    private static void processCommand(CommandLineParser parser, int result) {
        // without a command, fall through to the parser error reporting
        switch (parser.getCommand() == null ? GETCERT_COMMAND : parser.getCommand().toUpperCase()){
            case GETCERT_COMMAND:{
                switch (result){
                    case     CommandLineParser.ERROR_SUCCESS       : {
                        processGETCERT(parser);
                        break;
                    }
                    // Reached only when args is empty, since the command is then null and the
                    // switch above takes the GETCERT branch.
                    case     CommandLineParser.ERROR_NO_ARGUMENTS  : {
                        System.out.println( "ERROR - No arguments found\n\n"+ USAGE);
                        break;
                    }
                    case     CommandLineParser.ERROR_REQUIRED_MISSING : {
                        System.out.println( "ERROR - Required argument missing\n\n"+ USAGE);
                        break;
                    }
                    // Set when the first argument starts with "-". parse then skips the
                    // required-option check because no command was read, so this code is not
                    // overwritten.
                    case     CommandLineParser.ERROR_INVALID_COMMAND : {
                        System.out.println( "ERROR - No command found\n\n"+ USAGE);
                        break;
                    }
                }
                break;
            }
            case     GETVERSION_COMMAND : {
                System.out.println( APPNAME + " : version "+versionNumber );
                break;
            }
            // Unknown command words end here even when parse succeeded.
            default : {
                System.out.println( "ERROR - Invalid command found\n\n"+ USAGE);
                break;
            }
        }
    }
    private static void processGETCERT(CommandLineParser parser){

        Output outPut = new Output();

        // Sets the shared flag that APKSigningBlock checks before printing; the same test is
        // repeated below to pass logging as an argument.
        Utils.logging = parser.getOptionValue("log").equalsIgnoreCase("TRUE");

        // Upper-cased here, so "apk" works too.
        switch (parser.getOptionValue("INFORM").toUpperCase()){

            case "APK" : {

                ReadBytesFromAPKFile apkReader = new ReadBytesFromAPKFile();
                // IN comes back comma-joined from parse, so splitting on commas restores the
                // separate names: "-IN a.apk b.apk" becomes {"a.apk","b.apk"}. A name that
                // contains a comma is split too.
                apkReader.ReadBytesFromAPKFile(parser.getOptionValue("IN").split(","),parser.getOptionValue("log").equalsIgnoreCase("TRUE"));
                byte[][]    certificates = apkReader.getCertificates();
                // OUTFORM is upper-cased here, so a value given in lower case reaches Output in
                // upper case.
                outPut.writeOutput(certificates,parser.getOptionValue("OUTFORM").toUpperCase(),parser.getOptionValue("OUTFILE"),parser.getOptionValue("log").equalsIgnoreCase("TRUE"));
                // APK input also yields info from the reader, which a second writeOutput overload
                // writes after the certificates.
                outPut.writeOutput(apkReader.getApkInfo());

                break;
            }
            case "DER" : {
                // A fixed array of MAX_CERTIFICATES entries is created here and passed to the
                // reader together with that limit.
                byte[][]    certificates    = new byte[MAX_CERTIFICATES][];

                ReadBytesFromDERFile derReader = new ReadBytesFromDERFile();
                derReader.ReadBytesFromDERFile(parser.getOptionValue("IN").split(","),certificates,MAX_CERTIFICATES);
                outPut.writeOutput(certificates,parser.getOptionValue("OUTFORM").toUpperCase(),parser.getOptionValue("OUTFILE"),parser.getOptionValue("log").equalsIgnoreCase("TRUE"));

                break;
            }

            // Reached for any INFORM other than APK or DER after upper-casing, such as PEM.
            default: {
                System.out.println( "ERROR - Invalid INFORM argument found\n\n"+ USAGE);
            }
        }
    }
}
