// Stands in for the J2ME-on-Android runtime: MMAPI's Control, the base of a player's controls.
package javax.microedition.media;

public interface Control {
}
