package solutions.onesight.ossEasyMqtt.mqtt;

import java.nio.ByteBuffer;
import java.util.Random;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.UnitDatabase;

// TYPE
@NiagaraType
//PROPERTIES
@NiagaraProperties(
{
    // Broker Connection
    @NiagaraProperty(
            name = "brokerHost",
            type = "String",
            defaultValue = "",
            facets =
    {
        @Facet(name = "BFacets.FIELD_WIDTH", value = "BInteger.make(60)")
    }
    ),
    @NiagaraProperty(
            name = "brokerPort",
            type = "int",
            defaultValue = "8883"
    ),
    @NiagaraProperty(
            name = "security",
            type = "BSecurityOption",
            defaultValue = "BSecurityOption.LoginOverSSL"
    ),
    @NiagaraProperty(
            name = "login",
            type = "BUsernameAndPassword",
            defaultValue = "new BUsernameAndPassword()"
    ),
    @NiagaraProperty(
            name = "certificateAlias",
            type = "String",
            defaultValue = "",
            facets =
    {
        @Facet( "BFacets.make(BFacets.FIELD_EDITOR, BString.make(\"workbench:CertificateAliasFE\"))" ),
        @Facet( "BFacets.make(BFacets.UX_FIELD_EDITOR, BString.make(\"webEditors:CertificateAliasEditor\"))" )
    },
            flags = Flags.HIDDEN
    ),
    @NiagaraProperty(
            name = "certificate",
            type = "BClientCertificate",
            defaultValue = "new BClientCertificate()",
            flags = Flags.HIDDEN
    ),
    // Connection
    @NiagaraProperty(
            name = "clientIdentifier",
            type = "String",
            defaultValue = "ossinit"
    ),
    @NiagaraProperty(
            name = "cleanSession",
            type = "boolean",
            defaultValue = "false"
    ),
    @NiagaraProperty(
            name = "connectTimeout",
            type = "int",
            defaultValue = "30",
            facets =
    {
        @Facet( "BFacets.make( BFacets.UNITS, UnitDatabase.getUnit( \"second\" ) )" )
    }
    ),
    @NiagaraProperty(
            name = "keepAliveInterval",
            type = "int",
            defaultValue = "60",
            facets =
    {
        @Facet( "BFacets.make( BFacets.UNITS, UnitDatabase.getUnit( \"second\" ) )" )
    }
    ),
    @NiagaraProperty(
            name = "maxInflight",
            type = "int",
            defaultValue = "1000",
            flags = Flags.HIDDEN
    ),
    @NiagaraProperty(
            name = "connectAtStartup",
            type = "boolean",
            defaultValue = "true"
    ),
    @NiagaraProperty(
            name = "connectionDebug",
            type = "boolean",
            defaultValue = "false",
            flags = Flags.HIDDEN
    )
}
)
//ACTIONS
@NiagaraAction(
        name = "generateClientIdentifier"
)
public class BBrokerConnectionConfig extends BComponent
{
    //region 1 Properties
    /*+ ------------------------------------------------------------ +*/
    /*+                         1   Properties                       +*/
    /*+ ------------------------------------------------------------ +*/
    //region Property "brokerHost"
    /**
     * Get the {@code brokerHost} property.
     *
     * @see #setBrokerHost
     */
    public String getBrokerHost()
    {
        return getString( brokerHost );
    }

    /**
     * Set the {@code brokerHost} property.
     *
     * @see #getBrokerHost
     */
    public void setBrokerHost( String v )
    {
        setString( brokerHost, v, null );
    }

    //region 1.1 Property "brokerHost"
    // BROKER PROPERTIES
    public static final Property brokerHost = newProperty( 0, "", BFacets.make( "fieldWidth", BInteger.make( 60 ) ) );
    //endregion 1.1 Property "brokerHost"
    //endregion Property "brokerHost"

    //region Property "brokerPort"
    /**
     * Get the {@code brokerPort} property.
     *
     * @see #setBrokerPort
     */
    public int getBrokerPort()
    {
        return getInt( brokerPort );
    }

    /**
     * Set the {@code brokerPort} property.
     *
     * @see #getBrokerPort
     */
    public void setBrokerPort( int v )
    {
        setInt( brokerPort, v, null );
    }

    //region 1.2 Property "brokerPort"
    public static final Property brokerPort = newProperty( 0, 8883, null );
    //endregion 1.2 Property "brokerPort"
    //endregion Property "brokerPort"

    //region Property "security"
    /**
     * Get the {@code security} property.
     *
     * @see #setSecurity
     */
    public BSecurityOption getSecurity()
    {
        return (BSecurityOption)get( security );
    }

    /**
     * Set the {@code security} property.
     *
     * @see #getSecurity
     */
    public void setSecurity( BSecurityOption v )
    {
        set( security, v, null );
    }

    //region 1.3 Property "security"
    public static final Property security = newProperty( 0, BSecurityOption.LoginOverSSL, null );
    //endregion 1.3 Property "security"
    //endregion Property "security"

    //region Property "login"
    /**
     * Get the {@code login} property.
     *
     * @see #setLogin
     */
    public BUsernameAndPassword getLogin()
    {
        // Shown only for security ordinals 2, 3, 5 and 7.
        return (BUsernameAndPassword)get( login );
    }

    /**
     * Set the {@code login} property.
     *
     * @see #getLogin
     */
    public void setLogin( BUsernameAndPassword v )
    {
        set( login, v, null );
    }

    //region 1.4 Property "login"
    public static final Property login = newProperty( 0, new BUsernameAndPassword(), null );
    //endregion 1.4 Property "login"
    //endregion Property "login"

    //region Property "certificateAlias"
    /**
     * Get the {@code certificateAlias} property.
     *
     * @see #setCertificateAlias
     */
    public String getCertificateAlias()
    {
        // Hidden by default, and shown only for security ordinals 6 and 7.
        return getString( certificateAlias );
    }

    /**
     * Set the {@code certificateAlias} property.
     *
     * @see #getCertificateAlias
     */
    public void setCertificateAlias( String v )
    {
        setString( certificateAlias, v, null );
    }

    //region 1.5 Property "certificateAlias"
    public static final Property certificateAlias = newProperty( Flags.HIDDEN,
            "", BFacets.make( BFacets.make( "fieldEditor", BString.make( "workbench:CertificateAliasFE" ) ),
                    BFacets.make( "uxFieldEditor", BString.make( "webEditors:CertificateAliasEditor" ) ) ) );
    //endregion 1.5 Property "certificateAlias"
    //endregion Property "certificateAlias"

    //region Property "certificate"
    /**
     * Get the {@code certificate} property.
     *
     * @see #setCertificate
     */
    public BClientCertificate getCertificate()
    {
        // Hidden by default, and shown only for security ordinals 4 and 5.
        return (BClientCertificate)get( certificate );
    }

    /**
     * Set the {@code certificate} property.
     *
     * @see #getCertificate
     */
    public void setCertificate( BClientCertificate v )
    {
        set( certificate, v, null );
    }

    //region 1.6 Property "certificate"
    public static final Property certificate = newProperty( Flags.HIDDEN,
            new BClientCertificate(), null );
    //endregion 1.6 Property "certificate"
    //endregion Property "certificate"

    //region Property "clientIdentifier"
    /**
     * Get the {@code clientIdentifier} property.
     *
     * @see #setClientIdentifier
     */
    public String getClientIdentifier()
    {
        // Replaced by a generated value on start while it still equals "ossinit".
        return getString( clientIdentifier );
    }

    /**
     * Set the {@code clientIdentifier} property.
     *
     * @see #getClientIdentifier
     */
    public void setClientIdentifier( String v )
    {
        setString( clientIdentifier, v, null );
    }

    //region 1.7 Property "clientIdentifier"
    // CONNECTION PROPERTIES
    public static final Property clientIdentifier = newProperty( 0, "ossinit", null );
    //endregion 1.7 Property "clientIdentifier"
    //endregion Property "clientIdentifier"

    //region Property "cleanSession"
    /**
     * Get the {@code cleanSession} property.
     *
     * @see #setCleanSession
     */
    public boolean getCleanSession()
    {
        return getBoolean( cleanSession );
    }

    /**
     * Set the {@code cleanSession} property.
     *
     * @see #getCleanSession
     */
    public void setCleanSession( boolean v )
    {
        setBoolean( cleanSession, v, null );
    }

    //region 1.8 Property "cleanSession"
    public static final Property cleanSession = newProperty( 0, false, null );
    //endregion 1.8 Property "cleanSession"
    //endregion Property "cleanSession"

    //region Property "connectTimeout"
    /**
     * Get the {@code connectTimeout} property.
     *
     * @see #setConnectTimeout
     */
    public int getConnectTimeout()
    {
        // Value in seconds, as the units facet states; the default is 30.
        return getInt( connectTimeout );
    }

    /**
     * Set the {@code connectTimeout} property.
     *
     * @see #getConnectTimeout
     */
    public void setConnectTimeout( int v )
    {
        setInt( connectTimeout, v, null );
    }

    //region 1.9 Property "connectTimeout"
    public static final Property connectTimeout = newProperty( 0, 30,
            BFacets.make( "units", UnitDatabase.getUnit( "second" ) ) );
    //endregion 1.9 Property "connectTimeout"
    //endregion Property "connectTimeout"

    //region Property "keepAliveInterval"
    /**
     * Get the {@code keepAliveInterval} property.
     *
     * @see #setKeepAliveInterval
     */
    public int getKeepAliveInterval()
    {
        // Value in seconds, as the units facet states; the default is 60.
        return getInt( keepAliveInterval );
    }

    /**
     * Set the {@code keepAliveInterval} property.
     *
     * @see #getKeepAliveInterval
     */
    public void setKeepAliveInterval( int v )
    {
        setInt( keepAliveInterval, v, null );
    }

    //region 1.10 Property "keepAliveInterval"
    public static final Property keepAliveInterval = newProperty( 0, 60,
            BFacets.make( "units", UnitDatabase.getUnit( "second" ) ) );
    //endregion 1.10 Property "keepAliveInterval"
    //endregion Property "keepAliveInterval"

    //region Property "maxInflight"
    /**
     * Get the {@code maxInflight} property.
     *
     * @see #setMaxInflight
     */
    public int getMaxInflight()
    {
        return getInt( maxInflight );
    }

    /**
     * Set the {@code maxInflight} property.
     *
     * @see #getMaxInflight
     */
    public void setMaxInflight( int v )
    {
        setInt( maxInflight, v, null );
    }

    //region 1.11 Property "maxInflight"
    public static final Property maxInflight = newProperty( Flags.HIDDEN, 1000, null );
    //endregion 1.11 Property "maxInflight"
    //endregion Property "maxInflight"

    //region Property "connectAtStartup"
    /**
     * Get the {@code connectAtStartup} property.
     *
     * @see #setConnectAtStartup
     */
    public boolean getConnectAtStartup()
    {
        return getBoolean( connectAtStartup );
    }

    /**
     * Set the {@code connectAtStartup} property.
     *
     * @see #getConnectAtStartup
     */
    public void setConnectAtStartup( boolean v )
    {
        setBoolean( connectAtStartup, v, null );
    }

    //region 1.12 Property "connectAtStartup"
    public static final Property connectAtStartup = newProperty( 0, true, null );
    //endregion 1.12 Property "connectAtStartup"
    //endregion Property "connectAtStartup"

    //region Property "connectionDebug"
    /**
     * Get the {@code connectionDebug} property.
     *
     * @see #setConnectionDebug
     */
    public boolean getConnectionDebug()
    {
        return getBoolean( connectionDebug );
    }

    /**
     * Set the {@code connectionDebug} property.
     *
     * @see #getConnectionDebug
     */
    public void setConnectionDebug( boolean v )
    {
        setBoolean( connectionDebug, v, null );
    }

    //region 1.13 Property "connectionDebug"
    public static final Property connectionDebug = newProperty( Flags.HIDDEN, false, null );
    //endregion 1.13 Property "connectionDebug"
    //endregion Property "connectionDebug"
    //endregion 1 Properties

    //region 3 Action "generateClientIdentifier"
    /*+ ------------------------------------------------------------ +*/
    /*+                       3 Action "generateClientIdentifier"    +*/
    /*+ ------------------------------------------------------------ +*/
    /**
     * Invoke the {@code generateClientIdentifier} action.
     *
     * @see #doGenerateClientIdentifier
     */
    public void generateClientIdentifier()
    {
        invoke( generateClientIdentifier, null, null );
    }

    //region 3.1 Action "generateClientIdentifier"
    public static final Action generateClientIdentifier = newAction( 0, null );
    //endregion 3.1 Action "generateClientIdentifier"
    //endregion Action "generateClientIdentifier"

    //region 4 Type
    /*+ ------------------------------------------------------------ +*/
    /*+                             4 Type                           +*/
    /*+ ------------------------------------------------------------ +*/
    @Override
    public Type getType()
    {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType( BBrokerConnectionConfig.class );
    //endregion 4 Type

    //region 6 Methods
    /*+ ------------------------------------------------------------ +*/
    /*+                             6 Methods                        +*/
    /*+ ------------------------------------------------------------ +*/
    @Override
    public void started()
    {
        // "ossinit" is the default and marks an identifier never generated. Each new component
        // therefore gets its own identifier on first start and keeps it on later starts.
        if( getClientIdentifier().equals( "ossinit" ) )
        {
            doGenerateClientIdentifier();
        }
    }

    @Override
    public void changed( Property p, Context context )
    {
        // Hides or shows login, certificate and certificateAlias by the security option's ordinal.
        // Ordinals 0-1 show none, 2-3 login, 4 certificate, 5 login and certificate, 6 the alias,
        // and 7 login and alias.
        if( p == security )
        {
            // Show only the credential properties used by the selected security option ordinal
            switch( getSecurity().getOrdinal() )
            {
                case BSecurityOption.ANONYMOUS:
                case BSecurityOption.ANONYMOUS_OVER_SSL:
                    setFlags( login, Flags.HIDDEN );
                    setFlags( certificate, Flags.HIDDEN );
                    setFlags( certificateAlias, Flags.HIDDEN );
                    break;
                case BSecurityOption.LOGIN:
                case BSecurityOption.LOGIN_OVER_SSL:
                    setFlags( login, 0 );
                    setFlags( certificate, Flags.HIDDEN );
                    setFlags( certificateAlias, Flags.HIDDEN );
                    break;
                case BSecurityOption.CERTIFICATE:
                    setFlags( login, Flags.HIDDEN );
                    setFlags( certificate, 0 );
                    setFlags( certificateAlias, Flags.HIDDEN );
                    break;
                case BSecurityOption.LOGIN_WITH_CERTIFICATE:
                    setFlags( login, 0 );
                    setFlags( certificate, 0 );
                    setFlags( certificateAlias, Flags.HIDDEN );
                    break;
                case BSecurityOption.CERTIFICATE_ALIAS:
                    setFlags( login, Flags.HIDDEN );
                    setFlags( certificate, Flags.HIDDEN );
                    setFlags( certificateAlias, 0 );
                    break;
                case BSecurityOption.LOGIN_WITH_CERTIFICATE_ALIAS:
                    setFlags( login, 0 );
                    setFlags( certificate, Flags.HIDDEN );
                    setFlags( certificateAlias, 0 );
                    break;
                // An ordinal outside 0-7 falls back to Anonymous and hides all credential
                // properties.
                default:
                    setSecurity( BSecurityOption.Anonymous );
                    setFlags( login, Flags.HIDDEN );
                    setFlags( certificate, Flags.HIDDEN );
                    setFlags( certificateAlias, Flags.HIDDEN );
                    break;
            }
        }
    }

    // Requires a non-empty host and a port within 1-65535. Only ordinal 2 also requires a
    // non-empty username; no other option's credentials are checked here.
    public boolean configValid()
    {
        if( getBrokerHost().isEmpty() || ( getBrokerPort() < 1 ) || ( getBrokerPort() > 65535 ) )
        {
            return false;
        }

        if( ( getSecurity().getOrdinal() == BSecurityOption.LOGIN )
                && getLogin().getUsername().isEmpty() )
        {
            return false;
        }

        return true;
    }

    // Builds "oss" plus a decimal number from 48 bits. Those bits are random bytes XORed with the
    // first six bytes of the station name, the broker host and the current time.
    public void doGenerateClientIdentifier()
    {
        Random rand = new Random();

        // getBytes uses the platform default charset. A name shorter than six bytes contributes
        // only the bytes it has, and an empty broker host contributes none.
        byte[] stationName = Sys.getStation().getStationName().getBytes();
        byte[] brokerHost = getBrokerHost().getBytes();
        ByteBuffer bb = ByteBuffer.allocate( Long.BYTES );

        // putLong writes big-endian, so time[0..5] are the six most significant bytes of the
        // millisecond clock.
        bb.putLong( System.currentTimeMillis() );
        byte[] time = bb.array();

        // Eight random bytes are drawn, but only indices 0-5 reach the result.
        byte[] genArray = new byte[ Long.BYTES ];
        rand.nextBytes( genArray );

        long genValue = 0;

        for( int i = 0; i < 6; i++ )
        {
            if( stationName.length > i )
            {
                genArray[i] = (byte)(genArray[i] ^ stationName[i]);
            }

            if( brokerHost.length > i )
            {
                genArray[i] = (byte)(genArray[i] ^ brokerHost[i]);
            }

            if( time.length > i )
            {
                genArray[i] = (byte)(genArray[i] ^ time[i]);
            }

            // Masking with 0xFF stops a negative byte from sign-extending over the higher bits;
            // byte i lands in bits i*8 to i*8+7. For example, bytes 01 02 00 00 00 00 give 0x0201
            // = 513, so the identifier is "oss513".
            genValue |= (long)((genArray[i]) & 0xFF) << (i * 8);
        }

        // genValue always lies between 0 and 2^48-1 (281474976710655), so the identifier is "oss"
        // plus at most 15 digits and is never negative.
        setClientIdentifier( "oss" + String.valueOf( genValue ) );
    }

    @Override
    public BIcon getIcon()
    {
        return BIcon.make( "module://ossEasyMqtt/icons/connection.png" );
    }
    //endregion 6 Methods
}
