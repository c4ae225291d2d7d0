/*
 * Checked exception whose message and toString both give the same fixed null-context text.
 */
package app.exception;

public class NullContextException extends Exception {

    public NullContextException() {
        super("Null context on constructor");
    }

    @Override
    public String toString() {
        return "Null context on constructor";
    }
}
