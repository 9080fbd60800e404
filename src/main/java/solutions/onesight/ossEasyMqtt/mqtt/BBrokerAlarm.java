package solutions.onesight.ossEasyMqtt.mqtt;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BSourceState;
import javax.baja.naming.BOrdList;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

import solutions.onesight.ossEasyMqtt.log.OssEasyMqttLog;

/**
 * Routes broker alarm records to the station alarm service for a source component supplied through
 * setSource. Every format here is evaluated against that source, not against this component.
 */
@NiagaraType
@NiagaraProperties(
{
    // Alarm configuration
    @NiagaraProperty(
            name = "alarmEnabled",
            type = "boolean",
            defaultValue = "false"
    ),
    @NiagaraProperty(
            name = "alarmClass",
            type = "String",
            defaultValue = "defaultAlarmClass",
            facets =
    {
        @Facet(name = "BFacets.FIELD_EDITOR", value = "BString.make( \"alarm:AlarmClassFE\" )")
    }
    ),
    @NiagaraProperty(
            name = "alarmSourceName",
            type = "BFormat",
            defaultValue = "BFormat.make( \"%parent.displayName%/%displayName%\" )",
            facets =
    {
        @Facet(name = "BFacets.FIELD_WIDTH", value = "BInteger.make(50)")
    }
    ),
    @NiagaraProperty(
            name = "toFaultMessage",
            type = "BFormat",
            defaultValue = "BFormat.make( \"Fault: %faultCause%\" )",
            facets =
    {
        @Facet(name = "BFacets.FIELD_WIDTH", value = "BInteger.make(50)")
    }
    ),
    @NiagaraProperty(
            name = "toNormalMessage",
            type = "BFormat",
            defaultValue = "BFormat.make( \"OK\" )",
            facets =
    {
        @Facet(name = "BFacets.FIELD_WIDTH", value = "BInteger.make(50)")
    }
    ),
    @NiagaraProperty(
            name = "lastAlarmTime",
            type = "BAbsTime",
            defaultValue = "BAbsTime.NULL",
            facets =
    {
        @Facet(name = "BFacets.SHOW_SECONDS", value = "BBoolean.make(true)")
    },
            flags = Flags.READONLY
    ),
    @NiagaraProperty(
            name = "debugEnabled",
            type = "boolean",
            defaultValue = "false",
            flags = Flags.HIDDEN
    )
}
)
@NiagaraAction(
        name = "toNormal"
)
public class BBrokerAlarm extends BComponent
{
    //region 1 Properties
    /*+ ------------------------------------------------------------ +*/
    /*+                         1   Properties                       +*/
    /*+ ------------------------------------------------------------ +*/
    //region Property "alarmEnabled"
    /**
     * Get the {@code alarmEnabled} property.
     *
     * @see #setAlarmEnabled
     */
    public boolean getAlarmEnabled()
    {
        return getBoolean( alarmEnabled );
    }

    /**
     * Set the {@code alarmEnabled} property.
     *
     * @see #getAlarmEnabled
     */
    public void setAlarmEnabled( boolean v )
    {
        setBoolean( alarmEnabled, v, null );
    }

    //region 1.1 Property "alarmEnabled"
    // For alarm configuration
    public static final Property alarmEnabled = newProperty( 0, false, null );
    //endregion 1.1 Property "alarmEnabled"
    //endregion Property "alarmEnabled"

    //region Property "alarmClass"
    /**
     * Get the {@code alarmClass} property.
     *
     * @see #setAlarmClass
     */
    public String getAlarmClass()
    {
        return getString( alarmClass );
    }

    /**
     * Set the {@code alarmClass} property.
     *
     * @see #getAlarmClass
     */
    public void setAlarmClass( String v )
    {
        setString( alarmClass, v, null );
    }

    //region 1.2 Property "alarmClass"
    public static final Property alarmClass = newProperty( 0, "defaultAlarmClass",
            BFacets.make( "fieldEditor", BString.make( "alarm:AlarmClassFE" ) ) );
    //endregion 1.2 Property "alarmClass"
    //endregion Property "alarmClass"

    //region Property "alarmSourceName"
    /**
     * Get the {@code alarmSourceName} property.
     *
     * @see #setAlarmSourceName
     */
    public BFormat getAlarmSourceName()
    {
        return (BFormat)get( alarmSourceName );
    }

    /**
     * Set the {@code alarmSourceName} property.
     *
     * @see #getAlarmSourceName
     */
    public void setAlarmSourceName( BFormat v )
    {
        set( alarmSourceName, v, null );
    }

    //region 1.3 Property "alarmSourceName"
    public static final Property alarmSourceName = newProperty( 0, BFormat.make( "%parent.displayName%/%displayName%" ),
            BFacets.make( "fieldWidth", BInteger.make( 50 ) ) );
    //endregion 1.3 Property "alarmSourceName"
    //endregion Property "alarmSourceName"

    //region Property "toFaultMessage"
    /**
     * Get the {@code toFaultMessage} property.
     *
     * @see #setToFaultMessage
     */
    public BFormat getToFaultMessage()
    {
        return (BFormat)get( toFaultMessage );
    }

    /**
     * Set the {@code toFaultMessage} property.
     *
     * @see #getToFaultMessage
     */
    public void setToFaultMessage( BFormat v )
    {
        set( toFaultMessage, v, null );
    }

    //region 1.4 Property "toFaultMessage"
    public static final Property toFaultMessage = newProperty( 0, BFormat.make( "Fault: %faultCause%" ),
            BFacets.make( "fieldWidth", BInteger.make( 50 ) ) );
    //endregion 1.4 Property "toFaultMessage"
    //endregion Property "toFaultMessage"

    //region Property "toNormalMessage"
    /**
     * Get the {@code toNormalMessage} property.
     *
     * @see #setToNormalMessage
     */
    public BFormat getToNormalMessage()
    {
        return (BFormat)get( toNormalMessage );
    }

    /**
     * Set the {@code toNormalMessage} property.
     *
     * @see #getToNormalMessage
     */
    public void setToNormalMessage( BFormat v )
    {
        set( toNormalMessage, v, null );
    }

    //region 1.5 Property "toNormalMessage"
    public static final Property toNormalMessage = newProperty( 0, BFormat.make( "OK" ),
            BFacets.make( "fieldWidth", BInteger.make( 50 ) ) );
    //endregion 1.5 Property "toNormalMessage"
    //endregion Property "toNormalMessage"

    //region Property "lastAlarmTime"
    /**
     * Get the {@code lastAlarmTime} property.
     *
     * @see #setLastAlarmTime
     */
    public BAbsTime getLastAlarmTime()
    {
        return (BAbsTime)get( lastAlarmTime );
    }

    /**
     * Set the {@code lastAlarmTime} property.
     *
     * @see #getLastAlarmTime
     */
    public void setLastAlarmTime( BAbsTime v )
    {
        set( lastAlarmTime, v, null );
    }

    //region 1.6 Property "lastAlarmTime"
    public static final Property lastAlarmTime = newProperty( Flags.READONLY, BAbsTime.NULL,
            BFacets.make( "showSeconds", BBoolean.make( true ) ) );
    //endregion 1.6 Property "lastAlarmTime"
    //endregion Property "lastAlarmTime"

    //region Property "debugEnabled"
    /**
     * Get the {@code debugEnabled} property.
     *
     * @see #setDebugEnabled
     */
    public boolean getDebugEnabled()
    {
        return getBoolean( debugEnabled );
    }

    /**
     * Set the {@code debugEnabled} property.
     *
     * @see #getDebugEnabled
     */
    public void setDebugEnabled( boolean v )
    {
        setBoolean( debugEnabled, v, null );
    }

    //region 1.7 Property "debugEnabled"
    // For debugging from workbench
    public static final Property debugEnabled = newProperty( Flags.HIDDEN, false, null );
    //endregion 1.7 Property "debugEnabled"
    //endregion Property "debugEnabled"

    //endregion 1 Properties

    //region 3 Action "toNormal"
    /*+ ------------------------------------------------------------ +*/
    /*+                        3 Action "toNormal"                   +*/
    /*+ ------------------------------------------------------------ +*/
    /**
     * Invoke the {@code toNormal} action.
     *
     * @see #doToNormal
     */
    public void toNormal()
    {
        invoke( toNormal, null, null );
    }

    //region 3.1 Action "toNormal"
    public static final Action toNormal = newAction( 0, null );
    //endregion 3.1 Action "toNormal"
    //endregion Action "toNormal"

    //region 4 Type
    /*+ ------------------------------------------------------------ +*/
    /*+                             4 Type                           +*/
    /*+ ------------------------------------------------------------ +*/
    @Override
    public Type getType()
    {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType( BBrokerAlarm.class );
    //endregion 4 Type

    //region 5 Fields
    /*+ ------------------------------------------------------------ +*/
    /*+                             5 Fields                         +*/
    /*+ ------------------------------------------------------------ +*/
    private BComponent sourceObject = null;
    //endregion 5 Fields

    //region 6 Methods
    /*+ ------------------------------------------------------------ +*/
    /*+                             6 Methods                        +*/
    /*+ ------------------------------------------------------------ +*/
    public void setSource( BComponent newSource )
    {
        // The source is a plain field, not a property, so it is not saved with the component.
        // dispatch does nothing until this has been called.
        sourceObject = newSource;
    }

    // Builds and routes one alarm record for the given state. Nothing happens when alarms are
    // disabled, no alarm service is installed, or no source has been set.
    public final void dispatch( BSourceState alarmState )
    {
        if( getAlarmEnabled() )
        {
            BAlarmService alarmService = (BAlarmService)Sys.getService( BAlarmService.TYPE );

            if( ( alarmService == null ) || ( this.sourceObject == null ) )
            {
                return;
            }

            // With the default format, a source shown as "Broker1" under a parent shown as "Mqtt"
            // yields "Mqtt/Broker1".
            String sourcePathText = getAlarmSourceName().format( this.sourceObject );

            String alarmMessageText;

            // Only NORMAL takes the normal message. Every other state, including offnormal and
            // alert, takes the fault message.
            if( alarmState.getOrdinal() == BSourceState.NORMAL )
            {
                alarmMessageText = getToNormalMessage().format( this.sourceObject );
            } else
            {
                alarmMessageText = getToFaultMessage().format( this.sourceObject );
            }

            // The formatted texts travel in the alarm data under the msgText and sourceName keys.
            BFacets alarmFacets = BFacets.make( "msgText", BString.make( alarmMessageText ),
                    "sourceName", BString.make( sourcePathText ) );

            BAlarmRecord alarmRecord = new BAlarmRecord();
            alarmRecord.setSource( BOrdList.make( this.sourceObject.getNavOrd() ) );
            alarmRecord.setAlarmClass( getAlarmClass() );
            // The same state is used as both transition and source state, so a normal dispatch is
            // recorded as a return to normal.
            alarmRecord.setAlarmTransition( alarmState );
            alarmRecord.setSourceState( alarmState );
            // Every record, including a return to normal, requires acknowledgement.
            alarmRecord.setAckRequired( true );
            alarmRecord.setAlarmData( alarmFacets );

            alarmService.routeAlarm( alarmRecord );

            // The time is stamped only after routing, so it marks the last record actually handed
            // to the service.
            setLastAlarmTime( BAbsTime.now() );

            // Applies only when the hidden debugEnabled flag is set. Faults are logged at warning
            // level, and normal transitions only at FINEST.
            if( getDebugEnabled() )
            {
                if( alarmState.getOrdinal() == BSourceState.NORMAL )
                {
                    OssEasyMqttLog.debug( "Alarm Normal [" + sourcePathText + "]: " + alarmMessageText );
                } else
                {
                    OssEasyMqttLog.warning( "Alarm Fault [" + sourcePathText + "]: " + alarmMessageText );
                }
            }
        }
    }

    // Manual return to normal. It is still ignored while alarmEnabled is false or no source is
    // set.
    public void doToNormal()
    {
        dispatch( BSourceState.normal );
    }

    @Override
    public BIcon getIcon()
    {
        return BIcon.make( "module://ossEasyMqtt/icons/alarm.png" );
    }
    //endregion 6 Methods
}
