/*
 * Runs phone-number login through a NavigationHandler session that reports back to onCommand.
 * start restores any stored login info and rules, shows the PTN retry screen and starts
 * verification. Session events then hand result 0 to the parent, show an error, or open the login
 * form built by createScreen. handleResult validates that form and, when every field passes,
 * stores the values in the session and connects.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class LoginController extends BaseScreen {
   /**
    * Created with this controller; onCommand ignores events whose source is not this session.
    */
   private NavigationHandler session;
   /**
    * Prefills the login form; set from AppInfo.primaryValue when the session reports event 4 and
    * no login info is stored.
    */
   private String phoneNumber = "";

   public LoginController(BaseScreen parent) {
      super(parent);
      this.session = new NavigationHandler(this);
   }

   public final void start() {
      Vector loginInfo = null;

      try {
         // A load failure is swallowed and treated the same as having no stored info.
         loginInfo = RecordCache.loadLoginInfo();
      } catch (Exception e) {
      }

      if (loginInfo != null) {
         AppInfo.primaryValue = (String)loginInfo.elementAt(0);
         Vector rules;
         // Rules are applied only when stored login info exists; applyServerData also ignores a
         // null rules vector.
         applyServerData(rules = RecordCache.loadRules());
      }

      // Screen 4 is the PTN retry prompt; verification starts on top of it, and command 12 from a
      // screen with pendingAction 2 runs startVerify again.
      this.resetStackTo(4);
      BaseScreen.syncDisplay();
      this.startVerify();
   }

   /**
    * Copies elements 1, 2, 4 and 5 of the rules vector into the shared ProfileHolder; a vector
    * with fewer than six elements, or with other element types, makes this throw.
    */
   private static void applyServerData(Vector data) {
      if (data != null) {
         data.elementAt(1);
         data.elementAt(2);
         ProfileHolder.getInstance().idList = (int[])data.elementAt(1);
         ProfileHolder.getInstance().indexList = (int[])data.elementAt(2);
         ProfileHolder.getInstance().tableIds = (int[][])data.elementAt(4);
         ProfileHolder.getInstance().defaultIds = (int[])data.elementAt(5);
      }
   }

   /**
    * Only id 0 (the login form) and id 4 (the retry prompt) produce a screen; every other id
    * returns null.
    */
   public final Displayable createScreen(int id) {
      Object screen = null;
      MenuScreen login;
      switch(id) {
      case 0:
         (login = new MenuScreen()).pendingAction = 0;
         login.setTitle("Login");
         login.setLeftCommandId(7);
         login.setRightCommandId(4);
         login.listener = this;
         String phone = "";
         if (this.phoneNumber != null && !"".equals(this.phoneNumber)) {
            phone = this.phoneNumber;
         }

         // A known phone number is shown read-only and focus starts on the first-name field;
         // otherwise the phone field is empty and editable.
         if (phone != null && !"".equals(phone)) {
            login.addEntryPair("Phone#:", phone, 1, 10);
            login.createMenu(0).setEditable(false);
            login.selectIndex(1);
         } else {
            login.addEntryPair("Phone#:", "", 1, 10);
            login.createMenu(0).setEditable(true);
         }

         login.addEntryPair("First Name:", "", 3, 30);
         login.addEntryPair("Last Name:", "", 3, 30);
         login.addLine("Done", 4);
         return login;
      case 1:
      case 2:
      case 3:
      case 5:
      case 6:
      default:
         return (Displayable)screen;
      case 4:
         return AppInfo.createTrafficScreen(2, "Login", "Please press RETRY to get PTN information.", 12, 7, this, null);
      }
   }

   public final void handleResult(GameCanvas screen, int command) {
      if (screen != null && command == 36) {
         screen.closeMenu();
         return;
      }
      if (screen != null) {
         switch(screen.pendingAction) {
         case 0:
            MenuScreen login = (MenuScreen)screen;
            switch(command) {
            case 3:
               this.session.pauseSession();
               BaseScreen.refreshScreen();
               return;
            case 4:
            case 12:
               String phone;
               // Checks run in order: a 10-character phone, that it parses as a non-negative long,
               // a first name, then a last name; each failure shows a message and focuses that
               // field. For example, "12345abcde" passes the length check but fails parsing.
               if ((phone = login.getEntryName(0)) == null || phone.length() != 10) {
                  screen.showMessage("Please type in 10-digit phone number.");
                  return;
               }

               long number = 0L;

               try {
                  if ((number = Long.parseLong(phone)) < 0L) {
                     screen.showMessage("Please type in 10-digit phone number.");
                     login.selectIndex(0);
                     return;
                  }

                  String name;
                  if ((name = login.getEntryName(1)) == null || name.length() <= 0) {
                     screen.showMessage("Please enter first name");
                     login.selectIndex(1);
                     return;
                  }

                  // The first name goes under keyPassword and the last name under keyServer; the
                  // phone is stored last, just before connect, and the outcome arrives later
                  // through onCommand.
                  this.session.store(NavigationHandler.keyPassword, name);
                  if ((name = login.getEntryName(2)) != null && name.length() > 0) {
                     this.session.store(NavigationHandler.keyServer, name);
                     BaseScreen.showTitledImage(0, "Logging in ", null);
                     this.session.store(NavigationHandler.keyUserName, phone);
                     this.session.connect();
                     return;
                  }

                  screen.showMessage("Please enter last name");
                  login.selectIndex(2);
                  return;
               } catch (NumberFormatException e) {
                  screen.showMessage("Please type in 10-digit phone number.");
                  login.selectIndex(0);
                  return;
               }
            case 7:
               this.parent.onChildResult(this, -7);
               return;
            // 1001 is the command offered by the failure prompt in onCommand when the session
            // holds a keyRoute URL; the URL is opened and the app shuts down whether or not the
            // request fails.
            case 1001:
               String url = (String)this.session.fetch(NavigationHandler.keyRoute);

               try {
                  ((MIDlet)AppController.getInstance().midlet).platformRequest(url);
               } catch (Exception e) {
               }

               AppController.getInstance().shutdown();
               return;
            default:
               return;
            }
         // The retry prompt: 12 restarts verification, 3 pauses the session and 7 backs out to the
         // parent with -7.
         case 2:
            if (command == 12) {
               this.startVerify();
            } else {
               if (command == 3) {
                  this.session.pauseSession();
                  BaseScreen.refreshScreen();
                  return;
               }

               if (command == 7) {
                  this.parent.onChildResult(this, -7);
                  return;
               }
            }
         }
      }

   }

   public final void onCommand(Registry source, int event) {
      if (source == this.session) {
         String message;
         switch(event) {
         case 0:
            // Event 0 is a successful login; the screen stack is cleared before the parent is
            // told.
            this.clearStack();
            AppController.navigating = true;
            this.parent.onChildResult(this, 0);
            return;
         case 1:
            // Event 1 is a failed login; the message falls back to a default, a keyRoute URL turns
            // it into a prompt whose only command is 1001, and nothing is shown if no screen is on
            // the stack.
            if ((message = (String)this.session.fetch(NavigationHandler.keyDestination)) == null || message.length() == 0) {
               message = "Unable to login. Please try again.";
            }

            GameCanvas current = (GameCanvas)ScreenStack.peekScreen();
            String url;
            if ((url = (String)this.session.fetch(NavigationHandler.keyRoute)) != null) {
               if (current != null) {
                  BaseScreen.showPoints(message, new int[]{27}, new int[]{1001}, false);
                  return;
               }
            } else if (current != null) {
               current.showMessage(message);
               return;
            }

            return;
         case 2:
         case 3:
         default:
            return;
         case 4:
            // Event 4: if login info has been stored meanwhile the parent is told 0, otherwise the
            // login form is shown prefilled with AppInfo.primaryValue.
            Vector loginInfo = null;

            try {
               loginInfo = RecordCache.loadLoginInfo();
            } catch (Exception e) {
            }

            if (loginInfo != null) {
               BaseScreen.refreshScreen();
               this.parent.onChildResult(this, 0);
               return;
            }

            this.phoneNumber = AppInfo.primaryValue;
            this.resetStackTo(0);
            BaseScreen.syncDisplay();
            return;
         case 5:
            // Event 5 is a failed PTN request, shown with a default message when the session gives
            // none.
            if ((message = (String)this.session.fetch(NavigationHandler.keyDestination)) == null || message.length() == 0) {
               message = "Get PTN failed, please try again later.";
            }

            BaseScreen.showMessage(message);
         }
      }

   }

   /**
    * Shows a progress image and starts the session; the outcome comes back through onCommand.
    */
   private void startVerify() {
      BaseScreen.showTitledImage(0, "Verifying Account", null);
      this.session.startSession();
   }
}
