/*
 * Shared icons loaded from the images folder relative to the working directory, plus a factory for
 * a borderless button showing a privacy message.
 */
package ch.galvovel.tools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class GUITools {

	private GUITools() {
	}

	public final static ImageIcon privacy16_icon = new ImageIcon("images/privacy16.png");
	public final static ImageIcon privacy_icon = new ImageIcon("images/privacy.png");

	public final static ImageIcon yes_icon = new ImageIcon("images/yes.png");
	public final static ImageIcon no_icon = new ImageIcon("images/no.png");

	public final static ImageIcon internet_icon = new ImageIcon("images/internet.png");
	public final static ImageIcon timing_icon = new ImageIcon("images/timing.png");

	public static JButton createPrivacyButton(String message)
	{
		// The HTML paragraph width of 250 wraps long messages both in the tooltip and in the
		// dialog the button opens.
		final String privacy_text = "<html><p width=250>"+message;
		JButton bt_privacy = new JButton(GUITools.privacy16_icon);
		bt_privacy.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		// tooltip
		bt_privacy.setToolTipText(privacy_text);

		bt_privacy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A fresh hidden frame serves as the dialog owner on each click.
				JOptionPane.showMessageDialog(new JFrame(),
						privacy_text,
						"Privacy information",
						JOptionPane.INFORMATION_MESSAGE,
						privacy_icon);
			}
		});
		return bt_privacy;
	}

}
