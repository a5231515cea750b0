package kqml;

/**
 * Both constructors defer to KqmlException, passing the message, if any, unchanged.
 */
public class InvalidKrilWrapperException extends KqmlException
{
   /**
    * Exception thrown when problems are encountered in tokenizing, parsing or
    * otherwise recognizing and converting to KQMLTokens. The constructor calls the
    * constructor for the kqml KqmlException class.
    */
public InvalidKrilWrapperException() { super(); }

public InvalidKrilWrapperException(String s) { super(s); }
}
