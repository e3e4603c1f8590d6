/*
 * Settings screen whose controls ZalnoLix fills before showing it and reads on save. It has five
 * check boxes at fixed indexes (0 country to 4 rate), a one-character separator field, and a
 * country list rebuilt from the loaded rates. Both commands go to the ZalnoLix listener.
 */
package zalnolix;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class SettingsForm extends Form{ // class SettingsForm head
    
  Command saveCommand = new Command("Uložit", Command.SCREEN, 0);
  Command menuCommand = new Command("Menu", Command.BACK, 0);
  
  ChoiceGroup displayOptions;
  TextField separatorField;
  ChoiceGroup countryChoice;
    
  public SettingsForm(ZalnoLix listener){ // constructor SettingsForm

      super("Nastavení"); 
      addCommand(saveCommand);
      addCommand(menuCommand);
      displayOptions = new ChoiceGroup("Zobrazovat:", ChoiceGroup.MULTIPLE);
      displayOptions.append("Země", null);
      displayOptions.append("Měna", null);
      displayOptions.append("Množství", null);
      displayOptions.append("Kód měny", null);
      displayOptions.append("Kurs", null);
      append(displayOptions);
      // The initial text is a space, and the maximum size of 1 keeps the separator to one
      // character.
      separatorField = new TextField("Oddělovač", " ", 1, TextField.ANY);
      append(separatorField);
      countryChoice = new ChoiceGroup("Země:", ChoiceGroup.MULTIPLE);
      append(countryChoice);
      setCommandListener(listener);
  }
}
