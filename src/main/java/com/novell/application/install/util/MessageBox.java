package com.novell.application.install.util;

import com.novell.application.install.InstallStatus;
import com.novell.application.install.images.ZipImage;
import com.novell.application.install.ui.FeButton;
import com.novell.application.install.ui.FeImagePanel;
import com.novell.application.install.ui.MultiLineFocusLabel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
*<p>Description: </p>
* <font size"-1" face="Arial, Helvetica">This class is used to display a generic message box.</font>
* <font size"-1" face="Arial, Helvetica"><p>You may change the button labels or the
* input text by using the proper methods.  The input field will not be visible if the
* addTextbox parameter is false in the constructor.</font>
* <font size"-1" face="Arial, Helvetica">
* <p><b>Methods:</b></p><ul>
* <li>MessageBox(<i>JFrame frame, String title, String message, int buttonType, int imageType, boolean addTextbox</i>)
* <li>MessageBox(<i>String title, String message, int buttonType, int imageType</i>)
* <li>MessageBox(<i>JFrame frame, String title, String message, int buttonType, int imageType, int iWidth, int iHeight</i>)
* <li>dispose()
* <ul>Disposes of the messageBox object
* <li>display()
* <ul>Returns an int identifying the button that was clicked.
* <li>setButtonLabel(<i>int buttonIndex, String label</i>)
* <ul> You can change the button label text of the first, second and third button (BUTTONS_USER1, BUTTONS_USER2, BUTTONS_USER3)
* <li>setInputText(<i>String text</i>)
* <ul> You can set the text of the input field if you selected a constructor with addTextbox set to true
* <li>getInputText()
* <ul> Returns a String with the input text that the user entered
* <li>setValidInput(<i>int inputType<br>
*<ul>
*<dl>
*<dt>  <code>ALPHA</code>
*<dd>      Only alphabetic characters are valid
*<dt>  <code>NUMERIC</code>
*<dd>      Only numbers are valid
*<dt>  <code>ALPHA_NUMERIC</code>
*<dd>     Only alphabetic and numeric characters are valid
*<dt><code>CUSTOM_ONLY</code>
*<dd>      Only the custom characters are valid
*</dl></ul>
* String customCharacters</i>)
* <ul>You may specify additional custom characters that you want to be valid for the input field.
* <ul>By default all alphabetic and numeric characters are valid but you can limit
* <ul>the input to fewer characters by specifying the input type.<p>
* <ul>For example: for alpha input plus the digits 1 to 5 you could specify<br>
* <ul>setValidInput(ALPHA, "12345", 500);<br>
* <ul>for numeric characters plus the letters a to e you could use<br>
* <ul>setValidInput(NUMERIC, "abcde", 500);<br>
* <ul>You can set a maximum input length so they don't overflow the visual results.
*</ul>
*/

public class MessageBox {

	/**
	* Box of type frame
	*/
	public MBFrame box;

	/**
	* Dialog version of box
	*/
	public MBDialog dbox;


	/**
	* Flag for Dispose
	*/
	public boolean disposeFlag = false;


	// Button types
	public static final int BUTTONS_USER1 = 0;		//Button 1
	/**
	 * Button types 0 to 2 show one to three user-labelled buttons. There is no type 5.
	 */
	public static final int BUTTONS_USER2 = 1;	    //Button 1 and 2
	public static final int BUTTONS_USER3 = 2;		//Buttons 1, 2, and 3
	public static final int BUTTONS_OK = 3;	//Default Single button "OK"
	public static final int BUTTONS_OKCANCEL = 4;	//"OK","CANCEL"
	public static final int BUTTONS_YESNO = 6;	  //"Yes","No"
	public static final int BUTTONS_YESNOCANCEL = 7; //"Yes","No","Cancel",
	public static final int BUTTONS_ENTERCANCEL = 8; //"Enter","Cancel"
	public static final int BUTTONS_RETRYCANCEL = 9; //"Retry","Cancel"

	/**
	* Return codes of button clicks
	*/
	public static final int EMPTY_BUTTON = 0;
	/**
	 * Codes returned by display(). EMPTY_BUTTON means the window was closed without a button
	 * click.
	 */
	public static final int OK_BUTTON = 1;
	public static final int CANCEL_BUTTON = 2;
	public static final int YES_BUTTON = 3;
	public static final int NO_BUTTON = 4;
	public static final int ENTER_BUTTON = 5;
	public static final int RETRY_BUTTON = 6;
	public static final int USER1_BUTTON = 7;
	public static final int USER2_BUTTON = 8;
	public static final int USER3_BUTTON = 9;

	/**
	* Valid input characters for input textbox
	*/
	public static final int ALPHA = 0;
	public static final int NUMERIC = 1;
	public static final int ALPHA_NUMERIC = 2;
	public static final int CUSTOM_ONLY = 3;

	/**
	 * These are the minimum window size, and also the default when no custom size is given.
	 */
	public static final int WIDTH = 380;
	public static final int HEIGHT = 150;
	public int setWidth = WIDTH;
	public int setHeight = HEIGHT;
	public boolean sizeSet = false;
	ToolKit toolKit = new ToolKit();


	/**
	* Constructor with default size that also calls display.
	* @param f a Frame to associate the message box
	* @param title the window title
	* @param msg the string for the label message
	*/
	public MessageBox(JFrame f, String title, String msg) {
		this(f, title, msg, BUTTONS_OK, ICON_EXCLAMATION, false);
	}

	/**
	* Constructor with default size and no parent window; calls display for BUTTONS_USER1 and BUTTONS_OK.
	* @param title the window title
	* @param msg the string for the label message
	* @param buttonType the button configuration defined in this class
	* @param imageType the image type defined in this class
	*/
	public MessageBox(String title, String msg, int buttonType, int imageType) {
		this(null, title, msg, buttonType, imageType, false);
	}

	/**
	* Constructor with default size; calls display for BUTTONS_USER1 and BUTTONS_OK.
	* @param f a Frame to associate the message box
	* @param title the window title
	* @param msg the string for the label message
	* @param buttonType the button configuration defined in this class
	* @param imageType the image type defined in this class
	*/
	public MessageBox(JFrame f, String title, String msg, int buttonType, int imageType) {
		this(f, title, msg, buttonType, imageType, false);
	}

	/**
	* Constructor with custom size; calls display for BUTTONS_USER1 and BUTTONS_OK.
	* @param f a Frame to associate the message box
	* @param title the window title
	* @param msg the string for the label message
	* @param buttonType the button configuration defined in this class
	* @param imageType the image type defined in this class
	* @param iWidth the custom width
	* @param iHeight the custom height
	*/
	public MessageBox(JFrame f, String title, String msg, int buttonType, int imageType, int iWidth, int iHeight) {
		setWidth = iWidth;
		setHeight = iHeight;
		sizeSet = true;
		// This constructor never adds an input field, so the setValidInput branch below never runs
		// here.
		boolean addInput = false;
		try {
			if( (f == null) ) {
				box = new MBFrame(this, title, msg, buttonType, imageType, addInput);
			}
			else {
				dbox = new MBDialog(this, f, title, msg, buttonType, imageType, addInput);
			}
			if (addInput == true)
				setValidInput(ALPHA_NUMERIC, "", 0);
	
			// BUTTONS_USER1 and BUTTONS_OK boxes without an input field are shown, waited on and
			// disposed inside the constructor. For every other type the caller must call display()
			// and dispose() itself.
			switch(buttonType) {
				case BUTTONS_USER1:
				case BUTTONS_OK:
					if( addInput != true ) {
						display();
						dispose();
					}
					break;
			}
		} catch(java.lang.Throwable t) {
			System.out.println("MessageBox Throwable caught");
			t.printStackTrace();
		}
	}

	/**
	* Constructor with default size; calls display for BUTTONS_USER1 and BUTTONS_OK without an input field.
	* @param f a Frame to associate the message box
	* @param title the window title
	* @param msg the string for the label message
	* @param buttonType the button configuration defined in this class
	* @param imageType the image type defined in this class
	* @param addInput whether to show an input text field
	*/
	public MessageBox(JFrame f, String title, String msg, int buttonType, int imageType, boolean addInput) {
		try {
			if( (f == null) ) {
				box = new MBFrame(this, title, msg, buttonType, imageType, addInput);
			}
			else {
				dbox = new MBDialog(this, f, title, msg, buttonType, imageType, addInput);
			}
			// An input box starts out accepting letters and digits, with the default length limit
			// of 500. Callers can narrow this afterwards through setValidInput.
			if (addInput == true) {
				setValidInput(ALPHA_NUMERIC, "", 0);
			}
			
			switch(buttonType) {
				case BUTTONS_USER1:
				case BUTTONS_OK:
					if( addInput != true ) {
						display();
						dispose();
					}
					break;
			}
		} catch(java.lang.Throwable t) {
			System.out.println("MessageBox Throwable caught");
			t.printStackTrace();
		}
	}

	/**
	* Displays the message box
	* @return the return code of which button was selected
	*/
	public int display() {
		int ans = EMPTY_BUTTON;
		//Suspend the install status thread while the box is shown
		Thread thread = null;
		int iSuspend = 0;
		// The install status thread is suspended only when a status with a live status thread
		// exists. iSuspend records this so resume is called only after a matching suspend.
		InstallStatus status = toolKit.getStatus();
	    if (status != null && status.getStatusThread() != null) {
	        thread = Thread.currentThread();
	        String sName = thread.getName();
	        // The current thread is renamed to this class name only while safeSuspend runs, and
	        // the old name is put back straight after.
	        thread.setName(this.getClass().getName());
	        status.safeSuspend(Thread.currentThread());
	        thread.setName(sName);
	        iSuspend = 1;
	    }

		// Exactly one of box or dbox is set by the constructor: box when no parent frame is given,
		// dbox otherwise. Both can be null only if construction threw.
		if (box != null)
			ans = box.display();
		else if (dbox != null) {
			ans = dbox.display();
		}
		if (iSuspend == 1) status.safeResume(thread);
		return ans;
	}

	public void setButtonLabel(int buttonId, String label)
	{
		if (box != null)
			box.setButtonLabel(buttonId, label);
		else if (dbox != null) {
			dbox.setButtonLabel(buttonId, label);
		}
	}

	public void setInputText(String inputText)
	{
		if (box != null)
			box.setInputText(inputText);
		else if (dbox != null) {
			dbox.setInputText(inputText);
		}
	}
	
	public String getInputText()
	{
		if (box != null)
			return box.getInputText();
		else if (dbox != null) {
			return dbox.getInputText();
		}
		else {
			return null;
		}
	}

	public void setValidInput(int inputType, String customCharacters, int maxInputLength)
	{
		if (box != null)
			box.setValidInput(inputType, customCharacters, maxInputLength);
		else if (dbox != null) {
			dbox.setValidInput(inputType, customCharacters, maxInputLength);
		}
	}

	/**
	* Dispose the message box
	*/
	public void dispose() {
		// A second dispose only prints a stack trace and returns, so the window is never disposed
		// twice.
		if (disposeFlag == true) {
			Exception e = new Exception("Duplicate Dispose");
			e.printStackTrace();
			return;
		}

		disposeFlag = true;
		//Wrap invokeLater in a try to catch and print any creation errors
		try {
			// The actual window disposal is queued onto the event dispatch thread, so it takes
			// place after dispose() has returned.
			SwingUtilities.invokeLater(  new Runnable() {
				public void run() {
					if (box != null)
						box.dispose();
					else if (dbox != null) {
						dbox.dispose();
					}
				}
			});
		}catch (Exception e) { e.printStackTrace(); }
	}

	public JFrame getFrame() {
		return box;
	}

	public JDialog getDialog()
	{
		return dbox;
	}


	/*Frame version of the message box, used when no parent frame is given
	*/
	static class MBFrame extends JFrame
		implements Runnable, WindowListener, ActionListener, KeyListener {

		// The winodw which holds MBScreen
		MBScreen screen;

		// Type of buttons to display
		private int buttonType;

		// Type of icon to display
		private int iconType;

		// Selected button
		private int selectedButton;

		// The string to display
		String msgStr;

		// Font object that contains a reference to the font section;
		Font font;

		boolean addInput;
		public ToolKit toolKit;

		/*Reference to the messageBox object. This is used to access memebers
		*and methods of the MessageBox class like sizeSet, setWidth, setHeight etc.
		*/
		final MessageBox messageBox;
		static final int WIDTH = MessageBox.WIDTH, HEIGHT = MessageBox.HEIGHT; // not the ImageObserver flags a window inherits

		Thread child;
		Thread parent;
		boolean answered;	// set, under parent's lock, once a button or the close answered
		SecondaryLoop loop;	// keeps events flowing while display() waits on the event thread

		/**
		* Constructor
		*
		* @param messageBox This is used to access memebers and methods of the MessageBox class.
		* @param title The strig to title the window
		* @param msg The string of text to display
		* @param buttons Specifies the types of buttons to display
		* @param icon Specifies which image to display
		* @param isInput Whether to show an input text field
		*/
		public MBFrame(MessageBox messageBox, String title, String msg,
						int buttons, int icon, boolean isInput) {
			super(title);

			this.messageBox = messageBox;

			buttonType = 0;
			iconType = 0;
			selectedButton = EMPTY_BUTTON;
			addInput = false;
			toolKit = new ToolKit();
			// When the SERVER_NAME environment parameter is set, it is placed before the title
			// with two spaces between them.
			String sName = toolKit.getEnvironmentParam("SERVER_NAME");
			if ( sName != null )
				setTitle(sName+"  "+title);
			
			font = toolKit.getFont();
			// A null message is shown as an empty one, as MBScreen does.
			if ( msg == null ) {
				msg = "";
			}
			msgStr = msg;
			iconType = icon;
			buttonType = buttons;
			addInput = isInput;

			// child is created once per frame, so display() can run only once per MBFrame; a
			// second call to start() on the same thread throws IllegalThreadStateException.
			child = new Thread(this);

			addWindowListener(this);
			setFont(font);
			setIconImage(createImage("N16.gif"));
			screen = messageBox.new MBScreen(this, msgStr, buttonType, iconType, isInput);
		}

		private Image createImage(String imageName)
		{
			return new ZipImage().getImage(imageName);
		}


		/**
		* Displays the frame with the set of buttons and icon requested.
		*
		* @return Returns the number of the button that was clicked
		*/
		public int display() {
			// display() blocks the caller by waiting on its own Thread object until
			// actionPerformed or windowClosing sets answered and calls notify on it. child.start()
			// comes first so the frame is shown on another path while this thread waits. On the
			// event thread, which child needs to show the frame, a secondary loop waits instead.
			parent = Thread.currentThread();
			child.start();
			if (SwingUtilities.isEventDispatchThread()) {
				loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
				loop.enter();
			}
			else try {
			synchronized (parent) {
                while (!answered)
                    parent.wait();
            }
            } catch (InterruptedException ie) {}

			return selectedButton;
		}

		/**
		* Sizes and shows the frame on the event dispatch thread.
		*/
		public void run() {

			try {
				SwingUtilities.invokeAndWait( new Runnable() {
			        public void run() {
			            // A size given to the constructor overrides pack(). A custom size is
			            // applied as given, so the minimum above does not apply to it.
			            if (messageBox.sizeSet) {
			                    setSize(new Dimension(messageBox.setWidth, messageBox.setHeight));
			            }
						else
							pack();
						screen.requestFocus();
						setVisible(true);
					};
				});
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		public void setButtonLabel(int buttonId, String label)
		{
			screen.setButtonLabel(buttonId, label);
		}


		/**
		* method to set input text([20 char]) in the text box
		*/
		public void setInputText(String input)
		{
			screen.setInputText(input);
		}

		public String getInputText()
		{
			return screen.getInputText();
		}

		public void setValidInput(int inputType, String customCharacters, int maxInputLength)
		{
			screen.setValidInput(inputType, customCharacters, maxInputLength);
		}

		/**
		* Center's on the screen
		*
		* @param visible The buttons. Boolean to specify true or false
		*/
		public void setVisible(boolean visible) {
			if (visible) {
				Rectangle bounds = getBounds();
				Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();

				// Only the width is clamped to the screen, and only in this local copy used for
				// centring. A box taller than the screen gets a negative y position.
				if (bounds.width > dim.width) {
					bounds.width = dim.width;
				}
				setLocation((dim.width - bounds.width)/ 2,
						(dim.height - bounds.height)/ 2);
			}
			super.setVisible(visible);
		}


		/**
		* Handles the button click events
		*
		* @param actionEvt The click event so I can fire back an event
		*/
		public void actionPerformed(ActionEvent actionEvt) {
			selectedButton = screen.actionPerformed(actionEvt);

			setVisible(false);
			// parent is the thread that called display(). Notifying it hands selectedButton back
			// to that caller. If display() was never called, parent is null and this synchronized
			// block throws.
			synchronized ( parent ) {
				answered = true;
      	  		parent.notify();
    		}
			if (loop != null)
				loop.exit();
		}

		/**
		* For valid/invalid keys
		*/
		public void keyPressed(KeyEvent e) {
			return;
		}

		/**
		* For valid/invalid keys
		*/
		public void keyTyped(KeyEvent e) {
			screen.keyTyped(e);
		}

		/**
		* For valid/invalid keys
		*/
		public void keyReleased(KeyEvent e) {
			return;
		}

		/**
		 * The preferred size never drops below WIDTH x HEIGHT, 380 x 150. For example, pack() on a
		 * 200 x 90 layout still gives 380 x 150.
		 */
		public Dimension getPreferredSize() {
			Dimension d = super.getPreferredSize();
			if (d.height < HEIGHT)
				d.height = HEIGHT;
			if (d.width < WIDTH)
				d.width = WIDTH;

			return d;
		}

		public Dimension getMinimumSize() {
			Dimension d = super.getMinimumSize();
			if (d.height < HEIGHT)
				d.height = HEIGHT;
			if (d.width < WIDTH)
				d.width = WIDTH;

			return d;
		}

		public void windowClosing(WindowEvent e)
		{
			setVisible(false);
			selectedButton = EMPTY_BUTTON;
			// Closing the window reports EMPTY_BUTTON and wakes the waiting caller, the same way a
			// button click does.
			synchronized ( parent ) {
				answered = true;
      	  		parent.notify();
    		}
			if (loop != null)
				loop.exit();
			return;
		}
		public void windowClosed(WindowEvent e)
		{
			return;
		}
		public void windowOpened(WindowEvent e) { return; }
		public void windowDeiconified(WindowEvent e) { return; }
		public void windowIconified(WindowEvent e) { return; }
		public void windowActivated(WindowEvent e) { return; }
		public void windowDeactivated(WindowEvent e) { return; }
	}

	/**
	* Modal dialog version of the message box
	*/
	static class MBDialog extends JDialog
		implements ActionListener, KeyListener {

		// The winodw which holds MBScreen
		MBScreen screen;

		// Selected button
		private int selectedButton;

		JFrame parent;

		/*Reference to the messageBox object. This is used to access memebers
		*and methods of the MessageBox class like sizeSet, setWidth, setHeight etc.
		*/
		final MessageBox messageBox;
		static final int WIDTH = MessageBox.WIDTH, HEIGHT = MessageBox.HEIGHT; // not the ImageObserver flags a window inherits

		/*Constructor
		*/
		public MBDialog(MessageBox messageBox, JFrame parent, String title, String msg,
						int buttons, int icon, boolean isInput) {
			super(parent, true);

			this.messageBox =messageBox;
			selectedButton = EMPTY_BUTTON;
			this.parent = parent;
			screen = messageBox.new MBScreen(this, msg, buttons, icon, isInput);

			String sName = ToolKit.getDefaultToolKit().getEnvironmentParam("SERVER_NAME");
			if ( sName != null )
				this.setTitle(sName+"  "+title);
			else
				this.setTitle(title);
		}

		/**
		* Displays the frame with the set of buttons and icon requested.
		*
		* @return Returns the number of the button that was clicked
		*/
		public int display() {
			// The dialog is modal, so setVisible(true) blocks until it is hidden. When display()
			// runs off the event thread, invokeAndWait holds the caller until the dialog closes.
			// On the event thread the dialog is shown directly, and the modal loop keeps events
			// flowing.
			if (SwingUtilities.isEventDispatchThread() != true) {
				try {
					SwingUtilities.invokeAndWait( new Runnable() {
						public void run() {
							if (messageBox.sizeSet) {
						                    setSize(new Dimension(messageBox.setWidth, messageBox.setHeight));
						            }
									else
										pack();
								screen.requestFocus();
								setVisible(true);
						};
					});
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
  			else {
				if (messageBox.sizeSet) {
					this.setSize(new Dimension(messageBox.setWidth, messageBox.setHeight));
				}
				else
					pack();
				screen.requestFocus();
	  			setVisible(true);
  			}
			// The modal show has returned by this point, so selectedButton holds whatever
			// actionPerformed stored. If the window was closed without a click, it keeps its
			// starting value, EMPTY_BUTTON.
			return selectedButton;
		}


		/**
		* method to set input text([20 char]) in the text box
		*/
		public void setInputText(String input)
		{
			screen.setInputText(input);
		}

		public String getInputText()
		{
			return screen.getInputText();
		}

		public void setValidInput(int inputType, String customCharacters, int maxInputLength)
		{
			screen.setValidInput(inputType, customCharacters, maxInputLength);
		}


		public Dimension getPreferredSize() {
			Dimension d = super.getPreferredSize();
			if (d.height < HEIGHT)
				d.height = HEIGHT;
			if (d.width < WIDTH)
				d.width = WIDTH;

			return d;
		}

		public Dimension getMinimumSize() {
			Dimension d = super.getMinimumSize();
			if (d.height < HEIGHT)
				d.height = HEIGHT;
			if (d.width < WIDTH)
				d.width = WIDTH;

			return d;
		}

		public void setButtonLabel(int buttonId, String label)
		{
			screen.setButtonLabel(buttonId, label);
		}


		/**
		* Center's on the screen
		*
		* @param visible The buttons. Boolean to specify true or false
		*/
		public void setVisible(boolean visible) {
			if (visible) {
				Rectangle bounds = getBounds();
				Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();

				if (bounds.width > dim.width) {
					bounds.width = dim.width;
				}
				setLocation((dim.width - bounds.width)/ 2,
						(dim.height - bounds.height)/ 2);
			}
			super.setVisible(visible);
		}


		/**
		* Handles the button click events
		*
		* @param actionEvt The click event so I can fire back an event
		*/
		public void actionPerformed(ActionEvent actionEvt) {
			selectedButton = screen.actionPerformed(actionEvt);

			// Hiding the modal dialog ends the blocking setVisible(true) in display(), which then
			// returns selectedButton.
			setVisible(false);
		}

		/**
		* For valid/invalid keys
		*/
		public void keyPressed(KeyEvent e) {
			return;
		}

		/**
		* For valid/invalid keys
		*/
		public void keyTyped(KeyEvent e) {
			screen.keyTyped(e);
		}

		/**
		* For valid/invalid keys
		*/
		public void keyReleased(KeyEvent e) {
			return;
		}

	}

	class MBScreen {


		private int osType = Util.getOStype();
		private int buttonType = 0;
		private int iconType = 0;
		private int selectedButton = EMPTY_BUTTON;
		private MultiLineFocusLabel label = null;
		private FeButton btn1 = null;
		private FeButton btn2 = null;
		private FeButton btn3 = null;
		private JTextField input = null;
		String msgStr;
		PropertiesMsgFile mf;
		private FeImagePanel img = null;
		boolean addInput = false;

		/*
		* The calling frame of this object
		*/
		JFrame fp;

		/*
		* The calling dialog of this object
		*/
		JDialog dp;
		String inputCharacters;
		int inputMaximumLength = 500;
		Font font = null;
		ToolKit toolKit = new ToolKit();

		public MBScreen(JFrame pfp, String msg, int buttonType,
					int iconType, boolean addInput) {
			fp = pfp;
			dp = null;
			create(msg, buttonType, iconType, addInput);
		}

		public MBScreen(JDialog pdp, String msg, int buttonType,
					int iconType, boolean addInput) {
			dp = pdp;
			fp = null;
			create(msg, buttonType, iconType, addInput);
		}

		public void create(String msg, int buttonType, int iconType, boolean addInput) {
			// If the tool kit throws a NullPointerException, a fresh PropertiesMsgFile is used
			// instead. In that case font stays null.
			try {
				mf = toolKit.getMsgFile();
				font = toolKit.getFont();
			} catch(NullPointerException npe) {
					mf = new PropertiesMsgFile();
			}

			msgStr = msg;
			if (msgStr == null)
				msgStr = new String();
			this.buttonType = buttonType;
			this.iconType = iconType;
			this.addInput = addInput;
			btn1 = new FeButton("");
			btn2 = new FeButton("");
			btn3 = new FeButton("");
			JPanel contentPane = new JPanel(new BorderLayout(5,5));
			contentPane.setBorder(new EmptyBorder(10, 10, 5, 5));
			// Exactly one of fp or dp is non-null, and that window receives the button and key
			// events. It must therefore implement both ActionListener and KeyListener.
			if (fp != null) {
				fp.getContentPane().setLayout(new BorderLayout(5,5));
				fp.getContentPane().add(contentPane, BorderLayout.CENTER);
				btn1.addActionListener((ActionListener)fp);
				btn2.addActionListener((ActionListener)fp);
				btn3.addActionListener((ActionListener)fp);
			}
			else {
				dp.getContentPane().setLayout(new BorderLayout(5,5));
				dp.getContentPane().add(contentPane, BorderLayout.CENTER);
				btn1.addActionListener((ActionListener)dp);
				btn2.addActionListener((ActionListener)dp);
				btn3.addActionListener((ActionListener)dp);
			}
			btn1.setFont(font);
			btn2.setFont(font);
			btn3.setFont(font);


			JPanel pnlSouth = new JPanel(new FlowLayout(FlowLayout.CENTER));

			switch(this.buttonType) {
				// The user button types start with empty labels. Callers set the text with
				// setButtonLabel.
				case BUTTONS_USER1:
					// Single button
					pnlSouth.add(btn1);
					break;

				case BUTTONS_USER2:
					pnlSouth.add(btn1);
					pnlSouth.add(btn2);
					break;

				case BUTTONS_USER3:
					pnlSouth.add(btn1);
					pnlSouth.add(btn2);
					pnlSouth.add(btn3);
					break;

				case BUTTONS_OKCANCEL:
					btn1.setText(mf.getMessage("FeButton.Ok"));//"OK"
					pnlSouth.add(btn1);
					btn2.setText(mf.getMessage("FeButton.Cancel"));//"Cancel"
					pnlSouth.add(btn2);
					break;

				case BUTTONS_YESNO:
					btn1.setText(mf.getMessage("FeButton.Yes"));//"Yes"
					pnlSouth.add(btn1);
					btn2.setText(mf.getMessage("FeButton.No"));//"No"
					pnlSouth.add(btn2);
					break;

				case BUTTONS_YESNOCANCEL:
					btn1.setText(mf.getMessage("FeButton.Yes"));//"Yes"
					pnlSouth.add(btn1);
					btn2.setText(mf.getMessage("FeButton.No"));//"No"
					pnlSouth.add(btn2);
					btn3.setText(mf.getMessage("FeButton.Cancel"));//"Cancel"
					pnlSouth.add(btn3);
					break;

				case BUTTONS_ENTERCANCEL:
					btn1.setText(mf.getMessage("FeButton.Enter"));//"Enter"
					pnlSouth.add(btn1);
					btn2.setText(mf.getMessage("FeButton.Cancel"));//"Cancel"
					pnlSouth.add(btn2);
					break;

				case BUTTONS_RETRYCANCEL:
					btn1.setText(mf.getMessage("FeButton.Retry"));//"Retry"
					pnlSouth.add(btn1);
					btn2.setText(mf.getMessage("FeButton.Cancel"));//"Cancel"
					pnlSouth.add(btn2);
					break;

				// BUTTONS_OK, and any unrecognised type, gets a single OK button.
				default:
					// Default (also BUTTONS_OK) - Just one "OK" button
					btn1.setText(mf.getMessage("FeButton.Ok"));//"OK"
					pnlSouth.add(btn1);
					break;
			} // buttons

			contentPane.add(pnlSouth, BorderLayout.SOUTH);

			// Icon
			Image imLabel = null;
			ZipImage zi = new ZipImage();

			switch(this.iconType) {
				case ICON_EXCLAMATION:
					imLabel = zi.getImage(ICN_EXC);
					break;
				case ICON_INFORMATION:
					imLabel = zi.getImage(ICN_INF);
					break;
				case ICON_QUESTION:
					imLabel = zi.getImage(ICN_QST);
					break;
				case ICON_ERROR:
					imLabel = zi.getImage(ICN_ERR);
					break;
				// ICON_NONE is not handled separately, so it falls here and still shows the
				// information icon.
				default:
					// Default - Information
					imLabel = zi.getImage(ICN_INF);
					break;
			} // images

			// If the image cannot be loaded, the west icon panel is left out entirely.
			if (imLabel != null) {
				img = new FeImagePanel(imLabel);

				JPanel pnlWest = new JPanel(new BorderLayout(0, 0));
				pnlWest.add(img, BorderLayout.NORTH);
				contentPane.add(pnlWest, BorderLayout.WEST);
			}

			// Msg label can be multiline
			JPanel pnlCenter = new JPanel(new BorderLayout(0, 0));

			label = new MultiLineFocusLabel();
			label.setText(this.msgStr);
			label.setFont(font);
			pnlCenter.add(label, BorderLayout.CENTER);

			if(addInput == true) {
				input = new JTextField(20);
				if (fp != null)
					input.addKeyListener((KeyListener)fp);
				else
					input.addKeyListener((KeyListener)dp);
				pnlCenter.add(input, BorderLayout.SOUTH);
			}
			contentPane.add(pnlCenter, BorderLayout.CENTER);
		}

		/**
		 * Focus goes to the input field when there is one, so typing starts there. Otherwise it
		 * goes to the first button.
		 */
		public void requestFocus() {
			if (input != null)
				input.requestFocus();
			else
				btn1.requestFocus();
		}

		public void setButtonLabel(int buttonId, String label)
		{
			// buttonId is matched against the BUTTONS_USER1..3 constants, 0 to 2, which select the
			// first, second and third button.
			switch(buttonId) {
				case BUTTONS_USER1:
					btn1.setText(label);
					break;

				case BUTTONS_USER2:
					btn2.setText(label);
					break;

				case BUTTONS_USER3:
					btn3.setText(label);
					break;

				default:
					System.out.println("User button not specified");
					break;
			}
		}
		
		public void setInputText(String input)
		{
			if (this.input != null)
				this.input.setText(input);
		}
		
		public String getInputText()
		{
			if (input != null)
				return input.getText();
			return null;
		}
	
		public void setValidInput(int inputType, String customCharacters, int maxInputLength)
		{
			// A zero or negative length leaves the current limit as it is (500 by default), so
			// passing 0 means "no change".
			if(maxInputLength > 0 )
				inputMaximumLength = maxInputLength;
	
			switch(inputType) {
				case ALPHA:
					inputCharacters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" + customCharacters;
					break;
	
				case NUMERIC:
					inputCharacters = "0123456789" + customCharacters;
					break;
	
				case ALPHA_NUMERIC:
					inputCharacters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789" +
							customCharacters;
					break;
	
				case CUSTOM_ONLY:
					inputCharacters = customCharacters;
					break;
				// An unknown inputType leaves inputCharacters unchanged, so customCharacters is
				// ignored in that case.
				default:
					break;
			}
		}

		/**
		 * The value returned depends on the box's button type, not on the button's label. Renaming
		 * buttons with setButtonLabel does not change which code comes back.
		 */
		public void doButton1() {
			switch(buttonType) {
				case BUTTONS_ENTERCANCEL:
					selectedButton = ENTER_BUTTON;
					break;
	
				case BUTTONS_YESNO:
				case BUTTONS_YESNOCANCEL:
					selectedButton = YES_BUTTON;
					break;
	
				case BUTTONS_RETRYCANCEL:
					selectedButton = RETRY_BUTTON;
					break;
	
				case BUTTONS_USER1:
				case BUTTONS_USER2:
				case BUTTONS_USER3:
					selectedButton = USER1_BUTTON;
					break;
	
				case BUTTONS_OK:
					selectedButton = OK_BUTTON;
					break;
	
				default:
					selectedButton = OK_BUTTON;
					break;
			}
		}

		public void doButton2() {
			switch(buttonType) {
				case BUTTONS_USER2:
				case BUTTONS_USER3:
					selectedButton = USER2_BUTTON;
					break;

				case BUTTONS_YESNO:
				case BUTTONS_YESNOCANCEL:
					selectedButton = NO_BUTTON;
					break;

				// For OK/Cancel, Enter/Cancel and Retry/Cancel, the second button reports
				// CANCEL_BUTTON.
				default:
					selectedButton = CANCEL_BUTTON;
			}
		}

		public void doButton3() {
			switch(buttonType) {
				case BUTTONS_USER3:
					selectedButton = USER3_BUTTON;
					break;

				// Outside BUTTONS_USER3 the third button is only shown for Yes/No/Cancel, where it
				// reports CANCEL_BUTTON.
				default:
					selectedButton = CANCEL_BUTTON;
			}
		}

		public int actionPerformed(ActionEvent actionEvt) {
			Object pressedBtn = actionEvt.getSource();

			// A click from any source other than the three buttons leaves the previous
			// selectedButton in place.
			if (pressedBtn == btn1)
				doButton1();
			else if (pressedBtn == btn2)
				doButton2();
			else if (pressedBtn == btn3)
				doButton3();

			return selectedButton;
		}

		public void keyTyped(KeyEvent e) {

			if(e.getSource() == input) {
				Character keyPressed = new Character(e.getKeyChar());
				int caretPosition = input.getCaretPosition();

				// A typed key is rejected if it is not in inputCharacters, or if the caret is
				// already at or past inputMaximumLength. The limit is measured by caret position,
				// not text length. inputCharacters stays null until setValidInput has run, so
				// typing into an input box before then would throw here.
				if( inputCharacters.indexOf(keyPressed.toString()) == -1 ||
					caretPosition >= inputMaximumLength ) {

					// Editing and navigation keys, and backspace, are exempt from rejection so the
					// user can still move and delete. A typed event carries no key code, so Enter
					// and Delete are known by their characters.
					if ( !((e.getKeyCode() == KeyEvent.VK_ALT) ||
						(e.getKeyCode() == KeyEvent.VK_CAPS_LOCK) ||
						(e.getKeyCode() == KeyEvent.VK_CONTROL) ||
						(e.getKeyCode() == KeyEvent.VK_DELETE) ||
						(e.getKeyCode() == KeyEvent.VK_END) ||
						(e.getKeyCode() == KeyEvent.VK_ENTER) ||
						(e.getKeyCode() == KeyEvent.VK_HOME) ||
						(e.getKeyCode() == KeyEvent.VK_LEFT) ||
						(e.getKeyCode() == KeyEvent.VK_RIGHT) ||
						(e.getKeyCode() == KeyEvent.VK_SHIFT) ||
						(e.getKeyCode() == KeyEvent.VK_TAB) ||
						(e.getKeyChar() == '\n') ||
						(e.getKeyChar() == KeyEvent.VK_DELETE) ||
						(e.getKeyChar() == '\b'))) {
						Toolkit.getDefaultToolkit().beep();
						e.consume();
						//For OS type 1, also dispatch a backspace key press
						if(osType == 1 ) {
							KeyEvent kv = new KeyEvent(e.getComponent(),
								KeyEvent.KEY_PRESSED, e.getWhen(), 0, KeyEvent.VK_BACK_SPACE);
							e.getComponent().dispatchEvent(kv);
						}
					}
				}
			}
		}
	} /*class MessageBox.MBScreen*/


	/**
	* Icon type
	*/
	// warning Note,Error
	public static final int ICON_EXCLAMATION = 0;
	public static final int ICON_INFORMATION = 1;
	public static final int ICON_QUESTION = 2;
	public static final int ICON_ERROR = 3;
	public static final int ICON_NONE = 4;

	//Image files
	public static final String ICN_EXC = "exclamation.gif";
	public static final String ICN_INF = "information.gif";
	public static final String ICN_QST = "question.gif";
	public static final String ICN_ERR = "error.gif";

}
