/*
 * Screen that ZalnoLix refills with the rate lines. Its menu and refresh commands go to the
 * ZalnoLix listener, which identifies them by these two fields.
 */
package zalnolix;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

public class ListForm extends Form{ // class ListForm head
    
  Command menuCommand = new Command("Menu", Command.BACK, 0);
  Command refreshCommand = new Command("Aktualizovat", Command.SCREEN, 0);
  
  public ListForm(ZalnoLix midlet){ // constructor ListForm head

      super("Lístek");
     
      addCommand(menuCommand);
      addCommand(refreshCommand);
      setCommandListener(midlet);
  }
}
