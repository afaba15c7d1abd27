/* Stand-in for the platform: the editor of a field (of one row when row >= 0); must-input goes to the view. */
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.mvc.FormView;

public class FieldEdit extends Control {
    private int row = -1;

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public void setMustInput(boolean mustInput) {
        ((FormView) getView()).putState(FormView.MUST_INPUT, getKey(), row, mustInput);
    }
}
