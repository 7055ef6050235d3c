package pl.edu.agh.zpi.api;

import java.io.Serializable;

/**
 * Klasa zawierająca parametry konfiguracyjne symulacji
 * Obiekt tej klasy jest atrybutem obiektu Simulation
 */
public class SimulationConfig implements Serializable {

	/**
	 * Keep this value fixed: changing it makes configurations serialized earlier fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 499248826210811185L;
	/**
	 * Liczba wątków wykonujących agentów
	 */
	public int threadNumber;

	/**
	 * Maksymalny czas przetwarzania agenta (w milisekundach)
	 * Ustawienie wartości 0 ustawi nieskończoną liczbę milisekund
	 */
	public long maxAgentProcessingTime;

	/**
	 * Długość cyklu symulacji (w milisekundach)
	 */
	public long cycleLength;

	/**
	 * Maksymalna dozwolona szybkość poruszania się agenta na mapie,
	 * wyrażona jako współczynnik jednostek/(cykl * WORLD_SCALE_FACTOR) 
	 */
	public double maxSpeed;

	/**
	 * Wartość milisekund, po której symulacja ma się zatrzymać (symulowanego czasu)
	 * Ustawienie wartości -1 spowoduje, że symulacja nie zatrzyma się samoczynnie
	 */
	public long finishWhenTimeElapses;

	/**
	 * Liczba żywych agentów, po osiągnięciu której symulacja ma zostać zatrzymana
	 * Domyślna wartość 0
	 */
	public int finishWhenAgentQuantityDropsTo;

	/**
	 * Liczba żywych agentów, po osiągnięciu której symulacja ma zostać zatrzymana
	 * Ustalenie wartości -1 spowoduje, że symulacja nie zatrzyma się samoczynnie
	 */
	public int finishWhenAgentQuantityRisesTo;


	/**
	 * Defaults are 4 threads, a 100 ms agent limit and 50 ms cycles. There is no time limit (-1),
	 * the simulation stops when no agent is alive (0), and there is no upper agent limit (-1).
	 */
	public SimulationConfig() {
		//domyślne wartości
		threadNumber = 4;
		maxAgentProcessingTime = 100;
		cycleLength = 50;
		maxSpeed = 1;
		finishWhenTimeElapses = -1;
		finishWhenAgentQuantityDropsTo = 0;
		finishWhenAgentQuantityRisesTo = -1;
	}

	/**
	 * Values are stored as given with no range checks, so -1 and 0 keep the meanings documented on
	 * each field.
	 */
	public SimulationConfig(int threadNumber, long maxAgentProcessingTime, long cycleLength, 
			double maxSpeed, long finishWhenTimeElapses, int finishWhenAgentQuantityDropsTo,
			int finishWhenAgentQuantityRisesTo) {
		this.threadNumber = threadNumber;
		this.maxAgentProcessingTime = maxAgentProcessingTime;
		this.cycleLength = cycleLength;
		this.maxSpeed = maxSpeed;
		this.finishWhenTimeElapses = finishWhenTimeElapses;
		this.finishWhenAgentQuantityDropsTo = finishWhenAgentQuantityDropsTo;
		this.finishWhenAgentQuantityRisesTo = finishWhenAgentQuantityRisesTo;
	}

	/**
	 * Porównywanie dwóch konfiguracji
	 * @param obj drugi obiekt konfiguracji
	 * @return true, jeśli konfiguracje są identyczne, false w przeciwnym przypadku
	 */
	@Override
	public boolean equals(Object obj) {
		// Returns false for null too, because instanceof never matches null.
		if(!(obj instanceof SimulationConfig))
			return false;
		SimulationConfig sc = (SimulationConfig) obj;
		if(this.threadNumber != sc.threadNumber)
			return false;
		if(this.maxAgentProcessingTime != sc.maxAgentProcessingTime)
			return false;
		if(this.cycleLength != sc.cycleLength)
			return false;
		// The doubles are compared with !=, so NaN never equals itself and 0.0 equals -0.0.
		if(this.maxSpeed != sc.maxSpeed)
			return false;
		if(this.finishWhenTimeElapses != sc.finishWhenTimeElapses)
			return false;
		if(this.finishWhenAgentQuantityDropsTo != sc.finishWhenAgentQuantityDropsTo)
			return false;
		if(this.finishWhenAgentQuantityRisesTo != sc.finishWhenAgentQuantityRisesTo)
			return false;
		return true;
	}

	/**
	 * Wypisanie konfiguracji
	 * @return sformatowany String zawierający konfigurację
	 */
	@Override
	public String toString() {
		// Each line ends with %n, the platform line separator.
		StringBuffer buffer = new StringBuffer();
		buffer.append(String.format("threadNumber=%d%n",threadNumber));
		buffer.append(String.format("maxAgentProcessingTime=%d%n",maxAgentProcessingTime));
		buffer.append(String.format("cycleLength=%d%n",cycleLength));
		// %f prints six decimals in the default locale, so 1 becomes 1.000000 and the decimal
		// separator may be a comma.
		buffer.append(String.format("maxSpeed=%f%n",maxSpeed));
		buffer.append(String.format("finishWhenTimeElapses=%d%n",finishWhenTimeElapses));
		buffer.append(String.format("finishWhenAgentQuantityDropsTo=%d%n",finishWhenAgentQuantityDropsTo));
		buffer.append(String.format("finishWhenAgentQuantityRisesTo=%d%n",finishWhenAgentQuantityRisesTo));
		return buffer.toString();
	}
}
