/**
 * One string pool entry: its decoded text and, once assigned, its resource ID.
 */
public class StringPoolElement {
    public String name;
    public long resourceID; 
}
