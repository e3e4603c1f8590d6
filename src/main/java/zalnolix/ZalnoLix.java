/*
 * Runs the exchange-rate app: it shows the screens, downloads the rate table, and saves and
 * restores rates, date and display settings across runs. startApp loads the three record stores
 * into the parallel vectors and then deletes them, and commandAction routes every screen's
 * commands. Slow work goes through startWorker, which shows the wait screen and runs run on a new
 * thread, with task choosing download (0) or save-and-exit (1). countries, currencies, amounts,
 * codes and rates share one index per currency, and selectionStates holds a code plus '1' or '0'
 * at that same index. destroyApp waits on workDone, which only saveRates sets to true.
 */
package zalnolix;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class ZalnoLix extends MIDlet implements CommandListener, Runnable {

  Display display;
  /**
   * Set before startWorker and read by run: 0 downloads, 1 saves and exits.
   */
  int task;
  WaitForm waitForm = new WaitForm(this);
  RateStore rateStore = new RateStore();
  SettingStore settingStore = new SettingStore();
  DateStore dateStore = new DateStore();
  EmptyDbForm emptyDbForm = new EmptyDbForm(this);
  ListForm listForm = new ListForm(this);
  MainMenuForm mainMenu = new MainMenuForm(this);
  SettingsForm settingsForm = new SettingsForm(this);
  Downloader downloader = new Downloader();  
  /**
   * Scratch values reused by several methods; each method sets them before use.
   */
  String line;
  int lineCount;
  int index;
  int lastIndex;
  int selectedIndex;
  Vector countries = new Vector();
  Vector currencies = new Vector();
  Vector amounts = new Vector();
  Vector codes = new Vector();
  Vector rates = new Vector();
  /**
   * One entry per currency, made of its code plus state, e.g. "EUR1" shown or "EUR0" hidden;
   * entries are matched to codes by position.
   */
  Vector selectionStates = new Vector();
  /**
   * Display flags: 1 shows a field and 0 hides it; they are saved as digit characters.
   */
  int showCountry = 1;
  int showCurrency = 1;
  int showAmount = 1;
  int showCode = 1;
  int showRate = 1;
  char separator = ' ';
  /**
   * Set only by saveRates. destroyApp waits for it, and volatile makes the worker's write visible
   * to the waiting thread.
   */
  volatile boolean workDone;
  String response;
  String rateDate;

  public ZalnoLix() { 
      
      display = Display.getDisplay(this);
      
  }
  
  /**
   * Each screen's commands are matched by comparing the displayable and command with the stored
   * instances.
   */
  public void commandAction(Command command, Displayable displayable) {   
      
      // formular chybejici databaze    
      
      if(displayable == emptyDbForm && command == emptyDbForm.exitCommand){            
              
          exitApp();
      
      }else if(displayable == emptyDbForm && command == emptyDbForm.yesCommand){

          task = 0;
          startWorker();
          
      }
      
    
      // formular se seznamem kurzu
    
      if(displayable == listForm && command == listForm.menuCommand){
          
          // Resets the highlight to the first entry before returning to the menu.
          mainMenu.setSelectedIndex(0, true);
          display.setCurrent(mainMenu);

      }else if(displayable == listForm && command == listForm.refreshCommand){
          
          task = 0;
          startWorker();
          
      }
      
      
      // hlavni menu
      
      if(displayable == mainMenu){
       
          // In an IMPLICIT list a selection arrives as the list's select command, so the index,
          // not the command, decides the action.
          selectedIndex = mainMenu.getSelectedIndex();

          switch(selectedIndex){

              case 0:

                  showSelectedRates();
                  display.setCurrent(listForm);
                  break;

              case 1:

                  showSettings();
                  break;

              case 2:

                  // Exit from the menu saves everything first; saveRates calls exitApp when done.
                  task = 1;
                  startWorker();
                  break;          
          }
          
      }
      
      
      // formular s nastavenimi
      
      if(displayable == settingsForm && command == settingsForm.menuCommand){
          
          display.setCurrent(mainMenu);

       }else if(displayable == settingsForm && command == settingsForm.saveCommand){
        
           // All flags are cleared and then set from the check boxes, so unchecked options become
           // 0.
           showCountry = 0;
           showCurrency = 0;
           showAmount = 0;
           showCode = 0;
           showRate = 0;
           
           if(settingsForm.displayOptions.isSelected(0))
               showCountry = 1;
           if(settingsForm.displayOptions.isSelected(1))
               showCurrency = 1;
           if(settingsForm.displayOptions.isSelected(2))
               showAmount = 1;
           if(settingsForm.displayOptions.isSelected(3))
               showCode = 1;
           if(settingsForm.displayOptions.isSelected(4))
               showRate = 1;
           
           // The field allows one character and starts as a space; a cleared field gives a space too.
           separator = (settingsForm.separatorField.getString() + " ").charAt(0);
           // Rebuilds the selection list from the country check boxes. Entry i pairs with codes
           // entry i because showSettings appended the countries in that order.
           lastIndex = settingsForm.countryChoice.size() - 1;
           selectionStates.removeAllElements();
           
           for(index = 0; index <= lastIndex; index++){
               
               line = "0";
               
               if(settingsForm.countryChoice.isSelected(index))
                   line = "1";
               
               // Example: an unchecked "USD" becomes "USD0".
               selectionStates.addElement(codes.elementAt(index) + line);
               
           }
           
           display.setCurrent(mainMenu);
       
       }
      
  }
  
  
   void showSelectedRates(){ // method show selected rates
       
      // Removes every item, including the date line, before rebuilding.
      while(listForm.size() != 0){ // clear listForm
          
          listForm.delete(0);
      }
      
      // The first item is the rate date, followed by one line per selected currency.
      listForm.append(rateDate + "\n");
      String line = "";
      
      for(index = 0; index <= countries.size() - 1; index++){
          
          // A row is shown only if its stored state has the same code at the same position and
          // ends in "1". For example, "EUR1" against code "EUR" passes, while "EUR0" does not.
          if(selectionStates.elementAt(index).toString().substring(0, 3).compareTo(codes.elementAt(index).toString()) == 0 && // kontrola vyberu
                  selectionStates.elementAt(index).toString().substring(3).compareTo("1") == 0){
                      
              if(showCountry == 1){  // kontroly zobrazeni jednotlivych polozek

                  line = line + countries.elementAt(index) + separator;                      
              }
                  
                  if(showCurrency == 1){ line = line + currencies.elementAt(index) + separator;  }                  
                  if(showAmount == 1){ line = line + amounts.elementAt(index) + separator;  }
                  if(showCode == 1){ line = line + codes.elementAt(index) + separator;  }
                  // The rate comes last, so no separator follows it; with all flags on and
                  // separator ';' the line reads country;currency;amount;code;rate.
                  if(showRate == 1){ line = line + rates.elementAt(index);  }
                  
                  listForm.append(line + "\n");
                  line = "";
          }
      }
  }

  
  /**
   * Copies the current flags, separator and per-country states into the settings form, then shows
   * it.
   */
  void showSettings(){ // method show settings
      
      // nastaveni vyberu zobrazovanych polozek (count = 5)
      
      if(showCountry == 1){
          
          settingsForm.displayOptions.setSelectedIndex(0, true);
      
      }else{
          
          settingsForm.displayOptions.setSelectedIndex(0, false);
      }
          
      if(showCurrency == 1){
          
          settingsForm.displayOptions.setSelectedIndex(1, true);
      
      }else{
          
          settingsForm.displayOptions.setSelectedIndex(1, false);
      }   
          
      if(showAmount == 1){
          
          settingsForm.displayOptions.setSelectedIndex(2, true);
      
      }else{
          
          settingsForm.displayOptions.setSelectedIndex(2, false);
      }   
          
      if(showCode == 1){
          
          settingsForm.displayOptions.setSelectedIndex(3, true);
     
      }else{
          
          settingsForm.displayOptions.setSelectedIndex(3, false);
      }   
          
      if(showRate == 1){
          
          settingsForm.displayOptions.setSelectedIndex(4, true);
      
      }else{
          
          settingsForm.displayOptions.setSelectedIndex(4, false);
      }
      
      settingsForm.separatorField.setString(String.valueOf(separator));
          
      // Clearing first keeps the choice indexes equal to the vector indexes used on save.
      while(settingsForm.countryChoice.size() != 0){
          
          settingsForm.countryChoice.delete(0);
      }
      
      for(index = 0; index <= codes.size() - 1; index++){
      
          settingsForm.countryChoice.append(countries.elementAt(index).toString(), null);
         
          // The box is checked unless the state for the matching code ends in "0"; with no code
          // match the item is left as appended.
          if(codes.elementAt(index).toString().compareTo(selectionStates.elementAt(index).toString().substring(0, 3)) == 0){

              if(selectionStates.elementAt(index).toString().substring(3).compareTo("0") == 0){

                  settingsForm.countryChoice.setSelectedIndex(index, false);

              }else{
                  
                  settingsForm.countryChoice.setSelectedIndex(index, true);
              }
          } 
      }
      
      display.setCurrent(settingsForm);
     
  }
  
  
  public void run(){ // - method run thread
 
      // Runs on the worker thread started by startWorker; task values other than 0 and 1 do
      // nothing.
      switch (task){
         
          case 0:   
          
              loadRates();
              break;
          
         case 1:  
              
              saveRates();
              break;
      }
  }
  
  void loadRates(){
      
      try{
           
          // A failed fetch keeps the rates as they were and goes back to the screen it came from.
          response = downloader.fetch("http://wdb.cnb.cz/CNB_TXT/KURZY.K_CURRTXT");
      
      }catch(Exception e){
          
          display.setCurrent(codes.size() == 0 ? emptyDbForm : listForm);
          return;
      };
      
      // The old rows are cleared only after a successful fetch, so parsing always starts from
      // empty vectors.
      countries.removeAllElements();
      currencies.removeAllElements();
      amounts.removeAllElements();
      codes.removeAllElements();
      rates.removeAllElements();
      
      line = "";
      lineCount = 0;
      
      // Each CR or LF ends a line, and empty lines are skipped, so a CRLF pair counts once. Line 1
      // holds the date before its first space, line 2 is skipped, and later lines are five fields
      // split by '|'.
      for(index = 0; index <= response.length() - 1; index++){ // vyber casti informaci z prvniho radku a potom z radku od tretiho
          
          if(response.charAt(index) == '\r' || response.charAt(index) == '\n'){
              
              if(line.length() == 0)
                  continue;
              
              lineCount++;
              
              if(lineCount == 1){
                  
                  rateDate = line.substring(0, line.indexOf(" "));
              
              }else if(lineCount >= 3){
                  
                  // Example: "Land|Unit|1|ABC|2,5" gives country Land, currency Unit, amount 1,
                  // code ABC and rate 2,5; each step cuts off the field just read.
                  countries.addElement(line.substring(0, line.indexOf('|')));
                  line = line.substring(line.indexOf('|') + 1);
                  currencies.addElement(line.substring(0, line.indexOf('|')));
                  line = line.substring(line.indexOf('|') + 1);
                  amounts.addElement(line.substring(0, line.indexOf('|')));
                  line = line.substring(line.indexOf('|') + 1);
                  codes.addElement(line.substring(0, line.indexOf('|')));
                  line = line.substring(line.indexOf('|') + 1);
                  rates.addElement(line);  
              }
              
              line = "";
              
          }else{
              
              // Builds the current line one character at a time; a final line with no CR or LF
              // after it is never added.
              line = line + response.charAt(index);
          }
      }
      
      // Defaults only for currencies past the saved states: each is shown, e.g. "EUR" becomes
      // "EUR1".
      if(selectionStates.size() < codes.size()){
          
          for(index = selectionStates.size(); index <= codes.size() - 1; index++){
              
              selectionStates.addElement(codes.elementAt(index) + "1");
          }
      }
      
      showSelectedRates();
      display.setCurrent(listForm);
   } 
  
  
  void saveRates(){
      
      try{
          
          // Pauses 100 ms before writing; an interrupt is ignored.
          Thread.sleep(100);
      
      }catch(Exception e){};
      
      // startApp deleted the stores, so these writes create fresh stores whose records start at ID
      // 1, matching the IDs startApp reads.
      rateStore.open("Kurzy");
      
      for(index = 0; index <= countries.size() - 1; index++){
          
          rateStore.addRate(countries.elementAt(index).toString(), currencies.elementAt(index).toString(), 
                  amounts.elementAt(index).toString(), codes.elementAt(index).toString(), rates.elementAt(index).toString());
      }
      
      rateStore.close();
             
      dateStore.open("Datum");
      dateStore.addString(rateDate);
      dateStore.close();
      
      settingStore.open("Set");
      // Example: flags 1,1,0,1,1 and a space separator give "11011" plus "32", the separator's
      // character code, so "1101132".
      settingStore.addString(Integer.toString(showCountry) + Integer.toString(showCurrency) + Integer.toString(showAmount) + 
                                                              Integer.toString(showCode) + Integer.toString(showRate) + Integer.toString(separator));
      lastIndex = selectionStates.size() - 1;
      line = "";
      
      // Joins the four-character states with no delimiter, e.g. "EUR1USD0"; startApp splits the
      // string back every four characters.
      for(index = 0; index <= lastIndex; index++){ // - spojeni obsahu vektoru do jednoho retezce 
          
          line = line + selectionStates.elementAt(index).toString();
      }
      
      settingStore.addString(line);
      settingStore.close();
      
      workDone = true;

      // exitApp calls destroyApp, which now sees workDone and returns at once, and then ends the
      // MIDlet.
      exitApp();
  }
   
  
  // midlet
  
  public void startApp(){ // method startApp
      
      // A resume after pauseApp keeps what is loaded; the stores were deleted on the first start.
      if(display.getCurrent() != null)
          return;
      
      settingStore.open("Set");
      
      // With no records, the defaults show every field and use a space separator.
      if(settingStore.count() == 0){

          showCountry = 1;
          showCurrency = 1;
          showAmount = 1;
          showCode = 1;
          showRate = 1;
          separator = ' ';
      
      }else{
          
          line = settingStore.readString(1);
                  
          // Subtracting 48, the code of '0', turns each digit character into 0 or 1.
          showCountry = line.charAt(0) - 48;
          showCurrency = line.charAt(1) - 48;
          showAmount = line.charAt(2) - 48;
          showCode = line.charAt(3) - 48;
          showRate = line.charAt(4) - 48;
          // The rest after the five flags is the separator's decimal code, e.g. "32" gives a
          // space.
          separator = (char)Integer.parseInt(line.substring(5));
      }
      
      if(settingStore.count() != 0){
          
          line = settingStore.readString(2);
          
          // Takes four characters per state until none remain: "EUR1USD0" gives "EUR1" then
          // "USD0".
          while(line.length() != 0){
 
              selectionStates.addElement(line.substring(0,4)); // - trojznakovy kod meny a nakonec znak 1 nebo 0
              line = line.substring(4);
          }
      }
    
      settingStore.close();      
      // The store is deleted after reading; saveRates writes it again at exit.
      settingStore.delete("Set");
      
      rateStore.open("Kurzy");
      
      if(rateStore.count() != 0){
          
          // Record IDs 1 to count are read, and each ID maps to the next index in all five
          // vectors.
          lastIndex = rateStore.count();
          
          for(index = 1; index <= lastIndex; index++){
              
              countries.addElement(rateStore.readCountry(index));
              currencies.addElement(rateStore.readCurrency(index));
              amounts.addElement(rateStore.readAmount(index));
              codes.addElement(rateStore.readCode(index));
              rates.addElement(rateStore.readRate(index));
          }
          
          dateStore.open("Datum");
          rateDate = dateStore.readString(1);

          dateStore.close();
          dateStore.delete("Datum");
          display.setCurrent(mainMenu);
      
      }else{

          display.setCurrent(emptyDbForm);
      }
      
      rateStore.close();
      rateStore.delete("Kurzy");
      // Nothing has been saved yet in this run, so destroyApp must run the save.
      workDone = false;
  }
  
  
   public void pauseApp(){ // method pauseApp
       
  }
 
  
  /**
   * Ignores unconditional. If the save has not run, it starts the save on the worker and spins
   * until saveRates sets workDone.
   */
  public void destroyApp(boolean unconditional){ // method destroyApp
      
      if(!workDone){ // - kdyz data jeste nebyla ulozena
          
              task = 1;
              startWorker();
      }
      
      while(!workDone);
  }
  
  
  public void exitApp(){ // method exitApp
      
      this.destroyApp(true);
      this.notifyDestroyed();
  }
  
  
  void startWorker(){ // method startWorker
      
      // Shows the wait screen, pauses 10 ms, then runs run() on a new thread so the download or
      // save does not block command handling.
      display.setCurrent(waitForm);

      try{
          
          Thread.sleep(10);
      
      }catch(Exception ex){};
      
      Thread thread = new Thread(this);
      thread.start();
  }
}
