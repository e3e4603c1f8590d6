/*
 * Asks whether to download data when no stored rates exist. Its two commands go to the ZalnoLix
 * listener, which compares the command against these fields to tell confirm from exit.
 */
package zalnolix;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

public class EmptyDbForm extends Form{ // class EmptyDbForm head
    
  Command yesCommand;
  Command exitCommand;
    
  public EmptyDbForm(ZalnoLix midlet){ // constructor EmptyDbForm head

      super("Prázdná DB"); 
      append(" Protože je databáze kurzů prázdná, je potřeba nejdříve stáhnout data.\n Stáhnout aktuální data ?");
      yesCommand = new Command("Ano", Command.SCREEN, 0);
      exitCommand = new Command("Konec", Command.BACK, 0);
      addCommand(yesCommand);
      addCommand(exitCommand);
      setCommandListener(midlet);
  }
}
