package pl.edu.agh.zpi.api;

/**
 * Wiadomość przesyłana między agentami (lub z GUI, nadawca "GUI").
 */
public class Message {
	/**
	 * Id nadawcy.
	 */
	private String sender;

	/**
	 * Treść wiadomości (free format); {@link MessageQueue} dopasowuje do niej wzorzec.
	 */
	private String content;

	/**
	 * Sender and content are stored as given; neither is checked for null or empty.
	 */
	public Message(String sender, String content) {
		this.sender = sender;
		this.content = content;
	}

	public String getSender() {
		return sender;
	}

	public String getContent() {
		return content;
	}
}
