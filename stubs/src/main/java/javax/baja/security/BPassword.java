// Stand-in for the station framework's password value. The station's tool makes values with make().
package javax.baja.security;

import javax.baja.sys.BValue;

public final class BPassword extends BValue
{
  public static final BPassword DEFAULT = new BPassword("");

  public static BPassword make(String text) { return new BPassword(text); }

  private BPassword(String text) { this.text = text; }

  public boolean isDefault() { return this == DEFAULT; }

  public String getValue() { return text; }

  @Override
  public String toString() { return "********"; }

  private final String text;
}
