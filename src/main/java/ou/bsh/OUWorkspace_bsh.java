/*
 * Runs a Swing workspace that executes selected Java statements through a BeanShell-based
 * OUInterpreter. evaluateSelected strips comments and checks the ending, evaluateString starts an
 * EvaluationSubProcess thread, and exeTimer polls until that thread has terminated.
 * completeEvaluation then prints the result, records new variables in iVars, varTypes and the
 * variable list, and hands animated objects to the interpreter variable mw when it is open. Output
 * travels through a pipe: the interpreter writes to out, and a DisplayPaneThread reads inPipe into
 * the display pane. Reset and abort rebuild the interpreter and the variable bookkeeping through
 * resetOnCompileOUWorkspace, and abort also makes new pipes; fileChanged decides when saving is
 * offered.
 */
package ou.bsh;

import bsh.Variable;
import bsh.util.JConsole;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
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
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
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
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.PlainDocument;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import ou.accessibility.AccessibilityObject;
import ou.accessibility.OUAccessibility;
import ou.dialog.ConfirmDialog;
import ou.dialog.MessageDialog;
import ou.dialog.YesNoCancelDialog;
import ou.io.M255FileFilter;
import ou.io.ReadFile;
import ou.io.WriteFile;
import ou.text.DisplayAccessibleTextArea;
import ou.util.BlueJLaunch;
import ou.util.DirFilter;
import ou.util.M250Environment;

/**
 * OUWorkspace - This class provides an OUWorkspace for executing Java code.
 *
 */
public class OUWorkspace_bsh
    extends JFrame
    implements OUWorkspaceInterface, BlueJLaunch, OUAccessibility
{
    /**
     * No warning message is shown when execution is aborted.
     */
    public static final int NO_MESSAGE = 0;
    /**
     * Standard reset warning shown when execution is aborted.
     */
    public static final int STD_MESSAGE = 1;
    /**
     * Warning shown when execution is aborted because the graphical
     * display is too busy.
     */
    public static final int MICROWORLD_MESSAGE = 2;
    /**
     * Replaced by a fresh instance in resetOnCompileOUWorkspace, which drops every user variable;
     * all evaluation, variable lookup and inspector calls go through whichever instance this field
     * holds at that moment.
     */
    private OUInterpreter bshInterpreter;
    private JScrollPane jsp;
    private JTextArea jta;
    private JPanel codePanePanel;
    private JMenuBar jmb;
    private JPopupMenu jpm;
    private JPopupMenu dpm;
    /**
     * Text area that the Edit menu bar items act on; it starts as the code pane, and
     * OUFocusListener sets it to the code or display pane as each one gains focus.
     */
    private JTextArea lastFocused;
    private PlainDocument doc;
    protected UndoAction undoAction;
    protected RedoAction redoAction;
    /**
     * Records every edit to the code pane document, including the setText calls that clear or
     * replace it, so those can be undone too; UndoAction, RedoAction and OUFocusListener all read
     * it.
     */
    protected UndoManager undo = new UndoManager();
    private DisplayAccessibleTextArea dta;
    private JScrollPane dsp;
    private JPanel dp;
    private ActionMap am;
    private OutputStream outPipe;
    private InputStream inPipe;
    private InputStream in;
    /**
     * Print stream handed to the interpreter as both its output and error stream; bytes written
     * here come out of inPipe and are appended to the display pane. Each new DisplayPaneThread
     * replaces this stream and inPipe together.
     */
    private PrintStream out;
    private OUInterpreterLogger logger;
    /**
     * Either a directory, when no file has been opened or saved since start or the last clear, or
     * the last file opened or saved; openFile and saveFile test isDirectory and isFile on it to
     * pick the chooser's start and whether Save can write directly.
     */
    private File currentFile;
    private JFrame thisFrame;
    private OUScrollingList osl;
    /**
     * Interpreter variable names kept out of the variable pane: those present when the first
     * interpreter was built, plus mw while the graphical display is open, so mw in this list is
     * the test for an open display.
     */
    private ArrayList<String> excludeVars;
    /**
     * User variable names in the order first seen; the whole list is passed to the variable list
     * after each execution and only grows until a reset.
     */
    private ArrayList<String> iVars;
    /**
     * Variable name to recorded type: "primitive", a class name, or determineClass's guess for a
     * null value. A name that is already a key counts as known, so its type is not recomputed when
     * it is reassigned.
     */
    private HashMap<String, Object> varTypes;
    /**
     * Name to animated object, published to the interpreter as the variable maoHm and to mw
     * through setOUAnimatedObjects; completeEvaluation swaps in the new object when such a
     * variable is reassigned.
     */
    private HashMap<String, Object> maoHm;
    private boolean blueJ = false;
    private File backupFile;
    /**
     * Edit state of the code pane, UNCHANGED, POSSIBLE or CHANGED (0, 1, 2). OUKeyListener raises
     * it, saving or clearing lowers it, and only CHANGED makes close, reset and clear offer to
     * save.
     */
    private int fileChanged;
    private static final int UNCHANGED = 0;
    private static final int POSSIBLE = 1;
    private static final int CHANGED = 2;
    private File currentWorkingDirectory;
    private boolean givenNamedPackage;
    private boolean showMessageAnswers;
    /**
     * Class found by findOUAnimatedObjectController, or null, in which case the Graphical Display
     * menu is never built.
     */
    private Class microWorldClass;
    /**
     * True until evaluateSelected first hands out to the interpreter; each new DisplayPaneThread
     * sets it back so the next execution is wired to the new pipe.
     */
    private boolean firstEval = true;

    private AccessibilityObject accessibilitySettings;
    /**
     * Current or last evaluation thread; null before the first execution and after an abort. A
     * non-null thread that is not TERMINATED means an execution is still running and blocks a new
     * one.
     */
    private EvaluationSubProcess esp = null;
    private OUTimer exeTimer;
    /**
     * Reader thread that copies piped output into the display pane; replaced on every abort.
     */
    private DisplayPaneThread dpt = null;

    /**
     * OUWorkspace(String) constructs an OUWorkspace.
     * @param ouJar the OU jar
     */
    public OUWorkspace_bsh(String ouJar)
    {
        // No directory is given, so the main constructor falls back to the user.dir system
        // property and the title shows an empty project name.
        this(null, "", false, ouJar);
    }

    /**
     * OUWorkspace(packageName, ouJar) constructs an OUWorkspace.
     * @param packageName the name of the project shown in the title
     * @param ouJar the OU jar
     */
    public OUWorkspace_bsh(String packageName, String ouJar)
    {
        this(null, packageName, false, ouJar);
    }

    /**
     * OUWorkspace(cwd, packageName, bj, ouJar) constructs an OUWorkspace.
     * @param cwd the OUWorkspace directory
     * @param packageName the name of the project shown in the title
     * @param bj true if the OUWorkspace is running in BlueJ,
     * false otherwise
     * @param ouJar the OU jar
     */
    public OUWorkspace_bsh(File cwd, String packageName, boolean bj, String ouJar)
    {
        // No named package, so the interpreter is built with its directory-only constructor.
        this(cwd, packageName, bj, null, ouJar);
    }

    /**
     * OUWorkspace(cwd, packageName, bj, namedPackage, ouJar) constructs an OUWorkspace.
     * @param cwd the OUWorkspace directory
     * @param packageName the name of the project shown in the title
     * @param bj true if the OUWorkspace is running in BlueJ,
     * false otherwise
     * @param namedPackage name of project package or .jar file,
     * null unless self contained package or jar file
     * @param ouJar the OU jar
     */
    public OUWorkspace_bsh(File cwd, String packageName, boolean bj,
                       String namedPackage, String ouJar)
    {
        // Created before the single-instance check, so getAccessibilityObject returns an object
        // even when this frame is refused and disposed.
        accessibilitySettings = new AccessibilityObject();

        // Everything else is built only when M250Environment.oneInstanceInBlueJ allows this frame;
        // otherwise an error dialog is shown, the frame is disposed, and the interpreter, panes
        // and pipes stay null.
        if (M250Environment.oneInstanceInBlueJ(this)) {
            logger = new OUInterpreterLogger();
            blueJ = bj;
            M250Environment.setLookAndFeel();
            fileChanged = UNCHANGED;
            if (cwd != null) {
                currentFile = cwd;
                currentWorkingDirectory = cwd;
            }
            else {
                // Without a directory, the process working directory serves both as the first file
                // location and as the interpreter's working directory.
                currentFile = new File(System.getProperty("user.dir"));
                currentWorkingDirectory = currentFile;
            }
            // Written before each execution and on close, and read back by Restore Code Pane.
            backupFile = new File(currentFile, "backup.txt");

            // A null or empty name counts as no named package; the flag picks the interpreter
            // constructor here and again in resetOnCompileOUWorkspace.
            givenNamedPackage = ((namedPackage != null) &&
                                            (namedPackage.length() > 0));
            if (givenNamedPackage)
                bshInterpreter = new OUInterpreter(OUInterpreter.WhichInterpreter.useBsh, currentWorkingDirectory, true, logger);
            else
                bshInterpreter = new OUInterpreter(OUInterpreter.WhichInterpreter.useBsh, currentWorkingDirectory, logger);
            try {
                maoHm = new HashMap<String, Object>();
                bshInterpreter.set("maoHm", maoHm);
                // Names the interpreter defines before any user code runs; storing them in
                // excludeVars keeps them out of the variable pane for the life of the frame,
                // across later resets.
                String[] vars = (String[])bshInterpreter.eval("this.variables");
                excludeVars = new ArrayList<String>();
                excludeVars.addAll(Arrays.asList(vars));
                iVars = new ArrayList<String>();
                varTypes = new HashMap<String, Object>();
            }
            catch (OUError e) {
                System.out.println(e.parse());
            }
            catch (Exception e) {
                System.out.println(OUError.parse_other(e));
            }
            // init must run before the Graphical Display menu is added, because init creates jmb.
            init(" (" + packageName + ")");
            // The search loads classes through the interpreter, so it has to follow the
            // interpreter's creation; the extra menu appears only when a class is found.
            microWorldClass = findOUAnimatedObjectController(currentWorkingDirectory);
            if (microWorldClass != null) {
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
                setJMenuBar(jmb);
            }
            // Creates the output pipes and starts the thread that reads them; evaluateSelected
            // passes this thread's out stream to the interpreter, so it must exist before the
            // first execution.
            dpt = new DisplayPaneThread();
        }
        else {
            MessageDialog.display(MessageDialog.ERROR, "Error: Only One " +
                    getClass().getSimpleName() + " allowed",
                    "An " + getClass().getSimpleName() + " is already in use. " +
                    "You can only have one " + getClass().getSimpleName() +
                    " open at a time.");
            dispose();
        }
    }

    /* (non-Javadoc)
     * @see ou.bsh.OUWorkspaceInterface#allowWorkspaceExecution(boolean)
     */
    public void allowWorkspaceExecution(boolean isAllowed)
    {
        // do nothing
    }

    /* (non-Javadoc)
     * @see ou.bsh.OUWorkspaceInterface#disableLogging()
     */
    public void disableLogging()
    {
        // do nothing
    }

    /**
     * Gets the AccessibleObject for the OUWorkspace
     * @return an AccessibleObject
     */
    public AccessibilityObject getAccessibilityObject() {
        return accessibilitySettings;
    }

    /**
     * Initialises the OUWorkspace
     * @param title indicates the project open at the time the OUWorkspace is open
     */
    private void init(String title)
    {
        // Closing the window only fires SFWindowAdapter, which runs closeOUWorkspace, so a
        // cancelled save dialog leaves the window open.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        UIManager.put("this.frame", this);
        jta = new JTextArea();
        jta.getAccessibleContext().setAccessibleName("Code Pane");

        jta.setColumns(70);
        doc = (PlainDocument)jta.getDocument();
        jta.setLineWrap(true);
        jta.setWrapStyleWord(true);
        jta.setTabSize(2);
        // Keeps the current style and size but switches to a monospaced face; the display pane
        // copies this font below.
        jta.setFont(new Font("Monospaced", jta.getFont().getStyle(),
                jta.getFont().getSize()));
        // The same key, mouse and focus listener types are attached to both panes; each checks the
        // event source to choose the popup or the Edit menu state.
        jta.addKeyListener(new OUKeyListener());
        jta.addMouseListener(new OUMouseListener());
        jta.addFocusListener(new OUFocusListener());

        jsp = new JScrollPane(jta);
        jsp.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Code Pane"),
                BorderFactory.createEmptyBorder(0, 0, 0, 0)));
        codePanePanel = new JPanel();
        codePanePanel.setLayout(new BorderLayout());
        codePanePanel.add(jsp,BorderLayout.CENTER);

        // Default target for Edit menu actions until one of the panes gains focus.
        lastFocused = jta;

        // Undo tracking covers the code pane only; the display pane has no undo manager.
        doc.addUndoableEditListener(new MyUndoableEditListener());
        doc.addDocumentListener(new MyDocumentListener());

        dta = new DisplayAccessibleTextArea("Display Pane", "Output appears in this area when you execute code");
        dta.setFont(jta.getFont());
        dta.addKeyListener(new OUKeyListener());
        dta.addMouseListener(new OUMouseListener());
        dta.addFocusListener(new OUFocusListener());

        dsp = new JScrollPane(dta);
        dsp.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Display Pane"),
                BorderFactory.createEmptyBorder(0, 0, 0, 0)));

        osl = new OUScrollingList(this);
        // With the variable list focused, OUFocusListener falls into its last branch and disables
        // every Edit menu item.
        osl.getList().addFocusListener(new OUFocusListener());

        dp = new JPanel();
        // Display pane and variable list sit side by side, placed under the code pane by the
        // two-row grid below.
        dp.setLayout(new GridLayout(1,2));
        dp.add(dsp);
        dp.add(osl);

        jmb = new JMenuBar();
        setMenuBar();
        setJMenuBar(jmb);
        jpm = new JPopupMenu();
        dpm = new JPopupMenu();
        setPopupMenus();
        JPanel jp = new JPanel(new GridLayout(2,1));
        jp.add(codePanePanel);
        jp.add(dp);
        JPanel cp = new JPanel(new BorderLayout());
        JCheckBox jcb = new JCheckBox("Show Results");
        jcb.setMnemonic(KeyEvent.VK_S);
        jcb.setSelected(true);
        // Seeds the flag from the box, which starts selected; OUWItemListener then flips it on
        // each change.
        showMessageAnswers = jcb.isSelected();
        jcb.addItemListener(new OUWItemListener());
        jcb.addFocusListener(new OUFocusListener());
        cp.add(jcb, BorderLayout.WEST);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(jp, BorderLayout.CENTER);
        getContentPane().add(cp, BorderLayout.SOUTH);
        addWindowListener(new SFWindowAdapter());
        if (title.length() > 1)
            setTitle("OUWorkspace [Project: " + title + "]");
        else
            setTitle("OUWorkspace [No open project]");
        // Sizing, placing and showing happen after every component is added, so pack measures the
        // full layout.
        pack();
        M250Environment.setLocation(this);
        setVisible(true);

        // Setting always-on-top and clearing it at once brings the new window in front of others
        // without keeping it there.
        setAlwaysOnTop(true);
        setAlwaysOnTop(false);

        thisFrame = this;

        // Window-wide bindings: Alt+C, Alt+D and Alt+V move focus to the code pane, display pane
        // and variable list, and F12 aborts a running execution.
        InputMap im = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
	  im.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.ALT_MASK), "CodePane");
	  im.put(KeyStroke.getKeyStroke(KeyEvent.VK_D, KeyEvent.ALT_MASK), "DisplayPane");
	  im.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.ALT_MASK), "VariablePane");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0), "KillProcess");

        am = getRootPane().getActionMap();
	  am.put("CodePane", new AbstractAction() {
            public void actionPerformed(ActionEvent ae) {
  	          jta.requestFocus();
            }
        });

	  am.put("DisplayPane", new AbstractAction() {
            public void actionPerformed(ActionEvent ae) {
	      dta.requestFocus();
            }
        });

	  am.put("VariablePane", new AbstractAction() {
            public void actionPerformed(ActionEvent ae) {
	      osl.getList().requestFocus();
            }
        });

 	  // F12 does nothing when no execution is running; otherwise it aborts with the standard
 	  // warning.
 	  am.put("KillProcess", new AbstractAction() {
          public void actionPerformed(ActionEvent ae) {
            if ((esp != null) && esp.getState() != Thread.State.TERMINATED)
              abortExecution(STD_MESSAGE);
          }
        });
        // Ticks every 100 ms, first after 10 ms; EvaluationSubProcess starts it, and TimerListener
        // stops it once that thread has terminated.
        exeTimer = new OUTimer(100, new TimerListener());
        exeTimer.setInitialDelay(10);
    }

    /**
     * Aborts the running execution and resets the OUWorkspace.
     * @param messageType the kind of warning message to show
     */
    public void abortExecution(int messageType)
    {
        // Dialog texts use the frame title in place of OUWorkspace whenever the title does not
        // start with that word.
        String title = "OUWorkspace";
        String message;

        if (!thisFrame.getTitle().startsWith("OUWorkspace")) {
          title = getTitle();
        }
        try {
            // The timer stops first so a tick cannot see the stopped thread as TERMINATED and run
            // completeEvaluation for an aborted execution.
            if (exeTimer.isRunning())
                exeTimer.stop();
            // Interrupting the reader and closing its pipe end the old DisplayPaneThread; the new
            // one made below brings fresh pipes.
            dpt.interrupt();
            // Closed, the old pipe fails whatever is still written to it instead of blocking the
            // writer once it is full.
            inPipe.close();
            // NO_MESSAGE skips only this warning; the final reset notice is still shown.
            if (messageType != NO_MESSAGE) {
                if (messageType == MICROWORLD_MESSAGE)
                    message = "Graphical Display too busy : Resetting " +
                                                          title + ".";
                else
                    message = "Resetting " + title + ".";
                MessageDialog.display(MessageDialog.WARNING, "Warning: Resetting " +
                                            title + ".", message);
            }
            // The new reader thread also sets firstEval again, so the next execution hands the new
            // out stream to the interpreter.
            dpt = new DisplayPaneThread();
            // Thread.stop forces the evaluation thread to end even if the evaluated code never
            // returns.
            esp.stop();
            System.gc();
            esp = null;
            // The interpreter is replaced and all user variables dropped, but the display pane
            // keeps its text.
            resetOnCompileOUWorkspace(false);
            MessageDialog.display(MessageDialog.INFORMATION, title +
                                        " Reset", "The " + title +
                                        " has been successfully reset.");
        }
        catch (Exception e) {
            System.out.println(e.getClass().getName() + " " + e.getMessage());
        }
    }

    /**
     * Finds the OUAnimatedObjectController in the project
     * @param aDirectory the OUWorkspace (BlueJ project) directory
     * @return a class that implements the OUAnimatedObjectController
     * interface
     */
    private Class findOUAnimatedObjectController(File aDirectory)
    {
        // Searches three places in order and stops at the first class that hasInterface accepts:
        // class files in aDirectory itself, jar files in its +libs folder, then class files in its
        // other subfolders. A class that fails to load is reported and skipped. Returns null when
        // aDirectory is null or nothing matches.
        int i, j;
        Class microWorld = null;
        if (aDirectory != null) {

//  Look in the main directory for a class that implements OUAnimatedObjectController

            String[] flist = aDirectory.list(new DirFilter("class"));
            for (i = 0; flist != null && i < flist.length && (microWorld == null); i++) {
                try {
                    // Class files whose names start with an underscore are not tried; for the rest
                    // the text after the last dot is cut off, so Foo.class is loaded as Foo.
                    if (!flist[i].startsWith("_")) {
                        try {
                            String name = flist[i].substring(0, flist[i].lastIndexOf('.'));
                            Class cls = bshInterpreter.loadProjectClass(name, aDirectory.getCanonicalPath());
                            if (hasInterface(cls, "OUAnimatedObjectController"))
                                microWorld = cls;
                        }
                        catch (Exception e1) {
                            System.out.println("e1:"+ e1.toString());
                        }
                    }
                }
                catch (Exception ee) {
                    System.out.println("error: " + ee.getMessage());
                }
            }

//  Look in the sub-directory "+libs" for a .jar file containing a class
//  that implements OUAnimatedObjectController

            if (microWorld == null) {
                File f = new File(aDirectory, "+libs");
                if (f.exists()) {
                    File[] jlist = f.listFiles(new DirFilter("jar"));
                    for (j = 0; j < jlist.length && (microWorld == null); j++) {
                        try {
                            JarFile jf = new JarFile(jlist[j]);
                            if (jf != null) {
                                Enumeration e = jf.entries();
                                while (e.hasMoreElements()) {
                                    JarEntry je = ((JarEntry)e.nextElement());
                                    // Entries whose path contains $ are skipped; the others are
                                    // loaded by the file name after the last slash, so
                                    // a/b/Foo.class becomes Foo.class. Every entry of a jar is
                                    // checked, so a later match in the same jar replaces an
                                    // earlier one.
                                    if (((je.getName().indexOf('$')) == -1) &&
                                            (je.getName().endsWith(".class"))) {
                                        String fileName = je.getName().
                                                substring(je.getName().lastIndexOf('/') + 1);
                                        Class cls = bshInterpreter.loadJarClass(fileName, jf.getInputStream(je));
                                        if (hasInterface(cls, "OUAnimatedObjectController"))
                                            microWorld = cls;
                                    }
                                }
                                jf.close();
                            }
                        }
                        catch (Exception ee) {
                            System.out.println("Error " + ee.getClass().getName() + " " + ee.getMessage());
                        }
                    }
                }
            }

//  Look in the sub-directories for a class that implements OUAnimatedObjectController

            if (microWorld == null) {
                File[] dirList = aDirectory.listFiles();
                for (j = 0; dirList != null && j < dirList.length && microWorld == null; j++) {

                    // Subfolders named doc, +libs or extensions, in any letter case, are not
                    // searched.
                    if (dirList[j].isDirectory() && dirList[j].getName().compareToIgnoreCase("doc") != 0 &&
                        dirList[j].getName().compareToIgnoreCase("+libs") != 0 &&
                            dirList[j].getName().compareToIgnoreCase("extensions") != 0) {
                        String[] jList = dirList[j].list(new DirFilter("class"));
                        for (i = 0; i < jList.length &&
                                (microWorld == null); i++) {
                            try {
                                // Each listed name is evaluated as interpreter code and the result
                                // cast to Class; a name that does not yield a class throws and is
                                // skipped.
                                Class cls = (Class) bshInterpreter.eval(jList[i]);
                                if (hasInterface(cls, "OUAnimatedObjectController"))
                                    microWorld = cls;
                            }
                            catch (Exception ee) {
                                System.out.println("error: " + ee.getMessage());
                            }
                        }
                    }
                }
            }
        }
        return microWorld;
    }

    /**
     * Checks only the interfaces each class in the superclass chain declares directly, not the
     * interfaces those extend, and matches by name suffix, so ou.OUAnimatedObjectController and a
     * bare OUAnimatedObjectController both count. A null class gives false.
     */
    private boolean hasInterface(Class cls, String interfaceString) {
        boolean found = false;
        Class c = cls;
        while (c != null && !found) {
            Class[] ifcs = c.getInterfaces();
            for (int j = 0; j < ifcs.length && !found; j++) {
                Class cc = ifcs[j];
                if (cc.getName().endsWith(interfaceString))
                    found = true;
            }
            c = c.getSuperclass();
        }
        return found;
    }

    /**
     * Gets the JPanel containing the code pane.
     * @return the JPanel containing the code pane
     */
    protected JPanel getCodePanePanel()
    {
        return codePanePanel;
    }

    /**
     * Sets the code pane panel.
     * @param cpp the code pane panel
     */
    protected void setCodePanePanel(JPanel cpp)
    {
        this.codePanePanel = cpp;
    }

    /**
     * Gets the code pane scroll pane.
     * @return the code pane scroll pane.
     */
    protected JScrollPane getCodeScrollPane()
    {
        return jsp;
    }

    /**
     * Evaluates a string in the interpreter.
     * @param statement the string to evaluate.
     */
    protected void evaluateInInterpreter(String statement)
    {
        // Takes the same asynchronous path as Execute Selected but skips the backup, comment
        // stripping, semicolon check and stream wiring done by evaluateSelected.
        evaluateString(statement);
    }

    /**
     * Copies the interpreter output from the pipe to the Display Pane.
     * @throws java.io.IOException
     */
    private void inPipeWatcher() throws IOException
    {
        // Output is decoded with the platform charset, so a character split between reads stays
        // whole, and appended in chunks of up to 256 chars. The caret then moves to the end so
        // the pane scrolls to the newest output.
        char[] ba = new char[256];
        boolean ok = true;
        int read;
        InputStreamReader reader = new InputStreamReader(inPipe);

        // read blocks until the interpreter writes something; the loop ends at end of stream, and
        // an IOException passes up to DisplayPaneThread.run.
        while ((read = reader.read(ba)) != -1) {
            // The append runs on this reader thread, not on the Swing event thread.
            dta.append(new String(ba, 0, read));
            dta.setCaretPosition(dta.getText().length());
        }
        System.out.println("Console: Input  closed...");
    }

    /**
     * Returns true if the OUWorkspace is running in BlueJ, false
     * otherwise
     * @return true if the OUWorkspace is running in BlueJ, false
     * otherwise
     */
    public boolean isBlueJ()
    {
        return blueJ;
    }

    /* (non-Javadoc)
     * @see ou.bsh.OUWorkspaceInterface#setScreenreader(boolean)
     */
    public void setScreenreader(boolean sr)
    {
        // do nothing
    }

    /**
     * Evaluates a string in the interpreter.
     * @param str the string to evaluate.
     */
    private void evaluateString(String str)
    {
        // Open inspector windows are closed before each run; if that call throws, the error is
        // printed and no evaluation thread starts. Otherwise the new thread starts at once and
        // this method returns without waiting for it.
        try {
            bshInterpreter.eval("Inspector.closeAllInspectors()");
            esp = new EvaluationSubProcess(str);
        }
        catch (Exception e) {
            System.out.println(OUError.parse_other(e));
        }
    }

    /**
     * Displays the result of evaluating the interpreter.
     */
    private void completeEvaluation() {
      // Called by TimerListener on the Swing timer's thread once esp has terminated, so esp is
      // non-null and its result final. Names the interpreter now holds, minus excludeVars, are
      // checked against varTypes: unseen ones are appended to iVars and typed, and animated
      // objects go to mw while the display is open.
      String str = esp.getStatements();
      Object obj = esp.getResult();
      try {
          // Show Results controls only this printing; variables are still tracked when it is off.
          if (showMessageAnswers)
            display(obj);
          // Example: after int x = 3; Foo f = null; the list holds x and f. x is a bsh.Primitive
          // and is typed "primitive", f is null so its type comes from determineClass, and a
          // non-null object gets its runtime class name.
          String[] vars = (String[])bshInterpreter.
                                              eval("this.variables");
          for (int i = 0; i < vars.length; i++)
              if (excludeVars.indexOf(vars[i]) == -1) {
                  if (varTypes.get(vars[i]) == null) {
                      iVars.add(vars[i]);
                      if ((Boolean)bshInterpreter.eval(vars[i] +
                              " instanceof bsh.Primitive"))
                          varTypes.put(vars[i],"primitive");
                      else if ((Boolean)bshInterpreter.
                                      eval(vars[i] + " == null"))
                          varTypes.put(vars[i], determineClass(vars[i], str));
                      else {
                          varTypes.put(vars[i], bshInterpreter.
                                  eval(vars[i] + ".getClass().getName()"));
                          // A new animated object joins mw, and is stored in maoHm, only while mw
                          // is in excludeVars.
                          if (((Boolean)bshInterpreter.
                                eval(vars[i] +
                                " instanceof ou.OUAnimatedObject")) &&
                                (excludeVars.indexOf("mw") != -1)) {
                              maoHm.put(vars[i], bshInterpreter.get(vars[i]));
                              bshInterpreter.eval("mw.add(" + vars[i] + ")");
                          }
                      }
                  }
                  else if (((Boolean)bshInterpreter.eval(vars[i] +
                                " instanceof ou.OUAnimatedObject")) &&
                                (excludeVars.indexOf("mw") != -1) &&
                                (bshInterpreter.
                                    eval("mw.findShape(" + vars[i] + ")") == null)) {
                      maoHm.put(vars[i], bshInterpreter.get(vars[i]));
                      bshInterpreter.eval("mw.add(" + vars[i] + ")");
                  }
              }
          osl.add(iVars);

          Object o = bshInterpreter.get("mw");
          if (o != null) {
              // Names whose interpreter variable now refers to a different object than the stored
              // one, compared by reference, get the new object. Changes are gathered in hm and
              // applied after the loop, because maoHm must not change while its key set is being
              // iterated.
              HashMap<String, Object> hm = new HashMap<String, Object>();
              for (String name : maoHm.keySet()) {
                  Object key = maoHm.get(name);
                  Object bshObj = bshInterpreter.get(name);
                  if (key != bshObj)
                      hm.put(name, bshObj);
              }
              for (String name : hm.keySet()) {
                  maoHm.remove(name);
                  maoHm.put(name, hm.get(name));
              }
              bshInterpreter.eval("mw.checkOUAnimatedObjects()");
          }
      }
      catch (OUError e) {
          System.out.println(e.parse(true));
      }
      catch (Exception e) {
          System.out.println(OUError.parse_other(e));
      }
    }

    /**
     * Runs only the selected text. The first call after each new DisplayPaneThread points the
     * interpreter's out and err at the display pipe and replaces System.out and System.err with
     * the interpreter's streams, so this class's own println calls, such as the Missing ; message,
     * go wherever the interpreter prints.
     */
    private void evaluateSelected()
    {
        if (firstEval) {
            firstEval = false;
            bshInterpreter.setOut(out);
            bshInterpreter.setErr(out);
            System.setOut(bshInterpreter.getOut());
            System.setErr(bshInterpreter.getErr());
        }
        if (jta.getSelectionStart() != jta.getSelectionEnd()) {
            // The whole code pane, not just the selection, is backed up before each run.
            saveBackupFile();
            String str, errStr;
            int start = jta.getSelectionStart();
            int end = jta.getSelectionEnd();
            // Example: a selection of "  x = 1; // one  " is trimmed and stripped to x = 1; and
            // passes the check, while "x = 1" alone fails and only the error message is printed.
            str = jta.getSelectedText().trim();
            str = removeComments(str);
            if (checkSemicolon(str))
                evaluateString(str);
            else {
                errStr = "Missing ;";
                System.out.println("Syntax error: Missing ;");
            }
            // Reselects the range read before evaluation, so the same text stays selected for
            // another run.
            jta.select(start, end);
        }
        else
            MessageDialog.display(MessageDialog.WARNING, "Warning",
                        "No text selected for execution");
    }

    /**
     * Returns the class of a variable in bsh.
     * @param var variable to determine the class
     * @param code string containing code to be evaluated
     * @return the class of the variable
     */
    private String determineClass(String var, String code)
    {
        // The interpreter's declared type wins when it keeps a Variable record. Otherwise the code
        // is split at each semicolon and every statement ending in the name is examined: for "Foo
        // f" the text before the last f is "Foo", which ends the search; "int[] a" leaves "int[]",
        // which fails validIdentifier but passes checkArray, giving "array of int" without ending
        // the search, so a later statement may replace it.
        int i;
        String remainder;
        String cName = "unknown class";
        Variable v = (Variable)bshInterpreter.getVariableImpl(var, true);
        if (v != null)
            cName = v.getType().getName();
        else {
            String[] strs = code.split(";");
            boolean found = false;
            for (i = 0; i < strs.length && !found; i++) {
                String str = strs[i].trim();
                if (str.endsWith(var)) {
                    remainder = str.substring(0, str.lastIndexOf(var)).trim();
                    if (validIdentifier(remainder)) {
                        found = true;
                        cName = remainder;
                    }
                    else if (checkArray(remainder) &&
                            validIdentifier(remainder.substring(0,
                                                remainder.indexOf('[')).trim())){
                        cName = "array of " + remainder.substring(0,
                                                remainder.indexOf('[')).trim();
                    }
                }
            }
        }
        return cName;
    }

    /**
     * Returns true if the string is a valid Java type, that is, if it
     * starts with a letter, otherwise returns false.
     * @param id the type to check.
     * @return true if it is a valid Java type, otherwise false
     */
    private boolean validIdentifier(String id)
    {
        // A letter followed by letters, digits, underscores or dots: "java.util.List" passes,
        // while "List<String>", "_x", "int[]" and the empty string fail.
        if (id.matches("^[a-zA-Z][a-zA-Z_0-9\\.]*$"))
            return true;
        else
            return false;
    }

    /**
     * Returns true if the word preceeding the variable in the code string
     * ends with ']'.
     * @param str the string that contains the array.
     * @return true if the string ends with ']'
     */
    private boolean checkArray(String str)
    {
        // True for any text ending in ']'; determineClass then requires the part before the first
        // '[' to pass validIdentifier.
        if (str.endsWith("]")) {
            str.substring(str.indexOf('[')).matches("\\[\\s*\\]");
            return true;
        }
        else
            return false;
    }

    /**
     * Displays an object to the console.
     * @param obj the object to display
     */
    private void display(Object obj)
    {
        // Null prints nothing. A String is printed in double quotes, so abc shows as "abc". An
        // array prints its elements in brackets separated by a comma and space, so {1, 2, 3} gives
        // [1, 2, 3] and an empty array gives []. Other objects print through toString.
        int i;
        if (obj != null) {
            if (obj instanceof String)
                System.out.println("\"" + obj + "\"");
            else if (obj.getClass().isArray()) {
                System.out.print("[");
                if (obj.getClass().getComponentType().isPrimitive()) {
                    // The loop prints every element but the last with a trailing separator and
                    // leaves i at length - 1, which the next step prints alone; for one element
                    // the loop is skipped and i stays 0.
                    for (i = 0; i < Array.getLength(obj) - 1; i++)
                        System.out.print(Array.get(obj, i) + ", ");
                    if (Array.getLength(obj) > 0)
                        System.out.print(Array.get(obj, i));
                }
                else {
                    for (i = 0; i < Array.getLength(obj) - 1; i++)
                        System.out.print(String.valueOf(Array.get(obj, i)) + ", ");
                    if (Array.getLength(obj) > 0)
                        System.out.print(String.valueOf(Array.get(obj, i)));
                }
                System.out.println("]");
            }
            else if (obj.getClass().isPrimitive())
                System.out.println(obj);
            else
                System.out.println(obj.toString());
        }
    }

    /**
     * Returns a code string devoid of any comments
     * @param str the text to be evaluated
     * @return the code with all the comments removed
     */
    private String removeComments(String str)
    {
        Pattern p = Pattern.compile("\\*/", Pattern.DOTALL);
        String[] strArray = p.split(str, 2);
        String outStr = "";
        while (strArray[0].length() < str.length()) {
          p = Pattern.compile("/\\*.*", Pattern.DOTALL);
          Matcher m = p.matcher(strArray[0]);
          outStr += m.replaceAll("");
          str = strArray[1];
          p = Pattern.compile("\\*/", Pattern.DOTALL);
          strArray = p.split(str, 2);
        }
        outStr += strArray[0];
        // Lines holding only a line comment become empty. A trailing "//" comment is replaced by a
        // newline. A "//" inside a string or char literal is no comment.
        p = Pattern.compile("^[ \t]*//.*$", Pattern.MULTILINE);
        Matcher m = p.matcher(outStr);
        outStr = m.replaceAll("");
        // Each match is a complete double- or single-quoted literal, with backslash escapes and
        // not crossing a line end, or a line comment with its leading blanks. Since the scan
        // reaches a literal's opening quote first, any "//" inside it is consumed with the
        // literal. Literals go back through quoteReplacement, so a $ or backslash in them is
        // copied as is, and comments become newlines.
        p = Pattern.compile("\"[^\"\\\\\\n]*(?:\\\\.[^\"\\\\\\n]*)*\"|'[^'\\\\\\n]*(?:\\\\.[^'\\\\\\n]*)*'|[ \t]*//.*$", Pattern.MULTILINE);
        m = p.matcher(outStr);
        outStr = m.replaceAll(r -> r.group().trim().startsWith("//") ? "\n" : Matcher.quoteReplacement(r.group()));
        // Trimming removes the newline left by a trailing comment, so "x = 1; // set" ends in ';'
        // for checkSemicolon.
        outStr = outStr.trim();
        return outStr;
    }

    /**
     * Checks if there is a semicolon at the end of the string.
     * @param str the string to check
     * @return true if there is a semicolon at the end of the string,
     * otherwise false
     */
    private boolean checkSemicolon(String str)
    {
        // Accepts text ending in ';' or '}', so a block such as for (...) { ... } may run without
        // a final semicolon; the empty string left by a selection of only comments fails.
        if (!str.endsWith(";") && !str.endsWith("}"))
            return false;
        else
            return true;
    }

    /**
     * Opens an inspector on the variable that has been double-clicked
     * in the variable pane.
     */
    public void doAction(Object obj)
    {
        // The name is spliced into interpreter code; an unknown name makes eval throw, and the
        // error is printed. Primitives, Strings and OUColour values open an inspector with false
        // as the third argument, other non-null objects with true. A null variable has no runtime
        // class, so its varTypes entry is passed in through a temporary interpreter variable,
        // type, unset again afterwards.
        String var = (String)obj;
        try {
            if ((Boolean)bshInterpreter.eval(var + " instanceof bsh.Primitive"))
                bshInterpreter.eval("Inspector.inspector(\"" +
                                    var + "\", " + var + ", false)");
            else if ((Boolean)bshInterpreter.
                               eval(var + " instanceof java.lang.String"))
                bshInterpreter.eval("Inspector.inspector(\"" +
                                    var + "\", " + var + ", false)");
            else if ((Boolean)bshInterpreter.eval(var + " instanceof ou.OUColour"))
                bshInterpreter.eval("Inspector.inspector(\"" +
                                    var + "\", " + var + ", false)");
            else if ((Boolean)bshInterpreter.eval(var + " == null")) {
                String type = (String)varTypes.get(var);
                bshInterpreter.set("type", type);
                bshInterpreter.eval("Inspector.inspector(\"" + var + "\", " +
                                    var + ", type)");
                bshInterpreter.unset("type");
            }
            else
                bshInterpreter.eval("Inspector.inspector(\"" + var +
                                    "\", " + var + ", true)");
        }
        catch (OUError e) {
            System.out.println(e.parse(true));
        }
        catch (Exception e) {
            System.out.println(OUError.parse_other(e));
        }
    }

    /**
     * Clears subframes and inspectors
     */
    private void clearSubFrames()
    {
      // Disposes every inspector frame, matched by class name whether or not it is visible, and
      // every other visible frame whose class is not this one and whose package is missing or does
      // not start with bluej.
      Frame[] sub = JFrame.getFrames();

      for (int i = 0; i < sub.length; i++)
        if (sub[i].getClass().getName().compareTo("ou.inspector.Inspector") == 0)
          sub[i].dispose();
        else if (sub[i].getClass() != getClass() &&
                    sub[i].isVisible() && (sub[i].getClass().getPackage() == null ||
                !sub[i].getClass().getPackage().getName().startsWith("bluej")))
          sub[i].dispose();
    }

    /**
     * Resets the OUInterpreter and clears the Display Pane and Variable
     * Pane.
     */
    protected void resetWorkspace()
    {
        // Decides two things: clearWS, whether to reset at all, and clearEP, whether the code pane
        // is emptied too. With text present, No resets but keeps the text; Yes resets and clears
        // it, after offering to save a CHANGED pane, where Cancel or a failed save stops the
        // reset, or else after a confirmation. An empty pane needs one confirmation. Every reset
        // also clears the display pane.
        boolean clearWS = false;
        boolean clearEP = true;
        String title = "OUWorkspace";

        if (!getTitle().startsWith("OUWorkspace")) {
            title = getTitle();
        }
        if (jta.getText().trim().length() > 0) {
            // dialog answers: 1 = yes, 2 = no, 0 = cancel
            int rAns = YesNoCancelDialog.
                        display("Warning : Reset " + title + "?",
                        "Clear code pane on resetting " + title + "?");
            if (rAns == YesNoCancelDialog.NO_SELECTED) {
                clearEP = false;
                clearWS = true;
            }
            else if (rAns == YesNoCancelDialog.YES_SELECTED) {
                if (fileChanged == CHANGED) {
                    int ans = YesNoCancelDialog.
                        display("Warning : Reset " + title + "?",
                        "Save code pane before resetting " + title + "?");
                    if (ans == YesNoCancelDialog.YES_SELECTED) {
                        if (saveFile(false))
                            clearWS = true;
                    }
                    else if (ans == YesNoCancelDialog.NO_SELECTED)
                        clearWS = true;
                }
                else if (ConfirmDialog.
                             display("Warning : Reset " + title + "?",
                             "Confirm resetting " + title + "?"))
                    clearWS = true;
            }
        }
        else if (ConfirmDialog.display("Warning : Reset " + title + "?",
                "Reset entire " + title + "?"))
            clearWS = true;
        if (clearWS) {
            resetOnCompileOUWorkspace(true);
            if (clearEP) {
                jta.setText("");
                fileChanged = UNCHANGED;
            }
        }
    }

    /**
     * Closes the OUWorkspace.
     */
    public void closeOUWorkspace()
    {
        // ans starts at No, so an empty or unchanged code pane closes at once. For a changed pane,
        // Yes closes only after a successful save, and then the final check does not close a
        // second time; No closes without saving; Cancel or a failed save keeps the window open.
        toFront();
        int ans = YesNoCancelDialog.NO_SELECTED;
        if (jta.getText().trim().length() > 0) {
            if (fileChanged == CHANGED) {
                ans = YesNoCancelDialog.display("Warning : Save Code Pane?",
                          "Save code pane before closing?");
                if (ans == YesNoCancelDialog.YES_SELECTED) {
                    if (saveFile(false))
                        removeOUWorkspace();
                }
            }
        }
        if (ans == YesNoCancelDialog.NO_SELECTED)
            removeOUWorkspace();
    }

    /**
     * Closes the OUWorkspace without allowing the close to be cancelled,
     * offering to save a changed Code Pane first.
     */
    public void definitelyCloseOUWorkspace() {
      // Unlike closeOUWorkspace there is no cancel: a changed, non-empty code pane is offered for
      // saving until a save succeeds or the user declines, each failed or cancelled save first
      // showing an error, and the workspace is removed in every case.
      boolean canClose = false;
          if (jta.getText().trim().length() > 0) {
            if (fileChanged == CHANGED) {
              while (!canClose) {
                if (ConfirmDialog.display("Warning : Save Code Pane?",
                                    "Save code pane before closing?", false)) {
                  if (saveFile(false))
                    canClose = true;
                  else {
                    String title = "OUWorkspace";

                    if (!thisFrame.getTitle().startsWith("OUWorkspace")) {
                      title = getTitle();
                    }
                    MessageDialog.display(MessageDialog.ERROR,
                        "Cannot Cancel Save", "The " + title +
                        " must be closed when a new project is opened "
                      	+ "or BlueJ is closed.");
                  }
                }
                else
                  canClose = true;
             }
           }
          }
          removeOUWorkspace();
    }

    /**
     * Gets ready to close the OUWorkspace window by closing all sub-frames.
     */
    public void removeOUWorkspace()
    {
        // The backup is written before frames are disposed, so the last code survives the close.
        // When blueJ is false the whole JVM exits, which ends a standalone run started from main.
        saveBackupFile();
        clearSubFrames();
        dispose();
        System.gc();
        if (!blueJ)
            System.exit(0);
    }

    /**
     * Resets the OUInterpreter when the compile button has been clicked.
     */
    public void resetOnCompileOUWorkspace(boolean clearDisplayPane)
    {
        // Builds a new interpreter with the same constructor choice as the main constructor,
        // closes sub-frames, and rebuilds the bookkeeping: a fresh maoHm published to the new
        // interpreter, an empty variable list, iVars and varTypes, and excludeVars without mw,
        // while its startup names are kept. The display pane is cleared only when asked;
        // abortExecution keeps it.
        bshInterpreter = null;
        System.gc();
        if (givenNamedPackage)
            bshInterpreter = new OUInterpreter(OUInterpreter.WhichInterpreter.useBsh, currentWorkingDirectory, true, logger);
        else
            bshInterpreter = new OUInterpreter(OUInterpreter.WhichInterpreter.useBsh, currentWorkingDirectory, logger);
        clearSubFrames();
        try {
            maoHm = new HashMap<String, Object>();
            bshInterpreter.set("maoHm", maoHm);
            Iterator it = iVars.iterator();
            while (it.hasNext())
                bshInterpreter.unset((String)it.next());
            osl.remove();
        }
        catch (OUError e) {
            System.out.println(e.parse(true));
        }
        catch (Exception e) {
            System.out.println(OUError.parse_other(e));
        }
        iVars = new ArrayList<String>();
        excludeVars.remove("mw");
        varTypes = new HashMap<String, Object>();
        if (clearDisplayPane) {
          dta.setText("");
        }
    }

    /**
     * Saves the contents of the Code Pane to back up file.
     *
     */
    private void saveBackupFile() {
        // An empty Code Pane never overwrites the last backup. The file is left read-only after
        // each write, so it is made writable and deleted before being written again.
        if (jta.getText().trim().length() > 0) {
          try {
            FilePermission fp = new FilePermission(backupFile.getAbsolutePath(), "delete");
            backupFile.setWritable(true);
            backupFile.delete();
            WriteFile wf = new WriteFile(backupFile, jta.getText());
            backupFile.setReadOnly();
          }
          catch (Exception e) {
            System.out.println(OUError.parse_other(e));
          }
        }
    }

    /**
     * Replaces the contents of the Code Pane with the contents of the
     * back up file.
     *
     */
    private void restoreWorkspace()
    {
        // With text in the code pane the user chooses: Yes replaces it with the backup only after
        // a successful save and marks it unchanged, No replaces it without saving, and Cancel or a
        // failed save leaves it alone. An empty pane is replaced at once. A missing or unreadable
        // backup shows the no previous session error.
        int ans = YesNoCancelDialog.NO_SELECTED;
        if (jta.getText().trim().length() > 0) {
            ans = YesNoCancelDialog.display("Warning : Save Code Pane?",
                        "Save code pane before replacing?");
            if (ans == YesNoCancelDialog.YES_SELECTED) { 
              if (saveFile(false)) {
                try {
                  ReadFile rf = new ReadFile(backupFile);
                  jta.setText(rf.getContents());
                  fileChanged = UNCHANGED;
                }
                catch (Exception e) {
                  MessageDialog.display(MessageDialog.ERROR,
                	    "Error: no previous session",
                	    "No details of previous session available");
                }
              }
           }
        }
        if (ans == YesNoCancelDialog.NO_SELECTED) {
          try {
            ReadFile rf = new ReadFile(backupFile);
            jta.setText(rf.getContents());
          }
          catch (Exception e) {
            MessageDialog.display(MessageDialog.ERROR,
              	    "Error: no previous session",
              	    "No details of previous session available");
          }
        }
    }

    /**
     * Clears the Code Pane or Display Pane.
     *
     */
    private boolean clearOUWorkspace(boolean ep)
    {
        // For the code pane the text is emptied, fileChanged reset and currentFile pointed back at
        // the working directory, so the next Save asks for a name. A changed pane is first offered
        // for saving; false comes back only when that dialog is cancelled or the save fails, which
        // openFile uses to abandon a Replace. The display pane is cleared without questions and
        // always gives true.
        if (ep) {
            int ans = YesNoCancelDialog.NO_SELECTED;
            if (jta.getText().trim().length() > 0) {
                if (fileChanged == CHANGED) {
                    ans = YesNoCancelDialog.display("Warning : Save Code Pane?",
                               "Save code pane before clearing?");
                    if (ans == YesNoCancelDialog.YES_SELECTED) {
                        if (saveFile(false)) {
                            jta.setText("");
                            currentFile = currentWorkingDirectory;
                            fileChanged = UNCHANGED;
                        }
                        else
                            ans = YesNoCancelDialog.CANCEL_SELECTED;
                    }
                    else if (ans == YesNoCancelDialog.NO_SELECTED) {
                        jta.setText("");
                        currentFile = currentWorkingDirectory;
                        fileChanged = UNCHANGED;
                    }
                }
                else {
                    jta.setText("");
                    currentFile = currentWorkingDirectory;
                    fileChanged = UNCHANGED;
                }
            }
            else {
                jta.setText("");
                currentFile = currentWorkingDirectory;
                fileChanged = UNCHANGED;
            }
            return (ans != YesNoCancelDialog.CANCEL_SELECTED);
        }
        else {
            dta.setText("");
        return true;
        }
    }

    /**
     * Opens a file into the Code Pane of the OUWorkspace.
     */
    private void openFile()
    {
        // With text present the user picks Insert, the Yes answer, or Replace, the No answer;
        // Replace first clears the pane through clearOUWorkspace and cancels the open if that
        // clear is refused.
        int ans = YesNoCancelDialog.NO_SELECTED;
        if (jta.getText().trim().length() > 0) {
            String[] args = {"Insert", "Replace"};
            ans = YesNoCancelDialog.display("Insert or Replace?",
                    "Insert file into current code pane? or replace with file?",
                    args);
            if (ans == YesNoCancelDialog.NO_SELECTED && !clearOUWorkspace(true)) {
                ans = YesNoCancelDialog.CANCEL_SELECTED;
            }
        }
        if (ans != YesNoCancelDialog.CANCEL_SELECTED) {
            try {
                JFileChooser chooser = new JFileChooser();
                // The chooser opens in currentFile itself when it is a directory, otherwise in the
                // folder of the last file.
                if (currentFile.isDirectory())
                    chooser.setCurrentDirectory(currentFile);
                else
                    chooser.setCurrentDirectory(currentFile.getParentFile());
                M255FileFilter ff = new M255FileFilter("txt", "Text Files");
                chooser.setFileFilter(ff);
                int returnVal = chooser.showOpenDialog(thisFrame);
                thisFrame.repaint();
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    currentFile = chooser.getSelectedFile();
                    ReadFile rf = new ReadFile(currentFile);
                    // The file is always appended at the end, which after a Replace is position 0;
                    // the caret goes to the start of the new text.
                    int endPos = jta.getText().length();
                    jta.append(rf.getContents());
                    jta.setCaretPosition(endPos);
                    // Only Insert leaves the pane different from any file, so only it sets
                    // CHANGED. currentFile names the opened file either way, so a later Save
                    // writes the whole pane there.
                    if (ans == YesNoCancelDialog.YES_SELECTED)
                        fileChanged = CHANGED;
                }
            }
            catch(Exception e) {
                MessageDialog.display(MessageDialog.ERROR, "Error: file not read", e.getMessage());
            }
        }
    }

    /**
     * Save the contents of Code Pane to a file.
     * @param save Boolean true if save, false if save as
     * @return true if the text was written, otherwise false
     */
    private boolean saveFile(boolean save)
    {
        // ans defaults to Yes, meaning the whole pane is saved; with a selection the user picks
        // All (Yes) or Selected (No), and Cancel returns false without writing.
        File tmpFile = null;
        boolean canWrite = true;
        int returnVal = JFileChooser.APPROVE_OPTION;
        String saveText = "";
        int ans = YesNoCancelDialog.YES_SELECTED;

      if (jta.getSelectionStart() != jta.getSelectionEnd()) {
        String[] args = {"All", "Selected"};
        ans = YesNoCancelDialog.
                display("Save all OUWorkspace?",
                "Save all, or only selected, text?", args);
        if (ans == YesNoCancelDialog.YES_SELECTED)
          saveText = jta.getText();
        else
          saveText = jta.getSelectedText();
      }
      else
        saveText = jta.getText();
      if (ans != YesNoCancelDialog.CANCEL_SELECTED) {
        try {
            // Save writes straight to currentFile only when it is an existing writable file;
            // otherwise it explains why and falls through to the Save As chooser.
            if (save && currentFile.isFile() && currentFile.canWrite()) {
                WriteFile wf = new WriteFile(currentFile, saveText);
                MessageDialog.display(MessageDialog.INFORMATION, "File Saved",
                        currentFile.getName() + " saved successfully");
                canWrite = true;
                // Only saving the whole pane resets fileChanged, since saving a selection leaves
                // the rest unsaved.
                if (ans == YesNoCancelDialog.YES_SELECTED)
                  fileChanged = UNCHANGED;
            }
            else {
                if (save) {
                    if (currentFile.isDirectory())
                        MessageDialog.display(MessageDialog.WARNING, "No file selected",
                                              "A file must be selected");
                    else if (!currentFile.canWrite())
                        MessageDialog.display(MessageDialog.ERROR, "File is read-only",
                                              currentFile.getName() + " is read-only");
                }
                JFileChooser chooser = new JFileChooser();
                // A directory opens the chooser there; a file opens its folder for Save, or is
                // preselected for Save As.
                if (currentFile.isDirectory())
                    chooser.setCurrentDirectory(currentFile);
                else if (save)
                    chooser.setCurrentDirectory(currentFile.getParentFile());
                else
                    chooser.setSelectedFile(currentFile);
                canWrite = true;
                M255FileFilter ff = new M255FileFilter("txt", "Text Files");
                chooser.setFileFilter(ff);
                chooser.setDialogTitle("Save As");
                returnVal = chooser.showSaveDialog(thisFrame);
                thisFrame.repaint();
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    String fName = chooser.getSelectedFile().getPath();
                    // When getExtension returns null, .txt is appended to the chosen path.
                    String ext = ff.getExtension(new File(fName));
                    if (ext == null)
                        fName += ".txt";
                    tmpFile = new File(fName);
                    // An existing read-only target is refused. Any other existing file needs
                    // confirmation unless its path equals currentFile's, ignoring case, in which
                    // case it is overwritten without asking.
                    if (tmpFile.exists()) {
                        if (!tmpFile.canWrite()) {
                            MessageDialog.display(MessageDialog.ERROR,
                                                  "File is read-only",
                                                  tmpFile.getName() + " is read-only");
                            canWrite = false;
                        }
                        else if (currentFile.toString().compareToIgnoreCase(tmpFile.toString()) != 0) {
                            canWrite = ConfirmDialog.
                                display("Warning : replace an existing file?",
                                        tmpFile.getName() +
                                        " already exists.\nDo you want to replace it?");
                        }
                    }
                    if (canWrite) {
                        // From here on a plain Save writes to this file directly.
                        currentFile = tmpFile;
                        WriteFile wf = new WriteFile(currentFile, saveText);
                        if (ans == YesNoCancelDialog.YES_SELECTED)
                          fileChanged = UNCHANGED;
                    }
                }
                else if (returnVal == JFileChooser.CANCEL_OPTION)
                    canWrite = false;
            }
        }
        catch(Exception e) {
            MessageDialog.display(MessageDialog.ERROR, "Error: file not saved", e.getMessage());
            canWrite = false;
        }
      }
      else
          canWrite = false;
      return canWrite;
    }

    /**
     * Creates the menu bar for the OUWorkspace window.
     */
    private void setMenuBar()
    {
        // Menus are added as File, Edit, Action; OUFocusListener reads the Edit menu as menu bar
        // component 1, and the constructor appends Graphical Display after these. Items are
        // dispatched by their label text in MenuActionListener and PopupActionListener, so a label
        // change needs the matching listener change.
        JMenu jm;
        JMenuItem jmi;

//      Start of 'File' menu

        jm = new JMenu("File");
        jm.setMnemonic(KeyEvent.VK_F);
        jmb.add(jm);
        jmi = new JMenuItem("Open");
        jmi.setMnemonic(KeyEvent.VK_O);
        jmi.addActionListener(new MenuActionListener());
        jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,
                                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        jm.add(jmi);
        jmi = new JMenuItem("Save");
        jmi.setMnemonic(KeyEvent.VK_S);
        jmi.addActionListener(new MenuActionListener());
        jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
                                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        jm.add(jmi);
        jmi = new JMenuItem("Save As");
        jmi.setMnemonic(KeyEvent.VK_A);
        // Underlines the A of As rather than the a in Save.
        jmi.setDisplayedMnemonicIndex(5);
        jmi.addActionListener(new MenuActionListener());
        jm.add(jmi);
        jmi = new JMenuItem("Exit");
        jmi.setMnemonic(KeyEvent.VK_X);
        jmi.addActionListener(new MenuActionListener());
        jm.add(jmi);

//      Start of 'Edit' menu

        jm = new JMenu("Edit");
        jm.setMnemonic(KeyEvent.VK_E);
        jmb.add(jm);
        jmi = new JMenuItem("Select All");
        jmi.setMnemonic(KeyEvent.VK_A);
        // Edit items use the popup listener; their popup's invoker is the Edit menu, so that
        // listener applies them to lastFocused.
        jmi.addActionListener(new PopupActionListener());
        jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A,
                                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        jm.add(jmi);
        jmi = new JMenuItem("Cut");
        jmi.setMnemonic(KeyEvent.VK_T);
        jmi.addActionListener(new PopupActionListener());
        jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X,
                                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        jm.add(jmi);
        jmi = new JMenuItem("Copy");
        jmi.setMnemonic(KeyEvent.VK_C);
        jmi.addActionListener(new PopupActionListener());
        jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
                                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        jm.add(jmi);
        jmi = new JMenuItem("Paste");
        jmi.setMnemonic(KeyEvent.VK_P);
        jmi.addActionListener(new PopupActionListener());
        jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,
                                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        jm.add(jmi);
        undoAction = new UndoAction();
        jm.add(undoAction);
        // Undo and Redo are the fifth and sixth items, at indices 4 and 5 after Select All, Cut,
        // Copy and Paste; an item inserted earlier would move these shortcuts to the wrong entry.
        jmi = (JMenuItem)jm.getMenuComponent(4);
        jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z,
                                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        jmi.setMnemonic(KeyEvent.VK_U);
        redoAction = new RedoAction();
        jm.add(redoAction);
        jmi = (JMenuItem)jm.getMenuComponent(5);
        jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y,
                                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        jmi.setMnemonic(KeyEvent.VK_R);

        jmi = new JMenuItem("System.out.println(...);");
        jmi.setMnemonic(KeyEvent.VK_S);
        jmi.addActionListener(new PopupActionListener());
        jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,
                                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        jm.add(jmi);

//      Start of 'Action' menu

        jm = new JMenu("Action");
        jm.setMnemonic(KeyEvent.VK_A);
        jmb.add(jm);
        jmi = new JMenuItem("Execute Selected");
        jmi.setMnemonic(KeyEvent.VK_E);
        jmi.addActionListener(new MenuActionListener());
        jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E,
                                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        jm.add(jmi);
        jmi = new JMenuItem("Clear Display Pane");
        jmi.setMnemonic(KeyEvent.VK_D);
        jmi.addActionListener(new MenuActionListener());
        jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D,
                                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        jm.add(jmi);
        jmi = new JMenuItem("Clear Code Pane");
        jmi.setMnemonic(KeyEvent.VK_C);
        jmi.addActionListener(new MenuActionListener());
        jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K,
                                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        jm.add(jmi);
        jmi = new JMenuItem("Reset OUWorkspace");
        jmi.setMnemonic(KeyEvent.VK_R);
        jmi.addActionListener(new MenuActionListener());
        jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R,
                                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        jm.add(jmi);
        jmi = new JMenuItem("Restore Code Pane");
        jmi.setMnemonic(KeyEvent.VK_T);
        jmi.addActionListener(new MenuActionListener());
        jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T,
                                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        jm.add(jmi);
    }

    /**
     * Pop-up menu
     *
     */
    public void setPopupMenus()
    {
        JMenuItem jmi;

// Code Pane pop-up menu

        jmi = new JMenuItem("Execute Selected");
        jmi.setMnemonic(KeyEvent.VK_E);
        jmi.addActionListener(new PopupActionListener());
        jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E,
                                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        jpm.add(jmi);
        jmi = new JMenuItem("Select All");
        jmi.setMnemonic(KeyEvent.VK_A);
        jmi.addActionListener(new PopupActionListener());
        jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A,
                                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        jpm.add(jmi);
        jmi = new JMenuItem("Cut");
        jmi.setMnemonic(KeyEvent.VK_T);
        jmi.addActionListener(new PopupActionListener());
        jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X,
                                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        jpm.add(jmi);
        jmi = new JMenuItem("Copy");
        jmi.setMnemonic(KeyEvent.VK_C);
        jmi.addActionListener(new PopupActionListener());
        jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
                                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        jpm.add(jmi);
        jmi = new JMenuItem("Paste");
        jmi.setMnemonic(KeyEvent.VK_P);
        jmi.addActionListener(new PopupActionListener());
        jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,
                                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        jpm.add(jmi);
        // The popup shares the Edit menu's Undo and Redo actions. Index 5 and 6 are right only
        // because Execute Selected, Select All, Cut, Copy and Paste come first.
        jpm.add(undoAction);
        jmi = (JMenuItem)jpm.getComponent(5);
        jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z,
                                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        jmi.setMnemonic(KeyEvent.VK_U);
        jpm.add(redoAction);
        jmi = (JMenuItem)jpm.getComponent(6);
        jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y,
                                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        jmi.setMnemonic(KeyEvent.VK_R);
        jmi = new JMenuItem("System.out.println(...);");
        jmi.setMnemonic(KeyEvent.VK_S);
        jmi.addActionListener(new PopupActionListener());
        jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,
                                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        jpm.add(jmi);

// Display Pane pop-up menu

        jmi = new JMenuItem("Select All");
        jmi.setMnemonic(KeyEvent.VK_A);
        jmi.addActionListener(new PopupActionListener());
        jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        dpm.add(jmi);
        jmi = new JMenuItem("Copy");
        jmi.setMnemonic(KeyEvent.VK_C);
        jmi.addActionListener(new PopupActionListener());
        jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        dpm.add(jmi);
    }

    /**
     * Handles the events for the menu bar.
     */
    private class MenuActionListener
        implements ActionListener
    {
        public MenuActionListener()
        {
        }

        /**
         * Picks the action by the clicked item's text, ignoring case.
         */
        public void actionPerformed(ActionEvent ae)
        {
            String option = ((JMenuItem)ae.getSource()).getText();
            if (option.compareToIgnoreCase("Exit") == 0) {
                closeOUWorkspace();
            }
            else if (option.compareToIgnoreCase("Execute Selected") == 0) {
                // A running execution blocks a new one; the user may abort it without the reset
                // warning, and either way the selection is not run on this click.
                if ((esp != null) && esp.getState() != Thread.State.TERMINATED) {
                    if (ConfirmDialog.display("OUWorkspace is busy", "The OUWorkspace is busy.\nThe last execute command is " +
                        "still running.\nDo you want to stop the current execute command?", false))
                        abortExecution(NO_MESSAGE);
                }
                else
                    evaluateSelected();
            }
            else if (option.compareToIgnoreCase("Reset OUWorkspace") == 0) {
                resetWorkspace();
            }
            else if (option.compareToIgnoreCase("Restore Code Pane") == 0) {
                restoreWorkspace();
            }
            else if (option.compareToIgnoreCase("Clear Code Pane") == 0) {
                clearOUWorkspace(true);
            }
            else if (option.compareToIgnoreCase("Clear Display Pane") == 0) {
                clearOUWorkspace(false);
            }
            else if (option.compareToIgnoreCase("Open") == 0) {
                openFile();
            }
            else if (option.compareToIgnoreCase("Save") == 0) {
                saveFile(true);
            }
            else if (option.compareToIgnoreCase("Save As") == 0) {
                saveFile(false);
            }
        }
    }

    /**
     * Handles the events for the Graphical Display menu item.
     */
    private class MWActionListener
        implements ActionListener
    {
        /**
         * Serves only the Graphical Display menu, so its Open and Close never reach the File
         * menu's handlers.
         */
        public void actionPerformed(ActionEvent ae)
        {
            String option = ((JMenuItem)ae.getSource()).getText();
            if (option.compareToIgnoreCase("Open") == 0) {
                openMicroWorld();
            }
            else if (option.compareToIgnoreCase("Close") == 0) {
                closeMicroWorld();
            }
        }
    }

    /**
     * Refused while mw is in excludeVars. Otherwise an instance of the discovered class is
     * declared in the interpreter as mw, given the screen reader setting through a temporary
     * interpreter variable, handed maoHm, and sent every existing user variable that is an
     * OUAnimatedObject, each also stored in maoHm.
     */
    private void openMicroWorld()
    {
        if (excludeVars.indexOf("mw") == -1) {
            try {
                bshInterpreter.eval(microWorldClass.getName() + " mw = new " + microWorldClass.getName() + "()");
                bshInterpreter.set("screenreader", accessibilitySettings.getScreenReader());
                bshInterpreter.eval("mw.setScreenreader(screenreader)");
                bshInterpreter.unset("screenreader");
                // Marks the display as open; completeEvaluation adds later animated objects only
                // while this name is present.
                excludeVars.add("mw");
                bshInterpreter.eval("mw.setOUAnimatedObjects(maoHm)");
                Iterator it = iVars.iterator();
                while (it.hasNext() ) {
                    String var = (String)it.next();
                    if ((Boolean)bshInterpreter.
                                  eval(var + " instanceof ou.OUAnimatedObject")) {
                        maoHm.put(var, bshInterpreter.get(var));
                        bshInterpreter.eval("mw.add(" + var + ")");
                    }
                }
            }
            catch (OUError e) {
                System.out.println(e.parse(true));
            }
            catch (Exception e) {
                System.out.println(OUError.parse_other(e));
            }
        }
        else
            MessageDialog.display(MessageDialog.ERROR, "Error: Only one graphical display allowed",
            "A graphical display is already open. You can only have one graphical display open at a time.");
    }

    /**
     * Closes the MicroWorld.
     */
    public void closeMicroWorld()
    {
        // Hides and disposes mw, then removes it from the interpreter and from excludeVars so
        // another display can be opened; does nothing when none is open.
        if (excludeVars.indexOf("mw") > -1) {
          try {
            bshInterpreter.eval("mw.setVisible(false)");
            bshInterpreter.eval("mw.dispose()");
            bshInterpreter.eval("mw = null");
            bshInterpreter.unset("mw");
            excludeVars.remove("mw");
          }
          catch (OUError e) {
              System.out.println(e.parse(true));
          }
          catch (Exception e) {
              System.out.println(OUError.parse_other(e));
          }
        }
    }

    /**
     * Handles the events for the pop-up menu for the Code Pane and Display
     * Pane.
     */
    private class PopupActionListener
        implements ActionListener
    {
        public PopupActionListener()
        {
        }

        public void actionPerformed(ActionEvent ea)
        {
            // A menu bar item's popup is invoked by its JMenu, so the target is lastFocused; a
            // context popup was shown on a pane, which becomes the target.
            JTextArea textarea = null;
            String name = ((JMenuItem)ea.getSource()).getText();
            Component tempComp = (Component)ea.getSource();
            if (((JPopupMenu)tempComp.getParent()).getInvoker() instanceof JMenu)
                textarea = lastFocused;
            else
                textarea = (JTextArea)(((JPopupMenu)tempComp.getParent()).getInvoker());
            // Focus returns to the target so the edit acts on its own selection.
            textarea.requestFocus();

            if (name.compareToIgnoreCase("Execute Selected") == 0) {
                if ((esp != null) && esp.getState() != Thread.State.TERMINATED) {
                    if (ConfirmDialog.display("OUWorkspace is busy", "The OUWorkspace is busy.\nThe last execute command is " +
                        "still running.\nDo you want to stop the current execute command?", false))
                        abortExecution(NO_MESSAGE);
                }
                else
                    evaluateSelected();
            }
            else if (name.compareToIgnoreCase("Select All") == 0)
                textarea.selectAll();
            else if (name.compareToIgnoreCase("Cut") == 0)
                textarea.cut();
            else if (name.compareToIgnoreCase("Copy") == 0)
                textarea.copy();
            else if (name.compareToIgnoreCase("Paste") == 0)
                textarea.paste();
            else if (name.
                    compareToIgnoreCase("System.out.println(...);") == 0)
                insertPrintln();
            // Cut and Paste change the Code Pane, as their Ctrl keys do in OUKeyListener.
            if (name.compareToIgnoreCase("Cut") == 0 || name.compareToIgnoreCase("Paste") == 0)
                fileChanged = CHANGED;
        }
    }

    /**
     * Inserts the text for System.out.println into Code Pane
     *
     */
    private void insertPrintln()
    {
      // Inserts at the caret, which ends up after the inserted text, then steps back three places
      // to sit between the parentheses. Example: at position 0 the 22 inserted characters leave
      // the caret at 22, and 19 is just after the '('.
      jta.insert("System.out.println();\n", jta.getCaretPosition());
      if (jta.getCaretPosition() > 2)
        jta.setCaretPosition(jta.getCaretPosition() - 3);
    }

    /**
     * Handles the Window events for the OUWorkspace.
     */
    private class SFWindowAdapter
        extends WindowAdapter
    {
        /**
         * Closing the window goes through the same save check as Exit.
         */
        public void windowClosing(WindowEvent we)
        {
            closeOUWorkspace();
        }
    }

    /**
     * Handles the Key events for the Code Pane and Display Pane.
     */
    private class OUKeyListener
        implements KeyListener
    {
        public void keyPressed(KeyEvent ke)
        {
        }

        /**
         * Shift+F10 opens the pane's popup for keyboard users. fileChanged counts towards CHANGED:
         * each Tab or Enter without modifiers adds one, so two of them reach CHANGED. A printable
         * key with no modifier, or with Shift only (mask 1), sets CHANGED at once. So do Ctrl+P,
         * Ctrl+V and Ctrl+X (these two in the Code Pane), and a successful Ctrl+Z or Ctrl+Y.
         */
        public void keyReleased(KeyEvent ke)
        {
            if (ke.getKeyCode() == KeyEvent.VK_F10 && ke.isShiftDown()) {
                Rectangle rect = ke.getComponent().getBounds();
                int xPos = (int)(rect.getX() + rect.getWidth() / 2.0);
                int yPos = (int)(rect.getY() + rect.getHeight() / 2.0);
                if (ke.getSource() == jta)
                    jpm.show(ke.getComponent(), xPos, yPos);
                else
                    dpm.show(ke.getComponent(), xPos, yPos);
                ke.consume();
            }
            else if ((ke.getKeyCode() == KeyEvent.VK_P || ke.getSource() == jta &&
                            (ke.getKeyCode() == KeyEvent.VK_V || ke.getKeyCode() == KeyEvent.VK_X)) &&
                            ke.isControlDown())
                fileChanged = CHANGED;
            else if (ke.getKeyCode() == KeyEvent.VK_Z &&
                            ke.isControlDown()) {
                if (undoAction.isEnabled()) {
                    fileChanged = CHANGED;
                }
            }
            else if (ke.getKeyCode() == KeyEvent.VK_Y &&
                            ke.isControlDown()) {
                if (redoAction.isEnabled()) {
                    fileChanged = CHANGED;
                }
            }
            else if (fileChanged != CHANGED) {
                // Nothing in this listener lowers the state; only saving, clearing and resetting
                // do.
                if ((ke.getKeyChar() == '\t' || ke.getKeyChar() == '\n') &&
                        ke.getModifiers() == 0)
                    fileChanged++;
                else if ((ke.getKeyChar() != KeyEvent.CHAR_UNDEFINED) && (ke.getModifiers() == 0 || ke.getModifiers() == KeyEvent.SHIFT_MASK))
                    fileChanged = CHANGED;
            }
    }

        public void keyTyped(KeyEvent ke)
        {
        }
    }

    /**
     * Handles the Mouse events for the Code Pane and Display Pane.
     */
    private class OUMouseListener
        extends MouseAdapter
    {
        /**
         * Right click, or left click with Ctrl, opens the pane's popup at the pointer; every click
         * event is consumed.
         */
        public void mouseClicked(MouseEvent me)
        {
            if (SwingUtilities.isRightMouseButton(me) ||
                    (SwingUtilities.isLeftMouseButton(me) && me.isControlDown())) {
                if (me.getSource() == jta)
                    jpm.show(me.getComponent(), me.getX(), me.getY());
                else
                    dpm.show(me.getComponent(), me.getX(), me.getY());
            }
            me.consume();
        }
    }

    /**
     * Handles the Focus events for the Code Pane and Display Pane.
     */
    private class OUFocusListener
        implements FocusListener
    {
        /**
         * Sets the Edit menu to suit the component that gained focus. Code pane: Undo and Redo,
         * found by their exact text, follow the undo manager and every other item is enabled.
         * Display pane: only Select All and Copy. Any other source, such as the variable list or
         * check box, disables every item. lastFocused changes only for the two panes.
         */
        public void focusGained(FocusEvent fe)
        {
            // Component 1 is the Edit menu because File is added first.
            JMenu jm = (JMenu)jmb.getComponent(1);
            if (fe.getSource() == jta) {
                lastFocused = jta;
                for (int i = 0; i < jm.getItemCount(); i++) {
                    if (jm.getItem(i).getText().compareTo("Undo") == 0) {
                        if (undo.canUndo())
                            jm.getItem(i).setEnabled(true);
                        else
                            jm.getItem(i).setEnabled(false);
                    }
                    else if (jm.getItem(i).getText().compareTo("Redo") == 0) {
                        if (undo.canRedo())
                            jm.getItem(i).setEnabled(true);
                        else
                            jm.getItem(i).setEnabled(false);
                    }
                    else
                        jm.getItem(i).setEnabled(true);
                }
            }
            else if (fe.getSource() == dta) {
                lastFocused = dta;
                for (int i = 0; i < jm.getItemCount(); i++)
                    if (jm.getItem(i).getText().compareTo("Select All") == 0 ||
                            jm.getItem(i).getText().compareTo("Copy") == 0)
                        jm.getItem(i).setEnabled(true);
                    else
                        jm.getItem(i).setEnabled(false);
            }
            else {
                for (int i = 0; i < jm.getItemCount(); i++)
                    jm.getItem(i).setEnabled(false);
            }
        }

        public void focusLost(FocusEvent fe)
        {
        }
    }

    /**
     * Handles the Item events for the Show Results check box.
     */
    private class OUWItemListener
        implements ItemListener
    {
        public void itemStateChanged(ItemEvent ie)
        {
            // Toggles instead of reading the box, so it stays in step only because the flag starts
            // equal to the box's state and each change fires one event.
            showMessageAnswers = !showMessageAnswers;
        }
    }

// Inner classes to handle the undo/redo and ctrl+z and ctrl+y

    protected class MyUndoableEditListener
        implements UndoableEditListener
    {
        /**
         * Every code pane edit, typed or made by setText, joins the shared manager, and both
         * actions refresh their enabled state and label.
         */
        public void undoableEditHappened(UndoableEditEvent e)
        {
            //Remember the edit and update the menus.
            undo.addEdit(e.getEdit());
            undoAction.updateUndoState();
            redoAction.updateRedoState();
        }
    }

    protected class MyDocumentListener
        implements DocumentListener
    {
        public void insertUpdate(DocumentEvent e)
        {
            displayEditInfo(e);
        }

        public void removeUpdate(DocumentEvent e)
        {
            displayEditInfo(e);
        }

        public void changedUpdate(DocumentEvent e)
        {
            displayEditInfo(e);
        }

        private void displayEditInfo(DocumentEvent e)
        {
        }
    }

    /**
     * One instance serves both the Edit menu and the code pane popup, so enabling or renaming it
     * updates both items.
     */
    class UndoAction
        extends AbstractAction
    {
        public UndoAction()
        {
            super("Undo");
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e)
        {
            try {
                undo.undo();
            }
            catch (CannotUndoException ex) {
                System.out.println("Unable to undo: " + ex);
                ex.printStackTrace();
            }
            updateUndoState();
            redoAction.updateRedoState();
        }

        /**
         * Same steps as actionPerformed, for callers that have no event.
         */
        public void doAction()
        {
            try {
                undo.undo();
            }
            catch (CannotUndoException ex) {
                System.out.println("Unable to undo: " + ex);
                ex.printStackTrace();
            }
            updateUndoState();
            redoAction.updateRedoState();
        }

        /**
         * The action's name follows the manager's presentation name while an undo is possible, and
         * falls back to Undo otherwise.
         */
        protected void updateUndoState()
        {
            if (undo.canUndo()) {
                setEnabled(true);
                putValue(Action.NAME, undo.
                        getUndoPresentationName());
            }
            else {
                setEnabled(false);
                putValue(Action.NAME, "Undo");
            }
        }
    }

    /**
     * Mirror of UndoAction for redo on the same manager; each action refreshes the other after
     * running, since an undo makes a redo possible and the reverse.
     */
    class RedoAction
        extends AbstractAction
    {
        public RedoAction()
        {
            super("Redo");
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e)
        {
            try {
                undo.redo();
            }
            catch (CannotRedoException ex) {
                System.out.println("Unable to redo: " + ex);
                ex.printStackTrace();
            }
            updateRedoState();
            undoAction.updateUndoState();
        }

        public void doAction()
        {
            try {
                undo.redo();
            }
            catch (CannotRedoException ex) {
                System.out.println("Unable to redo: " + ex);
                ex.printStackTrace();
            }
            updateRedoState();
            undoAction.updateUndoState();
        }

        protected void updateRedoState()
        {
            if (undo.canRedo()) {
                setEnabled(true);
                putValue(Action.NAME, undo.getRedoPresentationName());
            }
            else {
                setEnabled(false);
                putValue(Action.NAME, "Redo");
            }
        }
    }

    /**
     * Creating one replaces the outer class's pipe fields and starts the reader at once; only the
     * main constructor and abortExecution create one.
     */
    private class DisplayPaneThread extends Thread {
      boolean startEvaluation = false;

      DisplayPaneThread() {
        startEvaluation = true;

        outPipe = new PipedOutputStream();
        try {
            in = new PipedInputStream((PipedOutputStream) outPipe);
        }
        catch (java.io.IOException e) {
            System.out.println("Console internal    error (1)...");
        }

        PipedOutputStream pout = new PipedOutputStream();
        // Autoflush is on, so each println reaches the pipe, and the display pane, without an
        // explicit flush.
        out = new PrintStream(pout, true);
        try {
            // Connected to pout, so inPipe yields exactly what is written to out.
            inPipe = new JConsole.BlockingPipedInputStream(pout);
        }
        catch (IOException e) {
            System.out.println("Console internal error: " +e);
        }

        // Makes the next evaluateSelected hand the new out stream to the interpreter and
        // System.out.
        firstEval = true;

        start();
      }

      /**
       * Waits 100 ms, then enters inPipeWatcher once, since startEvaluation is only set in the
       * constructor. The thread ends when inPipeWatcher returns at end of stream or throws, as when
       * an abort interrupts its read, or when an interrupt arrives during wait.
       */
      public synchronized void run()
      {
        while (true) {
            try {
                wait(100);
            }
            catch (InterruptedException e) {
                System.err.println("Interrupted");
                break;
            }
            if (startEvaluation) {
                startEvaluation = false;
                try {
                            inPipeWatcher();
                }
                catch (java.io.IOException e) {
                    System.out.println("Console: I/O Error: " +e + "\n");
                }
                break;
            }
        }
      }
    }

    /**
     * Runs one evaluation on its own thread so the Swing thread stays free; the constructor starts
     * it, and getResult is read after the thread has terminated.
     */
    private class EvaluationSubProcess extends Thread {
      boolean startEvaluation = false;
      boolean runFlag;
      String statements;
      Object obj = null;


      EvaluationSubProcess(String str) {
        runFlag = true;
        startEvaluation = true;
        statements = str;
        start();
      }

      private void stopProcess() {
        System.out.println("stopProcess");
        runFlag = false;
      }

      /**
       * Null until the evaluation returns a value, and stays null when it throws.
       */
      public Object getResult() {
        return obj;
      }

      public String getStatements() {
        return statements;
      }

      public synchronized void run()
      {
        while (runFlag) {
          if (startEvaluation) {
            startEvaluation = false;
            // The timer starts just before evaluation so TimerListener begins polling for the end
            // of this thread.
            this.setPriority(Thread.MIN_PRIORITY);
            exeTimer.start();
            try {
              obj = bshInterpreter.eval(statements);
            }
            catch (OUError e) {
              // The error text is parsed in multi-line form when the trimmed statements span more
              // than one line.
              System.out.println(e.parse(statements.trim().indexOf('\n') != -1));
            }
            catch (Exception e) {
              System.out.println(OUError.parse_other(e));
            }
            // A single pass: after evaluating, the thread waits up to 100 ms and leaves the loop,
            // so it reaches TERMINATED shortly after the result is stored.
            runFlag = false;
          }
          try {
              wait(100);
          }
          catch (InterruptedException e) {
              System.err.println("Interrupted");
          }
          if (!runFlag)
            break;
        }
      }
    }

    /**
     * Swing timer that also counts elapsed milliseconds since start or restart: the first tick
     * adds the initial delay and each later tick the regular delay, so with 10 and 100 three ticks
     * give 10 + 100 + 100 = 210.
     */
    class OUTimer extends Timer {
      int milliseconds;
      int maximum;
      boolean includesDialog = false;

      OUTimer(int delay, ActionListener listener) {
        super(delay, listener);
      }

      OUTimer(int delay, int max, ActionListener listener) {
        super(delay, listener);
        maximum = max;
      }

      public void start() {
        milliseconds = 0;
        super.start();
      }

      public void restart() {
        milliseconds = 0;
        super.restart();
      }

      public int getMilliSeconds() {
        return milliseconds;
      }

      public void incrementMilliSeconds() {
        if (milliseconds == 0)
          milliseconds += getInitialDelay();
        else
          milliseconds += getDelay();
      }

      public boolean limitExceeded() {
        return milliseconds > maximum;
      }

      public void setIncludesDialog(boolean dialog) {
        includesDialog = dialog;
      }

      public boolean isIncludesDialog() {
        return includesDialog;
      }
    }

  class TimerListener implements ActionListener {

    /**
     * Runs on the Swing event thread each tick; once the evaluation thread has ended it processes
     * the result and stops, so completeEvaluation runs once per execution. esp is non-null here
     * because abortExecution stops the timer before clearing it.
     */
    public void actionPerformed(ActionEvent evt) {
      exeTimer.incrementMilliSeconds();
      if (esp.getState() == Thread.State.TERMINATED) {
        completeEvaluation();
        exeTimer.stop();
      }
    }
  }

    /**
     * Standalone start: the current directory is the workspace folder and its name the project in
     * the title; blueJ is false, so closing the window exits the JVM, and the empty package name
     * selects the directory-only interpreter constructor.
     */
    public static void main(String[] args)
    {
        File f = new File(".");
        try {
            OUWorkspace_bsh sf = new OUWorkspace_bsh(f, f.getCanonicalFile().getName(), false, "");
        }
        catch (Exception e) {
            System.out.println(OUError.parse_other(e));
        }
    }
}
