/* Stand-in for the platform: the grid of an entry: its selected rows and focused cell. */
package kd.bos.form.control;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private String focusCell;

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        this.selectRows = rows;
    }

    public void focusCell(int row, String fieldKey) {
        focusCell = fieldKey + "#" + row;
    }

    /** The last focused cell as "field#row", or null. */
    public String getFocusCell() {
        return focusCell;
    }
}
