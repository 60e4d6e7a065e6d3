/*
 * Paints cells holding an exact OUColour. An unselected cell is a plain swatch, because its text
 * is cleared and its foreground matches the colour. A selected cell shows the colour's name in
 * selection colours. Every other value gets default rendering after the saved colours and
 * accessible name are restored, which is needed because one component is reused for every cell.
 */
package ou.inspector;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import ou.OUColour;

/**
 *   Renderer that displays all OUColours in the TableView
 *   with their colour so that the user can visualise the
 *   colour selected.
 */

public class OUColourRenderer extends DefaultTableCellRenderer {
     
  /**
   * Captured at construction so that non-colour cells can undo changes left by an earlier colour
   * cell.
   */
  Color origBackground = getBackground();
  Color origForeground = getForeground();
  
  public Component getTableCellRendererComponent(JTable table, Object color,
    boolean isSelected, boolean hasFocus, int row, int column)  {

	  // Requires the exact class, so subclasses of OUColour are rendered as ordinary text.
	  if ((color != null) && (color.getClass().equals(OUColour.class)))  {

		  String clr = color.toString();
		  // Strips the class-name prefix from the colour's toString text to get the display name.
		  if (clr.contains("[")) clr = clr.replaceFirst("ou.OUColour", "");
		  else clr = clr.replaceFirst("OUColour.", "");
		  setValue(clr);
		  getAccessibleContext().setAccessibleName(color.toString().replaceFirst("OUColour.", ""));

		  Color newColor;
		  if (isSelected)  {
			  newColor = table.getSelectionBackground();
			  setForeground(table.getSelectionForeground());
		  }
		  else
		  {
			  setValue("");			  
			  newColor = (Color) color;
			  setForeground(newColor);
		  }
		  setBackground(newColor);
 
	  } else {

		  setBackground(origBackground);
		  setForeground(origForeground);
		  getAccessibleContext().setAccessibleName(null);
		  super.getTableCellRendererComponent(table, color, isSelected, hasFocus, row, column);
	  }

	  return this;
  }   
}
