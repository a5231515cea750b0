package kqml;

/**
 * Raised by Connection constructors when the socket or either stream cannot be opened.
 */
class InvalidKQMLOpenException extends KqmlException {

   /**
    * Exception thrown when an attempt to establish a socket connection
    * fails. The constructor calls the constructor for the kqml
    * KqmlException class.
    */
protected InvalidKQMLOpenException() {
        super();
}

protected InvalidKQMLOpenException(String s) {
        super(s);
}
}
