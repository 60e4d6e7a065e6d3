package ou;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * A static class that handles the popping-up of a JFileChooser dialog
 */
final public class OUFileChooser extends JFileChooser {

   static private File cwd;
   
   
   /**
    * dummy constructor as there is no need to create an instance of this class
    */
   private OUFileChooser() {
   
   }
   
   /**
    * Initialises the current directory
    */
   static{
      try {
         // The canonical form resolves "." to a full path; if that fails the user.dir property is
         // used instead.
         cwd = new File(".").getCanonicalFile();
      } catch(Exception e) {
         cwd = new File(System.getProperty("user.dir"));
      }
   }

   /**
    * A very simple class that retrieves a file from the user using
    * a JFileChooser dialog
    */
   static private class GetAFile implements Runnable {
         private File currentFile = null;
      /**
       * The method implemented by Runnable
       */
    public void run() {

	JFileChooser chooser = new JFileChooser();
	chooser.setCurrentDirectory(cwd);
        chooser.setApproveButtonMnemonic('O');
        chooser.setApproveButtonToolTipText("OK");
        chooser.setDialogTitle("Select file");
	int returnVal = chooser.showDialog(null, "OK");
	if(returnVal == JFileChooser.APPROVE_OPTION){
	    currentFile = chooser.getSelectedFile();
        }
    }
    
    /**
     * Allows the return of the currently selected file.
     * @return the currently selected file.
     */
    public File getFile(){
        return currentFile;
    }
    
   }
      
     /**
      * A method to set the current directory in which to look for files
      */
     static public void setPath(String path){
        // The path is stored as given and only used when the next chooser opens.
        cwd = new File(path);
     }
 
     /**
      * A method that does all the work
      */
     static private File getFile() {
        GetAFile getTheFile = new GetAFile();
        try {
           // invokeAndWait runs the chooser on the event dispatch thread and blocks until it
           // closes, so getFile must not be called from that thread.
           SwingUtilities.invokeAndWait(getTheFile);
        } catch(InvocationTargetException ex) {
           JOptionPane.showMessageDialog(null, ex.getMessage());
        } catch(InterruptedException ex) {
        }
        // This returns null if the user cancels or closes the chooser, or if the wait is
        // interrupted.
        return getTheFile.getFile();
    }

    static public String getFilename() {
       File f = getFile();
       if (f != null)
          return f.getAbsolutePath();
       else
          return null;
    }

    static public String getFilename(String fileName) {
       File f = null;
       // The name must be word characters, one dot and an alphanumeric extension: "data.txt"
       // matches, while "my file.txt", "dir/a.txt" and "a.b.c" do not. The result is resolved
       // against cwd, and the file need not exist.
       if (fileName.matches("\\w*\\.[a-zA-Z\\d]*"))
          f = new File(cwd, fileName);
       if (f != null)
          return f.getAbsolutePath();
       else
          return null;
    }
}
