// Stand-in for the station framework's slot path, printed like slot:/Services/OssMqttService.
package javax.baja.naming;

public final class SlotPath
{
  public SlotPath(String body) { this.body = body; }

  /** Turns each $xx escape (two hex digits) back into its character. */
  public static String unescape(String name)
  {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < name.length(); i++)
    {
      char c = name.charAt(i);
      if (c == '$' && i + 2 < name.length() && isHex(name.charAt(i + 1)) && isHex(name.charAt(i + 2)))
      {
        text.append((char)Integer.parseInt(name.substring(i + 1, i + 3), 16));
        i += 2;
      }
      else
      {
        text.append(c);
      }
    }
    return text.toString();
  }

  private static boolean isHex(char c) { return Character.digit(c, 16) >= 0; }

  @Override
  public String toString() { return "slot:" + body; }

  private final String body;
}
