package kqml;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;

/**
 *
 * Connection is a class which holds information describing network I/O.
 * All socket access is made through an instance of Connection.
 * Connections have one of two states: open or closed.
 */
class Connection {

private static final boolean DEBUG = false;

   /** InputStream attached to this Connection.
     * This stream is closed whenever the Connection <it>close()</it> method is invoked,
     * so a copy should not be saved and used long term or outside the Connection
     * context.
     */
private InputStream in;

   /** The OutputStream attached to this Connection.
     * The same restrictions on keeping a copy of the InputStream
     * apply to this field as well.
     */
private OutputStream out;

   /** Socket object attached to this Connection.
     * Because the Socket embraces the input and output streams for
     * this connection, we never need to access it directly outside
     * this class, and it should therefore have only <b>private</b>
     * protection.
     */
private Socket sock;

   /** Current agent name associated with the remote host at the opposite end
     * of the IP socket connection.
     */
private String remoteAgent;

   /** The number of times the readMore method is called while an input buffer
     * is in the process of being filled from an input stream.
     */
private int readCalls;

   /** Local agent name.
     * Name of the local agent, e.g., if A sends a message to remote agent B,
     * `agentName' refers to agent A: the name of the local agent receiving/sending a message.
     */
private String agentName;

   /** The name of the host.
     */
private String hostName;

   /** The number of the host port.
     */
private int port;

   /** The host name of the local host on which the local agent currently
    * is running.
    */
private String localHost;

   /** The reference to the KqmlAgent object under which this connection object
     * is executing.
     */
private KqmlAgent agent;

   /** Indicates whether the socket connection associated with this connection object
    * is currently open (true) or closed (false).
    */
private boolean connectionIsOpen = false;

   /** Used to keep track of the number of bytes being stored in
     * an input buffer.
     */
private int totalBytes = 1;

/**
 * Opens a socket to a looked-up address. A port that is not numeric, including a null port string,
 * is reported as InvalidKQMLOpenException, as are socket and stream failures.
 */
protected Connection(AgentAddress addr, KqmlAgent agent) throws InvalidKQMLOpenException {
        String hostname = addr.getHostAddress();
        int port;
        try {
                port = Integer.parseInt(addr.getHostPort());
                sock = new Socket(hostname, port);

        } catch (IOException e) {
                throw new InvalidKQMLOpenException
                                (" cannot open socket to host '" + hostname + ":"
                                 + addr.getHostPort() + "' (" + e.getMessage() + ")");
        } catch (java.lang.NumberFormatException e) {
                throw new InvalidKQMLOpenException
                                (" cannot open socket port number not numeric'"
                                  + addr.getHostPort() + "' (" + e.getMessage() + ")");
        }

        try { in = sock.getInputStream();
        } catch (IOException e) {
                throw new InvalidKQMLOpenException (" cannot open socket input stream '"
                                        + hostname + "' (" + e.getMessage() + ")");
        }
        try { out = sock.getOutputStream();
        } catch (IOException e) {
                throw new InvalidKQMLOpenException (" cannot open socket output stream '"
                                        + hostname + " (" + e.getMessage() + ")");
        }
        // Fields are set only after both streams are obtained, so connectionIsOpen is true only
        // for a fully set-up connection.
        remoteAgent = addr.getName();
        agentName = agent.getAgentName();
        hostName = hostname;
        this.port = port;
        this.agent = agent;
        connectionIsOpen = true;
}

/**
 * remoteAgent may be null here; asyncGet fills it from the sender of the first message read.
 */
protected Connection(String hostName, int port,
                        String remoteAgent, KqmlAgent agent)
                        throws InvalidKQMLOpenException
{
        try {
                sock = new Socket(hostName, port);

        } catch (IOException e) {
        throw new InvalidKQMLOpenException(" cannot open socket to host '" + hostName + "' (" + e.getMessage() + ")");
        }

        try { in = sock.getInputStream();
        } catch (IOException e) {
          throw new InvalidKQMLOpenException(" cannot open socket input stream '" + hostName + "' (" + e.getMessage() + ")");
        }
        try { out = sock.getOutputStream();
        } catch (IOException e) {
          throw new InvalidKQMLOpenException(" cannot open socket output stream '" + hostName + " (" + e.getMessage() + ")");
        }
        this.agent = agent;
        this.remoteAgent = remoteAgent;
        agentName = agent.getAgentName();
        this.hostName = hostName;
        this.port = port;
        connectionIsOpen = true;
}

/**
 * Wraps a socket that is already connected. remoteAgent stays null until asyncGet reads the first
 * message and registers the sender.
 */
protected Connection(Socket sock, KqmlAgent agent) throws InvalidKQMLOpenException {

        try { in = sock.getInputStream();
        } catch (IOException e) {
          throw new InvalidKQMLOpenException(" cannot open socket input stream '' (" + e.getMessage() + ")");
        }
        try { out = sock.getOutputStream();
        } catch (IOException e) {
         throw new InvalidKQMLOpenException(" cannot open socket output stream ' (" + e.getMessage() + ")");
        }
        // The socket is stored only after both streams are obtained.
        this.sock = sock;
        this.agent = agent;
        agentName = agent.getAgentName();
        hostName = sock.getInetAddress().getHostName();
        port = sock.getPort();
        connectionIsOpen = true;
}

/**
 * Text is encoded with the platform default charset. On a write failure the agent drops this
 * connection before the error is rethrown as KqmlIOException.
 */
protected void write(String text) throws KqmlIOException {
        try {
                out.write(text.getBytes());
                out.flush();
        } catch (IOException e) {
                agent.cleanupConnection(this);
                throw new KqmlIOException(e.getMessage());
        }

    }

protected String getLocalHost() {
        // The local host name is looked up once and cached.
        if (localHost == null) localHost = sock.getLocalAddress().getHostName();
        return localHost;
}

/**
 * Returns null when nothing is buffered and nothing is available on the stream, and also when the
 * message fails to parse. In that case the sender, if a Message was created, gets an error reply.
 */
protected Message asyncGet() throws EOFException, IOException {
Message inMsg = null;
Message rval = null;

        // Buffered text is checked first, because an earlier read may have pulled in part or all
        // of a following message.
        if ((inIndex < inBuffer.length()) ||
            (in.available() > 0)) {
                try {
                    String buffered = " ";
                        Date start = null;
                        inMsg = new Message(this);
                        if (inIndex < inBuffer.length())
                                buffered = "buffered ";
                        if (agent.timingEnabled())
                                start = new Date();
                        inMsg.readMessage();
                        if (agent.timingEnabled())
                                agent.setKmsgTime(
                                        inMsg.getKqmlMsgId(),
                                        TimingRecord.READ,
                                        start,
                                        new Date());
                        rval = inMsg;
                        // The first message on an unnamed connection names the remote agent and
                        // adds this connection to the agent's lookup.
                        if (remoteAgent == null) {
                                remoteAgent = inMsg.getSender();
                                agent.addAgentToLookup(remoteAgent,this);
                        }
                        Log.log(Log.READ,"asyncGet: received message;");
                        Log.log(Log.READ,inMsg);
                } catch(InvalidKQMLTokenException e) {
                        if (inMsg != null)
                                inMsg.sendResponse(Reply.error("invalid token parse error"));
                        Log.log(Log.ERROR,"INVALID TOKEN: " + e.getMessage());
                } catch(InvalidKQMLMsgException e) {
                        if (inMsg != null) {
                                inMsg.sendResponse(Reply.error("invalid message error"));
                        }
                        Log.log(Log.ERROR,"INVALID MSG: " + e.getMessage());
                }
        }
    return rval;
}

private StringBuffer inBuffer = new StringBuffer();
private int inIndex, startIndex;

/**
 * Refills the buffer when it is used up. It throws only if the refill adds nothing, at end of
 * stream or on a read error.
 */
protected char nextInChar() throws InvalidKQMLMsgException {
        if (inIndex >= inBuffer.length()) {
                readMore();
        }
        if (inIndex < inBuffer.length())
                return inBuffer.charAt(inIndex++);
        else
          throw new InvalidKQMLMsgException("At end of kqml input stream for " + remoteAgent);
}

protected String nextInChars(int count) throws InvalidKQMLMsgException {
        // Keeps reading until count characters are buffered past inIndex, and stops early once a
        // read adds nothing.
        while (inIndex + count > inBuffer.length()) {
                int lengthBefore = inBuffer.length();
                readMore();
                // nothing more could be read: end of stream or read error
                if (inBuffer.length() == lengthBefore)
                        break;
        }
        // With inIndex 10, count 5 and a buffer of 15 characters, this returns characters 10 to 14
        // and leaves inIndex at 15.
        if (inIndex < inBuffer.length() && inIndex + count <= inBuffer.length()) {
                inIndex = inIndex + count;
                return (inBuffer.toString()).substring(inIndex - count, inIndex);
        }
        else
          throw new InvalidKQMLMsgException("At end of kqml input stream for " + remoteAgent);
}

/**
 * Blocks until one byte arrives, then appends whatever else is already available. At end of stream
 * (-1) or on an IO error (-2) the buffer is left unchanged.
 */
private void readMore() {
byte [] inData;
String nextTextSection;
int avail;
int firstChar;

  try { // Blocking read of the first byte, then drain whatever else is available.
    firstChar = in.read();
  if (readCalls == 0)  Log.log(Log.READ + Log.DEBUG,"** readMore: 1st byte [" + (char)firstChar + "] " + firstChar);
  readCalls++;
  // totalBytes restarts at 1 to count the byte just read.
  totalBytes = 1;

  } catch (IOException e) { firstChar = -2;
    Log.log(Log.ERROR,"** readMore: IO Exception on stream for " + remoteAgent);
  }

  if (firstChar > -1) {
    // The first byte is cast directly to a char, while later chunks are decoded with the default
    // charset.
    inBuffer.append((char)firstChar);
    try {
      while ((avail = in.available()) > 0) {
       inData = new byte[avail];
       int bytesRead = in.read(inData,0,avail);
       if (bytesRead > -1) {
           nextTextSection = new String(inData,0,bytesRead);
           inBuffer.append(nextTextSection);
           nextTextSection = null;
           inData = null;
           totalBytes = totalBytes + bytesRead;
           readCalls++;
       }
      }
    } catch (IOException e) {
      Log.log(Log.ERROR,"** readMore: IO Exception on stream for " + remoteAgent);
    }
  }
}

/**
 * The argument is ignored; this only steps back one position and never below zero.
 */
protected void restoreInBuffer(char inChar) {
        if (inIndex > 0)
                inIndex--;
}

/**
 * Called after a complete message. A trailing carriage return is skipped. If the buffer is used up
 * it is discarded; otherwise the rest is kept as the start of the next message.
 */
protected void finishBuffer() {
int len = 0;
        if ((inIndex < inBuffer.length()) && (inBuffer.charAt(inIndex) == '\r'))
                inIndex++;
        // Length from the start of this message to the end of the buffer, taken before startIndex
        // moves; it is used only in the log line below.
        len = inBuffer.length() - startIndex;
        if (inIndex >= inBuffer.length())
                disposeOfInMessage();
        else
                startIndex = inIndex;
    Log.log(Log.READ + Log.DEBUG,"** finishBuffer:\n     "
            + remoteAgent + ":" + hostName + ":" + port + " " + len
     + " bytes in " + readCalls + " reads");
  readCalls = 0;
  totalBytes = 0;
}

protected void disposeOfInMessage() {
        inBuffer = null;
        inBuffer = new StringBuffer();
        inIndex = 0;
        startIndex = 0;
}

   /**
    * Closes the connection.
    */
protected void close() {
        // Only the first call has any effect. Closing the socket also closes the output stream.
        if (connectionIsOpen) {
          try {
                in.close();
              Log.log(Log.IO + Log.DEBUG,"** close: close Connection " +
                      remoteAgent + ":" + hostName + ":" + port);
          } catch (IOException e) {
            Log.log(Log.IO + Log.DEBUG,"** close: close failed for " +
                                         remoteAgent + ":" + hostName + ":" + port);
          }
          closeSock();
          connectionIsOpen = false;
        }
}

   /**
    * Closes the network socket that was constructed when this
    * Connection object was constructed.
    */
 protected void closeSock() {
   if (sock != null) {
     try {
       sock.close();
       Log.log(Log.IO + Log.DEBUG,"** closeSock: closed socket " +
                remoteAgent + ":" + hostName + ":" + port);
     } catch (IOException e) {
      Log.log(Log.IO + Log.DEBUG,"** closeSock: closed socket failed for " +
                 remoteAgent + ":" + hostName + ":" + port);
     }
   }
 }

   /**
    * Checks the status of the socket object associated with the current instance
    * of Connection.
    */
protected boolean isOpen() {
        return connectionIsOpen;
}

protected String getAgentName() {
        return agentName;
}

protected String getHost() {
        return hostName;
}

protected KqmlAgent getAgent() {
        return agent;
}

protected String getRemoteAgent() {
        return remoteAgent;
}

protected void setRemoteAgent(String remoteagent) {
        remoteAgent = remoteagent;
}

public String toString() {
        // A null remote agent gives a leading empty name, e.g. ":hostx:5500[A]".
        String rval = remoteAgent == null ? "" : remoteAgent;
        rval += ":" + hostName + ":" + port + "[" + agentName + "]";
        return rval;
}
}
