/*
 * Runs one shared background thread that performs HTTP requests one at a time. Call begin once;
 * each request stores the URL and body, and trigger sets PROCESSING and wakes run, which calls
 * fetch and then waits again. The state field drives the flow: values below IDLE count as failed,
 * IDLE means ready, and PROCESSING means a fetch is running. Afterwards getResult,
 * getResponseCode, getContentLength and getBytesRead report the outcome.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class HttpLoader extends Thread {
	private static final int IDLE = 0;
	private static final int PROCESSING = 1;
	private static final int END = Integer.MAX_VALUE - 1;
	private static final int INIT = Integer.MIN_VALUE;

	private static final int ERROR_UNKNOWN = Integer.MIN_VALUE + 1;
	private static final int ERROR_USER_CANCELLED = Integer.MIN_VALUE + 2;
	private int state = INIT;

	private volatile boolean cancelled;
	private String url; 
	private byte[] requestBody;
	private Object result;
	private String contentType;
	private int contentLength,bytesRead,responseCode;

	private String userAgent = null;
	private String spareHeader = null;
	private String accept = null;
	private Vector headerNames = new Vector();
	private Vector headerValues= new Vector();

	private static HttpLoader instance;

	private HttpLoader()
	{
		state = INIT;
		cancelled = false;
	}
	static
	{
		instance = new HttpLoader();
	}

	public static HttpLoader getInstance()
	{
		return instance;
	}

	public final void begin()
	{
		if (isActive()) return;
		start();
		state = IDLE;
	}

	public final boolean isActive()
	{
		if (state <= INIT || state >= END) return false;
		return true;
	}

	public final boolean isBusy()
	{
		if (!isActive() || state <= IDLE) return false;
		return true;
	}

	public final boolean isFailed()
	{
		// INIT is below IDLE too, so this also reports true before begin is called.
		if (state < IDLE) return true;
		return false;
	}

	public final synchronized void setUserAgent(String ua)
	{
		userAgent = ua;
	}

	public final synchronized void setAccept(String ac)
	{
		accept = ac;
	}

	public final synchronized void addHeader(String headerName, String headerValue)
	{
		// Queued headers go out with the next fetch only, because fetch clears both lists, while
		// the user agent and accept values persist.
		headerNames.addElement(headerName);
		headerValues.addElement(headerValue);
	}

	public final int request(String url, byte [] body)
	{
		// Returns -1 without queuing while a fetch runs; 0 means the request was handed to the
		// thread.
		if (isBusy()) return -1;

		this.url = url;
		this.requestBody = body;
		contentLength = -1;
		bytesRead = 0;

		trigger(PROCESSING);
		return 0;
	}

	public final Object getResult()
	{
		if (isBusy()) return null;
		return result;
	}

	public final int getContentLength()
	{
		return contentLength;
	}

	public final int getBytesRead()
	{
		return bytesRead;
	}

	public final int getResponseCode()
	{
		return responseCode;
	}

	public final void cancel()
	{
		cancelled = true; // fetch checks this
	}

	/**
	 * run holds this lock through a whole fetch, so this and the synchronized setters block until
	 * run waits again.
	 */
	private synchronized void trigger(int proc)
	{
		if (!isActive() || isBusy()) return;
		state = PROCESSING;
		notify();
	}

	public final synchronized void run()
	{
		while (state != END)
		{
			switch (state)
			{
				case PROCESSING:
					try
					{
						result = fetch(url, requestBody);
					}
					catch(Exception e)
					{
					}
					// When the load is cancelled, state changes to ERROR_USER_CANCELLED
					if (!isFailed()) state = IDLE;
					break;
			}

			try
			{
				// wait releases the lock, letting the setters and trigger run; trigger's notify
				// resumes the loop.
				wait();
			}
			catch(InterruptedException e)
			{
			}
		}
	}

	private synchronized Object fetch(String aUrl, byte [] aRequestBody)
	{
		HttpConnection http = null;
		// Reset here, so a cancel issued before this fetch starts has no effect on it.
		cancelled = false;

		try
		{
			http = (HttpConnection)Connector.open(aUrl,  Connector.READ_WRITE);
			int i;
			// Strip scheme, if any
			i = aUrl.indexOf("://");
			if (i > 0) aUrl = aUrl.substring(i + 3);
			// Strip username and password, if any
			i = aUrl.indexOf('@'); if (i > 0) aUrl = aUrl.substring(i + 1);
			// Strip rest of URL, if any
			i = aUrl.indexOf('/'); if (i > 0) aUrl = aUrl.substring(0, i);
			// Set the Host header to the server host
			http.setRequestProperty("Host",  aUrl);

			// Append all other headers
			if (userAgent != null) http.setRequestProperty("User-agent",  userAgent);
			if (accept    != null) http.setRequestProperty("Accept",      accept);
			for (i = 0; i < headerNames.size(); i++)
			{
				http.setRequestProperty((String)headerNames.elementAt(i), (String)headerValues.elementAt(i));
			}
			headerNames.removeAllElements();
			headerValues.removeAllElements();
			// A body switches the method to POST; without one the connection keeps its default
			// GET.
			if (aRequestBody != null)
			{
				http.setRequestMethod(HttpConnection.POST);
				OutputStream outs = http.openOutputStream();
				if (outs == null)
				{
					http.close();
					state = ERROR_UNKNOWN;
					return null;
				}
				outs.write(aRequestBody);
				outs.close();
			}
			responseCode = http.getResponseCode();
			switch (responseCode)
			{
				case HttpConnection.HTTP_OK:
					Image im;//响应成功
					contentLength = http.getHeaderFieldInt("Content-length",  -1);
					if (contentLength == 0) return null;//长度为空

					byte [] buffer;
					// Example: with 2,000,000 bytes free, up to 1,000,000 are accepted; an unknown
					// length gets a buffer of that size, and a declared 1,500,000 fails.
					int available = (int)(Runtime.getRuntime().freeMemory() / 2);
					if (contentLength < 0)
					{
						buffer = new byte[available];
					}
					else if (contentLength > available)
					{
						http.close();
						state = ERROR_UNKNOWN;
						return null;
					}
					else
					{
						buffer = new byte[contentLength];
					}
					contentType = http.getHeaderField("Content-type");
					InputStream input = http.openInputStream();

					if (input == null)
					{
						http.close();
						state = ERROR_UNKNOWN;
						return null;
					}
					int v;
					// Reads one byte at a time until the buffer fills or the stream ends, checking
					// cancel after each byte; a cancelled read still returns the partial data.
					while ((bytesRead < buffer.length) && ((v = input.read()) >= 0))
					{
						buffer[bytesRead++] = (byte)v;
						if (cancelled)
						{
							state = ERROR_USER_CANCELLED;
							break;
						}
					}
					input.close();

					// A null or unmatched content type returns the whole buffer, which can be
					// longer than the data; getBytesRead gives the valid count.
					if (contentType == null)
					{
						return buffer;
					}
					else if (contentType.startsWith("text/") || contentType.equals("text/xml"))
					{
						return (new String(buffer, 0, bytesRead));
					}
					else if (contentType.startsWith("image/"))
					{
						im = Image.createImage(buffer, 0, bytesRead);
					}
					else
					{
						return buffer;
					}
					return im;
				case HttpConnection.HTTP_MOVED_TEMP://响应，重定向
				case HttpConnection.HTTP_MOVED_PERM:
				case HttpConnection.HTTP_SEE_OTHER:
				case HttpConnection.HTTP_TEMP_REDIRECT:
					// Redirects are not followed: the Location value comes back as a String and
					// the state stays successful, so callers must check getResponseCode.
					return http.getHeaderField("Location");
				default:
					state = ERROR_UNKNOWN;//其他响应码
					return null;
			}
		} catch (Exception e)
		{
			try
			{
				state = ERROR_UNKNOWN;
				http.close();
			} catch (IOException ie){}
		}
		finally
		{
			try
			{
				if (http != null) http.close();
			} catch (IOException ie){}
		}
		return null;
	}
}
