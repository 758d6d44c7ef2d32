package oracle.xquery.parser;

/**
 * Checks names and turns the literals of a query into their values.
 */
public final class NameParser {

  /**
   * Returns the name if it is a QName (an NCName with an optional NCName prefix), else throws.
   */
  static String parse(String name) throws ParseException {
    // Only the first colon splits the name. In "a:b:c" the local part "b:c" fails, since a colon
    // is not a name character.
    int colon = name.indexOf(':');
    // An empty prefix or local part fails too: both ":a" and "a:" throw.
    if (!isNCName(colon < 0 ? name : name.substring(0, colon)) ||
        colon >= 0 && !isNCName(name.substring(colon + 1))) {
      throw TextUnescaper.error(name);
    }
    return name;
  }

  /**
   * Value of a string literal given with its quotes: a doubled quote stands for one, and the
   * references are expanded.
   */
  static String unescape(String literal) throws ParseException {
    // The first character is the quote the literal uses, either ' or ".
    String quote = literal.substring(0, 1);
    String text = literal.substring(1, literal.length() - 1);
    // Doubled quotes are collapsed before references are expanded: 'it''s' gives it's, and &apos;
    // is expanded only afterwards.
    return TextUnescaper.unescape(text.replace(quote + quote, quote));
  }

  /**
   * Value of a URI literal given with its quotes, with its whitespace collapsed as for xs:anyURI.
   */
  static String parseUri(String literal) throws ParseException {
    // Unescaping comes first, so a reference to a tab or newline is collapsed as well. " a&#10;  b
    // " gives "a b".
    return unescape(literal).trim().replaceAll("[ \t\n\r]+", " ");
  }

  /**
   * Value of an attribute of a direct element constructor: each tab, newline or carriage return
   * written in the value becomes a space, then the references are expanded, so that a character
   * reference to one of them is kept.
   */
  public static String normalizeAttributeValue(String value) throws ParseException {
    // A written newline becomes a space. "a&#10;b" keeps its newline, because the reference is
    // expanded after the replacement.
    return TextUnescaper.unescape(value.replace('\t', ' ').replace('\n', ' ').replace('\r', ' '));
  }

  static boolean isNCName(String name) {
    // The empty string is not an NCName.
    if (name.length() == 0 || !isNameStart(name.charAt(0))) {
      return false;
    }
    for (int i = 1; i < name.length(); i++) {
      if (!isNameChar(name.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  // NameStartChar of XML 1.0 without the colon; a surrogate stands for the characters above FFFF
  static boolean isNameStart(char c) {
    // 0xD7 and 0xF7 are cut out of the range C0 to 2FF.
    return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_' ||
           c >= 0xC0 && c <= 0x2FF && c != 0xD7 && c != 0xF7 ||
           c >= 0x370 && c <= 0x1FFF && c != 0x37E || c == 0x200C || c == 0x200D ||
           c >= 0x2070 && c <= 0x218F || c >= 0x2C00 && c <= 0x2FEF ||
           c >= 0x3001 && c <= 0xDBFF || c >= 0xF900 && c <= 0xFDCF || c >= 0xFDF0 && c <= 0xFFFD;
  }

  static boolean isNameChar(char c) {
    // Low surrogates count as name characters, so the second half of a pair above FFFF passes
    // here.
    return isNameStart(c) || c >= '0' && c <= '9' || c == '-' || c == '.' || c == 0xB7 ||
           c >= 0x300 && c <= 0x36F || c == 0x203F || c == 0x2040 || c >= 0xDC00 && c <= 0xDFFF;
  }
}
