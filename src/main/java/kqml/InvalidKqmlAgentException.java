package kqml;

  /**
   * Exception thrown when an exception occurs within KqmlAgent method calls, usually the constructors.
   * The constructor calls the constructor for the kqml KqmlException class.
   */
public class InvalidKqmlAgentException extends KqmlException {

/**
 * Both constructors defer to KqmlException, passing the message, if any, unchanged.
 */
public InvalidKqmlAgentException() {
    super();
}

public InvalidKqmlAgentException(String s) {
    super(s);
}
}
