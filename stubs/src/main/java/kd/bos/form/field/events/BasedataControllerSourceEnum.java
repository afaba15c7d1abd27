/* Stand-in for the platform: where a base data lookup comes from. */
package kd.bos.form.field.events;

public enum BasedataControllerSourceEnum {
    F7, FUZZY, TREE, LIST
}
