/*
 * Runs one asynchronous Paho MQTT client per broker component inside a Niagara station and keeps
 * the component's status, fault text, state string, alarm and statistics in step with that
 * connection. started() checks the license, the parent service and the static broker count, and
 * leaves flags that brokerConnect later tests. brokerConnect builds the connect options from the
 * connection config, the security option and the last will, creates the client and starts an
 * asynchronous connect. The inner callback handler then finishes the job: connectComplete marks
 * the broker connected and starts the publisher and connection tasks, while onFailure and
 * connectionLost record the fault, raise the alarm and stop tasks. Child components find their
 * broker with findBroker and call publish, subscribe and unsubscribe, which act only while the
 * client and tasks exist; the client and task fields are written both from component callbacks and
 * from Paho callback threads.
 */
package solutions.onesight.ossEasyMqtt.mqtt;

import com.tridium.platcrypto.core.BCertManagerService;

import java.io.EOFException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.logging.Logger;

import javax.baja.alarm.BSourceState;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.security.ClientTlsParameters;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.security.crypto.ICryptoManager;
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
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.net.SocketFactory;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import solutions.onesight.ossEasyMqtt.license.OssEasyMqttLicense;
import solutions.onesight.ossEasyMqtt.log.OssEasyMqttLog;

/**
 * MQTT Broker
 *
 */
@NiagaraType
@NiagaraProperties(
		{
				// Each entry mirrors one Property constant declared further down with the same
				// name, default, flags and facets, so a change made on one side must be made on
				// the other as well.
				@NiagaraProperty(
						name = "enabled",
						type = "boolean",
						defaultValue = "true"
				),
				@NiagaraProperty(
						name = "status",
						type = "BStatus",
						defaultValue = "BStatus.ok",
						flags = 73
				),
				@NiagaraProperty(
						name = "faultCause",
						type = "String",
						defaultValue = "",
						flags = 65,
						facets = {
								@Facet(
										name = "BFacets.FIELD_WIDTH",
										value = "BInteger.make(60)"
								)
						}
				),
				@NiagaraProperty(
						name = "alarm",
						type = "BBrokerAlarm",
						defaultValue = "new BBrokerAlarm()"
				),
				@NiagaraProperty(
						name = "currentState",
						type = "String",
						defaultValue = "Idle",
						facets = {
								@Facet(
										name = "BFacets.FIELD_WIDTH",
										value = "BInteger.make(60)"
								),
						},
						flags = 67
				),
				@NiagaraProperty(
						name = "connected",
						type = "boolean",
						defaultValue = "false",
						flags = 67
				),
				@NiagaraProperty(
						name = "lastConnectTime",
						type = "BAbsTime",
						defaultValue = "BAbsTime.NULL",
						flags = 1,
						facets = {
								@Facet(
										name = "BFacets.SHOW_SECONDS",
										value = "BBoolean.make(true)"
								)
						}
				),
				@NiagaraProperty(
						name = "lastDisconnectTime",
						type = "BAbsTime",
						defaultValue = "BAbsTime.NULL",
						flags = 1,
						facets = {
								@Facet(
										name = "BFacets.SHOW_SECONDS",
										value = "BBoolean.make(true)"
								)
						}
				),
				@NiagaraProperty(
						name = "description",
						type = "String",
						defaultValue = "",
						facets = {
								@Facet(
										name = "BFacets.FIELD_WIDTH",
										value = "BInteger.make(60)"
								)
						}
				),
				@NiagaraProperty(
						name = "connection",
						type = "BBrokerConnectionConfig",
						defaultValue = "new BBrokerConnectionConfig()",
						flags = 1
				),
				@NiagaraProperty(
						name = "enableLWT",
						type = "boolean",
						defaultValue = "false"
				),
				@NiagaraProperty(
						name = "LWT",
						type = "BLastWillAndTestament",
						defaultValue = "new BLastWillAndTestament()",
						flags = 5
				),
				@NiagaraProperty(
						name = "statistics",
						type = "BBrokerStatistics",
						defaultValue = "new BBrokerStatistics()",
						flags = 5
				),
				@NiagaraProperty(
						name = "publishQueueSize",
						type = "int",
						defaultValue = "5000",
						flags = 4
				),
				@NiagaraProperty(
						name = "debugEnabled",
						type = "boolean",
						defaultValue = "false",
						flags = 4
				)
		}
)
@NiagaraActions(
		{
				// Each action here is backed by a static Action constant, an invoke wrapper and a
				// doXxx handler further down; importEndpoints takes the ord of the file to read.
				@NiagaraAction(
						name = "connect"
				),
				@NiagaraAction(
						name = "disconnect"
				),
				@NiagaraAction(
						name = "addFolder"
				),
				@NiagaraAction(
						name = "addSubscriber"
				),
				@NiagaraAction(
						name = "addPublisher"
				),
				@NiagaraAction(
						name = "addRouter"
				),
				@NiagaraAction(
						name = "importEndpoints",
						parameterType = "BOrd",
						defaultValue = "BOrd.NULL",
						flags = 4
				),
				@NiagaraAction(
						name = "exportEndpoints",
						flags = 4
				)
		}
)
public class BOssMqttBroker
		extends BComponent
{

	// Changing this while the component is running connects or disconnects through changed().
	public static final Property enabled = newProperty(0, true, null);

	public boolean getEnabled()
	{
		return getBoolean(enabled);
	}

	public void setEnabled(boolean v)
	{
		setBoolean(enabled, v, null);
	}

	// Several paths write this: started sets it outright, brokerConnect and onFailure add the
	// fault bit, connectionLost adds down and fault, brokerDisconnect adds down, and
	// connectComplete resets it to ok.
	public static final Property status = newProperty(73, BStatus.ok, null);

	public BStatus getStatus()
	{
		return (BStatus)get(status);
	}

	public void setStatus(BStatus v)
	{
		set(status, v, null);
	}

	// Holds the text of the most recent failure; an empty string means no fault, and it is emptied
	// on a clean start, before each connect attempt and on connect completion.
	public static final Property faultCause = newProperty(65, "", BFacets.make("fieldWidth", BInteger.make(60)));

	public String getFaultCause()
	{
		return getString(faultCause);
	}

	public void setFaultCause(String v)
	{
		setString(faultCause, v, null);
	}

	// Its source is set to this broker in started(); faults are dispatched on failed or lost
	// connections, and a normal state is dispatched only when a connect completes after a fault.
	public static final Property alarm = newProperty(0, new BBrokerAlarm(), null);

	public BBrokerAlarm getAlarm()
	{
		return (BBrokerAlarm)get(alarm);
	}

	public void setAlarm(BBrokerAlarm v)
	{
		set(alarm, v, null);
	}

	// Free text rather than an enum: "Idle", "Connecting", "Connection pending", "Connected",
	// "Disconnected" or the reason a start or connect was refused.
	public static final Property currentState = newProperty(67, "Idle", BFacets.make("fieldWidth", BInteger.make(60)));

	public String getCurrentState()
	{
		return getString(currentState);
	}

	public void setCurrentState(String v)
	{
		setString(currentState, v, null);
	}

	// True only from connectComplete until onFailure, connectionLost or brokerDisconnect;
	// connectionLost reads it to decide whether to alarm, and brokerDisconnect to decide whether
	// to stamp the disconnect time.
	public static final Property connected = newProperty(67, false, null);

	public boolean getConnected()
	{
		return getBoolean(connected);
	}

	public void setConnected(boolean v)
	{
		setBoolean(connected, v, null);
	}

	// Stamped on every connectComplete, including each automatic reconnect.
	public static final Property lastConnectTime = newProperty(1, BAbsTime.NULL, BFacets.make("showSeconds", BBoolean.make(true)));

	public BAbsTime getLastConnectTime()
	{
		return (BAbsTime)get(lastConnectTime);
	}

	public void setLastConnectTime(BAbsTime v)
	{
		set(lastConnectTime, v, null);
	}

	// Stamped by connectionLost, and by brokerDisconnect only when the broker was connected at
	// that moment.
	public static final Property lastDisconnectTime = newProperty(1, BAbsTime.NULL, BFacets.make("showSeconds", BBoolean.make(true)));

	public BAbsTime getLastDisconnectTime()
	{
		return (BAbsTime)get(lastDisconnectTime);
	}

	public void setLastDisconnectTime(BAbsTime v)
	{
		set(lastDisconnectTime, v, null);
	}

	public static final Property description = newProperty(0, "", BFacets.make("fieldWidth", BInteger.make(60)));

	public String getDescription()
	{
		return getString(description);
	}

	public void setDescription(String v)
	{
		setString(description, v, null);
	}

	// Host, port, client identifier, timeouts, security option, login and certificate settings are
	// all read at connect time in brokerConnect, so edits apply on the next connect rather than to
	// the live client.
	public static final Property connection = newProperty(1, new BBrokerConnectionConfig(), null);

	public BBrokerConnectionConfig getConnection()
	{
		return (BBrokerConnectionConfig)get(connection);
	}

	public void setConnection(BBrokerConnectionConfig v)
	{
		set(connection, v, null);
	}

	// Toggling this shows or hides the LWT slot in changed(); the will itself is read only when a
	// connect starts.
	public static final Property enableLWT = newProperty(0, false, null);

	public boolean getEnableLWT()
	{
		return getBoolean(enableLWT);
	}

	public void setEnableLWT(boolean v)
	{
		setBoolean(enableLWT, v, null);
	}

	// Registered with the broker at connect time as topic, UTF-8 bytes of the message, QoS ordinal
	// and retained flag.
	public static final Property LWT = newProperty(5, new BLastWillAndTestament(), null);

	public BLastWillAndTestament getLWT()
	{
		return (BLastWillAndTestament)get(LWT);
	}

	public void setLWT(BLastWillAndTestament v)
	{
		set(LWT, v, null);
	}

	// Its start time is set once, at the first successful connect; subscribed messages and dropped
	// receive messages are also recorded here.
	public static final Property statistics = newProperty(5, new BBrokerStatistics(), null);

	public BBrokerStatistics getStatistics()
	{
		return (BBrokerStatistics)get(statistics);
	}

	public void setStatistics(BBrokerStatistics v)
	{
		set(statistics, v, null);
	}

	public static final Property publishQueueSize = newProperty(4, 5000, null);

	public int getPublishQueueSize()
	{
		return getInt(publishQueueSize);
	}

	public void setPublishQueueSize(int v)
	{
		setInt(publishQueueSize, v, null);
	}

	// Gates the finer-level subscribe and unsubscribe log lines; connect logging is gated
	// separately by the connection's own debug flag.
	public static final Property debugEnabled = newProperty(4, false, null);

	public boolean getDebugEnabled()
	{
		return getBoolean(debugEnabled);
	}

	public void setDebugEnabled(boolean v)
	{
		setBoolean(debugEnabled, v, null);
	}

	// Runs doConnect, which does nothing while the broker is disabled or not running.
	public static final Action connect = newAction(0, null);

	public void connect()
	{
		invoke(connect, null, null);
	}

	public static final Action disconnect = newAction(0, null);

	public void disconnect()
	{
		invoke(disconnect, null, null);
	}

	public static final Action addFolder = newAction(0, null);

	public void addFolder()
	{
		invoke(addFolder, null, null);
	}

	public static final Action addSubscriber = newAction(0, null);

	public void addSubscriber()
	{
		invoke(addSubscriber, null, null);
	}

	public static final Action addPublisher = newAction(0, null);

	public void addPublisher()
	{
		invoke(addPublisher, null, null);
	}

	public static final Action addRouter = newAction(0, null);

	public void addRouter()
	{
		invoke(addRouter, null, null);
	}

	// Defaults to BOrd.NULL, so the caller must supply the ord of the endpoint file.
	public static final Action importEndpoints = newAction(4, BOrd.NULL, null);

	public void importEndpoints(BOrd parameter)
	{
		invoke(importEndpoints, parameter, null);
	}

	public static final Action exportEndpoints = newAction(4, null);

	public void exportEndpoints()
	{
		invoke(exportEndpoints, null, null);
	}

	//region Type

	@Override
	public Type getType()
	{
		return TYPE;
	}

	public static final Type TYPE = Sys.loadType(BOssMqttBroker.class);

	//endregion Type

	//region Runnable

	/**
	 * Component is started
	 */
	@Override
	public void started()
	{
		// Reset initial states
		serviceValid = false;
		// Both flags are cleared before any check, so each start re-evaluates them; brokerConnect
		// refuses to connect while serviceValid is false or the limit flag is set.
		brokerLicenseLimitExceeded = false;

		// Increment the broker counter if broker is created or restarted
		brokerCount++;

		// The counter was raised before any of the checks below, so a broker that fails a check
		// still counts until stopped() lowers it again; the task references are dropped so the
		// start methods create fresh threads.
		connectionTask = null;
		publisherTask = null;

		// Set alarm source
		getAlarm().setSource(this);

		// Check if the module is licensed
		if( !OssEasyMqttLicense.isLicensed() )
		{
			// makeFault keeps the existing status bits and adds fault; returning here leaves
			// serviceValid false as well.
			log.severe(getLogPrefix() + "ossEasyMqtt is not licensed");

			setStatus(BStatus.makeFault(getStatus(), true));
			setFaultCause("ossEasyMqtt is not licensed");
			setCurrentState("ossEasyMqtt is not licensed");

			return;
		}

		// Make sure the broker is correctly placed
		if( !( getParent() instanceof BOssMqttService ) )
		{
			// The broker reads its service through getParent(), so it must be a direct child of a
			// BOssMqttService.
			log.severe(getLogPrefix() + "Broker should be placed in a OssMqttService");

			setStatus(BStatus.fault);
			setFaultCause("Invalid parent");
			setCurrentState("Invalid parent");

			// Throwing here aborts the start after the fault status has already been recorded.
			throw new BajaRuntimeException("Invalid MqttBroker parent");
		}

		// Check if the service is valid
		serviceValid = Boolean.valueOf(( (BOssMqttService)getParent() ).isServiceValid());

		// An invalid service leaves serviceValid false, which blocks every later brokerConnect
		// until the broker is restarted.
		if( !serviceValid )
		{
			log.severe(getLogPrefix() + "Broker parent service is invalid");

			setStatus(BStatus.fault);
			setFaultCause("Invalid service");
			setCurrentState("Invalid service");

			return;
		}

		// Check if product limited the number of brokers
		if( !OssEasyMqttLicense.getBrokerUnlimited() )
		{
			// Brokers are counted in the order they start; with a limit of 2, the third broker to
			// start sees brokerCount 3 > 2 and is faulted, while the first two proceed.
			if( brokerCount > OssEasyMqttLicense.getBrokerLimit() )
			{
				brokerLicenseLimitExceeded = true;

				log.severe(getLogPrefix() + "Broker license limit exceeded");

				setStatus(BStatus.fault);
				setFaultCause("Broker license limit exceeded");
				setCurrentState("Broker license limit exceeded");

				return;
			}
		}

		// Status is set outright rather than merged, so fault bits left by a previous run are
		// cleared here.
		if( getEnabled() )
		{
			setStatus(BStatus.ok);
		}
		else
		{
			setStatus(BStatus.disabled);
		}

		setFaultCause("");
		setCurrentState("Idle");
	}

	/**
	 * Component is stopped
	 */
	@Override
	public void stopped()
	{
		// Decrement the broker counter
		brokerCount--;

		// Disconnect from the broker and stop the connection task
		brokerDisconnect();
		// Both stop methods ignore a null task, so a second stop after brokerDisconnect has run
		// does nothing.
		stopPublisherTask();
		stopConnectionTask();

		// Cleanup the client
		if( client != null )
		{
			try
			{
				client.close(true);
			}
			catch( Exception ex )
			{
			}

			client = null;
		}
	}

	/**
	 * Component is loaded
	 */
	@Override
	public void atSteadyState()
	{
		// Auto-connect happens only after the station reaches steady state, and only when the
		// broker is enabled, its config is valid and connect-at-startup is set.
		if( getEnabled() && getConnection().configValid() && getConnection().getConnectAtStartup() )
		{
			brokerConnect();
		}
	}

	/**
	 * Component is changed
	 */
	@Override
	public void changed(Property property, Context context)
	{
		// Changes made before the component runs, such as during station load, are ignored;
		// atSteadyState handles the initial connect.
		if( !isRunning() )
		{
			return;
		}

		// Enable/disable
		if( property == enabled )
		{
			if( getEnabled() )
			{
				// Only the disabled bit is cleared; fault or down bits remain until the connect
				// outcome replaces the status.
				setStatus(BStatus.makeDisabled(getStatus(), false));

				// An invalid config leaves the broker enabled but idle, with no connect attempt.
				if( getConnection().configValid() )
				{
					brokerConnect();
				}
			}
			else
			{
				setStatus(BStatus.makeDisabled(getStatus(), true));

				brokerDisconnect();
			}
		}
		// Update LWT properties
		else if( property == enableLWT )
		{
			// Setting the flags to 0 clears every flag on the LWT slot, not just hidden.
			if( getEnableLWT() )
			{
				// Show/hide LWT properties
				setFlags(LWT, 0);
			}
			else
			{
				// Show/hide LWT properties
				setFlags(LWT, Flags.HIDDEN);
			}
		}
	}

	//endregion Runnable

	//region Handlers

	/**
	 * Connect to the broker
	 */
	public void doConnect()
	{
		brokerConnect();
	}

	/**
	 * Disconnect from the broker
	 */
	public void doDisconnect()
	{
		brokerDisconnect();
	}

	/**
	 * Add folder
	 */
	public void doAddFolder()
	{
		// A name ending in "?" has the framework pick a unique name, so repeated adds give
		// Folder1, Folder2 and so on.
		add("Folder1?", new BOssMqttFolder());
	}

	/**
	 * Add subscribe
	 */
	public void doAddSubscriber()
	{
		add("Subscriber1?", new BOssMqttSubscriber());
	}

	/**
	 * Add publisher
	 */
	public void doAddPublisher()
	{
		add("Publisher1?", new BOssMqttPublisher());
	}

	/**
	 * Add router
	 */
	public void doAddRouter()
	{
		add("MqttRouter?", new BOssMqttRouter());
	}

	/**
	 * Import end points
	 * 
	 * @param importFile -
	 *            File to import
	 */
	public void doImportEndpoints(BOrd importFile)
	{
		// A new importer is built for each call, so nothing carries over between imports.
		EndpointImporter importer = new EndpointImporter(this);
		importer.read(importFile);
	}

	/**
	 * Export end points
	 */
	public void doExportEndpoints()
	{
		// A new exporter is built for each call, so nothing carries over between exports.
		EndpointExporter exporter = new EndpointExporter(this);
		exporter.write();
	}

	//endregion Handlers

	//region Class Methods

	/**
	 * Find the first broker ancestor of descendant component
	 * 
	 * @param descendant -
	 *            Component which contains the broker ancestor
	 * @return Ancestor broker, null if no ancestor broker is found
	 */
	public static BOssMqttBroker findBroker(BComponent descendant)
	{
		// Find the broker
		BComponent parent = (BComponent)descendant.getParent();

		// Check if this is the broker
		if( parent instanceof BOssMqttBroker )
		{
			// Walks up one parent per call; for a subscriber inside a folder inside a broker, the
			// first call sees the folder and recurses, and the second call returns the broker.
			return (BOssMqttBroker)parent;
		}
		// Check if the reached the end of the tree
		else if( parent == null )
		{
			// The top of the tree is reached without finding a broker, so callers must handle
			// null.
			return null;
		}

		// Recurse to the next component
		return findBroker(parent);
	}

	//endregion Class Methods

	//region Broker Methods

	/**
	 * Connect to the broker
	 */
	public void brokerConnect()
	{
		// Covers both the connect action and changed(), since either can fire while the broker is
		// disabled or stopped.
		if( !getEnabled()
				|| !isRunning() )
		{
			return;
		}

		// Cleanup if something is invalid
		if( ( client != null )
				&& !client.isConnected() )
		{
			// A client that exists but is not connected is closed and dropped so that a fresh
			// client is built below; close errors are ignored because the object is discarded
			// anyway.
			try
			{
				client.close(true);
			}
			catch( Exception exception )
			{
				// Ignore all exceptions
			}

			client = null;
		}

		// A live connection makes repeated connect calls harmless no-ops.
		if( ( client != null ) && client.isConnected() )
		{
			if( getConnection().getConnectionDebug() )
			{
				log.fine(getLogPrefix() + "Broker already connected");
			}

			return;
		}

		// Check if the module is licensed
		if( !OssEasyMqttLicense.isLicensed() )
		{
			// The license is checked again here because this path can run long after started().
			setStatus(BStatus.makeFault(getStatus(), true));
			setFaultCause("ossEasyMqtt is not licensed");
			setCurrentState("ossEasyMqtt is not licensed");

			log.severe(getLogPrefix() + "Cannot connect, ossEasyMqtt is not licensed");

			getAlarm().dispatch(BSourceState.fault);

			return;
		}

		// serviceValid was fixed in started(); no alarm is dispatched for this case.
		if( !serviceValid )
		{
			setStatus(BStatus.makeFault(getStatus(), true));
			setFaultCause("Invalid service");
			setCurrentState("Invalid service");

			log.severe(getLogPrefix() + "Cannot connect, service is invalid");

			return;
		}

		// This flag was set in started() when the start-order count exceeded the license limit.
		if( brokerLicenseLimitExceeded )
		{
			setStatus(BStatus.makeFault(getStatus(), true));
			setFaultCause("Broker license limit exceeded");
			setCurrentState("Broker license limit exceeded");

			log.severe(getLogPrefix() + "Cannot connect, broker license limit exceeded");

			getAlarm().dispatch(BSourceState.fault);

			return;
		}

		// check valid broker host and port
		if( getConnection().getBrokerHost().isEmpty() )
		{
			// Host and port are validated before any Paho object is built, so these faults leave
			// client null.
			setStatus(BStatus.makeFault(getStatus(), true));
			setFaultCause("Invalid empty broker host");
			setCurrentState("Disconnected");

			log.severe(getLogPrefix() + "Cannot connect, invalid empty broker host");

			return;
		}
		else if( ( getConnection().getBrokerPort() < 1 )
				|| ( getConnection().getBrokerPort() > 0xFFFF ) )
		{
			// Accepts 1 through 65535 (0xFFFF); for example 0 and 70000 are both rejected.
			setStatus(BStatus.makeFault(getStatus(), true));
			setFaultCause("Invalid broker port");
			setCurrentState("Disconnected");

			log.severe(getLogPrefix() + "Cannot connect, invalid broker port: "
					+ getConnection().getBrokerPort());

			return;
		}

		// The fault cause is cleared only after every precondition has passed, so a refused
		// connect keeps its reason visible.
		setFaultCause("");
		setCurrentState("Connecting");

		// Initialize the connection
		try
		{
			if( getConnection().getConnectionDebug() )
			{
				log.finest(getLogPrefix() + "Setting up connection");
			}

			// Configure common options
			MqttConnectOptions conOpt = new MqttConnectOptions();
			conOpt.setCleanSession(getConnection().getCleanSession());
			// With automatic reconnect on, Paho restores a lost connection itself and calls
			// connectComplete again with reconnect set to true.
			conOpt.setAutomaticReconnect(true);
			conOpt.setConnectionTimeout(getConnection().getConnectTimeout());
			conOpt.setKeepAliveInterval(getConnection().getKeepAliveInterval());
			conOpt.setMaxInflight(getConnection().getMaxInflight());

			// Configure secure options
			String protocol = "tcp";

			// One ordinal drives three switches in turn: socket factory and URI scheme first, then
			// login credentials, then client certificates.
			int securityType = getConnection().getSecurity().getOrdinal();
			switch( securityType )
			{
				// SSL/TLS Security using the default client socket factory
				case BSecurityOption.ANONYMOUS_OVER_SSL:
				case BSecurityOption.LOGIN_OVER_SSL:
					// When the crypto manager is BCertManagerService, its default client socket
					// factory is used; otherwise no factory is set and only the scheme changes.
					ICryptoManager cryptoManager = CertManagerFactory.getInstance();

					if( cryptoManager instanceof BCertManagerService )
					{
						BCertManagerService certManagerService = (BCertManagerService)cryptoManager;

						SocketFactory socketFactory = certManagerService
								.getClientSocketFactory(ClientTlsParameters.DEFAULT);

						conOpt.setSocketFactory(socketFactory);
					}
					// fall through

				// SSL/TLS Security
				case BSecurityOption.CERTIFICATE:
				case BSecurityOption.LOGIN_WITH_CERTIFICATE:
					// The ssl scheme makes Paho open a TLS connection, through the factory set
					// here or later, or through its own default.
					protocol = "ssl";
					break;

				// SSL/TLS Security with Certificate Alias
				case BSecurityOption.CERTIFICATE_ALIAS:
				case BSecurityOption.LOGIN_WITH_CERTIFICATE_ALIAS:
					// Uses a client certificate from the station's cert service chosen by alias,
					// over TLS 1.2.
					BCertManagerService certService = (BCertManagerService)Sys
							.getService(BCertManagerService.TYPE);

					ClientTlsParameters clientTlsParameters = new ClientTlsParameters(
							"tlsv1.2",
							getConnection().getCertificateAlias());
					conOpt.setSocketFactory(certService.getClientSocketFactory(clientTlsParameters));

					protocol = "ssl";
					break;
			}

			// Configure username/password security types
			switch( securityType )
			{
				// Username/Password
				case BSecurityOption.LOGIN:
				case BSecurityOption.LOGIN_OVER_SSL:
				case BSecurityOption.LOGIN_WITH_CERTIFICATE:
				case BSecurityOption.LOGIN_WITH_CERTIFICATE_ALIAS:
					String username = getConnection().getLogin().getUsername();
					// The password lookup runs inside doPrivileged so that it is checked against
					// this code's own permissions rather than the caller's.
					String password = AccessController.doPrivileged(new PrivilegedAction<String>()
					{
						public String run()
						{
							return getConnection().getLogin().getPassword().getValue();
						}
					});

					// An empty username aborts before any client is created, so client stays null
					// and nothing has to be cleaned up.
					if( username.isEmpty() )
					{
						setStatus(BStatus.makeFault(getStatus(), true));
						setFaultCause("Connect failed, username empty");
						setCurrentState("Disconnected");

						log.severe(getLogPrefix() + "Username is empty");
						return;
					}

					// An empty password only logs a warning; the connect still goes ahead with an
					// empty password.
					if( password.isEmpty() )
					{
						log.warning(getLogPrefix() + "Password is empty");
					}

					conOpt.setUserName(username);
					conOpt.setPassword(password.toCharArray());
					break;
			}

			// Configure certificate security types
			switch( securityType )
			{
				// SSL/TLS Security with Certificate
				case BSecurityOption.CERTIFICATE:
				case BSecurityOption.LOGIN_WITH_CERTIFICATE:
					// The socket factory comes from the certificate config; null means the
					// certificates could not be turned into a factory, so the connect stops before
					// a client is created.
					SSLSocketFactory creds = getConnection().getCertificate().getSocketFactory();
					if (creds == null)
					{
						setStatus(BStatus.makeFault(getStatus(), true));
						setFaultCause("Connect failed, certificates invalid");
						setCurrentState("Disconnected");
						log.severe(getLogPrefix() + "Connect failed, certificates invalid");
						return;
                    }
					conOpt.setSocketFactory(creds);
					break;
			}

			// Configure LWT
			if( getEnableLWT() )
			{
				// The will payload is the message string encoded as UTF-8 and its QoS is the enum
				// ordinal; Paho sends this will with the connect request.
				conOpt.setWill(getLWT().getTopic(),
						getLWT().getMessage().getBytes(StandardCharsets.UTF_8),
						getLWT().getQos().getOrdinal(),
						getLWT().getRetained());
			}

			// Create the client
			String conSpec = protocol
					+ "://"
					+ getConnection().getBrokerHost()
					+ ":"
					+ getConnection().getBrokerPort();

			client = new MqttAsyncClient(conSpec,
					getConnection().getClientIdentifier(),
					new MemoryPersistence());

			// The shared handler is told about the new client so that a late callback, arriving
			// after the broker has dropped it, can still close that exact client.
			callbackHandler.setClient(client);
			client.setCallback(callbackHandler);

			// Connect
			if( getConnection().getConnectionDebug() )
			{
				OssEasyMqttLog.info(getLogPrefix()
						+ "Connecting to '"
						+ getConnection().getBrokerHost()
						+ "': "
						+ getConnection().getBrokerPort());
			}

			// The connect is asynchronous. Success is handled in connectComplete and failure in
			// onFailure, so the state here is only "Connection pending", written before the connect
			// starts so a fast answer is not overwritten.
			setCurrentState("Connection pending");
			// The same handler receives onSuccess or onFailure as the action listener and
			// connectComplete and connectionLost as the client callback.
			client.connect(conOpt, null, callbackHandler);

			getStatistics().update();
		}
		catch( Exception mqttException )
		{
			// Catches failures from building options, from the cert service or from creating the
			// client; everything is reset so the next connect starts from nothing.
			setStatus(BStatus.makeFault(getStatus(), true));
			setFaultCause("Connect failed: " + mqttException);
			setCurrentState("Disconnected");

			log.severe(getLogPrefix() + "Broker connect exception: " + mqttException);

			// Dispatch alarm
			getAlarm().dispatch(BSourceState.fault);

			// Dump exception
			mqttException.printStackTrace();

			// Reset the client
			try
			{
				// When creating the client threw, client is still null, so this call throws
				// NullPointerException, which the empty catch absorbs.
				client.close(true);
			}
			catch( Exception ex )
			{
			}

			stopPublisherTask();
			stopConnectionTask();

			client = null;
		}
	}

	/**
	 * Disconnect from the broker
	 */
	public void brokerDisconnect()
	{
		// The disconnect time is stamped only on a real connected-to-disconnected transition.
		if( getConnected() )
		{
			setLastDisconnectTime(BAbsTime.now());
		}

		// makeDown adds the down bit and keeps any fault bit that is already set.
		setStatus(BStatus.makeDown(getStatus(), true));
		setConnected(false);
		setCurrentState("Disconnected");

		stopPublisherTask();
		stopConnectionTask();

		// Dropping the reference makes connectionLost and connectComplete take their invalid-state
		// branches if they arrive later for the old client.
		client = null;
	}

	/**
	 * Start the connection task
	 */
	public synchronized void startConnectionTask()
	{
		// Synchronized with stopConnectionTask, so a start and a stop cannot interleave; a new
		// thread is created only when none exists or the last one has ended.
		if( ( connectionTask == null ) || !connectionTask.isAlive() )
		{
			connectionTask = new MqttConnectionTask(this);
			connectionTask.start();
		}
	}

	/**
	 * Stop the connection task
	 */
	public synchronized void stopConnectionTask()
	{
		if( connectionTask != null )
		{
			// The task is asked to disconnect and the reference is dropped at once, without
			// waiting for the thread to finish.
			connectionTask.disconnect();
			connectionTask = null;
		}
	}

	/**
	 * Start the publisher task
	 */
	public synchronized void startPublisherTask()
	{
		// Synchronized like the connection task; connectComplete calls this on every connect and
		// reconnect, and an already running publisher is kept.
		if( ( publisherTask == null ) || !publisherTask.isAlive() )
		{
			publisherTask = new MqttPublisherTask(this);
			publisherTask.start();
		}
	}

	/**
	 * Stop the publisher task
	 */
	public synchronized void stopPublisherTask()
	{
		if( publisherTask != null )
		{
			// The reference is dropped right after terminate(), so publish() stops queueing at
			// once.
			publisherTask.terminate();
			publisherTask = null;
		}
	}

	/**
	 * Publish a message
	 * 
	 * @param topic -
	 *            Topic to publish
	 * @param messagePayload -
	 *            Payload of the message
	 * @param messageQos -
	 *            qos of the message
	 * @param messageRetained -
	 *            retained flag of the message
	 * @param callback -
	 *            callback interface that implements the MqttMessageCallback interface
	 */
	public void publish(String topic,
			byte[] messagePayload,
			int messageQos,
			boolean messageRetained,
			MqttMessageCallback callback)
	{
		// Messages are dropped silently when no publisher is running or when the topic or payload
		// is null; the caller gets no error and the callback is not invoked.
		if( ( publisherTask == null )
				|| ( topic == null )
				|| ( messagePayload == null ) )
		{
			return;
		}

		MqttMessage publishMessage = new MqttMessage(messagePayload);
		// Paho's setQos throws IllegalArgumentException for values outside 0 to 2, and this method
		// does not catch it.
		publishMessage.setQos(messageQos);
		publishMessage.setRetained(messageRetained);

		publish(topic, publishMessage, callback);
	}

	/**
	 * Publish a message
	 * 
	 * @param topic -
	 *            Topic to publish
	 * @param message -
	 *            Message to publish
	 * @param callback -
	 *            callback interface that implements the MqttMessageCallback interface
	 */
	public void publish(String topic, MqttMessage message, MqttMessageCallback callback)
	{
		// Read once, as a lost connection may clear it on another thread
		MqttPublisherTask task = publisherTask;
		// Both the client and the task snapshot must be present, so nothing is queued while
		// disconnected.
		if( ( client == null ) || ( task == null ) )
		{
			return;
		}

		// The task receives the message and the callback; this method does not send anything
		// itself.
		task.publish(topic, message, callback);
	}

	/**
	 * Subscribe to a message
	 * 
	 * @param topic -
	 *            Topic to subscribe to
	 * @param qos -
	 *            Quality of service
	 * @param callback -
	 *            Call back for subscribe completion
	 * @param localListener -
	 *            Local listener for subscribe completion
	 * @return MQTT Paho API Token
	 */
	public IMqttToken subscribe(String topic,
			int qos,
			IMqttActionListener callback,
			IMqttMessageListener localListener)
	{
		IMqttToken subscribeToken = null;

		try
		{
			// Returns null while disconnected or when Paho throws, so callers must check the token
			// before using it.
			if( ( client != null ) && client.isConnected() )
			{
				subscribeToken = client.subscribe(topic, qos, null, callback, localListener);

				if( getDebugEnabled() )
				{
					log.finer(getLogPrefix() + "Subscribe: " + topic);
				}
			}
		}
		catch( Exception mqttException )
		{
			log.severe(getLogPrefix() + "Subscribe exception: " + mqttException);

			// Dump exception
			mqttException.printStackTrace();
		}

		return subscribeToken;
	}

	/**
	 * Unsubscribe from a message
	 * 
	 * @param topic -
	 *            Topic to subscribe to
	 */
	public void unsubscribe(String topic)
	{
		try
		{
			if( ( client != null ) && client.isConnected() )
			{
				// The unsubscribe token is not waited on, so the call returns before the broker
				// confirms it.
				client.unsubscribe(topic);

				if( getDebugEnabled() )
				{
					log.finer(getLogPrefix() + "Unsubscribe: " + topic);
				}
			}
		}
		catch( Exception mqttException )
		{
			log.severe(getLogPrefix() + "Unsubscribe exception: " + mqttException);

			// Dump exception
			mqttException.printStackTrace();
		}
	}

	/**
	 * New subscribed message
	 * 
	 * @param topic -
	 *            Subscribed topic
	 * @param message -
	 *            New message
	 */
	public void newSubscribeMessage(String topic, MqttMessage message)
	{
		// Only the statistics are updated here; routing to subscribers happens through the
		// listeners given to subscribe().
		getStatistics().newSubscribeMessage(message);
	}

	//endregion Broker Methods


	//region Connection Callback Handler

	/**
	 * Private MQTT connection callback handler
	 */
	private class MqttConnectionCallbackHandler
			implements
			IMqttActionListener,
			MqttCallbackExtended
	{

		/**
		 * The client this handler was last given; it is used only to close that client when a
		 * callback arrives after the broker's client field has been cleared.
		 */
		private MqttAsyncClient localClient;

		/**
		 * Set the active client object to enable
		 * 
		 * @param newClient -
		 *            Client to callback on
		 */
		public void setClient(MqttAsyncClient newClient)
		{
			localClient = newClient;
		}

		//region Action Listener

		/**
		 * Successful connect
		 */
		@Override
		public void onSuccess(IMqttToken asyncActionToken)
		{
			// Connect succeeded, waiting for connectComplete callback
		}

		/**
		 * Failed connect
		 */
		@Override
		public void onFailure(IMqttToken asyncActionToken, Throwable exception)
		{
			// Update status indicators
			setStatus(BStatus.makeFault(getStatus(), true));
			// An initial connect failure leaves connected false and the state Disconnected; the
			// block below only chooses the fault text.
			setCurrentState("Disconnected");
			setConnected(false);

			// For example, an UnknownHostException cause gives fault cause "Connect failed:
			// Unknown Host", and the log line also names the configured host.
			String causeText = "Connect failure";
			String errorText = causeText;

			// Process the exception cause for a reason
			Throwable causeException = exception.getCause();
			// Without a cause, the text comes from the outer exception's own message.
			if( causeException == null )
			{
				causeText = "Connect failed: " + exception.getMessage();
				errorText = causeText;
			}
			else if( causeException instanceof UnknownHostException )
			{
				causeText = "Connect failed: Unknown Host";
				errorText = causeText + ": " + getConnection().getBrokerHost();
			}
			else if( causeException instanceof SSLHandshakeException )
			{
				causeText = "Connect failed: SSLHandshakeException: " + causeException.getMessage();
				errorText = causeText;
			}
			else if( causeException instanceof SocketException )
			{
				causeText = "Connect failed: SocketException: " + causeException.getMessage();
				errorText = causeText;
			}
			else if( causeException instanceof EOFException )
			{
				causeText = "Connection failed: EOF";
				errorText = causeText;
			}
			else
			{
				// For any other cause, its message is preferred, falling back to the outer
				// exception's message when the cause has none.
				if( causeException.getMessage() != null )
				{
					causeText = "Connect failed: " + causeException.getMessage();
				}
				else
				{
					causeText = "Connect failed: " + exception.getMessage();
				}

				errorText = causeText;
			}

			setFaultCause(causeText);
			log.severe(getLogPrefix() + errorText);

			getAlarm().dispatch(BSourceState.fault);

			// Disconnect
			stopPublisherTask();
			stopConnectionTask();

			// Clearing client means the next brokerConnect builds a fresh client rather than
			// retrying this one.
			client = null;
		}

		//endregion Action Listener

		//region Callback Extended

		/**
		 * Complete connect
		 */
		@Override
		public void connectComplete(boolean reconnect, String serverURI)
		{
			// Valid client response
			if( ( client != null ) )
			{
				// The fault flag is captured before the status is reset to ok, so the
				// return-to-normal alarm below fires only when recovering from a fault.
				boolean previousFault = getStatus().isFault();

				// Update state indicators
				setStatus(BStatus.ok);
				setFaultCause("");
				setConnected(true);
				setCurrentState("Connected");
				setLastConnectTime(BAbsTime.now());

				if( getConnection().getConnectionDebug() )
				{
					OssEasyMqttLog.info(getLogPrefix() + "Connected");
				}

				// Start publisher
				startPublisherTask();

				// Restart all subscriber topics
				if( ( connectionTask != null ) && connectionTask.isAlive() )
				{
					// On an automatic reconnect the connection task is still alive, because
					// connectionLost stops only the publisher, so its subscribers are restarted
					// instead of creating a new task.
					try
					{
						if( getConnection().getConnectionDebug() )
						{
							OssEasyMqttLog.info(getLogPrefix() + "Restarting all subscriptions");
						}

						// Already running callback task, restart all subscribers
						connectionTask.startSubscribers(BOssMqttBroker.this);
					}
					catch( Exception startException )
					{
						log.severe(getLogPrefix() + "Exception starting subscribers: " + startException);

						// Dump exception
						startException.printStackTrace();
					}
				}
				else
				{
					// Create the connection task if none exists
					connectionTask = new MqttConnectionTask(BOssMqttBroker.this);
					// On a first connect, or when the old thread has ended, a new connection task
					// is created and started.
					connectionTask.start();
				}

				// Update the alarm, reset if there was previous fault
				if( previousFault )
				{
					getAlarm().dispatch(BSourceState.normal);
				}

				// Set the statistics start time
				if( getStatistics().getStartTime().isNull() )
				{
					// The start time is set only when it is null, so reconnects keep the original
					// start time.
					getStatistics().setStartTime(BAbsTime.now());
				}
			}
			// Invalid callback state
			else
			{
				// A null client means the broker already dropped this connection through a
				// disconnect, failure or stop, so the late client is closed and the callback
				// fails.
				log.finest(getLogPrefix() + "Invalid connect complete");

				if( localClient != null )
				{
					try
					{
						localClient.close(true);
					}
					catch( Exception mqttException )
					{
						log.finest(getLogPrefix() + "Invalid connect complete exception: "
								+ mqttException);

						// Dump exception
						mqttException.printStackTrace();
					}

					localClient = null;
				}

				throw new RuntimeException("Invalid MQTT connection state");
			}
		}

		/**
		 * connection dropped
		 */
		@Override
		public void connectionLost(Throwable cause)
		{
			// Valid client response
			if( ( client != null ) )
			{
				// Mark the status as down and fault
				setStatus(
						BStatus.make(getStatus().getBits()
								| BStatus.DOWN
								| BStatus.FAULT));
				// The DOWN and FAULT bits are ORed into the existing status so that other bits,
				// such as disabled, survive.
				setFaultCause(cause.getMessage());
				setCurrentState("Disconnected");
				setLastDisconnectTime(BAbsTime.now());

				// If originally connected lost connection and raise an alarm
				if( getConnected() )
				{
					// connected is read before it is cleared below, so an alarm is raised only
					// when a live connection is lost and not on repeated loss reports.
					log.severe(getLogPrefix() + "Connection lost: " + cause.getMessage());

					// Dispatch the alarm
					getAlarm().dispatch(BSourceState.fault);
				}

				setConnected(false);

				// Only the publisher stops; the connection task and the client stay so that Paho's
				// automatic reconnect leads into connectComplete's subscriber restart.
				stopPublisherTask();
			}
			// Invalid client response
			else
			{
				// This is a callback for a client the broker has already dropped: it is closed and
				// the callback fails, like the matching branch of connectComplete.
				log.finest(getLogPrefix() + "Invalid connect drop: " + cause);

				if( localClient != null )
				{
					try
					{
						localClient.close(true);
					}
					catch( Exception mqttException )
					{
						log.finest(getLogPrefix() + "Invalid connect drop exception: "
								+ mqttException);

						// Dump exception
						mqttException.printStackTrace();
					}

					localClient = null;
				}

				throw new RuntimeException("Invalid MQTT connection state");
			}
		}

		/**
		 * Message arrived
		 */
		@Override
		public void messageArrived(String topic, MqttMessage message)
		{
			// Broker message arrived callback is not supported
		}

		/**
		 * Delivery complete
		 */
		@Override
		public void deliveryComplete(IMqttDeliveryToken token)
		{
			// Broker delivery complete callback is not supported
		}

		//endregion Callback Extended

	}

	//endregion Connection Callback Handler

	//region Accessors

	/**
	 * Get the MQTT client object.
	 * 
	 * @return MQTT client
	 */
	public MqttAsyncClient getMqttClient()
	{
		// Null whenever the broker is disconnected, failed or stopped; callers must check it
		// before use.
		return client;
	}

	/**
	 * Increment the receiver drop count
	 */
	public void droppedRxMessage()
	{
		// Called from outside this class; only the receive-drop counter in the statistics changes.
		getStatistics().incrementRxDropCount();
	}

	/**
	 * Get the log prefix string
	 */
	public String getLogPrefix()
	{
		// For a broker named MqttBroker1, each log line starts with "[MqttBroker1] ".
		return "[" + this.getName() + "] ";
	}

	/**
	 * Get the broker icon
	 */
	public BIcon getIcon()
	{
		return BIcon.make("module://ossEasyMqtt/icons/broker.png");
	}

	//endregion Accessors


	private boolean serviceValid = false;
	// Set only in brokerConnect; cleared by brokerDisconnect, onFailure, stopped() and failed
	// connects, from both component and Paho callback threads.
	private MqttAsyncClient client = null;
	// One handler is reused across every client this broker creates, with setClient pointing it at
	// the current one.
	private final MqttConnectionCallbackHandler callbackHandler = new MqttConnectionCallbackHandler();
	// Set only in started() and read by brokerConnect, so a broker over the limit stays blocked
	// until it is restarted.
	private boolean brokerLicenseLimitExceeded = false;
	// Owned through startConnectionTask and stopConnectionTask, though connectComplete may also
	// replace it directly.
	private MqttConnectionTask connectionTask;
	private MqttPublisherTask publisherTask;

	// Static variables
	private static int brokerCount = 0;
	// One logger is shared by all brokers; getLogPrefix tells their log lines apart.
	private static final Logger log = OssEasyMqttLog.getLog();

}
