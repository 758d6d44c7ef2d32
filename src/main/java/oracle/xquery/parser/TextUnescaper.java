package oracle.xquery.parser;

import oracle.xquery.XQMesg;

/**
 * Expands the predefined entity references and the character references of query text.
 */
public final class TextUnescaper {

  /**
   * Returns the text with each reference replaced by its character; a malformed or unknown
   * reference, or one to a character XML does not allow, throws.
   */
  public static String unescape(String text) throws ParseException {
    int amp = text.indexOf('&');
    // Without an ampersand the same string comes back.
    if (amp < 0) {
      return text;
    }
    StringBuffer out = new StringBuffer(text.length());
    int start = 0;
    for (; amp >= 0; amp = text.indexOf('&', start)) {
      out.append(text, start, amp);
      // A reference runs to the first semicolon after the ampersand. With no semicolon, the error
      // shows the rest of the text.
      int end = text.indexOf(';', amp);
      if (end < 0) {
        throw error(text.substring(amp));
      }
      String ref = text.substring(amp + 1, end);
      // A CharRef is appended as a code point, so one above FFFF becomes a surrogate pair.
      if (ref.equals("lt")) out.append('<');
      else if (ref.equals("gt")) out.append('>');
      else if (ref.equals("amp")) out.append('&');
      else if (ref.equals("quot")) out.append('"');
      else if (ref.equals("apos")) out.append('\'');
      else if (ref.startsWith("#")) out.appendCodePoint(charRef(ref));
      else throw error(text.substring(amp, end + 1));
      start = end + 1;
    }
    out.append(text, start, text.length());
    return out.toString();
  }

  // Value of "#N" or "#xH", which must be an XML character
  private static int charRef(String ref) throws ParseException {
    int c = -1;
    try {
      // Only a lowercase "#x" means hex. "#X41" is parsed as decimal, fails, and leaves c at -1.
      // So do "#", "#x" and values beyond int.
      c = ref.startsWith("#x") ? Integer.parseInt(ref.substring(2), 16)
                               : Integer.parseInt(ref.substring(1), 10);
    } catch (NumberFormatException e) {
    }
    // parseInt takes a sign, which a reference may not have: without this check "#+65" would give
    // 65.
    if (ref.indexOf('-') >= 0 || ref.indexOf('+') >= 0 || c < 0) {
      throw error("&" + ref + ";");
    }
    // A number that parses but is no XML character, such as &#0; or &#xFFFE;, raises XQST0090
    // instead of XPST0003.
    if (!(c == 0x9 || c == 0xA || c == 0xD || c >= 0x20 && c <= 0xD7FF ||
          c >= 0xE000 && c <= 0xFFFD || c >= 0x10000 && c <= 0x10FFFF)) {
      throw new ParseException(XQMesg.getInstance().getMessage0("XQST0090") + ": &" + ref + ";");
    }
    return c;
  }

  static ParseException error(String text) {
    return new ParseException(XQMesg.getInstance().getMessage0("XPST0003") + ": " + text);
  }
}
