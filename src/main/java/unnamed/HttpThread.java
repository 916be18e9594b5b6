package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * A worker thread for HTTP exchanges, one at a time. The thread starts when it is built and then
 * waits: send hands it the data added with addData/addInt, which it sends to url (POST: as the
 * body; GET: appended to url as its query), and it keeps the reply for getData, getDataSize and
 * getString. isTransSucceed and getError tell how the last exchange ended; both stay unset while
 * one is under way.
 */
public final class HttpThread extends Thread
{
	public static final int TYPE_GET = 0;
	public static final int TYPE_POST = 1;

	public static final byte ERROR_NONE = 0;
	/** The connection could not be opened, or sending or reading failed. */
	public static final byte ERROR_CONNECTION = 1;
	/** The server answered with a status other than 200 OK. */
	public static final byte ERROR_RESPONSE = 2;
	/** stopConnection closed the connection. */
	public static final byte ERROR_STOPPED = 3;

	public String url;

	private int connectionType = TYPE_POST;
	private final ByteArrayOutputStream request = new ByteArrayOutputStream();
	private byte[] reply = new byte[0];
	private byte error = ERROR_NONE;
	private boolean transSucceed;

	private boolean running = true;
	private boolean sendPending;
	/** Set by stopConnection: sends wait until activate or startConnection. */
	private boolean held;
	private HttpConnection connection;

	public HttpThread()
	{
		this.start();
	}

	/**
	 * Begins a new exchange: drops the data added so far, the last reply and its result, and lets
	 * sends go again after stopConnection.
	 */
	public synchronized void startConnection()
	{
		this.request.reset();
		this.reply = new byte[0];
		this.error = ERROR_NONE;
		this.transSucceed = false;
		this.held = false;
		this.notify();
	}

	/**
	 * Closes the connection of an exchange under way (it ends with ERROR_STOPPED) and holds later
	 * sends until activate or startConnection.
	 */
	public synchronized void stopConnection()
	{
		this.held = true;
		this.closeConnection();
	}

	/** Lets sends go again after stopConnection. */
	public synchronized void activate()
	{
		this.held = false;
		this.notify();
	}

	/** Ends the thread, closing the connection of an exchange under way. */
	public synchronized void terminate()
	{
		this.running = false;
		this.closeConnection();
		this.notify();
	}

	public synchronized void send()
	{
		this.error = ERROR_NONE;
		this.transSucceed = false;
		this.sendPending = true;
		this.notify();
	}

	public void setConnectionType(int type)
	{
		this.connectionType = type;
	}

	public void addData(byte[] data)
	{
		this.request.write(data, 0, data.length);
	}

	/** Adds the first size bytes of data. */
	public void addData(byte[] data, int size)
	{
		this.request.write(data, 0, size);
	}

	/** Adds the 4 bytes of data, high byte first. */
	public void addInt(int data)
	{
		for ( int shift = 24; shift >= 0; shift -= 8 )
			this.request.write(data >> shift);
	}

	/** Adds the 8 bytes of data, high byte first. */
	public void addData(long data)
	{
		for ( int shift = 56; shift >= 0; shift -= 8 )
			this.request.write((int)(data >> shift));
	}

	/** Adds the UTF-8 bytes of data. */
	public void addData(String data)
	{
		try
		{
			this.addData(data.getBytes("UTF-8"));
		}
		catch ( java.io.UnsupportedEncodingException e )
		{
			this.addData(data.getBytes());
		}
	}

	/** The first size bytes of the reply (all of it when it is shorter). */
	public synchronized byte[] getData(int size)
	{
		byte[] data = new byte[Math.min(size, this.reply.length)];
		System.arraycopy(this.reply, 0, data, 0, data.length);
		return data;
	}

	public synchronized int getDataSize()
	{
		return this.reply.length;
	}

	/** The reply as UTF-8 text. */
	public synchronized String getString()
	{
		try
		{
			return new String(this.reply, "UTF-8");
		}
		catch ( java.io.UnsupportedEncodingException e )
		{
			return new String(this.reply);
		}
	}

	public synchronized byte getError()
	{
		return this.error;
	}

	public synchronized boolean isTransSucceed()
	{
		return this.transSucceed;
	}

	public void run()
	{
		while ( true )
		{
			String target;
			byte[] data;
			synchronized ( this )
			{
				while ( this.running && ( !this.sendPending || this.held ) )
				{
					try
					{
						this.wait();
					}
					catch ( InterruptedException e )
					{
					}
				}
				if ( !this.running )
					return;
				this.sendPending = false;
				target = this.url;
				data = this.request.toByteArray();
			}
			this.exchange(target, data);
		}
	}

	private void exchange(String target, byte[] data)
	{
		HttpConnection c = null;
		InputStream in = null;
		byte result = ERROR_NONE;
		byte[] body = new byte[0];
		try
		{
			if ( this.connectionType == TYPE_GET && data.length > 0 )
				target = target + ( target.indexOf('?') < 0 ? "?" : "&" ) + new String(data, "UTF-8");
			c = (HttpConnection)Connector.open(target);
			synchronized ( this )
			{
				this.connection = c;
			}
			if ( this.connectionType == TYPE_POST )
			{
				c.setRequestMethod(HttpConnection.POST);
				c.setRequestProperty("Content-Type", "application/octet-stream");
				c.setRequestProperty("Content-Length", String.valueOf(data.length));
				OutputStream out = c.openOutputStream();
				out.write(data);
				out.close();
			}
			if ( c.getResponseCode() != HttpConnection.HTTP_OK )
				result = ERROR_RESPONSE;
			else
			{
				in = c.openInputStream();
				ByteArrayOutputStream read = new ByteArrayOutputStream();
				byte[] buffer = new byte[256];
				int n;
				while ( ( n = in.read(buffer) ) > 0 )
					read.write(buffer, 0, n);
				body = read.toByteArray();
			}
		}
		catch ( Exception e )
		{
			result = ERROR_CONNECTION;
		}
		try
		{
			if ( in != null )
				in.close();
			if ( c != null )
				c.close();
		}
		catch ( Exception e )
		{
		}
		synchronized ( this )
		{
			this.connection = null;
			if ( result == ERROR_CONNECTION && this.held )
				result = ERROR_STOPPED;
			this.reply = body;
			this.error = result;
			this.transSucceed = result == ERROR_NONE;
		}
	}

	private void closeConnection()
	{
		try
		{
			if ( this.connection != null )
				this.connection.close();
		}
		catch ( Exception e )
		{
		}
	}
}
