/*
 * Declares a checked exception extending Exception directly, unlike the KqmlException subclasses,
 * with an optional detail message.
 */
package kqml;

public class KqmlAgentRegistrationFailure  extends Exception
{
public KqmlAgentRegistrationFailure() {
        super();
}

public KqmlAgentRegistrationFailure(String s) {
        super(s);
}
}
