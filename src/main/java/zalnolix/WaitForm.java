package zalnolix;

import javax.microedition.lcdui.Form;

/**
 * Shown while the worker thread runs; it has no commands.
 */
public class WaitForm extends Form{ // Class WaitForm
    
  public WaitForm(ZalnoLix midlet){ // constructor WaitForm head

      super("Čekejte ... ");
      append(" Pracuji ...");
  }
}
