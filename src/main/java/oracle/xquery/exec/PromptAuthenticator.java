package oracle.xquery.exec;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public final class PromptAuthenticator extends Authenticator {
   @Override
   protected final PasswordAuthentication getPasswordAuthentication() {
      System.out.println(" HI IAM HERERERER ");
        // Answers every authentication request with the same fixed user name and password.
        return new PasswordAuthentication("<username>", new String("<password>").toCharArray());
   }
}
