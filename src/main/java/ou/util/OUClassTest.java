package ou.util;

/**
 * Looks up a class by name and returns null instead of throwing.
 */
public class OUClassTest {
    public static Class forName(String className){
        try{
            return Class.forName(className);
        }catch(Exception e){
            return null;
        }
    }
}
