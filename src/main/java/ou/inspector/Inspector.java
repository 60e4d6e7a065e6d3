/*
 * Opens Swing windows that show a value as a table of rows (name or position, type, value): plain
 * objects are read field by field through reflection, while strings, colours, the ou
 * StringBuilder, collections, maps and arrays each have their own row builder. The static
 * inspector methods look up the shared inspectors map by variable name and either restore the open
 * window or build a new one. Each constructor builds its row vectors and then calls init to lay
 * out and show the frame. Sub-values found while building rows are kept in hm under their
 * first-column text, so that a double-click or Enter on a row can open a child window named
 * "parent.row". Closing a window removes its entry so the same name can be opened again.
 */
package ou.inspector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

import ou.OUAnimatedObject;
import ou.OUColour;
import ou.bsh.OUInterpreterLogger;
import ou.pushbutton.PushButton;

public class Inspector extends JFrame {
	/**
	 * Values reachable from rows, keyed by the exact first-column text of their row (field name,
	 * "[i]", map key text or "String"); spawnInspector reads it only for three-column tables.
	 */
	HashMap<String, Object> hm = new HashMap<String, Object>();
	JTable jt;
	ActionMap am;
	/**
	 * Open windows keyed by dotted variable path, shared by every instance; a lookup here is what
	 * stops a second window opening for the same name.
	 */
	static HashMap<String, Inspector> inspectors = new HashMap<String, Inspector>();
	private PushButton ok;
	/**
	 * Set by the static entry points and spawnInspector after construction, not by any
	 * constructor; both close handlers use it to remove this window from inspectors.
	 */
	private String varName;

	public static OUInterpreterLogger logger = new OUInterpreterLogger();

	/**
	 * Builds the three-column view of a composite value; the first matching instanceof branch
	 * picks both the headers and the row builder. obj must not be null, because a null fails every
	 * instanceof test and then reaches getClass().
	 */
	private Inspector(Object obj, String varName) {
		Vector<String> colV = new Vector<String>();
		Vector all = null;
		if (obj instanceof String) {
			// Inspecting a String
			colV.add("Position");
			colV.add("Type");
			colV.add("Value");
			all = inspectString((String) obj);
		} else if (obj instanceof OUColour) {
			// Inspecting a OUColour
			colV.add("Attribute");
			colV.add("Type");
			colV.add("Value");
			all = inspectOUColour((OUColour) obj);
		} else if (obj instanceof ou.extra.StringBuilder) {
			// Inspecting a StringBuilder
			colV.add("Attribute");
			colV.add("Type");
			colV.add("Value");
			all = inspectStringBuilder((ou.extra.StringBuilder) obj);
		} else if (obj instanceof Collection) {
			// Inspecting a Collection
			colV.add("Position");
			colV.add("Type");
			colV.add("Value");
			all = inspectCollection(obj);
		} else if (obj instanceof Map) {
			// Inspecting a Map
			colV.add("Key");
			colV.add("Type");
			colV.add("Value");
			all = inspectMap(obj);
		} else if (obj.getClass().isArray()) {
			// Inspecting an Array
			colV.add("Array Position");
			colV.add("Type");
			colV.add("Value");
			all = inspectArray(obj);
		} else {
			colV.add("Attribute");
			colV.add("Type");
			colV.add("Value");
			all = inspectObject(obj);
		}

		// Titles nested arrays generically, while an int[] is titled "Array of int"; the ou
		// StringBuilder is titled as java.lang.StringBuilder instead of its own class name.
		if (obj.getClass().isArray()) {
			if (obj.getClass().getComponentType().isArray()) {
				init("Array of arrays", varName, all, colV);
			} else {
				init("Array of " + obj.getClass().getComponentType().getName(), varName, all, colV);
			}
		} else if (obj instanceof ou.extra.StringBuilder) {
			init("java.lang.StringBuilder", varName, all, colV);
		} else {
			init(obj.getClass().getName(), varName, all, colV);
		}

		// The listeners are attached here because jt only exists once init has run.
		jt.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		jt.addMouseListener(new IMouseListener());
		InputMap im = jt.getInputMap();
		// Binds Enter to the same drill-down action as a double-click.
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "EnterAction");
		am = jt.getActionMap();
		am.put("EnterAction", new IAbstractAction());
		im = jt.getInputMap();
	}

	/**
	 * Builds a two-column view of one value: boxed primitives show their primitive type name, a
	 * String is shown quoted, and an OUColour is stored as the object itself so the colour
	 * renderer can paint it. Other types leave both type and value empty.
	 */
	private Inspector(Object obj, String name, boolean isObj) {
		String type = "", value = "";
		OUColour colour = null;
		if (obj instanceof Integer) {
			type = "int";
			value = ((Integer) obj).toString();
		} else if (obj instanceof Character) {
			type = "char";
			value = ((Character) obj).toString();
		} else if (obj instanceof Boolean) {
			type = "boolean";
			value = ((Boolean) obj).toString();
		} else if (obj instanceof Byte) {
			type = "byte";
			value = ((Byte) obj).toString();
		} else if (obj instanceof Short) {
			type = "short";
			value = ((Short) obj).toString();
		} else if (obj instanceof Long) {
			type = "long";
			value = ((Long) obj).toString();
		} else if (obj instanceof Float) {
			type = "float";
			value = ((Float) obj).toString();
		} else if (obj instanceof Double) {
			type = "double";
			value = ((Double) obj).toString();
		} else if (obj instanceof String) {
			type = obj.getClass().getName();
			value = "\"" + (String) obj + "\"";
		} else if (obj.getClass().getName().equals("ou.OUColour")) {
			type = obj.getClass().getName();
			colour = (OUColour) obj;
		}

		Vector<String> colV = new Vector<String>();
		colV.add("Type");
		colV.add("Value");

		Vector<Vector> all = new Vector<Vector>();
		Vector<Object> row = new Vector<Object>();
		row.add(type);
		if (obj.getClass().getName().equals("ou.OUColour")) {
			row.add(colour);
		} else {
			row.add(value);
		}
		all.add(row);

		// This changes only the window title; the row has already been built with the earlier type
		// text.
		if (obj.getClass().isArray()) {
			type = "Array of " + obj.getClass().getComponentType().getName();
		}
		init(type, name, all, colV);

		// Only String and OUColour values can be opened further. With two columns, spawnInspector
		// reads the value cell directly, so a quoted string is reopened as its raw text and a
		// colour opens the red/green/blue view.
		if ((obj instanceof String) || (obj instanceof OUColour)) {
			jt.addMouseListener(new IMouseListener());
			jt.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			InputMap im = jt.getInputMap();
			im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "EnterAction");
			am = jt.getActionMap();
			am.put("EnterAction", new IAbstractAction());
			im = jt.getInputMap();
		}
	}

	/**
	 * Shows a null value as a single row holding the declared class name and the text "null"; no
	 * drill-down listeners are attached.
	 */
	private Inspector(Object o, String cName, String varName) {
		Vector<String> colV = new Vector<String>();
		colV.add("Type");
		colV.add("Value");

		Vector<Vector> all = new Vector<Vector>();
		Vector<String> row = new Vector<String>();
		row.add(cName);
		row.add("null");
		all.add(row);

		init(cName, varName, all, colV);
	}

	/**
	 * Shared by all constructors: builds the table model and table, installs the colour renderer,
	 * sizes and centres the frame, and shows it.
	 */
	private void init(String title, String varName, Vector all, Vector colV) {
		setTitle("Inspector : " + String.format("%s : %s", title, varName));

		ok = new PushButton("OK", "Press to accept");
		ok.setMnemonic(KeyEvent.VK_O);
		ok.addActionListener(new IActionListener());
		addWindowListener(new IWindowAdapter());
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(ok, "North");

		InspectorTableModel itm = new InspectorTableModel(all, colV);
		jt = new JTable(itm);
		jt.validate();
		// Keeps the width but sets the viewport height to the table's full preferred height, so
		// the packed window shows every row without a vertical scrollbar.
		jt.setPreferredScrollableViewportSize(new Dimension((int) jt.getPreferredScrollableViewportSize().getWidth(), (int) jt.getPreferredSize().getHeight()));
		JScrollPane jsp = new JScrollPane(jt);
		getContentPane().add(jsp, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		// JTable chooses renderers by column class, so this applies only to columns whose class
		// the model reports as Color.
		jt.setDefaultRenderer(Color.class, new OUColourRenderer());

		// Table must be opaque to show background colours
		jt.setOpaque(true);

		pack();

		// Centre on MainFrame if MainFrame Exists.
		if (UIManager.get("this.frame") != null) {
			JFrame parent = (JFrame) UIManager.get("this.frame");
			setLocationRelativeTo(parent);
		} else {
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			// For example, a 400-pixel-wide window on a 1920-pixel-wide screen gets x = (1920 -
			// 400) / 2 = 760.
			setLocation(((d.width - getSize().width) / 2), ((d.height - getSize().height) / 2)); // If there is no main frame, centre on screen.
		}

		ok.requestFocus();
		setVisible(true);
		toFront();
	}

	/**
	 * Walks from the runtime class up through its superclasses and stops before Object or
	 * OUAnimatedObject, so their fields are not listed. Subclass fields come first, and static
	 * fields are included. If a subclass and a superclass declare fields with the same name, the
	 * superclass value overwrites the hm entry for that name.
	 */
	private Vector inspectObject(Object obj) {
		Vector<Vector> dataV = new Vector<Vector>();
		Vector<Object> rowV = new Vector<Object>();
		Field[] flds;

		for (Class curclass = obj.getClass(); curclass != Object.class && curclass != OUAnimatedObject.class; curclass = curclass.getSuperclass()) {

			try {
				flds = curclass.getDeclaredFields();

				for (int i = 0; i < flds.length; i++) {
					Field fd = flds[i];
					Class fCls = fd.getType();
					String name = fd.getName();

					rowV.add(name);
					if (fCls.isArray()) {
						rowV.add("array of " + fCls.getComponentType().getName());
						try {
							// setAccessible lets private fields be read; any failure turns the
							// value cell into an explanation instead of a value.
							fd.setAccessible(true);
							hm.put(name, fd.get(obj));
							rowV.add("Inspect array");
						} catch (Exception e) {
							rowV.add("Field cannot be accessed");
						}
					} else {
						rowV.add(fCls.getName());
						// getPublicValue both produces the cell and stores the field value in hm.
						// It returns null for a null or unreadable OUColour field, and that case
						// is shown as "null".
						if (getPublicValue(name, fd, obj) != null) {
							rowV.add(getPublicValue(name, fd, obj));
						} else {
							rowV.add("null");
						}
					}

					if (rowV.size() > 0) {
						dataV.add(rowV);
						rowV = new Vector<Object>();
					}

				}

			} catch (Exception e) {
				System.out.println(e.toString());
			}
		}
		return dataV;
	}

	/**
	 * Produces a length row and one row per char; for "Hi" that is length 2, [0] 'H', [1] 'i'.
	 * Nothing is put in hm, so opening a char row finds no value and nothing opens.
	 */
	private Vector inspectString(String str) {
		Vector<Vector> dataV = new Vector<Vector>();
		Vector<String> rowV = new Vector<String>();

		rowV.add("length");
		rowV.add("int");
		rowV.add(Integer.toString(str.length()));
		dataV.add(rowV);
		rowV = new Vector<String>();
		for (int i = 0; i < str.length(); i++) {
			rowV.add("[" + Integer.toString(i) + "]");
			rowV.add("char");
			rowV.add("'" + Character.toString(str.charAt(i)) + "'");
			dataV.add(rowV);
			rowV = new Vector<String>();
		}

		return dataV;
	}

	/**
	 * Only the red, green and blue components are listed, not alpha.
	 */
	private Vector inspectOUColour(OUColour clr) {
		Vector<Vector> dataV = new Vector<Vector>();
		Vector<String> rowV = new Vector<String>();

		// Inspecting java.awt.Color object
		rowV.add("red");
		rowV.add("int");
		rowV.add(Integer.toString(clr.getRed()));
		dataV.add(rowV);
		rowV = new Vector<String>();

		rowV.add("green");
		rowV.add("int");
		rowV.add(Integer.toString(clr.getGreen()));
		dataV.add(rowV);
		rowV = new Vector<String>();

		rowV.add("blue");
		rowV.add("int");
		rowV.add(Integer.toString(clr.getBlue()));
		dataV.add(rowV);
		rowV = new Vector<String>();

		return dataV;
	}

	private Vector inspectStringBuilder(ou.extra.StringBuilder sb) {
		Vector<Vector> dataV = new Vector<Vector>();
		Vector<String> rowV = new Vector<String>();

		rowV.add("String");
		rowV.add(sb.toString().getClass().getName());
		rowV.add(sb.toString());
		dataV.add(rowV);
		// Storing the text under "String" lets that row be opened as its own string inspector.
		hm.put("String", sb.toString());
		rowV = new Vector<String>();

		rowV.add("capacity");
		rowV.add("int");
		rowV.add(Integer.toString(sb.capacity()));
		dataV.add(rowV);
		rowV = new Vector<String>();

		rowV.add("length");
		rowV.add("int");
		rowV.add(Integer.toString(sb.length()));
		dataV.add(rowV);
		rowV = new Vector<String>();

		return dataV;
	}

	/**
	 * Produces a length row and then one row per element. Primitive elements are shown through
	 * toString and not stored, while object elements, nulls included, are stored in hm under
	 * "[i]". A stored null later opens nothing.
	 */
	private Vector inspectArray(Object obj) {
		Class arrayCls = obj.getClass().getComponentType();
		String clsName = arrayCls.getName();

		Vector<Vector> dataV = new Vector<Vector>();
		Vector<Object> rowV = new Vector<Object>();

		rowV.add("length");
		rowV.add("int");
		rowV.add(Integer.toString(Array.getLength(obj)));
		dataV.add(rowV);
		rowV = new Vector<Object>();

		for (int i = 0; i < Array.getLength(obj); i++) {
			rowV.add("[" + Integer.toString(i) + "]");
			if (arrayCls.isPrimitive()) {
				rowV.add(clsName);
				rowV.add(Array.get(obj, i).toString());
			} else {
				if (Array.get(obj, i) != null) {
					if (Array.get(obj, i) instanceof String) {
						rowV.add(clsName);
						rowV.add("\"" + (String) Array.get(obj, i) + "\"");
					} else if (Array.get(obj, i) instanceof OUColour) {
						rowV.add(clsName);
						rowV.add(Array.get(obj, i));
					} else if (Array.get(obj, i).getClass().isArray()) {
						rowV.add("array of " + Array.get(obj, i).getClass().getComponentType().getName());
						rowV.add("Inspect array");
					} else {
						rowV.add(clsName);
						rowV.add("Inspect object");
					}
				} else {
					rowV.add(clsName);
					rowV.add("null");
				}
				hm.put("[" + Integer.toString(i) + "]", Array.get(obj, i));
			}

			dataV.add(rowV);
			rowV = new Vector<Object>();
		}

		return dataV;
	}

	/**
	 * Element indices follow the collection's iterator order, so for an unordered set "[i]" is a
	 * position in that iteration, not a stable index.
	 */
	private Vector inspectCollection(Object obj) {
		Vector<Vector> dataV = new Vector<Vector>();
		Vector<Object> rowV = new Vector<Object>();

		rowV.add("size");
		rowV.add("int");
		rowV.add(Integer.toString(((Collection) obj).size()));
		dataV.add(rowV);
		rowV = new Vector<Object>();

		Iterator it = ((Collection) obj).iterator();
		int i = 0;

		while (it.hasNext()) {
			Object anObj = it.next();
			rowV.add("[" + Integer.toString(i) + "]");

			if (anObj != null) {
				rowV.add(anObj.getClass().getName());
			} else {
				rowV.add("unknown class");
			}

			// checkForPrimitive is false for null and Boolean, so a Boolean element is shown as
			// "Inspect object" and stored for drill-down.
			if (checkForPrimitive(anObj)) {
				rowV.add(anObj.toString());
			} else {
				if (anObj != null) {
					if (anObj instanceof String) {
						rowV.add("\"" + (String) anObj + "\"");
					} else if (anObj instanceof OUColour) {
						rowV.add(anObj);
					} else if (anObj.getClass().isArray()) {
						// For arrays the class name added above is removed first, so the row still
						// ends with three cells: position, array type, marker.
						rowV.remove(1);
						rowV.add("array of " + anObj.getClass().getComponentType().getName());
						rowV.add("Inspect array");
					} else {
						rowV.add("Inspect object");
					}
				} else {
					rowV.add("null");
				}

				hm.put("[" + Integer.toString(i) + "]", anObj);
			}

			dataV.add(rowV);
			rowV = new Vector<Object>();
			i++;
		}

		return dataV;
	}

	/**
	 * The key text becomes both the first cell and the hm key: a String key "a" becomes ["a"], and
	 * an Integer key 3 becomes [3]. Keys with the same text share one hm entry, and the last one
	 * iterated wins. Boxed-primitive and null values are not stored.
	 */
	private Vector inspectMap(Object obj) {
		Vector<Vector> dataV = new Vector<Vector>();
		Vector<Object> rowV = new Vector<Object>();

		rowV.add("size");
		rowV.add("int");
		rowV.add(Integer.toString(((Map) obj).size()));
		dataV.add(rowV);
		rowV = new Vector<Object>();

		Map h = (Map) obj;
		Set keys = h.entrySet();
		Iterator it = keys.iterator();

		while (it.hasNext()) {
			Object keyObj = it.next();
			Object key = ((Map.Entry) keyObj).getKey();
			String keyStr;

			if (key != null) {
				if (key instanceof String) {
					keyStr = "[\"" + key + "\"]";
				} else {
					keyStr = "[" + key.toString() + "]";
				}
			} else {
				keyStr = "[null]";
			}

			rowV.add(keyStr);

			Object mObj = ((Map.Entry) keyObj).getValue();

			if (mObj != null) {
				rowV.add(mObj.getClass().getName());

				if (checkForPrimitive(mObj)) {
					rowV.add(mObj.toString());
				} else {
					if (mObj instanceof String) {
						rowV.add("\"" + (String) mObj + "\"");
					} else if (mObj instanceof OUColour) {
						rowV.add(mObj);
					} else if (mObj.getClass().isArray()) {
						rowV.remove(1);
						rowV.add("array of " + mObj.getClass().getComponentType().getName());
						rowV.add("Inspect array");
					} else {
						rowV.add("Inspect object");
					}

					hm.put(keyStr, mObj);
				}
			} else {
				rowV.add("unknown class");
				rowV.add("null");
			}

			dataV.add(rowV);
			rowV = new Vector<Object>();
		}

		return dataV;
	}

	private boolean checkForPrimitive(Object obj) {
		// If passed a boxed primitive other than Boolean, return true;

		if (obj instanceof Integer) {
			return true;
		}

		if (obj instanceof Character) {
			return true;
		}

		if (obj instanceof Byte) {
			return true;
		}

		if (obj instanceof Short) {
			return true;
		}

		if (obj instanceof Long) {
			return true;
		}

		if (obj instanceof Float) {
			return true;
		}

		if (obj instanceof Double) {
			return true;
		}

		return false;
	}

	/**
	 * Reads one field as display text: primitives through their typed getters, strings quoted,
	 * other references as "Inspect object", and null as "null". Every non-null reference value is
	 * also stored in hm under name. Any exception yields "Field cannot be accessed".
	 * OUColour-typed fields return the colour object itself, which is null when unread.
	 */
	private Object getPublicValue(String name, Field f, Object o) {
		String str = "";
		Class fCls = f.getType();
		Object obj = null;

		try {
			f.setAccessible(true);
			if (fCls.isPrimitive()) {
				if (fCls.equals(boolean.class)) {
					str = Boolean.toString(f.getBoolean(o));
				}

				if (fCls.equals(char.class)) {
					str = Character.toString(f.getChar(o));
				}

				if (fCls.equals(byte.class)) {
					str = Byte.toString(f.getByte(o));
				}

				if (fCls.equals(short.class)) {
					str = Short.toString(f.getShort(o));
				}

				if (fCls.equals(int.class)) {
					str = Integer.toString(f.getInt(o));
				}

				if (fCls.equals(long.class)) {
					str = Long.toString(f.getLong(o));
				}

				if (fCls.equals(float.class)) {
					str = Float.toString(f.getFloat(o));
				}

				if (fCls.equals(double.class)) {
					str = Double.toString(f.getDouble(o));
				}
			} else {
				obj = f.get(o);

				if (obj != null) {
					if (fCls.equals(Class.forName("java.lang.String"))) {
						str = "\"" + (String) obj + "\"";
						hm.put(name, obj);
					} else if (fCls.equals(Class.forName("ou.OUColour"))) {
						hm.put(name, obj);
					} else {
						str = "Inspect object";
						hm.put(name, obj);
					}
				} else {
					str = "null";
				}
			}
		} catch (Exception e) {
			str = "Field cannot be accessed";
		}

		// Colour fields return the colour itself so the renderer can show it
		if (fCls.equals(OUColour.class)) {
			return obj;
		}

		return str;
	}

	/**
	 * OK hides and disposes this window and frees its name in inspectors.
	 */
	private class IActionListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			setVisible(false);
			inspectors.remove(varName);
			dispose();
		}
	}

	/**
	 * Closing the window through its frame has the same effect as OK.
	 */
	private class IWindowAdapter extends WindowAdapter {
		public void windowClosing(WindowEvent we) {
			setVisible(false);
			inspectors.remove(varName);
			dispose();
		}
	}

	private class IMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() == 2) {
				spawnInspector();
			}
		}
	}

	private class IAbstractAction extends AbstractAction {

		public void actionPerformed(ActionEvent ae) {
			spawnInspector();
		}

	}

	/**
	 * Opens a child for the selected row, named as the parent name plus "." plus the first cell,
	 * so row [2] of p becomes "p.[2]". An open child with that name is restored instead. Column
	 * indices are converted from model to view so the right cells are read after columns are
	 * dragged. Any Throwable is logged, not propagated.
	 */
	private void spawnInspector() {
		Object obj = null;

		if (jt.getSelectedRow() != -1) {
			try {

				int colZero = jt.convertColumnIndexToView(0);
				int colOne = jt.convertColumnIndexToView(1);
				String subName = varName + "." + (String) jt.getValueAt(jt.getSelectedRow(), colZero);

				logger.printf("[inspector] subitem %s\n", subName);
				Inspector inspector = inspectors.get(subName);

				if (inspector != null) {
					inspector.setState(Frame.NORMAL);
					inspector.toFront();
					return;
				}

				// Three-column tables resolve the row through hm; two-column single-value tables
				// take the value cell itself.
				if (jt.getColumnCount() == 3) {
					obj = hm.get(jt.getValueAt(jt.getSelectedRow(), colZero));
				} else {
					obj = jt.getValueAt(jt.getSelectedRow(), colOne);

					// Strip the surrounding quotes from the displayed value
					if (obj instanceof String) {
						String tmp = (String) obj;
						// Drops the first and last characters, so the quoted cell "Hi" becomes Hi.
						obj = tmp.substring(1, tmp.length() - 1);
					}
				}

				// A null here means the row had nothing stored, such as a primitive or a char, so
				// no window opens.
				if (obj != null) {
					inspector = new Inspector(obj, subName);
					inspector.varName = subName;
					inspectors.put(subName, inspector);
				}
			} catch (Throwable t) {

				logger.printStacktrace(t);
			}
		}
	}

	/**
	 * Entry point: restores the window open under varName, or builds one. isObj selects the
	 * composite table view over the single-value view.
	 */
	public static void inspector(String varName, Object o, boolean isObj) {
		Inspector inspector = inspectors.get(varName);

		if (inspector != null) {
			logger.printf("[inspector] bring %s to front\n", varName);
			inspector.setState(Frame.NORMAL);
			inspector.toFront();
		} else {
			logger.printf("[inspector] inspect %s\n", varName);

			if (isObj) {
				inspector = new Inspector(o, varName);
			} else {
				inspector = new Inspector(o, varName, false);
			}

			inspector.varName = varName;
			inspectors.put(varName, inspector);
		}
	}

	/**
	 * Entry point for a null value whose declared class name is known.
	 */
	public static void inspector(String varName, Object obj, String cName) {
		Inspector inspector = inspectors.get(varName);

		if (inspector != null) {
			logger.printf("[inspector] bring %s to front\n", varName);
			inspector.setState(Frame.NORMAL);
			inspector.toFront();
		} else {
			logger.printf("[inspector] inspect %s\n", varName);
			inspector = new Inspector(obj, cName, varName);
			inspector.varName = varName;
			inspectors.put(varName, inspector);
		}
	}

	public static void closeAllInspectors() {
		if (inspectors == null) {
			return;
		}

		for (Inspector inspector : inspectors.values()) {
			inspector.setVisible(false);
			inspector.dispose();
		}

		inspectors.clear();
	}

	/**
	 * The name is removed even when no window was found for it.
	 */
	public static void closeInspector(String name) {
		if (inspectors == null) {
			return;
		}

		Inspector inspector = inspectors.get(name);

		if (inspector != null) {
			logger.printf("[inspector] close inspector %s\n", name);
			inspector.setVisible(false);
			inspector.dispose();
		}

		inspectors.remove(name);
	}

	/**
	 * Passing null turns off the current logger instead of replacing it.
	 */
	public static void setLogger(OUInterpreterLogger aLogger) {
		if (aLogger == null) {
			logger.disableLogging();
		} else {
			logger = aLogger;
		}
	}

	public static void main(String[] args) {
		String str = "Hello";
		// Opens the null-value view, with "str" shown as the class and "Hello" as the variable
		// name.
		Inspector i = new Inspector("test", "str", str);
		i.setVisible(true);
	}
}
