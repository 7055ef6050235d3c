/*
 * Holds a simulation's name, SimulationConfig and list of AgentInstances, and saves and loads them
 * as .sim text files in the application's simulations directory. toString builds the file text:
 * the config text, a line separator, then one line per agent instance. readFromFile parses that
 * layout back, and equals and isSaved compare simulations by that text.
 */
package pl.edu.agh.zpi.api;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

import pl.edu.agh.zpi.gui.Application;

/**
 * This class contains simulation data.
 *
 */
public class Simulation implements Serializable {
	
	private static final long serialVersionUID = 4050215685064302055L;
	
	
	private String name;
	private SimulationConfig simulationConfig;
	private LinkedList<AgentInstance> agentInstances;

	public Simulation (String name) {
		this.name = name;
		this.simulationConfig = new SimulationConfig();
		this.agentInstances = new LinkedList<AgentInstance>();
	}

	/**
	 * Keeps the given config and list references, so later changes to those objects show up here.
	 */
	public Simulation (String name, SimulationConfig simulationConfig, LinkedList<AgentInstance> agentInstances) {
		this.name = name;
		this.simulationConfig = simulationConfig;
		this.agentInstances = agentInstances;
	}

	/**
	 * Synchronized with setConfig so that a replaced config is visible to the scheduler thread.
	 */
	public synchronized SimulationConfig getConfig() {
		return simulationConfig;
	}

	public synchronized void setConfig(SimulationConfig simulationConfig) {
		this.simulationConfig = simulationConfig;
	}

	/**
	 * Returns the live list, so callers' changes alter this simulation.
	 */
	public LinkedList<AgentInstance> getAgentInstances() {
		return agentInstances;
	}

	public void setAgentInstances(LinkedList<AgentInstance> agentInstances) {
		this.agentInstances = agentInstances;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Saves data to file as text in following format: <br>
	 * threadNumber=6 <br>
	 * maxAgentProcessingTime=30000 <br>
	 * cycleLength=20 <br>
	 * maxSpeed=0 <br>
	 * finishWhenTimeElapses=-1 <br>
	 * finishWhenAgentQuantityDropsTo=-1 <br>
	 * finishWhenAgentQuantityRisesTo=-1 <br>
	 * <br>
	 * package.FirstAgent delay param1 param2 param3 etc. <br>
	 * package.SecondAgent delay param1 param2 etc. <br>
	 *
	 */
	public void saveToFile(String filepath) throws FileNotFoundException {
		PrintWriter out = null;
		try {
			if(filepath == null) {
				// With a null path the simulation name is used; .sim is added when missing, so
				// "demo" and "demo.sim" both write demo.sim.
				filepath = name;
			}
			if( !filepath.endsWith(".sim") ) {
				filepath += ".sim";
			}
			// PrintWriter creates or truncates the file; its FileNotFoundException is rethrown,
			// and the writer is closed in finally.
			out = new PrintWriter(Application.getSimulationsDirectory()+filepath);
			out.print(toString());
		} catch (FileNotFoundException e) {
			throw e;
		} finally {
			if(out!=null)
				out.close();
		}
	}
	
	public static Simulation readFromFile(String filepath) throws FileNotFoundException, IOException {
		// read in the default charset, and the file is closed again
		List<String> fileContentList = FileUtils.readLines(new File(filepath), Charset.defaultCharset());
		String[] fileContent = fileContentList.toArray(new String[fileContentList.size()]);
		
		// A file of fewer than seven lines is a parse error too.
		if( fileContent.length < 7 )
			throw new IOException("Could not parse simulation file");
		// Each of the first seven lines must match its key exactly, in this fixed order.
		if( !fileContent[0].matches("threadNumber=[0-9]+") )
			throw new IOException("Could not parse simulation file");
		if( !fileContent[1].matches("maxAgentProcessingTime=[0-9]+") )
			throw new IOException("Could not parse simulation file");
		if( !fileContent[2].matches("cycleLength=[0-9]+") )
			throw new IOException("Could not parse simulation file");
		// Accepts a comma or a dot as the decimal mark, so "maxSpeed=1,5" becomes 1.5; an empty
		// value or a lone sign also matches, and parseDouble then throws NumberFormatException.
		if( !fileContent[3].matches("maxSpeed=[-+]?[0-9]*[\\.\\,]?[0-9]*") )
			throw new IOException("Could not parse simulation file");
		if( !fileContent[4].matches("finishWhenTimeElapses=[-+]?[0-9]+") )
			throw new IOException("Could not parse simulation file");
		if( !fileContent[5].matches("finishWhenAgentQuantityDropsTo=[-+]?[0-9]+") )
			throw new IOException("Could not parse simulation file");
		if( !fileContent[6].matches("finishWhenAgentQuantityRisesTo=[-+]?[0-9]+") )
			throw new IOException("Could not parse simulation file");

		// Each offset is the key length plus the '=', so "threadNumber=" is 13 characters and
		// "threadNumber=6" yields 6.
		int threadNumber = Integer.parseInt(fileContent[0].substring(13));
		long maxAgentProcessingTime = Long.parseLong(fileContent[1].substring(23));
		long cycleLength = Long.parseLong(fileContent[2].substring(12));
		double maxSpeed = Double.parseDouble(fileContent[3].substring(9).replace(',','.'));
		long finishWhenTimeElapses = Long.parseLong(fileContent[4].substring(22));
		int finishWhenAgentQuantityDropsTo = Integer.parseInt(fileContent[5].substring(31));
		int finishWhenAgentQuantityRisesTo = Integer.parseInt(fileContent[6].substring(31));
		
		SimulationConfig simulationConfig = new SimulationConfig(threadNumber, maxAgentProcessingTime, cycleLength, maxSpeed, 
				finishWhenTimeElapses, finishWhenAgentQuantityDropsTo, finishWhenAgentQuantityRisesTo);
		
		LinkedList<AgentInstance> agents = new LinkedList<AgentInstance>();
		try {
			// Agents start at index 8, so index 7 is skipped whatever it holds; empty lines are
			// ignored.
			for(int i=8; i<fileContent.length; i++) {
				if(!fileContent[i].equals("")) {
					// A limit of 3 keeps all parameters in one string: "pkg.A 5 x y" gives class
					// pkg.A, delay 5 and args "x y". A line without a delay throws, and that
					// becomes an IOException.
					String[] line = fileContent[i].split(" ", 3);
					String agentClassName = line[0];
					long delay = Long.parseLong(line[1]);
					String argsString = (line.length==2)? "" : line[2];
					agents.add(new AgentInstance(agentClassName, delay, argsString));
				}
			}
		}catch(Exception e) {
			throw new IOException("Could not parse simulation file");
		}
		
		// The name is the last path element without .sim, so with a "/" separator "sims/demo.sim"
		// gives "demo".
		String[] simulationNameTokens = filepath.split(Pattern.quote(File.separator));
		String simulationName = simulationNameTokens[simulationNameTokens.length-1];
		simulationName = simulationName.replaceAll("\\.sim$", "");
		
		return new Simulation(simulationName, simulationConfig, agents);
	}
	
	public boolean isSaved() {
		// True only when the file named after the simulation exists, parses, and gives the same
		// text as this simulation; any read or parse error counts as unsaved.
		String filepath =  Application.getSimulationsDirectory() + getName()+".sim";
		
		if(!new File(filepath).exists()) {
			return false;
		}
		
		try {
			Simulation sim = Simulation.readFromFile(filepath);
			
			if(!equals(sim))
				return false;
			
			return true;
		}
		catch(Exception e) {
			return false;
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		// Compares toString output only, so names are ignored and two simulations with the same
		// config and agents are equal.
		return toString().equals(obj.toString());
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append(simulationConfig.toString());
		buffer.append(System.lineSeparator());
		
		// One line per agent, in list order, each ended by the platform separator.
		for(AgentInstance agentInstance : agentInstances) {
			buffer.append(agentInstance.toString());
			buffer.append(System.lineSeparator());
		}
		
		return buffer.toString();
	}
}
