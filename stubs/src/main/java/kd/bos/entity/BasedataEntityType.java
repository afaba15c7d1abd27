/* Stand-in for the platform: the type of a base data. */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    private String controller;

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return "number";
    }

    /** The class name of the base data controller that adds core filters to lookups, or null. */
    public String getController() {
        return controller;
    }

    public void setController(String controller) {
        this.controller = controller;
    }
}
