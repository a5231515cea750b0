package kqml;

/**
 * KQML keywords used in messages and their standard meanings.
 *
 * The KQML specification includes a small set of standard keywords for
 * use in argument lists and to identify message types. This interface
 * collects these strings as constants.
 */
public interface KqmlKeywords
{
  // ARGUMENT KEYWORDS

  /** The <b>:content</b> keyword is used to carry message contents
   * specific to the message type. */
  public static final String CONTENT = ":content";

  /** The <b>:in-reply-to</b> keyword is used to include the <b>:reply-with</b>
   * keyword from the original message. */
  public static final String IN_REPLY_TO = ":in-reply-to";

  /** The <b>:kqml-msg-id</b> keyword is used to identify messages. It has
   * no predefined semantics. It is useful for correlating multiple messages
   * together. */
  public final static String KQML_MSG_ID = ":kqml-msg-id";

  /** The <b>:kril-wrapper</b> keyword is used to identify messages when they
   * are passed through multiple forwarding layers. */
  public static final String KRIL_WRAPPER = ":kril-wrapper";

  /** The <b>:ontology</b> keyword is used to identify the ontology associated
   * with the message. */
  public static final String ONTOLOGY = ":ontology";

  /** The <b>:receiver</b> keyword is used to specify the message's destination
   * agent. */
  public static final String RECEIVER = ":receiver";

  /** The <b>:reply-with</b> keyword follows an identifier that is to be
   * sent back as the <b>:in-reply-to</b> parameter value in a response
   * message. */
  public static final String REPLY_WITH = ":reply-with";

  /** The <b>:sender</b> keyword is used to specify the message's originating
   * agent. */
  public static final String SENDER = ":sender";

  // CORE MESSAGE TYPES

  /** The <b>error</b> type is used to report errors that occur during the
   * processing of a KQML message. */
  public static final String ERROR = "error";

  /** The <b>reply</b> type is used to respond to requests (even if the
   * request type is a one-way communication). */
  public static final String REPLY = "reply";

  /** The <b>sorry</b> type is used to convey that the agent understands what
   * was requested but is unable to fulfill the request. */
  public static final String SORRY = "sorry";

  // BASIC QUERY API MESSAGE TYPES

  /** The <b>ask-all</b> type is used for a query that requests as many
   * replies as possible. */
  public static final String ASK_ALL = "ask-all";

  /** The <b>ask-if</b> type is used for a query requesting to find out if
   * a tested condition is true or false, according to the receiving agent. */
  public static final String ASK_IF = "ask-if";

  /** The <b>ask-in</b> type is used for a short-lived persistent query that
   * remains active until a time-out occurs or the requester explicitly
   * sends a <b>discard</b> message. The replies are delivered as 
   * <b>tell</b> messages when new solutions appear. (This message type is
   * superseded by the <b>stream-in</b> type.) */
  public static final String ASK_IN = "ask-in";

  /** This <b>ask-one</b> type is used for a query that requests a single
   * solution. */
  public static final String ASK_ONE = "ask-one";

  /** The <b>stream-all</b> type is used for a query that requests as many
   * as possible replies from a sender. */
  public static final String STREAM_ALL = "stream-all";

  /** The <b>stream-in</b> type is used for a short-lived persistent query
   * that remains active until a time-out occurs or the requester explicitly
   * sends a <b>discard</b> message. The replies are delivered as <b>tell</b>
   * messages when new solutions appear. */
  public static final String STREAM_IN = "stream-in";

  // BASIC DATABASE API MESSAGE TYPES

  /** The <b>achieve</b> type is used to require that an agent perform some
   * action to achieve a sentence. */
  public static final String ACHIEVE = "achieve";

  /** The <b>cancel</b> type is used to remove pending requests, such as
   * an <b>ask-in</b> or <b>ask-all</b> request. */
  public static final String CANCEL = "cancel";

  /** The <b>tell</b> type is used to manage a quasi-persistent <b>stream-in</b>
   * message and to <b>achieve</b> and <b>ask</b> variations where a solution
   * cannot be reported with a <b>reply</b>. */
  public static final String TELL = "tell";

  /** The <b>unachieve</b> type is used to require that an agent undo some
   * previously caused achievement and to give up responsibility to restore
   * it. */
  public static final String UNACHIEVE = "unachieve";

  /** The <b>untell</b> type is used to remove a sentence from an agent's
   * knowledge base. */
  public static final String UNTELL = "untell";

  // MULTIPLE RESPONSE QUERY MESSAGE TYPES

  /** The <b>discard</b> type is used to withdraw an active query and to
   * conclude the query negotiations. */
  public static final String DISCARD = "discard";

  /** The <b>generator</b> type is used to specify the query is initially
   * suspended pending a later <b>next</b>, <b>rest</b>, or <b>discard</b>
   * message. */
  public static final String GENERATOR = "generator";

  /** The <b>next</b> type is used to request the next item in a
   * <b>generator</b> query. */
  public static final String NEXT = "next";

  /** The <b>ready</b> type is used to indicate all actions are called for
   * an issued <b>standby</b> message. */
  public static final String READY = "ready";

  /** The <b>rest</b> type is used to specify that the queried agent will
   * produce the initially suspended answers on arrival at the agent's 
   * <b>ready</b> state. */
  public static final String REST = "rest";

  /** The <b>standby</b> type is used to specify that the queried agent
   * will process a <b>discard</b>, <b>next</b>, or <b>rest</b> message
   * on arrival at the agent's <b>ready</b> state. */
  public static final String STANDBY = "standby";

  // PROCESS MANAGEMENT MESSAGE TYPES

  /** The <b>advertise</b> type is used to advertise the capabilities of
   * a process. */
  public static final String ADVERTISE = "advertise";

  /** The <b>export</b> type is used to export selected interests from a
   * local set of sources to a list of recipient agents (e.g., every
   * matching tell message should be sent). */
  public static final String EXPORT = "export";

  /** The <b>import</b> type is used to import selected interests from a
   * list of sources to a local destination (i.e., send me every matching
   * tell message). */
  public static final String IMPORT = "import";

  /** The <b>monitor</b> type is used to monitor a message flow and to
   * send notifications for activities, such as memory allocations or
   * disk writes, of interest to the monitor. */
  public static final String MONITOR = "monitor";

  /** The <b>subscribe</b> type is used for generator and persistent queries
   * that will generate a stream of later <b>tell</b> messages no matter how
   * the query is actually conveyed to the processing agent. (This message
   * type is necessary to resolve an ambiguity between a persistent single
   * message query and a request to send the subsequent contents of the stream
   * to the requester.) */
  public static final String SUBSCRIBE = "subscribe";

  // ROUTING MESSAGE TYPES

  /** The <b>broadcast</b> type is used to request multiple deliveries of
   * a message. (This type does nothing more than invoke the <b>route</b>
   * message type.) */
  public static final String BROADCAST = "broadcast";

  /** The <b>forward</b> type is used to forward a message (a message packet)
   * to an agent specified in the <b>:receiver</b> field. */
  public static final String FORWARD = "forward";

  /** The <b>register</b> type is used to register an agent within the
   * agent forwarding and routing facilitators. */
  public static final String REGISTER = "register";

  /** The <b>route</b> type is used to ask a message router to route a 
   * message (a message packet) to every agent registered with a 
   * <b>register</b> message. Specifying the <b>:receiver</b> field will
   * cause the sender to receive a reply indicating what traffic was
   * routed successfully. */
  public static final String ROUTE = "route";

  /** The <b>unregister</b> type is used to unregister an agent within the
   * agent forwarding and routing facilitators. */
  public static final String UNREGISTER = "unregister";

}
