/*
 * Collects console and file log lines in two buffers guarded by the object's lock.
 * getConsoleOutput hands over and clears the console text, while flushToFile appends the file text
 * to the log file. The constructor deletes and recreates the file, so each LogBuffer begins with
 * an empty log.
 */
package pl.edu.agh.zpi.api;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class LogBuffer {
	private StringBuffer consoleBuffer = new StringBuffer();
	private StringBuffer fileBuffer;
	private String filePath;

	public LogBuffer(String logFilePath) {
		this.filePath = logFilePath;
		this.fileBuffer = new StringBuffer();
		
		try {
			File f = new File(filePath);
			// Deleting first empties an older log at the same path; an IOException from creating
			// it is ignored.
			f.delete();
			f.getParentFile().mkdirs();
			f.createNewFile();
		} catch (IOException e) {}
	}

	synchronized public void pushConsoleLog(String text) {
		consoleBuffer.append(text+"\n");
	}

	synchronized public void pushFileLog(String text) {
		// the text is kept as it is, ended by the platform line separator
		fileBuffer.append(text+System.lineSeparator());
	}
	
	synchronized public void flushToFile() {
		if(fileBuffer.length() > 0) {
			PrintWriter printWriter = null;
			try {
				// Append mode, so each flush adds to what earlier flushes wrote.
				printWriter = new PrintWriter(new FileWriter(filePath, true));
				printWriter.print(fileBuffer.toString());
			} catch (IOException e) {
				
			} finally {
				if (printWriter != null) {
					printWriter.close();
				}
			}
			
			// Cleared even when writing failed, so those lines are then dropped.
			fileBuffer.setLength(0);
		}
	}

	synchronized public String getConsoleOutput() {
		String result = "";

		if(consoleBuffer.length() > 0) {
			// Reading and clearing in one synchronized call means no pushed line is lost or
			// returned twice.
			result = consoleBuffer.toString();
			consoleBuffer.setLength(0);
		}

		return result;
	}
}
