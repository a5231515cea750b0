/*
 * Declares a checked exception, extending Exception directly rather than KqmlException, with an
 * optional detail message.
 */
package kqml;

public class KqmlAgentInitFailure extends Exception {

public KqmlAgentInitFailure() {
    super();
}

public KqmlAgentInitFailure(String s) {
    super(s);
}
}
