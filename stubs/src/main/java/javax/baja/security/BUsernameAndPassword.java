// Stand-in for the station framework's user name and password value.
package javax.baja.security;

import javax.baja.sys.BValue;

public final class BUsernameAndPassword extends BValue
{
  public BUsernameAndPassword() { this("", BPassword.DEFAULT); }

  public BUsernameAndPassword(String username, BPassword password)
  {
    this.username = username;
    this.password = password;
  }

  public String getUsername() { return username; }

  public BPassword getPassword() { return password; }

  @Override
  public String toString() { return username; }

  private final String username;
  private final BPassword password;
}
