/*
 * Shows a modal form filled from an AuthenticationSession, writes the edited values back into that
 * session on OK, and asks it to log in. The dialog is modal and the constructor ends with
 * setVisible(true), so the constructor blocks until the dialog closes; callers then read
 * getCancel. Only a successful login clears cancel, so the Cancel button and closing the window
 * both leave it true.
 */
package com.novell.application.install.util;

import com.novell.application.install.ui.FeButton;
import com.novell.application.install.ui.MultiLineLabel;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * The login dialog of an AuthenticationSession: the session's description, the login type, tree,
 * server, context, user and password, each editable as the session's allow-edit flags say. OK logs
 * in with the values entered (the dialog stays, saying so, when that fails); Cancel ends it. The
 * constructor returns when the dialog is closed.
 */
public class LoginUIDialog extends JDialog
{
  private AuthenticationSession session;
  private boolean cancel = true;
  private JComboBox type;
  private JTextField tree, server, context, user;
  private JPasswordField password = new JPasswordField(20);
  private JLabel status = new JLabel(" ");

  public LoginUIDialog(String title, JFrame frame, AuthenticationSession session)
  {
    super(frame, title, true);
    this.session = session;
    PropertiesMsgFile mf = new ToolKit().getMsgFile();
    type = new JComboBox(new String[] {mf.getMessage("LoginUIDialog.tree"), mf.getMessage("LoginUIDialog.server")});
    // Session domain type 2 selects the second entry (server); any other value shows the first
    // (tree).
    type.setSelectedIndex(session.getDomainType() == 2 ? 1 : 0);
    type.setEnabled(session.getAllowEditDomainType());
    tree = field(session.getTreeName(), session.getAllowEditTreeName());
    server = field(session.getServerName(), session.getAllowEditServerName());
    context = field(session.getUserContext(), session.getAllowEditContext());
    user = field(session.getUserName(), session.getAllowEditUserName());
    JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
    // labels and inputs must keep the same length and order, since the loop pairs them by index
    // into the two-column grid.
    String[] labels = {"LoginUIDialog.type", "LoginUIDialog.treeName", "LoginUIDialog.serverName",
                       "LoginUIDialog.context", "LoginUIDialog.userName", "LoginUIDialog.password"};
    JComponent[] inputs = {type, tree, server, context, user, password};
    for (int i = 0; i < labels.length; i++)
    {
      fields.add(new JLabel(mf.getMessage(labels[i])));
      fields.add(inputs[i]);
    }
    FeButton ok = new FeButton(mf.getMessage("FeButton.Ok"));
    FeButton cancelButton = new FeButton(mf.getMessage("FeButton.Cancel"));
    ok.addActionListener(e -> ok());
    cancelButton.addActionListener(e -> dispose());
    JPanel buttons = new JPanel();
    buttons.add(ok);
    buttons.add(cancelButton);
    JPanel south = new JPanel(new BorderLayout());
    south.add(status, BorderLayout.NORTH);
    south.add(buttons, BorderLayout.SOUTH);
    JPanel pane = new JPanel(new BorderLayout(10, 10));
    pane.setBorder(new EmptyBorder(10, 10, 10, 10));
    String description = session.getLoginDescription() == null ? "" : session.getLoginDescription();
    pane.add(new MultiLineLabel(description, 2, 30), BorderLayout.NORTH);
    pane.add(fields, BorderLayout.CENTER);
    pane.add(south, BorderLayout.SOUTH);
    setContentPane(pane);
    getRootPane().setDefaultButton(ok);
    addWindowListener(new WindowAdapter()
    {
      // Puts the cursor on the user field when it opened empty, otherwise straight on the
      // password.
      public void windowOpened(WindowEvent e)
      {
        (user.getText().equals("") ? user : password).requestFocus();
      }
    });
    pack();
    setLocationRelativeTo(frame);
    // Blocks here, as the dialog is modal, until it is disposed or hidden.
    setVisible(true);
  }

  private static JTextField field(String value, boolean editable)
  {
    JTextField f = new JTextField(value == null ? "" : value, 20);
    f.setEditable(editable);
    return f;
  }

  private static String text(JTextField f)
  {
    String s = f.getText().trim();
    // A blank or whitespace-only entry returns null, so clearing a field clears that value in the
    // session rather than setting an empty string.
    return s.equals("") ? null : s;
  }

  /** Logs in with the values entered; the dialog ends when that works. */
  private void ok()
  {
    // Maps the choice back: index 1 gives type 2 and index 0 gives 1, so a session that opened
    // with type 0 is written back as 1.
    session.setDomainType(type.getSelectedIndex() == 1 ? 2 : 1);
    session.setTreeName(text(tree));
    session.setServerName(text(server));
    session.setUserContext(text(context));
    session.setUserName(text(user));
    // The password is neither trimmed nor turned to null, so an empty field sends an empty string.
    session.setPassword(new String(password.getPassword()));
    // On failure the dialog is not disposed: it stays open with the status line set, and the user
    // can edit and retry.
    if (session.login())
    {
      cancel = false;
      dispose();
    }
    else
      status.setText(new ToolKit().getMsgFile().getMessage("LoginUIDialog.loginFailed"));
  }

  /** True when the dialog ended without a login. */
  public boolean getCancel()
  {
    return cancel;
  }

  public AuthenticationSession getAuthenticationSession()
  {
    return session;
  }
}
