/*
 * Shows a fixed, non-resizable guide window with an absolute layout. It holds an operating-system
 * specific guide image and a finish button whose GuideCloseListener disposes the frame. The frame
 * is kept in a static field, so each new UserGuide replaces the frame that the listener closes.
 */
package com.dalsaza.mediaserver;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class UserGuide{

	private Container contentPane;
	private JLabel guideImage;
	private Dimension d;
	public static JFrame frame;
	private JButton finishButton;

	public UserGuide(){

		frame = new JFrame();
		d = Toolkit.getDefaultToolkit().getScreenSize();
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		String title = "User Guide Screen";
		frame.setTitle(title);
		frame.setIconImage(Toolkit.getDefaultToolkit().getImage(UserGuide.class.getResource("/com/dalsaza/mediaserver/" + IconPaths.windowIcon)));
		// Centres a 1000 by 600 frame; on a 1920 by 1080 screen that is x 460, y 240.
		// setLocationRelativeTo below centres it again.
		frame.setBounds(d.width/2-500, d.height/2-300, 1000, 600);
		frame.setResizable(false);
		contentPane = frame.getContentPane();
		// A null layout means every child needs explicit bounds.
		contentPane.setLayout(null);
		if(OsDetector.isMac()||OsDetector.isLinux()){
			guideImage = new JLabel(new ImageIcon(UserGuide.class.getResource("/com/dalsaza/mediaserver/res/mac_linux_guide.jpg")));
			// The 1024 by 640 image is larger than the 1000 by 600 frame, so its right and bottom
			// edges are clipped.
			guideImage.setBounds(0,0,1024,640);
		}
		else if(OsDetector.isWindows()){
			guideImage = new JLabel(new ImageIcon(UserGuide.class.getResource("/com/dalsaza/mediaserver/res/windows_guide.jpg")));
			// Shifted up by 68 pixels, so the top of the Windows image is cut off.
			guideImage.setBounds(0,-68,1024,640);
		}
		finishButton = new JButton(new ImageIcon(UserGuide.class.getResource("/com/dalsaza/mediaserver/res/finish_default.png")));
		finishButton.setBounds(520,480,100,97);
		finishButton.setFocusPainted(false);
		finishButton.setMargin(new Insets(0,0,0,0));
		finishButton.setContentAreaFilled(false);
		finishButton.setBorderPainted(false);
		finishButton.setOpaque(false);
		finishButton.setToolTipText("Press to dissmiss the screen");
		finishButton.setPressedIcon(new ImageIcon(UserGuide.class.getResource("/com/dalsaza/mediaserver/res/finish_onpress.png")));
		// Added before the image, so the button gets the lower index and Swing paints it on top of
		// the image.
		contentPane.add(finishButton);
		contentPane.add(guideImage);
		finishButton.addActionListener(new GuideCloseListener(UserGuide.this));
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}  
}
