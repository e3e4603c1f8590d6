/*
 * Implicit list whose three entries ZalnoLix tells apart by index: 0 shows rates, 1 opens settings
 * and 2 saves and exits.
 */
package zalnolix;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.List;

public class MainMenuForm extends List {    // class MainMenuForm head

  public MainMenuForm(ZalnoLix main) {    // constructor MainMenuForm 
    
      super("Kurzový Lístek", Choice.IMPLICIT);    
      append("Ukázat", null);
      append("Nastavení", null);
      append("Konec", null);
      setCommandListener(main);
  }
}
