/*
 * Implements a Swing workspace window in which the user selects Java text in a code pane and has
 * an OUInterpreter_dynamic run it, with output and variables shown beside it. evaluateSelected
 * hands the text to evaluateString. That method strips comments and points System.out and
 * System.err at a pipe. It then starts an EvalThread to evaluate, a DisplayPaneThread to copy the
 * pipe into the display pane, and the EvalTimer to poll. When the eval thread has ended,
 * completeEvaluation prints the result and updates the variables list, the type map and the
 * animated-object map. resetOnCompileOUWorkspace rebuilds that map state together with the
 * interpreter. fileChanged and currentFile drive the save prompts shown before close, reset,
 * clear, restore and open.
 */
package ou.bsh;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.PlainDocument;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import org.jdesktop.swingx.JXBusyLabel;

import ou.OUAnimatedObject;
import ou.OUColour;
import ou.accessibility.AccessibilityObject;
import ou.accessibility.OUAccessibility;
import ou.animate.OUAnimatedComponent;
import ou.animate.OUAnimatedObjectController;
import ou.dialog.ConfirmDialog;
import ou.dialog.MessageDialog;
import ou.dialog.YesNoCancelDialog;
import ou.dynamic_compile.VariableDescription;
import ou.inspector.Inspector;
import ou.io.M255FileFilter;
import ou.io.ReadFile;
import ou.io.WriteFile;
import ou.text.DisplayAccessibleTextArea;
import ou.util.BlueJLaunch;
import ou.util.DirFilter;
import ou.util.M250Environment;

/**
 *           Some key features of this class:
 * 
 *          (1) It creates a display pane, a code pane, and a vars list on start up.
 *          
 *          (2) It decides whether to run in BlueJ or standalone.
 *             
 *          (3) It sets the current work directory for both BlueJ and for standalone.
 * 
 *          (4) It makes sure that only one OUWorkspace is active at a time.
 *
 *          (5) It creates the interpreter and evaluates via an evaluation thread. Std out
 *              and err are redirected into a pipe. A thread reads from the pipe and writes
 *              to the display pane. A timer monitors the progress of the evaluation thread
 *              and calls a procedure to update the vars panel on completion of the eval.
 *
 *          (6) It loads the microWorld so that the MW is aware of OUAnimatedObjects
 *              when they are created.
 *             
 *          (7) It allows editing with undo and redo options.
 */

public class OUWorkspace_dynamic extends JFrame implements OUWorkspaceInterface, BlueJLaunch, OUAccessibility
	{
    ////////////
    // fields //
    ////////////
    
    private OUInterpreter_dynamic dynInterpreter;

    // Code pane and display pane.

    private JScrollPane jsp;
    /**
     * The editable pane whose selected text is evaluated; its document is the only one whose edits
     * reach the undo manager.
     */
    private JTextArea codePaneTextArea;
    private JPanel codePanePanel;

    private JMenuBar jmb;
    /**
     * jpm is the code pane's popup (execute, edit, undo/redo and println items); dpm is the
     * display pane's popup, which holds only Select All and Copy.
     */
    private JPopupMenu jpm, dpm;

    private JCheckBox showResultsCheckBox;
    /**
     * Target of Edit-menu actions chosen from the menu bar, where no popup invoker names a text
     * area; OUFocusListener sets it and it starts as the code pane.
     */
    private JTextArea lastFocused;

    // These will have undo/redo objects attached with listeners

    private PlainDocument doc;
    /**
     * One UndoAction and one RedoAction instance are each added to both the Edit menu and the code
     * pane popup, so their enabled state and name show in both places.
     */
    protected UndoAction undoAction;
    protected RedoAction redoAction;
    /**
     * Shared by MyUndoableEditListener, UndoAction and RedoAction; it records edits of the code
     * pane document only.
     */
    protected UndoManager undo = new UndoManager();

    // This component allows me to set it to read an alternative text string instead
    // of what is commonly read when the display pane is focused.
    
    private DisplayAccessibleTextArea displayPaneTextArea;
    private JScrollPane displayPaneScrollPane;
    /**
     * Root pane action map whose keys match the names put into the focused-window input map in
     * initGui.
     */
    private ActionMap am;

    // Stores all original input / output streams. Allows interpreter to set up pipes.

    private InputStream originalIn;
    /**
     * Captured before any evaluation redirects the system streams, so diagnostics printed here
     * bypass the display pane pipe and resetOnCompileOUWorkspace can put them back.
     */
    private PrintStream originalOut, originalErr;

    // Helps to test evaluation code.

    private OUInterpreterLogger logger;

    // These threads are responsible for evaluating code in the interpreter and sending output
    // to the display pane.

    private EvalThread evalThread;
    /**
     * Fires every 100 ms once started; EvalTimerListener stops it as soon as evalThread is found
     * dead.
     */
    private EvalTimer evalTimer = new EvalTimer(100, new EvalTimerListener());
    /**
     * Created fresh for each evaluation to read that evaluation's pipe; an older one still running
     * is interrupted first.
     */
    private DisplayPaneThread displayPaneThread = null;

    // Used for setting and killing sub-frames.

    private JFrame thisFrame;

    // Used when running code.

    private JXBusyLabel busyLabel;

    // Holds info about variable names.

    private OUScrollingList variablesScrollingList;
    /**
     * excludeVars holds interpreter names kept out of the variables list (openMicroWorld adds
     * "mw"); iVars holds the names shown, in the order completeEvaluation first met them.
     */
    private ArrayList<String> excludeVars, iVars;
    /**
     * Maps each variable already seen to "primitive" or to its interpreter signature; a name with
     * no entry is treated as new by completeEvaluation, and doAction reads the signature for null
     * values.
     */
    private HashMap<String, Object> varTypes;
    /**
     * Variable name to OUAnimatedObject, kept in step by completeEvaluation and handed to the
     * graphical display controller.
     */
    private HashMap<String, OUAnimatedObject> maoHm;

    // For OUWorkspace running in BlueJ.

    private boolean blueJ = false;

    // history file

    private File backupFile;

    // Manages edit state of codePaneTextArea.

    private int fileChanged;
    /**
     * fileChanged holds one of these; because CHANGED is UNCHANGED + 1, the ++ in OUKeyListener on
     * a plain Tab or Enter also moves 0 to CHANGED.
     */
    private static final int UNCHANGED = 0;
    private static final int CHANGED = 1;

    // For open and save file.

    private File currentFile, currentWorkingDirectory;
    /**
     * namedPackage is given to the interpreter's setPackageName; ouJar is the jar path added to
     * every new interpreter's class path.
     */
    private String namedPackage;
    private String ouJar;
    /**
     * True only when a non-empty project name was passed; initializeInterpreter scans for a
     * controller class only then.
     */
    private boolean inProject;

    /**
     * Whether an evaluated value is printed after the snippet's own output; OUWItemListener flips
     * it each time the Show Results box changes.
     */
    private boolean showMessageAnswers;

    /**
     * microWorldClass is the last class found on loading that implements
     * OUAnimatedObjectController; when null the constructor adds no Graphical Display menu.
     * microWorld is the instance openMicroWorld creates.
     */
    private Class<OUAnimatedObjectController> microWorldClass;
    private OUAnimatedObjectController microWorld;

    private AccessibilityObject accessibilitySettings;
    /**
     * Size shared by the code pane, display pane and variables list; the font actions keep it
     * between MIN_FONT_SIZE and MAX_FONT_SIZE.
     */
    private int fontSize;

    /**
     * Compared with menu item text in MenuActionListener; CODE_PANE and DISPLAY_PANE are also used
     * as accessible names and border titles.
     */
    private final String RESULTS_TOGGLE = "Show Results (on/off)";
    private final String CODE_PANE = "Code Pane";
    private final String DISPLAY_PANE = "Display Pane";
    private final String VARIABLES_PANE = "Variables Pane";
    private final String INCREASE_FONT = "IncreaseFont";
    private final String DECREASE_FONT = "DecreaseFont";

    /**
     * Limits for the font keys: at 8 the decrease key does nothing, at 40 the increase key does
     * nothing, otherwise each press changes the size by one.
     */
    final int MIN_FONT_SIZE = 8;
    final int MAX_FONT_SIZE = 40;
    /**
     * Cleared through allowWorkspaceExecution while the host reports uncompiled changes;
     * evaluateSelected refuses to run while it is false and resetOnCompileOUWorkspace sets it back
     * to true.
     */
    private boolean allowSnippetExecution = true;

    public OUWorkspace_dynamic(String ouJar, OUInterpreterLogger logger)
    	{
   	// A null logger is replaced by one with logging disabled, so realConstructor never sees null
   	// here.
   	if (logger == null)
		{
		logger = new OUInterpreterLogger();
		logger.disableLogging();
		}
   	// Runs standalone-style: no package directory, so the working directory is user.dir, with no
   	// project name and no named package.
   	realConstructor(null, "", false, "", ouJar, logger);
		
	}
    
    
    public OUWorkspace_dynamic(String projectName, String ouJar)
	{
	// Passes a null logger, so realConstructor creates a default one with logging left on.
	realConstructor(null, projectName, false, "", ouJar, null);
	}

    public OUWorkspace_dynamic(File packageDir, String projectName, boolean bj, String ouJar)
	{
	// packageDir becomes both the current file and the working directory; bj records whether the
	// workspace runs inside BlueJ.
	realConstructor(packageDir, projectName, bj, "", ouJar, null);
	}
    
    public OUWorkspace_dynamic(File packageDir, String projectName, boolean bj, String namedPackage, String ouJar)
	{
	// Same as the four-argument form but also sets the package name handed to the interpreter.
	realConstructor(packageDir, projectName, bj, namedPackage, ouJar, null);
	}

    // Shared initialisation for all constructors

    private void realConstructor(File packageDir, String projectName, boolean bj, String namedPackage, String ouJar, OUInterpreterLogger logger)
	{
	// Created first because getAccessibilityObject may be called by other components during GUI
	// construction.
	accessibilitySettings = new AccessibilityObject();

	if (logger == null)
	this.logger = logger = new OUInterpreterLogger();
	else 
	this.logger = logger;
        
	// The Inspector class holds the logger in a static field, so every inspector window logs
	// through this workspace's logger.
	Inspector.logger = logger;
	
	// Pre-load the main classes that we know we need
	
	try {
		// Loads the dialog class up front; a failure is only reported on standard output and
		// construction continues.
		Class.forName("ou.dialog.YesNoCancelDialog");
	}catch(Exception e)
	{
		System.out.println("Cannot preload dialogs "+e.getMessage());
	}
	// Each class path entry is logged, which shows where the ou.jar search below can look.
	String[] clspaths = System.getProperty("java.class.path").split(File.pathSeparator);
         for (String path : clspaths) logger.println(path);
	
         // An empty or non-existent ouJar is replaced by a search of the class path, first for an
         // entry ending in "ou.jar", then for a userlib/ou.jar next to bluejcore.jar.
         if ((ouJar.length()== 0) || !((new File(ouJar)).exists()))
         {
         	ouJar = "";
        	 // Naive code to get the classes of ou.jar
        	 
        	String[] classpaths = System.getProperty("java.class.path").split(File.pathSeparator);
        	
        	 for (String path : classpaths) 
        	 {
        		 if (path.endsWith("ou.jar")) 
        		 { 
        			 ouJar = path;
        			 break;
        		 }
        	 }
        	 // we have bluejcore.jar rather than ou.jar. Look in parallel userlib to get ou.jar
        	 if (ouJar.length() == 0) 
        	 {
        		 for (String path : classpaths) 
        		 {
        			// For an entry ".../lib/bluejcore.jar" the candidate is
        			// ".../lib/userlib/ou.jar"; pos > 0 needs some path before the jar name, and
        			// this loop keeps the last match because it has no break.
        			int pos = path.indexOf("bluejcore.jar");
        			if (pos > 0 && (new File(path.substring(0,pos)+"userlib/ou.jar")).exists())
        				ouJar = path.substring(0,pos)+"userlib/ou.jar";
        		 }
        	 }
        	 
        	 if (ouJar.length() == 0)
        	 {
        	 	// Returning here leaves the frame without a GUI, an interpreter or saved streams,
        	 	// since everything below is skipped.
        	 	System.out.println("PANIC: no ou.jar");
        		 return;
        	 }
         }
    	
         logger.printf("OUJAR value = %s\n", ouJar);
         this.ouJar = ouJar;
         
	// Stop OUWorkspace being opened when an OUWorkspace is already open.

	if (M250Environment.oneInstanceInBlueJ(this))
	    {
            
            // Reached only when oneInstanceInBlueJ accepts this frame; otherwise the else branch
            // shows an error and disposes it.
            blueJ = bj;		

	    // Set the GUI look and feel

	    M250Environment.setLookAndFeel();

	    // A new workspace starts with nothing to save, so the first close or reset does not
	    // prompt.
	    fileChanged = OUWorkspace_dynamic.UNCHANGED;
            
            this.namedPackage = namedPackage;
        
	    // With a package directory both fields point at it; otherwise both are the JVM's user.dir,
	    // so currentFile starts as a directory and the first Save goes to the file chooser.
	    if (packageDir != null)
		currentFile = currentWorkingDirectory = packageDir;
	    else
		{
		currentFile = new File(System.getProperty("user.dir"));
		currentWorkingDirectory = currentFile;
		}
            
            try {
		logger.printf("CurrentWorkingDirectory = %s\n",  currentWorkingDirectory.getCanonicalPath());
		}catch(IOException e){System.out.println("exception when printing currentworkingdirectory");}
	    // The backup sits in the starting directory and is rewritten on every evaluation and on
	    // close; Restore Code Pane reads it back.
	    backupFile = new File(currentFile, "backup.txt");
	    // Saved before initGui and before any evaluation replaces System.out and System.err with
	    // the pipe.
	    originalIn = System.in; 
	    originalOut = System.out;
	    originalErr = System.err;

	    // Create and attach widgets to frame with all listeners

		logger.println("Ready to start GUI");
		// initGui runs before inProject is set and before initializeInterpreter, which reads
		// inProject to decide whether to scan the working directory for a controller.
		initGui(projectName);
		inProject = projectName.length() > 0;

		// This creates and prepares an interpreter.

		initializeInterpreter();
		
            
            // The Graphical Display menu is added after File, Edit and Action, so those keep
            // indexes 0 to 2, which OUFocusListener relies on for Edit.
            if(microWorldClass != null)
            {
                JMenu jm = new JMenu("Graphical Display");
                jm.setMnemonic(KeyEvent.VK_G);
                jmb.add(jm);
                
                JMenuItem jmi = new JMenuItem("Open");
                jmi.setMnemonic(KeyEvent.VK_O);
                jmi.addActionListener(new MWActionListener());
                jm.add(jmi);
                
                jmi = new JMenuItem("Close");
                jmi.setMnemonic(KeyEvent.VK_C);
                jmi.addActionListener(new MWActionListener());
                jm.add(jmi);
                
                this.setJMenuBar(jmb);
                
            }
        
	    } 
	else
	    {
	    // A second workspace in the same host is refused: the user is told and this frame is
	    // disposed.
	    MessageDialog.display(MessageDialog.ERROR, "Error: Only One " + getClass().getSimpleName() + " allowed", "An " + getClass().getSimpleName()
                    + " is already in use. " + "You can only have one " + getClass().getSimpleName() + " open at a time.");
	    dispose();
	    }

	}

    public void initializeInterpreter()
	{
	// Called at construction and again from resetOnCompileOUWorkspace, so every reset discards all
	// interpreter variables along with the old interpreter.
	dynInterpreter = new OUInterpreter_dynamic(logger);
	
	dynInterpreter.addToClassPath(ouJar);
	
        dynInterpreter.setPackageName(namedPackage);
	
	// The bookkeeping maps are rebuilt with the interpreter so no name refers to a variable of a
	// discarded interpreter.
	maoHm = new HashMap<String, OUAnimatedObject>();

	excludeVars = new ArrayList<String>();
	iVars = new ArrayList<String>();
	varTypes = new HashMap<String, Object>();
	
	// Adds the working directory and its +libs jars to the class path and records the last
	// controller class found; outside a project microWorldClass keeps any earlier value.
	if (inProject)
		microWorldClass = loadClassesAndfindOUAnimatedObjectController(currentWorkingDirectory);

        }
    
    /**
     * Runs the string through the same pipe, thread and timer path as Execute Selected, but
     * without the busy prompt or the allowSnippetExecution check.
     */
    public void evaluateInInterpreter(String statement)
    {
    	evaluateString(statement);
    }

    public void disableLogging()
    {
    	dynInterpreter.disableLogging();
    	}
    
    @Override
    public AccessibilityObject getAccessibilityObject()
	{
		 return accessibilitySettings;
	}
    
	/**
	 * Builds the code pane, the display pane, the variables list, menus, popups, the results box
	 * and the global keys, then shows the frame; setMenuBar must run before setPopupMenus because
	 * the popup reuses the undo and redo actions it creates.
	 */
	private void initGui(String title)
	{
	// Let the frame handle windowClosing events rather than just automatically closing
	setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	// Publishes this frame under the "this.frame" key of the UIManager defaults so other code can
	// find it there.
	UIManager.put("this.frame", this);

	// Code pane panel

	codePaneTextArea = new JTextArea();
	codePaneTextArea.getAccessibleContext().setAccessibleName(CODE_PANE);
	codePaneTextArea.setColumns(70);
	// Kept so the undo listener can be attached below.
	doc = (PlainDocument) codePaneTextArea.getDocument();
	codePaneTextArea.setLineWrap(true);
	codePaneTextArea.setWrapStyleWord(true);

	// Two-column tabs keep indented snippets narrow in the 70-column pane.
	codePaneTextArea.setTabSize(2);  // Default 2
	// Starting size; the font actions step it within MIN_FONT_SIZE and MAX_FONT_SIZE from here.
	fontSize = 16;
	codePaneTextArea.setFont(new Font(Font.MONOSPACED, codePaneTextArea.getFont().getStyle(), fontSize));
        
	codePaneTextArea.addKeyListener(new OUKeyListener());
	codePaneTextArea.addMouseListener(new OUMouseListener());
	codePaneTextArea.addFocusListener(new OUFocusListener());

	jsp = new JScrollPane(codePaneTextArea);
	jsp.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(CODE_PANE), BorderFactory.createEmptyBorder(0, 0, 0, 0)));
	codePanePanel = new JPanel();

	codePanePanel.setLayout(new BorderLayout());
	codePanePanel.add(jsp, BorderLayout.CENTER);
	// Set before any focus event so Edit menu items act on the code pane even if the user never
	// clicks into a pane.
	lastFocused = codePaneTextArea;
	doc.addUndoableEditListener(new MyUndoableEditListener());

	// Display pane panel

	String s = "Output appears in this area when you execute code";
	// The display pane carries its own accessible name and the text s in place of what a screen
	// reader would otherwise read.
	displayPaneTextArea = new DisplayAccessibleTextArea(DISPLAY_PANE, s);
	displayPaneTextArea.setFont(codePaneTextArea.getFont());
	displayPaneTextArea.addKeyListener(new OUKeyListener());
	displayPaneTextArea.addMouseListener(new OUMouseListener());
	displayPaneTextArea.addFocusListener(new OUFocusListener());

	displayPaneScrollPane = new JScrollPane(displayPaneTextArea);
	displayPaneScrollPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(DISPLAY_PANE), BorderFactory.createEmptyBorder(0, 0, 0, 0)));

	// Variables scrolling list

	variablesScrollingList = new OUScrollingList(this);
	variablesScrollingList.getList().addFocusListener(new OUFocusListener());
	// The list starts at the code pane's font size so all three panes match.
	variablesScrollingList.setFontSize(codePaneTextArea.getFont().getSize());

	// Main pane

	JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, displayPaneScrollPane, variablesScrollingList);
	// The variables list never shrinks below 200 by 150, and a resize weight of 1.0 gives all
	// extra width to the display pane.
	splitPane.getRightComponent().setMinimumSize(new Dimension(200, 150));
	splitPane.getAccessibleContext().setAccessibleDescription("You can drag the divider in this pane left or right");
	splitPane.setOneTouchExpandable(true);
	splitPane.setResizeWeight(1.0);
        
	// Main menu and pop-up menus

	jmb = new JMenuBar();
	// File, Edit and Action are added in that order; later code fetches Edit as component 1 of the
	// bar.
	setMenuBar();
	setJMenuBar(jmb);
	jpm = new JPopupMenu();
	dpm = new JPopupMenu();
	setPopupMenus();

	// Main Pane.

	JPanel jp = new JPanel(new GridLayout(2, 1));
	
	// GridLayout(2, 1) gives the code pane and the display/variables split equal heights.
	jp.add(codePanePanel);
	jp.add(splitPane);

	// Content panel

	JPanel cp = new JPanel(new FlowLayout(FlowLayout.LEFT));
	showResultsCheckBox = new JCheckBox("Show Results");
	showResultsCheckBox.setMnemonic(KeyEvent.VK_S);
	showResultsCheckBox.setSelected(true);
	// The flag starts from the box's initial state; afterwards OUWItemListener flips it on each
	// item event instead of reading the box.
	showMessageAnswers = showResultsCheckBox.isSelected();
	showResultsCheckBox.addItemListener(new OUWItemListener());
	showResultsCheckBox.addFocusListener(new OUFocusListener());
	cp.add(showResultsCheckBox);

	busyLabel = new JXBusyLabel(new Dimension(20, 20));
	cp.add(busyLabel);

	getContentPane().setLayout(new BorderLayout());
	getContentPane().add(jp, BorderLayout.CENTER);
	getContentPane().add(cp, BorderLayout.SOUTH);
	addWindowListener(new SFWindowAdapter());

	// Only names longer than one character are shown: "" and "A" both give the "No open project"
	// title, "Shapes" gives "OUWorkspace [Project: Shapes]".
	if(title.length() > 1)
	    setTitle("OUWorkspace [Project: " + title + "]");
	else
	    setTitle("OUWorkspace [No open project]");

	// Packing before setLocation lets the helper place the frame using its final size.
	pack();

	M250Environment.setLocation(this);

	setVisible(true);

	// Switching always-on-top on and straight off raises the window once without keeping it above
	// other windows.
	setAlwaysOnTop(true);
	setAlwaysOnTop(false);
	thisFrame = this;

	// Turns on global hot keys; ALT on Windows, the menu shortcut key elsewhere.

	int ALT = InputEvent.ALT_MASK;

	// Windows keeps ALT for the pane and font keys; other systems use the toolkit's menu shortcut
	// modifier instead.
	if (!isWindows())
	    ALT = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

	// WHEN_IN_FOCUSED_WINDOW makes these keys work whichever component inside the frame has focus.
	InputMap im = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
	im.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, ALT), "CodePane");
	im.put(KeyStroke.getKeyStroke(KeyEvent.VK_D, ALT), "DisplayPane");
	im.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, ALT), "VariablePane");
	// F12 with no modifier stops a running evaluation from any component of the window.
	im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0), "KillProcess");

	// The minus and equals keys with the ALT modifier chosen above step the shared font size down
	// or up.
	im.put(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, ALT), DECREASE_FONT);
	im.put(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, ALT), INCREASE_FONT);

	am = getRootPane().getActionMap();
	am.put("CodePane", new AbstractAction()
	    {
	    @Override
	    public void actionPerformed(ActionEvent ae)
		{
		codePaneTextArea.requestFocus();
		}
	    }); 
	am.put("DisplayPane", new AbstractAction()
	    {
	    @Override
	    public void actionPerformed(ActionEvent ae)
		{
		displayPaneTextArea.requestFocus();
		}
	    }); 
	am.put("VariablePane", new AbstractAction()
	    {
	    @Override
	    public void actionPerformed(ActionEvent ae)
		{
		variablesScrollingList.getList().requestFocus();
		}
	    });

	am.put("KillProcess", new AbstractAction()
	    {
	    @Override
	    public void actionPerformed(ActionEvent ae)
		{
		// Stops the running evaluation and tells the user; when nothing is running it does
		// nothing.
		abortExecution(true);
		}
	    });

	am.put(DECREASE_FONT, new AbstractAction()
	    {
	    @Override
	    public void actionPerformed(ActionEvent ae)
		{
		// Guards the lower limit so repeated presses stop at MIN_FONT_SIZE.
		if(fontSize > MIN_FONT_SIZE)
		    {
		    fontSize--;
		    setAllFontSizes(fontSize);
		    }
		}
	    });
	am.put(INCREASE_FONT, new AbstractAction()
	    {
	    @Override
	    public void actionPerformed(ActionEvent ae)
		{
		// Guards the upper limit so repeated presses stop at MAX_FONT_SIZE.
		if(fontSize < MAX_FONT_SIZE)
		    {
		    fontSize++;
		    setAllFontSizes(fontSize);
		    }
		}
	    });
	}
    
//////////////////////////////////////
    
    private boolean isWindows() 
		{
		// Case-insensitive substring test on os.name, e.g. "Windows 10" lowers to "windows 10",
		// which contains "win".
		String os = System.getProperty("os.name").toLowerCase();
		return (os.indexOf( "win" ) >= 0); 
		}
     
    private boolean isMac() 
		{
		// True when the lowered os.name contains "mac".
		String os = System.getProperty("os.name").toLowerCase();
		return (os.indexOf( "mac" ) >= 0); 
		}
     
    private boolean isUnix()
		{  
		// Matches names containing "nix" or "nux", e.g. "linux".
		String os = System.getProperty("os.name").toLowerCase();
		return (os.indexOf( "nix") >=0 || os.indexOf( "nux") >=0);
		}
    
    private boolean isSolaris() 
		{
		// Matches names containing "sunos".
		String os = System.getProperty("os.name").toLowerCase();
		return (os.indexOf( "sunos" ) >= 0);
		}
    
    
    /**
     * Drops the extension from fileName and loads relativePath plus that name from
     * projectDirectory, e.g. "Circle.class" under "shapes/" becomes "shapes/Circle". Returns the
     * loaded class if it implements the controller interface, otherwise the microWorld passed in,
     * so an earlier find survives a failure.
     */
    private Class<OUAnimatedObjectController> loadClassFileAndfindOUAnimatedObjectController(String fileName, String relativePath, File projectDirectory, Class<OUAnimatedObjectController> microWorld)
    {
    		Class<OUAnimatedObjectController> mw = microWorld;

               try {
                // We can load this class!
            	   String name = fileName.substring(0,fileName.lastIndexOf('.'));
                Class<?> cls = dynInterpreter.loadProjectClass(relativePath + name, projectDirectory.getCanonicalPath());
                if(hasInterface(cls, "OUAnimatedObjectController")) {
                    originalErr.println("Found microworld in "+projectDirectory.getCanonicalPath()+"."
                    		+relativePath+name);
                    mw = (Class<OUAnimatedObjectController>)cls;
                }
            } catch (Throwable e1) {
                // Any Throwable, including linkage errors from classes that cannot be resolved, is
                // reported and the earlier result kept.
                originalOut.println("initialization classloader error:" + e1.toString());
            }
            return mw;
    	
    }
    
    /**
     * Depth-first scan of aDirectory that loads every .class file, building relativePath with '/'
     * for each folder level. Returns the controller class met last in listing order, or null when
     * none is found.
     */
    private Class<OUAnimatedObjectController> scanDirectoryHierarchyForClasses(File aDirectory,String relativePath, File baseDirectory)
    {
        Class<OUAnimatedObjectController> microWorld = null;
        File[] flist = aDirectory.listFiles();
        // A directory that cannot be listed holds nothing to scan.
        for(File curFile: flist == null ? new File[0] : flist) {
            try {
                String fname = curFile.getName();
                if(fname.startsWith(".")) continue;
                if (curFile.isDirectory()) {
                	// A controller found in a subfolder replaces any found earlier; a subfolder
                	// with none leaves the earlier find in place.
                	Class<OUAnimatedObjectController> found = scanDirectoryHierarchyForClasses(curFile, relativePath+fname+'/',baseDirectory);
                	if (found != null) microWorld = found;
                } else if(fname.endsWith(".class")) {
                    microWorld = loadClassFileAndfindOUAnimatedObjectController(fname,relativePath,baseDirectory,microWorld);
                    }
            } 
                catch(Throwable ee) {
                originalOut.println("error: " + ee.getMessage());
            }
        }
	return microWorld;
    }
    	
    /**
     * Adds the jar to the interpreter's class path, then loads every .class entry by its full
     * entry name, such as "pkg/Shape.class". Returns the last controller class met in entry order,
     * or null when the jar cannot be opened or holds none.
     */
    private Class<OUAnimatedObjectController> loadJarFile(File jarFile)
     {
	 Class<OUAnimatedObjectController> microWorld = null;

	 try {
		 JarFile jf = new JarFile(jarFile);
		 dynInterpreter.addToClassPath(jf.getName());
		  originalErr.printf("Loading jar file %s\n", jf.getName());
		 if (jf != null) {
			 Enumeration<JarEntry> e = jf.entries();
			 while (e.hasMoreElements())
			 {
				 JarEntry je = e.nextElement();
				 // Only class entries are loaded; resources and folder entries are passed over.
				 if (je.getName().endsWith(".class"))
				 {
					 try {
							// We can load this class!
					 		String fileName = je.getName();
					 		Class<?> cls = dynInterpreter.loadJarClass(fileName, jf.getInputStream(je));
							if(hasInterface(cls, "OUAnimatedObjectController")) {
								originalErr.println("Found microworld controller in "+jarFile.getCanonicalPath()+'.'
										+je.getName());
								microWorld = (Class<OUAnimatedObjectController>)cls;
							}
					 } catch (Throwable ee) {
							 originalOut.println("Initialization load jar class Error " + ee.getMessage());
						 }

				 }
			 }
		 }
		 // Closed only after all entries are read, since each load reads from this jar through
		 // getInputStream.
		 jf.close();
		 } catch (Throwable ee) {
		 originalOut.println("Initialization scan for jar class Error " + ee.getMessage());
		 }
	 return microWorld;
 }
 
/**
 * Adds the directory to the class path before scanning it, so classes loaded from it can resolve
 * one another, then loads the jars of its "+libs" folder.
 */
private Class<OUAnimatedObjectController> loadClassesAndfindOUAnimatedObjectController(File aDirectory) 
{
   Class<OUAnimatedObjectController> microWorld = null;
   
   if (aDirectory!=null) 
	{
       dynInterpreter.addToClassPath(aDirectory);
       microWorld = scanDirectoryHierarchyForClasses(aDirectory,"",aDirectory);
       File f = new File(aDirectory,"+libs");
       if (f.exists())
       	{
          File[] jlist = f.listFiles(new DirFilter("jar"));
          // Every jar in "+libs" is loaded, so that snippets can use it. A controller found in the
          // folder or in an earlier jar is kept.
          for(int j=0; j<jlist.length; j++) 
          	 {
          	 Class<OUAnimatedObjectController> found = loadJarFile(jlist[j]);
          	 if (microWorld == null) microWorld = found;
          	 }
       	}
	}
   return microWorld; 
}

	 
    /**
     * Walks cls and each superclass, checking only the interfaces each one declares directly, by
     * name suffix. A class implementing x.OUAnimatedObjectController matches; so does any
     * interface whose name merely ends the same way. An interface that only extends the named one
     * is not matched.
     */
    private boolean hasInterface(Class<?> cls, String interfaceString) {
        boolean found = false;
        Class<?> c=cls;
        while(c!=null && !found) {
            Class<?>[] ifcs = c.getInterfaces();
            for(int j=0; j<ifcs.length && !found; j++) {
                Class<?> cc = ifcs[j];
                if(cc.getName().endsWith(interfaceString))
                    found = true;
            }
            c = c.getSuperclass();
        }
        return found;
    }
    
    
    // Accessor methods
    protected JPanel getCodePanePanel()
	    { return codePanePanel; }
    
    protected void setCodePanePanel(JPanel cpp)
	    {codePanePanel = cpp;}

    protected JScrollPane getCodeScrollPane()
	    { return jsp; }

    /**
     * Used by DisplayPaneThread for snippet output and by completeEvaluation for the result line;
     * moving the caret to the end scrolls the pane to the newest text.
     */
    private void writeToDisplayPane(String text)
	    {
		    displayPaneTextArea.append(text);
		    displayPaneTextArea.setCaretPosition(displayPaneTextArea.getText().length());
	    }

    @Override
    public boolean isBlueJ()
	    {
	    return blueJ;
	    }

    @Override
    public void setScreenreader(boolean sr)
	{
	}


    /**
     * Strips block comments, whole-line // comments and trailing // comments from a snippet, then
     * trims it.
     */
    private String removeComments(String str)
	{
	// Removes the /* ... */ comments.

	Pattern p = Pattern.compile("\\*/", Pattern.DOTALL);
	String[] strArray = p.split(str, 2);
	String outStr = "";
	while(strArray[0].length() < str.length())
	    {
	    Pattern p1 = Pattern.compile("/\\*.*", Pattern.DOTALL);
	    Matcher m = p1.matcher(strArray[0]);
	    outStr += m.replaceAll("");
	    str = strArray[1];
	    strArray = p.split(str, 2);
	    }
	outStr += strArray[0];

	// Removes lines that hold only a // comment.

	p = Pattern.compile("^[ \t]*//.*$", Pattern.MULTILINE);
	Matcher m = p.matcher(outStr);
	outStr = m.replaceAll("");

	// Removes end of the line comments

	p = Pattern.compile("\"[^\"\\\\\\n]*(?:\\\\.[^\"\\\\\\n]*)*\"|'[^'\\\\\\n]*(?:\\\\.[^'\\\\\\n]*)*'|[ \t]*//.*$", Pattern.MULTILINE);
	// A trailing comment and the spaces before it are replaced by a newline. For example, "x = 1;
	// // set" becomes "x = 1;" followed by an extra blank line. String and char literals are
	// matched too and kept whole, so a "//" inside one is no comment.
	m = p.matcher(outStr);
	outStr = m.replaceAll(r -> r.group().trim().startsWith("//") ? "\n" : Matcher.quoteReplacement(r.group()));

	// Remove leading and trailing white spaces.

	outStr = outStr.trim();

	// Line breaks inside the snippet survive, so multi-line statements keep their layout.
	return outStr;
	}

    /**
     * Called with a variable name chosen in the variables list; opens an Inspector whose mode
     * depends on the value. The checks run in order: never-assigned names only get a message,
     * arrays and other objects open with the flag true, primitives, Strings and OUColours with
     * false, and a null value opens with the type recorded in varTypes.
     */
    @Override
    public void doAction(Object obj)
	{
	String var = (String) obj;

	try {
	    if (!dynInterpreter.varIsInitialized(var))
		MessageDialog.display(MessageDialog.INFORMATION, "Not initialized", var + " has never been assigned a value");
	    else if (dynInterpreter.varIsArray(var))
		Inspector.inspector(var, dynInterpreter.getVariableValue(var), true);
	    else if (dynInterpreter.varIsPrimitive(var))
		Inspector.inspector(var, dynInterpreter.getVariableValue(var), false);
	    else if (dynInterpreter.varIsInstance(var,String.class))
		Inspector.inspector(var, dynInterpreter.getVariableValue(var), false);
	    else if (dynInterpreter.varIsInstance(var,OUColour.class))
		Inspector.inspector(var, dynInterpreter.getVariableValue(var), false);
	    else if(dynInterpreter.varIsNull(var))
	    {
	    	// A null value carries no class, so the signature stored by completeEvaluation
	    	// supplies the type for the inspector.
	    	String type = (String) varTypes.get(var);
	    	Inspector.inspector(var,dynInterpreter.getVariableValue(var),type);
	    }
	    else
		Inspector.inspector(var, dynInterpreter.getVariableValue(var), true);
	    } catch (Exception e)
	    {
	    // Interpreter errors go to the saved console stream, not to the display pane pipe.
	    originalOut.println(e.getMessage());
	    }
     }
 

    //////////////////////////////
    // Widget specific methods
    /////////////////////////////

    private void clearSubFrames()
	{	
	// getFrames returns every frame of the application, not only those owned by this window.
	JFrame thisFrame = this;
	Frame[] sub = thisFrame.getFrames();
	
	for (int i = 0; i < sub.length; i++)
	    {	    
	    // Inspector windows are always closed; other visible frames are closed unless their
	    // package starts with "bluej", and frames of this workspace's own class are kept.
	    if (sub[i].getClass().getName().compareTo("ou.inspector.Inspector") == 0)
		sub[i].dispose();		
	    else if (sub[i].getClass() != getClass())
		{
		if(sub[i].isVisible() && (sub[i].getClass().getPackage() == null || !sub[i].getClass().getPackage().getName().startsWith("bluej")))
		    sub[i].dispose();
		}
	    }
	}

    protected void resetWorkspace()
	{
	// clearWS decides whether the interpreter and its variables are reset; clearEP whether the
	// code pane is also emptied. E.g. code present and "No" keeps the code but resets; "Yes" with
	// unsaved edits resets and clears only if the user saves successfully or declines to save.
	boolean clearWS = false;
	boolean clearEP = true;
	String title = "OUWorkspace";
	

	
	// A running evaluation blocks a reset unless the user agrees to stop it; the display thread is
	// interrupted first, then the eval thread stopped.
	if (evalThread != null && evalThread.isAlive())
	    {
	    if (!ConfirmDialog.display("OUWorkspace is busy", "The OUWorkspace is busy.\nThe last execute command is still running.\nResetting the workspace will stop it. \nDo you want to continue?", false))
		return;
	    
	    if (displayPaneThread != null && displayPaneThread.isAlive())
		displayPaneThread.interrupt();

	    evalThread.stop();
	    }

	// A frame retitled by other code uses its own title in the prompts below.
	if(!getTitle().startsWith("OUWorkspace"))
	    title = getTitle();
	
	if(codePaneTextArea.getText().trim().length() > 0)
	    {
	    // Cancel leaves clearWS false, so nothing is reset.
	    int rAns = YesNoCancelDialog.display("Warning : Reset " + title + "?", "Clear code pane on resetting "+title+"?");
	    
	    if(rAns == YesNoCancelDialog.NO_SELECTED)
		{
		clearEP = false;
		clearWS = true;
		}
	    else if(rAns == YesNoCancelDialog.YES_SELECTED)
		{
		if(fileChanged == CHANGED)
		    {
		    int ans = YesNoCancelDialog.display("Warning : Reset " + title + "?", "Save code pane before resetting " + title + "?");
		    if(ans == YesNoCancelDialog.YES_SELECTED)
			{
			if(saveFile(false))
			    clearWS = true;
			}
		    else if(ans == YesNoCancelDialog.NO_SELECTED)
			clearWS = true;
		    }
		else
		    if(ConfirmDialog.display("Warning : Reset " + title + "?", "Confirm resetting " + title + "?"))
			clearWS = true;
		}
	    }
	else
	    if(ConfirmDialog.display("Warning : Reset " + title + "?", "Reset entire " + title + "?"))
		clearWS = true;

	if(clearWS)
	    {
	    // Passing true also empties the display pane.
	    resetOnCompileOUWorkspace(true);
	    if(clearEP)
		{
		codePaneTextArea.setText("");
		fileChanged =  UNCHANGED;
		}
	    }
	}

    public void closeOUWorkspace()
	{
        // Starting at NO means an empty or unmodified code pane closes without any prompt.
        int ans = YesNoCancelDialog.NO_SELECTED;
        
        if(codePaneTextArea.getText().trim().length() > 0)
	    {
	    if(fileChanged == CHANGED)
		{
		ans = YesNoCancelDialog.display("Warning : Save Code Pane?", "Save code pane before closing?");
		
		// A save that fails or is cancelled leaves the workspace open, as does Cancel on the
		// prompt, because ans is then not NO.
		if(ans == YesNoCancelDialog.YES_SELECTED)
		    {
		    if(saveFile(false))
			removeOUWorkspace();
		    }
		}
	    }
		
	if(ans == YesNoCancelDialog.NO_SELECTED)
	    removeOUWorkspace();
	toFront();
	}
    
    
    /**
     *
     *  <p> Close the workspace and do not allow workspace to be cancelled. </p>
     * 
     */
    
    @Override
    public void definitelyCloseOUWorkspace ()	
	{
		
		// Loops until the code is saved or the user declines; a cancelled or failed save shows an
		// error and asks again, since this close cannot be refused.
		boolean canClose = false;

        if(codePaneTextArea.getText().trim().length() > 0)
	    {
            if(fileChanged == CHANGED)
		{
				
				while (canClose == false)
					{  
					
					if (ConfirmDialog.display("Warning : Save Code Pane?", "Save code pane before closing?", false))
						{
   
						if (saveFile(false)) canClose = true; 
					
						else 	
							{

							String title = "OUWorkspace";	

							if(!thisFrame.getTitle().startsWith("OUWorkspace"))
	    							title = getTitle();

								MessageDialog.display(MessageDialog.ERROR, "Cannot Cancel Save", "The " + title + " must be closed when a new project is opened " + "or BlueJ is closed.");
							}
						}
						else
							{
							canClose = true;
							}
				
					
					}
		
			} 
	}


		// Reached on every path, so the workspace always closes.
		removeOUWorkspace();

	}    
    
    
    /**
     * Stops a running evaluation; the generated class catches ThreadDeath, so no value is written
     * back. showMessage says whether the user is told.
     */
    public void abortExecution(boolean showMessage)
	{
	// Does nothing when no evaluation is running; after the stop the timer finds the thread dead
	// and runs completeEvaluation as usual.
	if (evalThread != null && evalThread.isAlive())
	    {
	    evalThread.stop();
	    if (showMessage)
		MessageDialog.display(MessageDialog.WARNING, "Warning: Stopping OUWorkspace.", "The last execute command has been stopped.");
	    }
	}

    public void removeOUWorkspace()
	{
	// Both worker threads are stopped before the backup is written and the frames disposed.
	if (evalThread != null && evalThread.isAlive())
		evalThread.stop();

	if (displayPaneThread != null && displayPaneThread.isAlive())
		displayPaneThread.interrupt();

	saveBackupFile();
	clearSubFrames();
	dispose();
	System.gc();
	
	// Standalone the JVM exits here; inside BlueJ the host process keeps running.
	if (!blueJ) System.exit(0);

	
	}

    @Override
    public void resetOnCompileOUWorkspace(boolean clearDisplayPane)
	{
	// A reset always re-enables execution.
	allowSnippetExecution = true;
	// Restoring the originals means the next evaluateString finds System.out equal to originalOut
	// and does not try to close it.
	System.setOut(originalOut);
	System.setErr(originalErr);
	dynInterpreter = null;
	System.gc();
	// Builds a new interpreter and bookkeeping and, in a project, rescans for a controller class.
	initializeInterpreter();
    clearSubFrames();
    maoHm = new HashMap<String, OUAnimatedObject>();
    // Empties the variables list so it matches the fresh, empty iVars.
    variablesScrollingList.remove();
    iVars = new ArrayList<String>();
    excludeVars = new ArrayList<String>();
    varTypes = new HashMap<String, Object>();


	if (clearDisplayPane)
		displayPaneTextArea.setText("");
	}
	
    @Override
    public void allowWorkspaceExecution(boolean isAllowed)
	{
	logger.println("DYN allowWorkspaceExecution " + isAllowed);
	// Read by evaluateSelected before any run.
	allowSnippetExecution = isAllowed;
	}
	
    private void saveBackupFile()
	{
	// A blank code pane is never written, so the last non-blank backup is kept.
	if(codePaneTextArea.getText().trim().length() > 0)
	    {
			try {
			FilePermission p = new FilePermission(backupFile.getAbsolutePath(), "delete");
			// The backup is left read-only after each write, so it must be made writable before it
			// can be deleted and rewritten.
			backupFile.setWritable(true);
			backupFile.delete();
			WriteFile wf = new WriteFile(backupFile, codePaneTextArea.getText());
			backupFile.setReadOnly();
			}catch(Exception e)
			{
			originalOut.println(e.getMessage());
			}
	    }
	}
    
    /**
     * Replaces the code pane with the backup file. With code present the user is asked to save
     * first: Yes saves, loads and marks the pane unchanged; No loads without saving; Cancel does
     * nothing. An empty pane loads straight away because ans stays NO.
     */
    private void restoreWorkspace()
	    {
		    int ans = YesNoCancelDialog.NO_SELECTED;
            if(codePaneTextArea.getText().trim().length() > 0)
	    {
            
            ans = YesNoCancelDialog.display("Warning : Save Code Pane?", "Save code pane before replacing?");
	    
            if(ans == YesNoCancelDialog.YES_SELECTED)
		{
		if(saveFile(false))
		    {
		    try 
			{
			ReadFile rf = new ReadFile(backupFile);
			codePaneTextArea.setText(rf.getContents());
			fileChanged = UNCHANGED;
			}
		    catch(Exception e)
			{
			// A missing or unreadable backup is reported as no previous session.
			MessageDialog.display(MessageDialog.ERROR, "Error: no previous session", "No details of previous session available");
		    }
	    }
		}
	    }
            
		    
    		if (ans == YesNoCancelDialog.NO_SELECTED)
			{
			try
	                    {
					ReadFile rf = new ReadFile(backupFile);
					codePaneTextArea.setText(rf.getContents());
	                    }
	                catch(Exception e)
	                    {
                		MessageDialog.display(MessageDialog.ERROR, "Error: no previous session", "No details of previous session available");
	                    }
        		}
		    toFront();
	    }
    
    /**
     * Empties the code pane, asking to save only when it holds unsaved edits. Returns false only
     * when the user cancels or the save fails, which openFile uses to abandon a Replace.
     * currentFile goes back to the working directory, so the next Save asks for a name.
     */
    private boolean clearOUWorkspace()
	    {
		    int ans = YesNoCancelDialog.NO_SELECTED;

                if(codePaneTextArea.getText().trim().length() > 0)
		    {

		    if(fileChanged == CHANGED)
			{
			ans = YesNoCancelDialog.display("Warning : Save Code Pane?", "Save code pane before clearing?");
			
			if(ans == YesNoCancelDialog.YES_SELECTED)
			    {
			    if(saveFile(false))
				{
				codePaneTextArea.setText("");
				currentFile = currentWorkingDirectory;
				fileChanged = UNCHANGED;
				}
			    else
				ans = YesNoCancelDialog.CANCEL_SELECTED;
			    }
			else if(ans == YesNoCancelDialog.NO_SELECTED)
			    {
			    codePaneTextArea.setText("");
			    currentFile = currentWorkingDirectory;
			    fileChanged = UNCHANGED;
			    }
			}
		    else
			{
			codePaneTextArea.setText("");
			currentFile = currentWorkingDirectory;
			fileChanged = UNCHANGED;
			}
		    }
        else
        {
        		codePaneTextArea.setText("");
		    currentFile = currentWorkingDirectory;
		    fileChanged = UNCHANGED;
        }
	    toFront();
		return (ans != YesNoCancelDialog.CANCEL_SELECTED);
	    }
        
    private void clearDisplayPane()
	    {
            displayPaneTextArea.setText("");
	    toFront();
	    }
    
    /**
     * Loads a text file into the code pane; the chosen file becomes currentFile, so a later Save
     * writes back to it.
     */
    private void openFile()
	    {
	    int ans = YesNoCancelDialog.NO_SELECTED;
            
            if(codePaneTextArea.getText().trim().length() > 0)
		{
		// 1 inserts the file into the existing text; 2 clears the pane first. Cancelling, here or
		// at the save prompt of the clearing, skips the file chooser.
		String[] args = {"Insert", "Replace"};
		ans = YesNoCancelDialog.display("Insert or Replace?", "Insert file into current code pane? or replace with file?", args);

		if(ans == YesNoCancelDialog.NO_SELECTED && !clearOUWorkspace())
		    ans = YesNoCancelDialog.CANCEL_SELECTED;
	    	}
        
            if(ans != YesNoCancelDialog.CANCEL_SELECTED)
		{
		try
		    {	
		    JFileChooser chooser = new JFileChooser();
		    
		    // The chooser opens in currentFile itself when it is a directory, otherwise in the
		    // folder holding it.
		    if(currentFile.isDirectory()) 
			chooser.setCurrentDirectory(currentFile);
		    else
			chooser.setCurrentDirectory(currentFile.getParentFile());
        	    
		    chooser.setFileFilter(new M255FileFilter("txt", "Text Files"));
		    int returnVal = chooser.showOpenDialog(thisFrame);
		    
		    thisFrame.repaint();
		    
		    if (returnVal == JFileChooser.APPROVE_OPTION)
			{
			currentFile = chooser.getSelectedFile();
			ReadFile rf = new ReadFile(currentFile);
			// The length before appending is where the inserted text starts, so the caret lands on
			// its first character.
			int endPos = codePaneTextArea.getText().length();
			codePaneTextArea.append(rf.getContents());
			codePaneTextArea.setCaretPosition(endPos);
			// Only an Insert marks the pane changed; after a Replace or into an empty pane the
			// pane matches the file, so fileChanged stays UNCHANGED.
			if(ans == YesNoCancelDialog.YES_SELECTED)
			    fileChanged = CHANGED;
			}
		    }
		catch(Exception e)
		    {
		    MessageDialog.display(MessageDialog.ERROR, "Error: file not read", e.getMessage());
		    }
		}    
	    }

    /**
     * save true is Save: a writable currentFile that is a regular file is overwritten in place,
     * and a directory goes to the chooser for a name. save false is Save As and always uses the
     * chooser. Returns whether the code was written.
     */
    private boolean saveFile(boolean save)
	    {
		    boolean wroteFile = true;
		    if(save)
		    {
			if(currentFile.canWrite())
				{
		    if (currentFile.isFile())
				{
				try
						{
				WriteFile wf = new WriteFile(currentFile, codePaneTextArea.getText());
				MessageDialog.display(MessageDialog.INFORMATION, "File Saved", currentFile.getName() + " saved successfully");
				
				wroteFile = true;
				fileChanged = UNCHANGED;
						}
					catch(IOException ex)
						{
						Logger.getLogger(OUWorkspace_dynamic.class.getName()).log(Level.SEVERE, null, ex);
						}	
				}
			
            else		
	    	{
		    	wroteFile = chooseAFile(save);
		    	}
				}
				
			else
				{
				MessageDialog.display(MessageDialog.ERROR, "File is read-only", currentFile.getName() + " is read-only");
				}
		    	
		    
		    	
		    
		   }
		   else 
		    	
				{
		    	wroteFile = chooseAFile(save);
				}
				
					
		   // Repaints after the dialogs close so no dialog remnants stay on the frame.
		   thisFrame.repaint();


	    return wroteFile;		    

	    }
    
    /**
     * Shows a save dialog and writes the code pane to the chosen file, adding ".txt" when the name
     * has no extension, e.g. "notes" becomes "notes.txt" while "notes.java" is kept. Returns false
     * on cancel, a refused overwrite or a write error.
     */
    private boolean chooseAFile(boolean save)
	    {
		    boolean canWrite = true;
		    
        JFileChooser chooser = new JFileChooser();
		    
        // For Save As on an existing file that file is preselected; otherwise the chooser opens in
        // the directory.
        if(currentFile.isDirectory()) 
            chooser.setCurrentDirectory(currentFile);
        else if(save)
            chooser.setCurrentDirectory(currentFile.getParentFile());
        else
            chooser.setSelectedFile(currentFile);
			
        M255FileFilter ff = new M255FileFilter("txt", "Text Files");
        chooser.setFileFilter(ff);
        chooser.setDialogTitle("Save As");
        
        switch(chooser.showSaveDialog(thisFrame))
            {
	    case JFileChooser.APPROVE_OPTION:
		
		String fName = chooser.getSelectedFile().getPath();
		String ext = ff.getExtension(new File(fName));
		if(ext == null)
		    fName += ".txt";
		
		canWrite = confirmWritable(fName);
		if(canWrite)
		    {
		    // currentFile changes only once writing is allowed, so later plain Saves go to the new
		    // file.
		    currentFile = new File(fName);
		    try
			{
			WriteFile wf = new WriteFile(currentFile, codePaneTextArea.getText());
			fileChanged = UNCHANGED;
			}
			catch(IOException ex)
					{
					Logger.getLogger(OUWorkspace_dynamic.class.getName()).log(Level.SEVERE, null, ex);
					canWrite = false;
					}
		    }
		break;
	    default:
	    
		canWrite = false;
                }
	   return canWrite; 
        }

    /**
     * Refuses an existing read-only file and asks before replacing an existing file other than
     * currentFile. Overwriting the file being edited needs no prompt, and a new name is always
     * allowed.
     */
    private boolean confirmWritable(String fName)
	{
		boolean canWrite = true;

		// Set warning message

		File tmpFile = new File(fName);
		if(tmpFile.exists())
			{
			if(!tmpFile.canWrite())
			    {
			    MessageDialog.display(MessageDialog.ERROR, "File is read-only", tmpFile.getName() + " is read-only");
			    canWrite = false;
			    }
		        else if(currentFile.compareTo(tmpFile) != 0)
			    canWrite = ConfirmDialog.display("Warning : replace an existing file?", tmpFile.getName() + " already exists.\nDo you want to replace it?");
			}
		return canWrite;
	    }
        
        //////////////////////////////
        // Menu and menu action stuff
        //////////////////////////////

    private void setMenuBar()
	{
	// Item texts below are also the keys MenuActionListener and PopupActionListener match on, so
	// renaming an item needs the matching change there.
	JMenu jm = null;

	// File

	jm = new JMenu("File");
	jm.setMnemonic(KeyEvent.VK_F);
	// File is the bar's component 0, so Edit becomes component 1, which OUFocusListener looks up
	// by index.
	jmb.add(jm);
	JMenuItem jmi = new JMenuItem("Open");
	jmi.setMnemonic(KeyEvent.VK_O);
	jmi.addActionListener(new MenuActionListener());
	jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	jm.add(jmi);
	jmi = new JMenuItem("Save");
	jmi.setMnemonic(KeyEvent.VK_S);
	jmi.addActionListener(new MenuActionListener());
	jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	jm.add(jmi);
	jmi = new JMenuItem("Save As");
	jmi.setMnemonic(KeyEvent.VK_A);
	jmi.setDisplayedMnemonicIndex(5);
	jmi.addActionListener(new MenuActionListener());
	jm.add(jmi);
	jmi = new JMenuItem("Exit");
	jmi.setMnemonic(KeyEvent.VK_X);
	jmi.addActionListener(new MenuActionListener());
	jm.add(jmi);

	// Edit

	jm = new JMenu("Edit");
	jm.setMnemonic(KeyEvent.VK_E);
	jmb.add(jm);
	jmi = new JMenuItem("Select All");
	jmi.setMnemonic(KeyEvent.VK_A);
	// Edit items share PopupActionListener; since their popup's invoker is a JMenu, it acts on
	// lastFocused.
	jmi.addActionListener(new PopupActionListener());
	jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	jm.add(jmi);
	jmi = new JMenuItem("Cut");
	jmi.setMnemonic(KeyEvent.VK_T);
	jmi.addActionListener(new PopupActionListener());
	jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	jm.add(jmi);
	jmi = new JMenuItem("Copy");
	jmi.setMnemonic(KeyEvent.VK_C);
	jmi.addActionListener(new PopupActionListener());
	jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	jm.add(jmi);
	jmi = new JMenuItem("Paste");
	jmi.setMnemonic(KeyEvent.VK_P);
	jmi.addActionListener(new PopupActionListener());
	jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	jm.add(jmi);
	// Added as an action after Select All, Cut, Copy and Paste, it becomes menu component 4, which
	// the next line fetches by index to set its keys.
	undoAction = new UndoAction();
	jm.add(undoAction);
	jmi =  (JMenuItem) jm.getMenuComponent(4);
	jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	jmi.setMnemonic(KeyEvent.VK_U);
	redoAction = new RedoAction();
	jm.add(redoAction);
	// Redo follows at index 5; adding items above would shift both indexes.
	jmi =  (JMenuItem) jm.getMenuComponent(5);
	jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	jmi.setMnemonic(KeyEvent.VK_R);
	// Inserts a println call into the code pane at the caret.
	jmi = new JMenuItem("System.out.println(...);");
	jmi.setMnemonic(KeyEvent.VK_S);
	jmi.addActionListener(new PopupActionListener());
	jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	jm.add(jmi);

	// Action

	jm = new JMenu("Action");
	jm.setMnemonic(KeyEvent.VK_A);
	jmb.add(jm);
	jmi = new JMenuItem("Execute Selected");
	jmi.setMnemonic(KeyEvent.VK_E);
	jmi.addActionListener(new MenuActionListener());
	jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	jm.add(jmi);
	jmi = new JMenuItem("Clear Display Pane");
	jmi.setMnemonic(KeyEvent.VK_D);
	jmi.addActionListener(new MenuActionListener());
	jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	jm.add(jmi);
	jmi = new JMenuItem("Clear Code Pane");
	jmi.setMnemonic(KeyEvent.VK_C);
	jmi.addActionListener(new MenuActionListener());
	// K is used because Ctrl/Cmd+C is already Copy.
	jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	jm.add(jmi);
	jmi = new JMenuItem("Reset OUWorkspace");
	jmi.setMnemonic(KeyEvent.VK_A);
	jmi.addActionListener(new MenuActionListener());
	jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	jm.add(jmi);
	jmi = new JMenuItem("Restore Code Pane");
	jmi.setMnemonic(KeyEvent.VK_T);
	jmi.addActionListener(new MenuActionListener());
	jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	jm.add(jmi);
	jmi = new JMenuItem("Show Results (on/off)");
	jmi.addActionListener(new MenuActionListener());
	jm.add(jmi);
	}

	// Code pane / Display pane pop-up menus

    public void setPopupMenus()
	{	
	// Execute Selected comes first here, so undo and redo sit at indexes 5 and 6 rather than 4 and
	// 5 as in the Edit menu.
	JMenuItem jmi = new JMenuItem("Execute Selected");
	jmi.setMnemonic(KeyEvent.VK_E);
	jmi.addActionListener(new PopupActionListener());
	jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	jpm.add(jmi);
	jmi = new JMenuItem("Select All");
	jmi.setMnemonic(KeyEvent.VK_A);
	jmi.addActionListener(new PopupActionListener());
	jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	jpm.add(jmi);
	jmi = new JMenuItem("Cut");
	jmi.setMnemonic(KeyEvent.VK_T);
	jmi.addActionListener(new PopupActionListener());
	jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	jpm.add(jmi);
	jmi = new JMenuItem("Copy");
	jmi.setMnemonic(KeyEvent.VK_C);
	jmi.addActionListener(new PopupActionListener());
	jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	jpm.add(jmi);
	jmi = new JMenuItem("Paste");
	jmi.setMnemonic(KeyEvent.VK_P);
	jmi.addActionListener(new PopupActionListener());
	jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	jpm.add(jmi);
	jpm.add(undoAction);
	// Fetches the item just created for undoAction so it gets the same keys as in the Edit menu.
	jmi =  (JMenuItem) jpm.getComponent(5);
	jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	jmi.setMnemonic(KeyEvent.VK_U);
	jpm.add(redoAction);
	jmi =  (JMenuItem) jpm.getComponent(6);
	jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	jmi.setMnemonic(KeyEvent.VK_R);
	jmi = new JMenuItem("System.out.println(...);");
	jmi.setMnemonic(KeyEvent.VK_S);
	jmi.addActionListener(new PopupActionListener());
	jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	jpm.add(jmi);

	// The display pane popup only reads text, so it offers just Select All and Copy.
	jmi = new JMenuItem("Select All");
	jmi.setMnemonic(KeyEvent.VK_A);
	jmi.addActionListener(new PopupActionListener());
	jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	dpm.add(jmi);

	jmi = new JMenuItem("Copy");
	jmi.setMnemonic(KeyEvent.VK_C);
	jmi.addActionListener(new PopupActionListener());
	jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	dpm.add(jmi);
	}

    //////////////////////////////////////////
    // Listener and listener interface methods
    ///////////////////////////////////////////

    private class MenuActionListener implements ActionListener	
    	{
	@Override
	public void actionPerformed(ActionEvent ae)
	    {
	    // Dispatches on the item's visible text; equalsIgnoreCase is exact apart from case, so
	    // "Save" never triggers "Save As".
	    String option = ((JMenuItem)ae.getSource()).getText();

		if(option.equalsIgnoreCase("Exit"))
			closeOUWorkspace();
		else if(option.equalsIgnoreCase("Execute Selected"))
			evaluateSelected();
		else if(option.equalsIgnoreCase("Reset OUWorkspace"))
			resetWorkspace();
		else if(option.equalsIgnoreCase("Restore Code Pane"))
			restoreWorkspace();
		else if(option.equalsIgnoreCase("Clear Code Pane"))
			clearOUWorkspace();
		else if(option.equalsIgnoreCase("Clear Display Pane"))
			clearDisplayPane();
		else if(option.equals(RESULTS_TOGGLE))
			showResultsCheckBox.setSelected(!showResultsCheckBox.isSelected());
		else if(option.equals(CODE_PANE))
			codePaneTextArea.requestFocus();
		else if(option.equals(DISPLAY_PANE))
			displayPaneTextArea.requestFocus();
		else if(option.equals(VARIABLES_PANE))
			variablesScrollingList.getList().requestFocus();
		else if(option.equalsIgnoreCase("Open"))
			openFile();
		else if(option.equalsIgnoreCase("Save"))
			saveFile(true);
		else if(option.equalsIgnoreCase("Save As"))
			saveFile(false);
	    }
	}
    
	private class MWActionListener implements ActionListener
	{
	    @Override
	    public void actionPerformed(ActionEvent ae)
		{
		// Handles only the Graphical Display menu, whose items reuse the texts "Open" and "Close",
		// so they need their own listener apart from MenuActionListener.
		String option = ((JMenuItem)ae.getSource()).getText();
		
		if(option.compareToIgnoreCase("Open") == 0)
		    openMicroWorld();
		else if(option.compareToIgnoreCase("Close") == 0)
		    closeMicroWorld();
		
		}
	}
	
	/**
	 * Opens the graphical display, or raises it when it is already open.
	 */
	private void openMicroWorld()
	{
		// We need to create one (or open the one hidden from vars)
		   if(excludeVars.indexOf("mw") == -1)
		       {
		       	// On first open the controller is created inside the interpreter as the variable
		       	// "mw", evaluated directly on this thread with result printing off. It is then
		       	// read back and hidden from the variables list.
		       	dynInterpreter.eval(microWorldClass.getName() + " mw = new " + microWorldClass.getName() + "();", false);
		       microWorld = (OUAnimatedObjectController) dynInterpreter.get("mw");
		       microWorld.setScreenreader(accessibilitySettings.getScreenReader());
		       excludeVars.add("mw");
		       microWorld.setOUAnimatedObjects(maoHm); // give complete set of current
		       // Every shown variable currently holding an OUAnimatedObject is recorded in maoHm
		       // and added to the new display, so objects made before it opened appear.
		       for(Iterator<String> it = iVars.iterator(); it.hasNext(); )
			   {
			   String varName = it.next();
			   Object val = dynInterpreter.getVariableValue(varName);
			   if (val instanceof OUAnimatedObject)
			       {
			       maoHm.put(varName, (OUAnimatedObject) val);
			       microWorld.add((OUAnimatedObject) val); // incrementally add new ones
			       }
			   }
		       }
		   else
		       {
		       // re-enforce focus on already opened MW (in case it is iconified)
		       EventQueue.invokeLater(new Runnable()
			   {
			   @Override
			   public void run()
			       {
			       // The controller is treated as a JFrame so an iconified display can be restored
			       // and brought forward.
			       JFrame j = (JFrame)microWorld;
			       
			       if(j.getState() != Frame.NORMAL)
				   j.setState(Frame.NORMAL);
			       
			       j.toFront();
			       j.repaint();
			       }
			   });
		       }
	}
		
		public void closeMicroWorld()
		{
		// Does nothing unless "mw" is marked open; removing it from excludeVars lets the next Open
		// create a new controller.
		if(excludeVars.indexOf("mw") > -1)
		    {
		            microWorld.setVisible(false);
		            microWorld.dispose();
		    		dynInterpreter.unset("mw");
		    		excludeVars.remove("mw");
		    }
	
	}
	

    /**
     * Runs on the event thread once EvalTimerListener finds the eval thread dead. Prints the
     * result, then records names new to varTypes and updates the animated-object map and display.
     */
    private void completeEvaluation()
	{
	try {
	    // Joining first guarantees all snippet output is in the display pane before the result
	    // line, since the reader ends only when the eval thread closes the pipe.
	    displayPaneThread.join();

	    // Get variable values to enable us to construct view

	    VariableDescription result = evalThread.getResult();	

	    // E.g. "3 + 4" with Show Results on yields an initialized result of 7, printed as "7"; a
	    // null value prints "null", and a result that is null or not initialized prints nothing.
	    if(showMessageAnswers && result != null && result.isInitialized())
		{
		Object v = result.getValue();
		if(v != null)
		    writeToDisplayPane(result.getValue().toString() + "\n");
		else
		    writeToDisplayPane("null" + "\n");
		}

	    String vars[] = dynInterpreter.getVariableNames();

	    for(int i=0; i<vars.length; i++)
		{
		if(excludeVars.indexOf(vars[i]) == -1)
		    {
		    // No varTypes entry means the name is new: it is added to iVars once and its kind
		    // recorded.
		    if(varTypes.get(vars[i]) == null)
			{
			iVars.add(vars[i]);

			if (dynInterpreter.varIsPrimitive(vars[i]))
				varTypes.put(vars[i], "primitive");	
			else
				{	
				varTypes.put(vars[i], dynInterpreter.getVariableSignature(vars[i]));

				// A new animated object is tracked in maoHm and, if the display is open, added to
				// it straight away.
				if(dynInterpreter.varIsInstance(vars[i], OUAnimatedObject.class))
			    	{
			    	logger.printf("Got microworld value: %s\n", vars[i]);
			    	maoHm.put(vars[i], (OUAnimatedObject) dynInterpreter.get(vars[i]));

			    	if(excludeVars.indexOf("mw") != -1)
						{
						microWorld.add((OUAnimatedObject) dynInterpreter.get(vars[i]));
						logger.printf("Adding microworld value: %s\n", vars[i]);
						}
			    	}
				}
			}
		    else
			{
			// We may be reusing a name for a primitive or string
			// We may have found a new instance that is an OUAnimatedObject subclass
			// BUT - has one with that name already been added to pane
				logger.printf("checking new instance: %s\n", vars[i]);
				// Remove from the map if previously there
	   			logger.printf("Removing potentially deleted microworld value: %s\n", vars[i]);
	   			// A name seen before is dropped from maoHm and put back only when it still holds
	   			// an animated object while the display is open.
	   			maoHm.remove(vars[i]);
	   			if(dynInterpreter.varIsInstance(vars[i], OUAnimatedObject.class) && excludeVars.indexOf("mw") != -1)
	   				{
	   		    	logger.println("inside if");
	   				// The controller is read from the interpreter variable "mw", and findShape is
	   				// called through reflection on its runtime class.
	   				OUAnimatedObjectController mw = (OUAnimatedObjectController) dynInterpreter.getVariableValue("mw");
	   				logger.println("mw value is " + mw);
	   		    	Method m = mw.getClass().getMethod("findShape", OUAnimatedObject.class);
	   		    	logger.println("m is " + m);
	   		    	logger.println("vars[i] is " + vars[i]);
	   		    	logger.println("dyn.get var value is " + dynInterpreter.getVariableValue(vars[i]));
	   		     	OUAnimatedComponent shape = (OUAnimatedComponent) m.invoke(mw, dynInterpreter.getVariableValue(vars[i]));
	   			    logger.println("Shape from OUWS-dynamic is " + shape);
	   				maoHm.put(vars[i], (OUAnimatedObject) dynInterpreter.get(vars[i]));	// update with new instance
	   				// A null shape means the display does not hold this object yet, so it is
	   				// added; an object already shown is not added twice.
	   				if (shape == null)
	   					{
	   	   				logger.println("shape is null so " + dynInterpreter.get(vars[i]) + " will be added to mw now");
	   					microWorld.add((OUAnimatedObject) dynInterpreter.get(vars[i]) );
	   					}
	   				else logger.println("shape is not null");
	   			}
			    }
		    }
		}

	    // The whole name list is handed over on every run.
	    variablesScrollingList.add(iVars);
	    
	    // Lets a display that was created earlier compare its shapes with the current map, even
	    // after it has been closed.
	    if(microWorld != null)
		microWorld.checkOUAnimatedObjects();
	    
	    } catch(Exception e)
	    {
	    // Any failure here is printed to the saved console, leaving the display pane untouched.
	    originalOut.println(e.getMessage());
	    }
	
	}
    
	//////////////////////////////////
	// Code pane editor methods
	/////////////////////////////////
        
    private void evaluateSelected()
	{
	// Runs are refused while the host has uncompiled source.
	if (!allowSnippetExecution)
	    {
	    MessageDialog.display(MessageDialog.ERROR, "Error: Uncompiled source code", "Code cannot be run in the OU Workspace because source code has been changed in BlueJ but has not been compiled. Please press Compile in BlueJ.");
	    return;
	    }
		
            // A second run while one is still going needs confirmation and then stops the first.
            if(evalThread != null && evalThread.isAlive())
		{
		if (!ConfirmDialog.display("OUWorkspace is busy", "The OUWorkspace is busy.\nThe last execute command is still running.\nDo you want to stop the current execute command?", false))
		    return;

		evalThread.stop();
		}

	    if(codePaneTextArea.getSelectionStart() != codePaneTextArea.getSelectionEnd())
		{
		// Open inspectors are closed because the run may change the values they show.
		Inspector.closeAllInspectors();
	    	int start = codePaneTextArea.getSelectionStart();
	    	int end = codePaneTextArea.getSelectionEnd();
		// The text is trimmed before evaluation, but the untrimmed selection offsets are kept to
		// restore the selection afterwards.
		String str = codePaneTextArea.getSelectedText().trim();

		evaluateString(str);

		codePaneTextArea.select(start, end);
		}
	    else
		MessageDialog.display(MessageDialog.WARNING, "Warning", "No text selected for execution");
	}

    private void evaluateString(String text)
	{
		// After a previous run System.out is still that run's pipe stream, so it and System.err,
		// the same stream, are closed before a new pipe is made; the original console stream is
		// never closed here.
		OutputStream is = System.out;

		// Closes streams.

		if(is != originalOut)
			{
			try 
			    {
			    is.close();
			    System.err.close();
			    }catch(IOException e){}
			}
		
	    InputStream inPipe = null;
	    OutputStream outPipe = new PipedOutputStream();

	    // Creates a pipe from an output to an input stream

	    try {
		// The reading end is connected to outPipe; if that fails inPipe stays null and the error
		// goes to the console.
		inPipe = new PipedInputStream((PipedOutputStream) outPipe);
	    } catch(IOException e)
		{
		originalOut.println("Console internal error 1: " + e.getMessage());
	    }

	    // Set up and create a thread that reads from the input as soon as data is in
	    // the pipe and writes it to the display pane.

	    PrintStream printstream = new PrintStream(outPipe);
	    // Both streams share one PrintStream, so error output appears in the display pane
	    // interleaved with normal output.
	    System.setOut(printstream);
	    System.setErr(printstream);

	    if (displayPaneThread != null && displayPaneThread.isAlive())
		displayPaneThread.interrupt();

	    // The thread starts itself in its constructor and reads until the pipe is closed.
	    displayPaneThread = new DisplayPaneThread(inPipe);
		
	    // Provides a backup of the codePaneTextArea to
	    // reinstate the workspace

		saveBackupFile();
		// The eval thread closes outPipe when eval returns, which ends the reader, so the join in
		// completeEvaluation can finish.
		evalThread = new EvalThread(removeComments(text), outPipe);
		evalThread.start();	// Starts to evaluate asynchronously
		evalTimer.start(); 	// Perform other actions when evaluation has completed
	}
	
	//////////////////////////////////
	// Classes providing functionality for evaluation

	private class EvalThread extends Thread
	    {
		/**
		 * snippet is the comment-free text; result stays null until eval returns, and
		 * completeEvaluation reads it after the thread has ended.
		 */
		private String snippet;
	    private VariableDescription result;
		private OutputStream outPipe;
	
	public EvalThread(String snippet, OutputStream outPipe)
	    {
		this.snippet = snippet;
		this.outPipe = outPipe;
	    }

	@Override
	public void run()
	    {
		
			// Uses the results flag as it stands when the run begins.
			result = dynInterpreter.eval(snippet, showMessageAnswers);
			
            try {
				// Closing the write end gives the display thread end-of-stream; close errors are
				// ignored because the run is already over.
				outPipe.close();
				
				}
				
                catch(Exception e)
                    {
					}
	    }

	public VariableDescription getResult()
	    {
	    return result;
	    }
	}

    private class EvalTimer extends Timer
	{
	/**
	 * A repeating Swing timer; the overrides only pass through to Timer.
	 */
	EvalTimer(int delay, ActionListener listener)
	    {
	    super(delay, listener);
	    }
	
	EvalTimer(int delay, int max, ActionListener listener)
	    {
	    super(delay, listener);
	    }
	
	@Override
	public void start()
	    {
	    super.start();
	    }

	@Override
	public void restart()
	    {
	    super.restart();
	    }
	}

    private class EvalTimerListener implements ActionListener
	{
	@Override
	public void actionPerformed(ActionEvent evt)
	    {
	    // Polls until the thread has ended; stopping the timer before completeEvaluation and
	    // clearing evalThread afterwards means the completion work runs once per evaluation.
	    if(evalThread != null && !evalThread.isAlive())
		{
		evalTimer.stop();
		completeEvaluation();
		evalThread = null;
		}
	    }
	}

    private class DisplayPaneThread extends Thread
	{
	private InputStream inPipe;
	
	DisplayPaneThread(InputStream inPipe)
	    {
	    this.inPipe = inPipe;
	    start();
	    }
	
	@Override
	public void run()
	    {
	    // The busy label spins while output may still arrive.
	    busyLabel.setBusy(true);
	    
	    int read;
	    // Output is decoded as it arrives, so a character split between reads stays whole, and
	    // copied in chunks of up to 256 chars.
	    char[] ba = new char[256];
	    // InputStreamReader and the PrintStream both use the default charset, so the bytes written
	    // are decoded the same way.
	    InputStreamReader reader = new InputStreamReader(inPipe);

		try	{
			// Ends at -1 when the eval thread closes the pipe; an interrupt or broken pipe ends it
			// through the exception branch instead.
			while((read = reader.read(ba)) != -1)
			    {
				writeToDisplayPane(new String(ba, 0, read));
				}
			}catch(Exception e)
				{
				originalOut.printf("DisplayPaneThread exception %s", e.getMessage());
				}

	    busyLabel.setBusy(false);
	    }
	}
	
	//////////////////////////////////
	// Pop menu methods
    ////////////////////////////////

    private class PopupActionListener implements ActionListener
	{
	@Override
	public void actionPerformed(ActionEvent ea)
	    {
	    // Items of the Edit menu sit in a popup invoked by a JMenu and act on lastFocused; popup
	    // items act on the text area the popup was shown over.
	    JTextArea textarea = null;

		String name = ((JMenuItem)ea.getSource()).getText();
			Component tempComp =(Component) ea.getSource();
		if ((((JPopupMenu)tempComp.getParent()).getInvoker()) instanceof JMenu)
			textarea = lastFocused;
		else textarea = (JTextArea)((JPopupMenu)tempComp.getParent()).getInvoker();
		
		// Focus is moved first so the action and the Edit menu state follow the target pane.
		textarea.requestFocus();
		    
		if(name.equalsIgnoreCase("Execute Selected"))
		    evaluateSelected();
		else if(name.equalsIgnoreCase("Select All"))
		    textarea.selectAll();
		else if(name.equalsIgnoreCase("Cut"))
		    textarea.cut();
		else if(name.equalsIgnoreCase("Copy"))
		    textarea.copy();
		else if(name.equalsIgnoreCase("Paste"))
		    textarea.paste();
		else if(name.equalsIgnoreCase("System.out.println(...);"))
		    insertPrintln();
		// Cut and Paste change the code pane, as their Ctrl keys do in OUKeyListener.
		if(name.equalsIgnoreCase("Cut") || name.equalsIgnoreCase("Paste"))
		    fileChanged = CHANGED;
	    }
	}
    
    private void insertPrintln()
	{
	// Insertion at the caret leaves the caret after the inserted text; going back 3 characters
	// skips "\n", ";" and ")", putting it inside the parentheses ready for an argument.
	codePaneTextArea.insert("System.out.println();\n", codePaneTextArea.getCaretPosition());

	// The guard keeps the caret position from going negative.
	if(codePaneTextArea.getCaretPosition() > 2)
	    codePaneTextArea.setCaretPosition(codePaneTextArea.getCaretPosition() - 3);
	}

	//////////////////////////////////
	// Window specific methods
        /////////////////////////////////

    private class SFWindowAdapter extends WindowAdapter
	{
	@Override
	public void windowClosing(WindowEvent we)
	    {
	    // Default closing is switched off in initGui, so the close button takes the same save
	    // prompts as Exit.
	    closeOUWorkspace();
	    }
	}
    
    private class OUKeyListener implements KeyListener
	{
	// Currently I am doing nothing here

	@Override
	public void keyPressed(KeyEvent ke)
	    {
	    }

	// These are for pop menu functions and backup

        @Override
	public void keyReleased(KeyEvent ke)
	    {
	    // Shift+F10 opens the pane's popup at a point computed from the component's bounds, e.g.
	    // bounds (0, 0, 400, 200) give (200, 100); the code pane gets jpm, any other source dpm.
	    if(ke.getKeyCode() == KeyEvent.VK_F10 && ke.isShiftDown())
		{
		Rectangle rect = ke.getComponent().getBounds();
		int xPos = (int)(rect.getX() + rect.getWidth()/2.0);
		int yPos = (int)(rect.getY() + rect.getHeight()/2.0);

		if(ke.getSource() == codePaneTextArea)
		    jpm.show(ke.getComponent(), xPos, yPos);
		else
		    dpm.show(ke.getComponent(), xPos, yPos);
		    
		ke.consume();
		}
	    else if((ke.getKeyCode() == KeyEvent.VK_P || ke.getSource() == codePaneTextArea &&
		    (ke.getKeyCode() == KeyEvent.VK_V || ke.getKeyCode() == KeyEvent.VK_X)) && ke.isControlDown())
		fileChanged = CHANGED;
	    else if(ke.getKeyCode() == KeyEvent.VK_Z && ke.isControlDown())
		{
		// Undo and redo count as changes only when the action is enabled, i.e. the manager had
		// something to undo or redo.
		if(undoAction.isEnabled())
		    {
		    fileChanged = CHANGED;
		    }
		}
	    else if(ke.getKeyCode() == KeyEvent.VK_Y && ke.isControlDown())
		{
		if(redoAction.isEnabled())
		    {
		    fileChanged = CHANGED;
		    }
		}
	    else if(fileChanged != CHANGED)
		{
		// Once CHANGED nothing here applies. A bare Tab or Enter moves 0 to 1, which is CHANGED,
		// and any defined character with no modifier or with Shift alone sets it directly.
		if((ke.getKeyChar() == KeyEvent.VK_TAB || ke.getKeyChar() == KeyEvent.VK_ENTER) && ke.getModifiers() == 0)
		    fileChanged++;
		else if(ke.getKeyChar() != KeyEvent.CHAR_UNDEFINED && (ke.getModifiers() == 0 || ke.getModifiers() == InputEvent.SHIFT_MASK))
		    fileChanged = CHANGED;
		}
	    }
	// Currently I am doing nothing here

	@Override
	public void keyTyped(KeyEvent ke)
	    {
	    }
	}
    
    private class OUMouseListener extends MouseAdapter
	{
	@Override
	public void mouseClicked(MouseEvent me)
	    {
	    // Right-click, or Ctrl with left-click, opens the popup for the pane clicked at the
	    // pointer position.
	    if(SwingUtilities.isRightMouseButton(me) || (SwingUtilities.isLeftMouseButton(me) && me.isControlDown()))
		{
		if(me.getSource() == codePaneTextArea)
		    jpm.show(me.getComponent(), me.getX(), me.getY());
		else
		    dpm.show(me.getComponent(), me.getX(), me.getY());
		}
	    // Every click is consumed, not only the ones that open a popup.
	    me.consume();
	    }
	}

    // Enables the Edit menu items that apply to the focused component.
  
    private class OUFocusListener implements FocusListener
	{
	@Override
	public void focusGained(FocusEvent fe)
	    {
	        // Component 1 of the bar is the Edit menu because File was added first.
	        JMenu jm = (JMenu) jmb.getComponent(1);
	    if(fe.getSource() == codePaneTextArea)
		{
		// In the code pane every item is enabled except Undo and Redo, which follow the undo
		// manager. Items are matched by their current text, and UndoAction and RedoAction rename
		// theirs to the manager's presentation names while edits exist.
		lastFocused = codePaneTextArea;
		for(int i=0; i<jm.getItemCount(); i++)
		    {
		    if(jm.getItem(i).getText().compareTo("Undo") == 0)
			{
			if(undo.canUndo())
			    jm.getItem(i).setEnabled(true);
			else
			    jm.getItem(i).setEnabled(false);
			}
		    else if(jm.getItem(i).getText().compareTo("Redo") == 0)
			{
			if(undo.canRedo())
			    jm.getItem(i).setEnabled(true);
			else
			    jm.getItem(i).setEnabled(false);
			}
		    else
			jm.getItem(i).setEnabled(true);
		    }
		}
	    else if(fe.getSource() == displayPaneTextArea)
		{
		// The read-only display pane enables only Select All and Copy.
		lastFocused = displayPaneTextArea;		

			for(int i=0; i<jm.getItemCount(); i++)
					{
					if(jm.getItem(i).getText().compareTo("Select All") == 0
					|| jm.getItem(i).getText().compareTo("Copy") == 0)
						jm.getItem(i).setEnabled(true);
					else
						jm.getItem(i).setEnabled(false);
					}
		}
	    else
		{
		// Any other component disables every Edit item and leaves lastFocused at the last text
		// area.
		for (int i=0; i<jm.getItemCount(); i++)
		    jm.getItem(i).setEnabled(false);		
		}
	    }
	
	@Override
	public void focusLost(FocusEvent fe)
	    {
	}
}

    private class OUWItemListener implements ItemListener
	{
	@Override
	public void itemStateChanged(ItemEvent ie)
	    {
	    // Flips rather than reads the box; the Action menu toggle changes the box itself, which
	    // fires this listener too.
	    showMessageAnswers = !showMessageAnswers;
	    }
	}
    
    ///////////////////////////////////
    // The following methods handle undo redo
    ///////////////////////////////////
    
    protected class MyUndoableEditListener implements UndoableEditListener
	{
	@Override
	public void undoableEditHappened(UndoableEditEvent e)
	    {
        // Every edit is recorded, including those made by setText when clearing, opening or
        // restoring, so those can be undone as well.
        undo.addEdit(e.getEdit());
	    undoAction.updateUndoState();
	    redoAction.updateRedoState();
	    }
	}
    
    class UndoAction extends AbstractAction
	{
	public UndoAction()
	    {
	    // Starts disabled because the manager has no edits yet.
	    super("Undo");
	    setEnabled(false);
        }

	@Override
	public void actionPerformed(ActionEvent e)
	    {
	    try
		{
		// A failed undo is printed to the console and the action states are refreshed anyway.
		undo.undo();
	        }
	    catch (CannotUndoException ex)
		{
		originalOut.println("Unable to undo: " + ex);
		ex.printStackTrace(originalOut);
		}
	    // Undoing makes redo possible, so both actions are refreshed.
	    updateUndoState();
	    redoAction.updateRedoState();
	    }
	
	/**
	 * Does the same as actionPerformed for callers without an event.
	 */
	public void doAction()
	    {
	    try
		{
		undo.undo();
	        }
	    catch (CannotUndoException ex)
		{
		originalOut.println("Unable to undo: " + ex);
		ex.printStackTrace(originalOut);
		}
	    updateUndoState();
	    redoAction.updateRedoState();
	    }
	
	protected void updateUndoState()
   	    {
	    // When an edit can be undone, the item shows the manager's presentation name for the next
	    // undo; otherwise it goes back to the plain "Undo" label, disabled.
	    if(undo.canUndo())
		{
		setEnabled(true);
		putValue(Action.NAME, undo.getUndoPresentationName());
		}
	    else
		{
		setEnabled(false);
		putValue(Action.NAME, "Undo");
		}
	    }
	}  
    
    class RedoAction extends AbstractAction
	{
        public RedoAction()
	    {
	    // Starts disabled because nothing has been undone yet.
	    super("Redo");
            setEnabled(false);
	    }

        @Override
	public void actionPerformed(ActionEvent e)
	    {
            try
		{
                // A failed redo is printed to the console and the action states are refreshed
                // anyway.
                undo.redo();
		}
	    catch (CannotRedoException ex)
		{
		originalOut.println("Unable to redo: " + ex);
		ex.printStackTrace(originalOut);
		}
	    updateRedoState();
            // Redoing makes undo possible again, so both actions are refreshed.
            undoAction.updateUndoState();
	    }

        /**
         * Does the same as actionPerformed for callers without an event.
         */
        public void doAction()
	    {
            try
		{
                undo.redo();
		}
	    catch (CannotRedoException ex)
		{
		originalOut.println("Unable to redo: " + ex);
		ex.printStackTrace(originalOut);
		}
	    updateRedoState();
            undoAction.updateUndoState();
	    }
        
	protected void updateRedoState()
   	    {
	    // When an edit can be redone, the item shows the manager's presentation name for the next
	    // redo; otherwise it goes back to the plain "Redo" label, disabled.
	    if(undo.canRedo())
		{
            	setEnabled(true);
            	putValue(Action.NAME, undo.getRedoPresentationName());
		}
            else 
		{
		setEnabled(false);
		putValue(Action.NAME, "Redo");
		}
	    }
	}

    /////////////////////////
    // Non-listener functions
    /////////////////////////

    // Applies the given font size to the code pane, the display pane and the variables list.

    private void setAllFontSizes(int fontSize)
	{
	// Keeps the monospaced family and the code pane's current style, so only the size changes
	// across all three components.
	Font f = new Font(Font.MONOSPACED, codePaneTextArea.getFont().getStyle(), fontSize);
	codePaneTextArea.setFont(f);
	displayPaneTextArea.setFont(f);
	variablesScrollingList.setFontSize(fontSize);
	}

    public static void main(String[] args)
	{
    // Starts a standalone workspace on the current directory, named after that directory's
    // canonical name; e.g. a directory "shapes" gives the title "OUWorkspace [Project: shapes]"
    // and is scanned for a controller class.
    try
    	{
		File f = new File(".");
    	// An empty ouJar makes realConstructor search the class path for ou.jar.
    	new OUWorkspace_dynamic(f, f.getCanonicalFile().getName(), false, "");
		}catch(Exception e)
                	{
					System.out.println(e.getMessage());
					}   
	}
}
