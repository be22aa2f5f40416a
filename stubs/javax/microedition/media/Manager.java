// Stands in for the J2ME-on-Android runtime: MMAPI's Manager, which makes the silent players of
// this stand-in for the speaker.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {

    private Manager() {
    }

    /** Reads stream to its end and returns an UNREALIZED player of it; a null stream throws IllegalArgumentException. */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("no stream");
        }
        return new Player(stream.readAllBytes(), type);
    }
}
