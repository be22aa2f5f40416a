// Stands in for the J2ME-on-Android runtime: WMA's MessageConnection, the interface alone (the
// project only declares a field of this type).
package javax.wireless.messaging;

public interface MessageConnection {
}
