/*
 * Sends status, path and timer updates from the applet to functions in the hosting web page.
 * Callers queue a function name with string arguments. This thread, which its own constructor
 * starts, polls the queue, turns each entry into a JavaScript call and hands it to a
 * ScriptEvalThread that evaluates it in the page window. At construction it also checks whether
 * the page defines setStatus and setTimer and records the result in AppletConfig.
 */
package com.cyveria.videoapplet;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JApplet;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

class JsCommandThread extends Thread
{
	/**
	 * Maps a page function name to its argument array. A second command queued under the same name
	 * before the next drain replaces the earlier arguments, and entries are sent in the table's
	 * own order, not the order they were queued.
	 */
	private Hashtable commands= new Hashtable();
	JSObject window;
	private Object pluginHandle;
	private Object sessionHandle;
	private Method reflectedMethod1;
	private Method reflectedMethod2;
	private Method reflectedMethod3;
	private Method reflectedMethod4;
	private Method reflectedMethod5;
	private Method reflectedMethod6;
	private Method reflectedMethod7;
	private Method reflectedMethod8;
	private Method reflectedMethod9;
	private String timer= "";
	boolean running= true;
	private boolean busy;	
	private int statusCode= 0;
	private String statusMessage= "";
	private RecordLevelIndicator bridge;

	/**
	 * Polls every 100 ms. A drain turns each entry into a call string such as setStatus('7','no
	 * camera'); and starts one ScriptEvalThread per call, so this thread never waits on the page.
	 * Once stopped, the loop ends and the window reference is dropped.
	 */
	public void run() 
	{
		CyveriaVideoApplet.SystemOutPrintlnWithTime("run started");
		while(running)
		{
			if (commands.size() == 0)
			{
				try{
					Thread.sleep(100);
				}
				catch(InterruptedException ex)
				{
					continue;
				}
				
				continue;
			}
			// The queueing methods hold this lock too, so nothing is added between taking the keys
			// and clearing the table.
			synchronized(this)
			{
				busy= true;

				Enumeration cmds= commands.keys();	

				CyveriaVideoApplet.SystemOutPrintlnWithTime("commands.keys() " + commands.keys()); 
				
				while(cmds.hasMoreElements())
				{
					String cmdName= (String)cmds.nextElement();
					String[] cmdArgs= (String[])commands.get(cmdName);

					String cmd= cmdName + "(";
					
					// Each argument is quoted and escaped and the arguments are comma separated;
					// an empty array gives name();.
					for(int i= 0; i< cmdArgs.length; i++)
					{
						if (i != 0)
						{
							cmd+= ",";
						}
						cmd+= "'" + escapeJsString(cmdArgs[i]) + "'";
					}
					
					cmd+= ");";

					try{
						ScriptEvalThread cmdThread= new ScriptEvalThread(this, cmd);
						cmdThread.start();
					}
					catch(Exception ex)
					{
						CyveriaVideoApplet.SystemOutPrintlnWithTime("exception " + ex);	
						busy= false;
					}
				}	
				
				// Clearing only after every entry has been started means each queued call is sent
				// once.
				commands.clear();
				busy= false;
			}
		}
		window = null;
		
		System.runFinalization();
		System.gc();
	}
	
	/**
	 * Tries up to 20 times to get the page window, waiting 500 ms before each retry, so with no
	 * window this blocks for about 9.5 s. Then it probes the page functions and starts this thread
	 * itself, so a caller must not call start again.
	 */
	public  JsCommandThread(JApplet appletArg)
	{
		int loop= 0;
		while (window == null && loop++ < 20)
		{	
			try{
				window= null;
				// no delay before the first attempt
				if (loop > 1)
				{
					Thread.sleep(500);
				}
				window = JSObject.getWindow(appletArg);	
				
				System.out.println("win = " + window.toString());
			}
			catch( Exception ex)
			{
				ex.printStackTrace(); 
			}			
			
		}
		
		if (window == null)
		{
			CyveriaVideoApplet.SystemOutPrintlnWithTime("ERROR: Cannot obtain HTMLWindow Object.");
		}
			
		// With a null window the probe catches the NullPointerException and marks both functions
		// as absent.
		probeJsMethods();
		
		start();		
		
		
	}
	
	
	public int getStatusCode()
	{
		return statusCode;
	}
	
	public String getStatusMessage()
	{
		return statusMessage;
	}
	
	/**
	 * Stores the code and message for the getters, then queues setStatus with the code as decimal
	 * text; code 7 gives the arguments {"7", msg}.
	 */
	public synchronized void reportStatus(int code, String msg)
	{
		statusCode= code;
		statusMessage= msg;
		String[] args= {String.valueOf(code), msg};
		if (code == AppletConfig.STATUS_CAMERA_NOT_DETECTED)
		{
			CyveriaVideoApplet.SystemOutPrintlnWithTime("101 CODE THROWN GRANTED");
		}
		queueCommand("setStatus", args);
	}
	
	public synchronized void updatePath(String path){
		String[] args= new String[1];
		args[0]= path;
		queueCommand("setPath", args);
	}
	
	/**
	 * Queues setTimer only when the text differs from the last value queued, so repeated equal
	 * ticks send nothing; a null time throws NullPointerException.
	 */
	public synchronized void updateTimer(String time)
	{
		if (! time.equals(timer))
		{
			timer= time;
			String[] args= {time};
			queueCommand("setTimer", args);
		}
	}
	
	public boolean isPluginReady()
	{
		if (pluginHandle == null)
		{
			return false;
		}
		
		return true;		
	}
	
	// Waits until the worker thread is not draining the queue, then adds the command.
	private void queueCommand(Object name, Object args)
	{
		int loop= 0;
		
		// Checks busy again every 170 ms with no limit, so a caller waits for as long as a drain
		// is in progress.
		do{
			if (! busy)
			{
				CyveriaVideoApplet.SystemOutPrintlnWithTime("added " +  commands.put(name, args));				
				return;
			}
			loop++;
			try{					
				if (loop != 0)
				{
					Thread.sleep(170);
				}
			}
			catch(InterruptedException ex){}
		}
		while (true);
	}
	
	/**
	 * The worker sees this at the top of its loop, after at most one more sleep or drain.
	 */
	public void stopRunning()
	{
		running= false;
	}	
	
	// Renders a value as the body of a single-quoted JavaScript string literal.
	private static String escapeJsString(String value)
	{
		String text= String.valueOf(value);
		StringBuffer out= new StringBuffer(text.length() + 8);
		for (int i= 0; i < text.length(); i++)
		{
			char c= text.charAt(i);
			switch (c)
			{
				case '\\': out.append("\\\\"); break;
				case '\'': out.append("\\'"); break;
				case '"': out.append("\\\""); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '\t': out.append("\\t"); break;
				default:
					if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029')
					{
						String hex= Integer.toHexString(c);
						out.append("\\u");
						for (int p= hex.length(); p < 4; p++)
						{
							out.append('0');
						}
						out.append(hex);
					}
					else
					{
						out.append(c);
					}
			}
		}
		return out.toString();
	}
	
	/**
	 * Calls setStatus and setTimer once with test values. Success sets the matching AppletConfig
	 * flag true, and a JSException, or no page window, sets it false.
	 */
	private void probeJsMethods()
	{
		Object[] statusParams= {"1001", "test"};
		try
		{
			// These probes are real calls, so at startup the page receives status 1001 with "test"
			// and the timer value 00.00.
			window.call("setStatus", statusParams);
			AppletConfig.setStatusSupplied = true;			
		}
		catch(JSException | NullPointerException ex)
		{
			System.out.println("setStatus(String msg, int msgCode) is not supplied");
			AppletConfig.setStatusSupplied = false;			
		}
		
		Object[] timerParams= {"00.00"};
		try
		{
			window.call("setTimer", timerParams);
			AppletConfig.setTimerSupplied = true;			
		}
		catch(JSException | NullPointerException ex)
		{
			System.out.println("setTime(String msg) is not supplied");
			AppletConfig.setTimerSupplied = false;			
		}	
	}
}
