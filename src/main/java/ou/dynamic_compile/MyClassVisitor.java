package ou.dynamic_compile;

import java.util.HashSet;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Adds to vars the names in the local variable table of the generated run method, so Runner
 * writes back only the variables that the snippet class holds.
 */
public class MyClassVisitor extends ClassVisitor
{
    private HashSet<String> vars;

    public MyClassVisitor(HashSet<String> vars)
    {
        super(Opcodes.ASM9);
        this.vars = vars;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions)
    {
        if ( !name.equals("run") ) return null;
        return new MethodVisitor(Opcodes.ASM9) {
            @Override
            public void visitLocalVariable(String name, String descriptor, String signature, Label start, Label end, int index)
            { vars.add(name); }
        };
    }
}
