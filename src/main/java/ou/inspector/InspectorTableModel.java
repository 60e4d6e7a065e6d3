package ou.inspector;

import java.awt.Color;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * Read-only model for the Inspector's table. A column that holds a colour reports Color.class, so
 * the table paints it with OUColourRenderer.
 */
public class InspectorTableModel extends DefaultTableModel {

    public InspectorTableModel(Vector rows, Vector columnNames) {
        super(rows, columnNames);
    }

    public boolean isCellEditable(int row, int column) {
        return false;
    }

    public Class<?> getColumnClass(int column) {
        for (int row = 0; row < getRowCount(); row++)
            if (getValueAt(row, column) instanceof Color) return Color.class;
        return Object.class;
    }
}
