/*
 * Defines the fixed set of eight ways a connection can authenticate: anonymous, login, client
 * certificate and certificate alias, some of them combined with each other or with SSL. Each
 * option is a frozen enum with an int constant and a shared instance. The make methods look up an
 * instance in the enum's range by its ordinal or by its tag. LoginOverSSL is the default.
 */
package solutions.onesight.ossEasyMqtt.mqtt;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum(range = {
  @Range(ordinal = 0, value = "Anonymous"), 
  @Range(ordinal = 1, value = "AnonymousOverSSL"), 
  @Range(ordinal = 2, value = "Login"), 
  @Range(ordinal = 3, value = "LoginOverSSL"), 
  @Range(ordinal = 4, value = "Certificate"),
  @Range(ordinal = 5, value = "LoginWithCertificate"),
  @Range(ordinal = 6, value = "CertificateAlias"),
  @Range(ordinal = 7, value = "LoginWithCertificateAlias")
}, defaultValue = "LoginOverSSL")
public final class BSecurityOption extends BFrozenEnum {
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  public static final int ANONYMOUS                   = 0;
  public static final int ANONYMOUS_OVER_SSL          = 1;
  public static final int LOGIN                       = 2;
  public static final int LOGIN_OVER_SSL              = 3;
  public static final int CERTIFICATE                 = 4;
  public static final int LOGIN_WITH_CERTIFICATE      = 5;
  public static final int CERTIFICATE_ALIAS           = 6;
  public static final int LOGIN_WITH_CERTIFICATE_ALIAS = 7;

  public static final BSecurityOption Anonymous = new BSecurityOption(ANONYMOUS);
  public static final BSecurityOption AnonymousOverSSL = new BSecurityOption(ANONYMOUS_OVER_SSL);
  public static final BSecurityOption Login = new BSecurityOption(LOGIN);
  public static final BSecurityOption LoginOverSSL = new BSecurityOption(LOGIN_OVER_SSL);
  public static final BSecurityOption Certificate = new BSecurityOption(CERTIFICATE);
  public static final BSecurityOption LoginWithCertificate = new BSecurityOption(LOGIN_WITH_CERTIFICATE);
  public static final BSecurityOption CertificateAlias = new BSecurityOption(CERTIFICATE_ALIAS);
  public static final BSecurityOption LoginWithCertificateAlias = new BSecurityOption(LOGIN_WITH_CERTIFICATE_ALIAS);

  // Looks the ordinal up in the enum's range and returns the shared instance, so callers compare
  // results by identity with the constants.
  public static BSecurityOption make(int ordinal) {
    return (BSecurityOption)Anonymous.getRange().get(ordinal, false);
  }

  // Tags are the @Range values, such as "LoginOverSSL", not the upper-case constant names.
  public static BSecurityOption make(String tag) {
    return (BSecurityOption)Anonymous.getRange().get(tag);
  }

  // The constructor is private, so only the eight constants above exist.
  private BSecurityOption(int ordinal) {
    super(ordinal);
  }

  // Matches the annotation's defaultValue, so new properties of this type start at LoginOverSSL.
  public static final BSecurityOption DEFAULT = LoginOverSSL;

//@ Generated Code

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BSecurityOption.class);
/*- ------------ END BAJA AUTO GENERATED CODE -------------- -*/
  
}
