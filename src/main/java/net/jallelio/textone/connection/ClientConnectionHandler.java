/*
 * Holds at most one ClientConnection made by the factory, passes its events on to a Callback, and
 * keeps the login, last session ID and last activity time so a lost link can be restored. connect
 * or createAccount opens a connection. drop releases it but keeps the login. disconnect and
 * deleteAccount release it and clear the login. reconnect checks the current connection, replaces
 * a broken or idle one by rebinding to the old session or logging in again, and pings a healthy
 * one. Messaging and roster methods need a live connection, and every public method runs under
 * lock.
 */
package net.jallelio.textone.connection;

import java.util.Date;
import java.util.Random;
import java.util.Vector;

/**
 * Wraps one ClientConnection at a time and reconnects it; every public method holds lock, so at
 * most one connection step runs at once.
 */
public class ClientConnectionHandler
{
	/**
	 * Events reported to the owner; the listener below adapts ClientConnection events to these,
	 * turning a Throwable into text.
	 */
	public static interface Callback
	{
		public void connecting(String message);
		public void connected(String host,int port,String domain,String username,String resource);
		public void disconnecting(String message);
		public void disconnected();
		public void messageReceived(String id, String subject, String strbody, String from, Date date, String[] tos, boolean pink, byte[] attachment, String mimeType);
		public void carbonReceived(String id, String subject, String strbody, String from, Date date, String[] tos, boolean pink, byte[] attachment, String mimeType);
		public void ackReceived(String acks);
		public void emailNotConfirmed(String id, String from);
		public void packetSent(String xml);
		public void packetReceived(String xml);
		public void errorReceived(String id);
		public void rosterChanged();
		public void warn(String message);
		public void info(String message);
		public void error(String message);
	}

	/**
	 * Passed to the factory and used by reconnect as the idle limit: 130 * 1000 = 130000 ms
	 * without an echo means the connection is dropped.
	 */
	private final static int KEEPALIVE = 130; // in seconds
	private final static long KEEPALIVE_MILLIS = (KEEPALIVE * 1000);

	/**
	 * Passed to the factory and used by reconnect to decide whether to rebind: 5 * 60 * 1000 =
	 * 300000 ms since the last activity.
	 */
	private final static int SESSION = 5; // in minutes
	private final static long SESSION_MILLIS = (SESSION * 60 * 1000);

	private final ClientConnectionFactory factory;
	private final String version;
	private final Callback callback;
	private final String host;
	private final int port;
	private final String domain;
	/**
	 * Not final because invalidateLogin nulls all three; hasLogin needs all three set before
	 * reconnect will run.
	 */
	private String username;
	private String password;
	private String resource;

	/**
	 * Null whenever there is no connection; lastSessionID is the server session to rebind to, and
	 * lastActive, raised by echo, uses 0 for no activity.
	 */
	private ClientConnection connection = null;
	private String lastSessionID = null;
	private long lastActive = 0;
	private final Object lock = new Object();
	
	/**
	 * Forwards each ClientConnection event to callback; echo is the only event that changes this
	 * handler's state.
	 */
	private final ClientConnection.Callback listener = new ClientConnection.Callback()
	{
		public void warn(String message,Throwable t)
		{
			// For example, message "x" and a Throwable whose message is "y" becomes "x: y"; a null
			// Throwable leaves "x".
			callback.warn(message+(t==null?"":": "+t.getMessage()));
		}

		public void rosterChanged()
		{
			callback.rosterChanged();
		}

		public void packetSent(String xml)
		{
			callback.packetSent(xml);
		}

		public void packetReceived(String xml)
		{
			callback.packetReceived(xml);
		}

		public void errorReceived(String id)
		{
			callback.errorReceived(id);
		}

		public void messageReceived(String id, String subject, String body, String from, Date date, String[] tos, boolean pink, byte[] attachment, String mimeType)
		{
			callback.messageReceived(id, subject, body, from, date, tos, pink, attachment, mimeType);
		}

		public void carbonReceived(String id, String subject, String body, String from, Date date, String[] tos, boolean pink, byte[] attachment, String mimeType)
		{
			callback.carbonReceived(id, subject, body, from, date, tos, pink, attachment, mimeType);
		}

        public void info(String message,Throwable t)
		{
			callback.info(message+(t==null?"":": "+t.getMessage()));
		}

		public void error(String message,Throwable t)
		{
			callback.error(message+(t==null?"":": "+t.getMessage()));
		}

		public void echo()
		{
			// Taken under lock because reconnect reads lastActive; the value only moves forward,
			// so an earlier clock reading never lowers it.
			synchronized (lock)
			{
			    long now = System.currentTimeMillis();
				if (lastActive < now) lastActive = now;
			}
		}

		public void ackReceived(String acks)
		{
			callback.ackReceived(acks);
		}

		public void emailNotConfirmed(String id, String from)
		{
			callback.emailNotConfirmed(id, from);
		}
	};

	public ClientConnectionHandler(ClientConnectionFactory factory,Callback callback,String version,String host,int port,String domain,String username,String password,String resource)
	{
		this.factory=factory;
		this.version=version;
		this.callback=callback;
		this.host=host;
		this.port=port;
		this.domain=domain;
		this.username=username;
		this.password=password;
		// A null or blank resource is replaced by the decimal text of a random long from a Random
		// seeded with the current time.
		this.resource=resource!=null && resource.trim().length()!=0?resource:Long.toString(Math.abs(new Random(System.currentTimeMillis()).nextLong()));
	}
	
    private void invalidateLogin()
    {
        // Makes hasLogin false, so reconnect then fails with "Never connected".
        username=null;
        password=null;
        resource=null;
	}

	private boolean hasLogin()
    {
		return (username!=null && password!=null && resource!=null);
	}

	public void connect(String username,String password,String resource) throws ClientConnectionException
	{
		synchronized (lock)
		{
		    // A second connect must follow drop, disconnect or deleteAccount, which set connection
		    // to null.
		    if (connection!=null) throw new ClientConnectionException("Already connected");

		    callback.connecting("Connecting...");

			this.username=username;
			this.password=password;

			Random rand=new Random(System.currentTimeMillis());
			this.resource=resource!=null && resource.trim().length()!=0?resource:Long.toString(Math.abs(rand.nextLong()));

			try
			{
				connection=factory.create(version,listener,host,port,domain,KEEPALIVE,SESSION);
				// The stored resource is passed, so a generated one is what the server, the
				// callback and later reconnects all use.
				connection.connect(username,password,this.resource);
				lastSessionID=connection.getSessionID();
				callback.connected(host,port,domain,this.username,this.resource);
			}
			catch (ClientConnectionException e)
			{
				// Clears the credentials on failure, so reconnect will not retry a login that just
				// failed.
				invalidateLogin();

				// Only the connection's own steps throw this, so connection is set here.
				connection.drop();
				factory.destroy(connection);
				connection=null;
				lastSessionID=null;
				lastActive=0;

				callback.error("Unable to connect: "+e.getMessage());
				throw e;
			}
		}
	}

	public void createAccount(String username,String password,String resource) throws ClientConnectionException
	{
		synchronized (lock)
		{
		    if (connection!=null) throw new ClientConnectionException("Already connected");

		    callback.connecting("Creating account...");

			this.username=username;
			this.password=password;

			Random rand=new Random(System.currentTimeMillis());
			this.resource=resource!=null && resource.trim().length()!=0?resource:Long.toString(Math.abs(rand.nextLong()));

			try
			{
				connection=factory.create(version,listener,host,port,domain,KEEPALIVE,SESSION);
				// Same flow as connect, but the account is registered on the server before the
				// session starts.
				connection.createAccount(username,password,this.resource);
				lastSessionID=connection.getSessionID();
				callback.connected(host,port,domain,this.username,this.resource);
			}
			catch (ClientConnectionException e)
			{
				invalidateLogin();

				connection.drop();
				factory.destroy(connection);
				connection=null;
				lastSessionID=null;
				lastActive=0;

				callback.error("Unable to create account: "+e.getMessage());
				throw e;
			}
		}
	}

	public void deleteAccount() throws ClientConnectionException
	{
		synchronized (lock)
		{
		    if (connection==null) throw new ClientConnectionException("Not connected");

		    // Disconnect is tried even if deleteAccount throws; all state is then cleared and
		    // disconnected is reported. An exception from disconnect is thrown last and replaces
		    // one from deleteAccount.
		    callback.disconnecting("Deleting account...");

			try
			{
				connection.deleteAccount();
			}
			finally
			{
				ClientConnectionException t=null;
				try
				{
					connection.disconnect();
				}
				catch (ClientConnectionException e)
				{
					t=e;
				}
				finally
				{
					factory.destroy(connection);
					connection=null;

					invalidateLogin();
					lastSessionID=null;
					lastActive=0;

					callback.disconnected();
				}

				if (t!=null) throw t;
			}
		}
	}

	public void drop() throws ClientConnectionException
	{
		synchronized (lock)
		{
			if (connection==null) throw new ClientConnectionException("Not connected");

			// Keeps the login, lastSessionID and lastActive, so a later reconnect can rebind to
			// the same session.
			callback.disconnecting("Releasing connection until reconnect...");

			try
			{
				connection.drop();
			}
			finally
			{
				factory.destroy(connection);
				connection=null;

				callback.disconnected();
			}
		}
	}

	public void disconnect() throws ClientConnectionException
	{
		synchronized (lock)
		{
		    if (connection==null) throw new ClientConnectionException("Not connected");

		    callback.disconnecting("Disconnecting gracefully...");

			try
			{
				connection.disconnect();
			}
			finally
			{
				factory.destroy(connection);
				connection=null;

				// Unlike drop, this forgets the login and session, so reconnect is refused until
				// connect is called again.
				invalidateLogin();
				lastSessionID=null;
				lastActive=0;

				callback.disconnected();
			}
		}
	}
	
	public void reconnect() throws ClientConnectionException
	{
		synchronized (lock)
		{
		    // Needs a stored login, so it works after drop or a failed reconnect, but not after
		    // disconnect, deleteAccount or an authentication failure.
		    if (!hasLogin()) throw new ClientConnectionException("Never connected");

		    if (connection!=null)
		    {
		    	boolean illegalstate;
		    	try
		    	{
		    		illegalstate=connection.inIllegalState();
		    	}
		    	catch (Exception e)
				{
		    		// A check that throws is treated as an illegal state.
		    		illegalstate=true;
				}

			    if (illegalstate)
			    {
			        callback.disconnecting("Connection found in illegal state");

			        try
			        {
			            connection.drop();
			        }
			        catch (Exception e) {}

					factory.destroy(connection);
			        connection=null;
					// Clearing the session here means the steps below skip rebind and log in
					// fresh.
					lastSessionID=null;
					lastActive=0;
		            callback.disconnected();
				}
				else if ((System.currentTimeMillis()-lastActive)>KEEPALIVE_MILLIS)
			    {
			        callback.disconnecting("Latest activity happened too far");

			        try
			        {
			            connection.drop();
			        }
			        catch (Exception e) {}

					factory.destroy(connection);
					connection = null;

					callback.disconnected();
			    }
		    }

		    if (connection==null)
		    {
			    callback.connecting("Reconnecting...");

			    // With lastActive at 0 the difference is the whole clock time, so this is false
			    // and only a fresh login is tried.
			    boolean inSession=((System.currentTimeMillis()-lastActive)<=SESSION_MILLIS);

			    if (inSession && lastSessionID!=null)
			    {
		    		try
		        	{
						connection=factory.create(version,listener,host,port,domain,KEEPALIVE,SESSION);
						connection.rebind(username,password,resource,lastSessionID);
			            lastSessionID=connection.getSessionID();
		    			callback.connected(host,port,domain,username,resource);
		        	}
		        	catch (Exception e)
		        	{
		        		try
		        		{
		        			// A rebind failure is reported but not thrown; connection is null
		        			// again, so the fresh login below runs in the same call.
		        			connection.drop();
		        		}
		        		catch (Exception f) {}

						factory.destroy(connection);
		        		connection=null;
		        		lastSessionID=null;
		        		lastActive=0;
		            	callback.error("Unable to rebind: "+e.getMessage());
		        	}
			    }

			    if (connection==null)
			    {
		        	try
		        	{
						connection=factory.create(version,listener,host,port,domain,KEEPALIVE,SESSION);
						connection.connect(username,password,resource);
			            lastSessionID=connection.getSessionID();
		            	callback.connected(host,port,domain,username,resource);
		        	}
		        	catch (AuthenticationFailedException e)
		        	{
		        		// A rejected password clears the login and is rethrown, so later
		        		// reconnects stop until connect is called with new credentials.
		        		invalidateLogin();

		        		try
		        		{
		        			connection.drop();
		        		}
		        		catch (Exception f) {}

						factory.destroy(connection);
			            connection=null;
			            lastSessionID=null;
			            lastActive=0;

		            	callback.error("Unable to connect (authentication failed): "+e.getMessage());

						throw e;
		        	}
		        	catch (ClientConnectionException e)
		        	{
		        		// Other connect errors are reported and swallowed, keeping the login so
		        		// the next reconnect call can try again.
		        		try
		        		{
		        			connection.drop();
		        		}
		        		catch (Exception f) {}

						factory.destroy(connection);
		        		connection=null;
		        		lastSessionID=null;
		        		lastActive=0;

		            	callback.error("Unable to connect: "+e.getMessage());
		        	}
			    }
		    }
		    else
		    {
		    	// Only reached when the existing connection passed both checks.
		    	connection.sendPing();
		    }
		}
	}

	public void send(String id, String to, String[] tos, String text, byte[] attachment, String mimeType, boolean pink) throws ClientConnectionException
	{
		synchronized (lock)
		{
		    // Like the methods below, this does not reconnect on its own; the caller must call
		    // reconnect after a drop.
		    if (connection==null) throw new ClientConnectionException("Not Connected");
		    connection.sendMessage(id, to, tos, text, attachment, mimeType, pink);
		}
	}

	public void ack(String packetID, String to) throws ClientConnectionException
	{
		synchronized (lock)
		{
			if (connection == null) throw new ClientConnectionException("Not Connected");
			connection.sendAck(packetID, to);
		}
	}

	public Vector getUsers() throws ClientConnectionException
	{
		synchronized (lock)
		{
		    if (connection==null) throw new ClientConnectionException("Not Connected");
		    return connection.getUsers();
		}
	}

	public void addUser(String jid) throws ClientConnectionException
	{
		synchronized (lock)
		{
		    if (connection==null) throw new ClientConnectionException("Not Connected");
		    connection.addUser(jid);
		}
	}

	public void removeUser(String jid) throws ClientConnectionException
	{
		synchronized (lock)
		{
		    if (connection==null) throw new ClientConnectionException("Not Connected");
		    connection.removeUser(jid);
		}
	}

	public void changePassword(String password) throws ClientConnectionException
	{
		synchronized (lock)
		{
			if (connection == null) throw new ClientConnectionException("Not Connected");
			connection.changePassword(password);
			// Stored only after the server accepts the change, so later reconnects log in with the
			// new password.
			this.password=password;
		}
	}

	public void changeEmail(String oldEmail, String email) throws ClientConnectionException
	{
		synchronized (lock)
		{
			if (connection == null) throw new ClientConnectionException("Not Connected");
			connection.changeEmail(oldEmail, email);
		}
	}

	public String fetchEmail(String jid) throws ClientConnectionException
	{
		synchronized (lock)
		{
			if (connection == null) throw new ClientConnectionException("Not Connected");
			return connection.fetchEmail(jid);

		}
	}

	public void emailNotConfirmed(String id, String to) throws ClientConnectionException
	{
		synchronized (lock)
		{
			if (connection == null) throw new ClientConnectionException("Not Connected");
			connection.emailNotConfirmed(id, to);

		}
	}

	/**
	 * Releases without notifying the callback; any error from the factory is ignored.
	 */
	public void destroy()
	{
		synchronized (lock)
		{
			try
			{
				// The login, session ID and lastActive are left as they are; only the connection
				// reference is released.
				if (connection != null)	factory.destroy(connection);
			}
			catch (Throwable t) {}
			finally { connection = null; }
		}
	}
}
