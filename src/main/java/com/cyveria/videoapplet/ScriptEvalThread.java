/*
 * Evaluates one JavaScript command in the owner's page window on a thread of its own. It makes up
 * to 20 attempts, 200 ms apart after the first, and logs the command if every attempt fails.
 */
package com.cyveria.videoapplet;

class ScriptEvalThread extends Thread {

	
	final String command;
	final JsCommandThread owner;
	
	
	ScriptEvalThread(JsCommandThread owner, String command)
	{		
		this.owner= owner;
		this.command= command;		
	}		
	
	public void run() {
		
		boolean complete= false;
		int loop= 0;
		
		while(! complete && loop < 20)
		{
			try{
				if (++loop > 1)
				{
					Thread.sleep(200);
				}
				CyveriaVideoApplet.SystemOutPrintlnWithTime("eval " + command);
				
				// Any exception here, including one from a null window, counts as a failed attempt
				// and leads to a retry.
				owner.window.eval(command);		
				
				complete= true;
			}
			catch(Exception ex)
			{
				CyveriaVideoApplet.SystemOutPrintlnWithTime("Exception " + ex);
				CyveriaVideoApplet.SystemOutPrintlnWithTime("Trying to execute command again...");	
			}	
		}
		
		if (loop == 20 && ! complete)
		{
			CyveriaVideoApplet.SystemOutPrintlnWithTime("Failed to execute the following command!: " + command);
		}
	}
}
