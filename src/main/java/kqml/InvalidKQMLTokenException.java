package kqml;

/**
 * asyncGet catches this and answers the sender with an error reply.
 */
public class InvalidKQMLTokenException extends KqmlException {

   /**
    * Exception thrown when a specific KQMLtoken in a kqml message is found to be illegal. The constructor
    * calls the constructor for the kqml KqmlException class.
    */
public InvalidKQMLTokenException() {
        super();
}

public InvalidKQMLTokenException(String s) {
        super(s);
}
}
