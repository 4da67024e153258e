/*
 * Small embedded HTTP server, built on Apache HttpCore, that lets a browser read and change text
 * held by the TSwipe service. startListening starts a RequestListenerThread that accepts sockets
 * and hands each one to a daemon WorkerThread, which loops HttpService.handleRequest. Every
 * request path is routed to HttpHandler. HttpHandler answers OPTIONS preflights with CORS headers,
 * rejects methods that Native.isHttpMethodSupported refuses, and otherwise parses a form-encoded
 * body into action, text and enter_for_newline before calling the service. stopListening
 * interrupts the listener and closes its socket.
 */
package com.lantarix.android.tswipepro;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.ConnectionClosedException;
import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpMessage;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpServerConnection;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;
import org.apache.http.util.EntityUtils;

public class HttpServer {
	
	/**
	 * Turns each UTF-16 char into "%u" plus four lowercase hex digits; for example, "Hi" gives
	 * "%u0048%u0069". A character outside the BMP yields two escapes, one per surrogate, and empty
	 * input gives "".
	 */
	public static String toUnicode(String text) {
		String html = "";
		for (int i=0; i<text.length(); i++) {
			html += "%u" + String.format("%04x", (int)text.charAt(i));
		}
		return html;
	}
	
	/**
	 * Returns the value of the last header with that name, or defaultValue when none exists.
	 */
	public static String getLastHeader(HttpMessage msg, String name, String defaultValue) {
		Header h = msg.getLastHeader(name);
		return (h != null) ? h.getValue() : defaultValue;
	}
	
	static class HttpHandler implements HttpRequestHandler  {
        private final TSwipe mService; 
        
        public HttpHandler(TSwipe service) {
        	mService = service;
        }
        
        public void handle(
                final HttpRequest request, 
                final HttpResponse response, 
                final HttpContext context) throws HttpException, IOException {
            
        	// Locale.ENGLISH keeps the upper-casing independent of the device locale, for example
        	// the Turkish dotted i.
        	String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
			if (method.equals("OPTIONS")) {
				// The allowed origin is whatever the service's network object reports for port
				// 9000, not the request's own Origin header.
				String origin = mService.getNetwork().getURL(9000);
				// Echoes the headers the browser asked to send, or allows "*" when it named none.
				String request_headers = getLastHeader(request, "Access-Control-Request-Headers", "*");
				String connection = getLastHeader(request, "Connection", "close");
				response.setStatusCode(200);
				response.setHeader("Access-Control-Allow-Origin", origin);
				response.setHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS");
				response.setHeader("Access-Control-Allow-Headers", request_headers);
				response.setHeader("Access-Control-Max-Age", "60");	
				response.setHeader("Vary", "Accept-Encoding");				
				response.setHeader("Content-Encoding", "gzip");
				response.setHeader("Content-Length", "0");								
				// The keep-alive hint is added only when the client asked for it; the Connection
				// value is echoed back, and KeepAliveStrategy reads it to decide reuse.
				if ( connection.compareToIgnoreCase("keep-alive") == 0) {
					response.setHeader("Keep-Alive", "timeout=2, max=100");
				}				
				response.setHeader("Connection", connection);				
				response.setHeader("Content-Type", "text/plain");
				EntityTemplate body = new EntityTemplate(new ContentProducer() {
					public void writeTo(final OutputStream outstream) throws IOException {
					}
				});
				body.setContentType("text/plain");
				response.setEntity(body);	        	
	            } else if (!Native.isHttpMethodSupported(method) ) {
	                throw new MethodNotSupportedException(method + " method is not supported"); 
	            } else {  	
	            	
	            HttpEntity entity = null;
	            if (request instanceof HttpEntityEnclosingRequest) {
	                entity = ((HttpEntityEnclosingRequest) request).getEntity();
	            } else if (request instanceof BasicHttpEntityEnclosingRequest) {
	                entity = ((BasicHttpEntityEnclosingRequest) request).getEntity();
	            }
	            
	    		// Splits the body on "&" and then "="; for example,
	    		// "action=Set&text=a%0Ab&enter_for_newline" gives action "Set", text "a\nb" and
	    		// enter_for_newline "". A repeated key keeps its last value. Values are
	    		// URL-decoded, then HTML-unescaped, then stripped of "\r", so a CRLF arrives as
	    		// LF.
	    		Map<String, String> mapParams = new HashMap<String, String>();
	            if ( entity != null ) {
					String content = EntityUtils.toString(entity);
					String[] params = content.split("&");
					for (String param : params ) {
						String[] pair = param.split("=");
						if ( pair.length > 1 ) {
							String name = param.split("=")[0];
							String value = URLDecoder.decode(param.split("=")[1]);
							value = StringEscapeUtils.unescapeHtml(value).replace("\r", "");
							mapParams.put(name, value);
						} else if ( pair.length > 0 ) {
							String name = param.split("=")[0];
							mapParams.put(name, "");						
						}
					}
	            }
					
				// Missing fields default to "", which matches no action and falls through to
				// rendering the page.
				String action = "";
				String enter_for_newline = "";
				String text = "";
				String html;
				
				if (mapParams.size() > 0) {
					try {
						action = mapParams.containsKey("action") ? mapParams.get("action") : "";
						enter_for_newline = mapParams.containsKey("enter_for_newline") ? mapParams.get("enter_for_newline") : "";
						text = mapParams.containsKey("text") ? mapParams.get("text") : "";
					} catch (NumberFormatException e) {
					}
				} 
				
				// Only the Set branch changes this, so the page-rendering branch always passes
				// true.
				boolean sendEnter = true;
				if ( action.compareToIgnoreCase("Get") == 0 ) {
					html = toUnicode(mService.getText());
				} else if ( action.compareToIgnoreCase("Set") == 0 ) {
					// Only the exact strings "true" or "1" enable it, and the comparison is
					// case-sensitive.
					if ( enter_for_newline.compareTo("true") == 0 || enter_for_newline.compareTo("1") == 0) {
						sendEnter = true;
					} else {
						sendEnter = false;
					}
					
					// Text with a newline and enter disabled goes to setTextSendEnter and returns
					// an empty body; otherwise the text is stored with setText and echoed back.
					if ( sendEnter == false && text.indexOf('\n') >= 0 ) {
						mService.setTextSendEnter(text);
						html = "";
					} else {
						mService.setText(text);
						html = text;
					}
				} else {
					// Send, Receive and Clear render with sync false; Enter and any unknown or
					// empty action keep sync true. Send, Clear and Enter pass an empty text, while
					// Receive passes the service's current text.
					boolean sync = true;
					if ( action.compareToIgnoreCase("Send") == 0 ) {
						mService.postText(text);
						text = "";
						sync = false;
					} else if ( action.compareToIgnoreCase("Receive") == 0 ) {
						text = mService.getText();
						sync = false;
					} else if ( action.compareToIgnoreCase("Clear") == 0 ) {
						mService.clearText();
						text = "";
						sync = false;
					} else if ( action.compareToIgnoreCase("Enter") == 0 ) {
						mService.sendEnter();
						text = "";
					}
					html = mService.getWebKeyHTML(text, sync, sendEnter);
				}					

				response.setStatusCode(HttpStatus.SC_OK);
				String origin = mService.getNetwork().getURL(9000);
	            response.setHeader("Access-Control-Allow-Origin", origin);
	            response.setHeader("Content-Type", "text/html; charset=UTF-8");

	            // The body is written lazily when the connection sends the entity, encoded as
	            // UTF-8 to match the declared charset.
	            EntityTemplate body = new EntityTemplate(new ContentProducer() {
	                public void writeTo(final OutputStream outstream) throws IOException {
	                    OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");                    
	                    writer.write(html);
	                    writer.flush();
	                }
	            });
	            body.setContentType("text/html; charset=UTF-8");
	            response.setEntity(body);
        }
    }
	}
	
	/**
	 * Reuses a connection only if the response's Connection header equals "keep-alive", ignoring
	 * case. In HttpHandler only the OPTIONS branch sets that header, so other responses end the
	 * connection.
	 */
	static class KeepAliveStrategy implements ConnectionReuseStrategy {
		public boolean keepAlive(HttpResponse response, HttpContext context) {
			return getLastHeader(response,"Connection", "close").compareToIgnoreCase("keep-alive") == 0;
		}
	}

	
	static class RequestListenerThread extends Thread {
		private ServerSocket mServerSocket;
		private HttpParams mParams;
		private HttpService mHttpService;
		
		/**
		 * ServerSocket(port) binds on all local interfaces. The params give a 5-second read
		 * timeout, an 8 KB buffer, no stale check, and Nagle disabled.
		 */
		public RequestListenerThread(int port, TSwipe service) throws IOException {
			mServerSocket = new ServerSocket(port);
			mParams = new BasicHttpParams();
			mParams.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000)
					.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
					.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
					.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
					.setParameter(CoreProtocolPNames.ORIGIN_SERVER, "HttpComponents/1.1");

			BasicHttpProcessor httpproc = new BasicHttpProcessor();
			httpproc.addInterceptor(new ResponseDate());
			httpproc.addInterceptor(new ResponseServer());
			

	        // Set up the HTTP request handler
	        HttpRequestHandlerRegistry reqistry = new HttpRequestHandlerRegistry();
	        // The "*" pattern sends every request URI to the single handler.
	        reqistry.register("*", new HttpHandler(service));

	        // Set up the HTTP service
	        mHttpService = new HttpService(
	                httpproc,
	                new KeepAliveStrategy(),
	                new DefaultHttpResponseFactory());
	        mHttpService.setHandlerResolver(reqistry);
	        mHttpService.setParams(mParams);
		}
		
        /**
         * Interrupting alone does not unblock accept(); closing the socket makes accept throw,
         * which run() catches and exits on.
         */
        public void terminate() {
        	try {
    			this.interrupt();
        		mServerSocket.close();
			} catch (IOException e) {
	            System.err.println("I/O error close connection: " + e.getMessage());
			}
        }
        
        /**
         * Returns the host name of the address the server socket is bound to, or "" when
         * getInetAddress gives null.
         */
        public String getIP() {
        	String ip;
        	InetAddress ia = mServerSocket.getInetAddress();
        	if ( ia != null ) {
        		ip = ia.getHostName();
        	} else {
        		ip = "";
        	}
        	return ip;
        }
		
		/**
		 * Stops on interruption or on any I/O error, including the one from a closed socket. Each
		 * connection gets its own daemon thread, so open connections do not keep the process
		 * alive.
		 */
		public void run() {
			System.out.println("Listening on port " + mServerSocket.getLocalPort());
			while ( !Thread.interrupted() ) {
				try {
					// Set up HTTP connection
					Socket socket = mServerSocket.accept();
					DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
					System.out.println("Incoming connection from " + socket.getInetAddress());
					conn.bind(socket, mParams);

					// Start worker thread
					Thread t = new WorkerThread(mHttpService, conn);
					t.setDaemon(true);
					t.start();
				} catch (InterruptedIOException ex) {
					break;
				} catch (IOException e) {
					System.err.println("I/O error initialising connection thread: " 
				            + e.getMessage());
				break;
				}
			}
		}
	}

	static class WorkerThread extends Thread {

		private final HttpService mHttpService;
		private final HttpServerConnection mConn;

		public WorkerThread(final HttpService httpservice, final HttpServerConnection conn) {
			super();
			mHttpService = httpservice;
			mConn = conn;
		}

		/**
		 * Serves requests on one connection until it closes, the thread is interrupted, or an
		 * error occurs. An idle keep-alive connection ends through the 5-second timeout, which is
		 * logged as an I/O error. The finally block always shuts the connection down.
		 */
		public void run() {
			System.out.println("New connection thread");
			// A fresh context per connection keeps attributes from leaking between clients.
			HttpContext context = new BasicHttpContext(null);
			try {
				while (!Thread.interrupted() && mConn.isOpen()) {
					mHttpService.handleRequest(mConn, context);
				}
			} catch (ConnectionClosedException ex) {
				System.err.println("Client closed connection");
			} catch (IOException ex) {
				System.err.println("I/O error: " + ex.getMessage());
			} catch (HttpException ex) {
				System.err.println("Unrecoverable HTTP protocol violation: " + ex.getMessage());
			} finally {
				try {
					mConn.shutdown();
				} catch (IOException ignore) {
				}
			}
		}
	}
	
    /**
     * Null whenever the server is not listening; isEnable reports exactly this.
     */
    RequestListenerThread mListener = null;
    TSwipe mService;

    HttpServer(TSwipe service) {
    	mService = service;
    }
    
    /**
     * If the port cannot be bound, the constructor throws before assignment, so mListener keeps
     * its previous value. The listener is non-daemon, so it keeps the process alive until
     * stopListening.
     */
    public void startListening(int port) {
    	try {
			mListener = new RequestListenerThread( port, mService );
			mListener.setDaemon(false);
			mListener.start();
		} catch (IOException ex) {
            System.err.println("I/O error: " + ex.getMessage());
		}
    }
    
    public void stopListening() {
    	if ( mListener != null ) {
    		mListener.terminate();
    		mListener = null;
    	}
    }
    
    public boolean isEnable() {
    	return mListener != null;
    }
}
