package kqml;

/**
 * Handler is an interface which provides a single "handler"
 * method for objects that are to be registered with KQML
 * reception facilities.  The client will almost certainly be a
 * KqmlAgent instance, but that is not required.
 */
public interface Handler {

   /**
    * Performs processing as appopriate for a point of control
    * where KQML messages are received.
    * @param msg The Message object received.
    * @return The generated Reply object, or null.
    */
    public Reply handler(Message msg);
}
