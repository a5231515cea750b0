package kqml;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//----------------------------------------------------------------------
// KqmlAgent
//
//----------------------------------------------------------------------
/**
 *  A KQML agent that registers itself with an ANS and exchanges
 *  messages with other agents over direct connections.
 *  <p>
 *  Roughly speaking, an agent is created (which registers it with the
 *  ANS) and then a set of handlers is linked to dispatch on the
 *  performative.  If you are building an agent, take care to understand
 *  <code>shutdown</code>, <code>registerHandler</code>, and the states
 *  of the agent.
 *  For example, to create an example server, you would say<p>
 *  <code>agent = new KqmlAgent("string-server");</code><p>
 *  making sure to deal with the constructor's exceptions
 *  (<code>KqmlAgentRegistrationFailure</code> and
 *  <code>KqmlAgentInitFailure</code>).
 *  Then you would register dispatch handlers for the possible
 *  message performatives.  For example,<p>
 *  <code>agent.registerHandler("ask-if", new StringServer());</code><p>
 *  would route those kinds of messages to <code>StringServer</code>.<p>
 * There are a number of control messages that are supported by the KqmlAgent:
 * <ul>
 * <li><code>(kqml-admin (name))</code> --- Return the KQML agent id.<p>
 * <li><code>(kqml-admin (shutdown))</code> --- Shutdown agent and exit JVM
 * (if shutdown requests are permitted).<p>
 * <li><code>(kqml-admin (timings on))</code> --- Turn on or off timings collection<p>
 * <li><code>(kqml-admin (logging off))</code> --- Turn on or off logging<p>
 * </ul>
 * These "control" messages are handled before the user's registered
 * handlers are consulted.<p>
 * A handler looks like:<p>  <code>
 * &nbsp; &nbsp; &nbsp; public class StringServer implements Handler, KqmlKeywords {<br>
 *	 &nbsp; &nbsp; &nbsp; &nbsp; &nbsp; &nbsp; public StringServer() {....}<br>
 *	 &nbsp; &nbsp; &nbsp; &nbsp; &nbsp; &nbsp; public Reply handler(Message msg) {<br>
 *	 &nbsp; &nbsp; &nbsp; &nbsp; &nbsp; &nbsp; &nbsp; &nbsp; &nbsp; &nbsp; &nbsp; &nbsp; &nbsp; &nbsp; ...<br>
 *	 &nbsp; &nbsp; &nbsp; &nbsp; &nbsp; &nbsp; } // handler<br>
 *	 &nbsp; &nbsp; &nbsp; }<br></code><p>
 *
 **/
public
	class KqmlAgent extends Thread
	implements KqmlKeywords
{
	//	===================================================================
	//	Section	Constants
	//	===================================================================
	/**
     *  ANS lookup waiting time in milliseconds
     */
	private static final int ANS_LOOKUP_TIMEOUT     = 3000;
	/**
     *  How many threads the agent should create by default
     */
	private static final int DEFAULT_AGENT_THREADS  = 5;
	/**
     *  How long should a message wait for a response in milliseconds
     */
	private static final int DEFAULT_TIMEOUT        = 30000;
	/**
     *  Port where the ANS is listening.
     */
	private static final int KQML_ANS_PORT        = 5500;
	/**
     *  Agent connection acceptance queue depth.
     */
	private static final int KQML_ACCEPT_QUEUE_DEPTH = 50;
	/**
     *  Milliseconds per second value (1000)
     */
	private static final int MILLISECONDS_PER_SEC = 1000;
	/**
     *  Performative used for ANS lookups
     */
	private static final String ASK_ONE                  = "ask-one";
	private static final String DESTINATION_AGENT_UNKNOWN =
       "destination agent unknown `";
	private static final String KQML_ADMIN            = "kqml-admin";
	private static final String KQML_PROTOCOL            = "tcp-ip";
	private static final String NAME                     = "(name)";
	private static final String SHUTDOWN                 = "(shutdown)";
	private static final String TIMINGS_OFF              = "(timings off)";
	private static final String TIMINGS_ON               = "(timings on)";
	private static final String LOGGING_ON               = "(logging on)";
	private static final String LOGGING_OFF              = "(logging off)";

	//	===================================================================
	//	Section	Variables
	//	===================================================================
	private KqmlAdmin          admin;
	private String             agentAddr;
	private Hashtable          agentLookup = new Hashtable();
	private String             agentName;
	private boolean            agentState  = false;
	private Connection         ans;
	private String             ansAgent;
	private Vector             connCache   = new Vector();
	private Hashtable          dispatchTable = new Hashtable();
	private int                lastCacheSize;
	private String             listenerAddr;
	private int                listenerPort;
	private KqmlDispatch[]     msgThreads;
	private int                noThreads;
	private Hashtable          notRegistered = new Hashtable();
	private Hashtable          pendingMsgs = new Hashtable();
	private boolean            permitShutdown = true;
	private MsgReceiver        receiver;
	private ServerSocket       server;
	private int                serverPort;
	private Hashtable          threadLookup= new Hashtable();
	private int                timeout     = getKqmlTimeout();
	private boolean            timingEnabled = false;
	private Hashtable          timingTable= new Hashtable();
	private boolean            loggingEnabled = false;
	private Hashtable          loggingTable= new Hashtable();
	private UnsolicitedQueue   unsolicitedQueue = new UnsolicitedQueue();
	private Vector             userThread = new Vector();

	//	===================================================================
	//	Section	Constructor
	//	===================================================================

	//	-------------------------------------------------------------------
	//	Method:	KqmlAgent
	//	-------------------------------------------------------------------
	/**
     *	Create a named agent with n DEFAULT 5 dispatch threads.
     *	Register this agent with the ANS named by the ANS_HOST
     *	property, or the localhost ANS.
     *	@param name	The "agentName" of the current agent instance.
     *	@exception KqmlAgentInitFailure No network bindings were available for listener
     *	@exception KqmlAgentregistrationFailure Unable to register Agent to local ANS
     **/
	//	===================================================================
	public		KqmlAgent(String name) throws KqmlAgentInitFailure, KqmlAgentRegistrationFailure {
		this(name, DEFAULT_AGENT_THREADS, getAnsHost());
	}

	// KqmlAgent
	//	-------------------------------------------------------------------
	//	Method:	KqmlAgent
	//	-------------------------------------------------------------------
	/**
     *	Create a named agent with n dispatch threads.
     *	Register this agent with the ANS named by the ANS_HOST
     *	property, or the localhost ANS.
     *	@param name	The "agentName" of the current agent instance.
     *	@param nthreads The number of dispatch threads for this agent
     *	@exception KqmlAgentInitFailure No network bindings were available for listener
     *	@exception KqmlAgentregistrationFailure Unable to register Agent to local ANS
     **/
	//	===================================================================
	public		KqmlAgent(String name, int nthreads) throws KqmlAgentInitFailure, KqmlAgentRegistrationFailure {
		this(name, nthreads, getAnsHost());
	}

	// KqmlAgent
	//	-------------------------------------------------------------------
	//	Method:	KqmlAgent
	//	-------------------------------------------------------------------
	/**
     *	Create a named agent with n DEFAULT 5 dispatch threads.
     *	Register this agent with an ANS running on the specified
     *	machine name.
     *	@param name	The "agentName" of the current agent instance.
     *	@param ansName  The machine name running an ANS.
     *	@exception KqmlAgentInitFailure No network bindings were available for listener
     *	@exception KqmlAgentregistrationFailure Unable to register Agent to local ANS
     **/
	//	===================================================================
	public		KqmlAgent(String name, String ansName) throws KqmlAgentInitFailure, KqmlAgentRegistrationFailure {
		this(name, DEFAULT_AGENT_THREADS, ansName);
	}

	// KqmlAgent
	//	-------------------------------------------------------------------
	//	Method:	KqmlAgent
	//	-------------------------------------------------------------------
	/**
     *	Create a named agent with n dispatch threads.
     *	Register this agent with an ANS running on the specified
     *	machine name.
     *	@param name	The "agentName" of the current agent instance.
     *	@param nthreads The number of dispatch threads for this agent
     *	@param ansName  The machine name running an ANS.
     *	@exception KqmlAgentInitFailure No network bindings were available for listener
     *	@exception KqmlAgentregistrationFailure Must register agent "+name+" with at least one thread
     *	@exception KqmlAgentregistrationFailure Unable to register Agent to local ANS
     **/
	//	===================================================================
	public		KqmlAgent(String name, int nthreads, String ansName)
	throws KqmlAgentInitFailure, KqmlAgentRegistrationFailure
	{
		super(name);
		if (nthreads < 1) {
			throw new KqmlAgentRegistrationFailure("Must register agent "+name+
				" with at least one thread, noThreads was "+nthreads);
		}
		noThreads = nthreads;
		agentName = name;

		// Setup a kqml listener on an anonymous port
		try {
			// Port 0 lets the system choose any free port. Up to 50 pending connections are queued
			// before accept() takes them.
			server          = new ServerSocket(0, KQML_ACCEPT_QUEUE_DEPTH);
			serverPort      = server.getLocalPort();
			listenerAddr    = InetAddress.getLocalHost().getHostAddress();
			listenerPort    = server.getLocalPort();
			// The address registered with the ANS has the form "host:port:" with a trailing colon,
			// for example "<host>:40123:".
			agentAddr       = listenerAddr + ":" + listenerPort +":";
			// The ANS is addressed as an agent named after its host, for example "ans1" gives
			// "ANS-ans1".
			ansAgent        = "ANS-"+ansName;
			ans             = new Connection(ansName,KQML_ANS_PORT, ansAgent, this);
			// The ANS connection is cached like any other, so scans read its replies and shutdown
			// closes it.
			connCache.addElement(ans);
			// Creates a KqmlRegistration, one of the waiter kinds that processConn and
			// checkTimeouts route replies and timeouts to, before the register exchange.
			registerThread();
			Message msg = new Message(ans, "register",
			                          "(" + name + " " + agentAddr + ")",
			                          ansAgent);

			// No MsgReceiver is running yet at this point, because it is started only after a
			// successful reply. This wait therefore cannot depend on the connection scan.
			Message result  = msg.blockingSendAndAwaitReply();
			String  content = result.getContents();
			if (result.perfIsReply()) {
				Log.log(Log.READ+Log.DEBUG,
			              "Registered "+name+" AT "+content);
				// Must be true before start(), because run() loops only while agentActive(). With
				// the order reversed, the listener could exit at once.
				agentState = true;
				this.start();
				// Setup local dispatch threads
				msgThreads = new KqmlDispatch[nthreads];
				for (int i = 0; i < nthreads; i++) {
					msgThreads[i]  = new KqmlDispatch(this, unsolicitedQueue);
					msgThreads[i].start();
				}
				// Start the local receiver and Agent admin thread
				receiver = new MsgReceiver(this);
				receiver.start();
				admin = new KqmlAdmin(this);
				admin.start();
			}
			else {
				Log.log(Log.ERROR,
			              "Register "+name+" FAILED `"+content+"'");
				// Registration was refused before any thread started. Only the ANS connection and
				// the listener socket need closing before the throw.
				ans.close();
				try { server.close(); } catch (IOException e) {}
				throw new KqmlAgentRegistrationFailure(
				        "Register agent response is "+
				        result.getPerformative() + " " + content);
			}
		} // try
		catch (IOException e) {
			throw new KqmlAgentInitFailure(
			        "Unable to establish kqml listener for agent "+name);
		}
		catch (KqmlIOException e) {
			Log.log(Log.ERROR, "Register Agent IO EXCEPTION SENDING REGISTER TO ANS: "+
				e.getMessage());
			throw new KqmlAgentRegistrationFailure("Register agent response msg exception");	
		}
		catch (InvalidKQMLOpenException e) {
			Log.log(Log.ERROR, "Register Agent CAN'T OPEN SOCKET TO ANS: "+
				e.getMessage());
			throw new KqmlAgentRegistrationFailure("Register agent response msg exception");	
		}
        catch(InvalidKQMLMsgException  e) {
			Log.log(Log.ERROR, "Register Agent INVALID MSG: "+e.getMessage());
			throw new KqmlAgentRegistrationFailure("Register agent response msg exception");	
		}
		catch(InvalidKQMLTokenException e) {
			Log.log(Log.ERROR, "Register Agent INVALID TOKEN: "+e.getMessage());
			throw new KqmlAgentRegistrationFailure("Register agent response msg exception");	
		}
		catch(KQMLMsgTimeout  e) {
			Log.log(Log.ERROR, "Register Agent MESSAGE TIMEOUT: "+e.getMessage());
			throw new KqmlAgentRegistrationFailure("Register agent reply timeout");	
		}
	}

	public 
	String toString() {
		// For example "string-server:<host>:40123:". The result ends with a colon because
		// agentAddr does.
		return agentName+":"+agentAddr;
	}

	//	-------------------------------------------------------------------
	//	Method:	setShutdownState
	//	-------------------------------------------------------------------
	/**
     *	Set the permission to receive a shutdown request for the agent.
     *	@param canShutDown Should shutdown requests be permitted?
     **/
	//	===================================================================
	public void
	setShutdownState(boolean canShutDown) {
		permitShutdown = canShutDown;
	}
	
	//	-------------------------------------------------------------------
	//	Method:	shutdown
	//	-------------------------------------------------------------------
	/**
     *	Shutdown this agent
     *	- unregister the agent with the ANS
     *	- stop the listener, receiver, dispatch and admin threads
     *	- close all cached connections
     **/
	//	===================================================================
	public void
	shutdown() {
		// Cleared first, so the listener loop ends once accept() returns or fails.
		agentState = false;
		Thread myThread = java.lang.Thread.currentThread();
		int priorPriority = myThread.getPriority();
		// Raised while shutting down and restored at the end.
		myThread.setPriority(java.lang.Thread.MAX_PRIORITY);
		try {
	  	Message msg = new Message(ans, "unregister", agentName, ansAgent);
	    msg.send();
	    // Gives the unregister message 300 ms to be sent before the connections are closed below.
	    Thread.sleep(300);
		}
		catch (KqmlException kqe) {
			System.err.println("KqmlAgent shutdown "+kqe.getMessage());
		}
		catch (Throwable t) {
			System.err.println("KqmlAgent shutdown "+t.getMessage());
		}
		try {
			// Skips stopping when shutdown runs on the listener thread itself, and likewise for
			// the receiver below.
			if (!super.equals(myThread)) {
				super.stop();
				Log.log(Log.IO+Log.DEBUG, "shutdown: listener thread stopped");
			}
		}
		catch (SecurityException e) {}
		try {
			// Closing the listener socket makes a blocked accept() throw, so run() can see
			// agentState is false.
			server.close();
			Log.log(Log.IO+Log.DEBUG, "shutdown: closed listener socket at port "+serverPort);
		}
		catch (IOException e) {}
		try {
			if (!receiver.equals(myThread)) {
				receiver.stop();
				Log.log(Log.IO+Log.DEBUG, "shutdown: receiver thread stopped");
			}
		}
		catch (SecurityException e) {}
		// Now close all cached connections
		Log.log(Log.IO+Log.DEBUG,
			"shutdown: connection cache has "+connCache.size()+" elements");
		for (int i = 0; i < connCache.size(); i++) {
			((Connection)connCache.elementAt(i)).close();
		}
		// Now take down dispatch threads
		for (int i = 0; i < noThreads; i++) {
			try {
				if (!msgThreads[i].equals(myThread)) {
					synchronized (msgThreads[i]) { msgThreads[i].notifyAll(); }
					Log.log(Log.IO+Log.DEBUG, "shutdown: handler thread "+i+" stopped");
				}
			}
			catch (SecurityException e) {}
		}
		// Now the admin thread
		try {
			// The admin thread is likewise only woken.
			synchronized (admin) { admin.notifyAll(); }
			Log.log(Log.IO+Log.DEBUG, "shutdown: admin thread stopped");
		}
		catch (SecurityException e) {}
		myThread.setPriority(priorPriority);
	}

	//	-------------------------------------------------------------------
	//	Method:	registerThread
	//	-------------------------------------------------------------------
	/**
     *	Register thread
     **/
	//	===================================================================
	public void
	registerThread() {
		userThread.addElement(new KqmlRegistration(this));		
	}

	//	-------------------------------------------------------------------
	//	Method:	registerHandler
	//	-------------------------------------------------------------------
	/**
     *	Register a handler with this agent
     *	@param performative The intentional (or performative) being handled
     *                      by the agent
     *	@param dispatchHandler The handler for messages with this performative.
     **/
	//	===================================================================
	public synchronized void
	registerHandler(String performative, Handler dispatchHandler) {
		// Keys are lower-cased. Registering a performative again replaces its handler, and a null
		// performative throws NullPointerException.
		dispatchTable.put(performative.toLowerCase(), dispatchHandler);
	}

	//	-------------------------------------------------------------------
	//	Method:	dispatch
	//	-------------------------------------------------------------------
	/**
     *	Dispatch the message to the handler registered.
     *	@param msg starting message for agent invocation
     **/
	//	===================================================================
	protected void
	dispatch(Message msg) {
		String perf    = msg.getPerformative();
		Reply  reply = null;
		// kqml-admin is matched case-insensitively and handled before any registered handler. The
		// content is lower-cased and compared exactly, so "(TIMINGS ON)" matches but "( timings on
		// )" does not.
		if (perf.equalsIgnoreCase(KQML_ADMIN)) {
			String content = msg.getContents().toLowerCase();
			if (content.equals(NAME)) {
				reply = Reply.reply(agentName);
				Log.log(Log.WRITE+Log.DEBUG,
                        "kqml-admin name request from "+msg.getSender());
			}
			else if (content.equals(SHUTDOWN)) {
				if (permitShutdown) {
					Log.log(Log.WRITE+Log.DEBUG,
                            "kqml-admin shutdown request from "+msg.getSender());
					shutdown();
					// The JVM exits without sending a reply to the requester.
					System.exit(0);
				}
				else {
					reply = Reply.sorry("kqml-admin shutdown requests are disabled");
					Log.log(Log.ERROR,
                        "ignored kqml-admin shutdown request from "+msg.getSender());
				}
			}
			else if (content.equals(TIMINGS_OFF)) {
				// The timing and logging commands leave reply null, so no answer is sent.
				disableTiming();
			}
			else if (content.equals(TIMINGS_ON)) {
				enableTiming();
			}
			else if (content.equals(LOGGING_OFF)) {
				disableLogging();
			}
			else if (content.equals(LOGGING_ON)) {
				enableLogging();
			}
			else {
				reply = Reply.sorry("Unsupported kqml-admin request `"+content+"'");
				Log.log(Log.ERROR,
			              "Unsupported kqml-admin request `"+content+"'");
			}
		}
		else {
			Handler h;
			synchronized (dispatchTable) {
			  // handlers are registered under lower-case performatives
			  h = (Handler)dispatchTable.get(perf.toLowerCase());
			} // synchronized
			if (h == null) {
				reply =
				      Reply.error("Can't handle performative `"+perf+"'");
			}
			else {
				try {
			   reply = h.handler(msg);
			  }
			  catch (Exception e) {
				 reply = Reply.sorry("Application exception: "+e.getMessage());
			     Log.logStackTrace(Log.ERROR, e);
			  }
			}
		}
		// A null reply, from a handler or an admin command, means nothing is sent back.
		if (reply != null) {
			Log.log(Log.WRITE+Log.DEBUG, ">> call   sendResponse");
		  msg.sendResponse(reply);
			Log.log(Log.WRITE+Log.DEBUG, ">> return sendResponse");
		}
	}

	//	-------------------------------------------------------------------
	//	Method:	run
	//	-------------------------------------------------------------------
	/**
     *	Agent listener thread: accepts incoming connections
     **/
	//	===================================================================
	public void
	run() {
		// Runs the listener two levels above the creating thread. That thread's priority must be
		// at most Thread.MAX_PRIORITY minus 2, or setPriority throws IllegalArgumentException.
		setPriority(getPriority() + 2);
		Log.log(Log.IO+Log.DEBUG, "Agent "+agentName+" listener thread started");
		while (agentActive()) {
			try {
				// Blocks until a peer connects. Each accepted socket joins the cache so scans read
				// from it. Accept and open errors are logged, and the loop continues while the
				// agent is active.
				Connection newConn = new Connection(server.accept(), this);
				synchronized (connCache) {
					Log.log(Log.IO+Log.DEBUG,
						"Add new connection to cache from "+newConn.getHost());
					connCache.addElement(newConn);
				}
			}
			catch (IOException e) {
				Log.log(Log.ERROR, "Accept Exception: "+e.getMessage());
			}
			catch (InvalidKQMLOpenException e) {
				Log.log(Log.ERROR, "Connection Open Exception: "+e.getMessage());
			}
		}
	}

	//	-------------------------------------------------------------------
	//	Method:	getAgentName
	//	-------------------------------------------------------------------
	/**
     *	Get agent's name (id)
     *	@return	agent's id name
     **/
	//	===================================================================
	public String
	getAgentName() {
		return agentName;
	}

	//	-------------------------------------------------------------------
	//	Method:	agentActive
	//	-------------------------------------------------------------------
	/**
     *	Is the agent active?
     *	@return	true if the agent is registered and running
     **/
	//	===================================================================
	public boolean
	agentActive() {
		return agentState;
	}

	//	-------------------------------------------------------------------
	//	Method:	getTimeout
	//	-------------------------------------------------------------------
	/**
     *	Get time out value for message
     *	@return	timeout value in milliseconds
     **/
	//	===================================================================
	public int
	getTimeout() {
		return timeout;
	}

	//	-------------------------------------------------------------------
	//	Method:	setTimeout
	//	-------------------------------------------------------------------
	/**
     *	Set time out value for message
     *	@param millis timeout in milliseconds
     **/
	//	===================================================================
	public void
	setTimeout(int millis) {
		timeout = millis;
	}

	//	-------------------------------------------------------------------
	//	Method:	disableTiming
	//	-------------------------------------------------------------------
	/**
     *	Disable message timing reporting and clear timing table.
     **/
	//	===================================================================
	public void disableTiming() {
		timingEnabled = false;
		// Replacing the table drops any half-finished records, so a later second call for such an
		// id starts a new record.
		timingTable= new Hashtable();
	}

	//	-------------------------------------------------------------------
	//	Method:	enableTiming
	//	-------------------------------------------------------------------
	/**
     *	Enable message timing.
     **/
	//	===================================================================
	public void enableTiming() { timingEnabled = true; }

	//	-------------------------------------------------------------------
	//	Method:	timingEnabled
	//	-------------------------------------------------------------------
	/**
     *	Is the message timing state enabled for this agent?
     *	@return true if timing is enabled
     **/
	//	===================================================================
	public boolean
	timingEnabled() {
		return timingEnabled;
	}

	//	-------------------------------------------------------------------
	//	Method:	disableLogging
	//	-------------------------------------------------------------------
	/**
     *	Disable message logging reporting
     **/
	//	===================================================================
	public void disableLogging() {
		loggingEnabled = false;
		loggingTable   = new Hashtable();
	}

	//	-------------------------------------------------------------------
	//	Method:	enableLogging
	//	-------------------------------------------------------------------
	/**
     *	Enable message logging.
     **/
	//	===================================================================
	public void enableLogging() { loggingEnabled = true; }

	//	-------------------------------------------------------------------
	//	Method:	loggingEnabled
	//	-------------------------------------------------------------------
	/**
     *	Is the message logging state enabled for this agent?
     *	@return true if logging is enabled
     **/
	//	===================================================================
	public boolean
	loggingEnabled() {
		return loggingEnabled;
	}

	//	-------------------------------------------------------------------
	//	Method:	sendMessage (part  1)
	//	-------------------------------------------------------------------
	/**
     *	send a message (part 1)
     *	...
     *	@param perf         performative to be send
     *	@param content      message contents
     *	@param receiver     agent name as the receiver
     *	@exception          InvalidKQMLMsgException
     *	@exception          KqmlIOException
     **/
	//	===================================================================
	public void
	sendMessage(String perf, String content, String receiver)
		throws InvalidKQMLMsgException, KqmlIOException
	{
		new Message(perf,content,receiver, this).send();
	}

	//	-------------------------------------------------------------------
	//	Method:	sendMessage (part  2)
	//	-------------------------------------------------------------------
	/**
     *	send a message (part 2)
     *	...
     *	@param perf         performative to be send
     *	@param args         an array of message parameters
     *	@param receiver     agent name as the receiver
     *	@exception          InvalidKQMLMsgException
     *	@exception          KqmlIOException
     **/
	//	===================================================================
	public void
	sendMessage(String perf, String[] args, String receiver)
		throws InvalidKQMLMsgException, KqmlIOException
	{
		new Message(perf,args,receiver, this).send();
	}

	//	-------------------------------------------------------------------
	//	Method:	sendMessage (part  3)
	//	-------------------------------------------------------------------
	/**
     *	send a message (part 3)
     *	...
     *	@param perf         performative to be send
     *	@param content      message contents
     *	@param receiver     agent name as the receiver
     *	@exception          InvalidKQMLMsgException
     *	@exception          KqmlIOException
     **/
	//	===================================================================
	public void
	sendMessage(String perf, Vector content, String receiver)
		throws InvalidKQMLMsgException, KqmlIOException
	{
		new Message(perf,content,receiver, this).send();
	}

	//	-------------------------------------------------------------------
	//	Method:	sendMessage (part  4)
	//	-------------------------------------------------------------------
	/**
     *	send a message (part 4)
     *	...
     *	@param perf         performative to be send
     *	@param content      message contents
     *	@param receiver     agent name as the receiver
     *	@exception          InvalidKQMLMsgException
     *	@exception          KqmlIOException
     **/
	//	===================================================================
	public void
	sendMessage(String perf, int content, String receiver)
		throws InvalidKQMLMsgException, KqmlIOException
	{
		new Message(perf, content, receiver, this).send();
	}

	//	-------------------------------------------------------------------
	//	Method:	sendMessage (part  5)
	//	-------------------------------------------------------------------
	/**
     *	send a message (part 5)
     *	...
     *	@param perf         performative to be send
     *	@param args         an array of message parameters
     *	@param receiver     agent name as the receiver
     *	@exception          InvalidKQMLMsgException
     *	@exception          KqmlIOException
     **/
	//	===================================================================
	public void
	sendMessage(String perf, int[] args, String receiver)
		throws InvalidKQMLMsgException, KqmlIOException
	{
		new Message(perf, args, receiver, this).send();
	}

	//	-------------------------------------------------------------------
	//	Method:	sendMessage (part  6)
	//	-------------------------------------------------------------------
	/**
     *	send a message (part 6)
     *	...
     *	@param perf         performative to be send
     *	@param content      message contents
     *	@param receiver     agent name as the receiver
     *	@exception          InvalidKQMLMsgException
     *	@exception          InvalidLongInputException
     *	@exception          KqmlIOException
     **/
	//	===================================================================
	public void
	sendMessage(String perf, long content, String receiver)
		throws InvalidKQMLMsgException, InvalidLongInputException, KqmlIOException
	{
		new Message(perf, content, receiver, this).send();
	}

	//	-------------------------------------------------------------------
	//	Method:	sendMessage (part  7)
	//	-------------------------------------------------------------------
	/**
     *	send a message (part 7)
     *	...
     *	@param perf         performative to be send
     *	@param args         an array of message parameters
     *	@param receiver     agent name as the receiver
     *	@exception          InvalidKQMLMsgException
     *	@exception          InvalidLongInputException
     *	@exception          KqmlIOException
     **/
	//	===================================================================
	public void
	sendMessage(String perf, long[] args, String receiver)
		throws InvalidKQMLMsgException, InvalidLongInputException, KqmlIOException
	{
		new Message(perf, args, receiver, this).send();
	}

	//	-------------------------------------------------------------------
	//	Method:	sendMsgAndAwaitReply (part  1)
	//	-------------------------------------------------------------------
	/**
     *	Send an outgoing message and expect to receiver a reply
     *	(part 1) - this method blocks for the response
     *	@param perf         performative to be send
     *	@param content      message contents
     *	@param receiver     agent name as the receiver
     *	@return             received message (reply to original msg)
     *	@exception          InvalidKQMLMsgException
     *	@exception          InvalidKQMLTokenException
     *	@exception          KQMLMsgTimeout
     *	@exception          KqmlIOException
     **/
	//	===================================================================
	public Message
	sendMsgAndAwaitReply(String perf, String content, String receiver)
		throws InvalidKQMLMsgException, InvalidKQMLTokenException,
		       KQMLMsgTimeout, KqmlIOException
	{
		return new Message(perf,content,receiver, this).sendAndAwaitReply();
	}

	//	-------------------------------------------------------------------
	//	Method:	sendMsgAndAwaitReply (part  2)
	//	-------------------------------------------------------------------
	/**
     *	Send an outgoing message and expect to receiver a reply
     *	(part 2) - this method blocks for the response
     *	@param perf         performative to be send
     *	@param content      message contents
     *	@param receiver     agent name as the receiver
     *	@param timeOut      specified how long to wait before declaring timeout
     *	@return             received message (reply to original msg)
     *	@exception          InvalidKQMLMsgException
     *	@exception          InvalidKQMLTokenException
     *	@exception          KQMLMsgTimeout
     *	@exception          KqmlIOException
     **/
	//	===================================================================
	public Message
	sendMsgAndAwaitReply(String perf, String content, String receiver, long timeOut)
		throws InvalidKQMLMsgException, InvalidKQMLTokenException,
		       KQMLMsgTimeout, KqmlIOException
	{
		return new Message(perf,content,receiver, this).sendAndAwaitReply(timeOut);
	}

	//	-------------------------------------------------------------------
	//	Method:	sendMsgAndAwaitReply (part  3)
	//	-------------------------------------------------------------------
	/**
     *	Send an outgoing message and expect to receiver a reply
     *	(part 3) - this method blocks for the response
     *	@param perf         performative to be send
     *	@param content      message contents
     *	@param receiver     agent name as the receiver
     *	@return             received message (reply to original msg)
     *	@exception          InvalidKQMLMsgException
     *	@exception          InvalidKQMLTokenException
     *	@exception          KQMLMsgTimeout
     *	@exception          KqmlIOException
     **/
	//	===================================================================
	public Message
	sendMsgAndAwaitReply(String perf, Vector content, String receiver)
		throws InvalidKQMLMsgException, InvalidKQMLTokenException,
		       KQMLMsgTimeout, KqmlIOException
	{
		return new Message(perf,content,receiver, this).sendAndAwaitReply();
	}

	//	-------------------------------------------------------------------
	//	Method:	sendMsgAndAwaitReply (part  4)
	//	-------------------------------------------------------------------
	/**
     *	Send an outgoing message and expect to receiver a reply
     *	(part 4) - this method blocks for the response
     *	@param perf         performative to be send
     *	@param content      message contents
     *	@param receiver     agent name as the receiver
     *	@param timeOut      specified how long to wait before declaring timeout
     *	@return             received message (reply to original msg)
     *	@exception          InvalidKQMLMsgException
     *	@exception          InvalidKQMLTokenException
     *	@exception          KQMLMsgTimeout
     *	@exception          KqmlIOException
     **/
	//	===================================================================
	public Message
	sendMsgAndAwaitReply(String perf, Vector content, String receiver, long timeOut)
		throws InvalidKQMLMsgException, InvalidKQMLTokenException,
		       KQMLMsgTimeout, KqmlIOException
	{
		return new Message(perf,content,receiver, this).sendAndAwaitReply(timeOut);
	}

	//	-------------------------------------------------------------------
	//	Method:	setKmsgTime
	//	-------------------------------------------------------------------
	/**
     *	Record message timing; the first call for an id sets up a timing
     *	record, the second completes it and hands it to the admin thread.
     *	@param id          The identifier used for collection timing records
     *	@param type        The type of message being recorded
     *	@param startTime   The start time
     *	@param endTime     The end time
     **/
	//	===================================================================
	protected void
	setKmsgTime(String id, int type, Date startTime, Date endTime) {
		// Timing records pair two calls with the same id. The first stores a half record and the
		// second completes it and hands it to the admin queue. Calls are ignored when timing is
		// off or the id is null.
		if (timingEnabled) {
			TimingRecord tr;
			if (id != null) {
				try	{
					if ((tr = (TimingRecord)timingTable.get(id)) == null) {
						timingTable.put(id,new TimingRecord(id, type, startTime,endTime));
						// Now wait for the second part by returning
						Log.log(Log.WRITE+Log.DEBUG, "setKmsgTime: setup timing record\n     "+id);
						return;
					}
					else { // We found the first part and now have the second part
						Log.log(Log.WRITE+Log.DEBUG, "setKmsgTime: complete timing record\n     "+id);
						tr.completeTimingRecord(type, startTime, endTime);
						timingTable.remove(id);
						admin.putWork(tr); //put the task on the admin queue
					}
				}
				catch (TimingRecordException e) {
				  Log.log(Log.ERROR, "setKmsgTime: Internal error "+e.getMessage());
				  return;
				}
			} // if id
		} // if enabled
	}
	
	//	-------------------------------------------------------------------
	//	Method:	getKrilVersion
	//	-------------------------------------------------------------------
	/**
     *	Public give visibility to the KRIL version
     *	@return         The KRIL version number.
     **/
	//	===================================================================
	public String
	getKrilVersion() { return Version.krilVersion; }

	//	-------------------------------------------------------------------
	//	Method:	pendingMsgGetThread
	//	-------------------------------------------------------------------
	/**
     *	Retrieve and remove the object waiting for a reply to this message.
     **/
	//	===================================================================
	protected Object
	pendingMsgGetThread(Message m) {
		// Get and remove happen under one lock, so a reply id is handed to at most one waiter. A
		// second message with the same id finds nothing and is treated as unsolicited.
		String key = m.getKqmlMsgId();
		Object value;
		synchronized (pendingMsgs) {
			value	 = pendingMsgs.get(key);
			pendingMsgs.remove(key); // lock table, get and remove
		}
		return value;
	}

	//	-------------------------------------------------------------------
	//	Method:	pendingMsgPutThread
	//	-------------------------------------------------------------------
	/**
     *	Record the object waiting for a reply to this message.
     **/
	//	===================================================================
	protected void
	pendingMsgPutThread(Message m, Object o) {
		synchronized (pendingMsgs) {
			pendingMsgs.put(m.getKqmlMsgId(), o);
		}
	}

	//	-------------------------------------------------------------------
	//	Method:	pendingMsgTimedOut
	//	-------------------------------------------------------------------
	/**
     *	Mark pending message as timed out.
     **/
	//	===================================================================
	protected void
	pendingMsgTimedOut(Object key) {
		TimedOutMessage to = new TimedOutMessage();
		Log.log(Log.DEBUG, "Pending Msg '"+key+"' has Timed Out");
		synchronized (pendingMsgs) {
			// Overwrites the waiter under the same key. A reply that arrives later is recognised
			// as late instead of waking a waiter that is no longer waiting.
			pendingMsgs.put(key, to);
		}
	}

	//	-------------------------------------------------------------------
	//	Method:	scanCacheForMsgs
	//	-------------------------------------------------------------------
	/**
     *	Walk the connection cache looking for incoming messages
     **/
	//	===================================================================
	protected void
	scanCacheForMsgs() {
		Connection     conn;
		int            cacheSize;

		synchronized (connCache) {
			cacheSize = connCache.size();
		}
		// Logs only when the cache size changes, not on every scan.
		if (lastCacheSize != cacheSize) {
			Log.log(Log.DEBUG, "scanCache: Cache Size is "+cacheSize);
			lastCacheSize = cacheSize;
		}
		// The size is sampled once, so connections added during the loop are read on the next
		// scan. If an element was removed meanwhile, the index can be out of range. The connection
		// is then taken as null and skipped.
		for (int i = 0; i < cacheSize; i++) {
			synchronized (connCache) {
				try {
					conn = ((Connection)connCache.elementAt(i));
				}
				catch (ArrayIndexOutOfBoundsException e) {
					conn = null;
				}
			}
			if (conn != null) {
				processConn(conn);
			}
		}
		// check for timeouts
		checkTimeouts();
	}

	private void
	processConn(Connection conn) {
		try {
			Message msg;
			// asyncGet returns null when no message is ready. A message is a reply if some waiter
			// registered its id in pendingMsgs. Otherwise it is unsolicited and goes to the
			// dispatch threads.
			if ((msg = conn.asyncGet()) != null) {
				Object KqmlItem;
				// Look up whoever is waiting for this reply
				if ((KqmlItem = pendingMsgGetThread(msg)) == null) {
					// Put the message in the unsolicited queue
					unsolicitedQueue.putMsg(msg, msgThreads);
				}
				else {
					String thName = null;
					// The waiter already gave up. The late reply is logged and dropped, and its
					// placeholder was removed by pendingMsgGetThread.
					if (KqmlItem instanceof TimedOutMessage) {
						Log.log(Log.ERROR,
							"Reply for Timed-Out Message "+msg.getKqmlMsgId());
					}
					else if (KqmlItem instanceof KqmlDispatch) {
						((KqmlDispatch)KqmlItem).putExpectedMsg(msg);
						thName = ((KqmlDispatch)KqmlItem).getThread().getName();
					}
					else if (KqmlItem instanceof KqmlRegistration) {
						((KqmlRegistration)KqmlItem).putExpectedMsg(msg);
						thName = ((KqmlRegistration)KqmlItem).getThread().getName();
					}
					else if (KqmlItem instanceof KqmlAdmin) {
						((KqmlAdmin)KqmlItem).putExpectedMsg(msg);
						thName = ((KqmlAdmin)KqmlItem).getThread().getName();
					}
					Log.log(Log.READ+Log.DEBUG, 
		                      "scanCache: msg from "+conn.getRemoteAgent()
							+"\n     is solicited for "+thName);
				}
			}
		}
		catch (EOFException e) {
			Log.log(Log.ERROR, "EOF on Socket " + conn.getHost() + " " + e.getMessage());
			cleanupConnection(conn);
		}
		catch (IOException e) {
			Log.log(Log.ERROR, "IO Error on Socket " + conn.getHost() + " " + e.getMessage());
			cleanupConnection(conn);
		}
	}

	/**
	 * Deadline sweep, run after every cache scan. A waiter whose getTimeout() deadline has passed
	 * has its entry replaced by a TimedOutMessage and is then woken. A waiter must therefore wait
	 * on the same monitor that is notified here: the KqmlDispatch or KqmlAdmin object itself, or
	 * the thread of a KqmlRegistration. TimedOutMessage entries are left in the table;
	 * pendingMsgGetThread is the only code shown that removes them, when a reply with that id
	 * arrives.
	 */
	private void checkTimeouts() {
		long current = System.currentTimeMillis();
		Object key   = null;
		Object value = null;
		Enumeration k = pendingMsgs.keys();
		while (k.hasMoreElements() ) {
			key   = k.nextElement();
			value = pendingMsgs.get(key);
			if (value instanceof KqmlDispatch) {
				if (((KqmlDispatch)value).getTimeout() < current) {
					pendingMsgTimedOut(key);
					synchronized (value) { value.notifyAll(); }
				}
			}
			else if (value instanceof KqmlRegistration) {
				if (((KqmlRegistration)value).getTimeout() < current) {
					pendingMsgTimedOut(key);
					Thread thread = ((KqmlRegistration)value).getThread();
					synchronized (thread) { thread.notifyAll(); }
				}
			}
			else if (value instanceof KqmlAdmin) {
				if (((KqmlAdmin)value).getTimeout() < current) {
					pendingMsgTimedOut(key);
					synchronized (value) { value.notifyAll(); }
				}
			}
			else if (value instanceof TimedOutMessage) {
				Log.log(Log.DEBUG, "        value: TimedOutMessage");
			}
		}
	}

	/**
	 * The ANS_HOST system property wins. If it is unset or unreadable, the local host's address is
	 * used, and it is a failure only when neither is available.
	 */
	private static String
	getAnsHost()
	throws KqmlAgentRegistrationFailure
	{
		String defaultHost = null;
		try {
			defaultHost = (InetAddress.getLocalHost()).getHostAddress();
		}
		catch (UnknownHostException ue) {}
		String ansHost;
		try {
			// A SecurityException from reading the property is treated like the property being
			// unset.
			if ((ansHost = System.getProperty("ANS_HOST")) == null) {
				ansHost = defaultHost;
			}
		}
		catch (SecurityException e) {
			ansHost = defaultHost;
		}
		if (ansHost == null) {
			throw new KqmlAgentRegistrationFailure(
			  "getAnsHost can't determine local host id and ANS_HOST property not set");
		}
		return ansHost;
	}

	/**
	 * Evaluated in a field initializer, so it runs for every new agent before the constructor
	 * body. KQML_TIMEOUT is given in seconds, for example "45" gives 45000 ms, and unset gives
	 * 30000 ms. Values above 2147483 seconds overflow int when multiplied.
	 */
	private int getKqmlTimeout() {
		int timeOut;
		try {
			String ans_time_out;
			if (( ans_time_out = System.getProperty("KQML_TIMEOUT")) == null) {
				timeOut = DEFAULT_TIMEOUT;
			}
			else {
				timeOut = (Integer.parseInt(ans_time_out) * MILLISECONDS_PER_SEC);
			}
		}
		catch (SecurityException e) {
			timeOut = DEFAULT_TIMEOUT;
		}
		catch (NumberFormatException e) {
			timeOut = DEFAULT_TIMEOUT;
			Log.log(Log.ERROR, "KQML_TIMEOUT property setting not numeric"+e.getMessage());
			// A non-numeric KQML_TIMEOUT ends the JVM with status 1 rather than falling back to
			// the default.
			System.exit(1);
		}
		return timeOut;
	}
	
	protected synchronized void
	cleanupConnection(Connection conn) {
		String agent;
		if ((agent = conn.getRemoteAgent()) == null) {
			Log.log(Log.IO+Log.DEBUG, "cleanup Connection `"+conn+"'");
		}
		else {
			// Removes the name-to-connection entry so the next lookupAgent for this agent asks the
			// ANS again.
			agentLookup.remove(agent);
			Log.log(Log.IO+Log.DEBUG, "cleanup Connection to `"+agent+"'");
		}
		conn.close();
		connCache.removeElement(conn);
	}

	protected Connection
	lookupAgent(String agent)
	throws InvalidKQMLMsgException
	{
		Connection conn=null;

		synchronized (agentLookup) {
			conn = (Connection)agentLookup.get(agent);
		}
		if (conn == null) { // not cached, so ask the ANS
			conn = ansLookupAndConnect(agent);
			if (conn == null) {
				throw new InvalidKQMLMsgException(
			               DESTINATION_AGENT_UNKNOWN+agent+"'");
			}
			// The entry is stored under the name the new connection reports, which is then the key
			// later lookups must match.
			addAgentToLookup(conn.getRemoteAgent(),conn);
		}
		return conn; 
	}

	protected void
	addAgentToLookup(String agent, Connection conn) {
		synchronized (agentLookup) {
			agentLookup.put(agent, conn);
		}
		// Connections found through the ANS join the scan cache, so their replies are read.
		connCache.addElement(conn);
	}

	/**
	 * Asks the ANS with a 3000 ms limit and returns null on any failure. notRegistered keeps a
	 * repeatedly failing agent from being logged each time until a successful lookup clears it.
	 */
	private Connection
	ansLookupAndConnect(String agent) {
		Connection rval = null;
		String content;
		try {
			Message lookUp = new Message(ans,ASK_ONE, agent, ansAgent);
		  Log.log(Log.WRITE+Log.DEBUG, "ANS Lookup ask-one "+agent);
		  Message result = lookUp.sendAndAwaitReply(ANS_LOOKUP_TIMEOUT);
		  content = result.getContents();
		  if (result.perfIsReply()) {
			  rval = new Connection(new AgentAddress(content), this);
			  if (notRegistered.get(agent) != null) {
				  notRegistered.remove(agent);
			  }
			  Log.log(Log.READ+Log.DEBUG,
			          "Agent "+agent+" AT "+content);
		  }
		  else if (result.perfIsSorry()) {
			  if (notRegistered.get(agent) == null) {
				  Log.log(Log.ERROR,
			                "Agent "+agent+" NOT REGISTERED with ANS "+ansAgent);
				  notRegistered.put(agent, agent);
			  }
		  }
		  else {
			  // Unexpected ANS answers do not add the agent to notRegistered, so they are logged
			  // on every lookup.
			  if (notRegistered.get(agent) == null) {
				  Log.log(Log.ERROR,
			                "Unexpected ANS response from "+ansAgent+
			              " for agent "+agent+" lookup ");
				  Log.log(Log.ERROR,"perf: `"+result.getPerformative()+"'"+
							" content: `"+content+"'");
			  }
			}
		}
		catch (KqmlException e) {
			if (notRegistered.get(agent) == null) {
				Log.log(Log.ERROR, 
			              "KQML exception on ANS lookup of "+agent+
			              ": "+e.getMessage());
				notRegistered.put(agent, agent);
			}
		}
		return rval;
	}

	protected void addLookupThread(Object o) {
		// Keyed by the calling thread. lookupThread finds this object only when called later from
		// the same thread.
		threadLookup.put(java.lang.Thread.currentThread(),o);
	  Log.log(Log.THREAD,"adding Thread "
			+java.lang.Thread.currentThread().getName());
	}

	/**
	 * Returns the object the current thread registered through addLookupThread, or null if it
	 * registered none.
	 */
	protected Object lookupThread() {
		Object rval = threadLookup.get(java.lang.Thread.currentThread());
		if (rval instanceof KqmlDispatch) {
			Log.log(Log.THREAD, "lookupThread returning "+
			  ((KqmlDispatch)rval).getThread().getName());
		}
		else if (rval instanceof KqmlRegistration) {
			Log.log(Log.THREAD, "lookupThread returning "+
			  ((KqmlRegistration)rval).getThread().getName());
		}
		else if (rval instanceof KqmlAdmin) {
			Log.log(Log.THREAD, "lookupThread returning "+
			  ((KqmlAdmin)rval).getThread().getName());
		}
		return rval;
	}
}
