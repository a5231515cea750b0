package kqml;

/**
 * Connection throws this when input ends before a requested character arrives.
 */
public class InvalidKQMLMsgException extends KqmlException {

   /**
    * Exception thrown when a specific kqml component such as a `message,'
    * `expression,' or `token' is found to be illegal. The constructor
    * calls the constructor for the kqml KqmlException class.
    */
public InvalidKQMLMsgException() {
        super();
}

public InvalidKQMLMsgException(String s) {
        super(s);
}
}
