package solutions.onesight.ossEasyMqtt.mqtt;

import java.nio.charset.StandardCharsets;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraTopic;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.units.UnitDatabase;
import javax.baja.util.BFormat;

import org.eclipse.paho.client.mqttv3.MqttMessage;

import solutions.onesight.ossEasyMqtt.log.OssEasyMqttLog;

/**
 MQTT Publisher - Easy MQTT Driver

 An MQTT publisher submits an MQTT message into a specified topic to a connected MQTT broker
 */
@NiagaraType

@NiagaraProperties
(
{
	@NiagaraProperty
	(
		name = "enabled",
		type = "boolean",
		defaultValue = "true"
	),
	@NiagaraProperty
	(
		name = "status",
		type = "BStatus",
		defaultValue = "BStatus.ok",
		flags = 75
	),
	@NiagaraProperty
	(
		name = "faultCause",
		type = "String",
		defaultValue = "",
		flags = 67,
		facets = @Facet( name = "BFacets.FIELD_WIDTH", value = "BInteger.make(60)" )
	),

	@NiagaraProperty
	(
		name = "description",
		type = "String",
		defaultValue = "",
		facets = @Facet( name = "BFacets.FIELD_WIDTH", value = "BInteger.make(60)" )
	),
	@NiagaraProperty
	(
		name = "topic",
		type = "String",
		defaultValue = "",
		flags = 8,
		facets = @Facet( name = "BFacets.FIELD_WIDTH", value = "BInteger.make(60)" )
	),
	@NiagaraProperty
	(
		name = "qos",
		type = "BMqttQos",
		defaultValue = "BMqttQos.AtMostOnce"
	),
	@NiagaraProperty
	(
		name = "messageIn",
		type = "String",
		defaultValue = "",
		flags = 8,
		facets = @Facet( name = "BFacets.FIELD_WIDTH", value = "BInteger.make( 70 )" )
	),
	@NiagaraProperty
	(
		name = "retained",
		type = "boolean",
		defaultValue = "false"
	),
	@NiagaraProperty
	(
		name = "lastPublished",
		type = "BAbsTime",
		defaultValue = "BAbsTime.NULL",
		flags = 65545,
		facets = @Facet( name = "BFacets.SHOW_SECONDS", value = "BBoolean.make(true)" )
	),
	@NiagaraProperty
	(
		name = "messageSize",
		type = "int",
		defaultValue = "0",
		flags = 65537
	),

	// ***** Advanced properties
	@NiagaraProperty
	(
		name = "publishOnChange",
		type = "boolean",
		defaultValue = "true"
	),
	@NiagaraProperty
	(
		name = "ignoreEmptyMessages",
		type = "boolean",
		defaultValue = "false"
	),
	@NiagaraProperty
	(
		name = "minPublishInterval",
		type = "long",
		defaultValue = "0",
		flags = 4,
		facets = @Facet( "BFacets.make( BFacets.UNITS, UnitDatabase.getUnit( \"millisecond\" ) )" )
	),
	@NiagaraProperty
	(
		name = "statistics",
		type = "BPublishStatistics",
		defaultValue = "new BPublishStatistics()",
		flags = 65541
	),
	@NiagaraProperty
	(
		name = "summaryFormat",
		type = "BFormat",
		defaultValue = "BFormat.make( \"%topic%\" )",
		flags = 4
	),

	// ***** Reserved for debugging
	@NiagaraProperty
	(
		name = "debugEnabled",
		type = "boolean",
		defaultValue = "false",
		flags = 4
	),
	@NiagaraProperty
	(
		name = "debugDataEnabled",
		type = "boolean",
		defaultValue = "false",
		flags = 4
	)
})

/**
 BMqttPublisher models a single MQTT topic to publish to
 */
@NiagaraActions
(
	{
		@NiagaraAction
		(
			name = "publish"
		),
		@NiagaraAction
		(
			name = "reset"
		)
	}
)

/**
 publish action publishes the message property to the topic using the specified qos level
 */
/**
 reset action resets the message property
 */
/**
 publishComplete topic is fired after a publish has successfully completed
 */
@NiagaraTopic
(
	name = "publishComplete",
	eventType = "BBoolean"
)
public class BOssMqttPublisher extends BComponent 
{
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

	/**
	 Get the value of the enabled property
	 */
	public boolean getEnabled() { return getBoolean( enabled ); }

	/**
	 Set the value of the enabled property
	 @param v new value for enabled property
	 */
	public void setEnabled( boolean v ) { setBoolean( enabled, v, null ); }

	/**
	 Slot for the enabled property
	 */
	public static final Property enabled = newProperty(0, true, null);


	/**
	 Get the value of the status property
	 */
	public BStatus getStatus() { return (BStatus) get( status ); }

	/**
	 Set the value of the status property
	 @param v new value for status property
	 */
	public void setStatus(BStatus v ) { set( status, v, null ); }

	/**
	 Slot for the status property
	 */
	public static final Property status = newProperty( 75, BStatus.ok, null);


	/**
	 Get the value of the faultCause property
	 */
	public String getFaultCause() { return getString( faultCause ); }

	/**
	 Set the value of the faultCause property
	 @param v new value for faultCause property
	 */
	public void setFaultCause( String v ) { setString( faultCause, v, null ); }

	/**
	 Slot for the faultCause property
	 */
	public static final Property faultCause = newProperty
	( 
		67, 
		"", 
		BFacets.make( BFacets.FIELD_WIDTH, BInteger.make( 60 ) )
	);


	/**
	 Get the value of the description property
	 */
	public String getDescription() { return getString( description ); }

	/**
	 Set the value of the description property
	 @param v new value for description property
	 */
	public void setDescription( String v ) { setString( description, v, null ); }

	/**
	 Slot for the description property
	 */
	public static final Property description = newProperty
	( 
		0, 
		"", 
		BFacets.make( BFacets.FIELD_WIDTH, BInteger.make( 60 ) )
	);


	/**
	 Get the value of the topic property
	 */
	public String getTopic() { return getString( topic ); }

	/**
	 Set the value of the topic property
	 @param v new value for topic property
	 */
	public void setTopic( String v ) { setString( topic, v, null ); }

	/**
	 Slot for the topic property
	 */
	public static final Property topic = newProperty
	( 
		8, 
		"", 
		BFacets.make( BFacets.FIELD_WIDTH, BInteger.make( 60 ) )
	);


	/**
	 Get the value of the qos property
	 */
	public BMqttQos getQos() { return (BMqttQos) get( qos ); }

	/**
	 Set the value of the qos property
	 @param v new value for qos property
	 */
	public void setQos( BMqttQos v ) { set( qos, v, null ); }

	/**
	 Slot for the qos property
	 */
	public static final Property qos = newProperty( 0, BMqttQos.AtMostOnce, null);


	/**
	 Get the value of the messageIn property
	 */
	public String getMessageIn() { return getString( messageIn ); }

	/**
	 Set the value of the messageIn property
	 @param v new value for messageIn property
	 */
	public void setMessageIn( String v ) { setString( messageIn, v, null ); }

	/**
	 Slot for the messageIn property
	 */
	public static final Property messageIn = newProperty
	(
		8, 
		"", 
		BFacets.make
		( 
			BFacets.FIELD_WIDTH, 
			BInteger.make( 70 )
		) 
	);

	/**
	 Get the value of the retained property
	 */
	public boolean getRetained() { return getBoolean( retained ); }

	/**
	 Set the value of the retained property
	 @param v new value for retained property
	 */
	public void setRetained( boolean v ) { setBoolean( retained, v, null ); }

	/**
	 Slot for the retained property
	 */
	public static final Property retained = newProperty(0, false, null);


	/**
	 Get the value of the lastPublished property
	 */
	public BAbsTime getLastPublished() { return (BAbsTime) get( lastPublished ); }

	/**
	 Set the value of the lastPublished property
	 @param v new value for lastPublished property
	 */
	public void setLastPublished( BAbsTime v ) { set( lastPublished, v, null ); }

	/**
	 Slot for the lastPublished property
	 */
	public static final Property lastPublished = newProperty
	( 
		65545, 
		BAbsTime.NULL, 
		BFacets.make( BFacets.SHOW_SECONDS, BBoolean.make( true ) ) 
	);


	/**
	 Get the value of the messageSize property
	 */
	public int getMessageSize() { return getInt( messageSize ); }

	/**
	 Set the value of the messageSize property
	 @param v new value for messageSize property
	 */
	public void setMessageSize( int v ) { setInt( messageSize, v, null ); }

	/**
	 Slot for the messageSize property
	 */
	public static final Property messageSize = newProperty(65537, 0, null);


///////////////////////////////////////////////////////////////
// Advanced Properties
////////////////////////////////////////////////////////////////

	/**
	 Get the value of the publishOnChange property
	 */
	public boolean getPublishOnChange() { return getBoolean( publishOnChange ); }

	/**
	 Set the value of the publishOnChange property
	 @param v new value for publishOnChange property
	 */
	public void setPublishOnChange( boolean v ) { setBoolean( publishOnChange, v, null ); }

	/**
	 Slot for the publishOnChange property
	 */
	public static final Property publishOnChange = newProperty( 0, true, null);


	/**
	 Get the value of the ignoreEmptyMessages property
	 */
	public boolean getIgnoreEmptyMessages() { return getBoolean( ignoreEmptyMessages ); }

	/**
	 Set the value of the ignoreEmptyMessages property
	 @param v new value for ignoreEmptyMessages property
	 */
	public void setIgnoreEmptyMessages( boolean v ) { setBoolean( ignoreEmptyMessages, v, null ); }

	/**
	 Slot for the ignoreEmptyMessages property
	 */
	public static final Property ignoreEmptyMessages = newProperty( 0, false, null);


	/**
	 Get the value of the minPublishInterval property
	 */
	public long getMinPublishInterval() { return getLong( minPublishInterval ); }

	/**
	 Set the value of the minPublishInterval property
	 @param v new value for minPublishInterval property
	 */
	public void setMinPublishInterval( long v ) { setLong( minPublishInterval, v, null ); }

	/**
	 Slot for the minPublishInterval property
	 */
	public static final Property minPublishInterval = newProperty
	( 
		4, 
		0L,
		BFacets.make( BFacets.UNITS, UnitDatabase.getUnit( "millisecond" ) ) );


	/**
	 Get the value of the statistics property
	 */
	public BPublishStatistics getStatistics() { return (BPublishStatistics) get( statistics ); }

	/**
	 Set the value of the statistics property
	 @param v new value for statistics property
	 */
	public void setStatistics( BPublishStatistics v ) { set( statistics, v, null ); }

	/**
	 Slot for the statistics property
	 */
	public static final Property statistics = newProperty
	( 
		65541,
		new BPublishStatistics(), 
		null
    );


	/**
	 Get the value of the summaryFormat property
	 */
	public BFormat getSummaryFormat() { return (BFormat) get( summaryFormat ); }

	/**
	 Set the value of the summaryFormat property
	 @param v new value for summaryFormat property
	 */
	public void setSummaryFormat( BFormat v ) { set( summaryFormat, v, null ); }

	/**
	 Slot for the summaryFormat property
	 */
	public static final Property summaryFormat = newProperty
	( 
		4, 
		BFormat.make( "%topic%" ), 
		null
	);


	/**
	 Get the value of the debugEnabled property
	 */
	public boolean getDebugEnabled() { return getBoolean( debugEnabled ); }

	/**
	 Set the value of the debugEnabled property
	 @param v new value for debugEnabled property
	 */
	public void setDebugEnabled( boolean v ) { setBoolean( debugEnabled, v, null ); }

	/**
	 Slot for the debugEnabled property
	 */
	public static final Property debugEnabled = newProperty( 4, false, null );


	/**
	 Get the value of the debugDataEnabled property
	 */
	public boolean getDebugDataEnabled() { return getBoolean( debugDataEnabled ); }

	/**
	 Set the value of the debugDataEnabled property
	 @param v new value for debugDataEnabled property
	 */
	public void setDebugDataEnabled( boolean v ) { setBoolean( debugDataEnabled, v, null ); }

	/**
	 Slot for the debugDataEnabled property
	 */
	public static final Property debugDataEnabled = newProperty( 4, false, null );


////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

	/**
	 Invoke the publish action
	 */
	public void publish() { invoke( publish, null, null ); }

	/**
	 Slot for the publish action
	 */
	public static final Action publish = newAction(0, null);


	/**
	 Invoke the reset action
	 */
	public void reset() { invoke( reset, null, null ); }

	/**
	 Slot for the reset action
	 */
	public static final Action reset = newAction(0, null);


////////////////////////////////////////////////////////////////
// Topics
////////////////////////////////////////////////////////////////

	/**
	 Fire an event for the publishComplete topic
	 @param event the event to fire
	 */
	public void firePublishComplete( BBoolean event ) { fire( publishComplete, event, null ); }

	/**
	 Slot for the publishComplete topic
	 */
	public static final Topic publishComplete = newTopic(0, null);


////////////////////////////////////////////////////////////////
// BMqttPublisher
////////////////////////////////////////////////////////////////

	/**
	 Get the BMqttPublisher type
	 */
	public Type getType() { return TYPE; }

	/**
	 Static type reference for the BMqttPublish class
	 */
	public static final Type TYPE = Sys.loadType( BOssMqttPublisher.class );


////////////////////////////////////////////////////////////////
// Component Overrides
////////////////////////////////////////////////////////////////

	/**
	 Component started override
	 */
	public void started() 
	{
		// Check MqttBroker parent
		broker = BOssMqttBroker.findBroker( this );
		// Without a broker ancestor the publisher cannot work, so start is aborted. The broker
		// field stays null, which makes changed() and publishMessage() no-ops for this component.
		if( broker == null )
		{
			setStatus( BStatus.fault );
			setFaultCause( "Invalid parent" );
			OssEasyMqttLog.error( 
				"MqttPublisher ["+this.getSlotPath()+"] should be placed in a MqttBroker" );
			throw new BajaRuntimeException( "Invalid parent" );
		}

		// This replaces the whole status, so any fault left from before a restart is cleared here.
		if( getEnabled() )
		{
			setStatus( BStatus.ok );
		}
		else
		{
			setStatus( BStatus.disabled );
		}
		setFaultCause( "" );
	}

	/**
	 Component changed override
	 */
	public void changed( Property property, Context cxt )
	{
		// changed() also fires while the component loads, before started() has found the broker,
		// so changes are ignored until then.
		if( !isRunning() ) return;
		if( broker == null ) return;

		if( property == enabled )
		{
			if( getEnabled() )
			{
				// Only the disabled bit is toggled, so a fault set by validation or a failed
				// publish survives re-enabling.
				setStatus( BStatus.make( getStatus().getBits() & ~BStatus.DISABLED ) );
			}
			else
			{
				setStatus( BStatus.make( getStatus().getBits() | BStatus.DISABLED ) );
			}
		}
		else if( property == messageIn )
		{
			// With publishOnChange off, messageIn is only sent through the publish action.
			if( getPublishOnChange() )
			{
				publishMessage();
			}
		}
	}


	/**
	 Post a send message
	 */
	public void doPublish()
	{
		// The publish action skips the publishOnChange check, but the enabled, empty-message,
		// interval and topic checks still apply.
		publishMessage();
	}

	/**
	 Post a reset
	 */
	public void doReset()
	{
		// Setting messageIn goes through changed(), so with publishOnChange on this can publish an
		// empty message unless ignoreEmptyMessages is set. lastPublishTime is not reset, so the
		// interval still applies after a reset.
		setMessageIn( "" );
		setLastPublished( BAbsTime.NULL );
		setMessageSize( 0 );
	}

////////////////////////////////////////////////////////////////
// Publisher
////////////////////////////////////////////////////////////////

	/**
	 Do the actual publish check status.
	 Will check the minPublish time then delegate the actual
	 publish to the broker with the callback handler
	 */
	public void publishMessage()
	{
		String messageText = getMessageIn();

		if( broker == null ) return;

		if( !getEnabled() ) return;
		if( getIgnoreEmptyMessages() && messageText.isEmpty() ) return;
		// Messages inside the interval are dropped, not queued. For example, with lastPublishTime
		// 10000 and an interval of 500, publishes before 10500 are skipped and 10500 goes out.
		// With an interval of 0 no publish is dropped.
		if( System.currentTimeMillis() < lastPublishTime + getMinPublishInterval() ) return;

		// A bad topic leaves the status in fault. Only a successful publish callback sets it back
		// to ok.
		if( !isPublishTopicValid( getTopic() ) ) return;

		// The payload is encoded as UTF-8, whatever the platform default charset.
		MqttMessage message = new MqttMessage( messageText.getBytes( StandardCharsets.UTF_8 ) );
		// The enum ordinal is used directly as the MQTT QoS level, so BMqttQos must keep its
		// constants in the order of levels 0 to 2. Paho rejects other values.
		message.setQos( getQos().getOrdinal() );
		message.setRetained( getRetained() );
		// The result comes back through callbackHandler. The status, lastPublished and
		// publishComplete are only updated there.
		broker.publish( getTopic(), message, callbackHandler );
		// This is recorded when the message is handed to the broker, not on success, so a failed
		// publish still starts the minimum interval.
		lastPublishTime = System.currentTimeMillis();

		// The size is taken from the string length of messageIn, not from the encoded payload
		// array.
		int size = messageText.length();
		setMessageSize( size );

		// Statistics only count messages handed over while the broker reports connected.
		if( broker.getConnected() )
		{
			getStatistics().newPublishMessage( message );
		}

		if( getDebugDataEnabled() )
		{
			OssEasyMqttLog.debug(
				getLogPrefix()+ "Publish ["+getTopic()+"]: "+size+" bytes" );
		}
	}


	/**
	 Check whether the topic is a valid mqtt publish topic
	 @param topicStr topic string to check
	 @return true if valid
	 */
	public boolean isPublishTopicValid( String topicStr )
	{
		// Check that the String contains something
		if( topicStr.isEmpty() ) 
		{
			setStatus( BStatus.fault ); 
			setFaultCause( "Invalid blank topic" );

			OssEasyMqttLog.error( getLogPrefix()+ 
				"Publish has invalid blank topic" ); 

			return( false ); 
		}

		// Check empty subtopics
		if( topicStr.matches( ".*//.*" ) )
		{
			// Two adjacent slashes mean an empty topic level, for example "a//b". A single leading
			// or trailing slash does not match this pattern and is accepted.
			setStatus( BStatus.fault ); 
			setFaultCause( "Invalid null topic level" );

			OssEasyMqttLog.error( getLogPrefix()+ 
				"Publish has invalid blank topic level" ); 

			return( false ); 
		}

		// Check that '#' is not present
		if( topicStr.matches( ".*#.*" ) )
		{
			// Wildcards may be used when subscribing but not in a publish topic, so "#" anywhere
			// in the string is rejected.
			setStatus( BStatus.fault ); 
			setFaultCause( "Invalid topic wildcard (#)" );

			OssEasyMqttLog.error( getLogPrefix()+ 
				"Publish has invalid use of topic multi-level wildcard (#)" ); 

			return( false ); 
		}

		// Check that '+' is not present
		if( topicStr.matches( ".*\\+.*" ) )
		{
			// "+" is escaped in the regex because it is a quantifier there.
			setStatus( BStatus.fault ); 
			setFaultCause( "Invalid topic wildcard (+)" );

			OssEasyMqttLog.error( getLogPrefix()+ 
				"Publish has invalid use of topic single-level wildcard (+)" ); 

			return( false ); 
		}

		// A valid topic does not clear an earlier fault. That is left to the success callback.
		return( true );
	}

////////////////////////////////////////////////////////////////
// MqttMessageCallback handler class
////////////////////////////////////////////////////////////////

	private class MqttPublishCallbackHandler implements MqttMessageCallback
	{
		public void onSuccess()
		{
			// Success clears any fault bits by replacing the status with ok.
			setStatus( BStatus.ok );
			firePublishComplete( BBoolean.TRUE );
			setFaultCause( "" );
			setLastPublished( BAbsTime.now() );
		}

		public void onFailure( Throwable exception )
		{
			// makeFault keeps the existing status bits, such as disabled, and adds fault. If the
			// exception has no cause, its own message is shown.
			setStatus( BStatus.makeFault( getStatus(), true ) );
			setFaultCause( "Publish failed: "+( exception.getCause() != null ? exception.getCause() : exception.getMessage() ) );
			if( getDebugEnabled() )
			{
				exception.printStackTrace();
			}
		}
	}

////////////////////////////////////////////////////////////////
// Utility methods
////////////////////////////////////////////////////////////////

	public String getLogPrefix()
	{
		// The broker is only assigned in started(), so log lines written before that carry
		// "[null]".
		if( broker == null ) return( "[null] " );
		return( "[" + broker.getName() + "] " );
	}

	/**
	 Get the string representation of this component.
	 @param cxt Context instance.
	 @return the string
	 */
	public String toString( Context cxt )
	{
		// This uses the summaryFormat pattern, which defaults to the topic string.
		return getSummaryFormat().format( this );
	}


	/**
	 Return the default icon for the component
	 @return the icon reference
	 */
	public BIcon getIcon()
	{
		return BIcon.make( "module://ossEasyMqtt/icons/publisher.png" );
	}


////////////////////////////////////////////////////////////////
// Private
////////////////////////////////////////////////////////////////

	private BOssMqttBroker broker = null;

	// A single handler is shared by all publishes, so callbacks cannot tell which message they
	// belong to. A late result from an older publish can overwrite the status set by a newer one.
	private final MqttMessageCallback callbackHandler = new MqttPublishCallbackHandler();
	// This is held in memory only. Starting at 0 means the first publish after a station start
	// passes any realistic interval.
	private long lastPublishTime = 0;
}
