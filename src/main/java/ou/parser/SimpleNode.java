package ou.parser;

import ou.bsh.OUInterpreterLogger;

/**
 * Base class of the tree nodes built by Parser (the grammar is src/main/jjtree/ou/parser/Parser.jjt).
 * Written by hand in place of the one JJTree generates, to add a name and the first token.
 */
public class SimpleNode implements Node
{
  protected Node parent;
  protected Node[] children;
  protected int id;
  protected String name;

  /**
   * The node's first token; beginLine and beginColumn (1-based) locate its first character.
   */
  public Token firstToken;

  public SimpleNode(int id)
  {
    this.id = id;
  }

  public SimpleNode(Parser p, int id)
  {
    this(id);
  }

  public void jjtOpen()
  {
  }

  public void jjtClose()
  {
  }

  public void jjtSetParent(Node n) { parent = n; }
  public Node jjtGetParent() { return parent; }

  // JJTree adds the children last first, so the array grows to the highest index.
  public void jjtAddChild(Node n, int i)
  {
    if (children == null)
      children = new Node[i + 1];
    else if (i >= children.length)
    {
      Node[] c = new Node[i + 1];
      System.arraycopy(children, 0, c, 0, children.length);
      children = c;
    }
    children[i] = n;
  }

  public Node jjtGetChild(int i) { return children[i]; }

  public int jjtGetNumChildren() { return (children == null) ? 0 : children.length; }

  public SimpleNode getChild(int i) { return (SimpleNode) children[i]; }

  /**
   * The declared name of a VariableDeclarator, the type name of a PrimitiveType or AmbiguousName
   * ("int", "java.util.Date"), or the source text of an array or wildcard type argument. Null for
   * other nodes.
   */
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }

  // E.g. "AmbiguousName java.util.Date (1:1)"
  public String toString()
  {
    String s = ParserTreeConstants.jjtNodeName[id];
    if (name != null) s += " " + name;
    if (firstToken != null) s += " (" + firstToken.beginLine + ":" + firstToken.beginColumn + ")";
    return s;
  }

  /**
   * Writes the tree to the logger, one node a line, children indented by one more space.
   */
  public void dump(OUInterpreterLogger logger, String prefix)
  {
    logger.println(prefix + toString());
    for (int i = 0; i < jjtGetNumChildren(); i++)
      getChild(i).dump(logger, prefix + " ");
  }
}
