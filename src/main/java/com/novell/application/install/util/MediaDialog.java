package com.novell.application.install.util;

import com.novell.application.install.Driver;
import com.novell.application.install.InstallStatus;
import com.novell.application.install.images.ZipImage;
import com.novell.application.install.ui.FeButton;
import com.novell.application.install.ui.FeImagePanel;
import com.novell.application.install.ui.MultiLineLabel;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

/**
 * <B>MediaDialog</B> brings up a modal dialog asking for the media described
 * by the target Browsable.  The MultiLineLabel client area shows either the
 * caption passed in or text from the properties file with a MessageFormat
 * substitution for the media description.  You should call
 * <code>getCancel</code> to determine if the user hit the cancel button or not.
 * The Browsable's path is updated during the media request.
 */
public class MediaDialog extends JDialog
	implements ActionListener, WindowListener, FocusListener, Runnable {

	private static final String FOLDER_GIF_FILE = "open24.gif";

	private static final int MAX_PATH_SIZE = 255;

	public static final String ICN_EXC = "prdct.gif";

	private int width = 380;
	private int height = 220;
	boolean canceled = false;
	

	Browsable mediaInfo;
	PropertiesMsgFile mf;
	JFrame frame;
	JTextField pathEdit;
	FeButton okayButton;
	FeButton cancelButton;
	JButton browserButton;
	Thread dialogThread;
	boolean firstEvent = true;

	// for output support
	InstallStatus statusBar = null;
	Thread statusThread = null;
	boolean threadSuspended = false;
	ToolKit toolKit = new ToolKit();
	/**
	 * True if the OK Button has been pushed.
	 */
	public volatile boolean okPushed = false;
	MediaWatcher watcher;
	
	/**
	 * Convenience constructor that simply passes parameters along to another
	 * constructor, using the default caption.
	 *
	 * @param title The text to be placed in the dialog frame's title bar.
	 * @param frame The parent frame.
	 * @param mediaInfo Browsable object to be populated according to user selection.
	 */
	public MediaDialog( String title, JFrame frame, Browsable mediaInfo ) {
		this( title,frame,mediaInfo,null );
	}

	/**
	 * Builds and shows the dialog. The dialog is modal, so this constructor does not return until
	 * the dialog is disposed. Callers read the outcome afterwards through getCancel and okPushed.
	 */
	public MediaDialog( String title, JFrame frame, Browsable mediaInfo, String caption ) {
		super( frame, title, true );
		
		String defaultPath = null;
		this.mediaInfo = mediaInfo;
		this.frame = frame;
		mf = new PropertiesMsgFile();
		ZipImage zi = new ZipImage();
		Image image = null;
		JComponent component = null;

		// OS type 1 is NetWare
		if (Util.getOStype() != 1) {
			// Off NetWare, the path the Browsable already holds is used as the starting text. A
			// null or blank path becomes an empty string.
			defaultPath = mediaInfo.getPath();
			if (defaultPath == null || defaultPath.trim().equals("")) {
				defaultPath = new String();
			}
		}
			
		// Set the height / width for the Dialog window
		int temp = getNumberFromMessageFile("MediaDialog.width");
		// A missing or non-numeric entry yields -1, which keeps the built-in size of 380 by 220.
		if (temp != -1)
			width = temp;
		temp = getNumberFromMessageFile("MediaDialog.height");
		if (temp != -1)
			height = temp;  
		
		java.awt.Toolkit.getDefaultToolkit().beep();
		
		getContentPane().setLayout( 
			new XmFormLayout( mf.getMessage("MediaDialog.layoutConstraints") ) );
		String volumeName = mediaInfo.getMediaVolumeName();
		String volumePath = null;
		if (volumeName == null || volumeName.equals("")) {
			if (Util.getOStype() == 1) {
				String mediaVolumeName = mf.getMessage( "MediaDialog.defaultCDName" );
				// Add the colon for NetWare
				volumePath = mediaVolumeName + ":";
			} else
				volumePath = new String (defaultPath);
		} else {
			// The source server is prefixed only when it is set and differs, ignoring case, from
			// the local server name. For example, source server "SRV" and volume "VOL" give
			// "SRV/VOL:". Otherwise the result is just "VOL:".
			if (Util.getOStype() == 1) {
				// Add the server name and colon for NetWare
				String serverName = "";
				String sourceServerName = mediaInfo.getServer();
				String localServerName = ToolKit.getDefaultToolKit().getServerName();
				if ( sourceServerName == null ||
						sourceServerName.equalsIgnoreCase(localServerName)) {
					serverName = "";
				} else {
					serverName = sourceServerName + "/";
				}
				System.out.println(
					"MediaDialog: volumeName=" + volumeName +
					" Source server =" + serverName +
					" Target server=" + localServerName);
				volumePath = serverName + volumeName + ":";
			} else
				volumePath = new String (defaultPath);
		}
		// The Browsable is updated before the dialog appears. The watcher thread and the OK
		// handler both check the media against this path.
		mediaInfo.setPath( volumePath );
		image = zi.getImage( ICN_EXC );
	
		component = new FeImagePanel( image );
		getContentPane().add( "icon", component );
  
		/* If a caption wasn't passed in as a parameter, then pull up a default... */
		Object[] args = new Object[1];
		// MessageFormat gets an empty string instead of null when the media has no description.
		args[0] = mediaInfo.getMediaDescription();
		if (args[0] == null)
			args[0] = "";
		
		String captionText;
		if( caption == null )
		{
			captionText = mf.getMessage( "MediaDialog.captionMessage", args );
		}
		else
		{
			captionText = caption;
		}
			
		component = new MultiLineLabel( captionText );
		component.setFont( getDefaultFont() );
		getContentPane().add( "captionArea", component ) ;
  
		component = new JLabel( mf.getMessage( "MediaDialog.promptText" ) );
		component.setFont( getDefaultFont() );
		getContentPane().add( "textLabel", component );
  
		pathEdit = new JTextField();
		pathEdit.setEditable( true );
			
		pathEdit.setText( volumePath );
		pathEdit.setFont( getDefaultFont() );
		pathEdit.addFocusListener (this);
		getContentPane().add( "textEdit", pathEdit );
  
		component = new JSeparator();
		getContentPane().add( "separator", component ) ;
		ZipImage openImage = new ZipImage();
		Image openIcon = openImage.getImage( FOLDER_GIF_FILE );
		browserButton =  new JButton( new ImageIcon( openIcon ) );
		browserButton.addActionListener( this );
		getContentPane().add( "browserButton", browserButton );
		okayButton = new FeButton( mf.getMessage("FeButton.Ok") );
		okayButton.addActionListener( this );
			
		getContentPane().add( "okayButton", okayButton );
		okayButton.requestFocus();
  
		cancelButton = new FeButton( mf.getMessage("FeButton.Cancel") );
		cancelButton.addActionListener( this );
		getContentPane().add( "cancelButton", cancelButton );
  
		setFont( getDefaultFont() );
  
		setSize( width, height );
		// The title bar's close asks as Cancel does (windowClosing)
		setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );
		addWindowListener( this );
		
		// determine if there is a user created status thread
		// if so, suspend until this dialog disappears
		statusBar = toolKit.getStatus();
		if ( statusBar != null ) {
			statusThread = statusBar.getStatusThread();
			if ( statusThread != null ) {
				// rename this thread so it is ignored during suspension
				// or resumption of other threads
				Thread currentThread = Thread.currentThread();
				String saveName = currentThread.getName();
				// The thread takes the class name so that safeSuspend skips it while suspending
				// the others. The old name is restored right after the call.
				currentThread.setName( getClass().getName() );
				statusBar.safeSuspend( Thread.currentThread() );
				// when back, restore the thread name
				currentThread.setName( saveName );
				threadSuspended = true;
			}
		}
		
		// display the dialog
  
		// Spawn off a MediaWatcher to see if the expected media has been
		// inserted while the dialog is shown.
		watcher = new MediaWatcher( this );
		// The watcher starts once the dialog is open (windowOpened), so that it cannot dispose
		// the dialog before setVisible shows it. On a modal dialog, setVisible blocks this
		// thread until dispose.
		setVisible( true );
		// This point is reached only after the dialog has been disposed. The status thread is
		// resumed only if this dialog suspended it.
		if ( threadSuspended ) {
			// restart status thread as it was before this dialog
			statusBar.safeResume( Thread.currentThread() );
			threadSuspended = false;
		}
	}
  
	// Standard Font used on all components.
  
	private Font getDefaultFont()
	{
		return toolKit.getFont();
	}
  
	public void setVisible( boolean state )
	{
		if (state) // Center the Dialog on the screen - if state is TRUE
		{
           		Rectangle frameRect = this.getBounds();
			Dimension screenSize = 
				Toolkit.getDefaultToolkit().getScreenSize(); 
			// Centers the dialog on the screen. For example, a 1024 by 768 screen and a 380 by 220
			// dialog give a location of (322, 274).
			int x = (screenSize.width - frameRect.width) / 2;
			int y = (screenSize.height - frameRect.height) / 2;

	    		setLocation(x, y);
		}
		super.setVisible( state );
	}

	/**
	 * Runnable interface method.
	 */
	public void run() {
		// Runs on a worker thread started by the OK button. The media check therefore does not
		// block the event thread.
		onOk();
	}
	
	/**
	 * Called both from the OK worker thread and from MediaWatcher. If validation fails, the dialog
	 * stays open for another try. If it succeeds, the path is stored under "SrcPath" and the
	 * dialog is disposed.
	 */
	public void onOk() {
		boolean validated = false;
		// Set first so that the MediaWatcher loop stops polling once any OK attempt has begun.
		okPushed = true;

		try {
			mediaInfo.validateAuthentication( false );
			validated = mediaInfo.checkMedia();
		}
		catch ( InstallException e ) {
			// A failed authentication or media check is handled the same way as missing media.
			validated = false;
		}

		// Re-enables the controls that the OK handler disabled, whatever the result.
		okayButton.setEnabled( true );
		cancelButton.setEnabled( true );
		browserButton.setEnabled( true );
		pathEdit.setEnabled( true );
		setCursor( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR) );
			
		if( ! validated ) {
			String title = mf.getMessage( "MediaDialog.diskNotFound" );
			String text = "";

			if (Util.getOStype() == 1) {
				text = mf.getMessage( "MediaDialog.invalidPathNW" );
			} else {
				text = mf.getMessage( "MediaDialog.invalidPath" );
			}

			// The message box is given a new centered frame as its owner.
			JFrame tempFrame = new JFrame();
			Rectangle frameRect = tempFrame.getBounds();
			Dimension screenSize = 
				Toolkit.getDefaultToolkit().getScreenSize(); 
			int x = (screenSize.width - frameRect.width) / 2;
			int y = (screenSize.height - frameRect.height) / 2;

			tempFrame.setLocation(x, y);
			new MessageBox( tempFrame, title, text, MessageBox.BUTTONS_OK, MessageBox.ICON_EXCLAMATION );
			tempFrame.dispose();
			toFront();
			okayButton.requestFocus();
		}
		else {
      
			System.out.println( "MediaDialog: set cpdata source path to " + mediaInfo.getPath() );
			CpData.setData( "SrcPath", mediaInfo.getPath() );
			dispose();
		}
	}

	public void actionPerformed( ActionEvent event ) {

		if( firstEvent )
		{
			firstEvent = false;
		}
    
		if( event.getSource() == okayButton ) {
			// Disable the controls until the disk has been verified.
			setPath();
			setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );
			okayButton.setEnabled( false );
			cancelButton.setEnabled( false );
			browserButton.setEnabled( false );
			pathEdit.setEnabled( false );
			new Thread( this ).start();
		}
		else
			if( event.getSource() == cancelButton ) {
				// See if the user really wants to bail
				if( doCancel() ) {
					// The dialog counts as canceled only after the user confirms in the quit box.
					canceled = true;
					dispose();
				}
			}
			else
				if( event.getSource() == browserButton ) {
					// The typed path is saved first so the Browser starts from it. Afterwards, the
					// field shows whatever path the Browser left, with null shown as empty.
					setPath();
					String prompt = mf.getMessage( "MediaDialog.diskRequired" );
					Browser browser = new Browser( mediaInfo, frame, prompt );
					browser.browse();
					String temp = mediaInfo.getPath();
					if( temp == null )
						temp = "";
					pathEdit.setText( temp );
				}
	}

	/** Returns the Cancel status of the Dialog.
	  * True is returned if the user hit the 'Cancel' button or the
	  * X button in the upper right corner of the window
	  *
	  */
	public boolean getCancel() {
		return canceled;
	}

	public void focusLost( FocusEvent event ) {
	}
	
	/**
	 * The first focus event moves focus to OK. The first action event also clears firstEvent, so
	 * after any button press this redirect no longer happens.
	 */
	public void focusGained( FocusEvent event )
	{
		// On the first focus event, move the focus to the 'OK' Button.
		if( firstEvent ) {
			okayButton.requestFocus();
			firstEvent = false;
		}
	}
  
	void setPath()
	{
		// Reads the path back after setting it, so the field shows the value exactly as the
		// Browsable stored it. A null value is shown as empty.
		mediaInfo.setPath( pathEdit.getText() );

		String temp = mediaInfo.getPath();
		if( temp == null )
			temp = "";

		pathEdit.setText( temp );
	}
  
	/* ---------------------------------------------------------------- */
  
	public void windowClosing( WindowEvent event ) {
		if( doCancel() ) {
			this.setVisible( false );
			canceled = true;
			dispose();
		}
	}
  
	public void windowClosed( WindowEvent event ) {}
	public void windowOpened( WindowEvent event ) { new Thread( watcher ).start(); }
	public void windowDeiconified( WindowEvent event ) {}
	public void windowIconified( WindowEvent event ) {}
	public void windowActivated( WindowEvent event ) {}
	public void windowDeactivated( WindowEvent event ) {}

	/**
	 * Returns -1 when the message is not an integer. Integer.parseInt also throws
	 * NumberFormatException for a null string, so a null message gives -1 too.
	 */
	int getNumberFromMessageFile( String messageKey )
	{
		String temp;
		int val;
    
		temp = mf.getMessage( messageKey );
		try {
			val = Integer.parseInt( temp );
		}
		catch (NumberFormatException nfe) {
			val = -1;
		}
		return val;
	}
	
	public static void main( String[] args ) {
		FileLocation location = new FileLocation();
		new MediaDialog( "Media Dialog", new JFrame(), location );
		System.exit( 0 );
	}

	/**
	 * MediaWatcher is a separate thread spawned off by MediaDialog that
	 * watches for the expected media to be inserted.
	 *
	 * If a CD-ROM shared library is loaded, it repeatedly checks the media
	 * and, once the media is present, calls <code>onOk</code> on the
	 * MediaDialog, exactly as if the user hit &lt;Ok>.
	 */
	public class MediaWatcher implements Runnable {
		
		MediaDialog parent;
		
		public MediaWatcher( MediaDialog parent ) {
	 	  this.parent = parent;
		}
		
		public void run() {
		
			boolean mediaPresent;
			NINativeRoutines nin = new NINativeRoutines();
			// Polling happens only when one of these CD libraries is loaded. Otherwise the watcher
			// ends at once and only the OK button validates.
			boolean libCDDVDLoaded = nin.isSharedLibraryLoaded( "CDDVD.NSS" );
			boolean libCD9660Loaded = nin.isSharedLibraryLoaded( "CD9660.NSS" );
			
			// Return right away if we don't have the CD-ROM device loaded.
			if( ! ( libCDDVDLoaded || libCD9660Loaded ) )
				return;

			// Repeatedly check if there's new media available, passing the
			// validation up to the MediaDialog.  Stop as soon as the okPushed
			// flag gets set.
			
	  	while( ! parent.okPushed ) {
				try {
					mediaPresent = parent.mediaInfo.checkMedia();
				}
				catch ( InstallException e ) {
					// Any check error stops the watcher for good, leaving validation to the OK
					// button.
					break;
				}
				if( mediaPresent )
					parent.onOk();
	  	}
		}
	}

	public boolean doCancel() {
		boolean choice = false;
		Driver driver = Driver.getInstance();

		MessageBox box = new MessageBox( 
			driver.getDriverUI(),
			mf.getMessage( "QuitBox.Title" ),
			mf.getMessage( "QuitBox.Text" ),
			MessageBox.BUTTONS_YESNO,
			MessageBox.ICON_QUESTION );
		int response = box.display();
		box.dispose();

		// Only YES_BUTTON from the quit box counts as confirmation. Any other response keeps the
		// dialog open.
		if( response == MessageBox.YES_BUTTON )
			choice = true;
		return choice;
	}
}
