/*
 * Keeps a single text value in a named record store. open creates the store if it is absent and
 * assigns store. addString appends the text as one record, and readString reads it back by record
 * ID. close releases the store and delete removes the whole store by name. open must run before
 * addString, readString or close, since they use store; failures are printed and reported as false
 * or null rather than thrown.
 */
package zalnolix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class DateStore { // class DateStore
    
    /**
     * Assigned by open and used by every other instance method except delete.
     */
    public RecordStore store;
    
    public boolean addString(String string){ // - method addString
        
        ByteArrayOutputStream outArray = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(outArray);
        
        try{
     
            // writeUTF puts a two-byte length before the encoded text, which readUTF needs to find
            // where the string ends.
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
            string = in.readUTF();
        
        }catch(Exception ex){
            
            ex.printStackTrace();
            return null;
        }
        
        return string;
    }
}
