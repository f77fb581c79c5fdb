/*
 * Runs the server from the command line. It reads an optional port and log file path, adds a file
 * handler to the shared static logger when a file is given, then listens on the port and starts
 * one CliHandler thread per accepted connection. The logger and fileh fields are static so the
 * service wrapper shares the same logging setup.
 */
package server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class ScolServer
{
    public static Logger logger = Logger.getLogger("server.ScolServer");
    public static FileHandler fileh = null;
    
    /**
     * They are the version of the server
     */
    public final static int SRV_MAIN_VERSION = 1;
    /**
     * Together with SRV_MAIN_VERSION this forms the version text logged at start-up, here 1.2.
     */
    public final static int SRV_SUB_VERSION = 2;
    
    /**
     * Default server port
     */
    public final static int DEFAULT_PORT = 9090;

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args)
    {	
        // create a server socket
        int port = DEFAULT_PORT;
        String logfile = "";
        ServerSocket serverSocket = null;
        Socket socket = null;
        
        // Get the port number
        try 
        {
            // Arguments are positional: the first is the port, the second the log file. With none,
            // port 9090 and no log file are used.
            if(args.length > 0)
                port = Integer.parseInt(args[0]);
            
            if(args.length > 1)
                logfile = args[1];
        }
        catch(NumberFormatException nfe)
        {
            // A non-numeric port prints usage and exits with status 0 before anything is logged or
            // bound.
            System.err.println("Usage: java ScolServer [port] [logfile]");  
            System.err.println("Where options include:");
            System.err.println("\tport the port on which to listen.");
            System.err.println("\tlogfile the log file path.");
            System.exit(0);
        }	

        logger.info("Starting Scol Java Communication server version " + Integer.toString(SRV_MAIN_VERSION) + "." + Integer.toString(SRV_SUB_VERSION));
        
         // This block configure the logger with handler and formatter  
         if(!logfile.isEmpty())
         {
	         try 
	         {  
	            // The level is raised to ALL only when a file is configured. If the file cannot be
	            // opened, the error is printed and the server still starts with its default
	            // logging.
	            fileh = new FileHandler(logfile);
	            fileh.setFormatter(new SimpleFormatter());
	           	logger.addHandler(fileh); 	            
	            logger.setLevel(Level.ALL);
	        }
	        catch (IOException ioe) 
	        {
	            ioe.printStackTrace();
	        }  
        } 
        
        try
        {    
	        serverSocket = new ServerSocket(port);
	        logger.info("Server started on " + Integer.toString(port));
	            
	        // The loop has no exit of its own; only an IOException from binding or accept ends it,
	        // after which finally closes the listening socket.
	        while (true) 
	        {  
	            socket = serverSocket.accept();
	            
	            // Create a new thread to handle the new client 
	            CliHandler handler = new CliHandler(socket);
	            // Each client runs on its own thread, so the loop goes straight back to waiting
	            // for the next connection.
	            handler.start();
	        } 	         
        }
        catch (IOException ioe) 
        {  
	        ioe.printStackTrace();
		}
		finally
        {
			// Close the server socket
			try
			{
				// serverSocket is still null if binding the port failed, so the close is skipped
				// then.
				if (serverSocket != null)
					serverSocket.close();
			}
			catch (IOException ioe) 
			{  
		        ioe.printStackTrace();
			}	
        } 
    }
}
