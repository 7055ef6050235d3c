/*
 * Shows a modal form that collects how many agent instances to add, a start delay in milliseconds
 * and an argument string, then hands them back to the caller. The constructor builds the
 * fixed-position components. showDialog blocks while the dialog is open, and the button handler
 * fills or clears the result array before closing, so showDialog returns whatever the handler left
 * there.
 */
package pl.edu.agh.zpi.gui;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import pl.edu.agh.zpi.api.Scheduler;

public class AddAgentDialog extends JDialog implements ActionListener {

    // komponenty okna dialogowego
    JSpinner numberSpinner;
    JSpinner delaySpinner;
    private JTextField textField;
    JButton btnCancel;
    JButton btnOk;
    /**
     * Result of the last button press: quantity, delay and argument text in that order, or null
     * after cancel.
     */
    Object[] agent;

    public AddAgentDialog(MainWindow mainWindow) {
        super(mainWindow, "Add agent instances(s)", true);
        setSize(226, 250);
        initialize();
        // Called after setSize so that centring on the screen uses the final dialog size.
        setLocationRelativeTo(null);
    }

    public Object[] showDialog() {
        // The dialog is modal, so this call blocks until the dialog is disposed or closed.
        this.setVisible(true);
        if (agent != null)
            return agent;
        else
            return null;
    }

    private void initialize() {

        JLabel quantityLabel = new JLabel("Quantity");
        quantityLabel.setBounds(0, 10, 100, 32);
        quantityLabel.setHorizontalAlignment(SwingConstants.CENTER);
        numberSpinner = new JSpinner();
        numberSpinner.setBounds(100, 10, 110, 32);
        numberSpinner.setModel(new SpinnerNumberModel(1, 0, 1000, 1));

        JLabel delayLabel = new JLabel("Delay[ms]");
        delayLabel.setBounds(0, 52, 100, 32);
        delayLabel.setHorizontalAlignment(SwingConstants.CENTER);
        delaySpinner = new JSpinner();
        delaySpinner.setBounds(100, 52, 110, 32);
        // The delay spinner steps by the simulation's cycle length. With a cycle length of 100,
        // the arrows move 0, 100, 200. Typed values only have to stay within the model's bounds.
        Long step = Scheduler.getInstance().getSimulation().getConfig().cycleLength;
        delaySpinner.setModel(new SpinnerNumberModel(new Long(0), new Long(0), new Long(86400000), step));

        // With a null layout, each component gets its size and position only from its own
        // setBounds call.
        getContentPane().setLayout(null);
        getContentPane().add(quantityLabel);
        getContentPane().add(numberSpinner);
        getContentPane().add(delayLabel);
        getContentPane().add(delaySpinner);

        btnOk = new JButton("");
        btnOk.setIcon(new ImageIcon(getClass().getResource("/resources/accept.png")));
        btnOk.setBounds(58, 170, 42, 42);
        getContentPane().add(btnOk);

        btnCancel = new JButton("");
        btnCancel.setIcon(new ImageIcon(getClass().getResource("/resources/cancel.png")));
        btnCancel.setBounds(112, 170, 42, 42);
        getContentPane().add(btnCancel);

        JLabel lblArgumentsString = new JLabel("Arguments String");
        lblArgumentsString.setBounds(10, 94, 200, 32);
        getContentPane().add(lblArgumentsString);

        textField = new JTextField();
        textField.setBounds(0, 126, 220, 32);
        getContentPane().add(textField);
        textField.setColumns(10);
        Font f = new Font("Courier New", Font.PLAIN, 14);
        textField.setFont(f);


        btnCancel.addActionListener(this);
        btnOk.addActionListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Any source other than the OK button is handled as cancel.
        if (source.equals(btnOk)) {

            // Quantity comes back as an Integer and delay as a Long, matching their spinner
            // models.
            agent = new Object[]{numberSpinner.getValue(), delaySpinner.getValue(),
                    textField.getText()};
            dispose();

        } else {
            agent = null;
            dispose();
        }
    }
}
