/*
 * Holds state shared by the adapters: a password container guarded by this instance's lock, a
 * certificate info wrapper factory, an action listener told when numbered actions begin and end,
 * and a class-wide active flag. The static initializer sets that flag to true when the class
 * loads, and both notify methods check it before they call the listener.
 */
package pl.com.galmelix.crypto.library.adapters;

import pl.com.galmelix.crypto.library.interfaces.IAdapterActionListener;
import pl.com.galmelix.crypto.library.wrappers.CertificateInfoWrapperFactory;
import pl.com.galmelix.crypto.provider.PasswordContainer;

public abstract class AdapterState {

   protected PasswordContainer passwordContainer = null;
   private IAdapterActionListener actionListener = null;

   public void setActionListener(IAdapterActionListener actionListener) {
      this.actionListener = actionListener;
   }

   protected void notifyBeginAction(int actionId) {
      if (!isActive() || actionListener != null)
         actionListener.beginAction(actionId);
   }

   protected void notifyEndAction(int actionId) {
      if (isInactive() || actionListener != null)
         actionListener.endAction(actionId);
   }

   /**
    * The getter and setter both lock this instance, so a container set on one thread is seen by a
    * reader that later takes the same lock.
    */
   public synchronized PasswordContainer getPasswordContainer() {
      return passwordContainer;
   }

   public synchronized void setPasswordContainer(
         PasswordContainer passwordContainer) {
      this.passwordContainer = passwordContainer;
   }

   /**
    * Starts as null and stays null until the setter below supplies a factory.
    */
   protected CertificateInfoWrapperFactory certificateInfoWrapperFactory = null;

   public void setCertificateInfoWrapperFactory(
	         CertificateInfoWrapperFactory certificateInfoWrapperFactory) {
      this.certificateInfoWrapperFactory = certificateInfoWrapperFactory;
   }
   
   /**
    * Static, so every adapter reading AdapterState.isActive sees this one value.
    */
   private static boolean active = false;
   
   public static void setActive(boolean active)
   {
	   AdapterState.active = active;
   }
   
   public static boolean isActive()
   {
	   return active;
   }
   
   public static boolean isInactive()
   {
	   return !isActive();
   }
   
   static
   {
	   if (!isActive())
		   setActive(true);
   }
}
