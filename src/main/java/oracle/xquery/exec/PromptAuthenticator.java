package oracle.xquery.exec;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Asks the person at the terminal for the user name and password of the host and realm that
 * request them. Without a console, e.g. when the answers are piped in, the prompts go to the
 * standard error and the answers are read as lines of the standard input.
 */
public final class PromptAuthenticator extends Authenticator {
   // one reader for all prompts: a new one would lose the answers the last one read ahead
   private static InputStream stdin;
   private static BufferedReader in;

   @Override
   protected final PasswordAuthentication getPasswordAuthentication() {
      String site = getRequestingHost() + " (" + getRequestingPrompt() + ")";
      Console console = System.console();
      if (console != null) {
         String user = console.readLine("User name for %s: ", site);
         char[] password = (user == null) ? null : console.readPassword("Password for %s: ", site);
         return (password == null) ? null : new PasswordAuthentication(user, password);
      }
      try {
         if (stdin != System.in)
            in = new BufferedReader(new InputStreamReader(stdin = System.in));
         System.err.print("User name for " + site + ": ");
         System.err.flush();
         String user = in.readLine();
         System.err.print("Password for " + site + ": ");
         System.err.flush();
         String password = (user == null) ? null : in.readLine();
         return (password == null) ? null : new PasswordAuthentication(user, password.toCharArray());
      } catch (IOException e) {
         // no answer: the request goes on without credentials
         return null;
      }
   }
}
