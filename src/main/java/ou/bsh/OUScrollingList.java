/*
 * Shows the workspace's variable names in a single-selection list inside a titled scroll pane, and
 * hands the selected name to the calling workspace's doAction when the user presses Enter or
 * double-clicks. The list stays disabled until the first add call, which merges new names into it
 * in sorted order without duplicates and selects the last one inserted. Only remove empties it
 * again.
 */
package ou.bsh;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class OUScrollingList extends JPanel {
	private JScrollPane jsp;
	private JList classList;
	private DefaultListModel dlm;
	private DefaultListSelectionModel dlsm;
	private OUScrollingList osl;
	private OUWorkspaceInterface callingWorkspace;

	  public OUScrollingList(OUWorkspaceInterface ouw) {
	    callingWorkspace  = ouw;
	    dlm = new DefaultListModel();
	    dlm.setSize(0);
	    classList = new JList(dlm);
	    // The prototype string makes the list size its cells from this one value instead of
	    // measuring every entry.
	    classList.setPrototypeCellValue("ReasonableID");	//Set decent default size
	    classList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); //only allow single object to be selected
	    dlsm = new DefaultListSelectionModel();
	    classList.setSelectionModel(dlsm);
		classList.addKeyListener(new OUSLKeyAdapter());
		classList.addMouseListener(new OUSLMouseAdapter());
	    // Disabled until add supplies content, so an empty list cannot be selected or acted on.
	    classList.setEnabled(false);
	    classList.setFixedCellHeight(-1);
	    jsp = new JScrollPane(classList);
	    jsp.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Variables (Double click to inspect)"), BorderFactory.createEmptyBorder(0,5,5,5)));
	    setLayout(new BorderLayout());
	    add("Center", jsp);
	    osl = this;
	  }

	  public void setFontSize(int size) {
		  classList.setFont( new Font(classList.getFont().getFontName(), classList.getFont().getStyle(), size));
	  }

	  public String getSelectedValue() {
	    return (String)classList.getSelectedValue();
	  }
	  
	  public JList getList() { return classList; }

	  /**
	   * Acts on key release; with no selection the event is ignored and doAction is not called.
	   */
	  private class OUSLKeyAdapter extends KeyAdapter {
		  public void keyReleased(KeyEvent e) {
			  if (e.getKeyCode() == KeyEvent.VK_ENTER) {	//If 'return' pushed
				  if (osl.getSelectedValue() == null) return;	//if nothing selected, ignore
				  callingWorkspace.doAction(osl.getSelectedValue()); //display it
			  }
		 }
	  }
	  
	  private class OUSLMouseAdapter extends MouseAdapter {
		  public void mouseClicked(MouseEvent e) {
			  if (e.getClickCount() == 2) {	//double click
				  if (osl.getSelectedValue() == null) return;	//if nothing selected, ignore
				  callingWorkspace.doAction(osl.getSelectedValue()); //display it
			  }
		  }
	  }
	  
	  /**
	   * Each string not already present goes before the first entry that compares greater or
	   * equal, keeping the model sorted. For example, with [a, c], adding [b] stops the scan at
	   * index 1 and inserts there, giving [a, b, c]. pos then holds the index of the last string
	   * actually inserted.
	   */
	  public void add(ArrayList iStrs) {
		int pos = -1;
		if (classList.isEnabled() == false) classList.setEnabled(true);
		Iterator it = iStrs.iterator();
		while (it.hasNext()) {
			String str = (String)it.next();
				if (!dlm.contains(str)) {	//if not already here
					for (pos = 0; pos < dlm.getSize(); pos++) {
						if (((String)dlm.get(pos)).compareTo(str) >= 0) break;
					}
					dlm.add(pos, str);	//add it in order
				}
		}
		classList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	    // pos stays -1 when iStrs is empty, and then nothing is selected.
	    if (pos >= 0) {
		    if (!classList.isEnabled()) classList.setEnabled(true);
		    classList.setSelectedIndex(pos);
		}
	  }
	  
	  /**
	   * Clears every entry but does not disable the list again.
	   */
	  public void remove() {
		  dlm.removeAllElements();
	  }
	}
