package zalnolix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches a text over HTTP through the phone's Connector.
 */
public class Downloader { // class Downloader
    
    /**
     * Returns the whole body decoded as UTF-8; throws on a failed connection or an answer other
     * than 200.
     */
    String fetch(String url) throws IOException{ // method fetch
        
        HttpConnection connection = (HttpConnection)Connector.open(url);
        InputStream in = null;
        
        try{
            
            if(connection.getResponseCode() != HttpConnection.HTTP_OK){
                
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            
            in = connection.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            
            while((count = in.read(buffer)) != -1){
                
                // The last read may fill less than the buffer.
                out.write(buffer, 0, count);
            }
            
            // Decoding only after the last read keeps a UTF-8 character that is split across two
            // 1024-byte reads whole.
            return new String(out.toByteArray(), "UTF-8");
        
        }finally{
            
            // in stays null when the status check throws, and then only the connection is closed.
            if(in != null)
                in.close();
            connection.close();
        }
    }
}
