/*
 * Part of the stand-in for the toolkit's built-in functions: the regular expressions of fn:matches
 * and fn:replace (XQuery 1.0 Functions and Operators 7.6), translated to java.util.regex.
 */
package oracle.xml.xqxp.functions.builtIns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import oracle.xml.xqxp.XQException;

final class FNRegex
{
  // \i and \c: the initial and the other characters of an XML name
  private static final String NAME_START = ":A-Z_a-z\\u00C0-\\u00D6\\u00D8-\\u00F6\\u00F8-\\u02FF"
    + "\\u0370-\\u037D\\u037F-\\u1FFF\\u200C-\\u200D\\u2070-\\u218F\\u2C00-\\u2FEF\\u3001-\\uD7FF"
    + "\\uF900-\\uFDCF\\uFDF0-\\uFFFD";
  private static final String NAME_CHAR = NAME_START + "\\-.0-9\\u00B7\\u0300-\\u036F\\u203F-\\u2040";

  private FNRegex() {}

  /**
   * Compiles pattern with the flags s, m, i and x; FORX0001 for other flags, FORX0002 for an
   * invalid pattern.
   */
  static Pattern compile(String pattern, String flags)
  {
    int options = Pattern.UNIX_LINES;
    boolean extended = false;
    for (int i = 0; i < flags.length(); i++)
    {
      switch (flags.charAt(i))
      {
      case 's':
        options |= Pattern.DOTALL;
        break;
      case 'm':
        options |= Pattern.MULTILINE;
        break;
      case 'i':
        options |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
        break;
      case 'x':
        extended = true;
        break;
      default:
        throw new XQException("FORX0001", flags);
      }
    }
    try
    {
      return Pattern.compile(translate(pattern, extended, (options & Pattern.MULTILINE) != 0),
                             options);
    }
    catch (PatternSyntaxException e)
    {
      throw new XQException("FORX0002", pattern);
    }
  }

  // XML Schema regular expression syntax, with the XQuery anchors and back-references, as Java's
  private static String translate(String re, boolean extended, boolean multiLine)
  {
    StringBuffer out = new StringBuffer();
    int depth = 0;
    boolean negated = false;
    for (int i = 0; i < re.length(); i++)
    {
      char c = re.charAt(i);
      if (c == '\\')
      {
        if (++i == re.length())
          throw new XQException("FORX0002", re);
        char d = re.charAt(i);
        switch (d)
        {
        case 'i':
        case 'I':
        case 'c':
        case 'C':
          out.append(Character.isUpperCase(d) ? "[^" : "[")
             .append(Character.toLowerCase(d) == 'i' ? NAME_START : NAME_CHAR).append(']');
          break;
        case 'd':
          out.append("\\p{Nd}");
          break;
        case 'D':
          out.append("\\P{Nd}");
          break;
        case 's':
          out.append("[ \\t\\n\\r]");
          break;
        case 'S':
          out.append("[^ \\t\\n\\r]");
          break;
        case 'w':
          out.append("[^\\p{P}\\p{Z}\\p{C}]");
          break;
        case 'W':
          out.append("[\\p{P}\\p{Z}\\p{C}]");
          break;
        case 'p':
        case 'P':
          // block escapes \p{IsBlock} are \p{InBlock} in Java
          out.append('\\').append(d);
          if (re.startsWith("{Is", i + 1))
          {
            out.append("{In");
            i += 3;
          }
          break;
        default:
          out.append('\\').append(d);
        }
      }
      else if (depth > 0)
      {
        if (c == '[')
          throw new XQException("FORX0002", re);
        if (c == '-' && i + 1 < re.length() && re.charAt(i + 1) == '[')
        {
          // subtraction [a-z-[aeiou]] is the intersection with the complement; in a negated
          // class [^a-z-[aeiou]] it is the union [^a-z[aeiou]]
          i++;
          depth++;
          if (i + 1 < re.length() && re.charAt(i + 1) == '^')
          {
            i++;
            out.append(negated ? "[^" : "&&[");
          }
          else
            out.append(negated ? "[" : "&&[^");
          negated = out.charAt(out.length() - 1) == '^';
        }
        else
        {
          if (c == ']')
            depth--;
          out.append(c == '&' ? "\\&" : String.valueOf(c));
        }
      }
      else if (extended && (c == ' ' || c == '\t' || c == '\n' || c == '\r'))
        continue;
      else if (c == '[')
      {
        depth = 1;
        out.append(c);
        negated = i + 1 < re.length() && re.charAt(i + 1) == '^';
        if (negated)
          out.append(re.charAt(++i));
      }
      else if (c == '(' && i + 1 < re.length() && re.charAt(i + 1) == '?')
        throw new XQException("FORX0002", re);
      else if (c == '$' && !multiLine)
        out.append("\\z");
      else
        out.append(c);
    }
    return out.toString();
  }

  /**
   * fn:replace: FORX0003 when the pattern matches the empty string, FORX0004 for a replacement
   * with a "\" that is not "\\" or "\$", or a "$" without a digit after it.
   */
  static String replace(String input, Pattern pattern, String replacement)
  {
    if (pattern.matcher("").matches())
      throw new XQException("FORX0003", pattern.pattern());
    if (!replacement.matches("([^\\\\$]|\\\\[\\\\$]|\\$[0-9])*"))
      throw new XQException("FORX0004", replacement);
    Matcher m = pattern.matcher(input);
    StringBuffer out = new StringBuffer();
    int last = 0;
    while (m.find())
    {
      out.append(input, last, m.start());
      for (int i = 0; i < replacement.length(); i++)
      {
        char c = replacement.charAt(i);
        if (c == '\\')
          out.append(replacement.charAt(++i));
        else if (c == '$')
        {
          // $n takes as many digits as still name a group
          int group = replacement.charAt(++i) - '0';
          while (i + 1 < replacement.length() && Character.isDigit(replacement.charAt(i + 1))
                 && group * 10 + (replacement.charAt(i + 1) - '0') <= m.groupCount())
            group = group * 10 + (replacement.charAt(++i) - '0');
          if (group <= m.groupCount() && m.group(group) != null)
            out.append(m.group(group));
        }
        else
          out.append(c);
      }
      last = m.end();
    }
    return out.append(input.substring(last)).toString();
  }
}
