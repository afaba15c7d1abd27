/* Stand-in for the platform: the parent field of a tree-shaped base data. */
package kd.bos.entity.property;

public class ParentBasedataProp extends BasedataProp {
    private final String longNumberDLM = ".";

    public String getLongNumberDLM() {
        return longNumberDLM;
    }
}
