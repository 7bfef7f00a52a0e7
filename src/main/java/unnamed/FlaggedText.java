package unnamed;

/**
 * Text with an associated boolean flag.
 *
 */
public class FlaggedText {

	private boolean flag;
	private String text;

	/**
	 * Stores both values exactly as given; neither is checked.
	 */
	public FlaggedText( boolean flag, String text ) {
		this.flag = flag;
		this.text = text;
	}
	
	/**
	 * @return Returns the text.
	 */
	public String getText() {
		return this.text;
	}
	
	/**
	 * @return Returns the flag.
	 */
	public boolean isFlag() {
		return this.flag;
	}

}
