package com.solrator.toolkit.credentials;

/**
 * Notified by User.logout before the profile is unloaded.
 */
public interface LogoutListener
{
  /**
   * Called once for each registration when the user logs out.
   */
  void logout();
}
