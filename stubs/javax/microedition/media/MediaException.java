// Stands in for the J2ME-on-Android runtime: MMAPI's MediaException.
package javax.microedition.media;

public class MediaException extends Exception {

    public MediaException() {
    }

    public MediaException(String reason) {
        super(reason);
    }
}
