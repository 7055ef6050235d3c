/*
 * Shows a list of agents as a read-only three-column Swing table, sorted into status groups with
 * an empty separator row between groups. updateAgents sorts the incoming list, records the table
 * rows of the separators and reports where a previously selected row has moved to. getAgentIndex,
 * getValueAt and getAgent map a table row back to a list index by subtracting the separators above
 * it, so the row count is agents plus separators.
 */
package pl.edu.agh.zpi.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import pl.edu.agh.zpi.api.Agent;

public class AgentTableModel extends AbstractTableModel {
	private List<Agent> sortedAgents = new ArrayList<Agent>();
	/**
	 * Table row numbers, not list indices, of the separator rows, in ascending order because they
	 * are added while walking the sorted list.
	 */
	private List<Integer> separators = new ArrayList<Integer>();

	/**
	 * Sorts the given list in place and keeps it by reference, so the caller's list is reordered.
	 * index is a row of the old table; the result is that agent's row in the new table, or -1 when
	 * the list is empty, the old row was a separator or negative, or no agent with that id
	 * remains.
	 */
	public int updateAgents(List<Agent> agents, int index) {
		if (agents.size() == 0) {
			sortedAgents = agents;
			separators.clear();

			fireTableDataChanged();
		
			return -1;
		}
		
		// The old row is resolved before separators are rebuilt, while they still describe the old
		// table.
		int newIndex = getAgentIndex(index);
		Agent oldAgent = null;
		
		if (newIndex > -1)
				oldAgent = sortedAgents.get(newIndex);
		
		Collections.sort(agents, comp);
		separators.clear();
		
		int currentGroup = mapStatus(agents.get(0).getStatus());
		int i = 0;
		int result = -1;
	
		for (Agent a: agents) {
			// Entering a higher group reserves the current row for a separator and moves this
			// agent down one row; e.g. groups -1,-1,0,1 give rows a,b,sep,c,sep,d and separators
			// [2,4].
			if (mapStatus(a.getStatus()) > currentGroup) {
				currentGroup = mapStatus(a.getStatus());
				separators.add(i);
				i++;
			}
			
			if (newIndex > -1 && a.getId().equals(oldAgent.getId()))
				result = i;
			
			i++;
		}
		
		sortedAgents = agents;
		fireTableDataChanged();
		
		return result;
	}
	
	/**
	 * Example with separators [2,4]: row 5 lies past both, giving 5-2=3; row 4 hits a separator
	 * and gives -1; row -1 passes through unchanged.
	 */
	private int getAgentIndex(int row) {
		int newIndex = row;
		
		for (int sep: separators) {
			if (row > sep)
				newIndex--;
			
			if (row == sep)
				return -1;
		}
		
		return newIndex;
	}
	
	@Override
	public int getColumnCount() {
		return 3;
	}

	@Override
	public int getRowCount() {
		return sortedAgents.size() + separators.size();
	}

	@Override
	public Object getValueAt(int row, int column) {
		int newIndex = row;
		
		// Same row mapping as getAgentIndex, but a separator row shows empty text in every column.
		for (int sep: separators) {
			if (row > sep)
				newIndex--;
			
			if (row == sep)
				return "";
		}
		
		Agent a = sortedAgents.get(newIndex);
		
		switch (column) {
		case 0:
			return a.getUniqueId();
		case 1:
			return (a.getGlobalId() != null) ? a.getGlobalId() : "";
		case 2:
			return a.getPrintableStatus();
		default:
			return null;
		}
	}
	
	@Override
	public String getColumnName(int columnIndex) {
		switch (columnIndex) {
		case 0:
			return "Id";
		case 1:
			return "Global Id";
		case 2:
			return "Status";
		default:
			return "dupa";
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	/**
	 * Folds statuses into ordered groups by enum ordinal: those before DELAYED are -1, DELAYED is
	 * 0, and those after are 1.
	 */
	private static int mapStatus(Agent.Status status) {
		if (status.ordinal() < Agent.Status.DELAYED.ordinal())
			return -1;
		if (status == Agent.Status.DELAYED)
			return 0;
		else
			return 1;
	}

	private static Comparator<Agent> comp = new Comparator<Agent>() {

		@Override
		public int compare(Agent a1, Agent a2) {
			// Agents in different groups order by status ordinal, which agrees with group order
			// because each group covers a contiguous ordinal range.
			if (mapStatus(a1.getStatus()) != mapStatus(a2.getStatus()))
				return a1.getStatus().ordinal() - a2.getStatus().ordinal();
			
			// Within the DELAYED group the earliest timeout expiry comes first; equal expiries
			// fall through to the id comparison.
			if (mapStatus(a1.getStatus()) == 0) {
				long compareRes = a1.getTimeoutExpiry() - a2.getTimeoutExpiry();
				
				if (compareRes < 0)
					return -1;
				if (compareRes > 0)
					return 1;
			}
				
			String uniqueID1 = a1.getId();
			String globalID1 = a1.getGlobalId();
			String uniqueID2 = a2.getId();
			String globalID2 = a2.getGlobalId();
			
			// Without global ids, ids sharing the text up to '#' compare by the number after it,
			// so x#2 sorts before x#10; otherwise they compare as plain strings.
			if (globalID1 == null && globalID2 == null) {
				int hashPos1 = uniqueID1.indexOf('#');
				int hashPos2 = uniqueID2.indexOf('#');
				
				if (uniqueID1.substring(0, hashPos1 + 1).equals(uniqueID2.substring(0, hashPos2 + 1)))
					return Integer.compare(Integer.parseInt(uniqueID1.substring(hashPos1 + 1)), 
							Integer.parseInt(uniqueID2.substring(hashPos1 + 1)));
				else
					return uniqueID1.compareTo(uniqueID2);
			}
			
			// Agents that have a global id sort before those that have none.
			if (globalID1 == null)
				return 1;
			if (globalID2 == null)
				return -1;
			
			return globalID1.compareTo(globalID2);
		}
		
	};
	
	/**
	 * Returns null for a separator row.
	 */
	public Agent getAgent(int row) {		
		int newIndex = getAgentIndex(row);
		
		if (newIndex > -1)
				return sortedAgents.get(newIndex);
		else
			return null;
	}
}
