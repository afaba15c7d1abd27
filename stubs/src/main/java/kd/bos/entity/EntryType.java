/* Stand-in for the platform: the row type of an entry; its parent is the owning type. */
package kd.bos.entity;

import kd.bos.entity.property.IntegerProp;

public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name);
        IntegerProp seq = new IntegerProp();
        seq.setName("seq");
        seq.setAlias("fseq");
        addProperty(seq);
    }
}
