/**
 * Holds one command-line option's names, flags, description and value, initially empty.
 */
public class Option {
    public String name;
    public String alternateName;
    public Boolean required;
    public String description;
    public Boolean hidden;
    public String value = "";
}
