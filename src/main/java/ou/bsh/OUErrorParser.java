package ou.bsh;

/** 
 * Parse Errors and supply a message in a suitable format.
 */
public interface OUErrorParser {
	
	/**
	 * multiline selects the terminal form over the single-line form.
	 */
	public String parse(Exception e, boolean multiline);
	/**
	 * OUErrorParser_bsh treats this as the single-line form.
	 */
	public String parse(Exception e);
}
