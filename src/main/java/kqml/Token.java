/*
 * Holds one lexical token, a type code plus its text; setToken overwrites both, so one object can
 * hold successive tokens.
 */
package kqml;

// support class for Agent reading and parsing the KQML messages

class Token {
    /**
     * Type codes passed to setToken; a new token starts as UNDEFINED with empty text.
     */
    protected final static int UNDEFINED = 0,
                               LEFT_PAREN  = 1,
                               RIGHT_PAREN  = 2,
                               WORD   = 3,
                               STRING   = 4,
                               BYTESTRING   = 5,
                               COMMA   = 6,
                               TICK   = 7,
                               BACKTICK   = 8,
                               START_TOKEN = 9;

    private int    tokenType  = UNDEFINED;
    private String tokenValue = new String();

    protected void setToken(int type, String value) {
      tokenType = type;
      tokenValue = value;
    }

    protected int getType() { return tokenType; }

    protected String getValue() { return tokenValue; }

    /**
     * A word character is a symbol from the list below or any upper-case, lower-case or digit
     * character; whitespace, parentheses, quotes, commas, backticks, hash and semicolon are not,
     * so they end a word.
     */
    protected static boolean isWordChar(char c) {
      switch (c) {
          case '!':
          case '$':
          case '%':
          case '&':
          case '*':
          case '+':
          case '-':
          case '.':
          case '/':
          case ':':
          case '<':
          case '=':
          case '>':
          case '?':
          case '@':
          case '^':
          case '_':
          case '~':
              return true;
          default:
              if (Character.isUpperCase(c) || Character.isLowerCase(c) || Character.isDigit(c))
                  return true;
      }
      return false;
    }
}
