package com.novell.application.install.util;

/**
 * The AuthenticationPrompter of a server or tree location: logs in to the location's tree (or its
 * server) with its session, taking the location's login values (without a user, the session asks
 * for one), and gives the location the values that logged in.
 */
public class LoginPrompter implements AuthenticationPrompter
{
  private AuthenticationSession session;

  public LoginPrompter(AuthenticationSession session)
  {
    this.session = session;
  }

  public boolean prompt(FileLocation location)
  {
    // The domain name stands in for the tree when no tree is set.
    String tree = location.getTree() != null ? location.getTree() : location.domainName;
    if (tree != null)
      session.setTreeName(tree);
    if (location.getServer() != null)
      session.setServerName(location.getServer());
    // Type 2 is the server login, which LoginUIDialog shows as its second choice. It is used when
    // only a server is known.
    if (tree == null && location.getServer() != null)
      session.setDomainType(2);
    session.setUserName(location.getUser());
    session.setUserContext(location.getUserContext());
    session.setPassword(location.password);
    // The flags are only ever switched off here, so restrictions the session already has stay.
    if (!location.allowEditTreeName)
      session.setAllowEditTreeName(false);
    if (!location.allowEditDomainType)
      session.setAllowEditDomainType(false);
    // A description already set on the session is kept.
    if (session.getLoginDescription() == null)
      session.setLoginDescription(new ToolKit().getMsgFile().getMessage("LoginPrompter.LoginToPath",
                                                                       new Object[] {location.getPath()}));
    // Any nonzero result is a failure, and the location is left unchanged.
    if (session.authenticate() != 0)
      return false;
    // The values that worked are copied back, so the next prompt starts from them.
    location.setTree(session.getTreeName());
    location.setUser(session.getUserName());
    location.setUserContext(session.getUserContext());
    location.setPassword(session.getPassword());
    return true;
  }
}
