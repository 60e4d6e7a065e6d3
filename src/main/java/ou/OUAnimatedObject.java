package ou;

import java.lang.reflect.Method;
import java.util.Observable;

/**
* Defines how objects interact with the script when created
* as components of control panels.
*/
abstract public class OUAnimatedObject extends Observable implements Cloneable {

   /**
    * Tells the object to update itself - the control
    * panel decides what proxy (if any) to tell.
    */
   public void update(){
      // notifyObservers does nothing unless setChanged has been called first, and it clears the
      // flag again afterwards.
      setChanged();
      notifyObservers();
   }

   /**
    * Tells the object to update itself - the control
    * panel decides what proxy (if any) to tell.
    * @param params message to send to the control panel proxy
    */
   public void update(String params){
      setChanged();
      // Observers receive params as the argument; update() with no parameters passes null.
      notifyObservers(params);
   }

   /**
    * Tells the target panel to do something.
    * @param method named action
    */
   public void performAction(String method){
      setChanged();
      // Observers see this exactly as they see update(params): only the string argument tells the
      // two apart.
      notifyObservers(method);
   }

   /**
    * Makes a copy of this object. This could be used to create another control panel containing the same object
    * @return The copy
    */
   public OUAnimatedObject clone(){
      OUAnimatedObject mao = null;
      try {
         // This is a shallow copy, so fields that refer to objects are shared with the original.
         // The method returns null only if cloning fails.
         mao = (OUAnimatedObject)super.clone();
      } catch(CloneNotSupportedException e){
         mao = null;
      }
      return mao;
   }

   /**
    * Used to test the class returned by a getter
    * @param className The class name
    * @return The result of the test
    */
   public boolean isInstance(String className){
      try {
         // Class.forName needs a fully qualified name, and isInstance also accepts subclasses and
         // implemented interfaces.
         Class c = Class.forName(className);
         return c.isInstance(this);
      } catch(ClassNotFoundException e){
         // fall back to comparing the class name directly
         if (getClass().getName().equals(className)){
            return true;
         } else {
            return false;
         }
      }
   }

   /* Sends a message to the object and returns its result
    * @param methodName The name of the getter function to call
    * @return The result of calling the method (an object)
    */
   public Object getter(String methodName){

      // It would be nicer to separate some of the exceptions... but a checked exception looks clumsy from the
      // scripting language.
      try {
         // getMethod finds public no-argument methods only, inherited ones included. Primitive
         // results come back boxed.
         Method m = getClass().getMethod(methodName);
         return m.invoke(this);
      } catch(Exception e){
         // Every failure is turned into this string, including an exception thrown by the getter
         // itself, so callers must check the result rather than catch.
         return "Error: message "+methodName+"() not understood by class '"+getClass().getName()+"'";
      }
   }

   /**
    * Sends a message to the object and returns its result
    * @param methodName The name of the getter function to call
    * @param c class of the variable we expect the getter to return
    * @return The result of calling the method (an object)
    */

   public Object getter(String methodName , Class c){

   // Same as above, but we pass in a class, so that if any errors are likely to occur we can spot them and return a suitable default value
   try {
      Method m = getClass().getMethod(methodName);
      return m.invoke(this);
   } catch(Exception e){
      // This handles only String as a special case. Any other expected class, such as Boolean,
      // gets Integer 0, and a null c throws here.
      if (c.equals(String.class)) // If the class is String, return empty String
         return "";
      else
         return new Integer(0);    //The class is Integer by default
   }
   }

   /**
    * Sends a message to the object causing it to do something or change
    * in some way
    * @param methodName The name of the setter function
    */
   public void action(String methodName){
      try {
         Method m = getClass().getMethod(methodName);
         m.invoke(this);
      } catch(Exception e){
      }
   }

   /**
    * Sends a message to the object causing it to change in some way
    * (eg an avatar teleporting or changing colour).
    * Note that the types of the parameters must be fixed as opposed
    * to using a single method defined on Object or a (vararg) Object[]
    * because of the way the Java reflection libraries operate - they
    * would fail to find a method whose signature was setX(Object) where
    * we called setX(int) - and would call setX(Object[]) rather than
    * setX(Object).
    * @param methodName The name of the setter function
    * @param pTypes The classes of the parameters, to make it easier to find the method
    * @param args Values of the parameters to be passed in
    */
   public void setter(String methodName, Class[] pTypes, Object[] args){
      try {
          // Parameter types must match exactly: an int parameter needs Integer.TYPE, not
          // Integer.class. A missing method or a failed call does nothing.
          Method m = getClass().getMethod(methodName, pTypes);
          m.invoke(this, args);
      } catch(Exception e){
      }
   }

   /**
    * A wrapper for instance variables, ensuring that setter methods
    * are only called with the right instance variable class
    * @param methodName The method name of the setter
    * @return Correct class or null if not compatible
    */
   public Class instanceVariableClass(String methodName){
      Class setter = null;
      try {
         Method[] allMethods = getClass().getMethods();
         int i=0;
         while(i<allMethods.length && !allMethods[i].getName().equals(methodName)) i++;
         // void.class.toString() is "void", so this accepts only one-argument methods with no
         // return value.
         if(i<allMethods.length && allMethods[i].getParameterTypes().length == 1 &&
               allMethods[i].getReturnType().toString().equals("void")
         ){
            Class[] c = allMethods[i].getParameterTypes();
            setter = c[0];
         }
      } catch (Exception e) {}
      // This returns null when no method has the name, or when the first match is not a
      // one-argument void method.
      return setter;
   }
}
