/*
 * Runs a threaded text-protocol server whose protocol name and version are set by setProtocol, and
 * which also tolerates '$'-prefixed interleaved frames. start launches run on its own thread; run
 * binds a ServerSocket, calls readyCallback, and then gives each accepted socket its own
 * ClientHandler thread. A ClientHandler reads requests in a loop and passes each one to the
 * RequestHandler. It then writes a status line, headers and body built from the handler's result
 * and from the header map it filled. setPort and setProtocol must be called before start, because
 * run reads them when it binds and parses.
 */
package unnamed;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class HttpServer implements Runnable {
	/**
	 * handleConnection runs once per socket; its result is passed to every handleRequest on that
	 * socket and to finishRequest when the socket ends. The headers map holds the request headers
	 * on the way in and the response headers on the way out, so anything the handler leaves in it
	 * is written back.
	 */
	public interface RequestHandler {
		Object handleConnection(Socket socket, OutputStream os) throws SocketException;
		void finishRequest(Object connection);
		byte[]  handleRequest(InetAddress client, String method, String url, HashMap<String, String> headers, byte[] content, Object connection) throws Exception;
	}
	
	private int port;
	private String protocol, version;
	private ServerSocket serverSocket = null;
	
   	/**
   	 * Maps a status code string to the reason phrase used in status lines; run fills it before any
   	 * client is accepted.
   	 */
   	private HashMap<String, String> statusTexts = new HashMap<String, String>();
	
   	private Callable<Void> readyCallback;
	private RequestHandler handler;
	
    private Thread serverThread = null;
	private Logger controller;
    private boolean autoIncrementPort;
    
	public HttpServer(Logger controller, RequestHandler handler, Callable<Void> readyCallback) {
		port = 8080;
    	protocol = "HTTP";
    	version = "1.1";
    	autoIncrementPort = true;
   		serverThread = null;
   		
    	this.controller = controller;
    	this.readyCallback = readyCallback;
    	this.handler = handler;
    }
    
    /**
     * These helpers edit the header map given to handleRequest, which becomes the response header
     * block.
     */
    public static void putNoCacheHeaders(HashMap<String, String> h) {
    	h.put("Cache-Control", "no-cache");
    	h.put("Expires", "0");
    }
    
    /**
     * The code is stored under the pseudo-header "CODE", which ClientHandler removes and uses for
     * the status line instead of writing it as a header.
     */
    public static void setStatusCode(HashMap<String, String> h, int code) {
    	h.put("CODE", code + "");
    }
    
    public static void setContentType(HashMap<String, String> h, String type) {
    	h.put("Content-Type", type);
    }
    
    public static void putHeader(HashMap<String, String> h, String key, String value) {
    	h.put(key, value);
    }
    
    public static void setServer(HashMap<String, String> h, String value) {
    	h.put("Server", value);
    }
    
	/**
	 * After a bind retry this reports the port actually bound, not the one set.
	 */
	public int getPort() {
		return port;
	}
    
    public void start() {
    	try {
    		serverThread = new Thread(this);
    	    serverThread.setName("HttpServer");
    	    serverThread.start();
    	} catch (Exception e) {
    		controller.logError("HttpServer", "create", e);
    	}
    }
    
    public void setPort(int port) {
    	this.port = port;
    }
    
    /**
     * The protocol name is matched against the uppercased third token of each request line, so it
     * should be given in upper case; it also starts every status line.
     */
    public void setProtocol(String protocol, String version, boolean autoIncrement) {
    	this.protocol = protocol;
    	this.version = version;
    	autoIncrementPort = autoIncrement;
    }

    public void initStatusTexts() {
    	statusTexts.put( "100", "Continue" );
    	statusTexts.put( "101", "Switching Protocols" );
    	statusTexts.put( "200", "OK" );
    	statusTexts.put( "201", "Created" );
    	statusTexts.put( "202", "Accepted" );
    	statusTexts.put( "203", "Non-Authoritative Information" );
    	statusTexts.put( "204", "No Content" );
    	statusTexts.put( "205", "Reset Content" );
    	statusTexts.put( "206", "Partial Content" );
    	statusTexts.put( "300", "Multiple Choices" );
    	statusTexts.put( "301", "Moved Permanently" );
    	statusTexts.put( "302", "Found" );
    	statusTexts.put( "303", "See Other" );
    	statusTexts.put( "304", "Not Modified" );
    	statusTexts.put( "305", "Use Proxy" );
    	statusTexts.put( "307", "Temporary Redirect" );
    	statusTexts.put( "400", "Bad Request" );
    	statusTexts.put( "401", "Unauthorized" );
    	statusTexts.put( "402", "Payment Required" );
    	statusTexts.put( "403", "Forbidden" );
    	statusTexts.put( "404", "Not Found" );
    	statusTexts.put( "405", "Method Not Allowed" );
    	statusTexts.put( "406", "Not Acceptable" );
    	statusTexts.put( "407", "Proxy Authentication Required" );
    	statusTexts.put( "408", "Request Timeout" );
    	statusTexts.put( "409", "Conflict" );
    	statusTexts.put( "410", "Gone" );
    	statusTexts.put( "411", "Length Required" );
    	statusTexts.put( "412", "Precondition Failed" );
    	statusTexts.put( "413", "Request Entity Too Large" );
    	statusTexts.put( "414", "Request-URI Too Long" );
    	statusTexts.put( "415", "Unsupported Media Type" );
    	statusTexts.put( "416", "Requested Range Not Satisfiable" );
    	statusTexts.put( "417", "Expectation Failed" );
    	statusTexts.put( "500", "Internal Server Error" );
    	statusTexts.put( "501", "Not Implemented" );
    	statusTexts.put( "502", "Bad Gateway" );
    	statusTexts.put( "503", "Service Unavailable" );
    	statusTexts.put( "504", "Gateway Timeout" );
    	statusTexts.put( "505", "HTTP Version Not Supported" );
	}

    /**
     * Closing the socket makes a blocked accept throw, and setting it to null keeps run and the
     * client threads from logging the resulting errors.
     */
    public void stop() {
    	try {
    		serverThread.interrupt();
		    if (serverSocket != null) {
			    serverSocket.close();
			    serverSocket = null;
		    }
		} catch (Exception e) {
			ErrorLog.logError("HttpServer", "close", e);
		}
    }
    
    @Override
    public void run() {
	    try {
		    initStatusTexts();
		    // With auto-increment, each BindException moves to the next port until portTry passes
		    // 10, so ports p through p+11 are tried before the exception escapes.
		    int portTry = 0;
		    while ((controller.isRunning()) && ! serverThread.isInterrupted() && serverSocket == null) {
			    try {
				    serverSocket = new ServerSocket(port);
				    break;
			    } catch (BindException e) {
				    if (autoIncrementPort) {
					    port ++;
					    if ((portTry ++) > 10) throw e;
				    } else throw e;
			    }
		    }
		    // This is called once the bind loop ends, so getPort already reports the bound port.
		    if (readyCallback != null) readyCallback.call();
		    while ((controller.isRunning()) && ! serverThread.isInterrupted() && serverSocket != null) {
			    Socket client = serverSocket.accept();
			    if (client != null) {
				    // The handler starts its own thread in its constructor; no reference is kept.
				    new ClientHandler(client);
			    }
		    }
	    } catch (InterruptedException e) {
	    } catch (Exception e) {
		    // Errors caused by stop closing the socket are not logged, because serverSocket is
		    // then null.
		    if ((controller.isRunning()) && (serverSocket != null)) controller.logError("HttpServer", "run", e);
	    }
    }
    
    /**
     * Serves one client socket on its own thread, handling requests one after another until the
     * stream ends or an error occurs.
     */
    class ClientHandler extends Thread {
    	private Socket socket;
    	
    	public ClientHandler(Socket socket) {
    		this.socket = socket;
    	    setName("HttpClient");
    	    start();
    	}
    	
    	public void run() {
    		InputStream is = null;
    		OutputStream os = null;
    		BufferedReader in = null;
    		Object connection = null;
    		try {
    			// An idle read fails after 180000 ms, and that exception ends the connection.
    			socket.setSoTimeout(180000); // 3 minutes
    			os = socket.getOutputStream();
    			is = socket.getInputStream();
    			try {
    				// If the handler fails here, requests are still served with a null connection
    				// object.
    				connection = handler.handleConnection(socket, os);
    			} catch (Exception e) {
    				ErrorLog.logError("HttpClient", "request.startRequest", e);
    				connection = null;
    			}
    			// One reader for the whole connection, one char a byte, so what it has buffered (a
    			// body, an interleaved frame, the next request) is read from it and not lost.
    			in = new BufferedReader(new InputStreamReader(is, "ISO-8859-1"));
    			while (true) {
    				int b;
    				// skip interleaved '$' frames: one channel byte, then a 16-bit length
    				while ((b = in.read()) == '$') {
						in.read();
						int length = (in.read()&0xff)<<8;
						length += in.read()&0xff;
						in.skip(length);
						ErrorLog.logTemp(">>>SKIP");
    				}
	    			if (b == -1) return;
	    			String firstLine = in.readLine();
	    			if (firstLine == null) return;
	    			// The first byte was already consumed while checking for '$', so it is put
	    			// back in front of the line.
	    			firstLine = ((char)b) + firstLine;
	    			ErrorLog.logTemp(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> " + firstLine);
		    		if (firstLine != null) {
		    			String[] query = firstLine.split(" ");
		    			// A line with fewer than three tokens or another protocol is dropped, and
		    			// the loop reads the next line.
		    			if ((query.length < 3) || (! query[2].toUpperCase().startsWith(protocol + "/"))) {
		    				continue;
		    			}
	
	   					String method = query[0];
	   					String url = query[1];
	   					HashMap<String, String> header = new HashMap<String, String>();
	   					String headerLine = null;
	   					byte[] content = null;
	   					int length = 0;
	
	   					while (true) {
		   					headerLine = in.readLine();
		   					if (headerLine == null) {
		   						// stream ended inside the headers: no body is read
		   						length = 0;
		   						break;
		   					}
		   					headerLine = headerLine.trim();
		   					if (headerLine.length() == 0) break;
		   					Log.i("", ">>> " + headerLine);
		   					// Splitting at the first colon keeps colons inside values, as in
		   					// "Host: a:80"; a repeated name keeps its last value, and a
		   					// non-numeric Content-Length throws and ends the connection.
		   					int p = headerLine.indexOf(":");
		   					if (p == -1) continue;
		   					String name = headerLine.substring(0, p).trim();
		   					String value = headerLine.substring(p + 1).trim();
		   					header.put(name, value);
		   					if (name.equalsIgnoreCase("Content-Length")) {
		   						length = Integer.parseInt(value);
		   					}
	   					}
	   					if (length > 0) {
	   						// The body is read in pieces of at most 8192 chars, so 10000 bytes
	   						// take 8192 and then 1808. Each char maps back to one ISO-8859-1 byte,
	   						// so binary data survives. A read that returns nothing ends the
	   						// connection.
	   						char[] chunk = new char[Math.min(length, 8192)];
	   						ByteArrayOutputStream body = new ByteArrayOutputStream(chunk.length);
	   						int off = 0;
	   						while (! isInterrupted()) {
	   							int read = in.read(chunk, 0, Math.min(chunk.length, length - off));
	   							if (read <= 0) throw new Exception("read content");
	   							body.write(new String(chunk, 0, read).getBytes("ISO-8859-1"));
	   							off += read;
	   							if (length == off) break;
	   						}
	   						content = body.toByteArray();
	   						Log.i("", "> " + new String(content));
	   					}
	
	   					byte[] result;
		   				try {
		   					result = handler.handleRequest(socket.getInetAddress(), method, url, header, content, connection);
		   				} catch (Exception e) {
		   	    			ErrorLog.logError("HttpClient", "500", e);
		   					// On failure the handler's headers are discarded, and the reply is a
		   					// 500 whose body is the reason phrase plus the exception text.
		   					header.clear();
	   						setStatusCode(header, 500);
		   					result = (statusTexts.get("500") + " " + e.toString()).getBytes();
		   				}
	   					
	   					String code = header.remove("CODE");
	   					// When the handler sets no code, the reply is 200.
	   					if (code == null) code = "200";
		   				// handleConnection also received os, so other writers that lock it cannot
		   				// interleave their output with a response.
		   				synchronized(os) {
			   				os.write((protocol + "/" + version + " " + code + " " + statusTexts.get(code) + "\r\n").getBytes());
			   				ErrorLog.logTemp("<<<<<<<<<<<<<< " + protocol + "/" + version + " " + code + " " + statusTexts.get(code));
			   				// A null body with a 200 sends headers only; any other code gets its
			   				// code and reason as a text body.
			   				if ((result == null) && (! code.equals("200"))) {
			   					result = (code + " " + statusTexts.get(code)).getBytes();
			   				}
			   				if ((result != null) && (! header.containsKey("Content-Type"))) {
			   					header.put("Content-Type", "text/plain; charset=utf-8");
			   				}
			   				if (result != null) header.put("Content-Length", "" + result.length);
			   				for (Map.Entry<String, String> entry : header.entrySet()) {
				   				os.write((entry.getKey() + ": " + entry.getValue() + "\r\n").getBytes());
				   				Log.i("", "<<< " + entry.getKey() + ": " + entry.getValue());
			   				}
			   				os.write("\r\n".getBytes());
			   				if (result != null) {
			   					os.write(result);
			   					Log.i("", "< " + new String(result));
			   				}
			   				os.flush();
		   				}
		    		}
    			}
    		} catch (InterruptedException e) {
    		} catch (SocketException e) {
    		} catch (Exception e) {
    			// Errors are logged only while the server socket is still open.
    			if (serverSocket != null) ErrorLog.logError("HttpClient", "run", e);
    		} finally {
    			try {
    				// finishRequest runs on every exit, even when handleConnection failed and
    				// connection is null.
    				handler.finishRequest(connection);
    			} catch (Exception e) {
    	    		ErrorLog.logError("HttpClient", "request.endRequest", e);
    			}
    			if (is != null)
    				try { is.close(); } catch (Exception e) { }
    			if (in != null)
    				try { in.close(); } catch (Exception e) { }
    			if (os != null)
					try { os.close(); } catch (Exception e) { }
    			if (socket != null) {
	    			try { socket.close(); } catch (Exception e) { }
    			}
    		}
    	}
    }
}
