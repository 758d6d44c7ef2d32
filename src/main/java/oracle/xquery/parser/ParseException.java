/*
 * Reports a parse failure either with a plain message or with the last token read, the token
 * sequences that could have followed it and their display images. getMessage builds the detailed
 * text from these and from XQMesg texts; escapeString keeps the found token text printable.
 */
package oracle.xquery.parser;

import oracle.xquery.XQMesg;

/**
 * A parse exception is thrown by the parser when a parsing error occurs.
 */

public final class ParseException extends Exception {

  public String tokenImages[];

  public Token token;

  public int expectedTokens[][];

  protected boolean detailed;

  protected String lineSeparator = System.getProperty("line.separator", "\n");

  public ParseException(Token token, int expectedTokens[][],
                        String tokenImages[]) {
    super("");
    // The detailed text is built in getMessage, so the stored message stays empty.
    detailed = true;
    this.token = token;
    this.expectedTokens = expectedTokens;
    this.tokenImages = tokenImages;
  }

  public ParseException() {
    detailed = false;
  }

  public ParseException(String message) {
    super(message);
    detailed = false;
  }

  @Override
  public final String getMessage() {
    if (!detailed) {
      return super.getMessage();
    }
    String expected = "";
    int maxSize = 0;
    int limit;
    boolean skipped;
    // With more than five expected sequences only five are listed, then a closing "..."; e.g.
    // eight sequences give five lines and "...".
    if (skipped = expectedTokens.length > 5) {
      limit = 5;
    } else {
      limit = expectedTokens.length;
    }

    // Only the first five expected token sequences are listed.
    for (int i = 0; i < limit; i++) {
      // maxSize is the length of the longest listed sequence and sets how many found tokens are
      // shown below.
      if (maxSize < expectedTokens[i].length) {
        maxSize = expectedTokens[i].length;
      }
      for (int j = 0; j < expectedTokens[i].length; j++) {
        expected += tokenImages[expectedTokens[i][j]] + " ";
      }
      if (expectedTokens[i][expectedTokens[i].length - 1] != 0) {
        expected += "...";
      }
      expected += lineSeparator + "    ";
    }

    if (skipped) {
      expected += "..." + lineSeparator;
    }

    XQMesg mesg = XQMesg.getInstance();

    // As many encountered tokens as the longest expected sequence
    String encountered = "";
    Token current;
    current = token.next;
    // Shows up to maxSize tokens after token, space-separated; a token of kind 0 is shown as
    // tokenImages[0] and ends the list.
    for (int i = 0; i < maxSize; i++) {
      if (i != 0) {
        encountered += " ";
      }
      if (current.type == 0) {
        encountered += tokenImages[0];
        break;
      }
      encountered += escapeString(current.text);
      current = current.next;
    }

    // The line and column of the unexpected token are passed as the message arguments.
    String retval = mesg.getMessage3("XQE-0310", encountered,
                                     String.valueOf(token.next.line),
                                     String.valueOf(token.next.column));

    retval += lineSeparator;

    // The heading depends on whether exactly one sequence was expected.
    if (expectedTokens.length == 1) {
      retval += (mesg.getMessage0("XQE-0311") + lineSeparator + "    ");
    } else {
      retval += (mesg.getMessage0("XQE-0312") + lineSeparator + "    ");
    }

    retval += expected;

    return retval;
  }

  /**
   * Used to convert raw characters to their escaped version when these raw
   * version cannot be used as part of an ASCII string literal.
   */
  private static String escapeString(String in) {
    StringBuffer s = new StringBuffer();
    for (int i = 0; i < in.length(); i++) {
      char c;
      switch (in.charAt(i)) {
        // NUL characters are dropped, not escaped.
        case '\0':
          continue;
        case '\b':
          s.append("\\b");
          continue;
        case '\t':
          s.append("\\t");
          continue;
        case '\n':
          s.append("\\n");
          continue;
        case '\f':
          s.append("\\f");
          continue;
        case '\r':
          s.append("\\r");
          continue;
        case '"':
          s.append("\\\"");
          continue;
        case '\'':
          s.append("\\\'");
          continue;
        case '\\':
          s.append("\\\\");
          continue;
        default:
          if (((c = in.charAt(i)) < 0x20) || (c > 0x7e)) {
            String t = "0000" + Integer.toString(c, 16);
            s.append("\\u" + t.substring(t.length() - 4, t.length()));
          } else {
            s.append(c);
          }
          continue;
      }
    }
    return s.toString();
  }

}
