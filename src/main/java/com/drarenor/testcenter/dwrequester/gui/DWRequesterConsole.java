/*
 * Provides a desktop window that starts and stops DWRequesterServer and shows everything written
 * to System.out and System.err. initial() builds the frame, routes both streams into the text
 * pane, starts the server and opens the homepage in the browser. The Start and Stop buttons call
 * onStart and onStop, which toggle each other's enabled state so only the opposite action is
 * offered. Output from any thread reaches the pane through updateTextPane.
 */
package com.drarenor.testcenter.dwrequester.gui;

import com.drarenor.testcenter.dwrequester.DWRequesterServer;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class DWRequesterConsole {
	
	private static final String DEFAULT_URL = "http://localhost:{{port}}/testcenter";
	
	private JFrame frame = new JFrame();

	private JPanel panel = new JPanel();
	
	private JButton startServerButton = new JButton();
	
	private JButton stopServerButton = new JButton();
	
	private JButton clearButton = new JButton();
	
	private JScrollPane scrollPane = new JScrollPane();
	
	private JTextPane textPane = new JTextPane();

	/**
	 * Call this once to show the console. It starts the server itself, so the Start button is
	 * already disabled when the window appears.
	 */
	public void initial() throws Exception
	{
		startServerButton.setText("Start Server");
		startServerButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				try {
					// Failures are only printed, and after redirection their stack traces appear
					// in the text pane.
					onStart();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		stopServerButton.setText("Stop Server");
		stopServerButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				try {
					onStop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		clearButton.setText("Clear");
		clearButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				textPane.setText("");
			}
		});
		
		panel.add(startServerButton);
		panel.add(stopServerButton);
		panel.add(clearButton);
		
		// While the pane has focus it is read-only, and it becomes editable again when focus
		// leaves.
		textPane.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent e) {
				textPane.setEditable(true);
			}
			public void focusGained(FocusEvent e) {
				textPane.setEditable(false);
			}
		});
		scrollPane.setViewportView(textPane);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		frame.add(panel, BorderLayout.NORTH);
		frame.add(scrollPane, BorderLayout.CENTER);
		frame.setTitle("Drarenor Test Center Console");
		// Closing the window exits the JVM, which also ends the server.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(600, 400);
		frame.setLocation(0, 0);
		// Centering on the screen here overrides the earlier setLocation(0, 0).
		frame.setLocationRelativeTo(null);
		frame.setResizable(false);
		frame.setVisible(true);
		
		// Redirecting before onStart makes the startup messages appear in the pane rather than on
		// the original console.
		redirectSystemStreams();
		
		// Start the server and open the homepage in the browser
		onStart();
		String port = DWRequesterServer.getPort();
		URI uri = new URI(DEFAULT_URL.replace("{{port}}", port));
		// Desktop.browse opens the homepage with the system's default browser.
		Desktop.getDesktop().browse(uri);
	}
	
	private void onStart() throws Exception
	{
		DWRequesterServer.serverStart();
		System.out.println("Server starts at port: " + DWRequesterServer.getPort());
		URI uri = new URI(DEFAULT_URL.replace("{{port}}", DWRequesterServer.getPort()));
		System.out.println("Homepage URL: " + uri.toString());
		String workingDirectory = System.getProperty("user.dir");
		System.out.println("working directory: " + workingDirectory);
		// These checks use paths relative to the working directory printed above. The absolute
		// path and exists flag show whether the app was launched from the folder that holds
		// WebContent and config.
		File test = new File("./WebContent/views/dwrequester/html/index/index.html");
		System.out.println("file check: ./WebContent/views/dwrequester/html/index/index.html");
		System.out.println(">>>absolute path: " + test.getAbsolutePath());
		System.out.println(">>>exists: " + test.exists());
		
		test = new File("./config/config.properties");
		System.out.println("file check: ./config/config.properties");
		System.out.println(">>>absolute path: " + test.getAbsolutePath());
		System.out.println(">>>exists: " + test.exists());
		startServerButton.setEnabled(false);
		stopServerButton.setEnabled(true);
	}
	
	private void onStop() throws Exception
	{
		DWRequesterServer.serverStop();
		System.out.println("Server has stopped.");
		startServerButton.setEnabled(true);
		stopServerButton.setEnabled(false);
	}
	
	private void redirectSystemStreams() {
		OutputStream out = new OutputStream() {
			@Override
			public void write(final int b) throws IOException {
				// Each byte becomes one char by a plain cast, e.g. 65 gives 'A'. The array
				// overload instead decodes the range with the platform default charset.
				updateTextPane(String.valueOf((char) b));
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				updateTextPane(new String(b, off, len));
			}

			@Override
			public void write(byte[] b) throws IOException {
				write(b, 0, b.length);
			}
		};

		// Both PrintStreams autoflush, so each println reaches the pane without an explicit flush.
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(out, true));
	}

	private void updateTextPane(final String text) {
		// Writes can come from server threads, and Swing documents must be changed on the event
		// thread, so the insertion is queued with invokeLater.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Document doc = textPane.getDocument();
				try {
					doc.insertString(doc.getLength(), text, null);
				} catch (BadLocationException e) {
					throw new RuntimeException(e);
				}
				// Moving the caret to the end keeps the newest output in view.
				textPane.setCaretPosition(doc.getLength() - 1);
			}
		});
	}
}
