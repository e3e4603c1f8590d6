/*
 * Persists exchange-rate rows in a record store, each record holding five strings in a fixed
 * order: country, currency, amount, code and rate. open creates or opens the named store into
 * store, and addRate appends one row. The five read methods each fetch one record by ID and return
 * one field. count gives the number of records, close releases the store and delete removes it by
 * name. Reads and writes must keep the same field order because records carry no field names, and
 * errors are printed and turned into false, null or 0.
 */
package zalnolix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class RateStore { // class RateStore
    
    public RecordStore store;
    
    /**
     * All five fields go into one byte array before adding, so a row is stored as one record or,
     * if any write fails, not at all.
     */
    public boolean addRate(String country, String currency, String amount, String code, String rate){ // - method addRate
        
        ByteArrayOutputStream outArray = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(outArray);
        
        try{
            
            out.writeUTF(country);
            out.writeUTF(currency);
            out.writeUTF(amount);
            out.writeUTF(code);
            out.writeUTF(rate);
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
         
            // The true argument creates the store if it does not exist.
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
    
    
    String readCountry(int index){ // method readCountry
        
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
    
    String readCurrency(int index){ // method readCurrency
        
        String string;
        
        try{
            
            byte[] data = store.getRecord(index);
            ByteArrayInputStream inArray = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(inArray);
            // Skips the country field; each readUTF advances past its two-byte length plus that
            // many bytes.
            in.readUTF();
            string = in.readUTF();

        }catch(Exception ex){
            
            ex.printStackTrace();
            return null;
        }
        
        return string;
    }
    
    
    String readAmount(int index){ // method readAmount
        
        String string;
        
        try{
            
            byte[] data = store.getRecord(index);
            ByteArrayInputStream inArray = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(inArray);
            in.readUTF();
            in.readUTF();
            string = in.readUTF();

        }catch(Exception ex){
            
            ex.printStackTrace();
            return null;
        }
        
        return string;
    }
    
    String readCode(int index){ // method readCode
        
        String string;
        
        try{
            
            byte[] data = store.getRecord(index);
            ByteArrayInputStream inArray = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(inArray);
            // Example: for a row written as "Land","Unit","1","ABC","2,5", three skips leave "ABC"
            // as the next string.
            in.readUTF();
            in.readUTF();
            in.readUTF();
            string = in.readUTF();
        
        }catch(Exception ex){
            
            ex.printStackTrace();
            return null;
        }
        
        return string;
    }
    
    
    String readRate(int index){ // method readRate
        
        String string;
        
        try{
            
            byte[] data = store.getRecord(index);
            ByteArrayInputStream inArray = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(inArray);
            in.readUTF();
            in.readUTF();
            in.readUTF();
            in.readUTF();
            // The rate is read after four skips, so each call decodes the record up to its field,
            // and loading a whole row costs five getRecord calls.
            string = in.readUTF();

        }catch(Exception ex){
            
            ex.printStackTrace();
            return null;
        }
        
        return string;
    }
    
    
    int count(){ // method count - vrati pocet zaznamu
        
        try{
        
           // ZalnoLix reads IDs 1 to this number. That matches the records because it deletes and
           // recreates the whole store rather than removing single records.
           return store.getNumRecords();
            
        }catch (Exception ex){
            
             ex.printStackTrace();
        }
           
        // Reached only if getNumRecords throws, so an unusable store reads as empty.
        return 0;
    }
}
