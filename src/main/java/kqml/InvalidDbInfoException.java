package kqml;

/**
 * Thrown by the DbInfo constructor for any malformed field in an encoding.
 */
public class InvalidDbInfoException extends KqmlException {

   /**
    * Exception thrown when a DbInfo encoding cannot be parsed. The constructor
    * calls the constructor for the kqml KqmlException class.
    */
public InvalidDbInfoException() {
        super();
}

public InvalidDbInfoException(String s) {
        super(s);
}
}
