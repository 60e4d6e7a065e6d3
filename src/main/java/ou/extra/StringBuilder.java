/*
 * Wraps a java.lang.StringBuilder and forwards every call to it. Methods that change the contents,
 * such as append, insert, delete, replace and reverse, mutate the wrapped builder and return a
 * fresh wrapper around that same builder. So every wrapper produced by chaining sees the same text
 * and any change made through one shows in all. Methods that read, such as indexOf, charAt,
 * substring and length, and the void methods return or act on the wrapped builder directly.
 */
package ou.extra;

/**
 *
 * This class is almost a drop-in replacement for StringBuilder. 
 * The difference is that the methods that change the contents of the 
 * wrapped StringBuilder return a new wrapper around the same underlying builder.
 */
public class StringBuilder{
    
    /**
     * Package-private and shared by every wrapper derived from this one through mutating calls; it
     * is never replaced after construction.
     */
    java.lang.StringBuilder sB;

    public StringBuilder(){
        super();
        sB = new java.lang.StringBuilder();
    }

    public StringBuilder(int capacity){
        super();
        sB = new java.lang.StringBuilder(capacity);
    }

    public StringBuilder(String str){
        super();
        sB = new java.lang.StringBuilder(str);
    }

    public StringBuilder(CharSequence seq){
        super();
        sB = new java.lang.StringBuilder(seq);
    }

    /**
     * Does not copy the given builder: the new wrapper and the caller both hold the same object,
     * so later changes through either are seen by both.
     */
    public StringBuilder(java.lang.StringBuilder sb){
        super();
        sB = sb;
    }
    
    /**
     * The returned object is a different wrapper from this one, so chained results are never == to
     * the receiver even though their contents always match.
     */
    public StringBuilder append(Object obj){
        return new StringBuilder(sB.append(obj));
    }

    public StringBuilder append(String str){
        return new StringBuilder(sB.append(str));
    }

    public StringBuilder append(StringBuffer sb){
        return new StringBuilder(sB.append(sb));
    }

    public StringBuilder append(CharSequence s){
        return new StringBuilder(sB.append(s));
    }

    /**
     * Index checks and exceptions come straight from java.lang.StringBuilder, and the builder is
     * unchanged when they throw.
     */
    public StringBuilder append(CharSequence s, int start, int end){
        return new StringBuilder(sB.append(s, start, end));
    }

    public StringBuilder append(char[] str){
        return new StringBuilder(sB.append(str));
    }

    public StringBuilder append(char[] str, int offset, int len){
        return new StringBuilder(sB.append(str, offset, len));
    }

    public StringBuilder append(boolean b){
        return new StringBuilder(sB.append(b));
    }

    public StringBuilder append(char c){
        return new StringBuilder(sB.append(c));
    }

    public StringBuilder append(int i){
        return new StringBuilder(sB.append(i));
    }

    public StringBuilder append(long lng){
        return new StringBuilder(sB.append(lng));
    }

    public StringBuilder append(float f){
        return new StringBuilder(sB.append(f));
    }

    public StringBuilder append(double d){
        return new StringBuilder(sB.append(d));
    }

    public StringBuilder appendCodePoint(int codePoint){
        return new StringBuilder(sB.appendCodePoint(codePoint));
    }

    /**
     * end may exceed the current length; the underlying builder then deletes up to the end, e.g.
     * delete(2, 100) on "abcdef" leaves "ab".
     */
    public StringBuilder delete(int start, int end){
        return new StringBuilder(sB.delete(start, end));
    }

    public StringBuilder deleteCharAt(int index){
        return new StringBuilder(sB.deleteCharAt(index));
    }

    public StringBuilder replace(int start, int end, String str){
        return new StringBuilder(sB.replace(start, end, str));
    }

    /**
     * insert methods shift existing characters right from the given offset, e.g. insert(1, 'x') on
     * "abc" gives "axbc".
     */
    public StringBuilder insert(int index, char[] str, int offset, int len){
        return new StringBuilder(sB.insert(index, str, offset, len));
    }

    public StringBuilder insert(int offset, Object obj){
        return new StringBuilder(sB.insert(offset, obj));
    }

    public StringBuilder insert(int offset, String str){
        return new StringBuilder(sB.insert(offset, str));
    }

    public StringBuilder insert(int offset, char[] str){
        return new StringBuilder(sB.insert(offset, str));
    }

    public StringBuilder insert(int dstOffset, CharSequence s){
        return new StringBuilder(sB.insert(dstOffset, s));
    }

    public StringBuilder insert(int dstOffset, CharSequence s, int start, int end){
        return new StringBuilder(sB.insert(dstOffset, s, start, end));
    }

    public StringBuilder insert(int offset, boolean b){
        return new StringBuilder(sB.insert(offset, b));
    }

    public StringBuilder insert(int offset, char c){
        return new StringBuilder(sB.insert(offset, c));
    }

    public StringBuilder insert(int offset, int i){
        return new StringBuilder(sB.insert(offset, i));
    }

    public StringBuilder insert(int offset, long l){
        return new StringBuilder(sB.insert(offset, l));
    }

    public StringBuilder insert(int offset, float f){
        return new StringBuilder(sB.insert(offset, f));
    }

    public StringBuilder insert(int offset, double d){
        return new StringBuilder(sB.insert(offset, d));
    }

    /**
     * Search methods return -1 when the text is absent and do not create a new wrapper.
     */
    public int indexOf(String str){
        return sB.indexOf(str);
    }

    public int indexOf(String str, int fromIndex){
        return sB.indexOf(str, fromIndex);
    }

    public int lastIndexOf(String str){
        return sB.lastIndexOf(str);
    }

    public int lastIndexOf(String str, int fromIndex){
        return sB.lastIndexOf(str, fromIndex);
    }

    /**
     * Reverses in place, so the receiver and the returned wrapper both read the reversed text
     * afterwards.
     */
    public StringBuilder reverse(){
        return new StringBuilder(sB.reverse());
    }
    
    @Override
    public String toString(){
        // Returns a new String snapshot; later mutations of the builder do not alter strings
        // already returned.
        return sB.toString();
    }

    public int length(){
        return sB.length();
    }

    public int capacity(){
        return sB.capacity();
    }

    /**
     * These void methods change the shared builder in place and return nothing, unlike the
     * mutating methods above.
     */
    public void ensureCapacity(int minimumCapacity){
        sB.ensureCapacity(minimumCapacity);
    }

    public void trimToSize(){
        sB.trimToSize();
    }

    public void setLength(int newLength){
        sB.setLength(newLength);
    }

    public char charAt(int index){
        return sB.charAt(index);
    }

    public int codePointAt(int index){
        return sB.codePointAt(index);
    }

    public int codePointBefore(int index){
        return sB.codePointBefore(index);
    }

    public int codePointCount(int beginIndex, int endIndex){
        return sB.codePointCount(beginIndex, endIndex);
    }

    public int offsetByCodePoints(int index, int codePointOffset){
        return sB.offsetByCodePoints(index, codePointOffset);
    }

    public void getChars(int srcBegin, int srcEnd, char[] dst, int dstBegin){
        sB.getChars(srcBegin, srcEnd, dst, dstBegin);
    }

    public void setCharAt(int index, char ch){
        sB.setCharAt(index, ch);
    }

    public String substring(int start){
        return sB.substring(start);
    }

    /**
     * Returns a new CharSequence copy of the range, so it does not follow later edits to the
     * builder.
     */
    public CharSequence subSequence(int start, int end){
        return sB.subSequence(start, end);
    }

    public String substring(int start, int end){
        return sB.substring(start, end);
    }
}
