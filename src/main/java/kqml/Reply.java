/*
 * Builds a reply as a performative plus a table of keyword values. Each constructor wraps its
 * argument in a KrilWrapper and stores both the content and the wrapper text, and the static
 * factories fix the performative to reply, tell, error or sorry. generateMessageText then writes
 * the stored keywords into a message buffer.
 */
package kqml;

import java.util.Enumeration;
import java.util.Hashtable;

/*
    Container for the performative and keyword values of a reply.
*/
public class Reply implements KqmlKeywords {
    /**
     * Maps keyword strings such as :content to their values; a Hashtable rejects null values, so a
     * null content or wrapper string throws NullPointerException on put.
     */
    private Hashtable   keywordValues = new Hashtable();
    private String      performative;

    //////////////////////////////////////////////////////////////////////
    // Replies

    public Reply(String performative, String content) {
      this.performative=performative;
      // The raw string is stored as given; only the wrapper text comes from KrilWrapper, whereas
      // the other constructors take :content from the wrapper as well.
      keywordValues.put(":content",content);
      KrilWrapper wrapper = new KrilWrapper(content);
                    keywordValues.put(":kril-wrapper", wrapper.getKrilWrapper());
    }

    public Reply(String performative, String [] strs) {
      this.performative=performative;
      KrilWrapper wrapper = new KrilWrapper(strs);
      keywordValues.put(":content", wrapper.getContent());
      keywordValues.put(":kril-wrapper", wrapper.getKrilWrapper());
    }

    public Reply(String performative, int i) {
      this.performative=performative;
      KrilWrapper wrapper = new KrilWrapper(i);
      keywordValues.put(":content",wrapper.getContent());
      keywordValues.put(":kril-wrapper", wrapper.getKrilWrapper());
    }

    public Reply(String performative, int[] is ) {
      this.performative=performative;
      KrilWrapper wrapper = new KrilWrapper(is);
      keywordValues.put(":content",wrapper.getContent());
                    keywordValues.put(":kril-wrapper", wrapper.getKrilWrapper());
    }

    /**
     * Any InvalidLongInputException from the KrilWrapper constructor passes straight out, so no
     * reply is built.
     */
    public Reply(String performative, long l) throws InvalidLongInputException {
      this.performative=performative;
      KrilWrapper wrapper = new KrilWrapper(l);
      keywordValues.put(":content",wrapper.getContent());
      keywordValues.put(":kril-wrapper", wrapper.getKrilWrapper());
    }

    public Reply(String performative, long[] ls ) throws InvalidLongInputException {
      this.performative=performative;
      KrilWrapper wrapper = new KrilWrapper(ls);
      keywordValues.put(":content",wrapper.getContent());
      keywordValues.put(":kril-wrapper", wrapper.getKrilWrapper());
    }

    /**
     * Adds or replaces a keyword value and returns the value it replaced, or null if the keyword
     * was not set.
     */
    public String setKeywordValue(String keyword, String stringValue) {
      return (String) keywordValues.put(keyword, stringValue);
    }

    public String getPerformative() {
      return performative;
    }

    public String getContent() {
      return (String) keywordValues.get(":content");
    }

    public String getKeywordValue(String keyword) {
      return (String) keywordValues.get(keyword);
    }

    /**
     * Each factory only fixes the performative; the argument type picks the constructor overload.
     */
    public static Reply reply(String x) {
      return new Reply("reply",x);
    }
    public static Reply reply(String[] x) {
      return new Reply("reply",x);
    }
    public static Reply reply(int x) {
      return new Reply("reply",x);
    }
    public static Reply reply(int[] x) {
      return new Reply("reply",x);
    }
    public static Reply reply(long x) throws InvalidLongInputException {
      return new Reply("reply",x);
    }
    public static Reply reply(long[] x) throws InvalidLongInputException {
      return new Reply("reply",x);
    }
    public static Reply tell(String x) {
      return new Reply("tell",x);
    }
    public static Reply tell(String[] x) {
      return new Reply("tell",x);
    }
    public static Reply tell(int x) {
      return new Reply("tell",x);
    }
    public static Reply tell(int[] x) {
      return new Reply("tell",x);
    }
    public static Reply tell(long x) throws InvalidLongInputException {
      return new Reply("tell",x);
    }
    public static Reply tell(long[] x) throws InvalidLongInputException {
      return new Reply("tell",x);
    }
    public static Reply error(String x) {
      return new Reply("error",x);
    }
    public static Reply sorry(String x) {
      return new Reply("sorry",x);
    }

    // Appends each non-empty keyword value to the buffer in the form
    // " :keyword value".

    protected void generateMessageText(StringBuffer messageBuffer) {
        // Hashtable keys come back in no fixed order, so keyword order in the text can differ from
        // the order they were set.
        for (Enumeration e=keywordValues.keys();e.hasMoreElements();) {
            String keyword;
            String keywordValue;

            keyword      = (String)e.nextElement();
            keywordValue = getKeywordValue(keyword);

            // Empty values are skipped, so a keyword set to an empty string stays stored but is
            // left out of the text.
            if (keywordValue != null && keywordValue.length() > 0) {
                messageBuffer.append(" "+keyword+" "+
                    Message.quoteString(keywordValue));
            }
        }
    }
}
