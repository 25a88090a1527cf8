/*
 * Checked exception that carries only a text message.
 */
package name.raltelio.common;

public class Base64DecoderException extends Exception {
    private static final long serialVersionUID = 1;

    public Base64DecoderException(String s) {
        super(s);
    }
}
