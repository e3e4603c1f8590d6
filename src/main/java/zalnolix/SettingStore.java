/*
 * Keeps settings as string records in a named record store. open creates or opens it into store,
 * addString appends one record and readString returns one by record ID. count reports how many
 * records exist, and close and delete release or remove the store. ZalnoLix writes two records in
 * order, so in a new store the flags and separator land at ID 1 and the selection list at ID 2.
 * Failures print and return false, null or 0 instead of throwing.
 */
package zalnolix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class SettingStore { // class SettingStore
    
    public RecordStore store;
    
    public boolean addString(String string){ // - method addString
        
        ByteArrayOutputStream outArray = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(outArray);
        
        try{
     
            out.writeUTF(string);
            byte[] data = outArray.toByteArray();
            store.addRecord(data, 0, data.length);
            
        }catch (Exception ex){
            
            ex.printStackTrace();
            return false;
        }
        
        return true;
    }
    
    boolean open(String name){ // method open
        
        try{
            
            store = RecordStore.openRecordStore(name, true);
 
        }catch (Exception ex){
         
            ex.printStackTrace();
            return false;
        }
        
        return true;
    }
    
    protected void close(){ // method close
        
        try{
            
            store.closeRecordStore();
            
        }catch (Exception ex){
            
            ex.printStackTrace();
        }
    }
    
    boolean delete(String name){ // method delete
        
        try{
            
            RecordStore.deleteRecordStore(name);

        }catch (Exception ex){
            
            ex.printStackTrace();
            return false;
        }
        
        return true;
    }
    
    String readString(int index){ // method readString
        
        String string;
        
        try{
            
            byte[] data = store.getRecord(index);
            ByteArrayInputStream inArray = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(inArray);
            // Returns only the first string of the record, which is all addString writes.
            string = in.readUTF();
        
        }catch(Exception ex){
            
            ex.printStackTrace();
            return null;
        }
        
        return string;
    }
    
    int count(){ // method count - vrati pocet zaznamu        
        try{
        
           return store.getNumRecords();
            
        }catch (Exception ex){
            
             ex.printStackTrace();
        }
           
        // Reached when getNumRecords throws, so ZalnoLix treats an unusable store as holding no
        // settings.
        return 0;
    }
}
