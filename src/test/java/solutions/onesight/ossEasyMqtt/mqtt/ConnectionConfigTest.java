/*
 * Checks two parts of a broker's connection settings. The generated client identifier survives a
 * station restart and changes only on the generate action, and the security option hides the
 * credential slots it does not use.
 */
package solutions.onesight.ossEasyMqtt.mqtt;

import javax.baja.sys.Flags;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 20: the client identifier and the security option's credential slots. */
class ConnectionConfigTest extends StationTestBase
{
  @Test
  void clientIdentifierIsGeneratedOnceAndOnAction() throws Exception
  {
    startStation();
    beginBehindLicence();
    BBrokerConnectionConfig connection = addBroker().getConnection();

    String first = connection.getClientIdentifier();
    // The expected form is "oss" followed by 1 to 15 digits.
    assertTrue(first.matches("oss\\d{1,15}"), first);

    // Restarting the station must keep the identifier generated when the broker was added.
    station.stop();
    station.start();
    assertEquals(first, connection.getClientIdentifier());

    connection.generateClientIdentifier();
    assertTrue(connection.getClientIdentifier().matches("oss\\d{1,15}"));
    assertNotEquals(first, connection.getClientIdentifier());
  }

  @Test
  void securityOptionShowsOnlyItsCredentials() throws Exception
  {
    startStation();
    beginBehindLicence();
    BBrokerConnectionConfig c = addBroker().getConnection();
    // login, certificate, certificateAlias hidden per option ordinal 0..7
    boolean[][] hidden = {
        { true, true, true }, { true, true, true }, { false, true, true }, { false, true, true },
        { true, false, true }, { false, false, true }, { true, true, false }, { false, true, false } };

    // Each row of hidden gives the expected state of login, certificate and alias for that
    // ordinal. For example, ordinal 5 shows login and certificate and hides only the alias, and
    // ordinal 7 shows login and alias and hides the certificate.
    for (int ordinal = 7; ordinal >= 0; ordinal--)
    {
      c.setSecurity(BSecurityOption.make(ordinal));
      assertEquals(hidden[ordinal][0], (c.getFlags(BBrokerConnectionConfig.login) & Flags.HIDDEN) != 0, "login " + ordinal);
      assertEquals(hidden[ordinal][1], (c.getFlags(BBrokerConnectionConfig.certificate) & Flags.HIDDEN) != 0, "certificate " + ordinal);
      assertEquals(hidden[ordinal][2], (c.getFlags(BBrokerConnectionConfig.certificateAlias) & Flags.HIDDEN) != 0, "alias " + ordinal);
    }
  }
}
