/*
 * Modal dialog that lets the user type a message and returns it from showDialog, or null when
 * cancelled.
 */
package pl.edu.agh.zpi.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;

public class SendMessageDialog extends JDialog implements ActionListener {

	JTextArea textArea;
	JButton btnOk;
	JButton btnCancel;
	/**
	 * Result of the last button press: the typed text after OK, null after Cancel; closing the
	 * window any other way leaves it unchanged.
	 */
	String text;

	public SendMessageDialog(MainWindow mainWindow) {
		super(mainWindow, "Send message", true);

		initialize();
	}

	/**
	 * Because the dialog is modal, setVisible blocks until a button disposes it, so text is
	 * already set when it is read.
	 */
	public String showDialog() {
		setVisible(true);
		if (text != null)
			return new String(text);
		else
			return null;
	}

	private void initialize() {
		setSize(255, 160);
		setResizable(false);
		setBounds(562, 250, 255, 160);

		btnOk = new JButton("");
		btnOk.setBounds(79, 87, 42, 42);
		btnOk.setIcon(new ImageIcon(getClass()
				.getResource("/resources/accept.png")));
		// With a null layout every child is placed only by its own setBounds values.
		getContentPane().setLayout(null);
		
		textArea = new JTextArea();
		textArea.setBounds(0, 0, 250, 75);
		
		getContentPane().add(textArea);
		getContentPane().add(btnOk);
		
		btnCancel = new JButton("");
		btnCancel.setBounds(133, 87, 42, 42);
		btnCancel.setIcon(new ImageIcon(getClass()
				.getResource("/resources/cancel.png")));
		btnCancel.addActionListener(this);
		btnOk.addActionListener(this);
		getContentPane().add(btnCancel);
	}

	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		if (o.equals(btnOk)) {
			text = textArea.getText();
			dispose();
		} else {
			text = null;
		}
		dispose();
	}
}
