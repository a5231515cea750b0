package kqml;

/**
 * AgentAddress is used by the `findAgent' KqmlAgent method to
 * hold the return value when IRS returns the host address of
 * the requested agent name.
 */
class AgentAddress {
private static final char SEPARATOR = ':';
private String hostAddress, hostPort, name;

   /**
    * Constructs a AgentAddress from an IRS `tell'
    * message recieved from a call to `findAgent'.
    * This contructor parses AgentAddress fields from
    * a String in the format `sendername:recipient-hostname:port'
    * conveyed in an IrsMsg.
    * <pre>
    * AgentAddress aa = new AgentAddress(agentAddressString);
    * String agentVal = aa.getName();
    * String hostVal = aa.getHostAddress();
    * String portVal = aa.getHostPort();
    * </pre>
    * @param ansReply String from IRS having the format `sendername:recipient-hostname:port'.
    * @see KqmlAgent#findAgent
    */
    AgentAddress(String ansReply) {
    int firstColon, secondColon;
        // The name, host and port are set only when a colon follows a non-empty name and a second
        // colon follows it; otherwise all three stay null.
        if ((firstColon = ansReply.indexOf(SEPARATOR)) > 0 &&
                (secondColon = ansReply.indexOf(SEPARATOR,firstColon + 1)) > 0) {
                    name = ansReply.substring(0,firstColon);
                    hostAddress = ansReply.substring(firstColon + 1, secondColon);
                    // The port runs from after the second colon up to, but not including, the
                    // final character, so "B:hostx:5500;" gives name "B", host "hostx", port
                    // "5500".
                    hostPort = ansReply.substring(
                                secondColon + 1, ansReply.length() - 1);
        }
    }

    /**
     * Get the name from this AgentAddress.
     * @return Agent name
     */
    protected String getName() { return name; }

    /**
     * Get the host address from this AgentAddress.
     * @return Host address
     */
    protected String getHostAddress() { return hostAddress; }

    /**
     * Get the host port from this AgentAddress.
     * @return Host port
     */
    protected String getHostPort() { return hostPort; }
}
