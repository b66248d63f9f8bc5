import java.util.ArrayList;

public class CommandLineParser {

    public static final int ERROR_SUCCESS               =  0;
    public static final int ERROR_NO_ARGUMENTS          = -1;
    public static final int ERROR_REQUIRED_MISSING      = -2;
    public static final int ERROR_INVALID_COMMAND       = -3;

    ArrayList<Option> Options = new ArrayList<>();
    String command;

    public void addOption(String name, String alternateName, Boolean required, String description, Boolean hidden){
        Option option = new Option();
        option.name = name;
        option.alternateName = alternateName;
        option.required = required;
        option.description = description;
        option.hidden = hidden;
        Options.add(option);
    }
    /**
     * The first argument must be the command, not a flag. Flags match option names only, not
     * alternateName, case-insensitively, after one leading "-". Values go to the last matched
     * option and are stored as given. An unmatched flag leaves values going to the previous option.
     */
    public int parse(String[] args){

        int result      = ERROR_SUCCESS;
        // Placeholder that takes the command word and any values before the first matched flag.
        Option option   = new Option();

        if(args.length > 0) {
            if( !args[0].startsWith("-") ){
                //  first argument is the command.
                command = args[0];
                for(String arg:args){
                    if(arg.startsWith("-")){
                        arg = arg.substring(1,arg.length());
                        for(Option op:Options){
                            if(op.name.equalsIgnoreCase(arg)){
                                option = op;
                            }
                        }
                    }else if(option != null){
                        // multiple values are stored as a comma delimited string
                        if(option.value.length() > 0){
                            option.value += ",";
                        }
                        option.value += arg;
                    }
                }
            }else{
                result = ERROR_INVALID_COMMAND;
            }
            // Check that all the required arguments are present, when a command was read
            for(Option op:Options){
                if( op.required == true && op.value.isEmpty() && command != null){
                    result = ERROR_REQUIRED_MISSING;
                }
            }
        }else {
            result = ERROR_NO_ARGUMENTS;
        }
        return result;
    }

    public String getCommand(){
        return command;
    }
    /**
     * Matches case-insensitively, and unknown names give "" rather than null.
     */
    public String getOptionValue(String optionName){

        for(Option op:Options){
            if(op.name.equalsIgnoreCase(optionName)){
                return op.value;
            }
        }
        return "";
    }
}
