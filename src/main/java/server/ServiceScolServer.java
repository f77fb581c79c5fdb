/*
 * Runs the same listener as ScolServer's main as a winrun4j Windows service. serviceMain reads the
 * same port and log file arguments, reports status to the Windows event log, reuses ScolServer's
 * static logger and starts one CliHandler thread per connection. Unlike the console version, it
 * polls the inherited shutdown flag. On stop it closes every socket it accepted, then the
 * listening socket, and returns 0.
 */
package server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;

import org.boris.winrun4j.AbstractService;
import org.boris.winrun4j.EventLog;
import org.boris.winrun4j.ServiceException;

public class ServiceScolServer extends AbstractService{
	/**
	 * List of socket, to close it correctly on shutdown
	 */
	public static List<Socket> lSocket = new CopyOnWriteArrayList<Socket>();
	
	public int serviceMain(String[] args) throws ServiceException
	{
		// Create a server socket
        int port = ScolServer.DEFAULT_PORT;
        String logfile = "";
        ServerSocket serverSocket = null;
        Socket socket = null;
        
        // Get the port number
        try 
        {
            if(args.length > 0)
                port = Integer.parseInt(args[0]);
            
            if(args.length > 1)
                logfile = args[1];
        }
        catch(NumberFormatException nfe)
        {
        	EventLog.report("Scol Java Server Service", 1, "Bad parameters\nUsage: java ScolServer [port] [logfile]");
        	// A bad port is reported as an event, and the service returns 0 without binding
        	// anything.
        	return 0;
        }	

        EventLog.report("Scol Java Server Service", 4, "Starting Scol Java Communication Server version " + Integer.toString(ScolServer.SRV_MAIN_VERSION) + "." + Integer.toString(ScolServer.SRV_SUB_VERSION));
        
         // This block configure the logger with handler and formatter  
         if(!logfile.isEmpty())
         {
	         try 
	         {  
	            ScolServer.fileh = new FileHandler(logfile);
	            ScolServer.fileh.setFormatter(new SimpleFormatter());
	            ScolServer.logger.addHandler(ScolServer.fileh); 	            
	            ScolServer.logger.setLevel(Level.ALL);
	        }
	        catch (IOException ioe) 
	        {
	            ioe.printStackTrace();
	        }  
        } 
        
        try
        {    
	        serverSocket = new ServerSocket(port);
	        // With a one-second timeout, accept throws SocketTimeoutException when no client
	        // arrives, so the loop below re-checks shutdown at least once a second instead of
	        // blocking forever.
	        serverSocket.setSoTimeout(1000);
	        
	        ScolServer.logger.info("Server started on " + Integer.toString(port));
	        EventLog.report("Scol Java Server Service", 4, "Server started on " + Integer.toString(port));

		}
		catch (IOException ioe) 
        { 
	        // Every IOException here is reported as the port being in use, and the service returns
	        // without entering the accept loop.
	        ScolServer.logger.severe("The port " + Integer.toString(port) + " is already in use.");
	        EventLog.report("Scol Java Server Service", 1, "The port " + Integer.toString(port) + " is already in use.");
        	return 0;
		}
        
        while(!shutdown) 
        {  
        	try
        	{
	            socket = serverSocket.accept();
	            
	            // Create a new thread to handle the new client 
	            CliHandler handler = new CliHandler(socket);
	            handler.start();
	            
	            // CliHandler.run takes the socket off this list when its client ends; one that ends
	            // before this add stays listed, and closing it again at stop does no harm.
	            lSocket.add(socket);
        	}
        	catch (SocketTimeoutException ste) 
        	{  
        	// Continue to loop...
        	}
        	catch (IOException ioe) 
        	{  
        		ScolServer.logger.warning("Could not accept a connection : " + ioe.getMessage());
        	}
        }
        
        ScolServer.logger.info("Shutting down");
        // Close the client sockets and the server socket
        try
        {
        	// Sockets are closed in accept order. The first IOException ends this block, so later
        	// client sockets and the server socket are left unclosed and a warning is logged.
        	for(Socket s : lSocket)
        		s.close();
			
        	serverSocket.close();
		}
		catch (IOException ioe) 
		{  
			ScolServer.logger.warning("Could not close the server correctly");
			EventLog.report("Scol Java Server Service", 1, "Could not close the server correctly");
		}	
		// The service returns 0 on every path, including the error exits above.
		return 0;
	}
}
