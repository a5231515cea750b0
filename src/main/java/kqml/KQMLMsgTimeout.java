package kqml;

/**
 * Both constructors defer to KqmlException, passing any message straight through.
 */
public class KQMLMsgTimeout extends KqmlException {

   /**
    * Exception thrown when a previous expected KQLM message timesout. The constructor
    * calls the constructor for the kqml KqmlException class.
    */
public KQMLMsgTimeout() {
        super();
}

public KQMLMsgTimeout(String s) {
        super(s);
}
}
